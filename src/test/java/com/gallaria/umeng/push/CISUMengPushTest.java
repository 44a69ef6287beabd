/*
 * Exercises the push bridge through the harness. reply clears the sent list, sends one message,
 * idles the main looper so that answers posted there arrive, and returns the Properties of the
 * last reply. The tests cover the SDKInit answer and the SDK id, tag and alias operations, and
 * whether a push handed to PushAgent is forwarded to the engine as OnNotificationReceived,
 * depending on Enable and Disable.
 */
package com.gallaria.umeng.push;

import com.gallaria.cisframework.AppHarness;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CISUMengPushTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.umeng.push";

    /**
     * Clearing sent first means a reply left over from an earlier step can't be taken for this
     * one; the method returns null if nothing was sent.
     */
    private JsonObject reply(String name, String properties) {
        sent.clear();
        send(PROTOCOL, name, 1, properties);
        ShadowLooper.idleMainLooper();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAsJsonObject("Properties");
    }

    @Test
    public void sdkInitAnswersTheDeviceTokenAndTheIdIsAnswered() {
        JsonObject init = reply("SDKInit", "{\"data\":{}}");
        assertTrue(init.get("success").getAsBoolean());
        assertEquals("UMengNotificationSDKInfo", init.get("sdkId").getAsString());
        assertFalse(init.getAsJsonObject("extra").get("deviceToken").getAsString().isEmpty());
        assertEquals("UMengNotificationSDKInfo",
                call(PROTOCOL, "GetSDKId", 2, "{\"category\":3}").getAsJsonObject("Properties").get("id").getAsString());
    }

    @Test
    public void tagsAndAliasesAreKeptAndAnswered() {
        assertEquals("AddTags", reply("AddTags", "{\"tags\":[\"vip\",\"cn\"]}").get("method").getAsString());
        JsonObject deleted = reply("DeleteTags", "{\"tags\":[\"vip\"]}");
        assertTrue(deleted.get("isSuccess").getAsBoolean());
        assertEquals("DeleteTags", deleted.get("method").getAsString());
        JsonObject tags = reply("GetTags", "{}");
        assertTrue(tags.get("isSuccess").getAsBoolean());
        // Adding vip and cn and then deleting vip leaves only cn, so GetTags answers a one-element
        // array.
        assertEquals("[\"cn\"]", tags.get("tags").toString());

        // Each alias operation gets its own reply, and that reply's method field names the
        // operation.
        for (String op : new String[] {"AddAlias", "SetAlias", "DeleteAlias"}) {
            JsonObject ret = reply(op, "{\"alias\":\"player-9\",\"aliasType\":\"uid\"}");
            assertTrue(ret.get("isSuccess").getAsBoolean());
            assertEquals(op, ret.get("method").getAsString());
        }
    }

    @Test
    public void disabledPushIsDroppedAndEnabledPushReachesTheEngine() {
        PushAgent agent = PushAgent.getInstance(RuntimeEnvironment.getApplication());
        UMessage msg = new UMessage();
        msg.title = "Event";
        msg.text = "Lanterns tonight";
        msg.alias = "player-9";

        assertEquals("Disable", reply("Disable", "{}").get("method").getAsString());
        // A message delivered to the agent while push is disabled must send no
        // OnNotificationReceived to the engine.
        agent.receive(msg);
        assertNull(lastSent("OnNotificationReceived"));

        JsonObject enabled = reply("Enable", "{}");
        assertTrue(enabled.get("isSuccess").getAsBoolean());
        assertEquals("Enable", enabled.get("method").getAsString());
        agent.receive(msg);
        // The forwarded push carries the message's title, text and alias under returnMessage.
        JsonObject push = lastSent("OnNotificationReceived").getAsJsonObject("returnMessage");
        assertEquals("Event", push.get("title").getAsString());
        assertEquals("Lanterns tonight", push.get("text").getAsString());
        assertEquals("player-9", push.get("alias").getAsString());
    }
}
