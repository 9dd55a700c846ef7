/*
 * Image content contract: a validity check plus a builder for file-path images.
 */
package com.ixtefen.sdk.android.share.model

interface ShareImageContent : ShareContent {
    fun isInvalid(): Boolean

    /**
     * Builds image content from a file path.
     */
    class Builder {
        private var filePath: String = ""

        fun filePath(filePath: String): Builder = apply { this.filePath = filePath }

        /**
         * Builds a ShareImageFileContent with no Uri.
         */
        fun build(): ShareImageContent = ShareImageFileContent(filePath)
    }
}
