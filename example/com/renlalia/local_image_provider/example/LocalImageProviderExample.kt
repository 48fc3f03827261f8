/*
 * main joins its arguments into the uris system property, one per line, because JUnitCore
 * constructs and runs the test itself and only the property reaches it. run first registers three
 * document provider authorities with the shadow package manager. It then resolves each URI in turn
 * on a fresh worker thread, joins that thread and drains the main looper, so the MainThreadResult
 * callback prints before the next URI starts. Last, a Glide request for the first URI is built but
 * never started, and its settings are read back.
 */
package com.renlalia.local_image_provider.example

import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renlalia.local_image_provider.MainThreadResult
import com.renlalia.local_image_provider.UriPathResolver

import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The local_image_provider example, a library caller's part: under Robolectric (which starts the
 * app from its manifest) it resolves each URI given with UriPathResolver.getPath on a worker
 * thread and prints each result as a MainThreadResult delivers it, then prints the disk cache
 * strategy and signature of a Glide request, which come from LocalImageProviderGlideModule.
 */
@RunWith(RobolectricTestRunner::class)
class LocalImageProviderExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The document providers that Android's system registers.
        for (a in listOf("externalstorage", "providers.downloads", "providers.media")) {
            // Each authority becomes a ResolveInfo that answers the
            // DocumentsContract.PROVIDER_INTERFACE intent, as an installed document provider
            // would.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
                ResolveInfo().apply { providerInfo = ProviderInfo().apply { authority = "com.android.$a.documents" } })
        }
        // Empty lines are dropped, so with no arguments the list is empty and Glide loads null.
        val uris = System.getProperty("uris").lines().filter { it.isNotEmpty() }
        for (uri in uris) {
            fun show(line: String) = println("$uri -> $line (on the main thread: ${Looper.myLooper() == Looper.getMainLooper()})")
            val result = MainThreadResult(object : MethodChannel.Result {
                override fun success(result: Any?) = show("$result")
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = show("error $errorCode")
                override fun notImplemented() = show("not implemented")
            })
            // join makes the worker finish first, so the idle that follows runs whatever the
            // result left on the main looper, and the output stays in URI order.
            thread { result.success(UriPathResolver.getPath(app, Uri.parse(uri))) }.join()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val request = Glide.with(app).load(uris.firstOrNull())
        val strategies = mapOf("ALL" to DiskCacheStrategy.ALL, "NONE" to DiskCacheStrategy.NONE,
            "DATA" to DiskCacheStrategy.DATA, "RESOURCE" to DiskCacheStrategy.RESOURCE, "AUTOMATIC" to DiskCacheStrategy.AUTOMATIC)
        // first throws if the request's strategy is none of the five listed, which fails the test.
        println("Glide disk cache strategy: ${strategies.entries.first { it.value == request.diskCacheStrategy }.key}")
        println("Glide signature: ${request.signature}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("uris", args.joinToString("\n"))
            val result = JUnitCore().run(LocalImageProviderExample::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
