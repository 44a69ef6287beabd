package com.gallaria.engine;

import android.app.Activity;
import android.content.Intent;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISMainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the game engine (a host program, not rebuilt): Robolectric has already created the
 * Application named in the manifest; this starts the launcher activity through its lifecycle, then
 * hands the app one engine message per line of the messages file. A message with "Call": true is a
 * call and its reply is printed; every message the app sends to the engine is printed too. Activities
 * that the app starts are created, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class CISEngineHost {
    static final String MESSAGES_PROPERTY = "cis.engine.messages";

    @Test
    public void run() throws Exception {
        CISApiDispatcher.SetEngineListener(json -> System.out.println("app -> engine: " + json));
        Activity top = Robolectric.buildActivity(CISMainActivity.class).setup().get();
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(MESSAGES_PROPERTY)));
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("engine -> app: " + line);
            JsonElement call = JsonParser.parseString(line).getAsJsonObject().get("Call");
            if (call != null && call.getAsBoolean()) {
                System.out.println("reply: " + CISApiDispatcher.ReceiveMessageCall(line));
            } else {
                CISApiDispatcher.ReceiveMessage(line);
            }
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null && started.getComponent() == null) {
                System.out.println("started outside the app: " + started);
            } else if (started != null) {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                Robolectric.buildActivity(cls, started).setup();
                System.out.println("started " + started.getComponent().getShortClassName());
            }
        }
    }
}
