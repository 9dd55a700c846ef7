/*
 * Defines platform codes as integer constants, with an IntDef annotation so lint checks that
 * annotated values use them. A private enum pairs each code with a name, and the name lookup and
 * sequence helpers read only from that enum, not from the constants, so both lists must change
 * together.
 */
package com.ixtefen.sdk.android.model

import androidx.annotation.IntDef
import java.util.AbstractMap
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Lint rejects any literal in an annotated position that is not one of these values.
 */
@IntDef(
    PlatformType.UNKNOWN,
    PlatformType.SYSTEM,
    PlatformType.WHATSAPP,
    PlatformType.TELEGRAM,
    PlatformType.INSTAGRAM,
    PlatformType.GARENA,
    PlatformType.FACEBOOK,
    PlatformType.GUEST,
    PlatformType.VK,
    PlatformType.LINE,
    PlatformType.HUAWEI,
    PlatformType.GOOGLE,
    PlatformType.APPLE,
    PlatformType.TWITTER,
    PlatformType.EMAIL,
    PlatformType.GOOGLE_PLAY_GAMES,
    PlatformType.TIKTOK,
    PlatformType.YOUTUBE,
    PlatformType.USERNAME_PASSWORD,
    PlatformType.MOBILE_NUMBER,
    PlatformType.HUAWEI_CN,
    PlatformType.TAPTAP,
    PlatformType.HAO_YOU_KUAI_BAO
)
/**
 * SOURCE retention means the annotation is not kept after compilation, so it has no runtime
 * effect.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE
)
annotation class PlatformType {
    companion object {
        const val UNKNOWN = 0
        const val GARENA = 1
        const val FACEBOOK = 3
        const val GUEST = 4
        const val VK = 5
        const val LINE = 6
        const val HUAWEI = 7
        const val GOOGLE = 8
        const val TWITTER = 11
        const val EMAIL = 13
        const val GOOGLE_PLAY_GAMES = 14
        const val YOUTUBE = 16
        const val USERNAME_PASSWORD = 17
        const val SYSTEM = -1
        const val WHATSAPP = -3
        const val TELEGRAM = -4
        const val INSTAGRAM = -5
        const val TIKTOK = 15
        const val APPLE = 10
        const val MOBILE_NUMBER = 21
        const val HUAWEI_CN = 23
        const val TAPTAP = 31
        const val HAO_YOU_KUAI_BAO = 33

        /**
         * Returns the enum name whose code matches, or an empty string for null or an unmatched
         * code; 17 yields USERNAME_PWD, not the constant's name.
         */
        fun getName(@PlatformType platformType: Int?): String {
            val platformNameMap = PlatformName.entries.firstOrNull {
                it.value == platformType
            }
            return platformNameMap?.name ?: ""
        }

        /**
         * Keeps only positive codes other than YouTube and TikTok, so UNKNOWN, SYSTEM and the
         * negative codes drop out while GUEST (4) stays.
         */
        fun getAllLoginPlatforms(): Sequence<Map.Entry<Int, String>> {
            return toSequence().filter { it.key > 0 && it.key != YOUTUBE && it.key != TIKTOK }
        }

        /**
         * Entries follow the enum's declaration order, not numeric order, each pairing code with
         * name.
         */
        fun toSequence(): Sequence<Map.Entry<Int, String>> {
            return PlatformName.entries.asSequence().map {
                AbstractMap.SimpleEntry(it.value, it.name)
            }
        }

        private enum class PlatformName(val value: Int) {
            UNKNOWN(0),
            GARENA(1),
            FACEBOOK(3),
            GUEST(4),
            VK(5),
            LINE(6),
            HUAWEI(7),
            GOOGLE(8),
            TWITTER(11),
            EMAIL(13),
            GOOGLE_PLAY_GAMES(14),
            TIKTOK(15),
            YOUTUBE(16),
            USERNAME_PWD(17),
            SYSTEM(-1),
            WHATSAPP(-3),
            TELEGRAM(-4),
            INSTAGRAM(-5),
            APPLE(10),
            TAPTAP(31),
            HAO_YOU_KUAI_BAO(33),
            MOBILE_NUMBER(21),
            HUAWEI_CN(23),
        }
    }
}
