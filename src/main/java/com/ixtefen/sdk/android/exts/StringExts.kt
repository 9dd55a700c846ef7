/*
 * Small String helpers for parsing with defaults, casing, file extensions, URL schemes, validation
 * into Result and SHA-256 hashing. Several accept a null receiver and map it to a default, an
 * empty string or false instead of throwing.
 */
package com.ixtefen.sdk.android.exts

import android.webkit.URLUtil
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.security.MessageDigest
import java.util.regex.Pattern

fun String?.toIntOrElse(default: Int) = this?.toIntOrNull() ?: default

fun String?.toLongOrElse(default: Long) = this?.toLongOrNull() ?: default

/**
 * Kotlin的大小写转换已经更新为处理多语言情况。
 * 简而言之：
 * - "title" 得到的是"Title"，首字母大写
 * - "une école" 得到的是"Une école"，"é” 首字母没有转换
 * - 每一个不同语言，首字母大小写的转换是不一样，例如土耳其语全部都要换大小写
 */
fun String?.wordCase(): String {
    // The whole string is lowercased first, so "hELLO" becomes "Hello"; only the first character
    // is then title-cased using LocaleUtils.locale.
    return this?.lowercase()?.let { w ->
        if (w.isNotEmpty()) w[0].titlecase(LocaleUtils.locale) + w.substring(1) else ""
    } ?: ""
}

fun String.escapeSingleQuotes(): String {
    // Only single quotes are escaped: "it's" becomes "it\'s", and existing backslashes are left
    // untouched.
    return this.replace("'", "\\'")
}

fun String?.takeIfNotEmpty(): String? {
    // Both null and "" become null, which lets callers chain with the elvis operator.
    return takeIf { it?.isNotEmpty() == true }
}

/**
 * Text after the last dot, or "" when there is none: "archive.tar.gz" gives "gz".
 */
val CharSequence.fileNameExtension: String get() = this.toString().substringAfterLast(".", "")
fun CharSequence.fallbackFileExtension(extension: () -> String): String {
    // A leading dot on the supplied extension is removed, so "photo" with ".jpg" becomes
    // "photo.jpg"; names that already have an extension are returned as they are.
    return if (fileNameExtension.isEmpty()) {
        "$this.${extension().removePrefix(".")}"
    } else "$this"
}

fun String?.isHexColor(): Boolean {
    if (this == null) return false
    // Accepts only #RGB or #RRGGBB, so "#FFF" matches and eight-digit "#FFFFFFFF" does not.
    val pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$")
    return pattern.matcher(this).run { matches() }
}

fun String.withUrlScheme(ssl: Boolean = false): String {
    return if (URLUtil.isNetworkUrl(this)) {
        this
    } else {
        if (ssl) "https://$this" else "http://$this"
    }
}

fun String?.requireNotEmpty(errorMessage: String = ""): Result<String> {
    return if (this.isNullOrEmpty()) {
        Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(errorMessage))
    } else Result.Success(this)
}

fun String.toSha256(): ByteArray {
    return try {
        // toByteArray encodes as UTF-8, and the digest is 32 bytes; on failure the error is logged
        // and an empty array is returned.
        MessageDigest.getInstance("SHA-256").digest(toByteArray())
    } catch (error: Exception) {
        Logger.w(error, false)
        return byteArrayOf()
    }
}

@Suppress("UNUSED")
fun String?.emptyIfLiteralNull(): String {
    // "null" in any letter case, such as "NULL", is also mapped to "".
    return if (this.isNullOrEmpty() || equals("null", true)) return "" else this
}
