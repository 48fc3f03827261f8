/*
 * Only logs Flutter's reply to a connection-error notification; it keeps no state, so one instance
 * serves every call.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal object NotifyConnectionFailedCallback : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("NotifyConnectionFailedCallback", "received reply notifyConnectionError (connect)")
    }
}
