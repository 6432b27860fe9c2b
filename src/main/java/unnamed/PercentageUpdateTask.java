/*
 * A timer task that fills a list of monitor views with percentage values. Each run walks the item
 * list while holding the list's lock and reads each data source at most once per run, using done
 * flags and cached values, so several items of the same type share one reading. It then hands the
 * value, or a per-core array, to the item's view and requests a redraw. At the end of a run the
 * flags are cleared so the next run reads fresh data, and null readers are skipped or shown as
 * zero.
 */
package unnamed;

import android.content.Context;

import java.util.List;
import java.util.TimerTask;

public final class PercentageUpdateTask extends TimerTask {
    private final MemoryReader memory;
    public final CpuFreqReader cpuFrequency;
    /**
     * One slot per CPU as counted by CpuUsageReader, holding current frequency divided by maximum
     * frequency. The array is reused across runs and cloned before it is handed to a view.
     */
    private final float[] coreFreqRatios;
    public final GpuFreqReader gpuFreq;
    public final CpuUsageReader cpuTime;
    public final CpuTemperatureReader cpuTemperature;
    private final List<MonitorsLayout.MonitorEntry> items;
    private final BatteryReceiver battery;
    /**
     * Per-core load fractions copied from the usage reader, sized like coreFreqRatios.
     */
    private final float[] coreLoads;
    /**
     * Each done flag is set once its source has been read in the current run, so later items of
     * that type reuse the cached value.
     */
    private boolean cpuUsageDone = false;
    private boolean cpuFreqDone = false;
    private boolean memoryDone = false;
    private boolean temperatureDone = false;
    private boolean gpuLoadDone = false;
    private boolean gpuFreqDone = false;
    /**
     * When true, run returns before touching any item.
     */
    private boolean cancelled = false;
    private float cachedMemoryUsage;
    private float cachedTemperature;
    private float cachedFreqRatio = 0.0f;
    private float cachedGpuLoad;
    private float cachedGpuFreqRatio;

