/*
 * Reply callback for the end-of-media seeking reset that only logs the acknowledgement.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal object SetUpServicesNotifyMediaSeekingReply : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("ChromeCastRepository", "received reply notifyMediaSeeking")
    }
}
