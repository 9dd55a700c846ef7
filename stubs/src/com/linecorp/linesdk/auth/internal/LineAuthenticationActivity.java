// Stand-in for the LINE SDK's login screen (com.linecorp.linesdk.auth.internal.LineAuthenticationActivity),
// where the LINE app asks the user to let the game read the profile. It answers as LINE does once
// the user agrees: a new access token for the channel, issued by LINE's server (the stand-in
// backend's token book) to this device's LINE user, kept on the device for the SDK's later calls
// (logout). Back answers as a cancel.
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixtefen.stubs.backend.ThirdPartyRoutes;

import java.util.UUID;

public class LineAuthenticationActivity extends Activity {
    public static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.channel_id";
    public static final String EXTRA_SCOPES = "com.linecorp.linesdk.scopes";
    public static final String EXTRA_RESPONSE_CODE = "com.linecorp.linesdk.response_code";
    public static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.access_token";
    public static final String EXTRA_ERROR_MESSAGE = "com.linecorp.linesdk.error_message";

    private static final String PREFERENCES = "com.linecorp.linesdk.accesstoken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);
        if (channelId == null || channelId.isEmpty()) {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_RESPONSE_CODE, "INTERNAL_ERROR")
                    .putExtra(EXTRA_ERROR_MESSAGE, "channel id is missing"));
            finish();
            return;
        }
        String token = ThirdPartyRoutes.platformToken(ThirdPartyRoutes.LINE, lineUserId(this));
        storeAccessToken(this, channelId, token);
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_RESPONSE_CODE, "SUCCESS")
                .putExtra(EXTRA_ACCESS_TOKEN, token));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_RESPONSE_CODE, "CANCEL"));
        finish();
    }

    /** The LINE user signed in to the LINE app on this device (one per device). */
    static String lineUserId(Context context) {
        android.content.SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String userId = preferences.getString("user_id", null);
        if (userId == null) {
            userId = "U" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("user_id", userId).apply();
        }
        return userId;
    }

    static void storeAccessToken(Context context, String channelId, String token) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(channelId, token).apply();
    }

    /** The access token the user gave this channel, or null; used by the stand-in API client. */
    public static String readAccessToken(Context context, String channelId) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(channelId, null);
    }

    public static void clearAccessToken(Context context, String channelId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(channelId).apply();
    }
}
