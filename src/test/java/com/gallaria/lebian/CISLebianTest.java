/*
 * Checks how QueryUpdate judges the latest version stored in the SDK's preferences against the
 * installed one. With nothing stored the request fails. A stored 127 means no update, while 128
 * and 130 mean an update that the stored flag marks as forced or not.
 */
package com.gallaria.lebian;

import android.content.Context;
import android.os.Looper;

import com.gallaria.cisframework.AppHarness;
import com.excelliance.lbsdk.LebianSdk;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISLebianTest extends AppHarness {
    private String queryUpdate(Integer latest, boolean force) {
        if (latest != null) {
            // commit writes synchronously, so the module sees the values when the query arrives. A
            // null latest writes nothing, which is why it must be the first case, before any value
            // is stored.
            RuntimeEnvironment.getApplication().getSharedPreferences(LebianSdk.PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(LebianSdk.KEY_LATEST, latest).putBoolean(LebianSdk.KEY_FORCE, force).commit();
        }
        send(CISLebianProtocol.PROTOCOL, "QueryUpdate", 1, "{\"tag\":\"launch\"}");
        // Idled so that work the query posted runs before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastSent("QueryUpdateRet").getAsJsonObject("result").get("success").getAsBoolean());
        return lastSent("QueryUpdateRet").getAsJsonObject("result").get("data").getAsString();
    }

    @Test
    public void queryUpdateComparesTheInstalledWithTheLatestVersion() {
        // Even a failed request reports success true; the outcome is in data.
        assertEquals("RequestFailed", queryUpdate(null, false));
        // 127 with force set still gives NoUpdates, so the flag matters only when the stored
        // version is newer.
        assertEquals("NoUpdates", queryUpdate(127, true));
        assertEquals("HasNotForceUpdate", queryUpdate(128, false));
        assertEquals("HasForceUpdate", queryUpdate(130, true));
    }
}
