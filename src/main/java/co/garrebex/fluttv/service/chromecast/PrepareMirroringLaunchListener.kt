/*
 * Handles the result of launching the mirroring web app. On failure it logs and sends Flutter a
 * WebAppState marked not launched and errored. On success it connects the session, and
 * PrepareMirroringOnSuccessListener takes over.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.WebAppSession

internal class PrepareMirroringLaunchListener(val repository: ChromeCastRepository) :
    WebAppSession.LaunchListener {
    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromeCastRepository", "Error connecting to web app | error = $error")

        val state = Community.WebAppState().apply {
            setLaunched(false)
            setHasError(true)
        }
        repository.flutterApi?.notifyWebAppState(state, PrepareMirroringOnErrorReply)
    }

    override fun onSuccess(webAppSession: WebAppSession?) {
        // A null session is ignored, so Flutter receives no state at all.
        webAppSession?.connect(PrepareMirroringOnSuccessListener(this, webAppSession))
    }
}
