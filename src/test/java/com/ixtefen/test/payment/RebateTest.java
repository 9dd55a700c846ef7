/*
 * Walks one rebate card (id 11) through its life under the guest login: not owned at first, then
 * bought as item 1003 on the test channel, then shown as owned, then redeemed. Redeeming again is
 * tried twice, first with the RedeemCache as the redeem left it and then with that cache cleared,
 * to show which refusal comes from the SDK and which from the server.
 */
package com.ixtefen.test.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixtefen.gmsdkunity.features.IAP;
import com.ixtefen.sdk.android.payment.storage.RedeemCache;
import com.ixtefen.stubs.backend.PaymentRoutes;

import org.junit.Test;

public class RebateTest extends PaymentTest {

    /**
     * A bought monthly card shows as owned and is redeemed once: the SDK holds back a second
     * redeem at once, and the server refuses it once the SDK lets it through (as after a logout).
     */
    @Test
    public void boughtCardIsRedeemedOnce() {
        iap.GetRebateOptions(1, 2, "en_US", new String[]{"11"});
        JsonObject options = await("OnGetRebateOptions").getAsJsonArray("data").get(0).getAsJsonObject();
        assertFalse(options.get("owned").getAsBoolean());

        PaymentRoutes.setPaid(true);
        IAP.setTestChannel(true);
        // The purchase runs paid on the test channel, and the channel is switched back off before
        // the options are read again.
        iap.purchase(1, 2, "1003", "US", 0, "");
        assertEquals(0, resultCode(await("OnPaymentProcessed")));
        IAP.setTestChannel(false);

        iap.GetRebateOptions(1, 2, "en_US", new String[]{"11"});
        options = await("OnGetRebateOptions").getAsJsonArray("data").get(0).getAsJsonObject();
        assertTrue(options.get("owned").getAsBoolean());
        assertTrue(options.get("validToRedeem").getAsBoolean());
        // The card now shows as owned and valid to redeem, with 30 remaining days.
        assertEquals(30, options.get("remainingDays").getAsInt());

        iap.Redeem(1, 2, 11);
        JsonObject redeemed = await("OnRedeemResultObtained");
        assertEquals(redeemed.toString(), 0, resultCode(redeemed));
        // The redeem answers 100 in total, for card 11.
        assertEquals(100, redeemed.get("totalRedeemed").getAsInt());
        assertEquals(11, redeemed.getAsJsonArray("redeemList").get(0).getAsJsonObject().get("rebate_card_id").getAsLong());

        // The request count is taken before RedeemAll. The call answers 4003 and the count is
        // unchanged, so no request reached the backend.
        int requests = host.backend.served().size();
        iap.RedeemAll(1, 2);
        assertEquals(4003, resultCode(await("OnRedeemAll")));
        assertEquals(requests, host.backend.served().size());

        // Once the RedeemCache is cleared, RedeemAll reaches the backend and answers 4002.
        new RedeemCache().clearRedeemCache();
        iap.RedeemAll(1, 2);
        assertEquals(4002, resultCode(await("OnRedeemAll")));
    }
}
