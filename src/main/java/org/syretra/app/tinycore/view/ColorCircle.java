/*
 * Draws a filled circle centred in the view, with a radius taken from the smaller of half the
 * width minus left padding and half the height minus bottom padding. setColor stores the color,
 * tints a checkerboard drawable with it and decides whether an outline is needed. onDraw paints an
 * opaque color straight from colorPaint. A translucent color is drawn through an offscreen bitmap,
 * used as a shader, which onSizeChanged recreates at the view's size.
 */
package org.syretra.app.tinycore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import unnamed.CheckerboardDrawable;
import unnamed.ColorUtils;
import org.syretra.app.tinycore.R;

public final class ColorCircle extends View {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable transparencyDrawable = new CheckerboardDrawable();
    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float centerX;
    private float centerY;
    private float radius;

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private boolean bitmapDirty = true;

    private int width = 0;
    private int height = 0;

    private boolean hasStroke = false;

    public ColorCircle(Context context) {
        this(context, null);
    }

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One density-independent pixel converted to pixels, so on a screen with density 2.0 the
        // outline is 2px wide.
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        colorPaint.setColor(Color.BLACK);
        colorPaint.setAntiAlias(true);
        colorPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorCircle, 0, 0);

        // Index 0 of the ColorCircle styleable gives the outline color, falling back to black when
        // unset.
        strokePaint.setColor(attributes.getColor(0, Color.BLACK));

        attributes.recycle();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only an alpha of exactly 255 counts as opaque; any lower alpha takes the checkerboard
        // path.
        if(Color.alpha(colorPaint.getColor()) != 255){
            if(bitmapDirty){
                // Repaints the checkerboard, tinted by setColor with SRC_ATOP, into the bitmap
                // that bitmapPaint's shader reads.
                transparencyDrawable.draw(bitmapCanvas);
            }
            // The shader maps bitmap pixels to the same view positions, so the circle shows the
            // matching part of the checkerboard.
            canvas.drawCircle(centerX, centerY, radius, bitmapPaint);
        } else {
            canvas.drawCircle(centerX, centerY, radius, colorPaint);
        }
        // The radius shrinks by half the stroke width so the outline stays inside the fill; a 40px
        // radius with a 2px stroke is drawn at 39, covering 38 to 40.
        if(hasStroke) canvas.drawCircle(centerX, centerY, radius-strokePaint.getStrokeWidth()/ 2, strokePaint);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        this.centerX = w / 2.0F;
        this.centerY = h / 2.0F;
        // For w=100, h=80 and 10px padding, centre is (50,40) and radius is min(40,30)=30.
        this.radius = Math.min(centerX-getPaddingLeft(), centerY-getPaddingBottom());
        // A view of zero width or height keeps its last bitmap, since no bitmap can be that size.
        if (w <= 0 || h <= 0) return;


        // The shader is detached before recycling so the paint never refers to a recycled bitmap.
        if (bitmap != null) {
            bitmapPaint.setShader(null);
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        bitmapCanvas = new Canvas(bitmap);
        bitmapDirty = true;
    }

    public final void setColor(int color){
        colorPaint.setColor(color);
        transparencyDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        int luminance = ColorUtils.getLuminance(color);
        // An outline is drawn for alpha below 127, for example 100, or for luminance above 220,
        // such as an opaque near-white.
        hasStroke = Color.alpha(color) < 127 || luminance > 220;
        bitmapDirty = true;
        invalidate();
    }
}
