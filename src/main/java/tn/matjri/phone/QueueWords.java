package tn.matjri.phone;

/* Screen responsibility:
 * - Shares localized text, direction, and navigation labels.
 * Dependency direction:
 * - Depends on no API or Android class.
 */
final class QueueWords {
    /**
     * Any language other than "fr" or "en", including null, is treated as Arabic and
     * right-to-left.
     */
    static boolean rtl(String language) {
        return !"fr".equals(language) && !"en".equals(language);
    }

    static String text(String language, String ar, String fr, String en) {
        return "fr".equals(language) ? fr : "en".equals(language) ? en : ar;
    }

    /**
     * All three arrays keep the same five tabs in the same order. Callers index into them by
     * position.
     */
    static String[] navigation(String language) {
        return "fr".equals(language)
                ? new String[]{"Accueil", "À traiter", "Appels", "Connexion", "Réglages"}
                : "en".equals(language) ? new String[]{"Home", "Orders", "Attempts", "Phone link", "Settings"}
                : new String[]{"الرئيسية", "الطلبات", "المحاولات", "ربط الهاتف", "الإعدادات"};
    }
}
