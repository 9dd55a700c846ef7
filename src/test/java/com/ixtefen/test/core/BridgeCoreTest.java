/*
 * Drives the Unity-facing bridge the way Unity would and checks what reaches Android and what
 * comes back. Each test starts from BridgeTest's setup and then calls SdkUnity, FileUtils or
 * ReflectUtil statics. The host helper pumps the main looper, waits for a message to Unity by
 * method name, or shows pending activity starts. Replies are read from UnityPlayer's recorded
 * messages, so a test clears that list before a step whose silence it checks.
 */
package com.ixtefen.test.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.game.GarenaGameMainActivity;
import com.ixtefen.gmsdkunity.MsgType;
import com.ixtefen.gmsdkunity.SdkUnity;
import com.ixtefen.gmsdkunity.utils.FileUtils;
import com.ixtefen.gmsdkunity.utils.ReflectUtil;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.MSDKConfigs;
import com.ixtefen.test.BridgeTest;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The bridge's own jobs (SdkUnity, the game activity, Unity's helpers), as Unity calls them. */
public class BridgeCoreTest extends BridgeTest {

    /**
     * Asset read by readAssetFile and saveAssetsToAppFileCache; unityHelpers needs its text to
     * begin with "A small file".
     */
    private static final String ASSET = "unity_asset_sample.txt";

    @Test
    public void initAndUtilities() {
        // The setup called SdkUnity.init after Host.start, so SdkUnity must report the activity
        // the host opened.
        assertSame(host.game, SdkUnity.getGameActivity());
        assertEquals("com.ixtefen.game.fo4mvn", SdkUnity.getPackageName());

        SdkUnity.showToast("Saved");
        // The check follows a pump so that any work showToast queued on the main looper has run
        // before the latest toast is read.
        host.pump();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // Plain logs off, errors on.
        SdkUnity.setLog(false, true);
        // The first flag drives shouldLog. The second keeps logError writing while shouldLog is
        // false, which the ERROR-level line found below confirms.
        assertFalse(SdkUnity.shouldLog());
        SdkUnity.log("quiet line");
        SdkUnity.logError("loud line");
        // Each record is flattened to level:message, so the check can look for Log.ERROR (6)
        // joined to the text.
        String logged = ShadowLog.getLogsForTag("[GMSdkUnity]").stream()
                .map(item -> item.type + ":" + item.msg).reduce("", String::concat);
        assertTrue(logged, logged.contains(Log.ERROR + ":loud line"));
        assertFalse(logged, logged.contains("quiet line"));
    }

    @Test
    public void configurationSettersReachMsdkConfigs() {
        SdkUnity.enableNativeDebugLog();
        SdkUnity.setEnvironment(2);
        SdkUnity.setApplicationKey("key-2");
        SdkUnity.setStorageNamePrefix("game");
        SdkUnity.setStorageNamePrefix("");
        SdkUnity.setCloudBackupEnable(false);
        SdkUnity.setLocalBackupEnable(false);
        SdkUnity.setCustomExternalFileName("guest.bak");
        SdkUnity.setFacebookGraphApiVersion("v18.0");
        SdkUnity.setPermissionRationaleDialogEnable(false);
        SdkUnity.setHideSensitiveLog(true);
        SdkUnity.setInspectTokenInterval(60_000);
        SdkUnity.setRefreshTokenInterval(0);
        SdkUnity.setLoadingIndicatorEnabled(false);
        // Mixed input for the cleaning rules: the padded entry is trimmed, the empty and null
        // entries are dropped, and the entry with a tab is refused. Only "Unity 2022" should
        // remain at the end.
        SdkUnity.setExtraUserAgent(new String[]{" Unity 2022 ", "", null, "bad\tagent"});

        MSDKConfigs configs = MSDK.getConfigs();
        assertTrue(SdkUnity.isDebugEnabled());
        assertEquals(2, SdkUnity.getEnvironment());
        // Environment 2 maps to MSDK.Environment.DEV.
        assertEquals(MSDK.Environment.DEV, configs.getEnvironment());
        assertEquals("key-2", SdkUnity.getApplicationKey());
        // Set before this test by the game's start, and kept by every later setter.
        assertEquals("http://api.sdk.test", configs.getOverrideHost());
        assertEquals("http://oauth.sdk.test", configs.getOverrideOAuthHost());
        // An empty prefix leaves the one set before.
        assertEquals("game", configs.getCustomStorageNamePrefix());
        assertFalse(configs.getGuestLoginConfigs().getEnableCloudBackup());
        assertFalse(configs.getGuestLoginConfigs().getEnableLocalBackup());
        assertEquals("guest.bak", configs.getGuestLoginConfigs().getCustomExternalFileName());
        assertEquals("v18.0", configs.getFacebookGraphApiVersion());
        assertFalse(configs.getEnablePermissionRationaleDialog());
        assertTrue(configs.getHideSensitiveLog());
        assertEquals(60_000, configs.getInspectTokenInterval());
        // 0 resets to the default.
        assertEquals(TimeUnit.DAYS.toMillis(2), configs.getRefreshTokenInterval());
        assertFalse(SdkUnity.getLoadingIndicatorEnabled());
        assertArrayEquals(new String[]{"Unity 2022"}, configs.getExtraUserAgent());
    }

