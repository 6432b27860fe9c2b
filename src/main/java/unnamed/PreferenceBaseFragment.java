package unnamed;

import android.app.Activity;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import org.syretra.app.tinycore.preferences.ColorPreference;

public abstract class PreferenceBaseFragment extends hj
implements DialogPreference.a,ActivityAccess
{
    protected final PurchaseChecker purchaseChecker=new PurchaseChecker(this);
    
    @Override
    public final Activity getHostActivity(){
        return super.g();
    }
    
    @Override
    public final void b(final Preference preference){
        // A dialog already showing under the shared tag blocks a second one, for example on a
        // double tap.
        if(A.a("android.support.v7.preference.PreferenceFragment.DIALOG") != null){
            return;
        }
        
        // Color and list preferences get their own dialogs; every other preference is handled by
        // super.b().
        aq dialogFragment=null;
        if(preference instanceof ColorPreference){
            dialogFragment=ColorPickerDialog.newInstance((ColorPreference)preference);
        }else if(preference instanceof ListPreference){
            dialogFragment=ListPreferenceDialog.newInstance(preference.p);
        }
        
        if(dialogFragment != null){
            dialogFragment.a(this);
            dialogFragment.a(A,"android.support.v7.preference.PreferenceFragment.DIALOG");
        }else{
            super.b(preference);
        }
    }
}
