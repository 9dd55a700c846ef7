package com.ixtefen.gmsdkunity.features;

import android.text.TextUtils;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.user.account.security.AccountSecurityVerifierManager;
import com.ixtefen.sdk.android.user.account.security.model.Credential;
import com.ixtefen.sdk.android.user.account.security.model.OTPRecipient;
import com.ixtefen.sdk.android.user.account.security.model.SecurityVerifierBindInfo;
import com.ixtefen.sdk.android.user.account.security.model.SwapTokenInfo;

import java.util.Locale;

/**
 * Account security verifier methods
 */
public class SecurityVerifierFeature {

    /**
     * Result type of GetSecurityVerifierBindInfo.
     */
    public static class GetBindInfoResult extends BaseResult {
        /**
         * Left null whenever the request failed, so the game must check resultCode before reading
         * it.
         */
        public CompatibleBindInfoItem bindInfoItem;
    }

    /**
     * Represents the detailed bind info data item.
     */
    public static class CompatibleBindInfoItem {
        /**
         * Bound mobile
         */
        public String mobile;
        /**
         * Bound email.
         */
        public String email;
        /**
         * Mobile requested to be bound
         */
        public String mobileToBe;
        /**
         * Email requested to be bound
         */
        public String emailToBe;
        /**
         * Remaining cool down time.
         */
        public int requestExecCountdown;
        /**
         * True if the account is in a cool down period.
         */
        public boolean isInCoolDown;

        /**
         * Copies the SDK bind info into plain public fields the game side can read.
         */
        public CompatibleBindInfoItem(SecurityVerifierBindInfo bindInfo) {
            this.mobile = bindInfo.getMobile();
            this.email = bindInfo.getEmail();
            this.mobileToBe = bindInfo.getMobileToBe();
            this.emailToBe = bindInfo.getEmailToBe();
            // Cast to int for the game-side field. A value outside the int range would not survive
            // the cast.
            requestExecCountdown = (int) bindInfo.getRemainingCoolDownTime();
            isInCoolDown = bindInfo.isInCoolDown();
        }
    }

    /**
     * Represents the otp recipient type.
     */
    public enum OTPRecipientType {
        /**
         * Declaration order is the contract with the game: the int type 0, 1, 2 is mapped by
         * ordinal. Reordering or inserting constants changes which recipient kind every caller
         * gets.
         */
        Email,
        Mobile,
        Whatsapp
    }

    private static OTPRecipient getOtpRecipient(int typeIndex, String phoneOrEmail) {
        // Precondition: typeIndex is 0 to 2. Any other value throws ArrayIndexOutOfBoundsException
        // before any SDK call, so the game gets no result message.
        OTPRecipientType type = OTPRecipientType.values()[typeIndex];
        OTPRecipient recipient = null;
        // The switch covers every constant, so a valid index always yields a non-null recipient.
        switch (type) {
            case Email:
                recipient = OTPRecipient.email(phoneOrEmail);
                break;
            case Mobile:
                recipient = OTPRecipient.mobile(phoneOrEmail);
                break;
            case Whatsapp:
                recipient = OTPRecipient.whatsapp(phoneOrEmail);
                break;
        }
        return recipient;
    }

    /**
     * Fetch bind information of current user.
     */
    public static void getSecurityVerifierBindInfo() {
        AccountSecurityVerifierManager.getBindInfo(SdkUnity.getGameActivity(),
                getBindInfoResponse -> {
                    // Every SecurityVerifier callback follows the same pattern. On success the
                    // unwrapped value goes into the result. On failure the error is logged and
                    // copied in. Exactly one message is then sent with the method's own MsgType.
                    GetBindInfoResult result = new GetBindInfoResult();
                    if (getBindInfoResponse.isSuccess()) {
                        SecurityVerifierBindInfo resultSuccessData = getBindInfoResponse.unwrap();
                        result.bindInfoItem = new CompatibleBindInfoItem(resultSuccessData);
                    } else {
                        MSDKError errorInfo = getBindInfoResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        result.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.GetBindInfoResult, result);
                });
    }

