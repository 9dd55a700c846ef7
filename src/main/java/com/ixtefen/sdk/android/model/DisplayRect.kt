package com.ixtefen.sdk.android.model

/**
 * A place on the screen, in dp: the top-left corner and the size.
 */
open class DisplayRect(val x: Float, val y: Float, val width: Float, val height: Float)
