// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;
import standin.StandInTv;

/** A web app running on a TV, that takes messages once connected. */
public class WebAppSession {
    public interface LaunchListener extends ResponseListener<WebAppSession> { }

    private final StandInTv tv;
    private final String webAppId;

    public WebAppSession(StandInTv tv, String webAppId) {
        this.tv = tv;
        this.webAppId = webAppId;
    }

    public void connect(ResponseListener<Object> listener) {
        tv.log("connect web app " + webAppId);
        listener.onSuccess(null);
    }

    public void sendMessage(String message, ResponseListener<Object> listener) {
        tv.log("web app message " + message);
        listener.onSuccess(null);
    }

    public void close(ResponseListener<Object> listener) {
        tv.log("close web app " + webAppId);
        if (listener != null) listener.onSuccess(null);
    }
}
