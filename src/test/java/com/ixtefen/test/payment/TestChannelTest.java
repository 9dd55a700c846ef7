/*
 * Checks that switching on the test channel sends the payment-options load to it. The channel flag
 * is asserted off, then switched on, and a catalogue load is awaited as the OnPaymentOptionsLoaded
 * message.
 */
package com.ixtefen.test.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixtefen.gmsdkunity.features.IAP;

import org.junit.Test;

public class TestChannelTest extends PaymentTest {

    /** The switch sends the catalogue call to the test channel; the device has Play services. */
    @Test
    public void switchesToTestChannel() {
        assertTrue(IAP.isGooglePlayServicesAvailable());
        // The flag is asserted off first, so the later assertions show the effect of the switch.
        assertFalse(IAP.isTestChannelEnabled());
        IAP.setTestChannel(true);
        assertTrue(IAP.isTestChannelEnabled());

        iap.LoadPaymentOptions(1, 2, 0, false, "en_US", null, null, null);
        JsonObject options = await("OnPaymentOptionsLoaded");
        assertEquals(options.toString(), 0, resultCode(options));
        // The channel id and name in the loaded options identify the test channel, not a store
        // channel.
        assertEquals("999999", options.get("channelId").getAsString());
        assertEquals("Test Channel", options.get("channelName").getAsString());
    }
}
