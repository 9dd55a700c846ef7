/*
 * Drives the Unity bridge's system-share calls and checks two things: the Android share sheet they
 * open, and the JSON the bridge sends to Unity's OnShareCallback. sharedIntent waits for the
 * outgoing chooser, checks that it can report the chosen app, and unwraps the send intent inside
 * it. Each test then answers the chooser through the host and reads the callback. A missing file
 * or empty text fails with the invalid-parameter JSON before any sheet opens.
 */
package com.ixtefen.test.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixtefen.example.Host;
import com.ixtefen.gmsdkunity.ShareDelegate;
import com.ixtefen.test.BridgeTest;

import org.junit.Test;

import java.io.File;

public class SystemShareTest extends BridgeTest {

    /**
     * Compared verbatim, so field order and spacing in the bridge's message matter.
     */
    private static final String SUCCESS = "{\"resultCode\":0,\"message\":\"Success\"}";
    private static final String INVALID = "{\"resultCode\":1006,\"message\":\"The parameter is invalid\"}";

    /** Waits for the share sheet the SDK opens, and returns the intent it offers to the apps. */
    private Intent sharedIntent() {
        // Polls the host's pending outgoing intents in 20 ms steps for up to 10 seconds; get(0)
        // throws if none arrived.
        long end = System.currentTimeMillis() + 10_000;
        while (host.waiting().isEmpty() && System.currentTimeMillis() < end) {
            host.settle(20);
        }
        Host.Outside chooser = host.waiting().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertTrue(chooser.intent.hasExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER));
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that inner intent carries
        // the shared data.
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void textWithPreview() {
        File preview = ShareFiles.png(host.app.getCacheDir(), "preview.png");
        ShareDelegate.shareTextToSystem("hello", "Title", preview.getPath());
        Intent send = sharedIntent();
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
        // The preview reaches the sheet in the clip data, as the FileProvider uri of the PNG.
        assertEquals(ShareFiles.contentUri(host.app, preview), send.getClipData().getItemAt(0).getUri());
        // Even a cancelled sheet is expected to report Success to Unity.
        host.deliverResult(Activity.RESULT_CANCELED, null);
        assertEquals(SUCCESS, host.awaitUnity("OnShareCallback"));
    }

    @Test
    public void textWithoutTitleHasNoPreview() {
        File preview = ShareFiles.png(host.app.getCacheDir(), "preview.png");
        // An empty title leaves the preview out, even when the preview path is valid.
        ShareDelegate.shareTextToSystem("hello", "", preview.getPath());
        Intent send = sharedIntent();
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        // Android puts the text in the clip when it starts the sheet; no preview image is there.
        assertNull(send.getClipData().getItemAt(0).getUri());
        host.deliverResult(Activity.RESULT_OK, null);
        assertEquals(SUCCESS, host.awaitUnity("OnShareCallback"));
    }

    @Test
    public void image() {
        File png = ShareFiles.png(host.app.getFilesDir(), "shot.png");
        ShareDelegate.shareImageToSystem(png.getPath());
        Intent send = sharedIntent();
        Uri uri = ShareFiles.contentUri(host.app, png);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue(send.getType().startsWith("image/"));
        // The read grant must be set so the receiving app can open the content uri.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        host.deliverResult(Activity.RESULT_OK, null);
        assertEquals(SUCCESS, host.awaitUnity("OnShareCallback"));
    }

    @Test
    public void video() {
        // The file lives in the external files dir, and its FileProvider uri must still be what
        // reaches the sheet.
        File mp4 = ShareFiles.video(host.app.getExternalFilesDir(null), "clip.mp4");
        ShareDelegate.shareVideoToSystem(mp4.getPath());
        Intent send = sharedIntent();
        assertEquals(ShareFiles.contentUri(host.app, mp4), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue(send.getType().startsWith("video/"));
        host.deliverResult(Activity.RESULT_OK, null);
        assertEquals(SUCCESS, host.awaitUnity("OnShareCallback"));
    }

    @Test
    public void missingFileOrTextIsInvalid() {
        ShareDelegate.shareImageToSystem(new File(host.app.getFilesDir(), "gone.png").getPath());
        assertEquals(INVALID, host.awaitUnity("OnShareCallback"));
        // No chooser may be opened when the file is missing.
        assertTrue(host.waiting().isEmpty());
        // Clears the messages recorded for Unity before the second case.
        com.unity3d.player.UnityPlayer.clearMessages();
        // Empty text is invalid even with a title.
        ShareDelegate.shareTextToSystem("", "Title", "");
        assertEquals(INVALID, host.awaitUnity("OnShareCallback"));
    }
}
