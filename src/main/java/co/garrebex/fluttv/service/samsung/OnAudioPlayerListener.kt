/*
 * Receives audio player events with nullable arguments and reacts only to errors, which it writes
 * to the debug log; every other callback body is empty. The class declares no supertype, so only
 * code that holds it directly can call it. None of these methods passes anything to the
 * OnMediaPlayerListener it is built with.
 */
package co.garrebex.fluttv.service.samsung

import android.util.Log

import com.samsung.multiscreen.Error
import com.samsung.multiscreen.Player

import org.json.JSONArray
import org.json.JSONObject

class OnAudioPlayerListener(private val mediaPlayerListener: OnMediaPlayerListener) {
    fun onStreamingStarted(duration: Int) {

    }

    fun onStreamCompleted() {

    }

    fun onCurrentPlayTime(playTime: Int) {

    }

    fun onBufferingStart() {

    }

    fun onBufferingProgress(percent: Int) {

    }

    fun onBufferingComplete() {

    }

    fun onControlStatus(status: Int, isMute: Boolean?, isShuffle: Boolean?, repeat: Player.RepeatMode?) {

    }

    fun onRepeat(
        repeat: Player.RepeatMode?
    ) {

    }

    fun onShuffle(
        shuffle: Boolean?
    ) {

    }

    fun onVolumeChange(volume: Int) {

    }

    fun onMute(
    ) {

    }

    fun onUnMute(
    ) {

    }

    fun onStop(
    ) {

    }

    fun onPause(
    ) {

    }

    fun onPlay(
    ) {

    }

    fun onPrevious(
    ) {

    }

    fun onNext(
    ) {

    }

    fun onPlayerInitialized(
    ) {

    }

    fun onRemoveFromList(music: JSONObject?) {

    }

    fun onAddToList(music: JSONObject?) {

    }

    fun onClearList() {

    }

    fun onGetList(musicList: JSONArray?) {

    }

    fun onCurrentPlaying(info: JSONObject?, state: String?) {

    }

    fun onPlayerChange(state: String?) {

    }

    fun onApplicationResume() {

    }

    fun onApplicationSuspend() {

    }

    fun onError(error: Error?) {
        // With a null error, each safe call yields null and toString turns that into the text
        // null, so the line reads null//null instead of throwing.
        Log.d("AAASasmdskldjalksjdljae", error?.code.toString() + "//" + error?.message.toString())
    }
}
