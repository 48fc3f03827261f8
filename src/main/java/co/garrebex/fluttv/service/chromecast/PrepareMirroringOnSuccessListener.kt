package co.garrebex.fluttv.service.chromecast

import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.sessions.WebAppSession

// SKELETON: to be written
internal class PrepareMirroringOnSuccessListener(
    private val launchListener: PrepareMirroringLaunchListener,
    private val webAppSession: WebAppSession
) : ResponseListener<Any> {
    override fun onSuccess(response: Any?) { }
    override fun onError(error: ServiceCommandError?) { }
}
