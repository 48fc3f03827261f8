/*
 * Starts ScreenCaptureService with the projection result, the device's current pixel size and
 * density, an output directory and a ResultReceiver. The ResultReceiver forwards each non-null
 * result bundle to resultCallback. Nothing happens when the data intent is null.
 */
package co.garrebex.fluttv.service.mirroring

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class  ScreenMirror(private val context: Context) {
  fun startRecording(
    resultCode: Int, intent: Intent?, frameOutputFilePath: String,
    resultCallback: (Bundle) -> Any,
  ) {
    if (intent == null) {
      return
    }

    val mIntent = Intent(context, ScreenCaptureService::class.java).apply {
      putExtra("code", resultCode)
      putExtra("data", intent)
      putExtra("dpi", context.resources.displayMetrics.densityDpi)
      putExtra("height", context.resources.displayMetrics.heightPixels)
      putExtra("width", context.resources.displayMetrics.widthPixels)
      putExtra("filePath", frameOutputFilePath)
      // Handler() binds to the calling thread's looper, so resultCallback runs on that thread, and
      // the thread must have a looper.
      putExtra("callback", object: ResultReceiver(Handler()) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
          if (resultData != null) {
            resultCallback(resultData)
          }
        }
      })
    }
    context.startService(mIntent)
  }

}
