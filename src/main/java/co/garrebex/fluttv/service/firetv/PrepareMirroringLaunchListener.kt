/*
 * Handles the result of launching the mirroring web app. A failed launch reports an error state to
 * Flutter. A successful launch first connects to the returned session. Only after that connection
 * succeeds does the listener store the session, report launched to Flutter and set isLaunched.
 * Every notification is skipped when flutterApi is null, and each reply is only logged.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.WebAppSession

/**
 * Launches the mirroring web app, connects to its session and reports the resulting state to Flutter.
 */
class PrepareMirroringLaunchListener(private val repository: FireTVRepository) : WebAppSession.LaunchListener {

    companion object {
        private const val TAG = "FireTVRepository"
    }

    /**
     * The launch itself failed, so there is no session; Flutter gets launched false with hasError
     * true.
     */
    override fun onError(error: ServiceCommandError?) {
        Log.e(TAG, "Error connecting to web app | error = $error")
        val state = Community.WebAppState().apply {
            launched = false
            hasError = true
        }
        repository.flutterApi?.notifyWebAppState(state, object : Community.Api.Reply<Void> {
            override fun reply(reply: Void?) {
                Log.i(TAG, "received reply notifyWebAppState")
            }
        })
    }

    override fun onSuccess(webAppSession: WebAppSession?) {
        // A null session skips the connect, so Flutter receives no state at all in that case.
        webAppSession?.connect(object : ResponseListener<Any> {
            // A failed connect is reported exactly like a failed launch.
            override fun onError(error: ServiceCommandError?) {
                Log.e(TAG, "Error connecting to web session | error = $error")
                val state = Community.WebAppState().apply {
                    launched = false
                    hasError = true
                }
                repository.flutterApi?.notifyWebAppState(state, object : Community.Api.Reply<Void> {
                    override fun reply(reply: Void?) {
                        Log.i(TAG, "received reply notifyWebAppState")
                    }
                })
            }

            override fun onSuccess(response: Any?) {
                // The session is stored before Flutter is notified, so it is already set when the
                // notification goes out.
                repository.deviceWebAppSession = webAppSession
                val state = Community.WebAppState().apply {
                    launched = true
                    hasError = false
                }
                repository.flutterApi?.notifyWebAppState(state, object : Community.Api.Reply<Void> {
                    override fun reply(reply: Void?) {
                        Log.i(TAG, "received reply notifyWebAppState")
                    }
                })
                // This is set once the notify call returns, not when its reply arrives.
                repository.isLaunched = true
            }
        })
    }
}
