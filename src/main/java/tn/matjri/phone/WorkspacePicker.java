/*
 * Builds the store-switch control and the dialog for picking another store of the account from a
 * metadata JSON object. control only makes a styled button whose tap runs the caller's callback.
 * That callback is expected to open show. show reads the "stores" array and "currentStoreId". It
 * reports a failure, says there is no other store, or lists every store with the current one
 * pre-checked and disabled. refresh runs on every exit path of show, through a direct call or a
 * dialog's dismiss listener. Choosing a store calls select.choose with that store's id and name.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkspacePicker {
    /**
     * Callback that receives the id and name of the store the user picked.
     */
    interface Select {
        void choose(String id, String name);
    }

    static Button control(Activity activity, String storeName, Runnable onTap) {
        Button button = new Button(activity);
        // The trailing arrow marks the button as a dropdown, and the name is truncated at the end
        // because the text is single-line.
        button.setText(AppLanguage.translate(activity, "المتجر: ") + storeName + "  ▾");
        button.setContentDescription(AppLanguage.translate(activity, "تبديل المتجر: ") + storeName);
        button.setLayoutDirection(AppLanguage.rtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        button.setTextColor(AppTheme.ink(activity));
        button.setPadding(AppTheme.dp(activity, 14), 0, AppTheme.dp(activity, 14), 0);
        button.setBackground(AppTheme.buttonShape(activity, AppTheme.soft(activity), 10));
        // Clearing the tint, elevation and state animator lets the custom rounded shape show as
        // drawn, without the default button tint or press shadow.
        button.setBackgroundTintList(null);
        button.setElevation(0f);
        button.setStateListAnimator(null);
        // Both minimums are zeroed so the button's height comes from its text and layout params,
        // not the platform default.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setOnClickListener(v -> onTap.run());
        return button;
    }

    static void show(Activity activity, JSONObject meta, Select select, Runnable refresh) {
        JSONArray stores = meta.optJSONArray("stores");
        // optString returns an empty string when the key is absent, so then every store with a
        // non-empty id counts as an alternative.
        String current = meta.optString("currentStoreId");
        if (stores == null) {
            refresh.run();
            Toast.makeText(activity, AppLanguage.translate(activity, "تعذر قراءة متاجر الحساب. حاول مجددًا."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only stores whose id differs from the current one count, so a list holding just the
        // current store gets the informational dialog.
        boolean hasAlternative = false;
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.optJSONObject(i);
            if (store != null && !current.equals(store.optString("id"))) hasAlternative = true;
        }
        if (!hasAlternative) {
            new AlertDialog.Builder(activity)
                    .setTitle(AppLanguage.translate(activity, "متاجر الحساب"))
                    .setMessage(AppLanguage.translate(activity,
                            "لا يوجد متجر آخر متاح للعمل من التطبيق بهذا الحساب."))
                    .setPositiveButton(AppLanguage.translate(activity, "تم"), null)
                    .setOnDismissListener(d -> refresh.run())
                    .show();
            return;
        }
        List<String> labels = new ArrayList<>();
        // Stays -1 when no store matches the current id, which shows the list with no row
        // pre-selected.
        int checked = -1;
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.optJSONObject(i);
            // Any null entry aborts the whole dialog. Past this loop,
            // stores.optJSONObject(position) in the adapter is therefore never null.
            if (store == null) { refresh.run(); return; }
            boolean currentWorkspace = current.equals(store.optString("id"));
            // For stores [{id:"a"},{id:"b"}] with current "b", checked becomes 1 and row 1 shows
            // the current-store suffix.
            if (currentWorkspace) checked = i;
            labels.add(store.optString("name") + "\n" + AppLanguage.translate(activity, role(store.optString("role")))
                    + (currentWorkspace ? AppLanguage.translate(activity, " · المتجر الحالي") : ""));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, labels) {
            // The current store's row can't be tapped.
            @Override public boolean isEnabled(int position) {
                return !current.equals(stores.optJSONObject(position).optString("id"));
            }
            @Override public View getView(int position, View view, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, view, parent);
                text.setTextSize(15);
                // Disabled rows use the muted colour, so the current store appears greyed out.
                text.setTextColor(isEnabled(position) ? AppTheme.ink(activity) : AppTheme.muted(activity));
                text.setTextDirection(AppLanguage.rtl(activity) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                text.setLayoutDirection(AppLanguage.rtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                text.setMinHeight(AppTheme.dp(activity, 68));
                text.setPadding(AppTheme.dp(activity, 14), AppTheme.dp(activity, 10), AppTheme.dp(activity, 14), AppTheme.dp(activity, 10));
                return text;
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.translate(activity, "تبديل المتجر"))
                .setSingleChoiceItems(adapter, checked, (d, which) -> {
                    JSONObject store = stores.optJSONObject(which);
                    // Tapping the current store leaves the dialog open and does nothing.
                    if (store == null || current.equals(store.optString("id"))) return;
                    // Dismissing also fires the dismiss listener, so refresh runs after a choice
                    // as well as after cancel.
                    d.dismiss();
                    select.choose(store.optString("id"), store.optString("name"));
                })
                .setNegativeButton(AppLanguage.translate(activity, "إلغاء"), null)
                .setOnDismissListener(d -> refresh.run())
                .show();
    }

    /**
     * Maps a role code to a label that callers pass through AppLanguage.translate. Unknown, empty
     * or lowercase codes fall through to the custom-permissions label.
     */
    static String role(String value) {
        switch (value) {
            case "OWNER": return "مالك المتجر";
            case "ADMIN": return "مسؤول";
            case "STAFF": return "موظف";
            case "CONFIRMATION": return "تأكيد الطلبات";
            default: return "صلاحيات مخصّصة";
        }
    }
}
