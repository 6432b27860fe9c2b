/*
 * Shows a system overlay window holding a horizontal or vertical LinearLayout of CpuView cells,
 * one per CellConfig from Settings, and refreshes them from an UpdateTask run on a Timer. onCreate
 * reads the settings, may go foreground, registers battery and screen receivers, then rebuildView
 * adds the layout to the WindowManager and schedules updates. Public setters change cells, size,
 * interval, orientation and notification priority at runtime by rebinding views or rescheduling
 * the task. The cells list is handed to each UpdateTask and is locked in setCells and updateCell
 * while it is edited.
 */
package org.syretra.app.tinycore;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.syretra.app.tinycore.battery.BatteryReceiverProvider;
import org.syretra.app.tinycore.settings.Settings;
import org.syretra.app.tinycore.view.CpuView;

public class TinycoreService extends BaseService implements OverlayListener, CellListener {

	private static final String TAG = "Tinycore:" + TinycoreService.class.getSimpleName();

	// THREADING and SYNC
	private Timer timer = new Timer();
	/**
	 * Null until the first restartUpdates; a cancelled TimerTask cannot be scheduled again, so
	 * every restart builds a new one.
	 */
	private UpdateTask updateTask;
	private CpuMonitor monitor;

	// SYSTEM
	private WindowManager windowManager;
	private ScreenStateReceiver screenReceiver;
	/**
	 * Last id from onStartCommand, -1 before any; rebuildView passes it to stopSelf when building
	 * the overlay fails.
	 */
	private int startId = -1;

	// VIEWS
	private LinearLayout cpuLayout;

	// NOTIFICATION
	private NotificationCompat.Builder notificationBuilder;
	private int priority = 0;

	// OVERLAY FLAGS
	private int windowFlags;

	// SETTINGS
	private Settings settings;
	/**
	 * When false, updateSize2 adds FLAG_LAYOUT_IN_SCREEN to the window flags whatever notFocusable
	 * says.
	 */
	private boolean visible = true;

	// INTERFACE VARIABLES
	private int orientation;
	private int width, height;
	private int gravity;
	private long updateInterval;

	// CELL TRACKING
	private ArrayList<CellHolder> cells = new ArrayList<CellHolder>();

	@Override
	public void onCreate() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Settings.initialize(this);
		settings = new Settings(this);
		priority = settings.getPriority();
		if(settings.isForeground()) showForegroundNotification();
		// The provider hands out the receiver, and onDestroy unregisters the one it returns.
		registerReceiver(BatteryReceiverProvider.getReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		screenReceiver = new ScreenStateReceiver();
		screenReceiver.setListener(this);
		IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, screenStateFilter);
		// Must run before rebuildView, which reads orientation, size, gravity, flags and the cells
		// filled here.
		loadSettings();
		rebuildView(true);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(BatteryReceiverProvider.getReceiver());
		unregisterReceiver(screenReceiver);
        if(monitor != null) monitor.stop();
		stopUpdates();
		// After cancel the Timer accepts no tasks, so restartUpdates would throw if called later.
		timer.cancel();
		try {
			// IllegalArgumentException comes when the layout is not attached to this window
			// manager; it is logged and teardown still finishes.
			windowManager.removeView(cpuLayout);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(TAG, "Error occured while removing cpuview from the WindowManager");
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		super.onStartCommand(i, flags, startId);
		this.startId = startId;
		// Asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private void loadSettings() {

		visible = settings.isVisible();
		orientation = settings.getOrientation();
		width = settings.getWidth();
		height = settings.getHeight();
		gravity = settings.getGravity();
		updateInterval = settings.getUpdateInterval();

		setMonitorEnabled(settings.isMonitorEnabled());

		// Both branches keep the overlay unfocusable and untouchable; they differ only in
		// FLAG_LAYOUT_IN_SCREEN, added when the setting is off.
		if (settings.isNotFocusable()) {
			windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		} else {
			windowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}

		loadCells();
	}

	/**
	 * Appends without clearing; each holder gets its config now and its view only when rebuildView
	 * binds it.
	 */
	private void loadCells() {
		List<CellConfig> list = settings.getCells();

		for(int i = 0; i < list.size(); i++) {
			CellHolder ch = new CellHolder();
			ch.config = list.get(i);
			cells.add(ch);
		}
	}

