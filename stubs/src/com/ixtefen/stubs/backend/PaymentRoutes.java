/*
 * Stand-in for the game's payment server (part of the stand-in backend): a catalogue of payment
 * channels whose denominations are priced per region, rebate cards that a purchase grants and that
 * are then redeemed once a day, LessIsMore events with their prices, app items, purchase
 * eligibility against spending limits, and the transactions the commits record. Nothing can be paid
 * here: the Google and test-channel commits find every purchase unpaid. Only a test may set the
 * stand-in to paid (setPaid), by code among the tests.
 */
package com.ixtefen.stubs.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static com.ixtefen.stubs.backend.StubBackend.json;
import static com.ixtefen.stubs.backend.StubBackend.map;

public final class PaymentRoutes {

    /** The Google Play channel (the app's payment platform id) and the test channel. */
    public static final String GOOGLE_CHANNEL = "201069";
    public static final String TEST_CHANNEL = "999999";
    private static final String ICONS = "http://api.sdk.test/static/";

    /** Whether the commits find the purchase paid; only tests set it. */
    private static volatile boolean paid;

    /** A price in one region. */
    private static final class Price {
        final String currency;
        final double amount;
        final String display;

        Price(String currency, double amount, String display) {
            this.currency = currency;
            this.amount = amount;
            this.display = display;
        }
    }

    /** A denomination of the catalogue. */
    private static final class Sku {
        final String id;
        final String name;
        final int points;
        final long rebateCardId;
        final long appItemId;
        final Map<String, Price> prices = new LinkedHashMap<>();

        Sku(String id, String name, int points, long rebateCardId, long appItemId) {
            this.id = id;
            this.name = name;
            this.points = points;
            this.rebateCardId = rebateCardId;
            this.appItemId = appItemId;
        }

        Sku price(String region, String currency, double amount, String display) {
            prices.put(region, new Price(currency, amount, display));
            return this;
        }
    }

    /** A rebate card: bought once, then redeemed for [amount] points a day for [days] days. */
    private static final class Rebate {
        final long id;
        final String name;
        final String description;
        final int days;
        final int amount;

