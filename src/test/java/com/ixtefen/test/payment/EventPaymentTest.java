/*
 * Tests IAP's event payment calls under the guest login that PaymentTest sets up: loading the
 * active event configs, loading event payment options, and processing an event payment.
 */
package com.ixtefen.test.payment;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixtefen.stubs.backend.PaymentRoutes;

import org.junit.Test;

import java.util.Map;

public class EventPaymentTest extends PaymentTest {

    @Test
    public void loadsActiveEventConfigs() {
        iap.LoadEventConfigs("VN", true);
        JsonObject result = await("OnLoadEventConfigsResult");
        // The whole reply is the failure message, so a wrong code shows its full contents.
        assertEquals(result.toString(), 0, resultCode(result));
        JsonArray events = result.getAsJsonArray("data");
        assertEquals(1, events.size());
        // Reads the first config entry of the first event in the reply.
        JsonObject config = events.get(0).getAsJsonObject().getAsJsonArray("config").get(0).getAsJsonObject();
        assertEquals(1002, config.get("itemId").getAsLong());
        // A delta of 0 requires the price to match exactly.
        assertEquals(89000.0, config.get("price").getAsDouble(), 0);
    }

    @Test
    public void loadsEventPaymentOptions() {
        iap.LoadEventPaymentOptions(1, 2, "VN", "vi_VN", false);
        JsonObject result = await("OnEventPaymentOptionsLoaded");
        assertEquals(result.toString(), 0, resultCode(result));
        assertEquals(1, result.getAsJsonArray("events").get(0).getAsJsonObject().get("id").getAsLong());
        // Index 1 of the items list is checked, with its price already formatted for the region.
        JsonObject gems500 = result.getAsJsonArray("items").get(1).getAsJsonObject();
        assertEquals("89.000 ₫", gems500.get("price").getAsString());
    }

    /** The event transaction is opened, and cancelled when the Play purchase can't start. */
    @Test
    public void eventPaymentOpensAndCancelsEventTransaction() {
        // The wait is up to 60 seconds. The reply code is 4010, and the first recorded event
        // transaction (iterator().next() throws if none exists) has item 1002 and status
        // cancelled.
        iap.ProcessEventPayment(1, 2, "VN", "1002", "1", 0, "");
        JsonObject result = await("OnEventPaymentProcessed", 60_000);
        assertEquals(result.toString(), 4010, resultCode(result));
        Map<String, Object> txn = PaymentRoutes.eventTransactions().values().iterator().next();
        assertEquals("1002", txn.get("item_id"));
        assertEquals("cancelled", txn.get("status"));
    }
}
