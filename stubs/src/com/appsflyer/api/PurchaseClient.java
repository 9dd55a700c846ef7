// Stand-in for AppsFlyer purchase-connector's com.appsflyer.api.PurchaseClient. The real client
// watches Play Billing for new purchases, asks the app's data sources for extra event data and
// has AppsFlyer validate each purchase. There is no AppsFlyer service here: this client keeps the
// flags it was built with and whether it is observing; purchases and validation answers reach
// its data sources and listeners only through the report/deliver calls.
package com.appsflyer.api;

import android.content.Context;

import com.appsflyer.internal.models.InAppPurchaseValidationResult;
import com.appsflyer.internal.models.SubscriptionValidationResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PurchaseClient {

    public interface SubscriptionPurchaseEventDataSource {
        Map<String, Object> onNewPurchases(List<?> purchaseEvents);
    }

    public interface InAppPurchaseEventDataSource {
        Map<String, Object> onNewPurchases(List<?> purchaseEvents);
    }

    public interface SubscriptionPurchaseValidationResultListener {
        void onResponse(Map<String, ? extends SubscriptionValidationResult> result);

        void onFailure(String error, Throwable throwable);
    }

    public interface InAppPurchaseValidationResultListener {
        void onResponse(Map<String, ? extends InAppPurchaseValidationResult> result);

        void onFailure(String error, Throwable throwable);
    }

    private final Context context;
    private final Store store;
    private final boolean logSubscriptions;
    private final boolean autoLogInApps;
    private final boolean sandbox;
    private final SubscriptionPurchaseEventDataSource subscriptionDataSource;
    private final InAppPurchaseEventDataSource inAppDataSource;
    private final SubscriptionPurchaseValidationResultListener subscriptionListener;
    private final InAppPurchaseValidationResultListener inAppListener;
    private boolean observing;

    private PurchaseClient(Builder builder) {
        context = builder.context;
        store = builder.store;
        logSubscriptions = builder.logSubscriptions;
        autoLogInApps = builder.autoLogInApps;
        sandbox = builder.sandbox;
        subscriptionDataSource = builder.subscriptionDataSource;
        inAppDataSource = builder.inAppDataSource;
        subscriptionListener = builder.subscriptionListener;
        inAppListener = builder.inAppListener;
    }

    public void startObservingTransactions() {
        observing = true;
    }

    public void stopObservingTransactions() {
        observing = false;
    }

    public boolean isObserving() {
        return observing;
    }

    public Context getContext() {
        return context;
    }

    public Store getStore() {
        return store;
    }

    public boolean getLogSubscriptions() {
        return logSubscriptions;
    }

    public boolean getAutoLogInApps() {
        return autoLogInApps;
    }

    public boolean getSandbox() {
        return sandbox;
    }

    /**
     * New subscription purchases seen while observing with subscriptions logged: the extra event
     * data the app's data source adds, or an empty map.
     */
    public Map<String, Object> reportSubscriptionPurchases(List<?> purchaseEvents) {
        if (!observing || !logSubscriptions || subscriptionDataSource == null) {
            return Collections.emptyMap();
        }
        return subscriptionDataSource.onNewPurchases(purchaseEvents);
    }

    /**
     * New in-app purchases seen while observing with in-app purchases logged.
     */
    public Map<String, Object> reportInAppPurchases(List<?> purchaseEvents) {
        if (!observing || !autoLogInApps || inAppDataSource == null) {
            return Collections.emptyMap();
        }
        return inAppDataSource.onNewPurchases(purchaseEvents);
    }

    public void deliverSubscriptionValidation(Map<String, ? extends SubscriptionValidationResult> result) {
        if (subscriptionListener != null) subscriptionListener.onResponse(result);
    }

    public void deliverInAppValidation(Map<String, ? extends InAppPurchaseValidationResult> result) {
        if (inAppListener != null) inAppListener.onResponse(result);
    }

    public void deliverSubscriptionValidationFailure(String error, Throwable throwable) {
        if (subscriptionListener != null) subscriptionListener.onFailure(error, throwable);
    }

    public void deliverInAppValidationFailure(String error, Throwable throwable) {
        if (inAppListener != null) inAppListener.onFailure(error, throwable);
    }

    public static class Builder {
        private final Context context;
        private final Store store;
        private boolean logSubscriptions;
        private boolean autoLogInApps;
        private boolean sandbox;
        private SubscriptionPurchaseEventDataSource subscriptionDataSource;
        private InAppPurchaseEventDataSource inAppDataSource;
        private SubscriptionPurchaseValidationResultListener subscriptionListener;
        private InAppPurchaseValidationResultListener inAppListener;

        public Builder(Context context, Store store) {
            this.context = context;
            this.store = store;
        }

        public Builder logSubscriptions(boolean logSubscriptions) {
            this.logSubscriptions = logSubscriptions;
            return this;
        }

        public Builder autoLogInApps(boolean autoLogInApps) {
            this.autoLogInApps = autoLogInApps;
            return this;
        }

        public Builder setSandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        public Builder setSubscriptionPurchaseEventDataSource(SubscriptionPurchaseEventDataSource dataSource) {
            this.subscriptionDataSource = dataSource;
            return this;
        }

        public Builder setInAppPurchaseEventDataSource(InAppPurchaseEventDataSource dataSource) {
            this.inAppDataSource = dataSource;
            return this;
        }

        public Builder setSubscriptionValidationResultListener(SubscriptionPurchaseValidationResultListener listener) {
            this.subscriptionListener = listener;
            return this;
        }

        public Builder setInAppValidationResultListener(InAppPurchaseValidationResultListener listener) {
            this.inAppListener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(this);
        }
    }
}
