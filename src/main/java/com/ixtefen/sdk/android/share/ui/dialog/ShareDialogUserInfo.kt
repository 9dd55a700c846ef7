/*
 * Carries a user's avatar URL, display name and name between Android components by writing the
 * three strings to a Parcel and rebuilding the object from them through CREATOR.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import android.os.Parcel
import android.os.Parcelable

class ShareDialogUserInfo(
    val avatarUrl: String,
    val displayName: String,
    val name: String,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(avatarUrl)
        dest.writeString(displayName)
        dest.writeString(name)
    }

    internal class Creator : Parcelable.Creator<ShareDialogUserInfo> {
        /**
         * Reads the strings in the same order writeToParcel wrote them, and any null read throws
         * because of the !! assertions.
         */
        override fun createFromParcel(parcel: Parcel): ShareDialogUserInfo {
            return ShareDialogUserInfo(
                avatarUrl = parcel.readString()!!,
                displayName = parcel.readString()!!,
                name = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ShareDialogUserInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareDialogUserInfo> = Creator()
    }
}
