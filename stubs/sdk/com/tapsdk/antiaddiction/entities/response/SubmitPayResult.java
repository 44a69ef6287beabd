package com.tapsdk.antiaddiction.entities.response;

/** Stand-in for TapTap's anti-addiction SDK (not served): a recorded payment. */
public class SubmitPayResult {
}
