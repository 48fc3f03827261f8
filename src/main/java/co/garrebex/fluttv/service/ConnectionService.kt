/*
 * Calls with an outcome return a Single or Observable; key, text, seek, pairing-key, data and
 * mirroring calls return nothing. setFlutterApi gives the implementation the channel that its
 * notifications to Dart go through.
 */
package co.garrebex.fluttv.service

import android.content.Context

import co.garrebex.fluttv.plugins.Community

import io.reactivex.Observable
import io.reactivex.Single

/** What the plugin asks of the TVs; TVConnectionService routes each call to one platform. */
interface ConnectionService {
    /**
     * In ConnectSdkTv this Single succeeds once the device is ready and fails with
     * ConnectFailedException.
     */
    fun connectDevice(device: Device): Single<Boolean>
    fun disconnectDevice(device: Device): Single<Boolean>
    fun openChannel(channelID: String): Observable<Boolean>
    fun listChannel(): Observable<List<Any>>
    /**
     * With an empty services map, ChromeCastRepository falls back to CastService over
     * CastDiscoveryProvider.
     */
    fun discoverDevices(deviceType: DeviceType, services: Map<String, String>): Observable<Device>
    fun stopDiscover()
    fun onDestroy()
    fun postCommand(command: Command)
    fun setFlutterApi(flutterApi: Community.Api)
    /**
     * ChromeCastRepository answers pair by connecting.
     */
    fun pair(device: Device): Observable<Boolean>
    fun initContext(context: Context)
    fun keyHold(command: Command)
    fun keyRelease(command: Command)
    fun sendText(text: String?)
    fun prepareMirroring()
    fun stopMirroring()
    fun openYoutube(videoId: String?, startTime: Float): Observable<Boolean>
    fun openHulu(contentId: String?): Observable<Boolean>
    fun openNetflix(contentId: String?): Observable<Boolean>
    fun sendAdbConnect(device: Device): Observable<Boolean>
    fun sendData(data: String)
    fun closeMedia(): Observable<Boolean>
    fun openBrowser(url: String?): Observable<Boolean>
    fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        loop: Boolean,
        autoplay: Boolean?
    ): Observable<Boolean>
    fun sendPairKey(key: String)
    fun seek(position: Long)
}
