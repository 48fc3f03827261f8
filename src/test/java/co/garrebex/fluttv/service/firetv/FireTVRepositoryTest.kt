/*
 * Tests the Fire TV repository against an ADB daemon, which is started for the Attic Fire TV
 * before each test and stopped after it. Most tests drive discovery, an ADB connect, app listing
 * from the package list, keys and text as shell commands, media and disconnects from Dart. Their
 * results are checked through Dart messages and the TV log. Other tests build a FireTVRepository
 * directly to check three things: which DIAL entries count as special, which address a connect
 * uses, and how chunks of shell output are joined into the app list.
 */
package co.garrebex.fluttv.service.firetv

import co.garrebex.fluttv.attachWithTvs
import co.garrebex.fluttv.example.DartSide
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.firetv.devconn.DeviceConnection
import co.garrebex.fluttv.tv
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService
import io.reactivex.Observable
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AdbDaemon

@RunWith(RobolectricTestRunner::class)
class FireTVRepositoryTest {
    private lateinit var dart: DartSide
    private lateinit var daemon: AdbDaemon
    private val log get() = tv("Attic Fire TV").log

    @Before
    fun start() {
        dart = attachWithTvs()
        daemon = AdbDaemon.start(tv("Attic Fire TV"))
    }

    @After
    fun stop() = daemon.stop()

    private fun await(method: String) {
        // Waits up to 150 runs of 20 ms, 3 seconds in all, and skips the remaining runs once a
        // message for that method has arrived. A timeout is not an error here; the test's own
        // assertion fails instead.
        repeat(150) { if (dart.messages(method).isEmpty()) dart.run(20) }
    }

    private fun found(services: Map<String, String> = emptyMap()): List<Map<*, *>?> {
        dart.call("discover", mapOf("type" to "firetv", "services" to services))
        dart.run(100)
        return dart.messages("notifyDeviceFound")
    }

    /**
     * Takes the single found device, connects it and waits for awaited, which the
     * refused-connection test sets to notifyConnectionFailed.
     */
    private fun connect(awaited: String = "notifyDeviceConnected") =
        found().single()!!.also { dart.call("connect", it); await(awaited) }

    private fun repo(): FireTVRepository {
        var repo: FireTVRepository? = null
        // Observable.create runs its block on subscribe, so repo is set before it is returned.
        Observable.create<Pair<Device, Throwable?>> { repo = FireTVRepository(it) }.subscribe()
        return repo!!
    }

    /**
     * Builds a ConnectableDevice with name as both id and friendly name, plus one service of the
     * given class whose JSON names the Attic Fire TV.
     */
    private fun dev(name: String, service: String, maker: String? = "Amazon", ip: String = "127.0.0.1") =
        ConnectableDevice(JSONObject().put("id", name).put("friendlyName", name).put("manufacturer", maker).put("ipAddress", ip)).apply {
            addService(DeviceService.getService(JSONObject().put("class", service).put("tv", "Attic Fire TV")))
        }

    @Test
    fun discoverSendsTheFireTvNotTheSpecialDialEntries() {
        val found = found(mapOf("FireTVService" to "FireTVDiscoveryProvider", "DIALService" to "SSDPDiscoveryProvider"))
        // Ids join the name and the service class, and the same TV's DIAL entry is not sent.
        assertEquals(listOf("Attic Fire TV:FireTVService"), found.map { it!!["id"] })
    }

    @Test
    fun specialDevicesAreDialEntriesOfKnownMakers() {
        val makers = listOf("VIZIO", "Samsung Electronics", "Google Inc.", "Roku", null)
        // Only DIAL entries made by VIZIO, Samsung Electronics or Google Inc. count. Roku and a
        // missing maker don't, and neither does a FireTVService entry.
        assertEquals(listOf(true, true, true, false, false), makers.map { repo().checkSpecialDevice(dev("a", "DIALService", it)) })
        assertEquals(false, repo().checkSpecialDevice(dev("a", "FireTVService")))
    }

    @Test
    fun connectTakesTheFireTvEntryAndTheLastOtherSameNamedEntrysAddress() {
        val repo = repo()
        val fireTv = dev("A", "FireTVService", ip = "127.0.0.9")
        repo.listDevice += listOf(dev("A", "DIALService", ip = "127.0.0.2"), fireTv, dev("A", "DLNAService", ip = "127.0.0.3"), dev("B", "DIALService", ip = "127.0.0.4"))
        repo.sendAdbConnect(repo.deviceConverter(fireTv)).subscribe({}, {})
        assertSame(fireTv, repo.connectingDevice)
        assertEquals("127.0.0.3", repo.getConnection()!!.host)
        repo.sendAdbConnect(repo.deviceConverter(dev("B", "DIALService"))).subscribe({}, {})
        // For B, which has no Fire TV entry, the connecting device has no friendly name.
        assertNull(repo.connectingDevice!!.friendlyName)
        // Nothing discovered: the device given is connected at its own address.
        val fresh = repo()
        fresh.sendAdbConnect(fresh.deviceConverter(fireTv)).subscribe({}, {})
        assertEquals("127.0.0.9", fresh.getConnection()!!.host)
    }

    @Test
    fun connectOpensTheAdbShellThenTheDevice() {
        connect()
        // Compared as a set, so the order of the package listing and the device connect is not
        // checked.
        assertEquals(setOf("pm list packages -f", "connected FireTVService"), log.toSet())
    }

