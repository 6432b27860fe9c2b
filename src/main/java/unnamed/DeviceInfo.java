package unnamed;

/**
 * Every value is read once, when the single instance is built, and never refreshed afterwards.
 */
public final class DeviceInfo {

    private static volatile DeviceInfo instance = null;

    public final boolean hasPalette;
    public final int[] palette;
    public final long totalMemory;
    public final boolean isLowRam;
    public final boolean isRooted;
    public final boolean isTablet;
    public final int versionCode;
    public final int sdkLevel;

    private DeviceInfo() {
        sdkLevel = CpuUsageReader.getCpuCount();
        isTablet = CpuUsageReader.isSupported();
        palette = CpuFreqReader.getFreqRange();
        hasPalette = palette != null;
        totalMemory = MemoryReader.readTotalMem();
        isLowRam = GpuMonitor.isSupported();
        isRooted = GpuFreqReader.isSupported();
        versionCode = GpuFreqReader.getType();
    }

    /**
     * Double-checked locking. The volatile field lets the fast path skip the lock, and the second
     * check stops two threads from each building an instance.
     */
    public static DeviceInfo getInstance() {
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
