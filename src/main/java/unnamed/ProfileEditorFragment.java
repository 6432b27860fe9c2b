package unnamed;

import android.graphics.Point;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.syretra.app.tinycore.activity.ProfileActivity;
import org.syretra.app.tinycore.preferences.IntegerListPreference;

/**
 * Edits the profile object owned by ProfileActivity in place. Each accepted change is written
 * straight into that shared object and then pushed to the service if one is bound.
 */
public final class ProfileEditorFragment extends PreferenceBaseFragment
  implements Preference.c {
      
   private Profile profile;
   /**
    * Reset in c() and set after the first stack-orientation change, so it tracks whether that
    * change already happened in the current cycle.
    */
   private boolean warningShown=false;
   private Point screenSize;
   
   private IntegerListPreference positionPref;
   private IntegerListPreference stackOrientationPref;
   
   private SeekBarPreference widthPref;
   private SeekBarPreference heightPref;
   
   private SwitchPreferenceCompat belowStatusBarPref;
   private SwitchPreferenceCompat relativeWidthPref;
   
   /**
    * If no service is bound, the change stays only in the profile object and nothing is pushed.
    */
   private void notifyProfileChanged(){
    final ProfileActivity activity=(ProfileActivity)g();
    final Profile profile=this.profile;
    if(activity.serviceConnection.service!=null){
     activity.serviceConnection.service.onProfileChanged(profile);
    }
   }
   
   @Override
   public final void e_(){
    e(org.syretra.app.tinycore.R.xml.preferences_profile_editor_fragment);
    screenSize=DisplayUtils.getScreenSizeDp(f());
    profile=((ProfileActivity)g()).profile;
    
    stackOrientationPref=(IntegerListPreference)a("stack-orientation");
    stackOrientationPref.m=this;
    
    positionPref=(IntegerListPreference)a("position");
    positionPref.m=this;
    
    belowStatusBarPref=(SwitchPreferenceCompat)a("below-statusbar");
    belowStatusBarPref.m=this;
    
    relativeWidthPref=(SwitchPreferenceCompat)a("relative-width");
    relativeWidthPref.m=this;
    
    widthPref=(SeekBarPreference)a("width");
    widthPref.m=this;
    
    heightPref=(SeekBarPreference)a("height");
    heightPref.m=this;
    
    applyAdvancedLayout(purchaseChecker.isFeatureUnlocked());
    
    if(profile!=null){
     final int width=profile.width;
     final int height=profile.height;
     
     // In relative mode the width is a percentage from 1 to 100. In absolute mode it ranges from
     // 10 up to the shorter screen side in dp; a 360x640 screen gives a maximum of 360.
     if(profile.relativeWidth){
      relativeWidthPref.g(true);
      
      widthPref.f(100);
      widthPref.e(1);
      widthPref.g(width);
     }else{
      relativeWidthPref.g(false);
      
      widthPref.f(Math.min(screenSize.x,screenSize.y));
      widthPref.e(10);
      widthPref.g(width);
     }
     heightPref.g(height);
     belowStatusBarPref.g(profile.belowStatusBar);
     
     final int gIndex=((AppPreferences.ViewGravity)null).fromGravity(profile.gravity);
     // A result of -1 means the gravity matched no list entry, and the list keeps its default.
     if(gIndex!=-1){
      positionPref.a(String.valueOf(gIndex));
     }
     
     final int orientation=profile.stackOrientation;
     // Only orientations 0 and 1 are taken over; any other stored value leaves the list at its
     // default.
     if(orientation>=0 && orientation<2){
      stackOrientationPref.a(String.valueOf(orientation));
     }
    }
    
   }
   
   @Override
   public final void s(){
    super.s();
    // Runs after the unlock-based call made in e_(), so the item-count check decides the final
    // state of this preference.
    stackOrientationPref.a(profile.items.size()>1);
   }
   
   @Override
   public final void applyAdvancedLayout(final boolean unlocked){
    belowStatusBarPref.a(unlocked);
    stackOrientationPref.a(unlocked);
    
    if(unlocked){
     belowStatusBarPref.b(org.syretra.app.tinycore.R.string.layout_profile_cb_belowstatusbar);
     stackOrientationPref.b(org.syretra.app.tinycore.R.string.layout_profile_tv_stack_orientation);
    }else{
     belowStatusBarPref.a(TextStyles.lockedTitle(g(),org.syretra.app.tinycore.R.string.layout_profile_cb_belowstatusbar));
     stackOrientationPref.a(TextStyles.lockedTitle(g(),org.syretra.app.tinycore.R.string.layout_profile_tv_stack_orientation));
    }
   }
   
   @Override
   public final void c(){
    super.c();
    warningShown=false;
   }
   
   @Override
   public final boolean a(Preference pref,Object value){
    if(pref.p.equals("height")){
     profile.height=(Integer)value;
     notifyProfileChanged();
    }else if(pref.p.equals("width")){
     final boolean relative=profile.relativeWidth;
     profile.width=(Integer)value;
     notifyProfileChanged();
    }else if(pref.p.equals("relative-width")){
     final boolean relative=(Boolean)value;
     if(relative!=profile.relativeWidth){
      profile.relativeWidth=relative;
     
      // Switching modes resets the width to 100. This stops a stored value from being read in the
      // other unit, such as a percentage taken as dp.
      if(profile.relativeWidth){
       relativeWidthPref.g(true);
       
       widthPref.f(100);
       widthPref.e(1);
       widthPref.g(100);
       profile.width=100;
      }else{
       relativeWidthPref.g(false);
       
       widthPref.f(Math.min(screenSize.x,screenSize.y));
       widthPref.g(100);
       profile.width=100;
      }
      notifyProfileChanged();
     }
    }else if(pref.p.equals("below-statusbar")){
     profile.belowStatusBar=(Boolean)value;
     notifyProfileChanged();
    }else if(pref.p.equals("position")){
     profile.gravity=((AppPreferences.ViewGravity)null).toGravity((Integer)value);
     notifyProfileChanged();
    }else if(pref.p.equals("stack-orientation")){
     if(profile.items.size()<2 && warningShown){
      DialogHelper.showDialog(i(),"orientationwarning",MessageDialogFragment.class,new MessageDialogFragment.MessageBuilder()
      .setCancelable(true)
      .setMessage(org.syretra.app.tinycore.R.string.dialog_orientation_warning)
      .setPositiveButton(org.syretra.app.tinycore.R.string.dialog_button_ok)
      .build());
     }
     // An orientation change goes through its own service callback rather than onProfileChanged.
     profile.stackOrientation=(Integer)value;
     final ProfileActivity activity=(ProfileActivity)g();
     if(activity.serviceConnection.service!=null){
      activity.serviceConnection.service.onProfileOrientationChanged(profile);
     }
     
     warningShown=true;
    }
    return true;
   }
   
  }
