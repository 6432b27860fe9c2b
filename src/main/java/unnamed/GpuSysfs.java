/*
 * Probes lists of kernel sysfs paths for GPU governor, current, minimum and maximum frequency, and
 * busy data, keeping the first readable file of each kind. The static tables are parallel arrays:
 * freqScales and governorTypes are indexed by the position found in maxFreqPaths, and busyTypes by
 * the position found in busyPaths. getInstance builds the single instance lazily, so probing
 * happens once. computeValue then reports how much of the file set is readable as a level from 0
 * to 3, and parseLoad turns a busy-file line into a load fraction according to busyType.
 */
package unnamed;

import java.io.File;

public final class GpuSysfs extends CachedIntValue {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static GpuSysfs instance;
    protected static final String[] governorPaths;
    protected static final String[] curFreqPaths;
    protected static final String[] minFreqPaths;
    protected static final String[] maxFreqPaths;
    protected static final String[] busyPaths;
    protected static final int[] freqScales;
    protected static final byte[] governorTypes;
    protected static final byte[] busyTypes;
    /**
     * curFreqFile and governorFile are set by field initializers, which run before the constructor
     * body, independently of the max-path search. Each is null when none of its candidate paths is
     * readable.
     */
    public final File curFreqFile = findReadableFile(curFreqPaths);
    public final File governorFile = findReadableFile(governorPaths);
    public final File maxFreqFile;
    public final File minFreqFile;
    /**
     * 0 when no max-frequency file was found, 1 when separate min and max files are used, and 2
     * when a single file serves as both.
     */
    protected final byte governorType;
    /**
     * Copied from freqScales for the chosen max path, or 1000 when no max path was readable.
     */
    protected final int freqScale;
    public final File busyFile;
    /**
     * Selects how parseLoad reads a line: 1 for space-separated numbers, 2 for a single whole
     * percentage, and 0 when no busy file exists.
     */
    protected final byte busyType;

