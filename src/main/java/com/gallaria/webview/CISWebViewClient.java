/*
 * Keeps link navigation inside the same WebView by loading each requested URL in it and reporting
 * it handled.
 */
package com.gallaria.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CISWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
