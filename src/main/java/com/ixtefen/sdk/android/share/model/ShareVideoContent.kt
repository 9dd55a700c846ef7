/*
 * Video content contract: a validity check plus a builder for file-path videos.
 */
package com.ixtefen.sdk.android.share.model

interface ShareVideoContent : ShareContent {
    fun isInvalid(): Boolean

    /**
     * Builds video content from a file path.
     */
    class Builder {
        private var videoPath: String = ""

        fun videoPath(videoPath: String): Builder = apply { this.videoPath = videoPath }

        /**
         * Builds a ShareVideoFileContent with no Uri.
         */
        fun build(): ShareVideoContent = ShareVideoFileContent(videoPath)
    }
}
