/*
 * Drives the Chromecast repository end to end from the Dart side. Each test discovers the Kitchen
 * Chromecast from the example TV list and connects it. It then checks both the messages sent to
 * Dart and the TV's own log of what it was asked to do. The tests cover connect and disconnect
 * from either side, app listing and launching, remote keys, media playback and seeking, and
 * mirroring through a web app. The last test feeds play states straight into the play-state
 * listener.
 */
package co.garrebex.fluttv.service.chromecast

import android.os.Looper
import co.garrebex.fluttv.attachWithTvs
import co.garrebex.fluttv.example.DartSide
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.tv
import com.connectsdk.service.capability.MediaControl.PlayStateStatus
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChromeCastRepositoryTest {
    /**
     * Read afresh on each access, so an assertion sees every entry the TV has logged so far.
     */
    private val kitchen get() = tv("Kitchen Chromecast").log

    /**
     * Leaves a DartSide holding one found and one connected device; tests build on those messages.
     */
    private fun connected(): DartSide {
        val dart = attachWithTvs()
        dart.call("discover", mapOf("type" to "chromecast", "services" to emptyMap<String, String>()))
        dart.run(200)
        dart.call("connect", dart.messages("notifyDeviceFound").single())
        dart.run(200)
        return dart
    }

    @Test
    fun discoversConnectsAndDisconnectsTheCastDevice() {
        val dart = connected()
        val found = dart.messages("notifyDeviceFound").single()!!
        assertEquals(listOf("Kitchen Chromecast", "chromecast"), listOf(found["name"], found["type"]))
        assertEquals("Kitchen Chromecast", dart.messages("notifyDeviceConnected").single()!!["name"])
        dart.call("disconnect", found)
        dart.run(200)
        // The TV log holds only connect and disconnect, so no other call reached the device.
        assertEquals(listOf("connected CastService", "disconnected CastService"), kitchen)
        assertEquals(1, dart.messages("notifyDeviceDisconnected").size)
    }

    @Test
    fun tvSideDisconnectAndFailedConnectReachDart() {
        val dart = connected()
        // The disconnect notice arrives with no run in between, as the assertion follows at once.
        tv("Kitchen Chromecast").powerOff()
        assertEquals("Kitchen Chromecast", dart.messages("notifyDeviceDisconnected").single()!!["name"])
        // An id the TV list lacks makes connect fail with both a connection error and a failed
        // notice.
        dart.call("connect", mapOf("id" to "unknown", "name" to "Gone", "type" to "chromecast"))
        dart.run(200)
        assertEquals("connect_device_fail", dart.messages("notifyConnectionError").single()!!["category"])
        assertEquals(false, dart.messages("notifyConnectionFailed").single()!!["isSuccess"])
    }

    @Test
    fun listsAndOpensAppsThroughTheLauncher() {
        val dart = connected()
        dart.call("listApp", null)
        // Launched apps are logged by id, and content launches by their content, plus the start
        // time for YouTube.
        dart.call("openApp", mapOf("id" to "CC1AD845", "name" to "Default Media Receiver", "iconURL" to ""))
        dart.call("openYoutube", mapOf("content" to "yt1", "startTime" to 12.5))
        dart.call("openNetflix", mapOf("content" to "nf1"))
        dart.call("openHulu", mapOf("content" to "hu1"))
        dart.call("openBrowser", mapOf("content" to "http://example.com"))
        dart.run(300)
        // The launcher lists two apps. The log is compared as a set, so the order of the launches
        // is not checked.
        assertEquals(listOf("Default Media Receiver", "Screen Mirroring"), dart.messages("notifyAppFound").map { it!!["name"] })
        assertEquals(setOf("connected CastService", "list apps", "launch app CC1AD845", "launch YouTube yt1 at 12.5",
            "launch Netflix nf1", "launch Hulu hu1", "launch browser http://example.com"), kitchen.toSet())
    }

    @Test
    fun playsSeeksPausesAndClosesMediaAndDropsKeysWithoutAControl() {
        val dart = connected()
        // postCommand, keyHold and sendText leave no log entry, as the expected log below shows,
        // while play_pause after playback is logged as pause.
        dart.call("postCommand", mapOf("command" to "up"))
        dart.call("keyHold", mapOf("command" to "left"))
        dart.call("sendText", mapOf("text" to "hi"))
        dart.call("playMedia", mapOf("url" to "http://v.mp4", "mimeType" to "video/mp4", "title" to "t",
            "description" to "d", "icon" to "i", "loop" to false, "inPlaylist" to false))
        dart.run(300)
        dart.call("seek", mapOf("position" to 2000L))
        dart.call("postCommand", mapOf("command" to "play_pause"))
        dart.call("closeMedia", null)
        dart.run(300)
        assertEquals(listOf("connected CastService", "play media http://v.mp4 video/mp4", "seek 2000", "pause", "close media"), kitchen)
        assertEquals(true, dart.messages("notifyMediaLoading").single()!!["isCompleted"])
        // Three play-state messages arrive: the first playing, the other two not.
        assertEquals(listOf(true, false, false), dart.messages("notifyMediaPlayState").map { it!!["isPlaying"] })
        assertTrue(dart.messages("notifyMediaSeeking").isNotEmpty())
    }

    @Test
    fun mirroringLaunchesTheWebAppSendsFramesAndStops() {
        val dart = connected()
        dart.call("prepareMirroring", null)
        // Only the frames sent for this session reach the web app, at once or later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        dart.call("sendFrameData", mapOf("frameUrl" to "http://f/1.jpg"))
        // An empty frame URL yields no web app message; only the first frame appears in the log.
        dart.call("sendFrameData", mapOf("frameUrl" to ""))
        dart.call("stopMirroring", null)
        assertEquals(mapOf("launched" to true, "hasError" to false), dart.messages("notifyWebAppState").single())
        // drop(1) skips the connect entry; the frame URL is sent as JSON with its slashes escaped.
        assertEquals(listOf("launch web app 5CB45E5A", "connect web app 5CB45E5A",
            """web app message {"type":"iframe","url":"http:\/\/f\/1.jpg"}""", "close web app 5CB45E5A"), kitchen.drop(1))
    }

    @Test
    fun aWebAppTheTvLacksIsReportedAsAnError() {
        val dart = connected()
        // With the TV's app list emptied, prepareMirroring finds no web app. A single state with
        // hasError arrives, with no run needed.
        tv("Kitchen Chromecast").apps.clear()
        dart.call("prepareMirroring", null)
        assertEquals(mapOf("launched" to false, "hasError" to true), dart.messages("notifyWebAppState").single())
    }

    @Test
    fun bufferingIsPlayingAndFinishedResetsThePosition() {
        val dart = attachWithTvs()
        // The repository is built inside Observable.create so that it gets an emitter. Only the
        // listener is exercised, with flutterApi wired to this DartSide's messenger.
        Observable.create<Pair<Device, Throwable?>> {
            SetUpServicesPlayStateListener(ChromeCastRepository(it).apply { flutterApi = Community.Api(dart.messenger) }).run {
                // Buffering counts as playing. Finished is reported as finished and also resets
                // both position and total to -1.
                onSuccess(PlayStateStatus.Buffering)
                onSuccess(PlayStateStatus.Finished)
            }
        }.subscribe()
        assertEquals(listOf(mapOf("isPlaying" to true, "isFinish" to false), mapOf("isPlaying" to false, "isFinish" to true)),
            dart.messages("notifyMediaPlayState"))
        assertEquals(mapOf("position" to -1L, "totalMilliSeconds" to -1L), dart.messages("notifyMediaSeeking").single())
    }
}
