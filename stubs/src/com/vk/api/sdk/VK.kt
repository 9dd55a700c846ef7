// Stand-in for the VK SDK (com.vk:android-sdk-core, com.vk.api.sdk.VK), which the registry does not
// serve. Login opens the stand-in VK authorization screen (VKWebViewAuthActivity) and hands its
// answer to the callback; the token it gives is kept until logout.
package com.vk.api.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException
import com.vk.api.sdk.ui.VKWebViewAuthActivity
import java.util.concurrent.atomic.AtomicInteger

object VK {
    private val keys = AtomicInteger()

    @Volatile
    private var token: VKAccessToken? = null

    /**
     * Registered on the activity's result registry by key, so it works at any point of the
     * activity's life (no lifecycle-bound registration).
     */
    @JvmStatic
    fun login(
        activity: ComponentActivity,
        callback: ActivityResultCallback<VKAuthenticationResult>
    ): ActivityResultLauncher<Collection<VKScope>> {
        return activity.activityResultRegistry.register(
            "com.vk.api.sdk.login#${keys.incrementAndGet()}",
            AuthContract()
        ) { result ->
            if (result is VKAuthenticationResult.Success) {
                token = result.token
            }
            callback.onActivityResult(result)
        }
    }

    @JvmStatic
    fun isLoggedIn(): Boolean = token != null

    @JvmStatic
    fun logout() {
        token = null
    }

    private class AuthContract : ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
        override fun createIntent(context: Context, input: Collection<VKScope>): Intent =
            Intent(context, VKWebViewAuthActivity::class.java)
                .putExtra(VKWebViewAuthActivity.EXTRA_SCOPE, input.joinToString(",") { it.name.lowercase() })

        override fun parseResult(resultCode: Int, intent: Intent?): VKAuthenticationResult {
            val accessToken = intent?.getStringExtra(VKWebViewAuthActivity.EXTRA_ACCESS_TOKEN)
            return if (resultCode == Activity.RESULT_OK && !accessToken.isNullOrEmpty()) {
                VKAuthenticationResult.Success(
                    VKAccessToken(intent.getLongExtra(VKWebViewAuthActivity.EXTRA_USER_ID, 0L), accessToken)
                )
            } else {
                VKAuthenticationResult.Failed(
                    VKAuthException(authError = intent?.getStringExtra(VKWebViewAuthActivity.EXTRA_ERROR))
                )
            }
        }
    }
}
