package com.ixtefen.sdk.android.registration.form.api

import com.ixtefen.sdk.android.user.identification.model.GameRequirement

/**
 * The game's form requirement under the name the form result of this package uses.
 */
typealias BaseGameRequirement = GameRequirement
