/*
 * Builds an HSV color picker from an inflated layout of four seek bars for hue, saturation, value
 * and alpha, a number label and a ColorSquare preview. The color is held as an alpha int and an
 * HSV float array. setColor splits an ARGB int into these and moves the bars. Each bar change
 * writes one component back, shows its number and refreshes the preview. Four tracking flags keep
 * the label visible while any bar is being dragged.
 */
package org.syretra.app.tinycore.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.syretra.app.tinycore.R;

import unnamed.ColorUtils;

public final class ColorPicker extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

   
    /**
     * Alpha in 0 to 255, passed with hsv to Color.HSVToColor.
     */
    private int alpha = 255;
    /**
     * Hue in degrees at index 0, saturation and value as fractions from 0 to 1 at indexes 1 and 2,
     * the layout Color.RGBToHSV and HSVToColor use.
     */
    private final float[] hsv = new float[3];

    private boolean hueTracking = false;
    private boolean saturationTracking = false;
    private boolean valueTracking = false;
    private boolean alphaTracking = false;

    private SeekBar
            hueSeekBar,
            saturationSeekBar,
            valueSeekBar,
            alphaSeekBar;

    private TextView
        valueText;

    private ColorSquare colorSquare;

    public ColorPicker(Context context){
        super(context);
        initViews(context);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context){
        // Attaching to this layout makes the inflated views its children, which the findViewById
        // calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.view_colorpicker, this, true);

        hueSeekBar = (SeekBar) findViewById(R.id.view_colorpicker_seekbar_hue);
        hueSeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar = (SeekBar) findViewById(R.id.view_colorpicker_seekbar_saturation);
        saturationSeekBar.setOnSeekBarChangeListener(this);
        valueSeekBar = (SeekBar) findViewById(R.id.view_colorpicker_seekbar_value);
        valueSeekBar.setOnSeekBarChangeListener(this);
        alphaSeekBar = (SeekBar) findViewById(R.id.view_colorpicker_seekbar_alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        colorSquare = (ColorSquare) findViewById(R.id.view_colorpicker_color);

        valueText = (TextView) findViewById(R.id.view_colorpicker_value);
        valueText.setVisibility(GONE);

        // valueText must be assigned before this call, because setColor ends in updateColors,
        // which sets its text color.
        setColor(Color.RED);
    }

    private void updateColors(){
        int color = Color.HSVToColor(alpha, hsv);

        // Blend the color over white so its brightness can be judged without transparency
        double opacity = (color >> 24 & 0xff) / 255.0;
        // Each channel is blended over white by opacity; a half-transparent pure red (alpha 128,
        // opacity about 0.502) gives green 0*0.502 + 255*0.498, about 127.
        int red = ColorUtils.clampToByte((color >> 16 & 0xff) * opacity + 255.0 * (1.0 - opacity));
        int green = ColorUtils.clampToByte((color >> 8 & 0xff) * opacity + 255.0 * (1.0 - opacity));
        int blue = ColorUtils.clampToByte((color & 0xff) * opacity + (1.0 - opacity) * 255.0);
        // Packs only RGB with no alpha byte, so the luminance check sees the color as it looks
        // against white.
        int opaqueColor = (red << 16) + (green << 8) + blue;

        int luminance = ColorUtils.getLuminance(opaqueColor);
        // Light previews get black label text, darker ones white.
        boolean useDarkText = luminance > 200;


        valueText.setTextColor(useDarkText ? Color.BLACK : Color.WHITE);
        colorSquare.setColor(color);
    }

    public final int getColor(){
        // Recomputed from alpha and hsv on each call rather than cached.
        return Color.HSVToColor(alpha, hsv);
    }

    public final void setColor(int color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        alpha = Color.alpha(color);
        Color.RGBToHSV(r, g, b, hsv);

        // Casts truncate: hue 359.7 becomes 359 and saturation 0.456 becomes 45. When a bar's
        // progress changes, onProgressChanged writes the truncated value back into hsv.
        hueSeekBar.setProgress((int)hsv[0]);
        saturationSeekBar.setProgress((int)(hsv[1]*100));
        valueSeekBar.setProgress((int)(hsv[2]*100));
        alphaSeekBar.setProgress(alpha);
        updateColors();
    }

    public final void setValue(String value){
        valueText.setText(value);
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        if (id == R.id.view_colorpicker_seekbar_hue) {
            // The hue bar's progress is used directly as degrees.
            hsv[0] = progress;
            setValue(String.valueOf(progress));
        } else if (id == R.id.view_colorpicker_seekbar_saturation) {
            // The bar holds a percentage, so progress 45 becomes saturation 0.45.
            hsv[1] = progress / 100f;
            setValue(String.valueOf(progress));
        } else if (id == R.id.view_colorpicker_seekbar_value) {
            hsv[2] = progress / 100f;
            setValue(String.valueOf(progress));
        } else if (id == R.id.view_colorpicker_seekbar_alpha) {
            alpha = progress;
            setValue(String.valueOf(progress));
        }
        // Runs for programmatic changes too, since fromUser is not checked.
        updateColors();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        final int id = seekBar.getId();
        if (id == R.id.view_colorpicker_seekbar_hue) {
            hueTracking = true;
        } else if (id == R.id.view_colorpicker_seekbar_saturation) {
            saturationTracking = true;
        } else if (id == R.id.view_colorpicker_seekbar_value) {
            valueTracking = true;
        } else if (id == R.id.view_colorpicker_seekbar_alpha) {
            alphaTracking = true;
        }
        // The label appears as soon as any bar is touched.
        valueText.setVisibility(VISIBLE);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        final int id = seekBar.getId();
        if (id == R.id.view_colorpicker_seekbar_hue) {
            hueTracking = false;
        } else if (id == R.id.view_colorpicker_seekbar_saturation) {
            saturationTracking = false;
        } else if (id == R.id.view_colorpicker_seekbar_value) {
            valueTracking = false;
        } else if (id == R.id.view_colorpicker_seekbar_alpha) {
            alphaTracking = false;
        }

        // The label is hidden only once no bar is still being dragged, so releasing one of two
        // touched bars leaves it shown.
        if(!hueTracking && !saturationTracking && !valueTracking && !alphaTracking) valueText.setVisibility(GONE);
    }

}
