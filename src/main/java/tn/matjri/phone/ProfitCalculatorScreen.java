/*
 * Builds an Android form of nine numeric cost and rate fields, asks the server whether the current
 * user may use the calculator, and sends the typed values to the server to get a profit breakdown
 * that it shows as text lines. The constructor builds every view once and sets it as the activity
 * content. resume() then runs a permission-only request, and calculate() sends a request carrying
 * validated values. Both go through request(), which calls the API on the given executor and posts
 * the outcome back to the UI thread. There, a generation token drops replies that arrive after
 * suspend() or after a newer request. The active, authorized and busy flags decide which actions
 * may run, and each field's text is mirrored into private shared preferences on every change.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/* Screen responsibility:
 * - Collects expected profit components and requests a server calculation.
 * - Preserves typed values locally and never calculates money on the device.
 * Dependency direction:
 * - Depends on WorkScreen, BottomNavigation, QuietHeader, MobileUi, AppTheme, AppLanguage, and MainActivity.
 */
final class ProfitCalculatorScreen {
    /**
     * Each entry pairs a field key with a full label. The key serves as the JSON name, the
     * preferences key and the view tag suffix, and the label becomes the input's content
     * description. The display order is set by the reordering in the constructor, not by the order
     * of this array.
     */
    private static final String[][] FIELDS = {
            {"sellingPrice", "ثمن بيع المنتج · د.ت"}, {"productCost", "تكلفة المنتج · د.ت"},
            {"deliveryCost", "تكلفة التوصيل للطلب المسلّم · د.ت"}, {"returnCost", "تكلفة الإرجاع · د.ت"},
            {"fulfillmentCost", "تكلفة التجهيز لكل طلب مؤكّد · د.ت"}, {"leadCost", "تكلفة الطلب الإعلاني · د.ت"},
            {"leads", "عدد الطلبات الإعلانية"}, {"confirmationRate", "نسبة التأكيد · %"},
            {"deliveryRate", "نسبة التسليم من الطلبات المؤكّدة · %"}
    };
    private final Activity activity;
    private final Executor network;
    private final WorkScreen.Api api;
    private final SharedPreferences preferences;
    private final LinearLayout form;
    private final LinearLayout results;
    private final TextView message;
    private final Button retry;
    private final Button calculate;
    /**
     * Filled in display order, and the LinkedHashMap keeps that order. So calculate() checks
     * fields and focuses the first invalid one in the same order the user sees them.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    /**
     * True between resume() and suspend(). Callbacks that land while it is false are discarded.
     */
    private boolean active;
    /**
     * Set to true only after a server reply with allowed true. calculate() refuses to run until
     * then.
     */
    private boolean authorized;
    /**
     * True while a request is in flight, so a second tap on calculate is ignored.
     */
    private boolean busy;
    /**
     * Bumped by every request and by suspend(). A callback whose captured token no longer matches
     * this value belongs to an outdated request and does nothing.
     */
    private int generation;

    ProfitCalculatorScreen(Activity activity, Executor network, WorkScreen.Api api, Runnable back) {
        // Without a separate selector, choosing any bottom navigation tab simply runs the back
        // action.
        this(activity, network, api, back, tab -> back.run());
    }

