/*
 * A button that shows the chosen governorate and, when tapped, opens a searchable single-choice
 * dialog of all governorates. Position 0 of the backing list is a blank "not set" entry, so JSON
 * entry i lives at position i + 1, and the selection index always refers to that list. The
 * constructor preselects the entry matching the saved name, and update refreshes the label after
 * every change. In the dialog, a filter closure rebuilds the list on each keystroke, and a click
 * maps the tapped row back to a list position before storing it.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

final class GovernoratePicker extends Button {
    private final Activity activity;
    private final ArrayList<String> names = new ArrayList<>();
    /**
     * Index into names. 0 means no governorate chosen, which is also the value when no saved name
     * matched.
     */
    private int selection;
    /**
     * Counts only picks made by tapping in the dialog; calling setSelection directly leaves it
     * unchanged, so callers can tell user choices apart from programmatic ones.
     */
    private int revision;

    GovernoratePicker(Activity activity, JSONArray governorates, String saved) {
        super(activity);
        this.activity = activity;
        // The placeholder shifts every governorate by one; a saved name equal to JSON entry 2
        // yields selection 3.
        names.add("");
        for (int i = 0; i < governorates.length(); i++) {
            String name = governorates.optString(i);
            names.add(name);
            // If the saved name appears more than once, the last match wins. A null saved value
            // throws NullPointerException here.
            if (saved.equals(name)) selection = i + 1;
        }
        AppTheme.styleButton(this, false);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setTextSize(15f);
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                AppIcons.draw(activity, "down", AppTheme.muted(activity)), null);
        setOnClickListener(v -> open());
        update();
    }

    int getSelectedItemPosition() { return selection; }
    int getCount() { return names.size(); }
    int userRevision() { return revision; }

    void setSelection(int position) {
        // Clamps out-of-range values: with 25 entries, -5 becomes 0 and 99 becomes 24.
        selection = Math.max(0, Math.min(position, names.size() - 1));
        update();
    }

    private void update() {
        setText(selection == 0 ? AppLanguage.translate(activity, "اختر الولاية")
                : display(names.get(selection)));
        // Reads getText after setText, so the spoken description always matches the label just
        // shown.
        setContentDescription(AppLanguage.translate(activity, "الولاية · ") + getText() +
                AppLanguage.translate(activity, " · اضغط للبحث"));
    }

    // Outside right-to-left languages, shows the Latin name of a known Arabic governorate name.
    private String display(String arabic) {
        if (AppLanguage.rtl(activity)) return arabic;
        String[][] pairs = {
            {"تونس","Tunis"},{"أريانة","Ariana"},{"بن عروس","Ben Arous"},{"منوبة","La Manouba"},
            {"نابل","Nabeul"},{"زغوان","Zaghouan"},{"بنزرت","Bizerte"},{"باجة","Béja"},
            {"جندوبة","Jendouba"},{"الكاف","Le Kef"},{"سليانة","Siliana"},{"سوسة","Sousse"},
            {"المنستير","Monastir"},{"المهدية","Mahdia"},{"صفاقس","Sfax"},{"القيروان","Kairouan"},
            {"القصرين","Kasserine"},{"سيدي بوزيد","Sidi Bouzid"},{"قابس","Gabès"},{"مدنين","Médenine"},
            {"تطاوين","Tataouine"},{"قفصة","Gafsa"},{"توزر","Tozeur"},{"قبلي","Kébili"}
        };
        // Both sides are normalized, so a stored name with diacritics or a hamza alef still finds
        // its Latin pair; names with no pair are shown as stored.
        for (String[] pair : pairs) if (normalized(pair[0]).equals(normalized(arabic))) return pair[1];
        return arabic;
    }

    // Lower-cases, drops Arabic diacritics and tatweel, and unifies alef and ya variants for matching.
    static String normalized(String value) {
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[\\u064B-\\u065F\\u0670\\u0640]", "")
                .replace('أ','ا').replace('إ','ا').replace('آ','ا').replace('ى','ي')
                .trim();
    }

    private void open() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutDirection(AppLanguage.rtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        panel.setPadding(AppTheme.dp(activity, 16), AppTheme.dp(activity, 8),
                AppTheme.dp(activity, 16), 0);
        EditText query = new EditText(activity);
        AppTheme.styleField(query);
        query.setSingleLine(true);
        query.setHint(AppLanguage.translate(activity, "ابحث عن الولاية…"));
        panel.addView(query, new LinearLayout.LayoutParams(-1, AppTheme.dp(activity, 52)));
        TextView empty = new TextView(activity);
        empty.setText(AppLanguage.translate(activity, "لا توجد ولاية مطابقة"));
        empty.setTextColor(AppTheme.muted(activity));
        empty.setPadding(0, AppTheme.dp(activity, 12), 0, AppTheme.dp(activity, 12));
        empty.setVisibility(View.GONE);
        panel.addView(empty);
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        panel.addView(list, new LinearLayout.LayoutParams(-1, AppTheme.dp(activity, 280)));
        // Maps each visible row to its position in names. The filter fills it, and the click
        // listener reads it.
        ArrayList<Integer> visible = new ArrayList<>();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.translate(activity, "اختيار الولاية"))
                .setView(panel)
                .setNegativeButton(AppLanguage.translate(activity, "إلغاء"), null)
                .create();
        // Replaces the adapter on every run rather than filtering the old one, so row indices
        // restart at 0 each time.
        Runnable filter = () -> {
            String needle = normalized(query.getText().toString());
            visible.clear();
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                String label = i == 0 ? AppLanguage.translate(activity, "غير محدد") : display(names.get(i));
                // Tests both the shown label and the stored name, so an Arabic query still works
                // when Latin labels are shown. An empty query matches every entry, including the
                // placeholder.
                if (normalized(label).contains(needle) || normalized(names.get(i)).contains(needle)) {
                    visible.add(i); labels.add(label);
                }
            }
            list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice,
                    labels) {
                @Override public View getView(int row, View old, ViewGroup parent) {
                    TextView item = (TextView) super.getView(row, old, parent);
                    item.setTextColor(AppTheme.ink(activity));
                    item.setTextSize(15f);
                    item.setLayoutDirection(AppLanguage.rtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                    item.setBackgroundColor(AppTheme.surface(activity));
                    return item;
                }
            });
            // Re-checks the current choice only if it survived the filter; otherwise no row is
            // checked.
            int position = visible.indexOf(selection);
            if (position >= 0) list.setItemChecked(position, true);
            // Shows the "no match" text only when the filter left no rows.
            empty.setVisibility(labels.isEmpty() ? View.VISIBLE : View.GONE);
        };
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { filter.run(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        list.setOnItemClickListener((parent, view, row, id) -> {
            // Converts the tapped row through visible before storing it. With the query narrowed
            // to one match at position 15, row 0 selects 15.
            setSelection(visible.get(row)); revision++; dialog.dismiss();
        });
        // Fills the list once before showing, since the text watcher only fires on later edits.
        filter.run();
        dialog.show();
    }
}
