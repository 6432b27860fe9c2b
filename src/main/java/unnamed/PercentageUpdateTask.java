package unnamed;

import android.content.Context;

import java.util.List;
import java.util.TimerTask;

/**
 * Timer task that refreshes every monitor view. Each source is read at most once per run, even
 * when several entries show it. The *Done flags are cleared after the loop so the next run reads
 * fresh data.
 */
public final class PercentageUpdateTask extends TimerTask {
    private final MemoryReader battery;
    public final CpuFreqReader cpuFrequency;
    private final float[] coreTotals;
    public final GpuFreqReader cpuIdle;
    public final CpuUsageReader cpuTime;
    public final GpuMonitor gpu;
    private final List<MonitorsLayout.MonitorEntry> items;
    private final BatteryReceiver memory;
    private final float[] coreValues;
    private boolean cpuFreqDone = false;
    private boolean cpuTimeDone = false;
    private boolean batteryDone = false;
    private boolean gpuDone = false;
    private boolean drainDone = false;
    private boolean timeDone = false;
    private boolean cancelled = false;
    private float cachedLevel;
    private float cachedRatio;
    private float cachedTotalRatio = 0.0f;
    private float cachedDrainRatio;
    private float cachedTimeRatio;

    public PercentageUpdateTask(Context context, List<MonitorsLayout.MonitorEntry> items) {
        this.items = items;
        cpuTime = CpuUsageReader.create();
        cpuFrequency = CpuFreqReader.create();
        battery = MemoryReader.create(context);
        memory = BatteryReceiver.getInstance();
        cpuIdle = GpuFreqReader.create();
        int coreCount = CpuUsageReader.getCpuCount();
        coreValues = new float[coreCount];
        coreTotals = new float[coreCount];
        gpu = GpuMonitor.create();
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        try {
            if (this.cancelled) {
                return;
            }
            // Other code must lock the same list when changing it, or the iteration can fail.
            synchronized (this.items) {
                for (MonitorsLayout.MonitorEntry item : this.items) {
                    switch (item.config.type) {
                        case 0:
                            if (!this.batteryDone && this.battery != null) {
                                this.cachedLevel = this.battery.getUsage();
                                this.batteryDone = true;
                            }
                            item.view.setPercentage(this.cachedLevel);
                            break;
                        case 1:
                            if (!this.cpuFreqDone && this.cpuTime != null) {
                                this.cpuTime.update();
                                CpuTimeSample[] samples = this.cpuTime.coreUsage;
                                // Copies only as many cores as both arrays hold, so any extra
                                // slots keep their old values.
                                int count = Math.min(this.coreValues.length, samples.length);
                                for (int i = 0; i < count; i++) {
                                    this.coreValues[i] = samples[i].loadFraction;
                                }
                                this.cpuFreqDone = true;
                            }
                            // displayMode -2 shows one total value; any other mode shows per-core
                            // values.
                            if (item.config.showOnlyCore == -2) {
                                item.view.setPercentage(this.cpuTime != null ? this.cpuTime.total.loadFraction : 0.0f);
                                break;
                            } else {
                                item.view.setPercentagesNoMode(this.coreValues.clone());
                                break;
                            }
                        case 2:
                            if (!this.cpuTimeDone && this.cpuFrequency != null) {
                                this.cpuFrequency.update();
                                CpuFreqReader.CoreState[] coreStates = this.cpuFrequency.cores;
                                int count2 = Math.min(this.coreTotals.length, coreStates.length);
                                for (int i2 = 0; i2 < count2; i2++) {
                                    // Offline cores read as 0. A maxFreq of 0 gives Infinity or
                                    // NaN rather than an exception.
                                    if (coreStates[i2].online == 1) {
                                        this.coreTotals[i2] = ((float) coreStates[i2].freq) / ((float) this.cpuFrequency.maxFreq);
                                    } else {
                                        this.coreTotals[i2] = 0.0f;
                                    }
                                }
                                // For example, avgFreq 1200000 over maxFreq 2400000 gives 0.5.
                                this.cachedTotalRatio = ((float) this.cpuFrequency.avgFreq) / ((float) this.cpuFrequency.maxFreq);
                                this.cpuTimeDone = true;
                            }
                            if (item.config.showOnlyCore == -2) {
                                item.view.setPercentage(this.cachedTotalRatio);
                                break;
                            } else {
                                item.view.setPercentagesNoMode(this.coreTotals.clone());
                                break;
                            }
                        case 3:
                            item.view.setPercentage(this.memory.batteryLevel);
                            break;
                        case 4:
                            if (this.gpu != null) {
                                if (!this.gpuDone) {
                                    this.gpu.update();
                                    this.gpuDone = true;
                                    // Scales 0–100 to 0–1, so 45 becomes 0.45.
                                    this.cachedRatio = this.gpu.temperature / 100.0f;
                                }
                                this.gpuDone = true;
                                item.view.setPercentage(this.cachedRatio);
                            }
                            break;
                        case 5:
                            item.view.setPercentage(this.memory.temperature / 100.0f);
                            break;
                        case 6:
                            // Without the special GPU type, the view shows 0.
                            if (this.cpuIdle != null && GpuFreqReader.isSpecialType()) {
                                if (!this.drainDone) {
                                    this.cpuIdle.updateLoad();
                                    this.cachedDrainRatio = this.cpuIdle.load;
                                    this.drainDone = true;
                                }
                                item.view.setPercentage(this.cachedDrainRatio);
                                break;
                            } else {
                                item.view.setPercentage(0.0f);
                                break;
                            }
                        case 7:
                            if (this.cpuIdle == null) {
                                item.view.setPercentage(0.0f);
                                break;
                            } else {
                                if (!this.timeDone) {
                                    this.cpuIdle.updateFreq();
                                    this.cachedTimeRatio = ((float) this.cpuIdle.curFreq) / ((float) this.cpuIdle.maxFreq);
                                    this.timeDone = true;
                                }
                                item.view.setPercentage(this.cachedTimeRatio);
                                break;
                            }
                    }
                    // postInvalidate is used because run executes on the timer thread, not the UI
                    // thread.
                    item.view.postInvalidate();
                }
            }
            // An exception skips these resets and is rethrown. An uncaught exception ends a
            // java.util.Timer's thread, so no later runs follow.
            this.cpuFreqDone = false;
            this.cpuTimeDone = false;
            this.batteryDone = false;
            this.gpuDone = false;
            this.timeDone = false;
            this.drainDone = false;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
