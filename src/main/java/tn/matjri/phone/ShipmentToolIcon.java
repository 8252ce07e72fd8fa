/*
 * Draws small stroked toolbar icons on a 24-unit grid scaled to the drawable's bounds, choosing
 * the shape from the kind string. The theme's ink colour and a default 22 dp square are set at
 * construction; alpha and colour filter changes go to the shared paint.
 */
package tn.matjri.phone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class ShipmentToolIcon extends Drawable {
    /**
     * "flash" and "photo" select those shapes; any other value gets the third shape.
     */
    private final String kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();

    ShipmentToolIcon(Context context, String kind) {
        this.kind = kind;
        paint.setColor(AppTheme.ink(context));
        paint.setStyle(Paint.Style.STROKE);
        // Width is in grid units, so it scales with the bounds along with the shapes.
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        int size = AppTheme.dp(context, 22);
        setBounds(0, 0, size, size);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24x24 grid onto the bounds, so the same coordinates work at any size; restore
        // at the end undoes this.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // The path is reused across draws, so it is reset before any kind adds to it.
        path.reset();
        if (kind.equals("flash")) {
            path.moveTo(13, 2); path.lineTo(5, 14); path.lineTo(11, 14);
            path.lineTo(10, 22); path.lineTo(19, 10); path.lineTo(13, 10); path.close();
            canvas.drawPath(path, paint);
        } else if (kind.equals("photo")) {
            canvas.drawRoundRect(3, 4, 21, 20, 3, 3, paint);
            canvas.drawCircle(16.5f, 8.5f, 1.5f, paint);
            path.moveTo(4, 18); path.lineTo(9, 11); path.lineTo(14, 17); path.lineTo(17, 14); path.lineTo(21, 18);
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRoundRect(2, 5, 22, 19, 3, 3, paint);
            // Two rows (y 9 and 12) of four dots (x 6, 10, 14, 18), drawn with the round cap so
            // each is a small disc.
            for (int row = 9; row <= 12; row += 3) for (int col = 6; col <= 18; col += 4) canvas.drawPoint(col, row, paint);
            canvas.drawLine(7, 16, 17, 16, paint);
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Reported as translucent because only strokes are painted and the rest of the bounds stays
     * transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
