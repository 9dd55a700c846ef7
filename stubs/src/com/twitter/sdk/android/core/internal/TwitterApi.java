// Stand-in for Twitter Kit (com.twitter.sdk.android.core.internal.TwitterApi): Twitter's API host.
package com.twitter.sdk.android.core.internal;

public class TwitterApi {
    public static final String BASE_HOST = "api.twitter.com";
    public static final String BASE_HOST_URL = "https://" + BASE_HOST;

    private final String baseHostUrl;

    public TwitterApi() {
        this(BASE_HOST_URL);
    }

    public TwitterApi(String baseHostUrl) {
        this.baseHostUrl = baseHostUrl;
    }

    public String getBaseHostUrl() {
        return baseHostUrl;
    }
}
