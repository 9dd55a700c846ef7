/*
 * Video content named by a raw resource ID, cacheable, and parcelled as that single int.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.RawRes

class ShareVideoResourceContent(@RawRes val videoRes: Int) :
    CacheableShareContent(), ShareVideoContent {

    /**
     * An ID of 0 makes the content invalid.
     */
    override fun isInvalid(): Boolean = videoRes == 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(videoRes)
    }

    companion object CREATOR : Parcelable.Creator<ShareVideoResourceContent> {

        /**
         * Rebuilds the content from the one int that writeToParcel wrote.
         */
        override fun createFromParcel(parcel: Parcel): ShareVideoResourceContent =
            ShareVideoResourceContent(parcel.readInt())

        override fun newArray(size: Int): Array<ShareVideoResourceContent?> =
            arrayOfNulls(size)
    }
}
