/*
 * Runs the Twitter OAuth web flow inside a fragment. show() checks for a FragmentActivity, puts
 * the TwitterAuthConfig in the arguments, keeps the result callback as a plain field, and hands
 * the fragment to showFragment under FRAGMENT_TAG. onCreate reads the config back, and
 * onViewCreated builds an OAuthController over the spinner and web view, then starts auth. The
 * controller reports through onComplete, which passes an ActivityResult to the callback and then
 * calls finish(). The callback is not stored in the arguments, so restoreCallback must reattach it
 * after the fragment is recreated.
 */
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.showFragment
import com.ixtefen.sdk.android.exts.finish
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.twitter.R
import com.ixtefen.sdk.android.login.twitter.databinding.FragmentTwitterOauthBinding
import com.ixtefen.sdk.android.model.CommonError
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterAuthException
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.internal.TwitterApi
import com.twitter.sdk.android.core.internal.oauth.CustomOAuth1aService

/**
 * A fragment to show the Twitter OAuth experience.
 */
class CustomTwitterOAuthFragment : Fragment(R.layout.fragment_twitter_oauth),
    OAuthController.Listener {

    /**
     * Held only in memory. After recreation it is null until restoreCallback sets it again.
     */
    private var callback: ActivityResultCallback<ActivityResult>? = null
    private var _binding: FragmentTwitterOauthBinding? = null
    /**
     * Valid only between onViewCreated and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding: FragmentTwitterOauthBinding
        get() = _binding!!

    /**
     * Stays null when the arguments are missing or hold no TwitterAuthConfig.
     */
    private var authConfig: TwitterAuthConfig? = null // Fragment arguments.
    /**
     * Assigned only in onViewCreated after a config has been found.
     */
    private lateinit var oAuthController: OAuthController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authConfig = arguments?.let {
            // API 33 added the typed getParcelable. Older versions use the deprecated untyped call
            // with a safe cast, so a value of the wrong type yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                it.getParcelable("auth_config", TwitterAuthConfig::class.java)
            else @Suppress("DEPRECATION") (it.getParcelable<Parcelable>(
                "auth_config"
            ) as? TwitterAuthConfig)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a config, no binding, controller or back handler is set up, and auth never
        // starts.
        val config = authConfig ?: return
        // The spinner line below shows the spinner on a fresh start, where the null state falls
        // back to true. After recreation it follows the saved STATE_PROGRESS value.
        _binding = FragmentTwitterOauthBinding.bind(view)


        // At this point binding should not be null
        binding.twSpinner.isVisible = savedInstanceState?.getBoolean(STATE_PROGRESS) ?: true
        // The controller gets a new CustomOAuth1aService over the shared TwitterCore instance and
        // this fragment as its listener. startAuth runs on every view creation, so a recreated
        // view starts the flow again.
        oAuthController = OAuthController(
            binding.twSpinner,
            binding.twWebView,
            config,
            CustomOAuth1aService(TwitterCore.getInstance(), TwitterApi()),
            this
        )
        // Start OAuth
        oAuthController.startAuth()
        // A back press is routed into the controller's error path with code 0 and a cancel
        // message.
        onBackPressed {
            oAuthController.handleAuthError(
                0,
                TwitterAuthException("Authorization failed, request was canceled.")
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onSaveInstanceState can run after this point, which is why it reads _binding with safe
        // calls.
        _binding = null
    }

    // ===========================
    // Lifecycle
    // ===========================

    override fun onSaveInstanceState(outState: Bundle) {
        // The key is written only when the spinner is visible.
        if (_binding?.twSpinner?.isVisible == true) {
            outState.putBoolean(STATE_PROGRESS, true)
        }

        super.onSaveInstanceState(outState)
    }


    /**
     * With a null callback the result is dropped, but the fragment still finishes.
     */
    override fun onComplete(resultCode: Int, data: Intent) {
        callback?.onActivityResult(ActivityResult(resultCode, data))
        finish()
    }

    companion object {
        private const val STATE_PROGRESS = "progress"
        /**
         * Used both to add the fragment and to find it in restoreCallback, so the two lookups must
         * agree.
         */
        private const val FRAGMENT_TAG = "OAUTH_FRAGMENT"

        // Fails with UNSUPPORTED_OPERATION when the activity is not a FragmentActivity.
        private fun Activity.toFragmentActivityResult(): Result<FragmentActivity> =
            if (this !is FragmentActivity) {
                Result.Failure(
                    CommonError.UNSUPPORTED_OPERATION.withCauseMessage(
                        "The activity ${this::class.qualifiedName} must be inherited from ${FragmentActivity::class.qualifiedName}"
                    )
                )
            } else {
                Result.Success(this)
            }

        /**
         * Returns false when the activity is not a FragmentActivity and nothing is
         * shown.
         */
        fun show(
            activity: Activity,
            authConfig: TwitterAuthConfig,
            callback: ActivityResultCallback<ActivityResult>,
        ): Boolean {
            val result = activity.toFragmentActivityResult()
            if (result is Result.Success) {
                val fragmentActivity = result.data
                // The config travels in the arguments bundle, so it survives recreation. The
                // callback is set as a field, so it does not.
                CustomTwitterOAuthFragment().apply {
                    arguments = bundleOf("auth_config" to authConfig)
                    this.callback = callback
                }.let { fragmentActivity.showFragment(it, tag = FRAGMENT_TAG) }
            }
            return result is Result.Success
        }

        /**
         * Reattaches the callback to a fragment already present under FRAGMENT_TAG. It does
         * nothing if the activity is not a FragmentActivity or no such fragment exists.
         */
        fun restoreCallback(activity: Activity, callback: ActivityResultCallback<ActivityResult>) {
            val result = activity.toFragmentActivityResult()
            if (result is Result.Success) {
                (result.data.supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? CustomTwitterOAuthFragment)?.callback =
                    callback
            }
        }
    }
}
