package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Base for fragments that show dialogs; each instance has its own PurchaseChecker.
 */
public abstract class DialogHelper extends Fragment implements ActivityAccess {
    
    protected final PurchaseChecker purchaseChecker=new PurchaseChecker(this);
    
    /**
     * Shows the dialog fragment with the given tag. If the fragment manager doesn't hold a fragment
     * with that tag yet, a new one is created from the given class.
     * 
     * @param    mgr
     *       The fragment manager that manages this dialog.
     * @param    tag
     *       The tag of the dialog fragment.
     * @param    clazz
     *       The dialog fragment class to instantiate when none is found.
     * @param    save
     *       (Any) dialog arguments, may be null.
     * @return   The shown dialog fragment.
     */
    public static DialogFragment showDialog(FragmentManager mgr,String tag,Class<? extends DialogFragment> clazz,Bundle save) {
        // Looks up the tag first so repeated calls reuse one dialog instead of stacking
        // duplicates.
        Fragment fragment = mgr.findFragmentByTag(tag);
        
        if(fragment == null){
            fragment = instantiate(clazz);
        }else if(!(fragment instanceof DialogFragment)){
            // A tag taken by a fragment that isn't a dialog is treated as a programming error.
            throw new IllegalArgumentException(
                    "Fragment with tag '"+tag+"' was found in the "
                    +"FragmentManger but is not an instance of DialogFragment!"
            );
        }
        DialogFragment dialog = (DialogFragment)fragment;
        // Arguments are set and the dialog shown only when isAdded() is false; otherwise the existing
        // instance is returned unchanged.
        if(!fragment.isAdded()) {
            if(save != null){fragment.setArguments(save);}
            dialog.show(mgr, tag);
        }
        return dialog;
    }
    
    public static Fragment instantiate(final Class<? extends Fragment> clazz){
        try {
            // Needs a public no-argument constructor. Any failure is wrapped in Fragment.InstantiationException.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new Fragment.InstantiationException(
                "Unable to instantiate fragment "+clazz.getName()+": make sure class name exists, "
                +"is public, and has an empty constructor that is public",e
            );
        }
    }
    
    @Override
    public final Activity getHostActivity(){
        return super.getActivity();
    }
    
    /**
     * Caches the given unlock state and applies it to the layout if the root view exists.
     * 
     * @param enabled          True if advanced features should be enabled.
     */
    public final void setAdvancedLayoutEnabled(final boolean enabled){
        final PurchaseChecker purchaseChecker=this.purchaseChecker;
        // 1 means unlocked and 0 locked; this replaces any earlier check result. The layout is
        // updated only once the root view exists.
        purchaseChecker.cachedState=enabled?1:0;
        if(purchaseChecker.host.getView() != null){
            purchaseChecker.host.applyAdvancedLayout(enabled);
        }
    }
}
