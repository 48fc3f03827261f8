/*
 * Logs Flutter's reply to notifyMediaPlayState, including whether the reported state was finished;
 * the state is held only for that log line.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community

internal class OnSuccessCallback(private val stateInfo: Community.StateInfo) : Community.Api.Reply<Void> {
    override fun reply(reply: Void?) {
        Log.i("OnSuccessCallback", "received reply notifyMediaPlayState isFinish = ${stateInfo.isFinish}")
    }
}
