/*
 * Names the kinds of messages passed to SdkUnity.sendToGame; each is paired with a result object
 * so the game side can tell callbacks apart. The login and bind delegates use only constants from
 * the first group. One constant may serve several requests, as OnGetGuestBindingTokenResult does
 * for both guest binding token calls. The constants after that first group are not sent by either
 * delegate.
 */
package com.ixtefen.gmsdkunity;

public enum MsgType {
    /**
     * Nine of this group's eleven constants are sent by LoginDelegate or BindDelegate;
     * OnShareCallback and OnSaveGuestResult are not sent by either.
     */
    OnLogin,
    OnLogout,
    OnRestoreLogin,
    OnShareCallback,
    /**
     * Shared by BindDelegate.getGuestBindingToken and getGuestBindingTokenV2, so replies from the
     * two are indistinguishable.
     */
    OnGetGuestBindingTokenResult,
    OnFindBackGuestResult,
    OnSaveGuestResult,
    /**
     * Sent for both success and failure of getPlatformBindingInfo; a failure carries only the
     * BaseResult error fields.
     */
    OnGetPlatformBindingInfoResult,
    OnGetPlatformBindingTokenResult,
    /**
     * Sent by the onBindGuestSuccess callback once for each status other than CREATED, OPENING or
     * CLOSED.
     */
    OnBindGuestSuccess,
    OnGetAvailableLoginPlatforms,

    GetUserInfoResult,
    GetPointBalanceResult,
    GetServerRecommendationResult,
    RetrieveMobileNumInfoResult,
    GetOtpResult,
    VerifyOtpResult,
    BindOrUpdateMobileNumResult,
    UnBindMobileNumResult,

    OnLoadPlatformFriendGroups,
    OnLoadInGameFriendGroups,
    OnLoadFriendsInfo,
    OnInviteFriends,
    OnSendGameMessageToFriends,

    RequestInAppReview,

    OnSubscribeTopicCallback,
    OnUnSubscribeTopicCallback,
    OnGetCurrentRegistrationToken,
    OnScheduleLocalNotificationCallback,
    OnRequestNotificationPermission,
    OnRequestExactLocalNotificationPermission,
    OnNotificationReceived,

    GetBindInfoResult,
    BindSendOtpResult,
    VerifyBindOtpResult,
    CreateBindRequestResult,
    CreateUnbindRequestResult,
    CancelBindRequestResult,
    BindVerifyIdentifyResult,
    BindVerifyIdentifyWithSecondaryPasswordResult,
    CreateRebindRequestResult,
    SwapSendOtpResult,
    SwapVerifyOtpResult,
    OnSwapComplete,
    OnSwapAccountLogin,
    OnGetRebateOptions,

    OnRedeemResultObtained,
    OnRedeemAll,

    OnPaymentOptionsLoaded,
    OnPaymentProcessed,
    OnScanInAppPurchaseInventoryResult,

    OnLoadEventConfigsResult,
    OnEventPaymentOptionsLoaded,
    OnEventPaymentProcessed,
    OnGetAppItems,

    OnGetPaymentCountryCode,
    OnGetMShopLink,
    OnOpenMShopInWebViewError,
    OnMShopClosed,
    OnOpenMShopInNativeBrowser,

    OnStartRequestAnnouncementsList,
    OnRequestAnnouncementCancelled,
    OnAnnouncementDialogShown,
    OnAnnouncementDialogClosed,
    OnAnnouncementRequestFinished,

    OnSelectImageResult,
    OnSelectVideoResult,

    OnCaptureScreenshotCompletion,
    OnOpenCustomTabsCompletion,
    OnRunJavascriptCompletion,
    OnReceiveWebViewLog,
    OnWebViewGoBackButtonClick,
    OnWebViewGoForwardButtonClick,
    OnWebViewRefreshButtonClick,
    OnWebViewCloseButtonClick,
    OnWebViewOpenInBrowserButtonClick,
    OnJavaScriptPostMessage,
    OnJsCallbackResult,

    OnSavePlayGamesToken,
    OnCheckPlayGamesSignInState,
    OnRecallPlayGamesLogin,
    OnGetCurrentPlayerId,
    OnSignInPGS,
    OnRedemptionCodeResult,

    OnRegistrationFormDialogShown,
    OnRegistrationFormDialogClosed,
    OnRegistrationFormResult,
    OnGetUserVerificationInfo,
    OnUserIdentificationFormShown,
    OnUserIdentificationFormClosed,
    OnUserIdentificationFormResult,

    OnGetUserVerificationInfoResult,
    OnGetIdentificationFormRequirement,
    OnGetAntiAddictionInfoResult,
    OnGetAntiAddictionInfoTimeLimitReached,

    OnPrivacyPolicyAgreed,
    OnPrivacyPolicyRejected,

    OnMobileNumberBindCompleted,
    OnMobileNumberUnbindCompleted,
    OnMobileNumberGetInfoCompleted,

    OnShowExitDialog,

    OnUnlockAchievement,
    OnIncrementAchievement,
    OnShowAchievements,

    OnGetMaxCoverImageSize,
    OnGetMaxDataSize,
    OnSaveGame,
    OnSaveGameConflict,
    OnLoadGame,
    OnLoadGameConflict,
    OnGetAllSnapshots,
    OnSnapshotSelector,
    OnDeleteSnapshot,
    OnOpenLeaderboard,
    /**
     * Last constant, with no trailing comma, so appending another constant needs a comma added
     * here.
     */
    OnOpenAllLeaderboard
}
