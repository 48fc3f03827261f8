// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface MediaControl {
    String Duration = "MediaControl.Duration";
    String Position = "MediaControl.Position";

    enum PlayStateStatus { Unknown, Idle, Playing, Paused, Buffering, Finished }

    interface PlayStateListener extends ResponseListener<PlayStateStatus> { }
    interface DurationListener extends ResponseListener<Long> { }
    interface PositionListener extends ResponseListener<Long> { }

    void play(ResponseListener<Object> listener);
    void pause(ResponseListener<Object> listener);
    void rewind(ResponseListener<Object> listener);
    void fastForward(ResponseListener<Object> listener);
    void seek(long position, ResponseListener<Object> listener);
    void getDuration(DurationListener listener);
    void getPosition(PositionListener listener);
    void subscribePlayState(PlayStateListener listener);
}
