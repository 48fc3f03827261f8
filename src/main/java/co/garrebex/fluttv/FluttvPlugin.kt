/*
 * Bridges calls arriving from Dart through the Community.PlatformApi channel to a
 * TVConnectionService, and reports outcomes back to Dart through Community.Api notify callbacks.
 * Most calls subscribe to an Rx stream from the service, so results reach Dart asynchronously
 * after the method has returned. The service is created while the plugin is constructed. The Dart
 * callback object, the application context and the screen mirror are only set in
 * onAttachedToEngine, so that must run before any platform call or device event uses them. Screen
 * mirroring chains onActivityResult, ScreenMirror, a Dart round trip that turns a file path into a
 * URL, and sendFrameData.
 */
package co.garrebex.fluttv

import android.content.Context
import android.content.Intent
import android.util.Log

import co.garrebex.fluttv.error.DeviceDisconnectedException
import co.garrebex.fluttv.error.DeviceNotFoundException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.Channel
import co.garrebex.fluttv.service.Command
import co.garrebex.fluttv.service.Device
import co.garrebex.fluttv.service.DeviceType
import co.garrebex.fluttv.service.TVConnectionService
import co.garrebex.fluttv.service.mirroring.ScreenMirror

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.json.JSONObject

/**
 * Registered as the Dart call handler in onAttachedToEngine and removed again in
 * onDetachedFromEngine.
 */
