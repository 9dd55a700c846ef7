/*
 * Text content for a system share, made of a preview title, an optional preview image and the text
 * to share. Because the constructor is internal, callers outside the module create it through
 * Builder. It parcels its three fields in a fixed order that createFromParcel reads back.
 */
package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import com.ixtefen.sdk.android.MSDK

class SystemShareTextContent internal constructor(
    val previewTitle: String,
    val previewImage: ShareImageContent?,
    val sharingContent: String
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(previewTitle)
        // The preview image is written as a nested Parcelable and may be null.
        dest.writeParcelable(previewImage, flags)
        dest.writeString(sharingContent)
    }

    companion object CREATOR : Parcelable.Creator<SystemShareTextContent> {

        /**
         * Fields must be read in the order they were written: title, then image, then text. A null
         * string for either text field makes the assertion throw.
         */
        override fun createFromParcel(parcel: Parcel): SystemShareTextContent =
            SystemShareTextContent(
                parcel.readString()!!,
                parcel.readParcelable(SystemShareTextContent::class.java.classLoader),
                parcel.readString()!!
            )

        override fun newArray(size: Int): Array<SystemShareTextContent?> =
            arrayOfNulls(size)
    }

    /**
     * Unset fields keep their defaults: an empty title, no image and empty text. When a field is
     * set more than once, the last call wins, whichever overload made it.
     */
    class Builder {
        private var previewTitle: String = ""
        private var previewImage: ShareImageContent? = null
        private var sharingContent: String = ""

        fun setContent(content: String): Builder = apply { this.sharingContent = content }

        /**
         * Resolves the string resource to text at call time through MSDK.application and stores
         * that text.
         */
        fun setContent(@StringRes contentId: Int): Builder =
            apply { this.sharingContent = MSDK.application.getString(contentId) }

        fun previewTitle(title: String): Builder = apply { this.previewTitle = title }

        fun previewTitle(@StringRes titleId: Int): Builder =
            apply { this.previewTitle = MSDK.application.getString(titleId) }

        fun previewImage(previewImage: ShareImageContent): Builder =
            apply { this.previewImage = previewImage }

        fun build(): SystemShareTextContent =
            SystemShareTextContent(previewTitle, previewImage, sharingContent)
    }
}
