// Stand-in for the Samsung TV SDK's video player of a Samsung TV.
package com.samsung.multiscreen;

import android.net.Uri;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInTv;

public class VideoPlayer {
    /** The player's event listener. */
    public interface OnVideoPlayerListener {
        void onStreamingStarted(int duration);
        void onStreamCompleted();
        void onCurrentPlayTime(int playTime);
        void onBufferingStart();
        void onBufferingProgress(int percent);
        void onBufferingComplete();
        void onControlStatus(int status, boolean isMute, Player.RepeatMode repeat);
        void onRepeat(Player.RepeatMode repeat);
        void onVolumeChange(int volume);
        void onMute();
        void onUnMute();
        void onStop();
        void onPause();
        void onPlay();
        void onForward();
        void onRewind();
        void onPrevious();
        void onNext();
        void onPlayerInitialized();
        void onRemoveFromList(JSONObject video);
        void onAddToList(JSONObject video);
        void onClearList();
        void onGetList(JSONArray videoList);
        void onCurrentPlaying(JSONObject video, String state);
        void onPlayerChange(String state);
        void onApplicationResume();
        void onApplicationSuspend();
        void onError(Error error);
    }

    private final StandInTv tv;
    private OnVideoPlayerListener listener;

    VideoPlayer(StandInTv tv) { this.tv = tv; }

    /** Plays content on the TV. */
    public void playContent(Uri content, Result<Boolean> result) {
        if (!tv.connectable) {
            result.onError(new Error(-1, "TV " + tv.name + " refused the connection"));
            return;
        }
        tv.log("play video " + content);
        result.onSuccess(true);
    }

    /**
     * The listener is only stored and never called, so no player events arrive, unlike the Samsung
     * SDK, which forwards the TV's player events to it.
     */
    public void addOnMessageListener(OnVideoPlayerListener listener) { this.listener = listener; }

    /** The TV's name. */
    public String getTvName() { return tv.name; }
}
