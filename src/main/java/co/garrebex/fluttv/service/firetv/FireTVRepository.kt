/*
 * Drives a streaming device two ways: a Connect SDK layer for discovery, media playback and
 * play-state tracking, and an ADB shell connection for key presses, text input, and listing and
 * launching installed packages. Discovery fills listDevice; sendAdbConnect picks an entry and its
 * IP and opens a DeviceConnection, whose listener callbacks on this class complete the connect
 * emitter and queue a package listing. Shell output reaches receivedData, is collected per
 * connection in a ConsoleBuffer, and is filtered and pushed to the channels emitter when the last
 * queued command was that listing. initContext must run before connecting, because the ADB key is
 * read from the context's files directory.
 */
package co.garrebex.fluttv.service.firetv

import android.content.Context
import android.util.Log

import co.garrebex.fluttv.error.ConnectFailedException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import co.garrebex.fluttv.service.firetv.console.ConsoleBuffer
import co.garrebex.fluttv.service.firetv.debound.Debouncer
import co.garrebex.fluttv.service.firetv.devconn.DeviceConnection
import co.garrebex.fluttv.service.firetv.devconn.DeviceConnectionListener

import com.connectsdk.device.ConnectableDevice
import com.connectsdk.discovery.DiscoveryManager
import com.connectsdk.discovery.DiscoveryProvider
import com.connectsdk.service.DeviceService
import com.connectsdk.service.capability.KeyControl
import com.connectsdk.service.capability.Launcher
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.PowerControl
import com.connectsdk.service.capability.TVControl
import com.connectsdk.service.capability.TextInputControl
import com.connectsdk.service.capability.VolumeControl
import com.connectsdk.service.capability.WebAppLauncher
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.LaunchSession
import com.connectsdk.service.sessions.WebAppSession

import com.tananaev.adblib.AdbCrypto
import org.apache.http.NameValuePair

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

import java.net.URLEncoder
import java.util.Locale
import java.util.Timer
import java.util.concurrent.TimeUnit

/**
 * The emitter passed in is not used inside this class and is only handed back through
 * getDeviceEmitter. The class is also the DeviceConnectionListener for every DeviceConnection it
 * creates.
 */
