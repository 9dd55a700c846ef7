package com.ixtefen.sdk.android.model

import androidx.annotation.DrawableRes

/**
 * An image given either as a drawable resource or as encoded image bytes.
 */
class ImageResource(@DrawableRes val imageRes: Int = 0, val imageData: ByteArray? = null)
