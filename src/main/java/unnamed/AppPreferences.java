/*
 * Reads and writes app settings kept in the private "tinycore-preferences" store, which every
 * method here opens by name, so static helpers and instance methods see the same values. Static
 * calls toggle enable flags, seed preset profiles and migrate version 2 settings, while an
 * instance wraps the store for repeated reads. createDefaultProfiles and importLegacyPreferences
 * each guard themselves with a boolean flag in the store, so calling them at every start does
 * their work once. Profiles they build are persisted through ProfileStorage.save.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;

import java.io.IOException;
import java.util.ArrayList;

import org.syretra.app.tinycore.AutoBootReceiver;
import org.syretra.app.tinycore.R;

public final class AppPreferences {

    /**
     * Screen position of the monitor, stored as Gravity flags
     */
    public enum ViewGravity {
        /**
         * Each constant's ordinal is the position used by fromGravity and toGravity, so reordering
         * the constants changes which gravity a stored or selected position maps to.
         */
        TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
        TOP_LEFT(Gravity.TOP | Gravity.LEFT),
        BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT),
        BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
        TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
        BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        private final int gravity;

        ViewGravity(int gravity){
            this.gravity = gravity;
        }

        /**
         * Returns the ordinal of the first constant whose flags equal the given value exactly, or
         * -1 when none match; for example TOP|LEFT gives 1, while TOP alone gives -1 because
         * partial matches are not accepted.
         */
        public static int fromGravity(int gravity){
            for (ViewGravity viewGravity : values()) {
                if(viewGravity.gravity == gravity) return viewGravity.ordinal();
            }
            return -1;
        }

        /**
         * Inverse of fromGravity: any position outside 0..5, including the -1 that fromGravity can
         * return, falls back to TOP_RIGHT's flags.
         */
        public static int toGravity(int position){
            ViewGravity[] values = ViewGravity.values();
            if(position >= 0 && position< values.length) return values[position].gravity;
            return TOP_RIGHT.gravity;
        }
    }

     /**
      * apply() writes asynchronously, so a read right after in the same process already sees the
      * new value while the disk copy may lag.
      */
     public static void setTemporaryDisabled(Context context, boolean temporaryDisabled) {
        SharedPreferences prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("temporaryDisabled", temporaryDisabled).apply();
    }

    /**
     * Defaults to false, so the monitor counts as off until setUserEnabled(true) has been stored.
     */
    public static boolean isUserEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("userEnabled", false);
    }

    public final SharedPreferences prefs;

    public AppPreferences(Context context){
        this.prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
    }

    public boolean isNotificationEnabled(){
        return prefs.getBoolean("Notification", false);
    }

    /**
     * Defaults to 0 when nothing is stored; in this class only the general setInt can change it.
     */
    public int getStartUpCount(){
        return prefs.getInt("startUpCount", 0);
    }

    public void setInt(String key, int value){
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * -1 means no profile has been chosen yet.
     */
    public int getCurrentProfileId(){
        return prefs.getInt("currentProfileId", -1);
    }

    public static void setUserEnabled(Context context, boolean enabled){
        SharedPreferences prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("userEnabled", enabled).apply();
    }

    /**
     * Seeds the preset profiles once: the "defaultProfilesSet" flag returns early on later calls.
     * Each preset calls clearMonitors first so it holds exactly the panels added here; the type
     * numbers follow MonitorFragment's adapter (0 RAM, 1 CPU usage, 3 battery).
     */
    public static void createDefaultProfiles(Context context){

        SharedPreferences prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);

        if(prefs.getBoolean("defaultProfilesSet", false)){
            return;
        }

        Profile battery = new Profile();
        battery.setName(context.getString(R.string.profile_default_battery));
        battery.setDescription(context.getString(R.string.profile_default_battery_message));
        battery.clearMonitors();
        PanelConfig batteryConfig = new PanelConfig();
        batteryConfig.type = 3;
        battery.addMonitor(batteryConfig);

        Profile cpuUsage = new Profile();
        cpuUsage.setName(context.getString(R.string.profile_default_cpu));
        cpuUsage.setDescription(context.getString(R.string.profile_default_cpu_message));
        cpuUsage.clearMonitors();
        PanelConfig cpuUsageConfig = new PanelConfig();
        cpuUsageConfig.type = 1;
        cpuUsage.addMonitor(cpuUsageConfig);

        Profile ram = new Profile();
        ram.setName(context.getString(R.string.profile_default_ram));
        ram.setDescription(context.getString(R.string.profile_default_ram_message));
        ram.clearMonitors();
        PanelConfig ramConfig = new PanelConfig();
        ramConfig.type = 0;
        ram.addMonitor(ramConfig);

        Profile pro = new Profile();
        pro.setName(context.getString(R.string.profile_default_pro));
        pro.setDescription(context.getString(R.string.profile_default_pro_message));
        pro.clearMonitors();
        PanelConfig proCPU = new PanelConfig();
        proCPU.type = 1;
        PanelConfig proRAM = new PanelConfig();
        proRAM.type = 0;
        pro.addMonitor(proCPU);
        pro.addMonitor(proRAM);

        Profile[] profiles = null;
        // On Android 8.0 (API 26) and later the CPU-usage-only preset is left out, giving three
        // profiles instead of four; the combined preset still receives its CPU panel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            profiles = new Profile[]{ battery, cpuUsage, ram , pro };
        } else {
            profiles = new Profile[]{ battery, ram , pro };
        }

        // A failed save is ignored and the loop moves on; the flag below is set regardless, so a
        // profile that failed to save is not attempted on a later call.
        for(Profile profile :profiles){
            try {
                ProfileStorage.save(context, profile);
            } catch (IOException e) {
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("defaultProfilesSet", true);
        editor.apply();
    }

    /**
     * The presence of the old "AutoBoot" key marks an upgraded install; it is read once, mirrored
     * into AutoBootReceiver when false, then removed so later calls skip this step.
     */
    public static void importLegacyPreferences(Context context){

        //Get SharedPreference (old)
        SharedPreferences prefs = context.getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE);

        boolean autoBoot_present = prefs.contains("AutoBoot");
        if(autoBoot_present){
            boolean autoBoot = prefs.getBoolean("AutoBoot", true);
            if(!autoBoot) {
                AutoBootReceiver.setEnabled(context, false);
            }
            prefs.edit().remove("AutoBoot").apply();
        }

        //Create initial v3 profile from v2 settings
        if(!prefs.contains("autoImportedV2ToV3")){
            // Without the old key there is nothing to import, so only the done flag is stored;
            // commit() writes synchronously before returning.
            if(!autoBoot_present) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("autoImportedV2ToV3", true);
                editor.commit();
                return;
            }

            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            Profile imported = new Profile();
            ArrayList<PanelConfig> monitors = new ArrayList<>();

            //General data
            String monitorsStr = prefs.getString("monitors", "");

            //Add monitors
            for(String monitor : monitorsStr.split(";")){
                // Each ";"-separated entry is parsed on its own; one that throws
                // IllegalStateException is logged and dropped while the rest are kept.
                try {
                    monitors.add(PanelConfig.parse(monitor));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            // If no entry parsed, one default panel is added so the imported profile always has a
            // monitor.
            if(monitors.size() <= 0){
                monitors.add(new PanelConfig());
            }
            imported.monitors = monitors;

            // Old sizes were stored in pixels and are converted to dp with the current screen
            // metrics; missing keys default to 150 px wide and 2 px high.
            imported.width =(int) DisplayUtils.pxToDp(prefs.getInt("ViewWidth", 150), metrics);
            imported.height =(int) DisplayUtils.pxToDp(prefs.getInt("ViewHeight", 2), metrics);

            //Additions
            if(prefs.getBoolean("ViewFullWidth", false)){
                // Full-width mode replaces the converted width with 100 percent.
                imported.percentageBasedWidth = true;
                imported.width = 100;
            }
            // The old Gravity flags are copied unchanged, defaulting to top-right, the same flags
            // as ViewGravity.TOP_RIGHT.
            imported.gravity = prefs.getInt("ViewPosition", Gravity.TOP | Gravity.RIGHT);
            imported.orientation = prefs.getInt("ViewOrientation", 0);
            imported.belowStatusBar = prefs.getBoolean("Statusbar", false);

            //Basic profile settings
            imported.setName("Auto imported");
            imported.setDescription("Imported from version 2.x");

            // On a save failure the stack trace is printed and the flag is still set below, so the
            // import is not tried again.
            try {
                ProfileStorage.save(context, imported);
            } catch (IOException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("autoImportedV2ToV3", true);
            editor.commit();
        }
    }
}
