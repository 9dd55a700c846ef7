/*
 * Declares suspending decoding of a uri into a bitmap, with an optional target size.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size

interface UriBitmapDecoder {
    suspend fun toBitmap(
        uri: Uri,
        target: Size? = null,
    ): Bitmap?
}
