/*
 * Drives the location module through the dispatcher against Robolectric's location, telephony and
 * permission shadows, plus a geocoder shadow defined here. A request needs the coarse-location
 * permission and an earlier Location_InitLocation. It then takes the fix with the smallest
 * accuracy radius among enabled providers and reverse-geocodes it. It reports Failed when no fix
 * or no address is found. The telephony country code is checked to come from the SIM's country.
 */
package com.gallaria.location;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.gallaria.cisframework.AppHarness;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the geocoder shadow for every test in the class, so lookups are answered from the
 * static lists below.
 */
@Config(shadows = CISLocationTest.ShadowAddressGeocoder.class)
public class CISLocationTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.location";

    /** The device's geocoder service: answers the addresses it holds for the coordinates it was asked about. */
    @Implements(Geocoder.class)
    public static class ShadowAddressGeocoder {
        /**
         * Addresses that every lookup answers with, whatever the coordinates. Both lists are
         * static and persist across tests, so tests clear them before use.
         */
        static final List<Address> addresses = new ArrayList<>();
        /**
         * Coordinates of each lookup in call order, so a test can tell which fix was geocoded.
         */
        static final List<double[]> asked = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked.add(new double[] {latitude, longitude});
            // Returns a copy of at most maxResults entries, so callers cannot alter the shared
            // list. An empty list gives an empty answer.
            return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Altitude is fixed; the tests vary only provider, position and accuracy.
        location.setAltitude(812.0);
        location.setAccuracy(accuracy);
        return location;
    }

    private JsonObject requestLocation() {
        send(PROTOCOL, "Location_RequestLocation", 3, "{}");
        // The answer arrives as a separate Location_RequestLocationRet message, so it is read from
        // what the module sent.
        return lastSent("Location_RequestLocationRet");
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void requestAnswersTheAddressOfTheMostAccurateFix() {
        grantLocation();
        assertEquals(true, call(PROTOCOL, "Location_InitLocation", 1, "{}").getAsJsonObject("Properties").get("success").getAsBoolean());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GPS reports a 150 m accuracy radius and network 20 m. The smaller radius wins, so the
        // network fix at 31.3, 120.6 is expected.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.0, 120.0, 150f));
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.3, 120.6, 20f));
        Address address = new Address(Locale.CHINA);
        address.setCountryCode("CN");
        address.setLocality("Suzhou");
        address.setSubLocality("Gusu");
        ShadowAddressGeocoder.addresses.clear();
        ShadowAddressGeocoder.addresses.add(address);
        ShadowAddressGeocoder.asked.clear();

        JsonObject ret = requestLocation();

        assertEquals("Success", ret.get("status").getAsString());
        assertEquals("CN", ret.get("countryCode").getAsString());
        assertEquals("Suzhou", ret.get("city").getAsString());
        assertEquals("Gusu", ret.get("district").getAsString());
        // Longitude and latitude come from the chosen fix, since the address has none set.
        assertEquals(120.6, ret.get("longitude").getAsDouble(), 1e-9);
        assertEquals(31.3, ret.get("latitude").getAsDouble(), 1e-9);
        // The geocoder was asked about latitude 31.3, which confirms that the network fix was the
        // one geocoded.
        assertEquals(31.3, ShadowAddressGeocoder.asked.get(0)[0], 1e-9);
    }

    @Test
    public void requestFailsWithoutPermissionBeforeInitWithoutAFixOrAnAddress() {
        // With neither the permission nor init, PermissionRequired is reported before anything
        // else.
        assertEquals("PermissionRequired", requestLocation().get("status").getAsString());

        grantLocation();
        // The permission alone, without Location_InitLocation, still gives Failed.
        assertEquals("Failed", requestLocation().get("status").getAsString());

        call(PROTOCOL, "Location_InitLocation", 1, "{}");
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // An enabled provider with no last known location gives no fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals("Failed", requestLocation().get("status").getAsString());

        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.0, 120.0, 10f));
        // Clearing matters because the static list may still hold an address from another test;
        // with a fix but no address the request fails.
        ShadowAddressGeocoder.addresses.clear();
        assertEquals("Failed", requestLocation().get("status").getAsString());
    }

    @Test
    public void telephonyCountryCodeIsTheSimCountry() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("cn");

        JsonObject ret = call(PROTOCOL, "Location_GetTelephonyCountryCode", 4, "{}").getAsJsonObject("Properties");

        assertEquals("Success", ret.get("status").getAsString());
        assertEquals("cn", ret.get("countryCode").getAsString());
        // No SIM: no country, and no success.
        shadowOf(telephony).setSimCountryIso("");
        assertEquals("Failed", call(PROTOCOL, "Location_GetTelephonyCountryCode", 5, "{}").getAsJsonObject("Properties").get("status").getAsString());
    }
}
