package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;

/** A module base: subclasses override the lifecycle methods they need and call them through super. */
public class CISCustomSDK implements ICIScustomSDK {
    @Override
    public void onCreate(Application app) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
