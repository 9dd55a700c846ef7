/*
 * Drives the bridge's TikTok share calls against a TikTok app installed on demand. It checks the
 * request intent that app receives and the JSON sent to Unity's OnShareCallback. tiktokRequest
 * polls TikTokApp until a request lands and checks the fields every request shares;
 * TikTokApp.reply then answers it. Without the package installed, the share fails before any
 * request is sent. The picker test goes through the SDK's share screen and a document picker
 * first.
 */
package com.ixtefen.test.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.ixtefen.gmsdkunity.features.TiktokShare;
import com.ixtefen.stubs.tiktok.TikTokApp;
import com.ixtefen.test.BridgeTest;
import com.tiktok.open.sdk.share.ShareApi;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class TiktokShareTest extends BridgeTest {

    /**
     * Package that host.install makes present and that every request must target.
     */
    private static final String TIKTOK = "com.zhiliaoapp.musically";

    /** Waits until the TikTok app got a share request, and returns it. */
    private Intent tiktokRequest() {
        // Polls in 20 ms host steps for up to 10 seconds; the assert below fails the test if
        // nothing came.
        long end = System.currentTimeMillis() + 10_000;
        while (TikTokApp.request() == null && System.currentTimeMillis() < end) {
            host.settle(20);
        }
        Intent request = TikTokApp.request();
        assertNotNull("TikTok got no request", request);
        assertEquals(TIKTOK, request.getPackage());
        // The client key comes from the game's string resources, and the result activity named is
        // the SDK's TikTok entry activity.
        assertEquals(host.app.getString(com.ixtefen.game.fo4mvn.R.string.tiktok_client_key),
                request.getStringExtra(ShareApi.EXTRA_CLIENT_KEY));
        assertEquals("com.ixtefen.sdk.android.share.tiktok.TikTokEntryActivity",
                request.getStringExtra(ShareApi.EXTRA_RESULT_ACTIVITY));
        return request;
    }

    @Test
    public void imagesOnceTikTokIsInstalled() {
        File a = ShareFiles.png(host.app.getCacheDir(), "a.png");
        File b = ShareFiles.png(host.app.getCacheDir(), "b.png");
        String[] paths = {a.getPath(), b.getPath()};
        // Before install, the call must fail with code 1000 and send TikTok nothing.
        TiktokShare.shareImagesToTiktok(paths, false);
        assertEquals("{\"resultCode\":1000,\"message\":\"The application is not installed\"}",
                host.awaitUnity("OnShareCallback"));
        assertNull(TikTokApp.request());
        // Clears the messages recorded for Unity, so the second call's reply is read on its own.
        UnityPlayer.clearMessages();

        host.install(TIKTOK);
        TiktokShare.shareImagesToTiktok(paths, false);
        Intent request = tiktokRequest();
        assertEquals("IMAGE", request.getStringExtra(ShareApi.EXTRA_MEDIA_TYPE));
        assertEquals("DEFAULT", request.getStringExtra(ShareApi.EXTRA_FORMAT));
        // File paths reach TikTok as FileProvider content uri strings, in the order given.
        assertEquals(Arrays.asList(ShareFiles.contentUri(host.app, a).toString(), ShareFiles.contentUri(host.app, b).toString()),
                request.getStringArrayListExtra(ShareApi.EXTRA_MEDIA_PATHS));
        TikTokApp.reply(0, null);
        assertEquals("{\"resultCode\":0,\"message\":\"Success\"}", host.awaitUnity("OnShareCallback"));
        // Once TikTok replies, the game activity is back on top.
        assertSame(host.game, host.top());
    }

    @Test
    public void greenScreenVideoAndTikTokError() {
        host.install(TIKTOK);
        File first = ShareFiles.video(host.app.getCacheDir(), "first.mp4");
        File second = ShareFiles.video(host.app.getCacheDir(), "second.mp4");
        // Two paths are passed, but only the first reaches TikTok in this video case; true selects
        // the GREEN_SCREEN format.
        TiktokShare.shareVideoToTiktok(new String[]{first.getPath(), second.getPath()}, true);
        Intent request = tiktokRequest();
        assertEquals("VIDEO", request.getStringExtra(ShareApi.EXTRA_MEDIA_TYPE));
        assertEquals("GREEN_SCREEN", request.getStringExtra(ShareApi.EXTRA_FORMAT));
        assertEquals(Arrays.asList(ShareFiles.contentUri(host.app, first).toString()),
                request.getStringArrayListExtra(ShareApi.EXTRA_MEDIA_PATHS));
        // TikTok's -4 reply is reported to Unity as 1006, the invalid-parameter code.
        TikTokApp.reply(-4, "no permission");
        assertEquals("{\"resultCode\":1006,\"message\":\"The parameter is invalid\"}", host.awaitUnity("OnShareCallback"));
    }

    @Test
    public void shareScreenSharesPickedVideo() {
        host.install(TIKTOK);
        File clip = ShareFiles.video(host.app.getCacheDir(), "clip.mp4");
        // Opens the SDK's TikTok share screen, which asks for a document; pumping lets it start.
        TiktokShare.shareContentToTiktok();
        host.pump();
        assertEquals("com.ixtefen.sdk.android.share.tiktok.TiktokShareActivity", host.top().getClass().getName());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, host.waiting().get(0).intent.getAction());
        // The picked content uri must be passed on unchanged as the only media path.
        host.deliverResult(Activity.RESULT_OK, new Intent().setData(ShareFiles.contentUri(host.app, clip)));
        Intent request = tiktokRequest();
        assertEquals("VIDEO", request.getStringExtra(ShareApi.EXTRA_MEDIA_TYPE));
        assertEquals(Arrays.asList(ShareFiles.contentUri(host.app, clip).toString()),
                request.getStringArrayListExtra(ShareApi.EXTRA_MEDIA_PATHS));
        TikTokApp.reply(0, null);
        // Pumping after the reply lets the share screen close, so the game is on top again.
        host.pump();
        assertSame(host.game, host.top());
    }
}
