/*
 * Connects the repository's connectingDevice as a one-shot Single. Two listeners are added before
 * connect(). The repository's local listener stays attached so that later disconnects are
 * reported. A one-off listener removes itself on the first ready or failure event. On ready, the
 * device becomes connectedDevice and its services are set up before true is emitted. On failure,
 * Flutter gets a connect_device_fail error naming the device and its service class, and the Single
 * fails with ConnectFailedException.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/** Connects the device that sendAdbConnect chose; its ready device becomes the connected one. */
internal class ConnectSubscribe(private val repository: FireTVRepository, private val device: Device) :
    SingleOnSubscribe<Boolean> {
    override fun subscribe(emitter: SingleEmitter<Boolean>) {
        // connectingDevice must be set before subscribing; otherwise the !! throws, and RxJava's
        // create turns that into an error on the Single.
        val target = repository.connectingDevice!!
        Log.d("ConnectSubscribe", "connect ${device.name}: $target")
        target.addListener(repository.localConnectListener)
        target.addListener(object : ConnectableDeviceListener {
            override fun onDeviceReady(device: ConnectableDevice?) {
                target.removeListener(this)
                // connectedDevice is assigned before success is emitted, so a subscriber reacting
                // to true already sees it.
                repository.connectedDevice = target
                repository.setUpServices(target)
                emitter.onSuccess(true)
            }

            override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
                target.removeListener(this)
                Log.e("ConnectSubscribe", "onConnectionFailed: ${error?.message}")
                repository.flutterApi?.notifyConnectionError(Community.ConnectionError().apply {
                    category = "connect_device_fail"
                    error?.message?.let { cause = it }
                    this.device = target.toDTODevice().toCommunityDevice()
                    serviceType = getServiceClass(target)
                }) { }
                emitter.onError(ConnectFailedException())
            }

            // Disconnects after the device is ready are left to the repository's local listener,
            // which this one-off listener does not duplicate.
            override fun onDeviceDisconnected(device: ConnectableDevice?) {}
            override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
            override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {}
        })
        target.connect()
    }
}
