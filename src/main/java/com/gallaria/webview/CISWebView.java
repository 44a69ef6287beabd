/*
 * Routes the framework's supply-protocol web-view commands to one of two displays: a dialog drawn
 * over the host activity (concurrent mode, the starting mode) or the separate full-screen
 * CISWebViewActivity. onCreate registers the object under PROTOCOL, and the activity lifecycle
 * callbacks keep m_activity pointing at a live host. The Receive_WebView_* calls use m_activity,
 * so onActivityCreated must have run before them. Open, hide and show are posted to that
 * activity's UI thread. When an open asks for the other mode, the display of the current mode is
 * hidden before the URL is opened in the new one.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.app.Application;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.util.HashMap;

public class CISWebView implements ICIScustomSDK, SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyWebViewProtocol {
    /**
     * Key under which this object is registered with SupplyProtocol in onCreate.
     */
    private static final String PROTOCOL = "com.gallaria.webview";
    private Activity m_activity;
    /**
     * True means the dialog is the display and false means CISWebViewActivity is. Hide and Show
     * act on whichever mode is current.
     */
    private boolean m_modeConcurrent = true;

    /**
     * Built lazily by getWebViewDialog and dropped in onActivityDestroyed, so at most one dialog
     * exists at a time.
     */
    private CISWebViewDialog m_webviewDialog = null;

    private static void Log(String s) {
        CISApplication.LogD("CISWebView", s);
    }

    @Override
    public void onCreate(Application application) {
        Log("register");
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    /**
     * Creates the dialog on first use on the current host activity and records that activity as
     * its owner. onActivityDestroyed compares against that owner to know when to discard the
     * dialog.
     */
    private CISWebViewDialog getWebViewDialog() {
        if (m_webviewDialog == null) {
            m_webviewDialog = new CISWebViewDialog(this.m_activity);
            m_webviewDialog.setOwnerActivity(this.m_activity);
        }
        return m_webviewDialog;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // The game's activity stays the host while it lives: a web page or SDK screen opened over it
        // (and closed again) must not become the owner of the dialog.
        if (m_activity == null || m_activity.isFinishing() || m_activity.isDestroyed()) {
            m_activity = activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The dialog goes with the activity it was built on; the next open builds one on the current activity.
        if (m_webviewDialog != null && m_webviewDialog.getOwnerActivity() == activity) {
            m_webviewDialog.dismiss();
            m_webviewDialog = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void Receive_SDKInit(HashMap data, Defines.ProtocolCategory protocolCategory) {
        switch (protocolCategory) {
            case Supply: {
                Log("SDKInit");
                // Only the Supply category is answered with a successful init result; other
                // categories are ignored.
                SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.WebViewSupplementarySDKInfo.name(), true, null);
                break;
            }
            default:break;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory) {
        return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.WebViewSupplementarySDKInfo.name());
    }

    @Override
    public void Receive_WebView_Open(String url, final boolean concurrent) {
        // The dialog and WebView work is posted to the host's UI thread, because callers of this
        // method may be on another thread.
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                // Example: with m_modeConcurrent true and concurrent false, a showing dialog is
                // hidden, the mode flips to false, and the URL then opens in CISWebViewActivity.
                if (concurrent != m_modeConcurrent) {
                    Log("switch webview mode:" + concurrent);
                    if (m_modeConcurrent) {
                        if (getWebViewDialog().isShowing()) {
                            getWebViewDialog().Hide();
                        }
                    } else {
                        if (CISWebViewActivity.IsShow) {
                            CISWebViewActivity.Hide();
                        }
                    }
                    m_modeConcurrent = concurrent;
                }
                Log("openWebView:" + url);
                if (m_modeConcurrent) {
                    // openURL both loads the page and shows the dialog, so no separate Show call
                    // is needed after opening.
                    getWebViewDialog().openURL(url);
                } else {
                    // Reuses the running activity if there is one, otherwise starts it with the
                    // URL as an extra.
                    CISWebViewActivity.OpenURL(m_activity, url);
                }
            }
        });
    }

    @Override
    public void Receive_WebView_Hide() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                Log("hide");
                if (!m_modeConcurrent) {
                    CISWebViewActivity.Hide();
                } else {
                    // Hiding the dialog keeps it and its page, so a later Show brings back the
                    // same content.
                    getWebViewDialog().Hide();
                }
            }
        });
    }

    @Override
    public void Receive_WebView_Show() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                Log("show");
                if (!m_modeConcurrent) {
                    // In activity mode, Show reopens the last URL the activity loaded, restarting
                    // the activity if Hide finished it.
                    CISWebViewActivity.Show(m_activity);
                } else {
                    getWebViewDialog().Show();
                }
            }
        });
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_WebView_IsSupported() {
        // Reports support unconditionally; no device or state check is made.
        return SupplyProtocol.Ret_WebView_IsSupportedRet(true);
    }
}
