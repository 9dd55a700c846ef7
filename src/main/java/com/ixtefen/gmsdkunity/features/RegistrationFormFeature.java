/*
 * Opens the SDK's registration form and fetches user verification info, reporting dialog events
 * and results to the game through SdkUnity.sendToGame. The RegistrationFormManager is created from
 * the current game activity on the first openForm or getUserVerificationInfo call and is reused
 * afterwards. closeForm has an effect only once one of those two has run. Results reuse the
 * wrapper types of UserIdentificationFeature, so the game receives the same shapes from both
 * features.
 */
package com.ixtefen.gmsdkunity.features;

import android.text.TextUtils;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.registration.form.RegistrationFormCallback;
import com.ixtefen.sdk.android.registration.form.RegistrationFormManager;
import com.ixtefen.sdk.android.user.identification.model.RegistrationFormResult;
import com.ixtefen.sdk.android.utils.LocaleUtils;

import java.util.Locale;

public class RegistrationFormFeature {

    /**
     * Stays null until openForm or getUserVerificationInfo creates it.
     */
    RegistrationFormManager manager;

    public void openForm(String region, String locale, boolean forceDisplay) {
        SdkUnity.log("openForm() called with: region = [" + region + "], locale = [" + locale + "], forceDisplay = [" + forceDisplay + "]");
        if (manager == null) manager = new RegistrationFormManager(SdkUnity.getGameActivity());
        // One instance is shared by all three callbacks, and data or the error is filled in only
        // inside onResult. The shown and closed messages therefore send this same object as it
        // stands at that moment.
        final UserIdentificationFeature.CompatibleRegistrationFormResult gopResult = new UserIdentificationFeature.CompatibleRegistrationFormResult();
        // Starts from the SDK default and replaces it only when locale splits on '_' into exactly
        // two parts. For example, "pt_BR" becomes Locale("pt", "BR"), while "pt", "zh_Hant_TW" or
        // an empty or null string keeps the default.
        Locale localeObj = LocaleUtils.INSTANCE.getLocale();
        if (!TextUtils.isEmpty(locale)) {
            String[] localeArr = locale.split("_");
            if (localeArr.length == 2) {
                localeObj = new Locale(localeArr[0], localeArr[1]);
            }
        }

        manager.openForm(region, localeObj, forceDisplay, new RegistrationFormCallback() {
            @Override
            public void onDialogShown() {
                SdkUnity.sendToGame(MsgType.OnRegistrationFormDialogShown, gopResult);
            }

            @Override
            public void onDialogClosed() {
                SdkUnity.sendToGame(MsgType.OnRegistrationFormDialogClosed, gopResult);
            }

            @Override
            public void onResult(Result<RegistrationFormResult> gopRegistrationFormResult) {
                if (gopRegistrationFormResult.isSuccess()) {
                    gopResult.data = new UserIdentificationFeature.CompatibleRegistrationFormInfo(gopRegistrationFormResult.unwrap());
                } else {
                    gopResult.setMSDKError(gopRegistrationFormResult.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnRegistrationFormResult, gopResult);
            }

        });
    }

    /**
     * Reports under OnGetUserVerificationInfo, a different MsgType from the one used by
     * UserIdentificationFeature.getUserVerificationInfo, although the payload type is the same.
     */
    public void getUserVerificationInfo(String region) {
        SdkUnity.log("getUserVerificationInfo() called with: region = [" + region + "]");
        if (manager == null) manager = new RegistrationFormManager(SdkUnity.getGameActivity());
        manager.getUserVerificationInfo(region, result -> {
            UserIdentificationFeature.GetUserVerificationResult verificationResult = new UserIdentificationFeature.GetUserVerificationResult();

            if (result.isSuccess()) {
                verificationResult.data = new UserIdentificationFeature.CompatibleUserVerificationInfo(result.unwrap());
            } else {
                verificationResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetUserVerificationInfo, verificationResult);
        });
    }

    /**
     * Does nothing before the manager exists.
     */
    public void closeForm() {
        if (manager != null) {
            manager.closeForm();
        }
    }

}
