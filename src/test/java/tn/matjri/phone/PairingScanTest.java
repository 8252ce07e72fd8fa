/*
 * Robolectric test of the pairing camera, with shadows standing in for the camera and preview
 * surface. The main screen starts ScanActivity for a result; frames built by
 * ShipmentScanTest.frame are pushed through the camera preview callback until the pairing code is
 * read, and the scan's result intent is handed back to the main screen to pair. A second test
 * starts the scan with no camera installed.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import host.PreviewSurface;
import host.RearCamera;
import store.StorePlatform;

/** Job 3: the pairing camera reads the dashboard's code and the phone pairs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PreviewSurface.class, RearCamera.class})
public class PairingScanTest extends TestSupport {
    @Test public void cameraReadsDashboardCodeAndPhonePairs() throws Exception {
        // RearCamera.install and the CAMERA grant make the rear camera open; the scan is launched
        // with the same intent the main screen started for a result.
        RearCamera.install();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launch();
        tap(main, "ربط بواسطة QR");
        tap(main, "مسح رمز QR");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ScanActivity scan = launch(ScanActivity.class, intent);
        see(scan, "وجّه الكاميرا إلى رمز الربط في لوحة التحكم");

        String code = StorePlatform.call("/stub/pairing-code", new JSONObject().put("storeId", "1")).getString("code");
        byte[] parcel = ShipmentScanTest.frame("FD-200001");
        byte[] pairing = ShipmentScanTest.frame(code);
        // Each round first shows a parcel code, lets 400 ms pass, then the pairing code, until the
        // scan finishes; finishing must come from the pairing code, whose text comes back as the
        // "payload" extra.
        waitUntil("the pairing code read", () -> {
            // A parcel's code in view first is passed over.
            shadowOf(RearCamera.opened()).invokePreviewCallback(parcel);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            shadowOf(RearCamera.opened()).invokePreviewCallback(pairing);
            return scan.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(code, result.getStringExtra("payload"));

        // The result is handed back under the original intent, so the main screen matches it to
        // its request and pairs.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        see(main, "متجر الياسمين");
    }

    @Test public void cameraFailureSendsUserToPasteTheCode() {
        // No camera described: opening the rear camera fails.
        ScanActivity scan = launch(ScanActivity.class, new Intent(context(), ScanActivity.class));
        // The scan finishes at once and a toast points the user to pasting the code.
        assertTrue(scan.isFinishing());
        assertEquals("تعذر فتح الكاميرا. استعمل لصق رمز الربط.", ShadowToast.getTextOfLatestToast());
    }
}
