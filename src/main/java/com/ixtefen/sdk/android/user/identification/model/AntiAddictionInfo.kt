/*
 * Holds a playability flag with the next open, next close and server times.
 */
package com.ixtefen.sdk.android.user.identification.model

class AntiAddictionInfo(
    val isPlayable: Boolean,
    val nextOpenTime: Long,
    val nextCloseTime: Long,
    val serverTime: Long,
)
