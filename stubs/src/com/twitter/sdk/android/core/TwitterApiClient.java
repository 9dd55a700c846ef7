// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterApiClient): Retrofit services on
// Twitter's API host through the OkHttp client it is given (which carries the user's auth).
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.TwitterApi;
import com.twitter.sdk.android.core.services.MediaService;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    private final Retrofit retrofit;
    private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    public TwitterApiClient(OkHttpClient client) {
        this(client, new TwitterApi());
    }

    protected TwitterApiClient(OkHttpClient client, TwitterApi api) {
        retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(api.getBaseHostUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Only the media service exists here; Twitter Kit's client also offers statuses, account and
     * other services.
     */
    public MediaService getMediaService() {
        return getService(MediaService.class);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, retrofit::create);
    }
}
