// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

/** What a TV launched: an app, or media when appId is null. */
public class LaunchSession {
    private final DeviceService service;
    private final String appId;

    public LaunchSession(DeviceService service, String appId) {
        this.service = service;
        this.appId = appId;
    }

    public String getAppId() { return appId; }

    public void close(ResponseListener<Object> listener) {
        service.close(this, listener);
    }
}
