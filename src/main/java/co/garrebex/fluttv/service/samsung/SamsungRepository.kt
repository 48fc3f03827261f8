/*
 * Finds TVs through two discovery channels at once, the Connect SDK DiscoveryManager and the
 * Samsung multiscreen Search, and emits each find as a Device. It then connects to a chosen
 * ConnectableDevice and casts media to it. Video goes through a multiscreen VideoPlayer, taken
 * from the found Service whose host equals the connected device's IP; other mime types go through
 * the Connect SDK MediaPlayer capability, whose play-state subscription drives a one-second
 * position timer reporting to Flutter through Community.Api. Discovery fills listDevice and
 * services, connect reads listDevice, and playMedia reads services and the capability fields.
 * initContext must run before discover, stopDiscover or onDestroy, because samsungSearch is
 * lateinit; setFlutterApi must run for any notification to reach Flutter.
 */
package co.garrebex.fluttv.service.samsung

import android.content.Context
import android.net.Uri
import android.util.Log
import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.MediaType
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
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
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.VolumeControl
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.samsung.multiscreen.AudioPlayer
import com.samsung.multiscreen.Error
import com.samsung.multiscreen.Result
import com.samsung.multiscreen.Search
import com.samsung.multiscreen.Service
import com.samsung.multiscreen.VideoPlayer
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

/**
 * Connection status goes to deviceEmitter as a pair: a null second element means the device became
 * ready, and a DeviceDisconnectedException means it was lost. Search.OnServiceLostListener takes
 * effect once discover registers this object on the search, and the OnMediaPlayerListener
 * callbacks are left empty.
 */
