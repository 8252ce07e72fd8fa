/*
 * Draws the scanning frame over the camera preview: a dimmed layer with a rounded window cut out,
 * corner brackets, an optional moving sweep line, and a translated hint below. The animator only
 * runs while the view is attached, scanning is on and the system allows animations. Each animation
 * step stores its value in position and redraws, and onDraw reads it to place the line.
 */
package tn.matjri.phone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

final class ShipmentScanOverlay extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    /**
     * Runs 0 to 1 and back, 2200 ms each way, repeating until cancelled.
     */
    private final ValueAnimator sweep = ValueAnimator.ofFloat(0f, 1f);
    /**
     * Fraction of the window's usable height for the sweep line; 0.5 is used until the animator
     * first updates it.
     */
    private float position = 0.5f;
    private boolean scanning;

    ShipmentScanOverlay(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        sweep.setDuration(2_200);
        sweep.setRepeatCount(ValueAnimator.INFINITE);
        sweep.setRepeatMode(ValueAnimator.REVERSE);
        sweep.addUpdateListener(animation -> {
            position = ((Float) animation.getAnimatedValue()).floatValue();
            invalidate();
        });
    }

    /**
     * Stores the flag even when the animator cannot start yet, so onAttachedToWindow can start it
     * later; when animations are disabled the line stays still at its last position.
     */
    void scanning(boolean value) {
        scanning = value;
        if (value && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
            if (!sweep.isStarted()) sweep.start();
        } else {
            sweep.cancel();
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the stored flag, starting the sweep if scanning was requested while detached.
        scanning(scanning);
    }

    @Override
    protected void onDetachedFromWindow() {
        sweep.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float w = getWidth();
        float h = getHeight();
        // The window spans 8% to 92% of the width and 20% to 70% of the height.
        float left = w * 0.08f;
        float right = w * 0.92f;
        float top = h * 0.20f;
        float bottom = h * 0.70f;
        path.reset();
        // With even-odd filling, the inner rounded rectangle inside the full-view rectangle is
        // left unpainted, cutting the window out of the dim layer.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, w, h, Path.Direction.CW);
        path.addRoundRect(left, top, right, bottom, 14 * density, 14 * density, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99071119);
        canvas.drawPath(path, paint);

        paint.setColor(0xFFF8CC35);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float arm = 26 * density;
        path.reset();
        // Each of the four brackets is a straight arm, a 10 dp curved corner and a second arm,
        // each arm reaching 26 dp from the corner.
        path.moveTo(left, top + arm); path.lineTo(left, top + 10 * density); path.quadTo(left, top, left + 10 * density, top); path.lineTo(left + arm, top);
        path.moveTo(right - arm, top); path.lineTo(right - 10 * density, top); path.quadTo(right, top, right, top + 10 * density); path.lineTo(right, top + arm);
        path.moveTo(left, bottom - arm); path.lineTo(left, bottom - 10 * density); path.quadTo(left, bottom, left + 10 * density, bottom); path.lineTo(left + arm, bottom);
        path.moveTo(right - arm, bottom); path.lineTo(right - 10 * density, bottom); path.quadTo(right, bottom, right, bottom - 10 * density); path.lineTo(right, bottom - arm);
        canvas.drawPath(path, paint);

        if (scanning) {
            paint.setStrokeWidth(1.5f * density);
            paint.setColor(0xCAF8CC35);
            // The line is kept 12 dp inside the top and bottom. Example: height 1000 px at density
            // 2 gives top 200 and bottom 700, so y moves from 224 to 676.
            float y = top + 12 * density + position * (bottom - top - 24 * density);
            canvas.drawLine(left + 12 * density, y, right - 12 * density, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(13 * density);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        // The hint is centred horizontally at 85% of the height, under the window.
        canvas.drawText(AppLanguage.translate(getContext(), "وجّه QR أو الباركود داخل الإطار"), w / 2f, h * 0.85f, paint);
    }
}
