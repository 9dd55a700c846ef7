/*
 * Typed Bundle and Intent extra readers that use the class-checked API on Android 13 and above and
 * an unchecked read plus safe cast below it. Also builds string Bundles, adds FLAG_MUTABLE to
 * pending-intent flags on Android 12 and above, and prepares intents with validity checks, MIME
 * types and URI read grants.
 */
package com.ixtefen.sdk.android.exts

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.utils.UriUtils

import java.io.Serializable

inline fun <reified T: Serializable> Bundle.serializable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getSerializable(key, T::class.java)
    } else {
        // as? T returns null instead of throwing when the stored value has another type.
        getSerializable(key) as? T
    }
}

inline fun <reified T: Serializable> Intent.serializable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getSerializableExtra(key, T::class.java)
    } else {
        getSerializableExtra(key) as? T
    }
}

@Suppress("DEPRECATION")
inline fun <reified T: Parcelable> Bundle.parcelable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getParcelable(key, T::class.java)
    } else {
        getParcelable<Parcelable>(key) as? T
    }
}

@Suppress("DEPRECATION")
inline fun <reified T: Parcelable> Intent.parcelable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getParcelableExtra(key, T::class.java)
    } else {
        getParcelableExtra<Parcelable>(key) as? T
    }
}

@Suppress("unused")
inline fun<reified T: Parcelable> Bundle.parcelableArrayList(key: String): ArrayList<T> {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getParcelableArrayList(key, T::class.java)
    } else {
        // A missing key yields an empty list rather than null, so callers need no null check.
        getParcelableArrayList(key)
    } ?: ArrayList()
}

@Suppress("unused")
inline fun <reified T: Parcelable> Intent.parcelableArrayList(key: String): ArrayList<T> {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getParcelableArrayListExtra(key, T::class.java)
    } else {
        getParcelableArrayListExtra(key)
    } ?: ArrayList()
}

@Suppress("unused")
fun Pair<String, String>.toBundle(): Bundle {
    val bundle = Bundle()
    bundle.putString(first, second)
    return bundle
}

@Suppress("unused")
fun List<Pair<String, String>>.toBundle(): Bundle {
    val bundle = Bundle()
    // Duplicate keys keep the value of the last pair.
    this.forEach {
        bundle.putString(it.first, it.second)
    }
    return bundle
}

fun Map<String, String>.toBundle(): Bundle {
    val bundle = Bundle()
    this.forEach {
        bundle.putString(it.key, it.value)
    }
    return bundle
}

fun PendingIntentFlag.toMutable(): Int {
    return when {
        // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is ORed into
        // the flag's value; below that the value passes through unchanged.
        BuildEnv.Version.isAndroid12orAbove() -> this.value or PendingIntent.FLAG_MUTABLE
        else -> this.value
    }
}

fun Intent.isValid(): Boolean {
    return PackageManagerUtils.isIntentValid(this)
}

@Suppress("unused")
fun Intent.isInvalid(): Boolean {
    return !PackageManagerUtils.isIntentValid(this)
}

@Suppress("unused")
suspend fun Intent.setMimeType(uri: Uri?, fileType: FileType?): Boolean {
    // A null fileType falls back to FileType.DEFAULT; when no MIME type is found, the type is left
    // unchanged and false is returned.
    val mimeType = UriUtils.getMimeType(uri, fileType ?: FileType.DEFAULT)
    if (mimeType != null) type = mimeType
    return mimeType != null
}

suspend fun Intent.setDataAndFileType(uri: Uri?, fileType: FileType) {
    // Assigning flags replaces any flags already set with only the read-URI grant.
    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    // When the URI yields no MIME type, the one derived from fileType is used.
    val mimeType = UriUtils.getMimeType(uri, fileType) ?: fileType.toMimeType()
    setDataAndType(uri, mimeType)
}

@Suppress("unused")
fun Intent.putExtraUri(key: String, uri: Uri, vararg packageNames: String) {
    packageNames.forEach {
        // Each listed package gets read access to the URI before the URI is put in the extra.
        MSDK.application.grantUriPermission(
            it,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }
    putExtra(key, uri)
}
