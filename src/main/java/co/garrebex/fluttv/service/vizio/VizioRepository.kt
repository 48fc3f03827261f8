/*
 * Thin Vizio layer: each call goes to one ConnectSdkTv instance tagged VIZIO, which is given the
 * device emitter passed in. Only discovery adds Vizio logic, by filtering on manufacturer after
 * lowercasing. For example, a manufacturer of "VIZIO" passes, while a null manufacturer or one
 * without that word is dropped.
 */
package co.garrebex.fluttv.service.vizio

import android.content.Context
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.ConnectSdkTv
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

/** Vizio TVs through Connect SDK. */
class VizioRepository(deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    private val tv = ConnectSdkTv("VizioRepository", DeviceType.VIZIO, deviceEmitter)

    fun initContext(context: Context) = tv.initContext(context)

    fun setFlutterApi(flutterApi: Community.Api) {
        tv.flutterApi = flutterApi
    }

    /** DIAL over SSDP unless a service map is given; only devices of a Vizio manufacturer. */
    fun discover(deviceType: DeviceType, services: Map<String, String>): Observable<Device> =
        tv.discover(services, "DIALService") { it.manufacturer?.lowercase()?.contains("vizio") == true }

    fun stopDiscover() = tv.stopDiscover()

    fun onDestroy() = tv.stopDiscover()

    /**
     * Unlike LGRepository, no pairing hook is passed, so a TV that asks for a pairing key gets no
     * answer from this class.
     */
    fun connect(device: Device): Single<Boolean> = tv.connect(device)

    fun disconnect(device: Device): Single<Boolean> = tv.disconnect()

    fun postCommand(command: Command) = tv.postCommand(command)

    fun sendText(text: String?) = tv.sendText(text)

    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> =
        tv.playMedia(url, mimeType, title, description, icon, loop, autoplay)

    fun seek(position: Long) = tv.seek(position)

    fun closeMedia(): Observable<Boolean> = tv.closeMedia()
}
