/*
 * Runs the update flow against a published test APK, driving it through the app's screens.
 * update(permitted) publishes a newer version, opens the app as a signed install and accepts the
 * offer dialog. installerOpened then checks the intent the app hands to the system installer. The
 * two shadows fill gaps in the Robolectric host so that the archive's signers can be read at all.
 */
package kr.brivolor.isekaitalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: checking for, downloading, verifying and installing an update. */
@Config(shadows = {UpdateTest.WholeFileRead.class, UpdateTest.RealSigningInfo.class})
public class UpdateTest extends Screen {
    /** Host gap: lets the archive be read without memory-mapping, so getPackageArchiveInfo answers. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class WholeFileRead {
        /**
         * Answers true for any descriptor.
         */
        @Implementation protected static boolean isIncrementalFileFd(FileDescriptor fd) { return true; }
    }

    /** Host gap: lets SigningInfo's real methods answer with the signers read from the APK. */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo {}

    // The installer intent must carry exactly this URI, and the provider is queried through it
    // directly.
    static final Uri APK = Uri.parse("content://kr.brivolor.isekaitalk.updates/apk");
    // This one file is published as the update, read for its signer and hashed against the app's
    // cached copy.
    final File apk = new File(System.getProperty("stub.apk"));

    /** The app as a signed install: the same signer as the update's APK. */
    void installedSigned() {
        // Copies the archive's signers onto the installed package's info, so the app and the
        // update appear to share one signer.
        PackageManager packages = app.getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName()).signingInfo =
                packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
    }

    void update(boolean permitted) throws Exception {
        // Decides whether the flow can go straight to the installer (true) or must first send the
        // user to the unknown-sources settings (false).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(permitted);
        updates.publish(apk, 2, "0.3.15-test", "새 기능");
        launch();
        // Uses app, so it must come after launch, and it must come before the 업데이트 click that
        // starts the download.
        installedSigned();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("새 버전 0.3.15-test", shadowOf(offer).getTitle().toString());
        // The release notes come first, followed by a blank line, before any further text in the
        // message.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("새 기능\n\n"));
        click("업데이트");
        settle();
    }

    void installerOpened() {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Without this grant the installer could not read the content URI it is handed.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void manualCheckFindsNothingNewer() throws Exception {
        // Version 1 with the app's own version string counts as nothing newer, so the manual check
        // reports the current version.
        updates.publish(apk, 1, MainActivity.VERSION, "");
        launch();
        signUp();
        click("설정");
        click("앱 업데이트 확인");
        settle();
        assertEquals("현재 최신 버전입니다. (0.3.14-test)", toast());
    }

    @Test public void newerVersionIsVerifiedAndServedToTheInstaller() throws Exception {
        update(true);
        installerOpened();
        try (Cursor cursor = app.getContentResolver().query(APK, null, null, null, null)) {
            cursor.moveToFirst();
            // The provider reports a fixed display name and the byte length of the served file.
            assertEquals("IsekaiTalk-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(UpdateArchive.hash(apk), UpdateArchive.hash(new File(app.getCacheDir(), "updates/verified.apk")));
        try {
            // Opening with "w" must fail, because the provider serves the verified archive for
            // reading only.
            app.getContentResolver().openFileDescriptor(APK, "w");
            fail();
        } catch (FileNotFoundException expected) {}
        try {
            // Only the apk path is served; any other path under the authority throws.
            app.getContentResolver().query(Uri.parse("content://kr.brivolor.isekaitalk.updates/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {}
    }

    @Test public void withoutPermissionAsksFirstThenInstallsOnReturn() throws Exception {
        update(false);
        click("설정 열기");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        // Grants the permission while the app is in settings; the pause and resume then stand in
        // for the user returning.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        installerOpened();
    }

    @Test public void archiveNotMatchingItsDigestIsRefused() throws Exception {
        updates.publish(apk, 2, "0.3.15-test", "");
        updates.manifest.put("sha256", UpdateArchive.hash(apk));
        // Unlike update(), this test neither sets the install permission nor calls
        // installedSigned. After the 업데이트 click it expects the verification-failure toast rather
        // than the installer.
        launch();
        click("업데이트");
        settle();
        assertEquals("업데이트 검증에 실패했습니다. 공개 다운로드에서 다시 받아 주세요.", toast());
    }
}
