package com.gallaria.cisframework;

import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;

import java.util.HashMap;

/**
 * Native unit-test actions. A module arms an action (under a parent action) and later triggers it,
 * with an error when it failed. Each action's status is kept, and each change is sent to the engine
 * as "UnitTestActionStatus" under the module's protocol.
 */
public class CISUnitTest {
    private static final String TAG = "CISUnitTest";
    private static final HashMap<String, Defines.CISNativeUnitTestStatus> s_status = new HashMap<>();

    static void Reset() {
        s_status.clear();
    }

    public static void InitAndAwakeAction(String action, String protocol, String parent) {
        SetStatus(action, protocol, parent, Defines.CISNativeUnitTestStatus.Pending, null);
    }

    public static void TriggerAction(String action, String protocol, String parent) {
        SetStatus(action, protocol, parent, Defines.CISNativeUnitTestStatus.Succeeded, null);
    }

    public static void TriggerAction(String action, String protocol, String parent, APIError error) {
        SetStatus(action, protocol, parent, error == null ? Defines.CISNativeUnitTestStatus.Succeeded
                : Defines.CISNativeUnitTestStatus.Failed, error);
    }

    private static void SetStatus(String action, String protocol, String parent,
                                  Defines.CISNativeUnitTestStatus status, APIError error) {
        if (s_status.put(protocol + "/" + action, status) == status && error == null) {
            return;
        }
        CISApplication.LogD(TAG, protocol + " " + action + ": " + status);
        CISApiMessage msg = CISApiMessage.create(protocol, "UnitTestActionStatus");
        msg.putProperty("action", action);
        msg.putProperty("parent", parent);
        msg.putProperty("status", status.getValue());
        if (error != null) {
            msg.putProperty("error", error);
        }
        CISApiDispatcher.SendMessage(msg);
    }
}
