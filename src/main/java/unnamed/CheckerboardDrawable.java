/*
 * Draws 16-pixel white and light-gray squares over its bounds, or over the canvas clip when it has
 * no bounds. Alpha and color filter go to both paints alike, and it always reports itself as
 * translucent.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Light and dark gray squares behind a translucent color. Without bounds of its own it fills the
 * canvas it is drawn on; a color filter tints the squares.
 */
public final class CheckerboardDrawable extends Drawable {
    private static final int SQUARE = 16;
    private final Paint lightPaint = new Paint();
    private final Paint darkPaint = new Paint();

    public CheckerboardDrawable() {
        lightPaint.setColor(0xFFFFFFFF);
        darkPaint.setColor(0xFFCCCCCC);
    }

    @Override
    public void draw(Canvas canvas) {
        // Empty bounds, for example bounds never set, fall back to the clip, so the pattern fills
        // the region being drawn.
        Rect area = getBounds().isEmpty() ? canvas.getClipBounds() : getBounds();
        for (int y = area.top; y < area.bottom; y += SQUARE) {
            for (int x = area.left; x < area.right; x += SQUARE) {
                // Parity is counted from the area's corner, so the top-left square is always
                // light. The square at x = left + 16, y = top gives 1 + 0 = 1, so it is dark.
                boolean dark = ((x - area.left) / SQUARE + (y - area.top) / SQUARE) % 2 == 1;
                // The last row and column are cut off at the area's edge. A width of 40 gives
                // squares 16, 16 and 8 wide.
                canvas.drawRect(x, y, Math.min(x + SQUARE, area.right), Math.min(y + SQUARE, area.bottom), dark ? darkPaint : lightPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        lightPaint.setAlpha(alpha);
        darkPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        lightPaint.setColorFilter(colorFilter);
        darkPaint.setColorFilter(colorFilter);
        // Only the filter change asks for a redraw here; setAlpha does not call invalidateSelf.
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
