package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng's game analytics agent (not served together with the real common 9.8.9): the
 * real MobclickAgent with the two game members the app calls. init keeps the context; pay reports
 * the payment as a "pay" event through MobclickAgent and logs it.
 */
public class UMGameAgent extends MobclickAgent {
    private static final String TAG = "UMGameAgent";
    private static Context s_context;

    public static void init(Context context) {
        s_context = context.getApplicationContext();
        Log.i(TAG, "init");
    }

    public static void pay(double money, String item, int number, double price, int source) {
        Log.i(TAG, "pay money=" + money + " item=" + item + " number=" + number + " price=" + price + " source=" + source);
        if (s_context == null) {
            Log.e(TAG, "pay before init");
            return;
        }
        Map<String, Object> pay = new HashMap<>();
        pay.put("money", money);
        pay.put("item", item);
        pay.put("number", number);
        pay.put("price", price);
        pay.put("source", source);
        onEventObject(s_context, "pay", pay);
    }
}