	/**
	 * Reuses existing children by index: with 3 cells and 2 children, cells 0 and 1 rebind those
	 * views and cell 2 gets a new CpuView. Any RuntimeException, such as a refused addView or a
	 * non-positive update interval, drops the layout and stops the service; the toast shows only
	 * when asked (true from onCreate, false from setOrientation).
	 */
	private void rebuildView(boolean showErrorToast) {
		try {
			stopUpdates();

			boolean exists;

			if (cpuLayout == null) {
				cpuLayout = new LinearLayout(TinycoreService.this);
				exists = false;
			} else {
				exists = true;
			}

			cpuLayout.setOrientation(orientation);

			for (int i = 0; i < cells.size(); i++) {
				CellHolder ch = cells.get(i);
				if (cpuLayout.getChildCount() > i) {
					ch.view = bindCell(ch.config, (CpuView) cpuLayout.getChildAt(i));
				} else {
					ch.view = bindCell(ch.config, null);
				}
			}

			WindowManager.LayoutParams cpuParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, windowFlags, PixelFormat.TRANSLUCENT);
			cpuParams.gravity = gravity;

			// A layout already attached only gets new parameters; adding it a second time would
			// fail.
			if (exists) {
				windowManager.updateViewLayout(cpuLayout, cpuParams);
			} else {
				windowManager.addView(cpuLayout, cpuParams);
			}

			restartUpdates();
		} catch (RuntimeException e) {
			cpuLayout = null;
			e.printStackTrace();
			stopSelf(startId);
			if (showErrorToast)
				Toast.makeText(this, R.string.toast_error_cpu, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Examples: type 1 with showOnlyIndex -1 gives mode 1 and index -1; type 2 with index 3 gives
	 * mode 0 and index 3; any other type gives mode 0 and leaves the index as it was.
	 */
	private CpuView bindCell(CellConfig config, CpuView view) {
		if (view == null) {
			view = new CpuView(this);
		}
		view.setBackgroundColor(config.backgroundColor);
		view.setForegroundColor(config.foregroundColor);
		view.setOrientation(config.orientation);

		// Mode 1 only for cells of type 1 or 2 that show every index
		if ((config.type == 1 ||
				config.type == 2) && config.showOnlyIndex == -1) {
			view.setMode(1);
		} else {
			view.setMode(0);
		}

		if (config.type == 1 || config.type == 2) {
			if (config.showOnlyIndex > -1) {
				view.setShowOnlyIndex(config.showOnlyIndex);
			} else {
				view.setShowOnlyIndex(-1);
			}
		}

		LinearLayout.LayoutParams layoutParams;

		// Zero size along the layout axis lets weight share the space: weights 1 and 2 in a
		// horizontal layout take a third and two thirds of the width.
		if (orientation == LinearLayout.HORIZONTAL) {
			layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, config.weight);
		} else {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, config.weight);
		}

		// New views have no parent and are appended at the end, which keeps child order equal to
		// cell order because cells are bound in sequence.
		if(view.getParent() == null) {
			cpuLayout.addView(view, layoutParams);
		} else {
			cpuLayout.updateViewLayout(view, layoutParams);
		}

		return view;
	}

	/**
	 * purge drops cancelled tasks from the timer queue. The new task runs at once, then every
	 * updateInterval milliseconds; Timer.schedule throws IllegalArgumentException for a period of
	 * zero or less.
	 */
	private void restartUpdates() {
		if(updateTask != null) {
			updateTask.cancel();
			timer.purge();
			updateTask = new UpdateTask(getApplicationContext(), cells);
		} else {
			updateTask = new UpdateTask(getApplicationContext(), cells);
		}

		timer.schedule(updateTask, 0, updateInterval);
	}

	/**
	 * updateTask stays non-null, so a later restartUpdates cancels it again and replaces it.
	 */
	private void stopUpdates() {
		if(updateTask != null) {
			updateTask.cancel();
			updateTask.release();
			timer.purge();
		}
	}

