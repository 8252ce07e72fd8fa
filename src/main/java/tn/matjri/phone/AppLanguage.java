/*
 * Keeps the interface language (Arabic, French or English) in the "interface" preferences and
 * turns Arabic source strings and server error codes into text for it. locale reads the saved
 * choice. control builds a small button labelled with the current code; it opens a single-choice
 * dialog, saves the pick and then runs the caller's callback. Arabic text acts as the key: text
 * returns it unchanged for ar and otherwise asks AppStrings.translate.
 */
package tn.matjri.phone;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import java.util.Locale;

final class AppLanguage {
    static String locale(Context c, String fallback) {
        String language = c.getSharedPreferences("interface", Context.MODE_PRIVATE)
                .getString("language", fallback);
        // The fallback is used only when nothing is stored, and it is checked too. A stored "de"
        // or a fallback of "es" both give "ar".
        return "fr".equals(language) || "en".equals(language) || "ar".equals(language) ? language : "ar";
    }

    static boolean rtl(Context c) { return QueueWords.rtl(locale(c, "ar")); }

    static Button control(Context c, Runnable updated) {
        String language = locale(c, "ar");
        Button button = new Button(c);
        AppTheme.styleButton(button, false);
        // Shows the code itself, for example "FR" for French.
        button.setText(language.toUpperCase(Locale.ROOT));
        button.setTextSize(11);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setContentDescription(QueueWords.text(language, "اختيار اللغة", "Choisir la langue", "Choose language"));
        button.setTag("language-picker");
        button.setOnClickListener(v -> {
            new AlertDialog.Builder(c)
                    .setTitle("العربية · Français · English")
                    .setSingleChoiceItems(new String[]{"العربية", "Français", "English"},
                            "fr".equals(language) ? 1 : "en".equals(language) ? 2 : 0, (d, i) -> {
                        c.getSharedPreferences("interface", Context.MODE_PRIVATE).edit()
                                .putString("language", new String[]{"ar", "fr", "en"}[i]).apply();
                        d.dismiss();
                        // The saved value is visible to the next preference read at once. The
                        // button text and the captured language do not change, so the callback has
                        // to rebuild the views to show the switch.
                        updated.run();
                    })
                    .setNegativeButton(QueueWords.text(language, "إلغاء", "Annuler", "Cancel"), null)
                    .show();
        });
        return button;
    }

    static String translate(Context c, String value) { return text(locale(c, "ar"), value); }

    static String text(String locale, String value) {
        return "ar".equals(locale) ? value : AppStrings.translate(locale, value);
    }

    /**
     * Known server codes get fixed messages in three languages. The two Arabic relink messages
     * both become one "request a new code" text. Any other code is shown, translated, only if
     * AppStrings.known accepts it. Otherwise, and for null, a generic failure message is shown.
     */
    static String error(Context c, String code) {
        String language = locale(c, "ar");
        if ("FORBIDDEN".equals(code)) return QueueWords.text(language, "ليست لديك الصلاحية المطلوبة.",
                "Vous n’avez pas l’autorisation nécessaire.", "You do not have the required permission.");
        if ("NOT_FOUND".equals(code)) return QueueWords.text(language, "الطلب غير متاح لهذا الحساب.",
                "Commande indisponible pour ce compte.", "Order unavailable for this account.");
        if ("VALIDATION".equals(code) || "INVALID_REQUEST".equals(code)) {
            return QueueWords.text(language, "تحقق من البيانات المدخلة.", "Vérifiez les données saisies.",
                    "Check the entered information.");
        }
        if ("أعد ربط الهاتف من لوحة التحكم.".equals(code) ||
                "الهاتف لم يعد مخوّلًا لهذا المتجر.".equals(code)) {
            return text(language, "انتهى الربط أو الصلاحية. اطلب رمزًا جديدًا.");
        }
        return text(language, code != null && AppStrings.known(code) ? code : "تعذر تنفيذ العملية.");
    }
}
