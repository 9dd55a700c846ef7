/*
 * Relays push-listener events to BaseNativeCallback under the id given at construction, and passes
 * that id to nativeFinalize when the object is finalized.
 */
package com.ea.nimble.bridge;

import com.ea.eadp.pushnotification.listeners.IPushListener;

public class PushTNGNativeCallback implements IPushListener {

    private int m_id;

    public PushTNGNativeCallback(int id) {
        m_id = id;
    }

    @Override
    public void onConnectionError(int code, String message) {
        // The second argument identifies the event: 0 connection error, 1 in-app success, 2
        // registration success, 3 tracking success.
        BaseNativeCallback.sendNativeCallback(m_id, 0, code, message);

    }

    @Override
    public void onGetInAppSuccess(int code, String message) {
        BaseNativeCallback.sendNativeCallback(m_id, 1, code, message);
    }

    @Override
    public void onRegistrationSuccess(int code, String message) {
        BaseNativeCallback.sendNativeCallback(m_id, 2, code, message);

    }

    @Override
    public void onTrackingSuccess(int code, String message) {
        BaseNativeCallback.sendNativeCallback(m_id, 3, code, message);
    }

    @Override
    public void finalize() {
        BaseNativeCallback.nativeFinalize(m_id);
    }

}
