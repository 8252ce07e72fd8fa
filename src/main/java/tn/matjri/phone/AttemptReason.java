/*
 * Turns a stored call-attempt reason, which may be a code, a label in any of the three languages
 * or free text, into an index, a leftover custom text or a display label. Each LABELS row lists
 * ar, fr and en and sits at the same index as its code in CODES.
 */
package tn.matjri.phone;

/** Call attempt reasons with their localized labels. */
final class AttemptReason {
    static final String[] CODES = {"NO_ANSWER", "OFF", "OTHER_PERSON", "NO_COVERAGE", "OTHER"};
    private static final String[][] LABELS = {
            {"لا يجيب", "Sans réponse", "No answer"},
            {"الهاتف مغلق", "Téléphone éteint", "Phone off"},
            {"أجاب شخص آخر", "Une autre personne a répondu", "Someone else answered"},
            {"خارج التغطية", "Hors couverture", "No coverage"},
            {"سبب آخر", "Autre motif", "Other reason"}
    };

    static int index(String value) {
        String clean = value == null ? "" : value.trim();
        // Null, blank and this Arabic phrase all count as index 0, NO_ANSWER.
        if (clean.isEmpty() || "دون إجابة".equals(clean)) return 0;
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(clean)) return i;
            // Codes must match exactly, but labels ignore case. "no answer" gives 0, while
            // "no_answer" falls through to 4.
            for (String label : LABELS[i]) if (label.equalsIgnoreCase(clean)) return i;
        }
        // Unmatched text maps to OTHER, and custom returns that same text so label can show it as
        // written.
        return 4;
    }

    static String custom(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty() || "دون إجابة".equals(clean)) return "";
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(clean)) return "";
            for (String label : LABELS[i]) if (label.equalsIgnoreCase(clean)) return "";
        }
        return clean;
    }

    /**
     * Free text is returned as is; a recognised reason gets its label in the requested locale.
     */
    static String label(String value, String locale) {
        if (value == null || value.trim().isEmpty()) return "";
        String custom = custom(value);
        if (!custom.isEmpty()) return custom;
        String[] label = LABELS[index(value)];
        return QueueWords.text(locale, label[0], label[1], label[2]);
    }
}
