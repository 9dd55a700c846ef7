// Stand-in for the Twitter Kit (com.twitter.sdk.android:twitter-core), which no registry here
// serves: the API error that a failed Twitter API response becomes.
package com.twitter.sdk.android.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

/**
 * Twitter Kit's exception also gives the response's rate limit, which this stub does not.
 */
public class TwitterApiException extends RuntimeException {
    private final Response<?> response;
    private final String errorMessage;
    private final int errorCode;

    public TwitterApiException(Response<?> response) {
        super("HTTP request failed, Status: " + response.code());
        this.response = response;
        JsonObject error = readError(response);
        this.errorMessage = error != null && error.has("message") ? error.get("message").getAsString() : null;
        this.errorCode = error != null && error.has("code") ? error.get("code").getAsInt() : 0;
    }

    /** The first entry of the body's "errors" array, if the body has one. */
    private static JsonObject readError(Response<?> response) {
        try {
            if (response.errorBody() == null) return null;
            JsonElement body = JsonParser.parseString(response.errorBody().string());
            if (!body.isJsonObject() || !body.getAsJsonObject().has("errors")) return null;
            JsonArray errors = body.getAsJsonObject().getAsJsonArray("errors");
            return errors.size() > 0 && errors.get(0).isJsonObject() ? errors.get(0).getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getStatusCode() {
        return response.code();
    }

    public Response<?> getResponse() {
        return response;
    }
}
