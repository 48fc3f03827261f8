/*
 * Tests screen mirroring under Robolectric with native graphics. The plugin's capture activity
 * result starts ScreenCaptureService, passing as extras the projection intent, the cache folder
 * and the display size. The service is then fed a frame by hand, writes it as a JPEG and sends the
 * file's path to Dart. A second test builds a projection token as a proxy, so the service can set
 * up its virtual display. It then checks that a configuration change keeps a single virtual
 * display and that the notification's stop action tears everything down and stops the projection.
 * The last test runs OrientationReceiver through both orientations.
 */
package co.garrebex.fluttv

import android.app.Activity
import android.compat.Compatibility
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver

import co.garrebex.fluttv.service.mirroring.OrientationReceiver
import co.garrebex.fluttv.service.mirroring.ScreenCaptureService
import co.garrebex.fluttv.service.mirroring.ScreenMirror

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MirroringTest {
    @Test
    fun captureResultStartsTheServiceAndAFrameGoesToDartAsAUrl() {
        val dart = attachWithTvs()
        dart.call("discover", mapOf("type" to "chromecast", "services" to emptyMap<String, String>()))
        val app = shadowOf(dart.application)
        // A result without data must not start the service; only the call that carries the intent
        // does.
        dart.plugin.onActivityResult(FluttvPlugin.SCREEN_RECORD_REQUEST_CODE, Activity.RESULT_OK, null)
        assertNull(app.nextStartedService)
        val data = Intent("projection")
        dart.plugin.onActivityResult(FluttvPlugin.SCREEN_RECORD_REQUEST_CODE, Activity.RESULT_OK, data)
        val started = app.nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, started.component!!.className)
        assertSame(data, started.getParcelableExtra("data"))
        // The frame folder sits in the external cache and is handed to the service as filePath.
        val dir = dart.application.externalCacheDir!!.path + "/screen_mirror_frame"
        assertEquals(dir, started.getStringExtra("filePath"))
        val dm = dart.application.resources.displayMetrics
        // The extras carry the result code and the screen's width, height and density. They are
        // read with 0 as the default, so a missing extra fails the comparison.
        assertEquals(listOf(Activity.RESULT_OK, dm.widthPixels, dm.heightPixels, dm.densityDpi),
            listOf("code", "width", "height", "dpi").map { started.getIntExtra(it, 0) })

        // Robolectric has no screen projection (getMediaProjection gives null): the service
        // reads its extras, then stops at its virtual display.
        val service = Robolectric.buildService(ScreenCaptureService::class.java, started).create()
        assertThrows(NullPointerException::class.java) { service.startCommand(0, 1) }
        // maxImages 1: Robolectric's native ImageReader never runs out of images otherwise.
        val reader = ImageReader.newInstance(48, 36, PixelFormat.RGBA_8888, 1)
        // Painting the surface red and posting it queues one 48 by 36 image in the reader, which
        // sendFrame then turns into the JPEG.
        val canvas = reader.surface.lockCanvas(null)
        canvas.drawColor(Color.RED)
        reader.surface.unlockCanvasAndPost(canvas)
        service.get().sendFrame(reader, 48, 36)
        reader.close()
        // The frame's path reaches Dart as a buildUrlFromPath message only after 100 ms of run.
        dart.run(100)
        val path = dart.messages("buildUrlFromPath").single()!!["path"] as String
        // The frame's file is closed once written.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { Files.readSymbolicLink(it.toPath()).toString() == path }.getOrDefault(false) })
        assertEquals(dir, File(path).parent)
        val jpeg = File(path).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker; each byte is masked with 0xFF because
        // Kotlin bytes are signed.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        assertEquals(48, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        // The plugin logs the file as a URL on localhost port 8089 with the frame's path appended;
        // only log lines starting with received file are compared.
        assertEquals(listOf("received file: http://localhost:8089$path"),
            ShadowLog.getLogsForTag("FluttvPlugin").map { it.msg }.filter { it.startsWith("received file") })
    }

    /** What the system's capture dialog hands back: a projection token, here one that records its stop. */
    private fun projectionResult(stops: MutableList<String>): Intent {
        // The same binder is returned by asBinder and holds the proxy through attachInterface, so
        // reading the extra back as an IMediaProjection yields this proxy.
        val binder = Binder()
        // Only three methods get real answers: asBinder, applyVirtualDisplayFlags (which returns
        // its flags unchanged) and stop (which records itself). Any other method answers true for
        // a boolean, 0 for an int and null otherwise.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "applyVirtualDisplayFlags" -> args[0]
                "stop" -> stops.add("stop").let { null }
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) true else if (method.returnType == Int::class.javaPrimitiveType) 0 else null
            }
        } as IMediaProjection
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        // The binder goes under the extra key from which the platform's MediaProjectionManager
        // reads the projection.
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    @Test
    fun aRotationReplacesTheDisplayAndStopReleasesTheCapture() {
        val app = RuntimeEnvironment.getApplication()
        val displays = app.getSystemService(DisplayManager::class.java)!!
        val stops = mutableListOf<String>()
        // The app targets SDK 30, where a projection needs no callback; Robolectric's compat changes ignore the target.
        Compatibility.setBehaviorChangeDelegate(object : Compatibility.BehaviorChangeDelegate {
            override fun isChangeEnabled(changeId: Long) = changeId != 269849258L
        })
        // startRecording gets the cache folder as its file path; the service it starts is taken
        // from the shadow application and run by hand on the next line.
        ScreenMirror(app).startRecording(Activity.RESULT_OK, projectionResult(stops), app.cacheDir.path) { }
        val service = Robolectric.buildService(ScreenCaptureService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Two displays: the default one plus the service's virtual display.
        assertEquals(2, displays.displays.size)
        // The broadcast is only handled once the main looper idles. A count still at 2 afterwards
        // means any new display replaced the old one rather than adding to it.
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, displays.displays.size)
        // The notification's STOP button starts the service with its stop action, which stops it.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
        assertTrue(shadowOf(stop).isImmutable)
        stop.send()
        // Sending the PendingIntent only records a service start; feeding that intent back in as
        // start id 2 is what runs the stop action.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        // Destroying the service leaves only the default display and calls stop on the projection
        // exactly once.
        assertEquals(1, displays.displays.size)
        assertEquals(listOf("stop"), stops)
        // Cleared so that later tests see Robolectric's default compat changes again.
        Compatibility.clearBehaviorChangeDelegate()
        // A sticky restart (null intent) sets nothing up; destroying it then is no crash.
        Robolectric.buildService(ScreenCaptureService::class.java).create().get().apply { onStartCommand(null, 0, 1) }.onDestroy()
    }

    @Test
    fun orientationReceiverReportsLandscapeAndPortrait() {
        val sent = mutableListOf<Int>()
        // A ResultReceiver with no handler delivers on the calling thread, so each onReceive adds
        // to sent straight away.
        val receiver = OrientationReceiver(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { sent += resultData!!.getInt("orientation") }
        })
        for (q in listOf("+land", "+port")) {
            // Qualifiers switch the application's configuration, and the receiver reads the
            // orientation from the context it is given.
            RuntimeEnvironment.setQualifiers(q)
            receiver.onReceive(RuntimeEnvironment.getApplication(), null)
        }
        // With a null context nothing is sent, which the list of exactly two results proves.
        receiver.onReceive(null, null)
        assertEquals(listOf(Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT), sent)
    }
}