    /**
     * Request an OTP to bind a new e_mail/mobile/whatsApp number.
     *
     * @param emailOrMobileType Available value are <p>0: enum OTPRecipient.Email</p><p>1: enum OTPRecipient.Mobile</p><p>2: enum OTPRecipient.Whatsapp</p>
     * @param phoneOrEmail      email or mobile
     * @param countryCode       implies which country calling code is the phone number for.
     * @param locale            language of the OTP, e.g: en_US
     */
    public static void getSecurityVerifierBindAccountOtp(int emailOrMobileType, String phoneOrEmail, String countryCode, String locale) {
        // The recipient is built before locale validation, so a bad type index throws even when
        // the locale is also invalid.
        OTPRecipient otpRecipient = getOtpRecipient(emailOrMobileType, phoneOrEmail);
        BaseResult authResult = new BaseResult();
        // A null or empty locale is rejected locally with resultCode -2 on BindSendOtpResult, and
        // the SDK is never called.
        if (TextUtils.isEmpty(locale)) {
            authResult.resultCode = -2;
            authResult.message = "locale parameter can't be empty";
            SdkUnity.sendToGame(MsgType.BindSendOtpResult, authResult);
            return;
        }
        // For example, "en_US" splits into ["en", "US"] and becomes Locale("en", "US"). In
        // "en_US_x" the extra part is ignored. "en" or "en-US" gives one part and is rejected.
        String[] localeArr = locale.split("_");
        if (localeArr.length < 2) {
            authResult.resultCode = -2;
            authResult.message = "locale format is incorrect.";
            SdkUnity.sendToGame(MsgType.BindSendOtpResult, authResult);
            return;
        }
        Locale otpLocale = new Locale(localeArr[0], localeArr[1]);
        // countryCode is passed to the SDK unchecked.
        AccountSecurityVerifierManager.getBindAccountOTP(SdkUnity.getGameActivity(), countryCode, otpLocale, otpRecipient, getBindAccountOTPResponse -> {
            if (getBindAccountOTPResponse.isSuccess()) {
                String resultSuccessData = getBindAccountOTPResponse.unwrap();
                // authResult was created outside the callback, so the same object carries both the
                // early-error path and the SDK reply.
                authResult.message = resultSuccessData;
            } else {
                MSDKError errorInfo = getBindAccountOTPResponse.getErrorInfo();
                SdkUnity.logError(errorInfo);
                authResult.setMSDKError(errorInfo);
            }
            SdkUnity.sendToGame(MsgType.BindSendOtpResult, authResult);
        });
    }

    /**
     * Verify otp to complete e_mail/mobile/whatsApp number bind or unbind.
     *
     * @param emailOrMobileType Available value are <p>0: enum OTPRecipient.Email</p><p>1: enum OTPRecipient.Mobile</p><p>2: enum OTPRecipient.Whatsapp</p>
     * @param phoneOrEmail      email or mobile
     * @param otp               the OTP sent to the recipient
     */
    public static void verifySecurityVerifierBindAccountOtp(int emailOrMobileType, String phoneOrEmail, String otp) {
        OTPRecipient otpRecipient = getOtpRecipient(emailOrMobileType, phoneOrEmail);
        // The OTP string is passed as given. Only the recipient type index is validated, through
        // getOtpRecipient.
        AccountSecurityVerifierManager.verifyBindAccountOTP(SdkUnity.getGameActivity(), otp, otpRecipient,
                verifyBindAccountOTPResponse -> {
                    BaseResult authResult = new BaseResult();
                    if (verifyBindAccountOTPResponse.isSuccess()) {
                        String resultSuccessData = verifyBindAccountOTPResponse.unwrap();
                        authResult.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = verifyBindAccountOTPResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        authResult.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.VerifyBindOtpResult, authResult);
                });
    }

    /**
     * Create request to bind a new e_mail/mobile/whatsApp number.
     *
     * @param emailOrMobileType Available value are <p>0: enum OTPRecipient.Email</p><p>1: enum OTPRecipient.Mobile</p><p>2: enum OTPRecipient.Whatsapp</p>
     * @param targetEmailOrMobile email or mobile
     * @param password the password to confirm operation
     */
    public static void createSecurityVerifierBindRequest(int emailOrMobileType, String targetEmailOrMobile, String password) {
        OTPRecipient otpRecipient = getOtpRecipient(emailOrMobileType, targetEmailOrMobile);
        AccountSecurityVerifierManager.createBindRequest(SdkUnity.getGameActivity(), otpRecipient, password,
                createBindRequestResponse -> {
                    BaseResult authResult = new BaseResult();
                    if (createBindRequestResponse.isSuccess()) {
                        String resultSuccessData = createBindRequestResponse.unwrap();
                        authResult.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = createBindRequestResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        authResult.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.CreateBindRequestResult, authResult);
                });
    }

    /**
     * Create request to unbind e_mail/mobile/whatsApp
     */
    public static void createSecurityVerifierUnbindRequest() {
        AccountSecurityVerifierManager.createUnbindRequest(SdkUnity.getGameActivity(),
                createUnbindRequestResponse -> {
                    BaseResult authResult = new BaseResult();
                    if (createUnbindRequestResponse.isSuccess()) {
                        String resultSuccessData = createUnbindRequestResponse.unwrap();
                        authResult.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = createUnbindRequestResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        authResult.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.CreateUnbindRequestResult, authResult);
                });
    }

