/*
 * Exercises share features of the SDK that the game reaches only through the SDK's own classes,
 * not through the bridge. Each call gets `results::add` as its callback, and awaitResult polls the
 * host until that list fills, so results are read in the order they arrive. The dialog tests open
 * a ShareDialogManager on a fresh activity, then click its buttons. That manager's callback
 * records what it is sent and answers at once. The image loader test serves a PNG from a local
 * HTTP server and counts requests, which shows that a second load of the same URL makes none.
 */
package com.ixtefen.test.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.share.ShareManager;
import com.ixtefen.sdk.android.share.core.R;
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent;
import com.ixtefen.sdk.android.share.model.GameRequestParams;
import com.ixtefen.sdk.android.share.model.ShareImageFileContent;
import com.ixtefen.sdk.android.share.model.ShareTextContent;
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogContent;
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogManager;
import com.ixtefen.sdk.android.share.ui.dialog.ShareDialogParams;
import com.ixtefen.sdk.android.share.widget.VideoLayout;
import com.ixtefen.sdk.android.utils.ImageLoader;
import com.ixtefen.stubs.backend.StubBackend;
import com.ixtefen.test.BridgeTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;

/** The share jobs no bridge method reaches, run through the SDK's own API. */
public class ShareApiTest extends BridgeTest {

    /**
     * Filled by the callbacks under test; awaitResult removes entries from the front, so each call
     * to it consumes exactly one result.
     */
    private final List<Result<String>> results = new ArrayList<>();

