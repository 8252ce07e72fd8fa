package tn.matjri.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.List;

import org.json.JSONObject;

/* Screen responsibility:
 * - Fills the settings tab: store and role, language and appearance, order notifications and
 *   their tone, call-duration permission, phone link and sign out.
 * Dependency direction:
 * - Depends on OrderPush, WorkspacePicker, MobileUi, AppTheme and AppLanguage.
 */
final class QuietSettings {
    static void populate(Activity activity, LinearLayout page, JSONObject linked, Runnable render,
                         BottomNavigation.Select select, Runnable durationPermission, Runnable logout) {
        if (linked != null) {
            LinearLayout store = MobileUi.card(activity);
            store.addView(MobileUi.text(activity, AppLanguage.translate(activity, "المتجر  ·  ") + linked.optString("storeName"), 16, true));
            MobileUi.gap(store, 6);
            store.addView(MobileUi.chip(activity, AppLanguage.translate(activity, WorkspacePicker.role(linked.optString("role")))));
            MobileUi.gap(store, 6);
            store.addView(MobileUi.note(activity, AppLanguage.translate(activity, "ضمن صلاحيات حسابك")));
            page.addView(store);
        }

        page.addView(MobileUi.section(activity, AppLanguage.translate(activity, "تفضيلات التطبيق")));
        LinearLayout preferences = MobileUi.card(activity);
        LinearLayout language = MobileUi.row(activity);
        language.addView(MobileUi.text(activity, AppLanguage.translate(activity, "اختيار اللغة"), 13, false), new LinearLayout.LayoutParams(0, -2, 1));
        language.addView(AppLanguage.control(activity, render), new LinearLayout.LayoutParams(MobileUi.dp(activity, 56), MobileUi.dp(activity, 40)));
        preferences.addView(language);
        MobileUi.gap(preferences, 8);
        Switch appearance = new Switch(activity);
        appearance.setText(AppLanguage.translate(activity, "المظهر النهاري والليلي"));
        appearance.setChecked(AppTheme.night(activity));
        AppTheme.styleToggle(appearance);
        appearance.setOnCheckedChangeListener((view, night) -> { AppTheme.save(activity, night); render.run(); });
        preferences.addView(appearance);
        page.addView(preferences);

        page.addView(MobileUi.section(activity, AppLanguage.translate(activity, "إشعارات الطلبات")));
        LinearLayout notices = MobileUi.card(activity);
        if (!BuildConfig.FIREBASE_CONFIGURED) {
            notices.addView(MobileUi.note(activity, AppLanguage.translate(activity, "خدمة إشعارات الطلبات لم تُفعّل بعد. ستتوفر بعد تحديث التطبيق.")));
        } else if (linked == null) {
            notices.addView(MobileUi.note(activity, AppLanguage.translate(activity, "اربط متجرك أولًا لتفعيل الإشعارات.")));
            MobileUi.gap(notices, 6);
            notices.addView(MobileUi.note(activity, AppLanguage.translate(activity, "اربط حسابك أولًا لاختيار النغمة.")));
        } else {
            boolean allowed = OrderPush.allowed(activity);
            notices.addView(MobileUi.text(activity, AppLanguage.translate(activity, "إشعارات الطلبات الجديدة") + " · "
                    + AppLanguage.translate(activity, allowed ? "مسموح" : "غير مفعّل"), 14, true));
            if (!allowed) {
                MobileUi.gap(notices, 6);
                notices.addView(MobileUi.note(activity, AppLanguage.translate(activity, "الإشعارات متوقفة. يمكنك السماح بها من إعدادات الهاتف.")));
            }
            notices.addView(MobileUi.wideAction(activity, "إعدادات الإشعارات في الهاتف", "info", () -> OrderPush.openSettings(activity)));
            MobileUi.gap(notices, 8);
            notices.addView(MobileUi.note(activity, AppLanguage.translate(activity, "صوت إشعارات الطلبات")));
            Button tone = MobileUi.wideAction(activity, "نغمة الطلب الجديد", "edit", () -> { });
            Runnable shown = () -> tone.setText(AppLanguage.translate(activity, "نغمة الطلب الجديد · ") + OrderPush.choice(activity, OrderPush.tone(activity))[1]);
            shown.run();
            tone.setOnClickListener(view -> chooseTone(activity, linked, shown));
            notices.addView(tone);
        }
        page.addView(notices);

        LinearLayout phone = MobileUi.card(activity);
        boolean measuring = new WorkCallTracker(activity).allowed();
        phone.addView(MobileUi.note(activity, AppLanguage.translate(activity, "قياس مدة مكالمات العمل") + " · "
                + AppLanguage.translate(activity, measuring ? "مسموح" : "غير مفعّل")));
        phone.addView(MobileUi.wideAction(activity, "أذونات قياس مدة المكالمات", "clock", durationPermission));
        MobileUi.gap(phone, 8);
        if (linked != null) phone.addView(MobileUi.note(activity, AppLanguage.translate(activity, "هاتفك مرتبط بالمتجر")));
        phone.addView(MobileUi.wideAction(activity, "ربط الهاتف", "bridge", () -> select.select("bridge")));
        page.addView(phone);

        if (linked != null) page.addView(MobileUi.wideAction(activity, "تسجيل الخروج وفصل الهاتف", "close", logout));
    }

    private static void chooseTone(Activity activity, JSONObject linked, Runnable shown) {
        List<String[]> tones = OrderPush.tones(activity);
        String current = OrderPush.tone(activity);
        String[] names = new String[tones.size()];
        int checked = 0;
        for (int index = 0; index < names.length; index++) {
            names[index] = tones.get(index)[1];
            if (tones.get(index)[0].equals(current)) checked = index;
        }
        new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.translate(activity, "نغمة الطلب الجديد"))
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    String chosen = tones.get(which)[0];
                    if (!chosen.equals(OrderPush.tone(activity))) OrderPush.chooseTone(activity, linked, chosen, shown);
                })
                .setNegativeButton(AppLanguage.translate(activity, "إلغاء"), null)
                .show();
    }
}
