/*
 * Stateless singleton: Flutter's acknowledgement of a pause-related connection error is only
 * logged.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal object PausePlayErrorCallback : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("PausePlayErrorCallback", "received reply notifyConnectionError (pause)")
    }
}
