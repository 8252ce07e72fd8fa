package tn.matjri.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/* Screen responsibility:
 * - Reads a shipment code from the camera, a picked photo or typed text, looks it up on the
 *   platform and confirms the chosen action (packing or return receipt), with undo of the last one.
 * - The platform decides what is allowed; the device only shows its answers.
 * Dependency direction:
 * - Depends on ShipmentCameraView, ShipmentScanOverlay, ShipmentScanGuard, ShipmentPhotoReader,
 *   ShipmentToolIcon, QuietHeader, MobileUi, AppTheme, AppLanguage and MainActivity.shipmentApi.
 */
public final class ShipmentScanActivity extends Activity implements ShipmentCameraView.Listener {
    private static final int CAMERA_PERMISSION = 11;
    private static final int PICK_PHOTO = 40;
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ShipmentScanGuard guard = new ShipmentScanGuard();
    private JSONObject connection;
    private ShipmentCameraView camera;
    private ShipmentScanOverlay overlay;
    private TextView store;
    private TextView message;
    private LinearLayout card;
    private TextView title;
    private TextView details;
    private TextView state;
    private TextView outcome;
    private RadioGroup actions;
    private Button flash;
    private Button photo;
    private Button manual;
    private Button confirm;
    private Button another;
    private Button undo;
    private String operation = "PACK";
    /**
     * The looked-up shipment waiting for "تأكيد الإجراء", with the operation it was looked up for.
     * Camera frames are ignored while it is set.
     */
    private JSONObject pending;
    private String pendingOperation;
    /**
     * Set when the camera cannot be used (permission refused or opening failed). The ready message
     * then shows it instead, while photo and manual entry keep working.
     */
    private String cameraProblem;
    private boolean allowed;
    private boolean busy;
    private boolean torch;
    private boolean resumed;

