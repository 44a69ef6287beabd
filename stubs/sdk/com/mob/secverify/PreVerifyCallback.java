package com.mob.secverify;

import com.mob.secverify.exception.VerifyException;

/** Stand-in for Mob SecVerify's preverification callback (not served). */
public interface PreVerifyCallback {
    void onComplete(Void data);

    void onFailure(VerifyException e);
}
