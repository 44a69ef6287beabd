package com.reyun.solar.engine.infos;

import org.json.JSONObject;

/** Stand-in for SolarEngine's purchase event (not served): the values it was built with. */
public class SEPurchaseEventModel {
    private final String m_text;

    public SEPurchaseEventModel(String orderId, float payAmount, String currencyType, String payType, String productId,
                                String productName, int productNum, int payStatus, String failReason, JSONObject custom) {
        m_text = "order=" + orderId + " amount=" + payAmount + " currency=" + currencyType + " payType=" + payType
                + " product=" + productId + " " + productName + " x" + productNum + " status=" + payStatus
                + " fail=" + failReason + " custom=" + custom;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
