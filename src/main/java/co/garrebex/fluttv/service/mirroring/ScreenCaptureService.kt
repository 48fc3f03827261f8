/*
 * Runs screen capture as a foreground service. onStartCommand reads the projection result, size,
 * dpi, output directory and callback from its intent, then builds an ImageReader, a
 * MediaProjection and a virtual display that mirrors the screen into the reader's surface. Each
 * frame is saved as a JPEG by ImagePreprocessor, and its path is sent to the callback under
 * "file_path". On each configuration broadcast the reader and display are rebuilt, with width and
 * height swapped for landscape. onDestroy unregisters the receiver, releases the display and stops
 * the projection.
 */
package co.garrebex.fluttv.service.mirroring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Icon
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.ImageReader.OnImageAvailableListener
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.ResultReceiver
import java.io.IOException

class ScreenCaptureService : Service() {
  private var mMediaProjection: MediaProjection? = null
  private var mVirtualDisplay: VirtualDisplay? = null
  private var mResultCode = 0
  private lateinit var mResultData: Intent

  private var dpi = 0
  private var width = 0
  private var height = 0
  /**
   * Created on the thread that constructs the service, so frame callbacks and orientation results
   * run one at a time on that thread's looper.
   */
  private var mHandler = Handler()

  private lateinit var imageReader: ImageReader
  private lateinit var orientationReceiver: OrientationReceiver
  private val TAG = "ScreenCaptureService"
  private var mIntent: Intent? = null
  private lateinit var receiver: ResultReceiver
  private var outDir = ""
  private val fps = 15
  private val ACTION_STOP = "co.garrebex.fluttv.STOP_CAPTURE"

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onDestroy() {
    // After a sticky restart with a null intent, nothing was set up.
    if (::orientationReceiver.isInitialized) unregisterReceiver(orientationReceiver)
    resetAll()
    if (::imageReader.isInitialized) imageReader.close()
    super.onDestroy()
  }

  private fun initMediaProjection() {
    val mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    // getMediaProjection needs the result code and data intent from the capture consent request.
    // onStartCommand sets both before calling this.
    mMediaProjection = mediaProjectionManager.getMediaProjection(mResultCode, mResultData)
  }

  /**
   * Binds to the surface of whatever imageReader holds now, so the reader must be replaced before
   * this is called. dpi must already be set. A display made before is released first.
   */
  fun initVirtualDisplay(width: Int, height: Int) {
    mVirtualDisplay?.release()
    mVirtualDisplay = mMediaProjection!!.createVirtualDisplay(
      TAG, width, height, dpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
      imageReader.surface, object : VirtualDisplay.Callback() {}, mHandler
    )
  }

  private fun resetAll() {
    stopForeground(true)
    if (mVirtualDisplay != null) {
      mVirtualDisplay!!.release()
      mVirtualDisplay = null
    }
    if (mMediaProjection != null) {
      mMediaProjection!!.stop()
      mMediaProjection = null
    }
  }

  fun sendFrame(reader: ImageReader, width: Int, height: Int) {
    // Takes the newest frame and drops older queued ones. With maxImages 2, a slow save skips
    // frames instead of stalling. Returns null when nothing new is queued.
    var frame: Image? = reader.acquireLatestImage()
    if (frame != null) {
      try {
        // The width and height passed in match the reader's current size, so after a rotation the
        // JPEG is cropped to the swapped size.
        val filePath: String = ImagePreprocessor.saveImage(frame, outDir, width, height)
        val bundle = Bundle()
        bundle.putString("file_path", filePath)
        receiver.send(0, bundle)
      } catch (e: IOException) {
        e.printStackTrace()
      } finally {
        frame.close()
      }
    }
  }

  /**
   * A START_STICKY restart delivers a null intent. Returning here leaves the lateinit fields
   * unset. The notification's STOP action comes back here and stops the service.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent == null) {
      return START_STICKY
    }
    if (intent.action == ACTION_STOP) {
      stopSelf()
      return START_NOT_STICKY
    }
    val notification: Notification
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val CHANNEL_ID = "001"
      val channel = NotificationChannel(
        CHANNEL_ID,
        "RecordChannel", NotificationManager.IMPORTANCE_NONE
      )
      channel.lightColor = Color.BLUE
      channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      manager.createNotificationChannel(channel)
      // The tap restarts this service with ACTION_STOP, which onStartCommand turns into stopSelf.
      val buttonTap = PendingIntent.getService(this, 0, Intent(this, ScreenCaptureService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE)
      val action =
        Notification.Action.Builder(
          Icon.createWithResource(this, android.R.drawable.presence_video_online), "STOP",
          buttonTap
        )
          .build()
      notification = Notification.Builder(applicationContext, CHANNEL_ID)
        .setOngoing(true)
        .setContentTitle("JORDAN")
        .setContentText("JORDAN")
        .addAction(action).build()
    } else {
      notification = Notification()
    }

    // The service goes foreground before the projection is requested below, since recent Android
    // versions need a running foreground service for media projection.
    startForeground(101, notification)


    mResultCode = intent.getIntExtra("code", -1)
    // The !! calls throw if the intent lacks data, callback or filePath. Width, height and dpi
    // fall back to 480, 360 and 150.
    mResultData = intent.getParcelableExtra("data")!!
    receiver = intent.getParcelableExtra("callback")!!
    width = intent.getIntExtra("width", 480)
    height = intent.getIntExtra("height", 360)
    dpi = intent.getIntExtra("dpi", 150)
    outDir = intent.getStringExtra("filePath")!!

    // RGBA_8888 gives one plane of 4-byte pixels, which matches the ARGB_8888 bitmap that
    // saveImage copies into.
    imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    imageReader.setOnImageAvailableListener(object : OnImageAvailableListener {
      override fun onImageAvailable(reader: ImageReader?) {
        if (reader != null) {
          sendFrame(reader, width, height)
        }
      }
    }, mHandler)

    initMediaProjection()
    initVirtualDisplay(width, height)

    // Any configuration broadcast, not only a rotation, rebuilds the reader before
    // initVirtualDisplay runs, as that method needs. For example, a start at 1080x2340 gives a
    // 2340x1080 reader and display in landscape, and 1080x2340 again otherwise.
    orientationReceiver = OrientationReceiver(object : ResultReceiver(mHandler) {
      override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultData != null) {
          var w = 0
          var h = 0
          // Recreate the reader with swapped dimensions in landscape
          if (resultData.get("orientation") == Configuration.ORIENTATION_LANDSCAPE) {
            imageReader.close()
            imageReader = ImageReader.newInstance(height, width, PixelFormat.RGBA_8888, 2)
            imageReader.setOnImageAvailableListener(object : OnImageAvailableListener {
              override fun onImageAvailable(reader: ImageReader?) {
                if (reader != null) {
                  sendFrame(reader, height, width)
                }
              }
            }, mHandler)
            w = height
            h = width
          } else {
            imageReader.close()
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
            imageReader.setOnImageAvailableListener(object : OnImageAvailableListener {
              override fun onImageAvailable(reader: ImageReader?) {
                if (reader != null) {
                  sendFrame(reader, width, height)
                }
              }
            }, mHandler)
            w = width
            h = height
          }
          initVirtualDisplay(w, h)
        }
      }
    })
    // CONFIGURATION_CHANGED reaches only receivers registered in code, so the receiver is
    // registered here and unregistered in onDestroy.
    registerReceiver(orientationReceiver, IntentFilter("android.intent.action.CONFIGURATION_CHANGED"))
    return START_STICKY
  }
}
