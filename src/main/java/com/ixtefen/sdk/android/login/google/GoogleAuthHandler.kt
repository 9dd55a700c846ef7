package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.google.api.GoogleLoginApi
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformType
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Google sign-in (platform 8): the server auth code of the signed-in account is exchanged for an
 * SDK token.
 */
class GoogleAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ThirdPartyAuthHandler(activity), ActivityResultCallback<ActivityResult> {

    /**
     * Registered while the handler is built, because androidx rejects registerForActivityResult
     * once the caller has reached STARTED.
     */
    private val launcher = activityResultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        this
    )

    /**
     * Must match GoogleLoginComponent.supportPlatformTypes.
     */
    override val platformType: Int = PlatformType.GOOGLE

    private val client: GoogleSignInClient by lazy {
        GoogleSignIn.getClient(activity, googleSignInOptions())
    }

    /**
     * An account already signed in on this device is asked for a new server auth code without UI;
     * otherwise, or when that fails, the sign-in screen is shown.
     */
    override fun authorize(loginParams: LoginParams) {
        if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
            launchSignIn()
            return
        }
        client.silentSignIn().addOnCompleteListener { task ->
            val code = if (task.isSuccessful) task.result?.serverAuthCode else null
            if (code.isNullOrEmpty()) {
                launchSignIn()
            } else {
                Logger.d("google silent sign-in success")
                exchangeToken(code, GoogleAuthHandlerAuthorize(this))
            }
        }
    }

    private fun launchSignIn() {
        val result = launcher.launchSafely(client.signInIntent)
        // Only a failed launch is reported here; a launched sign-in reports through
        // onActivityResult.
        if (result is Result.Failure) {
            callback?.onResult(result)
        }
    }

    override fun onActivityResult(activityResult: ActivityResult) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(activityResult.data)
        if (task.isSuccessful) {
            val code = task.result?.serverAuthCode
            if (code.isNullOrEmpty()) {
                callback?.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("Google server auth code is null or empty")))
            } else {
                Logger.d("google sign-in success")
                exchangeToken(code, GoogleAuthHandlerOnActivityResult(this))
            }
            return
        }
        val statusCode = (task.exception as? ApiException)?.statusCode
        // The sign-in screen answers a cancel with SIGN_IN_CANCELLED; a result with no data at
        // all is a cancel too.
        if (statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
            || (activityResult.data == null && activityResult.resultCode == Activity.RESULT_CANCELED)) {
            Logger.d("google sign-in canceled")
            callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
        } else {
            val errorMessage = task.exception?.localizedMessage
            Logger.d("google sign-in failed: $errorMessage")
            callback?.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage(errorMessage)))
        }
    }

    internal suspend fun exchangeToken(
        code: String,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse> {
        return GoogleLoginApi.exchangeGoogleToken(code, grant, scenario.value)
    }

    override suspend fun clearThirdPartySession(): Boolean {
        return GoogleUnAuthHandler(activity).unAuthorize()
    }

    companion object {
        internal fun googleSignInOptions(): GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(MetaDataProvider.getGoogleClientId())
                .build()
    }
}
