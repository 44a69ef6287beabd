package com.tradplus.ads.base.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for TradPlus (an ad service, not served): keeps the custom traffic-segment maps it is given. */
public class SegmentUtils {
    private static Map customMap;
    private static final Map<String, Map> placementCustomMaps = new HashMap<>();

    public static void initCustomMap(Map map) {
        customMap = map;
    }

    public static void initPlacementCustomMap(String placementId, Map map) {
        placementCustomMaps.put(placementId, map);
    }
}
