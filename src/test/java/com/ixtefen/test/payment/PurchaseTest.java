package com.ixtefen.test.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixtefen.gmsdkunity.features.IAP;
import com.ixtefen.sdk.android.payment.ui.PaymentPageActivity;
import com.ixtefen.stubs.backend.PaymentRoutes;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class PurchaseTest extends PaymentTest {

    /** Without Play services the Play path stops before billing. */
    @Test
    public void playPurchaseStopsWithoutPlayServices() {
        iap.purchase(1, 2, "1001", "US", 0, "gd");
        JsonObject result = await("OnPaymentProcessed");
        assertEquals(result.toString(), 1001, resultCode(result));
        assertTrue(PaymentRoutes.transactions().isEmpty());
    }

    /** The test channel checks eligibility, then commits: unpaid unless the stand-in is set paid. */
    @Test
    public void testChannelCommitsOnlyWhenPaid() {
        IAP.setTestChannel(true);
        iap.purchase(1, 2, "1001", "US", 0, "");
        JsonObject unpaid = await("OnPaymentProcessed");
        assertEquals(unpaid.toString(), 1005, resultCode(unpaid));
        assertEquals("unpaid", PaymentRoutes.transactions().get(0).get("status"));

        PaymentRoutes.setPaid(true);
        iap.purchase(1, 2, "1001", "US", 0, "");
        JsonObject paid = await("OnPaymentProcessed");
        assertEquals(paid.toString(), 0, resultCode(paid));
        Map<String, Object> txn = PaymentRoutes.transactions().get(1);
        assertEquals("paid", txn.get("status"));
        assertEquals("999999", txn.get("channel_id"));
        JsonObject info = paid.getAsJsonObject("transactionInfo");
        assertEquals(txn.get("txn_id"), info.get("transactionId").getAsString());
        assertEquals(100, info.get("appPoints").getAsInt());
        assertTrue(host.backend.served().contains("GET api.sdk.test/api/msdk/v2/pay/eligibility"));
    }

    /** The purchase page lists the channel's items and buys the one tapped. */
    @Test
    public void purchasePageBuysTappedItem() {
        IAP.setTestChannel(true);
        PaymentRoutes.setPaid(true);
        iap.ShowPurchasePage("Gems", "{\"serverId\":1,\"roleId\":2}");
        ListView list = null;
        for (int i = 0; i < 200 && (list == null || list.getAdapter() == null); i++) {
            host.settle(50);
            assertTrue(host.top() instanceof PaymentPageActivity);
            list = find(host.top().getWindow().getDecorView(), ListView.class);
        }
        assertNotNull(list.getAdapter());
        assertEquals("500 Gems  $4.99", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        JsonObject result = await("OnPaymentProcessed");
        assertEquals(result.toString(), 0, resultCode(result));
        List<Map<String, Object>> txns = PaymentRoutes.transactions();
        assertEquals("1002", txns.get(0).get("item_id"));
        assertEquals(txns.get(0).get("txn_id"), result.getAsJsonObject("transactionInfo").get("transactionId").getAsString());
    }

    /** Scanning the Play inventory needs Play services; the test channel owns nothing. */
    @Test
    public void scansInventory() {
        iap.ScanPurchaseInventory(1, 2);
        assertEquals(1001, resultCode(await("OnScanInAppPurchaseInventoryResult")));

        IAP.setTestChannel(true);
        iap.ScanPurchaseInventory(1, 2);
        JsonObject result = await("OnScanInAppPurchaseInventoryResult");
        assertEquals(0, resultCode(result));
        assertEquals(0, result.getAsJsonObject("data").getAsJsonArray("succeedPurchases").size());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
