package com.reyun.solar.engine.infos;

import org.json.JSONObject;

/** Stand-in for SolarEngine's login event (not served): the values it was built with. */
public class SELoginEventModel {
    private final String m_text;

    public SELoginEventModel(String loginType, String status, JSONObject custom) {
        m_text = "type=" + loginType + " status=" + status + " custom=" + custom;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
