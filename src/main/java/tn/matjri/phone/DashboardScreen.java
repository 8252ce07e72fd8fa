/*
 * Builds the store's home screen, or the personal-activity screen, on an Activity from a JSON
 * overview that the api returns. Construction shows a loading page at once, and restore can show a
 * cached snapshot first. refresh runs on the network executor and compares a signature of the new
 * response (with activity.generatedAt removed) to the last one. It re-renders on the UI thread
 * only when that content changed. render swaps in a whole new view tree each time and keeps the
 * scroll offset; activityOnly decides whether renderHome or renderActivity fills the page.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DashboardScreen {
    final Activity activity;
    final Executor network;
    final WorkScreen.Api api;
    final String store;
    /**
     * Picks the activity page and its header title instead of the home page.
     */
    final boolean activityOnly;
    final BottomNavigation.Select select;
    final Runnable theme;
    final Runnable workspace;
    /**
     * scan and calculator may be null; the home page then leaves out their entries.
     */
    final Runnable scan;
    final Runnable calculator;

    /**
     * These views are rebuilt on every render; sync is the status line that restore and refresh
     * rewrite.
     */
    private LinearLayout frame;
    private LinearLayout page;
    private TextView sync;
    private ScrollView contentScroll;
    /**
     * Last response that was accepted; snapshot returns it, and the header's reload callback
     * re-renders from it.
     */
    private JSONObject data;
    private String signature = "";
    /**
     * Time in milliseconds of the last finished fetch, used to allow at most one refresh every 15
     * seconds.
     */
    private long refreshed;
    /**
     * busy and disposed are volatile because the network thread and the UI thread both read them.
     */
    private volatile boolean busy;
    private volatile boolean disposed;

DashboardScreen(Activity activity, Executor network, WorkScreen.Api api, String store,
                boolean activityOnly, BottomNavigation.Select select, Runnable theme,
                Runnable workspace, Runnable scan, Runnable calculator) {
    this.activity = activity;
    this.network = network;
    this.api = api;
    this.store = store;
    this.activityOnly = activityOnly;
    this.select = select;
    this.theme = theme;
    this.workspace = workspace;
    this.scan = scan;
    this.calculator = calculator;
    // data is still null here, so this draws the loading card.
    render(null);
}

DashboardScreen(Activity activity, Executor network, WorkScreen.Api api, String store,
                boolean activityOnly, BottomNavigation.Select select, Runnable theme,
                Runnable workspace, Runnable scan) {
    // Passes no calculator, so the profit-calculator entry can never appear.
    this(activity, network, api, store, activityOnly, select, theme,
            workspace, scan, null);
}

/**
 * Returns the live object, not a copy; it is null until restore or a refresh that changed the
 * content.
 */
JSONObject snapshot() { return data; }

/**
 * Works out the signature the same way refresh does, so an identical later response only updates
 * the status text. If parsing fails the old signature stays, but the cached data is still shown.
 */
void restore(JSONObject cached) {
    if (cached == null) return;
    data = cached;
    try {
        // Works on a copy so that removing generatedAt leaves the cached object as it was.
        JSONObject stable = new JSONObject(cached.toString());
        if (stable.optJSONObject("activity") != null)
            stable.getJSONObject("activity").remove("generatedAt");
        signature = stable.toString();
    } catch (JSONException ignored) { }
    render(cached);
    sync.setText(AppLanguage.translate(activity,
            "آخر بيانات تم تحميلها · جارٍ المزامنة"));
}

void dispose() { disposed = true; }

/**
 * api.send blocks, so this must run off the UI thread. It returns at once if disposed, if a fetch
 * is running, or if it is too soon: with refreshed at 100000, a call at 110000 gives 10000 < 15000
 * and is skipped.
 */
