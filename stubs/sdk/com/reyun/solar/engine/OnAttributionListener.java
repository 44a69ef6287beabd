package com.reyun.solar.engine;

import org.json.JSONObject;

/** Stand-in for SolarEngine's attribution callback (not served): the app's listener for attribution results. */
public interface OnAttributionListener {
    void onAttributionSuccess(JSONObject attribution);

    void onAttributionFail(int code);
}
