package co.garrebex.fluttv.service.samsung

import android.util.Log

import e.q.a.h_2
import e.q.a.n_2

import org.json.JSONArray
import org.json.JSONObject

/**
 * Audio callback set; it implements no interface. Every method is a no-op except onError.
 */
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

    fun onControlStatus(status: Int, isMute: Boolean?, isShuffle: Boolean?, repeat: n_2.l_2?) {

    }

    fun onRepeat(
        repeat: n_2.l_2?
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

    fun onError(error: h_2?) {
        // error may be null; the safe calls then log the text "null" for each part instead of
        // throwing.
        Log.d("AAASasmdskldjalksjdljae", error?.i().toString() + "//" + error?.h().toString())
    }
}
