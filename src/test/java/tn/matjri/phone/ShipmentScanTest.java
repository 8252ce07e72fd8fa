/*
 * Drives the shipment scanner, reached from the dashboard as the owner of store 1, and feeds it
 * codes in three ways. The first is NV21 preview frames with a QR code pushed through the shadowed
 * rear camera, the second is PNG photos returned to the gallery pick, and the third is text typed
 * in the manual entry dialog. After a confirm or an undo, each test checks both the screen's
 * status label and the shipment's status in the platform's state, so both must change together.
 * ZXing's QRCodeWriter draws the codes, and one test checks that a staff session is refused before
 * any scan.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.PreviewSurface;
import host.RearCamera;

/** Job 14: scanning shipments by camera, photo or typed code, confirming the action and undoing it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PreviewSurface.class, RearCamera.class})
public class ShipmentScanTest extends TestSupport {
    // Confirming the pack step moves FD-200001 from SENT to PACKED. Undoing it restores SENT,
    // hides the undo button and leaves RESULT_OK as the activity's result.
    @Test public void cameraFramePacksShipmentAndUndoIsOffered() throws Exception {
        ShipmentScanActivity scan = openFromDashboard();
        assertEquals("المتجر  ·  متجر الياسمين", find(scan, "متجر الياسمين").getText().toString());
        // The shadowed camera offers no flash, so the toggle only shows a message.
        tap(scan, "الفلاش");
        see(scan, "الفلاش غير متاح في هذه الكاميرا.");

        // showCamera keeps feeding the frame until the confirm button is on screen, so the test
        // does not depend on how many frames decoding needs.
        showCamera(scan, "FD-200001", "تأكيد الإجراء");
        see(scan, "M-1006 · سلمى بن علي");
        assertEquals("مرفوع للتوصيل", status(scan));
        tap(scan, "تأكيد الإجراء");
        see(scan, "تمّ حفظ الإجراء بنجاح.");
        assertEquals("مجهّز", status(scan));
        assertEquals("PACKED", platformStatus("FD-200001"));

        tap(scan, "تراجع عن آخر مسح");
        see(scan, "يرجع الطلب إلى حالته قبل المسح إذا لم يتغيّر بعده.");
        // The undo first asks for confirmation, and only the positive answer reverts the scan.
        answer(AlertDialog.BUTTON_POSITIVE);
        see(scan, "تمّ التراجع عن المسح الأخير.");
        assertEquals("مرفوع للتوصيل", status(scan));
        assertEquals("SENT", platformStatus("FD-200001"));
        assertFalse(shows(scan, "تراجع عن آخر مسح"));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    // In return-receipt mode, a blank photo only shows the no-code message. A photo of the order
    // reference M-1012 resolves to shipment FD-200005, which moves to RETURN_RECEIVED.
    @Test public void photoOfReturnedParcelConfirmsReturnReceipt() throws Exception {
        ShipmentScanActivity scan = openFromDashboard();
        tap(scan, "تأكيد استلام المرتجع");
        pickPhoto(scan, png(null));
        see(scan, "ما لقيناش QR أو باركود واضح في الصورة.");

        // The photo counter gives this second pick its own URI, 2.png.
        pickPhoto(scan, png("M-1012"));
        see(scan, "تأكيد الإجراء");
        assertEquals("مرتجع", status(scan));
        tap(scan, "تأكيد الإجراء");
        see(scan, "تمّ حفظ الإجراء بنجاح.");
        assertEquals("تمّ استلام المرتجع", status(scan));
        assertEquals("RETURN_RECEIVED", platformStatus("FD-200005"));
    }

    // Too short, unknown, delivered and already-recorded codes each get their own message.
    // Lowercase fd-200002 still finds its shipment.
    @Test public void typedCodesGetThePlatformsRefusals() throws Exception {
        ShipmentScanActivity scan = openFromDashboard();
        type(scan, "M-1");
        see(scan, "هذا موش رمز شحنة صالح. استعمل رقم الطلب أو باركود الطرد.");
        type(scan, "FD-999999");
        see(scan, "ما لقيناش شحنة واحدة بهذا الرمز في متجرك. راجع الرقم.");
        type(scan, "FD-200004");
        see(scan, "حالة الطلب الحالية لا تسمح بهذا الإجراء.");
        assertEquals("تمّ التسليم", status(scan));
        type(scan, "fd-200002");
        see(scan, "تمّ تسجيل هذا الإجراء من قبل؛ لا تغيير جديد.");

        // Looked up by its order reference; meanwhile a second phone packs it and takes that back.
        type(scan, "M-1006");
        see(scan, "تأكيد الإجراء");
        // A second session of the same store packs FD-200001 at revision 1 and undoes it. The
        // status reads SENT again, yet this scanner's confirm is refused, so the check goes beyond
        // the status text.
        JSONObject other = link("1", "home");
        MainActivity.shipmentApi(other, new JSONObject().put("action", "confirm").put("code", "FD-200001").put("operation", "PACK").put("revision", 1));
        MainActivity.shipmentApi(other, new JSONObject().put("action", "undo"));
        tap(scan, "تأكيد الإجراء");
        see(scan, "تبدّلت حالة الطلب. امسحه من جديد قبل المتابعة.");
        assertEquals("SENT", platformStatus("FD-200001"));
        // Nothing was saved from this screen, so the result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    // Store 2's session holds the staff role, so the refusal shows at once and manual entry is
    // disabled.
    @Test public void staffRoleIsRefusedScanning() throws Exception {
        JSONObject staff = link("2", "home");
        ShipmentScanActivity scan = launch(ShipmentScanActivity.class,
                new Intent(context(), ShipmentScanActivity.class).putExtra("connection", staff.toString()));
        see(scan, "المسح متاح لصاحب المتجر أو المشرف المخوّل.");
        assertFalse(((Button) find(scan, "إدخال يدوي")).isEnabled());
    }

    /** Signed in as the owner of store 1, the dashboard's button opens the scanner. */
    private ShipmentScanActivity openFromDashboard() throws Exception {
        // The camera and its permission are in place before launch, so the scanner opens without a
        // permission prompt.
        RearCamera.install();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA);
        link("1", "home");
        MainActivity main = launch();
        tap(main, "مسح الشحنات · QR / باركود");
        // The dashboard only records the start for a result, so the scanner is launched here with
        // that same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShipmentScanActivity scan = launch(ShipmentScanActivity.class, intent);
        // Waiting for the ready text means callers start with the camera open.
        see(scan, "جاهز · وجّه الرمز داخل الكاميرا.");
        return scan;
    }

    /** Holds a QR code of text in front of the camera until the screen shows expected. */
    static void showCamera(Activity activity, String text, String expected) throws Exception {
        // The frame is built once and fed again on each poll, while waitUntil idles the main
        // looper between polls.
        byte[] nv21 = frame(text);
        waitUntil(expected, () -> {
            shadowOf(RearCamera.opened()).invokePreviewCallback(nv21);
            return shows(activity, expected);
        });
    }

    /** A 640x480 NV21 preview frame (the camera's default size) with a QR code of text in the middle. */
    static byte[] frame(String text) throws Exception {
        // For NV21 the buffer holds width*height*3/2 bytes: 640*480 = 307200 luma bytes followed
        // by 153600 chroma bytes, 460800 in all. Filling with 0xff makes the luma white.
        int width = 640, height = 480, size = 360;
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // Only luma bytes are written. The code is centred (480-360)/2 = 60 rows down and
            // (640-360)/2 = 140 columns in, so module pixel (0,0) lands at 60*640+140 = 38540 and
            // each dark module gets luma 0.
            if (code.get(x, y)) nv21[((height - size) / 2 + y) * width + (width - size) / 2 + x] = 0;
        }
        return nv21;
    }

    /** A PNG photo of a QR code of text, or of a blank page when text is null. */
    private static byte[] png(String text) throws Exception {
        int size = 400;
        int[] pixels = new int[size * size];
        // 0xffffffff is opaque white; dark modules become opaque black, 0xff000000.
        Arrays.fill(pixels, 0xffffffff);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) if (code.get(x, y)) pixels[y * size + x] = 0xff000000;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded photo has exactly these pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    // Counts picks so each photo is served from a distinct content URI.
    private int photos;

    /** Taps "من صورة" and picks the image in the gallery the app opened. */
    private void pickPhoto(Activity scan, byte[] image) {
        tap(scan, "من صورة");
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The app must ask for the image with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://media.example/picked/" + ++photos + ".png");
        // The app reads the image back through its content resolver from this registered stream.
        shadowOf(scan.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Types code in the manual entry dialog and searches. */
    private static void type(Activity scan, String code) {
        tap(scan, "إدخال يدوي");
        ((EditText) root(scan).findViewWithTag("shipment-code")).setText(code);
        // The code field is looked up under root, which is the shown dialog, and the positive
        // button runs the search.
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private static String status(Activity scan) {
        // Reads the activity's own decor view, so the label is found even while a dialog is the
        // latest shown.
        return ((TextView) scan.getWindow().getDecorView().findViewWithTag("shipment-status")).getText().toString();
    }

    private static String platformStatus(String code) throws Exception {
        // Fetches fresh state on each call and returns null for an absent code, which then fails
        // the caller's assertEquals.
        JSONArray shipments = state().getJSONArray("shipments");
        for (int i = 0; i < shipments.length(); i++) {
            if (shipments.getJSONObject(i).getString("code").equals(code)) return shipments.getJSONObject(i).getString("status");
        }
        return null;
    }
}