    @Test
    fun aRefusedAdbConnectionGivesConnectionErrorAndFailed() {
        // With the daemon down the ADB connection is refused, so the wait ends on
        // notifyConnectionFailed.
        daemon.stop()
        connect("notifyConnectionFailed")
        assertEquals("connect_device_fail", dart.messages("notifyConnectionError").single()!!["category"])
        assertEquals(false, dart.messages("notifyConnectionFailed").single()!!["isSuccess"])
        assertEquals(0, dart.messages("notifyDeviceConnected").size)
    }

    @Test
    fun listAppSendsTheInstalledAndSystemAppsOfThePackageList() {
        dart.call("connect", found().single())
        dart.call("listApp", null)
        await("notifyAppFound")
        // An app under the data folder and one under the system folder are both reported, in that
        // order.
        assertEquals(listOf("com.netflix.ninja", "com.amazon.tv.settings"), dart.messages("notifyAppFound").map { it!!["id"] })
    }

    @Test
    fun appListChunksAreParsedOnceAndATrailingBellIsDropped() {
        val repo = repo()
        // A connection with an empty host and port 0, only handed to the repository so that data
        // can be fed to it.
        val connection = DeviceConnection(repo, "", 0)
        repo.notifyConnectionEstablished(connection)
        val lists = mutableListOf<List<Any>>()
        repo.listChannel().subscribe { lists += it }
        val out = "package:/data/app/a-1/base.apk=a.A\npackage:/system/app/S.apk=s.S\u0007".toByteArray()
        // The output arrives split at byte 20, in the middle of the first line, so the repository
        // must join the chunks before parsing.
        repo.receivedData(connection, out, 0, 20)
        repo.receivedData(connection, out, 20, out.size - 20)
        // After 1300 ms exactly one list comes out, without the trailing bell character.
        dart.run(1300)
        assertEquals(listOf(listOf("package:/data/app/a-1/base.apk=a.A", "package:/system/app/S.apk=s.S")), lists)
    }

    @Test
    fun openAppKeysAndTextReachTheShellQuoted() {
        connect()
        // An id holding a quote is wrapped in single quotes, with the quote itself written as '\''
        // so that the shell reads it literally.
        dart.call("openApp", mapOf("id" to "it's", "name" to "", "iconURL" to ""))
        dart.run(100)
        for (key in "home left right up down enter back key_menu seek_backward seek_forward delete none".split(" "))
            dart.call("postCommand", mapOf("command" to key))
        dart.call("sendText", mapOf("text" to "it's"))
        dart.run(200)
        // The keycodes follow the commands in order from home to delete; none sends input keyevent
        // with no code, and drop(2) skips the connect entries.
        val keys = "3 21 22 19 20 66 4 82 88 87 67".split(" ").map { "input keyevent $it" }
        assertEquals(listOf("monkey -p 'it'\\''s' -c android.intent.category.LAUNCHER 1") + keys + "input keyevent" + "input text 'it'\\''s'", log.drop(2))
    }

    @Test
    fun playMediaReportsItsStateAndPositionsThenSeekPauseAndCloseReachTheTv() {
        connect()
        // Loading, play state and positions arrive within 1500 ms, with a total length of 4000 ms.
        dart.call("playMedia", mapOf("url" to "http://v/a.mp4", "mimeType" to "video/mp4", "title" to "", "description" to "", "icon" to "", "loop" to false, "inPlaylist" to false))
        dart.run(1500)
        assertEquals(true, dart.messages("notifyMediaLoading").single()!!["isCompleted"])
        assertEquals(true, dart.messages("notifyMediaPlayState").first()!!["isPlaying"])
        assertEquals(4000L, dart.messages("notifyMediaSeeking").last()!!["totalMilliSeconds"])
        dart.call("seek", mapOf("position" to 1000L))
        dart.call("postCommand", mapOf("command" to "play_pause"))
        // After the two closes, the log ends with close media and then input keyevent 3, the code
        // home sends in the key test.
        for (i in 1..2) dart.call("closeMedia", null).also { dart.run(200) }
        // Playing media logs a keyevent 3 and the play, in either order, after the two connect
        // entries.
        assertEquals(setOf("input keyevent 3", "play media http://v/a.mp4 video/mp4"), log.subList(2, 4).toSet())
        assertEquals(listOf("seek 1000", "pause", "close media", "input keyevent 3"), log.drop(4))
    }

    @Test
    fun tvSideAndDartDisconnectsReachDart() {
        // With no device connected yet, a disconnect still answers.
        dart.call("disconnect", mapOf("type" to "firetv", "name" to "Attic Fire TV"))
        dart.run(200)
        assertEquals(1, dart.messages("notifyDeviceDisconnected").size)
        val device = connect()
        tv("Attic Fire TV").powerOff()
        dart.run(100)
        // A power off on the TV side adds a second disconnect notice, and Dart's own disconnect
        // adds a third, with the TV logging the service disconnect.
        assertEquals(2, dart.messages("notifyDeviceDisconnected").size)
        dart.call("disconnect", device)
        dart.run(200)
        assertEquals(3, dart.messages("notifyDeviceDisconnected").size)
        assertEquals("disconnected FireTVService", log.last())
    }
}
