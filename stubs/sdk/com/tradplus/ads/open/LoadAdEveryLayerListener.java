package com.tradplus.ads.open;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

/** Stand-in for TradPlus (an ad service, not served): the progress of a load, layer by layer of the waterfall. */
public interface LoadAdEveryLayerListener {
    void oneLayerLoadStart(TPAdInfo info);

    void oneLayerLoadFailed(TPAdError error, TPAdInfo info);

    void oneLayerLoaded(TPAdInfo info);

    void onAdAllLoaded(boolean loaded);

    void onAdIsLoading(String unitId);

    void onAdStartLoad(String unitId);

    void onBiddingStart(TPAdInfo info);

    void onBiddingEnd(TPAdInfo info, TPAdError error);
}
