/*
 * Checks the usage reports the app sends, reading them back from the platform's state. Reports
 * share one installationId and carry a sequence that starts at 1, and pausing sends a background
 * report. A crash passes through the app's uncaught-exception handler to the handler TestSupport
 * records. It is marked pending in "matjri-usage" and sent as an ERROR report with code CRASH.
 * Only sending the newest crash report to the fixed origin clears that mark.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest extends TestSupport {
    @Test public void usageReportsReachThePlatformInSequence() throws Exception {
        link("1", "home");
        launch();
        // The first report arrives on launch and is a foreground one.
        waitUntil("the first report", () -> reports().size() >= 1);
        controllers.get(0).pause();
        waitUntil("the report on pause", () -> reports().stream().anyMatch(report -> !report.optBoolean("foreground")));

        List<JSONObject> reports = reports();
        JSONObject first = reports.get(0), last = reports.get(reports.size() - 1);
        assertEquals(1, first.getInt("sequence"));
        assertTrue(first.getBoolean("foreground"));
        assertEquals("1.7.11", first.getString("version"));
        // The sequence has no gaps: with 3 reports, the last has sequence 3.
        assertEquals(reports.size(), last.getInt("sequence"));
        assertFalse(last.getBoolean("foreground"));
        for (JSONObject report : reports) assertEquals(first.getString("installationId"), report.getString("installationId"));
        // The platform ties the report to the linked store 1.
        assertEquals("1", state().getJSONArray("telemetry").getJSONObject(0).getString("storeId"));
    }

    @Test public void aRecordedCrashIsSentOnTheNextReportUntilAccepted() throws Exception {
        // No store is linked here, yet reports still reach the platform.
        MainActivity activity = launch();
        waitUntil("the first report", () -> reports().size() >= 1);
        RuntimeException crash = new RuntimeException("crash");
        // Calling the default handler runs the app's handler, which passes the same exception on
        // to the recording handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), crashes);
        SharedPreferences usage = activity.getSharedPreferences("matjri-usage", 0);
        assertTrue(usage.getBoolean("pending-crash", false));

        controllers.get(0).pause();
        waitUntil("the crash report", () -> reports().stream().anyMatch(report -> "CRASH".equals(report.optString("code"))));
        JSONObject sent = reports().stream().filter(report -> "CRASH".equals(report.optString("code"))).findFirst().get();
        assertEquals("ERROR", sent.getString("event"));
        // The report's eventId equals the id kept under crash-event.
        assertEquals(usage.getString("crash-event", ""), sent.getString("eventId"));
        waitUntil("the crash no longer pending", () -> !usage.getBoolean("pending-crash", false));

        int before = reports().size();
        controllers.get(0).resume();
        waitUntil("the next report", () -> reports().size() > before);
        // Once the mark is cleared, the report sent on resume does not repeat the crash.
        assertEquals(1, reports().stream().filter(report -> "CRASH".equals(report.optString("code"))).count());
    }

    @Test public void onlyTheLatestCrashReportToTheFixedOriginClearsThePendingCrash() throws Exception {
        // The instance is built without an activity, and watchCrashes installs its handler over
        // the recording one.
        AppTelemetry telemetry = new AppTelemetry(context());
        telemetry.watchCrashes();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("first"));
        // Built between the two crashes, so this report belongs to the first crash.
        JSONObject older = telemetry.report(false, "home", "ERROR", "CRASH");
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("second"));

        // A newer crash exists, so sending the older report leaves the mark set.
        telemetry.send("https://store.example", null, older);
        assertTrue("an older crash report leaves the newer crash pending", telemetry.pendingCrash());
        // A host that only begins with the fixed origin's text is another origin. Nothing reaches
        // the platform, as the count of 1 below shows.
        telemetry.send("https://store.example.evil", null, telemetry.report(false, "home", "ERROR", "CRASH"));
        assertTrue(telemetry.pendingCrash());
        assertEquals(1, reports().size());
        // The newest report sent to the fixed origin clears the mark and brings the count to 2.
        telemetry.send("https://store.example", null, telemetry.report(false, "home", "ERROR", "CRASH"));
        assertFalse(telemetry.pendingCrash());
        assertEquals(2, reports().size());
    }

    /** The reports the platform received, oldest first. */
    static List<JSONObject> reports() {
        // Checked exceptions become AssertionError, so this can run inside waitUntil lambdas.
        try {
            JSONArray received = state().getJSONArray("telemetry");
            List<JSONObject> reports = new ArrayList<>();
            for (int i = 0; i < received.length(); i++) reports.add(received.getJSONObject(i).getJSONObject("report"));
            return reports;
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
