/*
 * Parcelable login params for the e-mail web flow with the platform fixed to EMAIL. They carry an
 * optional web title string, sent as the page's content, and an optional page title. writeToParcel
 * and CREATOR must use the same field order.
 */
package com.ixtefen.sdk.android.login.garena.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.web.model.WebLoginParams
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Login parameters for the e-mail web login flow
 */
internal class EmailLoginParams @JvmOverloads constructor(
    val webTitle: String? = null,
    override val pageTitle: String? = null
) : WebLoginParams(pageTitle, PlatformType.EMAIL) {

    /**
     * The e-mail page's content is the title's value.
     */
    constructor(webTitle: EmailLoginWebTitle, pageTitle: String?) : this(webTitle.value, pageTitle)

    /**
     * The write order is webTitle, then pageTitle. createFromParcel reads in that same order, so
     * both must change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(webTitle)
        dest.writeString(pageTitle)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EmailLoginParams> = object : Parcelable.Creator<EmailLoginParams> {
            override fun createFromParcel(source: Parcel): EmailLoginParams {
                // A null string written by writeString comes back as null, and a null webTitle
                // makes the handler fall back to "login".
                return EmailLoginParams(
                    webTitle = source.readString(),
                    pageTitle = source.readString()
                )
            }

            override fun newArray(size: Int): Array<EmailLoginParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
