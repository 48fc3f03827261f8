package co.garrebex.fluttv.service.chromecast

import android.content.Context
import android.util.Log

import co.garrebex.fluttv.error.*
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.*

import com.connectsdk.core.AppInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.*
import com.connectsdk.discovery.*
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.*
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.*

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

import java.util.Timer

class ChromeCastRepository(private val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    private val TAG = "ChromeCastRepository"
    private val MIRRORING_APP_ID = "5CB45E5A"
    private var wasInitialized = false
    private var servicesRegistered = false
    // by id: addresses may be shared
    private val listDevice = mutableMapOf<String, ConnectableDevice>()
    private var refreshTimer: Timer? = null
    private val playStateListener = SetUpServicesPlayStateListener(this)

    private var deviceKeyControl: KeyControl? = null
    private var deviceLauncher: Launcher? = null
    private var deviceMediaPlayer: MediaPlayer? = null
    private var deviceTextInputControl: TextInputControl? = null
    private var deviceWebAppLauncher: WebAppLauncher? = null
    private var launchSession: LaunchSession? = null
    internal var webAppSession: WebAppSession? = null

    internal var flutterApi: Community.Api? = null
    internal var mPlayState = MediaControl.PlayStateStatus.Idle
    internal var playingDurationInSec: Long = -1
    internal var deviceMediaControl: MediaControl? = null
    internal var connectedDevice: ConnectableDevice? = null

    private fun toDevice(device: ConnectableDevice) = device.toDTODevice().copy(deviceType = DeviceType.CHROMECAST)

    private fun notifyError(category: String, error: ServiceCommandError?, device: ConnectableDevice?) {
        Log.e(TAG, "$category: ${error?.message}")
        flutterApi?.notifyConnectionError(Community.ConnectionError().apply {
            this.category = category
            cause = error?.message
            device?.let {
                this.device = it.toDTODevice().toCommunityDevice()
                serviceType = getServiceClass(it)
            }
        }) { }
    }

    /** Emits true once the launcher answers, the error otherwise. */
    private fun launch(call: Launcher.(Launcher.AppLaunchListener) -> Unit): Observable<Boolean> =
        Observable.create { emitter ->
            deviceLauncher?.call(object : Launcher.AppLaunchListener {
                override fun onSuccess(session: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }

                override fun onError(error: ServiceCommandError) {
                    Log.e(TAG, "launch error: ${error.message}")
                    emitter.onError(error)
                }
            })
        }

    fun initContext(context: Context) {
        if (wasInitialized) return
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    // One listener for every discovery: it feeds the latest discover's emitter.
    private var discoveryEmitter: ObservableEmitter<Device>? = null
    private val discoveryListener = object : DiscoveryManagerListener {
        override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
            Log.i(TAG, "onDeviceAdded: $device")
            device ?: return
            listDevice[device.id] = device
            discoveryEmitter?.onNext(toDevice(device))
        }

        override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {}

        override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {}

        override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
            error?.let { discoveryEmitter?.onError(it) }
        }
    }

    fun discover(services: Map<String, String>): Observable<Device> {
        // Services are registered on the first discovery only; an empty map means Cast.
        if (!servicesRegistered) {
            val pairs = services.ifEmpty { mapOf("CastService" to "CastDiscoveryProvider") }
            for ((service, provider) in pairs) {
                DiscoveryManager.getInstance().registerDeviceService(
                    Class.forName("com.connectsdk.service.$service") as Class<DeviceService>,
                    Class.forName("com.connectsdk.discovery.provider.$provider") as Class<DiscoveryProvider>
                )
            }
            DiscoveryManager.getInstance().addListener(discoveryListener)
            servicesRegistered = true
        }
        return Observable.create { emitter ->
            discoveryEmitter = emitter
            DiscoveryManager.getInstance().start()
        }
    }

    fun stopDiscover() {
        DiscoveryManager.getInstance().stop()
        discoveryEmitter?.onComplete()
    }

    fun onDestroy() {
        stopUpdating()
        DiscoveryManager.getInstance().stop()
    }

    private fun setUpServices(device: ConnectableDevice) {
        deviceKeyControl = device.getCapability(KeyControl::class.java)
        deviceLauncher = device.getCapability(Launcher::class.java)
        deviceMediaControl = device.getCapability(MediaControl::class.java)
        deviceMediaPlayer = device.getCapability(MediaPlayer::class.java)
        deviceTextInputControl = device.getCapability(TextInputControl::class.java)
        deviceWebAppLauncher = device.getCapability(WebAppLauncher::class.java)
        deviceMediaControl?.subscribePlayState(playStateListener)
    }

    fun connect(device: Device): Single<Boolean> {
        return Single.create { emitter ->
            // An undiscovered id gets a blank device, whose connection fails.
            val target = listDevice[device.id] ?: ConnectableDevice()
            target.listeners.toList().forEach { target.removeListener(it) }
            target.addListener(object : ConnectableDeviceListener {
                override fun onDeviceReady(device: ConnectableDevice?) {
                    device ?: return
                    connectedDevice = device
                    setUpServices(device)
                    deviceEmitter.onNext(Pair(toDevice(device), null))
                    emitter.onSuccess(true)
                }

                override fun onDeviceDisconnected(device: ConnectableDevice?) {
                    Log.i(TAG, "onDeviceDisconnected: $device")
                    device ?: return
                    deviceEmitter.onNext(Pair(toDevice(device), DeviceDisconnectedException()))
                }

                override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
                override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {}

                override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
                    notifyError("connect_device_fail", error, device)
                    emitter.onError(ConnectFailedException())
                }
            })
            target.connect()
        }
    }

    fun disconnect(device: Device): Single<Boolean> = Single.create { emitter ->
        stopUpdating()
        // Listeners go first, so our own disconnect is not reported as the TV's.
        connectedDevice?.let { connected ->
            connected.listeners.toList().forEach { connected.removeListener(it) }
            connected.disconnect()
        }
        connectedDevice = null
        emitter.onSuccess(true)
    }

    /** A Cast device pairs by connecting. */
    fun pair(device: Device): Observable<Boolean> = connect(device).toObservable()

    fun listChannel(): Observable<List<Any>> = Observable.create { emitter ->
        deviceLauncher?.getAppList(object : Launcher.AppListListener {
            override fun onSuccess(apps: List<AppInfo>?) {
                emitter.onNext(apps.orEmpty().map { Channel(it.id, it.name) })
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError) {
                Log.e(TAG, "getAppList error: ${error.message}")
                emitter.onError(error)
            }
        })
    }

    fun openChannel(channelID: String): Observable<Boolean> = launch { launchApp(channelID, it) }

    fun postCommand(command: Command) {
        Log.i(TAG, "postCommand ${command.cmd}")
        // Only keys the device has a control for are sent; the others are dropped.
        when (command) {
            Command.PLAY_PAUSE ->
                if (mPlayState == MediaControl.PlayStateStatus.Playing) deviceMediaControl?.pause(null)
                else deviceMediaControl?.play(null)
            Command.SEEK_FORWARD -> deviceMediaControl?.fastForward(null)
            Command.SEEK_BACKWARD -> deviceMediaControl?.rewind(null)
            Command.UP -> deviceKeyControl?.up(null)
            Command.DOWN -> deviceKeyControl?.down(null)
            Command.LEFT -> deviceKeyControl?.left(null)
            Command.RIGHT -> deviceKeyControl?.right(null)
            Command.ENTER -> deviceKeyControl?.ok(null)
            Command.BACK -> deviceKeyControl?.back(null)
            Command.HOME -> deviceKeyControl?.home(null)
            Command.DELETE -> deviceTextInputControl?.sendDelete()
            else -> {}
        }
    }

    /** Cast keys have no hold: the key is sent once, and its release has nothing to send. */
    fun keyHold(command: Command) = postCommand(command)

    fun keyRelease(command: Command) {}

    fun sendText(text: String?) {
        text?.let { deviceTextInputControl?.sendText(it) }
    }

    fun openYoutube(videoId: String?, startTime: Float): Observable<Boolean> = launch { launchYouTube(videoId, startTime, it) }

    fun openHulu(contentId: String?): Observable<Boolean> = launch { launchHulu(contentId, it) }

    fun openNetflix(contentId: String?): Observable<Boolean> = launch { launchNetflix(contentId, it) }

    fun openBrowser(url: String?): Observable<Boolean> = launch { launchBrowser(url, it) }

    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> {
        return Observable.create { emitter ->
            val media = MediaInfo.Builder(url, mimeType).setTitle(title).setDescription(description).setIcon(icon).build()
            deviceMediaPlayer?.playMedia(media, loop, object : MediaPlayer.LaunchListener {
                override fun onSuccess(launched: MediaPlayer.MediaLaunchObject?) {
                    launchSession = launched?.launchSession
                    emitter.onNext(true)
                    emitter.onComplete()
                }

                override fun onError(error: ServiceCommandError?) {
                    val category = when {
                        mimeType.startsWith("video") -> "cast_video_fail"
                        mimeType.startsWith("audio") -> "cast_audio_fail"
                        else -> "cast_photo_fail"
                    }
                    notifyError(category, error, connectedDevice)
                    emitter.onError(PlayMediaException())
                }
            })
        }
    }

    fun prepareMirroring() {
        deviceWebAppLauncher?.launchWebApp(MIRRORING_APP_ID, PrepareMirroringLaunchListener(this))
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

    fun closeMedia(): Observable<Boolean> = Observable.create { emitter ->
        launchSession?.close(object : ResponseListener<Any> {
            override fun onSuccess(response: Any?) {
                launchSession = null
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError) {
                launchSession = null
                emitter.onError(error)
            }
        }) ?: emitter.onComplete()
    }
}
