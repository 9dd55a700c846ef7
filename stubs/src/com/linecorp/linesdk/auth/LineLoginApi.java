// Stand-in for the LINE SDK (com.linecorp.linesdk.auth.LineLoginApi): the login intent opens the
// stand-in LINE login screen (LineAuthenticationActivity), whose answer is read back here.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

import java.util.ArrayList;

public final class LineLoginApi {
    private LineLoginApi() {
    }

    /**
     * Only the scope codes of params reach the login screen here; the LINE SDK's other login
     * parameters, such as the nonce and bot prompt, are dropped.
     */
    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(LineAuthenticationActivity.EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(LineAuthenticationActivity.EXTRA_SCOPES, scopes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null,
                    new LineApiError(-1, "Callback intent is null"));
        }
        String code = intent.getStringExtra(LineAuthenticationActivity.EXTRA_RESPONSE_CODE);
        LineApiResponseCode responseCode;
        try {
            responseCode = code == null ? LineApiResponseCode.INTERNAL_ERROR : LineApiResponseCode.valueOf(code);
        } catch (IllegalArgumentException e) {
            responseCode = LineApiResponseCode.INTERNAL_ERROR;
        }
        if (responseCode == LineApiResponseCode.SUCCESS) {
            String token = intent.getStringExtra(LineAuthenticationActivity.EXTRA_ACCESS_TOKEN);
            return new LineLoginResult(responseCode, new LineCredential(new LineAccessToken(token)), LineApiError.DEFAULT);
        }
        String message = intent.getStringExtra(LineAuthenticationActivity.EXTRA_ERROR_MESSAGE);
        return new LineLoginResult(responseCode, null,
                new LineApiError(-1, message == null ? "Login result is missing" : message));
    }
}
