/*
 * Dialog wrapping a JavaScript-enabled WebView, the concurrent-mode display of the web view.
 * openURL loads a page and shows the dialog, and back navigates the page history before hiding.
 * Hide only hides, so the dialog keeps its page until the owner dismisses it.
 */
package com.gallaria.webview;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.gallaria.cisframework.CISApplication;

public class CISWebViewDialog extends Dialog {

    private WebView m_webview;

    public CISWebViewDialog(Context context) {
        // The layout must contain a WebView with id ciswebview_dialog, since the constructor
        // configures it straight away.
        super(context, R.style.CISWebViewActivity);
        setContentView(R.layout.ciswebview);

        m_webview = findViewById(R.id.ciswebview_dialog);
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.setWebViewClient(new CISWebViewClient());
    }

    public void openURL(String url) {
        CISApplication.LogD("CISWebView", "openURL:" + url);
        m_webview.loadUrl(url);
        show();
    }

    @Override
    public void onBackPressed() {
        if (m_webview == null) {
            return;
        }
        if (m_webview.canGoBack()) {
            m_webview.goBack();
        } else {
            // Hidden rather than dismissed, so CISWebView can show the same page again.
            Hide();
        }
    }

    public void Show() {
        show();
    }

    public void Hide() {
        hide();
    }
}
