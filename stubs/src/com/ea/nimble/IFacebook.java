// Stand-in for EA Nimble's Facebook component contract (com.ea.nimble.IFacebook), not served here:
// only the request callback type.
package com.ea.nimble;

public interface IFacebook {

    interface RequestCallback {
        void callback(String serializedResponse, com.ea.nimble.Error error);
    }
}