void refresh() {
    if (disposed || busy || System.currentTimeMillis() - refreshed < 15000) return;
    busy = true;
    try {
        JSONObject latest;
        try {
            latest = api.send(new JSONObject().put("action", "overview"));
        } catch (MainActivity.ApiException old) {
            if (old.status != 400 && old.status != 404) throw old;
            latest = api.send(new JSONObject().put("action", "list").put("bucket", "pending"));
        }
        // generatedAt is left out so that a response differing only in when it was generated
        // counts as unchanged.
        JSONObject stable = new JSONObject(latest.toString());
        if (stable.optJSONObject("activity") != null)
            stable.getJSONObject("activity").remove("generatedAt");
        String nextSignature = stable.toString();
        refreshed = System.currentTimeMillis();
        JSONObject result = latest;
        // The comparison and the writes to signature and data happen on the UI thread, where
        // render also runs.
        activity.runOnUiThread(() -> {
            if (disposed || activity.isDestroyed()) return;
            if (!nextSignature.equals(signature)) {
                signature = nextSignature;
                data = result;
                render(result);
            } else if (sync != null) {
                sync.setText(AppLanguage.translate(activity, "متصل · آخر مزامنة الآن"));
            }
        });
    } catch (Exception failure) {
        // Moves the timestamp 5000 ms back so a retry is allowed after 10 seconds: a failure at
        // 200000 stores 195000, and calls are accepted again from 210000.
        refreshed = System.currentTimeMillis() - 5000;
        activity.runOnUiThread(() -> {
            if (disposed) return;
            // The message depends on whether any data has been shown yet.
            if (sync != null) sync.setText(AppLanguage.translate(activity, data == null
                    ? "تعذّر تحميل البيانات · اضغط لإعادة المحاولة" : "غير متصل · آخر بيانات تم تحميلها"));
        });
    } finally { busy = false; }
}

private int dp(int value) { return AppTheme.dp(activity, value); }

/**
 * Rebuilds the whole view tree. The old scroll offset is read before contentScroll is replaced,
 * then applied again after layout. A null value gives the loading card.
 */
private void render(JSONObject value) {
    int restoreY = contentScroll == null ? 0 : contentScroll.getScrollY();
    AppTheme.apply(activity);
    frame = MobileUi.column(activity);
    frame.setBackgroundColor(AppTheme.background(activity));
    frame.addView(QuietHeader.create(activity, AppLanguage.translate(activity,
            activityOnly ? "نشاطي اليوم" : "الرئيسية"),
            () -> select.select("home"), () -> render(data)));

    sync = MobileUi.note(activity, AppLanguage.translate(activity, value == null
            ? "جارٍ تحميل بيانات المتجر…"
            : "متصل · آخر مزامنة الآن"));
    sync.setTextSize(10);
    sync.setPadding(dp(14), 0, dp(14), dp(5));
    // A tap clears refreshed to skip the throttle and queues refresh; it is still skipped while
    // busy or disposed.
    sync.setOnClickListener(ignored -> {
        refreshed = 0;
        network.execute(this::refresh);
    });
    frame.addView(sync);

    contentScroll = new ScrollView(activity);
    ScrollView scroll = contentScroll;
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    page = MobileUi.column(activity);
    page.setPadding(dp(14), dp(6), dp(14), dp(18));
    page.setBackgroundColor(AppTheme.surface(activity));
    scroll.addView(page);
    // Zero height with weight 1 lets the scroll area fill the space between the status line and
    // the bottom navigation.
    frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    if (value == null) {
        LinearLayout loading = MobileUi.card(activity);
        loading.addView(MobileUi.text(activity,
                AppLanguage.translate(activity, "أهلًا بيك في متجري"), 23, true));
        MobileUi.gap(loading, 8);
        loading.addView(MobileUi.note(activity,
                AppLanguage.translate(activity, "طلباتك ونشاطك يظهروا هنا بعد المزامنة.")));
        loading.addView(MobileUi.action(activity,
                AppLanguage.translate(activity, "فتح الطلبات"), "orders", true,
                () -> select.select("pending")));
        page.addView(loading);
    } else if (activityOnly) {
        renderActivity(value);
    } else {
        renderHome(value);
    }

    // Badge counts come from pendingTotal and attemptTotal; optInt gives 0 when a field is
    // missing.
    frame.addView(BottomNavigation.create(activity, "home", value == null ? 0 : value.optInt("pendingTotal"),
            value == null ? 0 : value.optInt("attemptTotal"), select));
    // Pads the frame by the system bars; requestApplyInsets after setContentView sets this off.
    frame.setOnApplyWindowInsetsListener((view, insets) -> {
        view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                insets.getSystemWindowInsetBottom());
        return insets;
    });
    activity.setContentView(frame);
    frame.requestApplyInsets();
    // Posted so the scroll happens after layout, once the content height is known.
    if (restoreY > 0) scroll.post(() -> scroll.scrollTo(0, restoreY));
}

