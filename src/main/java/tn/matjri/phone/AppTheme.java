/*
 * Central styling for views built in code: a palette with light and dark values, the Cairo font,
 * rounded shapes with ripples, and helpers that style buttons, text fields and toggles in place.
 * Each colour getter calls night, which reads a saved choice from the "matjri-appearance"
 * preferences and otherwise follows the system night mode. After save, later lookups return the
 * new colours, but views already styled keep theirs until they are styled again. apply sets the
 * activity theme and system bar colours; it has to run before the activity's views are inflated
 * for the theme to affect them.
 */
package tn.matjri.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

final class AppTheme {
    private static Typeface regular;
    private static Typeface bold;
    /**
     * Loaded once and cached in static fields. strong=true returns the bold variant.
     */
    static Typeface font(Context c, boolean strong) {
        if (regular == null) {
            regular = c.getResources().getFont(R.font.cairo);
            // The bold face is derived from the regular face rather than loaded from a separate
            // font resource.
            bold = Typeface.create(regular, Typeface.BOLD);
        }
        return strong ? bold : regular;
    }

    static int hero(Context c) {
        return night(c) ? 0xff24473f : 0xff2d3630;
    }

    static boolean night(Context c) {
        // A saved choice always wins. With none saved, the night bit of the current
        // configuration's uiMode decides.
        return c.getSharedPreferences("matjri-appearance", Context.MODE_PRIVATE)
                .getBoolean("night", (c.getResources().getConfiguration().uiMode &
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                        android.content.res.Configuration.UI_MODE_NIGHT_YES);
    }

    static void save(Context c, boolean value) {
        c.getSharedPreferences("matjri-appearance", Context.MODE_PRIVATE)
                .edit().putBoolean("night", value).apply();
    }

    static int background(Context c) { return night(c) ? 0xff171e20 : 0xfff6f6f0; }
    static int surface(Context c) { return night(c) ? 0xff232d30 : Color.WHITE; }
    static int ink(Context c) { return night(c) ? 0xffeff4ed : 0xff232b2a; }
    static int muted(Context c) { return night(c) ? 0xffb3c1bd : 0xff6c7774; }
    static int border(Context c) { return night(c) ? 0xff3d4b4b : 0xffe1e6de; }
    /**
     * The accent and its ink are the same in both modes.
     */
    static int accent(Context c) { return night(c) ? 0xfff8cd35 : 0xfff8cd35; }
    static int accentInk(Context c) { return night(c) ? 0xff272309 : 0xff272309; }
    static int soft(Context c) { return night(c) ? 0xff203c38 : 0xfffff5ca; }

    /**
     * Blends each channel linearly and returns an opaque colour with alpha dropped. For example, a
     * red channel of 200 mixed toward black at 0.16 gives round(200 × 0.84) = 168.
     */
    static int mix(int a, int b, float amount) {
        return Color.rgb(Math.round(Color.red(a) * (1 - amount) + Color.red(b) * amount),
                Math.round(Color.green(a) * (1 - amount) + Color.green(b) * amount),
                Math.round(Color.blue(a) * (1 - amount) + Color.blue(b) * amount));
    }

    /**
     * The three primary colours map to the accent, and transparent maps to the surface. Any other
     * colour is darkened 16% toward black: a channel of 100 becomes 84.
     */
    static int actionBackground(Context c, int color) {
        if (primaryColor(color)) return accent(c);
        if (color == Color.TRANSPARENT) return surface(c);
        return mix(color, Color.BLACK, 0.16f);
    }

    static int actionInk(Context c, int color) {
        if (primaryColor(color)) return accentInk(c);
        if (color == Color.TRANSPARENT) return ink(c);
        // Custom colours darkened above always get white text.
        return Color.WHITE;
    }

    static void defaultControlSpacing(View view) {
        // Views that already have layout params keep them. Only views without params get full
        // width, wrap height and 5dp top and bottom margins.
        if (view.getLayoutParams() != null) return;
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(0, dp(view.getContext(), 5), 0, dp(view.getContext(), 5));
        view.setLayoutParams(parameters);
    }

    static void styleButton(Button button, boolean primary) {
        defaultControlSpacing(button);
        Context c = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(font(c, true));
        button.setTextColor(primary ? accentInk(c) : ink(c));
        // Clearing the tint list stops the theme's background tint from recolouring the custom
        // shape.
        button.setBackgroundTintList(null);
        button.setBackground(buttonShape(c, primary ? accent(c) : surface(c), 14));
        // Removing the state list animator and the elevation drops the default raised shadow and
        // press lift.
        button.setStateListAnimator(null);
        button.setElevation(0);
        // Shrinks to 98% on ACTION_DOWN, and any other event (move, up, cancel) animates back to
        // full size. Returning false lets normal click handling continue. This replaces any touch
        // listener set earlier.
        button.setOnTouchListener((v, event) -> {
            boolean pressed = event.getActionMasked() == MotionEvent.ACTION_DOWN;
            v.animate().scaleX(pressed ? 0.98f : 1f).scaleY(pressed ? 0.98f : 1f)
                    .setDuration(100).start();
            return false;
        });
        // TextView and View each keep their own minimum width, and measuring uses the larger, so
        // both must be zeroed for narrow buttons to shrink. The same applies to the height pair
        // below.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinHeight(dp(c, 46));
        button.setMinimumHeight(dp(c, 46));
        button.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
    }

    static Drawable fieldShape(Context c) {
        // StateListDrawable uses the first state that matches, so the focused entry must come
        // before the empty state, which matches everything.
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = shape(c, surface(c), 13);
        focused.setStroke(dp(c, 2), accent(c));
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[]{}, shape(c, surface(c), 13));
        return state;
    }

