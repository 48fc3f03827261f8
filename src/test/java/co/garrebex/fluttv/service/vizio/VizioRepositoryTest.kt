package co.garrebex.fluttv.service.vizio

import co.garrebex.fluttv.attachWithTvs
import co.garrebex.fluttv.example.DartSide
import co.garrebex.fluttv.tv
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VizioRepositoryTest {
    private val dart = attachWithTvs()
    /**
     * A getter, so each read fetches the TV and its log again.
     */
    private val log get() = tv("Office Vizio").log

    private fun DartSide.connected(): Map<*, *> {
        call("discover", mapOf("type" to "vizio", "services" to emptyMap<String, String>()))
        run(300)
        val device = messages("notifyDeviceFound").single()!!
        call("connect", device)
        run(300)
        return device
    }

    @Test
    fun findsOnlyVizioDialTvsAndConnects() {
        val device = dart.connected()
        assertEquals("Office Vizio", device["name"])
        assertEquals("vizio", device["type"])
        assertEquals("Office Vizio", dart.messages("notifyDeviceConnected").single()!!["name"])
    }

    @Test
    fun disconnectFromDartOrFromTheTvReachesDart() {
        val device = dart.connected()
        // The power-off disconnects from the TV side; the test then reconnects and disconnects
        // from Dart, so two disconnect messages are expected in all.
        tv("Office Vizio").powerOff()
        dart.run(300)
        dart.call("connect", device)
        dart.run(300)
        dart.call("disconnect", device)
        dart.run(300)
        assertEquals("disconnected DIALService", log.last())
        assertEquals(2, dart.messages("notifyDeviceDisconnected").size)
    }

    @Test
    fun commandsAndText() {
        dart.connected()
        // "none" leaves nothing in the log: these four commands give three log entries plus the
        // text entry, and seek_forward shows as "fast forward".
        for (command in listOf("home", "back", "seek_forward", "none"))
            dart.call("postCommand", mapOf("command" to command))
        dart.call("sendText", mapOf("text" to "hi"))
        assertEquals(listOf("key home", "key back", "fast forward", "text hi"), log.takeLast(4))
    }

    @Test
    fun playsSeeksAndClosesMedia() {
        dart.connected()
        dart.call("playMedia", mapOf("url" to "http://m/a.mp3", "mimeType" to "audio/mpeg", "title" to "t",
            "description" to "d", "icon" to "i", "loop" to false, "inPlaylist" to false))
        dart.run(300)
        assertEquals(true, dart.messages("notifyMediaLoading").single()!!["isCompleted"])
        dart.call("seek", mapOf("position" to 2000L))
        dart.run(1100)
        // The position is checked as at least 2000, not equal, because playback keeps adding time
        // after the seek.
        assertEquals(true, dart.messages("notifyMediaSeeking").last()!!["position"] as Long >= 2000L)
        dart.call("closeMedia", null)
        dart.run(300)
        assertEquals(listOf("play media http://m/a.mp3 audio/mpeg", "seek 2000", "close media"), log.takeLast(3))
        assertEquals(false, dart.messages("notifyMediaPlayState").last()!!["isPlaying"])
    }
}
