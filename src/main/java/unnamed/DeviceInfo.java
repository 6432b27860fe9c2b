/*
 * Lazily builds one process-wide snapshot of hardware capabilities by querying each reader class
 * once, then hands the same immutable instance to every caller.
 */
package unnamed;

public final class DeviceInfo {

    private static volatile DeviceInfo instance = null;

    public final boolean hasCpuFreqRange;
    public final int[] cpuFreqRange;
    public final long totalMemory;
    public final boolean cpuTemperatureSupported;
    public final boolean gpuSupported;
    public final boolean cpuUsageSupported;
    public final int gpuType;
    public final int cpuCount;

    private DeviceInfo() {
        cpuCount = CpuUsageReader.getCpuCount();
        cpuUsageSupported = CpuUsageReader.isSupported();
        cpuFreqRange = CpuFreqReader.getFreqRange();
        // A null range from getFreqRange leaves this flag false, so callers can test the flag
        // instead of the array.
        hasCpuFreqRange = cpuFreqRange != null;
        totalMemory = MemoryReader.readTotalMem();
        cpuTemperatureSupported = CpuTemperatureReader.isSupported();
        gpuSupported = GpuFreqReader.isSupported();
        gpuType = GpuFreqReader.getType();
    }

    public static DeviceInfo getInstance() {
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from both constructing it.
        DeviceInfo i = instance;
        if (i == null) {
            synchronized (DeviceInfo.class) {
                i = instance;
                if (i == null) {
                    i = instance = new DeviceInfo();
                }
            }
        }
        return i;
    }

}
