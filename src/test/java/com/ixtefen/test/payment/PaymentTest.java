package com.ixtefen.test.payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.features.IAP;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;

/** Payment tests start logged in as a guest, with IAP created as Unity creates it. */
public abstract class PaymentTest extends BridgeTest {
    protected final IAP iap = new IAP();

    @Before
    public void logIn() {
        loginAsGuest();
    }

    /** The channel switch lives in a static that outlasts a test. */
    @After
    public void playChannel() {
        IAP.setTestChannel(false);
    }

    /** The next message Unity gets for [method], read as JSON; the received list is then cleared. */
    protected JsonObject await(String method) {
        return await(method, 10_000);
    }

    protected JsonObject await(String method, long millis) {
        JsonObject json = JsonParser.parseString(host.awaitUnity(method, millis)).getAsJsonObject();
        UnityPlayer.clearMessages();
        return json;
    }

    protected static int resultCode(JsonObject json) {
        return json.get("resultCode").getAsInt();
    }
}
