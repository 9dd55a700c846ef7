package com.ixtefen.sdk.android.login.facebook.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Login parameters for Facebook login (platform 3). Empty permissions mean the default set.
 */
class FacebookLoginParams @JvmOverloads constructor(
    val permissions: Set<FacebookPermission> = emptySet()
) : LoginParams(PlatformType.FACEBOOK) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(permissions.map { it.name })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FacebookLoginParams> = object : Parcelable.Creator<FacebookLoginParams> {
            override fun createFromParcel(source: Parcel): FacebookLoginParams {
                // The platform type is fixed at 3 by the constructor, so it is not parcelled.
                return FacebookLoginParams(
                    source.createStringArrayList().orEmpty().map { FacebookPermission.valueOf(it) }.toSet()
                )
            }

            override fun newArray(size: Int): Array<FacebookLoginParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
