package com.ixtefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebHistoryItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What a person does on the screen, and what a browser engine does for the pages of the app's web
 * views, which Robolectric's WebView neither loads nor runs: it fetches each page from its server
 * and reports the load to the web view's clients, and it makes the calls a page's script makes.
 * Static, so that console lines reach it, e.g. {@code com.ixtefen.example.Screen.tap("btn_close")}.
 */
public final class Screen {

    /** The address each web view last finished loading. */
    private static final Map<WebView, String> LOADED = Collections.synchronizedMap(new WeakHashMap<>());
    /** Script callbacks already answered. */
    private static final Map<ValueCallback<String>, Boolean> ANSWERED = Collections.synchronizedMap(new WeakHashMap<>());

    private Screen() {
    }

    /** A person taps the view of id [idName] (a resource id name) in the front-most window that shows one. */
    public static void tap(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0 && id != 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null && view.isShown()) {
                if (!view.isEnabled()) throw new IllegalStateException(idName + " is not enabled");
                view.performClick();
                idle();
                return;
            }
        }
        throw new IllegalStateException("no view " + idName + " on screen");
    }

    /**
     * A person taps the text [text] (a button, or a row of a list) in the front-most window that
     * shows it.
     */
    public static void tapText(String text) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = findText(roots.get(i), text);
            if (view == null) continue;
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
            idle();
            return;
        }
        throw new IllegalStateException("no view shows \"" + text + "\" on screen");
    }

    private static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The web views on screen, front-most last. */
    public static List<WebView> webViews() {
        List<WebView> webViews = new ArrayList<>();
        for (View root : roots()) collect(root, webViews);
        return webViews;
    }

    /**
     * Finishes loading the page of each web view that has a new address: fetched from its server,
     * the load is reported to the web view's clients (started, progress, finished), or, when the
     * server can't be reached, the error. A page not reached through the history joins it.
     */
    public static void loadPages() {
        for (WebView webView : webViews()) {
            String url = webView.getUrl();
            if (url == null || url.equals(LOADED.get(webView))) continue;
            LOADED.put(webView, url);
            ShadowWebView shadow = shadowOf(webView);
            WebHistoryItem current = webView.copyBackForwardList().getCurrentItem();
            if (current == null || !url.equals(current.getUrl())) shadow.pushEntryToHistory(url);
            WebViewClient client = shadow.getWebViewClient();
            WebChromeClient chrome = shadow.getWebChromeClient();
            if (client != null) client.onPageStarted(webView, url, null);
            IOException failure = null;
            if (url.startsWith("http:") || url.startsWith("https:")) {
                try {
                    fetch(url, null);
                } catch (IOException e) {
                    failure = e;
                }
            }
            if (failure != null && client != null) {
                client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, String.valueOf(failure), url);
            }
            if (chrome != null) chrome.onProgressChanged(webView, 100);
            if (client != null) client.onPageFinished(webView, url);
            System.out.println("[page] " + (failure == null ? "loaded " : "failed ") + url);
        }
        idle();
    }

    /**
     * A person taps a link to [url] on the front page: unless the app's client takes the address
     * over, the web view loads it.
     */
    @SuppressWarnings("deprecation")
    public static void followLink(String url) {
        List<WebView> webViews = webViews();
        for (int i = webViews.size() - 1; i >= 0; i--) {
            WebView webView = webViews.get(i);
            if (webView.getUrl() == null || !webView.isShown()) continue;
            WebViewClient client = shadowOf(webView).getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(webView, url)) {
                webView.loadUrl(url);
                loadPages();
            }
            idle();
            return;
        }
        throw new IllegalStateException("no page on screen");
    }

    /**
     * A person installs a browser app ([packageName]) that opens http(s) addresses and offers
     * Custom Tabs.
     */
    public static void installBrowser(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".BrowserActivity");
        ComponentName service = new ComponentName(packageName, packageName + ".CustomTabsService");
        pm.addActivityIfNotPresent(activity);
        pm.addServiceIfNotPresent(service);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    /**
     * The front page's form posts [fields] (a JSON object) to the page's own address, as an HTML
     * form without an action does; returns the server's answer.
     */
    public static String submitForm(String fields) throws IOException {
        List<WebView> webViews = webViews();
        for (int i = webViews.size() - 1; i >= 0; i--) {
            String url = webViews.get(i).getUrl();
            if (url == null || !webViews.get(i).isShown()) continue;
            Map<String, String> map = new Gson().fromJson(fields, new TypeToken<Map<String, String>>() { }.getType());
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            String answer = fetch(url, body.toString());
            System.out.println("[page] posted to " + url + ": " + answer);
            return answer;
        }
        throw new IllegalStateException("no page on screen");
    }

    /**
     * The front page's script calls [method] of the JavaScript interface [name] with [args]
     * (strings, converted as the method's parameters need), on a thread of its own as a browser
     * does; returns what the method returns.
     */
    public static Object page(String name, String method, String[] args) throws Exception {
        List<WebView> webViews = webViews();
        for (int i = webViews.size() - 1; i >= 0; i--) {
            Object target = shadowOf(webViews.get(i)).getJavascriptInterface(name);
            if (target == null) continue;
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(method) || m.getParameterCount() != args.length
                        || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
                m.setAccessible(true);
                Object[] values = new Object[args.length];
                for (int a = 0; a < args.length; a++) values[a] = convert(m.getParameterTypes()[a], args[a]);
                Object[] result = new Object[1];
                Throwable[] error = new Throwable[1];
                Thread bridge = new Thread(() -> {
                    try {
                        result[0] = m.invoke(target, values);
                    } catch (Throwable t) {
                        error[0] = t;
                    }
                }, "JavaBridge");
                bridge.start();
                bridge.join();
                if (error[0] != null) throw new IllegalStateException(error[0]);
                idle();
                return result[0];
            }
            throw new NoSuchMethodException(name + "." + method);
        }
        throw new IllegalStateException("no page on screen has " + name);
    }

    /** The engine's answer, [value] (JSON), to the last script a web view asked it to run. */
    public static void answerScript(String value) {
        List<WebView> webViews = webViews();
        for (int i = webViews.size() - 1; i >= 0; i--) {
            ShadowWebView shadow = shadowOf(webViews.get(i));
            ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
            if (callback == null || ANSWERED.containsKey(callback)) continue;
            ANSWERED.put(callback, true);
            System.out.println("[page] " + shadow.getLastEvaluatedJavascript() + " -> " + value);
            callback.onReceiveValue(value);
            idle();
            return;
        }
        throw new IllegalStateException("no script waits for its value");
    }

    /** The front page's script writes [message] to its console. */
    public static void consoleLog(String message) {
        List<WebView> webViews = webViews();
        for (int i = webViews.size() - 1; i >= 0; i--) {
            WebChromeClient chrome = shadowOf(webViews.get(i)).getWebChromeClient();
            if (chrome == null || !webViews.get(i).isShown()) continue;
            chrome.onConsoleMessage(new ConsoleMessage(message, String.valueOf(webViews.get(i).getUrl()), 1,
                    ConsoleMessage.MessageLevel.LOG));
            idle();
            return;
        }
        throw new IllegalStateException("no page on screen");
    }

    private static Object convert(Class<?> type, String value) {
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        return value;
    }

    private static String fetch(String url, String formBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        if (formBody != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static void collect(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The root view of each window, oldest first (what the window manager holds). */
    @SuppressWarnings("unchecked")
    private static List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
