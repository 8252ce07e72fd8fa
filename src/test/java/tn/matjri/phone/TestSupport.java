package tn.matjri.phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import host.DeviceKeyStore;
import store.StorePlatform;

/**
 * Base of the app's tests: the device keystore stand-in, the platform stand-in on
 * https://store.example, launching MainActivity and reading or tapping what the screen shows.
 */
abstract class TestSupport {
    StorePlatform platform;
    final List<ActivityController<?>> controllers = new ArrayList<>();
    /** What reached the process's own handler of uncaught exceptions, which the app chains to. */
    final List<Throwable> crashes = new ArrayList<>();
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before public void startHost() {
        // As on a device, the process has a default handler before the app chains its own; here
        // it only records, so the app's handler never ends the test JVM.
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        DeviceKeyStore.install();
        // The stand-in always offers 1.8.0: its dialog is put off as "remind me later" would,
        // except for the tests of the update itself.
        context().getSharedPreferences("matjri-updates", Context.MODE_PRIVATE).edit().putLong("later-1.8.0", Long.MAX_VALUE).commit();
        // Another test run on this machine may hold 127.0.0.1:443 for a moment.
        for (long end = System.currentTimeMillis() + 300000; platform == null; ) {
            try { platform = StorePlatform.start(); }
            catch (IllegalStateException busy) {
                if (System.currentTimeMillis() > end) throw busy;
                try { Thread.sleep(500); } catch (InterruptedException stop) { throw busy; }
            }
        }
    }

    @After public void stopHost() {
        for (ActivityController<?> controller : controllers) {
            try { controller.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        if (platform != null) platform.stop();
        DeviceKeyStore.remove();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    <T extends android.app.Activity> T launch(Class<T> type, android.content.Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    MainActivity launch() { return launch(MainActivity.class, null); }

    /**
     * Pairs a phone with the store through a code the dashboard mints, and keeps the session as
     * the app does, so the next launch starts linked.
     */
    JSONObject link(String storeId, String mode) throws Exception {
        String code = StorePlatform.call("/stub/pairing-code", new JSONObject().put("storeId", storeId)).getString("code");
        JSONObject qr = new JSONObject(new String(android.util.Base64.decode(code.substring(16), android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING), "UTF-8"));
        JSONObject session = MainActivity.api(new JSONObject().put("origin", qr.getString("origin")),
                new JSONObject().put("action", "pair").put("token", qr.getString("token")).put("name", Build.MANUFACTURER + " " + Build.MODEL));
        session.put("origin", qr.getString("origin")).put("mode", mode).put("remember", true);
        SecureStore.save(context(), session);
        return session;
    }

    /** Runs the main looper, and lets the app's network thread work, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        }
        fail("timed out waiting for " + what);
    }

    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView && root.isShown()) found.add((TextView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return found;
    }

    /** The first view of that type under root, depth first. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static View root(android.app.Activity activity) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The shown view under root whose text is value, or null. */
    static TextView exact(View root, String value) {
        for (TextView view : texts(root)) if (view.getText().toString().equals(value)) return view;
        return null;
    }

    /** The shown view (dialog first) whose text is value, else the first whose text contains it. */
    static TextView find(android.app.Activity activity, String value) {
        TextView same = exact(root(activity), value);
        if (same != null) return same;
        for (TextView view : texts(root(activity))) if (view.getText().toString().contains(value)) return view;
        return null;
    }

    static boolean shows(android.app.Activity activity, String value) { return find(activity, value) != null; }

    static void see(android.app.Activity activity, String value) {
        try { waitUntil("\"" + value + "\"", () -> shows(activity, value)); }
        catch (AssertionError missing) {
            StringBuilder screen = new StringBuilder(missing.getMessage()).append("; the screen shows:");
            for (TextView view : texts(root(activity))) screen.append("\n  ").append(view.getText());
            throw new AssertionError(screen.toString());
        }
    }

    static void tap(android.app.Activity activity, String value) {
        see(activity, value);
        TextView view = find(activity, value);
        assertNotNull(value, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown last (AlertDialog.BUTTON_POSITIVE / NEGATIVE). */
    static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the oldest request that reached the phone's permission screen, answering it as that
     * screen does, and gives its request code.
     */
    static int grantPermission(Activity activity) {
        ShadowActivity.IntentForResult request;
        do request = shadowOf(activity).getNextStartedActivityForResult();
        while (request != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        assertNotNull("a permission request", request);
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestCode;
    }

    /** The background colour of the screen's root view. */
    static int screenColor(android.app.Activity activity) {
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((android.graphics.drawable.ColorDrawable) screen.getBackground()).getColor();
    }

    static JSONObject state() throws Exception { return StorePlatform.call("/stub/state", null); }

    /** The entry of the stand-in's state list (e.g. "commands", "sessions") whose key has that value, or null. */
    static JSONObject stateEntry(String list, String key, String value) {
        try {
            org.json.JSONArray entries = state().getJSONArray(list);
            for (int i = 0; i < entries.length(); i++) if (value.equals(entries.getJSONObject(i).optString(key))) return entries.getJSONObject(i);
        } catch (Exception unreachable) { }
        return null;
    }
}
