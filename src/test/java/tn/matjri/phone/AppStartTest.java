/*
 * Starts the app from a fresh install and checks the welcome screen first in Arabic. It then
 * switches to the dark theme and to French, and checks that the theme survives the language
 * change. The helpers launch, see, shows, first, waitUntil and screenColor come from TestSupport.
 */
package tn.matjri.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestSupport {
    @Test public void freshInstallShowsWelcomeAndSwitchesThemeAndLanguage() {
        MainActivity activity = launch();
        see(activity, "مرحبا بيك في متجري");
        assertTrue(shows(activity, "الدخول إلى حسابي"));
        assertTrue(shows(activity, "ربط بواسطة QR"));

        first(activity.getWindow().getDecorView(), ThemeToggle.class).performClick();
        // The theme change is waited for rather than asserted at once, and the colour is compared
        // as a full ARGB value.
        waitUntil("the dark screen", () -> screenColor(activity) == 0xff171e20);

        View language = activity.getWindow().getDecorView().findViewWithTag("language-picker");
        language.performClick();
        // Item index 1 of the language dialog is the one expected to give French text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        see(activity, "Bienvenue sur Matjri");
        assertTrue(shows(activity, "Connexion à mon compte"));
        // Checked again after the language switch to prove the dark theme was kept.
        assertEquals(0xff171e20, screenColor(activity));
    }
}