class FireTVRepository(private val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) :
    DeviceConnectionListener {
    /**
     * Set only by initContext; being lateinit, any read before that call throws, which includes
     * loadAdbCrypto during a connect.
     */
    private lateinit var context: Context
    /**
     * At most one timer exists at a time, because startUpdating cancels the previous one before
     * creating a new one.
     */
    private var refreshTimer: Timer? = null

    /**
     * Completed when the ADB connection is established, or failed when it cannot be opened; only
     * the most recent sendAdbConnect subscriber is kept.
     */
    private var adbConnectEmitter: ObservableEmitter<Boolean>? = null
    private var channelsEmitter: ObservableEmitter<List<Any>>? = null
    /**
     * Shared scratch buffer: each shell command is appended, queued as one string, then cleared
     * with setLength(0), so it is empty between calls.
     */
    private val commandBuffer = StringBuilder()
    /**
     * Passed as the size argument of every ConsoleBuffer created in notifyConnectionEstablished.
     */
    private val TERM_LENGTH = 64000
    private val REFRESH_INTERVAL_MS = 1000
    // State
    private var wasInitialized = false
    /**
     * Stays null until the first registerDeviceService call, and that null is the test for whether
     * services still need registering.
     */
    private var currentDeviceType: DeviceType? = null

    private var connection: DeviceConnection? = null
    @Volatile
    internal var isLaunched = false

    /**
     * The device chosen by sendAdbConnect; notifyConnectionFailed uses it to describe the failing
     * device in the error report.
     */
    internal var connectingDevice: ConnectableDevice? = null
    internal var connectedDevice: ConnectableDevice? = null

    /**
     * IP used for the ADB socket. It is set either from the passed Device's address or from a
     * matching non-FireTVService discovery entry.
     */
    private var currentConnectedIP: String = ""
    internal var launchSession: LaunchSession? = null
    internal var deviceWebAppSession: WebAppSession? = null
    internal var deviceMediaControl: MediaControl? = null
    private var devicePowerControl: PowerControl? = null
    private var deviceKeyControl: KeyControl? = null
    private var deviceVolumeControl: VolumeControl? = null
    private var deviceTVControl: TVControl? = null
    private var deviceLauncher: Launcher? = null
    private lateinit var appID: String

    internal var deviceMediaPlayer: MediaPlayer? = null
    private var deviceTextInputControl: TextInputControl? = null
    private var deviceWebAppLauncher: WebAppLauncher? = null
    /**
     * -1 means the duration is unknown. durationListener overwrites it when the device reports
     * one.
     */
    internal var totalMilliSeconds: Long = -1
    private var isPlaying: Boolean = true


    /**
     * Last state reported by playStateListener; playPause reads it to decide between pause and
     * play.
     */
    private var mPlayState: MediaControl.PlayStateStatus = MediaControl.PlayStateStatus.Idle
    internal var flutterApi: Community.Api? = null
    /**
     * Tells receivedData whether incoming shell output should be parsed as a package list
     * (LISTAPP) or ignored (NONE).
     */
    private var currentCommandType = CommandType.NONE
    /**
     * Filled during discovery and cleared at the start of every discover call.
     */
    internal val listDevice: MutableList<ConnectableDevice> = mutableListOf()
    /**
     * One output buffer per open ADB connection. An entry is added on establishment and removed
     * when the stream closes or fails, so output arriving after that is dropped.
     */
    private val consoleMap = hashMapOf<DeviceConnection, ConsoleBuffer>()



    /**
     * Returns true only for DIALService entries whose manufacturer, lowercased with the root
     * locale, contains one of the four listed substrings; a null manufacturer gives false.
     */
    internal fun checkSpecialDevice(device: ConnectableDevice): Boolean {
        return (getServiceClass(device) == "DIALService"
                && device.manufacturer != null
                && (device.manufacturer.lowercase(Locale.ROOT).contains("vizio") ||
                device.manufacturer.lowercase(Locale.ROOT).contains("google") ||
                device.manufacturer.lowercase(Locale.ROOT).contains("amazon") ||
                device.manufacturer.lowercase(Locale.ROOT).contains("samsung")))
    }

     /**
      * Every converted device is tagged FIRETV with a fixed port string. Null model name, model
      * number or manufacturer become empty strings, while the full SDK object is kept in
      * marshalled.
      */
     internal fun deviceConverter(device: ConnectableDevice): Device {
        return Device(
            id = device.id,
            name = device.friendlyName,
            deviceType = DeviceType.FIRETV,
            address = device.ipAddress,
            port = "8060",
            service_type = getServiceClass(device),
            model_name = device.modelName ?: "",
            model_number = device.modelNumber ?: "",
            manufacturer = device.manufacturer ?: "",
            marshalled = device.toJSONObject()
        )
    }



    /**
     * Two passes over the discovered list. The first sets currentConnectedIP from the last
     * non-FireTVService entry with the same friendly name; if none matches, the previous IP stays.
     * The second returns the first FireTVService entry with that name, or a new empty
     * ConnectableDevice when there is none.
     */
    private fun getDeviceToConnect(device: Device): ConnectableDevice {
        // take the IP from an entry of the same device that is not the FireTVService one
        for (deviceService in listDevice) {
            if (deviceService.friendlyName == device.name && getServiceClass(deviceService) != "FireTVService") {
                currentConnectedIP = deviceService.ipAddress
                Log.d(
                    "FireTVRepository",
                    "connect IPpppppppp: ${getServiceClass(deviceService)}/${currentConnectedIP}"
                )
            }
        }

        for (deviceService in listDevice) {
            if (deviceService.friendlyName == device.name && getServiceClass(deviceService) == "FireTVService") {
                return deviceService
            }
        }

        return ConnectableDevice()
    }


    /**
     * Joins the pairs as name=value separated by "&", both parts URL-encoded as UTF-8. For
     * example, [("a","x y"),("b","1")] gives "a=x+y&b=1", and an empty list gives "".
     */
    private fun getQuery(params: List<NameValuePair>): String {
        val result = StringBuilder()
        var first = true

        for (pair in params) {
            if (first) {
                first = false
            } else {
                result.append("&")
            }

            result.append(URLEncoder.encode(pair.name, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(pair.value, "UTF-8"))
        }

        return result.toString()
    }

    /**
     * Without a launch session the device is sent HOME over ADB instead. With one, the session is
     * closed and the field cleared whether the close succeeds or fails, so a second call falls
     * back to HOME.
     */
    internal fun performCloseMedia() {
        if (launchSession == null) {
            postCommand(Command.HOME)
        } else {
            launchSession?.close(object : ResponseListener<Any?> {
                override fun onSuccess(`object`: Any?) {
                    launchSession = null
                }

                override fun onError(error: ServiceCommandError) {
                    launchSession = null
                }
            })
        }
    }

    /**
     * Acts only when the last reported state is Playing or Paused; in any other state nothing is
     * sent. A missing MediaControl capability also makes it a no-op. Failures are reported to
     * Flutter as "press_remote_fail", with device details only while a device is connected.
     */
    private fun playPause() {
        if (mPlayState == MediaControl.PlayStateStatus.Playing) {
            deviceMediaControl?.pause(object : ResponseListener<Any?> {
                override fun onError(error: ServiceCommandError?) {
                    Log.d("FireTVRepository", error?.message.toString())
                    flutterApi?.notifyConnectionError(Community.ConnectionError().also {
                        it.category = "press_remote_fail"
                        error?.message?.let { err -> it.cause = err }
                        if (connectedDevice != null) {
                            it.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                            it.serviceType = getServiceClass(connectedDevice!!)
                        }
                    }, PausePlayErrorCallback)
                }

                override fun onSuccess(`object`: Any?) {
                    isPlaying = false
                }
            })
        } else if (mPlayState == MediaControl.PlayStateStatus.Paused) {
            deviceMediaControl?.play(object : ResponseListener<Any?> {
                override fun onError(error: ServiceCommandError?) {
                    Log.d("FireTVRepository", error?.message.toString())
                    flutterApi?.notifyConnectionError(Community.ConnectionError().also {
                        it.category = "press_remote_fail"
                        error?.message?.let { err -> it.cause = err }
                        if (connectedDevice != null) {
                            it.device = connectedDevice!!.toDTODevice().toCommunityDevice()
                            it.serviceType = getServiceClass(connectedDevice!!)
                        }
                    }, PlayErrorCallback)
                }

                override fun onSuccess(`object`: Any?) {
                    isPlaying = true
                }
            })
        }
    }

    /**
     * Registration with DiscoveryManager happens only on the first call, since
     * this.currentDeviceType is assigned afterwards; later calls just record the new type. An
     * empty map registers the FireTV service and provider. Otherwise each entry names a service
     * and provider class by simple name, so {"X" to "Y"} loads com.connectsdk.service.X and
     * com.connectsdk.discovery.provider.Y, and Class.forName throws if either class is absent.
     */
    private fun registerDeviceService(
        currentDeviceType: DeviceType,
        deviceMap: Map<String, String>
    ) {

        // services are registered only on the first discovery
        if (this.currentDeviceType == null) {
            val discoveryManager = DiscoveryManager.getInstance()
            discoveryManager.pairingLevel = DiscoveryManager.PairingLevel.OFF

            if (deviceMap.isEmpty()) {

                discoveryManager.registerDeviceService(
                    Class.forName("com.connectsdk.service.FireTVService") as Class<DeviceService>,
                    Class.forName("com.connectsdk.discovery.provider.FireTVDiscoveryProvider") as Class<DiscoveryProvider>
                )
            } else {
                for ((device, provider) in deviceMap) {

                    discoveryManager.registerDeviceService(
                        Class.forName("com.connectsdk.service." + device) as Class<DeviceService>,
                        Class.forName("com.connectsdk.discovery.provider." + provider) as Class<DiscoveryProvider>
                    )
                }
            }

        }
        this.currentDeviceType = currentDeviceType
    }

    /**
     * Runs once per instance. When no stored ADB key exists, a new one is generated on a
     * background thread, so a connect attempted before that thread finishes can find no key.
     */
    fun initContext(context: Context) {
        if (wasInitialized) return
        if (AdbUtils.readCryptoConfig(context.filesDir) == null) {
            val runnable = Runnable {
                val adbCrypto = AdbUtils.writeNewCryptoConfig(context.filesDir)
                if (adbCrypto == null) {
                    Log.w("FireTVRepository", "Unable to write new adb crypto configuration")
                } else {
                    Log.i("FireTVRepository", "Generated new adb crypto configuration")
                }
            }
            Thread(runnable).start()

        }
        this.context = context
        DiscoveryManager.init(context.applicationContext)
        wasInitialized = true
    }

    /**
     * Registers services, then clears the previous scan's results before returning the stream.
     * Subscription work is done by DiscoverSubscribe, which receives this repository.
     */
    fun discover(device: DeviceType, services: Map<String, String>): Observable<Device> {
        registerDeviceService(device, services)
        listDevice.clear()
        return Observable.create(DiscoverSubscribe(this))
    }

    fun stopDiscover() {
        DiscoveryManager.getInstance().stop()
    }

    /**
     * Stops discovery and the refresh timer; the ADB connection is left open.
     */
    fun onDestroy() {
        DiscoveryManager.getInstance().stop()
        stopUpdating()
    }


    /**
     * Caches each capability of the connected device. Later calls use safe calls on these fields,
     * so an unsupported capability turns the matching operation into a no-op. It also subscribes
     * to play-state updates, which feed mPlayState.
     */
    internal fun setUpServices(device: ConnectableDevice) {
        deviceTVControl = device.getCapability(TVControl::class.java)
        devicePowerControl = device.getCapability(PowerControl::class.java)
        deviceKeyControl = device.getCapability(KeyControl::class.java)
        deviceVolumeControl = device.getCapability(VolumeControl::class.java)
        deviceLauncher = device.getCapability(Launcher::class.java)
        deviceMediaControl = device.getCapability(MediaControl::class.java)
        deviceMediaPlayer = device.getCapability(MediaPlayer::class.java)
        deviceTextInputControl = device.getCapability(TextInputControl::class.java)
        deviceWebAppLauncher = device.getCapability(WebAppLauncher::class.java)
        deviceMediaControl?.subscribePlayState(playStateListener)
    }

    /**
     * Runs UpdatingTask immediately and then every REFRESH_INTERVAL_MS (1000 ms) on the timer's
     * own thread.
     */
    private fun startUpdating() {
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer = null
        }

        refreshTimer = Timer()
        refreshTimer!!.schedule(UpdatingTask(this), 0, REFRESH_INTERVAL_MS.toLong())
    }

    /**
     * Safe to call repeatedly; with no timer it returns at once.
     */
    private fun stopUpdating() {
        if (refreshTimer == null) {
            return
        }

        refreshTimer!!.cancel()
        refreshTimer = null
    }
    internal val localConnectListener = LocalConnectListener(this)


    /**
     * A null status is ignored. Playing or Buffering is reported as playing and Finished as
     * finished. Playing starts the refresh timer and fetches the duration. Finished stops the
     * timer and, after blocking this callback's thread for one second, sends a seek position and
     * total of -1. Any other state only stops the timer.
     */
    private val playStateListener: MediaControl.PlayStateListener =
        object : MediaControl.PlayStateListener {
            override fun onError(error: ServiceCommandError?) {
                Log.e("FireTVRepository", "playMedia PlayStateListener error: ${error?.message}")
            }

            override fun onSuccess(status: MediaControl.PlayStateStatus?) {

                Log.d("FireTVRepository", "playMedia PlayStateListener success: $status")
                status?.let {
                    // update currentStatus
                    mPlayState = it
                    val stateInfo = Community.StateInfo()
                    stateInfo.isPlaying =
                        status == MediaControl.PlayStateStatus.Playing || status == MediaControl.PlayStateStatus.Buffering
                    stateInfo.isFinish = status == MediaControl.PlayStateStatus.Finished
                    flutterApi?.notifyMediaPlayState(stateInfo, OnSuccessCallback(stateInfo))


                    if (status == MediaControl.PlayStateStatus.Playing) {
                        startUpdating()
                        if (deviceMediaControl != null && connectedDevice?.hasCapability(MediaControl.Duration) == true) {
                            deviceMediaControl?.getDuration(durationListener)
                        }
                    } else if (status == MediaControl.PlayStateStatus.Finished) {
                        stopUpdating()
                        val seekingInfo = Community.SeekingInfo()
                        seekingInfo.totalMilliSeconds = -1
                        seekingInfo.position = -1
                        // Delays the "finished" seeking notification by 1000 ms on the thread
                        // delivering this callback.
                        Thread.sleep(1000)
                        flutterApi?.notifyMediaSeeking(seekingInfo, MediaSeekingCallback)
                    } else {
                        stopUpdating()
                    }
                }
            }
        }

    /**
     * The log prints the value held before this update. A null duration leaves totalMilliSeconds
     * unchanged.
     */
    private val durationListener: MediaControl.DurationListener =
        object : MediaControl.DurationListener {
            override fun onError(error: ServiceCommandError?) {
                Log.e("FireTVRepository", "playMedia DurationListener error: ${error?.message}")
            }

            override fun onSuccess(duration: Long?) {
                Log.d("FireTVRepository", "playMedia DurationListener success: $totalMilliSeconds")
                duration?.let { totalMilliSeconds = it }
            }
        }
    /**
     * Launches the web app identified by appID. Success and failure are handled by
     * PrepareMirroringLaunchListener, which receives this repository.
     */
    fun prepareMirroring() {
         deviceWebAppLauncher?.launchWebApp(
            appID,
            PrepareMirroringLaunchListener(this))
    }
    /**
     * Wraps the text in single quotes and writes each embedded quote as '\'' so the shell treats
     * it literally. For example, it's becomes input text 'it'\''s'. A null text sends nothing.
     */
    fun sendText(text: String?) {
        if (text != null) {
            commandBuffer.append("input text '${text.replace("'", "'\\''")}'")
            commandBuffer.append("\n")
            connection?.queueCommand(commandBuffer.toString())
            commandBuffer.setLength(0)
        }
    }
    /**
     * The connection work is done by ConnectSubscribe when the Single is subscribed.
     */
    fun connect(device: Device): Single<Boolean> {
        Log.d("FireTVRepository", "connect begin device: ${device.marshalled}")
        return Single.create(ConnectSubscribe(this, device))
    }
    /**
     * Removes all listeners, drops every console buffer, disconnects the SDK device, closes the
     * ADB connection and stops the timer, but only when a device is connected. It succeeds with
     * true either way.
     */
    fun disconnect(device: Device): Single<Boolean> {
        return Single.create { emitter ->
            if (connectedDevice != null) {
                for (listener in connectedDevice!!.listeners) {
                    connectedDevice?.removeListener(listener)
                }
                consoleMap.clear()
                connectedDevice?.disconnect()
                connection?.close()
                stopUpdating()
            }
            emitter.onSuccess(true)
        }
    }

    /**
     * The position is passed straight to MediaControl.seek; without that capability nothing
     * happens.
     */
    fun seek(position: Long) {
        Log.d("FireTVRepository", "seek position: $position")
        deviceMediaControl?.seek(position, SeekListener())
    }
    /**
     * The refresh timer is stopped at call time, before subscription. The actual launch is
     * performed by PlayMediaSubscribe.
     */
    fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        isLive: Boolean,
        isPlaying: Boolean? = false
    ): Observable<Boolean> {
        // Stop all media is playing if has
        stopUpdating()
        return Observable.create(
            PlayMediaSubscribe(this, isPlaying, url, mimeType,
                title, description, icon, isLive)
        )
    }

     /**
      * PLAY_PAUSE goes through the media-control capability. Every other mapped command becomes a
      * key code for the shell's input keyevent command; for example, Command.BACK queues "input
      * keyevent 4\n".
      */
     fun postCommand(command: Command) {
        Log.i("FireTVCastRepository", "postCommand ${command.cmd}")
        val key = when (command) {
            Command.PLAY_PAUSE -> {
                playPause()
                return
            }
            Command.HOME -> "3"
            Command.LEFT -> "21"
            Command.RIGHT -> "22"
            Command.UP -> "19"
            Command.DOWN -> "20"
            Command.ENTER -> "66"
            Command.BACK -> "4"
            Command.KEY_MENU -> "82"
            Command.SEEK_BACKWARD -> "88"
            Command.SEEK_FORWARD -> "87"
            Command.DELETE -> "67"
            else -> ""
        }
         sendAdbCommand(key)
    }

    /**
     * Resets the command type first, so output produced by the key press is not treated as a
     * package list in receivedData.
     */
    private fun sendAdbCommand(command: String) {
        currentCommandType = CommandType.NONE
        commandBuffer.append("input keyevent $command")
        commandBuffer.append("\n")
        connection?.queueCommand(commandBuffer.toString())
        commandBuffer.setLength(0)
    }

    fun getDeviceEmitter(): ObservableEmitter<Pair<Device, Throwable?>> {
        return deviceEmitter
    }

    fun setFlutterApi(api: Community.Api) {
        flutterApi = api
    }

    fun setConnection(connection: DeviceConnection?) {
        this.connection = connection
    }

    fun getConnection(): DeviceConnection? {
        return connection
    }


    /**
     * Subscription work is delegated to CloseMediaSubscribe, which receives this repository.
     */
    fun closeMedia(): Observable<Boolean> {
        return Observable.create(CloseMediaSubscribe(this))

    }

    /**
     * Only stores the emitter. Values arrive later from receivedData after the package listing
     * runs, and a newer subscriber replaces the earlier one.
     */
    fun listChannel(): Observable<List<Any>> {
        Log.d("FireTVRepository", "listChannel : listDevice $listDevice")
        return Observable.create { emitter ->
            channelsEmitter = emitter
        }
    }

    /**
     * Starts the package's launcher activity with a single monkey event, quoting the ID as
     * sendText does. It emits true as soon as the command is queued, not when the app starts, and
     * never completes.
     */
    fun openChannel(channelID: String): Observable<Boolean> {
        return Observable.create<Boolean> {
            currentCommandType = CommandType.NONE
            commandBuffer.append("monkey -p '${channelID.replace("'", "'\\''")}' -c android.intent.category.LAUNCHER 1")
            commandBuffer.append("\n")
            connection?.queueCommand(commandBuffer.toString())
            commandBuffer.setLength(0)
            it.onNext(true)
        }
    }

    /**
     * If discovery produced nothing, the device is rebuilt from its marshalled JSON, which must be
     * non-null, and its own address is used. Otherwise the discovered entries supply both the
     * device and the IP. Any existing ADB connection is closed before the new one is created, and
     * currentConnectedIP must be set before the DeviceConnection constructor reads it.
     */
    fun sendAdbConnect(device: Device): Observable<Boolean> {

        return Observable.create {
            adbConnectEmitter = it
            // device to connect
            val deviceToConnect = if (listDevice.size == 0) {
                ConnectableDevice(device.marshalled).also {
                    it.addService(DeviceService.getService(device.marshalled!!.getJSONObject("services")))
                    currentConnectedIP = device.address
                    Log.d("FireTVRepository", "connectableDevice: $it")
                }
            } else {
                getDeviceToConnect(device)
            }

            if (getConnection() != null) getConnection()?.close()
            connectingDevice = deviceToConnect
            setConnection(
                DeviceConnection(
                    this,
                    currentConnectedIP,
                    5555
                )
            )
            getConnection()?.startConnect()
        }
    }
    /**
     * Returns null while no key has been written yet, for example while initContext's background
     * thread is still generating one.
     */
    override fun loadAdbCrypto(connection: DeviceConnection?): AdbCrypto? {
        return AdbUtils.readCryptoConfig(context.filesDir)
    }

    /**
     * A null connection throws here. The package-listing command is queued on the current
     * connection field, not on the parameter, and marking LISTAPP first lets receivedData parse
     * the reply.
     */
    override fun notifyConnectionEstablished(connection: DeviceConnection?) {
        consoleMap[connection!!] = ConsoleBuffer(TERM_LENGTH)
        if (!connection.isClosed) {
            adbConnectEmitter?.onComplete()
            currentCommandType = CommandType.LISTAPP
            commandBuffer.append("pm list packages -f")
            commandBuffer.append("\n")
            this.connection?.queueCommand(commandBuffer.toString())
            commandBuffer.setLength(0)

        }
    }

    /**
     * Reported to Flutter as "connect_device_fail", with the connecting device when one is known.
     * The connect stream then fails with the given exception, or with ConnectFailedException when
     * none is supplied.
     */
    override fun notifyConnectionFailed(connection: DeviceConnection?, e: Exception?) {
        val connErr = Community.ConnectionError()
        connErr.category = "connect_device_fail"
        e?.message?.let { err -> connErr.cause = err }
        connectingDevice?.let { device ->
            connErr.device = device.toDTODevice()?.toCommunityDevice()
            connErr.serviceType = connectingDevice?.let { getServiceClass(it) }
        }
        flutterApi?.notifyConnectionError(
            connErr,
            NotifyConnectionFailedCallback
        )
        adbConnectEmitter?.onError(e ?: ConnectFailedException())
    }

    override fun notifyStreamClosed(connection: DeviceConnection?) {
        consoleMap.remove(connection)
    }

    override fun notifyStreamFailed(connection: DeviceConnection?, e: Exception?) {
        consoleMap.remove(connection)
    }

    /**
     * When the last byte of the chunk is 7, it is left out; for example, length 5 ending in 7
     * appends 4 bytes. Data for a connection without a console buffer is dropped.
     */
    override fun receivedData(
        connection: DeviceConnection?,
        buffer: ByteArray,
        offset: Int,
        length: Int
    ) {
        val console = consoleMap[connection]
        console?.apply {
            // a trailing BEL character is left out of the console
            append(
                buffer,
                offset,
                if (length > 0 && buffer[offset + length - 1] == 7.toByte()) length - 1 else length
            )
            var apps = update()

            // After a 1000 ms debounce, and only while the last command was the package listing,
            // the lines from update() are filtered to those starting with package:/data/app or
            // package:/system/app. The filtered list is emitted only if it is non-empty and the
            // channels subscriber is still active.
            Debouncer().debounce(Void::class.java, {
                Log.d("FireTVRepository", "listApp " + apps?.size)
                if (currentCommandType == CommandType.LISTAPP) {
                    apps?.let {
                        if (it.size > 0 && channelsEmitter?.isDisposed == false) {
                            apps = it.filter { app ->
                                app.startsWith("package:/data/app") ||
                                        app.startsWith("package:/system/app")
                            }.toMutableList()
                            apps?.let { x ->
                                if (x.size > 0) {
                                    channelsEmitter?.onNext(x)
                                }
                            }
                        }
                    }
                }

            }, 1000, TimeUnit.MILLISECONDS)
        }
    }
}
