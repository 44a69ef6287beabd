package com.mob.secverify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mob.MobSDK;
import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyException;

import java.util.UUID;

/**
 * Stand-in for Mob's SecVerify (not served; carrier number verification is a sign-in service that is
 * not rebuilt): answers from the device on the main thread. Both requests need MobSDK initialized with
 * the policy granted and a ready SIM card; verify then answers a new token.
 */
public class SecVerify {
    public static final int ERR_NOT_INITIALIZED = 1;
    public static final int ERR_SIM_NOT_READY = 2;

    // Null when the device can verify, else the reason it cannot.
    private static VerifyException deviceError() {
        Context context = MobSDK.getContext();
        if (context == null) {
            return new VerifyException(ERR_NOT_INITIALIZED, "MobSDK is not initialized");
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return new VerifyException(ERR_SIM_NOT_READY, "SIM card is not ready");
        }
        return null;
    }

    public static void preVerify(final PreVerifyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VerifyException error = deviceError();
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onComplete(null);
                }
            }
        });
    }

    public static void verify(final VerifyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VerifyException error = deviceError();
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onComplete(new VerifyResult(UUID.randomUUID().toString()));
                }
            }
        });
    }
}