    /**
     * Returns the position of the first readable path, or -1, so callers can index the parallel
     * tables. Readability is checked only at the moment of the call.
     */
    private static int findReadableIndex(String[] paths) {
        for (int i = 0; i < paths.length; i++) {
            final File file = new File(paths[i]);
            if (file.canRead()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does the same search as findReadableIndex but returns the File itself, or null.
     */
    private static File findReadableFile(String[] paths) {
        for (String path : paths) {
            final File file = new File(path);
            if (file.canRead()) {
                return file;
            }
        }
        return null;
    }

    static {
        // Candidates are tried in array order, so when several of them exist on one device the
        // earliest entry wins.
        String[] strArr = new String[9];
        strArr[0] = "/sys/class/kgsl/kgsl-3d0/devfreq/governor";
        strArr[1] = "/sys/devices/11800000.mali/dvfs_governor";
        strArr[2] = "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/devfreq/governor";
        strArr[3] = "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/governor";
        strArr[4] = "/sys/devices/system/gpu/governor";
        strArr[5] = "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/pwrscale/trustzone/governor";
        strArr[6] = "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/pwrscale/trustzone/governor";
        strArr[7] = "/sys/class/kgsl/kgsl-3d0/pwrscale/trustzone/governor";
        strArr[8] = "/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/devfreq/1c00000.qcom,kgsl-3d0/governor";
        governorPaths = strArr;
        String[] strArr2 = new String[12];
        strArr2[0] = "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq";
        strArr2[1] = "/sys/devices/11800000.mali/clock";
        strArr2[2] = "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk";
        strArr2[3] = "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency";
        strArr2[4] = "/sys/devices/system/gpu/current_freq";
        strArr2[5] = "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpuclk";
        strArr2[6] = "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/gpuclk";
        strArr2[7] = "/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpuclk";
        strArr2[8] = "/sys/class/kgsl/kgsl-3d0/gpuclk";
        strArr2[9] = "/sys/class/devfreq/gr3d/cur_freq";
        strArr2[10] = "/sys/kernel/tegra_gpu/gpu_rate";
        strArr2[11] = "/sys/class/devfreq/dfrgx/cur_freq";
        curFreqPaths = strArr2;
        String[] strArr3 = new String[11];
        strArr3[0] = "/sys/class/kgsl/kgsl-3d0/devfreq/min_freq";
        strArr3[1] = "/sys/devices/11800000.mali/dvfs_min_lock";
        strArr3[2] = "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/devfreq/min_freq";
        strArr3[3] = "/sys/devices/system/gpu/min_freq";
        strArr3[4] = "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/devfreq/min_freq";
        strArr3[5] = "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/devfreq/min_freq";
        strArr3[6] = "/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/devfreq/min_freq";
        strArr3[7] = "/sys/class/kgsl/kgsl-3d0/min_gpuclk";
        strArr3[8] = "/sys/class/devfreq/gr3d/min_freq";
        strArr3[9] = "/sys/kernel/tegra_gpu/gpu_available_rates";
        strArr3[10] = "/sys/class/devfreq/dfrgx/min_freq";
        minFreqPaths = strArr3;
        String[] strArr4 = new String[12];
        strArr4[0] = "/sys/class/kgsl/kgsl-3d0/devfreq/max_freq";
        strArr4[1] = "/sys/devices/11800000.mali/dvfs_max_lock";
        strArr4[2] = "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/max_gpuclk";
        strArr4[3] = "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/frequency_list";
        strArr4[4] = "/sys/devices/system/gpu/max_freq";
        strArr4[5] = "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/max_gpuclk";
        strArr4[6] = "/sys/devices/platform/kgsl-2d0.0/kgsl/kgsl-2d0/max_gpuclk";
        strArr4[7] = "/sys/devices/soc.0/1c00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/max_gpuclk";
        strArr4[8] = "/sys/class/kgsl/kgsl-3d0/max_gpuclk";
        strArr4[9] = "/sys/class/devfreq/gr3d/max_freq";
        strArr4[10] = "/sys/kernel/tegra_gpu/gpu_available_rates";
        strArr4[11] = "/sys/class/devfreq/dfrgx/max_freq";
        maxFreqPaths = strArr4;
        String[] strArr5 = new String[6];
        strArr5[0] = "/sys/devices/fdb00000.qcom,kgsl-3d0/kgsl/kgsl-3d0/gpubusy";
        strArr5[1] = "/sys/devices/11800000.mali/norm_utilization";
        strArr5[2] = "/sys/class/misc/mali0/device/utilization";
        strArr5[3] = "/sys/devices/platform/omap/pvrsrvkm.0/sgxfreq/gpubusy";
        strArr5[4] = "/sys/devices/platform/kgsl-3d0.0/kgsl/kgsl-3d0/gpubusy";
        strArr5[5] = "/sys/class/kgsl/kgsl-3d0/gpubusy";
        busyPaths = strArr5;
        // freqScales and governorTypes are looked up with the index found in maxFreqPaths, so they
        // must keep that list's length and order. A minFreqPaths index is shifted by one from 3 on
        // to read governorTypes, since that list has no entry for max path 3.
        freqScales = new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 0};
        governorTypes = new byte[]{1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 2, 1};
        // busyTypes parallels busyPaths entry for entry.
        busyTypes = new byte[]{1, 2, 2, 1, 1, 1};
        instance = null;
    }

    private GpuSysfs() {
        File maxFile;
        File realMinFile;
        File realBusyFile = null;
        // The max path decides governorType and freqScale. When no max path is readable, the min
        // list is not searched and both files stay null.
        int index = findReadableIndex(maxFreqPaths);
        if (index == -1) {
            maxFile = null;
            realMinFile = null;
            this.governorType = 0;
            this.freqScale = 1000;
        } else if (governorTypes[index] == 2) {
            File realMaxFile = new File(maxFreqPaths[index]);
            maxFile = realMaxFile;
            realMinFile = realMaxFile;
            this.governorType = 2;
            this.freqScale = freqScales[index];
        } else {
            maxFile = new File(maxFreqPaths[index]);
            this.governorType = 1;
            this.freqScale = freqScales[index];
            int minIndex = findReadableIndex(minFreqPaths);
            // A min entry whose shifted table value is 2 is not used as a separate min file. For
            // example, minIndex 9 maps to governorTypes[10] = 2, so that path leaves minFreqFile
            // null.
            if (minIndex == -1 || governorTypes[minIndex < 3 ? minIndex : minIndex + 1] == 2) {
                realMinFile = null;
            } else {
                realMinFile = new File(minFreqPaths[minIndex]);
            }
        }
        this.maxFreqFile = maxFile;
        this.minFreqFile = realMinFile;
        int busyIndex = -1;
        int i = 0;
        // The loop stops at the first readable busy path and keeps its index for the busyTypes
        // lookup.
        while (true) {
            if (i < busyPaths.length) {
                File file = new File(busyPaths[i]);
                if (file.canRead()) {
                    busyIndex = i;
                    realBusyFile = file;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        if (realBusyFile != null) {
            this.busyFile = realBusyFile;
            this.busyType = busyTypes[busyIndex];
            return;
        }
        this.busyFile = null;
        this.busyType = 0;
    }

    public static GpuSysfs getInstance() {
        GpuSysfs gpuSysfs;
        synchronized (GpuSysfs.class) {
            if (instance == null) {
                instance = new GpuSysfs();
            }
            gpuSysfs = instance;
        }
        return gpuSysfs;
    }

    /**
     * Under type 1, the line "30 100" takes the first and the last space-separated numbers and
     * returns 30 / 100 = 0.3; a zero second number gives infinity or NaN through float division.
     * Under type 2, "45" returns 0.45. A type 1 line without a space, busyType 0, or a non-numeric
     * field throws NumberFormatException.
     */
    public final float parseLoad(String line) {
        switch (this.busyType) {
            case 1:
                String busy = line.trim();
                int separatorOffset = busy.indexOf(' ');
                if (separatorOffset != -1) {
                    int busyVal = Integer.parseInt(busy.substring(0, separatorOffset));
                    int idleOffset = busy.lastIndexOf(' ');
                    if (idleOffset != -1) {
                        int idleVal = Integer.parseInt(busy.substring(idleOffset + 1));
                        return (float) busyVal / idleVal;
                    }
                    break;
                }
                break;
            case 2:
                return Integer.parseInt(line) / 100.0f;
        }
        throw new NumberFormatException();
    }

    @Override // unnamed.CachedIntValue
    protected final int computeValue() {
        // Readability is checked again on each call, so the level follows the current file
        // permissions. The level is 0 without readable current and max files, and 1 once both are
        // readable. It is 2 when min and governor files are also readable, and 3 when a busy file
        // is readable as well.
        if (this.curFreqFile == null || !this.curFreqFile.canRead()) {
            return 0;
        }
        if (this.maxFreqFile != null && this.maxFreqFile.canRead()) {
            if (this.minFreqFile != null && this.minFreqFile.canRead()) {
                // Without a readable governor file the level stays at 1, even when the min file is
                // readable.
                if (this.governorFile == null || !this.governorFile.canRead()) {
                    return 1;
                }
                if (this.busyFile != null && this.busyFile.canRead()) {
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public final int getFreqScale() {
        return this.freqScale;
    }

    public final byte getGovernorType() {
        return this.governorType;
    }

    public final byte getBusyType() {
        return this.busyType;
    }
}