private void renderHome(JSONObject value) {
    if (workspace != null) {
        page.addView(WorkspacePicker.control(activity, store, workspace),
                new LinearLayout.LayoutParams(-1, dp(42)));
        MobileUi.gap(page, 14);
    }

    LinearLayout heading = MobileUi.row(activity);
    heading.addView(MobileUi.text(activity, store, 13, true),
            new LinearLayout.LayoutParams(0, -2, 1));
    TextView dayDate = MobileUi.note(activity, new SimpleDateFormat("EEE d MMM",
            Locale.forLanguageTag(AppLanguage.locale(activity, "ar"))).format(new Date()));
    LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(-2, -2);
    dateParams.setMarginStart(dp(10));
    heading.addView(dayDate, dateParams);
    page.addView(heading);
    MobileUi.gap(page, 8);

    LinearLayout hero = MobileUi.card(activity);
    hero.setTag("quiet-home-hero");
    hero.setPadding(dp(16), dp(20), dp(16), dp(20));
    hero.setBackground(AppTheme.shape(activity, AppTheme.soft(activity), 20));
    TextView greeting = MobileUi.text(activity, AppLanguage.translate(activity, "نهارك زين، نبدأوا الخدمة؟"), 23, true);
    greeting.setTextColor(AppTheme.ink(activity));
    hero.addView(greeting);
    MobileUi.gap(hero, 7);
    TextView intro = MobileUi.note(activity, AppLanguage.translate(activity, "طلباتك وتذكيراتك في مكان واحد."));
    intro.setTextColor(AppTheme.night(activity) ? AppTheme.muted(activity) : AppTheme.ink(activity));
    hero.addView(intro);
    MobileUi.gap(hero, 15);
    hero.addView(MobileUi.action(activity, AppLanguage.translate(activity, "فتح الطلبات"), "orders", true,
            () -> select.select("pending")));
    page.addView(hero);

    LinearLayout status = MobileUi.row(activity);
    // Orders shows pendingTotal minus abandonedTotal, never below zero: 12 and 5 give 7, while 3
    // and 5 give 0.
    MobileUi.equal(status, MobileUi.metric(activity, AppLanguage.translate(activity, "الطلبات"),
            String.valueOf(Math.max(0, value.optInt("pendingTotal") - value.optInt("abandonedTotal"))),
            AppLanguage.translate(activity, "بانتظار التأكيد")), -2);
    MobileUi.equal(status, MobileUi.metric(activity, AppLanguage.translate(activity, "المتروكة"),
            String.valueOf(value.optInt("abandonedTotal")),
            AppLanguage.translate(activity, "سلال بانتظار المتابعة")), -2);
    // The click targets are taken by position, the first and second children of status.
    status.getChildAt(0).setOnClickListener(ignored -> select.select("pending"));
    status.getChildAt(1).setOnClickListener(ignored -> select.select("abandoned"));
    page.addView(status);
    MobileUi.gap(page, 8);

    page.addView(MobileUi.wideAction(activity, AppLanguage.translate(activity, "محاولات الاتصال"),
            "attempt", () -> select.select("attempt")));
    if (scan != null) {
        page.addView(MobileUi.wideAction(activity,
                AppLanguage.translate(activity, "مسح الشحنات · QR / باركود"),
                "orders", scan));
    }
    JSONObject capabilities = value.optJSONObject("capabilities");
    // The calculator entry needs both the callback and capabilities.calculator set to true in the
    // response.
    if (calculator != null && capabilities != null && capabilities.optBoolean("calculator", false)) {
        page.addView(MobileUi.wideAction(activity, AppLanguage.translate(activity, "حاسبة الأرباح"),
                "calculator", calculator));
    }
    page.addView(MobileUi.wideAction(activity, AppLanguage.translate(activity, "ربط الهاتف بالحاسوب"),
            "bridge", () -> select.select("bridge")));
    page.addView(MobileUi.wideAction(activity, AppLanguage.translate(activity, "نشاطي اليوم"),
            "chart", () -> select.select("activity")));
}

/**
 * With no activity object a notice is shown; with no today object the page is left empty below the
 * header.
 */
