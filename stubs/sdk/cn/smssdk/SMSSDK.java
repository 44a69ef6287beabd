package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for Mob's SMSSDK (not served; its code server is a sign-in service that is not rebuilt):
 * keeps the registered handlers and answers each request through their afterEvent on the main thread.
 * It serves a few zones, each with the pattern of its mobile numbers; a number that does not fit its
 * zone is refused with status 603. No code is really sent.
 */
public class SMSSDK {
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_COMPLETE = 1;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;

    private static final String[][] ZONES = {
            {"86", "^1[3-9]\\d{9}$"},
            {"852", "^[4-9]\\d{7}$"},
            {"853", "^6\\d{7}$"},
            {"886", "^9\\d{8}$"}
    };
    private static final ArrayList<EventHandler> s_handlers = new ArrayList<>();

    public static void registerEventHandler(EventHandler handler) {
        synchronized (s_handlers) {
            if (!s_handlers.contains(handler)) {
                s_handlers.add(handler);
            }
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        synchronized (s_handlers) {
            s_handlers.remove(handler);
        }
    }

    private static void afterEvent(final int event, final int result, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<EventHandler> handlers;
                synchronized (s_handlers) {
                    handlers = new ArrayList<>(s_handlers);
                }
                for (EventHandler handler : handlers) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }

    /** Answers the served zones: a list of maps with "zone" and "rule" (the pattern of its numbers). */
    public static void getSupportedCountries() {
        ArrayList<HashMap<String, Object>> countries = new ArrayList<>();
        for (String[] zone : ZONES) {
            HashMap<String, Object> country = new HashMap<>();
            country.put("zone", zone[0]);
            country.put("rule", zone[1]);
            countries.add(country);
        }
        afterEvent(EVENT_GET_SUPPORTED_COUNTRIES, RESULT_COMPLETE, countries);
    }

    public static void getVerificationCode(String zone, String phone, String tempId, OnSendMessageHandler listener) {
        if (listener != null && listener.onSendMessage(zone, phone)) {
            return;
        }
        for (String[] served : ZONES) {
            if (served[0].equals(zone) && phone != null && Pattern.matches(served[1], phone)) {
                afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
                return;
            }
        }
        afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR,
                new Throwable("{\"status\":603,\"detail\":\"invalid phone number for zone " + zone + "\"}"));
    }
}
