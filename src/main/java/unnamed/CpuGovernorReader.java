/*
 * Returns the first line of cpu0's scaling_governor file as the CPU governor name, read through
 * FileUtils.readFirstLine.
 */
package unnamed;

public final class CpuGovernorReader {
    private static final String[] FILE_NAMES = new String[]{"cpuinfo", "scaling"};

    //所采用的governor 模式的 读取
    public static String readGovernor() {
        String governorPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
        return FileUtils.readFirstLine(governorPath);
    }
}
