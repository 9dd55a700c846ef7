package com.ixtefen.sdk.android.model

/**
 * A [DisplayRect] of the given size, in dp, centred on the screen.
 */
class CenterDisplayRect(width: Float, height: Float) : DisplayRect(0f, 0f, width, height)