        Rebate(long id, String name, String description, int days, int amount) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.days = days;
            this.amount = amount;
        }
    }

    /** A LessIsMore event: items sold at another price in one region for a while. */
    private static final class Event {
        final long id;
        final String region;
        final long start;
        final long end;
        /** Event price by item id. */
        final Map<String, Price> prices = new LinkedHashMap<>();

        Event(long id, String region, long start, long end) {
            this.id = id;
            this.region = region;
            this.start = start;
            this.end = end;
        }

        boolean active(long now) {
            return now >= start && now <= end;
        }
    }

    /** A rebate card an account owns. */
    private static final class Card {
        int remainingDays;
        long lastRedeemDay = -1;

        Card(int days) {
            remainingDays = days;
        }
    }

    /** What the payment server keeps for one account (kept in Accounts.Account.data). */
    private static final class Wallet {
        final Map<Long, Card> cards = new LinkedHashMap<>();
        /** Money spent by region, in that region's currency. */
        final Map<String, Double> spent = new LinkedHashMap<>();
        int points;
    }

    private static final Map<String, Sku> CATALOGUE = new LinkedHashMap<>();
    private static final Map<Long, Rebate> REBATES = new LinkedHashMap<>();
    private static final Map<Long, String[]> APP_ITEMS = new LinkedHashMap<>();
    /** Spending limits by region: {single purchase, total}. */
    private static final Map<String, double[]> LIMITS = new LinkedHashMap<>();
    private static final List<Event> EVENTS = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final List<Map<String, Object>> TRANSACTIONS = new ArrayList<>();
    private static final Map<String, Map<String, Object>> EVENT_TRANSACTIONS = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    static {
        CATALOGUE.put("1001", new Sku("1001", "100 Gems", 100, 0, 0)
                .price("US", "USD", 0.99, "$0.99").price("VN", "VND", 22000, "22.000 ₫").price("TW", "TWD", 30, "NT$30"));
        CATALOGUE.put("1002", new Sku("1002", "500 Gems", 500, 0, 0)
                .price("US", "USD", 4.99, "$4.99").price("VN", "VND", 109000, "109.000 ₫").price("TW", "TWD", 150, "NT$150"));
        CATALOGUE.put("1003", new Sku("1003", "Monthly Card", 300, 11, 0)
                .price("US", "USD", 4.99, "$4.99").price("VN", "VND", 109000, "109.000 ₫").price("TW", "TWD", 150, "NT$150"));
        CATALOGUE.put("1004", new Sku("1004", "Starter Pack", 50, 0, 7)
                .price("US", "USD", 1.99, "$1.99").price("VN", "VND", 45000, "45.000 ₫"));
        REBATES.put(11L, new Rebate(11, "Monthly Card", "100 gems a day for 30 days", 30, 100));
        APP_ITEMS.put(7L, new String[]{"Starter Pack", "A sword, a shield and 50 gems", ICONS + "starter_pack.png"});
        APP_ITEMS.put(8L, new String[]{"Weekly Chest", "A chest of gear every week", ICONS + "weekly_chest.png"});
        LIMITS.put("US", new double[]{200, 500});
        LIMITS.put("VN", new double[]{5_000_000, 10_000_000});
        LIMITS.put("TW", new double[]{6_000, 15_000});
    }

    private PaymentRoutes() {
    }

    /** Test code only: makes the commits find purchases paid (or unpaid again). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** The transactions the commits recorded, oldest first (paid and unpaid). */
    public static List<Map<String, Object>> transactions() {
        synchronized (TRANSACTIONS) {
            return new ArrayList<>(TRANSACTIONS);
        }
    }

    /** The event transactions that event payments opened, by id. */
    public static Map<String, Map<String, Object>> eventTransactions() {
        synchronized (EVENT_TRANSACTIONS) {
            return new LinkedHashMap<>(EVENT_TRANSACTIONS);
        }
    }

    public static void install(StubBackend backend) {
        backend.onReset(PaymentRoutes::reset);
        reset();

        backend.on("GET", "/api/msdk/v2/info/pricing", r -> {
            StubBackend.Reply refused = refuseGeneric(backend, r);
            if (refused != null) return refused;
            Accounts.Account account = Accounts.byAccessToken(r.param("access_token"));
            String channel = r.param("for_channel_id");
            List<String> itemIds = list(r.param("for_item_ids"));
            List<String> rebateIds = list(r.param("for_rebate_ids"));
            List<String> appItemIds = list(r.param("for_app_item_ids"));
            String region = regionOf(r.param("locale"));
            return json(200, pricing(account, channel, region, itemIds, rebateIds, appItemIds, null));
        });

        backend.on("GET", "/api/msdk/v2/info/event/pricing", r -> {
            StubBackend.Reply refused = refuseGeneric(backend, r);
            if (refused != null) return refused;
            Accounts.Account account = Accounts.byAccessToken(r.param("access_token"));
            String region = upper(r.param("user_region"));
            Map<String, Object> body = pricing(account, r.param("for_channel_id"), region,
                    new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), region);
            List<Object> pricingEvents = new ArrayList<>();
            long now = Accounts.now();
            for (Event e : EVENTS) {
                if (e.region.equals(region) && e.active(now)) {
                    pricingEvents.add(map("id", e.id, "type", "less_is_more", "start_time", e.start,
                            "end_time", e.end, "region", e.region, "item_ids", new ArrayList<>(e.prices.keySet())));
                }
            }
            body.put("pricing_events", pricingEvents);
            return json(200, body);
        });

        backend.on("GET", "/api/msdk/v2/info/event/config", r -> {
            if (!r.signedWith(backend.appKey)) return json(401, map("error", "error_signature"));
            String region = upper(r.param("user_region"));
            List<Object> events = new ArrayList<>();
            for (Event e : EVENTS) {
                if (!e.region.equals(region)) continue;
                List<Object> config = new ArrayList<>();
                for (Map.Entry<String, Price> p : e.prices.entrySet()) {
                    Sku sku = CATALOGUE.get(p.getKey());
                    Price normal = sku.prices.get(region);
                    JsonObject extra = new JsonObject();
                    extra.addProperty("normal_price", normal.amount);
                    extra.addProperty("currency", normal.currency);
                    config.add(map("item_id", Long.parseLong(sku.id), "rebate_id", sku.rebateCardId,
                            "price", p.getValue().amount, "extra_info", extra));
                }
                events.add(map("id", e.id, "type", "less_is_more", "start_time", e.start, "end_time", e.end,
                        "region", e.region, "config", config));
            }
            // The version names the region's event list, so a client's cache of another region's
            // list never passes for this one.
            return json(200, map("version", region + "-" + EVENTS.size(), "events", events, "error", ""));
        });

        backend.on("GET", "/api/msdk/v2/info/rebates", r -> {
            StubBackend.Reply refused = refuseGeneric(backend, r);
            if (refused != null) return refused;
            Wallet wallet = wallet(Accounts.byAccessToken(r.param("access_token")));
            List<String> ids = list(r.param("for_rebate_ids"));
            List<Object> rebates = new ArrayList<>();
            for (Rebate rebate : REBATES.values()) {
                if (ids.isEmpty() || ids.contains(String.valueOf(rebate.id))) {
                    rebates.add(rebateJson(rebate, wallet));
                }
            }
            return json(200, map("rebates", rebates));
        });

        backend.on("GET", "/api/msdk/v2/info/app-items", r -> {
            StubBackend.Reply refused = refuseGeneric(backend, r);
            if (refused != null) return refused;
            List<String> ids = list(r.param("for_app_item_ids"));
            List<Object> items = new ArrayList<>();
            for (Map.Entry<Long, String[]> item : APP_ITEMS.entrySet()) {
                if (ids.isEmpty() || ids.contains(String.valueOf(item.getKey()))) {
                    String[] info = item.getValue();
                    items.add(map("id", item.getKey(), "info", map("name", info[0], "description", info[1], "icon", info[2])));
                }
            }
            return json(200, map("app_items", items));
        });

        backend.on("POST", "/api/msdk/v2/rebates/redeem", r -> {
            StubBackend.Reply refused = refusePayment(backend, r);
            if (refused != null) return refused;
            Wallet wallet = wallet(Accounts.byAccessToken(r.param("access_token")));
            String cardId = r.form().get("rebate_card_id");
            return json(200, redeem(wallet, cardId == null ? null : Long.parseLong(cardId)));
        });

        backend.on("GET", "/api/msdk/v2/pay/eligibility", r -> {
            StubBackend.Reply refused = refusePayment(backend, r);
            if (refused != null) return refused;
            Wallet wallet = wallet(Accounts.byAccessToken(r.param("access_token")));
            return json(200, eligibility(wallet, r.param("item_id"), upper(r.param("user_region")),
                    r.param("topup_limit")));
        });

        backend.on("POST", "/api/msdk/v2/pay/event/init", r -> {
            StubBackend.Reply refused = refusePayment(backend, r);
            if (refused != null) return refused;
            Map<String, String> form = r.form();
            String region = upper(form.get("user_region"));
            Event event = null;
            for (Event e : EVENTS) {
                if (String.valueOf(e.id).equals(form.get("event_id"))) event = e;
            }
            if (event == null || !event.region.equals(region) || !event.active(Accounts.now())
                    || !event.prices.containsKey(form.get("item_id"))) {
                return json(200, map("code", 1001, "error", "error_event_not_available"));
            }
            String txnId = "EVT" + NEXT_ID.getAndIncrement();
            synchronized (EVENT_TRANSACTIONS) {
                EVENT_TRANSACTIONS.put(txnId, map("event_txn_id", txnId, "open_id", form.get("open_id"),
                        "event_id", event.id, "item_id", form.get("item_id"), "channel_id", form.get("for_channel_id"),
                        "region", region, "status", "open"));
            }
            return json(200, map("code", 0, "error", "", "event_txn_id", txnId));
        });

        backend.on("POST", "/api/msdk/v2/pay/event/cancel", r -> {
            StubBackend.Reply refused = refusePayment(backend, r);
            if (refused != null) return refused;
            Map<String, String> form = r.form();
            synchronized (EVENT_TRANSACTIONS) {
                Map<String, Object> txn = EVENT_TRANSACTIONS.get(form.get("event_txn_id"));
                if (txn == null || !txn.get("open_id").equals(form.get("open_id"))) {
                    return json(200, map("code", 1001, "error", "error_event_txn_not_found"));
                }
                txn.put("status", "cancelled");
            }
            return json(200, map("code", 0, "error", ""));
        });

        backend.on("POST", "/api/msdk/v2/pay/test-channel/commit", r -> {
            StubBackend.Reply refused = refusePayment(backend, r);
            if (refused != null) return refused;
            Map<String, String> form = r.form();
            Accounts.Account account = Accounts.byAccessToken(form.get("access_token"));
            return json(200, commit(account, TEST_CHANNEL, form.get("item_id"), upper(form.get("user_region")),
                    form.get("app_server_id"), form.get("app_role_id"), null, form.get("transaction_id")));
        });

        backend.on("POST", "/api/msdk/v2/pay/google/commit", r -> {
            StubBackend.Reply refused = refusePayment(backend, r);
            if (refused != null) return refused;
            Map<String, String> form = r.form();
            Accounts.Account account = Accounts.byAccessToken(form.get("access_token"));
            JsonObject purchase;
            try {
                purchase = JsonParser.parseString(form.getOrDefault("purchase_data", "")).getAsJsonObject();
            } catch (RuntimeException e) {
                return json(200, map("code", 1001, "error", "error_purchase_data"));
            }
            String productId = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
            String token = purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : "";
            String region = form.get("user_region") == null ? "US" : upper(form.get("user_region"));
            return json(200, commit(account, GOOGLE_CHANNEL, productId, region, form.get("app_server_id"),
                    form.get("app_role_id"), form.get("game_data"), token));
        });
    }

    private static void reset() {
        paid = false;
        synchronized (TRANSACTIONS) {
            TRANSACTIONS.clear();
        }
        synchronized (EVENT_TRANSACTIONS) {
            EVENT_TRANSACTIONS.clear();
        }
        synchronized (EVENTS) {
            EVENTS.clear();
            long now = Accounts.now();
            long day = 24 * 3600;
            Event current = new Event(1, "VN", now - day, now + 7 * day);
            current.prices.put("1002", new Price("VND", 89000, "89.000 ₫"));
            Event past = new Event(2, "VN", now - 10 * day, now - 3 * day);
            past.prices.put("1001", new Price("VND", 15000, "15.000 ₫"));
            Event us = new Event(3, "US", now - day, now + 7 * day);
            us.prices.put("1002", new Price("USD", 3.99, "$3.99"));
            EVENTS.add(current);
            EVENTS.add(past);
            EVENTS.add(us);
        }
    }

    /** Catalogue calls: a bad signature or token is refused with an HTTP error. */
    private static StubBackend.Reply refuseGeneric(StubBackend backend, StubBackend.Request r) {
        if (!r.signedWith(backend.appKey)) return json(401, map("error", "error_signature"));
        Accounts.Account account = Accounts.byAccessToken(r.param("access_token"));
        String openId = r.param("open_id");
        if (account == null || (openId != null && !openId.equals(account.openId))) {
            return json(401, map("error", "error_token"));
        }
        return null;
    }

    /** Payment calls: a bad signature or token is refused with its code in the body. */
    private static StubBackend.Reply refusePayment(StubBackend backend, StubBackend.Request r) {
        if (!r.signedWith(backend.appKey)) {
            return json(200, map("code", 1005, "error", "error_signature"));
        }
        Accounts.Account account = Accounts.byAccessToken(r.param("access_token"));
        String openId = r.param("open_id");
        if (account == null || (openId != null && !openId.equals(account.openId))) {
            return json(200, map("code", 1002, "error", "error_token"));
        }
        return null;
    }

    private static Wallet wallet(Accounts.Account account) {
        return (Wallet) account.data.computeIfAbsent("payment", k -> new Wallet());
    }

    private static Map<String, Object> pricing(Accounts.Account account, String channel, String region,
                                               List<String> itemIds, List<String> rebateIds,
                                               List<String> appItemIds, String eventRegion) {
        Wallet wallet = wallet(account);
        List<Object> channels = new ArrayList<>();
        List<Object> rebates = new ArrayList<>();
        if (GOOGLE_CHANNEL.equals(channel) || TEST_CHANNEL.equals(channel)) {
            long now = Accounts.now();
            List<Object> items = new ArrayList<>();
            for (Sku sku : CATALOGUE.values()) {
                Price price = sku.prices.get(region);
                if (price == null) continue;
                if (!itemIds.isEmpty() && !itemIds.contains(sku.id)) continue;
                if (sku.rebateCardId != 0 && !rebateIds.isEmpty()
                        && !rebateIds.contains(String.valueOf(sku.rebateCardId))) continue;
                if (sku.appItemId != 0 && !appItemIds.isEmpty()
                        && !appItemIds.contains(String.valueOf(sku.appItemId))) continue;
                double amount = price.amount;
                String display = price.display;
                if (eventRegion != null) {
                    for (Event e : EVENTS) {
                        Price eventPrice = e.prices.get(sku.id);
                        if (eventPrice != null && e.region.equals(eventRegion) && e.active(now)) {
                            amount = eventPrice.amount;
                            display = eventPrice.display;
                        }
                    }
                }
                items.add(map("id", sku.id, "name", sku.name, "price", display, "app_point_amount", sku.points,
                        "currency", price.currency, "currency_amount", amount, "rebate_card_id", sku.rebateCardId,
                        "app_item_id", sku.appItemId));
                Rebate rebate = REBATES.get(sku.rebateCardId);
                if (rebate != null) rebates.add(rebateJson(rebate, wallet));
            }
            boolean google = GOOGLE_CHANNEL.equals(channel);
            channels.add(map("id", channel, "info", map("channel_id", channel,
                    "name", google ? "Google Play" : "Test Channel",
                    "description", google ? "Pay with Google Play" : "Test payments; nothing is charged",
                    "icon", ICONS + (google ? "google_play.png" : "test_channel.png"), "flag", 0, "priority", 1),
                    "items", items));
        }
        Map<String, Object> targets = map(GOOGLE_CHANNEL, listOf("1002"), TEST_CHANNEL, listOf("1002"));
        return map("app", map("point_icon", ICONS + "gem.png", "point_name", "Gems"),
                "promos", listOf(map("id", 1, "is_on_all_items", false, "is_one_time_promo", false,
                        "target_items", targets, "app_point_bonus", 10.0)),
                "subscriptions", map(), "channels", channels, "rebates", rebates, "app_items", new ArrayList<>());
    }

    private static Map<String, Object> rebateJson(Rebate rebate, Wallet wallet) {
        Card card = wallet.cards.get(rebate.id);
        boolean owned = card != null && card.remainingDays > 0;
        return map("id", rebate.id,
                "info", map("name", rebate.name, "description", rebate.description,
                        "rebate_days", rebate.days, "rebate_amount", rebate.amount),
                "user", map("owned", owned, "remaining_days", owned ? card.remainingDays : 0,
                        "valid_to_purchase", !owned, "valid_to_redeem", owned && card.lastRedeemDay != today()));
    }

    /** Redeems one card of the wallet, or every card it may redeem today when [cardId] is null. */
    private static Map<String, Object> redeem(Wallet wallet, Long cardId) {
        synchronized (wallet) {
            List<Object> redeemed = new ArrayList<>();
            int total = 0;
            boolean ownsAny = false;
            for (Map.Entry<Long, Card> e : wallet.cards.entrySet()) {
                Card card = e.getValue();
                if ((cardId != null && !cardId.equals(e.getKey())) || card.remainingDays <= 0) continue;
                ownsAny = true;
                if (card.lastRedeemDay == today()) continue;
                int amount = REBATES.get(e.getKey()).amount;
                card.lastRedeemDay = today();
                card.remainingDays--;
                wallet.points += amount;
                total += amount;
                redeemed.add(map("rebate_card_id", e.getKey(), "app_point_amount", amount, "error", ""));
            }
            if (redeemed.isEmpty()) {
                return map("code", 0, "error", ownsAny ? "error_already_redeemed" : "error_not_available",
                        "redeem_list", redeemed, "total_redeemed", 0);
            }
            return map("code", 0, "error", "", "redeem_list", redeemed, "total_redeemed", total);
        }
    }

    private static Map<String, Object> eligibility(Wallet wallet, String itemId, String region, String topupLimit) {
        Sku sku = CATALOGUE.get(itemId);
        double[] limits = LIMITS.get(region);
        Price price = sku == null ? null : sku.prices.get(region);
        if (sku == null || limits == null || price == null) {
            return map("code", 0, "eligibility", false, "remaining_amount_in_local_currency", 0,
                    "single_limit_amount_in_local_currency", 0, "total_limit_in_local_currency", 0,
                    "eligibility_reason", sku == null ? "item_not_found" : "not_sold_in_region");
        }
        double total = limits[1];
        if (topupLimit != null && !topupLimit.isEmpty()) {
            total = Math.min(total, Double.parseDouble(topupLimit));
        }
        double remaining;
        synchronized (wallet) {
            remaining = Math.max(0, total - wallet.spent.getOrDefault(region, 0.0));
        }
        String reason = price.amount > limits[0] ? "single_limit_exceeded"
                : price.amount > remaining ? "total_limit_exceeded" : "";
        return map("code", 0, "eligibility", reason.isEmpty(), "remaining_amount_in_local_currency", remaining,
                "single_limit_amount_in_local_currency", limits[0], "total_limit_in_local_currency", total,
                "eligibility_reason", reason);
    }

    /**
     * Records a commit of [itemId] bought in [region] through [channel]. Unpaid (the default) is
     * refused; paid grants the item: points, a rebate card, the money spent.
     */
    private static Map<String, Object> commit(Accounts.Account account, String channel, String itemId, String region,
                                              String serverId, String roleId, String gameData, String receipt) {
        Sku sku = CATALOGUE.get(itemId);
        Price price = sku == null ? null : sku.prices.get(region);
        if (price == null) {
            return map("code", 1001, "error", sku == null ? "error_item_not_found" : "error_not_sold_in_region");
        }
        String txnId = "TXN" + NEXT_ID.getAndIncrement();
        boolean isPaid = paid;
        Map<String, Object> txn = map("txn_id", txnId, "open_id", account.openId, "channel_id", channel,
                "item_id", itemId, "region", region, "currency", price.currency, "amount", price.amount,
                "app_server_id", serverId, "app_role_id", roleId, "game_data", gameData, "receipt", receipt,
                "status", isPaid ? "paid" : "unpaid");
        synchronized (TRANSACTIONS) {
            TRANSACTIONS.add(txn);
        }
        if (!isPaid) {
            return map("code", 4, "error", "error_not_paid");
        }
        Wallet wallet = wallet(account);
        int remainingDays = 0;
        synchronized (wallet) {
            wallet.points += sku.points;
            wallet.spent.merge(region, price.amount, Double::sum);
            Rebate rebate = REBATES.get(sku.rebateCardId);
            if (rebate != null) {
                Card card = wallet.cards.computeIfAbsent(rebate.id, k -> new Card(0));
                card.remainingDays += rebate.days;
                remainingDays = card.remainingDays;
            }
        }
        return map("code", 0, "error", "", "txn_id", txnId, "remaining_days", remainingDays,
                "rebate_card_id", sku.rebateCardId, "app_point_amount", sku.points, "item_name", sku.name,
                "item_icon_url", ICONS + "gem.png");
    }

    private static long today() {
        return Accounts.now() / (24 * 3600);
    }

    /** The region of a locale such as en_US. */
    private static String regionOf(String locale) {
        if (locale == null) return "";
        String[] parts = locale.split("_");
        return parts.length > 1 ? upper(parts[1]) : "";
    }

    private static String upper(String s) {
        return s == null ? "" : s.toUpperCase(java.util.Locale.ROOT);
    }

    private static List<String> list(String commaList) {
        List<String> list = new ArrayList<>();
        if (commaList == null || commaList.isEmpty()) return list;
        for (String s : commaList.split(",")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... values) {
        List<T> list = new ArrayList<>();
        java.util.Collections.addAll(list, values);
        return list;
    }
}
