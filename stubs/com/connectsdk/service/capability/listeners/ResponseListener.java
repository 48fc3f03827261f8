// Stand-in for Connect SDK (the TV-control SDK, served by no registry here): only the members this project calls.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
