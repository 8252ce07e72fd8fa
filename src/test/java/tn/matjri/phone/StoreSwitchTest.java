/*
 * Tests switching stores through the dashboard's store picker, starting from a linked session for
 * store 1. openPicker waits for the synced status, taps the store label and returns the latest
 * dialog once it is a showing AlertDialog with a list. The tests check three cases. Choosing store
 * 2 replaces the session saved in SecureStore with a new token. Unsaved order edits ask first. A
 * switch the platform refuses keeps the old session and can be retried.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.StorePlatform;

@RunWith(RobolectricTestRunner.class)
public class StoreSwitchTest extends TestSupport {
    /**
     * The store label is tapped only after the dashboard shows this synced status.
     */
    private static final String SYNCED = "متصل · آخر مزامنة الآن";


    @Test public void choosingTheOtherStoreOpensItsDashboardWithANewSavedSession() throws Exception {
        JSONObject first = link("1", "home");
        MainActivity activity = launch();
        AlertDialog picker = openPicker(activity);
        ListAdapter stores = picker.getListView().getAdapter();
        assertEquals(2, stores.getCount());
        assertEquals("متجر الياسمين\nمالك المتجر · المتجر الحالي", stores.getItem(0));
        assertEquals("Boutique Carthage\nموظف", stores.getItem(1));
        // The current store's row is disabled, so only the other row can be chosen.
        assertFalse(stores.isEnabled(0));

        shadowOf(picker).clickOnItem(1);
        waitUntil("the other store's dashboard", () -> shows(activity, "المتجر: Boutique Carthage") && shows(activity, SYNCED));
        JSONObject saved = SecureStore.load(context());
        assertEquals("2", saved.getString("storeId"));
        assertEquals("Boutique Carthage", saved.getString("storeName"));
        assertEquals("home", saved.getString("mode"));
        // The new token is 64 lowercase hex characters and differs from the first one.
        assertTrue(saved.getString("token").matches("[a-f0-9]{64}"));
        assertNotEquals(first.getString("token"), saved.getString("token"));
        JSONObject overview = MainActivity.api(saved, new JSONObject().put("action", "overview"));
        // The orders tile must equal pendingTotal minus abandonedTotal from the new session's
        // overview. For example, 12 pending with 3 abandoned shows "9".
        assertEquals(String.valueOf(overview.getInt("pendingTotal") - overview.getInt("abandonedTotal")), DashboardTest.valueAfter(activity, "الطلبات"));
        assertEquals("تم فتح Boutique Carthage", ShadowToast.getTextOfLatestToast());
    }

    @Test public void unsavedOrderChangesAskBeforeSwitching() throws Exception {
        JSONObject first = link("1", "home");
        MainActivity activity = launch();
        AlertDialog picker = openPicker(activity);
        // An order notification tapped while the picker is open puts the order editor behind it.
        controllers.get(0).newIntent(new Intent(context(), MainActivity.class)
                .putExtra("matjri_order_id", "1001").putExtra("matjri_order_device", first.getString("deviceId")));
        // Scans the activity's decor view rather than root, because the picker is still the latest
        // dialog.
        waitUntil("the order editor", () -> texts(activity.getWindow().getDecorView()).stream().anyMatch(view -> view.getText().toString().equals("الطلب #M-1001")));

        shadowOf(picker).clickOnItem(1);
        see(activity, "تبديل إلى Boutique Carthage؟");
        // Until the switch is confirmed, the saved token is still the first one.
        assertEquals(first.getString("token"), SecureStore.load(context()).getString("token"));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the other store's dashboard", () -> shows(activity, "المتجر: Boutique Carthage"));
        assertEquals("2", SecureStore.load(context()).getString("storeId"));
    }

    @Test public void aFailedSwitchStaysOnTheCurrentStoreAndCanBeRetried() throws Exception {
        JSONObject first = link("1", "home");
        MainActivity activity = launch();
        AlertDialog picker = openPicker(activity);
        // Marks store 2 as having no app access, so the switch fails with PLAN_MESSAGE and the
        // picker closes.
        StorePlatform.call("/stub/plan", new JSONObject().put("storeId", "2").put("app", false));
        shadowOf(picker).clickOnItem(1);
        waitUntil("the failure", () -> StorePlatform.PLAN_MESSAGE.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(activity, "المتجر: متجر الياسمين"));
        assertEquals(first.getString("token"), SecureStore.load(context()).getString("token"));

        // Restores access and retries from a freshly opened picker.
        StorePlatform.call("/stub/plan", new JSONObject().put("storeId", "2").put("app", true));
        shadowOf(openPicker(activity)).clickOnItem(1);
        waitUntil("the other store's dashboard", () -> shows(activity, "المتجر: Boutique Carthage"));
    }

    private static AlertDialog openPicker(MainActivity activity) {
        see(activity, SYNCED);
        tap(activity, "المتجر: ");
        // The instance and list checks keep a different dialog from being taken for the picker.
        waitUntil("the store picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
