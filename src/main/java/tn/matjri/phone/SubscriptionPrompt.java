/*
 * Shows a dialog saying the store's plan must be upgraded to use the app, with a button that opens
 * the billing page in a browser. French and English get fixed texts; any other locale, including
 * the Arabic default, uses Arabic labels and the message passed in by the caller.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

final class SubscriptionPrompt {
    static AlertDialog show(Activity activity, String message) {
        // "ar" is the fallback when no language is set; only "fr" and "en" are matched below.
        String locale = AppLanguage.locale(activity, "ar");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("fr".equals(locale) ? "Mise à niveau requise" : "en".equals(locale) ? "Upgrade required" : "ترقية الاشتراك مطلوبة")
            .setMessage("fr".equals(locale)
                ? "L’application est incluse avec Croissance, Pro et Illimité. Le propriétaire de la boutique doit mettre à niveau son abonnement."
                : "en".equals(locale)
                ? "The app is included with Growth, Pro and Unlimited. Ask the store owner to upgrade the subscription."
                : message)
            .setPositiveButton("fr".equals(locale) ? "Voir les forfaits" : "en".equals(locale) ? "View plans" : "عرض الباقات", (dialog, which) -> {
                try {
                    // Failing to launch, for example when no app handles the link, is ignored and
                    // the dialog still closes.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop-platform.example/dashboard/billing")));
                } catch (Exception ignored) {}
            })
            .setNegativeButton("fr".equals(locale) ? "Fermer" : "en".equals(locale) ? "Close" : "إغلاق", null);
        // Returns the dialog already shown, so the caller can dismiss it; the close button has no
        // listener and simply dismisses.
        return builder.show();
    }
}
