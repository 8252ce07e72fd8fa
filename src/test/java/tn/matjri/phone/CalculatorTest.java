/*
 * Drives CalculatorActivity as a user would, through Robolectric. It covers opening the calculator
 * from the home screen's navigation tag, field-level range checks made before anything is sent,
 * and the gate that hides the form for a refused role, a failed plan check or a missing
 * connection. Expected figures are fetched from the platform with MainActivity.api using the same
 * values, so the test checks display and formatting rather than the arithmetic itself.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import store.StorePlatform;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest extends TestSupport {
    /**
     * Both messages are compared exactly, so any change to the UI wording must be made here too.
     */
    private static final String REFUSED = "ليست لديك صلاحية الحاسبة لهذا المتجر. راجع صاحب المتجر.";
    private static final String OUT_OF_RANGE = "أدخل قيمة صحيحة ضمن المجال المسموح";


    @Test public void calculatorTabShowsThePlatformFiguresAndKeepsTypedValues() throws Exception {
        JSONObject session = link("1", "home");
        MainActivity home = launch();
        home.getWindow().getDecorView().findViewWithTag("navigation-calculator").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), started.getComponent().getClassName());
        // open waits for the form to become visible, because it stays hidden until the access
        // check passes.
        CalculatorActivity calculator = open(started);

        // Typed under the labels the user reads; the platform gets them under its own names.
        String[][] typed = {{"سعر البيع · د.ت", "sellingPrice", "89,5"}, {"تكلفة المنتج", "productCost", "30"},
                {"التوصيل", "deliveryCost", "7"}, {"الإرجاع", "returnCost", "4"}, {"التجهيز لكل طلب مؤكّد", "fulfillmentCost", "1.5"},
                {"تكلفة الطلب الإعلاني", "leadCost", "2.25"}, {"عدد الطلبات", "leads", "200"},
                {"التأكيد %", "confirmationRate", "60"}, {"التسليم %", "deliveryRate", "75"}};
        JSONObject values = new JSONObject();
        for (String[] field : typed) {
            labelled(calculator, field[0]).setText(field[2]);
            // The field keeps the raw text while the payload gets a number, e.g. "89,5" becomes
            // 89.5, so a decimal comma must be accepted by the form.
            values.put(field[1], Double.parseDouble(field[2].replace(',', '.')));
        }
        tap(calculator, "احسب الربح");
        waitUntil("the figures", () -> calculator.getWindow().getDecorView().findViewWithTag("calculator-result-revenue") != null);
        // Asking the platform directly with identical values keeps the expected numbers in step
        // with the server's formula.
        JSONObject expected = MainActivity.api(session, new JSONObject().put("action", "calculator").put("values", values)).getJSONObject("result");
        // This pattern groups thousands and keeps up to three decimals, e.g. 1234.5 becomes
        // "1,234.5", and the screen must use the same formatting.
        DecimalFormat number = new DecimalFormat("#,##0.###");
        // Profit is only searched for anywhere on screen with a TND suffix, while the four rows
        // below are matched exactly by tag.
        assertTrue(shows(calculator, number.format(expected.getDouble("profit")) + " TND"));
        assertEquals("المداخيل: " + number.format(expected.getDouble("revenue")) + " د.ت", result(calculator, "revenue"));
        assertEquals("مصاريف الإعلانات: " + number.format(expected.getDouble("adExpense")) + " د.ت", result(calculator, "adExpense"));
        assertEquals("طلبات مسلّمة: " + number.format(expected.getDouble("delivered")), result(calculator, "delivered"));
        assertEquals("هامش الربح: " + number.format(expected.getDouble("margin")) + " %", result(calculator, "margin"));

        // Reopening with the same intent must bring back every typed text unchanged, comma
        // included.
        CalculatorActivity reopened = open(started);
        for (String[] field : typed) assertEquals(field[0], field[2], labelled(reopened, field[0]).getText().toString());
    }

    @Test public void valuesOutsideTheirRangeOrUnreadableAreRefusedBeforeSending() throws Exception {
        JSONObject session = link("1", "home");
        CalculatorActivity calculator = open(new Intent(context(), CalculatorActivity.class).putExtra("connection", session.toString()));
        field(calculator, "leads").setText("150");
        field(calculator, "confirmationRate").setText("100.5");
        tap(calculator, "احسب الربح");
        // 150 leads is acceptable, so only the rate field may carry the error.
        assertEquals(OUT_OF_RANGE, String.valueOf(field(calculator, "confirmationRate").getError()));
        assertNull(field(calculator, "leads").getError());

        field(calculator, "confirmationRate").setText("100");
        // Double parsing accepts "Infinity", so it is refused as out of range rather than as
        // unreadable.
        field(calculator, "sellingPrice").setText("Infinity");
        tap(calculator, "احسب الربح");
        assertEquals(OUT_OF_RANGE, String.valueOf(field(calculator, "sellingPrice").getError()));

        // A lone dot is not a number, so a general message appears, no result row exists and the
        // form stays visible.
        field(calculator, "sellingPrice").setText(".");
        tap(calculator, "احسب الربح");
        see(calculator, "راجع الأرقام المدخلة.");
        assertNull(calculator.getWindow().getDecorView().findViewWithTag("calculator-result-revenue"));
        assertEquals(View.VISIBLE, calculator.getWindow().getDecorView().findViewWithTag("calculator-form").getVisibility());
    }

    @Test public void aRefusedRoleOrAFailedCheckHidesTheFormUntilARetrySucceeds() throws Exception {
        JSONObject staff = link("2", "home");
        // The session linked with "2" is expected to be refused the calculator.
        CalculatorActivity refused = launch(CalculatorActivity.class, new Intent(context(), CalculatorActivity.class).putExtra("connection", staff.toString()));
        see(refused, REFUSED);
        assertEquals(View.GONE, refused.getWindow().getDecorView().findViewWithTag("calculator-form").getVisibility());

        JSONObject owner = link("1", "home");
        // Setting the stub plan's app flag to false makes the check fail; setting it back to true
        // before the retry lets the form appear.
        StorePlatform.call("/stub/plan", new JSONObject().put("storeId", "1").put("app", false));
        CalculatorActivity failed = launch(CalculatorActivity.class, new Intent(context(), CalculatorActivity.class).putExtra("connection", owner.toString()));
        see(failed, "تعذّر التحقق. تأكّد من الاتصال ثم أعد المحاولة.");
        assertEquals(View.GONE, failed.getWindow().getDecorView().findViewWithTag("calculator-form").getVisibility());
        StorePlatform.call("/stub/plan", new JSONObject().put("storeId", "1").put("app", true));
        tap(failed, "إعادة التحقق");
        waitUntil("the form", () -> failed.getWindow().getDecorView().findViewWithTag("calculator-form").getVisibility() == View.VISIBLE);

        // With no connection extra the activity finishes at once and explains why in a toast.
        CalculatorActivity unlinked = launch(CalculatorActivity.class, new Intent(context(), CalculatorActivity.class));
        assertTrue(unlinked.isFinishing());
        assertEquals("سجّل الدخول إلى متجرك أولًا.", ShadowToast.getTextOfLatestToast());
    }

    private CalculatorActivity open(Intent intent) {
        CalculatorActivity calculator = launch(CalculatorActivity.class, intent);
        waitUntil("the calculator form", () -> calculator.getWindow().getDecorView().findViewWithTag("calculator-form").getVisibility() == View.VISIBLE);
        return calculator;
    }

    /**
     * Inputs are tagged "calculator-" plus the platform key, e.g. "leads" becomes
     * calculator-leads; if the tag is absent, the assertion fails with the key as its message.
     */
    private static EditText field(Activity activity, String key) {
        EditText input = activity.getWindow().getDecorView().findViewWithTag("calculator-" + key);
        assertNotNull(key, input);
        return input;
    }

    /** The input under its visible label. */
    private static EditText labelled(Activity activity, String label) {
        // The first TextView whose text equals the label exactly and whose parent holds an
        // EditText at index 1 wins; otherwise an AssertionError is thrown.
        for (TextView view : texts(activity.getWindow().getDecorView())) {
            if (view.getText().toString().equals(label) && view.getParent() instanceof ViewGroup
                    && ((ViewGroup) view.getParent()).getChildAt(1) instanceof EditText) return (EditText) ((ViewGroup) view.getParent()).getChildAt(1);
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * Reads the result row tagged "calculator-result-" plus the key, e.g.
     * calculator-result-margin.
     */
    private static String result(Activity activity, String key) {
        return ((TextView) activity.getWindow().getDecorView().findViewWithTag("calculator-result-" + key)).getText().toString();
    }
}
