/*
 * Stand-in backend, account security verifier (OAUTH host): per account the e-mail and mobile
 * bound to it, a secondary password and a pending unbind or rebind with its countdown; created
 * requests (verifier tokens), identity tokens and swap tokens; one-time passwords made at random
 * per recipient, expiring and single-use, "sent" by printing them (backend.tell). Answers in the
 * legacy body {"result": 0, "error": ""} with the error names the SDK's AccountSecurityErrorFactory
 * maps. Requests must be signed with the app key.
 */
package com.ixtefen.stubs.backend;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class SecurityRoutes {

    /** Seconds from a confirmed unbind or rebind until it is carried out. */
    public static volatile long coolDownSeconds = 7L * 24 * 3600;
    /** Seconds an OTP stays good. */
    public static final long OTP_SECONDS = 300;
    /** Seconds a verifier, identity or swap token stays good. */
    public static final long TOKEN_SECONDS = 600;
    /** OTPs one recipient may be sent in a minute. */
    public static final int SENDS_PER_MINUTE = 5;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern MOBILE = Pattern.compile("\\+?[0-9]{6,15}");
    private static final Pattern COUNTRY_CODE = Pattern.compile("\\+?[0-9]{1,3}");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Where an account keeps its security state (moves with a guest that is exchanged). */
    private static final String DATA_KEY = "security";

    /** The security state of one account. */
    public static final class Security {
        public volatile String email = "";
        public volatile String mobile = "";
        /** Set by the first confirmed bind; null until then. */
        public volatile String secondaryPassword;
        /** A confirmed unbind or rebind waiting for its countdown. */
        public volatile Request pending;
    }

    /** A bind, unbind or rebind request. */
    public static final class Request {
        public final String kind;
        final Accounts.Account account;
        /** "email" or "mobile"; for an unbind, set by the recipient its OTP goes to. */
        public volatile String type;
        public volatile String value;
        final String password;
        final long expiresAt;
        public volatile long execAt;

        Request(String kind, Accounts.Account account, String type, String value, String password) {
            this.kind = kind;
            this.account = account;
            this.type = type;
            this.value = value;
            this.password = password;
            this.expiresAt = Accounts.now() + TOKEN_SECONDS;
        }
    }

    private static final class Otp {
        final String code;
        final long expiresAt;

        Otp(String code) {
            this.code = code;
            this.expiresAt = Accounts.now() + OTP_SECONDS;
        }
    }

    private static final class Grant {
        final Accounts.Account account;
        final long expiresAt;

        Grant(Accounts.Account account) {
            this.account = account;
            this.expiresAt = Accounts.now() + TOKEN_SECONDS;
        }
    }

    /** Created, unconfirmed requests by verifier token. */
    private static final Map<String, Request> REQUESTS = new ConcurrentHashMap<>();
    /** OTPs by purpose and recipient. */
    private static final Map<String, Otp> OTPS = new ConcurrentHashMap<>();
    /** The last OTP sent to each recipient (what the person received). */
    private static final Map<String, String> LAST_SENT = new ConcurrentHashMap<>();
    private static final Map<String, Deque<Long>> SENDS = new ConcurrentHashMap<>();
    private static final Map<String, Grant> IDENTITIES = new ConcurrentHashMap<>();
    private static final Map<String, Grant> SWAPS = new ConcurrentHashMap<>();

    private SecurityRoutes() {
    }

    /** Why a request is refused: the error name the SDK maps. */
    private static final class Refusal extends Exception {
        Refusal(String error) {
            super(error, null, false, false);
        }
    }

    private interface Action {
        Map<String, Object> run(StubBackend.Request request) throws Refusal;
    }

    public static void install(StubBackend backend) {
        backend.onReset(SecurityRoutes::reset);
        String base = "/api/v1/security-verifier/";
        backend.on("GET", base + "bind-info", handler(backend, SecurityRoutes::bindInfo));
        backend.on("POST", base + "otp/send", handler(backend, r -> sendOtp(backend, r)));
        backend.on("POST", base + "otp/verify", handler(backend, SecurityRoutes::verifyOtp));
        backend.on("POST", base + "request/bind", handler(backend, SecurityRoutes::createBind));
        backend.on("POST", base + "request/unbind", handler(backend, SecurityRoutes::createUnbind));
        backend.on("POST", base + "request/rebind", handler(backend, SecurityRoutes::createRebind));
        backend.on("POST", base + "request/cancel", handler(backend, SecurityRoutes::cancel));
        backend.on("POST", base + "identity/verify", handler(backend, SecurityRoutes::verifyIdentity));
        backend.on("POST", base + "swap/otp/send", handler(backend, r -> sendSwapOtp(backend, r)));
        backend.on("POST", base + "swap/otp/verify", handler(backend, SecurityRoutes::verifySwapOtp));
        // The swapped-to account's session, in the token endpoints' body.
        backend.on("POST", base + "swap/complete", r -> {
            if (!r.signedWith(backend.appKey)) {
                return StubBackend.json(200, StubBackend.map("error", "error_signature"));
            }
            Grant grant = take(SWAPS, r.param("swap_token"));
            if (grant == null || Accounts.byUid(grant.account.uid) == null) {
                return StubBackend.json(200, StubBackend.map("error", "invalid_grant"));
            }
            return StubBackend.json(200, Accounts.issue(grant.account, grant.account.platform).toJson());
        });
    }

    private static void reset() {
        REQUESTS.clear();
        OTPS.clear();
        LAST_SENT.clear();
        SENDS.clear();
        IDENTITIES.clear();
        SWAPS.clear();
        coolDownSeconds = 7L * 24 * 3600;
    }

    /** The last OTP sent to [recipient] (an e-mail address or mobile number), or null. */
    public static String lastOtp(String recipient) {
        return LAST_SENT.get(recipient);
    }

    /** The security state of [account], its due request carried out. */
    public static Security security(Accounts.Account account) {
        Security security = (Security) account.data.computeIfAbsent(DATA_KEY, k -> new Security());
        synchronized (security) {
            Request pending = security.pending;
            if (pending != null && pending.execAt <= Accounts.now()) {
                security.pending = null;
                String value = pending.kind.equals("rebind") ? pending.value : "";
                if (pending.type.equals("email")) security.email = value;
                else security.mobile = value;
            }
        }
        return security;
    }

    private static StubBackend.Handler handler(StubBackend backend, Action action) {
        return r -> {
            if (!r.signedWith(backend.appKey)) {
                return StubBackend.json(200, StubBackend.map("result", 1001, "error", "error_signature"));
            }
            try {
                if (blank(r.param("app_id"))) throw new Refusal("error_params");
                Map<String, Object> body = action.run(r);
                body.put("result", 0);
                body.put("error", "");
                return StubBackend.json(200, body);
            } catch (Refusal refusal) {
                return StubBackend.json(200, StubBackend.map("result", 1, "error", refusal.getMessage()));
            }
        };
    }

    private static Map<String, Object> bindInfo(StubBackend.Request r) throws Refusal {
        Security security = security(account(r));
        Request pending = security.pending;
        if (security.email.isEmpty() && security.mobile.isEmpty() && pending == null) {
            throw new Refusal("error_no_binding_found");
        }
        boolean rebind = pending != null && pending.kind.equals("rebind");
        return StubBackend.map(
                "email", security.email,
                "mobile", security.mobile,
                "email_to_be", rebind && pending.type.equals("email") ? pending.value : "",
                "mobile_to_be", rebind && pending.type.equals("mobile") ? pending.value : "",
                "request_exec_countdown", pending == null ? 0 : Math.max(0, pending.execAt - Accounts.now()));
    }

    /** An OTP for the created request of the verifier token, or, without one, to check the identity. */
    private static Map<String, Object> sendOtp(StubBackend backend, StubBackend.Request r) throws Refusal {
        Accounts.Account account = account(r);
        String type = type(r);
        String value = recipient(r, type);
        String token = r.param("verifier_token");
        String purpose;
        if (!blank(token)) {
            Request request = request(account, token);
            if (request.kind.equals("unbind")) {
                // The unbind's OTP goes to the bound recipient it is to remove.
                requireBound(security(account), type, value);
            } else if (!request.type.equals(type) || !request.value.equals(value)) {
                throw new Refusal("error_params");
            }
            purpose = token;
        } else {
            requireBound(security(account), type, value);
            purpose = "identity|" + account.uid;
        }
        requireCountryCode(r, type);
        send(backend, purpose, type, value, r.param("locale"));
        return StubBackend.map();
    }

    private static Map<String, Object> verifyOtp(StubBackend.Request r) throws Refusal {
        Accounts.Account account = account(r);
        String type = type(r);
        String value = recipient(r, type);
        String token = r.param("verifier_token");
        Request request = request(account, blank(token) ? "" : token);
        Security security = security(account);
        synchronized (security) {
            if (request.kind.equals("unbind")) {
                requireBound(security, type, value);
            } else if (!request.type.equals(type) || !request.value.equals(value)) {
                throw new Refusal("error_params");
            }
            checkOtp(token, type, value, r.param("otp"));
            REQUESTS.remove(token);
            switch (request.kind) {
                case "bind":
                    if (!bound(security, type).isEmpty()) throw new Refusal("error_binded");
                    requireUnused(account, type, value);
                    if (type.equals("email")) security.email = value;
                    else security.mobile = value;
                    if (security.secondaryPassword == null) security.secondaryPassword = request.password;
                    break;
                case "unbind":
                    request.type = type;
                    request.value = value;
                    // fall through: both wait for the countdown
                default:
                    if (security.pending != null) throw new Refusal("error_ongoing_request");
                    request.execAt = Accounts.now() + coolDownSeconds;
                    security.pending = request;
            }
        }
        return StubBackend.map();
    }

    /** A request to bind a recipient; [password] is the secondary password, or becomes it. */
    private static Map<String, Object> createBind(StubBackend.Request r) throws Refusal {
        Accounts.Account account = account(r);
        String type = type(r);
        String value = recipient(r, type);
        String password = r.param("password");
        if (blank(password)) throw new Refusal("error_params");
        Security security = security(account);
        if (!bound(security, type).isEmpty()) throw new Refusal("error_binded");
        if (security.pending != null) throw new Refusal("error_ongoing_request");
        requireUnused(account, type, value);
        if (security.secondaryPassword != null && !security.secondaryPassword.equals(password)) {
            throw new Refusal("error_unmatched_password");
        }
        return created(new Request("bind", account, type, value, password));
    }

    private static Map<String, Object> createUnbind(StubBackend.Request r) throws Refusal {
        Accounts.Account account = account(r);
        Security security = security(account);
        if (security.email.isEmpty() && security.mobile.isEmpty()) throw new Refusal("error_no_binding_found");
        if (security.pending != null) throw new Refusal("error_ongoing_request");
        takeIdentity(account, r.param("identity_token"));
        return created(new Request("unbind", account, "", "", null));
    }

    private static Map<String, Object> createRebind(StubBackend.Request r) throws Refusal {
        Accounts.Account account = account(r);
        String type = type(r);
        String value = recipient(r, type);
        Security security = security(account);
        if (bound(security, type).isEmpty()) throw new Refusal("error_no_binding_found");
        if (bound(security, type).equals(value)) throw new Refusal("error_binded");
        if (security.pending != null) throw new Refusal("error_ongoing_request");
        requireUnused(account, type, value);
        takeIdentity(account, r.param("identity_token"));
        return created(new Request("rebind", account, type, value, null));
    }

    /** Drops the account's created requests and its pending one. */
    private static Map<String, Object> cancel(StubBackend.Request r) throws Refusal {
        Accounts.Account account = account(r);
        Security security = security(account);
        boolean removed = REQUESTS.values().removeIf(q -> q.account == account);
        synchronized (security) {
            if (security.pending != null) {
                security.pending = null;
                removed = true;
            }
        }
        if (!removed) throw new Refusal("error_delete_request");
        return StubBackend.map();
    }

    private static Map<String, Object> verifyIdentity(StubBackend.Request r) throws Refusal {
        Accounts.Account account = account(r);
        Security security = security(account);
        String credential = r.param("credential");
        if (blank(credential)) throw new Refusal("error_params");
        switch (String.valueOf(r.param("credential_type"))) {
            case "otp": {
                String type = type(r);
                String value = recipient(r, type);
                requireBound(security, type, value);
                checkOtp("identity|" + account.uid, type, value, credential);
                break;
            }
            case "password":
                if (security.secondaryPassword == null || !security.secondaryPassword.equals(credential)) {
                    throw new Refusal("error_unmatched_password");
                }
                break;
            default:
                throw new Refusal("error_params");
        }
        String token = Accounts.random(16);
        IDENTITIES.put(token, new Grant(account));
        return StubBackend.map("identity_token", token);
    }

    /** An OTP to the recipient of another account, the one to swap to; no login needed. */
    private static Map<String, Object> sendSwapOtp(StubBackend backend, StubBackend.Request r) throws Refusal {
        String type = type(r);
        String value = recipient(r, type);
        owner(type, value);
        requireCountryCode(r, type);
        send(backend, "swap", type, value, r.param("locale"));
        return StubBackend.map();
    }

    private static Map<String, Object> verifySwapOtp(StubBackend.Request r) throws Refusal {
        String type = type(r);
        String value = recipient(r, type);
        Accounts.Account owner = owner(type, value);
        checkOtp("swap", type, value, r.param("otp"));
        String token = Accounts.random(16);
        Grant grant = new Grant(owner);
        SWAPS.put(token, grant);
        return StubBackend.map("swap_token", token, "expiry_time", grant.expiresAt, "open_id", owner.openId);
    }

    private static Accounts.Account account(StubBackend.Request r) throws Refusal {
        Accounts.Account account = Accounts.byAccessToken(r.param("access_token"));
        if (account == null) throw new Refusal("error_token");
        return account;
    }

    /** "email" or "mobile" (a WhatsApp number is a mobile number). */
    private static String type(StubBackend.Request r) throws Refusal {
        String type = String.valueOf(r.param("recipient_type"));
        switch (type) {
            case "email":
                return "email";
            case "mobile":
            case "whatsapp":
                return "mobile";
            default:
                throw new Refusal("error_params");
        }
    }

    private static String recipient(StubBackend.Request r, String type) throws Refusal {
        String value = r.param("recipient");
        if (blank(value)) throw new Refusal("error_params");
        if (type.equals("email") && !EMAIL.matcher(value).matches()) throw new Refusal("error_params");
        if (type.equals("mobile") && !MOBILE.matcher(value).matches()) throw new Refusal("error_invalid_mobile_no");
        return value;
    }

    /** A mobile number's calling code, when given, is 1 to 3 digits. */
    private static void requireCountryCode(StubBackend.Request r, String type) throws Refusal {
        String code = r.param("country_code");
        if (type.equals("mobile") && !blank(code) && !COUNTRY_CODE.matcher(code).matches()) {
            throw new Refusal("error_invalid_region");
        }
    }

    private static String bound(Security security, String type) {
        return type.equals("email") ? security.email : security.mobile;
    }

    private static void requireBound(Security security, String type, String value) throws Refusal {
        if (security.email.isEmpty() && security.mobile.isEmpty()) throw new Refusal("error_no_binding_found");
        if (!bound(security, type).equals(value)) {
            throw new Refusal(type.equals("email") ? "error_unmatched_email" : "error_unmatched_mobile");
        }
    }

    /** Refuses a recipient bound to, or waiting to be bound to, another account. */
    private static void requireUnused(Accounts.Account account, String type, String value) throws Refusal {
        for (Accounts.Account other : Accounts.all()) {
            if (other == account || !other.data.containsKey(DATA_KEY)) continue;
            Security security = security(other);
            Request pending = security.pending;
            if (bound(security, type).equals(value) || (pending != null && pending.kind.equals("rebind")
                    && pending.type.equals(type) && pending.value.equals(value))) {
                throw new Refusal(type.equals("email") ? "error_email_used" : "error_mobile_used");
            }
        }
    }

    /** The account the recipient is bound to. */
    private static Accounts.Account owner(String type, String value) throws Refusal {
        for (Accounts.Account account : Accounts.all()) {
            if (account.data.containsKey(DATA_KEY) && bound(security(account), type).equals(value)) {
                return account;
            }
        }
        throw new Refusal("error_no_binding_found");
    }

    private static Request request(Accounts.Account account, String token) throws Refusal {
        Request request = REQUESTS.get(token);
        if (request == null || request.account != account || request.expiresAt <= Accounts.now()) {
            throw new Refusal("error_verifier_token");
        }
        return request;
    }

    /** Keeps one created request per account: a new one replaces the last. */
    private static Map<String, Object> created(Request request) {
        REQUESTS.values().removeIf(q -> q.account == request.account);
        String token = Accounts.random(16);
        REQUESTS.put(token, request);
        return StubBackend.map("verifier_token", token);
    }

    private static void takeIdentity(Accounts.Account account, String token) throws Refusal {
        Grant grant = take(IDENTITIES, token);
        if (grant == null || grant.account != account) throw new Refusal("error_identity_token");
    }

    /** Removes and returns the grant of [token] if it is still good. */
    private static Grant take(Map<String, Grant> grants, String token) {
        Grant grant = token == null ? null : grants.remove(token);
        return grant != null && grant.expiresAt > Accounts.now() ? grant : null;
    }

    private static void send(StubBackend backend, String purpose, String type, String value, String locale)
            throws Refusal {
        long now = System.currentTimeMillis();
        Deque<Long> sends = SENDS.computeIfAbsent(type + ":" + value, k -> new ArrayDeque<>());
        synchronized (sends) {
            while (!sends.isEmpty() && sends.peekFirst() <= now - 60_000) sends.pollFirst();
            if (sends.size() >= SENDS_PER_MINUTE) throw new Refusal("error_too_many_requests");
            sends.addLast(now);
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        OTPS.put(purpose + "|" + type + ":" + value, new Otp(code));
        LAST_SENT.put(value, code);
        backend.tell(value, "your verification code is " + code + " (valid " + OTP_SECONDS / 60
                + " minutes" + (blank(locale) ? "" : ", " + locale) + ")");
    }

    /** Uses up the OTP sent to the recipient for [purpose]; a wrong, old or used one is refused. */
    private static void checkOtp(String purpose, String type, String value, String code) throws Refusal {
        String key = purpose + "|" + type + ":" + value;
        Otp otp = OTPS.get(key);
        if (otp == null || blank(code) || otp.expiresAt <= Accounts.now() || !otp.code.equals(code)
                || !OTPS.remove(key, otp)) {
            throw new Refusal("error_verify_otp");
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
