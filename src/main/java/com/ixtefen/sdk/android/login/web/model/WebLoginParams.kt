/*
 * Carries login parameters for web login: an optional page title on top of the platform type. The
 * object is parcelled as title then platform type, and the Creator reads them back in that order.
 */
package com.ixtefen.sdk.android.login.web.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams

open class WebLoginParams(
    open val pageTitle: String? = null,
    override val platformType: Int,
) : LoginParams(platformType) {

    /**
     * Lets callers construct the object without a page title.
     */
    constructor(platformType: Int) : this(null, platformType)

    /**
     * Only these two fields are written, so a subclass with extra state must override this and
     * provide its own Creator.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pageTitle)
        dest.writeInt(platformType)
    }

    class Creator : Parcelable.Creator<WebLoginParams> {
        /**
         * Always rebuilds a plain WebLoginParams, even when a subclass instance was written.
         */
        override fun createFromParcel(parcel: Parcel): WebLoginParams {
            val pageTitle = parcel.readString()
            val platformType = parcel.readInt()
            return WebLoginParams(
                pageTitle = pageTitle,
                platformType = platformType,
            )
        }

        override fun newArray(size: Int): Array<WebLoginParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WebLoginParams> = Creator()
    }
}
