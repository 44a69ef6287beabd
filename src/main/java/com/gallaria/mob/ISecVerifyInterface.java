package com.gallaria.mob;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMSVerificationResult;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMS_PreVerificationResult;

/**
 * Carrier phone number verification, loaded by name by CISMobSDK when SecVerifyEnabled is "true".
 * Each request answers once through its callback.
 */
public interface ISecVerifyInterface
{
    interface CISPreVerificationCallBack
    {
        void OnCallback(APIResult<CISSMS_PreVerificationResult> result);
    }

    interface CISRequestVerificationCallBack
    {
        void OnCallback(APIResult<CISSMSVerificationResult> result);
    }

    void preVerify(CISPreVerificationCallBack callBack);

    void verify(CISRequestVerificationCallBack callBack);
}
