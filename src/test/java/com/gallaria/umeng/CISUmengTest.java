/*
 * Drives the analytics bridge through the harness: messages go in with send or call, and the app's
 * replies collect in the harness's sent list, which actionStatus scans. The first test checks the
 * logging at start-up. It then checks that SDKInit reports the LogEvent action as not yet done
 * until an event arrives, and that exceptions are reported. The second test checks the payment
 * line logged for a transaction, the delayed page end after a session starts, and that device info
 * comes back as JSON text.
 */
package com.gallaria.umeng;

import com.gallaria.cisframework.AppHarness;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CISUmengTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.umeng";

    /**
     * Looks only at entries logged under this exact tag, and matches any message that contains the
     * text anywhere.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every reply and keeps the last UnitTestActionStatus for this action, so a later report
     * overrides an earlier one; -1 means no report was sent.
     */
    private int actionStatus(String action) {
        JsonObject last = null;
        for (JsonObject msg : sent) {
            JsonObject p = msg.getAsJsonObject("Properties");
            if (msg.get("Name").getAsString().equals("UnitTestActionStatus") && p.get("action").getAsString().equals(action)) {
                last = p;
            }
        }
        return last == null ? -1 : last.get("status").getAsInt();
    }

    @Test
    public void initAtStartThenFirstEventTriggersTheLogEventAction() {
        assertTrue(logged("CISApiDispatcher", "\"action\":\"UMengInit\",\"parent\":\"analytics\",\"status\":1"));
        assertTrue(logged("CISUmeng", "appkey:5fae3224cf6cb5b6ca85a61f channel:taptap"));
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        assertEquals(0, actionStatus("LogEvent"));
        send(PROTOCOL, "LogEvent", 2, "{\"name\":\"open_shop\",\"data\":{\"from\":\"menu\"}}");
        send(PROTOCOL, "LogEvent", 3, "{\"name\":\"close_shop\",\"data\":{}}");
        // The two replies are the status 0 sent after SDKInit and the status 1 sent after the
        // first event, so the second event sends nothing more.
        assertEquals(1, actionStatus("LogEvent"));
        assertEquals(2, sent.size());

        send(PROTOCOL, "LogException", 4, "{\"desc\":\"NullPointerException\",\"isFatal\":true,\"stackTrace\":\"at Shop.open\"}");
        assertEquals(1, actionStatus("LogException"));
    }

    @Test
    public void transactionPaysSessionEndsItsPageAndDeviceInfoIsJson() throws Exception {
        send(PROTOCOL, "LogTransection", 1, "{\"item\":\"gems_60\",\"transId\":\"t-17\",\"sku\":\"gems\",\"price\":6.0,\"currencyCode\":\"CNY\",\"data\":{}}");
        assertTrue(logged("UMGameAgent", "pay money=6.0 item=gems_60 number=1 price=6.0 source=20"));

        send(PROTOCOL, "StartSession", 2, "{\"userId\":\"player-9\"}");
        assertFalse(logged("CISUmeng", "onPageEnd player-9"));
        // The page end is logged some time after StartSession returns, so the test polls up to 50
        // times 100 ms, about five seconds, before the final check.
        for (int i = 0; i < 50 && !logged("CISUmeng", "onPageEnd player-9"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("CISUmeng", "onPageEnd player-9"));

        JsonObject ret = call(PROTOCOL, "GetDeviceInfo", 3, "{}").getAsJsonObject("Properties");
        // device_info_json holds JSON as a string, so it has to be parsed a second time to reach
        // its keys.
        JsonObject info = JsonParser.parseString(ret.get("device_info_json").getAsString()).getAsJsonObject();
        assertTrue(info.has("device_id") && info.has("mac"));
    }
}
