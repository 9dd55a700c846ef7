/*
 * Tests IAP purchase flows: the Play path, the test channel that IAP.setTestChannel switches on
 * (PaymentTest switches it off after each test), an eligibility refusal, the purchase page and
 * inventory scans. PaymentRoutes.transactions lists the transactions the backend recorded, in
 * order, and setPaid controls whether a commit is recorded as paid.
 */
package com.ixtefen.test.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixtefen.example.Screen;
import com.ixtefen.gmsdkunity.features.IAP;
import com.ixtefen.sdk.android.payment.ui.PaymentPageActivity;
import com.ixtefen.stubs.backend.PaymentRoutes;

import org.junit.Test;

import java.util.Map;

public class PurchaseTest extends PaymentTest {

    /** The Play path gets as far as Play Billing, which is unavailable on this device. */
    @Test
    public void playPurchaseReportsBillingUnavailable() {
        // The reply code is 4010 at payment step 2, and the backend records no transaction.
        iap.purchase(1, 2, "1001", "US", 0, "gd");
        JsonObject result = await("OnPaymentProcessed", 60_000);
        assertEquals(result.toString(), 4010, resultCode(result));
        assertEquals(2, result.get("paymentStep").getAsInt());
        assertTrue(PaymentRoutes.transactions().isEmpty());
    }

    /** The test channel checks eligibility, then commits: unpaid unless the stand-in is set paid. */
    @Test
    public void testChannelCommitsOnlyWhenPaid() {
        IAP.setTestChannel(true);
        iap.purchase(1, 2, "1001", "US", 0, "");
        // Before setPaid the commit is recorded as unpaid, and the reply code is 1005.
        JsonObject unpaid = await("OnPaymentProcessed");
        assertEquals(unpaid.toString(), 1005, resultCode(unpaid));
        assertEquals("unpaid", PaymentRoutes.transactions().get(0).get("status"));

        PaymentRoutes.setPaid(true);
        iap.purchase(1, 2, "1001", "US", 0, "");
        JsonObject paid = await("OnPaymentProcessed");
        assertEquals(paid.toString(), 0, resultCode(paid));
        // The paid purchase is the second one recorded, at index 1, under channel 999999. Its
        // txn_id matches the reply's transactionId, and the reply reports 100 app points.
        Map<String, Object> txn = PaymentRoutes.transactions().get(1);
        assertEquals("paid", txn.get("status"));
        assertEquals("999999", txn.get("channel_id"));
        JsonObject info = paid.getAsJsonObject("transactionInfo");
        assertEquals(txn.get("txn_id"), info.get("transactionId").getAsString());
        assertEquals(100, info.get("appPoints").getAsInt());
        // Each served entry has the form "METHOD host/path", and the eligibility check must appear
        // as a GET.
        assertTrue(host.backend.served().contains("GET api.sdk.test/api/msdk/v2/pay/eligibility"));
    }

    /** A purchase over the spending limit is refused before anything is committed. */
    @Test
    public void ineligiblePurchaseIsNotCommitted() {
        IAP.setTestChannel(true);
        PaymentRoutes.setPaid(true);
        // The fifth argument is 1 here instead of 0. The call answers 4009, and nothing is
        // recorded.
        iap.purchase(1, 2, "1002", "US", 1, "");
        JsonObject result = await("OnPaymentProcessed");
        assertEquals(result.toString(), 4009, resultCode(result));
        assertTrue(PaymentRoutes.transactions().isEmpty());
    }

    /** The purchase page lists the channel's items and buys the one tapped. */
    @Test
    public void purchasePageBuysTappedItem() {
        IAP.setTestChannel(true);
        PaymentRoutes.setPaid(true);
        iap.ShowPurchasePage("Gems", "{\"serverId\":1,\"roleId\":2}");
        // Polls for the item: each pass settles 100 ms, checks the payment page is still on top,
        // and tries the tap. tapText throws IllegalStateException until the text appears, and on
        // pass i == 100 the exception is rethrown, so at most 101 tries are made.
        for (int i = 0; ; i++) {
            host.settle(100);
            assertTrue(host.top() instanceof PaymentPageActivity);
            try {
                // The label has two spaces between the item name and the price.
                Screen.tapText("500 Gems  $4.99");
                break;
            } catch (IllegalStateException notListedYet) {
                if (i == 100) throw notListedYet;
            }
        }
        // The tapped item is recorded as 1002, and its txn_id matches the reply's transactionId.
        JsonObject result = await("OnPaymentProcessed");
        assertEquals(result.toString(), 0, resultCode(result));
        Map<String, Object> txn = PaymentRoutes.transactions().get(0);
        assertEquals("1002", txn.get("item_id"));
        assertEquals(txn.get("txn_id"), result.getAsJsonObject("transactionInfo").get("transactionId").getAsString());
    }

    /** Scanning the Play inventory needs Play Billing; the test channel owns nothing. */
    @Test
    public void scansInventory() {
        // On the Play path the scan answers 4010. On the test channel it answers 0 with an empty
        // succeedPurchases list.
        iap.ScanPurchaseInventory(1, 2);
        assertEquals(4010, resultCode(await("OnScanInAppPurchaseInventoryResult", 30_000)));

        IAP.setTestChannel(true);
        iap.ScanPurchaseInventory(1, 2);
        JsonObject result = await("OnScanInAppPurchaseInventoryResult");
        assertEquals(0, resultCode(result));
        assertEquals(0, result.getAsJsonObject("data").getAsJsonArray("succeedPurchases").size());
    }
}
