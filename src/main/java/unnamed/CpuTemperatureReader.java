/*
 * Opens the first listed temperature file that can be read and parses it once in the constructor.
 * If that first read fails, the file is closed and create moves on to the next path. update reads
 * the same open file again from its start into temperature, and close releases it. isSupported
 * just creates a reader and closes it again.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the CPU temperature in degrees Celsius from the first readable thermal zone file. Values in
 * millidegrees, such as 45000, are scaled to 45.
 */
public final class CpuTemperatureReader implements Closeable {
    private static final String[] TEMPERATURE_PATHS = new String[]{
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/class/hwmon/hwmon0/temp1_input"};

    /**
     * Set by the constructor's read, so it holds a value whenever create returns a reader.
     */
    public int temperature;
    private final RandomAccessFile temperatureFile;
    /**
     * Also tells the constructor that its first read did not succeed.
     */
    private boolean failed = false;

    private CpuTemperatureReader(File file) throws IOException {
        temperatureFile = new RandomAccessFile(file, "r");
        update();
        // Closing before throwing keeps the file from staying open, and the exception makes create
        // try the next path.
        if (failed) {
            close();
            throw new IOException("Unreadable temperature file " + file);
        }
    }

    /**
     * Returns null when no temperature file can be read.
     */
    public static CpuTemperatureReader create() {
        for (String path : TEMPERATURE_PATHS) {
            File file = new File(path);
            if (file.canRead()) {
                try {
                    return new CpuTemperatureReader(file);
                } catch (IOException e) {
                    // The failure is printed and the loop goes on to the next path.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static boolean isSupported() {
        CpuTemperatureReader monitor = create();
        // The reader is opened only as a test and closed right away. The result is whether one
        // could be created.
        FileUtils.closeQuietly(monitor);
        return monitor != null;
    }

    public final void update() {
        if (failed) return;
        try {
            // Each update reads from offset 0 of the already open file instead of opening it
            // again.
            temperatureFile.seek(0L);
            // At end of file readLine returns null and trim throws NullPointerException. That is
            // caught below as a RuntimeException and marks the reader failed.
            int value = Integer.parseInt(temperatureFile.readLine().trim());
            // Values of 1000 or more are taken as millidegrees and divided with truncation, so
            // 45678 gives 45. A value such as 52 stays as read.
            temperature = value >= 1000 ? value / 1000 : value;
        } catch (IOException | RuntimeException e) {
            // After a failed read the last value stays and no further reads are tried.
            failed = true;
        }
    }

    @Override
    public final void close() {
        FileUtils.closeQuietly(temperatureFile);
    }
}
