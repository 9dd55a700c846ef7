/*
 * Connects game requests to the SDK's PaymentManager for payment options, rebates, redemption,
 * purchases, inventory scans, event pricing and app items. Most entry methods check or normalize
 * the game's arguments, build an SDK request from them, and call an asynchronous PaymentManager
 * method with the activity held by SdkUnity. Each callback wraps the SDK Result in a BaseResult
 * subclass, copying data on success or calling setMSDKError on failure, and passes it to
 * SdkUnity.sendToGame under a fixed MsgType. Checks that fail before any SDK call send resultCode
 * -2 with a message under that same MsgType. The nested Compatible classes copy SDK models into
 * plain public fields.
 */
package com.ixtefen.gmsdkunity.features;

import android.content.Context;
import android.text.TextUtils;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.ixtefen.sdk.android.payment.model.AppItem;
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure;
import com.ixtefen.sdk.android.payment.model.Denomination;
import com.ixtefen.sdk.android.payment.model.EventInitResult;
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent;
import com.ixtefen.sdk.android.payment.model.PaymentChannel;
import com.ixtefen.sdk.android.payment.model.PaymentEligibility;
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo;
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams;
import com.ixtefen.sdk.android.payment.model.PricingEvent;
import com.ixtefen.sdk.android.payment.model.PricingEventInfo;
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams;
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo;
import com.ixtefen.sdk.android.payment.model.RebateOptionItem;
import com.ixtefen.sdk.android.payment.model.RedeemInfo;
import com.ixtefen.sdk.android.payment.model.ScanResult;
import com.ixtefen.sdk.android.payment.model.TransactionInfo;
import com.ixtefen.sdk.android.utils.LocaleUtils;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The class has no fields, so every call builds its own builders and result objects and no request
 * shares data with another inside this class.
 */
public class IAP {

    /**
     * Switch on/off the purchase payment with default flavor.
     * turn this on for testing payment flow
     */
    public static void setTestChannel(boolean isTest) {
        // The flag goes straight to PaymentManager and no copy is kept here; isTestChannelEnabled
        // reads it back from there.
        PaymentManager.setTestChannel(isTest);
    }

    public static boolean isTestChannelEnabled() {
        return PaymentManager.isTestChannelEnabled();
    }

