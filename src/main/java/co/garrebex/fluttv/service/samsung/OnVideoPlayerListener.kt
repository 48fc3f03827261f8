/*
 * Implements the SDK's video player listener and passes three of its events on to the shared
 * OnMediaPlayerListener, so that playback progress reaches the rest of the app. Each forwarding
 * method calls the wrapped listener synchronously, on whatever thread the SDK delivers the event,
 * and keeps no state of its own. Errors are logged under the same tag the audio listener uses.
 */
package co.garrebex.fluttv.service.samsung

import android.util.Log

import com.samsung.multiscreen.Error
import com.samsung.multiscreen.Player
import com.samsung.multiscreen.VideoPlayer

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only play time, buffering start and pause reach mediaPlayerListener; all other
 * VideoPlayer.OnVideoPlayerListener events stop here.
 */
class OnVideoPlayerListener(private val mediaPlayerListener: OnMediaPlayerListener): VideoPlayer.OnVideoPlayerListener {
    override fun onStreamingStarted(duration: Int) {

    }

    override fun onStreamCompleted() {

    }

    override fun onCurrentPlayTime(playTime: Int) {
        // Play time is handed on unchanged, in the units the SDK reports it.
        mediaPlayerListener.onCurrentPlayTime(playTime)
    }

    override fun onBufferingStart() {
        // Buffering start is reported to the wrapped listener as onStart, so its start signal
        // fires whenever the player begins buffering, not when play is pressed; onPlay stays
        // empty.
        mediaPlayerListener.onStart()
    }

    override fun onBufferingProgress(percent: Int) {

    }

    override fun onBufferingComplete() {

    }

    override fun onControlStatus(status: Int, isMute: Boolean, repeat: Player.RepeatMode) {

    }

    override fun onRepeat(
        repeat: Player.RepeatMode
    ) {

    }

    override fun onVolumeChange(volume: Int) {

    }

    override fun onMute(
    ) {

    }

    override fun onUnMute(
    ) {

    }

    override fun onStop(
    ) {

    }

    override fun onPause(
    ) {
        mediaPlayerListener.onPause()
    }

    override fun onPlay(
    ) {

    }

    override fun onForward(
    ) {

    }

    override fun onRewind(
    ) {

    }

    override fun onPrevious(
    ) {

    }

    override fun onNext(
    ) {

    }

    override fun onPlayerInitialized(
    ) {

    }

    override fun onRemoveFromList(video: JSONObject) {

    }

    override fun onAddToList(video: JSONObject) {

    }

    override fun onClearList() {

    }

    override fun onGetList(videoList: JSONArray) {

    }

    override fun onCurrentPlaying(video: JSONObject, state: String) {

    }

    override fun onPlayerChange(state: String) {

    }

    override fun onApplicationResume() {

    }

    override fun onApplicationSuspend() {

    }

    override fun onError(error: Error) {
        // The Video/ prefix tells these lines apart from the audio listener's lines, which share
        // the same tag.
        Log.d("AAASasmdskldjalksjdljae", "Video/" + error.code.toString() + "//" + error.message.toString())
    }
}
