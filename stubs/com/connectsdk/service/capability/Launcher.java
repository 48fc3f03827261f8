// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.service.capability;

import java.util.List;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

public interface Launcher {
    interface AppListListener extends ResponseListener<List<AppInfo>> { }
    interface AppLaunchListener extends ResponseListener<LaunchSession> { }

    void getAppList(AppListListener listener);
    void launchApp(String appId, AppLaunchListener listener);
    void launchYouTube(String contentId, float startTime, AppLaunchListener listener);
    void launchNetflix(String contentId, AppLaunchListener listener);
    void launchHulu(String contentId, AppLaunchListener listener);
    void launchBrowser(String url, AppLaunchListener listener);
}
