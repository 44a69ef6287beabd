package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for QQ's SDK (com.tencent.tauth, not served), a sign-in and share service that is not
 * rebuilt here. Login and shares go out to QQ (com.tencent.mobileqq) as activity-for-result requests;
 * onActivityResultData decodes the intent that QQ sends back. It makes up no answer: without QQ a
 * login returns 2 (QQ's web sign-in, which is not rebuilt) and a share fails.
 */
public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String ACTION_REQUEST = "com.tencent.mobileqq.action.OPEN_SDK";
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_SHARE_QQ = 11103;
    public static final int REQUEST_SHARE_QZONE = 11104;
    // QQ's answer: the JSON text of a completed request, or an error; neither is a cancel.
    public static final String EXTRA_RESPONSE = "response";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_ERROR_DETAIL = "error_detail";
    public static final String SESSION = "com.tencent.tauth.session";

    private static Tencent s_instance;
    private final String m_appId;
    private final Context m_context;

    private Tencent(String appId, Context context) {
        m_appId = appId;
        m_context = context;
    }

    public static synchronized Tencent createInstance(String appId, Context context, String authority) {
        s_instance = new Tencent(appId, context.getApplicationContext());
        return s_instance;
    }

    private static boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSupportShareToQQ(Context context) {
        return isQQInstalled(context);
    }

    public static boolean isSupportPushToQZone(Context context) {
        return isQQInstalled(context);
    }

    private Intent request(String kind) {
        return new Intent(ACTION_REQUEST).setPackage(QQ_PACKAGE).putExtra("appid", m_appId).putExtra("kind", kind);
    }

    /** 0: the request went to QQ; 2: no QQ, the web sign-in would open and no listener hears from it. */
    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        if (!isQQInstalled(activity)) {
            return 2;
        }
        activity.startActivityForResult(request("login").putExtra("scope", scope).putExtra("qrcode", qrcode), REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        context.getSharedPreferences(SESSION, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private void share(Activity activity, String kind, Bundle params, IUiListener listener, int requestCode) {
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return;
        }
        activity.startActivityForResult(request(kind).putExtras(params), requestCode);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "shareToQQ", params, listener, REQUEST_SHARE_QQ);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, "publishToQzone", params, listener, REQUEST_SHARE_QZONE);
    }

    /** Decodes QQ's answer to one of this SDK's requests for the listener; false when it is none of them. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null || (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE_QQ
                && requestCode != REQUEST_SHARE_QZONE)) {
            return false;
        }
        int errorCode = data == null ? 0 : data.getIntExtra(EXTRA_ERROR_CODE, 0);
        String response = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
        if (resultCode != Activity.RESULT_OK || (errorCode == 0 && response == null)) {
            listener.onCancel();
        } else if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra(EXTRA_ERROR_MESSAGE), data.getStringExtra(EXTRA_ERROR_DETAIL)));
        } else {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (Exception e) {
                listener.onError(new UiError(-4, "bad response", response));
                return true;
            }
            if (requestCode == REQUEST_LOGIN && json.optInt("ret", -1) == 0 && s_instance != null) {
                s_instance.m_context.getSharedPreferences(SESSION, Context.MODE_PRIVATE).edit()
                        .putString("openid", json.optString("openid"))
                        .putString("access_token", json.optString("access_token")).apply();
            }
            listener.onComplete(json);
        }
        return true;
    }
}
