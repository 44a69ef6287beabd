package com.tapsdk.antiaddiction.entities.response;

/** Stand-in for TapTap's anti-addiction SDK (not served): whether the player may pay that amount. */
public class CheckPayResult {
    public final boolean status;

    public CheckPayResult(boolean status) {
        this.status = status;
    }
}
