/*
 * Robolectric tests that drive the overlay service end to end through each way it can be started:
 * the main screen's switch, direct enable calls, boot and package broadcasts, the health-check
 * receiver and the quick settings tile. Each test stores a profile or preferences, triggers one of
 * these, then calls Host.runServices to carry out the queued service starts and stops. It then
 * checks TinycoreService.isRunning and the MonitorsLayout views held by the shadow window manager.
 * Bar contents are read back by drawing a PercentageBarView into a bitmap and counting pixels.
 * setUp resets Host and grants the overlay permission, and tearDown closes any open activity and
 * stops every service, so no state carries over between tests.
 */
package org.syretra.app.tinycore.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.syretra.app.tinycore.HealthCheck;
import org.syretra.app.tinycore.Host;
import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.PermissionGrantActivity;
import org.syretra.app.tinycore.activity.TinycoreMain;
import org.syretra.app.tinycore.view.SwitchCompatFix;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.MonitorsLayout;
import unnamed.PanelConfig;
import unnamed.PercentageBarView;
import unnamed.Profile;
import unnamed.ProfileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {
    /**
     * Set only by tests that keep the main activity open and null in the others, which is why
     * tearDown checks it before closing.
     */
    private ActivityController<TinycoreMain> controller;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Most tests need the overlay permission granted; the permission tests turn it off again
        // themselves.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Host.stopAll then stops whatever services the test left running, so the next test starts
        // with none.
        if (controller != null) controller.pause().stop().destroy();
        Host.stopAll();
    }

    /**
     * Collects the overlay layouts attached to the shadow window manager and skips any other
     * views, so an empty list means no overlay is shown.
     */
    static List<MonitorsLayout> overlays() {
        List<MonitorsLayout> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(Host.app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof MonitorsLayout) overlays.add((MonitorsLayout) view);
        }
        return overlays;
    }

    static void useProfile(Profile profile) throws Exception {
        // save returns the id the profile was stored under; commit writes currentProfileId
        // synchronously, so the service reads this profile when it next starts.
        int id = ProfileStorage.save(Host.app(), profile);
        Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).edit().putInt("currentProfileId", id).commit();
    }

    /**
     * The share of the bar's width that its foreground colour fills.
     */
    static float filled(PercentageBarView bar, int foreground) {
        // Lays the bar out at exactly 100 by 4 pixels so each pixel column is one percent of the
        // width, and samples row 2 inside that height. For example, 75 matching columns give 0.75.
        // Only exact colour matches count, so edge pixels that blend are missed, and the 0.02
        // tolerance in the tests leaves room for that.
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 100, 4);
        Bitmap bitmap = Bitmap.createBitmap(100, 4, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < 100; x++) {
            if (bitmap.getPixel(x, 2) == foreground) count++;
        }
        return count / 100f;
    }

    @Test
    public void theSwitchStartsAndStopsTheOverlayWithTheCurrentProfile() throws Exception {
        // One monitor of type 3 and a height of 5 are chosen so the overlay's single entry and its
        // window height can be checked against them.
        Profile profile = new Profile();
        profile.monitors.get(0).type = 3;
        profile.height = 5;
        useProfile(profile);
        controller = Robolectric.buildActivity(TinycoreMain.class).setup();
        SwitchCompatFix toggle = controller.get().findViewById(R.id.enable_switch);

        toggle.setChecked(true);
        Host.runServices();

        assertTrue(TinycoreService.isRunning());
        assertEquals(1, overlays().size());
        MonitorsLayout overlay = overlays().get(0);
        assertEquals(1, overlay.entries.size());
        assertEquals(3, overlay.entries.get(0).config.type);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(profile.gravity, params.gravity);
        // The profile height is scaled by the display density and truncated to an int; at a
        // density of 2 it gives 10 pixels.
        assertEquals((int) (5 * Host.app().getResources().getDisplayMetrics().density), params.height);
        // The running service's notification is read back under id 1.
        Notification notification = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("[Battery]", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Enabled", toggle.getText().toString());
        assertTrue(toggle.isChecked());

        // Unchecking must both stop the service and remove the overlay from the window manager.
        toggle.setChecked(false);
        Host.runServices();

        assertFalse(TinycoreService.isRunning());
        assertTrue(overlays().isEmpty());
        assertEquals("Disabled", toggle.getText().toString());
    }

    @Test
    public void withoutThePermissionTheSwitchAsksForItAndTheServiceNotifies() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildActivity(TinycoreMain.class).setup();
        SwitchCompatFix toggle = controller.get().findViewById(R.id.enable_switch);

        // Without the permission, checking the switch starts nothing. The switch springs back, and
        // the grant dialog appears once the main looper has run the posted fragment transaction.
        toggle.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(toggle.isChecked());
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("GrantPermissionDialog"));
        assertFalse(TinycoreService.isRunning());

        // Enabling the service directly, bypassing the switch, still checks the permission. The
        // service does not stay running, adds no overlay, and posts a second notification under id
        // 2.
        TinycoreService.enable(Host.app());
        Host.runServices();

        assertFalse(TinycoreService.isRunning());
        assertTrue(overlays().isEmpty());
        Notification grant = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Permission needed", grant.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
    }

    @Test
    public void aTickFillsTheBarsFromProcAndTheBatteryBroadcast() throws Exception {
        // Types 0, 1, 3 and 5 come first, then a second type 3 bar, so entries 0 to 4 map to them
        // by index.
        Profile profile = new Profile();
        profile.clearMonitors();
        for (int type : new int[]{0, 1, 3, 5}) {
            PanelConfig panel = new PanelConfig();
            panel.type = type;
            profile.addMonitor(panel);
        }
        // Translucent colours and the bar growing from the right: the track fills only what is left of it.
        PanelConfig fromRight = new PanelConfig();
        fromRight.type = 3;
        fromRight.orientation = 1;
        fromRight.foregroundColor = 0x80FF0000;
        fromRight.backgroundColor = 0x800000FF;
        profile.addMonitor(fromRight);
        useProfile(profile);
        // Bought: without the full version the service shows the default profile for an advanced one.
        InAppBillingService.purchase(Host.app(), "full_version");
        // The main activity goes through a full lifecycle before the service is enabled. It is not
        // kept, so controller stays null for tearDown.
        Robolectric.buildActivity(TinycoreMain.class).setup().pause().stop().destroy();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // A quarter of the memory is available, so the first bar is expected at 1 - 1/4 = 0.75
        // filled.
        memory.availMem = unnamed.MemoryReader.readTotalMem() / 4;
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // A sticky broadcast is handed to receivers registered after it was sent, so the service
        // still sees it. A level of 40 on a scale of 80 gives the 0.5 expected for the type 3 bar.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));

        TinycoreService.enable(Host.app());
        Host.runServices();
        MonitorsLayout overlay = overlays().get(0);
        assertEquals(5, overlay.entries.size());
        // Waits real time so at least one polling tick falls due, then drains the main looper so
        // queued updates reach the views before they are drawn.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        int white = 0xFFFFFFFF;
        assertEquals(0.75f, filled(overlay.entries.get(0).view, white), 0.02f);
        // This bar reads load the test cannot set, so only its 0 to 1 range is checked.
        float cpu = filled(overlay.entries.get(1).view, white);
        assertTrue(cpu >= 0f && cpu <= 1f);
        assertEquals(0.5f, filled(overlay.entries.get(2).view, white), 0.02f);
        assertEquals(0.3f, filled(overlay.entries.get(3).view, white), 0.02f);
        // Each colour covers exactly half the width. Had the track been drawn under the fill, the
        // filled half would show a blend and match neither translucent colour.
        assertEquals(0.5f, filled(overlay.entries.get(4).view, 0x80FF0000), 0.02f);
        assertEquals(0.5f, filled(overlay.entries.get(4).view, 0x800000FF), 0.02f);
    }

    @Test
    public void screenOffStopsThePollingAndDayDreamingHidesTheOverlay() throws Exception {
        // A short UpdateTime makes each 200 ms wait below span a tick; hideWhileDayDreaming
        // enables the hiding checked at the end.
        Host.app().getSharedPreferences("tinycore-preferences", Context.MODE_PRIVATE).edit()
                .putInt("UpdateTime", 50).putBoolean("hideWhileDayDreaming", true).commit();
        ActivityManager activityManager = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Half the memory available gives a bar half filled.
        memory.availMem = unnamed.MemoryReader.readTotalMem() / 2;
        shadowOf(activityManager).setMemoryInfo(memory);
        TinycoreService.enable(Host.app());
        Host.runServices();
        PercentageBarView bar = overlays().get(0).entries.get(0).view;
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, filled(bar, 0xFFFFFFFF), 0.02f);

        // Once the screen is off, available memory drops to 0. The bar still reading 0.5 after a
        // wait shows no tick ran while the screen was off.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        memory.availMem = 0;
        shadowOf(activityManager).setMemoryInfo(memory);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, filled(bar, 0xFFFFFFFF), 0.02f);

        // Turning the screen on resumes polling, which now reads 0 available memory and fills the
        // bar completely.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, filled(bar, 0xFFFFFFFF), 0.02f);

        // Dreaming hides the overlay with GONE instead of removing it, so overlays() still finds
        // it, and it turns VISIBLE again when dreaming stops.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlays().get(0).getVisibility());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, overlays().get(0).getVisibility());

        // An overlay that a failed layout update dropped: the screen turning off then is harmless.
        Host.service(TinycoreService.class).overlayView = null;
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TinycoreService.isRunning());
    }

    @Test
    public void bootAndTheStartAndStopBroadcastsFollowTheUsersChoice() throws Exception {
        // With the user's choice never set, boot completion leaves the service stopped.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.runServices();
        assertFalse(TinycoreService.isRunning());

        // Other apps send these to the app's package.
        Host.app().sendBroadcast(new Intent("org.syretra.app.tinycore.START").setPackage(Host.app().getPackageName()));
        // The START and STOP actions start and stop the service regardless of the stored choice.
        Host.runServices();
        assertTrue(TinycoreService.isRunning());
        assertEquals(1, overlays().size());

        Host.app().sendBroadcast(new Intent("org.syretra.app.tinycore.STOP").setPackage(Host.app().getPackageName()));
        Host.runServices();
        assertFalse(TinycoreService.isRunning());

        // Once the user has enabled it, the same boot broadcast starts the service.
        AppPreferences.setUserEnabled(Host.app(), true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.runServices();
        assertTrue(TinycoreService.isRunning());
    }

    @Test
    public void theHealthCheckRestartsAKilledOverlayTheUserWants() throws Exception {
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        TinycoreService.enable(Host.app());
        Host.runServices();
        // Enabling the service schedules the health-check alarm.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Killed without a stop request while the user wants it: the check starts it again.
        Host.stopAll();
        assertFalse(TinycoreService.isRunning());
        // The check is invoked directly with an empty intent, so its decision here rests on stored
        // state alone.
        new HealthCheck().onReceive(Host.app(), new Intent());
        Host.runServices();
        assertTrue(TinycoreService.isRunning());

        // Held stopped by the permission watch: left stopped.
        AppPreferences.setTemporaryDisabled(Host.app(), true);
        TinycoreService.stopTinycore(Host.app());
        Host.runServices();
        new HealthCheck().onReceive(Host.app(), new Intent());
        Host.runServices();
        assertFalse(TinycoreService.isRunning());

        // Turned off by the user: the check cancels its own alarm.
        TinycoreService.enable(Host.app());
        Host.runServices();
        AppPreferences.setUserEnabled(Host.app(), false);
        Host.stopAll();
        // runServices is not called after this check, so the assertions see only what onReceive
        // did itself.
        new HealthCheck().onReceive(Host.app(), new Intent());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertFalse(TinycoreService.isRunning());
    }

    @Test
    public void theTileShowsAndTogglesTheOverlay() throws Exception {
        // The tile service is created directly; onStartListening reads the current state, which is
        // inactive while nothing runs.
        TinycoreQuickSettingTileService tile = Robolectric.buildService(TinycoreQuickSettingTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // Each click flips the service, and the tile state follows once the queued start or stop
        // has run.
        tile.onClick();
        Host.runServices();
        assertTrue(TinycoreService.isRunning());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Tinycore", tile.getQsTile().getLabel().toString());

        tile.onClick();
        Host.runServices();
        assertFalse(TinycoreService.isRunning());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void theGrantDialogLeadsThroughTheSettingsAndBack() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildActivity(TinycoreMain.class).setup();
        TinycoreMain main = controller.get();
        ((SwitchCompatFix) main.findViewById(R.id.enable_switch)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment grant = (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("GrantPermissionDialog");
        ((android.support.v7.app.AlertDialog) grant.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button starts the permission activity for a result, with request
        // code 237.
        org.robolectric.shadows.ShadowActivity.IntentForResult toGrant = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(237, toGrant.requestCode);

        // From the notification the permission screen starts the overlay once it is granted.
        toGrant.intent.putExtra("startService", true);
        ActivityController<PermissionGrantActivity> grantController = Robolectric.buildActivity(PermissionGrantActivity.class, toGrant.intent).setup();
        PermissionGrantActivity granting = grantController.get();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(granting).getNextStartedActivityForResult();
        // On creation, the grant activity sends the user on to the system overlay permission
        // screen.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is CANCELED, but the permission is now granted. The activity still
        // finishes with RESULT_OK and starts the service, so it goes by the permission itself
        // rather than the returned code.
        shadowOf(granting).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        // Moves the main looper clock forward 1.5 seconds so delayed work posted after the result
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        Host.runServices();

        assertTrue(granting.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(granting).getResultCode());
        assertTrue(TinycoreService.isRunning());
        // Passing RESULT_OK back to the main activity shows the toast and leaves the switch
        // checked.
        shadowOf(main).receiveResult(toGrant.intent, android.app.Activity.RESULT_OK, null);
        assertEquals("Permission granted.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(((SwitchCompatFix) main.findViewById(R.id.enable_switch)).isChecked());
        // Closes the grant activity; tearDown closes the main one.
        grantController.destroy();
    }
}
