/*
 * Holds the images for a TikTok share together with the green-screen flag. Because the constructor
 * is private, instances come only from Builder or from a Parcel through CREATOR. The parcel layout
 * is the image count, then each image, then the flag as an int. Creator reads them back in that
 * same order, so writeToParcel and createFromParcel must change together.
 */
package com.ixtefen.sdk.android.share.tiktok.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.share.model.ShareImageContent

class TiktokShareImageContent private constructor(
    val images: Array<out ShareImageContent>,
    override val greenScreen: Boolean
) : TiktokShareContent(greenScreen), Parcelable {

    /**
     * With greenScreen true and images [a, b] this returns a; if the flag is false or the array is
     * empty, it returns null.
     */
    internal val greenScreenImage: ShareImageContent? get() = getGreenScreenContent(images)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // The count is written first so that createFromParcel knows how many parcelables to
            // read.
            writeInt(images.size)
            for (image in images) {
                writeParcelable(image, flags)
            }
            writeInt(if (greenScreen) 1 else 0)
        }
    }

    class Builder {

        private var images: Array<out ShareImageContent> = emptyArray()
        private var greenScreen = false

        /**
         * Each call replaces the earlier images rather than adding to them.
         */
        fun images(
            vararg images: ShareImageContent
        ) = apply { this.images = images }

        fun greenScreen(greenScreen: Boolean) = apply { this.greenScreen = greenScreen }

        fun build() = TiktokShareImageContent(images, greenScreen)

    }

    class Creator : Parcelable.Creator<TiktokShareImageContent> {
        override fun createFromParcel(source: Parcel): TiktokShareImageContent {
            val imageCount = source.readInt()
            val images = arrayOfNulls<ShareImageContent>(imageCount)
            for (i in 0 until imageCount) {
                images[i] = source.readParcelable(TiktokShareImageContent::class.java.classLoader)
            }
            // Any nonzero int reads as true, which matches the 1 or 0 written by writeToParcel.
            val greenScreen = source.readInt() != 0
            @Suppress("UNCHECKED_CAST")
            return TiktokShareImageContent(images as Array<ShareImageContent>, greenScreen)
        }

        override fun newArray(size: Int): Array<TiktokShareImageContent?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TiktokShareImageContent> = Creator()
    }
}
