// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity.OAuthController): loads Twitter's
// authorize page in the web view and waits for its redirect to the callback URL; an oauth_verifier
// there completes the login, "denied" or a page error fails it.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aService;

public class OAuthController {
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_TOKEN_SECRET = "ts";
    public static final String EXTRA_AUTH_ERROR = "auth_error";

    public interface Listener {
        void onComplete(int resultCode, Intent data);
    }

    private final ProgressBar spinner;
    private final WebView webView;
    private final TwitterAuthConfig authConfig;
    private final OAuth1aService oAuth1aService;
    private final Listener listener;
    private String requestToken;
    private boolean completed;

    public OAuthController(ProgressBar spinner, WebView webView, TwitterAuthConfig authConfig,
                           OAuth1aService oAuth1aService, Listener listener) {
        this.spinner = spinner;
        this.webView = webView;
        this.authConfig = authConfig;
        this.oAuth1aService = oAuth1aService;
        this.listener = listener;
    }

    public void startAuth() {
        try {
            // Here the request token comes back at once on the calling thread, while Twitter Kit
            // fetches it over the network and goes on in a callback.
            requestToken = oAuth1aService.requestTempToken(authConfig)[0];
        } catch (TwitterAuthException e) {
            handleAuthError(Activity.RESULT_CANCELED, e);
            return;
        }
        final String callbackUrl = oAuth1aService.buildCallbackUrl(authConfig);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("twittersdk://callback")) {
                    handleRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    handleAuthError(Activity.RESULT_CANCELED,
                            new TwitterAuthException("OAuth web view failed: " + error.getDescription()));
                }
            }
        });
        webView.loadUrl(oAuth1aService.getAuthorizeUrl(requestToken) + "&oauth_callback=" + Uri.encode(callbackUrl));
    }

    private void handleRedirect(Uri uri) {
        if (uri.getQueryParameter("denied") != null) {
            handleAuthError(Activity.RESULT_CANCELED,
                    new TwitterAuthException("Authorization failed, request was canceled."));
            return;
        }
        String verifier = uri.getQueryParameter("oauth_verifier");
        String token = uri.getQueryParameter("oauth_token");
        try {
            if (token != null && !token.equals(requestToken)) {
                throw new TwitterAuthException("Failed to get access token");
            }
            // This call is also synchronous here, while Twitter Kit asks Twitter's server for the
            // access token asynchronously.
            String[] access = oAuth1aService.requestAccessToken(requestToken, verifier);
            // Only the token and secret go into the result here; Twitter Kit's result also carries
            // the screen name and user id.
            complete(Activity.RESULT_OK, new Intent()
                    .putExtra(EXTRA_TOKEN, access[0])
                    .putExtra(EXTRA_TOKEN_SECRET, access[1]));
        } catch (TwitterAuthException e) {
            handleAuthError(Activity.RESULT_CANCELED, e);
        }
    }

    public void handleAuthError(int resultCode, TwitterAuthException error) {
        complete(resultCode, new Intent().putExtra(EXTRA_AUTH_ERROR, error));
    }

    private void complete(int resultCode, Intent data) {
        if (completed) {
            return;
        }
        completed = true;
        webView.stopLoading();
        spinner.setVisibility(View.GONE);
        listener.onComplete(resultCode, data);
    }
}
