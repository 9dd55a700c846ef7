/*
 * Drives login, logout, session restore and guest-account actions for the game, turning each
 * AccountManager outcome into a result object sent through SdkUnity.sendToGame. It owns the
 * process-wide AccountManager, which is built on first use from the game activity and also used by
 * BindDelegate. Login requests pass this instance as the OnLoginListener, so their outcomes arrive
 * in onSessionStatusChanged rather than in a callback per call. JSON login parameters are decoded
 * into CompatibleLoginParams and handed by reflection to optional per-platform classes that build
 * the SDK's LoginParams. Token fields reach the game through LoginResult.setData, filled from
 * AccountManager.getLastLoginRecord().
 */
package com.ixtefen.gmsdkunity;

import android.text.TextUtils;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.model.GuestAccount;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.MSDKError;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;

public class LoginDelegate implements OnLoginListener {
    /**
     * Declared volatile so that a thread seeing a non-null reference in the unlocked check also
     * sees a fully constructed manager.
     */
    private static volatile AccountManager accountManager;

    private static Gson gson = new Gson();

    /**
     * Shape of the JSON login request. Gson fills fields by name and leaves absent ones at 0,
     * false or null.
     */
    public static class CompatibleLoginParams {
        public int platform;
        public List<Integer> androidFacebookPermissions;
        public List<Integer> androidVkPermissions;
        public boolean isOneClick;
        public String pageTitle;
        public boolean shouldShowConnect;
        public List<Integer> scopes;
    }

    public static class LoginResult extends BaseResult {
        public String accessToken;
        public String openId;
        public int originalPlatform;
        public int loginPlatform;
        public int primaryPlatform;
        public long expiryTimeInSeconds;

        /**
         * A null token leaves every field at its default value.
         */
        public void setData(LoginToken authToken) {
            if (authToken != null) {
                originalPlatform = authToken.getOriginalPlatform();
                openId = authToken.getOpenId();
                accessToken = authToken.getAccessToken();
                loginPlatform = authToken.getLoginPlatform();
                primaryPlatform = authToken.getPrimaryPlatform();
                expiryTimeInSeconds = authToken.getExpiryTimeInSeconds();
            }
        }
    }

    public static class GetAvailableLoginPlatformsResult extends BaseResult {
        public List<Integer> platforms;
    }

    /**
     * Double-checked locking. The unlocked check avoids synchronizing on every call, and the
     * locked re-check stops two threads that both saw null from each creating a manager.
     * SdkUnity.getGameActivity() must already return the activity by the first call.
     */
    public static AccountManager getAccountManager() {
        if (accountManager == null) {
            synchronized (AccountManager.class) {
                if (accountManager == null) {
                    accountManager = new AccountManager(SdkUnity.getGameActivity());
                }
            }
        }
        return accountManager;
    }

    /**
     * With no stored record, every field stays at its default; for example, loginPlatform is 0 and
     * accessToken is null, and Gson leaves null fields out of the JSON.
     */
    public String getLoginRecord() {
        LoginToken authToken = AccountManager.getLastLoginRecord();
        LoginResult loginResult = new LoginResult();
        if (authToken != null) {
            loginResult.setData(authToken);
        }
        String record = new Gson().toJson(loginResult);
        // the record holds the access token, so only the platform is logged
        SdkUnity.log("getLoginRecord: loginPlatform = " + loginResult.loginPlatform);
        return record;
    }

    /**
     * The outcome does not come back from this call; it arrives later in onSessionStatusChanged on
     * this listener.
     */
    public void login(int platform) {
        AccountManager manager = getAccountManager();
        manager.login(platform, this);
    }

    public void login(String loginParamsJson) {
        SdkUnity.log("login() called with: loginParamsJson = [" + loginParamsJson + "]");
        // parseLoginParams returns null when the JSON decodes to nothing, and that null is passed
        // on to manager.login as it is.
        LoginParams loginParams = parseLoginParams(loginParamsJson);
        AccountManager manager = getAccountManager();
        manager.login(loginParams, this);
    }

