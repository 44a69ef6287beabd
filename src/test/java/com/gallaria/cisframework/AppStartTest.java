/*
 * Boots the app through the harness and checks three things: the Application is CISApplication, 15
 * modules were created, and two modules answer GetSDKId for the Supply category with their own
 * ids.
 */
package com.gallaria.cisframework;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppHarness {
    @Test
    public void everyModuleIsCreatedAndAnswersItsSDKId() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CISApplication);
        assertEquals(15, CISApplication.getModules().size());
        // The category travels as the enum's integer value, which each module converts back.
        String supply = "{\"category\":" + Defines.ProtocolCategory.Supply.getValue() + "}";
        assertEquals("WebViewSupplementarySDKInfo",
                call("com.gallaria.webview", "GetSDKId", 1, supply).getAsJsonObject("Properties").get("id").getAsString());
        assertEquals("LocationSupplementarySDKInfo",
                call("com.gallaria.location", "GetSDKId", 2, supply).getAsJsonObject("Properties").get("id").getAsString());
    }
}
