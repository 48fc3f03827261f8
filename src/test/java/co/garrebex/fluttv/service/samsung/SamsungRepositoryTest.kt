package co.garrebex.fluttv.service.samsung

import co.garrebex.fluttv.attachWithTvs
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.example.DartSide
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.tv
import com.connectsdk.service.DeviceService
import io.reactivex.Observable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInTv
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SamsungRepositoryTest {
    /**
     * A getter, so each read looks the TV up again instead of keeping the one found when the test
     * class was built.
     */
    private val lounge get() = tv("Lounge Samsung")

    /**
     * services maps a service class name to a discovery provider name, as DIALService to
     * SSDPDiscoveryProvider in the later tests; by default the map is empty.
     */
    private fun DartSide.discover(services: Map<String, String> = emptyMap()) {
        call("discover", mapOf("type" to "samsung", "services" to services))
        run(300)
    }

    /**
     * Gives type and name pairs in the order the found messages arrived; the !! fails the test if
     * a message has no payload.
     */
    private fun DartSide.types() = messages("notifyDeviceFound").map { it!!["type"] to it["name"] }

    /**
     * Discovers and then connects to the found device; single() fails the test unless exactly one
     * notifyDeviceFound message came.
     */
    private fun connected() = attachWithTvs().apply {
        discover()
        call("connect", messages("notifyDeviceFound").single())
        run(300)
    }

    /**
     * The argument map for playMedia: only url and mimeType vary, with loop false and inPlaylist
     * true.
     */
    private fun media(url: String, mime: String) =
        mapOf("url" to url, "mimeType" to mime, "title" to "t", "description" to "", "icon" to "", "loop" to false, "inPlaylist" to true)

    /**
     * Points the tvs property at samsung-tvs.json and reloads StandInTv, so it must run before
     * discover for discovery to see that set.
     */
    private fun testTvs() = System.setProperty("tvs", "src/test/resources/samsung-tvs.json").also { StandInTv.load() }

    @Test
    fun lostSamsungServiceReachesDartUntilStopDiscover() {
        val dart = attachWithTvs()
        dart.discover()
        assertEquals(listOf("samsung" to "Lounge Samsung"), dart.types())
        lounge.powerOff()
        dart.call("stopDiscover", null)
        // This second power-off comes after stopDiscover, and the single() below requires that
        // only the first one reached Dart.
        lounge.powerOff()
        dart.run(100)
        assertEquals("Lounge Samsung", dart.messages("notifyDeviceDisconnected").single()!!["name"])
    }

    @Test
    fun connectFailsForAnUnknownTvThenConnectsAndDisconnects() {
        val dart = attachWithTvs()
        dart.discover()
        // This address matches no discovered device, so the connect is expected to report exactly
        // one connect_device_fail error and one failure with isSuccess false.
        dart.call("connect", mapOf("type" to "samsung", "address" to "10.0.0.9"))
        dart.run(300)
        assertEquals("connect_device_fail", dart.messages("notifyConnectionError").single()!!["category"])
        assertEquals(false, dart.messages("notifyConnectionFailed").single()!!["isSuccess"])
        val found = dart.messages("notifyDeviceFound").single()
        dart.call("connect", found)
        dart.run(300)
        // The connected message must equal the found map, and the TV log shows that the DLNA
        // service was the one connected.
        assertEquals(listOf(found), dart.messages("notifyDeviceConnected"))
        assertEquals(listOf("connected DLNAService"), lounge.log)
        dart.call("disconnect", found)
        dart.run(300)
        assertEquals("Lounge Samsung", dart.messages("notifyDeviceDisconnected").single()!!["name"])
    }

    @Test
    fun videoGoesToTheSamsungPlayer() {
        val dart = connected()
        dart.call("playMedia", media("http://x/v.mp4", "video/mp4"))
        dart.run(500)
        // log[0] is the connect entry, so log[1] is the first media command.
        assertEquals("play video http://x/v.mp4", lounge.log[1])
        assertEquals(true, dart.messages("notifyMediaLoading").single()!!["isCompleted"])
    }

    @Test
    fun otherMediaPlaysWithStateAndPositionsThenSeeksAndCloses() {
        val dart = connected()
        dart.call("playMedia", media("http://x/a.mp3", "audio/mpeg"))
        dart.run(1500)
        assertEquals("play media http://x/a.mp3 audio/mpeg", lounge.log[1])
        assertEquals(true, dart.messages("notifyMediaLoading").single()!!["isCompleted"])
        assertEquals(true, dart.messages("notifyMediaPlayState").single()!!["isPlaying"])
        // Two notifyMediaSeeking messages, which carry a position, are expected within the longer
        // run before any seek.
        assertEquals(2, dart.messages("notifyMediaSeeking").size)
        dart.call("seek", mapOf("position" to 2000))
        dart.run(600)
        // The check is at least 2000, not equal, because the player's position keeps growing while
        // it plays.
        assertTrue(dart.messages("notifyMediaSeeking").last()!!["position"] as Long >= 2000)
        repeat(2) { dart.call("closeMedia", null); dart.run(200) }
        // closeMedia was sent twice but the log holds a single "close media", so the second close
        // reached the TV as nothing; drop(3) skips the first three entries, including the connect
        // and the play.
        assertEquals(listOf("seek 2000", "close media"), lounge.log.drop(3))
        assertEquals(false, dart.messages("notifyMediaPlayState").last()!!["isPlaying"])
    }

    @Test
    fun onlyTheFirstDiscoveryRegistersServices() {
        val dart = attachWithTvs()
        dart.discover()
        dart.discover(mapOf("DIALService" to "SSDPDiscoveryProvider"))
        // The expected list holds only the Samsung entry, so the DIAL mapping in the second
        // discover added no device.
        assertEquals(listOf("samsung" to "Lounge Samsung"), dart.types().distinct())
    }

    @Test
    fun dialDevicesAreKeptOrDroppedByManufacturer() {
        val dart = attachWithTvs()
        testTvs()
        dart.discover(mapOf("DIALService" to "SSDPDiscoveryProvider"))
        // From the loaded set, the devices found with type "none" must be exactly Vizio and then
        // Cast.
        assertEquals(listOf("none" to "Vizio", "none" to "Cast"), dart.types().filter { it.first == "none" })
        dart.call("connect", mapOf("type" to "samsung", "address" to "127.0.0.1"))
        dart.run(300)
        assertEquals(listOf("connected DIALService"), tv("Fire").log)
    }

    @Test
    fun refusedMediaErrorCategoryFollowsMimePrefixAndVideoWithoutAPlayerFails() {
        val dart = attachWithTvs()
        testTvs()
        lateinit var repo: SamsungRepository
        // Observable.create runs its block on subscribe, which fills the lateinit repo; the test
        // can then set the media player without a connect.
        Observable.create<Pair<Device, Throwable?>> { repo = SamsungRepository(it) }.subscribe()
        repo.setFlutterApi(dart.plugin.getApiHandler())
        repo.deviceMediaPlayer = DeviceService.getService(JSONObject(mapOf("class" to "DLNAService", "tv" to "Refusing")))
        // Each refused mime type should give one notifyConnectionError whose category follows its
        // prefix: video, audio and image give cast_video_fail, cast_audio_fail and
        // cast_photo_fail.
        for (mime in listOf("video/webm", "audio/mpeg", "image/jpeg")) repo.playMedia("u", mime, "", "", "", false, true).test()
        // No SmartView service was found at the connected address, so there is no video player.
        repo.playMedia("u", "video/mp4", "", "", "", false, true).test().awaitDone(2, TimeUnit.SECONDS).assertError(PlayMediaException::class.java)
        dart.run(100)
        assertEquals(listOf("cast_video_fail", "cast_audio_fail", "cast_photo_fail"),
            dart.messages("notifyConnectionError").map { it!!["category"] })
    }
}
