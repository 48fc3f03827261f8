/*
 * Stateless singleton: Flutter's acknowledgement of a play-related connection error is only
 * logged, with no retry.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal object PlayErrorCallback : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("PlayErrorCallback", "received reply notifyConnectionError (play)")
    }
}
