/*
 * Draws a two-sided dark/light switch and changes the saved theme when it is tapped, swiped or
 * activated through accessibility. Touches and performClick both lead into select, which saves the
 * new mode with AppTheme.save and then moves the position field between 0 (dark) and 1 (light).
 * onDraw repaints from that field on each frame. The caller's callback runs only once the knob
 * arrives, or on the next message-loop pass when system animations are off. The dark and changing
 * flags are shared by touch handling, drawing and accessibility reporting.
 */
package tn.matjri.phone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Switch;

final class ThemeToggle extends View {
    private final Activity activity; private final Runnable changed; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // position 0 puts the knob on the dark (left) side, 1 on the light (right) side
    private ValueAnimator animator; private boolean dark, changing; private float position, downX;
    private ThemeToggle(Activity activity, Runnable changed) {
        super(activity); this.activity = activity; this.changed = changed; dark = AppTheme.night(activity);
        position = dark ? 0f : 1f; setFocusable(true); setClickable(true);
        setMinimumHeight(AppTheme.dp(activity, 44)); setMinimumWidth(AppTheme.dp(activity, 76));
        // Left-to-right is forced so the moon stays on the left and position 0 stays dark even in
        // right-to-left layouts, which is what onDraw's geometry assumes.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR); describe();
    }
    static View create(Activity activity, Runnable changed) { return new ThemeToggle(activity, changed); }
    private void describe() { setContentDescription(AppLanguage.translate(activity, dark ? "الوضع الليلي · التحويل إلى النهاري" : "الوضع النهاري · التحويل إلى الليلي")); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float height = getHeight(), width = getWidth(), outer = height / 2f, pad = 2f * getResources().getDisplayMetrics().density;
        // The knob centre runs from min to width - min: at density 2 with an 88 by 152 pixel view,
        // outer is 44, pad 4, knob 40 and min 44, so x is 44 at position 0 and 108 at position 1,
        // the same centres used for the moon and sun icons.
        float knob = outer - pad, min = pad + knob, x = min + position * (width - min * 2f);
        paint.setStyle(Paint.Style.FILL); paint.setColor(AppTheme.soft(activity)); canvas.drawRoundRect(0, pad, width, height - pad, outer, outer, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(getResources().getDisplayMetrics().density); paint.setColor(AppTheme.border(activity));
        canvas.drawRoundRect(0, pad, width, height - pad, outer, outer, paint); paint.setStyle(Paint.Style.FILL);
        int iconSize = AppTheme.dp(activity, 18); for (int i = 0; i < 2; i++) {
            float iconX = i == 0 ? outer : width - outer; Drawable drawable = AppIcons.draw(activity, i == 0 ? "moon" : "sun", AppTheme.muted(activity));
            drawable.setBounds(Math.round(iconX - iconSize / 2f), Math.round((height - iconSize) / 2f), Math.round(iconX + iconSize / 2f), Math.round((height + iconSize) / 2f)); drawable.draw(canvas);
        }
        // The knob's radius is knob - pad (36 in that example), and its icon follows dark, which
        // select flips before animating, so the knob shows the target mode while it slides.
        paint.setColor(AppTheme.accent(activity)); canvas.drawCircle(x, outer, knob - pad, paint); Drawable active = AppIcons.draw(activity, dark ? "moon" : "sun", AppTheme.accentInk(activity));
        int activeSize = AppTheme.dp(activity, 21); active.setBounds(Math.round(x - activeSize / 2f), Math.round((height - activeSize) / 2f), Math.round(x + activeSize / 2f), Math.round((height + activeSize) / 2f)); active.draw(canvas);
    }
    private void select(boolean target) {
        // A change already flagged, or a target equal to the current mode, returns at once; the
        // mode is saved before any animation, so it persists even if the view detaches mid-slide.
        if (changing || target == dark) return; changing = true; dark = target; describe(); float destination = dark ? 0f : 1f; AppTheme.save(activity, dark);
        // The animation starts from the current position and lasts 240 ms, and each frame
        // invalidates to redraw the knob.
        if (ValueAnimator.areAnimatorsEnabled()) { animator = ValueAnimator.ofFloat(position, destination); animator.setDuration(240); animator.addUpdateListener(animation -> { position = (float) animation.getAnimatedValue(); invalidate(); });
            animator.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) { changed.run(); } }); animator.start(); }
        else { position = destination; invalidate(); post(changed); } sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED);
    }
    /**
     * Every click toggles, including clicks raised by accessibility services, and the click is
     * always reported as handled.
     */
    @Override public boolean performClick() { super.performClick(); select(!dark); return true; }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // While disabled or changing, returning false lets the event reach the parent.
        if (!isEnabled() || changing) return false; switch (event.getActionMasked()) {
            // Asking the parent not to intercept keeps a scrolling container from taking over a
            // horizontal swipe; UP and CANCEL release that request, and on release a movement over
            // 12 dp counts as a swipe.
            case MotionEvent.ACTION_DOWN: downX = event.getX(); setPressed(true); getParent().requestDisallowInterceptTouchEvent(true); return true;
            // a swipe to the left selects dark, a short tap toggles
            case MotionEvent.ACTION_UP: setPressed(false); getParent().requestDisallowInterceptTouchEvent(false); float delta = event.getX() - downX; if (Math.abs(delta) > AppTheme.dp(activity, 12)) select(delta < 0); else performClick(); return true;
            case MotionEvent.ACTION_CANCEL: setPressed(false); getParent().requestDisallowInterceptTouchEvent(false); return true; default: return true;
        }
    }
    /**
     * Accessibility services see a checkable switch that is checked in dark mode.
     */
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.setClassName(Switch.class.getName()); info.setCheckable(true); info.setChecked(dark); }
    /**
     * Listeners are removed before cancel because cancelling a ValueAnimator also calls
     * onAnimationEnd, which would otherwise run the callback for a detached view.
     */
    @Override protected void onDetachedFromWindow() { if (animator != null) animator.removeAllListeners(); if (animator != null) animator.cancel(); super.onDetachedFromWindow(); }
}
