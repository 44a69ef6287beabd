package com.tradplus.ads.base.bean;

/** Stand-in for TradPlus (an ad service, not served): the ad unit and the network source that served an ad. */
public class TPAdInfo {
    /** The network's settings for the source; here only its app id. */
    public static class SourceConfig {
        private final String appId;

        public SourceConfig(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }

    public String tpAdUnitId;
    public String adSourceName;
    public String adSourceId;
    public SourceConfig configBean;

    public TPAdInfo(String unitId, String sourceName, String sourceId, String sourceAppId) {
        tpAdUnitId = unitId;
        adSourceName = sourceName;
        adSourceId = sourceId;
        configBean = new SourceConfig(sourceAppId);
    }
}
