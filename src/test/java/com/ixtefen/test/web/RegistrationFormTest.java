/*
 * Runs the registration form as Unity would. It opens and closes the form through
 * RegistrationFormFeature, opens it again, plays the page side through Screen, and then reads the
 * verification info. Each step waits for the matching Unity message. awaitScript polls the form's
 * web view for the script the SDK evaluates in answer.
 */
package com.ixtefen.test.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.example.Host;
import com.ixtefen.example.Screen;
import com.ixtefen.gmsdkunity.features.RegistrationFormFeature;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.List;

public class RegistrationFormTest extends BridgeTest {

    @Test
    public void openCloseSubmitAndVerificationInfo() throws Exception {
        loginAsGuest();
        RegistrationFormFeature feature = new RegistrationFormFeature();
        // The first open and close only check that both dialog messages arrive.
        feature.openForm("VN", "vi_VN", false);
        host.awaitUnity("OnRegistrationFormDialogShown");
        feature.closeForm();
        host.awaitUnity("OnRegistrationFormDialogClosed");

        // Clears the earlier messages so the next wait for OnRegistrationFormDialogShown matches
        // the second open, not the first.
        UnityPlayer.clearMessages();
        feature.openForm("VN", "vi_VN", false);
        host.awaitUnity("OnRegistrationFormDialogShown");
        Screen.loadPages();
        List<WebView> webViews = Screen.webViews();
        WebView form = webViews.get(webViews.size() - 1);
        // The form URL carries the session's access token as a query parameter; on failure the URL
        // itself is the assertion message.
        assertTrue(form.getUrl(), form.getUrl().startsWith(Host.OAUTH_HOST + "/web/registration-form?access_token="));
        // The page asks for the requirement, the person fills the form in, the page reports.
        Screen.page("msdkRegistrationForm", "getRequirement", new String[]{"1", "onRequirement"});
        String script = awaitScript(form, "onRequirement");
        assertTrue(script, script.contains("game_requirement"));
        Screen.submitForm("{\"name\":\"Lan\",\"date_of_birth\":\"2001-04-30\"}");
        // The page exits after the submit. The result then reports the user as identified and the
        // form as displayed, and the dialog closes.
        Screen.page("msdkRegistrationForm", "onExit", new String[]{"false", "true", ""});
        JsonObject data = json(host.awaitUnity("OnRegistrationFormResult")).getAsJsonObject("data");
        assertTrue(data.get("hasUserIdentified").getAsBoolean());
        assertTrue(data.get("wasFormDisplayed").getAsBoolean());
        host.awaitUnity("OnRegistrationFormDialogClosed");

        feature.getUserVerificationInfo("VN");
        JsonObject info = json(host.awaitUnity("OnGetUserVerificationInfo"));
        // After the submit, the verification status for VN reads 1.
        assertEquals(1, info.getAsJsonObject("data").get("status").getAsInt());
    }

    /** Waits for the script the SDK runs in [webView] that names [text]. */
    private String awaitScript(WebView webView, String text) {
        // Polls for up to 10 seconds, pumping before each look and settling 20 ms after it. A null
        // script, or one without the text, keeps the loop waiting; running out of time throws an
        // AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            host.pump();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains(text)) return script;
            host.settle(20);
        }
        throw new AssertionError("no script with " + text);
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
