/*
 * Checks that the tracking module writes nothing to the SolarEngine log until the privacy flag is
 * stored. Once it is set, an activity start logs preInit, and initialize follows after a delay.
 * After that, messages for registration, login, purchases and ad clicks each produce one formatted
 * track line, in order. A nested application class sets the flag before startup, to cover the app
 * being launched with privacy already accepted.
 */
package com.gallaria.trackingio;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.cisframework.CISApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISTrackingIOTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.trackingio";

    /** The app as started after the player accepted the privacy agreement in an earlier run. */
    public static class PrivacyAcceptedApp extends CISApplication {
        @Override
        public void onCreate() {
            // The flag is written synchronously, before super.onCreate, so the application's own
            // startup already finds privacy accepted.
            getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("CIS_PRIVACY_STATUS", true).commit();
            super.onCreate();
        }
    }

    /**
     * Collects only the text of every entry logged under the SolarEngine tag, in order, so lines
     * can be checked by position.
     */
    private static List<String> solarLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SolarEngine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void initializedOnceThePrivacyAgreementIsAcceptedThenEventsAreTracked() {
        send(PROTOCOL, "LogTransection", 1, "{\"item\":\"gems_6\",\"transId\":\"t-16\",\"price\":1.0,\"currencyCode\":\"\",\"data\":{}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Even with two seconds of main-looper time, a transaction sent before acceptance must log
        // nothing.
        assertTrue(solarLog().isEmpty());
        // Accepted later in the same run: the next activity pre-initializes, then initializes.
        CISApplication.getSharedPreference().edit().putBoolean("CIS_PRIVACY_STATUS", true).commit();
        Robolectric.buildActivity(Activity.class).setup();
        // preInit is logged as soon as the activity is set up. initialize appears only after the
        // looper has run two more seconds.
        assertEquals("preInit appKey=jiangnan-solar-0001", solarLog().get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(solarLog().get(1).startsWith("initialize appKey=jiangnan-solar-0001"));

        send(PROTOCOL, "RegisterAccount", 1, "{\"userId\":\"player-9\"}");
        send(PROTOCOL, "StartSession", 2, "{\"userId\":\"player-9\"}");
        send(PROTOCOL, "LogTransection", 3, "{\"item\":\"gems_60\",\"transId\":\"t-17\",\"sku\":\"gems\",\"price\":6.0,\"currencyCode\":\"\",\"data\":{}}");
        send(PROTOCOL, "LogTransection", 4, "{\"item\":\"gems_6\",\"transId\":\"t-18\",\"price\":1.0,\"currencyCode\":\"USD\",\"data\":{\"paymentType\":\"alipay\"}}");
        send(PROTOCOL, "LogSpecialEvent", 5, "{\"eventType\":1,\"data\":{\"adPlatform\":\"tradplus\",\"adID\":\"ad-3\"}}");

        List<String> log = solarLog();
        // Register and login track lines show account=null, while the ad click after login carries
        // player-9. The login track is followed by a separate login line.
        assertEquals("track register type= status=success custom={\"userId\":\"player-9\"} account=null", log.get(2));
        assertEquals("track login type= status=success custom={\"userId\":\"player-9\"} account=null", log.get(3));
        assertEquals("login player-9", log.get(4));
        // An empty currency code is logged as CNY, and a missing paymentType as CISUnknown; USD
        // and alipay pass through unchanged.
        assertTrue(log.get(5).startsWith("track purchase order=t-17 amount=6.0 currency=CNY payType=CISUnknown"));
        assertTrue(log.get(6).startsWith("track purchase order=t-18 amount=1.0 currency=USD payType=alipay"));
        // Event type 1 with an ad platform and ad id is logged as an adClick with an empty
        // mediation field.
        assertEquals("track adClick platform=tradplus mediation= type=1 ad=ad-3 custom=null account=player-9", log.get(7));
        assertEquals("TrackingIOGASDKInfo", call(PROTOCOL, "GetSDKId", 6, "{\"category\":3}").getAsJsonObject("Properties").get("id").getAsString());
    }

    @Test
    @Config(application = PrivacyAcceptedApp.class)
    public void privacyAcceptedPreInitsAtStart() {
        assertEquals("preInit appKey=jiangnan-solar-0001", solarLog().get(0));
        assertTrue(solarLog().get(1).startsWith("initialize appKey=jiangnan-solar-0001"));
    }
}
