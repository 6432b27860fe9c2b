/*
 * Reads GPU frequency limits, governor, current frequency and load through a static GpuSysfs
 * configuration. The constructor resolves that configuration once and reads the limits and
 * governor. It keeps the current-frequency file open, and the load file too if it can be read; any
 * missing or unparsable required value becomes UnsupportedOperationException. The synchronized
 * create records the outcome in supportState, which isSupported and getType use so they probe only
 * once. updateFreq and updateLoad reread the held files until an error sets failed, and
 * releaseFiles closes them.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Optional;

public final class GpuFreqReader {
    public final int maxFreq;
    public final String governor;
    public final int minFreq;
    public float load = 0.0F;
    public int curFreq;
    /**
     * Static flag: 1 if the last constructed reader could read its load file, 0 if it could not,
     * -1 before any attempt.
     */
    private static int loadAvailable = -1;
    /**
     * -1 means untried, 1 follows a successful create and 0 a failed one; once it is 0, every
     * later create returns null without retrying.
     */
    private static int supportState = -1;//没读取过吧
    /**
     * Resolved once and shared by all readers; it stays null while getInstance reports not
     * positive, so later constructions check again.
     */
    private static GpuSysfs gpuConfig;
    private final RandomAccessFile curFreqFile;
    private final RandomAccessFile loadFile;
    /**
     * Raw values are integer-divided by this scale, e.g. a raw 585000000 with divisor 1000000
     * gives 585.
     */
    private final int divisor;
    private boolean failed = false;

    private GpuFreqReader() {
        super();
        if(gpuConfig == null) {
            GpuSysfs config = GpuSysfs.getInstance();
            gpuConfig = config.isPositive() ? config : null;
        }
        if(gpuConfig == null)
            throw new UnsupportedOperationException("No supported GPU config found!");
        divisor = gpuConfig.getFreqScale();
        try {
            // Type 1 reads max and an optional min from separate files; min falls back to 0 when
            // there is no min file or its first line is null.
            if (gpuConfig.getGovernorType() == 1) {
                maxFreq = Integer.parseInt(
                        FileUtils.readFirstLine(gpuConfig.maxFreqFile))/divisor;//最大频率读取
                minFreq = gpuConfig.minFreqFile == null ? 0 :
                        Optional.ofNullable(
                                FileUtils.readFirstLine(
                                        gpuConfig.minFreqFile))
                                .map(Integer::parseInt).orElse(0)/divisor;
            } else if(gpuConfig.getGovernorType() == 2){
                // Type 2 takes min and max from the first two entries of the sorted list read from
                // the max file.
                int[] freqs = FileUtils.readSortedPositiveInts(gpuConfig.maxFreqFile);
                minFreq = freqs[0]/divisor;
                maxFreq = freqs[1]/divisor;
            } else{
                throw new UnsupportedOperationException("Should not be reached");
            }
            if(gpuConfig.governorFile != null) {
                governor = FileUtils.readFirstLine(gpuConfig.governorFile);
            } else governor = null;
        } catch(NullPointerException | NumberFormatException e){
            // Null or unparsable values are rethrown as UnsupportedOperationException, so create
            // treats them as no support.
            throw new UnsupportedOperationException(e);
        }

        RandomAccessFile freqFile = null;
        RandomAccessFile busyFile = null;
        try {
            freqFile = new RandomAccessFile(gpuConfig.curFreqFile, "r");
            curFreq = Integer.parseInt(freqFile.readLine())/divisor;
        } catch(NullPointerException | IOException | NumberFormatException e) {
            FileUtils.closeQuietly(freqFile);
            throw new UnsupportedOperationException(e);
        }
        // The current-frequency file stays open for updateFreq; it is required, so any failure to
        // read it aborts construction.
        curFreqFile = freqFile;
        try {
            // The load file is optional: if it fails, loadFile stays null and updateLoad does
            // nothing.
            busyFile = new RandomAccessFile(gpuConfig.busyFile, "r");
            load = gpuConfig.parseLoad(busyFile.readLine());
            loadAvailable = 1;
        } catch(NullPointerException | IOException | NumberFormatException e) {
            //没有负载文件时仍然可以读取频率
            loadAvailable = 0;
            FileUtils.closeQuietly(busyFile);
            busyFile = null;
        }
        loadFile = busyFile;
    }

    public static synchronized GpuFreqReader create() {
        GpuFreqReader reader = null;
        // Construction is attempted again after earlier successes, but never after a failure.
        if(supportState != 0){
            try {
                reader = new GpuFreqReader();
                supportState = 1;
            }catch(UnsupportedOperationException e) {
                supportState = 0;
                //ignore
            }
        }
        return reader;
    }

    public static synchronized boolean isSupported() {
        // Probes with a throwaway reader only while the state is unknown, and releases its files
        // at once.
        if(supportState == -1) {
            GpuFreqReader reader = create();
            if(reader != null) reader.releaseFiles();
        }
        return supportState==1;
    }

    public static synchronized int getType() {
        if(supportState == -1) {
            GpuFreqReader reader = create();
            if(reader != null) reader.releaseFiles();
        }
        // Returns 0 when no configuration was accepted, otherwise the configuration's value.
        return gpuConfig == null ? 0 : gpuConfig.getValue();
    }

    /**
     * Builds a text summary from a fresh getInstance call, whether or not the GPU was accepted,
     * listing each file path or no support.
     */
    public static String describe() {
        //是基于getInstance
        GpuSysfs config = GpuSysfs.getInstance();
        final StringBuilder info = new StringBuilder();
        info.append("Dynamic GPU config: type=").append(config.getValue()).append("\n");
        info.append("Min-max type: ").append(config.getGovernorType()).append("\n");
        info.append("Load type: ").append(config.getBusyType()).append("\n");

        if (config.curFreqFile == null) info.append("Frequency current: no support\n");
        else info.append("Frequency current: ").append(config.curFreqFile.getPath()).append("\n");

        if (config.maxFreqFile == null) info.append("Frequency max: no support\n");
        else info.append("Frequency max: ").append(config.maxFreqFile.getPath()).append("\n");

        if (config.minFreqFile == null) info.append("Frequency min: no support\n");
        else info.append("Frequency min: ").append(config.minFreqFile.getPath()).append("\n");

        if (config.governorFile == null) info.append("Governor: no support\n");
        else info.append("Governor: ").append(config.governorFile.getPath()).append("\n");

        if (config.busyFile == null) info.append("Load: no support\n");
        else info.append("Load: ").append(config.busyFile.getPath()).append("\n");
        return info.toString();
    }

    /**
     * Reads the static configuration directly, so a successful create must have set it first.
     */
    public static boolean isSpecialType() {
        return gpuConfig.getValue() == 3;
    }

    public final void updateFreq() {
        // Once either update method sets failed, both methods stop for good.
        if(failed) return;
        try {
            curFreqFile.seek(0L);
            String freqStr = curFreqFile.readLine();
            curFreq = Integer.parseInt(freqStr)/divisor;
        } catch(IOException | NumberFormatException e) {
            e.printStackTrace();
            failed = true;
        }
    }

    public final void updateLoad() {
        if(failed || loadFile == null) return;
        try {
            loadFile.seek(0L);
            String loadStr = loadFile.readLine();
            load = gpuConfig.parseLoad(loadStr);
        } catch(IOException | NumberFormatException e) {
            e.printStackTrace();
            failed = true;
        }
    }

    /**
     * Closes both held files; an update after this fails on the closed file and sets failed.
     */
    public final void releaseFiles() {
        FileUtils.closeQuietly(loadFile);
        FileUtils.closeQuietly(curFreqFile);
    }
}
