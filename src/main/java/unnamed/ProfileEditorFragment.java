/*
 * Edits the Profile object owned by ProfileActivity through six preferences. onCreatePreferences
 * loads the XML, registers this fragment as the change listener, applies the unlock state and
 * copies the profile's fields into the preferences. Each change in onPreferenceChange writes
 * straight into that same Profile and, when the activity's service is bound, pushes it with
 * applySettings, or with applyOrientation for stack orientation. onStart runs after that setup and
 * enables stack orientation only when the profile has more than one monitor.
 */
package unnamed;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.syretra.app.tinycore.activity.ProfileActivity;
import org.syretra.app.tinycore.preferences.IntegerListPreference;

public final class ProfileEditorFragment extends PreferenceBaseFragment
  implements Preference.OnPreferenceChangeListener {
      
   private Profile profile;
   /**
    * Reset in onDestroyView() and set after the first stack-orientation change, so it tracks whether that
    * change already happened in the current cycle.
    */
   private boolean warningShown=false;
   /**
    * Screen size in dp; in absolute mode the smaller side caps the width. For example, a 360x640
    * screen allows widths from 10 to 360.
    */
   private Point screenSize;
   
   private IntegerListPreference positionPref;
   private IntegerListPreference stackOrientationPref;
   
   private SeekBarPreference widthPref;
   private SeekBarPreference heightPref;
   
   private SwitchPreferenceCompat belowStatusBarPref;
   private SwitchPreferenceCompat relativeWidthPref;
   
   /**
    * When no service is bound, the change stays only in the Profile object.
    */
   private void notifyProfileChanged(){
    final ProfileActivity activity=(ProfileActivity)getActivity();
    if(activity.serviceBinder.service!=null){
     activity.serviceBinder.service.applySettings(profile);
    }
   }
   
   @Override
   public final void onCreatePreferences(Bundle savedInstanceState,String rootKey){
    // Must run before any findPreference call, because the lookups below depend on the loaded XML.
    addPreferencesFromResource(org.syretra.app.tinycore.R.xml.preferences_profile_editor_fragment);
    screenSize=DisplayUtils.getScreenSizeDp(getContext());
    profile=((ProfileActivity)getActivity()).profile;
    
    stackOrientationPref=(IntegerListPreference)findPreference("stack-orientation");
    stackOrientationPref.setOnPreferenceChangeListener(this);
    
    positionPref=(IntegerListPreference)findPreference("position");
    positionPref.setOnPreferenceChangeListener(this);
    
    belowStatusBarPref=(SwitchPreferenceCompat)findPreference("below-statusbar");
    belowStatusBarPref.setOnPreferenceChangeListener(this);
    
    relativeWidthPref=(SwitchPreferenceCompat)findPreference("relative-width");
    relativeWidthPref.setOnPreferenceChangeListener(this);
    
    widthPref=(SeekBarPreference)findPreference("width");
    widthPref.setOnPreferenceChangeListener(this);
    
    heightPref=(SeekBarPreference)findPreference("height");
    heightPref.setOnPreferenceChangeListener(this);
    
    // Needs belowStatusBarPref and stackOrientationPref, so it must come after the lookups above.
    applyAdvancedLayout(purchaseChecker.isFeatureUnlocked());
    
    if(profile!=null){
     final int width=profile.width;
     final int height=profile.height;
     
     // Percentage mode uses a 1 to 100 range. Absolute mode uses 10 up to the smaller screen side.
     if(profile.percentageBasedWidth){
      relativeWidthPref.setChecked(true);
      
      widthPref.setMax(100);
      widthPref.setMin(1);
      widthPref.setValue(width);
     }else{
      relativeWidthPref.setChecked(false);
      
      widthPref.setMax(Math.min(screenSize.x,screenSize.y));
      widthPref.setMin(10);
      widthPref.setValue(width);
     }
     heightPref.setValue(height);
     belowStatusBarPref.setChecked(profile.belowStatusBar);
     
     // fromGravity returns -1 when the gravity has no list entry; the position preference then
     // keeps its XML value.
     final int gIndex=AppPreferences.ViewGravity.fromGravity(profile.gravity);
     if(gIndex!=-1){
      positionPref.setValue(String.valueOf(gIndex));
     }
     
     final int orientation=profile.orientation;
     // Only orientations 0 and 1 are copied into the list; any other value leaves the XML value in
     // place.
     if(orientation>=0 && orientation<2){
      stackOrientationPref.setValue(String.valueOf(orientation));
     }
    }
    
   }
   
   @Override
   public final void onStart(){
    super.onStart();
    // Runs after the unlock-based call made in onCreatePreferences(), so the item-count check decides the final
    // state of this preference.
    stackOrientationPref.setEnabled(profile.monitors.size()>1);
   }
   
   /**
    * When locked, both preferences are disabled and their titles get the version text from
    * TextStyles appended. When unlocked, the plain titles are restored.
    */
   @Override
   public final void applyAdvancedLayout(final boolean unlocked){
    belowStatusBarPref.setEnabled(unlocked);
    stackOrientationPref.setEnabled(unlocked);
    
    if(unlocked){
     belowStatusBarPref.setTitle(org.syretra.app.tinycore.R.string.layout_profile_cb_belowstatusbar);
     stackOrientationPref.setTitle(org.syretra.app.tinycore.R.string.layout_profile_tv_stack_orientation);
    }else{
     belowStatusBarPref.setTitle(TextStyles.appendVersionText(getActivity(),org.syretra.app.tinycore.R.string.layout_profile_cb_belowstatusbar));
     stackOrientationPref.setTitle(TextStyles.appendVersionText(getActivity(),org.syretra.app.tinycore.R.string.layout_profile_tv_stack_orientation));
    }
   }
   
   @Override
   public final void onDestroyView(){
    super.onDestroyView();
    warningShown=false;
   }
   
   /**
    * Dispatches on the preference key and writes the new value into the matching Profile field.
    * Returning true at the end lets each preference store its new value.
    */
   @Override
   public final boolean onPreferenceChange(Preference pref,Object value){
    if(pref.getKey().equals("height")){
     profile.height=(Integer)value;
     notifyProfileChanged();
    }else if(pref.getKey().equals("width")){
     profile.width=(Integer)value;
     notifyProfileChanged();
    }else if(pref.getKey().equals("relative-width")){
     final boolean relative=(Boolean)value;
     // Changes only when the mode flips. Width resets to 100 in both modes; for example, switching
     // to absolute on a 360x640 dp screen gives a 10 to 360 range with 100 selected.
     if(relative!=profile.percentageBasedWidth){
      profile.percentageBasedWidth=relative;
     
      if(profile.percentageBasedWidth){
       relativeWidthPref.setChecked(true);
       
       widthPref.setMax(100);
       widthPref.setMin(1);
       widthPref.setValue(100);
       profile.width=100;
      }else{
       relativeWidthPref.setChecked(false);
       
       widthPref.setMax(Math.min(screenSize.x,screenSize.y));
       widthPref.setMin(10);
       widthPref.setValue(100);
       profile.width=100;
      }
      notifyProfileChanged();
     }
    }else if(pref.getKey().equals("below-statusbar")){
     profile.belowStatusBar=(Boolean)value;
     notifyProfileChanged();
    }else if(pref.getKey().equals("position")){
     profile.gravity=AppPreferences.ViewGravity.toGravity((Integer)value);
     notifyProfileChanged();
    }else if(pref.getKey().equals("stack-orientation")){
     // The warning appears at most once per view lifetime and only with fewer than two monitors;
     // the orientation is still saved and applied either way.
     if(profile.monitors.size()<2 && !warningShown){
      DialogHelper.showDialog(getChildFragmentManager(),"orientationwarning",MessageDialogFragment.class,new MessageDialogFragment.MessageBuilder()
      .setCancelable(true)
      .setMessageResId(org.syretra.app.tinycore.R.string.dialog_orientation_warning)
      .setPositiveButton(org.syretra.app.tinycore.R.string.dialog_button_ok)
      .getArguments());
     }
     profile.orientation=(Integer)value;
     final ProfileActivity activity=(ProfileActivity)getActivity();
     if(activity.serviceBinder.service!=null){
      activity.serviceBinder.service.applyOrientation(profile);
     }
     
     warningShown=true;
    }
    return true;
   }
   
  }
