/*
 * Checks, through the TapDB log tag that Robolectric captures, that the TapDB module logs its init
 * and resume lines when the app starts. Messages sent to the module's protocol then set the user,
 * record two charges and set user properties, and the test checks the lines those produce.
 * Stopping the activity must write the last line, and GetSDKId for category 3 must still answer
 * afterwards.
 */
package com.gallaria.tapdb;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.cisframework.CISMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CISTapDBTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.tapdb";

    /**
     * Gathers only the message text of every captured entry under the TapDB tag, in logging order,
     * so tests can match whole lines.
     */
    private static List<String> tapdbLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapDB")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void initResumeChargeUserPropertiesAndStop() {
        String main = CISMainActivity.class.getName();
        // The whole line is matched, so the version field must be empty in this configuration.
        assertTrue(tapdbLog().contains("init appId=jiangnan-tapdb-0001 channel=taptap version="));
        assertTrue(tapdbLog().contains("resume " + main));

        send(PROTOCOL, "StartSession", 1, "{\"userId\":\"player-9\"}");
        // The expected lines give the amount as the price times a hundred: 0.29 becomes 29 and 1.0
        // becomes 100. The second charge sends no data object, so its payment field comes out
        // empty.
        send(PROTOCOL, "LogTransection", 2, "{\"item\":\"gems_60\",\"transId\":\"t-17\",\"sku\":\"gems\",\"price\":0.29,"
                + "\"currencyCode\":\"CNY\",\"data\":{\"payment\":\"alipay\"}}");
        send(PROTOCOL, "LogTransection", 3, "{\"item\":\"gems_6\",\"transId\":\"t-18\",\"price\":1.0,\"currencyCode\":\"CNY\"}");
        send(PROTOCOL, "RegistSuperProperty", 4, "{\"data\":{\"name\":\"Lin\",\"level\":12,\"server\":\"s1\",\"host\":\"h1\"}}");
        launcher.pause().stop();

        List<String> log = tapdbLog();
        assertTrue(log.contains("setUser player-9"));
        assertTrue(log.contains("charge user=player-9 order=t-17 product=gems_60 amount=29 currency=CNY payment=alipay"));
        assertTrue(log.contains("charge user=player-9 order=t-18 product=gems_6 amount=100 currency=CNY payment="));
        assertTrue(log.contains("user player-9 name=Lin"));
        assertTrue(log.contains("user player-9 level=12"));
        assertTrue(log.contains("user player-9 server=s1"));
        assertTrue(log.contains("user player-9 host=h1"));
        // Checking the final entry proves that the stop line is written after every other TapDB
        // line.
        assertEquals("stop " + main, log.get(log.size() - 1));
        assertEquals("TapDBGASDKInfo", call(PROTOCOL, "GetSDKId", 5, "{\"category\":3}").getAsJsonObject("Properties").get("id").getAsString());
    }
}
