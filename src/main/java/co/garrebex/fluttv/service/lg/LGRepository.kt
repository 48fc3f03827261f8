package co.garrebex.fluttv.service.lg

import android.content.Context

import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

// SKELETON: to be written
class LGRepository(private val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    fun initContext(context: Context) { }
    fun setFlutterApi(flutterApi: Community.Api) { }
    fun discover(deviceType: DeviceType, services: Map<String, String>): Observable<Device> = Observable.empty()
    fun stopDiscover() { }
    fun onDestroy() { }
    fun connect(device: Device): Single<Boolean> = Single.just(false)
    fun disconnect(device: Device): Single<Boolean> = Single.just(false)
    fun listChannel(): Observable<List<Any>> = Observable.empty()
    fun openChannel(channelID: String): Observable<Boolean> = Observable.empty()
    fun postCommand(command: Command) { }
    fun sendText(text: String?) { }
    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> = Observable.empty()
    fun sendPairKey(key: String) { }
    fun seek(position: Long) { }
    fun closeMedia(): Observable<Boolean> = Observable.empty()
}
