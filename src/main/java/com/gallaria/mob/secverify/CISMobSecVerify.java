/*
 * Adapts Mob SecVerify's callbacks to ISecVerifyInterface. preVerify and verify each start the SDK
 * call and turn its onComplete or onFailure into one APIResult for the caller's callback. A
 * failure logs the SDK's code and message and becomes an APIError with ER_SMS_SEND_FAIL. The
 * result object is still sent along with the error, so the receiver gets an errcode either way.
 */
package com.gallaria.mob.secverify;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMSRetCode;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMSVerificationResult;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMSVerifyType;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMS_PreVerificationResult;
import com.gallaria.mob.ISecVerifyInterface;
import com.mob.secverify.PreVerifyCallback;
import com.mob.secverify.SecVerify;
import com.mob.secverify.VerifyCallback;
import com.mob.secverify.datatype.VerifyResult;
import com.mob.secverify.exception.VerifyException;

/**
 * Phone number verification on Mob's SecVerify, loaded by name by CISMobSDK when SecVerifyEnabled is
 * "true". A verification answers usedType PhoneNumber and provider "mobsecverify".
 */
public class CISMobSecVerify implements ISecVerifyInterface
{
    private static final String TAG = "CISMobSecVerify";
    private static final String PROVIDER_PNV = "mobsecverify";

    public CISMobSecVerify()
    {
    }

    /**
     * Every failure maps to ER_SMS_SEND_FAIL whatever SecVerify's code was; e.getCode() is passed
     * as APIError.create's third argument and written to the log.
     */
    private static APIError GetError(VerifyException e)
    {
        CISApplication.LogE(TAG, "SecVerify failed: " + e.getCode() + " " + e.getMessage());
        return APIError.create(CISSMSRetCode.ER_SMS_SEND_FAIL.getValue(), e.getMessage(), e.getCode());
    }

    /**
     * Fills the fields both verify outcomes share; phone and zone are not set here and stay null.
     */
    private static CISSMSVerificationResult VerificationResult(CISSMSRetCode errcode)
    {
        CISSMSVerificationResult result = new CISSMSVerificationResult();
        result.usedType = CISSMSVerifyType.PhoneNumber;
        result.provider = PROVIDER_PNV;
        result.errcode = errcode;
        return result;
    }

    @Override
    public void preVerify(final CISPreVerificationCallBack callBack)
    {
        SecVerify.preVerify(new PreVerifyCallback() {
            @Override
            public void onComplete(Void data) {
                // onComplete receives Void, so reaching it means success, with SUCCESS as the
                // code.
                CISSMS_PreVerificationResult result = new CISSMS_PreVerificationResult();
                result.errcode = CISSMSRetCode.SUCCESS;
                callBack.OnCallback(APIResult.Success(result));
            }

            @Override
            public void onFailure(VerifyException e) {
                CISSMS_PreVerificationResult result = new CISSMS_PreVerificationResult();
                result.errcode = CISSMSRetCode.ER_SMS_SEND_FAIL;
                // The error result still carries the payload, with errcode ER_SMS_SEND_FAIL.
                callBack.OnCallback(APIResult.Error(GetError(e), result));
            }
        });
    }

    @Override
    public void verify(final CISRequestVerificationCallBack callBack)
    {
        SecVerify.verify(new VerifyCallback() {
            @Override
            public void onComplete(VerifyResult data) {
                // Success takes only the code and the shared fields from VerificationResult.
                CISSMSVerificationResult result = VerificationResult(CISSMSRetCode.SUCCESS);
                callBack.OnCallback(APIResult.Success(result));
            }

            @Override
            public void onFailure(VerifyException e) {
                CISSMSVerificationResult result = VerificationResult(CISSMSRetCode.ER_SMS_SEND_FAIL);
                // As in preVerify, the error APIResult carries both the APIError and a payload
                // holding ER_SMS_SEND_FAIL.
                callBack.OnCallback(APIResult.Error(GetError(e), result));
            }
        });
    }
}
