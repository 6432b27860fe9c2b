/*
 * A CardView that can pull itself outward with negative margins equal to its shadow inset, so the
 * visible card lines up with the parent's edges. Two boolean attributes turn this on for the left
 * and right sides and for the top and bottom. A side keeps its own margin when its flag is off or
 * when the parent has padding on that side. The margins are reapplied after attaching and after
 * each layout pass.
 */
package org.syretra.app.tinycore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import android.support.v7.widget.CardView;
import org.syretra.app.tinycore.R;

public class FullWidthCardView extends CardView {
    /**
     * About 0.7071; (1 - cos45) * radius is the extra inset a rounded corner adds when corner
     * overlap is prevented.
     */
    private static final double cos45 = Math.cos(Math.toRadians(45));

    private boolean useHorizontalMargin = false,
                    useVerticalMargin = false;


    public FullWidthCardView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public FullWidthCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public FullWidthCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    // Pulls the card outward by its shadow inset on sides where the parent has no padding and no margin is set
    private void applyMargins(){
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();

            final float elevation = getMaxCardElevation();
            final float radius = getRadius();

            // Top and bottom use 1.5 times the elevation; with elevation 4, radius 8 and overlap
            // prevention this is 6 + 0.2929*8 ≈ 8.34, rounded up to 9, and the sides get 4 + 2.34,
            // rounded up to 7.
            int topBottomOffset = (int) Math.ceil(getPreventCornerOverlap() ? (float) (elevation * 1.5f + (1 - cos45) * radius) : elevation * 1.5f);
            int sidesOffset = (int) Math.ceil(getPreventCornerOverlap() ? (float) (elevation + (1 - cos45) * radius) : elevation);

            // When the parent is not a ViewGroup, the test falls back to whether the existing
            // margin on that side is positive.
            params.setMargins(
                    !useHorizontalMargin || (getParent() instanceof ViewGroup ? ((ViewGroup)getParent()).getPaddingLeft() > 0 : getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin > 0 : false) ? params.leftMargin : -sidesOffset,
                    !useVerticalMargin || (getParent() instanceof ViewGroup ? ((ViewGroup)getParent()).getPaddingTop() > 0 : getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin > 0 : false) ? params.topMargin : -topBottomOffset,
                    !useHorizontalMargin || (getParent() instanceof ViewGroup ? ((ViewGroup)getParent()).getPaddingRight() > 0 : getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).rightMargin > 0 : false) ? params.rightMargin : -sidesOffset,
                    !useVerticalMargin || (getParent() instanceof ViewGroup ? ((ViewGroup)getParent()).getPaddingBottom() > 0 : getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin > 0 : false) ? params.bottomMargin : -topBottomOffset
            );
            // Reassigning the params lets the parent pick up the new margins.
            setLayoutParams(params);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr){
        // Without attributes both flags stay false, so applyMargins leaves every margin unchanged.
        if(attrs != null){
            // Index 0 switches on horizontal margins and index 1 vertical ones.
            final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FullWidthCardView, defStyleAttr, 0);

            useHorizontalMargin = attributes.getBoolean(0, false);
            useVerticalMargin = attributes.getBoolean(1, false);

            attributes.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs once layout params are set so the margins hold before the first layout.
        applyMargins();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyMargins();
    }
}
