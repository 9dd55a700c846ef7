/*
 * Static bridge between a Unity game and the MSDK native library: Unity calls these methods to
 * read and change MSDK settings, log, show toasts and start asynchronous requests, and answers
 * come back through sendToGame as a named MsgType plus a result object. init must run first,
 * because it captures the activity that the toast, package-name, debug-assistant and
 * server-recommendation calls use. Most setters do a read-modify-write of the global configs: take
 * a builder from MSDK.getConfigs(), change one field and install the rebuilt configs with
 * MSDK.setConfigs. The two log flags are shared by every method that logs.
 */
package com.ixtefen.gmsdkunity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.gmsdkunity.utils.UnityMessage;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.MSDKConfigs;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.exts.ContextExtsKt;
import com.ixtefen.sdk.android.login.LoginLocationManager;
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo;
import com.ixtefen.sdk.android.model.MSDKError;
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager;
import com.ixtefen.sdk.android.utils.LocaleUtils;
import com.ixtefen.sdk.android.utils.MetaDataProvider;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SdkUnity {

    private static final String TAG = "[GMSdkUnity]";

    /**
     * Gates the info-level log calls; init sets it and setLog can change it later.
     */
    private static boolean shouldWriteLog;
    /**
     * Gates error-level logging on its own, so errors can still be written while info logs are off
     * (see setLog).
     */
    private static boolean shouldWriteLogError;

    /**
     * Captured once in init and read by every activity-dependent call; it stays null until init
     * runs.
     */
    private static Activity gameActivity;

    /**
     * Turns on both log flags together, then stores Unity's current activity;
     * UnityPlayer.currentActivity must be non-null here because its class name is logged right
     * away.
     */
    public static void init(boolean shouldWriteLog) {
        SdkUnity.shouldWriteLog = shouldWriteLog;
        shouldWriteLogError = shouldWriteLog;

        gameActivity = UnityPlayer.currentActivity;
        log("init used activity: " + gameActivity.getClass().getSimpleName());
    }

    public static void sendToGame(MsgType msgType, Object data) {
        // The enum constant's name, for example "OnShareCallback", is the message name the game
        // receives with the data.
        UnityMessage.getInstance().sendToUnity(msgType.name(), data);
    }

    public static void showToast(String msg) {
        // Before init the activity is null and the toast is skipped.
        if (getGameActivity() == null) {
            return;
        }

        Toast.makeText(getGameActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    public static String getPackageName() {
        // Returns an empty string, not null, when init has not run yet.
        String packageName = "";
        Activity activity = getGameActivity();
        if (activity != null) {
            packageName = activity.getPackageName();
        }
        return packageName;
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static void enableNativeDebugLog() {
        log("enableNativeDebugLog() called");

        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.setDebugEnable(true);

        MSDK.setConfigs(builder.build());
    }

    public static boolean isDebugEnabled() {
        // Reports false when MSDK has no configs yet, so callers never have to handle a missing
        // value.
        if (MSDK.getConfigs() == null) {
            return false;
        }
        return MSDK.getConfigs().getEnableDebug();
    }

    /**
     * Maps the game's index to an environment: 1 gives TEST, 2 gives DEV, and 0 or any other value
     * gives PRODUCTION, so 7 ends up as PRODUCTION.
     */
    public static void setEnvironment(int index) {
        MSDK.Environment environment = MSDK.Environment.PRODUCTION;
        switch (index) {
            case 0:
            default:
                environment = MSDK.Environment.PRODUCTION;
                break;
            case 1:
                environment = MSDK.Environment.TEST;
                break;
            case 2:
                environment = MSDK.Environment.DEV;
                break;
        }

        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.setEnvironment(environment);

        MSDK.setConfigs(builder.build());
    }

    public static void setApplicationKey(String appKey) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.setAppKey(appKey);

        MSDK.setConfigs(builder.build());
    }

    public static String getApplicationId() {
        return MetaDataProvider.INSTANCE.getAppId();
    }

    public static int getEnvironment() {
        // Returns the enum's ordinal in MSDK.Environment, not the index that was passed to
        // setEnvironment.
        return MSDK.getConfigs().getEnvironment().ordinal();
    }

    public static void overrideHost(String host) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.overrideHost(host);

        MSDK.setConfigs(builder.build());
    }

    public static void overrideOAuthHost(String host) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.overrideOAuthHost(host);

        MSDK.setConfigs(builder.build());
    }

    public static void setStorageNamePrefix(String storageNamePrefix) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        // A null or empty prefix leaves the builder's prefix unchanged, but the configs are still
        // rebuilt and installed.
        if (!TextUtils.isEmpty(storageNamePrefix)) {
            builder.setStorageNamePrefix(storageNamePrefix);
        }
        MSDK.setConfigs(builder.build());
    }

    public static void setCloudBackupEnable(boolean cloudBackupEnable) {
        // The three guest-login setters change the object returned by getGuestLoginConfigs and
        // then pass it back through a new builder, so it only takes effect once setConfigs runs.
        MSDKConfigs.GuestLoginConfigs guestLoginConfigs = MSDK.getConfigs().getGuestLoginConfigs();
        guestLoginConfigs.setCloudBackupEnable(cloudBackupEnable);

        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setGuestLoginConfigs(guestLoginConfigs).build());
    }

    public static void setLocalBackupEnable(boolean localBackupEnable) {
        MSDKConfigs.GuestLoginConfigs guestLoginConfigs = MSDK.getConfigs().getGuestLoginConfigs();
        guestLoginConfigs.setLocalBackupEnable(localBackupEnable);

        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setGuestLoginConfigs(guestLoginConfigs).build());
    }

    public static void setCustomExternalFileName(String customName) {
        MSDKConfigs.GuestLoginConfigs guestLoginConfigs = MSDK.getConfigs().getGuestLoginConfigs();
        guestLoginConfigs.setCustomExternalFileName(customName);

        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setGuestLoginConfigs(guestLoginConfigs).build());
    }

    public static void setFacebookGraphApiVersion(String version) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setFacebookGraphApiVersion(version).build());
    }

    public static void setPermissionRationaleDialogEnable(boolean enable) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setPermissionRationaleDialogEnable(enable).build());
    }

    public static void setHideSensitiveLog(boolean hideSensitiveLog) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().setHideSensitiveLog(hideSensitiveLog).build());
    }

    public static void setInspectTokenInterval(long interval) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideInspectTokenInterval(interval).build());
    }

    public static void setRefreshTokenInterval(long interval) {
        MSDK.setConfigs(MSDK.getConfigs().newBuilder().overrideRefreshTokenInterval(interval).build());
    }

    public static String getNativeSDKVersion() {
        return MSDK.getVersionName();
    }

    public static String getDeviceID() {
        return String.valueOf(MSDK.getDeviceID());
    }

    /**
     * Unlike init, this can set the info and error logging flags to different values.
     */
    public static void setLog(boolean shouldWriteLog, boolean shouldWriteLogError) {
        SdkUnity.shouldWriteLog = shouldWriteLog;
        SdkUnity.shouldWriteLogError = shouldWriteLogError;
    }

    public static boolean shouldLog() {
        return shouldWriteLog;
    }

    public static void log(String msg) {
        if (shouldWriteLog) {
            Log.i(TAG, msg);
        }
    }

    public static void logError(String msg) {
        if (shouldWriteLogError) {
            Log.e(TAG, msg);
        }
    }

    public static void logError(MSDKError error) {
        // Writes the error's localized message under the same error-log flag.
        logError(error.getLocalizedMessage());
    }

    public static int getChannelSource() {
        return MSDK.getChannelSource();
    }

    public static boolean isPlatformAppInstalled(int garenaChannelId) {
        return MSDK.isPlatformAppInstalled(garenaChannelId);
    }

    public static void openDebugAssistant() {
        Intent intent = new Intent("com.ixtefen.sdk.android.assistant.ui.AssistantActivity");
        // Starts the assistant through an action intent built from the activity class name, using
        // the stored activity; that activity is null before init.
        ContextExtsKt.startActivitySafely(gameActivity, intent);
    }

    public static void exitApp() {
        MSDK.INSTANCE.exitApp(new MSDK.OnExitAppCallback() {
            @Override
            public void showExitDialog() {
                SdkUnity.sendToGame(MsgType.OnShowExitDialog, new BaseResult());
            }
        });
    }

    public static String getDefaultLocale() {
        Locale locale = LocaleUtils.INSTANCE.getLocale();
        // Joins language and country with an underscore, for example "en" and "US" become "en_US";
        // an empty country gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static void setLoadingIndicatorEnabled(boolean enabled) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        builder.setLoadingIndicatorEnable(enabled);

        MSDK.setConfigs(builder.build());
    }

    public static boolean getLoadingIndicatorEnabled() {
        return MSDK.getConfigs().getLoadingIndicatorEnable();
    }

    public static String getApplicationKey() {
        return MSDK.getConfigs().getAppKey();
    }

    public static int getPrivacyPolicyStatus() {
        return PrivacyPolicyManager.getStatus();
    }

    public static boolean isPrivacyPolicyAgreed() {
        return PrivacyPolicyManager.isAgreed();
    }

    public static void setPrivacyPolicyStatus(int status) {
        PrivacyPolicyManager.setStatus(status);
    }

    public static void setExtraUserAgent(String[] agents) {
        MSDKConfigs.Builder builder = MSDK.getConfigs().newBuilder();
        // A null array is treated as empty, so the extra user agents are then set to an empty
        // array.
        if (agents == null) {
            agents = new String[0];
        }
        // Keep only non-empty trimmed agents without control characters
        List<String> list = new ArrayList<>(agents.length);
        // Example: {" a ", null, "  ", "x\ty"} leaves only "a": null and blank entries are
        // skipped, and "x\ty" is dropped because the tab inside it is a control character that
        // trim does not remove.
        for (String agent : agents) {
            if (agent == null) continue;
            String trimmedAgent = agent.trim();
            if (trimmedAgent.isEmpty()) continue;
            boolean isValid = true;
            for (int i = 0; i < trimmedAgent.length(); i++) {
                if (Character.isISOControl(trimmedAgent.charAt(i))) {
                    isValid = false;
                    break;
                }
            }
            if (isValid) {
                list.add(trimmedAgent);
            }
        }
        builder.setExtraUserAgent(list.toArray(new String[0]));
        MSDK.setConfigs(builder.build());
    }

    /**
     * Asynchronous: the result reaches the game later as GetServerRecommendationResult, built from
     * the given language and country codes.
     */
    public static void getServerRecommendation(String language, String country) {
        LoginLocationManager.getRecommendedServer(SdkUnity.getGameActivity(), new Locale(language, country), new Callback<RecommendedServerInfo>() {
            @Override
            public void onResult(Result<RecommendedServerInfo> result) {
                OnGetServerRecommendationResult resultData = new OnGetServerRecommendationResult();
                // On success only data is filled; on failure data stays null and the MSDK error is
                // both logged and copied into the result.
                if (result.isSuccess()) {
                    RecommendedServerInfo recommendedServerInfo = result.unwrap();
                    resultData.data = new CompatibleRecommendedServerInfo(recommendedServerInfo);
                } else {
                    MSDKError error = result.getErrorInfo();
                    logError(error);
                    resultData.setMSDKError(error);
                }

                SdkUnity.sendToGame(MsgType.GetServerRecommendationResult, resultData);
            }
        });
    }

    /**
     * Copies the three recommended-server getters into public fields, so the result object sent to
     * the game carries plain strings.
     */
    public static class CompatibleRecommendedServerInfo {
        public String country;
        public String countryCode;
        public String recommendedServer;

        public CompatibleRecommendedServerInfo(RecommendedServerInfo info) {
            this.country = info.getCountry();
            this.countryCode = info.getCountryCode();
            this.recommendedServer = info.getRecommendedServer();
        }
    }

    /**
     * BaseResult fields carry any error, and data carries the server info on success.
     */
    public static class OnGetServerRecommendationResult extends BaseResult {
        public CompatibleRecommendedServerInfo data;
    }
}
