/*
 * Reports the free and total space of the file system holding a directory, and formats byte counts
 * for display. Both space methods check the path the same way before asking StatFs. A null path or
 * a non-directory gives IllegalArgumentException, and a missing path gives FileNotFoundException.
 */
package app.ui;

import android.os.Build;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageUtil {

    /**
     * Formats a byte count as a human-readable size.
     */
    public static String formatSize(long bytes) {
        // Formatter takes the Application context to resolve its localized units, so
        // AppContext.init must have run.
        return Formatter.formatFileSize(AppContext.getApp(), bytes);
    }

    /**
     * Get amount of free disk space in bytes from a directory.
     */
    public static long getAvailableSpace(File path) throws FileNotFoundException {
        if (path == null)
            throw new IllegalArgumentException("path == null");
        if (!path.exists())
            throw new FileNotFoundException("Path does not exist: " + path.getAbsolutePath());
        if (!path.isDirectory())
            throw new IllegalArgumentException("Path is not a directory: " + path.getAbsolutePath());

        StatFs stat = new StatFs(path.getAbsolutePath());
        // Before JELLY_BEAN_MR2, StatFs offers only int block counts and sizes. Casting to long
        // before multiplying keeps large volumes from overflowing: 1,000,000 blocks of 4096 bytes
        // is 4,096,000,000, above Integer.MAX_VALUE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } else {
            return stat.getAvailableBytes();
        }
    }

    /**
     * Get total disk space in bytes from a directory.
     */
    public static long getTotalSpace(File path) throws FileNotFoundException {
        if (path == null)
            throw new IllegalArgumentException("path == null");
        if (!path.exists())
            throw new FileNotFoundException("Path does not exist: " + path.getAbsolutePath());
        if (!path.isDirectory())
            throw new IllegalArgumentException("Path is not a directory: " + path.getAbsolutePath());

        StatFs stat = new StatFs(path.getAbsolutePath());
        // Uses the same long widening as getAvailableSpace, with the total block count.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (long) stat.getBlockCount() * stat.getBlockSize();
        } else {
            return stat.getTotalBytes();
        }
    }

}
