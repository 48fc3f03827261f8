/*
 * Reacts to each play-state change from the receiver. It records the state on the repository,
 * tells Flutter whether media is playing or finished, and then starts or stops position polling.
 * Playing starts updating and may fetch the duration. Finished stops updating and sends a reset
 * seeking info, and any other state just stops updating.
 */
package co.garrebex.fluttv.service.chromecast

import android.util.Log
import co.garrebex.fluttv.plugins.Community
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.command.ServiceCommandError

internal class SetUpServicesPlayStateListener(val repository: ChromeCastRepository) :
    MediaControl.PlayStateListener {

    override fun onSuccess(playState: MediaControl.PlayStateStatus?) {
        Log.d("ChromeCastRepository", "playMedia PlayStateListener success: $playState")
        // A null state is dropped entirely, with no stored state, no notification and no change to
        // updating.
        playState?.let {
            repository.mPlayState = playState
            repository.flutterApi?.notifyMediaPlayState(
                Community.StateInfo().apply {
                    // Buffering also counts as playing. Paused, for example, yields isPlaying
                    // false and isFinish false.
                    setIsPlaying(
                        playState == MediaControl.PlayStateStatus.Playing
                                || playState == MediaControl.PlayStateStatus.Buffering
                    )
                    setIsFinish(playState == MediaControl.PlayStateStatus.Finished)
                },

                SetUpServicesNotifyMediaPlayStateReply
            )
            when (playState) {
                MediaControl.PlayStateStatus.Playing -> {
                    repository.startUpdating()
                    repository.deviceMediaControl?.let { mediaControl ->
                        repository.connectedDevice?.let { connectedDevice ->
                            if (connectedDevice.hasCapability("MediaControl.Duration")) {
                                mediaControl.getDuration(
                                    SetUpServicesDurationListener(this)
                                )
                            }
                        }
                    }
                }

                MediaControl.PlayStateStatus.Finished -> {
                    repository.stopUpdating()
                    // Reset position
                    Community.SeekingInfo().apply {
                        // Only the message is reset here, and the repository's own
                        // totalMilliSeconds keeps its last value.
                        setTotalMilliSeconds(-1L)
                        setPosition(-1L)
                    }.let {
                        repository.flutterApi?.notifyMediaSeeking(
                            it, SetUpServicesNotifyMediaSeekingReply
                        )
                    }
                }

                else -> repository.stopUpdating()
            }
        }
    }

    override fun onError(error: ServiceCommandError?) {
        Log.e("ChromeCastRepository", "playMedia PlayStateListener error: ${error?.message}")
    }
}
