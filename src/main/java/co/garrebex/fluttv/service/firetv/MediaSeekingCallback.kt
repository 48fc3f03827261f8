/*
 * Logs Flutter's reply to each notifyMediaSeeking that UpdatingTask sends; nothing else happens.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal object MediaSeekingCallback : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("MediaSeekingCallback", "received reply notifyMediaSeeking")
    }
}
