/*
 * Reads single-line text files and closes readers without throwing. readFirstLine opens a file
 * read-only, returns its first line or null on any I/O failure, and closes the file in a finally
 * block through closeQuietly. readSortedPositiveInts builds on readFirstLine to turn a
 * space-separated line into an ascending array of positive ints.
 */
package unnamed;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class FileUtils {
    private static final Pattern SPACE = Pattern.compile(" ");

    /**
     * A null argument is ignored and close failures are swallowed, so callers can use it inside
     * finally blocks without a try of their own.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * This overload does the same for RandomAccessFile; the more specific type makes
     * readFirstLine's finally blocks resolve here.
     */
    public static void closeQuietly(RandomAccessFile randomAccessFile) {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
            }
        }
    }

    public static String readFirstLine(String filePath) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "r");
            // readLine returns null at end of file, so an empty file also yields null.
            return raf.readLine();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e2) {
            return null;
        } finally {
            // raf is still null if opening failed, and closeQuietly ignores that.
            closeQuietly(raf);
        }
    }

    public static String readFirstLine(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            return raf.readLine();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e2) {
            return null;
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * Example: the line "300 0 100 x 200" splits into five tokens; 0 is dropped because it is not
     * positive, and x fails to parse. The remaining [300, 100, 200] is sorted into [100, 200,
     * 300]. Duplicate values are kept.
     */
    public static int[] readSortedPositiveInts(File file) {
        String line = readFirstLine(file);
        if (line == null) {
            return null;
        }
        String[] strs = SPACE.split(line);
        // An empty line still yields one empty token, which then fails to parse. A line made only
        // of spaces splits into zero tokens and ends here.
        if (strs.length == 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>(strs.length);
        for (String str : strs) {
            try {
                int value = Integer.parseInt(str);
                if (value > 0) {
                    list.add(value);
                }
            } catch (NumberFormatException e) {
            }
        }
        // A single surviving value is rejected too, so callers get null unless at least two
        // positive numbers were read.
        if (list.size() < 2) {
            return null;
        }
        Collections.sort(list);
        int[] result = new int[list.size()];
        int i = 0;
        for (Integer integer : list) {
            result[i] = integer;
            i++;
        }
        return result;
    }
}
