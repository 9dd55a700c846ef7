/*
 * Returns a plain text file unless encryption is requested and the Android 6 check passes.
 */
package com.ixtefen.sdk.android.security

import com.ixtefen.sdk.android.BuildEnv
import java.io.File

object TextFileFactory {

    fun createTextFile(file: File, crypto: Boolean): TextFile {
        return if (!crypto || !BuildEnv.Version.isAndroid6orAbove()) {
            NormalTextFile(file)
        } else {
            CryptoTextFile(file)
        }
    }

}
