/*
 * Logs whether a seek command succeeded or failed. It changes no state and reports nothing back to
 * Flutter.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

internal class SeekResponseListener : ResponseListener<Any> {
    override fun onSuccess(o: Any?) {
        Log.d("", "seek success")
    }

    override fun onError(error: ServiceCommandError?) {
        Log.d("", "seek error: $error")
    }
}
