/*
 * Reports total RAM, available RAM and the used fraction. Total memory is read once from
 * /proc/meminfo during construction, and create returns null when that fails. Available memory
 * comes from ActivityManager on each call, which refills one reused MemoryInfo.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class MemoryReader {

    private static final String TAG = MemoryReader.class.getSimpleName();
    private final ActivityManager activityManager;
    private final long totalMem;
    private final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

    private MemoryReader(Context context) {
        super();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);//读取进程管理
        totalMem = readTotalMem();
        if (totalMem == -1) {
            throw new RuntimeException("Could not read max ram value from the /proc/meminfo file");
        }
    }

    /**
     * Takes the second whitespace-separated token of the first line and multiplies it by 1024,
     * e.g. MemTotal: 4000000 kB gives 4096000000. It returns -1 if the file can't be read or is
     * empty; a parse error is not caught.
     */
    public static long readTotalMem() {
        long res = -1;
        RandomAccessFile memFile = null;
        try {
            memFile = new RandomAccessFile("/proc/meminfo", "r");
            String memChunk = memFile.readLine();
            if (memChunk != null) {
                res = Long.parseLong(memChunk.split("\\s+")[1]) * 1024;
            }
        } catch (FileNotFoundException ignored) { //ignore
        } catch (IOException ignored) {
        } finally {
            if (memFile != null) {
                try {
                    memFile.close();
                } catch (IOException e) {
                    /*ignore*/
                }
            }
        }
        return res;
    }

    public static MemoryReader create(Context c) {
        MemoryReader reader = null;
        try {
            reader = new MemoryReader(c);//创建内存读取
        } catch (RuntimeException e) {
            //ignore
        }
        return reader;
    }

    public final long getAvailMem() {
        activityManager.getMemoryInfo(memInfo);//应该是当前可用系统
        return memInfo.availMem;
    }

    /**
     * Used fraction of total memory, e.g. total 4000 and available 1000 give 3000 / 4000 = 0.75.
     */
    public final float getUsage() {
        return (float) (totalMem - getAvailMem()) / totalMem;//当前的内存使用
    }
}
