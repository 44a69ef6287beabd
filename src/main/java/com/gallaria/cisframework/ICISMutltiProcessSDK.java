package com.gallaria.cisframework;

import android.app.Application;

/** A module that is set up in every process of the app, before onCreate in the main one. */
public interface ICISMutltiProcessSDK {
    void onCreateInAllProcesses(Application app, boolean isMainProcess);
}
