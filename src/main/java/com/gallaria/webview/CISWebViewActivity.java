/*
 * Full-screen activity showing a JavaScript-enabled WebView, used when the web view is not in
 * concurrent mode. The static s_activityInst points at the live instance so the static OpenURL,
 * Show and Hide can reach it. IsShow is true from creation or a new URL until destruction. m_url
 * keeps the last URL so Show can restore it after Hide has finished the activity.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.gallaria.cisframework.CISApplication;

public class CISWebViewActivity extends Activity {
    private WebView m_webview;

    private static CISWebViewActivity s_activityInst;

    public static boolean IsShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so static calls made during creation already see this instance.
        s_activityInst = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cisweb_view);

        m_webview = findViewById(R.id.webview);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.setWebViewClient(new CISWebViewClient());

        // The "url" extra is the one put on the intent by OpenURL; without it the page stays
        // empty.
        String url = getIntent().getStringExtra("url");
        CISApplication.LogD("CISWebView", "activity onCreate url:" + url);
        if (url != null) {
            CISApplication.LogD("CISWebView", "webView load url:" + url);
            m_url = url;
            m_webview.loadUrl(url);
        }

        IsShow = true;
    }

    @Override
    public void onBackPressed() {
        if (m_webview == null) {
            return;
        }
        // Back walks the page history first and closes the activity only once there is nothing
        // left to go back to.
        if (m_webview.canGoBack()) {
            m_webview.goBack();
        } else {
            Hide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        s_activityInst = null;
        // Cleared here, not in Hide, because finish() only ends the activity later.
        IsShow = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getStringExtra("url");
        CISApplication.LogD("CISWebView", "activity newIntent url:" + url);
        // Ignored if no URL came with the intent or the WebView is not yet set up.
        if (url != null && m_webview != null) {
            m_webview.loadUrl(url);
            CISApplication.LogD("CISWebView", "webView load url:" + url);
            m_url = url;
            IsShow = true;
        }
    }
    /**
     * Static, so the last URL survives the activity being finished and recreated.
     */
    private static String m_url;

    static public void OpenURL(Activity activity, String url) {
        if (s_activityInst != null) {
            s_activityInst.m_webview.loadUrl(url);
            m_url = url;
        } else {
            Intent intent = new Intent(activity, CISWebViewActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    static public void Show(Activity activity) {
        // If nothing was opened yet, m_url is null, the intent carries no URL and onCreate loads
        // nothing.
        OpenURL(activity, m_url);
    }

    static public void Hide() {
        if (s_activityInst != null){
            s_activityInst.finish();
        }
    }

}
