/*
 * Checks, under Robolectric and against the server from AppHost.start, what the application object
 * holds before and after AppHost.consent, how the two file providers turn a file into a content
 * URI and refuse one outside their roots, and that the account screen reacts to a broadcast sent
 * with the app's permission. Each test gets a new application, whose static singletons
 * TestEkwRaceApp clears before EkwRaceApp.onCreate, so each test that needs consent or sign-in
 * does them itself.
 */
package com.lanvifen.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.lanvifen.ekwplugins.utils.EkCacheManager;
import com.lanvifen.race.activity.userhome.AccountManageAct;
import com.lanvifen.race.activity.userhome.UserInfoAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.http.okhttp.OkHttpUtils;
import com.lanvifen.race.provider.ApkProvider;
import com.lanvifen.race.provider.ImagePickerProvider;
import com.lanvifen.race.provider.ProviderUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** What EkwRaceApp sets up before and after consent, and the providers and receivers the app declares. */
@RunWith(RobolectricTestRunner.class)
public class EkwRaceAppTest {
    /**
     * Robolectric makes the application from the manifest, here as TestEkwRaceApp, so the cast
     * holds, and each test instance reads the application of its own run.
     */
    private final EkwRaceApp app = (EkwRaceApp) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        // Once per class, before any application of the class is created, as AppHost.start
        // requires.
        AppHost.start();
    }

    @Test
    public void startPreparesCacheAndImagesAndConsentStartsTheRestWithPageTracking() throws Exception {
        // Before consent the H5 cache manager is the same instance as EkCacheManager's singleton
        // and the image loader is initialised, so onCreate builds these without waiting for
        // privacy acceptance.
        assertSame(EkCacheManager.getInstance(app), app.getH5CacheManager());
        assertTrue(ImageLoader.getInstance().isInited());

        AppHost.consent();
        assertTrue(app.getUserInfoManager() != null && app.getConfigMgr() != null);
        assertTrue(new File(AppPaths.recordDir).isDirectory() && new File(AppPaths.soundDir).isDirectory() && new File(AppPaths.imageDir).isDirectory());
        // The client made after consent reads with a 30 second timeout, which OkHttp reports in
        // milliseconds.
        assertEquals(30000, OkHttpUtils.getInstance().getOkHttpClient().readTimeoutMillis());
        // Taking the user info screen through resume, pause and stop writes one entry line and one
        // exit line under the tracking log tag; the exit line is matched only up to the stay time,
        // because that value changes from run to run.
        Robolectric.buildActivity(UserInfoAct.class).setup().pause().stop();
        StringBuilder tracked = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZhugeSDK")) {
            tracked.append(item.msg).append('\n');
        }
        assertTrue(tracked.toString(), tracked.toString().contains("track 【个人信息页】页面访问APP {\"event\":\"【个人信息页】页面访问\",\"into_page_name\":\"个人信息页\"}"));
        assertTrue(tracked.toString(), tracked.toString().contains("track 【个人信息页】退出页面APP {\"event\":\"【个人信息页】退出页面\",\"exit_page_stay_time\":"));
    }

    /**
     * Joins the display name and size the provider reports for the URI, e.g. "lanvifen_race.apk 6"
     * for the six-byte file written below; the first row is read without checking that one exists.
     */
    private String sharedAs(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    @Test
    public void fileProvidersShareOnlyTheirFolders() throws Exception {
        // The file sits in a package folder under the external files directory, which both
        // providers cover, and the expected URIs show the path under which each root maps it.
        File apk = new File(app.getExternalFilesDir(null), "package/lanvifen_race.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("PK apk".getBytes(StandardCharsets.UTF_8));
        }
        Uri apkUri = ApkProvider.getUriForFile(app, ProviderUtil.getApkProviderName(app), apk);
        assertEquals("content://com.lanvifen.race.apkprovider/apk/lanvifen_race.apk", apkUri.toString());
        assertEquals("lanvifen_race.apk 6", sharedAs(apkUri));
        Uri photoUri = ImagePickerProvider.getUriForFile(app, ProviderUtil.getFileProviderName(app), apk);
        assertEquals("content://com.lanvifen.race.provider/files/package/lanvifen_race.apk", photoUri.toString());
        assertEquals("lanvifen_race.apk 6", sharedAs(photoUri));
        try {
            // A file in the internal files directory lies outside the APK provider's roots, so
            // getUriForFile must throw IllegalArgumentException; reaching fail() means the
            // provider gave it a URI.
            ApkProvider.getUriForFile(app, ProviderUtil.getApkProviderName(app), new File(app.getFilesDir(), "LoginEntity.bin"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void accountScreenTakesTheUpdateBroadcastSentWithThePermission() throws Exception {
        AppHost.consent();
        AppHost.signIn("13800000001", "abc123");
        // Created and resumed so that its receiver is in place before the broadcast goes out.
        Robolectric.buildActivity(AccountManageAct.class).setup();
        // Cleared first, so the wait below passes only if the receiver sets it again.
        AppConfig.isAccountInfoUpdated = false;
        // Sent with the app's broadcast permission; delivery runs on the main looper, so the flag
        // is polled with await rather than checked at once.
        app.sendBroadcast(new Intent("broadcast_accountmanage_update_info"), "com.lanvifen.race.permissions.LANVIFEN_RACE_BROADCAST");
        assertTrue(AppHost.await(() -> AppConfig.isAccountInfoUpdated, AppHost.TIMEOUT));
    }
}
