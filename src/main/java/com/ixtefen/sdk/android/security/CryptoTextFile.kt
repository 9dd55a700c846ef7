package com.ixtefen.sdk.android.security

import com.ixtefen.sdk.android.BuildEnv
import java.io.File

private const val FILE_NAME_SUFFIX = "_crypto"

/**
 * True when "_crypto" appears anywhere in the name, not only at the end.
 */
fun File.isCrypto(): Boolean {
    return name.contains(FILE_NAME_SUFFIX)
}

fun File.isCryptoAvailable(): Boolean {
    return BuildEnv.Version.isAndroid6orAbove()
}
