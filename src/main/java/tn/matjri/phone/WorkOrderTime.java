/*
 * Formats order timestamps as text: ISO instants as day/month/year and time in a zone, a shorter
 * form without the year, and plain dates as a localized weekday followed by the date.
 */
package tn.matjri.phone;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class WorkOrderTime {
    static String format(String value, String zone) {
        if (value == null || value.trim().isEmpty()) return "تاريخ الدخول غير متاح";
        // If the zone id is invalid or null, the same instant is retried in Africa/Tunis; a value
        // that cannot be parsed gives the fixed fallback text.
        try { return DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm", Locale.ROOT).withZone(ZoneId.of(zone)).format(Instant.parse(value)); }
        catch (Exception ignored) {
            try { return DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm", Locale.ROOT).withZone(ZoneId.of("Africa/Tunis")).format(Instant.parse(value)); }
            catch (Exception fallback) { return "تاريخ الدخول غير متاح"; }
        }
    }

    static String compact(String value, String zone) {
        String full = format(value, zone);
        // Characters 0–4 (dd/MM) and everything from index 10 ( · HH:mm) are kept, dropping the
        // year; the fallback text does not match and is returned unchanged.
        return full.matches("[0-9]{2}/[0-9]{2}/[0-9]{4} · [0-9]{2}:[0-9]{2}") ? full.substring(0, 5) + full.substring(10) : full;
    }

    static String deferred(String value, String language) {
        // Only yyyy-MM-dd text is accepted, and an impossible date such as month 13 fails parsing
        // and also yields "—".
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return "—";
        try {
            LocalDate date = LocalDate.parse(value);
            // fr and en keep their own locales; any other language, null included, uses ar-TN for
            // the weekday name.
            String locale = "fr".equals(language) ? "fr" : "en".equals(language) ? "en" : "ar-TN";
            String day = date.format(DateTimeFormatter.ofPattern("EEEE", Locale.forLanguageTag(locale)));
            return day + " " + date.format(DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale.ROOT));
        } catch (Exception ignored) { return "—"; }
    }
}
