// Stand-in for AppsFlyer purchase-connector's com.appsflyer.api.Store: the store whose purchases
// the purchase client observes.
package com.appsflyer.api;

public enum Store {
    GOOGLE
}
