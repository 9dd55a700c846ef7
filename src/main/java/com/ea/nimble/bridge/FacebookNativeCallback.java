/*
 * Forwards each request result, tagged with the id given at construction, to BaseNativeCallback,
 * and passes that id to nativeFinalize when the object is finalized.
 */
package com.ea.nimble.bridge;

import com.ea.nimble.IFacebook;

public class FacebookNativeCallback implements IFacebook.RequestCallback {

    private int m_id;

    public FacebookNativeCallback(int id) {
        m_id = id;
    }

    @Override
    public void callback(String serializedResponse, com.ea.nimble.Error error) {
        BaseNativeCallback.sendNativeCallback(m_id, serializedResponse, error);
    }

    @Override
    public void finalize() {
        BaseNativeCallback.nativeFinalize(m_id);
    }

}
