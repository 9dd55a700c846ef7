/*
 * Carries the images and optional hashtag of a Facebook image share in Parcelable form. The
 * private constructor leaves the Builder and the CREATOR as the only ways to make one, and
 * writeToParcel and createFromParcel must keep the same field order.
 */
package com.ixtefen.sdk.android.share.facebook.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent

class FacebookShareImageContent private constructor(
    val images: Array<out ShareImageContent>,
    val hashtag: String?
) : ShareContent {

    override fun describeContents(): Int = 0

    /**
     * Writes the count, then each image, then the hashtag; createFromParcel reads them back in
     * this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(images.size)
        for (image in images) {
            dest.writeParcelable(image, flags)
        }
        dest.writeString(hashtag)
    }

    /**
     * A builder with no calls yields zero images and no hashtag.
     */
    class Builder {
        private var images: Array<out ShareImageContent> = emptyArray()
        private var hashtag: String? = null

        /**
         * Each call replaces the images set earlier rather than adding to them.
         */
        fun images(vararg images: ShareImageContent) = apply { this.images = images }

        fun hashtag(hashtag: String?) = apply { this.hashtag = hashtag }

        fun build() = FacebookShareImageContent(images, hashtag)
    }

    companion object CREATOR : Parcelable.Creator<FacebookShareImageContent> {
        override fun createFromParcel(parcel: Parcel): FacebookShareImageContent {
            // Reads exactly as many images as the count written first; a null entry makes the
            // non-null assertion throw.
            val images = Array(parcel.readInt()) {
                parcel.readParcelable<ShareImageContent>(FacebookShareImageContent::class.java.classLoader)!!
            }
            // The hashtag is read last and may be null.
            return FacebookShareImageContent(images, parcel.readString())
        }

        override fun newArray(size: Int): Array<FacebookShareImageContent?> = arrayOfNulls(size)
    }
}
