/*
 * A SwitchCompat that can change its checked state with the thumb jumping straight to its end
 * position, and optionally without notifying the checked-change listener. The constructors look up
 * SwitchCompat's private members by reflection: fields on API 10 and below, and
 * cancelPositionAnimator and setThumbPosition on newer levels. If a lookup fails, those references
 * stay null and setCheckedImmediately does only a plain setChecked. The listener is remembered so
 * setCheckedSilently can detach it and attach it again.
 */
package org.syretra.app.tinycore.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SwitchCompatFix extends SwitchCompat {

    private Field animatorField;
    private Field thumbPositionField;

    private Method cancelPositionAnimator = null;
    private Method setThumbPositionMethod = null;

    private OnCheckedChangeListener checkedChangeListener;

    public SwitchCompatFix(Context context) {
        super(context);
        initReflection();
    }

    public SwitchCompatFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initReflection();
    }


    public SwitchCompatFix(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReflection();
    }

    // Looks up SwitchCompat's private animation members so the thumb can be moved without animating
    private void initReflection(){
        // Lookup failures are printed and swallowed, so construction never fails here.
        try {
            // Members a and b are looked up on API 10 and below; cancelPositionAnimator and setThumbPosition on newer
            // levels.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                animatorField = SwitchCompat.class.getDeclaredField("b");
                thumbPositionField = SwitchCompat.class.getDeclaredField("a");
                animatorField.setAccessible(true);
                thumbPositionField.setAccessible(true);
            } else {
                cancelPositionAnimator = SwitchCompat.class.getDeclaredMethod("cancelPositionAnimator");
                setThumbPositionMethod = SwitchCompat.class.getDeclaredMethod("setThumbPosition", float.class);
                cancelPositionAnimator.setAccessible(true);
                setThumbPositionMethod.setAccessible(true);
            }
        } catch (final NoSuchFieldException e) {
            e.printStackTrace();
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the thumb position field directly and invalidates so the switch redraws in the new
     * place.
     */
    private void setThumbPositionAPI9(final float position) {
        try {
            if (thumbPositionField != null) {
                thumbPositionField.set(this, position);
                invalidate();
            }
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        // Stored so setCheckedSilently can put the listener back after detaching it.
        checkedChangeListener = listener;
    }

    /**
     * Like setCheckedImmediately, without telling the checked-change listener.
     */
    public final void setCheckedSilently(final boolean checked) {
        // Goes through super so the stored checkedChangeListener keeps its value while the
        // listener is detached.
        super.setOnCheckedChangeListener(null);
        setCheckedImmediately(checked);
        super.setOnCheckedChangeListener(checkedChangeListener);
    }

    public final void setCheckedImmediately(final boolean checked) {
        super.setChecked(checked);
        // The thumb target comes from the state actually held after setChecked.
        final boolean nextState = isChecked();

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                // Clears any running view animation and drops the stored animator so nothing moves
                // the thumb after it is placed.
                if (animatorField != null && animatorField.get(this) != null) {
                    clearAnimation();
                    animatorField.set(this, null);
                }
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            }

            // 1.0 places the thumb at the checked end, 0.0 at the unchecked end.
            setThumbPositionAPI9(nextState ? 1.0F : 0.0F);
        } else {
            try {
                if (cancelPositionAnimator != null && setThumbPositionMethod != null) {
                    // Both methods are needed; the running animation is cancelled first so it
                    // cannot overwrite the position set next.
                    cancelPositionAnimator.invoke(this);
                    // The boxed int 1 or 0 is widened by reflection to the float parameter.
                    setThumbPositionMethod.invoke(this, nextState ? 1 : 0);
                }
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            } catch (final InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }
}
