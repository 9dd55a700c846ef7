/*
 * Immutable cover-image holder built through Builder; it keeps the raw bytes and decodes them to a
 * Bitmap only when asked.
 */
package com.ixtefen.sdk.android.login.pgs.model

import android.graphics.Bitmap
import com.ixtefen.sdk.android.exts.decodeBitmap

class CloudSaveCoverImage private constructor(builder: Builder) {

    val byteArray: ByteArray? = builder.data

    /**
     * Returns null when no bytes were set.
     */
    internal fun obtainBitmap(): Bitmap? = byteArray?.decodeBitmap()

    class Builder {
        var data: ByteArray? = null

        fun setImageByteArray(byteArray: ByteArray): Builder {
            data = byteArray
            return this
        }

        fun build(): CloudSaveCoverImage {
            return CloudSaveCoverImage(this)
        }
    }
}
