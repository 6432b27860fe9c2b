/*
 * Declares one callback that hands a FloatingActionButton to an implementer, which returns a
 * boolean.
 */
package unnamed;

import android.support.design.widget.FloatingActionButton;

public interface ListHost {
    public boolean attachFab(FloatingActionButton fab);
}
