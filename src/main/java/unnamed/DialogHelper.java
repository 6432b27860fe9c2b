package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base for fragments that show dialogs; each instance has its own PurchaseChecker.
 */
public abstract class DialogHelper extends ar implements ActivityAccess {
    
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
    public static aq showDialog(aw mgr,String tag,Class<? extends aq> clazz,Bundle save) {
        // Looks up the tag first so repeated calls reuse one dialog instead of stacking
        // duplicates.
        ar fragment = mgr.a(tag);
        
        if(fragment == null){
            fragment = instantiate(clazz);
        }else if(!(fragment instanceof aq)){
            // A tag taken by a fragment that isn't a dialog is treated as a programming error.
            throw new IllegalArgumentException(
                    "Fragment with tag '"+tag+"' was found in the "
                    +"FragmentManger but is not an instance of DialogFragment!"
            );
        }
        aq dialog = (aq)fragment;
        // Arguments are set and the dialog shown only when j() is false; otherwise the existing
        // instance is returned unchanged.
        if(!fragment.j()) {
            if(save != null){fragment.f(save);}
            dialog.a(mgr, tag);
        }
        return dialog;
    }
    
    public static ar instantiate(final Class<? extends ar> clazz){
        try {
            // Needs a public no-argument constructor. Any failure is wrapped in ar.b.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new ar.b(
                "Unable to instantiate fragment "+clazz.getName()+": make sure class name exists, "
                +"is public, and has an empty constructor that is public",e
            );
        }
    }
    
    @Override
    public final Activity getHostActivity(){
        return super.g();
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
        if(purchaseChecker.host.r() != null){
            purchaseChecker.host.applyAdvancedLayout(enabled);
        }
    }
}
