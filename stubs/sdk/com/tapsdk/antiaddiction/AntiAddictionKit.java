package com.tapsdk.antiaddiction;

import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Stand-in for TapTap's anti-addiction service (not served). It holds the service's real-name records
 * (user id to age: no real-name check runs here, so only a test's own call records one), the player whose
 * session AntiAddictionUIKit.startup began and what each player paid this month, and answers the pay
 * checks by the rules for minors' payments (amounts in fen): under 8 nothing; 8 to 15 at most 50 yuan a
 * payment and 200 a month; 16 and 17 at most 100 and 400; adults anything; a player without a record nothing.
 */
public class AntiAddictionKit {
    private static final HashMap<String, Integer> s_ages = new HashMap<>();
    private static final HashMap<String, Long> s_paid = new HashMap<>();
    private static String s_player;

    /** Stand-in only: the service's real-name record of a user. */
    public static void recordRealName(String userId, int age) {
        s_ages.put(userId, age);
    }

    /** The age on record, -1 for a user without a real-name record. */
    public static int ageOf(String userId) {
        Integer age = s_ages.get(userId);
        return age == null ? -1 : age;
    }

    /** The player whose session runs; null when none. */
    public static void setPlayer(String userId) {
        s_player = userId;
    }

    private static String monthKey() {
        Calendar now = Calendar.getInstance();
        return s_player + "@" + now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH);
    }

    public static void checkPayLimit(long amount, Callback<CheckPayResult> callback) {
        if (s_player == null) {
            callback.onError(new IllegalStateException("no player session"));
            return;
        }
        int age = ageOf(s_player);
        Long paid = s_paid.get(monthKey());
        long month = (paid == null ? 0 : paid) + amount;
        boolean allowed;
        if (age >= 18) {
            allowed = true;
        } else if (age >= 16) {
            allowed = amount <= 10000 && month <= 40000;
        } else if (age >= 8) {
            allowed = amount <= 5000 && month <= 20000;
        } else {
            allowed = false;
        }
        callback.onSuccess(new CheckPayResult(allowed));
    }

    public static void submitPayResult(long amount, Callback<SubmitPayResult> callback) {
        if (s_player == null) {
            callback.onError(new IllegalStateException("no player session"));
            return;
        }
        Long paid = s_paid.get(monthKey());
        s_paid.put(monthKey(), (paid == null ? 0 : paid) + amount);
        callback.onSuccess(new SubmitPayResult());
    }
}
