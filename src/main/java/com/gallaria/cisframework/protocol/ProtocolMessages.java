/*
 * Builds the two messages that every protocol class shares, under the protocol name the caller
 * passes, so each class answers under its own PROTOCOL.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;

import java.util.HashMap;

/** What every protocol class sends alike, each under its own protocol name. */
final class ProtocolMessages {
    private ProtocolMessages() {
    }

    /**
     * Only success is always set; sdkId and extra are left out when null.
     */
    static void SendSDKInitResult(String protocol, String sdkId, boolean success, HashMap extra) {
        CISApiMessage msg = CISApiMessage.create(protocol, "SDKInitResult");
        if (sdkId != null) {
            msg.putProperty("sdkId", sdkId);
        }
        msg.putProperty("success", success);
        if (extra != null) {
            msg.putProperty("extra", extra);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Reply to GetSDKId, named "ret"; a null id gives a reply with no id property at all.
     */
    static CISApiMessage SDKIdRet(String protocol, String id) {
        CISApiMessage msg = CISApiMessage.create(protocol, "ret");
        if (id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }
}
