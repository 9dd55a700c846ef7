package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.toIntOrElse
import com.ixtefen.sdk.android.model.ChannelSource

/**
 * @suppress
 * Internal only. Provides helper methods to retrieve meta-data in manifest.
 */
object MetaDataProvider {
    /**
     * Also the default for integer lookups. Being negative, it fails the mandatory check, so a
     * missing mandatory key throws rather than returning -1.
     */
    const val INVALID_APPLICATION_ID = -1

    /* MSDK meta data */
    private const val MSDK_VARIANT_PROPERTY = "com.ixtefen.sdk.applicationVariant"
    private const val MSDK_APPLICATION_ID = "com.ixtefen.sdk.applicationId"
    private const val MSDK_APPLICATION_KEY = "com.ixtefen.sdk.applicationKey"
    private const val MSDK_CHANNEL_SOURCE = "com.ixtefen.sdk.ApplicationSourceId"
    private const val MSDK_PUSH_APP_KEY = "com.ixtefen.sdk.push.APP_KEY"
    private const val MSDK_PAYMENT_PLATFORM_ID = "com.ixtefen.sdk.payment.platformId"

    /* Facebook */
    private const val FACEBOOK_APPLICATION_ID = "com.facebook.sdk.ApplicationId"

    /* Twitter */
    private const val TWITTER_KEY = "com.ixtefen.sdk.twitter.key"
    private const val TWITTER_SECRET = "com.ixtefen.sdk.twitter.secret"

    /* Google Play Games */
    private const val GOOGLE_PLAY_GAMES_APP_ID = "com.google.android.gms.games.APP_ID"
    private const val GOOGLE_PLAY_GAMES_OAUTH_CLIENT_ID = "com.ixtefen.sdk.gms.games.OAUTH_CLIENT_ID"
    private const val GOOGLE_CLIENT_ID = "com.ixtefen.sdk.google_client_id"

    /* Tiktok */
    private const val TIKTOK_CLIENT_KEY = "com.ixtefen.sdk.tiktok_client_key"

    /* Line */
    private const val LINE_CHANNEL_ID = "com.ixtefen.sdk.line.channelId"

    /* Huawei */
    private const val HUAWEI_APP_ID = "com.huawei.hms.client.appid"

    /* Taptap */
    private const val TAPTAP_CLIENT_ID = "com.ixtefen.sdk.taptap_client_id"
    private const val TAPTAP_CLIENT_TOKEN = "com.ixtefen.sdk.taptap_client_token"

    /* Haoyoukuaibao */
    private const val HYKB_GAME_ID = "com.ixtefen.sdk.haoyoukuaibao.gameId"

    /* Tencent Cloud */
    private const val TENCENT_CLOUD_APP_ID = "com.ixtefen.sdk.tencent_cloud_app_id"

    /* Agreements and privacy policy */
    private const val USER_AGREEMENT_URL = "com.ixtefen.sdk.user_agreement_url"
    private const val PRIVACY_POLICY_URL = "com.ixtefen.sdk.privacy_policy_url"
    private const val CHILDREN_PRIVACY_POLICY_URL = "com.ixtefen.sdk.children_privacy_policy_url"
    private const val THIRD_PARTY_SDK_DISCLOSURE_URL = "com.ixtefen.sdk.third_party_sdk_disclosure_url"
    private const val PRIVACY_POLICY_NEXT_ACTIVITY = "com.ixtefen.sdk.privacy_policy_next_activity"

    /**
     * Throws IllegalStateException naming the key, so a missing manifest entry fails at the call
     * site rather than yielding a blank or negative value.
     */
    private fun checkDataValid(value: Boolean, metadataKey: String) {
        check(value) {
            "$metadataKey is invalid, forget to add <meta-data android:name=\"$metadataKey\" android:value=\"xxx\"/> in your AndroidManifest?"
        }
    }

    /**
     * Get integer value from AndroidManifest meta-data with the specified [key]
     */
    private fun getIntegerMetadata(key: String, defaultValue: Int = INVALID_APPLICATION_ID, mandatory: Boolean = true): Int {
        val metaDataBundle = PackageManagerUtils.getMetaDataBundle()
        // Bundle.getInt returns defaultValue when the key is absent or holds a non-Int value, so a
        // numeric id declared as text also falls back to the default.
        val value = metaDataBundle.getInt(key, defaultValue)
        if (mandatory) {
            // Zero passes; only negative values are rejected.
            checkDataValid(value >= 0, key)
        }
        return value
    }

    /**
     * Get string value from AndroidManifest meta-data with the specified [key]
     */
    private fun getStringMetadata(key: String, mandatory: Boolean = true): String {
        val metaDataBundle = PackageManagerUtils.getMetaDataBundle()
        // Bundle.getString yields null for an absent or non-String entry, so a purely numeric
        // manifest value reads as empty here.
        val value = metaDataBundle.getString(key).orEmpty()
        if (mandatory) {
            checkDataValid(value.isNotEmpty(), key)
        }
        return value
    }

    /**
     * Retrieve application id from metadata
     *
     * @return application id
     */
    fun getAppId(): String {
        // Mandatory, so this throws when the key is missing; otherwise it returns the decimal
        // form, e.g. 1234 becomes "1234".
        return getIntegerMetadata(MSDK_APPLICATION_ID).toString()
    }