private void renderActivity(JSONObject value) {
    JSONObject activityValue = value.optJSONObject("activity");
    if (activityValue == null) {
        page.addView(MobileUi.section(activity, AppLanguage.translate(activity, "نشاطك الشخصي")));
        page.addView(MobileUi.note(activity, AppLanguage.translate(activity,
                "بيانات النشاط غير متاحة حاليًا. حدّث بيانات المنصة وأعد المحاولة.")));
        return;
    }
    JSONObject today = activityValue.optJSONObject("today");
    if (today == null) return;

    page.addView(MobileUi.note(activity, AppLanguage.translate(activity, "اليوم · توقيت تونس")));
    MobileUi.gap(page, 12);
    LinearLayout hero = MobileUi.card(activity);
    hero.setBackground(AppTheme.shape(activity, AppTheme.hero(activity), 20));
    TextView heroLabel = MobileUi.text(activity, AppLanguage.translate(activity, "مكالمات بدأتها اليوم"), 13, false);
    heroLabel.setTextColor(0xffc4dace);
    hero.addView(heroLabel);
    TextView heroValue = MobileUi.text(activity, String.valueOf(today.optInt("calls")), 48, true);
    heroValue.setTextColor(-1);
    hero.addView(heroValue);
    TextView heroNote = MobileUi.text(activity,
            AppLanguage.translate(activity, "نشاط حسابك في هذا المتجر · آخر 7 أيام"), 11, false);
    heroNote.setTextColor(0xffc4dace);
    hero.addView(heroNote);
    MobileUi.gap(hero, 14);
    // Draws the per-day calls from activity.days; a missing array draws nothing.
    hero.addView(new CallsChart(activity, activityValue.optJSONArray("days")),
            new LinearLayout.LayoutParams(-1, dp(125)));
    page.addView(hero);

    LinearLayout facts = MobileUi.row(activity);
    MobileUi.equal(facts, MobileUi.metric(activity, AppLanguage.translate(activity, "وقت المكالمات"),
            duration(today.optInt("seconds")),
            today.optInt("measuredCalls") + AppLanguage.translate(activity, " مكالمات مقاسة")), -2);
    MobileUi.equal(facts, MobileUi.metric(activity, AppLanguage.translate(activity, "إعادة الاتصال"),
            String.valueOf(value.optInt("attemptTotal")),
            AppLanguage.translate(activity, "بانتظار المعاودة")), -2);
    page.addView(facts);
    MobileUi.gap(page, 12);
    page.addView(MobileUi.note(activity, AppLanguage.translate(activity,
            "بدء المكالمة لا يعني الإجابة. المدة تشمل القياسات التي أرسلها التطبيق فقط.")));
    MobileUi.gap(page, 12);
    page.addView(MobileUi.action(activity, AppLanguage.translate(activity, "العودة إلى الرئيسية"),
            "home", true, () -> select.select("home")));
}

/**
 * Under a minute shows only seconds; otherwise minutes and the remaining seconds, so 125 becomes 2
 * min 5 s, with the units translated.
 */
private String duration(int seconds) {
    return seconds >= 60 ? (seconds / 60) + AppLanguage.translate(activity, " دق ") + (seconds % 60)
            + AppLanguage.translate(activity, " ث")
            : seconds + AppLanguage.translate(activity, " ث");
}

/**
 * Draws one rounded bar per entry of days, with heights scaled to the busiest day, plus a label
 * under each bar.
 */
private static final class CallsChart extends View {
    final JSONArray days;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    CallsChart(Activity activity, JSONArray source) {
        super(activity);
        days = source == null ? new JSONArray() : source;
        setContentDescription(AppLanguage.translate(getContext(),
                "مخطط مكالمات آخر سبعة أيام"));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Starting at 1 keeps the division below from being by zero when every day has zero calls.
        int max = 1;
        for (int i = 0; i < days.length(); i++) max = Math.max(max, days.optJSONObject(i).optInt("calls"));
        // The width is always split into seven slots, whatever the array length; each bar is half
        // a slot wide and centred in it, and 26dp at the bottom is kept for labels.
        float slot = getWidth() / 7f; float bar = slot * .5f; float bottom = getHeight() - AppTheme.dp(getContext(), 26);
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i); int calls = day.optInt("calls");
            float left = i * slot + (slot - bar) / 2f;
            // The seventh slot, index 6, is labelled as today and drawn in the accent colour; the
            // others are translucent white.
            paint.setColor(i == 6 ? AppTheme.accent(getContext()) : 0x55ffffff);
            // Zero calls draws a 2dp stub; otherwise the height is in proportion with a 5px
            // minimum, so bottom 300, calls 3 and max 12 give 75.
            float height = calls == 0 ? AppTheme.dp(getContext(), 2) : Math.max(5f, bottom * calls / max);
            canvas.drawRoundRect(left, bottom - height, left + bar, bottom,
                    AppTheme.dp(getContext(), 4), AppTheme.dp(getContext(), 4), paint);
            paint.setColor(0xffc4dace); paint.setTypeface(AppTheme.font(getContext(), false));
            paint.setTextSize(AppTheme.dp(getContext(), 10)); paint.setTextAlign(Paint.Align.CENTER);
            // Index 6 shows the translated word for today; the other labels drop the first five
            // characters of the date string.
            canvas.drawText(i == 6 ? AppLanguage.translate(getContext(), "اليوم") : day.optString("date").substring(5),
                    left + bar / 2f, bottom + AppTheme.dp(getContext(), 19), paint);
        }
    }
}
}
