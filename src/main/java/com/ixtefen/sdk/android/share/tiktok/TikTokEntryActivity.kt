/*
 * Receives TikTok's share result when TikTok returns to the app, parses it from the launching
 * intent, hands it to TiktokShareManager, then closes immediately.
 */
package com.ixtefen.sdk.android.share.tiktok

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tiktok.open.sdk.share.ShareApi

internal class TikTokEntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shareResponse = ShareApi(this).getShareResponseFromIntent(intent)
        TiktokShareManager.handleTiktokShareResponse(shareResponse)
        finish()
    }
}
