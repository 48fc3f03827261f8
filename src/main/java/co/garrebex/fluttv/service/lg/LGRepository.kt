package co.garrebex.fluttv.service.lg

import android.content.Context
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.ConnectSdkTv
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.service.DeviceService
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

/**
 * LG webOS TVs through Connect SDK. A TV that asks for pairing on connect is ready only after
 * sendPairKey gives it the key it shows; a wrong key fails the connect.
 */
class LGRepository(deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    private val tv = ConnectSdkTv("LGRepository", DeviceType.LG, deviceEmitter)
    /** The service that asked for a pairing key; sendPairKey answers it. */
    private var pairingService: DeviceService? = null

    fun initContext(context: Context) = tv.initContext(context)

    fun setFlutterApi(flutterApi: Community.Api) {
        tv.flutterApi = flutterApi
    }

    /** webOS over SSDP unless a service map is given; pairing on, so TVs can ask for a key. */
    fun discover(deviceType: DeviceType, services: Map<String, String>): Observable<Device> {
        DiscoveryManager.getInstance().pairingLevel = DiscoveryManager.PairingLevel.ON
        return tv.discover(services, "WebOSTVService") { true }
    }

    fun stopDiscover() = tv.stopDiscover()

    fun onDestroy() = tv.stopDiscover()

    fun connect(device: Device): Single<Boolean> = tv.connect(device) { pairingService = it }

    fun sendPairKey(key: String) {
        pairingService?.sendPairingKey(key)
    }

    fun disconnect(device: Device): Single<Boolean> = tv.disconnect()

    fun listChannel(): Observable<List<Any>> = tv.listChannel()

    fun openChannel(channelID: String): Observable<Boolean> = tv.launch { launchApp(channelID, it) }

    fun postCommand(command: Command) = tv.postCommand(command)

    fun sendText(text: String?) = tv.sendText(text)

    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> =
        tv.playMedia(url, mimeType, title, description, icon, loop, autoplay)

    fun seek(position: Long) = tv.seek(position)

    fun closeMedia(): Observable<Boolean> = tv.closeMedia()
}
