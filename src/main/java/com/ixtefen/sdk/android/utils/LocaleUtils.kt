/*
 * Resolves the device locale and converts between locale strings and Locale objects. getLocale
 * reduces the platform locale to language and country only. parseLocale falls back to getLocale
 * for blank or unreadable input, and convertToString writes the old Indonesian code "in" as "id".
 */
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import java.util.Locale

internal object LocaleUtils {

    private const val LANGUAGE_CODE_INDONESIAN_OLD = "in"
    private const val LANGUAGE_CODE_INDONESIAN_NEW = "id"

    /**
     * @return The platform determined locale
     */
    @Suppress("DEPRECATION")
    fun getLocale(): Locale {
        val defLocale = if (BuildEnv.Version.isAndroid13orAbove) {
            MSDK.application.resources.configuration.locales[0] ?: Locale.getDefault()
        } else {
            Locale.getDefault()
        }
        // Copies only language and country, dropping any variant or script.
        return Locale(defLocale.language, defLocale.country)
    }

    /** Property form of [getLocale], for Kotlin callers. */
    val locale: Locale @JvmName("locale") get() = getLocale()

    /**
     * The platform locale as the server expects it, such as "en_US".
     */
    fun getLocaleStringForServer(): String = convertToString(getLocale())

    fun parseLocale(input: String): Locale {
        if (input.isBlank()) {
            return getLocale()
        }
        val locale: Locale
        // Underscores become hyphens so that "en_US" parses as the tag "en-US". If the tag parser
        // yields no language, the parts are split and cased by hand, and four or more parts fall
        // back to getLocale.
        val tag = input.replace('_', '-')
        locale = Locale.forLanguageTag(tag)
        return if (locale.language.isNotEmpty()) {
            locale
        } else {
            val tags = tag.split('-')
            when (tags.size) {
                1 -> Locale(tags[0].lowercase())
                2 -> Locale(tags[0].lowercase(), tags[1].uppercase())
                3 -> Locale(tags[0].lowercase(), tags[1].uppercase(), tags[2])
                else -> getLocale()
            }
        }
    }

    fun convertToString(locale: Locale): String {
        return locale.toString().let {
            if (locale.language.equals(LANGUAGE_CODE_INDONESIAN_OLD, ignoreCase = true)) {
                // For example, a toString of "in_ID" becomes "id_ID".
                it.replaceFirst(LANGUAGE_CODE_INDONESIAN_OLD, LANGUAGE_CODE_INDONESIAN_NEW, ignoreCase = true)
            } else {
                it
            }
        }
    }
}
