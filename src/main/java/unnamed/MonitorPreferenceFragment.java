/*
 * Edits one monitor panel of the profile held by MonitorEditorActivity, chosen by the monitorPos
 * argument, and pushes each accepted change to the running service. onCreatePreferences loads the
 * preference XML, builds the monitor-type and CPU-option labels from DeviceInfo, and hooks this
 * fragment as change listener on every leaf preference. onStart detaches the listeners, copies the
 * monitor's values into the widgets and reattaches them. onPreferenceChange writes each new value
 * into the monitor and calls applyMonitorChanges, which passes it to the service settings and the
 * overlay entry at the same position.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.SeekBarPreference;

import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.MonitorEditorActivity;
import org.syretra.app.tinycore.preferences.ColorPreference;
import org.syretra.app.tinycore.preferences.IntegerListPreference;
import org.syretra.app.tinycore.service.TinycoreService;

public final class MonitorPreferenceFragment extends PreferenceBaseFragment implements Preference.OnPreferenceChangeListener {

    /**
     * An entry of the activity's profile list, edited in place; applyMonitorChanges reads it back
     * from the same list position.
     */
    private PanelConfig monitor;

    private SeekBarPreference weightPref;
    private ColorPreference foregroundPref;
    private ColorPreference backgroundPref;
    private IntegerListPreference cpuOptionsPref;
    private IntegerListPreference monitorTypePref;

    /**
     * -1 means unset, and onCreatePreferences throws while it stays -1.
     */
    private int monitorPos = -1;
    /**
     * Built in buildLabels and paired by index: usageValues[i] is the value stored when
     * usageEntries[i] is chosen.
     */
    private CharSequence[] usageEntries;
    private int[] usageValues;
    private DeviceInfo capabilities;

    /**
     * DeviceInfo is read once here; the labels and the type checks in onPreferenceChange both use
     * this instance.
     */
    public MonitorPreferenceFragment(){
        capabilities = DeviceInfo.getInstance();
    }

    private void attachListeners() {
        setListenerRecursive(getPreferenceScreen(), this);
    }

    /**
     * Only leaf preferences get the listener, and groups are descended into. Passing null removes
     * the listener from every leaf.
     */
    private static void setListenerRecursive(PreferenceGroup parent, Preference.OnPreferenceChangeListener listener) {
        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            Preference p = parent.getPreference(i);
            if( p instanceof PreferenceGroup) {
                setListenerRecursive((PreferenceGroup)p, listener);
            } else {
                p.setOnPreferenceChangeListener(listener);
            }

        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_monitor_editor_fragment);

        final Bundle args = getArguments();
        if(args != null) {
            monitorPos = args.getInt("monitorPos", -1);
        }
        if(args == null || monitorPos == -1){
            throw new IllegalStateException("Fragment not created with the right arguments, make sure at least a valid integer argument 'monitorPos' is available.");
        }

        // The cast assumes the host is MonitorEditorActivity, and its profile must already hold a
        // monitor at monitorPos.
        final MonitorEditorActivity activity = (MonitorEditorActivity) getActivity();

        monitor = activity.profile.monitors.get(monitorPos);

        weightPref = (SeekBarPreference) findPreference("weight");
        backgroundPref = (ColorPreference) findPreference("background-color");
        foregroundPref = (ColorPreference) findPreference("foreground-color");
        monitorTypePref = (IntegerListPreference) findPreference("monitorType");

        // Must run before the setEntries calls below, because it fills monitorTypeEntries,
        // usageEntries and usageValues.
        buildLabels();

        // Entry i pairs with MONITOR_TYPE_ORDER[i]: entry 0 (CPU usage) is type 1, and entry 3 (RAM) is
        // type 0. These type numbers match the cases in onPreferenceChange.
        monitorTypePref.setValues(MONITOR_TYPE_ORDER);
        monitorTypePref.setEntries(monitorTypeEntries);

        cpuOptionsPref = (IntegerListPreference) findPreference("cpuOptions");
        cpuOptionsPref.setValues(usageValues);
        cpuOptionsPref.setEntries(usageEntries);

        // Reads cpuOptionsPref and weightPref, so it must follow their lookups. Listeners are
        // attached last, after every preference has been found.
        applyAdvancedLayout(purchaseChecker.isFeatureUnlocked());
        attachListeners();
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Listeners are removed while the monitor's stored values are loaded into the widgets, so
        // loading does not run onPreferenceChange; they are restored at the end.
        setListenerRecursive(getPreferenceScreen(),  null);

        cpuOptionsPref.setIntValue(monitor.showOnlyCore);
        monitorTypePref.setIntValue(monitor.type);
        // CPU options apply only to types 1 and 2, the same two types that show them in
        // onPreferenceChange.
        switch (monitor.type){
            case 1: // Falls through
            case 2:
                setCpuOptionsEnabled(true);
                break;
            default:
                setCpuOptionsEnabled(false);
                break;
        }

        ((IntegerListPreference) findPreference("orientation")).setIntValue(monitor.orientation);

        foregroundPref.setColor(monitor.foregroundColor);
        backgroundPref.setColor(monitor.backgroundColor);
        // The seek bar takes an int, so weight is narrowed with a cast.
        weightPref.setValue((int)monitor.weight);

        attachListeners();
    }

    /**
     * Hides the row rather than disabling it; enabling is left to applyAdvancedLayout.
     */
    private void setCpuOptionsEnabled(boolean enabled) {

        cpuOptionsPref.setVisible(enabled);
    }

    /**
     * When locked, both summaries get the version text appended and both preferences are disabled;
     * when unlocked, they are only enabled.
     */
    @Override
    public final void applyAdvancedLayout(final boolean unlocked) {
        if(!unlocked) {
            cpuOptionsPref.setSummary(TextStyles.appendVersionText(getActivity(), cpuOptionsPref.getSummary()));
            weightPref.setSummary(TextStyles.appendVersionText(getActivity(), weightPref.getSummary()));
        }
        weightPref.setEnabled(unlocked);
        cpuOptionsPref.setEnabled(unlocked);
    }

    /**
     * Returning false rejects the change, so the widget keeps its old value. A type is accepted
     * only if it differs from the current one and, for types 1, 2, 4, 6 and 7, the device supports
     * it. For example, choosing type 6 when gpuType is not 3 falls to break and returns false.
     */
    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {


        if("monitorType".equals(preference.getKey())){
            switch ((Integer) newValue) {
                case 0:
                    if (monitor.type != 0) {
                        monitor.type = 0;
                        setCpuOptionsEnabled(false);
                        applyMonitorChanges();
                        return true;
                    }
                    break;
                case 1:
                    if (monitor.type != 1 && capabilities.cpuUsageSupported) {
                        monitor.type = 1;
                        setCpuOptionsEnabled(true);
                        applyMonitorChanges();
                        return true;
                    }
                    break;
                case 2:
                    // Type 2 also needs Android O or newer, or the unlocked feature; buildLabels
                    // appends the version text under the same condition.
                    if (monitor.type != 2 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            || purchaseChecker.isFeatureUnlocked()) && capabilities.hasCpuFreqRange) {
                        monitor.type = 2;
                        setCpuOptionsEnabled(true);
                        applyMonitorChanges();
                        return true;
                    }
                    break;
                case 3:
                    if (monitor.type != 3) {
                        monitor.type = 3;
                        setCpuOptionsEnabled(false);
                        applyMonitorChanges();
                        return true;
                    }
                    break;
                case 4:
                    if (monitor.type != 4 && capabilities.cpuTemperatureSupported) {
                        monitor.type = 4;
                        setCpuOptionsEnabled(false);
                        applyMonitorChanges();
                        return true;
                    }
                    break;
                case 5:
                    if (monitor.type != 5) {
                        monitor.type = 5;
                        setCpuOptionsEnabled(false);
                        applyMonitorChanges();
                        return true;
                    }
                    break;
                case 6:
                    if (monitor.type != 6 && capabilities.gpuType == 3) {
                        monitor.type = 6;
                        setCpuOptionsEnabled(false);
                        applyMonitorChanges();
                        return true;
                    }
                    break;
                case 7:
                    if (monitor.type != 7 && capabilities.gpuSupported) {
                        monitor.type = 7;
                        setCpuOptionsEnabled(false);
                        applyMonitorChanges();
                        return true;
                    }
            }
        } else if("cpuOptions".equals(preference.getKey())){
            // Values here come from usageValues: -2, -1 or a core index.
            monitor.showOnlyCore = (Integer) newValue;
            applyMonitorChanges();
            return true;
        } else if("background-color".equals(preference.getKey())){
            monitor.backgroundColor = (Integer) newValue;
            applyMonitorChanges();
            return true;
        } else if("foreground-color".equals(preference.getKey())){
            monitor.foregroundColor = (Integer) newValue;
            applyMonitorChanges();
            return true;
        } else if("weight".equals(preference.getKey())){
            // The remaining keys accept any value and apply it straight away.
            monitor.weight = (Integer) newValue;
            applyMonitorChanges();
            return true;
        } else if("orientation".equals(preference.getKey())){
            monitor.orientation = (Integer)newValue;
            applyMonitorChanges();
            return true;
        }

        return false;
    }

    /**
     * Does nothing while the service is unbound or when monitorPos is outside the profile. The
     * service settings list and the overlay entry receive the same new PanelConfig, built from the
     * profile's monitor. The overlay is updated only when the service settings also has that
     * position.
     */
    private void applyMonitorChanges() {
        final MonitorEditorActivity activity = (MonitorEditorActivity) getActivity();

        final TinycoreService service = activity.serviceBinder.service;
        if(service == null) return;
        if(monitorPos >= activity.profile.monitors.size() || monitorPos < 0) return;

        final PanelConfig config = new PanelConfig(activity.profile.monitors.get(monitorPos));

        if(monitorPos < service.settings.monitors.size() && monitorPos >= 0) {
            service.settings.monitors.set(monitorPos, config);

            final MonitorsLayout layout = service.overlayView;
            // Holding the lock on entries keeps the size check, the get and the bindView on the
            // same list state.
            synchronized (layout.entries) {
                if(monitorPos >= 0 && monitorPos < layout.entries.size()) {
                    MonitorsLayout.MonitorEntry m = layout.entries.get(monitorPos);
                    m.config = config;
                    layout.bindView(m.config, m.view);
                }
            }
        }

        // Runs whenever the service is bound, even if the position was missing from the service
        // settings.
        service.ensureNotification();
    }

    private void buildLabels() {
        // Unsupported monitor types are marked as such
        final String warningSuffix = "\n(" + getText(R.string.text_not_supported_by_kernel) + ")";


        // Unsupported types still get an entry, grayed out with the suffix, so list positions stay
        // aligned with MONITOR_TYPE_ORDER.
        if(!capabilities.cpuUsageSupported) {
            monitorTypeEntries[0] = TextStyles.grayText(getActivity(), getText(R.string.layout_profile_rb_cpuusage) + warningSuffix);
        } else {
            monitorTypeEntries[0] = getText(R.string.layout_profile_rb_cpuusage);
        }

        final CharSequence cpuFreqLabel;

        if(!capabilities.hasCpuFreqRange) {
            cpuFreqLabel = TextStyles.grayText(getActivity(), getText(R.string.layout_profile_rb_cpufreq) + warningSuffix);
        } else {
            // Frequency limits are divided by 1000 for the MHz label; e.g. 300000 and 2000000 give
            // 300-2000 before the unit.
            cpuFreqLabel = getText(R.string.layout_profile_rb_cpufreq) + " (" + (capabilities.cpuFreqRange[0] / 1000) + "-" + (capabilities.cpuFreqRange[1] / 1000) + getText(R.string.text_metric_mhz) + ")";
        }

        final CharSequence cpuFreqText;
        // Uses the same condition as type 2 in onPreferenceChange: without the unlocked feature
        // and below Android O, the label gets the version text.
        if (purchaseChecker.isFeatureUnlocked() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            cpuFreqText = cpuFreqLabel;
        } else {
            cpuFreqText = TextStyles.appendVersionText(getActivity(), cpuFreqLabel);
        }

        monitorTypeEntries[1] = cpuFreqText;

        if(!capabilities.cpuTemperatureSupported) {
            monitorTypeEntries[2] = TextStyles.grayText(getActivity(), getText(R.string.layout_profile_rb_cputemp) + warningSuffix);
        } else {
            monitorTypeEntries[2] = getText(R.string.layout_profile_rb_cputemp) + " (0-100 °C)";
        }

        final CharSequence ramLabel =  getText(R.string.layout_profile_rb_ram);
        // Dividing by 1048576 (2^20) and rounding, 3000000000 gives 2861.02, and the label shows
        // 2861.
        final int megabytes = Math.round(capabilities.totalMemory / 1048576f);
        monitorTypeEntries[3] =  ramLabel + " (" + megabytes+getText(R.string.text_metric_megabyte) +")";

        monitorTypeEntries[4] = getText(R.string.layout_profile_rb_battery);
        monitorTypeEntries[5] = getText(R.string.layout_profile_rb_battery_temp) + " (0-100 °C)";


        // GPU load needs gpuType to be exactly 3, matching case 6 in onPreferenceChange; any other
        // value grays the entry.
        if(capabilities.gpuType != 3) {
            monitorTypeEntries[6] = TextStyles.grayText(getActivity(), getText(R.string.layout_profile_rb_gpu_load) + warningSuffix);
        } else {
            monitorTypeEntries[6] = getText(R.string.layout_profile_rb_gpu_load);
        }
        if(!capabilities.gpuSupported) {
            monitorTypeEntries[7] = TextStyles.grayText(getActivity(), getText(R.string.layout_profile_rb_gpu_frequency) + warningSuffix);
        } else {
            monitorTypeEntries[7] = getText(R.string.layout_profile_rb_gpu_frequency);
        }


        // Entries of the CPU options: average, all and one per core

        usageEntries = new CharSequence[capabilities.cpuCount+2];
        // With cpuCount 0, only the two fixed options exist.
        usageValues = new int[capabilities.cpuCount+2];

        // Two fixed options come first, then one per core. With 4 cores, the values are -2, -1,
        // 0, 1, 2, 3 and the core labels run from 1 to 4.
        usageEntries[0] = getString(R.string.layout_profile_usage_option_average);
        usageValues[0] =  -2;

        usageEntries[1] = getString(R.string.layout_profile_usage_option_all);
        usageValues[1] =  -1;

        String coreLabel = getString(R.string.text_cpu_core);


        for (int i = 0; i < capabilities.cpuCount; i++) {
            usageEntries[i+2] = coreLabel +" " + (i + 1);
            usageValues[i+2] = i;
        }

    }


    /**
     * Holds 8 values, one per slot of monitorTypeEntries; setValues and setEntries pair them by
     * index.
     */
    private final static int[] MONITOR_TYPE_ORDER = new int[]{1, 2, 4, 0, 3, 5, 6, 7};

    /**
     * Filled by buildLabels in MONITOR_TYPE_ORDER order, one slot per type.
     */
    private final CharSequence[] monitorTypeEntries = new CharSequence[8];
}
