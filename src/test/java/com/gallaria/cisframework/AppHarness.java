package com.gallaria.cisframework;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does (Application from the manifest, then the launcher activity) and plays the engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected final List<JsonObject> sent = new ArrayList<>();
    protected ActivityController<CISMainActivity> launcher;

    @Before
    public void startApp() {
        CISApiDispatcher.SetEngineListener(json -> sent.add(JsonParser.parseString(json).getAsJsonObject()));
        launcher = Robolectric.buildActivity(CISMainActivity.class).setup();
    }

    protected static String message(String protocol, String name, long id, String properties) {
        return "{\"Protocol\":\"" + protocol + "\",\"Name\":\"" + name + "\",\"MessageId\":" + id
                + ",\"Properties\":" + properties + "}";
    }

    protected void send(String protocol, String name, long id, String properties) {
        CISApiDispatcher.ReceiveMessage(message(protocol, name, id, properties));
    }

    protected JsonObject call(String protocol, String name, long id, String properties) {
        String reply = CISApiDispatcher.ReceiveMessageCall(message(protocol, name, id, properties));
        return reply == null ? null : JsonParser.parseString(reply).getAsJsonObject();
    }

    /** Changes a module's setting in the config the app read at start (null removes it). */
    protected static void setConfig(String module, String key, String value) throws Exception {
        JSONObject config = ReflectionHelpers.getStaticField(CISApplication.class, "s_config");
        config.getJSONObject("Modules").getJSONObject(module).put(key, value);
    }

    /** The properties of the last message sent to the engine under that name. */
    protected JsonObject lastSent(String name) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).get("Name").getAsString().equals(name)) {
                return sent.get(i).getAsJsonObject("Properties");
            }
        }
        return null;
    }
}
