// Stand-in for DataDome's co.datadome.sdk.DataDomeSDKListener: the callbacks a DataDome client
// gets about blocked requests. This stand-in never blocks, so nothing calls them here.
package co.datadome.sdk;

public abstract class DataDomeSDKListener {

    public void onError(int errorCode, String errorMessage) {
    }

    public void onCaptchaCancelled() {
    }
}
