/*
 * Bridges account-binding calls from the game to the shared AccountManager and reports each
 * outcome back through SdkUnity.sendToGame as a result object tagged with a MsgType. Every public
 * entry point is static and returns nothing: it starts an AccountManager request, and the callback
 * carries the answer. Successful tokens are copied field by field into OnGetBindingTokenResult,
 * and binding lists are converted into CompatibleBoundedAccount objects. Failures put the SDK
 * error on a BaseResult through setMSDKError. The AccountManager is the one LoginDelegate creates,
 * so binding and login work on the same instance.
 */
package com.ixtefen.gmsdkunity;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener;
import com.ixtefen.sdk.android.bind.model.AccountInfo;
import com.ixtefen.sdk.android.bind.model.BoundedAccount;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.MSDKError;

import java.util.ArrayList;
import java.util.List;

public class BindDelegate {
    /**
     * Plain public-field copy of a BoundedAccount, holding only the four values
     * convertBoundedAccountList reads from it.
     */
    public static class CompatibleBoundedAccount {
        public int platform;
        public long createTime;
        public String uid;
        public AccountInfo accountInfo;
    }

    public static class OnGetBindingTokenResult extends BaseResult {
        public int loginPlatform;
        public int primaryPlatform;
        public int originalPlatform;
        public String accessToken;
        public String openId;

        /**
         * Copies five token fields with no null check, so each caller invokes it only on the
         * branch where isSuccess() returned true.
         */
        public void initFromAuthToken(LoginToken authToken) {
            loginPlatform = authToken.getLoginPlatform();
            accessToken = authToken.getAccessToken();
            openId = authToken.getOpenId();
            originalPlatform = authToken.getOriginalPlatform();
            primaryPlatform = authToken.getPrimaryPlatform();
        }
    }

    public static class OnGetPlatformBindingInfoResult extends BaseResult {
        public List<CompatibleBoundedAccount> boundedAccounts;
        public List<Integer> availablePlatforms;
    }

    /**
     * Delegates to LoginDelegate, so both classes share its lazily created instance instead of
     * building their own.
     */
    private static AccountManager getAccountManager() {
        return LoginDelegate.getAccountManager();
    }

    /**
     * Sends OnGetGuestBindingTokenResult once per callback, carrying either the token fields or
     * the error. It calls the same getGuestBindingTokenV2 request as the method below, through an
     * anonymous class instead of a lambda.
     */
    public static void getGuestBindingToken(int originType) {
        getAccountManager().getGuestBindingTokenV2(originType, new Callback<LoginToken>() {
            @Override
            public void onResult(Result<LoginToken> result) {
                OnGetBindingTokenResult bindingTokenResult = new OnGetBindingTokenResult();
                if (result.isSuccess()) {
                    bindingTokenResult.initFromAuthToken(result.unwrap());
                } else {
                    bindingTokenResult.setMSDKError(result.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnGetGuestBindingTokenResult, bindingTokenResult);
            }
        });
    }

    /**
     * Same request and message type as getGuestBindingToken, so the game cannot tell from a reply
     * which of the two methods produced it.
     */
    public static void getGuestBindingTokenV2(int originType) {
        getAccountManager().getGuestBindingTokenV2(originType, result -> {
            OnGetBindingTokenResult bindingTokenResult = new OnGetBindingTokenResult();
            if (result.isSuccess()) {
                bindingTokenResult.initFromAuthToken(result.unwrap());
            } else {
                bindingTokenResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetGuestBindingTokenResult, bindingTokenResult);
        });
    }

    public static void onBindGuestSuccess() {
        // The intermediate statuses CREATED, OPENING and CLOSED are dropped, so the game gets one
        // OnBindGuestSuccess per other status. When error is null, the result keeps its default
        // fields.
        getAccountManager().onBindGuestSuccess((status, error) -> {
            if (status == LoginSessionStatus.CREATED
                || status == LoginSessionStatus.OPENING
                || status == LoginSessionStatus.CLOSED) {
                return;
            }
            BaseResult result = new BaseResult();
            if (error != null) {
                SdkUnity.logError("bind error:" + error.getMessage());
                result.setMSDKError(error);
            }
            SdkUnity.sendToGame(MsgType.OnBindGuestSuccess, result);
        });
    }

    /**
     * Only forwards to AccountManager; nothing is sent back to the game.
     */
    public static void onBindGuestFailure() {
        getAccountManager().onBindGuestFailure();
    }

    /**
     * Returns an empty list rather than null when inputList is null. Otherwise it gives one output
     * per input, in the same order; for example, two BoundedAccounts give a two-element list.
     */
    public static List<CompatibleBoundedAccount> convertBoundedAccountList(List<BoundedAccount> inputList) {
        List<CompatibleBoundedAccount> outputList = new ArrayList<>();
        if (inputList != null) {
            for (BoundedAccount i : inputList) {
                CompatibleBoundedAccount output = new CompatibleBoundedAccount();
                output.platform = i.getPlatformType();
                output.createTime = i.getCreateTime();
                output.uid = i.getUid();
                output.accountInfo = i.getAccountInfo();
                outputList.add(output);
            }
        }
        return outputList;
    }

    public static void getPlatformBindingInfo() {
        getAccountManager().getPlatformBindingInfo(new OnBindPlatformInfoListener() {
            @Override
            public void onSuccess(List<BoundedAccount> boundedAccounts, List<Integer> availablePlatforms) {
                OnGetPlatformBindingInfoResult result = new OnGetPlatformBindingInfoResult();
                result.boundedAccounts = convertBoundedAccountList(boundedAccounts);
                // availablePlatforms is passed through without conversion, so whatever the
                // listener supplies, including null, reaches the game.
                result.availablePlatforms = availablePlatforms;
                SdkUnity.sendToGame(MsgType.OnGetPlatformBindingInfoResult, result);
            }

            @Override
            public void onFailure(MSDKError error) {
                // Failure uses the same message type as success but a plain BaseResult, so
                // boundedAccounts and availablePlatforms are absent rather than empty.
                BaseResult result = new BaseResult();
                result.setMSDKError(error);
                SdkUnity.sendToGame(MsgType.OnGetPlatformBindingInfoResult, result);
            }
        });
    }

    /**
     * Follows the guest token flow but reports under OnGetPlatformBindingTokenResult.
     */
    public static void getPlatformBindingToken(int bindingPlatform) {
        getAccountManager().getPlatformBindingToken(
            bindingPlatform,
            authTokenResult -> {
                OnGetBindingTokenResult result = new OnGetBindingTokenResult();
                if (authTokenResult.isSuccess()) {
                    result.initFromAuthToken(authTokenResult.unwrap());
                } else {
                    result.setMSDKError(authTokenResult.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnGetPlatformBindingTokenResult, result);
            }
        );
    }

    /**
     * Only forwards to AccountManager; no message is sent to the game.
     */
    public static void onBindPlatformCompleted() {
        getAccountManager().onBindPlatformCompleted();
    }
}
