/*
 * Links outgoing calls placed from the app to entries in the system call log so their durations
 * can be reported. started stores each attempt (id, raw number, time) under "pending" in the
 * encrypted "calls" state, and failed and workspaceChanged remove attempts. flush matches pending
 * attempts to outgoing log entries and hands each match to a Sender, keeping the matched log ids
 * under "used" so no entry is reported twice. Every method is synchronized, so its
 * load-modify-save on that shared state is not interleaved with another on the same instance.
 */
package tn.matjri.phone;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkCallTracker {
    /**
     * If send throws, the attempt stays pending and its log id is not marked used, so the next
     * flush retries it.
     */
    interface Sender { void send(JSONObject operation) throws Exception; }
    private final Activity activity;

    WorkCallTracker(Activity activity) { this.activity = activity; }

    boolean allowed() {
        return activity.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing phone-state permission or a SecurityException counts as not being in a call.
     */
    boolean inCall() {
        try {
            return activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ((TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException ignored) { return false; }
    }

    /**
     * Pending attempts are cleared but used ids are kept, so log entries already reported stay
     * excluded; if loading or saving throws, the whole "calls" entry is removed from the
     * matjri-secure preferences.
     */
    synchronized void workspaceChanged() {
        try {
            JSONObject state = SecureStore.load(activity, "calls");
            if (state == null) return;
            state.put("pending", new JSONArray());
            SecureStore.save(activity, state, "calls");
        } catch (Exception ignored) {
            activity.getSharedPreferences("matjri-secure", android.content.Context.MODE_PRIVATE).edit().remove("calls").commit();
        }
    }

    private String normalize(String raw) {
        // Spaces, parentheses and hyphens are removed, then one leading country prefix: "+216
        // 12-345-678" becomes "12345678", and a bare 216 is stripped only when exactly eight
        // digits follow, so "216123" stays as it is.
        return raw.replaceAll("[\\s()-]", "").replaceFirst("^(\\+216|00216|216(?=[0-9]{8}$))", "");
    }

    /**
     * Without call-log permission nothing is recorded; a missing state or pending list is created,
     * and failures are swallowed.
     */
    synchronized void started(String callId, String phone) {
        if (!allowed()) return;
        try {
            JSONObject state = SecureStore.load(activity, "calls");
            if (state == null) state = new JSONObject();
            JSONArray pending = state.optJSONArray("pending");
            if (pending == null) pending = new JSONArray();
            pending.put(new JSONObject().put("id", callId).put("phone", phone).put("at", System.currentTimeMillis()));
            state.put("pending", pending);
            SecureStore.save(activity, state, "calls");
        } catch (Exception ignored) {}
    }

    /**
     * Every pending attempt with that id is dropped, and the rest keep their order.
     */
    synchronized void failed(String callId) {
        try {
            JSONObject state = SecureStore.load(activity, "calls");
            if (state == null) return;
            JSONArray pending = state.optJSONArray("pending");
            JSONArray remaining = new JSONArray();
            if (pending != null) for (int index = 0; index < pending.length(); index++)
                if (!pending.getJSONObject(index).optString("id").equals(callId)) remaining.put(pending.getJSONObject(index));
            state.put("pending", remaining);
            SecureStore.save(activity, state, "calls");
        } catch (Exception ignored) {}
    }

    synchronized void flush(Sender sender) {
        if (!allowed()) return;
        try {
            // Nothing is matched or sent while the phone is ringing or off-hook, when the
            // phone-state permission allows that check.
            if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ((TelephonyManager) activity.getSystemService(android.content.Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE) return;
            JSONObject state = SecureStore.load(activity, "calls");
            if (state == null) return;
            JSONArray pending = state.optJSONArray("pending");
            JSONArray used = state.optJSONArray("used");
            if (pending == null) return;
            if (used == null) used = new JSONArray();
            JSONArray remaining = new JSONArray();
            for (int index = 0; index < pending.length(); index++) {
                JSONObject call = pending.getJSONObject(index);
                long started = call.optLong("at");
                // Later pending attempts to the same normalized number set the end of this
                // attempt's window, so the log entry for a redial is not credited to the earlier
                // attempt.
                long nextAttempt = Long.MAX_VALUE;
                for (int later = index + 1; later < pending.length(); later++) {
                    JSONObject other = pending.optJSONObject(later);
                    if (other != null && normalize(other.optString("phone")).equals(normalize(call.optString("phone")))
                            && other.optLong("at") > started) nextAttempt = Math.min(nextAttempt, other.optLong("at"));
                }
                boolean matched = false;
                // Calls older than a day are dropped from the pending list.
                if (System.currentTimeMillis() - started > 86_400_000L) continue;
                // The window covers outgoing entries from one second before the attempt to two
                // minutes after it, or to 1001 ms before the next attempt if that is sooner: an
                // attempt at 0 with a redial at 30000 searches from -1000 to 28999.
                try (Cursor calls = activity.getContentResolver().query(
                        CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                        CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.DATE + ">=? AND " + CallLog.Calls.DATE + "<=?",
                        new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE), String.valueOf(started - 1_000),
                                String.valueOf(Math.min(started + 120_000, nextAttempt == Long.MAX_VALUE ? Long.MAX_VALUE : nextAttempt - 1_001))},
                        CallLog.Calls.DATE + " ASC")) {
                    if (calls != null) while (calls.moveToNext()) {
                        String systemId = calls.getString(0);
                        boolean consumed = false;
                        // A log id already credited to an attempt is skipped.
                        for (int item = 0; item < used.length(); item++) if (systemId.equals(used.optString(item))) consumed = true;
                        if (consumed || !normalize(call.optString("phone")).equals(normalize(calls.getString(1)))) continue;
                        long seconds = calls.getLong(3);
                        // Final acceptance is left to CallMeasurement.eligible with the attempt
                        // time, the next attempt's time, the log date, the duration and the
                        // current time; the first accepted entry in date order is sent.
                        if (CallMeasurement.eligible(started, nextAttempt, calls.getLong(2), seconds, System.currentTimeMillis())) {
                            // The payload ties the duration in seconds to the app's call id and
                            // gives the log's start time as an ISO-8601 UTC instant.
                            sender.send(new JSONObject().put("action", "duration").put("id", call.getString("id"))
                                    .put("seconds", seconds).put("startedAt", Instant.ofEpochMilli(calls.getLong(2)).toString()));
                            used.put(systemId); matched = true; break;
                        }
                    }
                } catch (Exception ignored) {}
                // Unmatched attempts stay pending for a later flush until they are a day old.
                if (!matched) remaining.put(call);
            }
            // Only the 200 most recent call log ids are kept.
            JSONArray recentUsed = new JSONArray();
            // Ids are appended in match order, so the oldest are dropped: with 230 ids the copy
            // starts at index 30.
            for (int index = Math.max(0, used.length() - 200); index < used.length(); index++) recentUsed.put(used.getString(index));
            state.put("pending", remaining).put("used", recentUsed);
            // State is saved only here, so if anything earlier throws, the stored state is left
            // unchanged.
            SecureStore.save(activity, state, "calls");
        } catch (Exception ignored) {}
    }
}