    /**
     * Lets the host run in 20 ms steps for up to 10 seconds until a result arrives, then fails
     * with "no result" if none did.
     */
    private Result<String> awaitResult() {
        long end = System.currentTimeMillis() + 10_000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            host.settle(20);
        }
        assertFalse("no result", results.isEmpty());
        return results.remove(0);
    }

    /**
     * Casts without checking, so a Success here throws ClassCastException instead of giving an
     * assertion message.
     */
    private static int errorCode(Result<String> result) {
        return ((Result.Failure) result).getError().getCode();
    }

    @Test
    public void inviteFriendsIsUnsupported() {
        // The callback is expected to receive a Failure carrying code 1001.
        new ShareManager(host.game).inviteFriends(3, new GameRequestParams(), results::add);
        assertEquals(1001, errorCode(awaitResult()));
    }

    @Test
    public void facebookImageShare() {
        // ShareFiles writes a real 8x8 PNG into the app's cache dir, so the content points at a
        // file that exists.
        File png = ShareFiles.png(host.app.getCacheDir(), "fb.png");
        FacebookShareImageContent content = new FacebookShareImageContent.Builder()
                .images(new ShareImageFileContent(png.getPath()))
                .hashtag("game")
                .build();
        new ShareManager(host.game).share(3, content, results::add);
        // Without the Facebook app, Facebook's share dialog can't show a photo share: its error.
        Result<String> result = awaitResult();
        // Code 6000 wraps the Facebook error; only the cause's message tells this failure apart
        // from others with the same code.
        assertEquals(6000, errorCode(result));
        assertTrue(String.valueOf(result), ((Result.Failure) result).getError().getCause().getMessage()
                .startsWith("Unable to show the provided content"));
        // After the failed share, the game activity must be on top again, so no share screen is
        // left open.
        assertSame(host.game, host.top());
    }

    /** A share dialog on a screen of the app, whose sender answers the text it is given with "42". */
    private final List<ShareDialogContent> sent = new ArrayList<>();

    /**
     * Builds and sets up a bare FragmentActivity and shows the dialog on it. It then settles 100
     * ms so the dialog fragment is attached before the test looks up its views.
     */
    private FragmentActivity showDialog(ShareDialogParams params) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShareDialogManager manager = new ShareDialogManager(activity);
        manager.setCallback(new ShareDialogManager.Callback() {
            @Override
            public Object onSendAsync(ShareDialogContent content, Continuation<? super Result<String>> continuation) {
                sent.add(content);
                return new Result.Success<>("42");
            }

            @Override
            public int getRemainingCharCount(String text, int maxCharCount) {
                // Counts down from the max: for example, "hello" with a max of 280 leaves 275.
                return maxCharCount - text.length();
            }

            @Override
            public void onResult(Result<String> result) {
                results.add(result);
            }
        });
        // The supplier lambda returns the params directly, so the suspend call finishes without
        // suspending.
        manager.show(continuation -> params);
        host.settle(100);
        return activity;
    }

    private static View dialogView(FragmentActivity activity, int id) {
        // Takes the first fragment in the activity's manager as the dialog; with no fragment,
        // get(0) throws.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        return dialog.requireDialog().findViewById(id);
    }

    @Test
    public void shareDialogSendsTextAndImage() {
        Uri image = Uri.fromFile(ShareFiles.png(host.app.getCacheDir(), "dialog.png"));
        // Hashtags traced: "game" gains a "#", "#fun" keeps its single "#", and "not a tag" is
        // dropped. This gives "#game #fun" after the content and link.
        ShareTextContent text = new ShareTextContent.Builder()
                .content("hello").link("https://game.example/x").hashtags("game", "#fun", "not a tag").build();
        FragmentActivity activity = showDialog(new ShareDialogParams(null, text, R.drawable.video_play_button,
                android.R.color.holo_blue_dark, R.string.share_dialog_send, true, 280, image, null));
        assertEquals("hello https://game.example/x #game #fun",
                ((TextView) dialogView(activity, R.id.share_content)).getText().toString());
        // The dialog shows the image rounded, so a RoundedBitmapDrawable in place of the
        // placeholder marks the load as done.
        awaitImage((ImageView) dialogView(activity, R.id.share_image), RoundedBitmapDrawable.class);
        dialogView(activity, R.id.send_button).performClick();
        Result<String> result = awaitResult();
        assertEquals("42", ((Result.Success<String>) result).getData());
        assertEquals("hello https://game.example/x #game #fun", sent.get(0).getText());
        assertEquals(image, sent.get(0).getImageUri());
        // Pumping lets the dismissal after sending run; the fragment list must then be empty.
        host.pump();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void shareDialogShowsVideoAndCancels() {
        Uri video = Uri.fromFile(ShareFiles.video(host.app.getCacheDir(), "dialog.mp4"));
        // With no text and only a video uri, the video layout must be shown and the text view
        // hidden.
        FragmentActivity activity = showDialog(new ShareDialogParams(null, null, R.drawable.video_play_button,
                android.R.color.holo_blue_dark, R.string.share_dialog_send, true, null, null, video));
        VideoLayout layout = (VideoLayout) dialogView(activity, R.id.share_video_layout);
        assertTrue(layout.isShown());
        assertFalse(dialogView(activity, R.id.share_content).isShown());
        dialogView(activity, R.id.close_button).performClick();
        // Closing yields code 1002, and the sender callback must never have run.
        assertEquals(1002, errorCode(awaitResult()));
        assertTrue(sent.isEmpty());
    }

    /** A laid-out 40x40 image view on the game's screen. */
    private ImageView imageView() {
        // The frame fixes the view at 40x40 and replaces the game's content; pumping lays it out
        // before any load starts.
        ImageView view = new ImageView(host.game);
        FrameLayout frame = new FrameLayout(host.game);
        frame.addView(view, new FrameLayout.LayoutParams(40, 40));
        host.game.setContentView(frame);
        host.pump();
        return view;
    }

    /** Waits until [view] shows a drawable of [type] (the loaded image in place of the placeholder). */
    private void awaitImage(ImageView view, Class<? extends Drawable> type) {
        long end = System.currentTimeMillis() + 10_000;
        // Polls in 20 ms host steps for up to 10 seconds; the placeholder fails the type check, so
        // only the loaded drawable ends the wait.
        while (!type.isInstance(view.getDrawable()) && System.currentTimeMillis() < end) {
            host.settle(20);
        }
        assertTrue(String.valueOf(view.getDrawable()), type.isInstance(view.getDrawable()));
    }

    @Test
    public void imageLoaderLoadsUrlFileAndContentUri() throws Exception {
        byte[] png = Files.readAllBytes(ShareFiles.png(host.app.getCacheDir(), "served.png").toPath());
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the URL; a
        // backlog of 0 uses the default.
        HttpServer images = HttpServer.create(new InetSocketAddress(StubBackend.ADDRESS, 0), 0);
        images.createContext("/avatar.png", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        try {
            String url = "http://api.sdk.test:" + images.getAddress().getPort() + "/avatar.png";
            ImageView first = imageView();
            ImageLoader.load(url).into(first);
            awaitImage(first, BitmapDrawable.class);
            // Keeps the request count after the first load, so the second load can be shown to add
            // none.
            int served = hits.get();
            assertTrue(served > 0);
            ImageView second = imageView();
            ImageLoader.load(url).into(second);
            awaitImage(second, BitmapDrawable.class);
            // An unchanged count proves the second view got the image without a new request to the
            // server.
            assertEquals(served, hits.get());
        } finally {
            // Stops with no delay even when an assertion failed, so the server never outlives the
            // test.
            images.stop(0);
        }
        File file = ShareFiles.png(host.app.getFilesDir(), "local.png");
        ImageView fromFile = imageView();
        ImageLoader.load(file).into(fromFile);
        awaitImage(fromFile, BitmapDrawable.class);
        ImageView fromContent = imageView();
        // The file sits in getFilesDir and is reached through its FileProvider content uri;
        // isCircular makes the result a RoundedBitmapDrawable.
        ImageLoader.load(ShareFiles.contentUri(host.app, file)).isCircular(true).into(fromContent);
        awaitImage(fromContent, RoundedBitmapDrawable.class);
    }
}