    @Test
    public void appAndSdkInfo() {
        assertEquals("100001", SdkUnity.getApplicationId());
        assertEquals("5.15.2", SdkUnity.getNativeSDKVersion());
        assertEquals(1, SdkUnity.getChannelSource());
        assertEquals("en_US", SdkUnity.getDefaultLocale());

        String deviceId = SdkUnity.getDeviceID();
        // Two reads must return the same id, so the id is kept rather than made anew on each call.
        assertNotEquals("0", deviceId);
        assertEquals(deviceId, SdkUnity.getDeviceID());

        // Platform 6 is decided by whether the package installed below is present: false before
        // the shadow package manager knows it, true after. Platform 3 stays false.
        assertFalse(SdkUnity.isPlatformAppInstalled(6));
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        line.applicationInfo.enabled = true;
        shadowOf(host.app.getPackageManager()).installPackage(line);
        assertTrue(SdkUnity.isPlatformAppInstalled(6));
        assertFalse(SdkUnity.isPlatformAppInstalled(3));
    }

    @Test
    public void privacyStatusAndToUnityAcrossActivityRestart() {
        assertEquals(0, SdkUnity.getPrivacyPolicyStatus());
        SdkUnity.setPrivacyPolicyStatus(1);

        // Robolectric starts a second game activity, and init(true) then points SdkUnity at it
        // instead of the host's.
        ActivityController<GarenaGameMainActivity> game =
                Robolectric.buildActivity(GarenaGameMainActivity.class).setup();
        SdkUnity.init(true);
        GarenaGameMainActivity.ToUnity("GameManager", "OnPing", "first");
        assertEquals("first", host.awaitUnity("OnPing"));

        // Android restarts the activity: the old instance is destroyed, a new one made.
        game.recreate();
        // recreate yields a new instance, and init has to run again for SdkUnity to follow it. The
        // privacy status set before the restart must survive.
        SdkUnity.init(true);
        assertSame(game.get(), SdkUnity.getGameActivity());
        assertEquals(1, SdkUnity.getPrivacyPolicyStatus());
        assertTrue(SdkUnity.isPrivacyPolicyAgreed());

        // Once an instance was destroyed, messages are dropped.
        UnityPlayer.clearMessages();
        // A live instance exists again, yet this call still sends nothing, so the check is an
        // empty message list after a pump.
        GarenaGameMainActivity.ToUnity("GameManager", "OnPing", "second");
        host.pump();
        assertTrue(UnityPlayer.messages().isEmpty());
    }

    @Test
    public void exitAppAndDebugAssistant() {
        // After a pump the game activity must still be on top with no activity start queued,
        // meaning openDebugAssistant starts nothing here.
        SdkUnity.openDebugAssistant();
        host.pump();
        assertSame(host.game, host.top());
        assertTrue(host.waiting().isEmpty());

        SdkUnity.exitApp();
        // The exact string pins the body to resultCode 0 with no other fields.
        assertEquals("{\"resultCode\":0}", host.awaitUnity(MsgType.OnShowExitDialog.name()));
    }

    @Test
    public void gameActivityHandsPickerResultToFileUtils() throws Exception {
        // A four-byte file in the cache dir acts as the picked video; its bytes are compared after
        // the copy.
        File video = new File(host.app.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 1, 2, 3});
        FileUtils.selectVideo();
        host.pump();
        // selectVideo must have requested a GET_CONTENT picker, which the host holds until
        // deliverResult answers it.
        assertEquals(Intent.ACTION_GET_CONTENT, host.waiting().get(0).intent.getAction());

