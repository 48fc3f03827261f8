/*
 * Reply callback for periodic position notifyMediaSeeking calls that only logs the
 * acknowledgement.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal object StartUpdatingNotifyMediaSeekingReply : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("ChromeCastRepository", "received reply notifyMediaSeeking")
    }
}