class FluttvPlugin : FlutterPlugin,
                     Community.PlatformApi, ActivityAware {

  /**
   * Assigned inside the deviceObservable create block, which runs when the init block subscribes,
   * so it is set before construction finishes. Any further subscription would build a new service
   * and replace it.
   */
  private lateinit var connectionService: TVConnectionService
  /**
   * Set in onAttachedToEngine. Reading it earlier, including from a device event or getApiHandler,
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var flutterApi: Community.Api

  /**
   * The emitter handed to the service is how the service reports device events, each as a device
   * paired with an optional error.
   */
  private val deviceObservable: Observable<Pair<Device, Throwable?>> = Observable.create(ObservableOnSubscribe { observableEmitter ->
    Log.d("PluginHandler", "created deviceObservable")
    connectionService = TVConnectionService(observableEmitter)
  })


  init {
    // Subscribing without schedulers runs the create block synchronously here. The positional
    // lambdas are onError, onComplete and onNext, and only the next handler does work.
    deviceObservable.subscribeBy({ }, { }, { r: Pair<Device, Throwable?> ->
      Log.i("PluginHandler", "deviceObservable onNext: device: ${r.first}, exception: ${r.second}")

      // Only a DeviceDisconnectedException is forwarded to Dart. Events with no error or with any
      // other error are just logged.
      if (r.second != null && r.second is DeviceDisconnectedException) {
        Log.i("PluginHandler", "deviceObservable device disconnected: device: ${r.first.name}")
        flutterApi.notifyDeviceDisconnected(r.first.toCommunityDevice()) { }
      }
    })
  }

  /**
   * Set from the binding on attach and on reattach after a configuration change. The detach
   * callbacks leave it as it is.
   */
  private var activity: FlutterActivity? = null

  /**
   * Application context from the engine binding, used to find the cache directory for mirror
   * frames.
   */
  private lateinit var context: Context

  companion object {
    const val SCREEN_RECORD_REQUEST_CODE = 2021
  }

  override fun closeMedia() {
    // subscribeOn(io) runs the service work off the main thread, and observeOn(main) delivers
    // callbacks on the main thread, where the Dart callbacks are invoked. Here every result and
    // error is ignored.
    connectionService
      .closeMedia()
      .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
      { }, { }, { })
  }

  override fun connect(arg: Community.Device?): Community.ApiResult {
    Log.e("FluttvPlugin", "arg: $arg")
    // A null device returns a fresh ApiResult without setting isSuccess.
    if (arg == null) {
      Log.e("FluttvPlugin", "argument is null")
      return Community.ApiResult()
    }

    val device = Device(arg)
    Log.e("FluttvPlugin", "device: $device")
    // Fire TV devices first need the ADB connect step. connectDevice only starts once that stream
    // completes, and an error in either step sends notifyConnectionFailed with isSuccess false.
    if (device.deviceType == DeviceType.FIRETV) {
      connectionService.sendAdbConnect(device).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
        {
          Community.ApiResult().apply {
            isSuccess = false
          }.let {
            flutterApi.notifyConnectionFailed(it) { }
          }
        }, {
        connectionService.connectDevice(device).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
          {
            Community.ApiResult().apply {
              isSuccess = false
            }.let {
              flutterApi.notifyConnectionFailed(it) { }
            }
          }, { success: Boolean? ->
            Log.i("PluginHandler", "connectDevice: connected to device: $device, success: $success")
            // Dart gets back the same device object it passed in, not one rebuilt from device.
            flutterApi.notifyDeviceConnected(arg) { }
          })
      }, { })
    } else {
      connectionService.connectDevice(device).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
        {
          Community.ApiResult().apply {
            isSuccess = false
          }.let {
            flutterApi.notifyConnectionFailed(it) { }
          }
        }, { success: Boolean? ->
          Log.i("PluginHandler","connectDevice: connected to device: $device, success: $success")
          flutterApi.notifyDeviceConnected(arg) { }
        })
    }
    // True here only means the attempt was started. The real outcome reaches Dart later through
    // notifyDeviceConnected or notifyConnectionFailed.
    return Community.ApiResult().apply {
      isSuccess = true
    }
  }

  override fun disconnect(arg: Community.Device?) {
    Log.e("FluttvPlugin", "arg: $arg")
    if (arg == null) {
      Log.e("FluttvPlugin", "argument is null")
      return
    }

    val device = Device(arg)

    Log.e("FluttvPlugin", "device: $device")
    // Errors are dropped silently. On success Dart is told the device disconnected, using a device
    // rebuilt from the local Device.
    connectionService.disconnectDevice(device).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
      { }) { success: Boolean? ->
        Log.i("PluginHandler", "disconnectDevice: connected to device: $device, success: $success")
        flutterApi.notifyDeviceDisconnected(device.toCommunityDevice()) { }
      }
  }

  override fun discover(arg: Community.DeviceFilter?) {
    if (arg == null ) {
      Log.e("FluttvPlugin", "arguments isEmpty")
      // Unlike the other calls, a null filter throws instead of only logging.
      throw DeviceNotFoundException("arguments isEmpty")
    }

    // The filter's type string is matched against each DeviceType.type. An unknown or null type
    // falls back to DeviceType.NONE, which is still passed to discovery.
    val deviceType = DeviceType.values().find {
      it.type == arg.type
    } ?: DeviceType.NONE

    val services: LinkedHashMap<String, String> = LinkedHashMap()

    arg.services.forEach {
      if (it.key is String && it.value is String)
        services[it.key.toString()] = it.value.toString()
    }

    // Each Device the service emits is sent to Dart as a separate notifyDeviceFound call. Errors
    // are logged with the current thread name and otherwise ignored.
    connectionService.discoverDevices(deviceType, arg.services as Map<String, String>)
      .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
      .doOnError {
        Log.e("PluginHandler", "doOnError error: ${it.message} - thread: ${Thread.currentThread().name}")
      }.subscribeBy(
      { }, { }, { device: Device ->
        Log.i("PluginHandler", "onDeviceAdded: detected device: $device")
        flutterApi.notifyDeviceFound(device.toCommunityDevice()) { }
      })
  }

  /**
   * Gives other code the Dart callback object, which only exists after onAttachedToEngine.
   */
  fun getApiHandler(): Community.Api {
    return flutterApi
  }

  override fun keyHold(arg: Community.Command?) {
    if (arg != null) {
      // Unknown command strings map to Command.NONE rather than being rejected. keyRelease and
      // postCommand use the same lookup.
      val command = Command.values().find {
        it.cmd == arg.command
      } ?: Command.NONE
      connectionService.keyHold(command)
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun keyRelease(arg: Community.Command?) {
    if (arg != null) {
      val command = Command.values().find {
        it.cmd == arg.command
      } ?: Command.NONE
      connectionService.keyRelease(command)
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun listApp() {
    Log.i("PluginHandler", "received signal listApp")
    // Items may be of mixed type. Channel objects are converted directly, strings are parsed, and
    // anything else is skipped.
    connectionService.listChannel()
      .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
      { }, { }, { apps: List<Any> ->
        apps.forEach {
          when (it) {
            is Channel -> {
              flutterApi.notifyAppFound(it.toTVApp()) { }
            }
            is String -> {
              // the id follows the first '=', the name follows the last '.'
              val startIndex = it.indexOf("=") + 1
              // For example "x=com.example.tv" gives id "com.example.tv" and name "tv". With no
              // '=' or no '.', the index is -1 plus one, so the whole string is used.
              val endIndex = it.lastIndexOf(".")
              val tvApp = Community.TVApp().apply {
                this.id = it.substring(startIndex)
                this.name = it.substring(endIndex + 1)
                this.iconURL = ""
              }
              flutterApi.notifyAppFound(tvApp) { }
            }
          }
        }

      })
  }

  /**
   * Nothing happens when data is null. The external cache directory must be available, otherwise
   * the !! throws.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    data?.let {
      // One request object is made per activity result, and its path is overwritten each time the
      // callback reports an existing file.
      val fileRequest = Community.FileRequest()
      val outputPath = context.externalCacheDir!!.absolutePath + "/screen_mirror_frame"
      // The callback gets a bundle whose file_path must name an existing file. That path goes to
      // Dart, Dart replies with an address, and the address is sent to the TV as frame data.
      screenMirror.startRecording(
        resultCode,
        it,
        outputPath) { bundle ->
        Log.i("FluttvPlugin", "received bundle resultBundle: $bundle")
        val filePath = bundle.getString("file_path", "")
        if (filePath != null && File(filePath).exists()) {
          fileRequest.path = filePath
          flutterApi.buildUrlFromPath(fileRequest, object : Community.Api.Reply<Community.AddressResult> {
            override fun reply(reply: Community.AddressResult) {
              Log.i("FluttvPlugin", "received file: ${reply.address}")
              Community.FrameInfo().apply {
                this.frameUrl = reply.address
              }.also {
                sendFrameData(it)
              }
            }
          })
        }

        // Logged on every callback, whether or not a file was found.
        Log.i("FluttvPlugin", "startRecording, dir: $outputPath")
      }
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The cast throws ClassCastException if the host activity is not a FlutterActivity.
    activity = binding.activity as FlutterActivity
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("PluginHandler", "onAttachedToEngine")
    context = flutterPluginBinding.applicationContext
    // Registers this object as the handler for Dart calls, before the fields those handlers rely
    // on are set below.
    Community.PlatformApi.setup(flutterPluginBinding.binaryMessenger, this)

    flutterApi = Community.Api(flutterPluginBinding.binaryMessenger)

    // The service already exists from construction. Here it only receives its context and the Dart
    // callback object.
    connectionService.initContext(flutterPluginBinding.applicationContext)
    connectionService.setFlutterApi(flutterApi)

    screenMirror = ScreenMirror(flutterPluginBinding.applicationContext)
  }

  override fun onDetachedFromActivity() {
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Passing null unregisters the handler so no more Dart calls reach this plugin, and then the
    // service is shut down.
    Community.PlatformApi.setup(binding.binaryMessenger, null)
    connectionService.onDestroy()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity as FlutterActivity
  }

  override fun openApp(app: Community.TVApp?) {
    if (app != null) {
      connectionService
        .openChannel(app.id)
        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
        { }, { }, { })
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  /**
   * A null request passes null content to the service.
   */
  override fun openBrowser(request: Community.OpenAppRequest?) {
    connectionService.openBrowser(request?.content)
      .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
      { }, { }, { })
  }

  override fun openHulu(request: Community.OpenAppRequest?) {
    connectionService.openHulu(request?.content)
      .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
      { }, { }, { })
  }

  override fun openNetflix(request: Community.OpenAppRequest?) {
    connectionService.openNetflix(request?.content)
      .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
      { }, { }, { })
  }

  override fun openYoutube(request: Community.OpenAppRequest?) {
    // A missing request or start time starts playback at 0.
    connectionService
      .openYoutube(request?.content, request?.startTime?.toFloat() ?: 0.0F)
      .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
      { }, { }, { })
  }

  override fun playMedia(request: Community.PlayMediaRequest?) {
    if (request != null) {
      // One result object is shared by both callbacks. An error sends isCompleted false and
      // completion sends true, while emitted items are ignored.
      val mediaResult = Community.MediaResult()
      connectionService
        .playMedia(
          request.url,
          request.mimeType,
          request.title,
          request.description,
          request.icon,
          request.loop,
          request.inPlaylist
        )
        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribeBy(
          { it: Throwable ->
            Log.i("PluginHandler", "playMedia error:  ${it.message}")
            mediaResult.isCompleted = false
            flutterApi.notifyMediaLoading(mediaResult) { }
          },
          {
            mediaResult.isCompleted = true
            flutterApi.notifyMediaLoading(mediaResult) { }
          },
          { })
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun postCommand(arg: Community.Command?) {
    if (arg != null) {
      val command = Command.values().find {
        it.cmd == arg.command
      } ?: Command.NONE
      connectionService.postCommand(command)
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun prepareMirroring() {
    connectionService.prepareMirroring()
  }

  override fun seek(request: Community.SeekingInfo?) {
    // A request without a position is treated like a null request.
    if (request != null && request.position != null) {
      connectionService.seek(request.position)
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun sendFrameData(info: Community.FrameInfo?) {
    // A null or empty frame URL is logged as a null argument. Otherwise the TV receives JSON of
    // the form {"type":"iframe","url":...}.
    if (info != null && !info.frameUrl.isNullOrEmpty()) {
      val json = JSONObject()
      json.put("type", "iframe")
      json.put("url", info.frameUrl)
      connectionService.sendData(json.toString())
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun sendPairKey(request: Community.PairKeyRequest?) {
    if (request != null) {
      Log.e("FluttvPlugin", "send argument key")
      connectionService.sendPairKey(request.key)
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun sendText(request: Community.SendTextRequest?) {
    if (request != null) {
      connectionService.sendText(request.text)
    } else {
      Log.e("FluttvPlugin", "argument is null")
    }
  }

  override fun stopDiscover() {
    connectionService.stopDiscover()
  }

  override fun stopMirroring() {
    connectionService.stopMirroring()
  }

  /**
   * Created in onAttachedToEngine. Calling onActivityResult before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var screenMirror: ScreenMirror
}
