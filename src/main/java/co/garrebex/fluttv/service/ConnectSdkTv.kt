/*
 * Wraps Connect SDK's DiscoveryManager and one ConnectableDevice in RxJava streams for a
 * repository of one DeviceType. initContext sets up the DiscoveryManager that discover then
 * fetches. discover fills listDevice, connect finds its target there by id and sets device once it
 * is ready, and the key, text, app and media calls reach that device through its capabilities.
 * Connection changes go to the shared deviceEmitter, while errors, play states and positions are
 * pushed to Dart through flutterApi. Play states of media from playMedia drive a one-second timer
 * that polls the position.
 */
package co.garrebex.fluttv.service

import android.content.Context
import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.core.AppInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.device.ConnectableDeviceListener
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryManagerListener
import com.connectsdk.discovery.DiscoveryProvider
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.KeyControl
import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaControl.PlayStateStatus
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.TextInputControl
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import java.util.Timer
import kotlin.concurrent.timer

/**
 * What RokuRepository, LGRepository, VizioRepository and ChromeCastRepository share: Connect SDK discovery, connection,
 * remote keys, text, apps, and media (launch, play state, position polled every second while playing, seek, close).
 */
internal class ConnectSdkTv(
    private val tag: String,
    private val type: DeviceType,
    private val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>,
) {
    /**
     * Null until the repository sets it; every notice to Dart goes through flutterApi?., so none
     * is sent before then, and Dart's replies are ignored.
     */
    var flutterApi: Community.Api? = null
    /** The connected device; null when none, and then nothing is polled. */
    var device: ConnectableDevice? = null

    /**
     * Devices accepted by the latest discovery; connect looks up its target here by id.
     */
    private val listDevice = arrayListOf<ConnectableDevice>()
    private var wasInitialized = false
    /**
     * Set after the first discovery registers its pairs; later discoveries register nothing,
     * though their pairs still filter devices.
     */
    private var servicesRegistered = false
    /**
     * Emitter of the running discovery, completed when another discovery starts or stopDiscover
     * runs.
     */
    private var discovery: ObservableEmitter<Device>? = null
    /**
     * Comes from the last playMedia; seek and PLAY_PAUSE act on it, so both do nothing before any
     * media is launched.
     */
    private var mediaControl: MediaControl? = null
    private var launchSession: LaunchSession? = null
    /**
     * Last state from playStateListener; PLAY_PAUSE pauses on Playing, plays on Paused and ignores
     * any other state.
     */
    private var playState = PlayStateStatus.Idle
    /** -1 while the duration of the current media is not known. */
    private var totalMilliSeconds = -1L
    /**
     * At most one timer runs, since every non-null play state cancels the old one before Playing
     * starts another.
     */
    private var refreshTimer: Timer? = null

    /**
     * toDTODevice leaves DeviceType.NONE, so each DTO is retagged with this repository's type.
     */
    private fun dto(device: ConnectableDevice) = device.toDTODevice().copy(deviceType = type)

    fun initContext(context: Context) {
        // Repeat calls are no-ops, so DiscoveryManager.init runs once per instance.
        if (wasInitialized) return
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    /**
     * The devices of the given services, or of defaultService over defaultProvider, that accept lets through.
     * A new discovery or stopDiscover completes the running one, so its listener reports no more.
     */
    fun discover(
        services: Map<String, String>, defaultService: String, defaultProvider: String = "SSDPDiscoveryProvider",
        accept: (ConnectableDevice) -> Boolean
    ): Observable<Device> {
        // Cleared on the call, not on subscription, so even a discovery that is never subscribed
        // empties the list.
        listDevice.clear()
        return Observable.create { emitter ->
            discovery?.onComplete()
            discovery = emitter
            val manager = DiscoveryManager.getInstance()
            // An empty map falls back to one pair; keys are class simple names under
            // com.connectsdk.service, and values are under com.connectsdk.discovery.provider.
            val pairs = services.ifEmpty { mapOf(defaultService to defaultProvider) }
            // Only the first discovery registers services, as in the other repositories.
            if (!servicesRegistered) {
                for ((service, provider) in pairs) {
                    // Class.forName throws for a name not in those packages, and Observable.create
                    // passes that to the subscriber as an error.
                    manager.registerDeviceService(
                        Class.forName("com.connectsdk.service.$service") as Class<DeviceService>,
                        Class.forName("com.connectsdk.discovery.provider.$provider") as Class<DiscoveryProvider>
                    )
                }
                servicesRegistered = true
            }
            manager.addListener(object : DiscoveryManagerListener {
                override fun onDeviceAdded(manager: DiscoveryManager?, device: ConnectableDevice?) {
                    // A device passes only if its first service's class is a key of pairs and
                    // accept agrees; for example, with pairs holding only CastService, a device
                    // whose first service is DIALService is dropped.
                    if (device == null || getServiceClass(device) !in pairs || !accept(device)) return
                    Log.i(tag, "onDeviceAdded: $device")
                    listDevice.add(device)
                    emitter.onNext(dto(device))
                }

                override fun onDeviceUpdated(manager: DiscoveryManager?, device: ConnectableDevice?) {}

                override fun onDeviceRemoved(manager: DiscoveryManager?, device: ConnectableDevice?) {
                    listDevice.remove(device)
                }

                override fun onDiscoveryFailed(manager: DiscoveryManager?, error: ServiceCommandError?) {
                    Log.e(tag, "onDiscoveryFailed: ${error?.message}")
                    // tryOnError is a no-op on a finished emitter instead of reaching RxJava's
                    // global handler; a null error is only logged.
                    if (error != null) emitter.tryOnError(error)
                }
            })
            manager.start()
        }
    }

    fun stopDiscover() {
        DiscoveryManager.getInstance().stop()
        // Completing the emitter ends the subscriber's stream; RxJava drops any later onNext calls
        // on it.
        discovery?.onComplete()
    }

    /**
     * Logs, then tells Dart; the device and its service class are filled in only when a device is
     * given.
     */
    private fun notifyError(category: String, cause: String?, device: ConnectableDevice?) {
        Log.e(tag, "$category: $cause")
        flutterApi?.notifyConnectionError(Community.ConnectionError().apply {
            this.category = category
            this.cause = cause
            if (device != null) {
                this.device = dto(device).toCommunityDevice()
                serviceType = getServiceClass(device)
            }
        }) { }
    }

    /**
     * Succeeds once the discovered device of that id is ready (an unknown id gets a blank device,
     * whose connect fails); a TV asking for a pairing key hands its service to onPairing.
     */
    fun connect(wanted: Device, onPairing: (DeviceService?) -> Unit = {}): Single<Boolean> =
        Single.create { emitter ->
            val target = listDevice.firstOrNull { it.id == wanted.id } ?: ConnectableDevice()
            // Listeners of earlier attempts go, so their emitters hear nothing more.
            target.listeners.forEach(target::removeListener)
            // Each attempt adds one listener; its callbacks may fire after the Single has ended,
            // and RxJava ignores any that signal the Single again.
            target.addListener(object : ConnectableDeviceListener {
                override fun onDeviceReady(device: ConnectableDevice) {
                    Log.d(tag, "onDeviceReady: $device")
                    // Setting device here is what enables the key, text, app and media calls.
                    this@ConnectSdkTv.device = device
                    deviceEmitter.onNext(Pair(dto(device), null))
                    emitter.onSuccess(true)
                }

                override fun onDeviceDisconnected(device: ConnectableDevice) {
                    // Only deviceEmitter hears this, paired with DeviceDisconnectedException;
                    // device stays set and the connect Single gets nothing.
                    deviceEmitter.onNext(Pair(dto(device), DeviceDisconnectedException()))
                }

                override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {
                    Log.i(tag, "onPairingRequired: $pairingType")
                    // The Single stays pending while the TV waits for the key, until the device is
                    // ready or the connection fails.
                    onPairing(service)
                }

                override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {}

                override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
                    // Dart gets the SDK's message under connect_device_fail, while the subscriber
                    // gets only a bare ConnectFailedException.
                    notifyError("connect_device_fail", error?.message, device)
                    emitter.tryOnError(ConnectFailedException())
                }
            })
            target.connect()
        }

    /** Our own disconnect is answered here, not through the device's listeners. */
    fun disconnect(): Single<Boolean> = Single.create { emitter ->
        device?.let { connected ->
            connected.listeners.forEach(connected::removeListener)
            connected.disconnect()
        }
        // Cleared even when nothing was connected, and the Single succeeds either way.
        device = null
        emitter.onSuccess(true)
    }

    /** A command with no matching control on the device is dropped. */
    fun postCommand(command: Command) {
        Log.i(tag, "postCommand ${command.cmd}")
        // Null with no device or no KeyControl, which makes every key branch a no-op.
        val keys = device?.getCapability(KeyControl::class.java)
        when (command) {
            Command.HOME -> keys?.home(null)
            Command.LEFT -> keys?.left(null)
            Command.RIGHT -> keys?.right(null)
            Command.UP -> keys?.up(null)
            Command.DOWN -> keys?.down(null)
            Command.ENTER -> keys?.ok(null)
            Command.BACK -> keys?.back(null)
            Command.DELETE -> device?.getCapability(TextInputControl::class.java)?.sendDelete()
            // Seek keys use the device's own MediaControl, unlike PLAY_PAUSE, which needs the one
            // from the last playMedia.
            Command.SEEK_BACKWARD -> device?.getCapability(MediaControl::class.java)?.rewind(null)
            Command.SEEK_FORWARD -> device?.getCapability(MediaControl::class.java)?.fastForward(null)
            // Acts on launched media only, by its last play state.
            Command.PLAY_PAUSE -> when (playState) {
                PlayStateStatus.Playing -> mediaControl?.pause(null)
                PlayStateStatus.Paused -> mediaControl?.play(null)
                else -> Unit
            }
            else -> Unit
        }
    }

    /** The device's apps, as Channels. */
    fun listChannel(): Observable<List<Any>> = Observable.create { emitter ->
        device?.getCapability(Launcher::class.java)?.getAppList(object : Launcher.AppListListener {
            override fun onSuccess(apps: List<AppInfo>) {
                // Only id and name are kept, so each Channel's iconURL is empty; the list is
                // emitted once and then completed.
                emitter.onNext(apps.map { Channel(it.id, it.name) })
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError) {
                emitter.tryOnError(error)
            }
        })
    }

    /** Runs start on the device's Launcher; without one, nothing is emitted. */
    fun launch(start: Launcher.(Launcher.AppLaunchListener) -> Unit): Observable<Boolean> = Observable.create { emitter ->
        device?.getCapability(Launcher::class.java)?.start(object : Launcher.AppLaunchListener {
            override fun onSuccess(session: LaunchSession?) {
                // The app's LaunchSession is not kept, so closeMedia and the next playMedia never
                // close launched apps.
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError) {
                emitter.tryOnError(error)
            }
        })
    }

    fun sendText(text: String?) {
        // Null text, no device or no TextInputControl means nothing is sent.
        text?.let { device?.getCapability(TextInputControl::class.java)?.sendText(it) }
    }

    /** Media not in a playlist first closes what is playing; without ownPlayStates, its play states are the caller's to follow. */
    fun playMedia(
        url: String, mimeType: String, title: String, description: String, icon: String,
        loop: Boolean, inPlaylist: Boolean?, ownPlayStates: Boolean = true
    ): Observable<Boolean> = Observable.create { emitter ->
        if (inPlaylist != true) launchSession?.close(null)
        val media = MediaInfo.Builder(url, mimeType).setTitle(title).setDescription(description).setIcon(icon).build()
        // Without a device or a MediaPlayer capability, nothing is emitted.
        device?.getCapability(MediaPlayer::class.java)?.playMedia(media, loop, object : MediaPlayer.LaunchListener {
            override fun onSuccess(launched: MediaPlayer.MediaLaunchObject?) {
                // Reset so that the new media's positions are not sent with the old duration
                // before durationListener answers.
                totalMilliSeconds = -1
                launchSession = launched?.launchSession
                mediaControl = launched?.mediaControl
                // With ownPlayStates false, as ChromeCastRepository passes, no play states are
                // followed here and no position is polled.
                if (ownPlayStates) mediaControl?.subscribePlayState(playStateListener)
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError?) {
                // The category follows the MIME prefix; neither video nor audio counts as a photo.
                val category = when {
                    mimeType.startsWith("video") -> "cast_video_fail"
                    mimeType.startsWith("audio") -> "cast_audio_fail"
                    else -> "cast_photo_fail"
                }
                // For example, image/png and application/x-mpegURL both report cast_photo_fail.
                notifyError(category, error?.message, device)
                // The subscriber gets a bare PlayMediaException; the SDK's message went only to
                // Dart.
                emitter.tryOnError(PlayMediaException())
            }
        })
    }

    fun seek(position: Long) {
        Log.d(tag, "seek position: $position")
        // Does nothing until playMedia has set mediaControl; the position is passed on as given.
        mediaControl?.seek(position, null)
    }

    /** Either outcome of the close forgets the session; with none, completes at once. */
    fun closeMedia(): Observable<Boolean> = Observable.create { emitter ->
        val session = launchSession ?: return@create emitter.onComplete()
        session.close(object : ResponseListener<Any> {
            override fun onSuccess(response: Any?) {
                launchSession = null
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError) {
                launchSession = null
                emitter.tryOnError(error)
            }
        })
    }

    /**
     * Subscribed for each launch by playMedia; it records each state, tells Dart, and restarts or
     * stops position polling.
     */
    private val playStateListener = object : MediaControl.PlayStateListener {
        override fun onSuccess(status: PlayStateStatus?) {
            Log.d(tag, "PlayStateListener success: $status")
            if (status == null) return
            playState = status
            // Buffering is reported as playing.
            flutterApi?.notifyMediaPlayState(Community.StateInfo().apply {
                isPlaying = status == PlayStateStatus.Playing || status == PlayStateStatus.Buffering
                isFinish = status == PlayStateStatus.Finished
            }) { }
            // Polling stops on every state, so only Playing polls, and a repeated Playing never
            // leaves two timers.
            stopUpdating()
            if (status == PlayStateStatus.Playing) {
                // The duration is asked first, so the first position can carry it.
                if (device?.hasCapability(MediaControl.Duration) == true) mediaControl?.getDuration(durationListener)
                startUpdating()
            } else if (status == PlayStateStatus.Finished) {
                // -1/-1 tells Dart the media has ended.
                notifySeeking(-1, -1)
            }
        }

        override fun onError(error: ServiceCommandError?) { Log.e(tag, "PlayStateListener error: ${error?.message}") }
    }

    private val durationListener = object : MediaControl.DurationListener {
        // A null duration keeps the previous value, which is -1 right after a launch.
        override fun onSuccess(duration: Long?) { if (duration != null) totalMilliSeconds = duration }
        override fun onError(error: ServiceCommandError?) { Log.e(tag, "DurationListener error: ${error?.message}") }
    }

    private val positionListener = object : MediaControl.PositionListener {
        // Each position goes out with the latest duration; for example, before getDuration
        // answers, Dart may get total -1 with position 42000.
        override fun onSuccess(position: Long?) { if (position != null) notifySeeking(totalMilliSeconds, position) }
        override fun onError(error: ServiceCommandError?) { Log.e(tag, "PositionListener error: ${error?.message}") }
    }

    private fun notifySeeking(total: Long, position: Long) {
        flutterApi?.notifyMediaSeeking(Community.SeekingInfo().apply {
            totalMilliSeconds = total
            this.position = position
        }) { }
    }

    /** Polls the position now and every second; skipped without a device or its Position capability. */
    private fun startUpdating() {
        // The timer runs at once and then every 1000 ms on a daemon thread, which does not keep
        // the JVM alive.
        refreshTimer = timer(daemon = true, period = 1000L) {
            if (device?.hasCapability(MediaControl.Position) == true) mediaControl?.getPosition(positionListener)
        }
    }

    private fun stopUpdating() {
        refreshTimer?.cancel()
        refreshTimer = null
    }
}
