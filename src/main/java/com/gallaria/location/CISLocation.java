/*
 * Supplies device location data through the framework's supply protocol. onCreate stores the
 * Application and registers this instance. Receive_Location_InitLocation must run before any
 * request, because it obtains the LocationManager; without it, requests report Failed. A request
 * checks coarse-location permission, picks the most accurate last-known fix across enabled
 * providers, reverse-geocodes it, and sends the country code, city, district and coordinates in
 * one result message. The SIM country code is instead returned directly as the call's result.
 */
package com.gallaria.location;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CISLocation implements ICIScustomSDK, SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyLocationProtocol {
    public static String PROTOCOL = "com.gallaria.location";
    private static final void Log(String msg) {
        CISApplication.LogD("CISLocation", msg);
    }

    private Application m_app;
    private LocationManager m_locationManager;
    private LocationListener m_locationListener;
    /**
     * Reused across requests: it is cleared and refilled with the enabled providers on each
     * location request.
     */
    private List<String> m_providers;

    @Override
    public void onCreate(Application app) {
        m_app = app;
        Log("register");
        // Hands this instance to the supply protocol under the location protocol name, so it can
        // receive the supply and location calls it implements.
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_Location_InitLocation(){
        Log("sdk init location");

        // Until this runs, m_locationManager stays null and location requests report Failed. The
        // provider list is created here too.
        m_locationManager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
        m_providers = new ArrayList<>();

        return SupplyProtocol.Ret_Location_InitLocationRet(true);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory) {
        // Answers only for the Supply category; any other category gets null.
        if(protocolCategory == Defines.ProtocolCategory.Supply){
            return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.LocationSupplementarySDKInfo.name());
        }
        return null;
    }

    @Override
    public void Receive_SDKInit(HashMap settings, Defines.ProtocolCategory protocolCategory) {
        if(protocolCategory == Defines.ProtocolCategory.Supply){
            Log("sdk init");

            // The settings map is not read. Success is reported at once, with a null third
            // argument.
            SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.LocationSupplementarySDKInfo.name(), true,null);
        }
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


    @Override
    public void Receive_Location_RequestLocation() {
        // Permission is only checked here and never requested. Without coarse location, the result
        // is PermissionRequired with empty strings and zero coordinates.
        if (ContextCompat.checkSelfPermission(m_app, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            Log("ACCESS_COARSE_LOCATION permission required");
            SupplyProtocol.Send_Location_RequestLocationRet(SupplyProtocol.LocationQueryStatus.PermissionRequired,
                    "", "", "", 0.0, 0.0);

            return;
        }

        Log("start request permission");
        if(m_locationManager == null) {
            Log("m_locationManager == null");
            SupplyProtocol.Send_Location_RequestLocationRet(SupplyProtocol.LocationQueryStatus.Failed,
                    "", "", "", 0.0, 0.0);

            return;
        }

        // The list is rebuilt on each request, so providers enabled or disabled since the last
        // call are taken into account; getProviders(true) returns only enabled ones.
        m_providers.clear();
        m_providers.addAll(m_locationManager.getProviders(true));

        Location best = null;
        for (String provider : m_providers) {
            // Only cached fixes are read, and no fresh update is requested. If no provider has a
            // last-known fix, best stays null and the result is Failed.
            Location currentLocation = m_locationManager.getLastKnownLocation(provider);

            if (currentLocation == null) {
                continue;
            }

            // The first non-null fix becomes best. After that, a smaller accuracy radius wins: a
            // 20 m fix replaces a 50 m one, and on a tie the earlier provider's fix is kept.
            if (best == null) {
                best = currentLocation;
                continue;
            }

            // Keep the most accurate location.
            if (currentLocation.getAccuracy() < best.getAccuracy()) {
                best = currentLocation;
            }
        }

        if(best != null)
        {
            HashMap<String, String> locationInfo = ParseLocationInfo(best);
            // A geocoding failure or a missing address gives Failed, even though coordinates are
            // available.
            if(locationInfo == null){
                SupplyProtocol.Send_Location_RequestLocationRet(SupplyProtocol.LocationQueryStatus.Failed,
                        "", "", "", 0.0, 0.0);
                return;
            }

            // Any of these values can be null if the address lacks that field; they are passed on
            // as they are.
            String country_code = locationInfo.get("CountryCode");
            String city = locationInfo.get("Locality");
            String district = locationInfo.get("SubLocality");

            // This call takes longitude before latitude.
            SupplyProtocol.Send_Location_RequestLocationRet(SupplyProtocol.LocationQueryStatus.Success,
                    country_code, city, district, best.getLongitude(), best.getLatitude());


        }
        else
        {
            Log("Can not get best location");

            SupplyProtocol.Send_Location_RequestLocationRet(SupplyProtocol.LocationQueryStatus.Failed,
                    "", "","", 0.0, 0.0);
        }
    }

    private HashMap<String, String> ParseLocationInfo(Location location) {
        // Place names follow the device's default locale. getFromLocation takes latitude first and
        // asks for at most one address.
        Geocoder geocoder = new Geocoder(m_app, Locale.getDefault());
        HashMap<String, String> result = new HashMap<>();

        try {
            List<Address> addressList = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            // A null or empty list returns null, which the caller reports as Failed.
            if(addressList == null || addressList.size() == 0)
                return null;

            Address address = addressList.get(0);

            result.put("CountryName", address.getCountryName());
            result.put("CountryCode", address.getCountryCode());
            result.put("Locality", address.getLocality());
            result.put("SubLocality", address.getSubLocality());

            // An index of -1 means the address has no lines, so AddressLine is set to empty
            // instead of calling getAddressLine(0).
            if (address.getMaxAddressLineIndex() == -1) {
                result.put("AddressLine", "");
            } else {
                result.put("AddressLine", address.getAddressLine(0));
            }
        } catch (Exception e) {
            // Any exception, such as an IOException from the geocoding service, is logged and
            // mapped to null.
            Log("parse location info failed: "+e.getMessage());
            return null;
        }

        return result;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_Location_GetTelephonyCountryCode() {
        Log("GetTelephonyCountryCode");

        // Reads the country ISO code of the SIM, not of the current network.
        TelephonyManager telManager =  (TelephonyManager) m_app.getSystemService(Context.TELEPHONY_SERVICE);
        // If the SIM country is unavailable the result is an empty string, which is reported as
        // Failed.
        String country = telManager.getSimCountryIso();

        // The raw country value is returned alongside the status, even when the status is Failed.
        return SupplyProtocol.Ret_Location_GetTelephonyCountryCodeRet(country != null && !country.isEmpty() ? SupplyProtocol.LocationQueryStatus.Success : SupplyProtocol.LocationQueryStatus.Failed, country);
    }
}
