package com.ixtefen.sdk.android.push.model

import com.ixtefen.sdk.android.model.ImageResource

/**
 * Push settings: the platform that handles tokens and topics, and the icons of the notifications
 * the SDK posts itself.
 */
class PushConfig private constructor(
    val platform: Platform,
    val largeLogo: ImageResource?,
    val smallLogo: ImageResource?
) {
    enum class Platform(val type: Int) {
        FIREBASE(1),
        BEEPOST(2)
    }

    /**
     * Defaults to FIREBASE with no logos.
     */
    class Builder {
        private var platform: Platform = Platform.FIREBASE
        private var largeLogo: ImageResource? = null
        private var smallLogo: ImageResource? = null

        fun platform(platform: Platform): Builder {
            this.platform = platform
            return this
        }

        fun largeLogo(logo: ImageResource?): Builder {
            largeLogo = logo
            return this
        }

        fun smallLogo(logo: ImageResource?): Builder {
            smallLogo = logo
            return this
        }

        fun build(): PushConfig = PushConfig(platform, largeLogo, smallLogo)
    }
}
