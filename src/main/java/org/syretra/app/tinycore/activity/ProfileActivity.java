/*
 * Edits a single profile and previews it live through the bound TinycoreService. The profile comes
 * from ProfileStorage by the intent's "id", or is a new Profile if there is no id, or comes from
 * the saved state bundle after recreation. Two pager tabs, a layout editor and a monitor list,
 * work on the public profile field. Monitor edits go out to MonitorEditorActivity and come back
 * through onActivityResult. Changes are written only by saveProfile, from the Up button or the
 * exit dialog. On stop the service reloads its stored settings and a toast names the active
 * profile, unless a monitor edit is still pending.
 */
package org.syretra.app.tinycore.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.service.TinycoreService;

import unnamed.AppPreferences;
import unnamed.AlertDialogFragment;
import unnamed.BaseActivity;
import unnamed.DialogHelper;
import unnamed.EditNameDescriptionDialog;
import unnamed.ListHost;
import unnamed.MessageDialogFragment;
import unnamed.MonitorFragment;
import unnamed.PanelConfig;
import unnamed.Profile;
import unnamed.ProfileEditorFragment;
import unnamed.ProfileStorage;
import unnamed.ServiceBinder;

public final class ProfileActivity extends BaseActivity implements AlertDialogFragment.ButtonClickListener, ServiceBinder.ServiceListener {

    /**
     * Request code for MonitorEditorActivity; onActivityResult checks for it before reading the
     * returned panel.
     */
    public static final int REQUEST_MONITOR_EDIT = 7765;

    /**
     * An id of -1 adds no extra, so onCreate keeps the fresh Profile instead of loading one from
     * storage.
     */
    public static Intent createIntent(final Context context, final int id) {
        final Intent intent = new Intent(context, ProfileActivity.class);
        if(id != -1) {
            intent.putExtra("id", id);
        }
        return intent;
    }

