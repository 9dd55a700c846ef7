/*
 * Builds one shared AppsFlyer purchase client for Google Play. The client tags every subscription
 * and in-app purchase event with a "type" property and writes each validation result to the SDK
 * log. init must run first: the start and stop observing calls do nothing while the client is
 * still null.
 */
package com.ixtefen.gmsdkunity.features;

import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.appsflyer.internal.models.InAppPurchaseValidationResult;
import com.appsflyer.internal.models.SubscriptionValidationResult;
import com.ixtefen.gmsdkunity.SdkUnity;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerConnector {
    /**
     * Null until init runs, and each later init call replaces the earlier client.
     */
    public static PurchaseClient afPurchaseClient;
    public static void init(boolean logSubscriptions, boolean autoLogInApps, boolean sandboxModeEnable) {
        // Uses the game activity returned at the moment init is called.
        afPurchaseClient = new PurchaseClient.Builder(SdkUnity.getGameActivity(), Store.GOOGLE)
                .logSubscriptions(logSubscriptions)
                .autoLogInApps(autoLogInApps)
                .setSandbox(sandboxModeEnable)
                .setSubscriptionPurchaseEventDataSource(purchaseDetailsList -> {
                    // A new map is built for each subscription event and holds only
                    // type=Subscription.
                    Map<String, Object> subscriptionExtraProperties = new HashMap<>();
                    subscriptionExtraProperties.put("type", "Subscription");
                    return subscriptionExtraProperties;
                })
                .setInAppPurchaseEventDataSource(purchaseDetailsList ->  {
                    // Same as the subscription source, but the type is InApps.
                    Map<String, Object> subscriptionExtraProperties = new HashMap<>();
                    subscriptionExtraProperties.put("type", "InApps");
                    return subscriptionExtraProperties;})
                .setSubscriptionValidationResultListener(new PurchaseClient.SubscriptionPurchaseValidationResultListener() {
                    @Override
                    public void onResponse(@NotNull Map<String, ? extends SubscriptionValidationResult> validationResultMap) {
                        // Guards against a null map even though the parameter is annotated
                        // NotNull.
                        if (validationResultMap == null) {
                            return;
                        }

                        // Each key identifies one purchase. On success the purchase details are
                        // logged, otherwise the failure data is logged.
                        for (Map.Entry<String, ? extends SubscriptionValidationResult> entry : validationResultMap.entrySet()) {
                            String purchaseId = entry.getKey();
                            SubscriptionValidationResult subscriptionResult = entry.getValue();

                            if (subscriptionResult.getSuccess()) {
                                SdkUnity.log("[PurchaseConnector]: Subscription with ID " + purchaseId + " was validated successfully");
                                SdkUnity.log(subscriptionResult.getSubscriptionPurchase().toString());
                            } else {
                                SdkUnity.log("[PurchaseConnector]: Subscription with ID " + purchaseId + " wasn't validated successfully");
                                SdkUnity.log(subscriptionResult.getFailureData().toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NotNull String error, @org.jetbrains.annotations.Nullable Throwable throwable) {
                        // Failure of the whole validation request. Only the error text goes to the
                        // SDK log, and the throwable's stack trace is printed separately when
                        // present.
                        SdkUnity.log("[PurchaseConnector]: Validation fail: " + error);
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                })
                .setInAppValidationResultListener(new PurchaseClient.InAppPurchaseValidationResultListener() {
                    @Override
                    public void onResponse(@NotNull Map<String, ? extends InAppPurchaseValidationResult> validationResultMap) {
                        if (validationResultMap == null) {
                            return;
                        }
                        for (Map.Entry<String, ? extends InAppPurchaseValidationResult> entry : validationResultMap.entrySet()) {
                            // For in-app results the key is the purchase token.
                            String purchaseId = entry.getKey();
                            InAppPurchaseValidationResult inAppResult = entry.getValue();

                            if (inAppResult.getSuccess()) {
                                SdkUnity.log("[PurchaseConnector]: Product with Purchase Token " + purchaseId + " was validated successfully");
                                SdkUnity.log(inAppResult.getProductPurchase().toString());
                            } else {
                                SdkUnity.log("[PurchaseConnector]: Subscription with Purchase Token " + purchaseId + " wasn't validated successfully");
                                SdkUnity.log(inAppResult.getFailureData().toString());
                            }
                        }
                    }
                    @Override
                    public void onFailure(@NotNull String error, @org.jetbrains.annotations.Nullable Throwable throwable) {
                        SdkUnity.log("[PurchaseConnector]: Validation fail: " + error);
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                })
                .build();
    }

    public static void startObservingTransactions() {
        // Does nothing until init has built the client.
        if(afPurchaseClient == null) return;
        afPurchaseClient.startObservingTransactions();
    }

    public static void stopObservingTransactions() {
        if(afPurchaseClient == null) return;
        afPurchaseClient.stopObservingTransactions();
    }

}
