/*
 * Starts TikTok sharing for the game. It either launches an activity by action name, or wraps file
 * paths into image or video share contents. The wrapped contents go into one TikTok content with
 * the green-screen flag, which is passed to the inherited doShare.
 */
package com.ixtefen.gmsdkunity.features;

import android.content.Intent;

import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.ShareDelegate;
import com.ixtefen.sdk.android.share.model.ShareImageContent;
import com.ixtefen.sdk.android.share.model.ShareVideoContent;
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareImageContent;
import com.ixtefen.sdk.android.share.tiktok.model.TiktokShareVideoContent;

public class TiktokShare extends ShareDelegate {
    public static void shareContentToTiktok() {
        // An implicit intent by action, so an activity must be declared with this action or
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent("com.ixtefen.sdk.android.action.TiktokShareActivity");
        SdkUnity.getGameActivity().startActivity(intent);
    }
    public static void shareImagesToTiktok(String[] images, boolean greenScreen) {
        // Builds one content per path in the same order. An empty array gives an empty image list,
        // and a null array throws.
        final ShareImageContent[] shareImageContents = new ShareImageContent[images.length];
        for (int i = 0; i < images.length; i++) {
            shareImageContents[i] = new ShareImageContent.Builder()
                    .filePath(images[i])
                    .build();
        }
        final TiktokShareImageContent shareContent = new TiktokShareImageContent.Builder()
                .images(shareImageContents)
                .greenScreen(greenScreen)
                .build();
        doShare(-2, shareContent);
    }
    public static void shareVideoToTiktok(String[] videoPathList, boolean greenScreen) {
        // Same order-preserving wrapping as for images, one video content per path.
        final ShareVideoContent[] shareVideoContents = new ShareVideoContent[videoPathList.length];
        for (int i = 0; i < videoPathList.length; i++) {
            shareVideoContents[i] = new ShareVideoContent.Builder()
                    .videoPath(videoPathList[i])
                    .build();
        }
        // All videos and the green-screen flag go into a single share content, so they are shared
        // in one request.
        final TiktokShareVideoContent shareContent = new TiktokShareVideoContent.Builder()
                .videos(shareVideoContents)
                .greenScreen(greenScreen)
                .build();
        doShare(-2, shareContent);
    }

}
