/*
 * Carries the videos for a TikTok share along with the green-screen flag. Instances are built
 * through Builder or rebuilt from a Parcel via CREATOR. The parcel holds the count, then each
 * video, then the flag as 1 or 0, and createFromParcel must read them in that order. When
 * greenScreen is set and the array is not empty, greenScreenVideo is the first video; otherwise it
 * is null.
 */
package com.ixtefen.sdk.android.share.tiktok.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.share.model.ShareVideoContent

class TiktokShareVideoContent private constructor(
    val videos: Array<out ShareVideoContent>,
    override val greenScreen: Boolean
) : TiktokShareContent(greenScreen), Parcelable {

    internal val greenScreenVideo: ShareVideoContent? get() = getGreenScreenContent(videos)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // The count comes first so that createFromParcel can size its array before reading the
            // videos.
            writeInt(videos.size)
            for (video in videos) {
                writeParcelable(video, flags)
            }
            writeInt(if (greenScreen) 1 else 0)
        }
    }

    class Builder {

        private var videos: Array<out ShareVideoContent> = emptyArray()
        /**
         * A Builder used with no setter calls yields no videos and green screen off.
         */
        private var greenScreen = false

        /**
         * Each call replaces the previously set videos.
         */
        fun videos(
            vararg videos: ShareVideoContent
        ) = apply { this.videos = videos }

        fun greenScreen(greenScreen: Boolean) = apply { this.greenScreen = greenScreen }

        fun build() = TiktokShareVideoContent(videos, greenScreen)

    }

    class Creator : Parcelable.Creator<TiktokShareVideoContent> {
        override fun createFromParcel(source: Parcel): TiktokShareVideoContent {
            val videoCount = source.readInt()
            val videos = arrayOfNulls<ShareVideoContent>(videoCount)
            for (i in 0 until videoCount) {
                videos[i] = source.readParcelable(TiktokShareVideoContent::class.java.classLoader)
            }
            val greenScreen = source.readInt() != 0
            // The cast drops the nullable element type, since the loop above fills every slot.
            @Suppress("UNCHECKED_CAST")
            return TiktokShareVideoContent(videos as Array<ShareVideoContent>, greenScreen)
        }

        override fun newArray(size: Int): Array<TiktokShareVideoContent?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is how Android's Parcelable
         * machinery looks it up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TiktokShareVideoContent> = Creator()
    }
}
