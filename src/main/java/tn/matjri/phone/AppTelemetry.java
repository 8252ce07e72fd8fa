/*
 * Builds and posts small JSON usage reports keyed by a random installation id kept in the
 * "matjri-usage" preferences, and records crashes so they can be reported on a later run. The
 * constructor creates the id once. report numbers each payload with a stored sequence that keeps
 * increasing. watchCrashes installs a default uncaught-exception handler that marks a pending
 * crash with its own event id. send posts a payload and clears that mark only after a CRASH report
 * carrying the same event id gets status 200.
 */
package tn.matjri.phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/** Usage and crash reports tied to a random installation id. */
final class AppTelemetry {
    private final SharedPreferences settings;

    AppTelemetry(Context c) {
        settings = c.getSharedPreferences("matjri-usage", Context.MODE_PRIVATE);
        // commit writes synchronously, so the id is on disk before any report reads it.
        if (!settings.contains("installation"))
            settings.edit().putString("installation", UUID.randomUUID().toString()).commit();
    }

    JSONObject report(boolean foreground, String mode, String event, String code) {
        JSONObject out;
        // Locking on the class object makes the read-increment-write of the sequence atomic, even
        // across instances, so two concurrent reports cannot get the same number.
        synchronized (AppTelemetry.class) { try {
            // With nothing stored the first report gets sequence 1.
            int sequence = settings.getInt("sequence", 0) + 1;
            settings.edit().putInt("sequence", sequence).commit();
            out = new JSONObject()
                    .put("installationId", settings.getString("installation", ""))
                    .put("sequence", sequence).put("version", BuildSettings.VERSION_NAME)
                    .put("foreground", foreground).put("mode", mode);
            if (event != null) {
                // A CRASH report reuses the event id saved by the crash handler, so send can match
                // it later. Every other event gets a fresh random id.
                out.put("event", event).put("eventId", "CRASH".equals(code)
                        ? settings.getString("crash-event", UUID.randomUUID().toString())
                        : UUID.randomUUID().toString());
            }
            if (code != null) out.put("code", code);
        } catch (Exception error) {
            return null;
        } }
        return out;
    }

    void watchCrashes() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // commit rather than apply, because the process is about to die and the flag must
                // reach disk first.
                settings.edit().putBoolean("pending-crash", true)
                        .putString("crash-event", UUID.randomUUID().toString()).commit();
            } catch (Exception ignored) {}
            // Passing the error to the previous handler keeps the platform's normal crash
            // handling. The process is killed here only when no previous handler exists.
            if (previous != null) previous.uncaughtException(thread, error);
            else {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(10);
            }
        });
    }

    boolean pendingCrash() { return settings.getBoolean("pending-crash", false); }

    void send(String apiBase, String token, JSONObject body) {
        // A null body, meaning report failed, or an origin rejected by MainActivity.trustedOrigin
        // sends nothing.
        if (body == null || !MainActivity.trustedOrigin(apiBase)) return;
        HttpURLConnection http = null;
        try {
            URL url = new URL(apiBase + "/api/phone/telemetry");
            http = (HttpURLConnection) url.openConnection();
            // A redirect response is not followed; it is treated as an ordinary non-200 status.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(3000);
            http.setReadTimeout(3000);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "application/json");
            if (token != null && !token.isEmpty())
                http.setRequestProperty("Authorization", "Bearer " + token);
            http.setDoOutput(true);
            byte[] raw = body.toString().getBytes("UTF-8");
            // Fixed-length streaming sends the exact byte count without buffering the whole body.
            http.setFixedLengthStreamingMode(raw.length);
            try (OutputStream stream = http.getOutputStream()) { stream.write(raw); }
            int status = http.getResponseCode();
            // The pending flag is cleared only if the crash id in this body still matches the
            // stored one. A crash recorded after this report was built keeps its flag.
            if (status == 200 && "CRASH".equals(body.optString("code"))
                    && body.optString("eventId").equals(settings.getString("crash-event", "")))
                settings.edit().remove("pending-crash").apply();
            // Only up to 256 bytes of the response are read. Every network error is swallowed,
            // including the exception Android throws for network use on the main thread, so a
            // failed send has no visible effect.
            try (InputStream stream = status < 400 ? http.getInputStream() : http.getErrorStream()) {
                if (stream != null) stream.read(new byte[256]);
            }
        } catch (Exception ignored) {
        } finally { if (http != null) http.disconnect(); }
    }
}
