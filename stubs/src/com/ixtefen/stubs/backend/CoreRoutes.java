/*
 * Stand-in for the SDK backend's device-id service (part of the game server, which can't be had
 * here): it issues device ids for the fingerprints the SDK sends, keeps what it issued, and tells
 * the SDK when to refresh them. Requests must be signed with the app key (the body's HMAC).
 */
package com.ixtefen.stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class CoreRoutes {

    private static final long DEFAULT_REFRESH_AFTER_SECONDS = TimeUnit.DAYS.toSeconds(7);

    /** Seconds from an issue or refresh until the SDK is told to refresh. */
    public static volatile long refreshAfterSeconds = DEFAULT_REFRESH_AFTER_SECONDS;

    /** A device id the server issued. */
    public static final class Device {
        public final String deviceId;
        public final int appId;
        /** The fingerprint data last sent for this id (JSON). */
        public volatile String fingerprint;
        /** Epoch seconds after which the SDK should ask for a refresh. */
        public volatile long nextRefreshTime;
        public volatile int refreshes;

        Device(String deviceId, int appId, String fingerprint) {
            this.deviceId = deviceId;
            this.appId = appId;
            this.fingerprint = fingerprint;
            this.nextRefreshTime = nextRefreshTime();
        }
    }

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    private CoreRoutes() {
    }

    public static void install(StubBackend backend) {
        backend.onReset(() -> {
            DEVICES.clear();
            refreshAfterSeconds = DEFAULT_REFRESH_AFTER_SECONDS;
        });
        backend.on("POST", "/device/api/v1/android/device-id:generate", request -> {
            if (!request.signedWith(backend.appKey)) {
                return invalidSignature();
            }
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            int appId = intOf(body.get("app_id"));
            JsonElement data = body.get("data");
            if (appId <= 0 || data == null || !data.isJsonObject()) {
                return paramsError("app_id and data are required");
            }
            Device device = new Device(UUID.randomUUID().toString().replace("-", ""), appId, data.toString());
            DEVICES.put(device.deviceId, device);
            return StubBackend.data(answer(device));
        });
        backend.on("POST", "/device/api/v1/android/device-id:refresh", request -> {
            if (!request.signedWith(backend.appKey)) {
                return invalidSignature();
            }
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            JsonElement id = body.get("device_id");
            Device device = id == null || id.isJsonNull() ? null : DEVICES.get(id.getAsString());
            if (device == null || device.appId != intOf(body.get("app_id"))) {
                return paramsError("unknown device_id");
            }
            JsonElement data = body.get("data");
            if (data != null && data.isJsonObject()) {
                device.fingerprint = data.toString();
            }
            device.nextRefreshTime = nextRefreshTime();
            device.refreshes++;
            return StubBackend.data(answer(device));
        });
    }

    /** The device ids issued so far, by id. */
    public static Map<String, Device> devices() {
        return DEVICES;
    }

    /**
     * The answer to a request whose Authorization signature doesn't match the app key: no data,
     * the legacy code for an invalid signature and its error name.
     */
    public static StubBackend.Reply invalidSignature() {
        return StubBackend.json(200, StubBackend.map("code", 1005, "error", "error_signature", "data", null));
    }

    private static StubBackend.Reply paramsError(String why) {
        return StubBackend.json(200, StubBackend.map("code", 1001, "error", "error_params: " + why, "data", null));
    }

    private static Map<String, Object> answer(Device device) {
        return StubBackend.map("device_id", device.deviceId, "next_refresh_time", device.nextRefreshTime);
    }

    private static long nextRefreshTime() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + refreshAfterSeconds;
    }

    private static int intOf(JsonElement element) {
        try {
            return element == null || element.isJsonNull() ? 0 : element.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
