/*
 * Casts one media item through the repository's deviceMediaPlayer and emits a single true once the
 * device reports the launch. Success resets the duration to unknown and stores the launch session
 * and the media control that UpdatingTask polls for position. Failure sends Flutter an error whose
 * category is chosen from the MIME type, then ends the stream with PlayMediaException. If no media
 * player is set, nothing is emitted and the stream never ends.
 */
package co.garrebex.fluttv.service.firetv

import android.util.Log
import co.garrebex.fluttv.error.PlayMediaException
import co.garrebex.fluttv.plugins.Community
import co.garrebex.fluttv.service.getServiceClass
import co.garrebex.fluttv.service.toDTODevice
import com.connectsdk.core.MediaInfo
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.command.ServiceCommandError
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/** Plays the media on the connected device; media in a playlist does not close what plays. */
internal class PlayMediaSubscribe(
    private val repository: FireTVRepository, private val inPlaylist: Boolean?, private val url: String,
    private val mimeType: String, private val title: String, private val description: String,
    private val icon: String, private val loop: Boolean
) : ObservableOnSubscribe<Boolean> {
    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
        // A null inPlaylist counts as not in a playlist, so whatever is playing is closed first.
        if (inPlaylist != true) repository.performCloseMedia()
        val media = MediaInfo.Builder(url, mimeType).setTitle(title).setDescription(description).setIcon(icon).build()
        repository.deviceMediaPlayer?.playMedia(media, loop, object : MediaPlayer.LaunchListener {
            override fun onSuccess(launched: MediaPlayer.MediaLaunchObject?) {
                // -1 marks the duration as unknown; UpdatingTask forwards whatever value is stored
                // here along with each position.
                repository.totalMilliSeconds = -1
                repository.launchSession = launched?.launchSession
                repository.deviceMediaControl = launched?.mediaControl
                emitter.onNext(true)
                emitter.onComplete()
            }

            override fun onError(error: ServiceCommandError?) {
                Log.e("PlayMediaSubscribe", "playMedia error: ${error?.message}")
                repository.flutterApi?.notifyConnectionError(Community.ConnectionError().apply {
                    // For example, video/mp4 gives cast_video_fail and audio/mpeg gives
                    // cast_audio_fail, while any other type, such as image/png, counts as a photo.
                    category = when {
                        mimeType.startsWith("video") -> "cast_video_fail"
                        mimeType.startsWith("audio") -> "cast_audio_fail"
                        else -> "cast_photo_fail"
                    }
                    error?.message?.let { cause = it }
                    // Device and service type are filled only while a device is connected;
                    // otherwise the error carries just the category and cause.
                    repository.connectedDevice?.let {
                        device = it.toDTODevice().toCommunityDevice()
                        serviceType = getServiceClass(it)
                    }
                }) { }
                emitter.onError(PlayMediaException())
            }
        })
    }
}
