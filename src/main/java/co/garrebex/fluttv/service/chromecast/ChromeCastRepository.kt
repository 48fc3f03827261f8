package co.garrebex.fluttv.service.chromecast

import android.content.Context

import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.*

import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.WebAppLauncher
import com.connectsdk.service.sessions.WebAppSession

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

import java.util.Timer

/**
 * Cast devices through the shared ConnectSdkTv; media play states and positions reach Dart through
 * this package's SetUpServices and StartUpdating helpers, mirroring through a web app session.
 */
class ChromeCastRepository(deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    private val MIRRORING_APP_ID = "5CB45E5A"
    private val tv = ConnectSdkTv("ChromeCastRepository", DeviceType.CHROMECAST, deviceEmitter)
    private var refreshTimer: Timer? = null
    private val playStateListener = SetUpServicesPlayStateListener(this)
    internal var webAppSession: WebAppSession? = null

    internal var flutterApi by tv::flutterApi
    internal var mPlayState = MediaControl.PlayStateStatus.Idle
    internal var totalMilliSeconds: Long = -1
    internal var deviceMediaControl: MediaControl? = null
    internal val connectedDevice get() = tv.device

    fun initContext(context: Context) = tv.initContext(context)

    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    fun discover(services: Map<String, String>): Observable<Device> =
        tv.discover(services, "CastService", "CastDiscoveryProvider") { true }

    fun stopDiscover() = tv.stopDiscover()

    fun onDestroy() {
        stopUpdating()
        tv.stopDiscover()
    }

    // The play states of all media on the device come through its MediaControl.
    private fun setUpServices() {
        deviceMediaControl = connectedDevice?.getCapability(MediaControl::class.java)
        deviceMediaControl?.subscribePlayState(playStateListener)
    }

    fun connect(device: Device): Single<Boolean> = tv.connect(device).doOnSuccess { setUpServices() }

    fun disconnect(device: Device): Single<Boolean> = tv.disconnect().doOnSubscribe { stopUpdating() }

    /** A Cast device pairs by connecting. */
    fun pair(device: Device): Observable<Boolean> = connect(device).toObservable()

    fun listChannel(): Observable<List<Any>> = tv.listChannel()

    fun openChannel(channelID: String): Observable<Boolean> = tv.launch { launchApp(channelID, it) }

    // Play/pause follows the device's last play state: anything but playing plays.
    fun postCommand(command: Command) {
        when {
            command != Command.PLAY_PAUSE -> tv.postCommand(command)
            mPlayState == MediaControl.PlayStateStatus.Playing -> deviceMediaControl?.pause(null)
            else -> deviceMediaControl?.play(null)
        }
    }

    /** Cast keys have no hold: the key is sent once, and its release has nothing to send. */
    fun keyHold(command: Command) = postCommand(command)

    fun keyRelease(command: Command) {}

    fun sendText(text: String?) = tv.sendText(text)

    fun openYoutube(videoId: String?, startTime: Float): Observable<Boolean> = tv.launch { launchYouTube(videoId, startTime, it) }

    fun openHulu(contentId: String?): Observable<Boolean> = tv.launch { launchHulu(contentId, it) }

    fun openNetflix(contentId: String?): Observable<Boolean> = tv.launch { launchNetflix(contentId, it) }

    fun openBrowser(url: String?): Observable<Boolean> = tv.launch { launchBrowser(url, it) }

    // New Cast media replaces what plays, so nothing is closed first; play states come through setUpServices.
    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> =
        tv.playMedia(url, mimeType, title, description, icon, loop, inPlaylist = true, ownPlayStates = false)

    fun prepareMirroring() {
        connectedDevice?.getCapability(WebAppLauncher::class.java)?.launchWebApp(MIRRORING_APP_ID, PrepareMirroringLaunchListener(this))
    }

    fun stopMirroring() {
        webAppSession?.close(null)
        webAppSession = null
    }

    fun sendData(data: String) {
        webAppSession?.sendMessage(data, SendDataResponseListener())
    }

    fun seek(position: Long) {
        deviceMediaControl?.seek(position, SeekResponseListener())
    }

    internal fun startUpdating() {
        refreshTimer?.cancel()
        refreshTimer = Timer().apply { schedule(StartUpdatingTimerTask(this@ChromeCastRepository), 0, 1000) }
    }

    internal fun stopUpdating() {
        refreshTimer?.cancel()
        refreshTimer = null
    }

    fun closeMedia(): Observable<Boolean> = tv.closeMedia()
}
