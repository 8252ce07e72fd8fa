package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.StorePlatform;

/** Issue 5: the order queue, the order editor and finishing the day, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WorkQueueTest extends TestSupport {
    @Test public void queueShowsEachTabWithItsTotalsFiltersAndRefreshes() throws Exception {
        MainActivity activity = queue(StorePlatform.OWNER_STORE);
        see(activity, "قيد التأكيد · 3");
        for (String id : new String[] {"1001", "1002", "1003"}) assertNotNull(id, card(activity, id));
        assertTrue(shows(activity, "#M-1001"));
        // Card pictures come from the platform: p1's is a square of its colour #2f4f4f.
        waitUntil("the first product picture of M-1001", () -> {
            android.graphics.drawable.Drawable picture = ((ImageView) card(activity, "1001").findViewWithTag("product-thumbnail")).getDrawable();
            // The pixel is compared as opaque ARGB, so 0xff2f4f4f matches only the product colour
            // drawn at full alpha; the check polls because the picture arrives after the card is
            // drawn.
            return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getPixel(0, 0) == 0xff2f4f4f;
        });
        search(activity).setText("98 765 432");
        assertTrue(card(activity, "1002").isShown());
        assertFalse(card(activity, "1001").isShown());
        // The filter keeps only the card whose phone matches the spaced digits, so exactly one
        // result is counted.
        assertTrue(shows(activity, "1 نتائج ضمن الطلبات المعروضة"));

        tab(activity, "abandoned-tab");
        see(activity, "سلال متروكة · 2");
        assertNotNull(tagged(activity, "order-card:lead:501"));
        tab(activity, "attempts-tab");
        see(activity, "محاولات الاتصال · 2");
        assertTrue(shows(activity, "يوسف العياري") && shows(activity, "Amira Sassi"));

        tab(activity, "orders-tab");
        see(activity, "قيد التأكيد · 3");
        StorePlatform.call("/stub/order", new JSONObject().put("storeId", "1").put("customerName", "هالة الزواري")
                .put("phone", "21000111").put("address", "حي الرياض، سوسة").put("items", new JSONArray().put(new JSONObject().put("productId", "p1").put("quantity", 1))));
        // A pull while the 2 s tick's own refresh runs is let go at once; pull again then.
        waitUntil("a pull that starts a refresh", () -> pull(activity));
        waitUntil("the new order after the pull", () -> shows(activity, "قيد التأكيد · 4") && shows(activity, "هالة الزواري"));
        waitUntil("the spinner stops", () -> !((SwipeRefreshLayout) tagged(activity, "order-pull-refresh")).isRefreshing());
    }

    @Test public void editorSavesTheChangedOrderAndOpensTheNextOne() throws Exception {
        MainActivity activity = queue(StorePlatform.OWNER_STORE);
        open(activity, "1001");
        field(activity, "اسم العميل").setText("سلمى بن علي الطرابلسي");
        EditText phone = field(activity, "الهاتف");
        phone.setText("+216 20 999 888");
        // The phone field rewrites input as it is typed: the +216 prefix and the spaces are
        // dropped, leaving the eight local digits.
        assertEquals("20999888", phone.getText().toString());
        field(activity, "هاتف إضافي").setText("55 111 333");
        field(activity, "العنوان").setText("نهج قرطاج، صفاقس");
        // The governorate is filled in from the address after the text changes, so it is polled
        // rather than read at once.
        waitUntil("the governorate found from the address", () -> ((TextView) after(activity, "الولاية")).getText().toString().equals("صفاقس"));
        ((Spinner) after(activity, "شركة التوصيل")).setSelection(1);

        press(activity, "＋ إضافة منتج");
        // The first EditText under the root is the product search box, which only exists after the
        // add button is pressed.
        first(root(activity), EditText.class).setText("حقيبة");
        see(activity, "1 نتيجة · اختر المنتج");
        ListView products = first(root(activity), ListView.class);
        products.performItemClick(null, 0, 0);
        // Idling the main looper runs the work posted by the item click, so the new item row
        // exists before the fields are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<EditText> quantities = fields(activity, "الكمية"), prices = fields(activity, "السعر · د.ت");
        // Three quantity rows: the two the order started with plus the product just picked, so
        // index 2 is the new one.
        assertEquals(3, quantities.size());
        assertTrue(shows(activity, "الإجمالي · 225.500 د.ت"));
        quantities.get(2).setText("2");
        prices.get(0).setText("60");
        assertTrue(shows(activity, "الإجمالي · 316.000 د.ت"));
        press(activity, "مؤكد");
        press(activity, "حفظ والمتابعة ›");
        see(activity, "الطلب #M-1002");

        JSONObject saved = order("1001");
        // The phone is stored in international form and the total as an integer of thousandths, so
        // 316.000 shown becomes 316000; revision 2 shows exactly one save.
        assertEquals("CONFIRMED|سلمى بن علي الطرابلسي|+21620999888|+21655111333|صفاقس|c1|316000|2",
                saved.getString("status") + "|" + saved.getString("customerName") + "|" + saved.getString("phone") + "|" + saved.getString("phone2")
                + "|" + saved.getString("governorate") + "|" + saved.getString("courierId") + "|" + saved.getLong("total") + "|" + saved.getInt("revision"));
        assertEquals(3, saved.getJSONArray("items").length());

        press(activity, "مؤجل");
        press(activity, "اختيار تاريخ التوصيل");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2031, 0, 20);
        answer(AlertDialog.BUTTON_POSITIVE);
        press(activity, "حفظ والمتابعة ›");
        // M-1002 was the last order of the list, so the list comes back without the confirmed one.
        see(activity, "قيد التأكيد · 2");
        assertEquals("DEFERRED 2031-01-20", order("1002").getString("status") + " " + order("1002").getString("deliveryDate"));
        // The confirmed order left the list while the deferred one stayed.
        assertTrue(card(activity, "1001") == null && card(activity, "1002") != null);
    }

    @Test public void previousAndNextMoveWithoutSavingAndKeepTheDraft() throws Exception {
        MainActivity activity = queue(StorePlatform.OWNER_STORE);
        open(activity, "1003");
        field(activity, "اسم العميل").setText("منى الجلاصي (مسودة)");
        press(activity, "الطلب التالي ›");
        see(activity, "الطلب #M-1001");
        press(activity, "‹ الطلب السابق");
        see(activity, "الطلب #M-1003");
        assertEquals("منى الجلاصي (مسودة)", field(activity, "اسم العميل").getText().toString());
        press(activity, "‹ الطلب السابق");
        assertEquals("هذا أول طلب", ShadowToast.getTextOfLatestToast());
        press(activity, "قائمة الطلبات");
        open(activity, "1003");
        assertEquals("منى الجلاصي (مسودة)", field(activity, "اسم العميل").getText().toString());
        // Moving between orders and back to the list saved nothing: the stored name and revision 1
        // are unchanged, while the draft lives only in the app.
        assertEquals("منى الجلاصي 1", order("1003").getString("customerName") + " " + order("1003").getInt("revision"));
    }

    @Test public void anInvalidPhoneOrQuantityStopsTheSaveWithItsMessage() throws Exception {
        MainActivity activity = queue(StorePlatform.OWNER_STORE);
        open(activity, "1001");
        EditText phone = field(activity, "الهاتف");
        phone.setText("30123456");
        press(activity, "حفظ الطلب");
        assertTrue(shows(activity, "أدخل رقم هاتف تونسي صالحًا من 8 أرقام يبدأ بـ 2 أو 4 أو 5 أو 7 أو 9"));
        phone.setText("20123456");
        // The phone error goes away as soon as the number becomes valid, before any save.
        assertFalse(shows(activity, "أدخل رقم هاتف تونسي صالحًا"));
        fields(activity, "الكمية").get(0).setText("");
        assertTrue(shows(activity, "أكمل السعر والكمية لحساب الإجمالي"));
        press(activity, "حفظ الطلب");
        assertTrue(shows(activity, "راجع الكمية والسعر وعدد المحاولات قبل الحفظ."));
        assertTrue(shows(activity, "الطلب #M-1001"));
        // Both failed saves left the stored order untouched: still NEW at revision 1.
        assertEquals("NEW 1", order("1001").getString("status") + " " + order("1001").getInt("revision"));
    }

    @Test public void anAttemptCountsOneMoreAndKeepsTheTypedReason() throws Exception {
        MainActivity activity = queue(StorePlatform.OWNER_STORE);
        tab(activity, "attempts-tab");
        see(activity, "محاولات الاتصال · 2");
        open(activity, "1004");
        press(activity, "محاولة اتصال");
        // Pressing the attempt button raises the stored count of 2 by one in the editor before
        // anything is saved.
        assertEquals("3", ((EditText) tagged(activity, "order-attempt-count")).getText().toString());
        ((Spinner) tagged(activity, "order-attempt-reason")).setSelection(4);
        waitUntil("the reason box", () -> tagged(activity, "order-attempt-custom-reason").isShown());
        ((EditText) tagged(activity, "order-attempt-custom-reason")).setText("رقم خاطئ");
        press(activity, "حفظ الطلب");
        see(activity, "محاولات الاتصال · 3 · رقم خاطئ");
        assertEquals("ATTEMPT 3 رقم خاطئ", order("1004").getString("status") + " " + order("1004").getInt("attemptCount") + " " + order("1004").getString("attemptReason"));
    }

    @Test public void phoneNumbersKeepEightLocalDigitsStartingWithAMobileOrFixedPrefix() {
        assertEquals("20123456", PhoneNumbers.local("+216 20 123 456"));
        assertEquals("98123456", PhoneNumbers.local("00216-98-123-456"));
        // Eleven digits starting with 216 lose the country code, leaving 98123456.
        assertEquals("98123456", PhoneNumbers.local("216 98 123 456"));
        // A bare 216 is a country code only before exactly 8 digits: 21620123 is itself a local number.
        assertEquals("21620123", PhoneNumbers.local("21620123"));
        // Digits only are kept, 216 is dropped, and at most eight digits remain: 5511122233 is cut
        // to 55111222.
        assertEquals("55111222", PhoneNumbers.input("+216 (55) 111 222 33"));
        assertEquals("", PhoneNumbers.input("abc"));
        for (String good : new String[] {"20123456", "41234567", "51234567", "71234567", "91234567"}) assertTrue(good, PhoneNumbers.valid(good));
        // valid does not normalise, so a number with +216 fails, as do seven or nine digits, a
        // first digit outside 2, 4, 5, 7 and 9, and null.
        for (String bad : new String[] {"30123456", "60123456", "80123456", "01234567", "2012345", "201234567", "+21620123456", null}) {
            assertFalse(bad, PhoneNumbers.valid(bad));
        }
    }

    @Test public void finishingAnEmptyDayShowsTheCelebrationAndGoesHome() throws Exception {
        // Both of the staff store's orders are settled first, so its queue opens empty and shows
        // the finish screen.
        for (String[] change : new String[][] {{"2001", "CONFIRMED"}, {"2002", "REJECTED"}}) {
            StorePlatform.call("/stub/edit", new JSONObject().put("storeId", "2").put("id", change[0]).put("set", new JSONObject().put("status", change[1])));
        }
        MainActivity activity = queue(StorePlatform.STAFF_STORE);
        see(activity, "أكملت مراجعة الطلبات");
        String before = LocalDate.now(ZoneId.of("Africa/Tunis")).toString();
        press(activity, "إنهاء العمل اليوم");
        see(activity, "أحسنت! أكملت عملك اليوم");
        // The platform's today (Tunis time), read on both sides of the tap in case midnight passed.
        String finished = stateEntry("stores", "id", "2").getJSONArray("finishedDays").getString(0);
        assertTrue(finished, finished.equals(before) || finished.equals(LocalDate.now(ZoneId.of("Africa/Tunis")).toString()));
        tap(activity, "العودة إلى البداية");
        see(activity, "نهارك زين، نبدأوا الخدمة؟");
    }

    // ---- helpers shared with WorkCallTest ----

    static final String BUSY = "انتظر اكتمال العملية الحالية";

    /** Links the phone to the store, launches the app and opens the bottom tab "الطلبات". */
    MainActivity queue(String storeId) throws Exception {
        // The linked session is not kept here, unlike WorkCallTest, which needs its token.
        link(storeId, "home");
        return ordersTab(launch());
    }

    static MainActivity ordersTab(MainActivity activity) {
        waitUntil("the bottom navigation", () -> tagged(activity, "navigation-pending") != null);
        tagged(activity, "navigation-pending").performClick();
        // Only the prefix of the header is matched, so any count passes and the caller checks the
        // number itself.
        waitUntil("the orders list", () -> shows(activity, "قيد التأكيد · "));
        return activity;
    }

    /**
     * findViewWithTag compares tags with equals and returns the first match in the window, or null
     * when none exists.
     */
    static View tagged(Activity activity, Object tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    static View card(Activity activity, String id) { return tagged(activity, "order-card:order:" + id); }

    static EditText search(Activity activity) {
        // get() throws when no field carries this hint, which fails the test before any typing.
        return (EditText) texts(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof EditText && "اسم، هاتف أو رقم طلب…".equals(String.valueOf(view.getHint()))).findFirst().get();
    }

    /** Switches the queue's tab; a tap while a list request runs is ignored, so it is tapped again. */
    static void tab(Activity activity, String tag) {
        // The click is repeated on every poll, since a tap during a running list request does not
        // select the tab.
        waitUntil(tag + " selected", () -> { tagged(activity, tag).performClick(); return tagged(activity, tag).isSelected(); });
    }

    /** Opens an order's card in the editor. */
    static void open(Activity activity, String id) {
        press(card(activity, id));
        // The editor title ends with a hyphen and the id, so 1001 matches #M-1001 but not a title
        // ending in another number.
        waitUntil("the editor of " + id, () -> texts(activity.getWindow().getDecorView()).stream()
                .anyMatch(view -> view.getText().toString().startsWith("الطلب #") && view.getText().toString().endsWith("-" + id)));
    }

    static void press(Activity activity, String text) {
        see(activity, text);
        press(exact(root(activity), text));
    }

    /** Clicks; when the app answers "wait for the current operation" it clicks again once that ends. */
    static void press(View view) {
        assertNotNull(view);
        // At most 100 rounds, each advancing the looper 50 ms and sleeping 50 ms of real time, so
        // about five seconds pass before the test fails.
        for (int attempt = 0; attempt < 100; attempt++) {
            int toasts = ShadowToast.shownToastCount();
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Stops as soon as the click raised no toast, or raised any toast other than the busy
            // message.
            if (ShadowToast.shownToastCount() == toasts || !BUSY.equals(ShadowToast.getTextOfLatestToast())) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        }
        fail("the app stayed busy");
    }

    /** The view after a caption, as the editor lays out its fields (the first such caption). */
    static View after(Activity activity, String caption) { return afterAll(activity, caption).get(0); }

    static EditText field(Activity activity, String caption) { return (EditText) after(activity, caption); }

    static List<EditText> fields(Activity activity, String caption) {
        List<EditText> found = new ArrayList<>();
        for (View view : afterAll(activity, caption)) found.add((EditText) view);
        return found;
    }

    static List<View> afterAll(Activity activity, String caption) {
        List<View> found = new ArrayList<>();
        for (TextView label : texts(activity.getWindow().getDecorView())) {
            // Only plain TextViews with exactly this text count as captions, so typed text in an
            // EditText never matches.
            if (label instanceof EditText || !label.getText().toString().equals(caption)) continue;
            ViewGroup parent = (ViewGroup) label.getParent();
            // The field is taken as the caption's next sibling; for a caption that is the last
            // child this adds null, and fields then casts whatever sits there.
            found.add(parent.getChildAt(parent.indexOfChild(label) + 1));
        }
        return found;
    }

    /** Pulls the list down as SwipeRefreshLayout reports it; true when a refresh started. */
    static boolean pull(Activity activity) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) tagged(activity, "order-pull-refresh");
        try {
            // Reads SwipeRefreshLayout's private listener field by name and calls onRefresh
            // directly, skipping the gesture, so the spinner state afterwards is set only by the
            // app's own listener.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException missing) { throw new AssertionError(missing); }
        // True only when the app's listener turned the spinner on; a pull it ignored leaves it
        // off, and the caller pulls again.
        return layout.isRefreshing();
    }

    /** An order as the stand-in holds it now. */
    static JSONObject order(String id) { return stateEntry("orders", "id", id); }
}
