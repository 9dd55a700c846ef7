/*
 * Shows the Twitter OAuth fragment through its companion show method on a bare Robolectric
 * activity. It then plays the authorize redirect into the fragment's web view client and checks
 * that the fragment returns an OK result and removes itself.
 */
package com.ixtefen.test.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.identity.CustomTwitterOAuthFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/** The Twitter OAuth fragment, shown through its own API. */
public class TwitterOAuthTest extends ThirdPartyTest {

    @Test
    public void loadsTheAuthorizePageAndReturnsTheRedirectsResult() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<ActivityResult> result = new AtomicReference<>();
        // show returns true here, and the callback only records the ActivityResult for the checks
        // below; pump lets the fragment transaction and the page load run.
        assertTrue(CustomTwitterOAuthFragment.Companion.show(activity, new TwitterAuthConfig("key", "secret"), result::set));
        host.pump();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("OAUTH_FRAGMENT");
        assertNotNull(fragment);
        WebView webView = fragment.requireView().findViewById(com.ixtefen.sdk.android.login.twitter.R.id.tw_web_view);
        // The web view's last loaded URL must be the authorize page; its oauth_token query value
        // is the request token the redirect has to echo back.
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/oauth/authorize", page.getPath());
        String requestToken = page.getQueryParameter("oauth_token");

        // Twitter redirects to the callback with the verifier once the person authorizes.
        String redirect = "twittersdk://callback?oauth_token=" + requestToken + "&oauth_verifier=v1";
        // Returning true means the client consumed the callback URL instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        host.pump();
        assertEquals(Activity.RESULT_OK, result.get().getResultCode());
        assertNotNull(result.get().getData().getStringExtra("tk"));
        // The fragment puts a tk extra in its OK result and is gone from the manager after
        // finishing.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("OAUTH_FRAGMENT"));
    }
}
