/*
 * Robolectric tests that push notices for new orders and the order tone work end to end between
 * OrderMessagingService, MainActivity and StorePlatform. A registered push token is tied to the
 * session that is linked at the time. The platform's push payload is fed back into the service as
 * a RemoteMessage, and the notice's tap intent is replayed through the activity controller, both
 * before and after a store switch. The tone test follows a choice made in settings up to the
 * platform's account state, and a change made on the platform back down through polling.
 */
package tn.matjri.phone;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.StorePlatform;

@RunWith(RobolectricTestRunner.class)
public class OrderPushTest extends TestSupport {
    @Test public void newOrderNoticeOpensTheOrderAndANoticeOfAnotherLinkIsRefused() throws Exception {
        String device = link(StorePlatform.OWNER_STORE, "home").getString("deviceId");
        MainActivity activity = launch();
        see(activity, "المتجر: ");
        // The linked phone cannot show notices yet, so it asks once (request code 31).
        assertEquals(31, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf((Application) context()).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(31, new String[]{POST_NOTIFICATIONS}, new int[]{0});

        OrderMessagingService service = Robolectric.setupService(OrderMessagingService.class);
        // The service's new token is registered on the platform for the session whose deviceId the
        // link returned, and that is awaited.
        service.onNewToken("push-token-1");
        waitUntil("the token registered for the linked session", () -> "push-token-1".equals(stateEntry("sessions", "deviceId", device).optString("pushToken")));

        JSONObject created = StorePlatform.call("/stub/order", new JSONObject().put("storeId", StorePlatform.OWNER_STORE)
            .put("customerName", "نادية الحمامي").put("phone", "22123456").put("address", "نهج قرطاج، تونس")
            .put("items", new JSONArray().put(new JSONObject().put("productId", "p1").put("quantity", 1))));
        // Creating the order yields exactly one push, to the token that was just registered, and
        // its data is passed to the service as a real message would be.
        JSONArray pushes = created.getJSONArray("pushes");
        assertEquals(1, pushes.length());
        assertEquals("push-token-1", pushes.getJSONObject(0).getString("token"));
        service.onMessageReceived(new RemoteMessage(bundle(pushes.getJSONObject(0).getJSONObject("data"))));

        NotificationManager manager = context().getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notice = posted.get(0);
        assertEquals("طلب جديد في متجرك", notice.extras.getString(Notification.EXTRA_TITLE));
        // The notice is posted on the new-orders channel, whose name shows the automatic tone.
        assertEquals("طلبات جديدة · تلقائي", manager.getNotificationChannel(notice.getChannelId()).getName().toString());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Replaying the tap intent on the latest controller opens the order by the reference the
        // platform gave it.
        controller().newIntent(new Intent(tap));
        see(activity, "الطلب #" + created.getJSONObject("order").getString("reference"));

        // Switching store registers the token for the new session; the old store's notice no
        // longer opens.
        activity.onBackPressed();
        // Back from the order returns to the queue; the home navigation entry is awaited before
        // clicking it.
        waitUntil("the queue", () -> activity.getWindow().getDecorView().findViewWithTag("navigation-home") != null);
        activity.getWindow().getDecorView().findViewWithTag("navigation-home").performClick();
        tap(activity, "المتجر: ");
        waitUntil("the store picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Item 1 of the store picker is the other store; switching is awaited until the same push
        // token sits on a session for STAFF_STORE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil("the token registered for the new store's session", () -> {
            JSONObject next = stateEntry("sessions", "storeId", StorePlatform.STAFF_STORE);
            return next != null && "push-token-1".equals(next.optString("pushToken"));
        });
        // The same tap intent, replayed after the switch, is refused with a toast asking the user
        // to sign in to the linked store.
        controller().newIntent(new Intent(tap));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("سجّل الدخول إلى المتجر المرتبط لفتح الطلب.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void toneChosenInSettingsReachesThePlatformAndTheWebsitesToneArrivesByPoll() throws Exception {
        link(StorePlatform.OWNER_STORE, "home");
        MainActivity activity = launch();
        see(activity, "المتجر: ");
        activity.getWindow().getDecorView().findViewWithTag("navigation-account").performClick();
        tap(activity, "نغمة الطلب الجديد · تلقائي");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The silent option is picked by its label's index, not a fixed position; the toast
        // confirms the save, after which the account's tone on the platform is "silent".
        dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf("بدون صوت"));
        waitUntil("the save answer", () -> "تم حفظ النغمة لحسابك في الموقع والتطبيق.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("silent", state().getJSONObject("account").getString("tone"));
        see(activity, "نغمة الطلب الجديد · بدون صوت");

        // The website changes the account's tone; the companion screen's poll brings it.
        StorePlatform.call("/stub/tone", new JSONObject().put("tone", "default"));
        tap(activity, "ربط الهاتف");
        see(activity, "تشخيص الاتصال");
        waitUntil("the polled tone", () -> "default".equals(OrderPush.tone(activity)));
        activity.getWindow().getDecorView().findViewWithTag("navigation-account").performClick();
        see(activity, "نغمة الطلب الجديد · تلقائي");
    }

    /**
     * The last controller in the list belongs to the activity most recently launched.
     */
    private ActivityController<?> controller() { return controllers.get(controllers.size() - 1); }

    private static Bundle bundle(JSONObject data) {
        Bundle bundle = new Bundle();
        // Each data value is copied as a string through optString, because RemoteMessage data
        // holds string values only.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bundle.putString(key, data.optString(key));
        }
        return bundle;
    }
}
