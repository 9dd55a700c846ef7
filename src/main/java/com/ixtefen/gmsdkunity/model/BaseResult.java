package com.ixtefen.gmsdkunity.model;

import com.google.gson.annotations.SerializedName;
import com.ixtefen.sdk.android.model.MSDKError;

/**
 * The payload every bridge message to Unity starts from: resultCode 0 means success, and message
 * carries text for the game (the error's text on failure).
 */
public class BaseResult {

    @SerializedName("resultCode")
    public int resultCode = 0;

    @SerializedName("message")
    public String message;

    /**
     * Copies the error's code and message into this result.
     */
    public void setMSDKError(MSDKError error) {
        if (error == null) {
            return;
        }
        resultCode = error.getCode();
        message = error.getMessage();
    }
}
