/*
 * Connects the CIS framework's ad protocol to TradPlus rewarded video ads. onActivityCreated
 * registers this object with the message dispatcher and the ad protocol, for the first activity
 * only. Init, InitSdk and every TPReward use that activity, so registration must come before any
 * protocol message. Receive_InitPlacements builds one TPReward per placement, attaches listeners
 * and keeps it in m_rewardVideos. Load, impression and close callbacks and ready queries keep
 * cached flags in m_rewardVideoReadyDict. A successful show request stores its message id, so the
 * later Show and Finish events go out as replies to it, and a resume check reports a timeout if no
 * close arrives.
 */
package com.gallaria.tradplus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.module.CISModuleAD;
import com.gallaria.cisframework.protocol.ADProtocol;
import com.gallaria.cisframework.protocol.SDKCoreProtocol;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.util.SegmentUtils;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class CISTradPlus implements ICIScustomSDK, CISApiDispatcher.CISApiProtocol, ADProtocol.IADProtocol ,ADProtocol.ISDKConfigProtocol {

    /**
     * Used both as the registration key with the dispatcher and the ad protocol, and as the
     * protocol field of every result and show request.
     */
    private static final String PROTOCOL = "com.gallaria.tradplus";
    private static final String PROVIDER = "TradPlus";
    private static final String TAG = "CISTradPlus";

    /**
     * Reported as sdkid in every result, in the init result and by Receive_GetSDKId.
     */
    private static final String SDKId = "TradPlusAdSDKInfo";

    /**
     * Each Init run creates this flag file when framework logging is verbose and deletes it
     * otherwise.
     */
    private final String debugFilePath = "/storage/emulated/0/Download/tp_debug_mode.flag";

    private Activity m_mainActivity;
    private String m_unitId = "";
    /**
     * Reset to false on the UI thread just before each showAd and set by onAdReward. Its value
     * when the ad closes or errors decides whether Finish is sent as success.
     */
    private boolean m_onVideoReward = false;

    /**
     * A successful show request sets both ids together. OnVideoAdShow consumes the first and
     * OnVideoAdFinish consumes both, so each request gets at most one Show and one Finish.
     */
    private Long showAdMsgId;
    private Long finishAdMsgId;
    /**
     * Set at impression and cleared by close or by the resume timeout; non-null means an ad is on
     * screen as far as this class can tell.
     */
    private TPAdInfo showingAdInfo;

    /**
     * Both tables are keyed by placement id, with a null or empty id mapped to m_unitId. The ready
     * table is only a cache, read by IsVideoAdReady and by ShowVideoAd's first check.
     */
    private Hashtable<String, TPReward> m_rewardVideos = new Hashtable();
    private Hashtable<String, Boolean> m_rewardVideoReadyDict = new Hashtable();


    private String tradplusAppID;

    private boolean isInited;

    /**
     * Translates TradPlus ad source names to the framework's network names. Keys match exactly, so
     * "Pangle" and "Pangle(cn)" both become "Toutiao", while "pangle" or an unlisted name passes
     * through unchanged.
     */
    private final Hashtable<String, String> ChannelMappingDict = new Hashtable<String, String>() {
        {
            put("unityads", "UnityAds");
            put("ironsource", "IronSource");
            put("audience-network", "FacebookAd");
            put("applovin", "Applovin");
            put("Mintegral", "Mobvista");
            put("admob", "AdMob");
            put("mopub", "MoPub");
            put("adcolony", "ADCOLONY");
            put("tapjoy", "Tapjoy");
            put("vungle", "Vungle");
            put("Tencent Ads", "GDTAd");
            put("Pangle(cn)", "Toutiao");
            put("Pangle", "Toutiao");
            put("Kuaishou Ads", "KuaiShou");
            put("Sigmob", "SigMob");
        }
    };

    /**
     * Builds a result for the given phase and placement, then fills the fields common to all
     * results.
     */
    private ADProtocol.CISAdResultData CreateResult(ADProtocol.CISAdResultPhase phase, TPAdInfo ad, String placeId) {
        ADProtocol.CISAdResultData data = new ADProtocol.CISAdResultData();
        data.phase = phase;
        data.pid = placeId;
        FillAdResultData(data, ad);
        return data;
    }

    /**
     * The three identifiers are always set; with a null ad, nappid, npid and network stay unset.
     * For an ad whose source is "admob", network becomes "AdMob".
     */
    private void FillAdResultData(ADProtocol.CISAdResultData d, TPAdInfo ad) {
        d.sdkid = SDKId;
        d.protocol = PROTOCOL;
        d.provider = PROVIDER;
        if(ad == null) return;
        d.nappid = ad.configBean.getAppId();
        d.npid = ad.adSourceId;
        String nw = ad.adSourceName;
        d.network = ChannelMappingDict.containsKey(nw) ? ChannelMappingDict.get(nw) : nw;
    }

    /**
     * A null or empty id falls back to the configured default unit: "" gives m_unitId, while "p1"
     * stays "p1".
     */
    private String GetPlacementId(String placementId) {
        return (placementId != null && !placementId.isEmpty()) ? placementId : m_unitId;
    }

    /**
     * Logs an error and returns null when the normalized placement has no TPReward, so callers
     * treat null as "not created yet".
     */
    private TPReward GetTPRewardByPlacement(String placementId) {
        placementId = GetPlacementId(placementId);
        TPReward rewardVideo = null;
        if(m_rewardVideos.containsKey(placementId)) {
            rewardVideo = m_rewardVideos.get(placementId);
            if(rewardVideo != null) {
                return rewardVideo;
            }
        }
        CISApplication.LogE(TAG, String.format("RewardVideo of placementid %s not found.", placementId));
        return null;
    }

    // ICIScustomSDK impl

    public void onCreate(Application app) {
    }

    public void onActivityCreated(Activity activity) {
        // Only the first (main) activity: registering again would handle every message twice.
        if (m_mainActivity != null) return;
        m_mainActivity = activity;
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
        CISApplication.LogD(TAG, "register protocol");
        ADProtocol.RegisterProtocol(PROTOCOL, this);
    }

    /**
     * If an impression was seen but no close arrived before the game's activity came back, waits 2000 ms. If
     * the ad is still marked showing, it reports Finish as a failure with "Timeout" and code -4.
     * onAdClosed clears showingAdInfo, so a close within the delay cancels this. The check runs on
     * the main thread, as the ad callbacks do.
     */
    public void onActivityResumed(Activity activity) {

        // CheckReward if fails for lack of onVideoReward; only the game's activity coming back counts, not the ad's own
        if(activity == m_mainActivity && showingAdInfo != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(showingAdInfo != null) {
                        OnVideoAdFinish(false, showingAdInfo, showingAdInfo.tpAdUnitId, "Timeout", -4);
                        showingAdInfo = null;
                    }
                }
            }, 2000);
        }
    }
    public void onActivityDestroyed(Activity activity) {}
    public void onActivityPaused(Activity activity) {}
    public void onActivityStarted(Activity activity) {}
    public void onActivityStopped(Activity activity) {}

    /**
     * Only the AD category starts Init; other categories are ignored.
     */
    public void Receive_SDKInit(HashMap extra, Defines.ProtocolCategory category) {
        CISApplication.LogD(TAG, "Receive_SDKInit");
        if(category == Defines.ProtocolCategory.AD)
            Init(extra);
    }

    /**
     * Reads the default placement and the app id from configuration keyed by this class's name,
     * then starts the SDK with the main activity, so onActivityCreated must have run first. The
     * extra map is not read. Success is always reported as true, even when the debug-file step
     * throws.
     */
    private void Init(HashMap extra) {

        m_unitId = CISApplication.GetConfigData(this.getClass().getName(), "PlacementId");
        tradplusAppID = CISApplication.GetConfigData(this.getClass().getName(), "tradplusAppID");
        InitSdk(m_mainActivity, tradplusAppID);
        CISApplication.LogD(TAG, "Receive_SDKInit: " + m_unitId + " tradplusAppID = " + tradplusAppID);

        // for Debug
        try{
            File f = new File(debugFilePath);
            // Verbose logging turns on SDK debug mode and creates the flag file; otherwise the
            // file is deleted. Any exception here is only printed and init carries on.
            if(CISApplication.getLogVerb())
            {
                TradPlusSdk.setDebugMode(true);
                CISApplication.LogD(TAG, "Debug File at " +debugFilePath );
                if(f.createNewFile())
                    CISApplication.LogD(TAG, "Tradplus Create Debug File Success.");
            } else {
                f.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        ADProtocol.Send_SDKInitResult(SDKId, true, null);
    }

    // ISDKConfigProtocol impl
    public CISApiDispatcher.CISApiMessage Receive_GetSDKConfig(String key) {
        // OPTIONS:
        // tradplus.personalizead.enable
        if("tradplus.personalizead.enable".equals(key)) {
            // Only the personalized-ad key is answered, as "true" or "false"; any other key falls
            // through to null.
            return SDKCoreProtocol.Ret_GetSDKConfigRet(TradPlusSdk.isOpenPersonalizedAd() ? "true" : "false", PROTOCOL);
        }
        return null;
    }

    @Override
    public void Receive_SetSDKConfig(HashMap<String, String> values) {
        if(values == null) return;
        // OPTIONS:
        // tradplus.personalizead.enable
        String v = values.getOrDefault("tradplus.personalizead.enable", null);
        if(v != null) {
            if (v.equals("true")) {
                TradPlusSdk.setOpenPersonalizedAd(true);
            }
            else if (v.equals("false")) {
                TradPlusSdk.setOpenPersonalizedAd(false);
            }
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocol) {
        return ADProtocol.Ret_GetSDKIdRet(SDKId);
    }

    // CISApiProtocol impl
    public CISApiDispatcher.CISApiMessage processMessageCall(String name, CISApiDispatcher.CISApiMessage v) {
        // Synchronous calls are not handled: every name gets null.
        return null;
    }

    private String m_oaid;

    @Override
    public void processMessage(String name, CISApiDispatcher.CISApiMessage v) {
        try {
            switch (name) {
                case "SDKReInit": {
                    HashMap map = v.getProperty("data", HashMap.class);
                    Init(map);
                    break;
                }
                case "ReportQueryAd": {
                    String placementId = v.getPropertyString("placement");
                    String sceneId = v.getPropertyString("sceneId");
                    ReportQueryAd(placementId, sceneId);
                    break;
                }
                case "SetCustomTags": {
                    HashMap tags = v.getProperty("customTags", HashMap.class);
                    SetCustomTags(v.getPropertyString("placement"), tags);
                    break;
                }
                case "SetOaid":
                    m_oaid = v.getPropertyString("oaid");
                    break;
                default:
                    break;
            }
        }catch(Exception e) {
            Log.e(v.Protocol, "ProcessMsg - " +  name + "\n " + e);
            e.printStackTrace();
        }

    }

    /**
     * Installs each channel's custom controller so they are in place before TradPlus starts. The
     * finally block makes initSdk run even if controller setup throws an unchecked exception. Only
     * the Sigmob controller receives the stored OAID.
     */
    private void InitSdk(Context context, String tradplusAppID) {
        try {
            callChannelCustomController("com.tradplus.ads.taptap.TapTapInitManager", "setTTCustomController", "com.gallaria.tradplus.TapAdController", null);
            callChannelCustomController("com.tradplus.ads.kwad_ads.KuaishouInitManager", "setKsCustomController", "com.gallaria.tradplus.KuaishouAdController", null);
            callChannelCustomController("com.tradplus.ads.toutiao.ToutiaoInitManager", "setTTCustomController", "com.gallaria.tradplus.CSJAdController", null);
            callChannelCustomController("com.tradplus.ads.sigmob.SigmobInitManager", "setTTCustomController", "com.gallaria.tradplus.SigmobAdController", m_oaid);

        }catch (Exception e) {
            CISApplication.LogD(TAG, "Failed to set custom controller for tradplus subsdks: " + e);
        } finally {
            CISApplication.LogD(TAG, "Tradplus initSdk.");
            TradPlusSdk.initSdk(context, tradplusAppID);
        }
    }

    /**
     * Loads both classes through the main activity's class loader, so a channel whose adapter is
     * absent is skipped with a log line instead of failing init. A non-null args selects the
     * controller's one-String constructor, otherwise its no-arg one. getInstance is static, hence
     * the null receiver.
     */
    private void callChannelCustomController(String initManagerCls,String customControllerMethod, String customController, String args){
        ClassLoader classLoader = m_mainActivity.getClassLoader();
        try {
            Class<?> initManagerCompCls = classLoader.loadClass(initManagerCls);
            Class<?> customControllerCls = classLoader.loadClass(customController);
            if (initManagerCompCls != null  && customControllerCls != null){
                Object cusObj;
                if(args != null){
                    cusObj = customControllerCls.getConstructor(String.class).newInstance(args);
                }else {
                    cusObj = customControllerCls.newInstance();
                }

                Object compObj = initManagerCompCls.getMethod("getInstance").invoke(null);
                // The setter takes the channel's controller type, which the controller extends.
                Method setCustomController = initManagerCompCls.getMethod(customControllerMethod, customControllerCls.getSuperclass());
                setCustomController.invoke(compObj, cusObj);
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | InstantiationException e) {
            CISApplication.LogD(TAG, "Failed to set custom controller for tradplus subsdks: " + e);
        }
    }

    // ADProtocol ++

    public void Receive_InitPlacements(String[] placements) {
        // Runs InitSdk again before creating rewards. A null or empty array creates only the
        // default placement; otherwise every id is created, with null or empty ids mapped to
        // m_unitId. Existing entries are kept, so ["", "p1"] with the default already present
        // creates only "p1", and repeated calls never replace listeners.
        InitSdk(m_mainActivity, tradplusAppID);
        if (placements == null || placements.length == 0) { // special case
            if(GetTPRewardByPlacement(null) == null)
                TryAddRewardVideo(m_unitId);
            return;
        }

        for(String holderId : placements) {
            if(holderId == null || holderId.isEmpty()) holderId = m_unitId;
            if(GetTPRewardByPlacement(holderId) == null)
                TryAddRewardVideo(holderId);
        }

    }

       /**
        * Creates the TPReward for one placement and passes a non-empty OAID as the "tap_oaid"
        * custom parameter. It then attaches listeners and stores the reward, replacing any earlier
        * entry for holderId.
        */
       void TryAddRewardVideo(String holderId) {
            TPReward rewardVideo = new TPReward(m_mainActivity, holderId);
            if(m_oaid != null && !m_oaid.isEmpty()){
                CISApplication.Log(TAG, "set oaid:" + m_oaid);

                Map<String, Object> map = new HashMap<>();
                map.put("tap_oaid",m_oaid);
                rewardVideo.setCustomParams(map);
            }
           AddListenersForRewardVideo(rewardVideo);
            m_rewardVideos.put(holderId, rewardVideo);
        }

        public void Receive_LoadVideoAd(final String placement_id) {
    }

    /**
     * The refresh is posted to the UI thread, but the return value is read from the cache right
     * away. Called off the UI thread, it answers with the state from before this refresh; on the
     * UI thread runOnUiThread runs at once, so the answer is current.
     */
    public CISApiDispatcher.CISApiMessage Receive_IsVideoAdReady(final String placement_id) {
        m_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TPReward rewardVideo = GetTPRewardByPlacement(placement_id);
                if(rewardVideo == null) return;
                // Normalized the same way as GetPlacementId, so GetIsReadyByPlacement reads the
                // same key.
                m_rewardVideoReadyDict.put((placement_id == null || placement_id.isEmpty()) ? m_unitId : placement_id , rewardVideo.isReady());
                CISApplication.LogD(TAG,"isready trad: "+rewardVideo.isReady());
            }
        });
        return ADProtocol.Ret_IsVideoAdReadyRet(GetIsReadyByPlacement(placement_id));
    }

    /**
     * The cached check only logs; the decision uses the TPReward's live isReady. A missing
     * placement returns error -3 and a not-ready one returns -4. Success means the show was posted
     * to the UI thread, not that the ad appeared.
     */
    public CISApiDispatcher.CISApiMessage Receive_ShowVideoAd(final String placement_id) {
        if(!GetIsReadyByPlacement(placement_id)) {
            CISApplication.LogE(TAG, "not ready");
        }

        CISApiDispatcher.CISApiMessage msgCtx = CISApiDispatcher.MsgCtx();
         TPReward rewardVideo = GetTPRewardByPlacement(placement_id);

        if(rewardVideo == null) {
            ADProtocol.CISAdShowReqData reqData = new ADProtocol.CISAdShowReqData();
            reqData.pid = GetPlacementId(placement_id);
            reqData.protocol = PROTOCOL;
            return ADProtocol.Ret_ShowVideoAdRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(), "videoad not found", -3, reqData));
        }

        ADProtocol.CISAdShowReqData reqData = CISModuleAD.CreateShowReqData(GetPlacementId(placement_id), PROTOCOL);

        if(rewardVideo.isReady()) {
            // The request's message id is kept for both the show and finish events. They are later
            // sent as replies to this call; a refused call leaves those of a running ad alone.
            showAdMsgId = msgCtx.MessageId;
            finishAdMsgId = msgCtx.MessageId;
            m_mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_onVideoReward = false;
                    Log.d(TAG, "show ad");
                    // "non-id" is passed as the scene id.
                    rewardVideo.showAd(m_mainActivity, "non-id");
                }
            });
            return ADProtocol.Ret_ShowVideoAdRet(APIResult.Success(reqData));
        } else {
            return ADProtocol.Ret_ShowVideoAdRet(APIResult.Error(Defines.APICommonError.OperationFailed.getValue(),  "videoad not ready", -4, reqData));
        }
    }

    /**
     * Wires the TPReward callbacks to framework events. Impression sends Show, reward sets the
     * flag, and close or video error sends Finish. Each layer's load result sends Load and updates
     * the ready cache.
     */
    private void AddListenersForRewardVideo(TPReward rewardVideo) {

        rewardVideo.setAdListener(new RewardAdListener() {
            @Override
            public void onAdLoaded(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdFailed(TPAdError error) {

            }

            @Override
            public void onAdImpression(TPAdInfo tpAdInfo) {
                // Stores the showing ad for the resume timeout and sends Show if a request is
                // pending. It marks the unit not ready until a later load or close refreshes the
                // cache.
                if (tpAdInfo == null) return;
                showingAdInfo = tpAdInfo;
                OnVideoAdShow(showingAdInfo);
                m_rewardVideoReadyDict.put(tpAdInfo.tpAdUnitId, false);
            }

            @Override
            public void onAdClicked(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdReward(TPAdInfo tpAdInfo) {
                CISApplication.LogD(TAG, "Reward");
                m_onVideoReward = true;
            }

            @Override
            public void onAdVideoStart(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdVideoEnd(TPAdInfo tpAdInfo) {

            }

            @Override
            public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
                CISApplication.LogE(TAG, "onAdVideoError");
                // Sends Finish with the current reward flag. OnVideoAdFinish clears finishAdMsgId,
                // so a close arriving after this error sends no second Finish.
                OnVideoAdFinish(m_onVideoReward, tpAdInfo, tpAdInfo.tpAdUnitId, tpAdError.getErrorMsg(), tpAdError.getErrorCode());
            }

            @Override
            public void onAdClosed(TPAdInfo tpAdInfo) {
                // A rewarded close is a success; otherwise the error is "operation failed" with
                // code -2. Clearing showingAdInfo cancels a pending resume timeout, and then the
                // cache is refreshed from the live isReady.
                if (tpAdInfo == null) return;
                OnVideoAdFinish(m_onVideoReward, tpAdInfo, tpAdInfo.tpAdUnitId, "operation failed", -2);
                showingAdInfo = null;
                 TPReward rewardVideo = GetTPRewardByPlacement(tpAdInfo.tpAdUnitId);
                if(rewardVideo == null) return;
                m_rewardVideoReadyDict.put(tpAdInfo.tpAdUnitId, rewardVideo.isReady());
            }
        });


        rewardVideo.setAllAdLoadListener(new LoadAdEveryLayerListener() {
            @Override
            public void oneLayerLoadStart(TPAdInfo tpAdInfo) {

            }

            // Sends a Load failure for each failed layer, so one load may produce several failure
            // events before a success.
            @Override
            public void oneLayerLoadFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {//非竞价失败回调
                CISApplication.LogE(TAG, "load failed. Error Message:" + tpAdError.getErrorMsg());
                CISApplication.LogE(TAG, "load failed. Error Code:" + tpAdError.getErrorCode());
                OnVideoAdLoad(false, tpAdInfo, tpAdError);
            }

            @Override
            public void oneLayerLoaded(TPAdInfo tpAdInfo) {//非竞价成功回调
                if (tpAdInfo == null) return;
                CISApplication.LogD(TAG, "load succeeded:" + tpAdInfo.adSourceName);
                OnVideoAdLoad(true, tpAdInfo, null);
                // Any single layer loading marks the unit ready.
                m_rewardVideoReadyDict.put(tpAdInfo.tpAdUnitId, true);
            }

            @Override
            public void onAdAllLoaded(boolean b) {

            }

            @Override
            public void onAdIsLoading(String s) {

            }

            @Override
            public void onAdStartLoad(String s) {

            }

            @Override
            public void onBiddingStart(TPAdInfo tpAdInfo) {//竞价开始

            }

            @Override
            public void onBiddingEnd(TPAdInfo tpAdInfo, TPAdError tpAdError) {//竞价结束
            }
        });
    }

    // ADProtocol--

    private void OnVideoAdFinish(boolean isFinish, TPAdInfo tpAdInfo, String placement_id, String reason, int code) {
        // Sends only while a show request's id is pending, and SetNextSendMsgId makes the event a
        // reply to that request. Clearing both ids means a later close, error or timeout for the
        // same show sends nothing, and no Show can follow Finish. Without a pending id the event
        // is dropped.
        if(finishAdMsgId!= null){
            CISApiDispatcher.SetNextSendMsgId(finishAdMsgId);
            finishAdMsgId = null;
            showAdMsgId = null;


            ADProtocol.CISAdResultData result = new ADProtocol.CISAdResultData();
            result.phase = ADProtocol.CISAdResultPhase.Finish;
            result.pid = placement_id;
            FillAdResultData(result, tpAdInfo);


            ADProtocol.Send_OnVideoAdFinish(
                    isFinish ? APIResult.Success(result) : APIResult.Error(Defines.APICommonError.OperationFailed.getValue(),
                            reason,
                            code,
                            result)
            );
        }
    }

    /**
     * Sends Show once per request, as a reply to it, with the placement taken from the ad info.
     */
    private void OnVideoAdShow(TPAdInfo tpAdInfo ) {

        if(showAdMsgId != null){
            CISApiDispatcher.SetNextSendMsgId(showAdMsgId);
            showAdMsgId = null;
            ADProtocol.CISAdResultData result = CreateResult( ADProtocol.CISAdResultPhase.Show, tpAdInfo, tpAdInfo.tpAdUnitId );
            ADProtocol.Send_OnVideoAdShow(result);
        }
    }

    /**
     * Load events carry no stored message id and are sent for every layer result, whether or not a
     * request asked for one.
     */
    private void OnVideoAdLoad(boolean isLoaded, TPAdInfo tpAdInfo, TPAdError tpAdError) {
        ADProtocol.CISAdResultData result = CreateResult( ADProtocol.CISAdResultPhase.Load, tpAdInfo, tpAdInfo.tpAdUnitId );
        ADProtocol.Send_OnVideoAdLoad(
                isLoaded ?
                        APIResult.Success(result) :
                        APIResult.Error(Defines.APICommonError.OperationFailed.getValue(),
                                tpAdError.getErrorMsg(),
                                tpAdError.getErrorCode(),
                                result)
        );
    }

    /**
     * Calls entryAdScenario with the scene id on that placement's TPReward; an unknown placement
     * is only logged by the lookup.
     */
    private void ReportQueryAd(String placementId, String sceneId) {
         TPReward rewardVideo = GetTPRewardByPlacement(placementId);
        if(rewardVideo == null) return;
        CISApplication.LogD(TAG,"ReportQueryAd");
        rewardVideo.entryAdScenario(sceneId);
    }

    /**
     * A null or empty placement sets the global custom map; otherwise only that placement's map is
     * set.
     */
    private void SetCustomTags(String placementId, HashMap dict) {
        if(placementId == null || placementId.isEmpty()) {
            SegmentUtils.initCustomMap(dict);
        } else {
            SegmentUtils.initPlacementCustomMap(placementId, dict);
        }
    }

    /**
     * Reads only the cache; an unknown placement, or one never loaded or queried, counts as not
     * ready.
     */
    private boolean GetIsReadyByPlacement(String placement_id) {

        if(placement_id == null || placement_id.isEmpty()) placement_id = m_unitId;
        if(m_rewardVideoReadyDict.containsKey(placement_id)){
            Boolean r = m_rewardVideoReadyDict.get(placement_id);
            if(r!=null) return r.booleanValue();
        }
        return false;
    }
}