        // The uri comes from the app's FileProvider authority, so the copy has to read it as a
        // content uri, not a file path.
        Uri uri = FileProvider.getUriForFile(host.app, host.app.getPackageName() + ".msdk.fileprovider", video);
        host.deliverResult(Activity.RESULT_OK, new Intent().setData(uri));

        JsonObject result = JsonParser.parseString(host.awaitUnity("OnSelectVideoResult")).getAsJsonObject();
        // Element 0 of the first recorded message shows the reply is addressed to the FileUtils
        // object.
        assertEquals("FileUtils", UnityPlayer.messages().get(0)[0]);
        File copy = new File(result.get("data").getAsString());
        // The copy lands in filesDir under the source's file name. Canonical paths keep symlinks
        // and relative parts out of the comparison.
        assertEquals(new File(host.app.getFilesDir(), "clip.mp4").getCanonicalPath(), copy.getCanonicalPath());
        assertArrayEquals(new byte[]{0, 1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void unityHelpers() throws Exception {
        // ReflectUtil, as Unity reaches Java.
        assertSame(SdkUnity.class, ReflectUtil.findClass("com.ixtefen.gmsdkunity.SdkUnity"));
        // An unknown class gives null instead of an exception, and invokeStatic also gives null
        // for an unknown method.
        assertNull(ReflectUtil.findClass("com.ixtefen.Missing"));
        assertEquals("5.15.2", ReflectUtil.invokeStatic("com.ixtefen.gmsdkunity.SdkUnity",
                "getNativeSDKVersion", new Class<?>[0], new Object[0]));
        assertEquals(host.app.getPackageName(), ReflectUtil.invokeStatic(SdkUnity.class,
                "getPackageName", new Class<?>[0], new Object[0]));
        assertNull(ReflectUtil.invokeStatic(SdkUnity.class, "noSuchMethod", new Class<?>[0], new Object[0]));
        // newInstance picks the constructor by the given parameter types, here ArrayList(int);
        // invoke returns add's result boxed.
        Object list = ReflectUtil.newInstance("java.util.ArrayList", new Class<?>[]{int.class}, new Object[]{2});
        assertEquals(true, ReflectUtil.invoke(list, "add", new Class<?>[]{Object.class}, new Object[]{"x"}));
        assertEquals(Arrays.asList("x"), list);
        assertEquals(FileUtils.REQUEST_IMAGE_CODE, ReflectUtil.getStaticField(
                "com.ixtefen.gmsdkunity.utils.FileUtils", "REQUEST_IMAGE_CODE"));
        assertEquals(FileUtils.REQUEST_VIDEO_CODE, ReflectUtil.getStaticField(FileUtils.class, "REQUEST_VIDEO_CODE"));
        assertTrue(Arrays.asList(ReflectUtil.getEnumValues("com.ixtefen.gmsdkunity.MsgType"))
                .contains(MsgType.OnShowExitDialog));
        // A missing enum class gives an empty array, not null.
        assertEquals(0, ReflectUtil.getEnumValues("com.ixtefen.Missing").length);

        // FileUtils' asset and cache helpers.
        byte[] asset = FileUtils.readAssetFile(ASSET);
        assertTrue(new String(asset, StandardCharsets.UTF_8).startsWith("A small file"));
        assertNull(FileUtils.readAssetFile("missing.txt"));

        JsonObject saved = JsonParser.parseString(FileUtils.saveAssetsToAppFileCache(ASSET)).getAsJsonObject();
        assertEquals(0, saved.get("resultCode").getAsInt());
        File savedFile = new File(saved.get("data").getAsString());
        // The asset copy goes to the external files dir with unchanged bytes. A missing asset
        // gives resultCode -2 instead of a path.
        assertEquals(host.app.getExternalFilesDir(null), savedFile.getParentFile());
        assertArrayEquals(asset, Files.readAllBytes(savedFile.toPath()));
        assertEquals(-2, JsonParser.parseString(FileUtils.saveAssetsToAppFileCache("missing.txt"))
                .getAsJsonObject().get("resultCode").getAsInt());

        // saveBytesToAppCache reports resultCode 0 with the written file's path in data.
        JsonObject cached = JsonParser.parseString(FileUtils.saveBytesToAppCache("note.bin", new byte[]{7, 8}))
                .getAsJsonObject();
        assertEquals(0, cached.get("resultCode").getAsInt());
        assertArrayEquals(new byte[]{7, 8}, Files.readAllBytes(new File(cached.get("data").getAsString()).toPath()));
    }
}
