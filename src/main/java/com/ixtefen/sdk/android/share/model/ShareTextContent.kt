package com.ixtefen.sdk.android.share.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Text with an optional link and hashtags. Hashtags are kept as given; ShareUtils.formatHashtag
 * turns each into "#tag" when shown.
 */
class ShareTextContent internal constructor(
    val content: String,
    val link: String,
    val hashtags: Array<String>
) : ShareContent {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(content)
        dest.writeString(link)
        dest.writeStringArray(hashtags)
    }

    companion object CREATOR : Parcelable.Creator<ShareTextContent> {

        /**
         * Reads in the write order: content, link, hashtags.
         */
        override fun createFromParcel(parcel: Parcel): ShareTextContent =
            ShareTextContent(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.createStringArray()!!
            )

        override fun newArray(size: Int): Array<ShareTextContent?> =
            arrayOfNulls(size)
    }

    /**
     * Unset fields stay empty.
     */
    class Builder {
        private var content: String = ""
        private var link: String = ""
        private var hashtags: Array<String> = emptyArray()

        fun content(content: String): Builder = apply { this.content = content }

        fun link(link: String): Builder = apply { this.link = link }

        fun hashtags(vararg hashtags: String): Builder = apply { this.hashtags = arrayOf(*hashtags) }

        fun build(): ShareTextContent = ShareTextContent(content, link, hashtags)
    }
}
