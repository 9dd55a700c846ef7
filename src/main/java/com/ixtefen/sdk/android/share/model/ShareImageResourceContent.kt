/*
 * Image content named by a drawable resource ID, cacheable, and parcelled as that single int.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes

class ShareImageResourceContent(@DrawableRes val imageRes: Int) :
    CacheableShareContent(), ShareImageContent {

    /**
     * An ID of 0 makes the content invalid.
     */
    override fun isInvalid(): Boolean = imageRes == 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(imageRes)
    }

    companion object CREATOR : Parcelable.Creator<ShareImageResourceContent> {

        /**
         * Rebuilds the content from the one int that writeToParcel wrote.
         */
        override fun createFromParcel(parcel: Parcel): ShareImageResourceContent =
            ShareImageResourceContent(parcel.readInt())

        override fun newArray(size: Int): Array<ShareImageResourceContent?> =
            arrayOfNulls(size)
    }
}
