/*
 * Stand-in backend, web area: the identification endpoints (a region's form requirement and
 * id-verification configuration, a user's verification info with the anti-addiction play window),
 * the announcement list, and the pages the SDK's web views load (the registration form, which
 * records what a person submits, the announcement page, and plain pages).
 */
package com.ixtefen.stubs.backend;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebRoutes {

    /** A region's identification rules, as the game's settings on the server hold them. */
    public static final class Requirement {
        public boolean formRequired;
        public int gameMinAge;
        public int govMinAge;
        public boolean skippable;
        public List<String> verifyOrder;
        public boolean googleSwitch;
        /** Seconds a day that a minor or unidentified account may play; 0: no limit. */
        public long playSeconds;

        Requirement(boolean formRequired, int gameMinAge, int govMinAge, boolean skippable,
                    List<String> verifyOrder, long playSeconds) {
            this.formRequired = formRequired;
            this.gameMinAge = gameMinAge;
            this.govMinAge = govMinAge;
            this.skippable = skippable;
            this.verifyOrder = verifyOrder;
            this.playSeconds = playSeconds;
        }
    }

    /** What one account gave the form of one region, and when it started playing today. */
    public static final class UserInfo {
        public boolean skipped;
        public boolean identified;
        public boolean guardian;
        public String name = "";
        public String mobile = "";
        public String dateOfBirth = "";
        /** 1: self-declared on the form. */
        public int verifySource;
        long playDay = -1;
        long playStart;
    }

    /** One announcement of the list. */
    public static final class Announcement {
        public final long id;
        public final long navigationBarId;
        public final int priority;
        public final long displayStart;
        public final long displayEnd;
        /** Lower-case game region it is for; "" for all. */
        public final String region;
        public final Map<String, Object> payload;

        public Announcement(long id, long navigationBarId, int priority, long displayStart, long displayEnd,
                            String region, Map<String, Object> payload) {
            this.id = id;
            this.navigationBarId = navigationBarId;
            this.priority = priority;
            this.displayStart = displayStart;
            this.displayEnd = displayEnd;
            this.region = region;
            this.payload = payload;
        }
    }

    private static final Map<String, Requirement> REQUIREMENTS = new ConcurrentHashMap<>();
    private static final List<Announcement> ANNOUNCEMENTS = new CopyOnWriteArrayList<>();
    private static volatile int announcementRevision;

    private WebRoutes() {
    }

    public static void install(StubBackend backend) {
        backend.onReset(WebRoutes::reset);
        reset();

        backend.on("GET", "/api/v1/game/local-requirement",
                r -> requirement(r, r.param("region")));
        backend.on("GET", "/api/v1/id-verification/{region}/configuration",
                r -> requirement(r, r.vars.get("region")));
        backend.on("GET", "/api/v1/game/local-requirement/user-info",
                r -> userInfo(r, r.param("region"), false));
        backend.on("GET", "/api/v1/id-verification/{region}/user/general-info",
                r -> userInfo(r, r.vars.get("region"), true));
        backend.on("GET", "/announcement/api/v1/navigation/announcement-list", WebRoutes::announcements);

        backend.on("GET", "/web/registration-form", r -> page(FORM_PAGE));
        // A form posts to its own address: the page's address carries the token and region.
        backend.on("POST", "/web/registration-form", WebRoutes::submitForm);
        backend.on("GET", "/web/announcements", r -> page(ANNOUNCEMENT_PAGE));
        backend.on("GET", "/web/pages/{name}", r -> page(String.format(PLAIN_PAGE, r.vars.get("name"))));
    }

    private static void reset() {
        REQUIREMENTS.clear();
        REQUIREMENTS.put("vn", new Requirement(true, 18, 18, true, Arrays.asList("name", "date_of_birth", "mobile"), 60));
        REQUIREMENTS.put("kr", new Requirement(true, 19, 19, false, Arrays.asList("name", "date_of_birth"), 0));
        REQUIREMENTS.put("cn", new Requirement(true, 18, 18, false, Arrays.asList("name", "date_of_birth"), 0));
        ANNOUNCEMENTS.clear();
        long now = now();
        ANNOUNCEMENTS.add(new Announcement(1, 1, 1, now - 3600, now + 30L * 86400, "",
                StubBackend.map("title", "Maintenance", "content", "Servers restart at 02:00 UTC.",
                        "image_url", "", "link_url", "")));
        ANNOUNCEMENTS.add(new Announcement(2, 2, 2, now - 3600, now + 30L * 86400, "",
                StubBackend.map("title", "New season", "content", "Season 2 starts this week.",
                        "image_url", "", "link_url", "")));
        announcementRevision = 1;
    }

    /** The rules of [region] (lower case), to read or change; null when the region has none. */
    public static Requirement requirement(String region) {
        return REQUIREMENTS.get(region.toLowerCase(Locale.ROOT));
    }

    /**
     * What [account] gave the form of [region]; kept with the account, so a guest's moves with it
     * when it is exchanged.
     */
    public static UserInfo userInfo(Accounts.Account account, String region) {
        return (UserInfo) account.data.computeIfAbsent("identification|" + region.toLowerCase(Locale.ROOT),
                k -> new UserInfo());
    }

    /** Adds an announcement; the list's version changes. */
    public static void addAnnouncement(Announcement announcement) {
        ANNOUNCEMENTS.add(announcement);
        announcementRevision++;
    }

    private static StubBackend.Reply requirement(StubBackend.Request r, String region) {
        if (blank(r.param("app_id")) || blank(region)) {
            return failure(1002, "error_params");
        }
        Requirement requirement = requirement(region);
        if (requirement == null) {
            return failure(1004, "error_region_not_supported");
        }
        return StubBackend.json(200, StubBackend.map("code", 0, "error", "", "data", StubBackend.map(
                "is_form_required", requirement.formRequired,
                "game_min_age", requirement.gameMinAge,
                "gov_min_age", requirement.govMinAge,
                "is_skippable", requirement.skippable,
                "verify_order", requirement.verifyOrder,
                "google_switch", requirement.googleSwitch,
                "web_url", "http://" + r.host + "/web/registration-form")));
    }

    private static StubBackend.Reply userInfo(StubBackend.Request r, String region, boolean general) {
        if (blank(r.param("app_id")) || blank(region)) {
            return failure(1002, "error_params");
        }
        Accounts.Account account = Accounts.byAccessToken(r.param("access_token"));
        if (account == null) {
            return failure(1003, "error_token");
        }
        Requirement requirement = requirement(region);
        if (requirement == null) {
            return failure(1004, "error_region_not_supported");
        }
        UserInfo info = userInfo(account, region);
        Map<String, Object> data = StubBackend.map(
                "has_user_skipped", info.skipped,
                "has_user_identified", info.identified,
                "is_guardian", info.guardian,
                "name", info.name,
                "mobile", info.mobile,
                "date_of_birth", info.dateOfBirth,
                "prefill_mobile", info.mobile);
        if (general) {
            Integer age = age(info);
            data.put("verification_status", info.identified ? "VERIFIED_SUCCESS" : "UNVERIFIED");
            data.put("age_group", age == null ? "" : age >= requirement.govMinAge ? "ADULT" : "MINOR");
            data.put("verify_source", info.verifySource);
        }
        if (requirement.playSeconds > 0) {
            long now = now();
            long day = now / 86400;
            Integer age = age(info);
            boolean limited = age == null || age < requirement.govMinAge;
            synchronized (info) {
                if (info.playDay != day) {
                    info.playDay = day;
                    info.playStart = now;
                }
            }
            long close = limited ? info.playStart + requirement.playSeconds : 0;
            data.put("is_playable", !limited || now < close);
            data.put("next_open_time", (day + 1) * 86400);
            data.put("next_close_time", close);
            data.put("server_time", now);
        }
        return StubBackend.json(200, StubBackend.map("code", 0, "error", "", "data", data));
    }

    /** The registration form's post: a skip, or the person's details. */
    private static StubBackend.Reply submitForm(StubBackend.Request r) {
        Map<String, String> form = r.form();
        Accounts.Account account = Accounts.byAccessToken(r.query.get("access_token"));
        if (account == null) {
            return failure(1003, "error_token");
        }
        String region = r.query.get("region");
        Requirement requirement = blank(region) ? null : requirement(region);
        if (requirement == null) {
            return failure(1004, "error_region_not_supported");
        }
        UserInfo info = userInfo(account, region);
        if ("true".equals(form.get("skip"))) {
            if (!requirement.skippable) {
                return failure(1002, "error_not_skippable");
            }
            info.skipped = true;
        } else {
            String name = form.get("name");
            String dateOfBirth = form.get("date_of_birth");
            if (blank(name) || blank(dateOfBirth)) {
                return failure(1002, "error_params");
            }
            try {
                LocalDate.parse(dateOfBirth);
            } catch (DateTimeParseException e) {
                return failure(1002, "error_params");
            }
            info.name = name;
            info.dateOfBirth = dateOfBirth;
            info.mobile = form.getOrDefault("mobile", "");
            info.guardian = "true".equals(form.get("is_guardian"));
            info.identified = true;
            info.verifySource = 1;
        }
        return StubBackend.json(200, StubBackend.map("code", 0, "error", "", "data", StubBackend.map(
                "has_user_skipped", info.skipped, "has_user_identified", info.identified)));
    }

    private static StubBackend.Reply announcements(StubBackend.Request r) {
        if (blank(r.param("app_id")) || blank(r.param("app_server_id")) || blank(r.param("game_region"))) {
            return failure(1002, "error_params");
        }
        if (Accounts.byAccessToken(r.param("access_token")) == null) {
            return failure(1003, "error_token");
        }
        String region = r.param("game_region").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Announcement a : ANNOUNCEMENTS) {
            if (a.region.isEmpty() || a.region.equals(region)) {
                list.add(StubBackend.map("id", a.id, "navigation_bar_id", a.navigationBarId,
                        "priority", a.priority, "display_time_start", a.displayStart,
                        "display_time_end", a.displayEnd, "payload", a.payload));
            }
        }
        list.sort((a, b) -> Integer.compare((Integer) a.get("priority"), (Integer) b.get("priority")));
        return StubBackend.json(200, StubBackend.map("code", 0, "error", "", "data", StubBackend.map(
                "version", "v" + announcementRevision,
                "template_url", "http://" + r.host + "/web/announcements",
                "webview_width", 0,
                "webview_height", 0,
                "announcements", Collections.unmodifiableList(list))));
    }

    private static Integer age(UserInfo info) {
        if (!info.identified || info.dateOfBirth.isEmpty()) return null;
        return Period.between(LocalDate.parse(info.dateOfBirth), LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    private static StubBackend.Reply failure(int code, String error) {
        return StubBackend.json(200, StubBackend.map("code", code, "error", error, "data", null));
    }

    private static StubBackend.Reply page(String html) {
        return new StubBackend.Reply(200, html);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static final String FORM_PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><title>Registration</title></head><body>\n"
            + "<form id=\"form\" method=\"post\">\n"
            + "  <label>Name <input name=\"name\"></label>\n"
            + "  <label>Date of birth <input name=\"date_of_birth\" type=\"date\"></label>\n"
            + "  <label>Mobile <input name=\"mobile\"></label>\n"
            + "  <button type=\"submit\">Submit</button>\n"
            + "  <button type=\"button\" id=\"skip\">Skip for now</button>\n"
            + "</form>\n"
            + "<script>\n"
            + "window.onRequirement = function (id, json) { var r = JSON.parse(json);\n"
            + "  if (r.error) { msdkRegistrationForm.onExit(false, false, r.error); } };\n"
            + "msdkRegistrationForm.getRequirement('1', 'onRequirement');\n"
            + "function send(body, skipped) {\n"
            + "  fetch(location.href, {method: 'POST', body: body}).then(function (r) { return r.json(); })\n"
            + "    .then(function (r) { msdkRegistrationForm.onExit(skipped, !skipped && r.code === 0,\n"
            + "      r.code === 0 ? '' : r.error); });\n"
            + "}\n"
            + "document.getElementById('form').onsubmit = function (e) { e.preventDefault();\n"
            + "  send(new URLSearchParams(new FormData(e.target)), false); };\n"
            + "document.getElementById('skip').onclick = function () { send(new URLSearchParams('skip=true'), true); };\n"
            + "</script></body></html>\n";

    private static final String ANNOUNCEMENT_PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><title>Announcements</title></head><body>\n"
            + "<ul id=\"list\"></ul><button id=\"close\">Close</button>\n"
            + "<script>\n"
            + "window.onList = function (id, json) { var data = JSON.parse(json);\n"
            + "  data.announcements.forEach(function (a) { var li = document.createElement('li');\n"
            + "    li.textContent = a.payload.title + ': ' + a.payload.content;\n"
            + "    document.getElementById('list').appendChild(li); }); };\n"
            + "msdkAnnouncement.getAnnouncementList('1', 'onList');\n"
            + "document.getElementById('close').onclick = function () { msdkWebView.close('2', 'onClosed'); };\n"
            + "</script></body></html>\n";

    private static final String PLAIN_PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><title>%1$s</title></head><body>\n"
            + "<h1>%1$s</h1><a href=\"/web/pages/next\">Next page</a>\n"
            + "</body></html>\n";
}
