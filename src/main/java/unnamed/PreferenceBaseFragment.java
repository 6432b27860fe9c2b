/*
 * Base class for preference screens: it opens its own dialog for color and list preferences and
 * defers the rest to the support library. It also gives subclasses the host activity and a
 * PurchaseChecker.
 */
package unnamed;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.syretra.app.tinycore.preferences.ColorPreference;

public abstract class PreferenceBaseFragment extends PreferenceFragmentCompat
implements DialogPreference.TargetFragment,ActivityAccess
{
    /**
     * Each fragment instance gets its own checker, so the unlock result is cached per instance.
     */
    protected final PurchaseChecker purchaseChecker=new PurchaseChecker(this);
    
    @Override
    public final Activity getHostActivity(){
        return super.getActivity();
    }
    
    @Override
    public final void onDisplayPreferenceDialog(final Preference preference){
        // While a dialog with this fixed tag is already in the fragment manager, further requests
        // are ignored, so at most one preference dialog is open at a time.
        if(getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") != null){
            return;
        }
        
        // Color and list preferences get their own dialogs; every other preference is handled by
        // super.onDisplayPreferenceDialog().
        DialogFragment dialogFragment=null;
        if(preference instanceof ColorPreference){
            dialogFragment=ColorPickerDialog.newInstance((ColorPreference)preference);
        }else if(preference instanceof ListPreference){
            dialogFragment=ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }
        
        if(dialogFragment != null){
            // Setting this fragment as the target lets the dialog reach its preference through
            // DialogPreference.TargetFragment, which this class implements.
            dialogFragment.setTargetFragment(this,0);
            dialogFragment.show(getFragmentManager(),"android.support.v7.preference.PreferenceFragment.DIALOG");
        }else{
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
