package com.ixtefen.gmsdkunity.utils;

import com.google.gson.Gson;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.unity3d.player.UnityPlayer;

/**
 * Sends the bridge's messages to Unity: to one game object, with the message type's name as the
 * method and the payload as text (a String as it is, anything else as JSON).
 */
public class UnityMessage {

    /**
     * The game object in the Unity scene that receives the bridge's messages.
     */
    public static final String GAME_OBJECT_NAME = "MSDKUnityBridge";

    private static final UnityMessage INSTANCE = new UnityMessage();

    private final Gson gson = new Gson();

    private UnityMessage() {
    }

    public static UnityMessage getInstance() {
        return INSTANCE;
    }

    public void sendToUnity(String msgName, Object data) {
        String message = data instanceof String ? (String) data : gson.toJson(data);
        SdkUnity.log("@UnityMessage.sendToUnity: " + msgName + ", " + message);
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, msgName, message);
    }
}
