// Stand-in for the LINE SDK (com.linecorp.linesdk.api.LineApiClient): logout forgets the access
// token the user gave this channel on this device (LINE's server is not reached).
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

public final class LineApiClient {
    private final Context context;
    private final String channelId;

    LineApiClient(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public LineApiResponse<?> logout() {
        if (LineAuthenticationActivity.readAccessToken(context, channelId) == null) {
            return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR,
                    new LineApiError(-1, "access token is null"));
        }
        LineAuthenticationActivity.clearAccessToken(context, channelId);
        return LineApiResponse.createAsSuccess(null);
    }
}
