/*
 * Only onDeviceDisconnected acts. It pushes the converted device, paired with a
 * DeviceDisconnectedException, onto the repository's device emitter, so the subscriber learns
 * which device dropped. This is an item, not onError, so the device stream keeps running after a
 * disconnect. Connect failures are left to ConnectSubscribe's own listener.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.error.DeviceDisconnectedException
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.command.ServiceCommandError

/** Puts a TV-side disconnect of the connected Fire TV on the device emitter. */
internal class LocalConnectListener(private val repository: FireTVRepository) : ConnectableDeviceListener {
    override fun onDeviceDisconnected(device: ConnectableDevice?) {
        Log.i("LocalConnectListener", "onDeviceDisconnected: $device")
        device?.let { repository.getDeviceEmitter().onNext(Pair(repository.deviceConverter(it), DeviceDisconnectedException())) }
    }

    override fun onDeviceReady(device: ConnectableDevice?) {}
    override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
    override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {}
    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {}
}
