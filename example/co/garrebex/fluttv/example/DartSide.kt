package co.garrebex.fluttv.example

import android.app.Activity
import android.app.Application
import android.os.Looper

import co.garrebex.fluttv.FluttvPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Flutter engine's part, and Dart's: attaches FluttvPlugin as the engine does, sends Dart's
 * calls on their Pigeon channels and keeps (and prints) every reply and every message the
 * plugin sends to Dart. Runs under Robolectric, which has started the app from its manifest.
 */
class DartSide(private val print: Boolean = true) {
    val messenger = BinaryMessenger()
    val plugin = FluttvPlugin()
    val application: Application = RuntimeEnvironment.getApplication()

    /** Each message from the plugin: its Api method and argument, in the order they came. */
    val received = CopyOnWriteArrayList<Pair<String, Map<*, *>?>>()

    init {
        for (method in API_METHODS) {
            messenger.setMessageHandler("dev.flutter.pigeon.Api.$method") { message, reply ->
                received.add(method to message as Map<*, *>?)
                show("< $method ${json(message)}")
                // Dart serves the frame file and answers with its address.
                reply.reply(if (method == "buildUrlFromPath") mapOf("address" to "http://localhost:8089" + (message as Map<*, *>)["path"]) else null)
            }
        }
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(application, messenger))
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).create().get()
        plugin.onAttachedToActivity(object : ActivityPluginBinding {
            override fun getActivity(): Activity = activity
        })
    }

    /** Sends one Dart call; the plugin's reply map comes back ({"result": ...} or {"error": ...}). */
    fun call(method: String, argument: Any?): Map<*, *>? {
        var answer: Map<*, *>? = null
        messenger.send("dev.flutter.pigeon.PlatformApi.$method", argument) { answer = it as Map<*, *>? }
        show("= $method ${json(answer)}")
        return answer
    }

    /** Sends `<method> <JSON argument>`, as the example host reads it. */
    fun call(line: String): Map<*, *>? {
        val parts = line.trim().split(" ", limit = 2)
        val argument = parts.getOrNull(1)?.trim()?.let { if (it == "null") null else fromJson(JSONObject(it)) }
        show("> ${line.trim()}")
        return call(parts[0], argument)
    }

    /** Lets the main looper and the background threads run for about this long. */
    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The arguments of every message of this Api method so far. */
    fun messages(method: String): List<Map<*, *>?> = received.filter { it.first == method }.map { it.second }

    private fun show(line: String) {
        if (print) synchronized(System.out) { println(line) }
    }

    companion object {
        val API_METHODS = listOf(
            "notifyDeviceFound", "notifyDeviceConnected", "notifyDeviceDisconnected", "notifyConnectionFailed",
            "notifyConnectionError", "notifyAppFound", "notifyMediaLoading", "notifyMediaPlayState",
            "notifyMediaSeeking", "notifyWebAppState", "buildUrlFromPath",
        )

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is Map<*, *> -> JSONObject(value).toString()
            else -> value.toString()
        }

        fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
