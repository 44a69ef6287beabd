/*
 * Checks that a QueryUpdate arriving after the application started, but before any activity
 * exists, produces no reply. It then checks that the same message is answered once the launcher
 * activity is up. It calls the dispatcher directly because the harness always starts the activity
 * first.
 */
package com.gallaria.lebian;

import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app started, no activity yet: a query is logged and dropped. */
@RunWith(RobolectricTestRunner.class)
public class CISLebianBeforeActivityTest {
    @Test
    public void queryBeforeAnyActivityIsDropped() {
        List<String> sent = new ArrayList<>();
        CISApiDispatcher.SetEngineListener(sent::add);
        String query = "{\"Protocol\":\"com.gallaria.lebian\",\"Name\":\"QueryUpdate\",\"MessageId\":1,\"Properties\":{}}";
        CISApiDispatcher.ReceiveMessage(query);
        // Idling runs any work the query posted, so an empty list means nothing was sent, not
        // merely nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent.size());
        Robolectric.buildActivity(CISMainActivity.class).setup();
        CISApiDispatcher.ReceiveMessage(query);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent.size());
    }
}
