// The start command's host: Robolectric stands in for the phone. It brings up the platform
// stand-in (https://store.example) and the device keystore stand-in, launches MainActivity as the
// launcher would, and prints the texts the screen shows. Run: see README.md.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import store.StorePlatform;
import tn.matjri.phone.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        StorePlatform platform = StorePlatform.start();
        DeviceKeyStore.install();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print(app.get().getWindow().getDecorView());
        } finally {
            app.pause().stop().destroy();
            DeviceKeyStore.remove();
            platform.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
