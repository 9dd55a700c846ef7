package com.ixtefen.gmsdkunity.features;

import android.text.TextUtils;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.apple.model.AppleLoginParams;
import com.ixtefen.sdk.android.login.model.LoginParams;

/**
 * Apple account login methods
 */
public class AppleLogin {
    /**
     * Apple account login.
     *
     * @param inputParams input object of the loginParams,
     *                    see <link>CompatibleLoginParams<link/>.
     */
    public static LoginParams getLoginParams(final LoginDelegate.CompatibleLoginParams inputParams) {
        // Null input or an empty title falls back to the fixed "Apple Login" title, so this never
        // returns null.
        if (inputParams == null || TextUtils.isEmpty(inputParams.pageTitle)) {
            return new AppleLoginParams("Apple Login");
        } else {
            return new AppleLoginParams(inputParams.pageTitle);
        }
    }
}
