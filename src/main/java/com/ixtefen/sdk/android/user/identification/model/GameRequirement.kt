package com.ixtefen.sdk.android.user.identification.model

/**
 * Represents the current identification requirement
 * configured for the game.
 */
class GameRequirement(
    val isRequired: Boolean,
    val gameMinimumAge: Int,
    val govMinimumAge: Int,
    val isSkippable: Boolean,
    val verifyOrder: List<String>
)
