package com.sigmob.windad;

import android.location.Location;

/**
 * Stand-in for Sigmob (an ad network, not served): what the app lets the network read of the device.
 * By default everything may be used and nothing is supplied.
 */
public abstract class WindCustomController {
    public boolean isCanUseLocation() {
        return true;
    }

    public Location getLocation() {
        return null;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public String getDevImei() {
        return null;
    }

    public String getDevOaid() {
        return null;
    }

    public String getAndroidId() {
        return null;
    }

    public boolean isCanUseAppList() {
        return true;
    }
}