    /**
     * Cancel a binding or unbinding request that has been created.
     */
    public static void cancelSecurityVerifierRequest() {
        AccountSecurityVerifierManager.cancelRequest(SdkUnity.getGameActivity(),
                cancelRequestResponse -> {
                    BaseResult authResult = new BaseResult();
                    if (cancelRequestResponse.isSuccess()) {
                        String resultSuccessData = cancelRequestResponse.unwrap();
                        authResult.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = cancelRequestResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        authResult.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.CancelBindRequestResult, authResult);
                });
    }

    /**
     * Verify identity by OTP.
     *
     * @param emailOrMobileType Available value are <p>0: enum OTPRecipient.Email</p><p>1: enum OTPRecipient.Mobile</p><p>2: enum OTPRecipient.Whatsapp</p>
     * @param emailOrMobile     email or mobile
     * @param otp               the OTP sent to the recipient
     */
    public static void verifySecurityVerifierIdentityByOTP(int emailOrMobileType, String emailOrMobile, String otp) {
        OTPRecipient otpRecipient = getOtpRecipient(emailOrMobileType, emailOrMobile);
        // The OTP is wrapped as a Credential.OTP before it is handed to the SDK.
        AccountSecurityVerifierManager.verifyIdentityByOTP(SdkUnity.getGameActivity(), Credential.OTP.otp(otp), otpRecipient,
                verifyIdentityByOTPResponse -> {
                    BaseResult authResult = new BaseResult();
                    if (verifyIdentityByOTPResponse.isSuccess()) {
                        String resultSuccessData = verifyIdentityByOTPResponse.unwrap();
                        authResult.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = verifyIdentityByOTPResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        authResult.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.BindVerifyIdentifyResult, authResult);
                });
    }

    /**
     * Verify identity by secondary password.
     *
     * @param secondaryPassword A secondary password to match with the server record.
     */
    public static void verifySecurityVerifierIdentityByPassword(String secondaryPassword) {
        // Sends the secondary password as a Credential and reports the result as
        // BindVerifyIdentifyWithSecondaryPasswordResult.
        AccountSecurityVerifierManager.verifyIdentityByPassword(SdkUnity.getGameActivity(), Credential.OTP.password(secondaryPassword),
                verifyIdentityByPasswordResponse -> {
                    BaseResult authResult = new BaseResult();
                    if (verifyIdentityByPasswordResponse.isSuccess()) {
                        String resultSuccessData = verifyIdentityByPasswordResponse.unwrap();
                        authResult.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = verifyIdentityByPasswordResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        authResult.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.BindVerifyIdentifyWithSecondaryPasswordResult, authResult);
                });
    }

    /**
     * Create request to rebind a new e_mail/mobile/whatsApp number.
     *
     * @param emailOrMobileType Available value are <p>0: enum OTPRecipient.Email</p><p>1: enum OTPRecipient.Mobile</p><p>2: enum OTPRecipient.Whatsapp</p>
     * @param targetEmailOrMobile email or mobile, need to be same as type above.
     */
    public static void createSecurityVerifierRebindRequest(int emailOrMobileType, String targetEmailOrMobile) {
        OTPRecipient otpRecipient = getOtpRecipient(emailOrMobileType, targetEmailOrMobile);
        AccountSecurityVerifierManager.createRebindRequest(SdkUnity.getGameActivity(),
                otpRecipient,
                createRebindRequestResponse -> {
                    BaseResult authResult = new BaseResult();
                    if (createRebindRequestResponse.isSuccess()) {
                        String resultSuccessData = createRebindRequestResponse.unwrap();
                        authResult.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = createRebindRequestResponse.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        authResult.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.CreateRebindRequestResult, authResult);
                });
    }

