/*
 * Stand-in for the SDK backend's remote log collection (part of the game server, which can't be had
 * here). The SDK first asks whether the server wants its logs (signed with the app key): the server
 * wants them from a known account whose session, when one is sent, is that account's. Then it
 * uploads each minute's log lines, which the server keeps so that they can be read back.
 */
package com.ixtefen.stubs.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class PushRoutes {

    /** One upload of log lines as the server received it. */
    public static final class LogReport {
        public final String deviceId;
        public final String openId;
        public final String appId;
        public final long timestamp;
        public final String log;
        /** Every form field of the upload (device and app details, login fields). */
        public final Map<String, String> fields;

        LogReport(Map<String, String> fields) {
            this.fields = Collections.unmodifiableMap(fields);
            this.deviceId = fields.get("device_id");
            this.openId = fields.get("open_id");
            this.appId = fields.get("app_id");
            this.timestamp = parseLong(fields.get("timestamp"));
            this.log = fields.getOrDefault("log", "");
        }
    }

    private static final List<LogReport> REPORTS = Collections.synchronizedList(new ArrayList<>());

    private PushRoutes() {
    }

    /** The log uploads received, oldest first. */
    public static List<LogReport> logReports() {
        synchronized (REPORTS) {
            return new ArrayList<>(REPORTS);
        }
    }

    public static void install(StubBackend backend) {
        backend.onReset(REPORTS::clear);
        backend.on("POST", "/api/msdk/v2/info/log/requirements", request -> {
            if (!request.signedWith(backend.appKey)) {
                return StubBackend.json(403, StubBackend.map("error", "error_signature"));
            }
            Accounts.Account account = Accounts.byUid(parseLong(request.param("uid")));
            if (account == null) {
                return requirements(0, "unknown uid");
            }
            String accessToken = request.param("access_token");
            if (accessToken != null && Accounts.byAccessToken(accessToken) != account) {
                return requirements(0, "session does not belong to uid");
            }
            return requirements(1, "logs requested for uid " + account.uid);
        });
        backend.on("POST", "/api/log/msdk_report", request -> {
            Map<String, String> form = request.form();
            if (!form.containsKey("log") || !form.containsKey("timestamp")) {
                return StubBackend.json(400, StubBackend.map("error", "log and timestamp are required"));
            }
            REPORTS.add(new LogReport(form));
            return StubBackend.json(200, StubBackend.map("code", 0));
        });
    }

    private static StubBackend.Reply requirements(int status, String reason) {
        return StubBackend.json(200, StubBackend.map("status", status, "reason", reason));
    }

    private static long parseLong(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
