package com.ixtefen.sdk.android.login.vk.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.PlatformType

/**
 * Login parameters for VK login (platform 5). Empty permissions mean the default scopes.
 */
class VKLoginParams @JvmOverloads constructor(
    val permissions: Set<VKPermission> = emptySet()
) : LoginParams(PlatformType.VK) {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(permissions.map { it.name })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VKLoginParams> = object : Parcelable.Creator<VKLoginParams> {
            override fun createFromParcel(source: Parcel): VKLoginParams {
                // The platform type is fixed at 5 by the constructor, so it is not parcelled.
                return VKLoginParams(
                    source.createStringArrayList().orEmpty().map { VKPermission.valueOf(it) }.toSet()
                )
            }

            override fun newArray(size: Int): Array<VKLoginParams?> {
                return arrayOfNulls(size)
            }
        }
    }
}
