/*
 * Robolectric tests of the home dashboard, run against a live StorePlatform session created by
 * link(). Each test compares what the screen shows with what MainActivity.api returns for the same
 * session, checks which tiles each role gets and where they lead, traces the activity screen's
 * figures and week chart, and shows that a failed refresh keeps the last figures. The static
 * helpers find a figure by its caption, press a caption's card, and find a view by content
 * description. valueAfter is package-visible, so other tests can reuse it.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends TestSupport {
    /**
     * Status line shown once a refresh succeeds; tests wait for it before reading any figure so
     * they never read figures that are still loading.
     */
    private static final String SYNCED = "متصل · آخر مزامنة الآن";

    /**
     * Store "1" is linked as its owner, and the shown figures are checked against the same
     * overview the screen loads.
     */
    @Test public void ownerHomeShowsTheStoreFiguresAndEveryTileOpensItsScreen() throws Exception {
        JSONObject session = link("1", "home");
        JSONObject overview = MainActivity.api(session, new JSONObject().put("action", "overview"));
        MainActivity activity = launch();
        see(activity, SYNCED);
        assertTrue(shows(activity, "متجر الياسمين"));
        // The orders card counts pending orders without the abandoned ones, so with pendingTotal 7
        // and abandonedTotal 2 it must read "5".
        assertEquals(String.valueOf(overview.getInt("pendingTotal") - overview.getInt("abandonedTotal")), valueAfter(activity, "الطلبات"));
        assertEquals(String.valueOf(overview.getInt("abandonedTotal")), valueAfter(activity, "المتروكة"));

        // Each tile tap is checked at once, because assertStarted takes the next started intent
        // off the queue and the order of taps must match the order of checks.
        tap(activity, "حاسبة الأرباح");
        assertStarted(activity, CalculatorActivity.class, session);
        tap(activity, "مسح الشحنات");
        assertStarted(activity, ShipmentScanActivity.class, session);

        // The figure cards are pressed through press(), which clicks the card that holds the
        // caption rather than the caption text itself; goHome returns and waits for the synced
        // line each time.
        press(activity, "الطلبات");
        see(activity, "قيد التأكيد · ");
        goHome(activity);
        press(activity, "المتروكة");
        see(activity, "سلال متروكة · ");
        goHome(activity);
        tap(activity, "ربط الهاتف بالحاسوب");
        see(activity, "هاتفك مرتبط بالمتجر");
        goHome(activity);
        tap(activity, "نشاطي اليوم");
        see(activity, "مكالمات بدأتها اليوم");
    }

    /**
     * Store "2" is linked in a role that gets the activity tile but neither the shipment scan nor
     * the profit calculator.
     */
    @Test public void staffHomeHasNeitherShipmentScanNorCalculator() throws Exception {
        link("2", "home");
        MainActivity activity = launch();
        see(activity, SYNCED);
        assertTrue(shows(activity, "Boutique Carthage"));
        assertTrue(shows(activity, "نشاطي اليوم"));
        assertFalse(shows(activity, "مسح الشحنات"));
        assertFalse(shows(activity, "حاسبة الأرباح"));
    }

    @Test public void activityShowsTodaysCallsMeasuredTimeAndTheWeekChart() throws Exception {
        JSONObject session = link("1", "home");
        // One call is queued, acknowledged as STARTED and given a 125-second duration, so today's
        // count is 1 and the measured time reads 2 min 5 s (125 = 2 × 60 + 5).
        JSONObject command = MainActivity.api(session, new JSONObject().put("action", "call").put("id", "1001")
                .put("lead", false).put("target", "primary").put("requestId", "dashboard-1")).getJSONObject("command");
        MainActivity.api(session, new JSONObject().put("action", "ack").put("id", command.getString("id")).put("status", "STARTED"));
        MainActivity.api(session, new JSONObject().put("action", "duration").put("id", command.getString("id"))
                .put("seconds", 125).put("startedAt", Instant.now().toString()));
        // The per-day call counts are read from the platform after the call is recorded, so they
        // already include today's call.
        JSONArray days = MainActivity.api(session, new JSONObject().put("action", "overview")).getJSONObject("activity").getJSONArray("days");

        MainActivity activity = launch();
        tap(activity, "نشاطي اليوم");
        see(activity, "مكالمات بدأتها اليوم");
        assertEquals("1", valueAfter(activity, "مكالمات بدأتها اليوم"));
        assertEquals("2 دق 5 ث", valueAfter(activity, "وقت المكالمات"));
        assertTrue(shows(activity, "1 مكالمات مقاسة"));

        // The chart: seven bars, the last one today, each as high as its share of the busiest day.
        View chart = withDescription(activity.getWindow().getDecorView(), "مخطط مكالمات آخر سبعة أيام");
        assertNotNull(chart);
        List<RectF> bars = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Drawing onto a Canvas that records rounded rectangles and text captures each bar's
        // bounds and each label in draw order, without inspecting pixels.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) { bars.add(new RectF(left, top, right, bottom)); }
            @Override public void drawText(String text, float x, float y, Paint paint) { labels.add(text); }
        });
        assertEquals(7, bars.size());
        // LocalDate.toString gives yyyy-MM-dd; substring(5) keeps MM-dd, the label expected under
        // the first bar, six days before today in Tunis time.
        assertEquals(LocalDate.now(ZoneId.of("Africa/Tunis")).minusDays(6).toString().substring(5), labels.get(0));
        assertEquals("اليوم", labels.get(6));
        // busiest starts at 1 so an all-zero week does not divide by zero below.
        int busiest = 1;
        for (int i = 0; i < 7; i++) busiest = Math.max(busiest, days.getJSONObject(i).getInt("calls"));
        for (int i = 0; i < 7; i++) {
            int calls = days.getJSONObject(i).getInt("calls");
            // A bar's height is its share of the drawing height (its bottom edge): with bottom
            // 200, calls 1 and busiest 4 the bar must be 50 high, within 1 pixel; days with no
            // calls are skipped.
            if (calls > 0) assertEquals("day " + i, bars.get(i).bottom * calls / busiest, bars.get(i).height(), 1f);
        }
    }

    @Test public void aFailedRefreshKeepsTheLastFiguresAndSaysSo() throws Exception {
        link("1", "home");
        MainActivity activity = launch();
        see(activity, SYNCED);
        String orders = valueAfter(activity, "الطلبات"), abandoned = valueAfter(activity, "المتروكة");
        // Stopping the platform and clearing the field makes the next refresh fail.
        platform.stop();
        platform = null;
        // Tapping the status line starts a refresh; the status then reports the offline state
        // while the previous figures and the store name stay on screen.
        tap(activity, SYNCED);
        see(activity, "غير متصل · آخر بيانات تم تحميلها");
        assertEquals(orders, valueAfter(activity, "الطلبات"));
        assertEquals(abandoned, valueAfter(activity, "المتروكة"));
        assertTrue(shows(activity, "متجر الياسمين"));
    }

    /**
     * Consumes the next started activity and checks both the target class and that the JSON in its
     * "connection" extra carries the session's token.
     */
    private static void assertStarted(Activity activity, Class<?> screen, JSONObject session) throws Exception {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(session.getString("token"), new JSONObject(started.getStringExtra("connection")).getString("token"));
    }

    private static void goHome(Activity activity) {
        // The bottom navigation's home entry is found by its "navigation-home" tag, and the method
        // returns only once the synced line is shown again.
        activity.getWindow().getDecorView().findViewWithTag("navigation-home").performClick();
        see(activity, SYNCED);
    }

    /** The text shown right after the label in the same group (a figure under its caption). */
    static String valueAfter(Activity activity, String label) {
        // Every TextView under the root is scanned; a label that is the last child of its group,
        // or whose next sibling is not a TextView, is skipped and the search goes on, and null
        // comes back when no label matches.
        for (TextView view : texts(root(activity))) {
            if (!view.getText().toString().equals(label) || !(view.getParent() instanceof ViewGroup)) continue;
            ViewGroup group = (ViewGroup) view.getParent();
            int next = group.indexOfChild(view) + 1;
            if (next < group.getChildCount() && group.getChildAt(next) instanceof TextView) return ((TextView) group.getChildAt(next)).getText().toString();
        }
        return null;
    }

    /** Taps the clickable figure card captioned label. */
    private static void press(Activity activity, String label) {
        // Waits for the caption first, then accepts only a TextView that is the first child of its
        // group, so a figure that happens to share the caption's text is not pressed.
        see(activity, label);
        for (TextView view : texts(root(activity))) {
            ViewGroup group = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
            if (!view.getText().toString().equals(label) || group == null || group.indexOfChild(view) != 0) continue;
            // Walks up from the caption to the first ancestor with a click listener, clicks it and
            // drains the main looper so the next screen is built before returning.
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.hasOnClickListeners()) { at.performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); return; }
            }
        }
        // Reached only when no matching caption has a clickable ancestor.
        throw new AssertionError("no card " + label);
    }

    private static View withDescription(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // The search matches content descriptions, not visible text, so a custom-drawn view like
        // the chart can be found; the first match is returned, or null when there is none.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }
}