    /**
     * Obtain OTP to confirm account swap operation.
     * @param originEmailOrMobileType email or mobile, available value are <p>0: enum OTPRecipient.Email</p><p>1: enum OTPRecipient.Mobile</p><p>2: enum OTPRecipient.Whatsapp</p>
     * @param originEmailOrMobile the email or mobile that is associated to the old account.
     * @param countryCode The country mobile calling code.
     * @param locale      implies which language is the OTPContent show in, e.g: en_US, fr_FR
     */
    public static void getSecurityVerifierSwapAccountOTP(int originEmailOrMobileType, String originEmailOrMobile, String countryCode, String locale) {
        // Same ordering and locale rules as getSecurityVerifierBindAccountOtp, but every message
        // goes out as SwapSendOtpResult.
        OTPRecipient otpRecipient = getOtpRecipient(originEmailOrMobileType, originEmailOrMobile);
        BaseResult result = new BaseResult();
        if (TextUtils.isEmpty(locale)) {
            result.resultCode = -2;
            result.message = "locale parameter can't be empty";
            SdkUnity.sendToGame(MsgType.SwapSendOtpResult, result);
            return;
        }
        String[] localeArr = locale.split("_");
        if (localeArr.length < 2) {
            result.resultCode = -2;
            result.message = "locale format is incorrect.";
            SdkUnity.sendToGame(MsgType.SwapSendOtpResult, result);
            return;
        }

        // For example, "fr_FR" becomes Locale("fr", "FR"), which sets the OTP content language.
        Locale otpLocale = new Locale(localeArr[0], localeArr[1]);
        AccountSecurityVerifierManager.getSwapAccountOTP(SdkUnity.getGameActivity(),
                countryCode,
                otpLocale,
                otpRecipient,
                response -> {
                    if (response.isSuccess()) {
                        String resultSuccessData = response.unwrap();
                        result.message = resultSuccessData;
                    } else {
                        MSDKError errorInfo = response.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        result.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.SwapSendOtpResult, result);
                });
    }

    /**
     * Exchange a valid OTP with swapToken.
     * @param originOrMobileType email or mobile, available value are <p>0: enum OTPRecipient.Email</p><p>1: enum OTPRecipient.Mobile</p><p>2: enum OTPRecipient.Whatsapp</p>
     * @param originOrMobile the email or mobile that is associated to the old account.
     * @param otp the OTP sent to the recipient
     */
    public static void verifySecurityVerifierSwapOTP(int originOrMobileType, String originOrMobile, String otp) {
        // On success the game receives the SDK SwapTokenInfo object in data, not a string in
        // message.
        OTPRecipient otpRecipient = getOtpRecipient(originOrMobileType, originOrMobile);
        AccountSecurityVerifierManager.verifySwapOTP(SdkUnity.getGameActivity(),
                otp,
                otpRecipient,
                response -> {
                    SwapTokenInfoResult result = new SwapTokenInfoResult();
                    if (response.isSuccess()) {
                        SwapTokenInfo resultSuccessData = response.unwrap();
                        result.data = resultSuccessData;
                    } else {
                        MSDKError errorInfo = response.getErrorInfo();
                        SdkUnity.logError(errorInfo);
                        result.setMSDKError(errorInfo);
                    }
                    SdkUnity.sendToGame(MsgType.SwapVerifyOtpResult, result);
                });
    }

    /**
     * data is null whenever the swap OTP verification failed.
     */
    public static class SwapTokenInfoResult extends BaseResult {
        public SwapTokenInfo data;
    }
    /**
     * Finish account swap operation and report the resulting login to the game.
     */
    public static void onSwapComplete() {
        AccountSecurityVerifierManager.onSwapComplete(SdkUnity.getGameActivity(),
                (loginSessionStatus, e) -> {
                    // CREATED, OPENING and CLOSED statuses send nothing. Any other status sends
                    // exactly one OnSwapComplete per callback.
                    if (loginSessionStatus != LoginSessionStatus.CREATED
                            && loginSessionStatus != LoginSessionStatus.OPENING
                            && loginSessionStatus != LoginSessionStatus.CLOSED) {
                        LoginDelegate.LoginResult result = new LoginDelegate.LoginResult();
                        // A non-null error takes priority over the login state check.
                        if (e != null) {
                            SdkUnity.logError("Swap error:" + e.getMessage());
                            result.setMSDKError(e);
                        } else {
                            // A finished status alone is not trusted; the account must also report
                            // logged in.
                            if (AccountManager.isLoggedIn()) {
                                SdkUnity.log("Swap Success");
                                LoginToken record = AccountManager.getLastLoginRecord();
                                // When there is no last login record, a success result is still
                                // sent, with all login fields left unset.
                                if (record != null) {
                                    result.originalPlatform = record.getOriginalPlatform();
                                    result.openId = record.getOpenId();
                                    result.accessToken = record.getAccessToken();
                                    result.loginPlatform = record.getLoginPlatform();
                                    result.primaryPlatform = record.getPrimaryPlatform();
                                }
                            } else {
                                // Reports resultCode -2 with the status value in the message, so
                                // the mismatch shows up on the game side.
                                result.resultCode = -2;
                                result.message = "LoginSessionStatus is "
                                        + loginSessionStatus + ", but AccountManager.isLoggedIn()= false ";
                            }
                        }
                        SdkUnity.sendToGame(MsgType.OnSwapComplete, result);
                    }
                });
    }
}
