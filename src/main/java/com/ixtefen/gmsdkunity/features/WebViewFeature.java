/*
 * Bridges game-side calls to the SDK's WebViewManager, which is created lazily from the game
 * activity and then reused. The two open methods post their work to the UI thread and block the
 * caller on a latch until the manager returns a web view id, using -2 for a missing activity, an
 * exception or an interrupt. Most other commands are posted to the UI thread without waiting,
 * while the query methods run on the caller's thread. Asynchronous outcomes are wrapped in small
 * result objects and passed to SdkUnity.sendToGame: custom tab results, screenshots, JavaScript
 * results, console logs and messages posted from page JavaScript. JavaScript handlers are
 * registered per name through JsInterfaceRegistry, and the providers are kept in a map keyed by
 * that name.
 */
package com.ixtefen.gmsdkunity.features;

import android.view.View;
import android.webkit.JavascriptInterface;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.jsInterface.JsInterface;
import com.ixtefen.sdk.android.jsInterface.JsInterfaceRegistry;
import com.ixtefen.sdk.android.model.CenterDisplayRect;
import com.ixtefen.sdk.android.model.DisplayRect;
import com.ixtefen.sdk.android.webview.InternalWebView;
import com.ixtefen.sdk.android.webview.manager.WebViewFullscreenListener;
import com.ixtefen.sdk.android.webview.manager.WebViewManager;
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams;
import com.ixtefen.sdk.android.webview.model.WebViewParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class WebViewFeature {

    /**
     * Maps a handler name to the most recent handler its provider built. The registry fills it
     * each time it asks the provider for interfaces, so a second web view overwrites the entry for
     * the same name. unregisterJavaScriptHandler removes the entry.
     */
    private static Map<String, WebViewJavaScriptHandler> jsHandlerMap = new HashMap<>();
    /**
     * Keeps the provider registered under each name. Registering the same name again can then
     * unregister the earlier provider instead of leaving both in the registry.
     */
    private static Map<String, JsInterfaceRegistry.JsInterfaceProvider> jsInterfaceProviderMap = new HashMap<>();

    private static WebViewManager webViewManager;

    /**
     * Builds the manager on the first call, using whatever activity SdkUnity returns at that
     * moment, and returns the same instance on every later call.
     */
    private static WebViewManager getWebViewManager() {
        if (webViewManager == null) {
            webViewManager = new WebViewManager(SdkUnity.getGameActivity());
        }
        return webViewManager;
    }

    //  region Open / Close
    public static int openWebView(
            final String webUrl,
            final float x,
            final float y,
            final float width,
            final float height,
            final boolean allowGesture,
            final boolean allowCookie,
            final boolean deferredDisplay,
            final boolean autoPlayMedia,
            final boolean positionFromCenter) {
        SdkUnity.log("openWebView() called with: webUrl = [" + webUrl + "], x = [" + x + "], y = [" + y + "], width = [" + width + "], height = [" + height + "], zoomByGesture = [" + allowGesture + "], supportCookie = [" + allowCookie + "], deferredDisplay = [" + deferredDisplay + "], autoPlayMedia = [" + autoPlayMedia + "], centerDisplay = [" + positionFromCenter + "]");
        // With no activity there is nowhere to attach a view, so the method returns the same -2
        // code used for failures.
        if (SdkUnity.getGameActivity() == null) {
            return -2;
        }
        // Uses a one-element array so the UI-thread lambda can hand its result back to this
        // thread. It starts at -2 so any path that never assigns it reads as a failure.
        final int[] webViewCodeHolder = new int[]{-2};

        // Run on UI thread and wait for the result
        final CountDownLatch latch = new CountDownLatch(1);
        // If the caller is already on the UI thread, Activity.runOnUiThread runs the task at once,
        // so the await below does not deadlock.
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            try {
                WebViewParams params = new WebViewParams(
                        allowGesture,
                        allowCookie,
                        deferredDisplay,
                        autoPlayMedia
                );

                final DisplayRect rect;
                // The given values are fractions of the screen, so get the screen size
                // in DP and convert them to absolute DP values
                View rootView = SdkUnity.getGameActivity().
                        getWindow().
                        getDecorView();
                // Converts the root view size from pixels to dp, for example 1080 px at density
                // 2.75 gives about 392.7 dp. The fractions are scaled by these figures, so a view
                // that has not been laid out yet measures 0 and yields a zero-sized rect.
                float realScreenWidthInDp = convertPixelsToDp(rootView.getWidth());
                float realScreenHeightInDp = convertPixelsToDp(rootView.getHeight());
                float webViewWidth = realScreenWidthInDp * width;
                float webViewHeight = realScreenHeightInDp * height;
                // A centered rect takes only the size, and the x and y fractions are ignored in
                // this branch.
                if (positionFromCenter) {
                    rect = new CenterDisplayRect(
                            webViewWidth,
                            webViewHeight
                    );
                } else {
                    float webViewXPos = realScreenWidthInDp * x;
                    // Treats y as the distance of the view's bottom edge from the screen bottom
                    // and flips it into a top offset. For example, y = 0.1 and height = 0.5 on an
                    // 800 dp screen give 800 × 0.4 = 320 dp from the top.
                    float webViewYPos = realScreenHeightInDp * (1 - y - height);
                    rect = new DisplayRect(
                            webViewXPos,
                            webViewYPos,
                            webViewWidth,
                            webViewHeight
                    );
                }
                // The manager's return value, the new web view's id, becomes this method's result.
                webViewCodeHolder[0] = getWebViewManager().open(webUrl, rect, params);
            } catch (RuntimeException e) {
                // Handle exception
                e.printStackTrace();
                webViewCodeHolder[0] = -2;
            } finally {
                // Counting down in finally releases the waiting caller even when opening throws.
                // Without it, latch.await would block forever.
                latch.countDown();
            }
        });
        try {
            // Blocks the calling thread until the UI task has stored a code.
            latch.await();
        } catch (InterruptedException e) {
            // Handle interruption
            Thread.currentThread().interrupt();
            e.printStackTrace();
            // Restores the interrupt flag and reports -2. The task already posted to the UI thread
            // still runs.
            return -2;
        }

        return webViewCodeHolder[0];
    }

    public static int openWebViewFullScreen(
            final String webUrl,
            final boolean allowGesture,
            final boolean allowCookie,
            final boolean showStatusBar,
            final boolean showNavigationBar,
            final int statusBehaviour,
            final boolean showToolBar,
            final boolean showCloseIcon,
            final boolean showForwardIcon) {

        if (SdkUnity.getGameActivity() == null) {
            return -2;
        }
        final int[] webViewCodeHolder = new int[]{-2};


        // Run on UI thread and wait for the result
        final CountDownLatch latch = new CountDownLatch(1);
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            try {
                // get the initial system bar behaviour
                WebViewFullscreenParams.SystemBarBehavior systemBarBehaviour = WebViewFullscreenParams.SystemBarBehavior.SHOW_BARS_BY_TOUCH;
                // Maps the int from the game to a system bar behavior: 1 means swipe, 2 means
                // transient bars by swipe, and any other value, such as 0 or 3, keeps
                // show-by-touch.
                if (statusBehaviour == 1) {
                    systemBarBehaviour = WebViewFullscreenParams.SystemBarBehavior.SHOW_BARS_BY_SWIPE;
                } else if (statusBehaviour == 2) {
                    systemBarBehaviour = WebViewFullscreenParams.SystemBarBehavior.SHOW_TRANSIENT_BARS_BY_SWIPE;
                }

                SdkUnity.log("getWebViewManager().supportCustomTabs() = " + getWebViewManager().supportCustomTabs());

                // Set System Bar Config: the config takes hide flags, the game gives show flags
                WebViewFullscreenParams.SystemBarConfig systemBarConfig = new WebViewFullscreenParams.SystemBarConfig(
                        !showStatusBar,
                        !showNavigationBar,
                        systemBarBehaviour
                );

                // Set WebViewParams: the bar is placed below the page, and showForwardIcon drives
                // its navigation icon. showToolBar and showCloseIcon have no params field.
                WebViewFullscreenParams params = new WebViewFullscreenParams(
                        false,
                        showForwardIcon,
                        systemBarConfig,
                        allowGesture,
                        allowCookie);
                // Each listener callback reads webViewCodeHolder[0] when the button is clicked, so
                // it reports the id that openFullscreen stored rather than a value captured when
                // the listener was created.
                webViewCodeHolder[0] = getWebViewManager().openFullscreen(webUrl, params, new WebViewFullscreenListener() {
                    @Override
                    public void onGoBackButtonClick() {
                        // Sends the web view id to the game as a decimal string, for example "3".
                        SdkUnity.sendToGame(MsgType.OnWebViewGoBackButtonClick, String.valueOf(webViewCodeHolder[0]));
                    }

                    @Override
                    public void onGoForwardButtonClick() {
                        SdkUnity.sendToGame(MsgType.OnWebViewGoForwardButtonClick, String.valueOf(webViewCodeHolder[0]));
                    }

                    @Override
                    public void onRefreshButtonClick() {
                        SdkUnity.sendToGame(MsgType.OnWebViewRefreshButtonClick, String.valueOf(webViewCodeHolder[0]));
                    }

                    @Override
                    public void onCloseButtonClick() {
                        SdkUnity.sendToGame(MsgType.OnWebViewCloseButtonClick, String.valueOf(webViewCodeHolder[0]));
                    }

                    @Override
                    public void onOpenInBrowserButtonClick() {
                        SdkUnity.sendToGame(MsgType.OnWebViewOpenInBrowserButtonClick, String.valueOf(webViewCodeHolder[0]));
                    }
                });
            } catch (RuntimeException e) {
                // Handle exception
                e.printStackTrace();
                // A runtime exception while building the parameters or opening the view is
                // reported to the caller as -2.
                webViewCodeHolder[0] = -2;
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Handle interruption
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return -2;
        }

        return webViewCodeHolder[0];
    }

    //  endregion

    //  region Custom Tabs
    public static boolean supportCustomTabs() {
        // Runs on the caller's thread, like the other query methods.
        return getWebViewManager().supportCustomTabs();
    }

    public static void openCustomTabs(final String webUrl) {
        SdkUnity.log("openCustomTabs() called with: webUrl = [" + webUrl + "]");
        // Reports the outcome only through an OnOpenCustomTabsCompletion message. On success the
        // message field holds the unwrapped string, and otherwise the SDK error info is copied
        // into the result.
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            Result<String> openCustomTabs = getWebViewManager().openCustomTabs(webUrl);

            BaseResult result = new BaseResult();
            if (openCustomTabs.isSuccess()) {
                result.message = openCustomTabs.unwrap();
            } else {
                result.setMSDKError(openCustomTabs.getErrorInfo());
            }

            SdkUnity.sendToGame(MsgType.OnOpenCustomTabsCompletion, result);
        });
    }
    //  endregion

    //  region Logs
    public static void setLogListener(
            final int webViewId,
            final boolean enabled) {
        // Sends each console message to the game separately. The messages list always holds
        // exactly one entry, and type is the enum constant name of the message's severity.
        getWebViewManager().setLogListener(webViewId, enabled, logMessage -> {
          LogMessageRet logMessageRet = new LogMessageRet();
          logMessageRet.webViewID = webViewId;
          logMessageRet.type = logMessage.getSeverity().name();
          logMessageRet.lineNumber =  logMessage.getLineNumber();
          logMessageRet.sourceId = logMessage.getSourceId();
          logMessageRet.messages = new ArrayList<>();
          logMessageRet.messages.add(logMessage.getMessage());
          SdkUnity.sendToGame(MsgType.OnReceiveWebViewLog, logMessageRet);
        });
    }
    //  endregion

    //  region Closing
    public static void close(final int webViewId) {
        SdkUnity.log("close() called with: webViewId = [" + webViewId + "]");
        // Posts the close to the UI thread and returns at once, so the view may still be open when
        // this call returns.
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().close(webViewId));
    }

    public static void closeAll() {
        SdkUnity.log("closeAll() called");
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().closeAll());
    }
    //  endregion

    //  region History
    public static boolean canGoBackward(final int webViewId) {
        // Asks the manager directly on the calling thread and does not hop to the UI thread.
        return getWebViewManager().canGoBack(webViewId);
    }

    public static boolean canGoForward(final int webViewId) {
        return getWebViewManager().canGoForward(webViewId);
    }

    public static void goBackward(final int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().goBack(webViewId));
    }

    public static void goForward(final int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().goForward(webViewId));
    }

    public static void clearCookies() {
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().clearCookies());
    }

    public static void clearCaches() {
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().clearCaches());
    }
    //  endregion

    //  region Controlling
    public static void setUserAgent(
            final int webViewId,
            final String userAgent) {
        SdkUnity.getGameActivity()
                .runOnUiThread(() -> getWebViewManager().setUserAgent(webViewId, userAgent));
    }

    public static String getUserAgent(final int webViewId) {
        return getWebViewManager().getUserAgent(webViewId);
    }

    public static float getLoadingProgressPercentage(final int webViewId) {
        // Casts the manager's value to float before returning it to the game.
        return (float) getWebViewManager().getLoadingProgressPercentage(webViewId);
    }

    public static String getLoadUrl(final int webViewId) {
        return getWebViewManager().getLoadUrl(webViewId);
    }

    public static void reload(final int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().reload(webViewId));
    }
    //  endregion

    //  region Display
    public static boolean isLoading(final int webViewId) {
        return getWebViewManager().isLoading(webViewId);
    }

    public static boolean isShowing(final int webViewId) {
        return getWebViewManager().isShowing(webViewId);
    }

    public static void show(final int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().show(webViewId));
    }

    public static void hide(final int webViewId) {
        SdkUnity.getGameActivity().runOnUiThread(() ->
                getWebViewManager().hide(webViewId));
    }

    public static void captureScreenshot(final int webViewId) {
        SdkUnity.log("captureScreenshot() called with: webViewId = [" + webViewId + "]");
        // Returns at once, and the file path or error arrives later in an
        // OnCaptureScreenshotCompletion message.
        getWebViewManager().captureScreenshot(webViewId, captureScreenshot -> {
            CaptureScreenshotResult result = new CaptureScreenshotResult();
            if (captureScreenshot.isSuccess()) {
                result.filePath = captureScreenshot.unwrap();
            } else {
                result.setMSDKError(captureScreenshot.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnCaptureScreenshotCompletion, result);
        });
    }
    //  endregion

    //  region JavaScript Running
    public static void runJavaScript(final int webViewId, final String javascriptCode) {
        SdkUnity.log("runJavascript() called with: webViewId = [" + webViewId + "], javascriptCode = [" + javascriptCode + "]");
        // The result carries webViewID only on success. On failure that field keeps its default of
        // 0 and the SDK error info is set instead.
        getWebViewManager().runJavascript(webViewId, javascriptCode, runResult -> {
            RunJavaScriptResult result = new RunJavaScriptResult();
            if (runResult.isSuccess()) {
                result.webViewID = webViewId;
                result.message = runResult.unwrap();
            } else {
                result.setMSDKError(runResult.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnRunJavascriptCompletion, result);
        });
    }
    //  endregion


    //  region Helper functions
    private static float convertPixelsToDp(float px) {
        // Divides pixels by the display density of the game activity's resources, for example 600
        // px at density 2.0 gives 300 dp.
        return px / SdkUnity.getGameActivity().getResources().getDisplayMetrics().density;
    }
    //  endregion

    //  region JS Handler

    static class JSUnityMessage {
        /**
         * Copies the five postMessage arguments field for field, so the game receives them as a
         * single object.
         */
        public String handlerName;
        public String messageId;
        public String action;
        public String callbackName;
        public String data;
    }


    /**
     * A JsInterface bound to one web view and exposed to that page's JavaScript under the given
     * name.
     */
    static class WebViewJavaScriptHandler implements JsInterface {
        private final String name;
        private final InternalWebView webView;

        public WebViewJavaScriptHandler(final String name, final InternalWebView webView) {
            this.name = name;
            this.webView = webView;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Page scripts can call this as name.postMessage with five string arguments. WebView calls
         * interface methods on a background thread, not the UI thread, and each call is forwarded
         * to the game as an OnJavaScriptPostMessage message.
         */
        @JavascriptInterface
        public void postMessage(String handlerName, String messageId, String action, String callbackName, String data) {
            JSUnityMessage msg = new JSUnityMessage();
            msg.handlerName = handlerName;
            msg.messageId = messageId;
            msg.action = action;
            msg.callbackName = callbackName;
            msg.data = data;
            SdkUnity.sendToGame(MsgType.OnJavaScriptPostMessage, msg);
        }
    }

    /**
     * The provider is a lambda the registry calls with each web view. It returns a one-element
     * list built by an anonymous ArrayList subclass whose initializer creates the handler and
     * records it in jsHandlerMap.
     */
    public static void registerJavaScriptHandler(final String name) {
        // create a JsInterfaceProvider to allow customize JsInterface
        JsInterfaceRegistry.JsInterfaceProvider jsInterfaceProvider = webView -> new ArrayList<JsInterface>() {
            {
                // create the JsInterface that handle the incoming request
                WebViewJavaScriptHandler handler = new WebViewJavaScriptHandler(name, webView);
                add(handler);
                jsHandlerMap.put(name, handler);
            }
        };

        // Unregisters any provider already stored under this name before adding the new one.
        // Otherwise both would stay registered and both would supply an interface with the same
        // name.
        JsInterfaceRegistry.JsInterfaceProvider previousProvider = jsInterfaceProviderMap.get(name);
        if (previousProvider != null) {
            JsInterfaceRegistry.INSTANCE.unregisterProvider(previousProvider);
        }
        JsInterfaceRegistry.INSTANCE.registerProvider(jsInterfaceProvider);
        jsInterfaceProviderMap.put(name, jsInterfaceProvider);
    }


    /**
     * An unknown name finds no provider and the call does nothing. Otherwise the provider and its
     * handler entry are both dropped.
     */
    public static void unregisterJavaScriptHandler(final String name) {
        JsInterfaceRegistry.JsInterfaceProvider jsInterfaceProvider = jsInterfaceProviderMap.get(name);
        if (jsInterfaceProvider != null) {
            JsInterfaceRegistry.INSTANCE.unregisterProvider(jsInterfaceProvider);
            jsInterfaceProviderMap.remove(name);
            jsHandlerMap.remove(name);
        }
    }

    //  endregion

    //  region Result Object

    public static class LogMessageRet {
      /**
       * webViewID is the id passed to setLogListener, not a value read from the log message
       * itself.
       */
      public int webViewID;
      public String type;
      public int lineNumber;
      public String sourceId;
      public List<String> messages;
    }

    public static class CaptureScreenshotResult extends BaseResult {
        /**
         * Set only when the capture succeeds, and otherwise the inherited error fields describe
         * the failure.
         */
        public String filePath;
    }

    public static class RunJavaScriptResult extends BaseResult {
        /**
         * Set only on success, and the JavaScript result itself goes into the inherited message
         * field.
         */
        public int webViewID;
    }
    //  endregion
}
