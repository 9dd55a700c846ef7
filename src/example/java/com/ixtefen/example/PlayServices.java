package com.ixtefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's Google Play services as Firebase Cloud Messaging uses them (the Play services app
 * and Google's FCM servers can't be had under Robolectric): the app's Firebase installation is
 * registered (as the installations service leaves it after its first registration), Play services
 * answer the registration requests the Firebase library sends them (a registration token for the
 * app's installation, topic subscriptions for a token they issued) and deliver FCM messages to the
 * app. What they issued lives as long as the process, like the Firebase library's own state.
 */
public final class PlayServices {

    public static final String PACKAGE = "com.google.android.gms";
    private static final String ACTION_TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    /** A Play services release that the library reaches through the registration broadcast. */
    private static final int VERSION_CODE = 11_900_000;
    private static final long INSTALLATION_TOKEN_SECONDS = 30L * 24 * 3600;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Installation id to its auth token, as the installations service registered them. */
    private static final Map<String, String> installations = new ConcurrentHashMap<>();
    /** "package|sender|installation" to the registration token issued for it. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Registration token to the topics it is subscribed to. */
    private static final Map<String, Set<String>> topics = new ConcurrentHashMap<>();

    private PlayServices() {
    }

    /**
     * Puts Play services on the device and registers the app's Firebase installation, before the
     * app starts (and for a Firebase app that outlived an earlier start in this process).
     */
    static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = VERSION_CODE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.requestedPermissions = new String[]{PERMISSION_SEND};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName registrar = new ComponentName(PACKAGE, PACKAGE + ".iid.InstanceIdRegistrar");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(registrar);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(registrar, new IntentFilter(ACTION_TOKEN_REQUEST));
        app.registerReceiver(new Registrar(), new IntentFilter(ACTION_TOKEN_REQUEST), Context.RECEIVER_EXPORTED);
        registerInstallation(app);
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) {
            registerInstallation(firebase.getApplicationContext());
        }
    }

    /** The topics the registration token [token] is subscribed to. */
    public static Set<String> topics(String token) {
        Set<String> set = topics.get(token);
        return set == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(set));
    }

    /**
     * Delivers an FCM notification message (as Firebase's servers send a high-priority one) to the
     * app: Play services broadcast it to the app's FCM receiver, which hands it to the app's
     * messaging service. Play services' acknowledgement channel isn't played, so the message
     * carries no message id (which only serves acknowledgement and de-duplication).
     */
    public static void sendMessage(String title, String body) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", FirebaseOptions.fromResource(app).getGcmSenderId())
                .putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra("google.delivered_priority", "high")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", title)
                .putExtra("gcm.n.body", body);
        System.out.println("[play services] FCM message to " + app.getPackageName() + ": " + title + " / " + body);
        try {
            app.createPackageContext(PACKAGE, 0).sendBroadcast(intent);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the installation as the installations service stores it once it is registered. */
    private static void registerInstallation(Context context) {
        FirebaseOptions options = FirebaseOptions.fromResource(context);
        if (options == null) {
            return;
        }
        File file = new File(context.getFilesDir(),
                "PersistedInstallation." + FirebaseApp.getPersistenceKey(FirebaseApp.DEFAULT_APP_NAME, options) + ".json");
        if (file.exists()) {
            try {
                JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                String id = stored.optString("Fid", "");
                if (stored.optString("AuthToken", "").equals(installations.get(id))) {
                    return;
                }
            } catch (IOException | JSONException e) {
                // Unreadable: registered anew below.
            }
        }
        String fid = "c" + random(16).substring(0, 21);
        String authToken = "fis-" + random(24);
        installations.put(fid, authToken);
        try {
            JSONObject entry = new JSONObject()
                    .put("Fid", fid)
                    .put("Status", 3)
                    .put("AuthToken", authToken)
                    .put("RefreshToken", "fis-refresh-" + random(16))
                    .put("TokenCreationEpochInSecs", System.currentTimeMillis() / 1000)
                    .put("ExpiresInSecs", INSTALLATION_TOKEN_SECONDS)
                    .put("FisError", "");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(entry.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Answers a registration request of the Firebase library: a token for the app's installation
     * (scope "*"), or a topic subscription ("gcm.topic"; "delete" ends it) for a token it issued.
     * The answer goes back to the requester's messenger, tagged with the request's "kid".
     */
    private static final class Registrar extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent request) {
            String kid = request.getStringExtra("kid");
            Messenger replyTo = request.getParcelableExtra("google.messenger");
            if (kid == null || replyTo == null) {
                return;
            }
            String fid = request.getStringExtra("appid");
            String scope = request.getStringExtra("scope");
            String sender = request.getStringExtra("sender");
            String auth = request.getStringExtra("Goog-Firebase-Installations-Auth");
            boolean delete = "1".equals(request.getStringExtra("delete"));
            String key = context.getPackageName() + "|" + sender + "|" + fid;
            String result = null;
            String error = null;
            if (fid == null || auth == null || !auth.equals(installations.get(fid))) {
                error = "AUTHENTICATION_FAILED";
            } else if ("*".equals(scope) && delete) {
                result = tokens.remove(key);
                if (result != null) topics.remove(result);
            } else if ("*".equals(scope)) {
                result = tokens.computeIfAbsent(key, k -> fid + ":APA91b" + random(96));
            } else if (scope != null && scope.startsWith("/topics/") && scope.equals(request.getStringExtra("gcm.topic"))
                    && sender != null && tokens.containsValue(sender)) {
                Set<String> subscribed = topics.computeIfAbsent(sender, k -> ConcurrentHashMap.newKeySet());
                String topic = scope.substring("/topics/".length());
                if (delete) subscribed.remove(topic);
                else subscribed.add(topic);
                result = sender;
            } else {
                error = "INVALID_PARAMETERS";
            }
            Intent answer = new Intent(ACTION_REGISTRATION);
            if (error != null) {
                answer.putExtra("error", kid + ":" + error);
            } else if (result == null) {
                answer.putExtra("unregistered", kid);
            } else {
                answer.putExtra("registration_id", kid + result);
            }
            Message message = Message.obtain();
            message.obj = answer;
            try {
                replyTo.send(message);
            } catch (RemoteException e) {
                // The app is gone: nobody waits for the answer.
            }
        }
    }
}
