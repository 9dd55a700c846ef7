package com.ixtefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.ixtefen.game.GarenaGameMainActivity;
import com.ixtefen.stubs.backend.StubBackend;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the part of the device around the SDK under Robolectric: starts the stand-in backend, runs
 * the app's startup as the manifest declares it, launches the game activity, and then, as Android
 * would, starts the activities the code asks for (those of this app), hands their results back to
 * the activity that asked, and keeps outside apps' requests waiting for the answer a person (or a
 * test) gives through {@link #deliverResult}.
 */
public final class Host {

    public static final String COMMON_HOST = "http://api.sdk.test";
    public static final String OAUTH_HOST = "http://oauth.sdk.test";

    /** An activity of this app that the host runs. */
    private static final class Running {
        final ActivityController<? extends Activity> controller;
        final Activity starter;
        final Intent intent;
        final int requestCode;

        Running(ActivityController<? extends Activity> controller, Activity starter, Intent intent, int requestCode) {
            this.controller = controller;
            this.starter = starter;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** A request to an app that isn't here, waiting for its answer. */
    public static final class Outside {
        public final Activity starter;
        public final Intent intent;
        public final int requestCode;

        Outside(Activity starter, Intent intent, int requestCode) {
            this.starter = starter;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Running> stack = new ArrayDeque<>();
    private final List<Outside> outside = new ArrayList<>();
    private int serviceStarts;
    /** Exceptions that no code caught, on any thread. */
    public final List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Every intent for an app that isn't here (waiting for a result or not), oldest first. */
    public final List<Intent> outsideAsked = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final StubBackend backend;
    public final Application app;
    public final GarenaGameMainActivity game;

    private Host() {
        backend = StubBackend.start();
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        // Android gives every app a handler for uncaught exceptions; Crashlytics wraps it and, with
        // none, exits the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            uncaught.add(error);
            System.out.println("[host] uncaught in " + thread.getName() + ": " + error);
        });
        // Android creates the app's own service that code binds to and hands over its binder;
        // Robolectric, unless told to, hands over none (Firebase Sessions binds its lifecycle
        // service at every start).
        System.setProperty("robolectric.bindRealServices", "true");
        // A device that is online: Robolectric's default network has no INTERNET or VALIDATED
        // capability, which the SDK checks before it goes online.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The device's Android keystore (encrypted files and preferences) and Google Play services
        // (which Firebase Cloud Messaging goes through).
        DeviceKeyStore.install();
        PlayServices.install(app);
        // Android grants the install-time (normal) permissions the manifest asks for; Robolectric
        // grants none.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Robolectric creates no provider at start: each one the manifest declares is created here,
        // as Android would at the app's start (androidx.startup's runs the SDK's initializers).
        startProviders();
        registerManifestReceivers();
        // androidx.startup runs the initializers once per process (it keeps them in a static), so
        // at a later start in this process the SDK would keep the first start's Application (and
        // its stored prefs): it gets this start's one, with the activity monitor MSDKInitializer
        // puts on it, as a fresh process would.
        try {
            java.lang.reflect.Field sdkApplication = com.ixtefen.sdk.android.MSDK.class.getDeclaredField("application");
            sdkApplication.setAccessible(true);
            if (sdkApplication.get(null) != app) {
                sdkApplication.set(null, app);
                app.registerActivityLifecycleCallbacks(com.ixtefen.sdk.android.lifecycle.ActivityLifecycleMonitor.INSTANCE);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The device's share sheet, which apps reach through Intent.createChooser.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter chooserFilter = new IntentFilter(Intent.ACTION_CHOOSER);
        chooserFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, chooserFilter);
        // The device's WebView provider, which WebView.getCurrentWebViewPackage names.
        android.content.pm.PackageInfo webViewProvider = new android.content.pm.PackageInfo();
        webViewProvider.packageName = "com.google.android.webview";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webViewProvider);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<GarenaGameMainActivity> controller =
                Robolectric.buildActivity(GarenaGameMainActivity.class, launch).setup();
        stack.push(new Running(controller, null, launch, -1));
        game = controller.get();
        pump();
    }

    /**
     * Robolectric (with binary resources) delivers no broadcast to the receivers the manifest
     * declares: each one is registered here, with its intent filters and permission, as Android
     * holds them for the app.
     */
    private void registerManifestReceivers() {
        try {
            ActivityInfo[] receivers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers == null) return;
            for (ActivityInfo info : receivers) {
                IntentFilter filter = new IntentFilter();
                for (IntentFilter declared : shadowOf(app.getPackageManager())
                        .getIntentFiltersForReceiver(new ComponentName(app.getPackageName(), info.name))) {
                    for (int i = 0; i < declared.countActions(); i++) filter.addAction(declared.getAction(i));
                }
                java.lang.reflect.Constructor<?> constructor = Class.forName(info.name).getDeclaredConstructor();
                constructor.setAccessible(true);
                android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver) constructor.newInstance();
                app.registerReceiver(receiver, filter, info.permission, null, android.content.Context.RECEIVER_EXPORTED);
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startProviders() {
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
            if (providers == null) return;
            Arrays.sort(providers, (a, b) -> Integer.compare(b.initOrder, a.initOrder));
            for (ProviderInfo provider : providers) {
                @SuppressWarnings("unchecked")
                Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(provider.name);
                Robolectric.buildContentProvider(cls).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Host current;

    /** Starts the host with the game activity in front. */
    public static Host start() {
        current = new Host();
        return current;
    }

    /** The host started last (for helpers that play an outside app's part from the console). */
    public static Host current() {
        return current;
    }

    /** Installs the app [packageName] on the device (as a person would from the store). */
    public void install(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The activity in front. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Outside apps' requests that wait for an answer, oldest first. */
    public List<Outside> waiting() {
        return new ArrayList<>(outside);
    }

    /**
     * Runs what is due on the main thread, starts and finishes activities as asked, until nothing
     * changes.
     */
    public void pump() {
        boolean changed = true;
        int rounds = 0;
        while (changed && rounds++ < 100) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric logs every start twice: with its request code (-1 for a plain start) and
            // as a plain intent; the first list is read, the twin dropped.
            ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            if (started != null) {
                shadowOf(app).getNextStartedActivity();
                launch(top(), started.intent, started.requestCode);
                changed = true;
            }
            // The device's alarm clock: an alarm whose time has come goes off.
            if (fireDueAlarm()) {
                changed = true;
            }
            // A service of this app that the code started runs, as Android would run it.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
            Running front = stack.peek();
            if (front != null && stack.size() > 1 && front.controller.get().isFinishing()) {
                finish(front);
                changed = true;
            }
        }
    }

    private boolean fireDueAlarm() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == android.app.AlarmManager.RTC
                    || alarm.getType() == android.app.AlarmManager.RTC_WAKEUP;
            long now = wallClock ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
                return true;
            }
        }
        return false;
    }

    private void startService(Intent intent) {
        // Robolectric hands a receiver the sender's context, so a service that a receiver starts
        // may name the sender's package: the service is looked up among this app's by its class.
        Intent own = new Intent(intent);
        if (intent.getComponent() != null) {
            own.setComponent(new ComponentName(app.getPackageName(), intent.getComponent().getClassName()));
        }
        android.content.pm.ResolveInfo resolved = app.getPackageManager().resolveService(own, 0);
        if (resolved == null || resolved.serviceInfo == null
                || !resolved.serviceInfo.packageName.equals(app.getPackageName())) {
            System.out.println("[host] outside service asked: " + intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> cls =
                    (Class<? extends android.app.Service>) Class.forName(resolved.serviceInfo.name);
            Robolectric.buildService(cls, intent).create().startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps for a while, letting background work (network, disk) reach the main thread. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        pump();
    }

    /**
     * Pumps until Unity has received a message for [method], and returns that message (the last
     * argument of UnitySendMessage), or throws after [millis].
     */
    public String awaitUnity(String method, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            for (String[] message : UnityPlayer.messages()) {
                if (message[1].equals(method)) {
                    return message[2];
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Unity got no " + method + "; it got " + describe(UnityPlayer.messages()));
            }
            sleep(20);
        }
    }

    public String awaitUnity(String method) {
        return awaitUnity(method, 10_000);
    }

    /** Answers the oldest waiting outside request, as that app would. */
    public void deliverResult(int resultCode, Intent data) {
        if (outside.isEmpty()) {
            throw new IllegalStateException("no activity waits for a result");
        }
        Outside request = outside.remove(0);
        if (request.starter != null && request.requestCode >= 0) {
            shadowOf(request.starter).receiveResult(request.intent, resultCode, data);
        }
        pump();
    }

    /** Presses Back on the activity in front, as a person would. */
    public void back() {
        Activity front = top();
        if (front instanceof androidx.activity.ComponentActivity) {
            ((androidx.activity.ComponentActivity) front).getOnBackPressedDispatcher().onBackPressed();
        } else if (front != null) {
            front.onBackPressed();
        }
        pump();
    }

    /**
     * Plays the web view in front (Robolectric's loads nothing) and the person using it: loads the
     * page it was asked to load from the server (http only), then follows the page's link whose
     * text is [linkText]: the link goes to the web view's client as a web view hands on a
     * navigation (shouldOverrideUrlLoading, and, when the client lets it load,
     * shouldInterceptRequest). Returns the link's address.
     */
    @SuppressWarnings("deprecation")
    public String browse(String linkText) {
        WebView webView = findWebView(top() == null ? null : top().getWindow().getDecorView());
        if (webView == null) {
            throw new IllegalStateException("no web view in front");
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while (in != null && (n = in.read(buf)) > 0) out.write(buf, 0, n);
                page = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("page " + url + " did not load", e);
        }
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(linkText) + "</a>").matcher(page);
        if (!link.find()) {
            throw new IllegalStateException("no link \"" + linkText + "\" on " + url + ": " + page);
        }
        String target = link.group(1).replace("&amp;", "&");
        System.out.println("[host] web view follows \"" + linkText + "\": " + target);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(webView, target)) {
            client.shouldInterceptRequest(webView, target);
        }
        pump();
        return target;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void launch(Activity starter, Intent intent, int requestCode) {
        ActivityInfo info = null;
        ComponentName component = intent.getComponent();
        try {
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                info = app.getPackageManager().getActivityInfo(component, 0);
            } else if (component == null && intent.getAction() != null) {
                android.content.pm.ResolveInfo resolved = app.getPackageManager()
                        .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolved != null && resolved.activityInfo != null
                        && resolved.activityInfo.packageName.equals(app.getPackageName())) {
                    info = resolved.activityInfo;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        if (info == null) {
            System.out.println("[host] outside app asked: " + intent + (requestCode >= 0 ? " (waits for a result)" : ""));
            outsideAsked.add(intent);
            if (requestCode >= 0) {
                outside.add(new Outside(starter, intent, requestCode));
            }
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            Running previous = stack.peek();
            if (previous != null) {
                previous.controller.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // An activity started for a result knows who asked (getCallingActivity).
            if (starter != null && requestCode >= 0) {
                shadowOf(controller.get()).setCallingActivity(starter.getComponentName());
            }
            controller.setup();
            stack.push(new Running(controller, starter, intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(Running running) {
        stack.pop();
        Activity activity = running.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        int resultCode = shadow.getResultCode();
        Intent data = shadow.getResultIntent();
        running.controller.pause().stop().destroy();
        Running previous = stack.peek();
        if (running.starter != null && running.requestCode >= 0) {
            shadowOf(running.starter).receiveResult(running.intent, resultCode, data);
        }
        if (previous != null) {
            previous.controller.resume();
        }
    }

    private static String describe(List<String[]> messages) {
        StringBuilder sb = new StringBuilder("[");
        for (String[] m : messages) {
            sb.append(' ').append(m[1]);
        }
        return sb.append(" ]").toString();
    }

    /**
     * Waits, and lets the device's clock (which Robolectric holds still) move on as much, so that
     * work the code delays on a looper (a retry, a timeout) comes due.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
