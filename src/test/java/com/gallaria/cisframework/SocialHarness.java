/*
 * Extends the app harness with helpers bound to one social protocol: sending and calling under it,
 * issuing a share, and reading back the results the module sends to the engine. It also drives the
 * Robolectric side of a login or share. That means answering the activity the module started for a
 * result, faking installed packages, and writing image files of a chosen size. result, and every
 * helper built on it, expects the awaited answer to be the newest sent message and fails the test
 * otherwise.
 */
package com.gallaria.cisframework;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** AppHarness for one social module; JSON may use single quotes. */
public abstract class SocialHarness extends AppHarness {
    private final String protocol;

    protected SocialHarness(String protocol) {
        this.protocol = protocol;
    }

    protected void send(String name, long id, String properties) {
        send(protocol, name, id, properties);
    }

    protected JsonObject ret(String name, String properties) {
        // Always uses message id 1 and keeps only the reply's Properties.
        return call(protocol, name, 1, properties).getAsJsonObject("Properties");
    }

    protected String data(String name, String properties) {
        // Double quotes become single ones, so expected values can be written in the same style as
        // the requests, for example ['QQ','QZone'].
        return ret(name, properties).getAsJsonObject("result").get("data").toString().replace('"', '\'');
    }

    protected void share(String socialType, String shareType, String path, long id) {
        // Every share sends the same text and extra; only the social type, share type, image path
        // and id vary.
        send("ShareContent", id, "{'socialType':'" + socialType + "','shareType':'" + shareType
                + "','content':{'imagePath':'" + path + "','text':'hi','extra':{'maxPhotoSize':300}}}");
    }

    protected int count(String name) {
        return (int) sent.stream().filter(msg -> msg.get("Name").getAsString().equals(name)).count();
    }

    protected JsonObject result(String name, long id) {
        JsonObject msg = sent.get(sent.size() - 1);
        // Name and id are compared as one string, so a mismatch shows both, for example expected
        // ShareContentResult 3 but got LoginRequestResult 2.
        assertEquals(name + " " + id, msg.get("Name").getAsString() + " " + msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    protected boolean shared(long id) {
        return result("ShareContentResult", id).get("success").getAsBoolean();
    }

    protected String error(long id) {
        JsonObject error = result("ShareContentResult", id).getAsJsonObject("error");
        // Joins code, subCode and msg with spaces, with msg empty when absent, for example 103 2
        // share not supported.
        return error.get("code") + " " + error.get("subCode") + " " + (error.has("msg") ? error.get("msg").getAsString() : "");
    }

    protected ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // Takes the next activity the launcher started for a result and feeds the given result
        // back for that same intent. The request is returned so tests can check its intent extras
        // or request code.
        ShadowActivity.IntentForResult request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        shadowOf(launcher.get()).receiveResult(request.intent, resultCode, data);
        return request;
    }

    protected static void install(String packageName, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        // Registers the package with Robolectric's package manager, so checks for an installed app
        // find it; signatures may be left empty.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Random pixels: hard to compress.
    protected static File noise(int side) throws Exception {
        // Seeding with the side gives the same pixels on every run for a given size. OR-ing in
        // 0xff000000 makes every pixel fully opaque.
        int[] pixels = new Random(side).ints(side * side).map(c -> c | 0xff000000).toArray();
        File file = new File(app().getCacheDir(), "noise" + side + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value of 100 because it is lossless, so the noise decides
            // the size: 1400 pixels a side comes out above 5 MB in CISQQTest.
            Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
