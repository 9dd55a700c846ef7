package com.ixtefen.sdk.android.share.model

/**
 * A game request sent to friends: what they see and the data the game gets back.
 */
data class GameRequestParams @JvmOverloads constructor(
    val title: String = "",
    val message: String = "",
    val data: String? = null
)
