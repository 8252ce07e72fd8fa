package tn.matjri.phone;

/**
 * Tunisian phone numbers: 8 local digits, written with or without the +216 / 00216 prefix.
 */
final class PhoneNumbers {
    /**
     * Drops spaces, punctuation and the country prefix, e.g. "+216 20 123 456" gives "20123456".
     */
    static String local(String value) {
        if (value == null) return "";
        return value.replaceAll("[^0-9+]", "").replaceFirst("^(\\+216|00216|216(?=[0-9]{8}$))", "");
    }

    /**
     * Cleans typed text the same way and keeps at most the 8 local digits.
     */
    static String input(String raw) {
        String digits = local(raw).replaceAll("[^0-9]", "");
        return digits.length() > 8 ? digits.substring(0, 8) : digits;
    }

    static boolean valid(String value) {
        return value != null && value.matches("[24579][0-9]{7}");
    }
}
