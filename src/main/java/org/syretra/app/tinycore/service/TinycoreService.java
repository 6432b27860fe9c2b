/*
 * Runs a foreground service that draws a floating monitors overlay through the WindowManager and
 * keeps it in step with the screen, dream and status bar state. Static helpers record the user's
 * choice and then start or stop the service. onCreate checks the overlay permission, registers
 * receivers, loads the current profile into the shared settings object, posts the notification and
 * adds the view through showOverlay. Later calls copy parts of a Profile into settings and rebuild
 * the window LayoutParams from it with computeWidth and dpToPx. When adding or updating the view
 * fails, overlayView is set to null, and the methods that touch the view check for null first.
 */
package org.syretra.app.tinycore.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.syretra.app.tinycore.HealthCheck;
import org.syretra.app.tinycore.R;
import org.syretra.app.tinycore.activity.PermissionGrantActivity;
import org.syretra.app.tinycore.activity.TinycoreMain;

import unnamed.BroadcastHub;
import unnamed.StringDecoder;
import unnamed.PanelConfig;
import unnamed.Profile;
import unnamed.ProfileStorage;
import unnamed.ScreenStateReceiver;
import unnamed.StatusBarObserver;
import unnamed.AppPreferences;
import unnamed.BatteryReceiver;
import unnamed.MessengerService;
import unnamed.DisplayUtils;
import unnamed.MonitorsLayout;

/**
 * Shows an overlay which displays information on what's happening with the phone.
 */