    static void styleField(EditText field) {
        Context c = field.getContext();
        field.setTextColor(ink(c));
        field.setHintTextColor(muted(c));
        field.setTypeface(font(c, false));
        field.setTextSize(15);
        field.setIncludeFontPadding(false);
        field.setMinHeight(dp(c, 52));
        field.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        field.setBackgroundTintList(null);
        field.setBackground(fieldShape(c));
        // A semi-transparent yellow for selected text.
        field.setHighlightColor(0x55f8cc35);
    }

    static void styleToggle(CompoundButton toggle) {
        defaultControlSpacing(toggle);
        toggle.setMinHeight(dp(toggle.getContext(), 48));
        Context c = toggle.getContext();
        // Row order, checked first and then default, must match the colour order in each list
        // built from it.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}};
        toggle.setButtonTintList(new ColorStateList(states, new int[]
                {accent(c), muted(c)}));
        toggle.setTextColor(ink(c));
        toggle.setTypeface(font(c, false));
        toggle.setTextSize(13);
        toggle.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        toggle.setBackground(shape(c, soft(c), 14));
        // Only Switch has a track and thumb to tint. Other compound buttons, such as CheckBox, get
        // just the button tint.
        if (toggle instanceof Switch) {
            Switch control = (Switch) toggle;
            control.setShowText(false);
            control.setSwitchPadding(dp(c, 12));
            control.setTrackTintList(new ColorStateList(states, new int[]
                    {accent(c), border(c)}));
            control.setThumbTintList(new ColorStateList(states, new int[]
                    {accentInk(c), surface(c)}));
        }
    }

    static int dp(Context c, int value) {
        // Rounds to the nearest pixel. For example, 22dp at density 2.0 gives 44.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable shape(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radius));
        // Every shape, including ripple masks, gets a 1dp stroke in the border colour.
        d.setStroke(dp(c, 1), border(c));
        return d;
    }

    static Drawable buttonShape(Context c, int color, int radius) {
        // Only the mask's shape matters here: it limits the ripple to the rounded outline. Its
        // fill colour is not drawn.
        GradientDrawable mask = shape(c, Color.WHITE, radius);
        // A faint white ripple in night mode and a faint black one in day mode.
        return new RippleDrawable(ColorStateList.valueOf(night(c) ? 0x24ffffff : 0x18000000),
                shape(c, color, radius), mask);
    }

    static void apply(Activity a) {
        a.setTheme(night(a) ? R.style.AppThemeDark : R.style.AppTheme);
        a.getWindow().setStatusBarColor(background(a));
        a.getWindow().setNavigationBarColor(background(a));
        // Night mode clears all system UI visibility flags; day mode sets the fixed flag value.
        a.getWindow().getDecorView().setSystemUiVisibility(night(a) ? 0 :
                0x00002010);
    }

    /**
     * Exact ARGB comparison. A colour that differs in any channel from these three values counts
     * as not primary.
     */
    static boolean primaryColor(int color) {
        return color == 0xff403ab8 || color == 0xffbbb6ff || color == 0xfff8cc35;
    }
}
