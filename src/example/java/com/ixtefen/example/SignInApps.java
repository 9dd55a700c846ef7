package com.ixtefen.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.ixtefen.stubs.backend.ThirdPartyRoutes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Plays the person's part in the sign-in apps whose libraries are the real ones (Facebook, Google
 * sign-in through Play services): the platform's server issues the token (the stand-in backend's
 * token book), and the answer reaches the library as that app gives it. Callable from the console,
 * e.g. {@code com.ixtefen.example.SignInApps.googleSignIn("player@example.com")}.
 */
public final class SignInApps {
    private SignInApps() {
    }

    /**
     * The person signed in to Facebook on this device before: the Facebook SDK holds a current
     * access token of that user for this app (good for 60 days, as Facebook gives). Returns it.
     */
    public static String facebookSignedIn(String userId) {
        String token = ThirdPartyRoutes.platformToken(ThirdPartyRoutes.FACEBOOK, userId);
        long now = System.currentTimeMillis();
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "email", "user_friends"), Collections.emptyList(),
                Collections.emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(now + TimeUnit.DAYS.toMillis(60)), new Date(now), new Date(now + TimeUnit.DAYS.toMillis(90))));
        return token;
    }

    /**
     * Answers the waiting Google sign-in request of Play services as it does once the person picks
     * the account [email]: the account, with a one-time server auth code for it.
     */
    public static void googleSignIn(String email) {
        String code = ThirdPartyRoutes.platformToken(ThirdPartyRoutes.GOOGLE, email);
        Host.current().deliverResult(Activity.RESULT_OK, new Intent().putExtra("signInAccount", signInAccount(email, code)));
    }

    /** Answers the waiting Google sign-in request of Play services as it does when the person backs out. */
    public static void googleCancel() {
        Host.current().deliverResult(Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", 13));
    }

    /** Play services' answer, written as Play services writes it into the result. */
    private static SignInAccount signInAccount(String email, String serverAuthCode) {
        String id = String.valueOf(Math.abs((long) email.hashCode()));
        Parcel account = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(account);
        SafeParcelWriter.writeInt(account, 1, 3);
        SafeParcelWriter.writeString(account, 2, id, false);
        SafeParcelWriter.writeString(account, 4, email, false);
        SafeParcelWriter.writeString(account, 7, serverAuthCode, false);
        SafeParcelWriter.writeLong(account, 8, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 3600);
        SafeParcelWriter.writeString(account, 9, id, false);
        SafeParcelWriter.writeTypedList(account, 10, Collections.emptyList(), false);
        SafeParcelWriter.finishObjectHeader(account, header);
        account.setDataPosition(0);
        GoogleSignInAccount googleAccount = GoogleSignInAccount.CREATOR.createFromParcel(account);
        account.recycle();

        Parcel wrapper = Parcel.obtain();
        header = SafeParcelWriter.beginObjectHeader(wrapper);
        SafeParcelWriter.writeString(wrapper, 4, email, false);
        SafeParcelWriter.writeParcelable(wrapper, 7, googleAccount, 0, false);
        SafeParcelWriter.writeString(wrapper, 8, id, false);
        SafeParcelWriter.finishObjectHeader(wrapper, header);
        wrapper.setDataPosition(0);
        SignInAccount answer = SignInAccount.CREATOR.createFromParcel(wrapper);
        wrapper.recycle();
        return answer;
    }
}
