package com.mob.secverify;

import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyException;

/** Stand-in for Mob SecVerify's verification callback (not served). */
public interface VerifyCallback {
    void onComplete(VerifyResult data);

    void onFailure(VerifyException e);
}
