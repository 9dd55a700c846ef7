/*
 * Recommended server result; LoginLocationManager turns missing response fields into empty
 * strings.
 */
package com.ixtefen.sdk.android.login.model

data class RecommendedServerInfo(
    val country: String,
    val countryCode: String,
    val recommendedServer: String,
)