    fun getAppIdInt(): Int {
        // Goes through getAppId, so missing metadata still throws instead of returning
        // INVALID_APPLICATION_ID.
        return getAppId().toIntOrElse(INVALID_APPLICATION_ID)
    }

    /**
     * Retrieve application key from metadata
     *
     * @return application key
     */
    fun getAppKey(): String = with(MSDK.configs.appKey) {
        // A non-empty configured appKey wins; the manifest is read only when it is empty, and then
        // it is mandatory.
        if (this.isEmpty()) {
            getStringMetadata(MSDK_APPLICATION_KEY)
        } else {
            this
        }
    }

    fun getAppVariant(): String {
        // Optional: returns "" when absent.
        return getStringMetadata(MSDK_VARIANT_PROPERTY, false)
    }

    /**
     * Retrieve MSDK channel source from metadata
     *
     * @return channel source
     */
    fun getChannelSource(): Int {
        // The default GOOGLE (2) passes the check, so an absent key yields it, but an explicit
        // negative value throws.
        return getIntegerMetadata(MSDK_CHANNEL_SOURCE, ChannelSource.GOOGLE)
    }

    /**
     * Retrieve Facebook app id from metadata
     *
     * @return Facebook application id
     */
    fun getFacebookAppId(): String {
        return getStringMetadata(FACEBOOK_APPLICATION_ID)
    }

    /**
     * Retrieve push app key from metadata
     *
     * @return push app key
     */
    fun getPushAppKey(): String {
        return getStringMetadata(MSDK_PUSH_APP_KEY)
    }

    /**
     * Retrieve twitter key from metadata
     *
     * @return twitter key
     */
    fun getTwitterKey(): String {
        return getStringMetadata(TWITTER_KEY)
    }

    /**
     * Retrieve twitter secret from metadata
     *
     * @return twitter secret
     */
    fun getTwitterSecret(): String = getStringMetadata(TWITTER_SECRET)

    /**
     * Check whether a Google Play Games app id is set in metadata
     *
     * @return true if a non-empty Google Play Games app id is provided
     */
    fun hasGooglePlayGameAppId(): Boolean {
        // Non-mandatory, so an absent key gives false instead of throwing.
        return getStringMetadata(GOOGLE_PLAY_GAMES_APP_ID, false).isNotEmpty()
    }

    fun getGooglePlayGamesClientId(): String = getStringMetadata(GOOGLE_PLAY_GAMES_OAUTH_CLIENT_ID)

    fun getGoogleClientId(): String = getStringMetadata(GOOGLE_CLIENT_ID)

    /**
     * Retrieve the payment platformId from metadata
     *
     * @return Payment Platform
     */
    fun getPaymentPlatformId(): Int = getIntegerMetadata(MSDK_PAYMENT_PLATFORM_ID)

    fun getTiktokClientKey(): String = getStringMetadata(TIKTOK_CLIENT_KEY)

    /**
     * Read as an integer, then converted to a string; a missing key throws.
     */
    fun getLineChannelId(): String = getIntegerMetadata(LINE_CHANNEL_ID).toString()

    fun getHuaweiAppId(): String = getStringMetadata(HUAWEI_APP_ID)

    /**
     * The URL getters below are optional and return "" when absent, so callers must handle an
     * empty string.
     */
    fun getUserAgreementUrl(): String = getStringMetadata(USER_AGREEMENT_URL, false)

    fun getPrivacyPolicyUrl(): String = getStringMetadata(PRIVACY_POLICY_URL, false)

    fun getChildrenPrivacyPolicyUrl(): String = getStringMetadata(CHILDREN_PRIVACY_POLICY_URL, false)

    fun get3rdPartySdkDisclosureUrl(): String = getStringMetadata(THIRD_PARTY_SDK_DISCLOSURE_URL, false)

    fun getPrivacyPolicyNextActivity(): String = getStringMetadata(PRIVACY_POLICY_NEXT_ACTIVITY, false)

    fun getTaptapClientID(): String = getStringMetadata(TAPTAP_CLIENT_ID)

    fun getTaptapClientToken(): String = getStringMetadata(TAPTAP_CLIENT_TOKEN)

    fun getHykbGameId(): String = getIntegerMetadata(HYKB_GAME_ID).toString()

    fun getTencentCloudAppId(): String = getIntegerMetadata(TENCENT_CLOUD_APP_ID).toString()

    /* Property forms of the getters above, for Kotlin callers. */
    val appId: String @JvmName("appId") get() = getAppId()
    val appIdInt: Int @JvmName("appIdInt") get() = getAppIdInt()
    val appKey: String @JvmName("appKey") get() = getAppKey()
    val appVariant: String @JvmName("appVariant") get() = getAppVariant()
    val channelSource: Int @JvmName("channelSource") get() = getChannelSource()
    val lineChannelId: String @JvmName("lineChannelId") get() = getLineChannelId()
    val paymentPlatformId: Int @JvmName("paymentPlatformId") get() = getPaymentPlatformId()
    val pushAppKey: String @JvmName("pushAppKey") get() = getPushAppKey()
}
