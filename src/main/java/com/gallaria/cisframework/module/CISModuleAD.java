/*
 * Builds the show-request data that Ret_ShowVideoAdRet returns, pairing an ad placement with the
 * module protocol that handles it.
 */
package com.gallaria.cisframework.module;

import com.gallaria.cisframework.protocol.ADProtocol;

/** What the ad modules share. */
public class CISModuleAD {
    public static ADProtocol.CISAdShowReqData CreateShowReqData(String pid, String protocol) {
        ADProtocol.CISAdShowReqData data = new ADProtocol.CISAdShowReqData();
        data.pid = pid;
        data.protocol = protocol;
        return data;
    }
}