    @Override public void onCreate(Bundle saved) {
        AppTheme.apply(this); super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            connection = new JSONObject(getIntent().getStringExtra("connection"));
            if (!MainActivity.trustedOrigin(connection.optString("origin")) || !connection.optString("token").matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        } catch (Exception ignored) {
            Toast.makeText(this, AppLanguage.translate(this, "سجّل الدخول إلى متجرك أولًا."), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        build();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
        checkAccess();
    }

    private void build() {
        LinearLayout page = MobileUi.column(this);
        page.setBackgroundColor(AppTheme.background(this));
        page.addView(QuietHeader.create(this, AppLanguage.translate(this, "مسح الشحنات"), this::finish, this::recreate));
        FrameLayout preview = new FrameLayout(this);
        preview.setBackgroundColor(0xff071119);
        preview.setContentDescription(AppLanguage.translate(this, "كاميرا قراءة QR والباركود للشحنات"));
        camera = new ShipmentCameraView(this, this);
        preview.addView(camera, new FrameLayout.LayoutParams(-1, -1));
        overlay = new ShipmentScanOverlay(this);
        preview.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        page.addView(preview, new LinearLayout.LayoutParams(-1, dp(300)));

        LinearLayout tools = MobileUi.row(this);
        tools.setPadding(dp(11), dp(10), dp(11), dp(4));
        flash = tool("الفلاش", "flash", this::toggleFlash);
        photo = tool("من صورة", "photo", this::pickPhoto);
        manual = tool("إدخال يدوي", "manual", this::typeCode);
        MobileUi.equal(tools, flash, 46);
        MobileUi.equal(tools, photo, 46);
        MobileUi.equal(tools, manual, 46);
        page.addView(tools);

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = MobileUi.column(this);
        content.setPadding(dp(14), dp(6), dp(14), dp(20));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        store = MobileUi.chip(this, "");
        store.setVisibility(View.GONE);
        content.addView(store);
        message = MobileUi.text(this, AppLanguage.translate(this, "جارٍ التحقق من صلاحية المسح…"), 14, true);
        message.setTag("shipment-message");
        message.setPadding(0, dp(8), 0, dp(4));
        content.addView(message);
        content.addView(MobileUi.section(this, AppLanguage.translate(this, "الإجراء بعد المسح")));
        actions = new RadioGroup(this);
        actions.setOrientation(RadioGroup.VERTICAL);
        actions.addView(choice("تأكيد تجهيز الشحنة", "PACK"));
        actions.addView(choice("تأكيد استلام المرتجع", "RETURN"));
        actions.check(actions.getChildAt(0).getId());
        actions.setOnCheckedChangeListener((group, id) -> chooseOperation((String) group.findViewById(id).getTag()));
        content.addView(actions);

        card = MobileUi.card(this);
        card.setTag("shipment-card");
        card.setVisibility(View.GONE);
        title = MobileUi.text(this, "", 16, true);
        card.addView(title);
        MobileUi.gap(card, 6);
        details = MobileUi.note(this, "");
        details.setTag("shipment-details");
        card.addView(details);
        MobileUi.gap(card, 8);
        state = MobileUi.chip(this, "");
        state.setTag("shipment-status");
        card.addView(state);
        outcome = MobileUi.text(this, "", 14, true);
        outcome.setTag("shipment-outcome");
        outcome.setPadding(0, dp(10), 0, dp(4));
        card.addView(outcome);
        confirm = MobileUi.action(this, "تأكيد الإجراء", "check", true, this::confirm);
        card.addView(confirm);
        another = MobileUi.action(this, "مسح شحنة أخرى", "refresh", false, this::another);
        card.addView(another);
        content.addView(card);
        undo = MobileUi.action(this, "تراجع عن آخر مسح", "cancel", false, this::askUndo);
        undo.setVisibility(View.GONE);
        content.addView(undo);
        MobileUi.gap(content, 6);
        content.addView(MobileUi.note(this, AppLanguage.translate(this, "امسح الشحنة، راجع الطلب، ثم أكّد الإجراء.")));
        tools(false);
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(page);
        page.requestApplyInsets();
    }

    private Button tool(String label, String kind, Runnable listener) {
        Button button = MobileUi.action(this, label, null, false, listener);
        button.setCompoundDrawablesRelative(new ShipmentToolIcon(this, kind), null, null, null);
        button.setCompoundDrawablePadding(dp(6));
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setTextSize(12);
        return button;
    }

    private RadioButton choice(String label, String value) {
        RadioButton button = new RadioButton(this);
        AppTheme.styleToggle(button);
        button.setId(View.generateViewId());
        button.setText(AppLanguage.translate(this, label));
        button.setTag(value);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(-1, -2);
        params.bottomMargin = dp(8);
        button.setLayoutParams(params);
        return button;
    }

    private int dp(int value) { return AppTheme.dp(this, value); }

    @Override public void onResume() {
        super.onResume();
        resumed = true;
        if (camera == null) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) camera.resume();
        overlay.scanning(cameraProblem == null);
    }

    /**
     * Pausing releases the camera, which also turns the torch off.
     */
    @Override public void onPause() {
        resumed = false;
        if (camera != null) { camera.pause(); overlay.scanning(false); showTorch(false); }
        super.onPause();
    }

    @Override public void onDestroy() {
        if (camera != null) camera.close();
        network.shutdownNow();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] values) {
        super.onRequestPermissionsResult(code, names, values);
        if (code != CAMERA_PERMISSION || camera == null) return;
        if (values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) {
            cameraProblem = null;
            if (resumed) { camera.resume(); overlay.scanning(cameraProblem == null); }
        } else {
            cameraTrouble("إذن الكاميرا غير ممنوح. تنجم تستعمل إدخال الرمز يدويًا.");
        }
    }

    @Override public void cameraError() { cameraTrouble("تعذّر فتح الكاميرا. اختر صورة أو أدخل الرمز يدويًا."); }

    private void cameraTrouble(String text) {
        cameraProblem = AppLanguage.translate(this, text);
        overlay.scanning(false);
        showTorch(false);
        if (!busy) message.setText(cameraProblem);
    }

    @Override public boolean canDecode() { return allowed && !busy && pending == null && !isFinishing(); }

    @Override public void decoded(String code, String format) { scanned("camera", code); }

