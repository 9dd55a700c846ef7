/*
 * Holds the share dialog's settings and writes them to a Parcel by hand. Each nullable field
 * except the Uris is preceded by an int flag, 0 for absent and 1 for present. createFromParcel
 * reads the fields in exactly the write order, so any change on one side must be mirrored on the
 * other.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.ixtefen.sdk.android.share.model.ShareTextContent

data class ShareDialogParams(
	val userInfo: ShareDialogUserInfo? = null,
	val text: ShareTextContent? = null,
	@DrawableRes val logoRes: Int,
	@ColorRes val sendButtonColorRes: Int,
	@StringRes val sendButtonStringRes: Int,
	val enableEditText: Boolean? = true,
	val maxCharCount: Int? = null,
	val imageUri: Uri? = null,
	val videoUri: Uri? = null
) : Parcelable {
	override fun describeContents(): Int = 0
	override fun writeToParcel(dest: Parcel, flags: Int) {
		// The nested writer appends its own fields right after the flag, and the reader consumes
		// them in the same place.
		if (userInfo == null) dest.writeInt(0) else {
			dest.writeInt(1)
			userInfo.writeToParcel(dest, flags)
		}
		if (text == null) dest.writeInt(0) else {
			dest.writeInt(1)
			text.writeToParcel(dest, flags)
		}
		dest.writeInt(logoRes)
		dest.writeInt(sendButtonColorRes)
		dest.writeInt(sendButtonStringRes)
		// Takes two ints: false is written as 1, 0 and read back as false, while null is a single
		// 0.
		if (enableEditText == null) dest.writeInt(0) else {
			dest.writeInt(1)
			dest.writeInt(if (enableEditText) 1 else 0)
		}
		// 140 is written as 1, 140, and null is a single 0 that reads back as null.
		if (maxCharCount == null) dest.writeInt(0) else {
			dest.writeInt(1)
			dest.writeInt(maxCharCount)
		}
		// writeParcelable records null on its own, so no flag precedes the Uris.
		dest.writeParcelable(imageUri, flags)
		dest.writeParcelable(videoUri, flags)
	}

	companion object CREATOR : Parcelable.Creator<ShareDialogParams> {
		override fun createFromParcel(parcel: Parcel): ShareDialogParams {
			// Named arguments are evaluated in source order, and that order matches writeToParcel.
			return ShareDialogParams(
				userInfo = if (parcel.readInt() == 0) null else ShareDialogUserInfo.CREATOR.createFromParcel(parcel),
				text = if (parcel.readInt() == 0) null else ShareTextContent.CREATOR.createFromParcel(parcel),
				logoRes = parcel.readInt(),
				sendButtonColorRes = parcel.readInt(),
				sendButtonStringRes = parcel.readInt(),
				enableEditText = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
				maxCharCount = if (parcel.readInt() != 0) parcel.readInt() else null,
				imageUri = parcel.readParcelable(ShareDialogParams::class.java.classLoader),
				videoUri = parcel.readParcelable(ShareDialogParams::class.java.classLoader)
			)
		}

		override fun newArray(size: Int): Array<ShareDialogParams?> = arrayOfNulls(size)
	}
}