    // Platform-specific params are built by optional feature classes looked up by name
    public static LoginParams parseLoginParams(String loginParamsJson) {
        // Gson yields null for null or empty input, which is the only path that makes this method
        // return null.
        CompatibleLoginParams loginParamsCompat = gson.fromJson(loginParamsJson, CompatibleLoginParams.class);
        if (loginParamsCompat == null) {
            SdkUnity.logError("loginParams is null");
            return null;
        }

        String className = "";
        // Platforms without a case leave className empty and go straight to the plain LoginParams
        // fallback. For example, platform 3 maps to FacebookLogin, while platform 2 maps to no
        // class.
        switch (loginParamsCompat.platform) {
            case 1:
                className = "com.ixtefen.gmsdkunity.features.GarenaLogin";
                break;

            case 3:
                className = "com.ixtefen.gmsdkunity.features.FacebookLogin";
                break;

            case 5:
                className = "com.ixtefen.gmsdkunity.features.VKLogin";
                break;

            case 10:
                className = "com.ixtefen.gmsdkunity.features.AppleLogin";
                break;

            case 31:
                className = "com.ixtefen.gmsdkunity.features.TapTapLogin";
                break;

            case 13:
                className = "com.ixtefen.gmsdkunity.features.EmailLogin";
                break;

            case 21:
                className = "com.ixtefen.gmsdkunity.features.MobileNumberLogin";
                break;
        }

        LoginParams loginParams = null;
        if (TextUtils.isEmpty(className) == false) {
            try {
                // The feature class may not be packaged; in that case the ClassNotFoundException
                // is logged and the fallback below is used.
                Class<?> loginExtensionsClass = Class.forName(className);

                // invoke: LoginParams getLoginParams(CompatibleLoginParams loginParamsCompat)
                Method getLoginParams = loginExtensionsClass.getMethod("getLoginParams", CompatibleLoginParams.class);
                // invoke with a null receiver requires getLoginParams to be static. An instance
                // method, a missing method or an exception thrown inside it all land in the
                // generic catch.
                loginParams = (LoginParams) getLoginParams.invoke(null, loginParamsCompat);
            }
            catch (ClassNotFoundException e) {
                SdkUnity.logError("LoginDelegate.login(): Class.forName not found");
            }
            catch (Exception e) {
                SdkUnity.logError("LoginDelegate.login(): invoke getLoginParams error, " + loginParamsJson);
            }
        }

        // Covers every route that produced nothing: an unmapped platform, a missing class, failed
        // reflection, or a feature method that returned null. The fallback keeps only the platform
        // number and drops the permissions, scopes and other fields.
        if (loginParams == null) {
            loginParams = new LoginParams(loginParamsCompat.platform);
        }

        return loginParams;
    }

    public void logoutDirectly() {
        SdkUnity.log("logoutDirectly() called");
        AccountManager manager = getAccountManager();
        manager.logoutDirectly();
    }

    public void logout() {
        AccountManager manager = getAccountManager();
        // The callback's boolean becomes resultCode 0 for success and -2 otherwise; no error
        // details are attached.
        manager.logout(success -> {
            BaseResult logoutResult = new BaseResult();
            logoutResult.resultCode = success ? 0 : -2;
            SdkUnity.sendToGame(MsgType.OnLogout, logoutResult);
        });
    }

    public void restoreLogin() {
        SdkUnity.log("restoreLogin() called in thread : " + Thread.currentThread().getName());
        AccountManager manager = getAccountManager();
        // On success the result carries only a string message, so the token fields are read
        // separately from the last login record. If that record is missing, the message is
        // replaced, but resultCode is not changed here.
        manager.restoreLogin(result -> {
            LoginResult loginResult = new LoginResult();
            if (result.isSuccess()) {
                String message = result.unwrap();
                loginResult.message = message;
                LoginToken authToken = AccountManager.getLastLoginRecord();
                if (authToken != null) {
                    loginResult.setData(authToken);
                } else {
                    loginResult.message = "restoreLogin success but get login record failed";
                }
            } else {
                loginResult.setMSDKError(result.getErrorInfo());
            }

            SdkUnity.sendToGame(MsgType.OnRestoreLogin, loginResult);
        });
    }

