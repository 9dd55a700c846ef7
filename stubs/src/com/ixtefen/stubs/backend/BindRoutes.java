/*
 * Stand-in for the sign-in server's binding endpoints (part of the stand-in backend): the guest
 * session exchange after a guest bound a platform account, the platform binding info of the
 * logged-in user, and the game server's call that binds a platform account (from a platform
 * binding token) to the user's account. Accounts and sessions live in Accounts.
 */
package com.ixtefen.stubs.backend;

import static com.ixtefen.stubs.backend.StubBackend.data;
import static com.ixtefen.stubs.backend.StubBackend.json;
import static com.ixtefen.stubs.backend.StubBackend.map;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BindRoutes {

    private BindRoutes() {
    }

    public static void install(StubBackend backend) {
        // The guest's session is exchanged for one of the account its binding login signed in to:
        // the guest's data moves there, and the guest account ends.
        backend.on("POST", "/api/v1/oauth/guest/swap:exchange_session", request -> {
            JsonObject body = request.json(JsonObject.class);
            String openId = string(body, "open_id");
            String accessToken = string(body, "access_token");
            if (openId.isEmpty() || accessToken.isEmpty()) {
                return StubBackend.error("error_params");
            }
            Accounts.Token swap = Accounts.token(accessToken);
            if (swap == null || !swap.isValid()) {
                return StubBackend.error("error_token");
            }
            Accounts.Account guest = Accounts.byOpenId(openId);
            if (guest == null || guest.platform != 4) {
                return StubBackend.error("error_open_id");
            }
            Accounts.Account target = swap.account;
            if (target == guest || target.platform == 4) {
                return StubBackend.error("error_account_not_swapped");
            }
            Accounts.merge(guest, target);
            Accounts.revoke(swap.accessToken);
            return data(Accounts.issue(target, swap.platform).toJson());
        });

        // The platform accounts bound to the logged-in user, and the platforms still free to bind.
        // No envelope.
        backend.on("GET", "/bind/app/platform/info/get", request -> {
            Accounts.Account account = Accounts.byAccessToken(request.param("access_token"));
            if (account == null) {
                return json(200, map("bounded_accounts", null, "available_platforms", null, "error", "error_token"));
            }
            List<Map<String, Object>> bound = new ArrayList<>();
            for (int platform : account.boundPlatforms()) {
                Accounts.Binding b = account.bindings.get(platform);
                bound.add(map("platform", b.platform, "create_time", b.createTime, "uid", b.uid,
                        "account_info", map("nickname", b.nickname, "avatar", null)));
            }
            List<Integer> available = new ArrayList<>();
            for (int platform : LoginRoutes.LOGIN_PLATFORMS) {
                if (platform != 4 && !account.bindings.containsKey(platform)) available.add(platform);
            }
            return json(200, map("bounded_accounts", bound, "available_platforms", available, "error", null));
        });

        // The game server binds the platform account of a platform binding token (what the game
        // got from getPlatformBindingToken) to the account of the user's access token.
        backend.on("POST", "/bind/app/platform/bind", request -> {
            Accounts.Account account = Accounts.byAccessToken(request.param("access_token"));
            Accounts.Token bind = Accounts.token(request.param("bind_token"));
            if (account == null || bind == null || !bind.isValid()) {
                return StubBackend.error("error_token");
            }
            Accounts.Account platformAccount = bind.account;
            if (platformAccount == account || account.bindings.containsKey(bind.platform)
                    || platformAccount.platform == 4) {
                return StubBackend.error("error_platform_bound");
            }
            Accounts.merge(platformAccount, account, bind.platform);
            return data(map("platforms", account.boundPlatforms()));
        });
    }

    private static String string(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }
}
