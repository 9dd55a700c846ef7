package com.twitter.sdk.android.core.internal.oauth

import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.internal.TwitterApi

/**
 * The OAuth 1.0a service that CustomTwitterOAuthFragment hands to its OAuthController.
 */
class CustomOAuth1aService(twitterCore: TwitterCore, api: TwitterApi) : OAuth1aService(twitterCore, api)
