/*
 * Lists the stored profiles and lets the user add, select, edit or remove them. onResume reloads
 * the profiles list, which the adapter shares, from ProfileStorage. Clicks record clickedPosition
 * and open child dialogs by tag. onButtonClick then dispatches on the dialog tag and acts on
 * clickedPosition, which onSaveInstanceState keeps across recreation. selectProfile saves the id
 * in prefs, marks it in the adapter, pushes the settings to the service when it is bound, and
 * shows a toast. Without the unlock, profiles that use the advanced layout cannot be opened, and a
 * selected one is replaced by a new default Profile.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.PermissionGrantActivity;
import org.syretra.app.tinycore.activity.ProfileActivity;
import org.syretra.app.tinycore.activity.TinycoreMain;

public class ProfileListFragment extends DialogHelper implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,AlertDialogFragment.ButtonClickListener {
    
    /**
     * -1 means no row is targeted; dialog handlers check for it before indexing profiles.
     */
    private int clickedPosition=-1;
    private ProfileAdapter adapter;
    /**
     * The adapter holds this same list, so the list is changed in place and then
     * notifyDataSetChanged is called instead of replacing it.
     */
    private final ArrayList<Profile> profiles=new ArrayList<Profile>();
    
    /**
     * Created in onAttach, so it exists before onCreateView reads the current profile id.
     */
    private AppPreferences prefs;
    
    /**
     * The settings go to the service only when it is bound; the stored id and the adapter
     * selection are updated either way.
     */
    private void selectProfile(Profile profile){
        prefs.setInt("currentProfileId",profile.id);
        adapter.setSelectedId(profile.id);
        final TinycoreMain activity=(TinycoreMain)getActivity();
        if(activity.serviceBinder.service != null){
            activity.serviceBinder.service.applyFullSettings(profile);
        }
        activity.updateActiveProfileLabel();
        
        clickedPosition=-1;
        // An id of -1 gets the default-profile label, an empty name gets the generic name, and any
        // other name is shown as it is.
        final String name=profile.id==-1?
            getString(R.string.text_active_profile_default):
                (TextUtils.isEmpty(profile.name)?
                 getString(R.string.text_profile_default_name):
                    profile.name);
                 
        Toast.makeText(getActivity(),getString(R.string.text_active_profile)+" "+name,Toast.LENGTH_LONG)
        .show();
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        final View root=inflater.inflate(R.layout.fragment_profiles,container,false);
        
        ((FloatingActionButton)root.findViewById(R.id.fab_add_profile)).setOnClickListener(this);
        
        adapter=new ProfileAdapter(getActivity(), profiles);
        // The current selection is restored from preferences, so the adapter highlights it before
        // the first load.
        adapter.setSelectedId(prefs.getCurrentProfileId());
        
        final TextView empty=(TextView)root.findViewById(android.R.id.empty);
        final ListView list=(ListView)root.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setEmptyView(empty);
        
        // Must come after the adapter is created, because applyAdvancedLayout dereferences
        // adapter.
        applyAdvancedLayout(purchaseChecker.isFeatureUnlocked());
        return root;
    }
    
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        
        prefs=new AppPreferences(context);
    }
    
    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        if(b != null){
            clickedPosition=b.getInt("clickedPos");
        }
    }
    
    /**
     * The adapter's disableHighlight flag takes the unlock state directly, and the list is then
     * redrawn.
     */
    @Override
    public final void applyAdvancedLayout(final boolean unlocked) {
        adapter.disableHighlight=unlocked;
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        profiles.clear();
        // Reloaded from storage every time onResume() runs, so changes saved in ProfileActivity show up.
        profiles.addAll(ProfileStorage.listProfiles(getActivity()));
        
        // without the unlock, a selected profile that needs advanced features falls back to the default one
        if(!purchaseChecker.isFeatureUnlocked()){
            // selectProfile does not change the profiles list, so calling it during this loop is
            // allowed.
            for(Profile profile:profiles){
                if(profile.id == adapter.selectedId){
                    if(profile.usesAdvancedLayout()){
                        selectProfile(new Profile());
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public final void onSaveInstanceState(final Bundle b) {
        super.onSaveInstanceState(b);
        b.putInt("clickedPos",clickedPosition);
    }
    
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.fab_add_profile){
            // At 20 or more profiles, a limit message is shown instead of opening the editor.
            if(profiles.size()<20){
                startActivity(ProfileActivity.createIntent(getActivity(),-1));
            }else{
                DialogHelper.showDialog(getChildFragmentManager(),"dialog-profile-limit",MessageDialogFragment.class,new MessageDialogFragment.MessageBuilder()
                    .setCancelable(true)
                    .setMessageResId(R.string.dialog_profile_limit)
                    .setPositiveButton(R.string.dialog_button_ok)
                    .getArguments());
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        // pos indexes profiles directly, so the adapter's rows must stay in the same order as this
        // list.
        clickedPosition=pos;
        final Profile profile=profiles.get(clickedPosition);
        
        // A locked user who taps an advanced profile gets the upgrade dialog. Everyone else gets
        // the options dialog, where item 0 selects and any other item edits.
        if(!purchaseChecker.isFeatureUnlocked() && profile.usesAdvancedLayout()){
            ProDialogs.showGetProDialog(getFragmentManager());
        }else{
          new ArrayDialogFragment.ArrayBuilder()
                .setItemsResId()
                .show(getChildFragmentManager(),"dialog-profile-options");
        }
    }

    /**
     * Asks for confirmation before removal in a dialog that cannot be cancelled. Returning true
     * consumes the long click, so no item click follows.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> p, View v, int pos, long id) {
        clickedPosition = pos;
        
        DialogHelper.showDialog(getChildFragmentManager(),"dialog-profile-remove",MessageDialogFragment.class,new MessageDialogFragment.MessageBuilder()
            .setCancelable(false)
            .setMessageResId(R.string.dialog_profile_remove)
            .setPositiveButton(R.string.dialog_button_remove)
            .setNegativeButton(R.string.dialog_button_close)
            .getArguments());
    
        return true;
    }
    
    @Override
    public void onButtonClick(AlertDialogFragment dialog,int which) {
        if("dialog-profile-remove".equals(dialog.getTag())){
            if(which == DialogInterface.BUTTON_POSITIVE){
                if(clickedPosition != -1){
                    // The profile is deleted from storage first. It is removed from the list only
                    // when that succeeds, and if it was the current profile, the default is
                    // selected.
                    if(ProfileStorage.deleteProfile(getActivity(),profiles.get(clickedPosition).id)){
                        final Profile rem=profiles.remove(clickedPosition);
                        adapter.notifyDataSetChanged();
                        if(rem.id==prefs.getCurrentProfileId()){
                            selectProfile(new Profile());
                        }
                    }
                }
            }
        }else if("dialog-profile-confirm".equals(dialog.getTag())){
            if(which == DialogInterface.BUTTON_POSITIVE){
                if(clickedPosition != -1){
                    selectProfile(profiles.get(clickedPosition));
                }
            }
        }else if("dialog-profile-options".equals(dialog.getTag())){
            if(which == 0){
                if(clickedPosition != -1){
                    selectProfile(profiles.get(clickedPosition));
                }
            }else{
                // From API 23 on, editing requires the overlay permission. Without it, the grant
                // dialog opens and clickedPosition is kept.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    if(!Settings.canDrawOverlays(getContext())){
                        PermissionGrantActivity.showGrantPermissionDialog(getFragmentManager());
                        return;
                    }
                }
                
                if(clickedPosition != -1){
                    startActivity(ProfileActivity.createIntent(getActivity(),profiles.get(clickedPosition).id));
                }
            }
        }
    }
}
