package co.garrebex.fluttv.service.roku

import android.content.Context
import android.util.Log
import co.garrebex.fluttv.error.*
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.*
import com.connectsdk.core.*
import com.connectsdk.device.*
import com.connectsdk.discovery.*
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.*
import com.connectsdk.service.capability.MediaControl.PlayStateStatus
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import io.reactivex.*
import io.reactivex.schedulers.Schedulers
import java.net.*
import java.util.Timer
import kotlin.concurrent.timer

/** Roku through Connect SDK; key down/up, which Connect SDK lacks, through the Roku's ECP port. */
class RokuRepository(private val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    private val TAG = "RokuRepository"
    // Roku ECP key names
    private val ecpKeys = mapOf(
        Command.HOME to "Home", Command.LEFT to "Left", Command.RIGHT to "Right", Command.UP to "Up",
        Command.DOWN to "Down", Command.ENTER to "Select", Command.BACK to "Back", Command.KEY_MENU to "Info",
        Command.PLAY_PAUSE to "Play", Command.SEEK_BACKWARD to "Rev", Command.SEEK_FORWARD to "Fwd",
        Command.DELETE to "Backspace",
    )
    private var flutterApi: Community.Api? = null
    private var wasInitialized = false
    private var discoverEmitter: ObservableEmitter<Device>? = null
    // found devices by id, as several can share an address
    private val devices = mutableMapOf<String, ConnectableDevice>()
    private var connectedDevice: ConnectableDevice? = null
    private var launchSession: LaunchSession? = null
    private var mediaControl: MediaControl? = null
    private var refreshTimer: Timer? = null
    private var totalMilliSeconds: Long = -1 // -1: not known

    private fun ConnectableDevice.toRoku() = toDTODevice().copy(deviceType = DeviceType.ROKU)

    private fun <T> capability(type: Class<T>): T? = connectedDevice?.getCapability(type)

    private val discoveryListener = object : DiscoveryManagerListener {
        override fun onDeviceAdded(m: DiscoveryManager?, device: ConnectableDevice?) {
            Log.i(TAG, "onDeviceAdded: $device")
            device ?: return
            devices[device.id] = device
            discoverEmitter?.onNext(device.toRoku())
        }
        override fun onDeviceUpdated(m: DiscoveryManager?, device: ConnectableDevice?) {}
        override fun onDeviceRemoved(m: DiscoveryManager?, device: ConnectableDevice?) {
            device?.let { devices.remove(it.id) }
        }
        override fun onDiscoveryFailed(m: DiscoveryManager?, error: ServiceCommandError?) {
            logError("onDiscoveryFailed", error)
            error?.let { discoverEmitter?.onError(it) }
        }
    }

    private val playStateListener = object : MediaControl.PlayStateListener {
        override fun onSuccess(status: PlayStateStatus?) {
            status ?: return
            flutterApi?.notifyMediaPlayState(Community.StateInfo().apply {
                isPlaying = status == PlayStateStatus.Playing || status == PlayStateStatus.Buffering
                isFinish = status == PlayStateStatus.Finished
            }) { }
            refreshTimer?.cancel()
            if (status == PlayStateStatus.Finished) seeking(-1, -1)
            if (status != PlayStateStatus.Playing) return
            if (connectedDevice?.hasCapability(MediaControl.Duration) == true) {
                mediaControl?.getDuration(object : MediaControl.DurationListener {
                    override fun onSuccess(duration: Long?) { duration?.let { totalMilliSeconds = it } }
                    override fun onError(error: ServiceCommandError?) = logError("getDuration", error)
                })
            }
            // position every second while playing
            refreshTimer = timer(period = 1000) {
                mediaControl?.getPosition(object : MediaControl.PositionListener {
                    override fun onSuccess(position: Long?) { seeking(position, totalMilliSeconds) }
                    override fun onError(error: ServiceCommandError?) = logError("getPosition", error)
                })
            }
        }
        override fun onError(error: ServiceCommandError?) = logError("play state", error)
    }

    private fun seeking(position: Long?, total: Long) {
        flutterApi?.notifyMediaSeeking(Community.SeekingInfo().apply {
            this.position = position
            totalMilliSeconds = total
        }) { }
    }

    private fun logError(what: String, error: Throwable?) {
        Log.e(TAG, "$what: ${error?.message}")
    }

    private fun notifyError(category: String, cause: String?, device: ConnectableDevice?) {
        Log.e(TAG, "$category: $cause")
        flutterApi?.notifyConnectionError(Community.ConnectionError().apply {
            this.category = category
            this.cause = cause
            this.device = device?.toRoku()?.toCommunityDevice()
            serviceType = device?.let { getServiceClass(it) }
        }) { }
    }

    // listeners go first: this disconnect is not reported back
    private fun release(device: ConnectableDevice) {
        device.listeners.forEach { device.removeListener(it) }
        device.disconnect()
    }

    fun initContext(context: Context) {
        if (wasInitialized) return
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi
    }

    fun discover(deviceType: DeviceType, services: Map<String, String>): Observable<Device> {
        devices.clear()
        return Observable.create { emitter ->
            val manager = DiscoveryManager.getInstance()
            // services and the listener are registered on the first discovery only
            if (discoverEmitter == null) {
                for ((service, provider) in services.ifEmpty { mapOf("RokuService" to "SSDPDiscoveryProvider") }) {
                    manager.registerDeviceService(
                        Class.forName("com.connectsdk.service.$service") as Class<DeviceService>,
                        Class.forName("com.connectsdk.discovery.provider.$provider") as Class<DiscoveryProvider>
                    )
                }
                manager.addListener(discoveryListener)
            }
            discoverEmitter = emitter
            manager.start()
        }
    }

    fun stopDiscover() {
        DiscoveryManager.getInstance().stop()
    }

    fun onDestroy() {
        refreshTimer?.cancel()
        DiscoveryManager.getInstance().stop()
    }

    fun connect(device: Device): Single<Boolean> = Single.create { emitter ->
        // an unknown id gets a blank device, whose connect fails
        val target = devices[device.id] ?: ConnectableDevice()
        connectedDevice?.takeIf { it !== target }?.let { release(it) }
        target.listeners.forEach { target.removeListener(it) }
        val listener = object : ConnectableDeviceListener {
            override fun onDeviceReady(d: ConnectableDevice?) {
                connectedDevice = target
                deviceEmitter.onNext(Pair(target.toRoku(), null))
                emitter.onSuccess(true)
            }
            override fun onDeviceDisconnected(d: ConnectableDevice?) =
                deviceEmitter.onNext(Pair(target.toRoku(), DeviceDisconnectedException()))
            override fun onPairingRequired(d: ConnectableDevice?, s: DeviceService?, t: DeviceService.PairingType?) {}
            override fun onCapabilityUpdated(d: ConnectableDevice?, a: List<String>?, r: List<String>?) {}
            override fun onConnectionFailed(d: ConnectableDevice?, error: ServiceCommandError?) {
                notifyError("connect_device_fail", error?.message, target)
                emitter.onError(ConnectFailedException())
            }
        }
        target.addListener(listener)
        if (target.isConnected) listener.onDeviceReady(target) else target.connect()
    }

    fun disconnect(device: Device): Single<Boolean> = Single.create { emitter ->
        refreshTimer?.cancel()
        connectedDevice?.let { release(it) }
        connectedDevice = null
        emitter.onSuccess(true)
    }

    // A Roku asks for no key: pairing is connecting.
    fun pair(device: Device): Observable<Boolean> = connect(device).toObservable()

    fun listChannel(): Observable<List<Any>> = Observable.create { emitter ->
        capability(Launcher::class.java)?.getAppList(object : Launcher.AppListListener {
            override fun onSuccess(apps: List<AppInfo>?) {
                emitter.onNext(apps.orEmpty().map { Channel(it.id, it.name) })
                emitter.onComplete()
            }
            override fun onError(error: ServiceCommandError) {
                logError("getAppList", error)
                emitter.onError(error)
            }
        })
    }

    private fun launch(start: (Launcher, Launcher.AppLaunchListener) -> Unit): Observable<Boolean> =
        Observable.create { emitter ->
            val launcher = capability(Launcher::class.java) ?: return@create
            start(launcher, object : Launcher.AppLaunchListener {
                override fun onSuccess(session: LaunchSession?) {
                    emitter.onNext(true)
                    emitter.onComplete()
                }
                override fun onError(error: ServiceCommandError) {
                    logError("launch", error)
                    emitter.onError(error)
                }
            })
        }

    fun openChannel(channelID: String): Observable<Boolean> = launch { l, r -> l.launchApp(channelID, r) }

    fun openYoutube(videoId: String?, startTime: Float): Observable<Boolean> =
        launch { l, r -> l.launchYouTube(videoId, startTime, r) }

    fun openHulu(contentId: String?): Observable<Boolean> = launch { l, r -> l.launchHulu(contentId, r) }

    fun openNetflix(contentId: String?): Observable<Boolean> = launch { l, r -> l.launchNetflix(contentId, r) }

    fun openBrowser(url: String?): Observable<Boolean> = launch { l, r -> l.launchBrowser(url, r) }

    fun postCommand(command: Command) {
        Log.i(TAG, "postCommand ${command.cmd}")
        val keys = capability(KeyControl::class.java)
        val media = capability(MediaControl::class.java)
        when (command) {
            Command.HOME -> keys?.home(null)
            Command.LEFT -> keys?.left(null)
            Command.RIGHT -> keys?.right(null)
            Command.UP -> keys?.up(null)
            Command.DOWN -> keys?.down(null)
            Command.ENTER -> keys?.ok(null)
            Command.BACK -> keys?.back(null)
            Command.PLAY_PAUSE -> media?.play(null)
            Command.SEEK_BACKWARD -> media?.rewind(null)
            Command.SEEK_FORWARD -> media?.fastForward(null)
            Command.DELETE -> capability(TextInputControl::class.java)?.sendDelete()
            Command.KEY_MENU -> ecp(command, "keydown", "keyup") // Connect SDK has no Info key
            else -> Log.w(TAG, "no Roku key for ${command.cmd}")
        }
    }

    fun keyHold(command: Command) = ecp(command, "keydown")

    fun keyRelease(command: Command) = ecp(command, "keyup")

    // POSTs each action of the command's key to ECP, in call order, off the main thread.
    private fun ecp(command: Command, vararg actions: String) {
        val key = ecpKeys[command]
        val address = connectedDevice?.ipAddress
        if (key == null || address == null) {
            Log.w(TAG, "no Roku key for ${command.cmd}, or no Roku")
            return
        }
        Schedulers.single().scheduleDirect {
            for (action in actions) runCatching {
                val connection = URL("http://$address:8060/$action/$key").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                Log.d(TAG, "$action $key: ${connection.responseCode}")
                connection.disconnect()
            }.onFailure { logError("$action $key", it) }
        }
    }

    fun sendText(text: String?) {
        text?.let { capability(TextInputControl::class.java)?.sendText(it) }
    }

    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> =
        Observable.create { emitter ->
            val media = MediaInfo.Builder(url, mimeType).setTitle(title).setDescription(description).setIcon(icon).build()
            capability(MediaPlayer::class.java)?.playMedia(media, loop, object : MediaPlayer.LaunchListener {
                override fun onSuccess(launched: MediaPlayer.MediaLaunchObject?) {
                    totalMilliSeconds = -1
                    launchSession = launched?.launchSession
                    mediaControl = launched?.mediaControl
                    mediaControl?.subscribePlayState(playStateListener)
                    emitter.onNext(true)
                    emitter.onComplete()
                }
                override fun onError(error: ServiceCommandError?) {
                    val category = when {
                        mimeType.startsWith("video") -> "cast_video_fail"
                        mimeType.startsWith("audio") -> "cast_audio_fail"
                        else -> "cast_photo_fail"
                    }
                    notifyError(category, error?.message, connectedDevice)
                    emitter.onError(PlayMediaException())
                }
            })
        }

    fun closeMedia(): Observable<Boolean> = Observable.create { emitter ->
        launchSession?.close(null)
        launchSession = null
        emitter.onComplete()
    }
}
