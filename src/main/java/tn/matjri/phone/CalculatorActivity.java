/*
 * Shows the profit calculator on a secure window after validating a JSON "connection" extra. The
 * screen's API calls go through MainActivity.api with that connection on one background thread.
 * Choosing another destination reopens MainActivity with it and closes this activity. Lifecycle
 * callbacks resume and suspend the screen, and the executor is shut down on destroy.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CalculatorActivity extends Activity {
    /**
     * A single thread runs requests one at a time in submission order.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private ProfitCalculatorScreen screen;

    @Override public void onCreate(Bundle state) {
        AppTheme.apply(this); super.onCreate(state);
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            JSONObject connection = new JSONObject(getIntent().getStringExtra("connection"));
            // Malformed JSON, an origin MainActivity rejects, or a token that is not exactly 64
            // lowercase hex characters all throw into the catch, which shows a sign-in message and
            // finishes.
            if (!MainActivity.trustedOrigin(connection.optString("origin")) || !connection.optString("token").matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
            screen = new ProfitCalculatorScreen(this, network, body -> MainActivity.api(connection, body), this::finish, where -> {
                // Already on the calculator, so nothing to do.
                if (where.equals("calculator")) return;
                // CLEAR_TOP with SINGLE_TOP clears activities above an existing MainActivity in
                // the task and delivers this intent to it instead of stacking a new copy.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("phone_destination", where));
                finish();
            });
        } catch (Exception ignored) { Toast.makeText(this, AppLanguage.translate(this, "سجّل الدخول إلى متجرك أولًا."), Toast.LENGTH_LONG).show(); finish(); }
    }

    /**
     * screen stays null when validation failed, so the lifecycle calls skip it.
     */
    @Override public void onResume() { super.onResume(); if (screen != null) screen.resume(); }
    @Override public void onPause() { if (screen != null) screen.suspend(); super.onPause(); }
    /**
     * Suspends the screen first; shutdownNow then interrupts any request still running.
     */
    @Override public void onDestroy() { if (screen != null) screen.suspend(); network.shutdownNow(); super.onDestroy(); }
}
