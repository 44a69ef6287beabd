/*
 * Supplies the Sigmob channel's device-data settings once InitSdk installs it through its String
 * constructor: it allows phone state and Android ID, forbids the app list, returns the given OAID
 * and no location, IMEI or Android ID value, and leaves location permission to the base class.
 */
package com.gallaria.tradplus;

import android.location.Location;

import com.sigmob.windad.WindCustomController;

public class SigmobAdController extends WindCustomController
{

    private String m_oaid;

    public SigmobAdController(String oaid) {
        m_oaid = oaid;
    }
    @Override
    public boolean isCanUseLocation() {
        return super.isCanUseLocation();
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public boolean isCanUsePhoneState() {
        return true;
    }

    @Override
    public boolean isCanUseAndroidId() {
        return true;
    }

    @Override
    public String getDevImei() {
        return null;
    }

    @Override
    public String getDevOaid() {
        return m_oaid;
    }

    @Override
    public String getAndroidId() {
        return null;
    }

    @Override
    public boolean isCanUseAppList() {
        return false;
    }

}
