/*
 * Builds the framework at application start: it clears the dispatcher and unit-test state, loads
 * the config asset as UTF-8 JSON, then creates each module listed under the config's "Modules"
 * object by reflection. Every process runs the all-process setup of modules that ask for it, but
 * only the main process calls onCreate and keeps the module. Only kept modules receive the
 * activity lifecycle events, which are forwarded in creation order. The parsed config also backs
 * static lookups for module settings, debug flags and verbose logging.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The game's Application. Reads the config asset, creates each module that its "Modules" section
 * names (the section under a module's class name holds that module's settings) and forwards the
 * activity lifecycle to them.
 */
public class CISApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "CISApplication";
    public static final String CONFIG_ASSET = "cisconfig.json";

    private static CISApplication s_app;
    private static JSONObject s_config = new JSONObject();
    private static final ArrayList<ICIScustomSDK> s_modules = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        s_app = this;
        // Statics outlive the instance, so the module list, receivers and test statuses are
        // cleared before being rebuilt.
        s_modules.clear();
        CISApiDispatcher.Reset();
        CISUnitTest.Reset();
        // If the asset is missing or is not valid JSON, the error is only logged and s_config
        // keeps its previous value, an empty object at first, so no modules are created.
        try (InputStream in = getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            s_config = new JSONObject(text.toString("UTF-8"));
        } catch (Exception e) {
            LogE(TAG, "read " + CONFIG_ASSET + " failed: " + e);
        }

        boolean isMainProcess = getPackageName().equals(getProcessName());
        JSONObject modules = s_config.optJSONObject("Modules");
        // Without a "Modules" object an empty iterator is used and the loop creates nothing.
        Iterator<String> names = modules == null ? new ArrayList<String>().iterator() : modules.keys();
        while (names.hasNext()) {
            String name = names.next();
            try {
                // Each key must name a class with a public no-argument constructor that implements
                // ICIScustomSDK; any failure here is logged and skips just that module, and the
                // loop goes on with the rest.
                ICIScustomSDK module = (ICIScustomSDK) Class.forName(name).newInstance();
                if (module instanceof ICISMutltiProcessSDK) {
                    ((ICISMutltiProcessSDK) module).onCreateInAllProcesses(this, isMainProcess);
                }
                // Secondary processes run only the all-process setup above, so s_modules stays
                // empty there and lifecycle forwarding does nothing.
                if (isMainProcess) {
                    module.onCreate(this);
                    s_modules.add(module);
                }
                Log(TAG, "module created: " + name);
            } catch (Exception e) {
                LogE(TAG, "create module " + name + " failed: " + e);
            }
        }
        registerActivityLifecycleCallbacks(this);
    }

    static List<ICIScustomSDK> getModules() {
        return s_modules;
    }

    public static Application getApplication() {
        return s_app;
    }

    /**
     * Returns null unless Modules, the class's section and the key all exist; a non-string value
     * comes back as text, so {"AppId": 123} yields "123".
     */
    public static String GetConfigData(String className, String key) {
        JSONObject modules = s_config.optJSONObject("Modules");
        JSONObject section = modules == null ? null : modules.optJSONObject(className);
        return section == null || !section.has(key) ? null : section.optString(key);
    }

    /**
     * Needs onCreate to have set s_app; if called earlier it throws NullPointerException.
     */
    public static SharedPreferences getSharedPreference() {
        return s_app.getSharedPreferences(s_app.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getSDKDbg() {
        return s_config.optBoolean("SDKDbg", false);
    }

    public static boolean getLogVerb() {
        return s_config.optBoolean("LogVerb", false);
    }

    public static void Log(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    /**
     * The LogVerb flag is read from the config on every call, so verbose logs stay off until the
     * config has loaded.
     */
    public static void LogD(String tag, String msg) {
        if (getLogVerb()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void LogE(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ICIScustomSDK module : s_modules) {
            module.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ICIScustomSDK module : s_modules) {
            module.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ICIScustomSDK module : s_modules) {
            module.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ICIScustomSDK module : s_modules) {
            module.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ICIScustomSDK module : s_modules) {
            module.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ICIScustomSDK module : s_modules) {
            module.onActivityDestroyed(activity);
        }
    }
}
