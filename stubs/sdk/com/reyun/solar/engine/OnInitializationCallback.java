package com.reyun.solar.engine;

/** Stand-in for SolarEngine's init callback (not served): status 0 is success, anything else an error. */
public interface OnInitializationCallback {
    void onInitializationCompleted(int status);
}
