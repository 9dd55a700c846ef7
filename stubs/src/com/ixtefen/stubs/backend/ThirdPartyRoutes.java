/*
 * Stand-in for the sign-in server's third-party endpoints (part of the stand-in backend): the
 * exchange of a platform's token (Facebook, LINE, VK access tokens; Google and Play Games server
 * auth codes) for a session of the account that platform user is bound to (a new account of that
 * platform at the first login), and the Play Games recall store: the sessions saved under a
 * player's recall id, handed back as new sessions of the same accounts.
 *
 * The server asks each platform whose token it was given; here the platforms' part is played by
 * the token book below: the platform stand-ins (and tests, for the Facebook and Google libraries,
 * which are the real ones) get a token for their user from platformToken, as the platform's own
 * server would issue it. An access token works until it is forgotten; an auth code works once.
 */
package com.ixtefen.stubs.backend;

import static com.ixtefen.stubs.backend.StubBackend.json;
import static com.ixtefen.stubs.backend.StubBackend.map;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ThirdPartyRoutes {

    public static final int FACEBOOK = 3;
    public static final int VK = 5;
    public static final int LINE = 6;
    public static final int GOOGLE = 8;
    public static final int PLAY_GAMES = 14;

    /** A token a platform gave its user. */
    private static final class PlatformToken {
        final int platform;
        final String platformUid;

        PlatformToken(int platform, String platformUid) {
            this.platform = platform;
            this.platformUid = platformUid;
        }
    }

    /** The platforms' tokens, by platform and token. */
    private static final Map<String, PlatformToken> PLATFORM_TOKENS = new ConcurrentHashMap<>();
    /** Sessions saved for recall: by app id and recall id, the account's uid and login platform. */
    private static final Map<String, Map<Long, Integer>> RECALL = new ConcurrentHashMap<>();

    private ThirdPartyRoutes() {
    }

    /**
     * A new token of [platform] for its user [platformUid], as that platform's server issues it
     * (an access token; a one-time server auth code for Google and Play Games).
     */
    public static String platformToken(int platform, String platformUid) {
        String token = name(platform) + "-" + Accounts.random(12);
        PLATFORM_TOKENS.put(platform + "/" + token, new PlatformToken(platform, platformUid));
        return token;
    }

    /** The uids of the accounts saved under [recallId], oldest first. */
    public static List<Long> recalled(String recallId) {
        List<Long> uids = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Integer>> e : RECALL.entrySet()) {
            if (e.getKey().endsWith("/" + recallId)) uids.addAll(e.getValue().keySet());
        }
        return uids;
    }

    public static void install(StubBackend backend) {
        backend.onReset(() -> {
            PLATFORM_TOKENS.clear();
            RECALL.clear();
        });

        // Facebook and VK send the app key as client_secret; LINE, Google and Play Games the app id.
        backend.on("POST", "/oauth/token/facebook/exchange",
                request -> exchange(backend, request, FACEBOOK, "facebook_access_token", true));
        backend.on("POST", "/oauth/token/vk/exchange",
                request -> exchange(backend, request, VK, "vk_access_token", true));
        backend.on("POST", "/oauth/token/line/exchange",
                request -> exchange(backend, request, LINE, "line_access_token", false));
        backend.on("POST", "/oauth/token/google/exchange",
                request -> exchange(backend, request, GOOGLE, "google_auth_code", false));
        backend.on("POST", "/oauth/token/pgs/exchange",
                request -> exchange(backend, request, PLAY_GAMES, "google_auth_code", false));

        // Play Games recall: the session of the access token is saved under the player's recall id.
        backend.on("POST", "/oauth/user/store", request -> {
            String appId = request.param("app_id");
            String recallId = request.param("recall_id");
            if (empty(appId) || empty(recallId)) {
                return json(200, map("result", 1001, "error", "error_params"));
            }
            Accounts.Token token = Accounts.token(request.param("access_token"));
            if (token == null || !token.isValid()) {
                return json(200, map("result", 1002, "error", "error_token"));
            }
            RECALL.computeIfAbsent(appId + "/" + recallId, k -> new LinkedHashMap<>())
                    .put(token.account.uid, token.platform);
            return json(200, map("result", 0, "error", ""));
        });

        // Play Games recall: a new session of each account saved under the recall id (none when the
        // account is gone or banned).
        backend.on("POST", "/oauth/user/recall", request -> {
            String appId = request.param("app_id");
            String recallId = request.param("recall_id");
            if (empty(appId) || empty(recallId)) {
                return json(200, map("tokens", new ArrayList<>(), "error", "error_params"));
            }
            List<Map<String, Object>> tokens = new ArrayList<>();
            Map<Long, Integer> saved = RECALL.get(appId + "/" + recallId);
            if (saved != null) {
                for (Map.Entry<Long, Integer> e : saved.entrySet()) {
                    Accounts.Account account = Accounts.byUid(e.getKey());
                    if (account == null || account.banned) continue;
                    Accounts.Token session = Accounts.issue(account, e.getValue());
                    tokens.add(map("access_token", session.accessToken, "expiry_time", session.expiryTime,
                            "open_id", account.openId, "create_time", session.createTime,
                            "platform", session.platform, "main_active_platform", account.platform,
                            "uid", account.uid, "login_platform", session.platform));
                }
            }
            return json(200, map("tokens", tokens, "error", ""));
        });
    }

    /**
     * A session for the account the platform user of the given token is bound to, made at the
     * first exchange of that user. Business errors come as HTTP 200 with "error", as the SDK reads.
     */
    private static StubBackend.Reply exchange(StubBackend backend, StubBackend.Request request, int platform,
                                              String tokenField, boolean secret) {
        String token = request.param(tokenField);
        if (secret ? !backend.appKey.equals(request.param("client_secret")) : empty(request.param("client_id"))) {
            return json(200, map("error", "invalid_client"));
        }
        // An auth code works once; an access token until the platform forgets it.
        String key = platform + "/" + token;
        PlatformToken given = platform == GOOGLE || platform == PLAY_GAMES
                ? PLATFORM_TOKENS.remove(key) : PLATFORM_TOKENS.get(key);
        if (empty(token) || given == null) {
            return json(200, map("error", "invalid_grant"));
        }
        Accounts.Account account;
        synchronized (ThirdPartyRoutes.class) {
            account = Accounts.byBinding(platform, given.platformUid);
            if (account == null) {
                account = Accounts.create(platform);
                Accounts.bind(account, platform, given.platformUid);
            }
        }
        if (account.banned) {
            return json(200, map("error", "error_user_ban"));
        }
        return json(200, Accounts.issue(account, platform).toJson());
    }

    private static String name(int platform) {
        switch (platform) {
            case FACEBOOK: return "fb";
            case VK: return "vk";
            case LINE: return "line";
            case GOOGLE: return "google-code";
            case PLAY_GAMES: return "pgs-code";
            default: return "p" + platform;
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
