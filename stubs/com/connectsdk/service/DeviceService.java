// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
// One service of a stand-in TV: it has every capability that the TV lists, logs each command on
// the TV and answers the listener; its media player's state and position follow play, pause,
// seek and close.
package com.connectsdk.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.*;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sessions.WebAppSession;
import standin.StandInTv;

/**
 * Here the base class implements every capability interface, so each service subclass has all of
 * these methods; in Connect SDK, DeviceService implements none of them and each service class
 * implements only the capabilities it supports.
 */
public class DeviceService implements KeyControl, Launcher, MediaControl, MediaPlayer, TextInputControl,
        WebAppLauncher, VolumeControl, PowerControl, TVControl {
    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE, MIXED }

    public StandInTv tv;
    public ConnectableDevice device;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private long position, startedAt;
    private final Set<PlayStateListener> playStateListeners = new CopyOnWriteArraySet<>();

    /** The service that toJSONObject() wrote, on the TV it names. */
    public static DeviceService getService(JSONObject json) {
        try {
            DeviceService service = (DeviceService) Class.forName("com.connectsdk.service." + json.getString("class"))
                    .getDeclaredConstructor().newInstance();
            service.tv = StandInTv.named(json.getString("tv"));
            return service;
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("class", getClass().getSimpleName()).put("tv", tv.name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public void sendPairingKey(String key) {
        tv.log("pairing key " + key);
        device.paired(key.equals(tv.pairingKey));
    }

    private <T> void answer(ResponseListener<T> listener, String command, T value) {
        tv.log(command);
        if (listener != null) listener.onSuccess(value);
    }

    // KeyControl
    public void up(ResponseListener<Object> listener) { answer(listener, "key up", null); }
    public void down(ResponseListener<Object> listener) { answer(listener, "key down", null); }
    public void left(ResponseListener<Object> listener) { answer(listener, "key left", null); }
    public void right(ResponseListener<Object> listener) { answer(listener, "key right", null); }
    public void ok(ResponseListener<Object> listener) { answer(listener, "key ok", null); }
    public void back(ResponseListener<Object> listener) { answer(listener, "key back", null); }
    public void home(ResponseListener<Object> listener) { answer(listener, "key home", null); }

    // TextInputControl
    public void sendText(String input) { tv.log("text " + input); }
    public void sendDelete() { tv.log("delete"); }

    // Launcher
    public void getAppList(AppListListener listener) {
        List<AppInfo> apps = new ArrayList<>();
        for (JSONObject app : tv.apps) apps.add(new AppInfo(app.optString("id"), app.optString("name")));
        answer(listener, "list apps", apps);
    }

    /** A launch the TV refuses, for an app it doesn't have, answers an error. */
    private <T> boolean refused(String kind, String id, ResponseListener<T> listener) {
        for (JSONObject app : tv.apps) if (app.optString("id").equals(id)) return false;
        tv.log("no " + kind + " " + id);
        listener.onError(new ServiceCommandError("no " + kind + " " + id));
        return true;
    }

    public void launchApp(String appId, AppLaunchListener listener) {
        if (!refused("app", appId, listener)) answer(listener, "launch app " + appId, new LaunchSession(this, appId));
    }

    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
        answer(listener, "launch YouTube " + contentId + " at " + startTime, new LaunchSession(this, "YouTube"));
    }

    public void launchNetflix(String contentId, AppLaunchListener listener) {
        answer(listener, "launch Netflix " + contentId, new LaunchSession(this, "Netflix"));
    }

    public void launchHulu(String contentId, AppLaunchListener listener) {
        answer(listener, "launch Hulu " + contentId, new LaunchSession(this, "Hulu"));
    }

    public void launchBrowser(String url, AppLaunchListener listener) {
        answer(listener, "launch browser " + url, new LaunchSession(this, "Browser"));
    }

    // WebAppLauncher: a web app is launched when the TV has an app of that id
    public void launchWebApp(String webAppId, WebAppSession.LaunchListener listener) {
        if (!refused("web app", webAppId, listener))
            answer(listener, "launch web app " + webAppId, new WebAppSession(tv, webAppId));
    }

    // MediaPlayer and MediaControl
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        if (!tv.connectable) {
            tv.log("refused media " + mediaInfo.getUrl());
            listener.onError(new ServiceCommandError("media refused"));
            return;
        }
        synchronized (this) {
            position = 0;
            startedAt = System.currentTimeMillis();
            state = PlayStateStatus.Playing;
        }
        answer(listener, "play media " + mediaInfo.getUrl() + " " + mediaInfo.getMimeType() + (shouldLoop ? " loop" : ""),
                new MediaLaunchObject(new LaunchSession(this, null), this));
        notifyState();
    }

    public void close(LaunchSession session, ResponseListener<Object> listener) {
        if (session.getAppId() == null) {
            synchronized (this) {
                position = 0;
                state = PlayStateStatus.Idle;
            }
            answer(listener, "close media", null);
            notifyState();
        } else {
            answer(listener, "close app " + session.getAppId(), null);
        }
    }

    private synchronized long position() {
        return state == PlayStateStatus.Playing
                ? Math.min(tv.mediaLength, position + System.currentTimeMillis() - startedAt) : position;
    }

    private void setState(PlayStateStatus playState, String command, ResponseListener<Object> listener) {
        synchronized (this) {
            position = position();
            startedAt = System.currentTimeMillis();
            if (state != PlayStateStatus.Idle) state = playState;
        }
        answer(listener, command, null);
        notifyState();
    }

    private void notifyState() {
        for (PlayStateListener listener : playStateListeners) listener.onSuccess(state);
    }

    public void play(ResponseListener<Object> listener) { setState(PlayStateStatus.Playing, "play", listener); }
    public void pause(ResponseListener<Object> listener) { setState(PlayStateStatus.Paused, "pause", listener); }
    public void rewind(ResponseListener<Object> listener) { answer(listener, "rewind", null); }
    public void fastForward(ResponseListener<Object> listener) { answer(listener, "fast forward", null); }

    public void seek(long to, ResponseListener<Object> listener) {
        synchronized (this) {
            position = Math.max(0, Math.min(tv.mediaLength, to));
            startedAt = System.currentTimeMillis();
        }
        answer(listener, "seek " + to, null);
    }

    public void getDuration(DurationListener listener) {
        listener.onSuccess(tv.mediaLength);
    }

    public void getPosition(PositionListener listener) {
        long now = position();
        boolean finished = false;
        synchronized (this) {
            if (state == PlayStateStatus.Playing && now >= tv.mediaLength) {
                position = now;
                state = PlayStateStatus.Finished;
                finished = true;
            }
        }
        listener.onSuccess(now);
        if (finished) notifyState();
    }

    /**
     * Returns nothing in this stub, unlike Connect SDK, where subscribePlayState returns a
     * ServiceSubscription through which the listener can be removed; here a listener, once added,
     * is never removed.
     */
    public void subscribePlayState(PlayStateListener listener) {
        playStateListeners.add(listener);
    }
}
