/*
 * Theme choices: a default option plus explicit light and dark.
 */
package com.ixtefen.sdk.android.model

internal enum class ThemeType {
    Default,
    Light,
    Dark
}
