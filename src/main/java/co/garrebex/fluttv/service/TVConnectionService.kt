/*
 * Forwards each TV operation to one of six per-platform repositories (Roku, Chromecast, Samsung,
 * LG, Vizio, Fire TV) and hands back that repository's Rx result. Calls that take a Device route
 * on that device's own type. Most other calls route on the platform remembered from the last
 * discoverDevices call. discoverDevices must therefore run before any call that reads _deviceType,
 * and disconnectDevice clears that platform so later routed calls fall to their default branch.
 * Lifecycle and setup calls (initContext, setFlutterApi, stopDiscover, onDestroy) go to all six
 * repositories at once.
 */
package co.garrebex.fluttv.service

import android.content.Context
import android.util.Log

import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.chromecast.ChromeCastRepository
import co.garrebex.fluttv.service.firetv.FireTVRepository
import co.garrebex.fluttv.service.lg.LGRepository
import co.garrebex.fluttv.service.roku.RokuRepository
import co.garrebex.fluttv.service.samsung.SamsungRepository
import co.garrebex.fluttv.service.vizio.VizioRepository

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single

/**
 * Routes each call to one per-platform repository. All six repositories share deviceEmitter, so
 * found devices and errors from any platform arrive on the same emitter.
 */
class TVConnectionService(val deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) :
    ConnectionService {

    /**
     * Platform that the routed calls act on. It is set to a real platform only in discoverDevices
     * and reset to NONE in disconnectDevice. Because it is lateinit, any routed call made before
     * the first discoverDevices throws UninitializedPropertyAccessException instead of reaching a
     * default branch.
     */
    private lateinit var _deviceType: DeviceType

    //Repositories
    private val rokuRepo = RokuRepository(deviceEmitter)
    private val chromecastRepo = ChromeCastRepository(deviceEmitter)
    private val samsungRepo = SamsungRepository(deviceEmitter)
    private val lgRepo = LGRepository(deviceEmitter)
    private val vizioRepo = VizioRepository(deviceEmitter)
    private val fireTVRepo = FireTVRepository(deviceEmitter)

    /**
     * Routes on device.deviceType and leaves _deviceType alone, so later routed calls still follow
     * the last discovered platform. For example, discoverDevices(LG) then connectDevice(a Roku
     * device) sends a later openChannel to the LG repository. An unmatched type yields a Single
     * emitting false.
     */
    override fun connectDevice(device: Device): Single<Boolean> {
        return if (device.deviceType == DeviceType.ROKU) {
            rokuRepo.connect(device)
        } else if (device.deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.connect(device)
        } else if (device.deviceType == DeviceType.SAMSUNG) {
            samsungRepo.connect(device)
        } else if (device.deviceType == DeviceType.LG) {
            lgRepo.connect(device)
        } else if (device.deviceType == DeviceType.VIZIO) {
            vizioRepo.connect(device)
        } else if (device.deviceType == DeviceType.FIRETV) {
            fireTVRepo.connect(device)
        } else {
            Single.just(false)
        }
    }

    /**
     * _deviceType is reset to NONE before the repository's Single is even subscribed, so routed
     * calls stop reaching that platform whether or not the disconnect succeeds. Samsung's
     * disconnect takes no device argument. For an unmatched type, _deviceType is left unchanged
     * and the result is false.
     */
    override fun disconnectDevice(device: Device): Single<Boolean> {
        return if (device.deviceType == DeviceType.ROKU) {
            this._deviceType = DeviceType.NONE
            rokuRepo.disconnect(device)
        } else if (device.deviceType == DeviceType.CHROMECAST) {
            this._deviceType = DeviceType.NONE
            chromecastRepo.disconnect(device)
        } else if (device.deviceType == DeviceType.SAMSUNG) {
            this._deviceType = DeviceType.NONE
            samsungRepo.disconnect()
        } else if (device.deviceType == DeviceType.LG) {
            this._deviceType = DeviceType.NONE
            lgRepo.disconnect(device)
        } else if (device.deviceType == DeviceType.VIZIO) {
            this._deviceType = DeviceType.NONE
            vizioRepo.disconnect(device)
        } else if (device.deviceType == DeviceType.FIRETV) {
            this._deviceType = DeviceType.NONE
            fireTVRepo.disconnect(device)
        } else {
            Single.just(false)
        }
    }

    /**
     * Only Roku, Chromecast, LG and Fire TV are routed. For Samsung, Vizio or NONE the empty
     * Observable completes without emitting, so a subscriber sees no true or false result.
     */
    override fun openChannel(channelID: String): Observable<Boolean> {
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.openChannel(channelID)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.openChannel(channelID)
        } else if (_deviceType == DeviceType.LG) {
            return lgRepo.openChannel(channelID)
        } else if (_deviceType == DeviceType.FIRETV) {
            return fireTVRepo.openChannel(channelID)
        }
        return Observable.empty()
    }

    /**
     * Same routing as openChannel. Unsupported platforms complete with no list at all rather than
     * an empty list.
     */
    override fun listChannel(): Observable<List<Any>> {
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.listChannel()
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.listChannel()
        } else if (_deviceType == DeviceType.LG) {
            return lgRepo.listChannel()
        } else if (_deviceType == DeviceType.FIRETV) {
            return fireTVRepo.listChannel()
        }
        return Observable.empty()
    }

    @Throws(ClassNotFoundException::class)
    override fun discoverDevices(
        deviceType: DeviceType,
        services: Map<String, String>
    ): Observable<Device> {
        Log.d("ConnectionService", "discoverDevices: ${deviceType.type}")
        // Records the platform before delegating, so even an unmatched type (which returns an
        // empty Observable) becomes the target of later routed calls.
        this._deviceType = deviceType
        return if (deviceType == DeviceType.ROKU) {
            rokuRepo.discover(deviceType, services)
        } else if (deviceType == DeviceType.CHROMECAST) {
            // The Chromecast repository's discover takes only the services map, not the device
            // type.
            chromecastRepo.discover(services)
        } else if (deviceType == DeviceType.SAMSUNG) {
            samsungRepo.discover(deviceType, services)
        } else if (deviceType == DeviceType.LG) {
            lgRepo.discover(deviceType, services)
        } else if (deviceType == DeviceType.VIZIO) {
            vizioRepo.discover(deviceType, services)
        } else if (deviceType == DeviceType.FIRETV) {
            fireTVRepo.discover(deviceType, services)
        } else {
            Observable.empty()
        }
    }

    /**
     * Stops discovery on every repository regardless of _deviceType, so it is valid even before
     * any discovery has started.
     */
    override fun stopDiscover() {
        chromecastRepo.stopDiscover()
        rokuRepo.stopDiscover()
        samsungRepo.stopDiscover()
        lgRepo.stopDiscover()
        vizioRepo.stopDiscover()
        fireTVRepo.stopDiscover()
    }

    /**
     * Tears down all six repositories, not just the active one.
     */
    override fun onDestroy() {
        rokuRepo.onDestroy()
        chromecastRepo.onDestroy()
        samsungRepo.onDestroy()
        lgRepo.onDestroy()
        vizioRepo.onDestroy()
        fireTVRepo.onDestroy()
    }

    /**
     * Samsung and NONE fall through every branch, so the command is dropped with no error or
     * result.
     */
    override fun postCommand(command: Command) {
        if (_deviceType == DeviceType.ROKU) {
            rokuRepo.postCommand(command)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.postCommand(command)
        } else if (_deviceType == DeviceType.LG) {
            lgRepo.postCommand(command)
        } else if (_deviceType == DeviceType.VIZIO) {
            vizioRepo.postCommand(command)
        } else if (_deviceType == DeviceType.FIRETV) {
            fireTVRepo.postCommand(command)
        }
    }

    /**
     * Every repository gets the same API instance, so callbacks reach Flutter whichever platform
     * is active.
     */
    override fun setFlutterApi(flutterApi: Community.Api) {
        chromecastRepo.setFlutterApi(flutterApi)
        rokuRepo.setFlutterApi(flutterApi)
        samsungRepo.setFlutterApi(flutterApi)
        lgRepo.setFlutterApi(flutterApi)
        vizioRepo.setFlutterApi(flutterApi)
        fireTVRepo.setFlutterApi(flutterApi)
    }

    /**
     * Like connectDevice, this routes on the device's own type. Only Roku and Chromecast pair;
     * other types complete empty.
     */
    override fun pair(device: Device): Observable<Boolean> {
        if (device.deviceType == DeviceType.ROKU) {
            return rokuRepo.pair(device)
        } else if (device.deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.pair(device)
        }
        return Observable.empty()
    }

    /**
     * Passes the same Context to all six repositories.
     */
    override fun initContext(context: Context) {
        rokuRepo.initContext(context)
        chromecastRepo.initContext(context)
        samsungRepo.initContext(context)
        lgRepo.initContext(context)
        vizioRepo.initContext(context)
        fireTVRepo.initContext(context)
    }

    /**
     * Key hold and release are forwarded only for Roku and Chromecast and ignored for other
     * platforms.
     */
    override fun keyHold(command: Command) {
        if (_deviceType == DeviceType.ROKU) {
            rokuRepo.keyHold(command)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.keyHold(command)
        }
    }

    override fun keyRelease(command: Command) {
        if (_deviceType == DeviceType.ROKU) {
            rokuRepo.keyRelease(command)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.keyRelease(command)
        }
    }

    /**
     * The text is passed through unchanged, including null. Samsung is not routed, so text sent
     * there is dropped.
     */
    override fun sendText(text: String?) {
        if (_deviceType == DeviceType.ROKU) {
            rokuRepo.sendText(text)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.sendText(text)
        } else if (_deviceType == DeviceType.LG) {
            lgRepo.sendText(text)
        } else if (_deviceType == DeviceType.VIZIO) {
            vizioRepo.sendText(text)
        } else if (_deviceType == DeviceType.FIRETV) {
            fireTVRepo.sendText(text)
        }
    }

    /**
     * Mirroring exists only for Chromecast. Calls on any other platform do nothing.
     */
    override fun prepareMirroring() {
        if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.prepareMirroring()
        }
    }

    override fun stopMirroring() {
        if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.stopMirroring()
        }
    }

    /**
     * Only Roku and Chromecast can open these apps. On other platforms this and the Hulu and
     * Netflix calls below complete without emitting.
     */
    override fun openYoutube(videoId: String?, startTime: Float): Observable<Boolean> {
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.openYoutube(videoId, startTime)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.openYoutube(videoId, startTime)
        }
        return Observable.empty()
    }

    override fun openHulu(contentId: String?): Observable<Boolean> {
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.openHulu(contentId)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.openHulu(contentId)
        }
        return Observable.empty()
    }

    override fun openNetflix(contentId: String?): Observable<Boolean> {
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.openNetflix(contentId)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.openNetflix(contentId)
        }
        return Observable.empty()
    }

    /**
     * Goes straight to the Fire TV repository, checking neither _deviceType nor device.deviceType.
     */
    override fun sendAdbConnect(device: Device): Observable<Boolean> {
        return fireTVRepo.sendAdbConnect(device)
    }

    /**
     * Raw data is forwarded only on Chromecast and otherwise discarded.
     */
    override fun sendData(data: String) {
        if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.sendData(data)
        }
    }

    /**
     * All six platforms are routed here. Only NONE, or an unrecognized value, yields the empty
     * Observable.
     */
    override fun closeMedia(): Observable<Boolean> {
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.closeMedia()
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.closeMedia()
        } else if (_deviceType == DeviceType.SAMSUNG) {
            return samsungRepo.closeMedia()
        } else if (_deviceType == DeviceType.LG) {
            return lgRepo.closeMedia()
        } else if (_deviceType == DeviceType.VIZIO) {
            return vizioRepo.closeMedia()
        } else if (_deviceType == DeviceType.FIRETV) {
            return fireTVRepo.closeMedia()
        }
        return Observable.empty()
    }

    override fun openBrowser(url: String?): Observable<Boolean> {
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.openBrowser(url)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.openBrowser(url)
        }
        return Observable.empty()
    }

    override fun playMedia(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        icon: String,
        loop: Boolean,
        autoplay: Boolean?
    ): Observable<Boolean> {
        // Every argument, including the nullable autoplay, is forwarded unchanged to whichever of
        // the six repositories matches.
        if (_deviceType == DeviceType.ROKU) {
            return rokuRepo.playMedia(url, mimeType, title, description, icon, loop, autoplay)
        } else if (_deviceType == DeviceType.CHROMECAST) {
            return chromecastRepo.playMedia(url, mimeType, title, description, icon, loop, autoplay)
        } else if (_deviceType == DeviceType.SAMSUNG) {
            return samsungRepo.playMedia(url, mimeType, title, description, icon, loop, autoplay)
        } else if (_deviceType == DeviceType.LG) {
            return lgRepo.playMedia(url, mimeType, title, description, icon, loop, autoplay)
        } else if (_deviceType == DeviceType.VIZIO) {
            return vizioRepo.playMedia(url, mimeType, title, description, icon, loop, autoplay)
        } else if (_deviceType == DeviceType.FIRETV) {
            return fireTVRepo.playMedia(url, mimeType, title, description, icon, loop, autoplay)
        }
        return Observable.empty()
    }

    /**
     * Only LG receives the pair key. On every other platform the key goes nowhere.
     */
    override fun sendPairKey(key: String) {
        if (_deviceType == DeviceType.LG) {
            lgRepo.sendPairKey(key)
        }
        if (_deviceType == DeviceType.VIZIO) {
        }
    }

    /**
     * Roku is not among the routed platforms, so a seek while Roku is active is silently ignored.
     */
    override fun seek(position: Long) {
        if (_deviceType == DeviceType.CHROMECAST) {
            chromecastRepo.seek(position)
        } else if (_deviceType == DeviceType.LG) {
            lgRepo.seek(position)
        } else if (_deviceType == DeviceType.VIZIO) {
            vizioRepo.seek(position)
        } else if (_deviceType == DeviceType.SAMSUNG) {
            samsungRepo.seek(position)
        } else if (_deviceType == DeviceType.FIRETV) {
            fireTVRepo.seek(position)
        }
    }

}
