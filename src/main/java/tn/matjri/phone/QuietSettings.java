package tn.matjri.phone;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONObject;

final class QuietSettings {
    static void populate(Activity activity, LinearLayout page, JSONObject linked, Runnable render,
                         BottomNavigation.Select select, Runnable durationPermission, Runnable logout) {
    }
}
