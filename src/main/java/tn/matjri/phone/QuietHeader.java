package tn.matjri.phone;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The header every screen puts on top: child 0 is the back control and child 1 the title, which
 * callers read by index. The language and theme controls run refresh after a change.
 */
final class QuietHeader {
    static LinearLayout create(Activity activity, String title, Runnable back, Runnable refresh) {
        LinearLayout header = MobileUi.row(activity);
        header.setPadding(MobileUi.dp(activity, 10), MobileUi.dp(activity, 8), MobileUi.dp(activity, 10), MobileUi.dp(activity, 8));
        header.setBackgroundColor(AppTheme.background(activity));
        ImageButton backControl = new ImageButton(activity);
        backControl.setImageDrawable(AppIcons.draw(activity, "back", AppTheme.ink(activity)));
        backControl.setBackground(null);
        backControl.setContentDescription(AppLanguage.translate(activity, "رجوع"));
        // The back arrow points against the reading direction.
        backControl.setScaleX(AppLanguage.rtl(activity) ? -1 : 1);
        backControl.setOnClickListener(view -> back.run());
        header.addView(backControl, new LinearLayout.LayoutParams(MobileUi.dp(activity, 44), MobileUi.dp(activity, 44)));
        TextView heading = MobileUi.text(activity, title, 18, true);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(AppLanguage.control(activity, refresh), new LinearLayout.LayoutParams(MobileUi.dp(activity, 44), MobileUi.dp(activity, 40)));
        header.addView(ThemeToggle.create(activity, refresh), new LinearLayout.LayoutParams(MobileUi.dp(activity, 76), MobileUi.dp(activity, 44)));
        return header;
    }
}