	/**
	 * The fixed id 1 means repeated calls replace the same notification rather than adding one.
	 */
	private void showForegroundNotification() {
		if(notificationBuilder == null) notificationBuilder = new NotificationCompat.Builder(this);

		notificationBuilder.setSmallIcon(R.drawable.ic_stat_launcher);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setPriority(priority);
		notificationBuilder.setContentTitle(getString(R.string.notification_title));
		notificationBuilder.setContentText(getString(R.string.notification_text));
		notificationBuilder.setWhen(0);
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, TinycoreMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(intent);
		startForeground(1, notificationBuilder.build());
	}

	/**
	 * Does nothing before the layout exists. Example: 4 children and 2 configs rebind children 0
	 * and 1, then removeViews(2, 2) drops the rest. An exception is only printed and can leave
	 * cells partly rebuilt.
	 */
	public void setCells(List<CellConfig> newData) {
		try {
			if (cpuLayout != null) {
				synchronized (cells) {
					cells.clear();

					for (int i = 0; i < newData.size(); i++) {
						CellHolder ch = new CellHolder();
						ch.config = new CellConfig(newData.get(i));
						if (cpuLayout.getChildCount() > i) {
							ch.view = bindCell(ch.config, (CpuView) cpuLayout.getChildAt(i));
						} else {
							ch.view = bindCell(ch.config, null);
						}
						cells.add(ch);
					}

					if (cpuLayout.getChildCount() > newData.size()) {
						cpuLayout.removeViews(newData.size(), cpuLayout.getChildCount() - newData.size());
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * The visible check runs after the notFocusable choice, so a hidden setting overrides it.
	 */
	public void updateSize2(int newWidth, int newHeight, int newGravity, boolean notFocusable) {
		if (cpuLayout != null) {
			height = newHeight;
			width = newWidth;

			if (notFocusable) windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			else windowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

			gravity = newGravity;

			if(!visible) windowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

			try {
				WindowManager.LayoutParams cpuParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, windowFlags, PixelFormat.TRANSLUCENT);
				cpuParams.gravity = gravity;
				windowManager.updateViewLayout(cpuLayout, cpuParams);
			} catch (IllegalArgumentException e) {
				cpuLayout = null;
				Log.e(TAG, "Something weird at: updateSize(), view: " + cpuLayout, e);
			}
		}
	}

	/**
	 * Rescheduling starts updates even if they had been stopped.
	 */
	public void setUpdateInterval(long time) {
		updateInterval = time;
		restartUpdates();
	}

	/**
	 * An index outside 0..size-1 is ignored. Fields are copied into the existing config, so the
	 * holder shared with UpdateTask keeps the same object.
	 */
	public void updateCell(CellConfig newConfig, int index) {
		synchronized (cells) {
			if(index < cells.size() && index > -1) {
				CellHolder holder = cells.get(index);
				holder.config.copyFrom(newConfig);
				bindCell(holder.config, holder.view);
			}
		}
	}

	/**
	 * Existing child views are reused, and their layout params are recomputed for the new axis.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
		rebuildView(false);
	}

	public void setForegroundEnabled(boolean enabled) {
		if(enabled) {
			showForegroundNotification();
		} else {
			stopForeground(true);
			// Clearing the builder tells setPriority that no notification is shown.
			notificationBuilder = null;
		}
	}

	public void setPriority(int priority) {
		this.priority = priority;
		// Priority is applied by rebuilding the notification, and only when one is showing.
		if(notificationBuilder != null) {
			stopForeground(true);
			notificationBuilder = null;
			showForegroundNotification();
		}
	}

    /**
     * Calling twice with the same value changes nothing; only one monitor exists at a time.
     */
    public void setMonitorEnabled(boolean enabled) {
        if(enabled) {
            if(monitor == null) {
                monitor = new CpuMonitor(this);
                monitor.setListener(this);
            }
        } else {
            if(monitor != null) {
                monitor.stop();
                monitor = null;
            }
        }
    }

	@Override
	public void setViewHidden(boolean hidden)
	{
		if(hidden)
		{
			// GONE hides the overlay but leaves it attached to the WindowManager.
			if(cpuLayout != null) cpuLayout.setVisibility(View.GONE);
		}
		else
		{
			if(cpuLayout != null) cpuLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setUpdatesEnabled(boolean enabled)
	{
		if(enabled)
		{
			restartUpdates();
		}
		else
		{
			stopUpdates();
		}
	}

}