    /**
     * Every code, whatever its source, passes the guard so a repeat of the same code within 3 s is
     * dropped instead of looked up twice.
     */
    private void scanned(String source, String code) {
        if (!allowed || !idle()) return;
        if (!guard.accept(source, code, SystemClock.elapsedRealtime())) return;
        lookup(code);
    }

    /**
     * Shows the wait message and refuses while a request runs.
     */
    private boolean idle() {
        if (busy) message.setText(AppLanguage.translate(this, "انتظر اكتمال العملية الحالية."));
        return !busy;
    }

    private void busy(boolean value, String text) {
        busy = value;
        for (int i = 0; i < actions.getChildCount(); i++) actions.getChildAt(i).setEnabled(!value);
        confirm.setEnabled(!value);
        undo.setEnabled(!value);
        if (text != null) message.setText(AppLanguage.translate(this, text));
    }

    private void tools(boolean enabled) {
        flash.setEnabled(enabled);
        photo.setEnabled(enabled);
        manual.setEnabled(enabled);
    }

    private void ready(boolean next) {
        message.setText(cameraProblem != null ? cameraProblem : AppLanguage.translate(this,
                next ? "جاهز · أبعد الرمز السابق وامسح الشحنة التالية." : "جاهز · وجّه الرمز داخل الكاميرا."));
    }

