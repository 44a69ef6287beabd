package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;

/** Messages about an SDK itself rather than its service: its settings, answered under the module's protocol. */
public class SDKCoreProtocol {
    public static CISApiMessage Ret_GetSDKConfigRet(String value, String protocol) {
        CISApiMessage msg = CISApiMessage.create(protocol, "ret");
        if (value != null) {
            msg.putProperty("value", value);
        }
        return msg;
    }
}
