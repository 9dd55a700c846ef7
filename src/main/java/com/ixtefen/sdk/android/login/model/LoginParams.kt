package com.ixtefen.sdk.android.login.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The platform to log in with. Subclasses add their own fields and write their own parcels.
 */
open class LoginParams(open val platformType: Int) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(platformType)
    }

    class Creator : Parcelable.Creator<LoginParams> {
        override fun createFromParcel(parcel: Parcel): LoginParams {
            return LoginParams(parcel.readInt())
        }

        override fun newArray(size: Int): Array<LoginParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginParams> = Creator()
    }
}

/**
 * The platform-specific params inside [this]; no wrapper exists, so they are the params themselves.
 */
internal fun LoginParams.unwrap(): LoginParams = this
