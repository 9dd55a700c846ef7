/*
 * Tests picking an image or a video through ShareDelegate and FileUtils. Each pick opens a
 * GET_CONTENT picker that waits on the host; the test answers it with a content uri for a prepared
 * file and reads the JSON result sent to Unity. A readable pick yields a copy in the app's files
 * directory, an unreadable one yields no path, and a cancelled pick sends no OnSelect message.
 */
package com.ixtefen.test.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.example.Host;
import com.ixtefen.gmsdkunity.ShareDelegate;
import com.ixtefen.gmsdkunity.utils.FileUtils;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MediaPickTest extends BridgeTest {

    /** Answers the picker in front with [file], as the picker app gives it: a content uri. */
    private void pick(String type, File file) {
        // Only the first waiting activity is answered, so this expects exactly the picker just
        // opened to be in front.
        Host.Outside picker = host.waiting().get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(type, picker.intent.getType());
        // The file is handed over as a content uri, so the app must copy it through a resolver
        // rather than by path.
        host.deliverResult(Activity.RESULT_OK, new Intent().setData(ShareFiles.contentUri(host.app, file)));
    }

    /** The picked file's readable copy named in [json]: same bytes, in the app's files. */
    private void assertCopy(File picked, String json) throws IOException {
        JsonObject result = JsonParser.parseString(json).getAsJsonObject();
        File copy = new File(result.get("data").getAsString());
        // The copy keeps the picked file's name, directly under the app's files directory.
        assertEquals(new File(host.app.getFilesDir(), picked.getName()), copy);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void shareDelegatePicksImage() throws IOException {
        File photo = ShareFiles.png(host.app.getCacheDir(), "photo.png");
        ShareDelegate.selectImage();
        host.pump();
        pick("image/*", photo);
        assertCopy(photo, host.awaitUnity("OnSelectImageResult"));
    }

    @Test
    public void fileUtilsPicksVideo() throws IOException {
        // The video comes from the external cache, so the pick also works from a second storage
        // location.
        File clip = ShareFiles.video(host.app.getExternalCacheDir(), "clip.mp4");
        FileUtils.selectVideo();
        host.pump();
        pick("video/*", clip);
        String json = host.awaitUnity("OnSelectVideoResult");
        // The last message's first entry is the object Unity was sent to; the FileUtils call must
        // report under FileUtils.
        assertEquals("FileUtils", UnityPlayer.messages().get(UnityPlayer.messages().size() - 1)[0]);
        assertCopy(clip, json);
    }

    /** A picked file that can't be read any more gives no path, and the result still arrives. */
    @Test
    public void unreadablePickSendsNoPath() {
        // The file is never created, so the uri points at nothing readable.
        File gone = new File(host.app.getCacheDir(), "gone.png");
        ShareDelegate.selectImage();
        host.pump();
        pick("image/*", gone);
        assertNoPath(host.awaitUnity("OnSelectImageResult"));
        // The list is emptied so the video round starts with no messages left from the image
        // round.
        UnityPlayer.clearMessages();

        FileUtils.selectVideo();
        host.pump();
        pick("video/*", gone);
        assertNoPath(host.awaitUnity("OnSelectVideoResult"));
    }

    private static void assertNoPath(String json) {
        JsonObject result = JsonParser.parseString(json).getAsJsonObject();
        assertTrue(json, !result.has("data") || result.get("data").isJsonNull());
    }

    @Test
    public void cancelledPickSendsNothing() {
        ShareDelegate.selectVideo();
        FileUtils.selectImage();
        host.pump();
        host.deliverResult(Activity.RESULT_CANCELED, null);
        // One cancel is delivered for each of the two pickers opened above.
        host.deliverResult(Activity.RESULT_CANCELED, null);
        // The settle gives any late result time to arrive before the absence is checked.
        host.settle(200);
        assertTrue(host.waiting().isEmpty());
        for (String[] message : UnityPlayer.messages()) {
            // The second entry is the method name; no OnSelect result may appear after a cancel.
            assertTrue(message[1], !message[1].startsWith("OnSelect"));
        }
    }
}