    ProfitCalculatorScreen(Activity activity, Executor network, WorkScreen.Api api,
                           Runnable back, BottomNavigation.Select bottomSelect) {
        this.activity = activity;
        this.network = network;
        this.api = api;
        // Typed values are stored here under their field keys, so they come back when the screen
        // is rebuilt.
        preferences = activity.getSharedPreferences("calculator-values", Activity.MODE_PRIVATE);
        LinearLayout page = MobileUi.column(activity);
        page.setLayoutDirection(AppLanguage.rtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        page.setBackgroundColor(AppTheme.background(activity));
        LinearLayout header = QuietHeader.create(activity, AppLanguage.translate(activity, "حاسبة الأرباح"),
                back, activity::recreate);
        header.getChildAt(0).setTag("calculator-back");
        page.addView(header);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = MobileUi.column(activity);
        content.setPadding(dp(14), dp(6), dp(14), dp(20));
        content.setBackgroundColor(AppTheme.surface(activity));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        message = MobileUi.note(activity, AppLanguage.translate(activity, "جارٍ التحقق من صلاحية الحاسبة…"));
        message.setTag("calculator-message");
        content.addView(message);
        // Retry calls resume(), which repeats the permission check without sending any values.
        retry = MobileUi.action(activity, AppLanguage.translate(activity, "إعادة التحقق"), "refresh", false, this::resume);
        retry.setVisibility(View.GONE);
        content.addView(retry);
        form = MobileUi.card(activity);
        form.setBackground(AppTheme.shape(activity, AppTheme.surface(activity), 17));
        form.setTag("calculator-form");
        // Hidden until a server reply reports the calculator as allowed.
        form.setVisibility(View.GONE);
        content.addView(form);
        form.addView(MobileUi.note(activity, AppLanguage.translate(activity,
                "آخر القيم محفوظة على هذا الجهاز.")));
        MobileUi.gap(form, 10);
        LinearLayout row = null;
        // fulfillmentCost (FIELDS[4]) moves to the end, so the pairs read price/product,
        // delivery/return, lead cost/leads, confirmation/delivery rate, with fulfillment left
        // alone. shortLabels below are indexed by this order, not by FIELDS.
        String[][] ordered = new String[9][];
        ordered[0] = FIELDS[0]; ordered[1] = FIELDS[1]; ordered[2] = FIELDS[2];
        ordered[3] = FIELDS[3]; ordered[4] = FIELDS[5]; ordered[5] = FIELDS[6];
        ordered[6] = FIELDS[7]; ordered[7] = FIELDS[8]; ordered[8] = FIELDS[4];
        String[] shortLabels = new String[9];
        shortLabels[0] = AppLanguage.translate(activity, "سعر البيع · د.ت");
        shortLabels[1] = AppLanguage.translate(activity, "تكلفة المنتج");
        shortLabels[2] = AppLanguage.translate(activity, "التوصيل");
        shortLabels[3] = AppLanguage.translate(activity, "الإرجاع");
        shortLabels[4] = AppLanguage.translate(activity, "تكلفة الطلب الإعلاني");
        shortLabels[5] = AppLanguage.translate(activity, "عدد الطلبات");
        shortLabels[6] = AppLanguage.translate(activity, "التأكيد %");
        shortLabels[7] = AppLanguage.translate(activity, "التسليم %");
        shortLabels[8] = AppLanguage.translate(activity, "التجهيز لكل طلب مؤكّد");
        for (int index = 0; index < ordered.length; index++) {
            String[] field = ordered[index];
            // Each even index starts a new row of two cells. With nine fields, the rows hold
            // indexes 0–1, 2–3, 4–5 and 6–7, and index 8 sits alone.
            if (index % 2 == 0) {
                row = MobileUi.row(activity);
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = dp(10);
                form.addView(row, rowParams);
            }
            LinearLayout cell = MobileUi.column(activity);
            cell.setTag("calculator-cell-" + field[0]);
            TextView label = MobileUi.text(activity, shortLabels[index], 11, true);
            label.setMinHeight(dp(34));
            cell.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            EditText input = new EditText(activity);
            AppTheme.styleField(input);
            input.setBackground(AppTheme.shape(activity, AppTheme.background(activity), 10));
            input.setTextSize(15);
            input.setTag("calculator-" + field[0]);
            input.setContentDescription(AppLanguage.translate(activity, field[1]));
            input.setSingleLine(true);
            input.setTextDirection(View.TEXT_DIRECTION_LTR);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setHint("0");
            cell.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            inputs.put(field[0], input);
            // The saved text is restored before the watcher is attached, so restoring it does not
            // write the same value back.
            input.setText(preferences.getString(field[0], ""));
            String key = field[0];
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Raw text is saved on every change, even text that would fail validation.
                    // Checking happens only in calculate().
                    preferences.edit().putString(key, sequence.toString()).apply();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Only the first cell of each pair gets an end margin, which forms the gap between the
            // two cells.
            if (index % 2 == 0) cellParams.setMarginEnd(dp(9));
            row.addView(cell, cellParams);
            // A last field at an even index has no partner. A weighted Space fills the second half
            // so that cell keeps half width instead of stretching. With nine fields, index 8 takes
            // this path.
            if (index == ordered.length - 1 && index % 2 == 0) {
                row.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        calculate = MobileUi.action(activity, AppLanguage.translate(activity, "احسب الربح"), "calculator", true, this::calculate);
        calculate.setTag("calculator-submit");
        form.addView(calculate);
        results = MobileUi.column(activity);
        results.setTag("calculator-results");
        form.addView(results);
        page.addView(BottomNavigation.create(activity, "calculator", 0, 0, bottomSelect));
        // Pads the page by the system bar insets so the header and bottom navigation are not drawn
        // under the status and navigation bars.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
        activity.setContentView(page);
        page.requestApplyInsets();
    }

    private int dp(int value) {
        return AppTheme.dp(activity, value);
    }

    /**
     * Hides the form until the server answers, since any earlier permission may no longer hold.
     */
    void resume() {
        active = true;
        authorized = false;
        form.setVisibility(View.GONE);
        request(null);
    }

    void suspend() {
        active = false;
        authorized = false;
        busy = false;
        // After this bump, a reply already in flight is dropped, even if resume() runs before it
        // arrives, because that request bumps the counter again.
        generation++;
        form.setVisibility(View.GONE);
        results.removeAllViews();
    }

    private void calculate() {
        // No calculation runs before authorization, while a request is pending, or after
        // suspend().
        if (!active || !authorized || busy) return;
        try {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
                // A comma is accepted as the decimal separator, so "12,5" becomes 12.5. An empty
                // field counts as 0.
                String raw = entry.getValue().getText().toString().trim().replace(',', '.');
                double value = raw.isEmpty() ? 0 : Double.parseDouble(raw);
                // Every value must be finite and between 0 and 10,000,000. The two rate fields
                // must also be at most 100. For example, confirmationRate 120 fails, while leads
                // 120 passes.
                if (!Double.isFinite(value) || value < 0 || value > 10_000_000
                        || ((entry.getKey().equals("confirmationRate")
                        || entry.getKey().equals("deliveryRate")) && value > 100)) {
                    entry.getValue().setError(AppLanguage.translate(activity, "أدخل قيمة صحيحة ضمن المجال المسموح"));
                    entry.getValue().requestFocus();
                    // Stops at the first invalid field, and nothing is sent.
                    return;
                }
                values.put(entry.getKey(), value);
            }
            request(values);
        } catch (Exception error) {
            message.setVisibility(View.VISIBLE);
            message.setText(AppLanguage.translate(activity, "راجع الأرقام المدخلة."));
        }
    }

    private void request(JSONObject values) {
        if (!active) return;
        // The token is captured before the network call, so any later request or suspend() makes
        // it stale.
        int token = ++generation;
        busy = true;
        calculate.setEnabled(false);
        // Old figures are cleared so they are not shown while a new request is pending.
        results.removeAllViews();
        retry.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        message.setText(AppLanguage.translate(activity, "جارٍ التحقق والحساب…"));
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("action", "calculator");
                // On resume() the values are null, so the body asks only for permission.
                if (values != null) body.put("values", values);
                JSONObject response = api.send(body);
                // A missing or false allowed flag is turned into a 403 error, so it takes the same
                // path as a refused request.
                if (!response.optBoolean("allowed", false)) {
                    throw new MainActivity.ApiException(403, AppLanguage.translate(activity,
                            "ليست لديك صلاحية الحاسبة لهذا المتجر."));
                }
                activity.runOnUiThread(() -> {
                    // Ignores the reply if the screen was suspended, a newer request has started,
                    // or the activity is gone.
                    if (!active || token != generation || activity.isDestroyed()) return;
                    busy = false;
                    authorized = true;
                    calculate.setEnabled(true);
                    form.setVisibility(View.VISIBLE);
                    message.setText("");
                    message.setVisibility(View.GONE);
                    // A permission-only reply may carry no result, and in that case no results are
                    // drawn.
                    JSONObject result = response.optJSONObject("result");
                    if (result != null) showResult(result);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!active || token != generation || activity.isDestroyed()) return;
                    busy = false;
                    calculate.setEnabled(true);
                    authorized = false;
                    message.setVisibility(View.VISIBLE);
                    retry.setVisibility(View.VISIBLE);
                    form.setVisibility(View.GONE);
                    results.removeAllViews();
                    // A 401 or 403 status gets the permission message. Any other failure,
                    // including network errors, gets the connection message. The form stays hidden
                    // until a retry succeeds.
                    message.setText(AppLanguage.translate(activity, error instanceof MainActivity.ApiException
                            && (((MainActivity.ApiException) error).status == 403
                            || ((MainActivity.ApiException) error).status == 401)
                            ? "ليست لديك صلاحية الحاسبة لهذا المتجر. راجع صاحب المتجر."
                            : "تعذّر التحقق. تأكّد من الاتصال ثم أعد المحاولة."));
                });
            }
        });
    }

    /**
     * Shows net profit in a summary card, then one text line per metric, replacing any earlier
     * results.
     */
    private void showResult(JSONObject result) {
        results.removeAllViews();
        LinearLayout profit = MobileUi.card(activity);
        profit.setTag("calculator-profit-summary");
        profit.setBackground(AppTheme.shape(activity,
                AppTheme.night(activity) ? 0xff23483D : 0xffe9f5ed, 16));
        profit.addView(MobileUi.note(activity, AppLanguage.translate(activity, "صافي الربح")));
        TextView profitValue = MobileUi.text(activity,
                new DecimalFormat("#,##0.###").format(result.optDouble("profit", 0)) + " TND", 29, true);
        profitValue.setTextDirection(View.TEXT_DIRECTION_LTR);
        profit.addView(profitValue);
        results.addView(profit);
        results.addView(MobileUi.section(activity, AppLanguage.translate(activity, "تفاصيل الحساب")));
        String currency = " د.ت";
        String[][] rows = {
                {"profit", AppLanguage.translate(activity, "صافي الربح"), AppLanguage.translate(activity, currency)},
                {"revenue", AppLanguage.translate(activity, "المداخيل"), AppLanguage.translate(activity, currency)},
                {"adExpense", AppLanguage.translate(activity, "مصاريف الإعلانات"),
                        AppLanguage.translate(activity, currency)},
                {"productExpense", AppLanguage.translate(activity, "تكلفة المنتجات المسلّمة"),
                        AppLanguage.translate(activity, currency)},
                {"deliveryExpense", AppLanguage.translate(activity, "مصاريف التوصيل"),
                        AppLanguage.translate(activity, currency)},
                {"returnExpense", AppLanguage.translate(activity, "مصاريف الإرجاع"),
                        AppLanguage.translate(activity, currency)},
                {"fulfillmentExpense", AppLanguage.translate(activity, "مصاريف التجهيز"),
                        AppLanguage.translate(activity, currency)},
                {"confirmed", AppLanguage.translate(activity, "طلبات مؤكّدة"), ""},
                {"delivered", AppLanguage.translate(activity, "طلبات مسلّمة"), ""},
                {"returned", AppLanguage.translate(activity, "طلبات مرتجعة"), ""},
                {"profitPerUnit", AppLanguage.translate(activity, "الربح لكل طلب مسلّم"),
                        AppLanguage.translate(activity, currency)},
                {"leadCostPerDelivered", AppLanguage.translate(activity, "تكلفة الإعلانات لكل طلب مسلّم"),
                        AppLanguage.translate(activity, currency)},
                {"breakEvenLeadCost", AppLanguage.translate(activity, "تكلفة الطلب الإعلاني عند التعادل"),
                        AppLanguage.translate(activity, currency)},
                {"margin", AppLanguage.translate(activity, "هامش الربح"), " %"}
        };
        // Uses the same pattern as the summary card, so all figures are rounded the same way.
        DecimalFormat number = new DecimalFormat("#,##0.###");
        for (String[] row : rows) {
            // The profit figure is already shown in the summary card above.
            if (row[0].equals("profit")) {
                // The profit tag goes on the summary card, since no separate line is made for
                // profit.
                profit.setTag("calculator-result-profit");
                continue;
            }
            // JSONObject.isNull is true for both a missing key and a JSON null, and either case
            // shows a dash. Otherwise the number is formatted and followed by its unit suffix.
            // Counts have no suffix, and margin gets " %".
            String value = result.isNull(row[0]) ? "—" : number.format(result.optDouble(row[0], 0)) + row[2];
            TextView item = MobileUi.text(activity, AppLanguage.translate(activity, row[1]) + ": " + value,
                    row[0].equals("profit") ? 23 : 14, row[0].equals("profit"));
            // Each line is tagged with its result key, so a given metric's view can be looked up
            // by tag.
            item.setTag("calculator-result-" + row[0]);
            results.addView(item);
        }
    }
}
