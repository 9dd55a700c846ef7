package com.ixtefen.example;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's Google Play services, as apps see them through GoogleApiAvailability: present and
 * up to date (the Play services app itself, with Google's signature, can't be installed under
 * Robolectric, so the library's own check would always report it missing). Registered in
 * robolectric.properties; a test may make Play services missing or out of date with
 * {@link #setAvailability}, until the next test.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static volatile int availability = ConnectionResult.SUCCESS;

    /** What the device's Play services answer from now on (a ConnectionResult code). */
    public static void setAvailability(int connectionResult) {
        availability = connectionResult;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return availability;
    }

    @Resetter
    public static void reset() {
        availability = ConnectionResult.SUCCESS;
    }
}
