package com.reyun.solar.engine.infos;

import org.json.JSONObject;

/** Stand-in for SolarEngine's register event (not served): the values it was built with. */
public class SERegisterEventModel {
    private final String m_text;

    public SERegisterEventModel(String registerType, String status, JSONObject custom) {
        m_text = "type=" + registerType + " status=" + status + " custom=" + custom;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
