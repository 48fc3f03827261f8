package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community

/**
 * Shared stateless singleton; Flutter's acknowledgement of a failed web app state is only logged.
 */
internal object PrepareMirroringOnErrorReply : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("ChromeCastRepository", "received reply notifyWebAppState")
    }
}
