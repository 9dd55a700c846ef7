/*
 * Holds the optional page title for an Apple web login and makes it Parcelable. The platform is
 * always APPLE, as the constructor passes it to WebLoginParams.
 */
package com.ixtefen.sdk.android.login.apple.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.PlatformType

class AppleLoginParams(
    override val pageTitle: String? = null
) : WebLoginParams(pageTitle, PlatformType.APPLE) {

    /**
     * Only pageTitle is written, and createFromParcel reads that one string back. The platform
     * needs no slot because every instance gets APPLE.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pageTitle)
    }

    class Creator : Parcelable.Creator<AppleLoginParams> {
        override fun createFromParcel(parcel: Parcel): AppleLoginParams {
            return AppleLoginParams(parcel.readString())
        }

        override fun newArray(size: Int): Array<AppleLoginParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppleLoginParams> = Creator()
    }
}
