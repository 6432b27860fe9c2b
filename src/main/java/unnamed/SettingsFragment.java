/*
 * Main settings screen, stored in the shared preferences file tinycore-preferences, that applies
 * most changes straight to the running service when the activity holds a bound one. onViewCreated
 * wires the change listener, hides rows that the platform version or build resources do not
 * support, and syncs the auto-boot and day-dream rows. onResume re-reads whether the accessibility
 * service is on. onPreferenceChange always returns true, so every change is saved even when no
 * service is bound.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;

import org.syretra.app.tinycore.AutoBootReceiver;
import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.TinycoreMain;
import org.syretra.app.tinycore.preferences.IntegerListPreference;

public class SettingsFragment extends PreferenceBaseFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Set only when the accessibilityServiceEnabled resource is true; onResume uses it under the
     * same check.
     */
    private SwitchPreferenceCompat accessibilityPref = null;

    private TwoStatePreference dayDreamPref;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must be set before addPreferencesFromResource so that the XML's rows read and write this
        // named file.
        getPreferenceManager().setSharedPreferencesName("tinycore-preferences");
        addPreferencesFromResource(R.xml.main_preferences);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (getResources().getBoolean(R.bool.accessibilityServiceEnabled)) {
            final Context context = getContext();
            // The switch mirrors the system's actual state and is re-read on each resume, for
            // example after returning from the accessibility settings opened by a tap.
            accessibilityPref.setChecked(AccessibilityUtils.isServiceEnabled(context, new ComponentName(context, PermissionWatchService.class).flattenToString()));
        }
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(android.R.color.background_light);

        dayDreamPref = (TwoStatePreference) findPreference("hideWhileDayDreaming");

        findPreference("UpdateTime").setOnPreferenceChangeListener(this);
        findPreference("HideWithSystem").setOnPreferenceChangeListener(this);
        findPreference("animateChanges").setOnPreferenceChangeListener(this);

        SwitchPreferenceCompat animateChangesPref = (SwitchPreferenceCompat) findPreference("animateChanges");
        // Animation can be switched only on Jelly Bean or newer; on older versions the row is
        // hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animateChangesPref.setOnPreferenceChangeListener(this);
        } else {
            animateChangesPref.setVisible(false);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dayDreamPref.setOnPreferenceChangeListener(this);
        }

        // From Android O the notification row and its group are hidden; older versions handle
        // Notification in onPreferenceChange.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findPreference("group-notification").setVisible(false);
            findPreference("Notification").setVisible(false);
        } else {
            findPreference("Notification").setOnPreferenceChangeListener(this);
        }

        SwitchPreferenceCompat autoBootPref = (SwitchPreferenceCompat) findPreference("AutoBoot");
        // The switch shows AutoBootReceiver's state rather than the saved value.
        autoBootPref.setChecked(AutoBootReceiver.isEnabled(getContext()));
        autoBootPref.setOnPreferenceChangeListener(this);

        if(getResources().getBoolean(R.bool.accessibilityServiceEnabled)) {
            accessibilityPref = (SwitchPreferenceCompat) findPreference("accessibility-service");
            accessibilityPref.setOnPreferenceChangeListener(this);
        } else {
            findPreference("accessibility-service").setVisible(false);
            findPreference("category-accessibility-service").setVisible(false);
        }

        // Day-dream row visibility starts from the stored HideWithSystem value and then follows it
        // in onPreferenceChange.
        setDayDreamPrefEnabled(((TwoStatePreference)findPreference("HideWithSystem")).isChecked());

        applyAdvancedLayout(purchaseChecker.isFeatureUnlocked());
    }

    private void setDayDreamPrefEnabled(boolean visible) {
        // setVisible receives true only when hiding with the system is off and the platform is Jelly Bean
        // MR1 or newer, where the day-dream listener is attached.
        if (!visible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dayDreamPref.setVisible(true);
        } else {
            dayDreamPref.setVisible(false);
        }
    }

    @Override
    public final void applyAdvancedLayout(final boolean unlocked) {
        IntegerListPreference pref = (IntegerListPreference) findPreference("UpdateTime");
        pref.setEnabled(unlocked);
        if(unlocked) {
            pref.setSummary(R.string.layout_main_tv_updateinterval);
        } else {
            pref.setSummary(TextStyles.appendVersionText(getActivity(), R.string.layout_main_tv_updateinterval));
        }
        // While the feature is locked, a stored value other than 1500, or no value at all, is
        // replaced with "1500". The stored value is a String, so Integer.valueOf parses it.
        if(!purchaseChecker.isFeatureUnlocked() && (pref.getValue() == null || Integer.valueOf(pref.getValue()) != 1500)){
            pref.setValue("1500");
        }
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Each branch acts only on a bound service, except AutoBoot, which toggles the receiver,
        // and the accessibility row, which opens the system settings screen instead of changing
        // state itself.
        if(preference.getKey().equals("UpdateTime")) {
            final TinycoreMain activity = (TinycoreMain)getActivity();
            final int value = (Integer) newValue;
            if(activity.serviceBinder.service != null) {
                // Stores the interval, then restarts the overlay's polling with it when an overlay
                // exists.
                activity.serviceBinder.service.updateInterval = value;
                if(activity.serviceBinder.service.overlayView != null) {
                    activity.serviceBinder.service.overlayView.startPolling(activity.serviceBinder.service.updateInterval);
                }
            }
        } else if(preference.getKey().equals("animateChanges")) {
            final TinycoreMain activity = (TinycoreMain)getActivity();
            final boolean value = (Boolean) newValue;
            if(activity.serviceBinder.service != null) {
                if(activity.serviceBinder.service.overlayView != null) {
                    activity.serviceBinder.service.overlayView.setAnimated(value);
                }
            }
        } else if(preference.getKey().equals("hideWhileDayDreaming")) {
            final TinycoreMain activity = (TinycoreMain)getActivity();
            final boolean value = (Boolean) newValue;
            if(activity.serviceBinder.service != null) {
                activity.serviceBinder.service.hideWhileDreaming = value;
                // The service re-evaluates the screen state with its own receiver, so the new flag
                // is applied to the current screen state.
                activity.serviceBinder.service.onScreenChanged(activity.serviceBinder.service.screenReceiver);
            }
        } else if(preference.getKey().equals("HideWithSystem")) {
            final TinycoreMain activity = (TinycoreMain)getActivity();
            final boolean value = (Boolean) newValue;
            if(activity.serviceBinder.service != null) {
                activity.serviceBinder.service.setHideWithSystem(value);
            }
            setDayDreamPrefEnabled(((Boolean) newValue));
        } else if(preference.getKey().equals("AutoBoot")) {
            AutoBootReceiver.setEnabled(getContext(), ((Boolean)newValue));
        } else if(preference.getKey().equals("Notification")) {
            final TinycoreMain activity = (TinycoreMain)getActivity();
            final boolean value = (Boolean) newValue;
            if(activity.serviceBinder.service != null) {
                // Turning the switch on, or any change on Android O or newer, shows the
                // notification. Turning it off below O leaves the foreground state, which removes
                // the notification, and drops the cached builder.
                if(value || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.serviceBinder.service.showNotification();
                } else {
                    activity.serviceBinder.service.stopForeground(true);
                    activity.serviceBinder.service.notificationBuilder = null;
                }
            }
        } else if(preference.getKey().equals("accessibility-service")) {
            // The switch value is still saved, but the real state is set by the user in system
            // settings and read back in onResume.
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
        return true;
    }
}
