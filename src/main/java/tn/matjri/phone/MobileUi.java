/*
 * Static factories for themed views, with colors, fonts and shapes from AppTheme and text
 * direction from AppLanguage. text() is the base that note, section, chip and metric restyle,
 * column() is the base for card, and sizes are given in dp and converted through AppTheme.dp.
 * Helpers that take a parent add the new view themselves, while the others return it for the
 * caller to place.
 */
package tn.matjri.phone;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MobileUi {
	static int dp(Context context, int value) { return AppTheme.dp(context, value); }
	/**
	 * The size is in sp. With first-strong text direction, the first strong character decides the
	 * direction, falling back to the app's RTL or LTR setting.
	 */
	static TextView text(Context context, String value, int size, boolean strong) {
		TextView view = new TextView(context);
		view.setText(value);
		view.setTextSize(size);
		view.setTypeface(AppTheme.font(context, strong));
		view.setTextColor(AppTheme.ink(context));
		view.setIncludeFontPadding(false);
		view.setTextDirection(AppLanguage.rtl(context) ? View.TEXT_DIRECTION_FIRST_STRONG_RTL : View.TEXT_DIRECTION_FIRST_STRONG_LTR);
		view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		// Adds 2dp of extra line spacing with the multiplier left at 1.
		view.setLineSpacing(dp(context, 2), 1);
		return view;
	}
	static TextView note(Context context, String value) {
		TextView view = text(context, value, 12, false);
		view.setTextColor(AppTheme.muted(context));
		return view;
	}
	static LinearLayout column(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutDirection(AppLanguage.rtl(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		return layout;
	}
	static LinearLayout row(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutDirection(AppLanguage.rtl(context) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		return layout;
	}
	static LinearLayout card(Context context) {
		LinearLayout layout = column(context);
		layout.setPadding(dp(context, 15), dp(context, 14), dp(context, 15), dp(context, 14));
		// The corner radius is 14 in night mode and 18 by day.
		layout.setBackground(AppTheme.shape(context, AppTheme.surface(context), AppTheme.night(context) ? 14 : 18));
		// Full width and wrap height, with a 12dp bottom margin so stacked cards stay apart.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.setMargins(0, 0, 0, dp(context, 12));
		layout.setLayoutParams(params);
		return layout;
	}
	static void gap(LinearLayout parent, int height) {
		// Adds a spacer 1 pixel wide and height dp tall.
		parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(1, dp(parent.getContext(), height)));
	}
	/**
	 * The label is translated here, so callers pass untranslated text. The icon uses accent ink on
	 * primary buttons and ink otherwise, and sits at the start side, which flips in RTL.
	 */
	static Button action(Context context, String label, String icon, boolean primary, Runnable listener) {
		Button button = new Button(context);
		AppTheme.styleButton(button, primary);
		button.setText(AppLanguage.translate(context, label));
		button.setTextSize(13);
		if (icon != null) {
			button.setCompoundDrawablesRelativeWithIntrinsicBounds(AppIcons.draw(context, icon, primary ? AppTheme.accentInk(context) : AppTheme.ink(context)), null, null, null);
			button.setCompoundDrawablePadding(dp(context, 8));
		}
		button.setOnClickListener(view -> listener.run());
		return button;
	}
	static Button wideAction(Context context, String label, String icon, Runnable listener) {
		Button button = action(context, label, icon, false, listener);
		button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		button.setTextSize(13);
		return button;
	}
	static void equal(LinearLayout parent, View child, int height) {
		// A nonnegative height is treated as dp, so 44 becomes dp(44). A negative height passes
		// through unchanged, so -1 and -2 act as MATCH_PARENT and WRAP_CONTENT. Width 0 with
		// weight 1 shares the row equally.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height >= 0 ? dp(parent.getContext(), height) : height, 1);
		params.setMargins(dp(parent.getContext(), 3), 0, dp(parent.getContext(), 3), 0);
		parent.addView(child, params);
	}
	static TextView section(Context context, String value) {
		TextView view = text(context, value, 15, true);
		view.setPadding(0, dp(context, 12), 0, dp(context, 10));
		return view;
	}
	static TextView chip(Context context, String value) {
		TextView view = text(context, value, 11, true);
		view.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		// Night mode uses the accent color; day mode uses a fixed color constant.
		view.setTextColor(AppTheme.night(context) ? AppTheme.accent(context) : 0xff796217);
		view.setPadding(dp(context, 9), dp(context, 4), dp(context, 9), dp(context, 4));
		view.setBackground(AppTheme.shape(context, AppTheme.soft(context), 8));
		return view;
	}
	/**
	 * Builds a card with a small label, a 29sp bold value and a note beneath it.
	 */
	static LinearLayout metric(Context context, String label, String value, String note) {
		LinearLayout layout = card(context);
		layout.addView(note(context, label));
		TextView number = text(context, value, 29, true);
		number.setPadding(0, dp(context, 4), 0, dp(context, 3));
		layout.addView(number);
		layout.addView(note(context, note));
		return layout;
	}
	static void divider(LinearLayout parent) {
		Context context = parent.getContext();
		View line = new View(context);
		line.setBackgroundColor(AppTheme.border(context));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(context, 1));
		params.setMargins(0, dp(context, 10), 0, dp(context, 10));
		parent.addView(line, params);
	}
}
