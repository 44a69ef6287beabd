/*
 * Tests the TradPlus rewarded-video module against a fake ad SDK, reaching into the module's
 * placement map by reflection to get each placement's TPReward and its listeners. SDKInit answers
 * only for category 4, and InitPlacements creates the rewarded videos, whose load answers arrive
 * once the main looper runs. ShowVideoAd answers at once, while the show and finish answers follow
 * later and carry the show's message id. The tests also cover failure paths, the timeout after
 * coming back to the app, and how tags, OAID, scenario and the personalised-ads setting reach the
 * SDK.
 */
package com.gallaria.tradplus;

import android.app.Activity;
import android.os.Looper;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.cisframework.CISApplication;
import com.google.gson.JsonObject;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.util.SegmentUtils;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;
import com.tradplus.ads.sigmob.SigmobInitManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISTradPlusTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.tradplus";
    /**
     * Key in the module's placement map that the empty placement resolves to, in the tests below.
     */
    private static final String UNIT = "tp_reward_default";

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the category 4 SDKInit, then InitPlacements with the given JSON array of placement
     * names. The ids 1 and 2 are reused by every test.
     */
    private void initWith(String placements) {
        send(PROTOCOL, "SDKInit", 1, "{\"category\":4,\"data\":{}}");
        send(PROTOCOL, "InitPlacements", 2, "{\"placements\":" + placements + "}");
    }

    /**
     * Calls ShowVideoAd synchronously and returns its result object; the ad's later answers arrive
     * as separate messages.
     */
    private JsonObject show(long id, String placement) {
        return call(PROTOCOL, "ShowVideoAd", id, "{\"placement\":\"" + placement + "\"}").getAsJsonObject("Properties").getAsJsonObject("result");
    }

    /**
     * Finds the CISTradPlus instance among the application's modules and returns that placement's
     * TPReward. Returns null if no such module is registered.
     */
    private TPReward reward(String placement) {
        List<?> modules = ReflectionHelpers.callStaticMethod(CISApplication.class, "getModules");
        for (Object module : modules) {
            if (module instanceof CISTradPlus) {
                Map<String, TPReward> rewards = ReflectionHelpers.getField(module, "m_rewardVideos");
                return rewards.get(placement);
            }
        }
        return null;
    }

    private RewardAdListener listener(String placement) {
        return ReflectionHelpers.getField(reward(placement), "adListener");
    }

    /**
     * Counts sent messages with the given Name, so tests can detect duplicate or missing answers.
     */
    private int count(String name) {
        int n = 0;
        for (JsonObject m : sent) {
            n += m.get("Name").getAsString().equals(name) ? 1 : 0;
        }
        return n;
    }

    private JsonObject lastResult(String name) {
        return lastSent(name).getAsJsonObject("result");
    }

    @Test
    public void initLoadsPlacementsAndARewardedShowFinishes() {
        assertEquals("TradPlusAdSDKInfo", call(PROTOCOL, "GetSDKId", 1, "{\"category\":4}").getAsJsonObject("Properties").get("id").getAsString());
        send(PROTOCOL, "SDKInit", 2, "{\"category\":2,\"data\":{}}");
        // A category 2 SDKInit gets no answer from this module.
        assertEquals(0, count("SDKInitResult"));
        // Three entries with a duplicated name lead to exactly two load answers below.
        initWith("[\"\",\"shop\",\"shop\"]");
        assertTrue(lastSent("SDKInitResult").get("success").getAsBoolean());
        assertEquals("TradPlusAdSDKInfo", lastSent("SDKInitResult").get("sdkId").getAsString());
        // another activity does not register the module twice
        Robolectric.buildActivity(Activity.class).setup();
        send(PROTOCOL, "SDKReInit", 3, "{\"data\":{}}");
        // SDKReInit adds exactly one more SDKInitResult, so the extra activity did not register a
        // second module.
        assertEquals(2, count("SDKInitResult"));

        idle();
        assertEquals(2, count("OnVideoAdLoad"));
        JsonObject load = lastResult("OnVideoAdLoad");
        assertTrue(load.get("success").getAsBoolean());
        assertEquals("shop", load.getAsJsonObject("data").get("pid").getAsString());
        assertEquals("SigMob", load.getAsJsonObject("data").get("network").getAsString());
        assertEquals("tp_app_placeholder", load.getAsJsonObject("data").get("nappid").getAsString());
        // The empty placement is ready, while a placement never initialized is not.
        assertTrue(call(PROTOCOL, "IsVideoAdReady", 4, "{\"placement\":\"\"}").getAsJsonObject("Properties").get("isReady").getAsBoolean());
        assertFalse(call(PROTOCOL, "IsVideoAdReady", 5, "{\"placement\":\"other\"}").getAsJsonObject("Properties").get("isReady").getAsBoolean());

        JsonObject ret = show(6, "shop");
        assertTrue(ret.get("success").getAsBoolean());
        // A second tap while the ad plays is refused and leaves the ad's answers to the first.
        assertEquals(-4, show(7, "shop").getAsJsonObject("error").get("subCode").getAsInt());
        assertEquals("shop", ret.getAsJsonObject("data").get("pid").getAsString());
        // The show answer is posted, so nothing arrives until the main looper idles.
        assertEquals(0, count("OnVideoAdShow"));
        idle();
        assertTrue(lastResult("OnVideoAdShow").get("success").getAsBoolean());
        JsonObject finish = lastResult("OnVideoAdFinish");
        assertTrue(finish.get("success").getAsBoolean());
        assertEquals("Finish", finish.getAsJsonObject("data").get("phase").getAsString());
        // Every show and finish answer must carry id 6 from the accepted show, not id 7 from the
        // refused one.
        for (JsonObject m : sent) {
            if (m.get("Name").getAsString().startsWith("OnVideoAd") && !m.get("Name").getAsString().equals("OnVideoAdLoad")) {
                assertEquals(6, m.get("MessageId").getAsLong());
            }
        }
    }

    @Test
    public void showFailsWithoutPlacementOrAdAndFinishFailsWithoutReward() {
        initWith("[]");
        // Before the looper has run, the empty placement's ad is not loaded, giving -4. A
        // placement never initialized gives -3.
        assertEquals(-4, show(1, "").getAsJsonObject("error").get("subCode").getAsInt());
        assertEquals(-3, show(2, "missing").getAsJsonObject("error").get("subCode").getAsInt());
        idle();
        assertTrue(reward(UNIT).isReady());
        // Invokes the fake SDK's load listener directly to simulate one ad layer failing.
        ReflectionHelpers.<LoadAdEveryLayerListener>getField(reward(UNIT), "loadListener")
                .oneLayerLoadFailed(new TPAdError(7, "no fill"), new TPAdInfo(UNIT, "Pangle", "p1", "a1"));
        JsonObject load = lastResult("OnVideoAdLoad");
        assertFalse(load.get("success").getAsBoolean());
        assertEquals(7, load.getAsJsonObject("error").get("subCode").getAsInt());
        // The failed layer's error code becomes subCode, and the network reported as Pangle is
        // answered as Toutiao.
        assertEquals("Toutiao", load.getAsJsonObject("data").get("network").getAsString());

        show(3, "");
        // Runs only the posted show task, so the closing callback below arrives while the show is
        // still in progress.
        shadowOf(Looper.getMainLooper()).runOneTask();
        listener(UNIT).onAdClosed(new TPAdInfo(UNIT, "Sigmob", UNIT, "a1"));
        JsonObject finish = lastResult("OnVideoAdFinish");
        assertFalse(finish.get("success").getAsBoolean());
        // Closing without a reward fails the finish with subCode -2. Idling afterwards must not
        // add a second finish.
        assertEquals(-2, finish.getAsJsonObject("error").get("subCode").getAsInt());
        idle();
        assertEquals(1, count("OnVideoAdFinish"));

        show(4, "");
        shadowOf(Looper.getMainLooper()).runOneTask();
        // A video error fails the finish with the SDK's message and code.
        listener(UNIT).onAdVideoError(new TPAdInfo(UNIT, "Sigmob", UNIT, "a1"), new TPAdError(9, "decode"));
        finish = lastResult("OnVideoAdFinish");
        assertEquals("decode", finish.getAsJsonObject("error").get("msg").getAsString());
        assertEquals(9, finish.getAsJsonObject("error").get("subCode").getAsInt());
    }

    @Test
    public void backInTheAppWithTheAdShowingFinishesWithTimeout() {
        initWith("[\"\"]");
        idle();
        show(5, "");
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(lastResult("OnVideoAdShow").get("success").getAsBoolean());
        // The ad still showing: no reward or close comes.
        ReflectionHelpers.setField(reward(UNIT), "adListener", null);
        // The ad's own screen resuming (back from the ad's page) is no timeout.
        Robolectric.buildActivity(Activity.class).setup();
        // Two seconds after another activity resumes, no finish has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(lastSent("OnVideoAdFinish"));
        launcher.pause().resume();
        // Idling without advancing the clock must not send the timeout yet.
        idle();
        assertNull(lastSent("OnVideoAdFinish"));
        // Two more seconds after the main activity resumed sends a Timeout finish with subCode -4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JsonObject finish = lastResult("OnVideoAdFinish");
        assertEquals("Timeout", finish.getAsJsonObject("error").get("msg").getAsString());
        assertEquals(-4, finish.getAsJsonObject("error").get("subCode").getAsInt());
    }

    @Test
    public void tagsOaidScenarioAndPersonalisedAdsReachTheSdk() {
        initWith("[\"\"]");
        send(PROTOCOL, "SetCustomTags", 3, "{\"placement\":\"\",\"customTags\":{\"level\":\"12\"}}");
        send(PROTOCOL, "SetCustomTags", 4, "{\"placement\":\"shop\",\"customTags\":{\"vip\":\"1\"}}");
        // Tags for the empty placement go into the SDK's global custom map, and tags for a named
        // placement go into that placement's map.
        assertEquals("12", ReflectionHelpers.<Map<?, ?>>getStaticField(SegmentUtils.class, "customMap").get("level"));
        Map<String, Map<?, ?>> perPlacement = ReflectionHelpers.getStaticField(SegmentUtils.class, "placementCustomMaps");
        assertEquals("1", perPlacement.get("shop").get("vip"));

        send(PROTOCOL, "SetOaid", 5, "{\"oaid\":\"oaid-1\"}");
        send(PROTOCOL, "InitPlacements", 6, "{\"placements\":[\"shop\"]}");
        // The OAID applies only to placements initialized after SetOaid: the default unit keeps
        // null params, while shop gets tap_oaid. The OAID is also passed to the Sigmob controller.
        assertNull(ReflectionHelpers.getField(reward(UNIT), "customParams"));
        assertEquals("oaid-1", ReflectionHelpers.<Map<?, ?>>getField(reward("shop"), "customParams").get("tap_oaid"));
        assertEquals("oaid-1", SigmobInitManager.getInstance().controller.getDevOaid());
        send(PROTOCOL, "ReportQueryAd", 7, "{\"placement\":\"shop\",\"sceneId\":\"store\"}");
        assertEquals("store", ReflectionHelpers.getField(reward("shop"), "scenario"));

        String key = "{\"key\":\"tradplus.personalizead.enable\"}";
        send(PROTOCOL, "SetSDKConfig", 8, "{\"values\":{\"tradplus.personalizead.enable\":\"false\"}}");
        assertEquals("false", call(PROTOCOL, "GetSDKConfig", 9, key).getAsJsonObject("Properties").get("value").getAsString());
        send(PROTOCOL, "SetSDKConfig", 10, "{\"values\":{\"tradplus.personalizead.enable\":\"yes\"}}");
        // A value other than true or false is ignored, so the earlier false remains.
        assertEquals("false", call(PROTOCOL, "GetSDKConfig", 11, key).getAsJsonObject("Properties").get("value").getAsString());
        send(PROTOCOL, "SetSDKConfig", 12, "{\"values\":{\"tradplus.personalizead.enable\":\"true\"}}");
        assertEquals("true", call(PROTOCOL, "GetSDKConfig", 13, key).getAsJsonObject("Properties").get("value").getAsString());
        // GetSDKConfig answers nothing for a key it does not handle.
        assertNull(call(PROTOCOL, "GetSDKConfig", 14, "{\"key\":\"other\"}"));
    }
}
