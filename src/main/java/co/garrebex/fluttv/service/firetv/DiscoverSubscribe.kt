/*
 * Starts Connect SDK discovery and turns each added device into an item of the Observable. Every
 * non-null device is kept in the repository's listDevice, but only devices that checkSpecialDevice
 * rejects are converted and emitted. A discovery failure that carries an error ends the stream.
 * Nothing here completes it, and updates and removals are ignored.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.service.Device
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/** Found devices go to listDevice (connect's choice); special ones (a TV's DIAL entry) are not sent on. */
internal class DiscoverSubscribe(private val repository: FireTVRepository) : ObservableOnSubscribe<Device> {
    override fun subscribe(emitter: ObservableEmitter<Device>) {
        DiscoveryManager.getInstance().addListener(object : DiscoveryManagerListener {
            override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
                Log.i("DiscoverSubscribe", "onDeviceAdded: $device")
                if (device == null) return
                // Added even when not emitted, so listDevice can hold devices the subscriber never
                // saw.
                repository.listDevice.add(device)
                if (!repository.checkSpecialDevice(device)) emitter.onNext(repository.deviceConverter(device))
            }

            override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {}

            override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {}

            override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
                // A null error is ignored and leaves the stream open.
                error?.let { emitter.onError(it) }
            }
        })
        DiscoveryManager.getInstance().start()
    }
}
