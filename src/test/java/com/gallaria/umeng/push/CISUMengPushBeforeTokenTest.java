/*
 * Talks to CISApiDispatcher directly, without the harness. Its first SDKInit therefore arrives
 * before the push token is in. Idling the main looper lets the pending register answer land before
 * the second SDKInit.
 */
package com.gallaria.umeng.push;

import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app started, Umeng's register answer not in yet: SDKInit fails, and succeeds once the token is in. */
@RunWith(RobolectricTestRunner.class)
public class CISUMengPushBeforeTokenTest {
    @Test
    public void sdkInitFailsBeforeTheToken() {
        List<String> sent = new ArrayList<>();
        // Each reply is stored as raw JSON text in the order it is sent, so entries 0 and 1 are
        // the answers to the two SDKInit messages.
        CISApiDispatcher.SetEngineListener(sent::add);
        String init = "{\"Protocol\":\"com.gallaria.umeng.push\",\"Name\":\"SDKInit\",\"MessageId\":1,\"Properties\":{\"data\":{}}}";
        CISApiDispatcher.ReceiveMessage(init);
        shadowOf(Looper.getMainLooper()).idle();
        CISApiDispatcher.ReceiveMessage(init);
        assertEquals("false true", success(sent.get(0)) + " " + success(sent.get(1)));
    }

    private static boolean success(String msg) {
        return JsonParser.parseString(msg).getAsJsonObject().getAsJsonObject("Properties").get("success").getAsBoolean();
    }
}