    private void checkAccess() {
        busy(true, "جارٍ التحقق من صلاحية المسح…");
        network.execute(() -> {
            try {
                JSONObject response = MainActivity.shipmentApi(connection, new JSONObject().put("action", "access"));
                // A missing "allowed" counts as refused, like a 403.
                if (!response.optBoolean("allowed", false)) throw new MainActivity.ApiException(403, "FORBIDDEN");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    allowed = true;
                    busy(false, null);
                    tools(true);
                    String name = response.optString("storeName");
                    if (!name.isEmpty()) { store.setText(AppLanguage.translate(this, "المتجر  ·  ") + name); store.setVisibility(View.VISIBLE); }
                    ready(false);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    message.setText(problem(error));
                });
            }
        });
    }

    private void lookup(String code) {
        String chosen = operation;
        busy(true, "جارٍ التحقق من الشحنة…");
        network.execute(() -> {
            try {
                JSONObject response = MainActivity.shipmentApi(connection, new JSONObject().put("action", "lookup").put("code", code).put("operation", chosen));
                JSONObject shipment = response.getJSONObject("shipment");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    show(shipment, chosen);
                    if (response.optBoolean("done")) {
                        outcome.setText(AppLanguage.translate(this, "تمّ تسجيل هذا الإجراء من قبل؛ لا تغيير جديد."));
                        ready(true);
                    } else if (!response.optBoolean("allowed")) {
                        outcome.setText(AppLanguage.translate(this, "حالة الطلب الحالية لا تسمح بهذا الإجراء."));
                        ready(true);
                    } else {
                        pending = shipment;
                        pendingOperation = chosen;
                        outcome.setText("");
                        confirm.setVisibility(View.VISIBLE);
                        another.setVisibility(View.VISIBLE);
                        message.setText(AppLanguage.translate(this, "راجع الطلب، ثم أكّد الإجراء."));
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    card.setVisibility(View.GONE);
                    message.setText(problem(error) + AppLanguage.translate(this, "\nالشحنة: ") + code);
                });
            }
        });
    }

    private void confirm() {
        if (pending == null || !idle()) return;
        JSONObject shipment = pending;
        String chosen = pendingOperation;
        busy(true, "جارٍ حفظ الإجراء…");
        network.execute(() -> {
            try {
                JSONObject response = MainActivity.shipmentApi(connection, new JSONObject().put("action", "confirm")
                        .put("code", shipment.getString("code")).put("operation", chosen).put("revision", shipment.get("revision")));
                JSONObject saved = response.getJSONObject("shipment");
                String result = response.getString("result");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    pending = null;
                    show(saved, chosen);
                    if (result.equals("SAVED")) {
                        setResult(RESULT_OK);
                        undo.setVisibility(View.VISIBLE);
                        outcome.setText(AppLanguage.translate(this, "تمّ حفظ الإجراء بنجاح."));
                    } else {
                        outcome.setText(AppLanguage.translate(this, "هذا الإجراء مسجّل من قبل؛ لم يتكرر."));
                    }
                    ready(true);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    pending = null;
                    confirm.setVisibility(View.GONE);
                    another.setVisibility(View.GONE);
                    // Without an answer from the platform the action may or may not be saved, so
                    // the shipment has to be scanned again to see its status.
                    outcome.setText(problem(error) + (error instanceof MainActivity.ApiException ? ""
                            : AppLanguage.translate(this, "\nامسح الشحنة من جديد للتأكد من آخر حالة قبل المحاولة.")));
                    ready(true);
                });
            }
        });
    }

    private void another() {
        if (!idle()) return;
        pending = null;
        card.setVisibility(View.GONE);
        ready(false);
    }

    /**
     * A look-up answers for one operation only, so changing the choice drops a shown shipment that
     * was not confirmed yet.
     */
    private void chooseOperation(String value) {
        operation = value;
        if (pending == null || value.equals(pendingOperation)) return;
        pending = null;
        confirm.setVisibility(View.GONE);
        another.setVisibility(View.GONE);
        outcome.setText(AppLanguage.translate(this, "أعد مسح الرمز لمراجعة الحالة الحالية."));
        ready(false);
    }

    private void askUndo() {
        if (!idle()) return;
        new AlertDialog.Builder(this).setTitle(AppLanguage.translate(this, "التراجع عن آخر مسح؟"))
                .setMessage(AppLanguage.translate(this, "يرجع الطلب إلى حالته قبل المسح إذا لم يتغيّر بعده."))
                .setPositiveButton(AppLanguage.translate(this, "تراجع"), (dialog, which) -> undoLast())
                .setNegativeButton(AppLanguage.translate(this, "إلغاء"), null).show();
    }

    private void undoLast() {
        if (!idle()) return;
        busy(true, "جارٍ حفظ الإجراء…");
        network.execute(() -> {
            try {
                JSONObject response = MainActivity.shipmentApi(connection, new JSONObject().put("action", "undo"));
                JSONObject shipment = response.getJSONObject("shipment");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    setResult(RESULT_OK);
                    pending = null;
                    undo.setVisibility(View.GONE);
                    show(shipment, null);
                    outcome.setText(AppLanguage.translate(this, "تمّ التراجع عن المسح الأخير."));
                    ready(true);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    // Nothing left to undo, or the shipment moved on since: the button goes away.
                    if (error instanceof MainActivity.ApiException) undo.setVisibility(View.GONE);
                    message.setText(problem(error));
                });
            }
        });
    }

    private void show(JSONObject shipment, String chosen) {
        card.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.GONE);
        another.setVisibility(View.GONE);
        title.setText(shipment.optString("reference") + " · " + shipment.optString("customerName"));
        StringBuilder text = new StringBuilder(AppLanguage.translate(this, "الرمز: ")).append(shipment.optString("code"));
        if (!shipment.optString("phone").isEmpty()) text.append('\n').append(shipment.optString("phone"));
        if (shipment.has("total")) text.append('\n').append(String.format(Locale.ROOT, "%.3f", shipment.optLong("total") / 1000.0)).append(AppLanguage.translate(this, " د.ت"));
        if (!shipment.optString("courier").isEmpty()) text.append('\n').append(shipment.optString("courier"));
        if (chosen != null) text.append('\n').append(AppLanguage.translate(this, "إجراء المسح: "))
                .append(AppLanguage.translate(this, chosen.equals("RETURN") ? "تأكيد استلام المرتجع" : "تأكيد تجهيز الشحنة"));
        details.setText(text);
        state.setText(status(shipment.optString("status")));
    }

    private String status(String value) {
        switch (value) {
            case "SENT": return AppLanguage.translate(this, "مرفوع للتوصيل");
            case "PACKED": return AppLanguage.translate(this, "مجهّز");
            case "IN_DELIVERY": return AppLanguage.translate(this, "في التوصيل");
            case "DELIVERED": return AppLanguage.translate(this, "تمّ التسليم");
            case "RETURNED": return AppLanguage.translate(this, "مرتجع");
            case "RETURN_RECEIVED": return AppLanguage.translate(this, "تمّ استلام المرتجع");
            default: return value;
        }
    }

    /**
     * Maps the platform's error codes to the screen's messages. Other platform errors go through
     * AppLanguage.error; a reply that is not the expected JSON and a failed connection get their own
     * messages.
     */
    private String problem(Exception error) {
        String text;
        if (error instanceof MainActivity.ApiException) {
            String code = error.getMessage();
            int status = ((MainActivity.ApiException) error).status;
            if ("INVALID_CODE".equals(code)) text = "هذا موش رمز شحنة صالح. استعمل رقم الطلب أو باركود الطرد.";
            else if ("NOT_FOUND".equals(code)) text = "ما لقيناش شحنة واحدة بهذا الرمز في متجرك. راجع الرقم.";
            else if ("STATUS_CHANGED".equals(code)) text = "تبدّلت حالة الطلب. امسحه من جديد قبل المتابعة.";
            else if ("STATUS_NOT_ALLOWED".equals(code)) text = "حالة الطلب ما تسمحش بالإجراء. التجهيز بعد رفع الشحنة؛ استلام المرتجع بعد رجوعه.";
            else if (status == 403) text = "المسح متاح لصاحب المتجر أو المشرف المخوّل.";
            else if (status == 401) text = "تحقق من صلاحية حسابك للمسح.";
            else return AppLanguage.error(this, code);
        } else if (error instanceof JSONException) {
            text = "إجابة غير صالحة من المنصة.";
        } else {
            text = "تعذر الوصول للمنصة. تأكد من الإنترنت وحاول من جديد.";
        }
        return AppLanguage.translate(this, text);
    }

    private void toggleFlash() {
        if (!camera.torch(!torch)) { message.setText(AppLanguage.translate(this, "الفلاش غير متاح في هذه الكاميرا.")); return; }
        showTorch(!torch);
    }

    private void showTorch(boolean on) {
        torch = on;
        flash.setText(AppLanguage.translate(this, on ? "إطفاء الفلاش" : "الفلاش"));
    }

    private void pickPhoto() {
        if (!idle()) return;
        try {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_PHOTO);
        } catch (ActivityNotFoundException ignored) {
            message.setText(AppLanguage.translate(this, "تعذّر فتح الصور. تنجم تستعمل الكاميرا أو الإدخال اليدوي."));
        }
    }

    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != PICK_PHOTO || result != RESULT_OK || data == null || data.getData() == null || camera == null || !allowed || !idle()) return;
        Uri image = data.getData();
        busy(true, "جارٍ قراءة الرمز من الصورة…");
        network.execute(() -> {
            try {
                Result read = ShipmentPhotoReader.read(getContentResolver(), image);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    scanned("photo", read.getText());
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy(false, null);
                    message.setText(AppLanguage.translate(this, "ما لقيناش QR أو باركود واضح في الصورة. اختار صورة أقرب أو أدخل الرمز يدويًا."));
                });
            }
        });
    }

    private void typeCode() {
        if (!idle()) return;
        EditText input = new EditText(this);
        AppTheme.styleField(input);
        input.setSingleLine(true);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(AppLanguage.translate(this, "رقم الطلب أو الشحنة"));
        input.setTag("shipment-code");
        new AlertDialog.Builder(this).setTitle(AppLanguage.translate(this, "رمز الشحنة")).setView(input)
                .setPositiveButton(AppLanguage.translate(this, "ابحث"), (dialog, which) -> {
                    String code = input.getText().toString().trim();
                    if (code.isEmpty()) message.setText(AppLanguage.translate(this, "أدخل رقم الطلب أو الشحنة."));
                    else scanned("manual", code);
                })
                .setNegativeButton(AppLanguage.translate(this, "إلغاء"), null).show();
    }
}
