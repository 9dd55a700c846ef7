// Stand-in for the VK SDK's authorization screen (com.vk.api.sdk.ui.VKWebViewAuthActivity), where
// VK asks the user to grant the game the scopes. It answers as VK does once the user agrees: a new
// access token, issued by VK's server (the stand-in backend's token book) to this device's VK user,
// and the user's id. Back answers as a cancel.
package com.vk.api.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ixtefen.stubs.backend.ThirdPartyRoutes
import kotlin.random.Random

class VKWebViewAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scope = intent.getStringExtra(EXTRA_SCOPE)
        if (scope.isNullOrEmpty()) {
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, "invalid_scope"))
        } else {
            val preferences = getSharedPreferences("com.vk.api.sdk", MODE_PRIVATE)
            val userId = preferences.getLong("user_id", 0L).takeIf { it != 0L }
                ?: Random.nextLong(1, Int.MAX_VALUE.toLong()).also { preferences.edit().putLong("user_id", it).apply() }
            setResult(
                RESULT_OK, Intent()
                    .putExtra(EXTRA_ACCESS_TOKEN, ThirdPartyRoutes.platformToken(ThirdPartyRoutes.VK, userId.toString()))
                    .putExtra(EXTRA_USER_ID, userId)
            )
        }
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        const val EXTRA_SCOPE = "scope"
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_ERROR = "error"
    }
}
