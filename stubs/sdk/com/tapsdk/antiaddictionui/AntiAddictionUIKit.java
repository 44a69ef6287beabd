package com.tapsdk.antiaddictionui;

import android.app.Activity;

import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.Config;

import java.util.HashMap;

/**
 * Stand-in for TapTap's anti-addiction UI (not served), without dialogs. startup begins the player's session
 * and answers the game's callback from the player's real-name record: 500 for an adult, 1030 for a minor,
 * 9002 for a player without a record (the real-name form stays closed: no one can fill it in here).
 */
public class AntiAddictionUIKit {
    public static final int LOGIN_SUCCESS = 500;
    public static final int PERIOD_RESTRICT = 1030;
    public static final int REAL_NAME_STOP = 9002;
    private static AntiAddictionUICallback s_callback;

    public static void init(Activity activity, Config config, AntiAddictionUICallback callback) {
        s_callback = callback;
    }

    public static void startup(Activity activity, boolean closable, String userId) {
        AntiAddictionKit.setPlayer(userId);
        int age = AntiAddictionKit.ageOf(userId);
        int code = age < 0 ? REAL_NAME_STOP : age >= 18 ? LOGIN_SUCCESS : PERIOD_RESTRICT;
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("userId", userId);
        if (s_callback != null) {
            s_callback.onCallback(code, extras);
        }
    }

    public static void exit() {
        AntiAddictionKit.setPlayer(null);
    }

    /** No play-time clock runs here: entering and leaving the game change nothing. */
    public static void enterGame() {
    }

    public static void leaveGame() {
    }
}
