/*
 * Opens the TapTap forum on request from the supply protocol. onCreate registers this object under
 * PROTOCOL and reads the AppID config value; onActivityCreated keeps the latest activity and
 * installs a listener that only logs when the forum appears and disappears. The open request
 * combines those two pieces of state, so it depends on both steps having run first. SDK init and
 * SDK id queries are answered only for the Supply category.
 */
package com.gallaria.taptapforum;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.SupplyProtocol;
import com.taptap.forum.TapTapSdk;

import java.util.HashMap;
import java.util.Locale;

public class CISTapTapForum implements SupplyProtocol.ISupplyTapTapForumProtocol, ICIScustomSDK1 {
    public static final String PROTOCOL = "com.gallaria.taptapforum";
    private static final String TAG = "CISTapTapForum";
    /**
     * Replaced on each activity creation, so the forum opens over the most recently created
     * activity.
     */
    private Activity m_activity;
    private String m_AppID;

    @Override
    public void onCreate(Application app) {
        Log.d(TAG, "register receiver");
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);

        m_AppID = CISApplication.GetConfigData(CISTapTapForum.class.getName(), "AppID");
        Log.d(TAG, "AppID: " + m_AppID);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        this.m_activity = activity;

        TapTapSdk.setListener(new TapTapSdk.TapTapSdkListener() {

            @Override
            public void onForumAppear() {
                CISApplication.Log(TAG, "Forum Appear");
            }

            @Override
            public void onForumDisappear() {
                CISApplication.Log(TAG, "Forum DIsappear");
            }
        });

    }

    @Override
    public void Receive_SDKInit(HashMap extra, Defines.ProtocolCategory protocolCate) {
        // For any other category no init result is sent at all.
        if (protocolCate == Defines.ProtocolCategory.Supply) {
            SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.TapTapForumSupplementarySDKInfo.name(), true, null);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCate) {
        if (protocolCate == Defines.ProtocolCategory.Supply) {
            return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.TapTapForumSupplementarySDKInfo.name());
        }

        // Categories other than Supply get null instead of an id message.
        return null;
    }

    /**
     * 打开论坛
     *
     * @param orientation 横竖屏 1 竖屏 2 横屏
     */
    @Override
    public void Receive_TapTapForum_OpenTapTapForum(int orientation) {
        // The config is rebuilt on every call; locale and site are fixed to mainland China values,
        // and no uri is passed.
        TapTapSdk.Config config = new TapTapSdk.Config();
        config.appid = m_AppID;
        // Only 1 selects portrait; 2 and every other value, 0 included, select landscape.
        if (orientation == 1) {
            config.orientation = TapTapSdk.ORIENTATION_PORTRAIT;
        } else {
            config.orientation = TapTapSdk.ORIENTATION_LANDSCAPE;
        }
        config.uri = null;
        config.locale = Locale.CHINA;
        config.site = "cn";
        TapTapSdk.openTapTapForum(m_activity, config);
    }

    @Override
    public void onCreateInAllProcesses(Application application, boolean isMergeProcess) {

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
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
