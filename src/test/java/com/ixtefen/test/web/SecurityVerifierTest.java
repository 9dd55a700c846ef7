/*
 * Covers the security verifier calls of SecurityVerifierFeature for a guest session. These include
 * reading bind info, binding an email by OTP, verifying identity by OTP or by secondary password,
 * rebind, cancel and unbind, and swapping to another account. Tests seed and read the account's
 * security record through SecurityRoutes and take OTPs from SecurityRoutes.lastOtp. Every reply is
 * read as a Unity message through result, which clears the list so the next wait sees only new
 * messages.
 */
package com.ixtefen.test.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.gmsdkunity.features.SecurityVerifierFeature;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.stubs.backend.Accounts;
import com.ixtefen.stubs.backend.SecurityRoutes;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class SecurityVerifierTest extends BridgeTest {

    private static final String EMAIL = "lan@mail.test";
    private static final String NEW_EMAIL = "lan.new@mail.test";

    /** Logs in as a guest; returns the stand-in's account of that session. */
    private Accounts.Account login() {
        // Logs in as a guest and maps the returned access token to the backend's Account, whose
        // security record the tests then edit directly.
        String token = json(loginAsGuest()).get("accessToken").getAsString();
        return Accounts.byAccessToken(token);
    }

    /** The result of Unity message [method], taken off the received list. */
    private JsonObject result(String method) {
        // Clearing after each read matters because some tests await the same method name twice,
        // such as CancelBindRequestResult. Without it, the second wait could return the first
        // message.
        JsonObject result = json(host.awaitUnity(method));
        UnityPlayer.clearMessages();
        return result;
    }

    @Test
    public void bindInfoIsWhatTheBackendHolds() {
        Accounts.Account account = login();
        SecurityVerifierFeature.getSecurityVerifierBindInfo();
        // With nothing bound yet, the call answers 5000 instead of a bindInfoItem.
        assertEquals(5000, result("GetBindInfoResult").get("resultCode").getAsInt());

        SecurityRoutes.security(account).email = EMAIL;
        SecurityRoutes.security(account).mobile = "84912345678";
        SecurityVerifierFeature.getSecurityVerifierBindInfo();
        JsonObject item = result("GetBindInfoResult").getAsJsonObject("bindInfoItem");
        assertEquals(EMAIL, item.get("email").getAsString());
        assertEquals("84912345678", item.get("mobile").getAsString());
        // With only email and mobile set, there is no pending email and no cooldown.
        assertEquals("", item.get("emailToBe").getAsString());
        assertFalse(item.get("isInCoolDown").getAsBoolean());
    }

    @Test
    public void bindAnEmailWithTheOtpSentToIt() {
        Accounts.Account account = login();
        // Counts the requests the backend has served so far, to show that the next call makes
        // none.
        int served = host.backend.served().size();
        SecurityVerifierFeature.getSecurityVerifierBindAccountOtp(0, EMAIL, "", "en");
        // Asking for a bind OTP before any bind request is refused with -2 without reaching the
        // backend.
        assertEquals(-2, result("BindSendOtpResult").get("resultCode").getAsInt());
        assertEquals(served, host.backend.served().size());

        // Creating the bind request with the secondary password is what lets the following OTP
        // send succeed.
        SecurityVerifierFeature.createSecurityVerifierBindRequest(0, EMAIL, "second-pw");
        assertEquals(0, result("CreateBindRequestResult").get("resultCode").getAsInt());
        SecurityVerifierFeature.getSecurityVerifierBindAccountOtp(0, EMAIL, "", "en_US");
        assertEquals(0, result("BindSendOtpResult").get("resultCode").getAsInt());
        String otp = SecurityRoutes.lastOtp(EMAIL);
        // Picks a code that differs from the real one: if the OTP is 000000 the wrong code is
        // 111111, otherwise it is 000000. That code is refused with 5005.
        String wrong = otp.equals("000000") ? "111111" : "000000";
        SecurityVerifierFeature.verifySecurityVerifierBindAccountOtp(0, EMAIL, wrong);
        assertEquals(5005, result("VerifyBindOtpResult").get("resultCode").getAsInt());
        SecurityVerifierFeature.verifySecurityVerifierBindAccountOtp(0, EMAIL, otp);
        assertEquals(0, result("VerifyBindOtpResult").get("resultCode").getAsInt());
        // Verifying the correct OTP writes the email and the secondary password into the account's
        // security record.
        assertEquals(EMAIL, SecurityRoutes.security(account).email);
        assertEquals("second-pw", SecurityRoutes.security(account).secondaryPassword);
    }

    @Test
    public void identityByOtpAndBySecondaryPassword() {
        Accounts.Account account = login();
        SecurityRoutes.security(account).email = EMAIL;
        SecurityRoutes.security(account).secondaryPassword = "second-pw";
        SecurityVerifierFeature.getSecurityVerifierBindAccountOtp(0, EMAIL, "", "en_US");
        assertEquals(0, result("BindSendOtpResult").get("resultCode").getAsInt());
        // The OTP sent to the bound email verifies identity with result 0.
        SecurityVerifierFeature.verifySecurityVerifierIdentityByOTP(0, EMAIL, SecurityRoutes.lastOtp(EMAIL));
        assertEquals(0, result("BindVerifyIdentifyResult").get("resultCode").getAsInt());

        SecurityVerifierFeature.verifySecurityVerifierIdentityByPassword("not-it");
        // A wrong secondary password gives 5010; the seeded one gives 0.
        assertEquals(5010, result("BindVerifyIdentifyWithSecondaryPasswordResult").get("resultCode").getAsInt());
        SecurityVerifierFeature.verifySecurityVerifierIdentityByPassword("second-pw");
        assertEquals(0, result("BindVerifyIdentifyWithSecondaryPasswordResult").get("resultCode").getAsInt());
    }

    @Test
    public void rebindWaitsItsCountdownUntilCancelledThenUnbind() {
        Accounts.Account account = login();
        SecurityRoutes.security(account).email = EMAIL;
        SecurityRoutes.security(account).secondaryPassword = "second-pw";
        SecurityVerifierFeature.createSecurityVerifierRebindRequest(0, NEW_EMAIL);
        // A rebind requested before identity is verified is refused with 5008.
        assertEquals(5008, result("CreateRebindRequestResult").get("resultCode").getAsInt());

        SecurityVerifierFeature.verifySecurityVerifierIdentityByPassword("second-pw");
        // This result is taken off the list unchecked; the verified identity then lets the rebind
        // request through.
        result("BindVerifyIdentifyWithSecondaryPasswordResult");
        SecurityVerifierFeature.createSecurityVerifierRebindRequest(0, NEW_EMAIL);
        assertEquals(0, result("CreateRebindRequestResult").get("resultCode").getAsInt());
        SecurityVerifierFeature.getSecurityVerifierBindAccountOtp(0, NEW_EMAIL, "", "en_US");
        result("BindSendOtpResult");
        SecurityVerifierFeature.verifySecurityVerifierBindAccountOtp(0, NEW_EMAIL, SecurityRoutes.lastOtp(NEW_EMAIL));
        assertEquals(0, result("VerifyBindOtpResult").get("resultCode").getAsInt());
        SecurityVerifierFeature.getSecurityVerifierBindInfo();
        JsonObject item = result("GetBindInfoResult").getAsJsonObject("bindInfoItem");
        // After the new email's OTP is verified, the bound email is still the old one. The new
        // address waits as emailToBe while a countdown runs.
        assertEquals(EMAIL, item.get("email").getAsString());
        assertEquals(NEW_EMAIL, item.get("emailToBe").getAsString());
        assertTrue(item.get("isInCoolDown").getAsBoolean());
        assertTrue(item.get("requestExecCountdown").getAsInt() > 0);

        SecurityVerifierFeature.cancelSecurityVerifierRequest();
        assertEquals(0, result("CancelBindRequestResult").get("resultCode").getAsInt());
        // The first cancel succeeds. A second cancel finds no request left and gets 5015, and the
        // bound email is unchanged.
        SecurityVerifierFeature.cancelSecurityVerifierRequest();
        assertEquals(5015, result("CancelBindRequestResult").get("resultCode").getAsInt());
        assertEquals(EMAIL, SecurityRoutes.security(account).email);

        // Identity is verified again before the unbind request, which then succeeds.
        SecurityVerifierFeature.verifySecurityVerifierIdentityByPassword("second-pw");
        result("BindVerifyIdentifyWithSecondaryPasswordResult");
        SecurityVerifierFeature.createSecurityVerifierUnbindRequest();
        assertEquals(0, result("CreateUnbindRequestResult").get("resultCode").getAsInt());
    }

    @Test
    public void swapToTheAccountThatOwnsTheEmail() {
        login();
        // A second account, created with Accounts.create(4), owns the email the swap will target;
        // the guest account stays logged in.
        Accounts.Account old = Accounts.create(4);
        SecurityRoutes.security(old).email = EMAIL;
        SecurityVerifierFeature.onSwapComplete();
        // Completing a swap before any swap OTP is verified gives 3010.
        assertEquals(3010, result("OnSwapComplete").get("resultCode").getAsInt());

        SecurityVerifierFeature.getSecurityVerifierSwapAccountOTP(0, EMAIL, "", "en_US");
        assertEquals(0, result("SwapSendOtpResult").get("resultCode").getAsInt());
        SecurityVerifierFeature.verifySecurityVerifierSwapOTP(0, EMAIL, SecurityRoutes.lastOtp(EMAIL));
        // Verifying the swap OTP names, by its openId, the account that owns the email.
        assertEquals(old.openId, result("SwapVerifyOtpResult").getAsJsonObject("data").get("openId").getAsString());
        SecurityVerifierFeature.onSwapComplete();
        JsonObject login = result("OnSwapComplete");
        assertEquals(0, login.get("resultCode").getAsInt());
        assertEquals(old.openId, login.get("openId").getAsString());
        assertTrue(AccountManager.isLoggedIn());
        // Completing the swap now logs in as that account: the new access token maps to the very
        // same Account object.
        assertSame(old, Accounts.byAccessToken(login.get("accessToken").getAsString()));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