    /**
     * Check Google Play Service Installation
     *
     * @return True: play service is installed
     * False: play service not installed or error
     */
    public static boolean isGooglePlayServicesAvailable() {
        // With no game activity there is no Context to query, so the check reports false without
        // touching Play Services.
        if (SdkUnity.getGameActivity() == null) {
            return false;
        }
        try {
            // The Play Services classes are looked up by name at run time. If they are absent,
            // Class.forName throws ClassNotFoundException, the empty catch swallows it, and the
            // method returns false instead of failing.
            Class<?> googleApiClass = Class.forName
                    ("com.google.android.gms.common.GoogleApiAvailability");
            Method getInstanceMethod = googleApiClass.getMethod("getInstance");
            // getInstance is static, so invoke is passed null as the receiver.
            Object googleApiObject = getInstanceMethod.invoke(null);
            Method getLatestVersionMethod = googleApiClass.getMethod(
                    "isGooglePlayServicesAvailable", Context.class);
            // The reflected call returns a boxed Integer status that the cast unboxes. It is
            // compared with ConnectionResult.SUCCESS, which is also read by reflection.
            int result = (int) getLatestVersionMethod.invoke(googleApiObject,
                    SdkUnity.getGameActivity());
            Class<?> connectionResultClass = Class.forName(
                    "com.google.android.gms.common.ConnectionResult");
            Field successField = connectionResultClass.getField("SUCCESS");
            int success = successField.getInt(null);
            // Any other status falls through to false.
            if (result == success) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * This method is static. When the activity is null it only logs, so the game gets no
     * OnGetPaymentCountryCode reply in that case.
     */
    public static void GetPaymentCountryCode() {
        if (SdkUnity.getGameActivity() == null) {
            SdkUnity.log("GetCountryCode: Activity is null");
            return;
        }
        PaymentManager.getPaymentCountryCode(SdkUnity.getGameActivity(), result -> {
            GetPaymentCountryCodeResult paymentCountryCodeResult = new GetPaymentCountryCodeResult();
            if (result.isSuccess()) {
                // On success data holds the country code string from the SDK. On failure data
                // stays null and the error fields are filled.
                paymentCountryCodeResult.data = result.unwrap();
            } else {
                paymentCountryCodeResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetPaymentCountryCode, paymentCountryCodeResult);
        });
    }

    /**
     * get channel list from payment result
     * <p>
     * Null or empty itemIds, rebateIds and appItemIds apply no filtering;
     * non-empty arrays are passed on as filters.
     */
    public void LoadPaymentOptions(int serverId, int roleId, int rebateFlag, boolean localizedPrice, String locale,
                                   String[] itemIds, String[] rebateIds, String[] appItemIds) {
        SdkUnity.log("LoadPaymentOptions() called with: serverId = [" + serverId + "], roleId = [" + roleId +
                "], localizedPrice = [" + localizedPrice + "], itemIds = [" + Arrays.toString(itemIds) +
                "], rebateIds = [" + Arrays.toString(rebateIds) + "], appItemIds = [" + Arrays.toString(appItemIds) + "]");

        PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();

        builder.setServerId(serverId);
        builder.setRoleId(roleId);
        // A locale such as "en_US" splits into ["en", "US"] and becomes new Locale("en", "US"). A
        // value of "en" (one part) or "zh_Hant_TW" (three parts) is ignored, and the builder keeps
        // its default. castToPaymentInfoRequestParams and LoadEventPaymentOptions repeat the same
        // rule.
        if (!TextUtils.isEmpty(locale)) {
            String[] splitLocale = locale.split("_");
            // only locales in language_COUNTRY form are applied
            if (splitLocale.length == 2) {
                builder.setLocale(new Locale(splitLocale[0], splitLocale[1]));
            }
        }
        // rebateFlag is passed to setRebateId as is. It is separate from the rebateIds filter list
        // set below.
        builder.setRebateId(rebateFlag);
        // Arrays.asList wraps the array without copying, so each filter list handed to the builder
        // is backed by the caller's array.
        if (itemIds != null && itemIds.length > 0)
            builder.setItemIds(Arrays.asList(itemIds));

        if (rebateIds != null && rebateIds.length > 0)
            builder.setRebateIds(Arrays.asList(rebateIds));

        if (appItemIds != null && appItemIds.length > 0)
            builder.setAppItemIds(Arrays.asList(appItemIds));

        builder.setLocalizeProductPrice(localizedPrice);
        PaymentInfoRequestParams params = builder.build();

        // The callback logs the raw SDK result first and then reports only the fields the result
        // class carries.
        PaymentManager.getChannelList(SdkUnity.getGameActivity(), params, (result) -> {
            logResult("Channel List Result ", result);
            GetPurchaseItemsResult getPurchaseItemsResult = new GetPurchaseItemsResult();
            if (result.isSuccess()) {
                List<PaymentChannel> channelList = result.unwrap().getChannels();
                // Only the first channel is reported: its items and channel details fill the
                // result, and any further channels in the response are dropped. With zero channels
                // the call still counts as a success, data stays null and message explains why.
                if (!channelList.isEmpty()) {
                    PaymentChannel channel = channelList.get(0);
                    getPurchaseItemsResult.data = CompatibleIAPItem.convertList(channel.getItems());
                    getPurchaseItemsResult.channelId = channel.getChannelId();
                    getPurchaseItemsResult.channelDescription = channel.getDescription();
                    getPurchaseItemsResult.channelFlag = channel.getFlag();
                    getPurchaseItemsResult.channelIconUrl = channel.getIconUrl();
                    getPurchaseItemsResult.channelName = channel.getName();
                } else {
                    getPurchaseItemsResult.message = "No channels";
                }
                // localizeResult is sent as the enum's ordinal, so the first constant becomes 0
                // and the second 1, and the receiving side must keep the same order. It is filled
                // even when there are no channels.
                getPurchaseItemsResult.localizeResult = result.unwrap().getLocalizeResult().ordinal();
            } else {
                getPurchaseItemsResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnPaymentOptionsLoaded, getPurchaseItemsResult);
        });
    }

    /**
     * Flat result for OnPaymentOptionsLoaded: the first channel's fields plus its items converted
     * to CompatibleIAPItem.
     */
    public static class GetPurchaseItemsResult extends BaseResult {
        public List<CompatibleIAPItem> data;
        public String channelId;
        public String channelName;
        public int channelFlag;
        public String channelDescription;
        public String channelIconUrl;
        public int localizeResult;
    }

    /**
     * Retrieve available rebate info, rebate id and amount for unity usage
     *
     * @param serverId the server id of the user
     * @param roleId   the role id of the user
     * @param userLocale   the rebate image locale code, such as en_US and zh_HK
     */
    public void GetRebateOptions(int serverId, int roleId, String userLocale, String[] rebateIds) {
        SdkUnity.log("GetRebateOptionsForRebateIds() called with: serverId = [" + serverId + "], roleId = [" + roleId +
                "], rebateIds = [" + Arrays.toString(rebateIds) + "]");

        // The result object is created before the SDK call and captured by the callback, so the
        // early error reply and the SDK reply use the same type.
        GetRebateOptionsResult result = new GetRebateOptionsResult();
        // Unlike LoadPaymentOptions, an empty rebate id list is rejected locally. The game gets
        // resultCode -2 under OnGetRebateOptions and the SDK is never called.
        if (rebateIds == null || rebateIds.length == 0) {
            result.resultCode = -2;
            result.message = "rebateIds cannot be empty";
            SdkUnity.sendToGame(MsgType.OnGetRebateOptions, result);
            return;
        }

        // The ids are copied into a new ArrayList, so the list handed to the SDK is resizable and
        // not backed by the caller's array.
        List<String> rebateIdList = new ArrayList<>(Arrays.asList(rebateIds));
        // falls back to the SDK locale unless a language_COUNTRY locale is given
        Locale displayLocale = LocaleUtils.INSTANCE.getLocale();
        // For example, "zh_HK" replaces the SDK locale with Locale("zh", "HK"), while "zh" or
        // "zh_Hant_HK" keeps the SDK locale.
        if (!TextUtils.isEmpty(userLocale)) {
            String[] splitLocale = userLocale.split("_");
            if (splitLocale.length == 2) {
                displayLocale = new Locale(splitLocale[0], splitLocale[1]);
            }
        }
        PaymentManager.getRebateOptions(SdkUnity.getGameActivity(), serverId, roleId, displayLocale, rebateIdList, rebateOptionsResult -> {
            logResult("Rebate Options Result", rebateOptionsResult);
            if (rebateOptionsResult.isSuccess()) {
                // convertList returns null for a null list, so data can be null even on success.
                result.data = CompatibleRebateOptionItem.convertList(rebateOptionsResult.unwrap());
            } else {
                result.setMSDKError(rebateOptionsResult.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetRebateOptions, result);
        });
    }

    public static class GetRebateOptionsResult extends BaseResult {
        public List<CompatibleRebateOptionItem> data;
    }

    /**
     * Game-facing copy of one RebateOptionItem. It merges the Info part (name, description, days,
     * amount) and the per-user part (owned, validity flags, remaining days) into one flat object,
     * with defaults of zero, false or empty strings.
     */
    public static class CompatibleRebateOptionItem {
        public long rebateId = 0;
        public int rebateAmount = 0;
        public int remainingDays = 0;
        public int rebateDays = 0;
        public boolean validToPurchase = false;
        public boolean validToRedeem = false;
        public boolean owned = false;
        public String name = "";
        public String description = "";

        public static List<CompatibleRebateOptionItem> convertList(List<RebateOptionItem> rebateOptionItems) {
            // A null input gives null rather than an empty list, and an empty input gives an empty
            // list.
            if (rebateOptionItems == null) {
                return null;
            }
            List<CompatibleRebateOptionItem> list = new ArrayList<>();
            for (RebateOptionItem rebateOptionItem : rebateOptionItems) {
                CompatibleRebateOptionItem compatibleRebateOptionItem = new CompatibleRebateOptionItem();
                compatibleRebateOptionItem.rebateId = rebateOptionItem.getId();
                RebateOptionItem.Info info = rebateOptionItem.getInfo();
                compatibleRebateOptionItem.name = info.getName();
                compatibleRebateOptionItem.description = info.getDesc();
                compatibleRebateOptionItem.rebateDays = info.getRebateDays();
                compatibleRebateOptionItem.rebateAmount = info.getRebateAmount();

                RebateOptionItem.User user = rebateOptionItem.getUser();
                compatibleRebateOptionItem.owned = user.getOwned();
                compatibleRebateOptionItem.validToPurchase = user.getValidToPurchase();
                compatibleRebateOptionItem.validToRedeem = user.getValidToRedeem();
                compatibleRebateOptionItem.remainingDays = user.getRemainingDays();
                list.add(compatibleRebateOptionItem);
            }
            return list;
        }
    }

    /**
     * redeem a single rebate of current user
     */
    public void Redeem(int serverId, int roleId, long rebateId) {
        // The SDK takes rebateId before serverId and roleId, the reverse of this method's
        // parameter order.
        PaymentManager.redeem(SdkUnity.getGameActivity(), rebateId, serverId, roleId, result -> {
            logResult("Redeem", result);
            RedeemResult redeemResult = new RedeemResult();
            if (result.isSuccess()) {
                RedeemInfo redeemInfo = result.unwrap();
                // errorMessage comes from the RedeemInfo payload and is separate from the error
                // that setMSDKError sets on failure. A successful call can therefore still carry a
                // message from the SDK payload.
                redeemResult.redeemList = redeemInfo.getRedeemList();
                redeemResult.totalRedeemed = redeemInfo.getTotalRedeemed();
                redeemResult.errorMessage = redeemInfo.getErrorMessage();
            } else {
                redeemResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnRedeemResultObtained, redeemResult);
        });
    }

    /**
     * Shared by Redeem and RedeemAll; the game tells them apart only by MsgType,
     * OnRedeemResultObtained versus OnRedeemAll.
     */
    public static class RedeemResult extends BaseResult {
        public List<RedeemInfo.RedeemResult> redeemList;
        public String errorMessage;
        public int totalRedeemed;
    }

    /**
     * redeem all rebates of current user
     */
    public void RedeemAll(int serverId, int roleId) {
        // Handled the same way as Redeem, but without a rebate id and replying under OnRedeemAll.
        PaymentManager.redeemAll(SdkUnity.getGameActivity(), serverId, roleId, result -> {
            logResult("Redeem All Result", result);
            RedeemResult redeemResult = new RedeemResult();
            if (result.isSuccess()) {
                RedeemInfo redeemInfo = result.unwrap();
                redeemResult.redeemList = redeemInfo.getRedeemList();
                redeemResult.totalRedeemed = redeemInfo.getTotalRedeemed();
                redeemResult.errorMessage = redeemInfo.getErrorMessage();
            } else {
                redeemResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnRedeemAll, redeemResult);
        });
    }

    /**
     * Start Payment Flow with provided item Id, game data is not required for payment
     */
    public void purchase(int serverId, int roleId, String itemId, String region, int topupLimit, String extra) {
        SdkUnity.log("purchase() called with: serverId = [" + serverId + "], roleId = [" + roleId +
                "], itemId = [" + itemId + "], region = [" + region + "], topupLimit = [" + topupLimit +
                "], gameData = [" + extra + "]");

        // An empty item id is rejected before the request is built. sendIAPError replies with
        // resultCode -2 under OnPaymentProcessed, the same type a real purchase result uses.
        if (TextUtils.isEmpty(itemId)) {
            sendIAPError(MsgType.OnPaymentProcessed, "Empty param : ItemId");
            return;
        }

        PurchaseRequestParams.Builder builder = new PurchaseRequestParams.Builder(itemId);
        builder.setRoleId(roleId);
        builder.setServerId(serverId);
        // Optional fields are set only when given. An empty region or game data leaves the
        // builder's default, and so does a topupLimit of 0 or below; for example, topupLimit 0
        // passes no limit.
        if (!TextUtils.isEmpty(region))
            builder.setRegion(region);
        if (topupLimit > 0)
            builder.setTopupLimit(topupLimit);
        if (!TextUtils.isEmpty(extra))
            builder.setGameData(extra);

        PurchaseRequestParams requestParams = builder.build();
        // The callback receives both the transaction result and extra info, and the info is read
        // whether or not the purchase succeeded.
        PaymentManager.purchase(SdkUnity.getGameActivity(), requestParams, (result, info) -> {
            ProcessPaymentResult processPaymentResult = new ProcessPaymentResult();
            if (result.isSuccess()) {
                processPaymentResult.transactionInfo = result.unwrap();
            } else {
                processPaymentResult.setMSDKError(result.getErrorInfo());
            }
            // paymentEligibility is copied only when present and stays null otherwise. paymentStep
            // is copied on success and failure alike.
            PaymentEligibility paymentEligibility = info.getPaymentEligibility();
            if (paymentEligibility != null) {
                processPaymentResult.paymentEligibility = paymentEligibility;
            }
            processPaymentResult.paymentStep = info.getPaymentStep();
            SdkUnity.sendToGame(MsgType.OnPaymentProcessed, processPaymentResult);
        });
    }

    /**
     * Gson target for ShowPurchasePage. The JSON keys must match these field names, such as
     * itemsIds, and any key the JSON omits keeps its Java default of null, 0 or false.
     */
    public static class UnityPurchaseParams {
        public int serverId;
        public int roleId;
        public boolean localizeProductPrice;
        public List<String> itemsIds;
        public List<String> appItemIds;
        public List<String> rebateIds;
        public int rebateFlag;
        public int topupLimit;
        public String locale ;
        public String region;
        public boolean isOfferPersonalized;

        /**
         * Cast to PaymentInfoRequestParams
         * @return PaymentInfoRequestParams
         */
        public PaymentInfoRequestParams castToPaymentInfoRequestParams() {
            // setRebateId takes rebateFlag, the same mapping LoadPaymentOptions uses.
            PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();
            builder.setServerId(serverId);
            builder.setRoleId(roleId);
            builder.setRebateId(rebateFlag);
            builder.setLocalizeProductPrice(localizeProductPrice);
            // Unlike LoadPaymentOptions, the id lists and region are passed straight through, even
            // when empty; a key the JSON lacks passes as empty.
            builder.setItemIds(itemsIds != null ? itemsIds : new ArrayList<>());
            builder.setAppItemIds(appItemIds != null ? appItemIds : new ArrayList<>());
            builder.setRebateIds(rebateIds != null ? rebateIds : new ArrayList<>());
            builder.setRegion(region != null ? region : "");
            builder.setOfferPersonalized(isOfferPersonalized);

            if (!TextUtils.isEmpty(locale)) {
                String[] splitLocale = locale.split("_");
                // only locales in language_COUNTRY form are applied
                if (splitLocale.length == 2) {
                    builder.setLocale(new Locale(splitLocale[0], splitLocale[1]));
                }
            }
            // As in purchase, a topupLimit of 0 or below is not passed on.
            if (topupLimit > 0)
                builder.setTopupLimit(topupLimit);
            return builder.build();
        }
    }

    /**
     * Show the embedded purchase page.
     *
     * @param title for iap page title
     * @param UnityPurchaseParamsJson UnityPurchaseParams json string
     */
    public void ShowPurchasePage(String title, String UnityPurchaseParamsJson) {
        // A new Gson instance parses the game's JSON into UnityPurchaseParams, which then builds
        // the SDK request. The title goes to the SDK unchanged.
        Gson gson = new Gson();
        UnityPurchaseParams params = gson.fromJson(UnityPurchaseParamsJson, UnityPurchaseParams.class);
        PaymentInfoRequestParams requestParams = params.castToPaymentInfoRequestParams();

        // Replies under OnPaymentProcessed like purchase, but only transactionInfo or the error is
        // filled; paymentEligibility and paymentStep stay at their defaults of null and 0.
        PaymentManager.showPurchasePage(SdkUnity.getGameActivity(), title, requestParams, (result, info) -> {
            logResult("Embedded Window Result", result);
            ProcessPaymentResult processPaymentResult = new ProcessPaymentResult();
            if (result.isSuccess()) {
                processPaymentResult.transactionInfo = result.unwrap();
            } else {
                processPaymentResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnPaymentProcessed, processPaymentResult);
        });
    }

    /**
     * Result for OnPaymentProcessed and OnEventPaymentProcessed. Of its senders, only purchase
     * fills all three fields.
     */
    public static class ProcessPaymentResult extends BaseResult {
        public TransactionInfo transactionInfo;
        public PaymentEligibility paymentEligibility;
        public int paymentStep;
    }

    /**
     * use ScanPurchaseInventory to scan purchase and consume all products.
     */
    public void ScanPurchaseInventory(int serverId, int roleId) {
        // Here a null activity is answered rather than only logged: the game gets resultCode -2
        // with "Activity is null" under OnScanInAppPurchaseInventoryResult.
        if (SdkUnity.getGameActivity() == null) {
            SdkUnity.log("ScanPurchaseInventory: Activity is null");

            ScanInAppPurchaseInventoryResult result = new ScanInAppPurchaseInventoryResult();
            result.resultCode = -2;
            result.message = "Activity is null";
            SdkUnity.sendToGame(MsgType.OnScanInAppPurchaseInventoryResult, result);
            return;
        }
        PaymentManager.scanPurchaseInventory(SdkUnity.getGameActivity(), serverId, roleId, (result) -> {
            ScanInAppPurchaseInventoryResult inPaResult = new ScanInAppPurchaseInventoryResult();
            if (result.isSuccess()) {
                // On success the SDK ScanResult is wrapped in CompatibleScanResult, so consumption
                // failures reach the game as plain code and message fields.
                inPaResult.data = new CompatibleScanResult(result.unwrap());
            } else {
                inPaResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnScanInAppPurchaseInventoryResult, inPaResult);
        });
    }

    public static class ScanInAppPurchaseInventoryResult extends BaseResult {
        public CompatibleScanResult data;
    }

    public static class CompatibleScanResult {
        public List<PurchasedItemInfo> succeedPurchases;
        public List<CompatibleConsumptionFailure> failedPurchases;

        /**
         * Successful purchases are kept as the SDK's own list. Each failure is converted one by
         * one in the SDK list's order.
         */
        public CompatibleScanResult(ScanResult scanResult) {
            succeedPurchases = scanResult.getSucceedPurchases();
            failedPurchases = new ArrayList<>();
            for(ConsumptionFailure failure : scanResult.getFailedPurchases()) {
                CompatibleConsumptionFailure compatibleFailure = new CompatibleConsumptionFailure(failure);
                failedPurchases.add(compatibleFailure);
            }
        }
    }

    public static class CompatibleConsumptionFailure {
        public String productId;
        public int errorCode;
        public String errorMessage;

        /**
         * Flattens the failure's error object into its code and localized message, alongside the
         * product id.
         */
        public CompatibleConsumptionFailure(ConsumptionFailure consumptionFailure) {
            productId = consumptionFailure.getProductId();
            errorCode = consumptionFailure.getError().getCode();
            errorMessage = consumptionFailure.getError().getLocalizedMessage();
        }
    }

    /**
     * Get LessIsMore Event Configs
     */
    public void LoadEventConfigs(String region, boolean forceRefresh) {
        // Region is required. An empty or null region gets a reply with resultCode -2 under
        // OnLoadEventConfigsResult, and the SDK is not called.
        if (TextUtils.isEmpty(region)) {
            BaseResult result = new BaseResult();
            result.resultCode = -2;
            result.message = "region cannot be empty";
            SdkUnity.sendToGame(MsgType.OnLoadEventConfigsResult, result);
            return;
        }
        PaymentManager.loadEventConfigs(SdkUnity.getGameActivity(), region, forceRefresh, (result) -> {
            logResult("Event Configs Result", result);
            LoadEventConfigsResult eventConfigResult = new LoadEventConfigsResult();
            if (result.isSuccess()) {
                eventConfigResult.data = result.unwrap();
            } else {
                eventConfigResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnLoadEventConfigsResult, eventConfigResult);
        });
    }

    /**
     * On success data holds the SDK's event list as is.
     */
    public static class LoadEventConfigsResult extends BaseResult {
        public List<LessIsMoreEvent> data;
    }

    /**
     * Get Denomination and LessIsMore Event Denomination
     */
    public void LoadEventPaymentOptions(int serverId, int roleId, String region, String locale, boolean localizedPrice) {
        // Same local region check as LoadEventConfigs, replying under OnEventPaymentOptionsLoaded.
        if (TextUtils.isEmpty(region)) {
            BaseResult result = new BaseResult();
            result.resultCode = -2;
            result.message = "region cannot be empty";
            SdkUnity.sendToGame(MsgType.OnEventPaymentOptionsLoaded, result);
            return;
        }
        PaymentInfoRequestParams.Builder builder = new PaymentInfoRequestParams.Builder();
        builder.setServerId(serverId);
        builder.setRoleId(roleId);
        builder.setLocalizeProductPrice(localizedPrice);
        if (!TextUtils.isEmpty(locale)) {
            String[] splitLocale = locale.split("_");
            // only locales in language_COUNTRY form are applied
            if (splitLocale.length == 2) {
                builder.setLocale(new Locale(splitLocale[0], splitLocale[1]));
            }
        }
        // Unlike LoadPaymentOptions, no item, rebate or app item filters and no rebate flag are
        // set; the request carries the region instead.
        builder.setRegion(region);
        PaymentInfoRequestParams params = builder.build();

        PaymentManager.getEventsPricing(SdkUnity.getGameActivity(), params, (result) -> {
            logResult("Event Pricing Result", result);
            GetEventsPricingResult getEventsPricingResult = new GetEventsPricingResult();
            if (result.isSuccess()) {
                PricingEventInfo pricingEventInfo = result.unwrap();
                // Events are passed through unchanged, while denominations are converted to
                // CompatibleIAPItem. localizeResult is the enum ordinal, as in LoadPaymentOptions.
                getEventsPricingResult.events = pricingEventInfo.getEvents();
                getEventsPricingResult.items = CompatibleIAPItem.convertList(pricingEventInfo.getDenomination());
                getEventsPricingResult.localizeResult = pricingEventInfo.getLocalizeResult().ordinal();
            } else {
                getEventsPricingResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnEventPaymentOptionsLoaded, getEventsPricingResult);
        });
    }

    public static class GetEventsPricingResult extends BaseResult {
        public List<PricingEvent> events;
        public List<CompatibleIAPItem> items;
        public int localizeResult;
    }

    /**
     * calling init & then immediately start the payment for an event item
     */
    public void ProcessEventPayment(int serverId, int roleId, String region, String itemId, String eventId, int topupLimit, String extra) {
        SdkUnity.log("ProcessEventPayment() called with: region = [" + region + "], itemId = [" + itemId +
                "], eventId = [" + eventId + "], topupLimit = [" + topupLimit + "], serverId = [" + serverId +
                "], roleId = [" + roleId + "], gameData = [" + extra + "]");

        // An empty itemId is rejected with resultCode -2 under OnEventPaymentProcessed. eventId is
        // not checked and goes to the builder as given.
        if (TextUtils.isEmpty(itemId)) {
            sendIAPError(MsgType.OnEventPaymentProcessed, "Empty param : ItemId");
            return;
        }
        // Provide Event Id as an additional parameters.
        PurchaseRequestParams.Builder builder = new PurchaseRequestParams.Builder(itemId, eventId);
        // As in purchase, region and game data are set only when non-empty, and topupLimit only
        // when positive.
        if (!TextUtils.isEmpty(region))
            builder.setRegion(region);
        builder.setServerId(serverId);
        builder.setRoleId(roleId);
        if (topupLimit > 0)
            builder.setTopupLimit(topupLimit);
        if (!TextUtils.isEmpty(extra))
            builder.setGameData(extra);
        PurchaseRequestParams requestParams = builder.build();

        // The callback has two stages. A failed init sends its error under
        // OnEventPaymentProcessed, while a successful init is only logged. onResult sends the
        // transaction or its error under the same MsgType.
        PaymentManager.EventCallback callback = new PaymentManager.EventCallback() {
            @Override
            public void onInitResult(Result<EventInitResult> result) {
                if (result.isSuccess()) {
                    SdkUnity.log("onEventInit result: success, eventTransactionId = " + result.unwrap().getEventTransactionId());
                } else {
                    ProcessPaymentResult processPaymentResult = new ProcessPaymentResult();
                    processPaymentResult.setMSDKError(result.getErrorInfo());
                    SdkUnity.sendToGame(MsgType.OnEventPaymentProcessed, processPaymentResult);
                }
            }
            @Override
            public void onResult(Result<TransactionInfo> result, PaymentExtraInfo info) {
                // Only transactionInfo or the error is filled here. paymentEligibility and
                // paymentStep stay null and 0, unlike in purchase.
                ProcessPaymentResult processPaymentResult = new ProcessPaymentResult();
                if (result.isSuccess()) {
                    processPaymentResult.transactionInfo = result.unwrap();
                } else {
                    processPaymentResult.setMSDKError(result.getErrorInfo());
                }
                SdkUnity.sendToGame(MsgType.OnEventPaymentProcessed, processPaymentResult);
            }
        };
        // Only payEventInit is called here, and both stages report through this one callback
        // object.
        PaymentManager.payEventInit(SdkUnity.getGameActivity(), requestParams, callback);
    }

    /**
     * Load IAP App Items, passing the given appItemIds (an empty list when none are given)
     */
    public void GetAppItems(int serverId, int roleId, String userLocale, String[] appItemIds) {
        // Unlike GetRebateOptions, missing ids are not rejected locally.
        List<String> appItemIdList = new ArrayList<>();
        if (appItemIds != null && appItemIds.length > 0)
            appItemIdList.addAll(Arrays.asList(appItemIds));
        // falls back to the SDK locale unless a language_COUNTRY locale is given
        Locale displayLocale = LocaleUtils.INSTANCE.getLocale();
        // Same locale rule as GetRebateOptions: "en_US" gives Locale("en", "US"), and anything not
        // in exactly two parts keeps the SDK locale.
        if (!TextUtils.isEmpty(userLocale)) {
            String[] splitLocale = userLocale.split("_");
            if (splitLocale.length == 2) {
                displayLocale = new Locale(splitLocale[0], splitLocale[1]);
            }
        }

        PaymentManager.getAppItems(SdkUnity.getGameActivity(), serverId, roleId, displayLocale, appItemIdList, result -> {
            GetAppItemsResult appItemsResult = new GetAppItemsResult();
            if (result.isSuccess()) {
                appItemsResult.data = CompatibleAppItem.convertList(result.unwrap());
            } else {
                appItemsResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnGetAppItems, appItemsResult);
        });
    }

    public static class GetAppItemsResult extends BaseResult {
        List<CompatibleAppItem> data;
    }

    /**
     * Flattens an AppItem and its Info part into four plain fields.
     */
    static class CompatibleAppItem {
        public long id;
        public String name;
        public String desc;
        public String icon;

        /**
         * Converts one item per AppItem in the SDK list's order.
         */
        public static List<CompatibleAppItem> convertList(List<AppItem> appItems) {
            List<CompatibleAppItem> list = new ArrayList<>();
            for (AppItem appItem: appItems) {
                CompatibleAppItem compatibleAppItem = new CompatibleAppItem();
                compatibleAppItem.id = appItem.getId();
                compatibleAppItem.name = appItem.getInfo().getName();
                compatibleAppItem.desc = appItem.getInfo().getDesc();
                compatibleAppItem.icon = appItem.getInfo().getIcon();
                list.add(compatibleAppItem);
            }
            return list;
        }
    }

    /**
     * Field-for-field copy of a Denomination into public fields. Only subscription stays an SDK
     * object; the rest are strings, numbers and flags.
     */
    public static class CompatibleIAPItem {
        public String name;
        public String itemId;
        public int appPoints;
        public String iconUrl;
        public String price;
        public boolean isPromo;
        public int promoPoints;
        public int oneTimePromoPoints;
        public long rebateCardId;
        public long appItemId;
        public String pointName;
        public String priceCode;
        public String eventId;
        public long microPrice;
        public boolean localized;
        public Denomination.Subscription subscription;
        public boolean isSubscription;

        public CompatibleIAPItem(Denomination response) {
            name = response.getName();
            itemId = response.getItemId();
            appPoints = response.getAppPoints();
            iconUrl = response.getIconUrl();
            price = response.getPrice();
            isPromo = response.isPromo();
            promoPoints = response.getPromoPoints();
            oneTimePromoPoints = response.getOneTimePromoPoints();
            rebateCardId = response.getRebateCardId();
            appItemId = response.getAppItemId();
            pointName = response.getPointName();
            priceCode = response.getPriceCode();
            eventId = response.getEventId();
            microPrice = response.getMicroPrice();
            localized = response.getLocalized();
            subscription = response.getSubscription();
            isSubscription = response.isSubscription();
        }

        /**
         * Converts in order, one item per Denomination; an empty list gives an empty list.
         */
        public static List<CompatibleIAPItem> convertList(List<Denomination> denominations) {
            List<CompatibleIAPItem> list = new ArrayList<>();
            for (Denomination denomination : denominations) {
                CompatibleIAPItem compatibleIAPItem = new CompatibleIAPItem(denomination);
                list.add(compatibleIAPItem);
            }
            return list;
        }
    }

    public static class GetPaymentCountryCodeResult extends BaseResult {
        public String data;
    }

    /**
     * Builds a bare BaseResult with resultCode -2 and the message, for argument checks that fail
     * before any SDK call. Only purchase and ProcessEventPayment use it; the other early checks
     * build the same result inline.
     */
    private void sendIAPError(MsgType msgType, String errorMsg) {
        BaseResult denominationResult = new BaseResult();
        denominationResult.resultCode = -2;
        denominationResult.message = errorMsg;
        SdkUnity.sendToGame(msgType, denominationResult);
    }

    /**
     * Writes either the unwrapped value's toString or the error info to the SDK log under the
     * given tag. Nothing is sent to the game.
     */
    private <T> void logResult(String tag, Result<T> result) {
        if (result.isSuccess()) {
            SdkUnity.log(tag + ":" + result.unwrap().toString());
        } else {
            SdkUnity.log(tag + ":" + result.getErrorInfo());
        }
    }
}