    @Override
    public void onSessionStatusChanged(LoginSessionStatus loginSessionStatus, MSDKError error) {
        SdkUnity.log("Session status: " + loginSessionStatus);
        // Skipping CREATED, OPENING and CLOSED means the game gets one OnLogin for each remaining
        // status.
        if (loginSessionStatus == LoginSessionStatus.CREATED
            || loginSessionStatus == LoginSessionStatus.OPENING
            || loginSessionStatus == LoginSessionStatus.CLOSED) {
            return;
        }

        LoginResult result = new LoginResult();

        // An error takes precedence over the login state. With no error but isLoggedIn() false,
        // the status is still reported, with resultCode -2.
        if (error != null) {
            SdkUnity.logError("login error:" + error.getMessage());
            result.setMSDKError(error);
        } else if (AccountManager.isLoggedIn()) {
            SdkUnity.log("Login Success. Game can send the token to game server");
            // Token fields come from the stored record, not from the status change itself.
            LoginToken authToken = AccountManager.getLastLoginRecord();
            if (authToken != null) {
                result.setData(authToken);
            } else {
                result.message = "login success but get login record failed";
            }
        } else {
            result.resultCode = -2;
            result.message = "LoginSessionStatus is " + loginSessionStatus + ", but AccountManager.isLoggedIn()= false ";
        }

        SdkUnity.sendToGame(MsgType.OnLogin, result);
    }

    public void deleteGuest() {
        getAccountManager().deleteGuest();
    }

    public boolean hasGuestAccount() {
        // Builds a new AccountManager from the game activity instead of going through
        // getAccountManager, so this check does not create the shared instance.
        return new AccountManager(SdkUnity.getGameActivity()).hasGuestAccount();
    }

    public String getGuestUID() {
        AccountManager manager = getAccountManager();
        return manager.getGuestUID();
    }

    public String getGuestPassword() {
        AccountManager manager = getAccountManager();
        return manager.getGuestPassword();
    }

    public static class OnFindBackGuestResult extends BaseResult {
        public String uid;
        public String password;
    }

    public void findBackGuest() {
        AccountManager manager = getAccountManager();
        // resultCode is set to 0 explicitly on success; a null account leaves uid and password
        // null.
        manager.findBackGuest(result -> {
            OnFindBackGuestResult findBackResult = new OnFindBackGuestResult();
            if (result.isSuccess()) {
                findBackResult.resultCode = 0;
                GuestAccount account = result.unwrap();
                if (account != null) {
                    findBackResult.uid = account.getUid();
                    findBackResult.password = account.getPassword();
                }
            } else {
                findBackResult.setMSDKError(result.getErrorInfo());
            }

            SdkUnity.sendToGame(MsgType.OnFindBackGuestResult, findBackResult);
        });
    }

    public void getAvailableLoginPlatforms() {
        // On success the platform list is forwarded as returned; on failure, platforms stays null.
        getAccountManager().getAvailableLoginPlatforms(result -> {
            GetAvailableLoginPlatformsResult getAvailableLoginPlatformsResult = new GetAvailableLoginPlatformsResult();
            if (result.isSuccess()) {
                getAvailableLoginPlatformsResult.platforms = result.unwrap();
            } else {
                getAvailableLoginPlatformsResult.setMSDKError(result.getErrorInfo());
            }

            SdkUnity.sendToGame(MsgType.OnGetAvailableLoginPlatforms, getAvailableLoginPlatformsResult);
        });
    }
}
