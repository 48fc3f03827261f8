/*
 * Reply callback for notifyMediaPlayState that only logs Flutter's acknowledgement.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal object SetUpServicesNotifyMediaPlayStateReply : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("ChromeCastRepository", "received reply notifyMediaPlayState")
    }

}
