/*
 * Screen that edits one monitor inside a profile. The profile and the monitor's index come from
 * the launching intent or from saved state, and a MonitorPreferenceFragment is shown for that
 * position. While the screen is started, it binds to TinycoreService and applies the whole profile
 * to it. Going back returns that monitor and its index as the result. When the screen stops
 * without finishing, it reloads the service's stored settings and, unless only the configuration
 * changed, shows a toast naming the active profile.
 */
package org.syretra.app.tinycore.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.service.TinycoreService;

import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.IconFontSpan;
import unnamed.MonitorPreferenceFragment;
import unnamed.Profile;
import unnamed.ProfileStorage;
import unnamed.ServiceBinder;

public final class MonitorEditorActivity extends BaseActivity implements ServiceBinder.ServiceListener {

    /**
     * The binder is created in onCreate, bound in onStart and unbound in onStop. Its service field
     * is still read in onStop.
     */
    public ServiceBinder<TinycoreService> serviceBinder;

    public static Intent createIntent(Context context, Profile profile, int position) {
        Intent intent = new Intent(context, MonitorEditorActivity.class);
        intent.putExtra("profile", profile);
        intent.putExtra("monitorIndex", position);
        return intent;
    }

    public Profile profile;
    /**
     * Holds -1 when neither the intent nor the saved state carries an index.
     */
    private int monitorIndex = -1;

    @Override
    public final void onServiceBound(Service service) {
        if(service instanceof TinycoreService) {
            TinycoreService ts = (TinycoreService) service;
            // Each time the binding is established, the whole profile being edited is applied, not
            // only the one monitor.
            ts.applyFullSettings(profile);
        }
    }

    @Override
    public final void onBackPressed() {
        Intent data = new Intent();
        // The result monitor is read back from the profile at the stored index, so the caller
        // receives whatever that list entry holds now.
        data.putExtra("monitor", profile.monitors.get(monitorIndex));
        data.putExtra("monitorIndex", monitorIndex);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // State is read before super.onCreate, so profile and monitorIndex are already set when
        // the superclass restores fragments.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            profile = intent.getParcelableExtra("profile");
            monitorIndex = intent.getIntExtra("monitorIndex", -1);

        } else {
            profile = savedInstanceState.getParcelable("profile");
            monitorIndex = savedInstanceState.getInt("monitorIndex", -1);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_monitor);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        SpannableStringBuilder title = new SpannableStringBuilder(getText(R.string.activity_profile_title));
        title.append((char)0xE900);
        // The span runs from length-1 to length and covers only the single character just
        // appended, between the two title texts.
        title.setSpan(new IconFontSpan(this), title.length() - 1, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.append(getText(R.string.text_monitor));
        getDelegate().getSupportActionBar().setTitle(title);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().show();

        serviceBinder = new ServiceBinder<>(this,"monitor editor", this, TinycoreService.class );

        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores the existing fragment, so no duplicate is added.
        if(savedInstanceState == null){
            FragmentManager host = getSupportFragmentManager();
            Fragment fragment = new MonitorPreferenceFragment();
            Bundle args = new Bundle();
            args.putInt("monitorPos", monitorIndex);
            fragment.setArguments(args);
            host.beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("profile", profile);
        outState.putInt("monitorIndex", monitorIndex);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        serviceBinder.bind(true);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        // Unbinding happens before the service is used, so the null check below guards a possibly
        // absent service.
        serviceBinder.unbind();

        // Only when the activity is stopped without finishing does the service go back to its
        // stored settings. The current profile's name is loaded for the toast, and the default
        // label is used if loading throws IOException.
        if(!isFinishing()){
            if(serviceBinder.service != null) {
                serviceBinder.service.loadSettings();
            }

            String profileName;
            try {
                profileName = ProfileStorage.load(this, new AppPreferences(MonitorEditorActivity.this).getCurrentProfileId()).name;
            } catch (IOException e) {
                profileName = getString(R.string.text_active_profile_default);
            }

            // No toast is shown for rotation or other configuration changes, because the activity
            // is recreated right away.
            if(!isChangingConfigurations()){
                Toast.makeText(this, getString(R.string.text_active_profile_reverted, profileName), Toast.LENGTH_LONG).show();
            }
        }
    }
}
