/*
 * Looks up app resources by name at runtime for the application held by MSDK, resolving names
 * against the package that owns the app's icon, or else against the app's package name. Each typed
 * getter goes through getResourceValue, which returns null for an unknown name so the getter can
 * fall back to its default. Booleans have one more fallback: a string resource with the same name,
 * parsed as text.
 */
package com.ixtefen.sdk.android.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AnyRes
import androidx.core.content.ContextCompat
import com.ixtefen.sdk.android.MSDK

object ResourceUtils {
    /**
     * When the app declares an icon (id above 0), the package that icon resource belongs to is
     * used for lookups; otherwise the application package name is used.
     */
    private fun getResourcePackageName(resources: Resources): String {
        val iconResId = MSDK.application.applicationInfo.icon
        return if (iconResId > 0) {
            resources.getResourcePackageName(iconResId)
        } else {
            MSDK.application.packageName
        }
    }

    private fun <T> getResourceValue(key: String, resourceType: String, transform: (Int) -> T): T? {
        val resources = MSDK.application.resources
        val resId = resources.getIdentifier(key, resourceType, getResourcePackageName(resources))
        // getIdentifier returns 0 when no resource matches, so null means "not found" and
        // transform never sees an invalid id.
        return if (resId == 0) null else transform(resId)
    }

    fun getBooleanResourceValue(key: String, defaultValue: Boolean = false): Boolean {
        // With no bool resource, a string resource of the same name is parsed; toBoolean is true
        // only for "true" in any case. With neither resource and default false, "false" is parsed
        // and gives false.
        return getResourceValue(key, "bool") { resId -> MSDK.application.resources.getBoolean(resId) }
            ?: getStringResourceValue(key, defaultValue.toString()).toBoolean()
    }

    fun getStringResourceValue(key: String, defaultValue: String = ""): String {
        return getResourceValue(key, "string") { resId -> MSDK.application.resources.getString(resId) }
            ?: defaultValue
    }

    fun getIntegerResourceValue(key: String, defaultValue: Int = -1): Int {
        return getResourceValue(key, "integer") { resId -> MSDK.application.resources.getInteger(resId) }
            ?: defaultValue
    }

    fun getDrawableResourceValue(key: String, defaultValue: Drawable? = null): Drawable? {
        return getResourceValue(key, "drawable") { resId ->
            ContextCompat.getDrawable(MSDK.application, resId)
        } ?: defaultValue
    }

    /**
     * References are followed to the final value, and its string form is returned; any failure,
     * such as an unknown id, gives an empty string.
     */
    fun getResourceFileName(@AnyRes id: Int): CharSequence = runCatching {
        val value = TypedValue()
        MSDK.application.resources.getValue(id, value, true)
        value.string
    }.getOrDefault("")
}
