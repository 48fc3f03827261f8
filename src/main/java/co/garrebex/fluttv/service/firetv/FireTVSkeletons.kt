package co.garrebex.fluttv.service.firetv

// SKELETON: to be replaced by the real classes, one per file

import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Device
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.tananaev.adblib.AdbCrypto
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.File
import java.util.TimerTask

object AdbUtils {
    fun readCryptoConfig(dir: File): AdbCrypto? = null
    fun writeNewCryptoConfig(dir: File): AdbCrypto? = null
}

enum class CommandType { NONE, LISTAPP }

class DiscoverSubscribe(val repository: FireTVRepository) : ObservableOnSubscribe<Device> {
    override fun subscribe(emitter: ObservableEmitter<Device>) { }
}

class ConnectSubscribe(val repository: FireTVRepository, val device: Device) : SingleOnSubscribe<Boolean> {
    override fun subscribe(emitter: SingleEmitter<Boolean>) { }
}

class PlayMediaSubscribe(
    val repository: FireTVRepository, val isPlaying: Boolean?, val url: String, val mimeType: String,
    val title: String, val description: String, val icon: String, val isLive: Boolean
) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(emitter: ObservableEmitter<Boolean>) { }
}

class CloseMediaSubscribe(val repository: FireTVRepository) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(emitter: ObservableEmitter<Boolean>) { }
}

class UpdatingTask(val repository: FireTVRepository) : TimerTask() {
    override fun run() { }
}

class LocalConnectListener(val repository: FireTVRepository) : ConnectableDeviceListener {
    override fun onDeviceReady(device: ConnectableDevice?) { }
    override fun onDeviceDisconnected(device: ConnectableDevice?) { }
    override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) { }
    override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) { }
    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) { }
}

class SeekListener : ResponseListener<Any> {
    override fun onSuccess(response: Any?) { }
    override fun onError(error: ServiceCommandError?) { }
}

class OnSuccessCallback(val stateInfo: Community.StateInfo) : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) { }
}

object PausePlayErrorCallback : Community.Api.Reply<Void> { override fun reply(reply: Void?) { } }
object PlayErrorCallback : Community.Api.Reply<Void> { override fun reply(reply: Void?) { } }
object MediaSeekingCallback : Community.Api.Reply<Void> { override fun reply(reply: Void?) { } }
object NotifyConnectionFailedCallback : Community.Api.Reply<Void> { override fun reply(reply: Void?) { } }
