package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

internal class StartUpdatingPositionListener(val timerTask: StartUpdatingTimerTask) :
    MediaControl.PositionListener {

    override fun onSuccess(position: Long?) {
        Log.d(
            "ChromeCastRepository",
            "PositionListener onSuccess: position: $position/${timerTask.repository.totalMilliSeconds}"
        )
        // The total is whatever totalMilliSeconds holds when the position arrives, so an
        // earlier value is sent until a duration is fetched. A null position is passed through
        // unchanged.
        Community.SeekingInfo().apply {
            setTotalMilliSeconds(timerTask.repository.totalMilliSeconds)
            setPosition(position)
        }.let { seeking ->
            timerTask.repository.flutterApi?.notifyMediaSeeking(
                seeking, StartUpdatingNotifyMediaSeekingReply
            )
        }
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromeCastRepository", "PositionListener err: $error")
    }
}
