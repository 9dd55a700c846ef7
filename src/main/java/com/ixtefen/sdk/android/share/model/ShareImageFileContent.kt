/*
 * Image content located by a file path, a Uri, or both, parcelled as the path string followed by
 * the Uri.
 */
package com.ixtefen.sdk.android.share.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class ShareImageFileContent @JvmOverloads constructor(
    val filePath: String = "",
    val fileUri: Uri? = null
) : ShareImageContent {

    /**
     * Invalid only when neither a path nor a Uri is set.
     */
    override fun isInvalid(): Boolean = filePath.isEmpty() && fileUri == null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(filePath)
        dest.writeParcelable(fileUri, flags)
    }

    companion object CREATOR : Parcelable.Creator<ShareImageFileContent> {

        /**
         * Reads the path, then the Uri, matching the write order; a null path string makes the
         * assertion throw.
         */
        override fun createFromParcel(parcel: Parcel): ShareImageFileContent =
            ShareImageFileContent(
                parcel.readString()!!,
                parcel.readParcelable(ShareImageFileContent::class.java.classLoader)
            )

        override fun newArray(size: Int): Array<ShareImageFileContent?> =
            arrayOfNulls(size)
    }
}
