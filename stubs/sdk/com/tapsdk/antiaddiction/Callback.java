package com.tapsdk.antiaddiction;

/** Stand-in for TapTap's anti-addiction SDK (not served): the answer of a pay check or a pay report. */
public interface Callback<T> {
    void onSuccess(T result);

    void onError(Throwable error);
}