class SamsungRepository(
    val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>,
) : Search.OnServiceLostListener, OnMediaPlayerListener {

    /**
     * Assigned only in initContext; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var samsungSearch: Search
    /**
     * Set in playMedia from a matching Service, and cleared by disconnect, by onLost for the
     * connected host, and by connect when switching to a different IP.
     */
    internal var videoPlayer: VideoPlayer? = null
    /**
     * Set by connect once the target is already connected or reports ready; its ipAddress is the
     * key used to match SmartView services.
     */
    internal var connectedDevice: ConnectableDevice? = null

    private var vizioDeviceCount = 0
    private var chromeCastDeviceCount = 0
    private var audioPlayer: AudioPlayer? = null
    /**
     * Once non-null, registerDeviceService skips all registration, so only the first discover's
     * type and service map take effect.
     */
    private var currentDeviceType: DeviceType? = null

    /**
     * Cleared at each discover call and filled through checkExistDevice and onDeviceAdded; connect
     * searches it by IP address.
     */
    internal val listDevice = arrayListOf<ConnectableDevice>()
    /**
     * SmartView services are appended on every onFound and nothing in this class removes them, so
     * a host found again appears more than once.
     */
    internal val services = arrayListOf<Service>()
    /**
     * Attached to the target device in connect, so readiness and disconnection of the chosen TV
     * reach deviceEmitter alongside connect's own one-shot listener.
     */
    internal val localConnectListener = object : ConnectableDeviceListener {
        override fun onDeviceReady(device: ConnectableDevice?) {
            if (device == null) return
            // A ready device is reported as SAMSUNG with port "8002", empty model fields and the
            // device's own JSON form.
            val dto = Device(
                device.id,
                device.friendlyName,
                DeviceType.SAMSUNG,
                device.ipAddress,
                "8002",
                device.manufacturer ?: "",
                getServiceClass(device),
                "",
                "",
                device.toJSONObject(),
            )
            deviceEmitter.onNext(Pair(dto, null))
        }
        override fun onDeviceDisconnected(device: ConnectableDevice?) {
            if (device == null) return
            // A disconnected device is reported with port "8060" and empty manufacturer and model
            // name.
            val dto = Device(
                address = device.ipAddress,
                name = device.friendlyName,
                deviceType = DeviceType.SAMSUNG,
                port = "8060",
                id = device.id,
                manufacturer = "",
                model_name = "",
                marshalled = device.toJSONObject(),
            )
            deviceEmitter.onNext(Pair(dto, DeviceDisconnectedException()))
        }

        override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {}
        override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {}
        override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {}
    }

    /**
     * Used as the Timer period in startUpdating, so position is polled once per second.
     */
    private val REFRESH_INTERVAL_MS = 1000

    internal var flutterApi: Community.Api? = null

    private var refreshTimer: Timer? = null
    private var discoveryListener: DiscoveryManagerListener? = null

    internal var deviceKeyControl: KeyControl? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceLauncher: Launcher? = null
    /**
     * Makes initContext run its setup only once per instance.
     */
    private var wasInitialized : Boolean = false

    internal var deviceMediaControl: MediaControl? = null
    internal var deviceMediaPlayer: MediaPlayer? = null


    internal var launchSession: LaunchSession? = null

    private var mPlayState: MediaControl.PlayStateStatus = MediaControl.PlayStateStatus.Idle
    /**
     * -1 means the duration is not known yet; playMedia resets it on each launch and
     * durationListener fills it in.
     */
    internal var totalMilliSeconds: Long = -1
    private var isMute = true
    private var isPlaying = true

    /**
     * Subscribed in playMedia's non-video path, so it receives every play-state change of the
     * launched media.
     */
    private val playStateListener: MediaControl.PlayStateListener =
        object : MediaControl.PlayStateListener {
            override fun onSuccess(playStateStatus: MediaControl.PlayStateStatus?) {
                Log.d("LGRepository", "playMedia PlayStateListener success: $playStateStatus")

                if (playStateStatus != null) {
                    mPlayState = playStateStatus

                        val stateInfo = Community.StateInfo().apply {
                            // Buffering counts as playing. For example, Buffering gives isPlaying
                            // true and isFinish false, while Paused gives both false.
                            isPlaying = (playStateStatus == MediaControl.PlayStateStatus.Playing || playStateStatus == MediaControl.PlayStateStatus.Buffering)
                            isFinish = playStateStatus == MediaControl.PlayStateStatus.Finished
                        }
                        flutterApi?.notifyMediaPlayState(stateInfo, object :
                            Community.Api.Reply<Void> {
                            override fun reply(reply: Void?) {
                                Log.i(
                                    "LGRepository",
                                    "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}"
                                )
                            }
                        })
                    // Playing restarts the position timer and, if the device has the Duration
                    // capability, asks for the length; Finished and every other status stop the
                    // timer.
                    when (playStateStatus) {
                        MediaControl.PlayStateStatus.Playing -> {
                            startUpdating()
                            deviceMediaControl?.let { mediaControl ->
                                connectedDevice?.takeIf {
                                    it.hasCapability(
                                        MediaControl.Duration
                                    )
                                }?.let {
                                    deviceMediaControl?.getDuration(durationListener)
                                }
                            }
                        }

                        MediaControl.PlayStateStatus.Finished -> {
                            stopUpdating()
                            val seekingInfo = Community.SeekingInfo().apply {
                                // The -1 values tell Flutter that there is no current position or
                                // length after playback ends.
                                totalMilliSeconds = -1
                                position = -1
                            }

                            // Blocks the thread that delivers this callback for one second before
                            // the reset is sent.
                            Thread.sleep(1000)

                            flutterApi?.notifyMediaSeeking(seekingInfo, object :
                                Community.Api.Reply<Void> {
                                override fun reply(reply: Void?) {
                                }
                            })
                        }

                        else -> {
                            stopUpdating()
                        }
                    }
                }
            }

            override fun onError(error: ServiceCommandError?) {
                Log.e("LGRepository", "playMedia PlayStateListener error: " + error?.message)
            }
        }

    private val durationListener: MediaControl.DurationListener =
        object : MediaControl.DurationListener {
            override fun onSuccess(duration: Long?) {
                Log.d("LGRepository", "playMedia DurationListener success: $totalMilliSeconds")
                if (duration != null) {
                    // A null duration leaves the previous value, which may still be -1.
                    totalMilliSeconds = duration
                }
            }

            override fun onError(error: ServiceCommandError?) {
                Log.e("LGRepository", "playMedia DurationListener error: " + error?.message)
            }
        }
    /**
     * Returns true only for DIAL devices whose manufacturer contains "vizio" or "google"
     * (case-insensitive), and the caller stores those. DIAL devices with no manufacturer or a
     * "samsung" one return false without being stored. Every other device is stored here and
     * returns false. Example: a DLNAService device from any maker is stored, then discover returns
     * without emitting it.
     */
    private fun checkExistDevice(device: ConnectableDevice): Boolean{
        if (getServiceClass(device) == "DIALService" && device.manufacturer != null && device.manufacturer.lowercase().contains("vizio")) {
            return true
        }
        if (getServiceClass(device) == "DIALService" && device.manufacturer != null && device.manufacturer.lowercase().contains("google")) {
            return true
        }
        if (getServiceClass(device) == "DIALService" && device.manufacturer == null){
            return  false
        }
        if (getServiceClass(device) == "DIALService" && device.manufacturer != null && device.manufacturer.lowercase().contains("samsung")) {
            return false
        }
        listDevice.add(device)
        return  false
    }

    /**
     * Fire-and-forget close; launchSession is cleared whether the close succeeds or fails, and
     * nothing happens when no session exists.
     */
    internal fun performCloseMedia(){
        launchSession?.close(object : ResponseListener<Any> {
            override fun onSuccess(response: Any?) {
                launchSession = null
            }

            override fun onError(error: ServiceCommandError) {
                launchSession = null
            }
        })
    }
    /**
     * For SAMSUNG, pairing is turned off and each map entry is loaded by reflection, the key as a
     * class under com.connectsdk.service and the value under com.connectsdk.discovery.provider; an
     * empty map registers DLNAService with SSDPDiscoveryProvider. Example: {"DLNAService":
     * "SSDPDiscoveryProvider"} matches the default. An unknown name makes Class.forName throw,
     * which inside discover's Observable.create reaches the subscriber as an error. Other types
     * turn pairing on and register the library defaults.
     */
    internal fun registerDeviceService(deviceType: DeviceType, services: Map<String, String>) {
        if (currentDeviceType == null) {
            when (deviceType) {
                DeviceType.SAMSUNG -> {
                    DiscoveryManager.getInstance()
                        .setPairingLevel(DiscoveryManager.PairingLevel.OFF)
                    if (services.isEmpty()) {
                        DiscoveryManager.getInstance().registerDeviceService(
                            Class.forName("com.connectsdk.service.DLNAService") as Class<DeviceService>,
                            Class.forName("com.connectsdk.discovery.provider.SSDPDiscoveryProvider") as Class<DiscoveryProvider>
                        )
                    } else {
                        for (item in services.entries) {
                            DiscoveryManager.getInstance().registerDeviceService(
                                Class.forName("com.connectsdk.service.${item.key}") as Class<DeviceService>,
                                Class.forName("com.connectsdk.discovery.provider.${item.value}") as Class<DiscoveryProvider>
                            )
                        }
                    }
                }

                else -> {
                    DiscoveryManager.getInstance()
                        .setPairingLevel(DiscoveryManager.PairingLevel.ON)
                    DiscoveryManager.getInstance().registerDefaultDeviceTypes()
                }
            }
        }
        // Set even when registration was skipped, so a later call with another type does not
        // change the registered services.
        currentDeviceType = deviceType
    }

    /**
     * Replaces all five capability fields from the given device; playMedia later overwrites
     * deviceMediaControl with the control from the launch result.
     */
    internal fun setUpServices(connectedDevice: ConnectableDevice) {
        deviceKeyControl = connectedDevice.getCapability(KeyControl::class.java)
        deviceVolumeControl = connectedDevice.getCapability(VolumeControl::class.java)
        deviceLauncher = connectedDevice.getCapability(Launcher::class.java)
        deviceMediaControl = connectedDevice.getCapability(MediaControl::class.java)
        deviceMediaPlayer = connectedDevice.getCapability(MediaPlayer::class.java)
    }

    /**
     * Position timer handling
     */
    private fun startUpdating() {
        // Cancels any running timer first, so at most one polling task exists.
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }
        refreshTimer = Timer()
        // Starts immediately, then repeats every REFRESH_INTERVAL_MS on the Timer's own thread;
        // each tick asks for the position only while a device and media control exist and the
        // device has the Position capability.
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                Log.d("LG", "Updating information")

                val device = connectedDevice

                device?.let {
                    deviceMediaControl?.let { mediaControl ->
                        connectedDevice?.takeIf {
                            it.hasCapability(
                                MediaControl.Position
                            )
                        }?.let {
                            deviceMediaControl?.getPosition(object : MediaControl.PositionListener {
                                override fun onSuccess(position: Long?) {
                                    Log.d(
                                        "LGRepository",
                                        "PositionListener onSuccess: position: $position/$totalMilliSeconds"
                                    )
                                        // Each tick sends the device's position together with the
                                        // last known duration, which is -1 until durationListener
                                        // has answered.
                                        val seekingInfo = Community.SeekingInfo().apply {
                                            totalMilliSeconds = this@SamsungRepository.totalMilliSeconds
                                            this.position = position
                                        }

                                        flutterApi?.notifyMediaSeeking(
                                            seekingInfo,
                                            object : Community.Api.Reply<Void> {
                                                override fun reply(reply: Void?) {
                                                }
                                            }
                                        )

                                }

                                override fun onError(error: ServiceCommandError?) {
                                    Log.e("LGRepository", "PositionListener err: $error")
                                }
                            })
                        }
                    }
                }
            }
        }, 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Safe to call when no timer runs; it returns early.
     */
    private fun stopUpdating() {
        if (refreshTimer == null) return
        refreshTimer!!.cancel()
        refreshTimer = null
    }

    /**
     * Does nothing without a media control, and the outcome is only logged, never returned to the
     * caller.
     */
    fun seek(position: Long) {
        Log.d("LGRepository", "seek position: $position")
        deviceMediaControl?.let { mediaControl ->
            mediaControl.seek(position, object : ResponseListener<Any> {
                override fun onSuccess(response: Any?) {
                    Log.d(
                        "LGRepository",
                        "seek success"
                    )
                }

                override fun onError(error: ServiceCommandError) {
                    Log.d("LGRepository", "seek error: $error")
                }


            })
        }
    }

    // Region SmartView

    override fun onStart() {

    }

    /**
     * Only a lost service whose host equals the connected IP drops the video player, but every
     * lost service is reported as disconnected, with port "8002" and an empty JSON object.
     */
    override fun onLost(service: Service?) {
        if (service?.uri?.host == connectedDevice?.ipAddress) {
            videoPlayer = null
        }
        val deviceDisconnected = Device(
            address = service?.uri?.host ?: "",
            name = service?.name ?: "",
            deviceType = DeviceType.SAMSUNG,
            port = "8002",
            id = service?.id ?: "",
            manufacturer = "",
            model_name = "",
            marshalled = JSONObject(),
        )
        deviceEmitter.onNext(Pair(deviceDisconnected, DeviceDisconnectedException()))
    }

    override fun onPause() {

    }

    override fun onCurrentPlayTime(currentTime: Int) {

    }

    // End Region

    fun initContext(context: Context) {
        if (wasInitialized) return
        // Service.search needs a Context, which is why discovery cannot start before this call.
        samsungSearch = Service.search(context)
        // The application context is passed so DiscoveryManager does not hold the caller's
        // context.
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    /**
     * Completes with true once the device is connected; fails with ConnectFailedException when
     * connection fails or a null device is reported ready.
     */
    fun connect(device: Device): Single<Boolean> {
        Log.d("SamsungRepository", "connect begin device: ${device.address}")
        return Single.create { emitter ->
            var deviceNew = ConnectableDevice()
            // The last entry with a matching IP wins if the list holds several.
            listDevice.forEach {
                if (it.ipAddress == device.address) {
                    Log.d("RokuRepository", "device found: $it\nisConnected = ${it.isConnected}")
                    deviceNew = it
                }
            }
            // Switching to a different IP detaches the old device's listeners before disconnecting
            // it, so its events no longer reach deviceEmitter.
            if (connectedDevice != null && connectedDevice?.ipAddress != device.address) {
                connectedDevice?.listeners?.forEach {
                    connectedDevice?.removeListener(it)
                }
                connectedDevice?.disconnect()
                videoPlayer = null
            }
            // An already connected device succeeds at once without adding any listener.
            if (deviceNew.isConnected) {
                connectedDevice = deviceNew
                setUpServices(deviceNew)
                emitter.onSuccess(true)
            } else{
                // Strips listeners left by earlier connect attempts, so older emitters are not
                // called again by this connection.
                deviceNew.listeners.forEach {
                    deviceNew.removeListener(it)
                }
                deviceNew.addListener(localConnectListener)
                deviceNew.addListener(object :ConnectableDeviceListener{
                    override fun onDeviceReady(device: ConnectableDevice?) {
                        Log.d("RokuRepository", "connect onDeviceReady: $device")
                        // Assigned before the null check, so a null report also clears
                        // connectedDevice.
                        connectedDevice = device
                        if (device == null) {
                            emitter.onError(ConnectFailedException())
                            return
                        }
                        setUpServices(device)
                        emitter.onSuccess(true)
                    }

                    override fun onDeviceDisconnected(device: ConnectableDevice?) {
                        Log.i("SamsungRepository", "onDeviceDisconnected: ${device?.toString()}")

                    }

                    override fun onPairingRequired(device: ConnectableDevice?, service: DeviceService?, pairingType: DeviceService.PairingType?) {
                    }

                    override fun onCapabilityUpdated(device: ConnectableDevice?, added: List<String>?, removed: List<String>?) {
                        Log.i("SamsungRepository", "onCapabilityUpdated")

                    }

                    // Flutter hears "connect_device_fail" with the error message and, when known,
                    // the device and its service class, before the Single fails.
                    override fun onConnectionFailed(device: ConnectableDevice?, error: ServiceCommandError?) {
                        Log.e("SamsungRepository", "onConnectionFailed: ${error?.message}")
                        val convertError = Community.ConnectionError().apply {
                            this.category = "connect_device_fail"
                            if (error != null) {
                                this.cause = error.message
                            }
                            if (device != null){
                                this.device = device.toDTODevice().toCommunityDevice()
                                this.serviceType = getServiceClass(device)
                            }
                        }
                        flutterApi?.notifyConnectionError(convertError, object :
                            Community.Api.Reply<Void> {
                            override fun reply(reply: Void?) {
                                Log.i("SamsungRepository", "received reply notifyConnectionError")
                            }
                        })
                        emitter.onError(ConnectFailedException())
                    }

                })
                deviceNew.connect()
                Log.d("SamsungRepository", "start connect: $deviceNew")
            }

        }
    }

    /**
     * Only drops the video player; the ConnectableDevice and connectedDevice are left as they are.
     */
    fun disconnect(): Single<Boolean> {
        return Single.create {
            videoPlayer = null
            it.onSuccess(true)
        }
    }

    fun stopDiscover() {
        // Both searches are stopped; samsungSearch must already be set by initContext.
        samsungSearch.stop()
        DiscoveryManager.getInstance().stop()
    }

    fun setFlutterApi(flutterApi: Community.Api) {
        this.flutterApi = flutterApi;
    }

    fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        loop: Boolean,
        inPlaylist: Boolean?
    ): Observable<Boolean> {
        // The work runs on the subscribing thread, and the Thread.sleep calls block that thread.
        return Observable.create { emitter ->
            // CloseMedia
            if (inPlaylist == null || (inPlaylist != true)) {
                // Playback outside a playlist (inPlaylist null or false) first closes the current
                // launch session and then waits 500 ms for the close.
                performCloseMedia()
                Thread.sleep(500)
            }

            // Play Media
            if (mimeType == MediaType.VIDEO.type) {
                // Only the exact MediaType.VIDEO.type string takes the SmartView path; other video
                // mime types use the Connect SDK path below.
                val uri = Uri.parse(url)
                Log.d("SamsungRepository", "play begin device: ${services.size}")
                // services can hold the same host more than once; the last match sets videoPlayer.
                // With no match, videoPlayer keeps its previous value; with no player at all, the
                // play fails.
                services.forEach {
                    if (it.uri.host == connectedDevice?.ipAddress) {
                        Log.d(
                            "SamsungRepository",
                            "smartview connect begin device: ${connectedDevice?.ipAddress}"
                        )
                        videoPlayer = it.createVideoPlayer("Video")
                    }
                }
                Log.d("SamsungRepository", "play begin device: ${videoPlayer?.tvName}")
                if (videoPlayer == null) {
                    emitter.onError(PlayMediaException())
                    return@create
                }

                // The first call completes the Observable on success; on failure it reports
                // "cast_browser_fail" to Flutter and fails with PlayMediaException.
                videoPlayer?.playContent(uri, object : Result<Boolean> {
                    override fun onSuccess(t: Boolean?) {
                        emitter.onComplete()
                    }

                    override fun onError(error: Error?) {
                        Log.e("SamsungRepository", "playMedia error: ${error?.message}")
                        val convertError = Community.ConnectionError().apply {
                            this.category = "cast_browser_fail"
                            if (error != null) {
                                this.cause = error.message
                            }
                            if (connectedDevice != null){
                                this.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                                this.serviceType = getServiceClass(connectedDevice!!)
                            }
                        }
                        flutterApi?.notifyConnectionError(convertError, object :
                            Community.Api.Reply<Void> {
                            override fun reply(reply: Void?) {
                                Log.i("SamsungRepository", "received reply notifyConnectionError")
                            }
                        })

                        emitter.onError(PlayMediaException())
                    }

                })
                // The message listener is built around this repository, so player messages can
                // reach its OnMediaPlayerListener side.
                videoPlayer?.addOnMessageListener(OnVideoPlayerListener(this))

                Thread.sleep(1000)
                // A second play request one second later; its failures are ignored and its success
                // completes only if the subscriber is still there.
                videoPlayer?.playContent(uri, object : Result<Boolean> {
                    override fun onSuccess(t: Boolean?) {
                        if (!emitter.isDisposed) emitter.onComplete()
                    }

                    override fun onError(error: Error?) {

                    }

                })
            } else {
                // Title, description and icon travel with the media so the TV can show them.
                val media = MediaInfo.Builder(url, mimeType).setTitle(title)
                    .setDescription(description)
                    .setIcon(icon)
                    .build()

                deviceMediaPlayer?.playMedia(media, loop, object : MediaPlayer.LaunchListener {
                    override fun onSuccess(`object`: MediaPlayer.MediaLaunchObject?) {
                        // The duration of the new media is unknown until playStateListener sees
                        // Playing and asks for it.
                        totalMilliSeconds = -1


                        // The session is kept for closeMedia and performCloseMedia, and the
                        // launch's own media control replaces the one from setUpServices before
                        // play state is subscribed.
                        launchSession = `object`?.launchSession
                        deviceMediaControl = `object`?.mediaControl
                        deviceMediaControl?.subscribePlayState(playStateListener)

                        if (!emitter.isDisposed) emitter.onNext(true)
                        if (!emitter.isDisposed) emitter.onComplete()
                        // After reporting success, a Back key press is sent to the TV with no
                        // listener.
                        deviceKeyControl?.back(null)
                    }

                    override fun onError(error: ServiceCommandError?) {
                        Log.e("SamsungRepository", "playMedia error: ${error?.message}")

                        val convertError = Community.ConnectionError().apply {
                            // The category defaults to photo and is chosen by mime prefix, for
                            // example "audio/mpeg" gives "cast_audio_fail" and "video/mp4" gives
                            // "cast_video_fail".
                            this.category = "cast_photo_fail"

                            if (mimeType.startsWith("video")) {
                                this.category = "cast_video_fail"
                            } else if (mimeType.startsWith("audio")) {
                                this.category = "cast_audio_fail"
                            }

                            if (error != null) {
                                this.cause = error.message
                            }
                            if (connectedDevice != null){
                                this.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                                this.serviceType = getServiceClass(connectedDevice!!)
                            }
                        }
                        flutterApi?.notifyConnectionError(convertError, object :
                            Community.Api.Reply<Void> {
                            override fun reply(reply: Void?) {
                                Log.i("SamsungRepository", "received reply notifyConnectionError")
                            }
                        })
                        if (!emitter.isDisposed)  emitter.onError(PlayMediaException())
                    }

                })
            }
        }

    }

    /**
     * With no session it emits true and completes; after a successful close it only completes,
     * with no item; a failed close still clears the session, then errors with the
     * ServiceCommandError.
     */
    fun closeMedia(): Observable<Boolean> {
        return Observable.create { emitter ->
            if (launchSession == null) {
                emitter.onNext(true)
                emitter.onComplete()
            } else {
                launchSession?.close(object : ResponseListener<Any> {
                    override fun onSuccess(response: Any?) {
                        launchSession = null
                        emitter.onComplete()
                    }

                    override fun onError(error: ServiceCommandError) {
                        launchSession = null
                        emitter.onError(error)
                    }
                })
            }
        }
    }

    fun discover(
        deviceType: DeviceType,
        servicesMap: Map<String, String>
    ): Observable<Device> {
        // These resets happen when discover is called, not when the Observable is subscribed.
        vizioDeviceCount = 0
        chromeCastDeviceCount = 0
        listDevice.clear()
        return Observable.create { emitter ->
            registerDeviceService(deviceType, servicesMap)
            // The previous discovery's listener is replaced, so each found device is added once.
            discoveryListener?.let { DiscoveryManager.getInstance().removeListener(it) }
            // Emits a device only when checkExistDevice returns true, or when its service class is
            // neither DLNAService nor DIALService; DLNA and DIAL devices otherwise stay silent,
            // though some of them are still stored for connect.
            DiscoveryManager.getInstance().addListener(object : DiscoveryManagerListener {
                override fun onDeviceAdded(
                    discoveryManager: DiscoveryManager?,
                    device: ConnectableDevice?,
                ) {
                    Log.i("SamsungRepository", "onDeviceAdded: ${device?.toString()}")
                    device?.let { connectableDevice ->
                        if (checkExistDevice(connectableDevice)) {
                            listDevice.add(connectableDevice)
                        } else if (getServiceClass(connectableDevice) == "DLNAService" || getServiceClass(connectableDevice) == "DIALService") return
                        // Connect SDK finds are reported with DeviceType.NONE and port "8060",
                        // unlike SmartView finds.
                        val dto = Device(
                            connectableDevice.id,
                            connectableDevice.friendlyName,
                            DeviceType.NONE,
                            connectableDevice.ipAddress,
                            "8060",
                            connectableDevice.manufacturer ?: "",
                            getServiceClass(connectableDevice),
                            connectableDevice.modelNumber ?: "",
                            connectableDevice.modelName ?: "",
                            connectableDevice.toJSONObject(),
                        )
                        emitter.onNext(dto)
                    }

                }

                override fun onDeviceUpdated(
                    discoveryManager: DiscoveryManager?,
                    device: ConnectableDevice?,
                ) {
                    Log.i("SamsungRepository", "onDeviceUpdated: ${device?.toString()}")

                }

                override fun onDeviceRemoved(
                    discoveryManager: DiscoveryManager?,
                    device: ConnectableDevice?,
                ) {
                    Log.i("SamsungRepository", "onDeviceRemoved: ${device?.toString()}")

                    // Keeps listDevice in step with the library, so connect cannot pick a device
                    // the library has dropped.
                    device?.let { listDevice.remove(it) }
                }

                override fun onDiscoveryFailed(
                    discoveryManager: DiscoveryManager?,
                    error: ServiceCommandError?,
                ) {
                    Log.e("SamsungRepository", "onDiscoveryFailed: ${error?.message}")
                    // A failure with a null error is only logged and does not end the stream.
                    error?.let {
                        if (!emitter.isDisposed) {
                            emitter.onError(error)
                        }
                    }

                }

            }.also { discoveryListener = it })
            // Connect SDK discovery starts before the SmartView search is reset and restarted
            // below.
            DiscoveryManager.getInstance().start()
            
            // A running search is stopped before its listeners are replaced and it is started
            // again.
            if (samsungSearch.isSearching) samsungSearch.stop()

            Log.i("SamsungRepository", "Discover")
            samsungSearch.setOnServiceFoundListener(object : Search.OnServiceFoundListener {
                override fun onFound(service: Service) {
                    Log.i("SamsungRepository", "SmartView onDeviceAdded: ${service.name}")
                    // Each found service is appended, which playMedia later searches by host.
                    this@SamsungRepository.services.add(service)
                    val dto = Device(
                        address = service.uri?.host ?: "",
                        name = service.name ?: "",
                        deviceType = DeviceType.SAMSUNG,
                        port = "8002",
                        id = service.id ?: "",
                        manufacturer = "",
                        model_name = "",
                        marshalled = JSONObject(),
                    )
                    // SmartView finds are reported as SAMSUNG on port "8002" with an empty JSON
                    // object.
                    emitter.onNext(dto)
                }
            })
            // Routes lost services to onLost, which reports them on deviceEmitter, not on this
            // Observable.
            samsungSearch.setOnServiceLostListener(this@SamsungRepository)
            samsungSearch.start()

        }
    }

    /**
     * Stops the SmartView search and the position timer; the DiscoveryManager is not stopped here,
     * and initContext must have run first.
     */
    fun onDestroy() {
        samsungSearch.stop()
        stopUpdating()
    }
}
