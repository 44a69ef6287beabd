package com.gallaria.cisframework;

import android.content.Intent;

/** A module that also gets the launcher activity's results and new intents. */
public interface ICIScustomSDK1 extends ICIScustomSDK, ICISMutltiProcessSDK {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    default void onNewIntent(Intent intent) {
    }
}
