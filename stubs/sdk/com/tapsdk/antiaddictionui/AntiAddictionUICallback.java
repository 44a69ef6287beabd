package com.tapsdk.antiaddictionui;

import java.util.Map;

/** Stand-in for TapTap's anti-addiction UI (not served): the game's callback for a session's outcome. */
public interface AntiAddictionUICallback {
    void onCallback(int code, Map<String, Object> extras);
}
