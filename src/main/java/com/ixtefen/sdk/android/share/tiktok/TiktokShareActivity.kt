/*
 * Runs a pick-then-share flow for TikTok. Launching opens a document picker for images and videos,
 * and the picked URIs become TikTok video or image content that the share handler factory turns
 * into a handler. The activity keeps the content it built for ShareContentOwner. It finishes when
 * nothing is picked, when no handler is found, or once a result is reported.
 */
package com.ixtefen.sdk.android.share.tiktok

import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityResultCallerCompat
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.share.handler.ShareContentOwner
import com.ixtefen.sdk.android.share.handler.ShareHandlersFactory
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareImageContent
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareVideoContent

/**
 * The TikTok share screen, opened by the action com.ixtefen.sdk.android.action.TiktokShareActivity:
 * the user picks images or videos, which are then shared to TikTok. Picked videos win over picked
 * images. The outcome is only logged, since the opener asks for none.
 */
internal class TiktokShareActivity : AppCompatActivity(), ShareContentOwner {

    private val activityResultCaller = ActivityResultCallerCompat(this)

    override var content: ShareContent? = null
        private set

    private val pickMedia =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            if (uris.isEmpty()) {
                finish()
            } else {
                share(uris)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, so the picker is not opened again after a recreation; its
        // result still comes to the launcher registered as a property.
        if (savedInstanceState == null) {
            pickMedia.launch(arrayOf("image/*", "video/*"))
        }
    }

    private fun share(uris: List<Uri>) {
        // A URI whose type can't be resolved counts as not a video. With two images and one video
        // picked, only the video is shared and the images are dropped.
        val videos = uris.filter { contentResolver.getType(it)?.startsWith("video/") == true }
        val shareContent = if (videos.isNotEmpty()) {
            TiktokShareVideoContent.Builder()
                .videos(*videos.map { ShareVideoFileContent(fileUri = it) }.toTypedArray())
                .build()
        } else {
            TiktokShareImageContent.Builder()
                .images(*uris.map { ShareImageFileContent(fileUri = it) }.toTypedArray())
                .build()
        }
        content = shareContent
        // If the factory returns no handler, the activity finishes at once.
        ShareHandlersFactory.getShareContentHandler(this, activityResultCaller, -2, shareContent)
            ?.share(shareContent)
            ?: finish()
    }

    override fun onResult(result: Result<String>) {
        Logger.i("TikTok share result: $result")
        finish()
    }
}
