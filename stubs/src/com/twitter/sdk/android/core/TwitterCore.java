// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterCore): the kit's one instance.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "3.3.0";
    }
}
