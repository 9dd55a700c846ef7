/*
 * Drives WebViewFeature, the static Unity-facing web view API, through embedded and fullscreen web
 * views, custom tabs, the JavaScript handler, logs, scripts and screenshots. Web views are
 * addressed by the int id that openWebView or openWebViewFullScreen returns, and Screen plays the
 * page and user side. The @Before step clears the feature's static webViewManager by reflection,
 * so each test binds a fresh manager to its own game activity.
 */
package com.ixtefen.test.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.example.Host;
import com.ixtefen.example.Screen;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.features.WebViewFeature;
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams;
import com.ixtefen.sdk.android.webview.ui.WebViewActivity;
import com.ixtefen.test.BridgeTest;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class WebViewTest extends BridgeTest {

    /**
     * A page and a second page on the common host, used to build back and forward history.
     */
    private static final String PAGE = Host.COMMON_HOST + "/web/pages/home";
    private static final String NEXT = Host.COMMON_HOST + "/web/pages/next";

    @Before
    public void newGameActivityNewManager() throws Exception {
        // The bridge binds its manager to the game activity of its first call; each test has a
        // new game activity.
        Field manager = WebViewFeature.class.getDeclaredField("webViewManager");
        // setAccessible lets reflection write the field whatever its access; set takes null as the
        // target because the field is static.
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @Test
    public void openWebViewAndItsControls() {
        // A valid open returns an id of at least 1; a null URL, tried at the end of this test,
        // gives -2.
        int id = WebViewFeature.openWebView(PAGE, 0.1f, 0.1f, 0.5f, 0.5f, true, true, true, true, false);
        assertTrue(id >= 1);
        // Deferred display: hidden until the page has loaded.
        assertFalse(WebViewFeature.isShowing(id));
        Screen.loadPages();
        assertFalse(WebViewFeature.isLoading(id));
        assertTrue(WebViewFeature.isShowing(id));
        // A fully loaded page reports 1 as its progress, not 100.
        assertEquals(1f, WebViewFeature.getLoadingProgressPercentage(id), 0f);

        Screen.followLink(NEXT);
        assertEquals(NEXT, WebViewFeature.getLoadUrl(id));
        // Following NEXT adds history, so back returns to PAGE and forward returns to NEXT; each
        // move is followed by a pump before the URL is read.
        assertTrue(WebViewFeature.canGoBackward(id));
        WebViewFeature.goBackward(id);
        host.pump();
        assertEquals(PAGE, WebViewFeature.getLoadUrl(id));
        assertTrue(WebViewFeature.canGoForward(id));
        WebViewFeature.goForward(id);
        host.pump();
        assertEquals(NEXT, WebViewFeature.getLoadUrl(id));

        // A page's intent link opens only what a browser may open.
        Screen.followLink("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        host.pump();
        // The last intent the host was asked to open must carry the browsable category.
        assertTrue(host.outsideAsked.get(host.outsideAsked.size() - 1).hasCategory(Intent.CATEGORY_BROWSABLE));

        WebViewFeature.hide(id);
        host.pump();
        assertFalse(WebViewFeature.isShowing(id));
        // show, setUserAgent and reload share one pump. Afterwards the view is showing, the user
        // agent reads back as set, and reload was invoked once.
        WebViewFeature.show(id);
        WebViewFeature.setUserAgent(id, "Game/1.0");
        WebViewFeature.reload(id);
        host.pump();
        assertTrue(WebViewFeature.isShowing(id));
        assertEquals("Game/1.0", WebViewFeature.getUserAgent(id));
        // Only one web view exists at this point, so it is the first in the list.
        WebView webView = Screen.webViews().get(0);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        CookieManager.getInstance().setCookie(PAGE, "session=1");
        WebViewFeature.clearCookies();
        WebViewFeature.clearCaches();
        host.pump();
        // clearCookies removes the cookie set for PAGE, and clearCaches reaches the web view.
        assertNull(CookieManager.getInstance().getCookie(PAGE));
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        WebViewFeature.close(id);
        host.pump();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // After close the view is destroyed, and its id no longer answers canGoBackward with true.
        assertFalse(WebViewFeature.canGoBackward(id));
        assertEquals(-2, WebViewFeature.openWebView(null, 0, 0, 1, 1, true, true, false, true, true));
    }

    @Test
    public void fullscreenToolBarButtons() {
        int id = WebViewFeature.openWebViewFullScreen(PAGE, true, false, false, true, 1, true, true, false);
        host.pump();
        assertTrue(host.top() instanceof WebViewActivity);
        // The open flags travel to WebViewActivity as WebViewFullscreenParams in the extra_params
        // extra; these checks read them back.
        WebViewFullscreenParams params = host.top().getIntent().getParcelableExtra("extra_params");
        assertTrue(params.getSystemBarConfig().getHideStatusBar());
        assertFalse(params.getSystemBarConfig().getHideNavigationBar());
        assertTrue(params.getZoomByGesture());
        assertFalse(params.getSupportCookie());
        assertFalse(params.getShouldDisplayNavigationIcon());

        Screen.loadPages();
        Screen.followLink(NEXT);
        // Each toolbar button sends its Unity message with the web view id as a string payload.
        String sid = String.valueOf(id);
        Screen.tap("btn_back");
        assertEquals(sid, host.awaitUnity("OnWebViewGoBackButtonClick"));
        Screen.loadPages();
        Screen.tap("btn_forward");
        assertEquals(sid, host.awaitUnity("OnWebViewGoForwardButtonClick"));
        Screen.tap("btn_refresh");
        assertEquals(sid, host.awaitUnity("OnWebViewRefreshButtonClick"));
        Screen.tap("btn_close");
        assertEquals(sid, host.awaitUnity("OnWebViewCloseButtonClick"));
        host.pump();
        // After the close, the game activity is on top again.
        assertTrue(host.top() == host.game);
    }

    @Test
    public void customTabsNeedABrowserThatOffersThem() {
        assertFalse(WebViewFeature.supportCustomTabs());
        WebViewFeature.openCustomTabs(PAGE);
        // Without a browser that offers custom tabs, support is false and opening fails with 1001.
        assertEquals(1001, json(host.awaitUnity("OnOpenCustomTabsCompletion")).get("resultCode").getAsInt());

        Screen.installBrowser("com.example.browser");
        // Clears the failure message so the next wait sees the new completion.
        com.unity3d.player.UnityPlayer.clearMessages();
        assertTrue(WebViewFeature.supportCustomTabs());
        WebViewFeature.openCustomTabs(PAGE);
        JsonObject result = json(host.awaitUnity("OnOpenCustomTabsCompletion"));
        assertEquals(0, result.get("resultCode").getAsInt());
        assertEquals("Success", result.get("message").getAsString());
    }

    @Test
    public void pageMessagesLogsScriptsAndScreenshots() throws Exception {
        // The handler is registered before the open, so this web view gets the unityBridge
        // interface.
        WebViewFeature.registerJavaScriptHandler("unityBridge");
        int id = WebViewFeature.openWebView(PAGE, 0, 0, 1, 1, true, true, false, true, true);
        Screen.loadPages();

        // Of the postMessage arguments, the third becomes the action and the fifth, a JSON text,
        // reaches Unity unchanged as the data string.
        Screen.page("unityBridge", "postMessage", new String[]{"shop", "7", "buy", "onBought", "{\"item\":3}"});
        JsonObject message = json(host.awaitUnity("OnJavaScriptPostMessage"));
        assertEquals("buy", message.get("action").getAsString());
        assertEquals("{\"item\":3}", message.get("data").getAsString());

        SdkUnity.enableNativeDebugLog();
        // With native debug logging on and the listener set for this id, a console line reaches
        // Unity tagged with that webViewID.
        WebViewFeature.setLogListener(id, true);
        Screen.consoleLog("hello from the page");
        JsonObject log = json(host.awaitUnity("OnReceiveWebViewLog"));
        assertEquals(id, log.get("webViewID").getAsInt());
        assertEquals("hello from the page", log.getAsJsonArray("messages").get(0).getAsString());

        WebViewFeature.runJavaScript(id, "document.title");
        // answerScript supplies the evaluation result, and Unity receives it as the raw JSON
        // string, quotes included.
        Screen.answerScript("\"home\"");
        JsonObject run = json(host.awaitUnity("OnRunJavascriptCompletion"));
        assertEquals(id, run.get("webViewID").getAsInt());
        assertEquals("\"home\"", run.get("message").getAsString());

        WebViewFeature.captureScreenshot(id);
        JsonObject shot = json(host.awaitUnity("OnCaptureScreenshotCompletion"));
        assertEquals(0, shot.get("resultCode").getAsInt());
        // The screenshot file named in the reply must exist and have content.
        assertTrue(new File(shot.get("filePath").getAsString()).length() > 0);

        // Only web views made while a handler is registered get it.
        WebViewFeature.unregisterJavaScriptHandler("unityBridge");
        WebViewFeature.openWebView(PAGE, 0, 0, 1, 1, true, true, false, true, true);
        List<WebView> webViews = Screen.webViews();
        assertNotNull(shadowOf(webViews.get(0)).getJavascriptInterface("unityBridge"));
        // The second web view, opened after unregistering, lacks the interface that the first one
        // kept.
        assertNull(shadowOf(webViews.get(1)).getJavascriptInterface("unityBridge"));
        WebViewFeature.closeAll();
        host.pump();
        // closeAll followed by a pump leaves no web views.
        assertTrue(Screen.webViews().isEmpty());
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
