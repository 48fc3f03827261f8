package co.garrebex.fluttv

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Bundle
import android.os.ResultReceiver

import co.garrebex.fluttv.service.mirroring.OrientationReceiver
import co.garrebex.fluttv.service.mirroring.ScreenCaptureService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MirroringTest {
    @Test
    fun captureResultStartsTheServiceAndAFrameGoesToDartAsAUrl() {
        val dart = attachWithTvs()
        dart.call("discover", mapOf("type" to "chromecast", "services" to emptyMap<String, String>()))
        val app = shadowOf(dart.application)
        dart.plugin.onActivityResult(FluttvPlugin.SCREEN_RECORD_REQUEST_CODE, Activity.RESULT_OK, null)
        assertNull(app.nextStartedService)
        val data = Intent("projection")
        dart.plugin.onActivityResult(FluttvPlugin.SCREEN_RECORD_REQUEST_CODE, Activity.RESULT_OK, data)
        val started = app.nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, started.component!!.className)
        assertSame(data, started.getParcelableExtra("data"))
        val dir = dart.application.externalCacheDir!!.path + "/screen_mirror_frame"
        assertEquals(dir, started.getStringExtra("filePath"))
        val dm = dart.application.resources.displayMetrics
        assertEquals(listOf(Activity.RESULT_OK, dm.widthPixels, dm.heightPixels, dm.densityDpi),
            listOf("code", "width", "height", "dpi").map { started.getIntExtra(it, 0) })

        // Robolectric has no screen projection (getMediaProjection gives null): the service
        // reads its extras, then stops at its virtual display.
        val service = Robolectric.buildService(ScreenCaptureService::class.java, started).create()
        assertThrows(NullPointerException::class.java) { service.startCommand(0, 1) }
        // maxImages 1: Robolectric's native ImageReader never runs out of images otherwise.
        val reader = ImageReader.newInstance(48, 36, PixelFormat.RGBA_8888, 1)
        val canvas = reader.surface.lockCanvas(null)
        canvas.drawColor(Color.RED)
        reader.surface.unlockCanvasAndPost(canvas)
        service.get().sendFrame(reader, 48, 36)
        reader.close()
        dart.run(100)
        val path = dart.messages("buildUrlFromPath").single()!!["path"] as String
        assertEquals(dir, File(path).parent)
        val jpeg = File(path).readBytes()
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        assertEquals(48, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        assertEquals(listOf("received file: http://localhost:8089$path"),
            ShadowLog.getLogsForTag("FluttvPlugin").map { it.msg }.filter { it.startsWith("received file") })
    }

    @Test
    fun orientationReceiverReportsLandscapeAndPortrait() {
        val sent = mutableListOf<Int>()
        val receiver = OrientationReceiver(object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { sent += resultData!!.getInt("orientation") }
        })
        for (q in listOf("+land", "+port")) {
            RuntimeEnvironment.setQualifiers(q)
            receiver.onReceive(RuntimeEnvironment.getApplication(), null)
        }
        receiver.onReceive(null, null)
        assertEquals(listOf(Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT), sent)
    }
}
