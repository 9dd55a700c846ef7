/*
 * Turns the game's compatible login parameters into Garena login parameters for the SDK, carrying
 * only the page title across.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.login.garena.model.GarenaLoginParams;
import com.ixtefen.sdk.android.login.model.LoginParams;

public class GarenaLogin {
    public static LoginParams getLoginParams(LoginDelegate.CompatibleLoginParams params) {
        return new GarenaLoginParams(params.pageTitle);
    }
}
