package com.gallaria.cisframework;

import android.app.Activity;
import android.content.Intent;

/**
 * The launcher activity, where the engine's player activity would be. It hands activity results and
 * new intents on to the modules that take them.
 */
public class CISMainActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ICIScustomSDK module : CISApplication.getModules()) {
            if (module instanceof ICIScustomSDK1) {
                ((ICIScustomSDK1) module).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        for (ICIScustomSDK module : CISApplication.getModules()) {
            if (module instanceof ICIScustomSDK1) {
                ((ICIScustomSDK1) module).onNewIntent(intent);
            }
        }
    }
}
