package tn.matjri.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Pairing camera: returns the first QR code that holds a pairing payload ("matjri-phone:v1:…") as
 * the "payload" extra. When the camera cannot be opened it closes with a hint to paste the code.
 */
public final class ScanActivity extends Activity implements ShipmentCameraView.Listener {
    private ShipmentCameraView camera;
    private boolean done;

    @Override public void onCreate(Bundle state) {
        AppTheme.apply(this); super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(0xff071119);
        camera = new ShipmentCameraView(this, this);
        page.addView(camera, new FrameLayout.LayoutParams(-1, -1));
        TextView hint = MobileUi.text(this, AppLanguage.translate(this, "وجّه الكاميرا إلى رمز الربط في لوحة التحكم"), 15, true);
        hint.setTextColor(0xffffffff);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(AppTheme.dp(this, 20), AppTheme.dp(this, 14), AppTheme.dp(this, 20), AppTheme.dp(this, 14));
        hint.setBackgroundColor(0x99071119);
        page.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(page);
    }

    @Override public void onResume() { super.onResume(); camera.resume(); }
    @Override public void onPause() { camera.pause(); super.onPause(); }
    @Override public void onDestroy() { camera.close(); super.onDestroy(); }

    @Override public boolean canDecode() { return !done && !isFinishing(); }

    /**
     * Other QR codes and barcodes are ignored and scanning goes on.
     */
    @Override public void decoded(String code, String format) {
        if (done || !"QR_CODE".equals(format) || code == null || !code.startsWith("matjri-phone:v1:")) return;
        done = true;
        setResult(RESULT_OK, new Intent().putExtra("payload", code));
        finish();
    }

    @Override public void cameraError() {
        if (done) return;
        done = true;
        Toast.makeText(this, AppLanguage.translate(this, "تعذر فتح الكاميرا. استعمل لصق رمز الربط."), Toast.LENGTH_LONG).show();
        finish();
    }
}
