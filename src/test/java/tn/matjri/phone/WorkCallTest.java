package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tn.matjri.phone.WorkQueueTest.*;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CallLog;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowPackageManager;

import host.CallLogProvider;
import store.StorePlatform;

/** Issue 5: calling a customer from the queue, and measuring the call's length from the call log. */
@RunWith(RobolectricTestRunner.class)
public class WorkCallTest extends TestSupport {
    @Test public void cardAndEditorCallsDialThePlatformsCommandAndAckIt() throws Exception {
        MainActivity activity = callingQueue(Manifest.permission.CALL_PHONE);
        press(exact(card(activity, "1001"), "اتصال"));
        assertEquals("tel:+21620123456", dialled(activity));
        waitUntil("the command acked STARTED", () -> commands("1001", "STARTED") == 1);
        press(activity, "اتصال");
        assertEquals("tel:+21620123456", dialled(activity));
        waitUntil("the second command acked STARTED", () -> commands("1001", "STARTED") == 2);
    }

    @Test public void anUnsavedNumberChangeBlocksTheCall() throws Exception {
        MainActivity activity = callingQueue(Manifest.permission.CALL_PHONE);
        open(activity, "1001");
        field(activity, "الهاتف").setText("20999888");
        press(activity, "اتصال");
        assertTrue(shows(activity, "احفظ تعديل رقم الهاتف أولًا قبل الاتصال به."));
        assertNull(nextCall(activity));
        assertEquals(0, commands("1001", null));
    }

    @Test public void theOutgoingCallLogEntryIsSentAsTheCallsDuration() throws Exception {
        ContentProviderController<CallLogProvider> log = Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        MainActivity activity = callingQueue(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
        String token = session.getString("token");
        assertEquals(0, today(token).getInt("seconds"));
        open(activity, "1001");
        press(activity, "اتصال");
        dialled(activity);
        long dialled = System.currentTimeMillis();
        LocalDate day = LocalDate.now(ZoneId.of("Africa/Tunis"));
        // The dialler logs the local number, no later than the app noted the call (the app takes entries
        // from 1 s before that); an incoming call from the same number is not this call.
        CallLogProvider.add(activity.getContentResolver(), "20123456", dialled - 1000, 0, CallLog.Calls.INCOMING_TYPE);
        CallLogProvider.add(activity.getContentResolver(), "20 123 456", dialled - 1000, 2, CallLog.Calls.OUTGOING_TYPE);
        // The entry counts once the call has surely ended (its length plus 5 s); the 2 s tick then sends it.
        waitUntil("the measured call", () -> stateEntry("commands", "orderId", "1001").optInt("seconds", -1) == 2);
        // Today's figures, unless the platform's day (Tunis time) turned meanwhile.
        if (LocalDate.now(ZoneId.of("Africa/Tunis")).equals(day)) {
            assertEquals("2 1", today(token).getInt("seconds") + " " + today(token).getInt("measuredCalls"));
        }
        log.shutdown();
    }

    // ---- helpers ----

    private JSONObject session;

    /** Store 1's queue on a phone with these permissions and a dialler for tel: calls. */
    private MainActivity callingQueue(String... permissions) throws Exception {
        Application application = (Application) context();
        shadowOf(application).grantPermissions(permissions);
        ComponentName dialler = new ComponentName("com.android.dialer", "com.android.dialer.CallActivity");
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.addActivityIfNotPresent(dialler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        packages.addIntentFilterForActivity(dialler, filter);
        session = link(StorePlatform.OWNER_STORE, "home");
        return ordersTab(launch());
    }

    /** The tel: address of the ACTION_CALL the app started next. */
    private static String dialled(MainActivity activity) {
        Intent[] started = new Intent[1];
        waitUntil("a call started", () -> (started[0] = nextCall(activity)) != null);
        return started[0].getDataString();
    }

    /** The next ACTION_CALL started, passing over other starts (the notification permission request). */
    private static Intent nextCall(MainActivity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) if (Intent.ACTION_CALL.equals(next.getAction())) return next;
        return null;
    }

    /** How many of the stand-in's call commands belong to this order (and have this status, unless null). */
    private static int commands(String orderId, String status) {
        try {
            JSONArray commands = state().getJSONArray("commands");
            int count = 0;
            for (int i = 0; i < commands.length(); i++) {
                JSONObject command = commands.getJSONObject(i);
                if (orderId.equals(command.optString("orderId")) && (status == null || status.equals(command.optString("status")))) count++;
            }
            return count;
        } catch (Exception failed) { throw new AssertionError(failed); }
    }

    private static JSONObject today(String token) throws Exception {
        return StorePlatform.call("/api/phone/work", new JSONObject().put("action", "overview"), token).getJSONObject("activity").getJSONObject("today");
    }
}
