/*
 * Builds a four-item bottom tab bar as a horizontal LinearLayout. It is laid out right-to-left or
 * left-to-right depending on the language and has a one-dp top separator. Each item is a clickable
 * column with a ripple, a tinted icon, an optional count badge and a single-line label. Clicking
 * an item passes its tab key to the Select callback.
 */
package tn.matjri.phone;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BottomNavigation {
    /**
     * Receives one of the keys "home", "pending", "calculator" or "account" when the matching item
     * is tapped.
     */
    interface Select {
        void select(String tab);
    }

    /**
     * Delegates to the full overload, using the language returned by AppLanguage.locale(c, "ar").
     */
    static LinearLayout create(Context c, String active, int pending, int unavailable, Select select) {
        return create(c, active, pending, unavailable, select, AppLanguage.locale(c, "ar"));
    }

    static LinearLayout create(Context c, String active, int pending, int unavailable, Select select, String language) {
        LinearLayout nav = MobileUi.row(c); nav.setLayoutDirection(QueueWords.rtl(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); int side = AppTheme.dp(c, 9);
        nav.setPadding(side, AppTheme.dp(c, 8), side, AppTheme.dp(c, 8));
        GradientDrawable background = AppTheme.shape(c, AppTheme.surface(c), 0); background.setStroke(0, 0);
        GradientDrawable separator = new GradientDrawable(); separator.setColor(AppTheme.border(c));
        // Layer 1 is the separator: its height is fixed at 1 dp and it is pinned to the top, so a
        // thin border line draws over the surface fill.
        LayerDrawable layered = new LayerDrawable(new Drawable[]{background, separator}); layered.setLayerHeight(1, AppTheme.dp(c, 1)); layered.setLayerGravity(1, Gravity.TOP); nav.setBackground(layered);
        String[] words = QueueWords.navigation(language);
        String[] tabs = {"home", "pending", "calculator", "account"};
        // Uses entries 0, 1 and 4 of the navigation words; the calculator label comes from its own
        // three-language text.
        String[] labels = {words[0], words[1], QueueWords.text(language, "الحاسبة", "Calculateur", "Calculator"), words[4]};
        String[] icons = {"home", "orders", "calculator", "account"};
        nav.setTag("bottom-navigation");
        for (int index = 0; index < tabs.length; index++) {
            String tab = tabs[index];
            // An active value of "attempt" also highlights the pending tab. A null active throws a
            // NullPointerException when the loop reaches "pending", because active.equals is
            // called there.
            boolean selected = tab.equals(active) || (tab.equals("pending") && active.equals("attempt"));
            // Only the second item carries a count, the sum of both arguments. For example,
            // pending 3 plus unavailable 2 gives 5. A zero or negative sum shows no badge.
            int count = index == 1 ? pending + unavailable : 0;
            int tint = selected ? AppTheme.ink(c) : AppTheme.muted(c);
            LinearLayout item = MobileUi.column(c);
            item.setGravity(Gravity.CENTER);
            item.setMinimumHeight(AppTheme.dp(c, 60));
            item.setPadding(0, AppTheme.dp(c, 5), 0, AppTheme.dp(c, 5));
            GradientDrawable itemBackground = AppTheme.shape(c, selected ? (AppTheme.night(c) ? 0xFF503825 : 0xFFFFF2E5) : AppTheme.surface(c), 12);
            itemBackground.setStroke(0, 0);
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(AppTheme.night(c) ? 0x24FFFFFF : 0x18000000), itemBackground, null));
            item.setTag("navigation-" + tab);
            // Appends the count for accessibility when it is positive, for example the label
            // followed by " · 5". The count here is never capped.
            item.setContentDescription(labels[index] + (count > 0 ? " · " + count : ""));
            item.setSelected(selected);
            item.setClickable(true);
            item.setFocusable(true);

            FrameLayout iconFrame = new FrameLayout(c);
            ImageView icon = new ImageView(c);
            icon.setImageDrawable(AppIcons.draw(c, icons[index], tint));
            iconFrame.addView(icon, new FrameLayout.LayoutParams(AppTheme.dp(c, 19), AppTheme.dp(c, 19), Gravity.CENTER));
            // The frame is larger than the 19 dp icon, so the badge can sit in its corner without
            // covering the whole icon.
            item.addView(iconFrame, new LinearLayout.LayoutParams(AppTheme.dp(c, 40), AppTheme.dp(c, 25)));

            if (count > 0) {
                // Counts above 99 are shown as "99+" to keep the badge narrow.
                TextView badge = MobileUi.text(c, count > 99 ? "99+" : String.valueOf(count), 8, true);
                badge.setTextColor(0xFFFFFFFF);
                badge.setGravity(Gravity.CENTER);
                badge.setPadding(AppTheme.dp(c, 3), 0, AppTheme.dp(c, 3), 0);
                badge.setBackground(AppTheme.shape(c, 0xFFB43A50, 7));
                // Gravity.RIGHT is absolute, so the badge stays on the physical right even when
                // the row is right-to-left.
                iconFrame.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, AppTheme.dp(c, 13), Gravity.TOP | Gravity.RIGHT));
            }

            TextView label = MobileUi.text(c, labels[index], 11, selected);
            label.setTextColor(tint);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(true);
            label.setMinHeight(AppTheme.dp(c, 23));
            label.setMaxLines(1);
            label.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
            label.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Captures the per-iteration tab, so each item reports its own key.
            item.setOnClickListener(v -> select.select(tab));
            // Zero width with weight 1 splits the row width equally among the four items.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layout.setMargins(AppTheme.dp(c, 2), 0, AppTheme.dp(c, 2), 0);
            nav.addView(item, layout);
        }
        return nav;
    }
}
