/*
 * ListPreference whose entry values stay strings for the UI but whose selection is stored in
 * shared preferences as an int. It converts between the two when persisting, reading and notifying
 * listeners.
 */
package org.syretra.app.tinycore.preferences;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Works just like {@link ListPreference} but supports integers instead of strings.
 */
public class IntegerListPreference extends ListPreference {

    public IntegerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setValues(int[] values) {
        final CharSequence[] stringValues = new CharSequence[values.length];

        // Turns each int into its decimal form. For example, {5, 10} becomes "5" and "10", which
        // matches the text getPersistedString produces.
        for(int i = 0; i < values.length; i++) {
            stringValues[i] = String.valueOf(values[i]);
        }
        setEntryValues(stringValues);
    }

    @Override
    public final boolean callChangeListener(Object newValue) {
        // Listeners receive an Integer parsed from the chosen entry value instead of the raw
        // string.
        return super.callChangeListener(Integer.valueOf((String) newValue));
    }

    @Override
    public final int findIndexOfValue(String value) {
        return super.findIndexOfValue(value);
    }

    @Override
    protected final boolean persistString(String value) {
        // A null value writes nothing and reports failure. A non-numeric string throws
        // NumberFormatException.
        return value != null && persistInt(Integer.valueOf(value));
    }

    @Override
    protected final String getPersistedString(String defaultReturnValue) {
        // Converts the stored int back to text. A missing key returns the caller's default, and a
        // present key is read with 0 as the fallback.
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
    }

    public final void setIntValue(int value) {
        setValue(String.valueOf(value));
    }
}
