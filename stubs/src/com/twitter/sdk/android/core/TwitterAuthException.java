// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterAuthException): a failed or
// cancelled authorization.
package com.twitter.sdk.android.core;

public class TwitterAuthException extends RuntimeException {
    public TwitterAuthException(String message) {
        super(message);
    }
}
