/*
 * Tests the in-app updater against the platform's version document for 1.8.0 and the APK served
 * from target/stub. The @Before clears the put-off that TestSupport stores, so the update dialog
 * appears. Shadowed signing info lets each test pick the installed app's certificate from a PKCS12
 * keystore. The download must match that signer and the document's SHA-256 before an installer
 * intent starts, and a refusal leaves neither update file behind. Other tests check which origins
 * and documents start a download and what follows a package replacement.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.DeviceMappedApk;
import host.DeviceSigningInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSigningInfo.class, DeviceMappedApk.class})
public class UpdateTest extends TestSupport {
    // Relative to the working directory; one test rewrites this file and then restores it.
    static final Path APK = Paths.get("target/stub/matjri-phone-1.8.0.apk");
    // Matched exactly so the dashboard's offer row can be clicked again after the dialog closes.
    static final String OFFER = "نسخة جديدة 1.8.0 · تنزيل التحديث";

    /** The update's own dialog is not put off here. */
    @Before public void offerTheUpdate() {
        // Clearing removes the later-1.8.0 entry, which TestSupport set to Long.MAX_VALUE.
        context().getSharedPreferences("matjri-updates", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test public void versionCheckOffersUpdateAndHandsTheVerifiedApkToTheInstaller() throws Exception {
        // The installed signer matches the APK's and installs are allowed, so verification passes.
        installedAppSignedBy("app.p12", "app");
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = launch();

        see(activity, "توجد نسخة جديدة من Matjri");
        assertTrue(shows(activity, "الإصدار 1.8.0 متاح للتنزيل."));
        assertNotNull(exact(activity.getWindow().getDecorView(), OFFER));
        answer(AlertDialog.BUTTON_POSITIVE);

        // The download runs in the background, so this polls until an activity has been started.
        waitUntil("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://tn.matjri.phone.updates/update.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(uri, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets read access to the content URI through both the flag and the
        // ClipData.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, installer.getClipData().getItemAt(0).getUri());
        try (InputStream granted = context().getContentResolver().openInputStream(installer.getData())) {
            // The granted URI serves exactly the bytes of the served APK.
            assertArrayEquals(Files.readAllBytes(APK), granted.readAllBytes());
        }
        assertEquals("بعد اكتمال التثبيت اضغط «فتح»، أو افتح Matjri من تنبيه اكتمال التحديث.", ShadowToast.getTextOfLatestToast());
        // Exactly one DOWNLOAD_REQUEST report is expected, whatever its code.
        waitUntil("the download request report", () -> reported("DOWNLOAD_REQUEST", null) == 1);
    }

    @Test public void wrongSignerOrChecksumIsRefusedWithItsDiagnostic() throws Exception {
        // Signed by a different key than the APK, so the download is refused with
        // CERTIFICATE_MISMATCH.
        installedAppSignedBy("store.p12", "store");
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity activity = launch();
        see(activity, "توجد نسخة جديدة من Matjri");
        answer(AlertDialog.BUTTON_POSITIVE);

        see(activity, "رمز التشخيص: CERTIFICATE_MISMATCH");
        assertTrue(shows(activity, "التحديث موقّع بشهادة مختلفة عن النسخة المثبتة."));
        assertNothingInstalled(activity);
        waitUntil("the failure report", () -> reported("ERROR", "UPDATE_FAILED") == 1);
        // Dismisses the diagnostic dialog before the second attempt.
        answer(AlertDialog.BUTTON_POSITIVE);

        // The served file changes after the version document named its digest.
        installedAppSignedBy("app.p12", "app");
        byte[] original = Files.readAllBytes(APK);
        try {
            byte[] tampered = original.clone();
            // Flipping the low bit of the middle byte keeps the length but changes the digest. For
            // example, 0x41 becomes 0x40.
            tampered[tampered.length / 2] ^= 1;
            Files.write(APK, tampered);
            TextView offer = exact(activity.getWindow().getDecorView(), OFFER);
            assertNotNull(offer);
            offer.performClick();
            see(activity, "رمز التشخيص: CHECKSUM");
        } finally {
            // Restored in finally, so later tests read the untouched file.
            Files.write(APK, original);
        }
        assertTrue(shows(activity, "بصمة الملف لا تطابق التحديث."));
        assertNothingInstalled(activity);
    }

    @Test public void updaterStartsOnlyForTheFixedOriginAndAWellFormedDocument() throws Exception {
        MainActivity activity = launch();
        JSONObject good = new JSONObject(versionDocument());
        // Each copy changes one field: a path with "..", an uppercase digest or another
        // versionCode. Each is refused with the incomplete-data message.
        JSONObject[] bad = {
            new JSONObject(good.toString()).put("apkPath", "/downloads/../matjri-phone-1.8.0.apk"),
            new JSONObject(good.toString()).put("sha256", good.getString("sha256").toUpperCase()),
            new JSONObject(good.toString()).put("versionCode", 31),
        };
        AppUpdater updater = new AppUpdater(activity);
        // An origin with a trailing slash is refused.
        assertFalse(updater.start("https://store.example/", good));
        for (JSONObject document : bad) {
            // Clears the last dialog, so the message checked next comes from this call.
            ShadowDialog.reset();
            assertFalse(document.toString(), updater.start("https://store.example", document));
            assertTrue(shows(activity, "بيانات التحديث غير مكتملة. حاول مجددًا لاحقًا."));
        }
        assertTrue(updater.start("https://store.example", good));
        // Only one download runs at a time; close ends it.
        assertFalse("a second start while downloading", updater.start("https://store.example", good));
        updater.close();
    }

    @Test public void reinstallPostsTheNoticeOnceAndOpeningTheAppAcknowledgesIt() throws Exception {
        // A one-byte leftover update file that the replaced-package handling must delete.
        File leftover = new File(context().getFilesDir(), "updates/update.apk");
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), new byte[] {1});
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // Granted so the completion notice can be posted.
        shadowOf((android.app.Application) context()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        // Restricted to this package, as the system sends it.
        context().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context().getPackageName()));
        waitUntil("the completion notice", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("اكتمل تحديث Matjri", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الإصدار 1.7.11 جاهز · اضغط لفتح التطبيق", notice.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notice opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(leftover.exists());

        context().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context().getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // A second broadcast posts nothing new; the very same Notification remains.
        assertSame(notice, shadowOf(manager).getAllNotifications().get(0));

        // Opening the app shows the success toast and removes the notice.
        launch();
        assertEquals("تم تثبيت تحديث Matjri بنجاح", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** The installed app's signing certificate, as the device's package manager reports it. */
    static void installedAppSignedBy(String keyStore, String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Both keystores open with the password "changeit", and the alias picks the certificate.
        try (InputStream input = new FileInputStream("target/stub/" + keyStore)) { keys.load(input, "changeit".toCharArray()); }
        PackageManager manager = context().getPackageManager();
        // Overwrites the signatures in the package info the app reads.
        shadowOf(manager).getInternalMutablePackageInfo(context().getPackageName()).signatures =
            new Signature[] {new Signature(keys.getCertificate(alias).getEncoded())};
    }

    static void assertNothingInstalled(MainActivity activity) {
        // No activity was started, and neither the final nor the partial download file remains.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getFilesDir(), "updates/update.apk").exists());
        assertFalse(new File(activity.getFilesDir(), "updates/download.part.apk").exists());
    }

    static String versionDocument() throws Exception {
        // Fetches the version document over HTTPS from the fixed origin, served by the platform
        // TestSupport started.
        try (InputStream input = new java.net.URL("https://store.example/api/phone/version").openStream()) {
            return new String(input.readAllBytes(), "UTF-8");
        }
    }

    /** How many reports the stand-in received with this event and code. */
    static int reported(String event, String code) {
        try {
            JSONArray reports = state().getJSONArray("telemetry");
            int count = 0;
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i).getJSONObject("report");
                // A null code counts reports of that event with any code.
                if (event.equals(report.optString("event")) && (code == null || code.equals(report.optString("code")))) count++;
            }
            return count;
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
