package com.taptap.sdk;

/** Stand-in for TapTap's login SDK (not served): the token TapTap hands back; the current one is kept until logout. */
public class AccessToken {
    private static AccessToken s_current;

    public String kid;
    public String access_token;
    public String mac_key;

    public static AccessToken getCurrentAccessToken() {
        return s_current;
    }

    static void setCurrent(AccessToken token) {
        s_current = token;
    }
}
