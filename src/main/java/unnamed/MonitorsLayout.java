/*
 * Lays out one bar view per panel configuration in a row or column, sharing space by each
 * configuration's weight. A repeating timer task reads the entries list to update those bars.
 * setMonitors rebuilds the entries, reusing existing child views by position and removing surplus
 * ones. startPolling replaces any running task, and stopPolling cancels it and closes its readers.
 * The entries list is guarded by its own lock and the polling task by the timer's lock.
 */
package unnamed;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public final class MonitorsLayout extends LinearLayout {
  public final ArrayList<MonitorEntry> entries = new ArrayList<>();
  private final Timer timer = new Timer();
  /**
   * -1 means no period has been set; startPolling(-1) stops polling and schedules nothing new.
   */
  private long period = -1L;
  private boolean animated = false;
  private PercentageUpdateTask monitorTask;

  public MonitorsLayout(Context context) {
    super(context);
  }


  private List<MonitorEntry> getMonitors() {
    return entries;
  }

  /**
   * When view is null a new bar is created carrying the current animated flag; a reused view keeps
   * whatever animated flag it already had.
   */
  public final PercentageBarView bindView(PanelConfig config, PercentageBarView view) {
    if (view == null) {
      view = new PercentageBarView(getContext());
      view.setAnimated(animated);
    }

    view.setBackgroundColor(config.backgroundColor);
    view.setForegroundColor(config.foregroundColor);
    view.setOrientation(config.orientation);

    // Only types 1 and 2 change the shown index; a negative showOnlyCore becomes -1, which makes
    // the bar draw every segment.
    if (config.type == 1 || config.type == 2) {
      if (config.showOnlyCore >= 0) {
        view.setShowOnlyIndex(config.showOnlyCore);
      } else {
        view.setShowOnlyIndex(-1);
      }
    }

    LinearLayout.LayoutParams params;
    // The size along the layout axis is 0, so the weight alone divides the space among the bars.
    if (this.getOrientation() == HORIZONTAL) {
      params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, config.weight);
    } else {
      params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, config.weight);
    }


    // A new view is added, while a reused child only receives fresh layout params.
    if (view.getParent() == null) {
      addView(view, params);
    } else {
      updateViewLayout(view, params);
    }

    return view;
  }

  public final void stopPolling() {
    synchronized (this.timer) {
      if (this.monitorTask != null) {
        this.monitorTask.cancel();
        // Cancelling only stops future runs; the task's readers are closed here and the cancelled
        // task is purged from the timer's queue.
        PercentageUpdateTask task = this.monitorTask;
        if (task.cpuTime != null) {
          task.cpuTime.close();
        }

        if (task.cpuFrequency != null) {
          task.cpuFrequency.close();
        }

        if (task.cpuTemperature != null) {
          task.cpuTemperature.close();
        }

        if (task.gpuFreq != null) {
          task.gpuFreq.releaseFiles();
        }

        this.monitorTask = null;
        timer.purge();
      }
    }
  }

  public final void startPolling(long period) {
    synchronized (timer) {
      // The same period with a live task is a no-op, so repeated calls don't restart the timer.
      if (period == this.period && this.monitorTask != null) {
        // Already polling at this period.
      } else {
        this.stopPolling();
        if (period != -1L) {
          this.monitorTask = new PercentageUpdateTask(this.getContext(), this.getMonitors());
          this.period = period;
          // The first run is immediate (delay 0), then it repeats every period milliseconds.
          this.timer.schedule(this.monitorTask, 0L, period);
        }
      }
    }
  }


  public final void setAnimated(boolean animated) {
    this.animated = animated;
    synchronized (this.entries) {
      Iterator<MonitorEntry> iterator = this.entries.iterator();

      while (iterator.hasNext()) {
        MonitorEntry entry = iterator.next();
        entry.view.setAnimated(animated);
      }

    }
  }

  public final void setMonitors(List<PanelConfig> configs) {
    synchronized (this.entries) {
      this.entries.clear();

      for (int i = 0; i < configs.size(); ++i) {
        MonitorEntry entry = new MonitorEntry();
        entry.config = configs.get(i);

        // Child i is reused for configuration i; the cast requires every child to be a
        // PercentageBarView.
        if (MonitorsLayout.this.getChildCount() > i) {
          entry.view = bindView(entry.config, (PercentageBarView) MonitorsLayout.this.getChildAt(i));
        } else {
          entry.view = bindView(entry.config, null);
        }

        this.entries.add(entry);
      }

      // Trims leftovers; for example, 5 children and 3 configurations removes children 3 and 4.
      if (MonitorsLayout.this.getChildCount() > this.entries.size()) {
        MonitorsLayout.this.removeViews(this.entries.size(), MonitorsLayout.this.getChildCount() - this.entries.size());
      }
    }

    this.invalidate();
  }

  @Override
  public final void setOrientation(int orientation) {
    super.setOrientation(orientation);
    synchronized (this.entries) {
      Iterator<MonitorEntry> iterator = this.entries.iterator();

      while (iterator.hasNext()) {
        MonitorEntry entry = iterator.next();
        LayoutParams params;
        // Rebuilds every entry's params so the zero-size axis follows the new orientation.
        if (this.getOrientation() == HORIZONTAL) {
          params = new LayoutParams(0, LayoutParams.MATCH_PARENT, entry.config.weight);
        } else {
          params = new LayoutParams(LayoutParams.MATCH_PARENT, 0, entry.config.weight);
        }

        this.updateViewLayout(entry.view, params);
      }

    }
  }

  public static final class MonitorEntry {
    public PercentageBarView view;
    public PanelConfig config;

  }

}
