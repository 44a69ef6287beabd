package com.taptap.sdk;

/** Stand-in for TapTap's login SDK (not served): the outcome of a login of the old API. */
public interface TapTapLoginCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(Throwable error);
}
