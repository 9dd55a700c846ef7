package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.garena.model.EmailLoginParams;
import com.ixtefen.sdk.android.login.garena.model.EmailLoginWebTitle;
import com.ixtefen.sdk.android.login.model.LoginParams;

/**
 * Email account login methods
 */
public class EmailLogin {
    /**
     * Email account login.
     *
     * @param inputParams input object of the loginParams,
     *                    see <link>CompatibleLoginParams<link/>.
     */
    public static LoginParams getLoginParams(final LoginDelegate.CompatibleLoginParams inputParams) {
        // Unlike AppleLogin, null input yields null rather than default params.
        if (inputParams == null) {
            return null;
        }
        // shouldShowConnect selects the CONNECT web title, otherwise LOGIN. pageTitle is passed
        // through unchanged, even when empty.
        return new EmailLoginParams(inputParams.shouldShowConnect ? EmailLoginWebTitle.CONNECT : EmailLoginWebTitle.LOGIN, inputParams.pageTitle);
    }
}