    private FloatingActionButton fab;
    private ViewPager viewPager;
    /**
     * True while MonitorEditorActivity is open, so onStop does not treat that hand-off as leaving
     * the editor. It is kept in the saved state so it survives recreation.
     */
    private boolean waitingForResult = false;
    private ProfileTabAdapter pagerAdapter;
    public ServiceBinder<TinycoreService> serviceBinder;
    /**
     * Default for a new profile; onCreate replaces it when an id or a saved state is present.
     */
    public Profile profile = new Profile();

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // A fresh launch loads from storage. After recreation the parcel written in
        // onSaveInstanceState wins, so unsaved edits are not lost.
        if(savedInstanceState == null) {
            final Intent intent = getIntent();
            if(intent.hasExtra("id")) {
                try {
                    profile = ProfileStorage.load(this, intent.getIntExtra("id", -1));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.toast_profile_load_error, Toast.LENGTH_LONG).show();
                    // On a load failure the activity finishes, and the return skips the binder and
                    // view setup below.
                    finish();
                    return;
                }
            }
        } else {
            profile = savedInstanceState.getParcelable("profile");
        }
        // Created only after the profile is settled, because onServiceBound pushes this profile to
        // the service.
        serviceBinder = new ServiceBinder<>(this, "profile editor", this, TinycoreService.class);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {}

            @Override
            public void onPageScrolled(int i, float v, int pixels) {}

            @Override
            public void onPageSelected(int position) {
                // May return null if the pager has not built this page through getItem yet;
                // updateFab then hides the button.
                final Fragment fragment = pagerAdapter.getCachedFragment(position);
                updateFab(fragment);
            }
        });

        pagerAdapter = new ProfileTabAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Set up the action bar.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
        getDelegate().getSupportActionBar().setHomeButtonEnabled(true);

        // The full-version flag is passed to whatever fragment sits in content_frame, but only if
        // it implements DialogHelper.
        final boolean fullVersionUnlocked = verify() && isVerified();
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(fragment instanceof DialogHelper) {
            ((DialogHelper) fragment).setAdvancedLayoutEnabled(fullVersionUnlocked);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final boolean result;
        if (item.getItemId() == android.R.id.home) {
            // Up saves first and finishes only if the save succeeded; after a failure the editor
            // stays open with the failure toast.
            if(saveProfile()) finish();
            result = true;
        } else {
            // The dialog's result arrives later in onButtonClick under the same tag, and this
            // branch still falls through to super.
            if (item.getItemId() == R.id.menu_description) {
                new EditNameDescriptionDialog.Builder()
                        .setDescription(profile.description)
                        .setName(profile.name)
                        .show(getSupportFragmentManager(), "dialog-input-description-and-name");
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pending-result flag written by onSaveInstanceState.
        waitingForResult = savedInstanceState.getBoolean("startActivityForResult", false);
    }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("profile", profile);
        outState.putBoolean("startActivityForResult", waitingForResult);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Binding here lets onServiceBound apply this profile each time the editor becomes
        // visible.
        serviceBinder.bind(true);
        final Fragment fragment = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        updateFab(fragment);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        serviceBinder.unbind();
        // Skipped while the monitor editor is in front, so that hand-off shows no toast and
        // triggers no settings reload.
        if(!waitingForResult) {
            // Makes the service reload its settings after the preview pushed by onServiceBound and
            // syncMonitors.
            if(serviceBinder.service != null) {
                serviceBinder.service.loadSettings();
            }
            final AppPreferences prefs = new AppPreferences(this);
            String name = null;
            try {
                // This local shadows the field and reads the profile chosen in preferences, not
                // the one being edited; if it can't be loaded, the default label is used.
                final Profile profile = ProfileStorage.load(this, prefs.getCurrentProfileId());
                name = profile.name;
            } catch (IOException e) {
                name = getString(R.string.text_active_profile_default);
            }
            // Finishing gives the "active profile" message. Going to the background without a
            // configuration change gives the "reverted" message. Rotation gives neither.
            if(isFinishing()) {
                final String text = getString(R.string.text_active_profile) + " " + name;
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            } else if(!isChangingConfigurations()) {
                Toast.makeText(this, getString(R.string.text_active_profile_reverted, name), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void setTitle(final CharSequence title) {
        getDelegate().getSupportActionBar().setTitle(title);
    }

    /**
     * Only list-style pages get the floating button, attached to that page so it can handle the
     * taps.
     */
    private void updateFab(final Fragment fragment) {
        if(fragment instanceof ListHost) {
            ((ListHost) fragment).attachFab(fab);
            fab.show();
        } else {
            fab.hide();
        }
    }

    private boolean saveProfile() {
        boolean result = false;
        try {
            // The id returned by storage is written back into the in-memory profile.
            final int profileId = ProfileStorage.save(this, profile);
            profile.id = profileId;
            Toast.makeText(this, R.string.toast_profile_save_succeeded, Toast.LENGTH_SHORT).show();
            result =  true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_profile_save_failed, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    @Override
    public final void onBackPressed() {
        // Back never finishes directly. It asks save or discard, and because the dialog is
        // cancelable, dismissing it keeps the editor open.
        final MessageDialogFragment.MessageBuilder builder = new MessageDialogFragment.MessageBuilder();
        builder.setMessageResId(R.string.dialog_profile_save_message);
        builder.setPositiveButton(R.string.dialog_button_save);
        builder.setNegativeButton(R.string.dialog_button_discard);
        builder.setCancelable(true);
        DialogHelper.showDialog(getSupportFragmentManager(), "dialog-confirm-exit", MessageDialogFragment.class, builder.getArguments());
    }

    @Override
    public final void onServiceBound(final Service service) {
        // Applies the whole edited profile to the service as a preview as soon as the binding is
        // made.
        if(service instanceof TinycoreService) {
            ((TinycoreService) service).applyFullSettings(profile);
        }
    }

    @Override
    public final void onButtonClick(final AlertDialogFragment dialog, final int button) {
        // Dialog results are told apart by the fragment tags used when the dialogs were shown.
        if("dialog-confirm-exit".equals(dialog.getTag())) {
            if (button == AlertDialog.BUTTON_POSITIVE) {
                // As with Up, a failed save leaves the activity open.
                if(saveProfile()) finish();
            } else if (button == AlertDialog.BUTTON_NEGATIVE) {
                finish();
            }
        } else if("dialog-input-description-and-name".equals(dialog.getTag())) {
            // Name and description are read from the dialog's fields only on a button press from
            // that dialog.
            final EditNameDescriptionDialog nameDialog = (EditNameDescriptionDialog) dialog;
            profile.setDescription(nameDialog.descriptionField.getText().toString());
            profile.setName(nameDialog.nameField.getText().toString());
        }
    }

    public final void startMonitorEditor(final int index) {
        // Set before launching, so the onStop caused by the new activity sees it.
        waitingForResult = true;
        final Intent intent = MonitorEditorActivity.createIntent(this, profile, index);
        startActivityForResult(intent, REQUEST_MONITOR_EDIT);
    }

    public final void syncMonitors() {
        if(serviceBinder.service != null) {
            // Nothing is pushed while the service is unbound.
            serviceBinder.service.setMonitors(profile.monitors);
        }
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_MONITOR_EDIT) {
            waitingForResult = false;
            // Without data the index is -1, so a missing result needs no separate null check
            // below.
            final int index = data == null ? -1 : data.getIntExtra("monitorIndex", -1);
            // A cancelled editor returns no data and leaves the panels as they are.
            if(index == -1) return;
            final PanelConfig panel = data.getParcelableExtra("monitor");
            // Replaces the panel at the returned index, which must fall inside profile.monitors.
            profile.monitors.set(index, panel);
            // Page 1 is always a MonitorFragment in getItem; the cache returns null if that page
            // was never built or has been collected.
            final MonitorFragment fragment = (MonitorFragment) pagerAdapter.getCachedFragment(1);
            if(fragment != null) {
                fragment.adapter.setMonitors(((ProfileActivity) fragment.getActivity()).profile.monitors);
                fragment.adapter.notifyDataSetChanged();
            }
            // Sends the updated monitor list to the service so the preview shows the edit.
            syncMonitors();
        }
    }

    /**
     * Fixed two-page adapter that also keeps weak references to the pages it creates, so the
     * activity can reach them by position.
     */
    public final class ProfileTabAdapter extends FragmentPagerAdapter {

        final int pageCount = 2;
        private String [] titles = new String[] { "Layout", "Monitors" };
        /**
         * Filled only in getItem, so lookups return null for pages this adapter did not create or
         * that have been garbage collected.
         */
        private SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<>();

        public ProfileTabAdapter(final FragmentManager host) {
            super(host);
        }

        @Override
        public final Fragment getItem(final int position) {
            final Fragment result;
            switch (position) {
                case 0:
                    result = new ProfileEditorFragment();
                    break;
                case 1:
                    result = new MonitorFragment();
                    break;
                default:
                    // Positions outside 0..1 are rejected, which matches the fixed pageCount of 2.
                    throw new RuntimeException();
            }
            fragmentCache.put(position, new WeakReference<Fragment>(result));
            return result;
        }

        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            // Titles are fixed strings indexed by position; they must stay in step with pageCount
            // and getItem.
            return titles[position];
        }

        public final Fragment getCachedFragment(final int position) {
            final WeakReference<Fragment> ref = fragmentCache.get(position);
            return ref != null ? ref.get() : null;
        }
    }

}
