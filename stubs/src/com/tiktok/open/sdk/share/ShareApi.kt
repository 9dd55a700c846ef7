// Stand-in for the TikTok OpenSDK (com.tiktok.open.sdk:tiktok-open-sdk-share), which no registry
// here serves. It hands the request to the installed TikTok app and reads the app's answer; the
// extra keys are this stand-in's own.
package com.tiktok.open.sdk.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.ixtefen.stubs.tiktok.TikTokApp

class ShareApi(private val activity: Activity) {

    /**
     * Starts the installed TikTok app with the request. False when the request is invalid, when
     * no TikTok app is installed or when it can't be started.
     */
    fun share(request: ShareRequest): Boolean {
        if (!request.validate()) return false
        val tiktokPackage = TIKTOK_PACKAGES.firstOrNull { isInstalled(it) } ?: return false
        val media = request.mediaContent
        val intent = Intent(if (media.mediaPaths.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            .setPackage(tiktokPackage)
            .setType(if (media.mediaType == MediaType.VIDEO) "video/*" else "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(EXTRA_CLIENT_KEY, request.clientKey)
            .putExtra(EXTRA_MEDIA_TYPE, media.mediaType.name)
            .putStringArrayListExtra(EXTRA_MEDIA_PATHS, ArrayList(media.mediaPaths))
            .putExtra(EXTRA_FORMAT, request.shareFormat.name)
            .putExtra(EXTRA_CALLER_PACKAGE, request.packageName)
            .putExtra(EXTRA_RESULT_ACTIVITY, request.resultActivityFullPath)
        return try {
            activity.startActivity(intent)
            TikTokApp.receive(activity, intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Null when the intent carries no answer from TikTok.
     */
    fun getShareResponseFromIntent(intent: Intent?): ShareResponse? {
        val extras = intent?.extras ?: return null
        if (!extras.containsKey(EXTRA_ERROR_CODE)) return null
        return ShareResponse(extras.getInt(EXTRA_ERROR_CODE), extras.getString(EXTRA_ERROR_MSG))
    }

    private fun isInstalled(packageName: String): Boolean = try {
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    companion object {
        /** The global and the regional TikTok app. */
        val TIKTOK_PACKAGES = listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")

        const val EXTRA_CLIENT_KEY = "tiktok.share.client_key"
        const val EXTRA_MEDIA_TYPE = "tiktok.share.media_type"
        const val EXTRA_MEDIA_PATHS = "tiktok.share.media_paths"
        const val EXTRA_FORMAT = "tiktok.share.format"
        const val EXTRA_CALLER_PACKAGE = "tiktok.share.caller_package"
        const val EXTRA_RESULT_ACTIVITY = "tiktok.share.result_activity"
        const val EXTRA_ERROR_CODE = "tiktok.share.error_code"
        const val EXTRA_ERROR_MSG = "tiktok.share.error_msg"
    }
}
