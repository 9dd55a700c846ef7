/*
 * Parcelable holder for permission names and a rationale string resource. The parcel holds the
 * names array followed by the rationale int, and createFromParcel reads them back in that same
 * order.
 */
package com.ixtefen.sdk.android.permission

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

/**
 * The runtime permissions to ask for, and the text explaining why (0 for none).
 */
class PermissionRequest(vararg names: String, @StringRes val rationaleRes: Int = 0) : Parcelable {

    val names: Array<String> = arrayOf(*names)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringArray(names)
        dest.writeInt(rationaleRes)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PermissionRequest> {
        override fun createFromParcel(source: Parcel): PermissionRequest {
            // A null array from the parcel becomes a request with no names.
            val names = source.createStringArray() ?: arrayOf()
            return PermissionRequest(*names, rationaleRes = source.readInt())
        }

        override fun newArray(size: Int): Array<PermissionRequest?> = arrayOfNulls(size)
    }
}
