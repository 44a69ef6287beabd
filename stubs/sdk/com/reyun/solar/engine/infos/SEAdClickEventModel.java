package com.reyun.solar.engine.infos;

import org.json.JSONObject;

/** Stand-in for SolarEngine's ad click event (not served): the values it was built with. */
public class SEAdClickEventModel {
    private final String m_text;

    public SEAdClickEventModel(String adPlatform, String mediationPlatform, int adType, String adId, JSONObject custom) {
        m_text = "platform=" + adPlatform + " mediation=" + mediationPlatform + " type=" + adType + " ad=" + adId
                + " custom=" + custom;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
