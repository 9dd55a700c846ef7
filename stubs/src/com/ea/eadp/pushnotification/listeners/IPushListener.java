// Stand-in for the EADP push notification listener (com.ea.eadp.pushnotification.listeners.IPushListener),
// not served here: the events the push service reports.
package com.ea.eadp.pushnotification.listeners;

public interface IPushListener {
    void onConnectionError(int code, String message);

    void onGetInAppSuccess(int code, String message);

    void onRegistrationSuccess(int code, String message);

    void onTrackingSuccess(int code, String message);
}
