/*
 * Writes tagged, leveled text lines to daily log files on external storage, laid out as tpv/logs,
 * then a yyyy-MM-dd directory, then a session-tag directory, then files named tag.HH-mm-ss.log,
 * and keeps that tree bounded. Callers get one logger per tag through getInstance or
 * getInstanceWithLevel. log filters by level and queues each entry on one shared single-thread
 * executor, where writeEntry opens, appends, rolls over and schedules flushes. Opening a file
 * first runs rotateIfNeeded, which deletes old or excess files and zips finished ones; the static
 * lastRotationDate decides whether the yearly prune runs. flushAll lets callers wait until every
 * live logger's buffered bytes are written.
 */
package logging;

import android.os.Environment;
import android.util.Log;

import app.ui.AppContext;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileLogger {

    /**
     * Per-file cap: once more than 10 MiB (10485760 bytes) has been written, writeEntry closes the
     * file and currentLogFile then starts a new one.
     */
    private static final long MAX_FILE_BYTES = 10 * 1024 * 1024;
    /**
     * Total cap used by deleteOldLogs: the oldest listed files are removed while the listed files
     * add up to more than 50 MiB.
     */
    private static final long MAX_TOTAL_BYTES = 50 * 1024 * 1024;

    private static final FastDateFormat timestampFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The single thread orders all writes and flushes, which is why the fields below need no
     * locks. The registry list is shared with getInstance and is guarded by the class lock.
     */
    private static final ExecutorService flushExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds weak references, so the registry does not keep loggers alive; flushAll removes entries
     * whose logger has been collected.
     */
    private static final ArrayList<WeakReference<FileLogger>> instances = new ArrayList<>();

    public static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Matches date directory names; because the format is zero-padded, plain string comparison
     * orders them by date.
     */
    public static final Pattern datePattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
    /**
     * Time part of a file name; dash-separated, zero-padded 24-hour fields make names within one
     * day sort chronologically.
     */
    public static final FastDateFormat timeFormat = FastDateFormat.getInstance("HH-mm-ss");
    public static final Pattern fileNamePattern = Pattern.compile("(.*)(\\.[0-9]{2}-[0-9]{2}]-[0-9]{2})?\\.log(\\.zip)?");

    // day of the last full cleanup of old logs
    static Date lastRotationDate = null;
    /**
     * Moment the current stream was opened; writeEntry compares its day with each entry's day to
     * roll over at midnight. Null while closed.
     */
    Date fileDate;

    /**
     * Current file size: starts at the file's existing length on open and grows with each entry;
     * -1 while closed.
     */
    long bytesWritten;

    /**
     * log drops entries with a level below this; getInstanceWithLevel may lower it but never
     * raises it.
     */
    int minLevel;
    OutputStream stream;

    String tag;
    String displayName;

    /**
     * True while a flush task is queued, so a burst of writes gets one flush rather than one per
     * entry. Only read and written on the executor thread.
     */
    private boolean flushScheduled;

    FileLogger(String tag) {
        this(tag, 0);
    }

    FileLogger(String tag, int minLevel) {
        // File lookup matches names by the tag followed by a dot, so a dotted tag could be
        // confused with another tag's files.
        if (tag.contains(".")) {
            throw new IllegalArgumentException();
        }
        // File names use the lower-case tag, which keeps them consistent with the case-insensitive
        // lookup in getInstance.
        this.tag = tag.toLowerCase();
        displayName = tag.toUpperCase();
        if (displayName.length() > 23) displayName = displayName.substring(0, 23);
        this.minLevel = minLevel;

        // Names the executor's single thread; every construction queues this task again, which
        // only renames the same thread.
        flushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ALog Flush Thread");
            }
        });
        // Registered at once, under the class lock that getInstance holds, so a second call for
        // the same tag finds this logger.
        synchronized (FileLogger.class) {
            instances.add(new WeakReference<>(this));
        }
    }

    /**
     * Only an existing file longer than 10 MiB counts; a missing file is never oversized.
     */
    private boolean isOversized(File f) {
        return f.exists() && f.length() > MAX_FILE_BYTES;
    }

    private boolean isOpen() {
        return stream != null;
    }

    /**
     * Runs on the executor. The flag is cleared first, so any write that runs after this task
     * schedules its own flush.
     */
    private void flushStream() {
        try {
            flushScheduled = false;
            if (isOpen()) stream.flush();
        } catch (IOException e) {
            Log.e("ALOG", "Cannot flush log file: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Collects log files under rootLogsDir, oldest date directory first. Flat mode reads only
     * curDate's directory; otherwise every yyyy-MM-dd directory is scanned, optionally skipping
     * days after today. Returns an empty list when the root is missing.
     */
    private List<File> listLogFiles(Date curDate, File rootLogsDir, boolean curAppOnly, boolean isFlat, boolean skipFutureDays) {
        String appName = AppContext.getSessionTag();
        ArrayList<File> result = new ArrayList<>();
        if (!rootLogsDir.exists() || !rootLogsDir.isDirectory()) return result;

        if (isFlat) {
            collectFiles(result, rootLogsDir, dateFormat.format(curDate), appName, curAppOnly);
        } else {
            final String today = dateFormat.format(curDate);
            List<String> dates = new ArrayList<>(Arrays.asList(rootLogsDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean match = datePattern.matcher(name).matches();
                    // Names for a later day than curDate compare greater as strings and are left
                    // out.
                    if (match && skipFutureDays && name.compareTo(today) > 0) {
                        match = false;
                    }
                    return match;
                }
            })));
            Collections.sort(dates);

            for (String date : dates) {
                collectFiles(result, rootLogsDir, date, appName, curAppOnly);
            }
        }

        return result;
    }

    /**
     * Runs only on the executor thread. When the entry's day differs from the open file's day, the
     * stream is closed so the next step opens a file in the new day's directory.
     */
    private void writeEntry(Date now, int level, String text) {
        if (isOpen() && !DateUtils.truncatedEquals(now, fileDate, Calendar.DATE)) closeStream();

        if (!isOpen()) {
            openLogFile(now);

            // couldn't open the file
            if (!isOpen()) return;
        }

        String timestamp = timestampFormat.format(now);
        byte[] bytes;
        try {
            String levelTag = levelName(level);
            // Each line reads LEVEL | yyyy-MM-dd HH:mm:ss.SSS | text, followed by a newline.
            String line = String.format(Locale.US, "%s | %s | %s\n", levelTag, timestamp, text);
            bytes = line.getBytes("UTF-8");
            IOUtils.write(bytes, stream);
        } catch (IOException e) {
            Log.e("ALOG", "Cannot write to log file: " + Log.getStackTraceString(e));
            return;
        }

        // Counts UTF-8 bytes rather than characters, so the total matches what the size cap
        // measures on disk.
        bytesWritten += bytes.length;

        // Only the first write after a flush queues a flush task; writes already queued ahead of
        // that task run before it and are covered by the same flush.
        if (!flushScheduled) {
            flushScheduled = true;
            flushExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    flushStream();
                }
            });
        }

        // Example: a file at 10485700 bytes that gets a 100-byte line reaches 10485800, which is
        // above the cap, so it is closed. The next entry's open finds the latest file oversized
        // and starts a new one named for the current time.
        if (bytesWritten > MAX_FILE_BYTES) {
            closeStream();
        }
    }

    /**
     * Does nothing without a session tag, which leaves the logger closed, so writeEntry drops the
     * entry. The stream is closed before rotating because rotateIfNeeded returns early while a
     * stream is open.
     */
    private void openLogFile(Date now) {
        if (!isStorageAvailable()) return;

        closeStream();

        rotateIfNeeded(now);

        File f = currentLogFile(now);
        File parentDir = f.getParentFile();
        try {
            parentDir.mkdirs();
            if (!parentDir.exists() || !parentDir.isDirectory()) {
                Log.e("LOGGER", "Cannot create directory: " + parentDir.getAbsolutePath());
                return;
            }
            // Opens in append mode, so reopening the day's latest non-oversized file continues it;
            // bytesWritten then starts at that file's length.
            stream = new BufferedOutputStream(new FileOutputStream(f, true));
            bytesWritten = f.length();
            fileDate = now;
        } catch (Exception e) {
            Log.e("LOGGER", "Cannot open log file (" + f.getAbsolutePath() + "): " + Log.getStackTraceString(e));
        }
    }

    /**
     * Maps levels -2 through 3 to names; any other level prints as its number, so 5 becomes "5".
     */
    private static String levelName(int level) {
        String levelTag;
        switch (level) {
            case -2:
                levelTag = "TRACE";
                break;
            case -1:
                levelTag = "DEBUG";
                break;
            case 0:
                levelTag = "INFO";
                break;
            case 1:
                levelTag = "WARN";
                break;
            case 2:
                levelTag = "ERROR";
                break;
            case 3:
                levelTag = "CRITICAL";
                break;
            default:
                levelTag = level + "";
        }
        return levelTag;
    }

    /**
     * With curAppOnly, only the current session's subdirectory of the date directory is read;
     * otherwise every entry in it is read. A missing date directory yields nothing.
     */
    private void collectFiles(List<File> result, File rootLogsDir, String date, String appName, boolean curAppOnly) {
        File dateDir = new File(rootLogsDir, date);
        if (curAppOnly) {
            collectFromDir(result, new File(dateDir, appName), curAppOnly);
        } else {
            String[] apps = dateDir.list();
            if (apps == null) return;
            for (String app : apps) {
                collectFromDir(result, new File(dateDir, app), curAppOnly);
            }
        }
    }

    /**
     * Keeps names that start with the tag and a dot and match fileNamePattern, then sorts them by
     * the pattern's first group before adding them as files.
     */
    private void collectFromDir(List<File> result, File appDir, final boolean curAppOnly) {
        String[] files = appDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean match = name.startsWith(tag + ".");
                if (curAppOnly && !match) return false;

                if (!match || !fileNamePattern.matcher(name).matches()) return false;
                return true;
            }
        });

        // list returns null when appDir is missing or is not a directory.
        if (files == null) return;

        List<String> filesStr = new ArrayList<>(Arrays.asList(files));
        Collections.sort(filesStr, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Matcher lm = fileNamePattern.matcher(lhs);
                Matcher rm = fileNamePattern.matcher(rhs);

                if (!lm.matches()) {
                    throw new IllegalStateException();
                }

                if (!rm.matches()) {
                    throw new IllegalStateException();
                }

                String lc = lm.group(2) == null ? "" : lm.group(2);
                String rc = rm.group(2) == null ? "" : rm.group(2);
                lc.compareTo(rc);

                return lm.group(1).compareTo(rm.group(1));
            }
        });

        for (String file : filesStr) {
            result.add(new File(appDir, file));
        }
    }

    /**
     * No-op when already closed. The fields are reset and stream is nulled even if close throws,
     * so the next write reopens instead of reusing the old stream.
     */
    private void closeStream() {
        if (!isOpen()) return;

        try {
            bytesWritten = -1;
            fileDate = null;
            stream.close();
        } catch (IOException e) {
            Log.e("LOGGER", "Cannot close log file: " + Log.getStackTraceString(e));
        }
        stream = null;
    }

    /**
     * Zips f into to, which defaults to f's path plus .zip, as a single entry named like f, then
     * deletes f. On an IOException the partial zip is deleted and f is kept.
     */
    private void compressFile(File f, File to) {
        if (to == null) to = new File(f.getAbsolutePath() + ".zip");
        if (!f.exists()) {
            Log.e("ALOG", "Cannot compress log, file doesn't exist: " + f.getAbsolutePath());
            return;
        }
        InputStream input = null;
        ZipOutputStream zipStream = null;
        try {
            input = new BufferedInputStream(new FileInputStream(f));
            FileOutputStream fos = new FileOutputStream(to);
            zipStream = new ZipOutputStream(new BufferedOutputStream(fos));
            zipStream.setLevel(Deflater.BEST_COMPRESSION);
            zipStream.putNextEntry(new ZipEntry(f.getName()));
            IOUtils.copy(input, zipStream);

            zipStream.closeEntry();
            zipStream.flush();
            fos.getFD().sync();
            zipStream.close();
            input.close();
            f.delete();

            if (f.exists()) Log.e("ALOG", "Cannot delete " + f.getAbsolutePath());
        } catch (IOException e) {
            Log.e("ALOG", "Cannot compress (" + f.getAbsolutePath() + "): " + Log.getStackTraceString(e));
            IOUtils.closeQuietly(zipStream);
            IOUtils.closeQuietly(input);
            to.delete();
        }
    }

    /**
     * Zips every listed file that is not already a .zip. The newest one is kept when it lies in
     * today's directory and is the file currentLogFile would use now, since that file is the one
     * being written.
     */
    private void compressOldLogs(Date curDate, File rootDir, boolean skipFutureDays) {
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            Log.e("ALOG", "Cannot compress logs, dir doesn't exist: " + rootDir.getAbsolutePath());
            return;
        }

        if (!rootDir.canWrite()) {
            Log.e("ALOG", "Cannot compress logs, has no permissions to write to dir: " + rootDir.getAbsolutePath());
            return;
        }

        List<File> files = listLogFiles(curDate, rootDir, true, skipFutureDays, true);

        if (files.size() > 0) {
            int lastFileIndex = files.size() - 1;
            File lastFile = files.get(lastFileIndex);

            boolean lastFileInToday = false;
            try {
                // The date comes from the grandparent directory (date, then session, then file).
                // If parsing fails, the last file stays eligible for compression.
                Date lastFileDate = dateFormat.parse(lastFile.getParentFile().getParentFile().getName());

                boolean today = DateUtils.isSameDay(lastFileDate, curDate);
                boolean curFile = currentLogFile(curDate).equals(lastFile);

                if (today && curFile) lastFileInToday = true;
            } catch (Exception e) {

            }
            if (lastFileInToday) {
                files.remove(lastFileIndex);
            }
        }

        for (File f : files) {
            if (f.getName().endsWith(".zip")) continue;
            compressFile(f, null);
        }
    }

    /**
     * Runs two passes. On a new day (skipFutureDays false), date directories more than 365 days
     * before curDate are deleted whole. Then listed files are removed oldest first until their
     * total is at most 50 MiB.
     */
    private void deleteOldLogs(Date curDate, File rootDir, boolean skipFutureDays) {
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            Log.e("ALOG", "Cannot delete old logs, root logs dir doesn't exist: " + rootDir.getAbsolutePath());
            return;
        }

        if (!rootDir.canWrite()) {
            Log.e("ALOG", "Cannot delete old logs, has no permissions to write to dir: " + rootDir.getAbsolutePath());
            return;
        }

        if (!skipFutureDays) {
            final String today = dateFormat.format(curDate);
            List<String> dates = new ArrayList<>(Arrays.asList(rootDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean match = datePattern.matcher(name).matches();
                    if (match && name.compareTo(today) > 0) {
                        match = false;
                    }
                    return match;
                }
            })));
            Collections.sort(dates);

            for (String date : dates) {
                File dateDir = new File(rootDir, date);
                if (!dateDir.isDirectory()) continue;

                Date fileDate;
                try {
                    fileDate = dateFormat.parse(date);
                } catch (Exception e) {
                    AppLog.error("Cannot parse date: " + date);
                    continue;
                }

                Calendar cal = Calendar.getInstance();
                cal.setTime(curDate);
                // Example: with curDate at noon, the cutoff is noon 365 days earlier. The
                // directory for that cutoff day parses to its midnight, which is before the
                // cutoff, so it is deleted.
                cal.add(Calendar.DATE, -365);

                if (fileDate.before(cal.getTime())) {
                    try {
                        FileUtils.deleteDirectory(dateDir);
                    } catch (IOException e) {
                        AppLog.error("Cannot delete directory: " + dateDir);
                    }
                }
            }
        }

        List<File> files = listLogFiles(curDate, rootDir, true, skipFutureDays, true);

        long folderSize = 0;
        for (File file : files) {
            folderSize += file.length();
        }

        // The loop never deletes the last listed file. Example: six 10 MiB files total 60 MiB;
        // deleting the first leaves 50 MiB, which is not above the cap, so the loop stops.
        while (files.size() > 1 && folderSize > MAX_TOTAL_BYTES) {
            File deleting = files.get(0);
            long length = deleting.length();
            deleting.delete();
            if (deleting.exists()) {
                Log.e("ALOG", "Cannot delete file: " + deleting.getAbsolutePath());
                // Returns because an undeletable file would stay at index 0, and the loop would
                // otherwise retry it forever.
                return;
            }

            folderSize -= length;

            //delete empty parent folders
            try {
                // Removes the session directory if it is now empty, then the date directory if
                // that became empty too. A null from list is absorbed by the catch.
                if (deleting.getParentFile().list().length == 0) {
                    deleting.getParentFile().delete();
                    if (deleting.getParentFile().getParentFile().list().length == 0) {
                        deleting.getParentFile().getParentFile().delete();
                    }
                }
            } catch (Exception e) {
            }
            files.remove(0);
        }
    }

    /**
     * Skipped while a stream is open. lastRotationDate is static and shared, so only the first
     * open of a new day, or the first in the process, runs the pass with the 365-day prune; later
     * opens that day run the lighter pass.
     */
    private void rotateIfNeeded(Date curDate) {
        if (isOpen()) return;
        if (!isStorageAvailable()) return;

        File rootDir = getRootDir();

        // True when curDate's day is on or before the day of the last full rotation, which
        // includes a clock set backwards.
        boolean notNewDay = lastRotationDate != null && DateUtils.truncatedCompareTo(curDate, lastRotationDate, Calendar.DATE) <= 0;

        if (notNewDay) {
            deleteOldLogs(curDate, rootDir, true);
            compressOldLogs(curDate, rootDir, true);
        } else {
            deleteOldLogs(curDate, rootDir, false);
            compressOldLogs(curDate, rootDir, false);
            lastRotationDate = curDate;
        }
    }

    /**
     * Blocks the caller until every registered logger's stream is flushed. The task runs on the
     * same executor as writes, so entries queued before the call are written first. It must not be
     * called from a task on that executor, because the single thread would wait on itself.
     */
    public static void flushAll() {
        Future f = flushExecutor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (FileLogger.class) {
                    Iterator<WeakReference<FileLogger>> i = instances.iterator();
                    while (i.hasNext()) {
                        WeakReference<FileLogger> r = i.next();
                        FileLogger l = r.get();
                        if (l == null) {
                            i.remove();
                        } else {
                            try {
                                if (l.stream != null) l.stream.flush();
                            } catch (IOException e) {
                                Log.e("ALOG", "Cannot flush stream (1): " + Log.getStackTraceString(e));
                            }
                        }
                    }
                }
            }
        });

        try {
            f.get();
        } catch (InterruptedException e) {
            Log.e("ALOG", "Cannot flush stream (2): " + Log.getStackTraceString(e));
        } catch (ExecutionException e) {
            Log.e("ALOG", "Cannot flush stream (3): " + Log.getStackTraceString(e));
        }
    }

    /**
     * Appends the throwable's trace on the following lines, so one entry spans several lines.
     */
    private String withStackTrace(String msg, Throwable e) {
        return msg + "\n" + Log.getStackTraceString(e) + "\n";
    }

    /**
     * Reuses the newest .log file in today's session directory unless it is over 10 MiB; otherwise
     * it names a new file from the current time. For example, tag general at 14:05:09 gives
     * general.14-05-09.log.
     */
    private File currentLogFile(Date now) {
        File f = findLatestLogFile(now);
        if (f != null && isOversized(f)) {
            f = null;
        }

        if (f == null) {
            File logDir = getLogDir(now);
            String timeStr = timeFormat.format(now);
            f = new File(logDir, tag + "." + timeStr + ".log");
        }
        return f;
    }

    /**
     * Case-insensitive lookup among live loggers. The class lock is held here and is also taken by
     * the constructor to register, so two callers asking for one tag get one logger.
     */
    public static synchronized FileLogger getInstance(String tag) {
        for (WeakReference<FileLogger> r : instances) {
            FileLogger l = r.get();
            if (l != null) {
                if (l.tag.equalsIgnoreCase(tag)) {
                    return l;
                }
            }
        }
        return new FileLogger(tag);
    }

    public static synchronized FileLogger getInstanceWithLevel(String tag, int level) {
        for (WeakReference<FileLogger> r : instances) {
            FileLogger l = r.get();
            if (l != null) {
                if (l.tag.equalsIgnoreCase(tag)) {
                    // Only lowers the threshold: an existing logger at 0 asked for -1 becomes -1,
                    // so debug entries pass, while a request for 2 leaves it at 0.
                    if (l.minLevel > level) l.minLevel = level;
                    return l;
                }
            }
        }
        return new FileLogger(tag, level);
    }

    /**
     * The .log suffix excludes zipped files. Names this logger creates differ only in their
     * HH-mm-ss part, so the last one in sort order is the latest.
     */
    private File findLatestLogFile(Date now) {
        File logDir = getLogDir(now);
        if (!logDir.isDirectory()) return null;

        String[] files = logDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(tag + ".") && name.endsWith(".log");
            }
        });
        if (files == null) return null;

        List<String> filesStr = new ArrayList<>(Arrays.asList(files));
        Collections.sort(filesStr);

        if (filesStr.size() == 0) return null;

        String fileName = filesStr.get(filesStr.size() - 1);
        return new File(logDir, fileName);
    }

    /**
     * Returns null without a session tag; otherwise the session tag names a subdirectory of the
     * day's directory.
     */
    public static File getLogDir(Date now) {
        if (!isStorageAvailable()) return null;
        return new File(getDateDir(now), AppContext.getSessionTag());
    }

    public static File getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), "tpv/logs");
    }

    public static File getDateDir(Date date) {
        String dateStr = dateFormat.format(date);
        return new File(getRootDir(), dateStr);
    }

    /**
     * The session tag becomes a directory name, so a null or blank tag disables file logging.
     */
    public static boolean isStorageAvailable() {
        return AppContext.getSessionTag() != null && !AppContext.getSessionTag().trim().isEmpty();
    }

    /**
     * Level filtering happens on the caller's thread, so dropped entries are never queued.
     */
    public void log(final int level, final String text) {
        if (level < minLevel) {
            return;
        }

        // The timestamp is taken when the entry runs on the executor, not when log is called.
        flushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                writeEntry(new Date(), level, text);
            }
        });
    }

    public void info(String msg) {
        log(0, msg);
    }

    public void infof(String format, Object... args) {
        info(String.format(Locale.US, format, args));
    }

    public void warn(String msg) {
        log(1, msg);
    }

    public void warn(String msg, Throwable e) {
        warn(withStackTrace(msg, e));
    }

    public int getLevel() {
        return minLevel;
    }

    public void debug(String msg) {
        log(-1, msg);
    }

    public void error(String msg) {
        log(2, msg);
    }

    public void error(String msg, Throwable e) {
        error(withStackTrace(msg, e));
    }
}
