package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * Gives the PurchaseChecker class access to a fragment's host activity, root view and
 * applyAdvancedLayout method.
 */
public interface ActivityAccess {
    /**
     * Returns the fragments host activity.
     * @return  The host activity
     */
    public Activity getHostActivity();
    
    /**
     * Enables or disables advanced features in the fragment's layout.
     * 
     * @param    enabled
     *       True if advanced features should be enabled.
     */
    public void applyAdvancedLayout(boolean enabled);
    /**
     * Returns the root view of this fragment, or null if it does not exist.
     * @return The root view or null.
     */
    public View getView();
}
