/*
 * Robolectric tests of the settings screen, reached by openSettings through the account navigation
 * tag. A linked store shows its name, role, notice and tone rows and can switch appearance, open
 * the phone's notification settings, ask for the call-duration permissions in sequence and sign
 * out, which revokes the session on the platform. Without a link the rows ask for one first, and
 * changing the language rebuilds the labels in English.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import store.StorePlatform;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestSupport {
    @Test public void linkedSettingsSwitchAppearanceOpenTheLinkAskDurationsAndSignOut() throws Exception {
        String device = link(StorePlatform.OWNER_STORE, "home").getString("deviceId");
        MainActivity activity = launch();
        openSettings(activity);
        see(activity, "المتجر  ·  متجر الياسمين");
        assertTrue(shows(activity, "مالك المتجر"));
        assertTrue(shows(activity, "ضمن صلاحيات حسابك"));
        assertTrue(shows(activity, "إشعارات الطلبات الجديدة"));
        assertTrue(shows(activity, "نغمة الطلب الجديد · تلقائي"));

        Switch appearance = (Switch) find(activity, "المظهر النهاري والليلي");
        // The appearance switch starts off; after a click and a drained looper the screen takes
        // the expected colour, and the switch is read again from the current views.
        assertFalse(appearance.isChecked());
        appearance.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff171e20, screenColor(activity));
        assertTrue(((Switch) find(activity, "المظهر النهاري والليلي")).isChecked());

        tap(activity, "إعدادات الإشعارات في الهاتف");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Without the call permission, the duration button asks for it first (code 10).
        tap(activity, "أذونات قياس مدة المكالمات");
        // The row stays in its not-enabled state while the permissions are asked for: 31, then 10,
        // then, after the dialog's positive answer, 12, after which it reads allowed.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shows(activity, "قياس مدة مكالمات العمل · غير مفعّل"));
        assertEquals(31, grantPermission(activity));
        assertEquals(10, grantPermission(activity));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(12, grantPermission(activity));
        see(activity, "قياس مدة مكالمات العمل · مسموح");

        // Leaving to the link screen and coming back shows that settings can be reopened before
        // signing out.
        tap(activity, "ربط الهاتف");
        see(activity, "تشخيص الاتصال");
        openSettings(activity);

        tap(activity, "تسجيل الخروج وفصل الهاتف");
        answer(AlertDialog.BUTTON_POSITIVE);
        see(activity, "مرحبا بيك في متجري");
        assertNull(SecureStore.load(context()));
        // Sign-out clears the saved session at once, while the revoke on the platform is awaited.
        waitUntil("the session revoked on the platform", () -> stateEntry("sessions", "deviceId", device).optBoolean("revoked"));
    }

    @Test public void unlinkedSettingsAskForALinkAndChangeLanguage() {
        MainActivity activity = launch();
        openSettings(activity);
        see(activity, "اربط متجرك أولًا لتفعيل الإشعارات.");
        assertTrue(shows(activity, "اربط حسابك أولًا لاختيار النغمة."));
        assertFalse(shows(activity, "تسجيل الخروج وفصل الهاتف"));

        // The language row's second child is the clickable control; item 2 of its list switches
        // the labels to English.
        View row = (View) find(activity, "اختيار اللغة").getParent();
        ((ViewGroup) row).getChildAt(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        see(activity, "App preferences");
        assertTrue(shows(activity, "Connect your store first to enable notifications."));
    }

    private static void openSettings(MainActivity activity) {
        // The fifth navigation label in Arabic is awaited first, so the navigation bar exists
        // before the account tag is clicked.
        see(activity, QueueWords.navigation(AppLanguage.locale(activity, "ar"))[4]);
        activity.getWindow().getDecorView().findViewWithTag("navigation-account").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        see(activity, "إعدادات التطبيق");
    }
}
