/*
 * Logs whether a sendMessage command succeeded or failed, success at debug level and errors at
 * error level. It changes no state and does not retry.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError

internal class SendDataResponseListener : ResponseListener<Any> {
    override fun onSuccess(o: Any?) {
        Log.d("ChromeCastRepository", "Success sendMessage")
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromeCastRepository", "Error sendMessage | error = $error")
    }
}
