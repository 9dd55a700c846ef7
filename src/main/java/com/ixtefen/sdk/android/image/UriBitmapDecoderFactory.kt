/*
 * Picks a bitmap decoder by file type: images and videos each get their own decoder, and any other
 * type gets null.
 */
package com.ixtefen.sdk.android.image

import com.ixtefen.sdk.android.model.FileType

object UriBitmapDecoderFactory {
    fun create(type: FileType): UriBitmapDecoder? =
        when (type) {
            FileType.IMAGE -> ImageUriBitmapDecoder()
            FileType.VIDEO -> VideoUriBitmapDecoder()
            else -> null
        }
}
