/*
 * Bridges the Play Games recall flow to the game. Each entry point creates a recall manager on the
 * UI thread from the game activity. It then turns the manager's callback result into a BaseResult
 * and sends it to the game under its own message type. On success the unwrapped value goes into
 * message, and on failure the SDK error is copied in. Recall login chains two calls: token
 * retrieval, then login restore.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.login.pgs.PlayGamesRecallManager;
import com.ixtefen.sdk.android.login.pgs.model.RecallToken;
import com.ixtefen.sdk.android.model.MSDKError;

import java.util.List;

public class PlayGamesRecall {
    public static void savePlayGamesToken() {
        // Without an activity the call returns silently and the game receives no message.
        if (SdkUnity.getGameActivity() == null) {
            return;
        }
        // A new manager is created for each call, on the UI thread.
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            PlayGamesRecallManager manager = new PlayGamesRecallManager(SdkUnity.getGameActivity());
            manager.saveToken((result) -> {
                BaseResult authResult = new BaseResult();
                if (result.isSuccess()) {
                    String token = result.unwrap();
                    authResult.message = token;
                } else {
                    MSDKError error = result.getErrorInfo();
                    authResult.setMSDKError(error);
                }
                SdkUnity.sendToGame(MsgType.OnSavePlayGamesToken, authResult);
            });
        });
    }

    public static void checkPlayGamesSignInState() {
        if (SdkUnity.getGameActivity() == null) {
            return;
        }
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            PlayGamesRecallManager manager = new PlayGamesRecallManager(SdkUnity.getGameActivity());
            manager.checkSignInState(result -> {
                BaseResult authResult = new BaseResult();
                if (result.isSuccess()) {
                    authResult.message = result.unwrap();
                } else {
                    MSDKError error = result.getErrorInfo();
                    authResult.setMSDKError(error);
                }
                SdkUnity.sendToGame(MsgType.OnCheckPlayGamesSignInState, authResult);
            });
        });
    }

    public static void recallPlayGamesLogin() {
        if (SdkUnity.getGameActivity() == null) {
            return;
        }
        SdkUnity.getGameActivity().runOnUiThread(() -> {
            // Kept final so the restore can be started from inside the retrieve callback.
            final PlayGamesRecallManager manager = new PlayGamesRecallManager(SdkUnity.getGameActivity());
            // Retrieves the stored recall tokens. Only the first token is used to restore the
            // login.
            manager.retrieveToken(result -> {
                BaseResult authResult = new BaseResult();
                if (result.isSuccess()) {
                    List<RecallToken> recallTokens = result.unwrap();
                    if (!recallTokens.isEmpty()) {
                        RecallToken token = recallTokens.get(0);
                        // authResult is filled inside the restore callback, so this path reports
                        // the restore outcome and not the retrieval outcome.
                        manager.restoreLogin(token, loginResult -> {
                            if (loginResult.isSuccess()) {
                                authResult.message = loginResult.unwrap();
                            } else {
                                MSDKError error = loginResult.getErrorInfo();
                                authResult.setMSDKError(error);
                            }
                            SdkUnity.sendToGame(MsgType.OnRecallPlayGamesLogin, authResult);
                        });
                        // The restore ends in its callback, which sends the result.
                        return;

                    } else {
                        // An empty token list is reported with resultCode -2 and a fixed message
                        // instead of an SDK error.
                        authResult.resultCode = -2;
                        authResult.message = "empty recallToken token";
                    }
                } else {
                    MSDKError error = result.getErrorInfo();
                    authResult.setMSDKError(error);
                }
                // Sends the result when retrieval failed or returned no tokens.
                SdkUnity.sendToGame(MsgType.OnRecallPlayGamesLogin, authResult);
            });
        });
    }
}
