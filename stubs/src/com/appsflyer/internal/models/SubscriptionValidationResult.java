// Stand-in for AppsFlyer purchase-connector's SubscriptionValidationResult: the outcome of
// validating one subscription purchase, with the purchase on success or the failure otherwise.
package com.appsflyer.internal.models;

public class SubscriptionValidationResult {
    private final boolean success;
    private final Object subscriptionPurchase;
    private final Object failureData;

    public SubscriptionValidationResult(boolean success, Object subscriptionPurchase, Object failureData) {
        this.success = success;
        this.subscriptionPurchase = subscriptionPurchase;
        this.failureData = failureData;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getSubscriptionPurchase() {
        return subscriptionPurchase;
    }

    public Object getFailureData() {
        return failureData;
    }

    @Override
    public String toString() {
        return "SubscriptionValidationResult(success=" + success + ", subscriptionPurchase="
                + subscriptionPurchase + ", failureData=" + failureData + ")";
    }
}
