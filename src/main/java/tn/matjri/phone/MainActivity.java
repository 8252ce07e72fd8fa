/*
 * Runs a phone client for a store back end, either as a companion that dials customer numbers sent
 * from the web dashboard or as a work app used on the phone alone. The session JSON in `linked`
 * and the string `mode` decide which screen `render()` builds. UI events and a background loop
 * that ticks every two seconds on one executor thread both change that state. Every request goes
 * through `api()`, which POSTs JSON to fixed endpoints on the one accepted origin, and most calls
 * pass through `subscriptionApi()` for the 402 prompt. A session comes from a scanned or pasted
 * pairing code or from an in-app login. A store switch replaces the session while
 * `switchingStores` holds back the loop, call launches and notifications.
 */
package tn.matjri.phone;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The scrolling column that `card()` and the layout helpers append to. Each layout rebuild
     * replaces it, so any helper that adds to it must run after the layout that creates it.
     */
    private LinearLayout page;
    private AppUpdater appUpdater;
    /**
     * `state`, `attempts` and `diagnostics` are set only by screens that show them and are nulled
     * at the start of `render()`. `poll()` treats null as "companion status is not on screen".
     */
    private TextView state, attempts, diagnostics, message;
    private Button permissionButton, updateButton;
    /**
     * The current session (origin, token, storeName, role, mode, remember). It is volatile because
     * the loop thread reads it. Callbacks capture the object and later compare it by identity with
     * `linked`, so a result that arrives after a switch, disconnect or login is dropped.
     */
    private volatile JSONObject linked;
    /**
     * Last update manifest accepted by `showUpdate`. While it is non-null, rebuilt layouts show
     * the update button and `downloadUpdate` has something to start.
     */
    private JSONObject updateInfo;
    /**
     * One of home, activity, work, companion or account. It picks the branch in `render()` and
     * which screen the loop refreshes.
     */
    private volatile String mode = "home";
    /**
     * Which work tab (pending, attempt or abandoned) a new WorkScreen opens on. It resets to
     * pending after a store switch or an order notification.
     */
    private String workBucket = "pending";
    private WorkCallTracker callTracker;
    private AppTelemetry telemetry;
    /**
     * Time of the last usage report in milliseconds. Zero makes the next loop tick send one.
     */
    private long lastTelemetry;
    /**
     * A single thread, so requests, acks and loop ticks run one after another. Because the delay
     * is fixed, the next tick starts two seconds after the previous one finishes, and a slow
     * request pushes everything back.
     */
    private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    private DashboardScreen dashboardScreen;
    /**
     * The session object the current dashboard was built for. `render()` keeps the dashboard
     * snapshot only while this is still the linked object.
     */
    private JSONObject dashboardOwner;
    private WorkScreen workScreen;
    private LoginScreen loginScreen;
    /**
     * `resumed` means the activity is in the foreground. `pairing` and `polling` allow only one
     * exchange of each kind at a time. `switchingStores` is set while a switch is in flight and
     * blocks the loop, dialling, notifications and disconnect.
     */
    private volatile boolean resumed = false, pairing = false, polling = false, switchingStores = false;
    /**
     * Stops a second picker from opening while a list request or picker is still open.
     */
    private boolean workspacePickerOpen = false;
    private boolean updateDialogOpen = false;
    private boolean callRequestWaiting = false;
    /**
     * Millisecond timestamps. Zero means due on the next tick.
     */
    private long lastVersionCheck = 0, lastPresence = 0;
    /**
     * Defaults only. `render()` replaces them from the theme before building any view.
     */
    private int ink = Color.rgb(19, 36, 59), accent = Color.rgb(40, 93, 150), muted = Color.rgb(105, 123, 143);

    /**
     * Sets up telemetry and the updater, restores the stored session, draws the first screen,
     * handles the launching intent, then starts the background loop.
     */
    @Override public void onCreate(Bundle saved) {
        // The theme is applied before `super.onCreate`, ahead of any view creation.
        AppTheme.apply(this);
        super.onCreate(saved);
        UpdateCompletionReceiver.opened(this);
        telemetry = new AppTelemetry(this);
        telemetry.watchCrashes();
        // If an update fails, UPDATE_FAILED is reported on the network thread. The report is
        // skipped once the executor has been shut down.
        appUpdater = new AppUpdater(this, () -> {
            if (!network.isShutdown()) network.execute(() -> reportUsage(resumed, "ERROR", "UPDATE_FAILED"));
        });
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SECURE keeps the window contents out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        linked = SecureStore.load(this);
        // A stored mode of companion reopens the companion screen. Any other stored mode,
        // including work, reopens home, and no stored session also means home.
        mode = linked == null ? "home" : ("companion".equals(linked.optString("mode", "companion")) ? "companion" : "home");
        callTracker = new WorkCallTracker(this);
        // Rendering comes before the intent handlers so that `message` and the screens exist when
        // a handler switches mode or shows an error.
        render();
        handleLogin(getIntent());
        debugLogin(getIntent());
        handleOrderNotification(getIntent());
        handleDestination(getIntent());
        // Runs every 2 s, starting at once, on the network thread. Trace for a linked phone in
        // work mode: usage report every ≥15 s, presence every ≥15 s, tracked calls flushed, then
        // `workScreen.refresh()`. The version check runs every 5 minutes.
        network.scheduleWithFixedDelay(() -> {
            // While a store switch runs, the whole tick is skipped, so no request goes out with
            // the session that is being replaced.
            if (switchingStores) return;
            if (resumed && System.currentTimeMillis() - lastTelemetry >= 15000) reportUsage(true, null, null);
            if (resumed && linked != null && System.currentTimeMillis() - lastPresence >= 15000) phonePresence(linked, true);
            // A paused activity or an open login screen ends the tick here, and that also skips
            // the version check.
            if (!resumed || loginScreen != null) return;
            // Nothing is synced while a pairing/login exchange or a poll is already running on the
            // same session.
            if (linked != null && !pairing && !polling) {
                // Call records kept by the tracker are sent through the current session before any
                // screen refresh.
                callTracker.flush(request -> subscriptionApi(linked, request));
                if ((mode.equals("home") || mode.equals("activity")) && dashboardScreen != null) dashboardScreen.refresh();
                else if (mode.equals("work") && workScreen != null) workScreen.refresh();
                else if (mode.equals("companion")) poll();
            }
            // 300000 ms is 5 minutes. This runs without a session too, using the default origin.
            if (System.currentTimeMillis() - lastVersionCheck > 300000) checkVersion();
        }, 0, 2, TimeUnit.SECONDS);
    }
    /**
     * `setIntent` makes `getIntent()` return this newest intent. The same handlers as in
     * `onCreate` then process it.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); handleLogin(intent); debugLogin(intent); handleOrderNotification(intent); handleDestination(intent);
    }
    @Override public void onResume() {
        super.onResume();
        // Set before the tasks below are queued, because they read it on the network thread.
        resumed = true;
        // Re-attaches order push to the current session each time the activity comes to the front.
        OrderPush.attach(this, linked);
        // Zero makes the next tick resend presence even though one is also queued just below.
        lastPresence = 0;
        if (telemetry != null && !network.isShutdown()) network.execute(() -> reportUsage(true, null, null));
        if (linked != null && !network.isShutdown()) {
            // The session is captured now. The task checks `resumed` again because `onPause` may
            // run before it executes.
            JSONObject connection = linked;
            network.execute(() -> { if (resumed) phonePresence(connection, true); });
        }
        if (appUpdater != null) appUpdater.resume();
        // Call permission may have changed in system settings while the app was in the background.
        if (permissionButton != null) permissionButton.setVisibility(hasCallPermission() ? View.GONE : View.VISIBLE);
    }
    @Override public void onPause() {
        // Cleared first, so any poll result or presence task that runs later sees the phone as not
        // in the foreground.
        resumed = false;
        if (telemetry != null && !network.isShutdown()) network.execute(() -> reportUsage(false, null, null));
        JSONObject connection = linked;
        // Reports presence as background and sends a poll with ready=false, so the back end sees
        // this phone as not ready. The captured session is used even if `linked` changes
        // afterwards.
        if (connection != null && !network.isShutdown()) network.execute(() -> {
            phonePresence(connection, false);
            try { subscriptionApi(connection, new JSONObject().put("action", "poll").put("ready", false).put("version", BuildSettings.VERSION_NAME)); }
            catch (Exception ignored) { }
        });
        super.onPause();
    }
    @Override public void onDestroy() {
        resumed = false;
        if (dashboardScreen != null) dashboardScreen.dispose();
        if (workScreen != null) workScreen.dispose();
        if (appUpdater != null) appUpdater.close();
        if (loginScreen != null) loginScreen.close();
        // After shutdown, queued tasks still finish but new ones are rejected. Several submitters
        // check `isShutdown()` first for that reason.
        network.shutdown();
        super.onDestroy();
    }

    private boolean hasCallPermission() {
        return checkSelfPermission(CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Foreground, call permission granted and lock screen not engaged. This is the `ready` value
     * each poll sends, and `launchCall` checks it before dialling.
     */
    private boolean ready() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return resumed && hasCallPermission() && !keyguard.isKeyguardLocked();
    }
    /**
     * Example: at density 2.75, dp(15) = round(41.25) = 41 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Rounded 15 dp shape. A border of 0 means no stroke at all.
     */
    private GradientDrawable background(int color, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(15));
        if (border != 0) drawable.setStroke(dp(1), border);
        return drawable;
    }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Turning off font padding keeps the 5 dp margins
     * as the only vertical gap.
     */
    private TextView text(String value, int size, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(ink);
        view.setTextSize(size);
        view.setGravity(Gravity.START);
        view.setTypeface(AppTheme.font(this, strong));
        view.setIncludeFontPadding(false);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(0, dp(5), 0, dp(5));
        view.setLayoutParams(layout);
        return view;
    }
    /**
     * Full-width, 52 dp tall button. `dark` picks the filled style in AppTheme.
     */
    private Button button(String value, Runnable action, boolean dark) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setTextSize(15);
        AppTheme.styleButton(view, dark);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(52));
        layout.setMargins(0, dp(9), 0, dp(3));
        view.setLayoutParams(layout);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }
    /**
     * Adds itself to `page` before returning, so callers fill it but must not add it again, and
     * `page` must already belong to the current layout.
     */
    private LinearLayout card() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(16), dp(15), dp(16), dp(15));
        view.setBackground(background(AppTheme.surface(this), AppTheme.border(this)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.setMargins(0, dp(10), 0, dp(4));
        view.setLayoutParams(layout);
        page.addView(view);
        return view;
    }

    /**
     * Rebuilds the whole content view from `mode` and `linked`. It must run on the UI thread. It
     * first refreshes theme colours, then returns after the first branch that matches.
     */
    private void render() {
        OrderPush.attach(this, linked);
        AppTheme.apply(this);
        ink = AppTheme.ink(this); muted = AppTheme.muted(this);
        accent = AppTheme.night(this) ? AppTheme.accent(this) : 0xff856600;
        // The dashboard state is taken before disposal, and only when it belongs to the very same
        // session object, so a store switch starts from a clean dashboard.
        JSONObject preservedDashboard = dashboardScreen != null && dashboardOwner == linked ? dashboardScreen.snapshot() : null;
        if (dashboardScreen != null) dashboardScreen.dispose();
        dashboardScreen = null;
        if (workScreen != null) workScreen.dispose();
        workScreen = null;
        // Views from the old layout are forgotten so that a poll or a permission result cannot
        // update detached views.
        state = null; attempts = null; diagnostics = null; permissionButton = null;
        if (mode.equals("work") && linked != null) {
            JSONObject connection = linked;
            workScreen = new WorkScreen(this, network,
                request -> subscriptionApi(connection, request),
                order -> { if (order != null && linked == connection && !switchingStores) launchCall(connection, order); },
                () -> { mode = "home"; render(); },
                this::celebrate,
                workBucket, this::selectTab, null, null, connection.optString("storeName"));
            return;
        }
        if ((mode.equals("home") || mode.equals("activity")) && linked != null) {
            JSONObject connection = linked;
            dashboardScreen = new DashboardScreen(
                this, network, request -> subscriptionApi(connection, request), connection.optString("storeName"),
                mode.equals("activity"), this::selectTab, this::render, this::chooseWorkspace,
                canScanShipments() ? this::scanShipments : null,
                this::openCalculator);
            dashboardOwner = connection;
            // Restoring null, as after a switch or on first build, is passed through as-is.
            dashboardScreen.restore(preservedDashboard);
            // The first data load runs off the UI thread. After that the loop repeats the refresh
            // every tick.
            network.execute(dashboardScreen::refresh);
            return;
        }
        if (mode.equals("account")) { renderAccount(); return; }
        if (mode.equals("companion")) { renderBridge(); return; }
        if (mode.equals("home")) { renderWelcome(); return; }
        // Fallback full-page layout. Given the branches above, this is reached for work or
        // activity mode while `linked` is null.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(AppTheme.background(this)); scroll.setFillViewport(true);
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setLayoutDirection(AppLanguage.rtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        page.setPadding(dp(22), dp(22), dp(22), dp(22)); scroll.addView(page); setContentView(scroll);
        // Pads the column below the status bar and above the navigation bar. `requestApplyInsets`
        // triggers the first pass.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> { page.setPadding(dp(22), dp(22)+insets.getSystemWindowInsetTop(), dp(22), dp(22)+insets.getSystemWindowInsetBottom()); return insets; }); scroll.requestApplyInsets();
        // Flips the saved night setting and rebuilds, so every colour is read from the theme
        // again.
        Button theme = button(AppLanguage.translate(this, AppTheme.night(this) ? "☀ الوضع النهاري" : "☾ الوضع الليلي"), () -> { AppTheme.save(this, !AppTheme.night(this)); render(); }, false); page.addView(theme);
        getSharedPreferences("matjri-appearance", MODE_PRIVATE);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.matjri_logo);
        LinearLayout.LayoutParams logoSize = new LinearLayout.LayoutParams(dp(52), dp(52)); logoSize.setMargins(0, dp(12), 0, 0); page.addView(logo, logoSize);
        TextView mark = text("Matjri.tn", 27, true); mark.setTextDirection(View.TEXT_DIRECTION_LTR);
        SpannableString brand = new SpannableString("Matjri.tn");
        // Characters 6 to 8 of the brand text, ".tn", are drawn in the muted colour.
        brand.setSpan(new ForegroundColorSpan(AppTheme.muted(this)), 6, 9, 0);
        mark.setText(brand); page.addView(mark);
        // Hidden until `showUpdate` has stored a manifest. `showUpdate` also fills in this
        // button's label.
        updateButton = button(AppLanguage.translate(this, "توجد نسخة جديدة · تنزيل التحديث"), this::downloadUpdate, false); updateButton.setVisibility(updateInfo == null ? View.GONE : View.VISIBLE); page.addView(updateButton);
        page.addView(text(AppLanguage.translate(this, "الإصدار ") + BuildSettings.VERSION_NAME, 12, false));
        if (mode.equals("home")) {
            page.addView(text(AppLanguage.translate(this, "كيف تريد العمل؟"), 25, true));
            page.addView(text(AppLanguage.translate(this, "اختر ربط الهاتف بالحاسوب أو تأكيد الطلبات من التطبيق فقط."), 15, false));
            page.addView(button(AppLanguage.translate(this, "العمل مع الموقع والحاسوب"), () -> { mode = "companion"; render(); }, true));
            page.addView(button(AppLanguage.translate(this, "العمل بالتطبيق فقط"), this::standalone, false));
            message = text("", 14, false); page.addView(message);
            if (linked != null) page.addView(button(AppLanguage.translate(this, "تغيير الحساب / فصل الهاتف"), this::disconnect, false));
            permissionButton = null; return;
        }
        // With no session this column offers pairing by QR scan or by pasting a code.
        if (linked == null) {
            page.addView(button(AppLanguage.translate(this, "العودة إلى البداية"), () -> { mode = "home"; render(); }, false));
            page.addView(text(AppLanguage.translate(this, "ربط الهاتف"), 25, true));
            page.addView(text(AppLanguage.translate(this, "اربط هاتفك بلوحة التحكم لاستقبال أوامر الاتصال"), 15, false));
            LinearLayout pair = card(); pair.addView(text("▦", 72, false));
            pair.addView(text(AppLanguage.translate(this, "افتح رمز الربط من قائمة الطلبات في Matjri.tn"), 15, false));
            pair.addView(button(AppLanguage.translate(this, "مسح رمز QR"), this::scan, true));
            pair.addView(button(AppLanguage.translate(this, "لصق رمز الربط"), this::paste, false));
            page.addView(text(AppLanguage.translate(this, "ربط خاص بحسابك ومتجرك. لا تشارك رمز الدخول."), 12, false));
            message = text("", 14, false); page.addView(message); permissionButton = null; return;
        }
        // Status layout for a linked phone. Later polls update `state` and `attempts`.
        page.addView(text(AppLanguage.translate(this, "هاتفك متصل"), 25, true));
        state = text(AppLanguage.translate(this, "جارٍ الاتصال بالمنصة…"), 14, true); state.setTextColor(accent); page.addView(state);
        LinearLayout deviceCard = card(); deviceCard.addView(text(Build.MANUFACTURER + " " + Build.MODEL, 18, true)); deviceCard.addView(text(linked.optString("storeName"), 16, true));
        deviceCard.addView(text(AppLanguage.translate(this, "حساب مرتبط بهذا المتجر"), 13, false));
        LinearLayout ready = card(); ready.addView(text(AppLanguage.translate(this, "جاهز لاستقبال أوامر الاتصال"), 19, true));
        ready.addView(text(AppLanguage.translate(this, "اضغط على رقم العميل في لوحة التحكم.\nاترك التطبيق والشاشة مفتوحين أثناء العمل."), 14, false));
        ready.addView(attempts = text(AppLanguage.translate(this, "محاولات آخر 24 ساعة: —"), 18, true));
        // Request code 10. The result, handled in `onRequestPermissionsResult`, updates this
        // button's visibility.
        permissionButton = button(AppLanguage.translate(this, "السماح للتطبيق بإجراء الاتصال"), () -> requestPermissions(new String[]{CALL_PHONE}, 10), true); permissionButton.setVisibility(hasCallPermission() ? View.GONE : View.VISIBLE); page.addView(permissionButton);
        page.addView(button(AppLanguage.translate(this, "العمل بالتطبيق فقط"), this::standalone, false));
        page.addView(button(AppLanguage.translate(this, "قياس مدة مكالمات العمل"), this::durationPermission, false));
        page.addView(button(AppLanguage.translate(this, "فصل الهاتف"), this::confirmDisconnect, false));
        message = text("", 14, false); page.addView(message);
        page.addView(text(AppLanguage.translate(this, "المحاولات لا تعني أن الحريف أجاب.\nيقرأ التطبيق مدة مكالمات العمل فقط عند منح إذن سجل المكالمات، دون تسجيل الصوت."), 12, false));
    }
    /**
     * Opens a tab named in a "phone_destination" extra. The extra is removed, so a later pass over
     * the same Intent object does not navigate again.
     */
    private void handleDestination(Intent intent) {
        String destination = intent.getStringExtra("phone_destination");
        if (destination == null) return;
        intent.removeExtra("phone_destination");
        selectTab(destination);
    }

    /**
     * Maps a tab name to a mode. Examples: "attempt" gives work mode on the attempt bucket,
     * "bridge" gives companion, and any unknown name gives account. Work tabs and the calculator
     * go to `standalone()` when no session exists.
     */
    private void selectTab(String tab) {
        if ("calculator".equals(tab)) { if (linked == null) standalone(); else openCalculator(); return; }
        if ("pending".equals(tab) || "attempt".equals(tab) || "abandoned".equals(tab)) {
            workBucket = tab;
            if (linked == null) { standalone(); return; }
            mode = "work";
        }
        else mode = "home".equals(tab) ? "home" : "activity".equals(tab) ? "activity" : "bridge".equals(tab) ? "companion" : "account";
        render();
    }

    /**
     * Builds header, optional store picker, scrolling `page`, bottom navigation and a hidden error
     * line, then sets them as the content view. Callers ignore the return value and rely on `page`
     * and `message` being set.
     */
    private LinearLayout compactRoot(String title, String bucket) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setLayoutDirection(AppLanguage.rtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); root.setBackgroundColor(AppTheme.background(this));
        root.addView(QuietHeader.create(this, title, () -> { mode = "home"; render(); }, this::render));
        // The store picker control appears only on home with a session, the same mode
        // `chooseWorkspace` accepts.
        if (linked != null && mode.equals("home")) {
            LinearLayout choice = new LinearLayout(this); choice.setPadding(dp(16), 0, dp(16), dp(5));
            choice.addView(WorkspacePicker.control(this, linked.optString("storeName"), this::chooseWorkspace), new LinearLayout.LayoutParams(-1, dp(40)));
            root.addView(choice);
        }
        // Weight 1 with zero height lets the scroll area take all space between the header and the
        // bottom navigation.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(16), dp(8), dp(16), dp(16)); page.setBackgroundColor(AppTheme.surface(this)); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(BottomNavigation.create(this, bucket, 0, 0, this::selectTab));
        // The root is padded by the system bar insets, so both the header and the navigation stay
        // clear of them.
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom()); return insets; }); setContentView(root); root.requestApplyInsets();
        message = text("", 13, false); message.setTextColor(0xffc24559); message.setVisibility(View.GONE);
        // The message line only takes space while it has text.
        message.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { } @Override public void onTextChanged(CharSequence s, int start, int before, int count) { message.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE); } @Override public void afterTextChanged(Editable s) { } });
        page.addView(message);
        return root;
    }
    /**
     * Home screen when `mode` is home and there is no session. One main button leads to login or
     * work, one to pairing.
     */
    private void renderWelcome() {
        compactRoot("Matjri.tn", "home");
        LinearLayout intro = card();
        intro.addView(text(AppLanguage.translate(this, linked == null ? "مرحبا بيك في متجري" : "مرحبا، نكملو الخدمة؟"), 24, true));
        TextView detail = text(AppLanguage.translate(this, "طلباتك وتأكيداتك، من الهاتف أو مع الحاسوب."), 14, false); detail.setTextColor(muted); intro.addView(detail);
        // The same action serves both labels. `standalone()` asks for login when unlinked and
        // opens work mode when linked.
        intro.addView(button(AppLanguage.translate(this, linked == null ? "الدخول إلى حسابي" : "متابعة الطلبات"), this::standalone, true));
        // Shown only for OWNER or ADMIN sessions, so it never appears without a session.
        if (canScanShipments()) intro.addView(button(AppLanguage.translate(this, "مسح الشحنات · QR / باركود"), this::scanShipments, false));
        LinearLayout linkCard = card();
        linkCard.addView(text(AppLanguage.translate(this, "ربط الهاتف بالحاسوب"), 17, true));
        TextView hint = text(AppLanguage.translate(this, "اتصل بالحريف من لوحة التحكم واستعمل هاتفك لإجراء المكالمة."), 13, false);
        hint.setTextColor(muted);
        linkCard.addView(hint);
        linkCard.addView(button(AppLanguage.translate(this, linked == null ? "ربط بواسطة QR" : "فحص الربط"), () -> { mode = "companion"; render(); }, false));
        page.addView(text("Matjri Phone · " + BuildSettings.VERSION_NAME, 11, false));
        permissionButton = null;
        updateButton = button(AppLanguage.translate(this, "توجد نسخة جديدة · تنزيل التحديث"), this::downloadUpdate, false);
        updateButton.setVisibility(updateInfo == null ? View.GONE : View.VISIBLE); page.addView(updateButton);
    }

    /**
     * Companion screen. Without a session it offers pairing. With one it shows device details and
     * diagnostics that `poll()` rewrites on each successful poll.
     */
    private void renderBridge() {
        if (linked == null) {
            compactRoot(AppLanguage.translate(this, "ربط الهاتف"), "bridge");
            LinearLayout pair = card(); pair.addView(text(AppLanguage.translate(this, "اربط هاتفك بلوحة التحكم"), 21, true));
            TextView detail = text(AppLanguage.translate(this, "افتح قائمة الطلبات في Matjri، اختر ربط الهاتف ثم امسح رمز QR. يخص الربط حسابك ومتجرك فقط."), 14, false); detail.setTextColor(muted); pair.addView(detail);
            pair.addView(button(AppLanguage.translate(this, "مسح رمز QR"), this::scan, true));
            pair.addView(button(AppLanguage.translate(this, "لصق رمز الربط"), this::paste, false));
            page.addView(text(AppLanguage.translate(this, "يمكنك كذلك الدخول من تبويب الطلبات للعمل من الهاتف مباشرة."), 12, false));
            permissionButton = null; return;
        }
        compactRoot(AppLanguage.translate(this, "ربط الهاتف"), "bridge");
        LinearLayout connected = card(); connected.addView(text(AppLanguage.translate(this, "هاتفك مرتبط بالمتجر"), 21, true));
        // Starts as "checking". `poll()` replaces it with connected, permission-needed or offline
        // text.
        state = text(AppLanguage.translate(this, "جارٍ التحقق من الاتصال…"), 13, true); state.setTextColor(muted); connected.addView(state);
        connected.addView(text(Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE, 13, false));
        connected.addView(text(linked.optString("storeName"), 16, true));
        connected.addView(text("Matjri Phone " + BuildSettings.VERSION_NAME, 11, false));
        LinearLayout diagnosticsCard = card(); diagnosticsCard.addView(text(AppLanguage.translate(this, "تشخيص الاتصال"), 17, true));
        diagnostics = text(AppLanguage.translate(this, "الاتصال بالمنصة: جارٍ التحقق\nإذن الاتصال: ") + AppLanguage.translate(this, hasCallPermission() ? "ممنوح" : "مطلوب") + AppLanguage.translate(this, "\nقياس مدة المكالمات: ") + AppLanguage.translate(this, callTracker.allowed() ? "مسموح" : "غير مفعّل"), 13, false);
        diagnostics.setGravity(Gravity.RIGHT); diagnosticsCard.addView(diagnostics);
        diagnosticsCard.addView(attempts = text(AppLanguage.translate(this, "محاولات آخر 24 ساعة: —"), 13, true));
        // A manual check is skipped while a poll is running. Otherwise it is queued behind other
        // network work.
        diagnosticsCard.addView(button(AppLanguage.translate(this, "فحص الاتصال الآن"), () -> { if (!polling) network.execute(this::poll); }, true));
        permissionButton = button(AppLanguage.translate(this, "السماح بإجراء الاتصال"), () -> requestPermissions(new String[]{CALL_PHONE}, 10), true); permissionButton.setVisibility(hasCallPermission() ? View.GONE : View.VISIBLE); page.addView(permissionButton);
        page.addView(button(AppLanguage.translate(this, "أذونات قياس مدة المكالمات"), this::durationPermission, false));
        page.addView(button(AppLanguage.translate(this, "فصل الهاتف"), this::confirmDisconnect, false));
        TextView privacy = text(AppLanguage.translate(this, "التشخيص يعكس الاتصال الفعلي. لا يقرأ التطبيق رسائلك الشخصية ولا يسجّل الصوت."), 12, false); privacy.setTextColor(muted); page.addView(privacy);
    }

    /**
     * Settings screen filled by QuietSettings. The last runnable opens a logout confirmation that
     * calls `disconnect()`.
     */
    private void renderAccount() {
        compactRoot(AppLanguage.translate(this, "إعدادات التطبيق"), "account");
        QuietSettings.populate(this, page, linked, this::render, this::selectTab, this::durationPermission, () -> new AlertDialog.Builder(this)
            .setTitle(AppLanguage.translate(this, "تسجيل الخروج؟"))
            .setMessage(AppLanguage.translate(this, "يلزم تسجيل الدخول أو رمز جديد للربط مرة أخرى."))
            .setPositiveButton(AppLanguage.translate(this, "خروج"), (dialog, ignored) -> disconnect())
            .setNegativeButton(AppLanguage.translate(this, "إلغاء"), null).show());
        TextView icons = text(AppLanguage.translate(this, "أيقونات Font Awesome Free"), 10, false);
        icons.setTextColor(muted);
        // Tapping the small attribution line opens a dialog with the icon licence text.
        icons.setOnClickListener(ignored -> new AlertDialog.Builder(this)
            .setTitle("Font Awesome Free 6.7.2")
            .setMessage("Icons by Font Awesome · CC BY 4.0\nhttps://fontawesome.com\nThe full license is included in the app assets.")
            .setPositiveButton(AppLanguage.translate(this, "حسنًا"), null)
            .show());
        page.addView(icons);
        permissionButton = null;
    }

    /**
     * Runs on the network thread. The timestamp is set first, so the loop does not queue another
     * report while this one is being sent.
     */
    private void reportUsage(boolean foreground, String eventType, String detail) {
        lastTelemetry = System.currentTimeMillis();
        JSONObject connection = linked;
        // Without a session the report goes to the default origin with a null token.
        String origin = connection == null ? "https://store.example" : connection.optString("origin");
        String token = connection == null ? null : connection.optString("token");
        // A plain report becomes ERROR/CRASH while telemetry holds a pending crash. Explicit
        // events such as UPDATE_FAILED keep their own type.
        if (eventType == null && telemetry.pendingCrash()) { eventType = "ERROR"; detail = "CRASH"; }
        telemetry.send(origin, token, telemetry.report(foreground, mode, eventType, detail));
    }

    /**
     * On failure the timestamp is set 10 s back. With the 15 s interval, a retry comes about 5 s
     * later, on the first 2 s tick after that.
     */
    private void phonePresence(JSONObject connection, boolean foreground) {
        try {
            subscriptionApi(connection, new JSONObject().put("action", "presence").put("foreground", foreground));
            lastPresence = System.currentTimeMillis();
        } catch (Exception ignored) { lastPresence = System.currentTimeMillis() - 10000; }
    }
    /**
     * Asks for camera access first. A grant for code 11 calls `scan()` again, and the scanner's
     * result returns with code 20.
     */
    private void scan() {
        if (checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{CAMERA}, 11);
        else startActivityForResult(new Intent(this, ScanActivity.class), 20);
    }
    private boolean canScanShipments() {
        return linked != null && ("OWNER".equals(linked.optString("role")) || "ADMIN".equals(linked.optString("role")));
    }
    private void openCalculator() {
        if (linked == null) return;
        startActivity(new Intent(this, CalculatorActivity.class).putExtra("connection", linked.toString()));
    }
    /**
     * Runs only from home or activity mode for OWNER/ADMIN sessions. The session travels to the
     * scanner as a JSON string.
     */
    private void scanShipments() {
        if ((!mode.equals("home") && !mode.equals("activity")) || !canScanShipments()) return;
        startActivityForResult(new Intent(this, ShipmentScanActivity.class).putExtra("connection", linked.toString()), 21);
    }
    /**
     * The pasted text is trimmed before pairing, so stray spaces or line breaks from copying do
     * not fail the prefix check.
     */
    private void paste() {
        EditText input = new EditText(this); AppTheme.styleField(input); input.setSingleLine(false); input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setHint("matjri-phone:v1:…"); input.setPadding(dp(16), dp(12), dp(16), dp(12));
        new AlertDialog.Builder(this).setTitle(AppLanguage.translate(this, "رمز الربط")).setView(input)
            .setPositiveButton(AppLanguage.translate(this, "ربط"), (dialog, action) -> pair(input.getText().toString().trim()))
            .setNegativeButton(AppLanguage.translate(this, "إلغاء"), null).show();
    }
    /**
     * Request codes: 10 call, 11 camera, 12 call duration; 31 is passed to OrderPush. A call
     * request made while the notification request shows is answered at once with empty arrays; it
     * is asked again after the notification answer.
     */
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] values) {
        super.onRequestPermissionsResult(code, names, values);
        // A call request answered with empty arrays is remembered and asked again after the
        // notification answer.
        if (code == 10 && names.length == 0) { callRequestWaiting = true; return; }
        if (code == 31) { OrderPush.permissionResult(this); render(); if (callRequestWaiting) { callRequestWaiting = false; requestPermissions(new String[]{CALL_PHONE}, 10); } }
        if (code == 12 && mode.equals("account")) render();
        // A camera grant reopens the scanner at once.
        if (code == 11 && values.length > 0 && values[0] == PackageManager.PERMISSION_GRANTED) scan();
        // Once call permission is granted, the call-duration prompt follows. `durationPermission`
        // asks for code 10 again only if call permission is still missing.
        if (code == 10 && hasCallPermission()) durationPermission();
        // `permissionButton` is non-null only on layouts that also built `message`.
        if (code == 10 && permissionButton != null) {
            permissionButton.setVisibility(hasCallPermission() ? View.GONE : View.VISIBLE);
            if (!hasCallPermission()) message.setText(AppLanguage.translate(this, "إذن الاتصال ضروري لبدء الاتصال من لوحة التحكم."));
        }
    }
    @Override public void onActivityResult(int code, int result, Intent data) {
        // Code 20 is the QR scanner. Its "payload" extra goes straight into pairing.
        super.onActivityResult(code, result, data); if (code == 20 && result == RESULT_OK && data != null) pair(data.getStringExtra("payload"));
        // Code 21 is the shipment scanner. A successful scan reloads the work list if one is on
        // screen.
        if (code == 21 && result == RESULT_OK && workScreen != null && !network.isShutdown()) network.execute(workScreen::refresh);
    }

    /**
     * Checks the code on the UI thread. Any thrown message reaches `showError`. The pairing
     * request itself runs on the network thread.
     */
    private void pair(String payload) {
        if (pairing) return;
        try {
            // The prefix is 16 characters and the whole code is limited to 2048 characters before
            // any decoding.
            if (payload == null || !payload.startsWith("matjri-phone:v1:") || payload.length() > 2048) throw new Exception(AppLanguage.translate(this, "رمز Matjri.tn غير صالح."));
            // After the prefix comes unpadded URL-safe Base64 of a UTF-8 JSON object.
            JSONObject qr = new JSONObject(new String(Base64.decode(payload.substring(16), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            String origin = qr.getString("origin");
            if (!trustedOrigin(origin)) throw new Exception(AppLanguage.translate(this, "الربط متاح مع https://store.example فقط."));
            String token = qr.optString("token");
            // The token must be exactly 64 lowercase hex characters. Uppercase or shorter values
            // are rejected here, before any request.
            if (!token.matches("[a-f0-9]{64}")) throw new Exception(AppLanguage.translate(this, "رمز الربط غير صالح."));
            // The flag is raised only after validation passes and is cleared in the `finally`
            // below, whatever the result.
            pairing = true; message.setText(AppLanguage.translate(this, "جارٍ ربط الهاتف…"));
            network.execute(() -> {
                try {
                    // The device name is limited to 80 characters.
                    String name = Build.MANUFACTURER + " " + Build.MODEL; name = name.substring(0, Math.min(80, name.length()));
                    // A pair request carries no Authorization header, so the connection object
                    // needs only the origin.
                    JSONObject session = subscriptionApi(new JSONObject().put("origin", origin), new JSONObject().put("action", "pair").put("token", qr.getString("token")).put("name", name));
                    // The session is stored as a remembered companion link before `linked` is
                    // replaced and the screen switches.
                    session.put("origin", origin).put("mode", "companion").put("remember", true); SecureStore.save(this, session); linked = session; mode = "companion";
                    // Companion mode dials calls, so call permission is requested right after
                    // pairing if it is missing.
                    runOnUiThread(() -> { render(); if (!hasCallPermission()) requestPermissions(new String[]{CALL_PHONE}, 10); });
                } catch (Exception requestError) { showError(requestError.getMessage()); }
                finally { pairing = false; }
            });
        } catch (Exception error) { showError(error.getMessage()); }
    }
    /**
     * Exact string comparison with no normalising, so a trailing slash or different letter case is
     * rejected.
     */
    static boolean trustedOrigin(String origin) { return "https://store.example".equals(origin); }

    /**
     * Routes by action name over the whole string. For example, "save" goes to the work endpoint,
     * while "poll", "ack", "presence", "pair" or "revoke" fall through to the device endpoint.
     */
    static JSONObject api(JSONObject connection, JSONObject body) throws Exception {
        String action = body.optString("action");
        String endpoint = action.matches("overview|calculator|list|open|save|call|duration|finish|options|region")
            ? "/api/phone/work" : "/api/phone/device";
        return api(connection, body, endpoint);
    }

    static JSONObject shipmentApi(JSONObject connection, JSONObject body) throws Exception {
        return api(connection, body, "/api/phone/shipment-scan");
    }

    static JSONObject workspaceApi(JSONObject connection, JSONObject body) throws Exception {
        return api(connection, body, "/api/phone/workspaces");
    }

    /**
     * Sends one JSON POST and returns the parsed reply. Any status other than 200 becomes an
     * ApiException carrying the server's "error" text.
     */
    private static JSONObject api(JSONObject connection, JSONObject body, String endpoint) throws Exception {
        String origin = connection.getString("origin");
        // Checked again here, so a stored or copied session with another origin never reaches the
        // network.
        if (!trustedOrigin(origin)) throw new IOException("عنوان المنصة غير صالح.");
        HttpURLConnection raw = (HttpURLConnection) new URL(origin + endpoint).openConnection();
        // Redirects are not followed. Connecting may take up to 5 s and each read up to 7 s.
        raw.setInstanceFollowRedirects(false); raw.setConnectTimeout(5000); raw.setReadTimeout(7000);
        raw.setRequestMethod("POST");
        raw.setRequestProperty("Content-Type", "application/json");
        // Every action except pair sends the session token as a Bearer header. A missing token
        // throws JSONException from `getString`.
        if (!body.optString("action").equals("pair")) raw.setRequestProperty("Authorization", "Bearer " + connection.getString("token"));
        raw.setDoOutput(true);
        try {
            byte[] payload = body.toString().getBytes("UTF-8");
            // The body length is declared up front, so the request is sent without chunking.
            raw.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = raw.getOutputStream()) { output.write(payload); }
            int status = raw.getResponseCode();
            int limit = 512 * 1024;
            // Status 400 and above is read from the error stream, whose JSON carries the message.
            // A null stream means there was no body at all.
            try (InputStream response = status >= 400 ? raw.getErrorStream() : raw.getInputStream()) {
                if (response == null) throw new IOException("تعذر الوصول للمنصة.");
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                int read;
                while ((read = response.read(chunk)) != -1) {
                    // The limit is 524288 bytes (512 KiB). The check runs before each write, so
                    // the chunk that would cross the limit aborts the read.
                    if (received.size() + read > limit) throw new IOException("إجابة غير صالحة.");
                    received.write(chunk, 0, read);
                }
                // Error replies must also be JSON. A non-JSON body throws JSONException instead of
                // ApiException.
                JSONObject json = new JSONObject(received.toString("UTF-8"));
                if (status != 200) throw new ApiException(status, json.optString("error", "تعذر الوصول للمنصة."));
                return json;
            }
        } finally { raw.disconnect(); }
    }

    /**
     * Keeps the HTTP status so callers can react to 401, 402 and 403 on their own.
     */
    static final class ApiException extends IOException {
        final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }
    /**
     * Wraps `api()` so that a 402 shows the subscription prompt once per run of failures. The
     * error is always rethrown to the caller.
     */
    private JSONObject subscriptionApi(JSONObject connection, JSONObject body) throws Exception {
        try {
            JSONObject response = api(connection, body);
            // Any successful call allows the prompt to appear again on the next 402.
            subscriptionPromptShown = false;
            return response;
        } catch (ApiException error) {
            if (error.status == 402) runOnUiThread(() -> {
                // Skipped when the activity is closing, a prompt is already up, or the session
                // that got the 402 is no longer linked.
                if (isFinishing() || isDestroyed() || subscriptionPromptShown || linked != connection) return;
                subscriptionPromptShown = true;
                SubscriptionPrompt.show(this, error.getMessage());
            });
            throw error;
        }
    }
    /**
     * Sets text only when it differs, so the 2-second polls do not trigger a layout pass when
     * nothing changed.
     */
    private void updateText(TextView view, String value) {
        if (view != null && !value.contentEquals(view.getText())) view.setText(value);
    }

    /**
     * Companion poll, run on the network thread. It sends readiness and version and receives an
     * optional call command, an attempt count, tone settings and update info.
     */
    private void poll() {
        JSONObject connection = linked;
        // The tone revision is read before the request and handed to `acceptTone` along with the
        // reply.
        long observedToneRevision = OrderPush.toneRevision();
        polling = true;
        try {
            JSONObject response = subscriptionApi(connection, new JSONObject().put("action", "poll").put("ready", ready()).put("version", BuildSettings.VERSION_NAME));
            JSONObject command = response.optJSONObject("command");
            runOnUiThread(() -> {
                // If the session changed or the app went to the background in the meantime, a
                // received command is acknowledged FAILED instead of dialled.
                if (linked != connection || !resumed) {
                    if (command != null) ack(connection, command.optString("id"), "FAILED");
                    return;
                }
                OrderPush.acceptTone(this, response, observedToneRevision);
                // Off the companion screen these views are null. Tone settings have already been
                // applied by then.
                if (state == null || attempts == null) return;
                if (diagnostics != null) updateText(diagnostics, AppLanguage.translate(this, "الاتصال بالمنصة: متصل\nإذن الاتصال: ") + AppLanguage.translate(this, hasCallPermission() ? "ممنوح" : "مطلوب") + AppLanguage.translate(this, "\nقياس مدة المكالمات: ") + AppLanguage.translate(this, callTracker.allowed() ? "مسموح" : "غير مفعّل"));
                updateText(state, AppLanguage.translate(this, hasCallPermission() ? "● متصل وجاهز" : "إذن الاتصال مطلوب"));
                state.setTextColor(hasCallPermission() ? 0xff15936a : muted);
                updateText(attempts, AppLanguage.translate(this, "محاولات آخر 24 ساعة: ") + response.optInt("attempts24h"));
                // A command takes priority. Update info is examined only on polls without one.
                if (command != null) launchCall(connection, command); else showUpdate(response.optJSONObject("update"));
            });
        } catch (ApiException error) {
            // 401 or 403 ends the link, clearing the stored session and push, unless a switch or
            // another session has taken over.
            if (error.status == 401 || error.status == 403) runOnUiThread(() -> {
                if (linked != connection || switchingStores) return;
                linked = null; SecureStore.clear(this); OrderPush.clear(this); render(); message.setText(AppLanguage.translate(this, "انتهى الربط أو الصلاحية. اطلب رمزًا جديدًا."));
            });
            else showError(error.getMessage());
        } catch (Exception error) {
            // Network or parse failures change only the status text and keep the link.
            runOnUiThread(() -> { if (state != null) state.setText(AppLanguage.translate(this, "غير متصل · تأكّد من الإنترنت")); if (diagnostics != null) diagnostics.setText(AppLanguage.translate(this, "الاتصال بالمنصة: تعذر التحقق\nتأكد من الإنترنت وأعد الفحص.")); });
        } finally { polling = false; }
    }

    /**
     * Unauthenticated GET of the version manifest, with no session needed. Bodies over 8192 bytes,
     * non-200 replies and any error are dropped silently.
     */
    private void checkVersion() {
        lastVersionCheck = System.currentTimeMillis();
        HttpURLConnection raw = null;
        try {
            JSONObject connection = linked;
            String origin = connection == null ? "https://store.example" : connection.getString("origin");
            if (!trustedOrigin(origin)) return;
            raw = (HttpURLConnection) new URL(origin + "/api/phone/version").openConnection();
            raw.setConnectTimeout(5000); raw.setReadTimeout(7000); raw.setInstanceFollowRedirects(false);
            // Reading the response code opens the request. Anything but 200 leaves `updateInfo`
            // unchanged.
            if (raw.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream input = raw.getInputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (received.size() + read > 8192) return;
                    received.write(chunk, 0, read);
                }
            }
            JSONObject latest = new JSONObject(received.toString("UTF-8"));
            runOnUiThread(() -> showUpdate(latest));
        } catch (Exception ignored) { } finally { if (raw != null) raw.disconnect(); }
    }

    private void showUpdate(JSONObject latest) {
        // Only a versionCode above this build's counts. apkPath and version are checked
        // separately, e.g. "/downloads/matjri-phone-1.8.0.apk" and "1.8.0". They are not required
        // to name the same version.
        if (latest == null || latest.optInt("versionCode") <= BuildSettings.VERSION_CODE) return;
        String path = latest.optString("apkPath"), version = latest.optString("version");
        if (!path.matches("/downloads/matjri-phone-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk") || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) return;
        updateInfo = latest;
        if (updateButton != null) {
            updateButton.setText(AppLanguage.translate(this, "نسخة جديدة ") + version + AppLanguage.translate(this, " · تنزيل التحديث"));
            updateButton.setVisibility(View.VISIBLE);
        }
        // The dialog is skipped when the app is in the background, a dialog is already open, or
        // this version's snooze time is still in the future.
        if (!resumed || updateDialogOpen || System.currentTimeMillis() < getSharedPreferences("matjri-updates", MODE_PRIVATE).getLong("later-" + version, 0)) return;
        updateDialogOpen = true;
        // Release notes use "notesFr" for French, "notesEn" for English, otherwise "notes", with a
        // generic text when the key is missing. Any dismissal, including after choosing download,
        // stores a snooze of 24 × 3600 × 1000 = 86,400,000 ms.
        new AlertDialog.Builder(this).setTitle(AppLanguage.translate(this, "توجد نسخة جديدة من Matjri"))
            .setMessage(AppLanguage.translate(this, "الإصدار ") + version + AppLanguage.translate(this, " متاح للتنزيل.\n") + latest.optString("notes" + ("fr".equals(AppLanguage.locale(this, "ar")) ? "Fr" : "en".equals(AppLanguage.locale(this, "ar")) ? "En" : ""), AppLanguage.translate(this, "تحديث التطبيق")))
            .setPositiveButton(AppLanguage.translate(this, "تنزيل التحديث"), (dialog, action) -> downloadUpdate())
            .setNegativeButton(AppLanguage.translate(this, "ذكّرني لاحقًا"), (dialog, action) -> getSharedPreferences("matjri-updates", MODE_PRIVATE).edit().putLong("later-" + version, System.currentTimeMillis() + 24*3600*1000).apply())
            .setOnDismissListener(dialog -> { updateDialogOpen = false; getSharedPreferences("matjri-updates", MODE_PRIVATE).edit().putLong("later-" + version, System.currentTimeMillis() + 24*3600*1000).apply(); })
            .show();
    }

    /**
     * Uses the linked origin when there is one. A usage event is reported only when the updater
     * says the download started.
     */
    private void downloadUpdate() {
        if (updateInfo == null) return;
        String origin = linked == null ? "https://store.example" : linked.optString("origin");
        if (!trustedOrigin(origin)) return;
        if (appUpdater.start(origin, updateInfo)) {
            network.execute(() -> reportUsage(resumed, "DOWNLOAD_REQUEST", null));
        }
    }

    /**
     * Dials a command on the UI thread. Every exit except the already-dialled case sends an ack,
     * either STARTED or FAILED.
     */
    private void launchCall(JSONObject connection, JSONObject command) {
        if (connection != linked || switchingStores) return;
        String id = command.optString("id"), target = command.optString("phone");
        SharedPreferences prefs = getSharedPreferences("matjri-commands", MODE_PRIVATE);
        // The last command id is stored so one command is never dialled twice.
        if (id.equals(prefs.getString("last", ""))) return;
        // The number must be an optional "+" and then 7 to 15 digits, the first one not 0.
        // "+1234567890" passes; "0123456" and "123456" fail.
        if (!ready() || !target.matches("\\+?[1-9][0-9]{6,14}")) { ack(connection, id, "FAILED"); return; }
        // `commit()` writes synchronously, so the id is saved before dialling. If saving fails,
        // the call is not placed.
        if (!prefs.edit().putString("last", id).commit()) { ack(connection, id, "FAILED"); return; }
        try {
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + target));
            // Without an app that handles ACTION_CALL, the catch below marks the call failed in
            // the tracker and acks FAILED.
            if (call.resolveActivity(getPackageManager()) == null) throw new Exception(AppLanguage.translate(this, "هذا الجهاز لا يدعم الاتصال."));
            // The tracker records the command before the dialler starts, so a later call duration
            // can be matched to this id.
            callTracker.started(id, target);
            if (message != null) message.setText(AppLanguage.translate(this, "بدء الاتصال: ") + command.optString("customerName") + " · " + target);
            startActivity(call); ack(connection, id, "STARTED");
        } catch (Exception error) { callTracker.failed(id); showError(error.getMessage()); ack(connection, id, "FAILED"); }
    }

    /**
     * Queued on the network thread. It tries at most twice and stops at the first success. Both
     * failures are swallowed.
     */
    private void ack(JSONObject connection, String id, String status) {
        if (network.isShutdown()) return;
        network.execute(() -> {
            for (int attempt = 0; attempt < 2; attempt++) try {
                subscriptionApi(connection, new JSONObject().put("action", "ack").put("id", id).put("status", status));
                return;
            } catch (Exception ignored) { }
        });
    }


    /**
     * Opens the order from a push notification. During a store switch the extras are only
     * stripped. Without a matching session a toast asks the user to log in.
     */
    private void handleOrderNotification(Intent intent) {
        if (switchingStores) {
            intent.removeExtra("matjri_order_id"); intent.removeExtra("matjri_order_device"); return;
        }
        if (intent.getStringExtra("matjri_order_id") == null) return;
        String orderId = OrderPush.orderFromIntent(intent, linked);
        intent.removeExtra("matjri_order_id"); intent.removeExtra("matjri_order_device");
        if (orderId == null) { Toast.makeText(this, AppLanguage.translate(this, "سجّل الدخول إلى المتجر المرتبط لفتح الطلب."), Toast.LENGTH_LONG).show(); return; }
        // Switches to work mode on the pending bucket when the work screen is not already showing,
        // so that `workScreen` exists for the next line.
        if (!mode.equals("work") || workScreen == null) { mode = "work"; workBucket = "pending"; render(); }
        if (workScreen != null) workScreen.openNotificationOrder(orderId);
    }

    /**
     * UI-thread flag for the 402 prompt. Set when the prompt shows and cleared by the next
     * successful call.
     */
    private boolean subscriptionPromptShown = false;

    /**
     * Loads the stores this account can open and shows a picker. Allowed only on home with a
     * session, with no switch, busy work screen or tracked call in progress.
     */
    private void chooseWorkspace() {
        JSONObject connection = linked;
        if (!mode.equals("home") || connection == null || switchingStores || workspacePickerOpen) return;
        if (workScreen != null && workScreen.busy()) {
            Toast.makeText(this, AppLanguage.translate(this, "انتظر اكتمال العملية الحالية ثم بدّل المتجر."), Toast.LENGTH_SHORT).show();
            return;
        }
        if (callTracker.inCall()) {
            Toast.makeText(this, AppLanguage.translate(this, "أكمل المكالمة قبل تبديل المتجر."), Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared by the picker's close callback, by the abort checks below, or on failure.
        workspacePickerOpen = true;
        Toast.makeText(this, AppLanguage.translate(this, "جارٍ تحميل متاجر الحساب…"), Toast.LENGTH_SHORT).show();
        network.execute(() -> {
            try {
                JSONObject response = workspaceApi(connection, new JSONObject().put("action", "list"));
                runOnUiThread(() -> {
                    // The list is dropped if the activity has ended, the session changed or the
                    // user left home in the meantime.
                    if (isDestroyed() || linked != connection || !mode.equals("home")) { workspacePickerOpen = false; return; }
                    WorkspacePicker.show(this, response, (storeId, storeName) -> {
                        if (linked != connection) return;
                        // Unsaved order edits need confirmation before switching.
                        if (workScreen != null && workScreen.hasDrafts()) {
                            new AlertDialog.Builder(this)
                                .setTitle(AppLanguage.translate(this, "تبديل إلى ") + storeName + AppLanguage.translate(this, "؟"))
                                .setMessage(AppLanguage.translate(this, "سيتم ترك تغييرات الطلبات غير المحفوظة في هذا المتجر."))
                                .setPositiveButton(AppLanguage.translate(this, "تبديل المتجر"), (dialog, action) -> switchWorkspace(connection, storeId, storeName))
                                .setNegativeButton(AppLanguage.translate(this, "متابعة التعديل"), null)
                                .show();
                            return;
                        }
                        switchWorkspace(connection, storeId, storeName);
                    }, () -> workspacePickerOpen = false);
                });
            } catch (Exception error) { runOnUiThread(() -> { workspacePickerOpen = false; if (linked == connection) showError(error.getMessage()); }); }
        });
    }

    /**
     * Replaces the session with one for another store. The guards from `chooseWorkspace` are
     * checked again because a confirmation dialog may sit in between.
     */
    private void switchWorkspace(JSONObject previous, String storeId, String storeName) {
        if (switchingStores || linked != previous) return;
        if (workScreen != null && workScreen.busy()) {
            Toast.makeText(this, AppLanguage.translate(this, "انتظر اكتمال العملية الحالية ثم بدّل المتجر."), Toast.LENGTH_SHORT).show();
            return;
        }
        if (callTracker.inCall()) {
            Toast.makeText(this, AppLanguage.translate(this, "أكمل المكالمة قبل تبديل المتجر."), Toast.LENGTH_LONG).show();
            return;
        }
        switchingStores = true;
        // Companion mode is kept. Any other mode lands on home.
        String nextMode = "companion".equals(mode) ? "companion" : "home";
        // A non-cancellable progress dialog blocks input until the switch finishes or fails.
        AlertDialog wait = new AlertDialog.Builder(this)
            .setTitle(AppLanguage.translate(this, "جارٍ فتح ") + storeName)
            .setView(new ProgressBar(this))
            .setCancelable(false)
            .create();
        wait.show();
        network.execute(() -> {
            try {
                // Pending call records are sent with the old session before its token is replaced.
                callTracker.flush(request -> subscriptionApi(previous, request));
                JSONObject next = workspaceApi(previous, new JSONObject().put("action", "switch").put("storeId", storeId));
                // The reply is completed with the old origin, the chosen mode and the remember
                // choice. A missing remember flag counts as true.
                next.put("origin", previous.getString("origin")).put("mode", nextMode).put("remember", previous.optBoolean("remember", true));
                boolean cached = true;
                try {
                    if (next.optBoolean("remember", true)) SecureStore.save(this, next);
                    else getSharedPreferences("matjri-secure", MODE_PRIVATE).edit().remove("pair").commit();
                } catch (Exception error) {
                    cached = false;
                    next.put("remember", false);
                    getSharedPreferences("matjri-secure", MODE_PRIVATE).edit().remove("pair").commit();
                }
                callTracker.workspaceChanged();
                boolean rememberAvailable = cached;
                runOnUiThread(() -> {
                    // The dialog is dismissed and the flag cleared even when the activity is
                    // already destroyed.
                    wait.dismiss(); switchingStores = false;
                    if (isDestroyed()) return;
                    // Zero timestamps make the next tick send presence and usage for the new
                    // store.
                    linked = next; mode = nextMode; workBucket = "pending"; lastPresence = 0; lastTelemetry = 0;
                    OrderPush.workspaceChanged(this, next);
                    render();
                    Toast.makeText(this, rememberAvailable ? AppLanguage.translate(this, "تم فتح ") + storeName : AppLanguage.translate(this, "تم فتح المتجر لهذه الجلسة. تعذر حفظ الدخول على الهاتف."), Toast.LENGTH_LONG).show();
                });
            } catch (Exception error) {
                // An error is shown only if nothing else replaced the session meanwhile.
                runOnUiThread(() -> { wait.dismiss(); switchingStores = false; if (!isDestroyed() && linked == previous) showError(error.getMessage()); });
            }
        });
    }

    private void confirmDisconnect() {
        new AlertDialog.Builder(this).setTitle(AppLanguage.translate(this, "فصل الهاتف؟")).setMessage(AppLanguage.translate(this, "يلزم رمز جديد لربطه مرة أخرى.")).setPositiveButton(AppLanguage.translate(this, "فصل"), (d, w) -> disconnect()).setNegativeButton(AppLanguage.translate(this, "إلغاء"), null).show();
    }

    /**
     * Forgets the session locally first and then asks the server to revoke the captured token. If
     * revoking fails, the message tells the user to disconnect from the dashboard as well.
     */
    private void disconnect() {
        if (switchingStores) return;
        JSONObject connection = linked; if (connection == null) return;
        OrderPush.clear(this); linked = null; mode = "home"; SecureStore.clear(this); render();
        network.execute(() -> { try { subscriptionApi(connection, new JSONObject().put("action", "revoke")); } catch (Exception error) { showError(AppLanguage.translate(this, "تعذر إلغاء الربط في المنصة. افصله أيضًا من لوحة التحكم.")); } });
    }

    /**
     * With a session, switches to work mode, saves that mode for remembered sessions and offers
     * call-duration access. Without one, asks whether to remember the login and then opens the
     * in-app login.
     */
    private void standalone() {
        if (linked != null) { mode = "work"; try { linked.put("mode", "work"); if (linked.optBoolean("remember", true)) SecureStore.save(this, linked); } catch (Exception ignored) { } render(); durationPermission(); return; }
        new AlertDialog.Builder(this).setTitle(AppLanguage.translate(this, "حفظ تسجيل الدخول؟"))
            .setMessage(AppLanguage.translate(this, "يمكن حفظ الربط مشفّرًا على الهاتف دون حفظ كلمة المرور. يتم تسجيل الدخول بأمان مع Authenticator أو Passkey إذا كانت الحماية مفعّلة."))
            .setPositiveButton(AppLanguage.translate(this, "حفظ"), (dialog, action) -> inAppLogin(true))
            .setNegativeButton(AppLanguage.translate(this, "لهذه الجلسة فقط"), (dialog, action) -> inAppLogin(false))
            .show();
    }

    private void inAppLogin(boolean remember) {
        try {
            // A random hex verifier is kept on the phone; only its SHA-256 hex digest goes to the login page.
            byte[] randomBytes = new byte[32]; new SecureRandom().nextBytes(randomBytes);
            StringBuilder verifierBuilder = new StringBuilder();
            for (byte value : randomBytes) verifierBuilder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // 32 random bytes become a 64-character hex verifier. Its SHA-256 digest is also
            // written out as 64 hex characters.
            String verifier = verifierBuilder.toString();
            byte[] challengeBytes = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("UTF-8"));
            StringBuilder challengeBuilder = new StringBuilder();
            for (byte value : challengeBytes) challengeBuilder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            String challenge = challengeBuilder.toString();
            // The pending login is kept under a separate "login" key with its start time, which
            // `handleLogin` uses to expire it after 15 minutes.
            SecureStore.save(this, new JSONObject().put("verifier", verifier).put("origin", "https://store.example").put("remember", remember).put("at", System.currentTimeMillis()), "login");
            // The callback URI is passed to `handleLogin`. Cancelling clears the pending login,
            // and retrying creates a fresh verifier.
            loginScreen = new LoginScreen(this, "https://store.example", challenge, uri -> handleLogin(new Intent().setData(uri)), this::cancelLogin, () -> { cancelLogin(); inAppLogin(remember); });
        } catch (Exception error) { showError(AppLanguage.translate(this, "تعذر فتح صفحة الدخول.")); }
    }

    /**
     * Closes the login view, deletes the pending login record and returns to home.
     */
    private void cancelLogin() {
        if (loginScreen != null) { loginScreen.close(); loginScreen = null; }
        getSharedPreferences("matjri-secure", MODE_PRIVATE).edit().remove("login").commit();
        mode = "home"; render();
    }

    /**
     * Accepts only the app's login callback URI. It exchanges the ticket together with the stored
     * verifier for a session.
     */
    private void handleLogin(Intent intent) {
        Uri callback = intent.getData();
        if (callback == null || !"matjri-phone".equals(callback.getScheme()) || !"login".equals(callback.getHost())) return;
        String ticket = callback.getQueryParameter("token");
        JSONObject login = SecureStore.load(this, "login");
        // The ticket must be 64 lowercase hex characters, and the pending login must be at most 15
        // × 60 × 1000 = 900,000 ms old.
        if (ticket == null || !ticket.matches("[a-f0-9]{64}") || login == null || System.currentTimeMillis() - login.optLong("at") > 15 * 60 * 1000) {
            showError(AppLanguage.translate(this, "انتهت محاولة الدخول. حاول مجددًا.")); return;
        }
        // Shares the pairing flag with `pair()`, so only one session exchange runs at a time.
        if (pairing) return;
        pairing = true;
        network.execute(() -> {
            try {
                String origin = login.getString("origin");
                JSONObject session = subscriptionApi(new JSONObject().put("origin", origin), new JSONObject().put("action", "pair").put("token", ticket).put("verifier", login.getString("verifier")).put("name", Build.MANUFACTURER + " " + Build.MODEL));
                session.put("origin", origin).put("mode", "work").put("remember", login.optBoolean("remember"));
                // When the user chose not to remember the login, the session lives only in memory,
                // and any stored pairing is removed.
                if (login.optBoolean("remember")) SecureStore.save(this, session); else getSharedPreferences("matjri-secure", MODE_PRIVATE).edit().remove("pair").commit();
                // The pending login is deleted after a successful exchange, so its verifier cannot
                // be reused.
                getSharedPreferences("matjri-secure", MODE_PRIVATE).edit().remove("login").commit(); linked = session; mode = "home"; runOnUiThread(() -> { if (loginScreen != null) { loginScreen.close(); loginScreen = null; } render(); durationPermission(); });
            } catch (Exception error) { runOnUiThread(() -> { cancelLogin(); showError(error.getMessage()); }); }
            finally { pairing = false; }
        });
    }

    private void debugLogin(Intent intent) {
    }

    /**
     * Asks for call permission first. The code-10 result calls this method again, which then
     * offers call-log and phone-state access under code 12.
     */
    private void durationPermission() {
        if (!hasCallPermission()) { requestPermissions(new String[]{CALL_PHONE}, 10); return; }
        if (callTracker.allowed()) return;
        new AlertDialog.Builder(this).setTitle(AppLanguage.translate(this, "مدة مكالمات العمل"))
            .setMessage(AppLanguage.translate(this, "السماح بقراءة سجل المكالمات وحالة الهاتف لقياس مدة المكالمات التي بدأت من Matjri فقط؟ لا يتم رفع سجلّك الشخصي أو تسجيل الصوت."))
            .setPositiveButton(AppLanguage.translate(this, "السماح"), (dialog, action) -> requestPermissions(new String[]{READ_CALL_LOG, READ_PHONE_STATE}, 12))
            .setNegativeButton(AppLanguage.translate(this, "لاحقًا"), null).show();
    }

    /**
     * Shows the end-of-work screen. A session that should not be remembered is dropped and
     * revoked. A remembered one is saved with mode home.
     */
    private void celebrate() {
        mode = "home";
        JSONObject connection = linked;
        if (connection != null && !connection.optBoolean("remember", true)) {
            linked = null; SecureStore.clear(this);
            network.execute(() -> { try { subscriptionApi(connection, new JSONObject().put("action", "revoke")); } catch (Exception ignored) { } });
        } else if (connection != null) {
            try { connection.put("mode", "home"); SecureStore.save(this, connection); } catch (Exception ignored) { }
        }
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(AppTheme.background(this));
        // Confetti is drawn only while system animations are enabled.
        if (ValueAnimator.areAnimatorsEnabled()) root.addView(new View(this) {
            private final Paint paint = new Paint();
            private final long begun = System.currentTimeMillis();
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Elapsed time is measured in units of 2100 ms.
                float elapsed = (System.currentTimeMillis() - begun) / 2100f;
                int[] colors = {0xffeaa22a, 0xff725ae8, 0xff0fb88f, 0xffe75689};
                for (int index = 0; index < 32; index++) {
                    // Alpha is 255 − 170 × elapsed, which reaches 0 at elapsed 1.5, that is 3150
                    // ms.
                    paint.setColor(colors[index % colors.length]); paint.setAlpha(Math.max(0, 255 - (int) (elapsed * 170)));
                    // Spreads the 32 pieces across the width by index, and makes them fall 1.3
                    // view heights per unit and wrap around.
                    float x = (index * 83) % Math.max(1, getWidth()), y = (index * 61 + elapsed * getHeight() * 1.3f) % Math.max(1, getHeight());
                    canvas.save(); canvas.rotate(index * 31 + elapsed * 140, x, y); canvas.drawRect(x, y, x + dp(5), y + dp(9), paint); canvas.restore();
                }
                // Redrawing stops once the pieces are fully transparent.
                if (elapsed < 1.5f) postInvalidateOnAnimation();
            }
        }, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout center = new LinearLayout(this); center.setOrientation(LinearLayout.VERTICAL); center.setGravity(Gravity.CENTER); center.setPadding(dp(24), dp(28), dp(24), dp(28));
        center.setBackground(AppTheme.shape(this, AppTheme.surface(this), 24));
        center.addView(text("✓", 56, true));
        center.addView(text(AppLanguage.translate(this, "أحسنت! أكملت عملك اليوم"), 23, true));
        center.addView(text(AppLanguage.translate(this, "تم حفظ عملك. شكرًا على مجهودك."), 15, false));
        // Rebuilds the normal screen for the current mode, which is home unless something changed
        // it.
        center.addView(button(AppLanguage.translate(this, "العودة إلى البداية"), this::render, true));
        FrameLayout.LayoutParams card = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER); card.setMargins(dp(24), 0, dp(24), 0);
        root.addView(center, card); setContentView(root);
    }

    /**
     * The login view handles back first and is cancelled when it cannot go back further. In work
     * mode the screen's own back comes first, then a confirmation. Other modes return home, and
     * home leaves the activity.
     */
    @Override public void onBackPressed() {
        if (loginScreen != null) {
            if (!loginScreen.back()) cancelLogin();
            return;
        }
        if (mode.equals("work")) {
            if (workScreen == null || !workScreen.back()) new AlertDialog.Builder(this)
                .setTitle(AppLanguage.translate(this, "العودة إلى البداية؟"))
                .setMessage(AppLanguage.translate(this, "سيبقى عملك محفوظًا. أي تغييرات في الطلب لم تحفظها ستُترك."))
                .setPositiveButton(AppLanguage.translate(this, "عودة"), (dialog, action) -> { mode = "home"; render(); })
                .setNegativeButton(AppLanguage.translate(this, "متابعة العمل"), null).show();
            return;
        }
        if (!mode.equals("home")) { mode = "home"; render(); return; }
        super.onBackPressed();
    }
    /**
     * Safe to call from any thread. The text is localised and shown in the message line when that
     * view is attached, otherwise as a toast.
     */
    private void showError(String value) {
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            String localized = AppLanguage.error(this, value);
            if (message != null && message.isAttachedToWindow()) message.setText(localized);
            else Toast.makeText(this, localized, Toast.LENGTH_LONG).show();
        });
    }
}
