/*
 * A text span that sets both the drawing paint and the measuring paint to the typeface
 * TypefaceLoader returns for icon-font.ttf, so icon characters render in that font.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class IconFontSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public IconFontSpan(Context context) {
        // The typeface is loaded once per span instance.
        this.typeface = TypefaceLoader.loadTypeface(context, "icon-font.ttf");
    }

    @Override
    public final void updateDrawState(TextPaint tp) {
        tp.setTypeface(this.typeface);
    }

    @Override
    public final void updateMeasureState(TextPaint tp) {
        // Setting the typeface for measurement as well keeps the measured widths consistent with
        // what is drawn.
        tp.setTypeface(this.typeface);
    }
}
