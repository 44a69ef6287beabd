package com.taptap.sdk;

/** Stand-in for TapTap's login SDK (not served): a successful login's answer. */
public class LoginResponse {
    public final AccessToken token;

    LoginResponse(AccessToken token) {
        this.token = token;
    }
}
