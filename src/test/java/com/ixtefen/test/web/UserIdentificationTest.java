/*
 * Exercises UserIdentificationFeature for a guest session. It covers the identification form with
 * a skip, the requirement and verification info for a region, age-range results set through
 * setFakeAgeRangeResult, an unsupported locale, and the anti-addiction time limit. Each reply is
 * read as a Unity message, and form steps are played through Screen as the page would play them.
 */
package com.ixtefen.test.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.example.Screen;
import com.ixtefen.gmsdkunity.features.UserIdentificationFeature;
import com.ixtefen.stubs.backend.WebRoutes;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class UserIdentificationTest extends BridgeTest {

    @Test
    public void requestIdentificationThroughTheForm() throws Exception {
        loginAsGuest();
        UserIdentificationFeature feature = new UserIdentificationFeature();
        feature.requestIdentification("vi_VN", false);
        // The shown message's payload is the plain string onFormShown, not JSON.
        assertEquals("onFormShown", host.awaitUnity("OnUserIdentificationFormShown"));
        Screen.loadPages();
        Screen.submitForm("{\"skip\":\"true\"}");
        // The page exits after the skip submit, and the form result reports hasUserSkipped.
        Screen.page("msdkRegistrationForm", "onExit", new String[]{"true", "false", ""});
        JsonObject form = json(host.awaitUnity("OnUserIdentificationFormResult"))
                .getAsJsonObject("data").getAsJsonObject("formResult");
        assertTrue(form.get("hasUserSkipped").getAsBoolean());
        assertEquals("onFormClosed", host.awaitUnity("OnUserIdentificationFormClosed"));

        // A skipped form is not shown again unless forced.
        UnityPlayer.clearMessages();
        feature.requestIdentification("vi_VN", false);
        form = json(host.awaitUnity("OnUserIdentificationFormResult")).getAsJsonObject("data").getAsJsonObject("formResult");
        // The second request answers without showing the form, so its result arrives without any
        // Screen steps.
        assertFalse(form.get("wasFormDisplayed").getAsBoolean());
    }

    @Test
    public void requirementVerificationInfoAgeSignalsAndUnsupportedRegion() {
        loginAsGuest();
        UserIdentificationFeature feature = new UserIdentificationFeature();
        feature.getIdentificationFormRequirement("CN");
        JsonObject requirement = json(host.awaitUnity("OnGetIdentificationFormRequirement")).getAsJsonObject("data");
        assertTrue(requirement.get("isRequired").getAsBoolean());
        // For CN the form is required and the government minimum age is 18.
        assertEquals(18, requirement.get("govMinimumAge").getAsInt());
        feature.getUserVerificationInfo("CN");
        // UNVERIFIED
        assertEquals(4, json(host.awaitUnity("OnGetUserVerificationInfoResult")).getAsJsonObject("data").get("status").getAsInt());

        // The age range set here comes back in the result: the lower bound appears as a value of
        // 18, and the upper bound of -1 appears as hasValue false.
        feature.setFakeAgeRangeResult(0, 18, -1);
        feature.requestIdentification("en_US", false);
        JsonObject age = json(host.awaitUnity("OnUserIdentificationFormResult")).getAsJsonObject("data")
                .getAsJsonObject("verificationInfo").getAsJsonObject("thirdPartyAgeGroup");
        assertEquals(18, age.getAsJsonObject("ageLower").get("value").getAsInt());
        assertFalse(age.getAsJsonObject("ageUpper").get("hasValue").getAsBoolean());

        UnityPlayer.clearMessages();
        feature.requestIdentification("fr_FR", false);
        // A request with locale fr_FR fails with resultCode 1001.
        assertEquals(1001, json(host.awaitUnity("OnUserIdentificationFormResult")).get("resultCode").getAsInt());
    }

    @Test
    public void antiAddictionTimeLimit() {
        loginAsGuest();
        // Sets the vn requirement's play time to one second. The info first reports the game as
        // playable, and a time-limit message follows. The feature is asked with VN in upper case.
        WebRoutes.requirement("vn").playSeconds = 1;
        new UserIdentificationFeature().getAntiAddictionInfo("VN");
        JsonObject info = json(host.awaitUnity("OnGetAntiAddictionInfoResult")).getAsJsonObject("data");
        assertTrue(info.get("isPlayable").getAsBoolean());
        assertEquals("onTimeLimitReached", host.awaitUnity("OnGetAntiAddictionInfoTimeLimitReached"));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
