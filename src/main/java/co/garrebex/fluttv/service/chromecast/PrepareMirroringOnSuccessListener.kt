package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.WebAppSession

/**
 * Connects the launched web app's session: once connected it is the one sendData and
 * stopMirroring use, and Flutter hears the web app is launched; a failed connect is reported
 * as a failed launch.
 */
internal class PrepareMirroringOnSuccessListener(
    private val launchListener: PrepareMirroringLaunchListener,
    private val webAppSession: WebAppSession
) : ResponseListener<Any> {
    override fun onSuccess(response: Any?) {
        Log.d("ChromeCastRepository", "web app session connected")
        launchListener.repository.webAppSession = webAppSession
        val state = Community.WebAppState().apply {
            setLaunched(true)
            setHasError(false)
        }
        launchListener.repository.flutterApi?.notifyWebAppState(state) { }
    }

    override fun onError(error: ServiceCommandError?) {
        launchListener.onError(error)
    }
}
