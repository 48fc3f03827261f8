/*
 * Tests the Roku repository from Dart against the Den Roku of the example TV list, checking Dart
 * messages and the TV's log. Each test discovers through a fresh DartSide, and most also connect.
 * The call helper runs 150 ms after each method so that its effect is logged before the next one.
 * Key holds go through an ECP server started only for that test; other commands go through the
 * Connect SDK controls.
 */
package co.garrebex.fluttv.service.roku

import co.garrebex.fluttv.attachWithTvs
import co.garrebex.fluttv.example.DartSide
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import standin.RokuEcp

@RunWith(RobolectricTestRunner::class)
class RokuRepositoryTest {
    private val log get() = tv("Den Roku").log

    /**
     * Passing other service classes narrows discovery to them, so a WebOSTVService entry finds the
     * Bedroom LG instead of the Roku.
     */
    private fun discover(services: Map<String, String> = emptyMap()): DartSide = attachWithTvs().also {
        it.call("discover", mapOf("type" to "roku", "services" to services))
        it.run(200)
    }

    private fun connected(): DartSide = discover().also {
        it.call("connect", it.messages("notifyDeviceFound").single())
        it.run(200)
    }

    private fun call(dart: DartSide, method: String, argument: Any?) {
        dart.call(method, argument)
        dart.run(150)
    }

    @Test
    fun discoverFindsRokuServiceOnPort8060ElseTheGivenServices() {
        val found = discover().messages("notifyDeviceFound").single()!!
        // The port comes back as a string.
        assertEquals(listOf("Den Roku", "roku", "8060"), listOf(found["name"], found["type"], found["port"]))
        val given = discover(mapOf("WebOSTVService" to "SSDPDiscoveryProvider")).messages("notifyDeviceFound")
        assertEquals(listOf("Bedroom LG"), given.map { it!!["name"] })
    }

    @Test
    fun connectDisconnectAndTvSideDisconnectReachDart() {
        val dart = connected()
        assertEquals(1, dart.messages("notifyDeviceConnected").size)
        tv("Den Roku").powerOff()
        dart.run(100)
        assertEquals("Den Roku", dart.messages("notifyDeviceDisconnected").single()!!["name"])
        // A reconnect after the power off works again. Disconnecting it from Dart gives the second
        // notice.
        call(dart, "connect", dart.messages("notifyDeviceFound").single())
        call(dart, "disconnect", dart.messages("notifyDeviceFound").single())
        assertEquals(2, dart.messages("notifyDeviceDisconnected").size)
        assertEquals(listOf("connected RokuService", "power off", "connected RokuService", "disconnected RokuService"), log)
        // An unknown id gives exactly one connection error and one failed notice.
        call(dart, "connect", mapOf("id" to "nowhere", "type" to "roku"))
        assertEquals("connect_device_fail", dart.messages("notifyConnectionError").single()!!["category"])
        assertEquals(1, dart.messages("notifyConnectionFailed").size)
    }

    @Test
    fun listAppGivesTheRokuAppsAndOpenAppLaunchesOne() {
        val dart = connected()
        call(dart, "listApp", null)
        // Apps come as id and name pairs, in the TV's order.
        assertEquals(listOf("12" to "Netflix", "837" to "YouTube"), dart.messages("notifyAppFound").map { it!!["id"] to it["name"] })
        call(dart, "openApp", mapOf("id" to "837", "name" to "YouTube"))
        assertEquals("launch app 837", log.last())
    }

    @Test
    fun postCommandSendsEachKeyThroughConnectSdkAndDropsOthers() {
        val dart = connected()
        for (command in listOf("home", "left", "right", "up", "down", "enter", "back", "play_pause", "seek_backward", "seek_forward", "delete", "none", "bogus"))
            call(dart, "postCommand", mapOf("command" to command))
        // Eleven entries for thirteen commands, because none and bogus send nothing. enter maps to
        // key ok and play_pause to play.
        assertEquals(listOf("key home", "key left", "key right", "key up", "key down", "key ok", "key back", "play", "rewind", "fast forward", "delete"), log.drop(1))
    }

    @Test
    fun keyHoldAndReleaseSendEcpKeyDownAndUpOfEachCommandsKey() {
        val dart = connected()
        // Key holds need the ECP server. It is stopped in finally so that a failing call does not
        // leave it running for later tests.
        val ecp = RokuEcp.start(tv("Den Roku"))
        try {
            // The keydowns follow the order of Command's values.
            for (command in Command.values()) call(dart, "keyHold", mapOf("command" to command.cmd))
            call(dart, "keyRelease", mapOf("command" to "left"))
            // key_menu sent through postCommand goes out over ECP as a keydown then a keyup of
            // Info.
            call(dart, "postCommand", mapOf("command" to "key_menu"))
        } finally {
            ecp.stop()
        }
        val keys = listOf("Play", "Home", "Left", "Right", "Up", "Down", "Select", "Back", "Info", "Rev", "Fwd", "Backspace")
        assertEquals(keys.map { "keydown $it" } + "keyup Left" + "keydown Info" + "keyup Info", log.drop(1))
    }

    @Test
    fun sendTextAndOpenYoutubeNetflixHuluBrowserReachTheRoku() {
        val dart = connected()
        call(dart, "sendText", mapOf("text" to "hi"))
        // The start time 42.5 appears in the log exactly as given.
        call(dart, "openYoutube", mapOf("content" to "v1", "startTime" to 42.5))
        call(dart, "openNetflix", mapOf("content" to "n1"))
        call(dart, "openHulu", mapOf("content" to "h1"))
        call(dart, "openBrowser", mapOf("content" to "http://a"))
        assertEquals(listOf("text hi", "launch YouTube v1 at 42.5", "launch Netflix n1", "launch Hulu h1", "launch browser http://a"), log.drop(1))
    }

    @Test
    fun playMediaReportsLoadingStateAndPositionsAndCloseMediaStopsIt() {
        val dart = connected()
        dart.call("playMedia", mapOf("url" to "http://a.mp3", "mimeType" to "audio/mpeg", "title" to "t", "description" to "d", "icon" to "i", "loop" to false, "inPlaylist" to false))
        dart.run(1300)
        assertEquals(true, dart.messages("notifyMediaLoading").single()!!["isCompleted"])
        assertEquals(true, dart.messages("notifyMediaPlayState").single()!!["isPlaying"])
        val seeking = dart.messages("notifyMediaSeeking")
        // At least two position messages arrive, all with a total of 4000 ms.
        assertTrue(seeking.size >= 2 && seeking.all { it!!["totalMilliSeconds"] == 4000L })
        call(dart, "closeMedia", null)
        assertEquals(listOf("play media http://a.mp3 audio/mpeg", "close media"), log.drop(1))
        // Closing the media reports not playing to Dart.
        assertEquals(false, dart.messages("notifyMediaPlayState").last()!!["isPlaying"])
    }
}
