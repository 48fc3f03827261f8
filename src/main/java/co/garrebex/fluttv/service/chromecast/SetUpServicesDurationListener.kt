/*
 * Receives the media duration that is requested when playback starts. It stores the value in the
 * repository's totalMilliSeconds, which later position updates send as the total.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

internal class SetUpServicesDurationListener(private val playStateListener: SetUpServicesPlayStateListener) :
    MediaControl.DurationListener {
    override fun onSuccess(duration: Long?) {
        Log.d("ChromecastRepository", "playMedia DurationListener success: $duration")
        // A null duration leaves the previously stored total in place.
        duration?.let {
            playStateListener.repository.totalMilliSeconds = duration
        }
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromecastRepository", "playMedia DurationListener error: ${error?.message}")
    }
}
