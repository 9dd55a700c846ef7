/*
 * Stand-in for the sign-in server's account store (part of the stand-in backend): accounts with a
 * uid, an open id, the platform they were made with and the platforms bound to them, and their
 * sessions: access tokens that expire and refresh tokens that work once. The route classes of this
 * package share it; the backend's reset clears it (LoginRoutes registers that).
 */
package com.ixtefen.stubs.backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Accounts {

    /** How long a new access token lives, in seconds. */
    public static final long ACCESS_LIFETIME = 30L * 24 * 3600;
    /** How long a new refresh token lives, in seconds. */
    public static final long REFRESH_LIFETIME = 60L * 24 * 3600;

    /** A platform account bound to an account (its own platform, or one bound later). */
    public static final class Binding {
        public final int platform;
        /** The user's id on that platform. */
        public final String uid;
        public final long createTime;
        public final String nickname;

        Binding(int platform, String uid, long createTime, String nickname) {
            this.platform = platform;
            this.uid = uid;
            this.createTime = createTime;
            this.nickname = nickname;
        }
    }

    public static final class Account {
        public final long uid;
        public final String openId;
        /** The platform the account was made with (its main platform). */
        public final int platform;
        public final long createTime;
        /** The guest password (guests only). */
        public volatile String password;
        /** Banned accounts get no session. */
        public volatile boolean banned;
        /** Bound platform accounts by platform, the account's own platform first. */
        public final Map<Integer, Binding> bindings = new ConcurrentHashMap<>();
        /** What other areas keep for this account; a guest's moves with it when it is exchanged. */
        public final Map<String, Object> data = new ConcurrentHashMap<>();

        Account(long uid, String openId, int platform, long createTime) {
            this.uid = uid;
            this.openId = openId;
            this.platform = platform;
            this.createTime = createTime;
        }

        /** The platforms bound to this account, its own first. */
        public List<Integer> boundPlatforms() {
            List<Integer> platforms = new ArrayList<>();
            platforms.add(platform);
            for (Integer p : bindings.keySet()) {
                if (p != platform) platforms.add(p);
            }
            return platforms;
        }
    }

    /** One session: an access token and its refresh token. */
    public static final class Token {
        public final String accessToken;
        public final String refreshToken;
        public final Account account;
        /** The platform the user logged in with. */
        public final int platform;
        public final long createTime;
        public volatile long expiryTime;
        public final long refreshExpiryTime;
        volatile boolean refreshUsed;
        volatile boolean revoked;

        Token(Account account, int platform) {
            this.accessToken = random(32);
            this.refreshToken = random(32);
            this.account = account;
            this.platform = platform;
            this.createTime = now();
            this.expiryTime = createTime + ACCESS_LIFETIME;
            this.refreshExpiryTime = createTime + REFRESH_LIFETIME;
        }

        public boolean isValid() {
            return !revoked && expiryTime > now() && ACCOUNTS.containsKey(account.uid);
        }

        /** The token fields the SDK's AuthTokenResponse reads. */
        public Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("access_token", accessToken);
            json.put("expiry_time", expiryTime);
            json.put("open_id", account.openId);
            json.put("create_time", createTime);
            json.put("platform", platform);
            json.put("main_active_platform", account.platform);
            json.put("refresh_token", refreshToken);
            json.put("refresh_expiry_time", refreshExpiryTime);
            json.put("error", null);
            return json;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Uids never repeat, not even across resets, so a stale token never meets a new account. */
    private static final AtomicLong NEXT_UID = new AtomicLong(100_000_000L + RANDOM.nextInt(1_000_000));
    private static final Map<Long, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Token> BY_ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, Token> BY_REFRESH = new ConcurrentHashMap<>();

    private Accounts() {
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** A new account made with [platform], that platform bound to it. */
    public static Account create(int platform) {
        long uid = NEXT_UID.getAndIncrement();
        Account account = new Account(uid, random(16), platform, now());
        account.bindings.put(platform, new Binding(platform, String.valueOf(uid), account.createTime, "player" + uid));
        ACCOUNTS.put(uid, account);
        return account;
    }

    public static Account byUid(long uid) {
        return ACCOUNTS.get(uid);
    }

    public static Account byOpenId(String openId) {
        for (Account account : ACCOUNTS.values()) {
            if (account.openId.equals(openId)) return account;
        }
        return null;
    }

    /** The account whose platform account [platformUid] of [platform] is bound, or null. */
    public static Account byBinding(int platform, String platformUid) {
        for (Account account : ACCOUNTS.values()) {
            Binding binding = account.bindings.get(platform);
            if (binding != null && binding.uid.equals(platformUid)) return account;
        }
        return null;
    }

    /** The account of a valid access token; null when unknown, revoked or expired. */
    public static Account byAccessToken(String token) {
        Token t = token(token);
        return t != null && t.isValid() ? t.account : null;
    }

    /** The session of an access token as the server holds it, expired or revoked too; null if unknown. */
    public static Token token(String accessToken) {
        return accessToken == null ? null : BY_ACCESS.get(accessToken);
    }

    /** A session for [account] on its own platform; returns its access token. */
    public static String issueToken(Account account) {
        return issue(account, account.platform).accessToken;
    }

    /** A session for [account], logged in with [platform]. */
    public static Token issue(Account account, int platform) {
        Token token = new Token(account, platform);
        BY_ACCESS.put(token.accessToken, token);
        BY_REFRESH.put(token.refreshToken, token);
        return token;
    }

    /**
     * A new session in place of the one [refreshToken] belongs to; null when the refresh token is
     * unknown, used before, expired, or its session was ended. The old access token stops working.
     */
    public static synchronized Token refresh(String refreshToken) {
        Token old = refreshToken == null ? null : BY_REFRESH.get(refreshToken);
        if (old == null || old.refreshUsed || old.revoked || old.refreshExpiryTime <= now()
                || !ACCOUNTS.containsKey(old.account.uid)) {
            return null;
        }
        old.refreshUsed = true;
        old.revoked = true;
        return issue(old.account, old.platform);
    }

    /** Ends the session of [accessToken] (its refresh token too). */
    public static void revoke(String accessToken) {
        Token token = token(accessToken);
        if (token != null) token.revoked = true;
    }

    /** Ends every session of [account]. */
    public static void revokeAll(Account account) {
        for (Token token : BY_ACCESS.values()) {
            if (token.account == account) token.revoked = true;
        }
    }

    /** Lets the access token's time run out now, as if it had been issued long ago. */
    public static void expire(String accessToken) {
        Token token = token(accessToken);
        if (token != null) token.expiryTime = now() - 1;
    }

    /** Binds [platform]'s account [platformUid] to [account]. */
    public static void bind(Account account, int platform, String platformUid) {
        account.bindings.put(platform, new Binding(platform, platformUid, now(), "player" + platformUid));
    }

    /**
     * Moves what [from] holds (its data, and the bindings named) to [into], and ends [from] and its
     * sessions: a guest exchanged for the account it is bound to, or a platform account bound to
     * another account.
     */
    public static synchronized void merge(Account from, Account into, int... bindings) {
        if (from == into) return;
        for (Map.Entry<String, Object> e : from.data.entrySet()) {
            into.data.putIfAbsent(e.getKey(), e.getValue());
        }
        from.data.clear();
        for (int platform : bindings) {
            Binding binding = from.bindings.remove(platform);
            if (binding != null) into.bindings.put(platform, binding);
        }
        revokeAll(from);
        ACCOUNTS.remove(from.uid);
    }

    /** All accounts, oldest first. */
    public static List<Account> all() {
        List<Account> list = new ArrayList<>(ACCOUNTS.values());
        list.sort((a, b) -> Long.compare(a.uid, b.uid));
        return list;
    }

    /** Forgets every account and session. */
    public static void clear() {
        ACCOUNTS.clear();
        BY_ACCESS.clear();
        BY_REFRESH.clear();
    }
}
