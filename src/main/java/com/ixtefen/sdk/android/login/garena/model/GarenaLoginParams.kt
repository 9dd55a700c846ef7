/*
 * Parcelable login params for the Garena web flow with the platform fixed to GARENA. They carry
 * only an optional page title. writeToParcel and CREATOR agree on that single string.
 */
package com.ixtefen.sdk.android.login.garena.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Login parameters for the Garena web login flow
 */
internal open class GarenaLoginParams(
    override val pageTitle: String? = null
) : WebLoginParams(pageTitle, PlatformType.GARENA) {

    /**
     * Only pageTitle goes into the parcel, which matches the single readString in
     * createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pageTitle)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GarenaLoginParams> = object : Parcelable.Creator<GarenaLoginParams> {
            // This always builds a GarenaLoginParams, even when the parcel was written by a
            // subclass of this open class.
            override fun createFromParcel(source: Parcel): GarenaLoginParams {
                return GarenaLoginParams(
                    pageTitle = source.readString()
                )
            }

            override fun newArray(size: Int): Array<GarenaLoginParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
