package com.ixtefen.test.thirdparty;

import static org.junit.Assert.assertNotNull;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.games.PlayGamesStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.stubs.backend.StubBackend;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Third-party logins and Play Games, run as Unity (or the game, for SDK calls) runs them. */
public abstract class ThirdPartyTest extends BridgeTest {
    protected final LoginDelegate login = new LoginDelegate();

    /** The outside sign-in states outlast a test: each starts signed out of Facebook and Play Games. */
    @Before
    @After
    public void signedOutOfPlatforms() {
        if (FacebookSdk.isInitialized()) AccessToken.setCurrentAccessToken(null);
        PlayGamesStandIn.reset();
    }

    /** The next Unity message for [method], taken off the list. */
    protected JsonObject next(String method) {
        String json = host.awaitUnity(method);
        UnityPlayer.clearMessages();
        return JsonParser.parseString(json).getAsJsonObject();
    }

    protected static int code(JsonObject message) {
        return message.get("resultCode").getAsInt();
    }

    /** The last request the stand-in backend served on [path]. */
    protected StubBackend.Request last(String path) {
        List<StubBackend.Request> requests = host.backend.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        throw new AssertionError("no request on " + path + "; served " + host.backend.served());
    }

    protected long served(String path) {
        return host.backend.served().stream().filter(s -> s.endsWith(path)).count();
    }

    /** Runs an SDK call and pumps until its callback got the result. */
    @SuppressWarnings("unchecked")
    protected <T> Result<T> await(Consumer<Callback<T>> call) {
        AtomicReference<Result<?>> result = new AtomicReference<>();
        call.accept(result::set);
        long end = System.currentTimeMillis() + 10_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            host.settle(20);
        }
        assertNotNull("no result", result.get());
        return (Result<T>) result.get();
    }
}
