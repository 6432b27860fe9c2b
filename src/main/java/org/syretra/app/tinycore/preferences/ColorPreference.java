/*
 * Dialog-based preference that holds one color int, shows it as a circle swatch in its widget
 * layout, and persists each change that its listener accepts.
 */
package org.syretra.app.tinycore.preferences;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.view.ColorCircle;

public class ColorPreference extends DialogPreference {

    /**
     * Starts from the persisted value and uses light gray when nothing is stored.
     */
    public int color = getPersistedInt(Color.LTGRAY);

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.preference_widget_color);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        ColorCircle colorCircle = (ColorCircle) holder.findViewById(R.id.color);
        // Reads the stored value again and uses the field only as the fallback.
        colorCircle.setColor(getPersistedInt(color));
    }

    @Override
    protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore the fallback is 0, not light gray. Otherwise the XML default must unbox to an
        // int, or the cast throws.
        setColor(restoreValue ? getPersistedInt(0) : (int) defaultValue);
    }

    public final void setColor(int color) {
        // If the change listener rejects the color, the field, the stored value and the view all
        // stay unchanged.
        if (callChangeListener(color)) {
            this.color = color;
            persistInt(color);
            notifyChanged();
        }
    }
}
