// Stand-in for the VK SDK's authorization screen (com.vk.api.sdk.ui.VKWebViewAuthActivity), where
// VK asks the user to grant the game the scopes. It answers as VK does once the user agrees: a new
// access token and the user's id. Back answers as a cancel.
package com.vk.api.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.UUID
import kotlin.random.Random

class VKWebViewAuthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scope = intent.getStringExtra(EXTRA_SCOPE)
        if (scope.isNullOrEmpty()) {
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, "invalid_scope"))
        } else {
            setResult(
                RESULT_OK, Intent()
                    .putExtra(EXTRA_ACCESS_TOKEN, "vk-" + UUID.randomUUID().toString().replace("-", ""))
                    .putExtra(EXTRA_USER_ID, Random.nextLong(1, Int.MAX_VALUE.toLong()))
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
