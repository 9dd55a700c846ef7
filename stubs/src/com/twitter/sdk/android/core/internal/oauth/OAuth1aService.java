// Stand-in for Twitter Kit (com.twitter.sdk.android.core.internal.oauth.OAuth1aService): the three
// legs of OAuth 1.0a. Twitter's server is not reached: the request token and, for a verifier that
// came back on the callback, the access token are issued here as the server would issue them.
package com.twitter.sdk.android.core.internal.oauth;

import android.net.Uri;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.internal.TwitterApi;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class OAuth1aService {
    private static final String CALLBACK_URL = "twittersdk://callback";

    private final TwitterCore twitterCore;
    private final TwitterApi api;
    private final Set<String> requestTokens = new HashSet<>();

    public OAuth1aService(TwitterCore twitterCore, TwitterApi api) {
        this.twitterCore = twitterCore;
        this.api = api;
    }

    public TwitterApi getApi() {
        return api;
    }

    public String buildCallbackUrl(TwitterAuthConfig authConfig) {
        return Uri.parse(CALLBACK_URL).buildUpon()
                .appendQueryParameter("version", twitterCore.getVersion())
                .appendQueryParameter("app", authConfig.getConsumerKey())
                .build().toString();
    }

    /** A request token for the app: {oauth_token, oauth_token_secret}. */
    public synchronized String[] requestTempToken(TwitterAuthConfig authConfig) {
        if (authConfig.getConsumerKey().isEmpty() || authConfig.getConsumerSecret().isEmpty()) {
            throw new TwitterAuthException("Failed to get request token");
        }
        String token = newToken();
        requestTokens.add(token);
        return new String[]{token, newToken()};
    }

    public String getAuthorizeUrl(String requestToken) {
        return Uri.parse(api.getBaseHostUrl() + "/oauth/authorize").buildUpon()
                .appendQueryParameter("oauth_token", requestToken)
                .build().toString();
    }

    /** The user's access token for a request token the user authorized: {oauth_token, oauth_token_secret}. */
    public synchronized String[] requestAccessToken(String requestToken, String verifier) {
        if (verifier == null || verifier.isEmpty() || !requestTokens.remove(requestToken)) {
            throw new TwitterAuthException("Failed to get access token");
        }
        return new String[]{newToken(), newToken()};
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
