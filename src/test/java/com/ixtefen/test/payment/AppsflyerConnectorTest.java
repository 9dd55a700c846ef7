/*
 * After init(true, true, true) the purchase client reports sandbox on, and starting and then
 * stopping transaction observation switches isObserving on and off.
 */
package com.ixtefen.test.payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtefen.gmsdkunity.features.AppsflyerConnector;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

public class AppsflyerConnectorTest extends BridgeTest {

    @Test
    public void observesTransactionsOnceStarted() {
        AppsflyerConnector.init(true, true, true);
        assertTrue(AppsflyerConnector.afPurchaseClient.getSandbox());
        AppsflyerConnector.startObservingTransactions();
        assertTrue(AppsflyerConnector.afPurchaseClient.isObserving());
        AppsflyerConnector.stopObservingTransactions();
        assertFalse(AppsflyerConnector.afPurchaseClient.isObserving());
    }
}
