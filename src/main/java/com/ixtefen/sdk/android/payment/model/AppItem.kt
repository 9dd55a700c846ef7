package com.ixtefen.sdk.android.payment.model

/**
 * An app item of the game, with its display info.
 */
data class AppItem(val id: Long, val info: Info) {
    data class Info(val name: String, val desc: String, val icon: String)
}
