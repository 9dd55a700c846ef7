/*
 * Lets the game share text, images or video through MSDK's ShareManager, and lets the player pick
 * an image or video from the device. Sharing calls doShare, which reports success or failure to
 * the game as OnShareCallback. Picking starts a GET_CONTENT chooser with a request code; the host
 * activity must pass its result into onActivityResult, which turns the returned Uri into a file
 * path through getPathFromUri and sends it as OnSelectImageResult or OnSelectVideoResult. On API
 * 29 and later, getPathFromUri copies the content into the app's files directory and returns the
 * path of that copy.
 */
package com.ixtefen.gmsdkunity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.share.ShareManager;
import com.ixtefen.sdk.android.share.model.ShareContent;
import com.ixtefen.sdk.android.share.model.ShareImageFileContent;
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent;
import com.ixtefen.sdk.android.share.model.SystemShareTextContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ShareDelegate {

    public static class SelectMediaResult extends BaseResult {
        /**
         * File path found for the selected media; it can be null when no path could be resolved.
         */
        public String data;
    }

    /**
     * The outcome comes back in a callback: on success the message holds the unwrapped string, and
     * on failure the resultCode and message come from the error info.
     */
    protected static void doShare(int garenaChannelId, ShareContent content) {
        ShareManager shareManager = new ShareManager(SdkUnity.getGameActivity());
        shareManager.share(garenaChannelId, content, new Callback<String>() {
            @Override
            public void onResult(Result<String> result) {
                BaseResult resultData = new BaseResult();
                if (result.isSuccess()) {
                    resultData.message = result.unwrap();
                } else {
                    resultData.resultCode = result.getErrorInfo().getCode();
                    resultData.message = result.getErrorInfo().getMessage();
                }
                SdkUnity.sendToGame(MsgType.OnShareCallback, resultData);
            }
        });
    }

    public static void shareTextToSystem(String text, String previewTitle, String previewImagePath) {
        ShareContent content = new SystemShareTextContent.Builder()
                .setContent(text)
                .previewTitle(previewTitle)
                .previewImage(new ShareImageFileContent(previewImagePath))
                .build();

        // All three system-share methods pass -1 as the channel id.
        doShare(-1, content);
    }

    public static void shareImageToSystem(String imagePath) {
        ShareContent content = new ShareImageFileContent(imagePath);
        doShare(-1, content);
    }

    public static void shareVideoToSystem(String videoPath) {
        ShareContent content = new ShareVideoFileContent(videoPath);
        doShare(-1, content);
    }

    /**
     * Decodes the file into a Bitmap, compresses it again with the given format and quality, and
     * returns the bytes; any exception is logged and gives null.
     */
    private static byte[] getImageBytes(String imagePath, Bitmap.CompressFormat compressFormat, int compressRatio) {
        try {
            FileInputStream fis = new FileInputStream(imagePath);
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(compressFormat, compressRatio, stream);
            byte[] byteArray = stream.toByteArray();
            fis.close();
            return byteArray;
        } catch (Exception ex) {
            SdkUnity.logError("Exception in GetImageBytes(): " + ex.getMessage());
        }
        return null;
    }

    /**
     * onActivityResult matches these codes to choose which message to send; results with any other
     * code are ignored.
     */
    private static final int REQUEST_IMAGE_CODE = 1111;
    private static final int REQUEST_VIDEO_CODE = 1112;

    public static void selectImage() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("image/*");
        SdkUnity.getGameActivity().startActivityForResult(pickIntent, REQUEST_IMAGE_CODE);
    }

    public static void selectVideo() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("video/*");
        SdkUnity.getGameActivity().startActivityForResult(pickIntent, REQUEST_VIDEO_CODE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (SdkUnity.getGameActivity() == null) {
            return;
        }

        // A cancelled pick or a result with no Uri sends nothing to the game.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }

            SelectMediaResult data = new SelectMediaResult();
            data.data = getPathFromUri(SdkUnity.getGameActivity(), uri);

            if (requestCode == REQUEST_IMAGE_CODE) {
                SdkUnity.sendToGame(MsgType.OnSelectImageResult, data);
            } else if (requestCode == REQUEST_VIDEO_CODE) {
                SdkUnity.sendToGame(MsgType.OnSelectVideoResult, data);
            }
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        // From API 29, copy the content through a file descriptor into the app's files directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Reads the display name from the provider's first row to name the local copy.
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String fileName = returnCursor.getString(nameIndex);
                if (fileName != null) {
                    // Drop any directory parts so the copy stays inside the files directory
                    fileName = new File(fileName).getName();
                }
                // A file that already has this name in the files directory is overwritten, because
                // FileOutputStream truncates it.
                String filePath = context.getFilesDir().toString() + "/" + fileName;
                File file = new File(filePath);
                // Read from content resolver and store it into app local directory
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                     FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
                     FileOutputStream fos = new FileOutputStream(file)) {

                    int read;
                    int maxBufferSize = 1024;
                    byte[] buffers = new byte[maxBufferSize];
                    // Copies in chunks of up to 1024 bytes until read returns no more data.
                    while ((read = fis.read(buffers)) > 0) {
                        fos.write(buffers, 0, read);
                    }
                    fos.close();
                    fis.close();
                    return filePath;
                } catch (Exception e) {
                    // After a failed copy the cursor is closed in finally and execution falls
                    // through to the column lookup below.
                    e.printStackTrace();
                } finally {
                    returnCursor.close();
                }
            } else if (returnCursor != null) {
                returnCursor.close();
            }
        }

        // Fallback for API levels below 29 or a failed copy: a null cursor returns the Uri's own
        // path; otherwise the result is the DATA column of the first row, or null when there is no
        // row or no such column.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            boolean hasRow = cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            String path = hasRow && idx >= 0 ? cursor.getString(idx) : null;
            cursor.close();
            return path;
        }
    }
}
