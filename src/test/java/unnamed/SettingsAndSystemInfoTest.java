/*
 * Robolectric tests drive TinycoreMain through its drawer to the Settings and System info pages,
 * and check what they show against stored preferences, the running TinycoreService, the billing
 * stub and faked memory and battery state. A last test feeds window events straight to
 * PermissionWatchService and checks that it stops and restarts the overlay service. Before each
 * test, Host is reset and overlay drawing is reported as allowed. Each page is built by openPage,
 * which records its controller for tearDown. So a test that opens a second page must destroy the
 * first one itself.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.syretra.app.tinycore.AutoBootReceiver;
import org.syretra.app.tinycore.Host;
import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.TinycoreMain;
import org.syretra.app.tinycore.service.TinycoreService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndSystemInfoTest {
    /**
     * Holds only the activity from the latest openPage call. An earlier one left open is never
     * destroyed by tearDown.
     */
    private ActivityController<TinycoreMain> controller;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Null when a test never opened a page, as in the permission-watch test. The calls follow
        // the lifecycle order pause, stop, destroy.
        if (controller != null) controller.pause().stop().destroy();
        Host.stopAll();
    }

    private TinycoreMain openPage(String entry) {
        controller = Robolectric.buildActivity(TinycoreMain.class).setup();
        TinycoreMain main = controller.get();
        Host.clickDrawer(main, entry);
        // Runs the main-thread work queued by the drawer click, so the chosen page is in
        // content_frame before the caller looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static SettingsFragment settings(TinycoreMain main) {
        // Throws ClassCastException if the drawer showed any other page, so call it only after
        // opening Settings.
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void settingsShowTheStoredValuesAndReachTheRunningOverlay() throws Exception {
        // commit writes synchronously, so the value is stored before the Settings page reads it.
        Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).edit().putBoolean("animateChanges", true).commit();
        TinycoreService.enable(Host.app());
        Host.runServices();
        TinycoreService service = Host.service(TinycoreService.class);
        SettingsFragment settings = settings(openPage("Settings"));

        assertTrue(((TwoStatePreference) settings.findPreference("animateChanges")).isChecked());
        TwoStatePreference autoBoot = (TwoStatePreference) settings.findPreference("AutoBoot");
        assertTrue(autoBoot.isChecked());
        // Two clicks check that the switch turns AutoBootReceiver off and then back on.
        autoBoot.performClick();
        assertFalse(AutoBootReceiver.isEnabled(Host.app()));
        autoBoot.performClick();
        assertTrue(AutoBootReceiver.isEnabled(Host.app()));

        settings.findPreference("hideWhileDayDreaming").performClick();
        assertTrue(service.hideWhileDreaming);
        // The dreaming click must come first: once HideWithSystem is on, hideWhileDayDreaming is
        // no longer visible, as checked at 85.
        settings.findPreference("HideWithSystem").performClick();
        assertTrue(Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).getBoolean("HideWithSystem", false));
        assertFalse(settings.findPreference("hideWhileDayDreaming").isVisible());
        // Counting rather than only checking presence also fails if turning HideWithSystem on
        // added a second StatusBarObserver to the window manager.
        int observers = 0;
        for (View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(Host.app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof StatusBarObserver) observers++;
        }
        assertEquals(1, observers);
    }

    @Test
    public void lockedTheIntervalStaysAtItsDefaultAndFromOreoTheNotificationSwitchIsHidden() throws Exception {
        // The stored 500 must be ignored while the full version is not bought. The page shows the
        // default 1500 and is disabled.
        Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).edit().putInt("UpdateTime", 500).commit();
        SettingsFragment settings = settings(openPage("Settings"));

        Preference interval = settings.findPreference("UpdateTime");
        assertFalse(interval.isEnabled());
        assertEquals("1500", ((android.support.v7.preference.ListPreference) interval).getValue());
        assertTrue(interval.getSummary().toString().endsWith("PRO"));
        assertFalse(settings.findPreference("Notification").isVisible());
        assertFalse(settings.findPreference("group-notification").isVisible());
        // Destroyed by hand because controller is reassigned at 110, so tearDown would never reach
        // this activity.
        controller.pause().stop().destroy();

        // Bought: the interval is free and reaches the running overlay.
        InAppBillingService.purchase(Host.app(), "full_version");
        TinycoreService.enable(Host.app());
        Host.runServices();
        settings = settings(openPage("Settings"));
        interval = settings.findPreference("UpdateTime");
        assertTrue(interval.isEnabled());
        // callChangeListener only runs the listener with "500" and stores nothing. The check is
        // that the listener passes 500 as an int to the running service.
        interval.callChangeListener("500");
        assertEquals(500, Host.service(TinycoreService.class).updateInterval);
    }

    @Test
    public void systemInfoShowsTheDeviceAndRefreshesTheLiveFigures() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // With total T and available T/4, used is (T − T/4)/T = 75%, the figure checked at 134.
        memory.availMem = MemoryReader.readTotalMem() / 4;
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Level 3 of scale 4 gives 75%. Temperature 312 in tenths of a degree becomes 31 °C, with
        // the .2 dropped.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3)
                .putExtra(BatteryManager.EXTRA_SCALE, 4).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        // Snapshot of the live threads, so the loop at 147 only looks at threads started while the
        // page was open.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        TinycoreMain main = openPage("System info");
        // Gives the page's refresh thread time to post its first figures. The idle that follows
        // then applies them on the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo info = DeviceInfo.getInstance();
        assertEquals(String.valueOf(info.cpuCount), text(main, R.id.layout_info_cpu_cores));
        // A null range means no frequency figures. Otherwise the kHz minimum is divided by 1000,
        // for example 1800000 gives 1800MHz.
        assertEquals(info.cpuFreqRange == null ? "Not supported by the kernel" : info.cpuFreqRange[0] / 1000 + "MHz", text(main, R.id.layout_info_cpu_min_freq));
        // Bytes to MB, for example 4294967296 / 1024 / 1024 gives 4096MB.
        assertEquals(info.totalMemory / 1024 / 1024 + "MB", text(main, R.id.layout_info_ram_available));
        assertEquals("75%", text(main, R.id.layout_info_ram_used));
        assertTrue(text(main, R.id.layout_info_cpu_load).matches("[0-9]+%"));
        assertEquals("75%", text(main, R.id.layout_info_battery_level));
        assertEquals("USB, Charging", text(main, R.id.layout_info_battery_state));
        assertEquals("31 \u00B0C", text(main, R.id.layout_info_battery_temperature));
        assertEquals(info.gpuSupported ? View.VISIBLE : View.GONE, main.findViewById(R.id.gpuCard).getVisibility());
        android.widget.TableLayout cores = main.findViewById(R.id.layout_info_cpu_table);
        // The title and seven rows, then a row a core where there are several.
        assertEquals(info.cpuCount > 1 ? 8 + info.cpuCount : 8, cores.getChildCount());

        // Leaving the page ends its refresh thread.
        Host.clickDrawer(main, "Settings");
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Skips threads that existed before the page opened, and any thread not named like a
            // java.util.Timer thread.
            if (before.contains(thread) || !thread.getName().startsWith("Timer-")) continue;
            // join returns after two seconds even if the thread still runs, so the assertion that
            // follows fails instead of the test hanging.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    private static String text(TinycoreMain main, int id) {
        // Throws if the id is missing from the current layout or is not a TextView.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void thePermissionWatchStopsTheOverlayOnInstallerScreensAndRestartsItAfter() throws Exception {
        TinycoreService.enable(Host.app());
        Host.runServices();
        // Only created, never bound by the system, so events reach it solely through the direct
        // calls below.
        AccessibilityService watch = Robolectric.buildService(PermissionWatchService.class).create().get();

        watch.onAccessibilityEvent(windowEvent("com.google.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity"));
        // Lets the stop request run before the state is checked.
        Host.runServices();
        assertFalse(TinycoreService.isRunning());
        // The default here is false, while the read at 172 defaults to true, so a missing key
        // fails both checks.
        assertTrue(Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).getBoolean("temporaryDisabled", false));

        watch.onAccessibilityEvent(windowEvent("com.android.launcher", "Launcher"));
        Host.runServices();
        assertTrue(TinycoreService.isRunning());
        assertFalse(Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).getBoolean("temporaryDisabled", true));
    }

    private static AccessibilityEvent windowEvent(String packageName, String className) {
        // Taken from the event pool and never recycled here.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }
}
