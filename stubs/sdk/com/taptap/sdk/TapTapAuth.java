package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for TapTap's login SDK (not served): the round trip to the TapTap app shared by both login APIs.
 * The request asks TapTap to authorize the client for the permissions; TapTap answers RESULT_OK with the
 * token and profile as extras (or an "error" extra), or RESULT_CANCELED when the player backs out.
 */
final class TapTapAuth {
    static final String ACTION = "com.taptap.sdk.action.AUTHORIZE";
    static final String TAPTAP_PACKAGE = "com.taptap";

    static Intent request(String clientId, String[] permissions) {
        return new Intent(ACTION).setPackage(TAPTAP_PACKAGE)
                .putExtra("client_id", clientId)
                .putExtra("permissions", permissions);
    }

    /** TapTap's answer: the token, also made current with its profile; null when the player cancelled. */
    static AccessToken decode(int resultCode, Intent data) throws Exception {
        if (resultCode == Activity.RESULT_CANCELED) {
            return null;
        }
        if (data == null || resultCode != Activity.RESULT_OK) {
            throw new Exception("no answer from TapTap (result " + resultCode + ")");
        }
        if (data.getStringExtra("error") != null) {
            throw new Exception(data.getStringExtra("error"));
        }
        AccessToken token = new AccessToken();
        token.kid = data.getStringExtra("kid");
        token.access_token = data.getStringExtra("access_token");
        token.mac_key = data.getStringExtra("mac_key");
        if (token.access_token == null) {
            throw new Exception("TapTap's answer holds no token");
        }
        AccessToken.setCurrent(token);
        Profile.setCurrent(new Profile(data.getStringExtra("name"), data.getStringExtra("unionid")));
        return token;
    }

    static void logout() {
        AccessToken.setCurrent(null);
        Profile.setCurrent(null);
    }
}
