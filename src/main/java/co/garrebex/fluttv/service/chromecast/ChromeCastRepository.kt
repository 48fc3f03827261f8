package co.garrebex.fluttv.service.chromecast

import android.content.Context

import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

// SKELETON: to be written
class ChromeCastRepository(private val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    fun initContext(context: Context) { }
    fun setFlutterApi(flutterApi: Community.Api) { }
    fun discover(services: Map<String, String>): Observable<Device> = Observable.empty()
    fun stopDiscover() { }
    fun onDestroy() { }
    fun connect(device: Device): Single<Boolean> = Single.just(false)
    fun disconnect(device: Device): Single<Boolean> = Single.just(false)
    fun pair(device: Device): Observable<Boolean> = Observable.empty()
    fun listChannel(): Observable<List<Any>> = Observable.empty()
    fun openChannel(channelID: String): Observable<Boolean> = Observable.empty()
    fun postCommand(command: Command) { }
    fun keyHold(command: Command) { }
    fun keyRelease(command: Command) { }
    fun sendText(text: String?) { }
    fun openYoutube(videoId: String?, startTime: Float): Observable<Boolean> = Observable.empty()
    fun openHulu(contentId: String?): Observable<Boolean> = Observable.empty()
    fun openNetflix(contentId: String?): Observable<Boolean> = Observable.empty()
    fun openBrowser(url: String?): Observable<Boolean> = Observable.empty()
    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> = Observable.empty()
    fun prepareMirroring() { }
    fun stopMirroring() { }
    fun sendData(data: String) { }
    fun seek(position: Long) { }
    internal var flutterApi: Community.Api? = null
    internal var mPlayState = com.connectsdk.service.capability.MediaControl.PlayStateStatus.Idle
    internal var playingDurationInSec: Long = -1
    internal var deviceMediaControl: com.connectsdk.service.capability.MediaControl? = null
    internal var connectedDevice: com.connectsdk.device.ConnectableDevice? = null
    internal fun startUpdating() { }
    internal fun stopUpdating() { }
    fun closeMedia(): Observable<Boolean> = Observable.empty()
}
