/*
 * Stand-in for the sign-in server's login endpoints (part of the stand-in backend): guest register
 * and grant, token inspect, refresh, code exchange and logout, the app's login platforms, the web
 * sign-in pages (Garena account, e-mail, Apple) and the COMMON server recommendation. Accounts and
 * sessions live in Accounts.
 *
 * The sign-in pages sign in the stand-in's person for that platform (one per platform, made at the
 * first sign-in) and answer a page with links: "Sign in" goes to the app's redirect URI with a code
 * (Garena, e-mail) or an access token (Apple) issued for that person, and the Apple page has
 * "Cancel" too. Each page load also prints where its links go.
 */
package com.ixtefen.stubs.backend;

import static com.ixtefen.stubs.backend.StubBackend.data;
import static com.ixtefen.stubs.backend.StubBackend.json;
import static com.ixtefen.stubs.backend.StubBackend.map;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LoginRoutes {

    /** The platforms this app offers for login, as its console would list them. */
    public static final List<Integer> LOGIN_PLATFORMS = Arrays.asList(1, 3, 4, 5, 6, 8, 10, 13, 14, 21);
    /** Where Apple's page goes when the person cancels. */
    public static final String APPLE_CANCEL_URL = "https://appleid.apple.com/appleauth/auth/oauth/consent/cancel";
    /** How long a code of a sign-in page can be exchanged, in seconds. */
    private static final long CODE_LIFETIME = 600;

    /** A code a sign-in page issued, good for one exchange. */
    private static final class Code {
        final Accounts.Account account;
        final int platform;
        final String redirectUri;
        final long expiryTime = Accounts.now() + CODE_LIFETIME;

        Code(Accounts.Account account, int platform, String redirectUri) {
            this.account = account;
            this.platform = platform;
            this.redirectUri = redirectUri;
        }
    }

    private static final Map<String, Code> CODES = new ConcurrentHashMap<>();
    /** The platform user id of the person who signs in on a platform's page, by platform. */
    private static final Map<Integer, String> PERSONS = new ConcurrentHashMap<>();

    private LoginRoutes() {
    }

    public static void install(StubBackend backend) {
        backend.onReset(() -> {
            Accounts.clear();
            CODES.clear();
            PERSONS.clear();
        });

        // Guest register: JSON body signed with the app key; the device made the password.
        backend.on("POST", "/api/v2/oauth/guest:register", request -> {
            if (!request.signedWith(backend.appKey)) {
                return StubBackend.error("error_signature");
            }
            JsonObject body = request.json(JsonObject.class);
            String password = string(body, "password");
            if (password.isEmpty()) {
                return StubBackend.error("error_params");
            }
            Accounts.Account guest = Accounts.create(4);
            guest.password = password;
            return data(map("uid", guest.uid));
        });

        // Guest grant: a session for a registered guest whose password matches.
        backend.on("POST", "/api/v2/oauth/guest/token:grant", request -> {
            JsonObject body = request.json(JsonObject.class);
            if (!backend.appKey.equals(string(body, "client_secret"))) {
                return json(200, map("code", 1001, "data", null, "error", "invalid_client"));
            }
            Accounts.Account guest;
            try {
                guest = Accounts.byUid(Long.parseLong(string(body, "uid")));
            } catch (NumberFormatException e) {
                guest = null;
            }
            if (guest == null || guest.platform != 4 || !string(body, "password").equals(guest.password)) {
                return json(200, map("code", 1003, "data", null, "error", "auth_error"));
            }
            if (guest.banned) {
                return json(200, map("code", 1003, "data", null, "error", "error_user_ban"));
            }
            return data(Accounts.issue(guest, 4).toJson());
        });

        // Inspect: what the server knows of an access token (no refresh token in the answer).
        backend.on("GET", "/oauth/token/inspect", request -> {
            Accounts.Token token = Accounts.token(request.param("token"));
            if (token == null || token.expiryTime <= Accounts.now()) {
                return json(200, map("error", "error_token"));
            }
            if (!token.isValid()) {
                return json(200, map("error", "error_token_session"));
            }
            if (token.account.banned) {
                return json(200, map("error", "error_user_ban"));
            }
            Map<String, Object> answer = token.toJson();
            answer.remove("refresh_token");
            answer.remove("refresh_expiry_time");
            return json(200, answer);
        });

        // Refresh: a new session for a refresh token, which then works no more.
        backend.on("POST", "/oauth/token/refresh", request -> {
            if (!"refresh_token".equals(request.param("grant_type"))) {
                return json(200, map("error", "invalid_grant"));
            }
            Accounts.Token token = Accounts.refresh(request.param("refresh_token"));
            if (token == null) {
                return json(200, map("error", "invalid_grant"));
            }
            if (token.account.banned) {
                Accounts.revoke(token.accessToken);
                return json(200, map("error", "error_user_ban"));
            }
            return json(200, token.toJson());
        });

        // Code exchange: the session a sign-in page's code stands for, once.
        backend.on("POST", "/oauth/token/exchange", request -> {
            if (!backend.appKey.equals(request.param("client_secret"))) {
                return json(200, map("error", "invalid_client"));
            }
            String key = request.param("code");
            Code code = key == null ? null : CODES.remove(key);
            if (!"authorization_code".equals(request.param("grant_type")) || code == null
                    || code.expiryTime <= Accounts.now() || !code.redirectUri.equals(request.param("redirect_uri"))
                    || Accounts.byUid(code.account.uid) == null) {
                return json(200, map("error", "invalid_grant"));
            }
            return json(200, Accounts.issue(code.account, code.platform).toJson());
        });

        // Logout: ends the session of the access token (its refresh token with it).
        backend.on("GET", "/oauth/logout", request -> {
            Accounts.Token token = Accounts.token(request.param("access_token"));
            if (token == null) {
                return json(400, map("error", "error_token"));
            }
            Accounts.revoke(token.accessToken);
            return json(200, map());
        });

        backend.on("GET", "/api/v1/login/platforms", request -> data(map("platforms", LOGIN_PLATFORMS)));

        // Sign-in pages.
        backend.on("GET", "/universal/oauth", request -> {
            boolean apple = "10".equals(request.param("platform"));
            return page(backend, request, apple ? 10 : 1, apple ? "Apple" : "Garena account");
        });
        backend.on("GET", "/universal/email/login", request -> page(backend, request, 13, "E-mail"));

        // Server recommendation (COMMON): signed form, for the logged-in user and a locale.
        backend.on("POST", "/api/msdk/v2/info/server/recommendation", request -> {
            if (!request.signedWith(backend.appKey)) {
                return json(200, map("result", 1001, "error", "error_signature"));
            }
            Accounts.Account account = Accounts.byAccessToken(request.param("access_token"));
            String uid = request.param("uid");
            if (account == null || !account.openId.equals(request.param("open_id"))
                    || (uid != null && !uid.isEmpty() && !uid.equals(String.valueOf(account.uid)))) {
                return json(200, map("result", 1002, "error", "error_token"));
            }
            String locale = request.param("locale") == null ? "" : request.param("locale");
            String countryCode = locale.contains("_") ? locale.substring(locale.indexOf('_') + 1).toUpperCase(Locale.ROOT) : "";
            if (countryCode.isEmpty()) {
                return json(200, map("result", 1003, "error", "error_params"));
            }
            String country = new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
            return json(200, map("result", 0, "error", null, "country", country,
                    "country_code", countryCode, "recommended_server", serverFor(countryCode)));
        });
    }

    /** The game server region for a country. */
    static String serverFor(String countryCode) {
        switch (countryCode) {
            case "SG": case "MY": case "TH": case "VN": case "ID": case "PH":
                return "sea";
            case "TW": case "HK": case "MO":
                return "tw";
            case "US": case "CA": case "MX":
                return "na";
            case "BR": case "AR": case "CL": case "CO": case "PE":
                return "sa";
            case "GB": case "DE": case "FR": case "ES": case "IT": case "NL": case "PL": case "TR":
                return "eu";
            default:
                return "global";
        }
    }

    /**
     * A sign-in page: the person of [platform] signs in; "Sign in" goes to the redirect URI with a
     * code (response_type=code) or an access token (response_type=token), or with
     * error=access_denied for a banned person.
     */
    private static StubBackend.Reply page(StubBackend backend, StubBackend.Request request, int platform, String title) {
        String redirectUri = request.param("redirect_uri");
        String responseType = request.param("response_type");
        String appId = request.param(platform == 13 ? "app_id" : "client_id");
        if (redirectUri == null || redirectUri.isEmpty() || appId == null || appId.isEmpty()
                || !("code".equals(responseType) || "token".equals(responseType))) {
            return new StubBackend.Reply(400, "<html><body><p>Invalid request</p></body></html>");
        }
        Accounts.Account person = person(platform);
        String target;
        if (person.banned) {
            target = redirectUri + "?error=access_denied";
        } else if ("code".equals(responseType)) {
            String code = Accounts.random(16);
            CODES.put(code, new Code(person, platform, redirectUri));
            target = redirectUri + "?code=" + code;
        } else {
            target = redirectUri + "?access_token=" + Accounts.issue(person, platform).accessToken;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>").append(title).append("</h1>")
                .append("<p>player").append(person.uid).append("</p>")
                .append("<a href=\"").append(target).append("\">Sign in</a>");
        String lines = "Sign in -> " + target;
        if (platform == 10) {
            html.append(" <a href=\"").append(APPLE_CANCEL_URL).append("\">Cancel</a>");
            lines += ", Cancel -> " + APPLE_CANCEL_URL;
        }
        backend.tell("the " + title + " page", lines);
        return new StubBackend.Reply(200, html.append("</body></html>").toString());
    }

    private static String string(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    /**
     * The account the person of [platform]'s page signs in to: the one their platform account is
     * bound to (a new account of that platform at the first sign-in).
     */
    public static synchronized Accounts.Account person(int platform) {
        String platformUid = PERSONS.get(platform);
        Accounts.Account account = platformUid == null ? null : Accounts.byBinding(platform, platformUid);
        if (account == null) {
            account = Accounts.create(platform);
            PERSONS.put(platform, account.bindings.get(platform).uid);
        }
        return account;
    }
}
