/*
 * Response listener for seek commands. Success and failure are both only logged, so a failed seek
 * is never reported to Flutter.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

/** A seek's outcome is only logged. */
internal class SeekListener : ResponseListener<Any> {
    override fun onSuccess(response: Any?) {
        Log.d("SeekListener", "seek success")
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("SeekListener", "seek error: ${error?.message}")
    }
}
