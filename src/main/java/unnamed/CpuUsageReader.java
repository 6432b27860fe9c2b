/*
 * Computes overall and per-core CPU load from /proc/stat. The constructor opens the file once and
 * takes a first sample. Each update rereads the file from the start and turns the change in busy
 * and idle tick counts since the last accepted sample into a load fraction. create returns null
 * when setup throws, and an IOException in update stops all later updates.
 */
package unnamed;

import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public final class CpuUsageReader implements Closeable {

    @SuppressWarnings("unused")
    private static final String TAG = CpuUsageReader.class.getSimpleName();
    /**
     * Static cache shared by all readers and by CpuFreqReader; it stays -1 until getCpuCount first
     * runs.
     */
    private static int cpuCount = -1;

    /**
     * Holds the same CpuTimeSample objects as coreSamples, copied by reference after each
     * successful update.
     */
    public final CpuTimeSample[] coreUsage;
    private final CpuTimeSample[] coreSamples;
    public final CpuTimeSample total;
    private final RandomAccessFile statFile;
    private final Tokenizer parser;

    private boolean failed;

    private CpuUsageReader() {
        super();
        // getCpuCount must run here first, because the static cpuCount it sets sizes coreUsage and
        // bounds the loops below.
        coreSamples = new CpuTimeSample[getCpuCount()];
        total = new CpuTimeSample();
        parser = new Tokenizer();
        failed = false;
        try {
            statFile = new RandomAccessFile("/proc/stat", "r");
        } catch (FileNotFoundException e) {
            throw new RuntimeException("CPU usage reading is not supported: there is a problem with the 'proc/stat' file.", e);
        }
        coreUsage = new CpuTimeSample[cpuCount];
        for (int i = 0; i < cpuCount; i++) {
            coreSamples[i] = new CpuTimeSample();
        }
        // The first sample is compared against zeroed totals, so its load is the busy fraction
        // since the counters started.
        update();
    }

    public static boolean isSupported() {
        // On Android O and later this returns false without probing; on earlier versions it builds
        // and closes a reader only to test that /proc/stat opens and parses.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            CpuUsageReader reader = create();
            if (reader == null) return false;
            reader.close();
            return true;
        }else{
            return false;
        }

    }

    public static CpuUsageReader create() {
        CpuUsageReader reader = null;
        try {
            reader = new CpuUsageReader();
        } catch (RuntimeException e) {//错误 意味着 不支持
            e.printStackTrace();
            //ignore, just return null
        }
        return reader;
    }

    /**
     * Counts entries named cpu plus one or two digits under /sys/devices/system/cpu, defaults to 1
     * when none are listed, and caches the result for the process.
     */
    public static int getCpuCount() {
        if (cpuCount != -1) {
            return cpuCount;
        }

        int numCpus = 1;
        FileFilter cpuFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]{1,2}", pathname.getName());
            }
        };

        File devicesSystemCpu = new File("/sys/devices/system/cpu/");
        File[] cpuFiles = devicesSystemCpu.listFiles(cpuFilter);
        if (cpuFiles != null && cpuFiles.length > 0) {
            numCpus = cpuFiles.length;//cpu 的数目
        }

        cpuCount = numCpus;
        return numCpus;
    }

    public final void update() {
        //读取 整个cpu负载
        if (failed) return;
        try {
            statFile.seek(0L);

            // The first line is the aggregate cpu line. Its fields are read at indices 2 to 8, one
            // higher than the per-core lines, with index 5 as idle and the other six summed as
            // busy.
            String[] split = parser.split(statFile.readLine());
            long idle = Long.parseLong(split[5]);
            long cpu = Long.parseLong(split[2]) + Long.parseLong(split[3]) + Long.parseLong(split[4])
                    + Long.parseLong(split[6]) + Long.parseLong(split[7]) + Long.parseLong(split[8]);

            float load = (float) (cpu - total.totalTime);
            // Example: previous busy 1000 and idle 3000, now busy 1300 and idle 3700, give 300 /
            // 1000 = 0.3.
            load = load / (cpu + idle - (total.totalTime + total.idleTime));
            // load == load rejects NaN, such as when no ticks have passed. Out-of-range values are
            // rejected as well; in both cases the old totals are kept, so the next delta spans
            // both intervals.
            if (load == load && load <= 1 && load >= 0) {
                total.loadFraction = load;
                total.totalTime = cpu;
                total.idleTime = idle;
            }

            // Reads up to cpuCount further lines, and a line that doesn't start with cpu still
            // uses up one iteration. The core index comes from the digits after cpu, so lines need
            // not be in order.
            for (int i = 0; i < cpuCount; i++) {
                String line = statFile.readLine();
                if (line != null && line.startsWith("cpu")) {
                    int cpuNum = Integer.parseInt(line.substring(3, line.indexOf(' ')));
                    split = parser.split(line);
                    // A line with too few fields reports zero load and leaves that core's stored
                    // totals unchanged.
                    if (split.length < 8) {
                        coreSamples[cpuNum].loadFraction = 0;
                        continue;
                    }
                    idle = Long.parseLong(split[4]);
                    cpu = Long.parseLong(split[1]) + Long.parseLong(split[2]) + Long.parseLong(split[3])
                            + Long.parseLong(split[5]) + Long.parseLong(split[6]) + Long.parseLong(split[7]);

                    load = (float) (cpu - coreSamples[cpuNum].totalTime);
                    load = load / (cpu + idle - (coreSamples[cpuNum].totalTime + coreSamples[cpuNum].idleTime));
                    // Unlike the total, per-core load is not range-checked; NaN gives zero load
                    // and keeps the old totals.
                    if (load == load) {
                        coreSamples[cpuNum].loadFraction = load;
                        coreSamples[cpuNum].totalTime = cpu;
                        coreSamples[cpuNum].idleTime = idle;
                    } else coreSamples[cpuNum].loadFraction = 0;
                }
            }
            System.arraycopy(coreSamples, 0, coreUsage, 0, cpuCount);
        } catch (IOException e) {
            // Only IOException is caught here. A parse error propagates to the caller, and during
            // construction it makes create return null.
            failed = true;
        }
    }

    @Override
    public final void close() {//关闭时 关闭文件
        FileUtils.closeQuietly(statFile);
    }
}
