package com.taptap.sdk;

/** Stand-in for TapTap's login SDK (not served): a failed login of TapLoginHelper. */
public class AccountGlobalError extends Exception {
    public AccountGlobalError(String message) {
        super(message);
    }
}
