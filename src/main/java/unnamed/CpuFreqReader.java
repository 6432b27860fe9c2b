/*
 * Reads CPU frequencies from the per-core sysfs cpufreq files. create builds a reader whose
 * constructor finds the overall min/max limits and a usable current-frequency file name, and keeps
 * each core's online file open; if that setup fails, create returns null. Each update call
 * refreshes every CoreState's online flag and frequency and recomputes avgFreq, opening
 * current-frequency files lazily and reopening them after errors. getFreqRange runs the same limit
 * scan statically without keeping files open, and close releases the held files.
 */
package unnamed;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class CpuFreqReader implements Closeable {
    @SuppressWarnings("unused")
    private static final String TAG = "Tinycore:" + CpuFreqReader.class.getSimpleName();
    /**
     * Candidate current-frequency file names, tried in order; the first one that parses as an int
     * on a core is then used for all cores.
     */
    private static final String[] CUR_FREQ_NAMES = new String[]{"scaling_cur_freq", "cpuinfo_cur_freq"};
    /**
     * Prefixes for the *_min_freq and *_max_freq limit files; cpuinfo is tried before scaling, and
     * the first pair that parses is used for that core.
     */
    private static final String[] FREQ_PREFIXES = new String[]{"cpuinfo", "scaling"};
    private final int coreCount;
    /**
     * Per-core state indexed by core number and refreshed by update; callers read it directly
     * after each update.
     */
    public final CoreState[] cores;
    /**
     * Kept open for the reader's whole life and reread from offset 0 in update; a null entry means
     * that core's online file could not be opened.
     */
    private final RandomAccessFile[] onlineFiles;
    /**
     * Opened lazily in update, then closed and nulled when a read fails, so the next update
     * reopens it.
     */
    private final RandomAccessFile[] curFreqFiles;
    public int maxFreq;
    private String curFreqName = null;
    private int minFreq;
    /**
     * Sum of the online cores' frequencies divided by the total core count, so offline cores pull
     * the average down.
     */
    public int avgFreq = 0;//平均数的频率,用的是除法

    private CpuFreqReader() {
        super();
        // The core count is cached statically by CpuUsageReader, and all three arrays are sized
        // from it.
        int cpuCount = coreCount = CpuUsageReader.getCpuCount();//总共的核心数目
        curFreqFiles = new RandomAccessFile[cpuCount];
        cores = new CoreState[cpuCount];
        onlineFiles = new RandomAccessFile[cpuCount];
        // If the limits can't be read, files opened so far are closed and construction aborts;
        // create turns that into null.
        if (!readFreqLimits()) {
            close();
            throw new RuntimeException("Could not read cpu freq");//初始读取
        }
    }

    public static CpuFreqReader create() {//cpu频率读取
        CpuFreqReader reader = null;
        try {
            // The RuntimeException from a failed setup is swallowed, so callers must check the
            // result for null.
            reader = new CpuFreqReader();
        } catch (RuntimeException e) {
            //ignore
        }
        return reader;
    }

    /**
     * Returns {min, max} across all cores, or null when no core has a readable current-frequency
     * file, no limits parsed, or max < min. Example: core0 limits 300000..1800000 and core4 limits
     * 500000..2400000 give {300000, 2400000}.
     */
    public static int[] getFreqRange() {//应该是获取频率范围
        int[] range = new int[2];
        int resultMinFreq = Integer.MAX_VALUE;
        int resultMaxFreq = -1;
        String freqName = null;

        RandomAccessFile maxFreqFile,
                minFreqFile,
                curFreqFile;

        int tempMinFreq;
        int tempMaxFreq;
        int cpuCount = CpuUsageReader.getCpuCount();

        for (int i = 0; i < cpuCount; i++) {
            RandomAccessFile onlineFile = null;
            try {
                onlineFile = new RandomAccessFile("/sys/devices/system/cpu/cpu" + i + "/online", "r");
            } catch (FileNotFoundException ignored) {
            } finally {
                FileUtils.closeQuietly(onlineFile);
            }

            tempMinFreq = Integer.MAX_VALUE;
            tempMaxFreq = -1;
            maxFreqFile = minFreqFile = curFreqFile = null;

            for (String freqPrefix : FREQ_PREFIXES) {
                try {
                    maxFreqFile = new RandomAccessFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/" + freqPrefix + "_max_freq", "r");
                    minFreqFile = new RandomAccessFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/" + freqPrefix + "_min_freq", "r");
                    String line = minFreqFile.readLine();
                    tempMinFreq = Integer.parseInt(line);
                    line = maxFreqFile.readLine();
                    tempMaxFreq = Integer.parseInt(line);
                    break;
                } catch (IOException | NumberFormatException ignored) {
                } finally {
                    FileUtils.closeQuietly(minFreqFile);
                    FileUtils.closeQuietly(maxFreqFile);
                }
            }

            // A core contributes to the overall range only if both of its limits parsed.
            if (tempMaxFreq != -1 && tempMinFreq != Integer.MAX_VALUE) {
                resultMaxFreq = Math.max(tempMaxFreq, resultMaxFreq);
                if (tempMinFreq < resultMinFreq) resultMinFreq = tempMinFreq;
            }

            curFreqFile = null;

            // The current-frequency name is probed only until one core provides it; later cores
            // skip the probe.
            if (freqName == null) {
                for (String prefixCheck : CUR_FREQ_NAMES) {
                    try {
                        curFreqFile = new RandomAccessFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/" + prefixCheck, "r");
                        String line = curFreqFile.readLine();
                        Integer.parseInt(line);
                        freqName = prefixCheck;
                        break;
                    } catch (IOException | NumberFormatException ignored) {
                    } finally {
                        FileUtils.closeQuietly(curFreqFile);
                    }
                }
            }
        }


        if (freqName == null ||
                resultMinFreq == Integer.MAX_VALUE || resultMaxFreq == -1
                || resultMaxFreq < resultMinFreq) {
            range = null;
        } else {
            range[0] = resultMinFreq;
            range[1] = resultMaxFreq;
        }

        return range;
    }

    /**
     * Opens every core's online file, leaving missing ones null. For each core it then creates the
     * CoreState, folds the parsed limits into the global min and max, and probes the
     * current-frequency name until one is found. It returns false if no name was found or no valid
     * range exists; maxFreq and minFreq are assigned only on success.
     */
    private boolean readFreqLimits() {
        int globalMax = -1;
        int globalMin = Integer.MAX_VALUE;
        int tempMax, tempMin;

        for (int i = 0; i < coreCount; i++) {
            try {
                onlineFiles[i] = new RandomAccessFile("/sys/devices/system/cpu/cpu" + i + "/online", "r");
            } catch (FileNotFoundException e) {
                onlineFiles[i] = null;
            }
        }

        for (int coreIndex = 0; coreIndex < coreCount; coreIndex++) {
            // The CoreState is created before the limits are read, so every core has one even when
            // its limits fail; update relies on this.
            cores[coreIndex] = new CoreState();

            tempMin = Integer.MAX_VALUE;
            tempMax = -1;
            RandomAccessFile maxFreqFile = null;
            RandomAccessFile minFreqFile = null;
            for (String freqPrefix : FREQ_PREFIXES) {
                try {
                    maxFreqFile = new RandomAccessFile("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/" + freqPrefix + "_max_freq", "r");
                    minFreqFile = new RandomAccessFile("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/" + freqPrefix + "_min_freq", "r");
                    String line = minFreqFile.readLine();

                    tempMin = Integer.parseInt(line);
                    line = maxFreqFile.readLine();
                    tempMax = Integer.parseInt(line);
                    if (tempMax > globalMax) globalMax = tempMax;
                    if (tempMin < globalMin) globalMin = tempMin;
                    break;
                } catch (IOException | NumberFormatException ignored) {
                    //ignored
                } finally {
                    FileUtils.closeQuietly(minFreqFile);
                    FileUtils.closeQuietly(maxFreqFile);
                }
            }

            if (curFreqName == null) {
                for (String prefixCheck : CUR_FREQ_NAMES) {
                    RandomAccessFile curFreqFile = null;
                    try {
                        curFreqFile = new RandomAccessFile("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/" + prefixCheck, "r");
                        String line = curFreqFile.readLine();
                        Integer.parseInt(line);
                        curFreqName = prefixCheck;
                    } catch (IOException | NumberFormatException ignored) {
                        //ignored
                    } finally {
                        FileUtils.closeQuietly(curFreqFile);
                    }
                    // Stops at the first name that parsed; the outer null check then skips the
                    // probe for the remaining cores.
                    if (curFreqName != null) break;
                }
            }
        }

        if (curFreqName == null)
            return false;
        if (globalMin == Integer.MAX_VALUE || globalMax == -1 || globalMax < globalMin) {
            return false;
        }
        maxFreq = globalMax;//频率最大
        minFreq = globalMin;
        return true;
    }

    /**
     * A core is online (1) when the first line of its online file contains '1'. It is offline (0)
     * when that line is null or the read fails, and online when it has no online file. Frequency
     * is read only for online cores, and an unreadable or unparsable value marks the core offline
     * for this round.
     */
    public final void update() {
        int avgCoreFreq = 0;
        for (int i = 0; i < coreCount; i++) {
            try {
                if (onlineFiles[i] != null) {
                    onlineFiles[i].seek(0L);
                    String line = onlineFiles[i].readLine();
                    cores[i].online = (line == null) ? 0 : (line.indexOf('1') != -1) ? 1 : 0;
                } else {
                    cores[i].online = 1;//在线了
                }
            } catch (IOException e) {
                cores[i].online = 0;
            }
            if (cores[i].online == 1) {
                try {
                    // Opened here, not in the constructor, and opened again here after an earlier
                    // failure closed it.
                    if (curFreqFiles[i] == null) {
                        curFreqFiles[i] = new RandomAccessFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/" + curFreqName, "r");
                    }
                    // Seeking back to 0 lets the same handle reread the file's current value on
                    // each update.
                    curFreqFiles[i].seek(0L);
                    String line = curFreqFiles[i].readLine();
                    cores[i].freq = Integer.parseInt(line);
                    avgCoreFreq += cores[i].freq;
                } catch (IOException | NumberFormatException e) {
                    cores[i].online = 0;
                    FileUtils.closeQuietly(curFreqFiles[i]);
                    curFreqFiles[i] = null;
                }
            }
        }
        // Example: four cores with two online at 1800000 and 1200000 give 3000000 / 4 = 750000.
        // Offline cores keep their previous freq but add nothing to the sum.
        avgFreq = avgCoreFreq / coreCount;
    }

    @Override
    public final void close() {
        for (int i = 0; i < coreCount; i++) {
            FileUtils.closeQuietly(curFreqFiles[i]);
            curFreqFiles[i] = null;
            FileUtils.closeQuietly(onlineFiles[i]);
            onlineFiles[i] = null;
        }
    }

    /**
     * Snapshot of one core: online is 1 or 0, and freq is the last parsed current frequency, which
     * is not reset when the core goes offline.
     */
    public static final class CoreState {
        public int online = 0;
        public int freq = 0;//频率
    }
}
