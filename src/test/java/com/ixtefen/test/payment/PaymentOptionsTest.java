/*
 * Tests IAP's queries for payment options, the payment country code and app items, each made under
 * the guest login set up by PaymentTest.
 */
package com.ixtefen.test.payment;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtefen.gmsdkunity.features.IAP;
import com.ixtefen.sdk.android.payment.model.LocalizeResult;

import org.junit.Test;

public class PaymentOptionsTest extends PaymentTest {

    /**
     * The Play channel's denominations priced for the locale's region, rebate cards left out
     * (rebate flag 0); the localization asked for fails, as billing can't run on this device.
     */
    @Test
    public void loadsDenominationsOfPlayChannel() {
        // Locale "vi_VN" is passed, and the three trailing arguments are null.
        iap.LoadPaymentOptions(1, 2, 0, true, "vi_VN", null, null, null);
        JsonObject options = await("OnPaymentOptionsLoaded", 30_000);
        assertEquals(options.toString(), 0, resultCode(options));
        // The reply names channel 201069.
        assertEquals("201069", options.get("channelId").getAsString());
        // The reply carries localizeResult as an integer, so it is compared with the enum's
        // ordinal.
        assertEquals(LocalizeResult.FAILED.ordinal(), options.get("localizeResult").getAsInt());
        JsonArray items = options.getAsJsonArray("data");
        assertEquals(3, items.size());
        // Index 1 is item 1002, priced in VND with 50 promo points.
        JsonObject gems500 = items.get(1).getAsJsonObject();
        assertEquals("1002", gems500.get("itemId").getAsString());
        assertEquals("109.000 ₫", gems500.get("price").getAsString());
        assertEquals("VND", gems500.get("priceCode").getAsString());
        assertEquals(50, gems500.get("promoPoints").getAsInt());
    }

    /** The country code comes from Play Billing, which reports billing unavailable here. */
    @Test
    public void countryCodeReportsBillingUnavailable() {
        // Unlike the other calls, this one is static on IAP.
        IAP.GetPaymentCountryCode();
        JsonObject result = await("OnGetPaymentCountryCode", 30_000);
        assertEquals(result.toString(), 4010, resultCode(result));
    }

    @Test
    public void getsAppItems() {
        // Asking for item "7" returns exactly one item, with id 7.
        iap.GetAppItems(1, 2, "en_US", new String[]{"7"});
        JsonObject result = await("OnGetAppItems");
        assertEquals(result.toString(), 0, resultCode(result));
        JsonArray items = result.getAsJsonArray("data");
        assertEquals(1, items.size());
        assertEquals(7, items.get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals("Starter Pack", items.get(0).getAsJsonObject().get("name").getAsString());
    }
}
