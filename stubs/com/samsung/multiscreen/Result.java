// Stand-in for the Samsung TV SDK's result callback.
package com.samsung.multiscreen;

public interface Result<T> {
    void onSuccess(T result);
    void onError(Error error);
}
