/*
 * Lets a Unity game pick images or videos, copy assets or bytes into app storage, and hear the
 * results back as JSON. selectImage and selectVideo start a system picker on the game activity.
 * The host activity must forward its onActivityResult to this class, which turns the returned
 * content URI into a file path and sends it to the Unity object FileUtils. The save and compress
 * helpers return JSON built from BaseMediaResult: on success resultCode is 0 and data holds the
 * absolute path; on failure resultCode is -2 and message holds the exception text. Most helpers
 * reach the activity through SdkUnity.getGameActivity, so one must be available when they run.
 */
package com.ixtefen.gmsdkunity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Request codes that onActivityResult matches to choose the Unity callback. For any other code
     * the path is still looked up but nothing is sent.
     */
    public static final int REQUEST_IMAGE_CODE = 0x100011; //文件选择
    public static final int REQUEST_VIDEO_CODE = 0x109092; //文件选择


    //选择本地的图片文件，返回文件的path
    public static void selectImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Only one item is requested, so onActivityResult reads just the single URI from getData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        SdkUnity.getGameActivity().startActivityForResult(intent, REQUEST_IMAGE_CODE);
    }

    //选择本地的视频文件，返回文件的path
    public static void selectVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        SdkUnity.getGameActivity().startActivityForResult(intent, REQUEST_VIDEO_CODE);
    }

    //结果通过Activity传递回来, 根据结果的uri获取文件路径
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 各个startActivityForResult的处理实现
        if (resultCode == Activity.RESULT_OK) {
            // A RESULT_OK result whose getData is null sends nothing to Unity.
            Uri uri = data.getData();
            if (uri != null) {
                BaseMediaResult mediaResult = new BaseMediaResult();
                // The path may be null when neither the sandbox copy nor the DATA column lookup
                // yields one; it is still sent as the data field.
                mediaResult.data = getPathFromUri(SdkUnity.getGameActivity(), uri);
                if (requestCode == REQUEST_IMAGE_CODE) {
                    sendToUnity(MsgType.OnSelectImageResult.name(), mediaResult);
                } else if (requestCode == REQUEST_VIDEO_CODE) {
                    sendToUnity(MsgType.OnSelectVideoResult.name(), mediaResult);
                }
            }
        }
    }


    //通过uri获取文件路径
    public static String getPathFromUri(Context context, Uri uri) {

        //兼容android Q以上的版本，把文件拷贝到沙盒
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The display name comes from the first row of the provider query. With a null cursor
            // or no row, this branch is skipped and the DATA column lookup below runs instead.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                //文件的displayName
                String docName = baseName(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)));
                //新文件路径（应用私有目录）
                String newFilePath = context.getFilesDir().toString() + "/" + docName;

                try {
                    // The canonical form resolves ".." and symlinks. For example, the display name
                    // ".." survives baseName, and filesDir/.. resolves to the parent directory,
                    // which does not start with filesDir/. The IOException is then caught below
                    // and the method falls back to the column lookup without writing anything.
                    String filesDirPath = context.getFilesDir().getCanonicalPath() + File.separator;
                    if (!new File(newFilePath).getCanonicalPath().startsWith(filesDirPath)) {
                        throw new IOException("Invalid display name: " + docName);
                    }
                    //构建输出流
                    File newFile = new File(newFilePath);
                    // The descriptor is opened read-only and try-with-resources closes all three.
                    // An existing file with the same name in the files directory is overwritten.
                    try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                         //构建输入流
                         FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                         FileOutputStream outputStream = new FileOutputStream(newFile)) {
                        //暂时作为中转缓存的数组
                        byte[] temp = new byte[1024];
                        int length;
                        // Copies in 1024-byte chunks; read returns -1 at end of stream, and a 0
                        // would also stop the loop.
                        while (((length = inputStream.read(temp)) > 0)) {
                            outputStream.write(temp, 0, length);
                        }
                        //关闭流，结束文件写入
                        outputStream.close();
                        inputStream.close();
                    }
                    // Returned only after the whole copy succeeds. Any exception, including a
                    // failed open, is printed and control falls through to the lookup below, with
                    // the cursor closed in finally.
                    return newFilePath;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        // Fallback for older Android versions and for failed copies: asks the provider for the
        // legacy DATA column of the first row.
        String path;
        //如果是一个文档
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            path = uri.getPath();
        } else {
            boolean hasRow = cursor.moveToFirst();
            //文件路径
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // A missing row or a missing column gives null instead of throwing.
            String url = hasRow && index >= 0 ? cursor.getString(index) : null;
            cursor.close();
            path = url;
        }
        return path;
    }

    private static String baseName(String name) {
        // Keeps only the last path segment, so a provider name like a/b.png becomes b.png and
        // cannot add directories; null passes through.
        return name == null ? null : new File(name).getName();
    }

    // 主动调Unity的FileUtils的方法
    public static void sendToUnity(String method, BaseResult object) {
        // Gson serializes the runtime class, so subclass fields such as BaseMediaResult.data are
        // included. UnitySendMessage then calls the named method on the GameObject called
        // FileUtils, passing the JSON as its single string argument.
        String jsonString = new Gson().toJson(object);
        SdkUnity.log("@FileUtils.sendToUnity: " + method + ", " + jsonString);
        UnityPlayer.UnitySendMessage("FileUtils", method, jsonString);
    }

    // 读取本地的Assets文件夹下的文件，返回字节流
    public static byte[] readAssetFile(String fileName) {
        // Reads the whole asset into memory. On an IOException, such as a missing asset, it
        // returns null instead of throwing, so callers must check the result.
        AssetManager assetManager = SdkUnity.getGameActivity().getAssets();
        try (InputStream inputStream = assetManager.open(fileName)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    // 压缩图片文件，并将结果保存到当前应用的files目录
    // return json result
    private static String compressImage(String path, Bitmap.CompressFormat format, int quality) {
        // Decodes the file into a Bitmap, re-encodes it with the given format and quality (0–100),
        // and hands the bytes to saveBytesToAppCache under the same file name.
        BaseMediaResult mediaResult = new BaseMediaResult();
        // get file name e.g. abc.png
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        try (FileInputStream fis = new FileInputStream(path)) {
            // If the data cannot be decoded, decodeStream returns null, the compress call throws,
            // and the catch reports resultCode -2.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(format, quality, stream);
            byte[] imageBytes = stream.toByteArray();
            fis.close();

            String savedJson = saveBytesToAppCache(fileName, imageBytes);
            // The save result is parsed back from its JSON and its three fields are copied, so a
            // failed write reports that write's own code and message.
            BaseMediaResult saved = new Gson().fromJson(savedJson, BaseMediaResult.class);
            mediaResult.resultCode = saved.resultCode;
            mediaResult.message = saved.message;
            mediaResult.data = saved.data;
        } catch (Exception e) {
            SdkUnity.logError("Exception in compressImage(): " + e.getMessage());
            mediaResult.resultCode = -2;
            mediaResult.message = e.getMessage();
        }

        String output = new Gson().toJson(mediaResult);
        SdkUnity.log("@FileUtils.compressImage(): " + output);
        return output;
    }


    // 将Asset目录下的文件保存到应用的files目录下
    // return json result with new file path
    public static String saveAssetsToAppFileCache(String fileName) {
        Log.d(TAG, "saveAssetsToAppFileCache() called with: fileName = [" + fileName + "]");
        // Uses the app-specific external files directory, unlike getPathFromUri, which copies into
        // internal storage. The output mirrors the asset path; for example, cfg/a.json lands in
        // cfg/a.json under that directory.
        File dir = SdkUnity.getGameActivity().getExternalFilesDir(null);
        SdkUnity.log("@FileUtils.saveAssetsToAppFileCache(): cacheDir: " + dir.getAbsolutePath());
        File file = new File(dir, fileName);
        // Any previous copy is removed first, so each call rewrites the file from the current
        // asset.
        if (file.exists()) {
            file.delete();
        }

        // Creates any directories needed when the asset name contains subfolders.
        file.getParentFile().mkdirs();
        AssetManager am = SdkUnity.getGameActivity().getAssets();
        BaseMediaResult mediaResult = new BaseMediaResult();
        try (InputStream inputStream = am.open(fileName);
             FileOutputStream fos = new FileOutputStream(file)) {
            // a zero-length buffer would never reach end of stream
            byte[] buffer = new byte[Math.max(inputStream.available(), 1024)];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            inputStream.close();
            fos.close();
            // Success is reported only after the whole asset has been written.
            mediaResult.resultCode = 0;
            mediaResult.data = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            mediaResult.resultCode = -2;
            mediaResult.message = e.getMessage();
        }

        String output = new Gson().toJson(mediaResult);
        SdkUnity.log("@FileUtils.saveAssetsToAppFileCache(): " + output);
        return output;
    }


    // 将字节流保存到应用的files目录下
    // return json result with file path
    public static String saveBytesToAppCache(String fileName, byte[] bytes) {
        // Writes into the same external files directory as saveAssetsToAppFileCache, deleting any
        // existing file of that name before writing the bytes in a single call.
        File dir = SdkUnity.getGameActivity().getExternalFilesDir(null);
        File file = new File(dir, fileName);
        BaseMediaResult mediaResult = new BaseMediaResult();
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            fos.close();
            mediaResult.resultCode = 0;
            mediaResult.data = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            mediaResult.resultCode = -2;
            mediaResult.message = e.getMessage();
        }
        return new Gson().toJson(mediaResult);
    }



    /**
     * JSON shape sent to Unity and returned by the save helpers: BaseResult's code and message,
     * plus the file path in data.
     */
    public static class BaseMediaResult extends BaseResult{
        public String data; // 文件路径
    }

}
