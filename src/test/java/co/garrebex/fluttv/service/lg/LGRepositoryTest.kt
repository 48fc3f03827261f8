/*
 * Tests the LG repository from Dart against the Bedroom LG of the example TV list. On connect the
 * TV asks for a pairing key and accepts 4321. The helpers discover the single device, and paired
 * also connects and sends that key before a test makes its own calls. The tests cover discovery, a
 * wrong key followed by the right one, disconnect, apps, keys and text, and media from play to its
 * end.
 */
package co.garrebex.fluttv.service.lg

import co.garrebex.fluttv.attachWithTvs
import co.garrebex.fluttv.example.DartSide
import co.garrebex.fluttv.tv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LGRepositoryTest {
    /**
     * Each test gets a fresh DartSide, since JUnit creates a new instance for every test method.
     */
    private val dart = attachWithTvs()
    private val log get() = tv("Bedroom LG").log

    private fun DartSide.found(): Map<*, *> {
        call("discover", mapOf("type" to "lg", "services" to emptyMap<String, String>()))
        run(300)
        return messages("notifyDeviceFound").single()!!
    }

    private fun DartSide.paired(): Map<*, *> {
        val device = found()
        call("connect", device)
        run(300)
        call("sendPairKey", mapOf("key" to "4321"))
        run(300)
        return device
    }

    @Test
    fun discoverFindsTheWebOsTv() {
        val found = dart.found()
        assertEquals("Bedroom LG", found["name"])
        assertEquals("lg", found["type"])
    }

    @Test
    fun wrongKeyIsAConnectionErrorAndTheRightKeyConnects() {
        val device = dart.found()
        dart.call("connect", device)
        dart.run(300)
        // The TV's last log entry shows it asked for a key before any key was sent.
        assertEquals("asks for pairing key", log.last())
        dart.call("sendPairKey", mapOf("key" to "1111"))
        dart.run(300)
        assertEquals("connect_device_fail", dart.messages("notifyConnectionError").single()!!["category"])
        assertEquals(false, dart.messages("notifyConnectionFailed").single()!!["isSuccess"])
        assertTrue(dart.messages("notifyDeviceConnected").isEmpty())
        // A wrong key still allows a retry: the same device connects on a second try with the
        // right key.
        dart.call("connect", device)
        dart.run(300)
        dart.call("sendPairKey", mapOf("key" to "4321"))
        dart.run(300)
        assertEquals("Bedroom LG", dart.messages("notifyDeviceConnected").single()!!["name"])
    }

    @Test
    fun disconnectReachesTheTvAndDart() {
        dart.call("disconnect", dart.paired())
        dart.run(300)
        assertEquals("disconnected WebOSTVService", log.last())
        assertEquals("Bedroom LG", dart.messages("notifyDeviceDisconnected").single()!!["name"])
    }

    @Test
    fun listsAndOpensApps() {
        dart.paired()
        dart.call("listApp", null)
        dart.run(300)
        assertEquals(listOf("netflix", "youtube.leanback.v4"), dart.messages("notifyAppFound").map { it!!["id"] })
        dart.call("openApp", mapOf("id" to "netflix", "name" to "Netflix"))
        dart.run(300)
        assertEquals("launch app netflix", log.last())
    }

    @Test
    fun commandsGoToTheirControlsAndTextIsTyped() {
        dart.paired()
        // enter shows up as key ok and key_menu logs nothing, while delete and seek_backward go to
        // their own controls. No run is needed for these calls to be logged.
        for (command in listOf("up", "enter", "key_menu", "delete", "seek_backward"))
            dart.call("postCommand", mapOf("command" to command))
        dart.call("sendText", mapOf("text" to "hi"))
        assertEquals(listOf("key up", "key ok", "delete", "rewind", "text hi"), log.takeLast(5))
    }

    @Test
    fun playedMediaReportsStateAndPositionsSeeksAndEnds() {
        dart.paired()
        dart.call("playMedia", mapOf("url" to "http://m/v.mp4", "mimeType" to "video/mp4", "title" to "t",
            "description" to "d", "icon" to "i", "loop" to false, "inPlaylist" to false))
        dart.run(300)
        assertEquals("play media http://m/v.mp4 video/mp4", log.last())
        assertEquals(true, dart.messages("notifyMediaLoading").single()!!["isCompleted"])
        assertEquals(true, dart.messages("notifyMediaPlayState").last()!!["isPlaying"])
        assertEquals(4000L, dart.messages("notifyMediaSeeking").last()!!["totalMilliSeconds"])
        dart.call("seek", mapOf("position" to 3500L))
        // Seeking to 3500 of 4000 ms lets the media reach its end within 1500 ms. That end reports
        // finished and resets position and total to -1.
        dart.run(1500)
        assertEquals("seek 3500", log.last())
        assertEquals(true, dart.messages("notifyMediaPlayState").last()!!["isFinish"])
        assertEquals(mapOf("position" to -1L, "totalMilliSeconds" to -1L), dart.messages("notifyMediaSeeking").last())
    }
}
