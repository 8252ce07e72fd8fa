/*
 * Maps a short icon name to a bundled drawable, tints it, and gives it a fixed 22dp square size.
 * Names not in the list get the moon icon, and a null name throws NullPointerException from the
 * string switch.
 */
package tn.matjri.phone;

import android.content.Context;
import android.graphics.drawable.Drawable;

final class AppIcons {
    static Drawable draw(Context c, String name, int tint) {
        int res;
        switch (name) {
            case "home": res = R.drawable.app_home; break;
            case "orders": res = R.drawable.app_orders; break;
            case "chart": res = R.drawable.app_chart; break;
            case "calculator": res = R.drawable.app_calculator; break;
            case "clock": res = R.drawable.app_clock; break;
            case "account": res = R.drawable.app_account; break;
            case "sun": res = R.drawable.app_sun; break;
            case "moon": res = R.drawable.app_moon; break;
            case "save": res = R.drawable.app_save; break;
            case "check": res = R.drawable.app_check; break;
            case "edit": res = R.drawable.app_edit; break;
            case "refresh": res = R.drawable.app_refresh; break;
            case "plus": res = R.drawable.app_plus; break;
            case "down": res = R.drawable.app_down; break;
            case "cancel": res = R.drawable.app_cancel; break;
            case "search": res = R.drawable.app_search; break;
            case "phone": res = R.drawable.app_phone; break;
            case "close": res = R.drawable.app_close; break;
            case "back": res = R.drawable.app_back; break;
            case "next": res = R.drawable.app_next; break;
            case "info": res = R.drawable.app_info; break;
            case "attempt": res = R.drawable.app_attempt; break;
            case "bridge": res = R.drawable.app_bridge; break;
            default: res = R.drawable.app_moon;
        }
        // mutate() gives this drawable its own state, so the tint set next does not recolour other
        // drawables loaded from the same resource.
        Drawable icon = c.getDrawable(res).mutate();
        icon.setTint(tint);
        int size = AppTheme.dp(c, 22);
        // Explicit bounds are needed when the drawable is placed with setCompoundDrawables or
        // drawn by hand. For example, 22dp at density 2.5 gives 55 × 55 pixels.
        icon.setBounds(0, 0, size, size);
        return icon;
    }

}
