// Stand-in for the Samsung TV SDK: u stands for the video player of a Samsung TV.
package e.q.a;

import android.net.Uri;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInTv;

public class u {
    /** The player's event listener. */
    public interface a {
        void onStreamingStarted(int duration);
        void onStreamCompleted();
        void onCurrentPlayTime(int playTime);
        void onBufferingStart();
        void onBufferingProgress(int percent);
        void onBufferingComplete();
        void onControlStatus(int status, boolean isMute, n_2.l_2 repeat);
        void onRepeat(n_2.l_2 repeat);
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
        void onError(h_2 error);
    }

    private final StandInTv tv;
    private a listener;

    u(StandInTv tv) { this.tv = tv; }

    /** Plays content on the TV. */
    public void o(Uri content, o_2<Boolean> result) {
        if (!tv.connectable) {
            result.onError(new h_2(-1, "TV " + tv.name + " refused the connection"));
            return;
        }
        tv.log("play video " + content);
        result.onSuccess(true);
    }

    public void n(a listener) { this.listener = listener; }

    /** The TV's name. */
    public String h() { return tv.name; }
}
