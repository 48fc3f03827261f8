/*
 * Most calls go straight to a ConnectSdkTv instance tagged ROKU. Commands with an ECP key name can
 * instead go to the Roku's HTTP port 8060. KEY_MENU is sent as a full press, and keyHold and
 * keyRelease each send one half of a press. PLAY_PAUSE goes through Connect SDK's media play. Each
 * ECP call needs both a mapped key and the connected device's IP address, and runs on RxJava's
 * single scheduler so requests keep their order.
 */
package co.garrebex.fluttv.service.roku

import android.content.Context
import android.util.Log
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.*
import com.connectsdk.service.capability.MediaControl
import io.reactivex.*
import io.reactivex.schedulers.Schedulers
import java.net.*

/** Roku through Connect SDK; key down/up, which Connect SDK lacks, through the Roku's ECP port. */
class RokuRepository(deviceEmitter: ObservableEmitter<Pair<Device, Throwable?>>) {
    private val TAG = "RokuRepository"
    private val tv = ConnectSdkTv(TAG, DeviceType.ROKU, deviceEmitter)
    // Roku ECP key names
    private val ecpKeys = mapOf(
        Command.HOME to "Home", Command.LEFT to "Left", Command.RIGHT to "Right", Command.UP to "Up",
        Command.DOWN to "Down", Command.ENTER to "Select", Command.BACK to "Back", Command.KEY_MENU to "Info",
        Command.PLAY_PAUSE to "Play", Command.SEEK_BACKWARD to "Rev", Command.SEEK_FORWARD to "Fwd",
        Command.DELETE to "Backspace",
    )

    fun initContext(context: Context) = tv.initContext(context)

    fun setFlutterApi(flutterApi: Community.Api) {
        tv.flutterApi = flutterApi
    }

    // The filter accepts every device that the RokuService discovery finds.
    fun discover(deviceType: DeviceType, services: Map<String, String>): Observable<Device> =
        tv.discover(services, "RokuService") { true }

    fun stopDiscover() = tv.stopDiscover()

    fun onDestroy() = tv.stopDiscover()

    fun connect(device: Device): Single<Boolean> = tv.connect(device)

    fun disconnect(device: Device): Single<Boolean> = tv.disconnect()

    // A Roku asks for no key: pairing is connecting.
    fun pair(device: Device): Observable<Boolean> = connect(device).toObservable()

    fun listChannel(): Observable<List<Any>> = tv.listChannel()

    fun openChannel(channelID: String): Observable<Boolean> = tv.launch { launchApp(channelID, it) }

    fun openYoutube(videoId: String?, startTime: Float): Observable<Boolean> = tv.launch { launchYouTube(videoId, startTime, it) }

    fun openHulu(contentId: String?): Observable<Boolean> = tv.launch { launchHulu(contentId, it) }

    fun openNetflix(contentId: String?): Observable<Boolean> = tv.launch { launchNetflix(contentId, it) }

    fun openBrowser(url: String?): Observable<Boolean> = tv.launch { launchBrowser(url, it) }

    // Connect SDK has no Info key; Roku's Play key plays or pauses whatever app is showing.
    fun postCommand(command: Command) {
        when (command) {
            Command.KEY_MENU -> ecp(command, "keydown", "keyup")
            // play(null) sends Play with no response listener, so its outcome is not reported.
            Command.PLAY_PAUSE -> tv.device?.getCapability(MediaControl::class.java)?.play(null)
            else -> tv.postCommand(command)
        }
    }

    // Sends only keydown; keyRelease sends the matching keyup for the same command.
    fun keyHold(command: Command) = ecp(command, "keydown")

    fun keyRelease(command: Command) = ecp(command, "keyup")

    // POSTs each action of the command's key to ECP, in call order, off the main thread.
    private fun ecp(command: Command, vararg actions: String) {
        val key = ecpKeys[command]
        val address = tv.device?.ipAddress
        if (key == null || address == null) {
            Log.w(TAG, "no Roku key for ${command.cmd}, or no Roku")
            return
        }
        // The single scheduler runs one task at a time in submission order, so one call's requests
        // are not sent ahead of an earlier call's.
        Schedulers.single().scheduleDirect {
            // Each action has its own runCatching, so a failed keydown is logged and keyup is
            // still tried.
            for (action in actions) runCatching {
                val connection = URL("http://$address:8060/$action/$key").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Reading responseCode is what sends the request; the response body is never read.
                Log.d(TAG, "$action $key: ${connection.responseCode}")
                connection.disconnect()
            }.onFailure { Log.e(TAG, "$action $key: ${it.message}") }
        }
    }

    fun sendText(text: String?) = tv.sendText(text)

    fun playMedia(url: String, mimeType: String, title: String, description: String, icon: String, loop: Boolean, autoplay: Boolean?): Observable<Boolean> =
        tv.playMedia(url, mimeType, title, description, icon, loop, autoplay)

    fun closeMedia(): Observable<Boolean> = tv.closeMedia()
}
