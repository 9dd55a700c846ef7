package com.ixtefen.sdk.android.user.account.security.api.response

import com.google.gson.annotations.SerializedName

/**
 * A verified identity: its token lets a rebind or unbind request be created.
 */
internal class IdentityTokenResponse : CommonSecurityVerifierResponse() {
    @SerializedName("identity_token")
    var identityToken: String? = null
}