    /**
     * The list is kept by reference and locked during each run, so changes made elsewhere while
     * holding the same monitor cannot interleave with a pass.
     */
    public PercentageUpdateTask(Context context, List<MonitorsLayout.MonitorEntry> items) {
        this.items = items;
        cpuTime = CpuUsageReader.create();
        cpuFrequency = CpuFreqReader.create();
        memory = MemoryReader.create(context);
        battery = BatteryReceiver.getInstance();
        gpuFreq = GpuFreqReader.create();
        int coreCount = CpuUsageReader.getCpuCount();
        coreLoads = new float[coreCount];
        coreFreqRatios = new float[coreCount];
        cpuTemperature = CpuTemperatureReader.create();
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        try {
            if (this.cancelled) {
                return;
            }
            synchronized (this.items) {
                for (MonitorsLayout.MonitorEntry item : this.items) {
                    // Going by the readers used, the types are 0 memory, 1 CPU load, 2 CPU
                    // frequency, 3 battery level, 4 CPU temperature, 5 battery temperature, 6 GPU
                    // load and 7 GPU frequency. An unmatched type leaves the view's value
                    // unchanged but still invalidates it.
                    switch (item.config.type) {
                        case 0:
                            if (!this.memoryDone && this.memory != null) {
                                this.cachedMemoryUsage = this.memory.getUsage();
                                this.memoryDone = true;
                            }
                            item.view.setPercentage(this.cachedMemoryUsage);
                            break;
                        case 1:
                            if (!this.cpuUsageDone && this.cpuTime != null) {
                                this.cpuTime.update();
                                CpuTimeSample[] samples = this.cpuTime.coreUsage;
                                // Copying only the shorter length avoids index errors when the
                                // reader reports a different core count from the one used to size
                                // the arrays.
                                int count = Math.min(this.coreLoads.length, samples.length);
                                for (int i = 0; i < count; i++) {
                                    this.coreLoads[i] = samples[i].loadFraction;
                                }
                                this.cpuUsageDone = true;
                            }
                            // -2 selects the single total value. Any other setting sends the whole
                            // per-core array, cloned so the view never shares the task's reused
                            // buffer.
                            if (item.config.showOnlyCore == -2) {
                                item.view.setPercentage(this.cpuTime != null ? this.cpuTime.total.loadFraction : 0.0f);
                                break;
                            } else {
                                item.view.setPercentagesNoMode(this.coreLoads.clone());
                                break;
                            }
                        case 2:
                            if (!this.cpuFreqDone && this.cpuFrequency != null) {
                                this.cpuFrequency.update();
                                CpuFreqReader.CoreState[] coreStates = this.cpuFrequency.cores;
                                int count = Math.min(this.coreFreqRatios.length, coreStates.length);
                                for (int i = 0; i < count; i++) {
                                    // Offline cores show 0. For example, a core at 1,200,000 with
                                    // a maximum of 2,400,000 shows 0.5.
                                    if (coreStates[i].online == 1) {
                                        this.coreFreqRatios[i] = (float) coreStates[i].freq / this.cpuFrequency.maxFreq;
                                    } else {
                                        this.coreFreqRatios[i] = 0.0f;
                                    }
                                }
                                // The cast happens before the division, so avgFreq / maxFreq is a
                                // float ratio rather than an integer quotient that would drop to
                                // 0.
                                this.cachedFreqRatio = (float) this.cpuFrequency.avgFreq / this.cpuFrequency.maxFreq;
                                this.cpuFreqDone = true;
                            }
                            if (item.config.showOnlyCore == -2) {
                                item.view.setPercentage(this.cachedFreqRatio);
                                break;
                            } else {
                                item.view.setPercentagesNoMode(this.coreFreqRatios.clone());
                                break;
                            }
                        case 3:
                            // Battery values are read from the shared BatteryReceiver for every
                            // item, without caching.
                            item.view.setPercentage(this.battery.batteryLevel);
                            break;
                        case 4:
                            if (this.cpuTemperature != null) {
                                if (!this.temperatureDone) {
                                    this.cpuTemperature.update();
                                    // The reading is divided by 100 before display; for example,
                                    // 45 becomes 0.45.
                                    this.cachedTemperature = this.cpuTemperature.temperature / 100.0f;
                                }
                                this.temperatureDone = true;
                                item.view.setPercentage(this.cachedTemperature);
                            }
                            break;
                        case 5:
                            item.view.setPercentage(this.battery.temperature / 100.0f);
                            break;
                        case 6:
                            // GPU load is read only when GpuFreqReader.isSpecialType returns true.
                            // Otherwise the view shows 0.
                            if (this.gpuFreq != null && GpuFreqReader.isSpecialType()) {
                                if (!this.gpuLoadDone) {
                                    this.gpuFreq.updateLoad();
                                    this.cachedGpuLoad = this.gpuFreq.load;
                                    this.gpuLoadDone = true;
                                }
                                item.view.setPercentage(this.cachedGpuLoad);
                                break;
                            } else {
                                item.view.setPercentage(0.0f);
                                break;
                            }
                        case 7:
                            if (this.gpuFreq == null) {
                                item.view.setPercentage(0.0f);
                                break;
                            } else {
                                if (!this.gpuFreqDone) {
                                    this.gpuFreq.updateFreq();
                                    // Like the CPU ratio, the current frequency is cast before
                                    // dividing by the maximum. For example, 300 over 600 gives
                                    // 0.5.
                                    this.cachedGpuFreqRatio = (float) this.gpuFreq.curFreq / this.gpuFreq.maxFreq;
                                    this.gpuFreqDone = true;
                                }
                                item.view.setPercentage(this.cachedGpuFreqRatio);
                                break;
                            }
                    }
                    // run executes off the UI thread when driven by a Timer, and postInvalidate
                    // schedules the redraw onto the UI thread.
                    item.view.postInvalidate();
                }
            }
            // The flags are reset only after a full pass. An exception is printed and rethrown
            // wrapped, and a Timer whose task throws stops running all of its tasks.
            this.cpuUsageDone = false;
            this.cpuFreqDone = false;
            this.memoryDone = false;
            this.temperatureDone = false;
            this.gpuFreqDone = false;
            this.gpuLoadDone = false;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
