/*
 * Image content carried as raw bytes, cacheable, and parcelled as that single byte array.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

class ShareImageBytesContent(val imageData: ByteArray) :
    CacheableShareContent(), ShareImageContent {

    /**
     * An empty array makes the content invalid.
     */
    override fun isInvalid(): Boolean = imageData.isEmpty()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(imageData)
    }

    companion object CREATOR : Parcelable.Creator<ShareImageBytesContent> {

        /**
         * Reads back the array that writeToParcel wrote; the non-null assertion throws if the
         * parcel holds a null array instead.
         */
        override fun createFromParcel(parcel: Parcel): ShareImageBytesContent =
            ShareImageBytesContent(parcel.createByteArray()!!)

        override fun newArray(size: Int): Array<ShareImageBytesContent?> =
            arrayOfNulls(size)
    }
}
