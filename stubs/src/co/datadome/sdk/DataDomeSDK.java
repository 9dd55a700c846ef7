// Stand-in for DataDome's Android SDK entry point (co.datadome.sdk.DataDomeSDK), a bot-protection
// service that is not served here. Only the members the SDK calls: a builder that holds the
// settings and the DataDome cookie. No challenge is ever raised; requests pass through.
package co.datadome.sdk;

import android.app.Application;
import android.view.MotionEvent;

public class DataDomeSDK {

    public enum BackBehaviour {
        GO_BACK
    }

    public static Builder with(Application application, String clientKey, String appVersion) {
        return new Builder(application, clientKey, appVersion);
    }

    public static class Builder {
        final Application application;
        final String clientKey;
        final String appVersion;
        DataDomeSDKListener listener;
        boolean bypassAcceptHeader;
        boolean loggerActive;
        BackBehaviour backBehaviour = BackBehaviour.GO_BACK;
        private volatile String cookie = "";

        Builder(Application application, String clientKey, String appVersion) {
            this.application = application;
            this.clientKey = clientKey;
            this.appVersion = appVersion;
        }

        public Builder listener(DataDomeSDKListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder bypassAcceptHeader(boolean bypass) {
            this.bypassAcceptHeader = bypass;
            return this;
        }

        public Builder activateDatadomeLogger(boolean active) {
            this.loggerActive = active;
            return this;
        }

        public Builder backBehaviour(BackBehaviour backBehaviour) {
            this.backBehaviour = backBehaviour;
            return this;
        }

        public void setCookie(String cookie) {
            this.cookie = cookie == null ? "" : cookie;
        }

        /** The DataDome cookie last set or received, with its attributes; "" when there is none. */
        public String getCookieWithAttributes() {
            return cookie;
        }

        /** Touch events feed the bot detection, which this stand-in does not run. */
        public void handleTouchEvent(MotionEvent event) {
        }

        /** Events feed the bot detection, which this stand-in does not run. */
        public void logEvent(DataDomeEvent event) {
        }
    }
}