public final class TinycoreService extends MessengerService implements
        ScreenStateReceiver.ScreenListener, StatusBarObserver.StatusBarListener {

    private static final String TAG = "Tinycore:"+TinycoreService.class.getSimpleName();

    /**
     * The overlay view that shows the monitors.
     */
    public MonitorsLayout overlayView;

    /**
     * Contains the info of the '{@link Profile profiles}' that can be customized by the user.
     */
    public Profile settings;

    /**
     * The interval at which the app should be updated on
     * the exact state of what's happening.
     */
    public long updateInterval;

    /**
     * Built on the first showNotification call and reused afterwards. Later calls only refresh the
     * monitor list text.
     */
    public NotificationCompat.Builder notificationBuilder;

    private WindowManager windowManager;

    private AppPreferences prefs;

    private StatusBarObserver statusBarObserver;

    /**
     * Registered with this service as its listener. onScreenChanged reads its screenOn and
     * dreaming flags.
     */
    public ScreenStateReceiver screenReceiver;

    /**
     * Read from preferences in onCreate. When true, the overlay is hidden and polling stops while
     * a dream runs.
     */
    public boolean hideWhileDreaming;

    /**
     * Changed only through setHideWithSystem, which also creates or drops statusBarObserver to
     * match.
     */
    private boolean hideWithSystem;
    /**
     * Holds the result of comparing the stored "Key" preference with a fixed decoded value. When
     * false, profiles that use an advanced layout are replaced by defaults, and applySettings
     * forces layout-in-screen flags.
     */
    private boolean keyMatches;

    /**
     * The {@link WindowManager.LayoutParams window flags} that will be used to show the {@link #overlayView}.
     */
    private int windowFlags;
    /**
     * Used for percentage widths and refreshed in onConfigurationChanged.
     */
    private Point screenSize;


    /**
     * These defaults hold until onCreate reads the preferences. keyMatches starts as true.
     */
    public TinycoreService() {
        settings =  new Profile();

        hideWhileDreaming = false;
        hideWithSystem = false;
        keyMatches = true;
    }

    /**
     * Clears the temporary-disabled flag and stores the user's choice before the start request is
     * sent.
     */
    public static void enable(Context context) {
        AppPreferences.setTemporaryDisabled(context, false);
        AppPreferences.setUserEnabled(context, true);
        startTinycore(context);
    }

    public static void disable(Context context) {
        AppPreferences.setTemporaryDisabled(context, false);
        AppPreferences.setUserEnabled(context, false);
        stopTinycore(context);
    }

    /**
     * Just like {@link Context#startService(Intent)} but sets
     * the correct action automatically.
     * @param context {@link Context}
     */
    public static void startTinycore(Context context) {
        // Skips the request while the inherited running flag is set, so repeated calls send no
        // duplicate start intents.
        if(!running) {
            Intent intent = new Intent(context, TinycoreService.class);
            intent.setAction("START");
            // Started as a foreground service. On Android O and later, onCreate always reaches
            // showNotification, which calls startForeground, unless the permission check stops the
            // service first.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /*
    *  Just like {@link Context#stopService(Intent)} but sets
    *  the correct action automatically.
    *  @param context - {@link Context}
    *
    */
    public static void stopTinycore(Context context) {
        // Cancels the alarm that onStartCommand schedules before the service is stopped.
        HealthCheck.cancelAlarm(context);

        Intent intent = new Intent(context, TinycoreService.class);
        intent.setAction("START");
        context.stopService(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Without overlay permission, the service posts a grant notification and stops before any
        // receiver or view is set up. onDestroy then finds the fields unset and the battery
        // receiver unregistered, and its null checks and caught exceptions cover this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this) && checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED) {
            PermissionGrantActivity.showGrantPermissionNotification(this);

            stopSelf();
            return;
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenSize = DisplayUtils.getScreenSize(this);
        this.prefs = new AppPreferences(this);

        try {
            // A registration failure is logged, and startup continues.
            registerReceiver(BatteryReceiver.getInstance(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        screenReceiver = new ScreenStateReceiver();
        screenReceiver.listeners.add(this);
        hideWhileDreaming = prefs.prefs.getBoolean("hideWhileDayDreaming", false);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Dream actions exist only from API 17, so older devices get only screen on and off
        // events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            screenFilter.addAction(Intent.ACTION_DREAMING_STARTED);
            screenFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        }
        try {
            registerReceiver(screenReceiver, screenFilter);
        } catch (IllegalArgumentException ignored) {
        }

        this.keyMatches = prefs.prefs.getString("Key", "").equals(StringDecoder.decode("BQFXBgcCU1VQVwABB1BcXF1UBgVTUFZRBwIFU1QBVFJRUF1dU1ACUlBQBlNWVQYCVldXB1NWAFMFUgICAVZWVA=="));

        final int id = prefs.getCurrentProfileId();
        try {
            // If loading fails, settings keeps the default Profile built in the constructor.
            settings = ProfileStorage.load(this, id);
        } catch (IOException ignored) {
        }

        // Without a matching key, a profile that uses an advanced layout falls back to defaults.
        if (!this.keyMatches && settings.usesAdvancedLayout()) settings = new Profile();

        // Defaults to 1500 when the preference is unset.
        this.updateInterval = prefs.prefs.getInt("UpdateTime", 1500);
        // Goes through the setter so that the status bar observer is created when the option is
        // enabled.
        setHideWithSystem(prefs.prefs.getBoolean("HideWithSystem", false));

        // Only overlays that are not placed below the status bar get FLAG_LAYOUT_IN_SCREEN, which
        // lets them be laid out over the whole screen.
        if (settings.belowStatusBar) {
            windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }

        // From Android O a service started in the foreground must call startForeground, so the
        // notification is shown whatever the preference says.
        if (prefs.isNotificationEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification();
        }

        // The first display shows a toast if it fails.
        showOverlay(true);

        // State 1 is broadcast here and state 2 in onDestroy.
        BroadcastHub.getInstance(this).sendBroadcast((new Intent("org.syretra.app.tinycore.STATE_CHANGED")).putExtra("state", 1));

        // Asks the quick settings tile to start listening so it can pick up the new running state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(this,
                    new ComponentName(this,
                            TinycoreQuickSettingTileService.class));
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The health-check alarm is scheduled again on each start command.
        HealthCheck.scheduleAlarm(this);

        // Asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    private boolean isStatusBarHidden() {
        // statusBarObserver exists only while hideWithSystem is enabled.
        return statusBarObserver != null && statusBarObserver.atScreenTop;
    }

    /*
    * Helper method to change the Overlay View visibility
    */
    private void setOverlayVisibility(int visibility) {
        if (overlayView != null) {
            overlayView.setVisibility(visibility);
        }
    }

    private boolean isOverlayVisible() {
        return (overlayView != null && overlayView.getVisibility() == View.VISIBLE);
    }

    @Override
    public final void onScreenChanged(ScreenStateReceiver screenReceiver) {
        // Polling stops while the screen is off or the overlay is hidden for dreaming. Turning the
        // screen off stops polling but does not hide the view. A dropped overlay has nothing to poll.
        if (overlayView == null) {
            return;
        }
        // Any one of the three conditions stops polling. For example, with the screen on, a dream
        // running and hideWhileDreaming false, polling continues.
        if (
                (!screenReceiver.screenOn) ||
                (screenReceiver.dreaming && hideWhileDreaming) ||
                (isStatusBarHidden() && hideWithSystem)
                ) {
            overlayView.stopPolling();
        } else {
            overlayView.startPolling(updateInterval);
        }

        // The dream rule is checked before the status bar rule. The view is made visible only when
        // neither hide rule applies, so a screen that is merely off keeps the view visible.
        if (hideWhileDreaming && screenReceiver.dreaming) {
            if (isOverlayVisible()) {
                setOverlayVisibility(View.GONE);
            }
        } else if (hideWithSystem && isStatusBarHidden()) {
            if (isOverlayVisible()) {
                setOverlayVisibility(View.GONE);
            }
        } else if (!isOverlayVisible()) {
            setOverlayVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStatusBarVisibilityChanged(boolean shown) {
        // The shown value is not used, because isStatusBarHidden reads the observer directly. The
        // last known screen state is evaluated again.
        onScreenChanged(screenReceiver);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Schedules a one-shot restart of this service 250 ms after its task is removed.
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        // Request code 1 and FLAG_ONE_SHOT make the pending intent usable only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so a sleeping device delays the restart.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 250, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Loads the current profile and applies it.
     */
    public final void loadSettings() {
        // -1 means that no profile is selected.
        int profileId = prefs.getCurrentProfileId();

        // No profile selected, apply the default settings
        if (profileId == -1) {
            applyFullSettings(new Profile());
            return;
        }

        try {
            applyFullSettings(ProfileStorage.load(this, profileId));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes which <b>monitors</b> are drawn in the {@link #overlayView}.
     *
     * @param monitors {@link PanelConfig}
     */
    public final void setMonitors(List<PanelConfig> monitors) {
        // Copy the monitors so they are not shared between instances.

        List<PanelConfig> immutableMonitors = new ArrayList<>(monitors.size());
        // Each monitor is copied with PanelConfig's copy constructor before it is stored.
        for (PanelConfig monitor : monitors) {
            PanelConfig monitorCopy = new PanelConfig(monitor);
            immutableMonitors.add(monitorCopy);
        }
        settings.monitors = immutableMonitors;

        // The notification lists the monitors, so it is rebuilt after they change.
        ensureNotification();

        if (overlayView != null)
            overlayView.setMonitors(settings.monitors);
    }

    /**
     * Changes the settings of the {@link #overlayView} such as <b>gravity</b> and <b>size</b>.
     * <p>
     * Takes care of re-positioning the view if necessary.
     *
     * @param config {@link Profile}
     */
    public final void applySettings(Profile config) {
        // Only the layout fields are copied. Monitors and orientation are set by their own
        // methods.
        settings.height = config.height;
        settings.width = config.width;
        settings.percentageBasedWidth = config.percentageBasedWidth;
        settings.belowStatusBar = config.belowStatusBar;
        settings.gravity = config.gravity;
        if (overlayView != null) {
            windowFlags = settings.belowStatusBar ? (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) : (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // Without a matching key, the below-status-bar choice is ignored and layout-in-screen
            // is used.
            if (!keyMatches)
                windowFlags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            try {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        computeWidth(settings),
                        dpToPx(settings.height),
                        DisplayUtils.WINDOW_TYPE,
                        windowFlags,
                        PixelFormat.TRANSLUCENT
                );
                params.gravity = settings.gravity;
                // If the view is no longer attached, updateViewLayout throws. The reference is
                // then dropped, and later calls skip the view work.
                windowManager.updateViewLayout(overlayView, params);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                overlayView = null;
            }
        }
    }

    public final void applyFullSettings(Profile config) {
        // Orientation goes last because showOverlay rebuilds the layout from all the settings
        // fields set by the first two calls. It also re-adds the view if applySettings dropped it.
        applySettings(config);
        setMonitors(config.monitors);
        applyOrientation(config);
    }

    public final void applyOrientation(Profile config) {
        settings.orientation = config.orientation;
        // Updates the existing view, or adds a new one if it was dropped. No toast is shown on
        // failure.
        showOverlay(false);
    }

    public final void setHideWithSystem(boolean enable) {
        hideWithSystem = enable;
        if (enable) {
            // Creates the observer only once, so enabling the option again keeps the same
            // observer.
            if (statusBarObserver == null) {
                statusBarObserver = new StatusBarObserver(this);
                statusBarObserver.listener = this;
            }
        } else if (statusBarObserver != null) {
            // The observer's view is removed before the reference is dropped.
            statusBarObserver.removeView();
            statusBarObserver = null;
        }
    }

    public final void setOverlayAllowed(boolean enable) {
        // Turning this off resets an advanced-layout profile to defaults. Turning it on again does
        // not restore the earlier profile.
        keyMatches = enable;
        if (!keyMatches && settings.usesAdvancedLayout())
            applyFullSettings(new Profile());
    }

    public final void showNotification() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(this, "tinycore-running");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setWhen(0L);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, TinycoreMain.class), PendingIntent.FLAG_UPDATE_CURRENT));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_launcher);
            // Android O and later show the subtext and text, and the monitor list goes into the
            // title. Older versions show the title and subtext, and the monitor list goes into the
            // content text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setSubText(getString(R.string.notification_sub_text));
                notificationBuilder.setContentText(getString(R.string.notification_text));
            } else {
                notificationBuilder.setContentTitle(getString(R.string.notification_title));
                notificationBuilder.setSubText(getString(R.string.notification_text));
            }
        }

        StringBuilder monitorsBuilder = new StringBuilder();

        // Joins one bracketed label per monitor, so two monitors give "[label1][label2]". Any type
        // outside 0 to 7 throws IllegalStateException, which also reaches setMonitors through
        // ensureNotification.
        for (PanelConfig panelConfig : settings.monitors) {
            monitorsBuilder.append('[');

            String name;
            switch (panelConfig.type) {
                case 0:
                    name = getString(R.string.layout_profile_rb_ram);
                    break;
                case 1:
                    name = getString(R.string.layout_profile_rb_cpuusage);
                    break;
                case 2:
                    name = getString(R.string.layout_profile_rb_cpufreq);
                    break;
                case 3:
                    name = getString(R.string.layout_profile_rb_battery);
                    break;
                case 4:
                    name = getString(R.string.layout_profile_rb_cputemp);
                    break;
                case 5:
                    name = getString(R.string.layout_profile_rb_battery_temp);
                    break;
                case 6:
                    name = getString(R.string.layout_profile_rb_gpu_load);
                    break;
                case 7:
                    name = getString(R.string.layout_profile_rb_gpu_frequency);
                    break;
                default:
                    throw new IllegalStateException("Unknown monitor type.");
            }
            monitorsBuilder.append(name);
            monitorsBuilder.append(']');
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentTitle(monitorsBuilder.toString());
        } else {
            notificationBuilder.setContentText(monitorsBuilder.toString());
        }

        // Minimum priority
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        // The channel is created on every call. Creating a channel that already exists does not
        // change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.notification_channel_active_name);
            String description = getString(R.string.notification_channel_active_description);
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel("tinycore-running", name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Always uses notification id 1, so each call replaces the posted notification.
        startForeground(1, notificationBuilder.build());
    }

    public final void ensureNotification() {
        // Uses the same condition as onCreate.
        if (prefs.isNotificationEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotification();
        }
    }

    /**
     * Removes the overlay from the {@link WindowManager} and unregisters the receivers.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Tells listeners that the service has stopped (state 2).
        BroadcastHub.getInstance(this).sendBroadcast((new Intent("org.syretra.app.tinycore.STATE_CHANGED")).putExtra("state", 2));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(this,
                    new ComponentName(this,
                            TinycoreQuickSettingTileService.class));
        }

        try {
            // If the receiver was never registered, for example after the early permission stop,
            // the call throws and the exception is logged.
            unregisterReceiver(BatteryReceiver.getInstance());
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (statusBarObserver != null) {
            statusBarObserver.removeView();
        }

        if (overlayView != null) {
            // Polling stops before the view leaves the window manager.
            overlayView.stopPolling();

            try {
                windowManager.removeView(overlayView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Initializes the {@link #overlayView} view by creating it, adding it to the {@link WindowManager} and updates it with the
     * current {@link #settings settings}
     *
     * @param toastOnFailure If true a toast is shown when the overlay could not be shown.
     */
    private void showOverlay(boolean toastOnFailure) {
        // Any RuntimeException clears the overlay and stops the service. toastOnFailure only
        // controls the toast.
        try {
            boolean viewExists;

            // An overlay that already exists gets its layout updated, while a freshly created view is
            // added.
            if (overlayView == null) {
                overlayView = new MonitorsLayout(this);
                viewExists = false;
            } else {
                // Polling stops while the view is reconfigured and starts again at the end with
                // the current interval.
                overlayView.stopPolling();
                viewExists = true;
            }

            overlayView.setOrientation(settings.orientation);
            overlayView.setAnimated(prefs.prefs.getBoolean("animateChanges", false));

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    computeWidth(settings),
                    dpToPx(settings.height),
                    DisplayUtils.WINDOW_TYPE,
                    windowFlags,
                    PixelFormat.TRANSLUCENT
            );

            params.gravity = settings.gravity;

            if (viewExists) {
                windowManager.updateViewLayout(overlayView, params);
            } else {
                windowManager.addView(overlayView, params);
            }

            // Monitors are set only after the view is added or updated.
            overlayView.setMonitors(settings.monitors);
            overlayView.startPolling(updateInterval);

        } catch (
                RuntimeException e) {
            // Any failure clears the overlay and stops the service.
            overlayView = null;
            e.printStackTrace();
            stopSelf();

            if (toastOnFailure) {
                Toast.makeText(this, R.string.toast_error_cpu, Toast.LENGTH_LONG).show();
            }
        }
    }

    private int computeWidth(Profile profile) {
        if(profile.percentageBasedWidth) {
            // For example, 50 percent of a 1080 px wide screen gives round(10.8 × 50) = 540 px.
            return (int) Math.round((((double)screenSize.x) / 100d) * profile.width);
        } else {
            return dpToPx(profile.width);
        }
    }

    private int dpToPx(int dpValue) {
        // Negative values pass through unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
        // survive. For example, 48 dp at density 2 becomes 96 px, truncated by the cast.
        if (dpValue >= 0) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
        } else {
            return dpValue;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The size is read again so that percentage widths follow a rotation.
        screenSize = DisplayUtils.getDisplaySize(windowManager);
        if (overlayView != null) {
            try {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        computeWidth(settings),
                        dpToPx(settings.height),
                        DisplayUtils.WINDOW_TYPE,
                        windowFlags,
                        PixelFormat.TRANSLUCENT
                );
                params.gravity = settings.gravity;

                windowManager.updateViewLayout(overlayView, params);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // A view that can no longer be updated is dropped. A later showOverlay call can
                // add it again.
                overlayView = null;
            }
        }
    }
}
