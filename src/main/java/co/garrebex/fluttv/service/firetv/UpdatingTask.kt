/*
 * A TimerTask that asks the repository's current media control for the playback position and sends
 * Flutter that position with totalMilliSeconds, which is -1 while unknown. With no media control a
 * run does nothing, and a failed position query is only logged.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError
import java.util.TimerTask

/** One poll while media plays: its position, with the duration known so far, goes to Dart. */
internal class UpdatingTask(private val repository: FireTVRepository) : TimerTask() {
    override fun run() {
        // Read afresh on every run, so the control of newly launched media is used from the next
        // poll.
        repository.deviceMediaControl?.getPosition(object : MediaControl.PositionListener {
            override fun onSuccess(position: Long?) {
                repository.flutterApi?.notifyMediaSeeking(Community.SeekingInfo().apply {
                    totalMilliSeconds = repository.totalMilliSeconds
                    this.position = position
                }, MediaSeekingCallback)
            }

            override fun onError(error: ServiceCommandError?) {
                Log.e("UpdatingTask", "getPosition error: ${error?.message}")
            }
        })
    }
}
