/*
 * Fills the whole view with a color and outlines its edge. An opaque color fills the canvas
 * directly. A translucent color is shown as a checkerboard drawable tinted with that color through
 * SRC_ATOP. The outline uses a 4px stroke whose color comes from index 0 of the ColorSquare
 * styleable, and it is skipped when that color is fully transparent.
 */
package org.syretra.app.tinycore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import unnamed.CheckerboardDrawable;
import org.syretra.app.tinycore.R;

public final class ColorSquare extends View {


    private final Paint strokePaint = new Paint();
    private final Drawable checkerDrawable = new CheckerboardDrawable();
    private final Paint colorPaint = new Paint();

    private int width = 0;
    private int height = 0;

    public ColorSquare(Context context) {
        this(context, null);
    }

    public ColorSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A raw pixel width, not scaled by screen density.
        strokePaint.setStrokeWidth(4);
        strokePaint.setStyle(Paint.Style.STROKE);
        colorPaint.setColor(Color.BLACK);
        colorPaint.setAntiAlias(true);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorSquare, 0, 0);

        strokePaint.setColor(attributes.getColor(0, Color.BLACK));

        attributes.recycle();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(Color.alpha(colorPaint.getColor()) != 255){
           checkerDrawable.draw(canvas);
        } else {
            canvas.drawColor(colorPaint.getColor());
        }
        // The rectangle runs along the view's own edges, so the stroke is centred on the border
        // and about half its width falls inside the view.
        if(Color.alpha(strokePaint.getColor()) != 0) canvas.drawRect(0, 0, width, height, strokePaint);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept only for the outline rectangle in onDraw.
        this.width = w;
        this.height = h;
    }

    public final void setColor(int color){
        colorPaint.setColor(color);
        // The tint makes the checkerboard take this color wherever it has pixels, which gives the
        // translucent preview.
        checkerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }
}
