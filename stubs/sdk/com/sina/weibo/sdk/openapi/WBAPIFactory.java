package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

/**
 * Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here) (only io.github.sinaweibosdk:core is served, whose calls take an Activity that the code does not
 * pass and whose registerApp needs a native library). A sign-in and share service, not rebuilt: requests go
 * to the Weibo app (com.sina.weibo) as activity-for-result requests from the activity the API was made
 * for, and Weibo's answer intent is decoded; it makes up no answer.
 */
public class WBAPIFactory {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_REQUEST = "com.sina.weibo.action.OPEN_SDK";
    public static final int REQUEST_AUTH = 32973;
    public static final int REQUEST_SHARE = 32974;
    // Weibo's answer: EXTRA_RESULT is RESULT_OK, RESULT_CANCEL or RESULT_FAIL (with EXTRA_ERROR_MESSAGE).
    public static final String EXTRA_RESULT = "weibo_result";
    public static final String EXTRA_ERROR_MESSAGE = "weibo_error_message";
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAIL = 2;

    public static IWBAPI createWBAPI(Activity activity) {
        return new Api(activity);
    }

    private static class Api implements IWBAPI {
        private final Activity m_activity;
        private AuthInfo m_authInfo;
        private WbAuthListener m_authListener;

        Api(Activity activity) {
            m_activity = activity;
        }

        private Intent request(String kind) {
            return new Intent(ACTION_REQUEST).setPackage(WEIBO_PACKAGE).putExtra("kind", kind)
                    .putExtra("appKey", m_authInfo == null ? null : m_authInfo.appKey);
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo) {
            m_authInfo = authInfo;
        }

        @Override
        public void setLoggerEnable(boolean enable) {
        }

        @Override
        public void authorize(WbAuthListener listener) {
            m_authListener = listener;
            m_activity.startActivityForResult(request("auth").putExtra("scope", m_authInfo.scope), REQUEST_AUTH);
        }

        @Override
        public void authorizeCallback(int requestCode, int resultCode, Intent data) {
            WbAuthListener listener = m_authListener;
            if (requestCode != REQUEST_AUTH || listener == null) {
                return;
            }
            m_authListener = null;
            int result = resultCode != Activity.RESULT_OK || data == null ? RESULT_CANCEL : data.getIntExtra(EXTRA_RESULT, RESULT_CANCEL);
            if (result == RESULT_OK) {
                listener.onComplete(new Oauth2AccessToken(data.getStringExtra("uid"), data.getStringExtra("access_token")));
            } else if (result == RESULT_CANCEL) {
                listener.onCancel();
            } else {
                listener.onError(new UiError(result, data.getStringExtra(EXTRA_ERROR_MESSAGE), null));
            }
        }

        @Override
        public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
            Intent intent = request("share");
            if (message.textObject != null) {
                intent.putExtra("text", message.textObject.text);
            }
            if (message.imageObject != null) {
                intent.putExtra("imageData", message.imageObject.imageData).putExtra("imagePath", message.imageObject.imagePath);
            }
            m_activity.startActivityForResult(intent, REQUEST_SHARE);
        }

        /** Weibo's answer to a share, when data is one. */
        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (data == null || !data.hasExtra(EXTRA_RESULT)) {
                return;
            }
            int result = data.getIntExtra(EXTRA_RESULT, RESULT_FAIL);
            if (result == RESULT_OK) {
                callback.onComplete();
            } else if (result == RESULT_CANCEL) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(result, data.getStringExtra(EXTRA_ERROR_MESSAGE), null));
            }
        }
    }
}
