/*
 * On each broadcast it receives, reads the context's current orientation and sends it to the
 * callback under "orientation" with result code 0. Any orientation that is not landscape is
 * reported as portrait.
 */
package co.garrebex.fluttv.service.mirroring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.ResultReceiver

class OrientationReceiver(private val callback: ResultReceiver) : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    context?.let {
      val bundle = Bundle()

      if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        bundle.putInt("orientation", Configuration.ORIENTATION_LANDSCAPE)
      } else {
        bundle.putInt("orientation", Configuration.ORIENTATION_PORTRAIT)
      }
      callback.send(0, bundle)
    }

  }
}
