/*
 * Tests FileLogger's rotation and cleanup by first building oversized or old log files in the log
 * folders, then making a single write. setUp makes sure a session tag exists and clears
 * lastRotationDate, so that write runs the full rotation pass. flushAll is called before the
 * asserts so the write has reached disk.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.AppContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {
    /**
     * 1 MiB is 1,048,576 bytes; the int product fits without overflow.
     */
    private static final long MIB = 1024 * 1024;

    @Before
    public void setUp() {
        // The tag is set only when empty, so one set earlier in the same JVM is kept; the folder
        // paths below include it.
        if (AppContext.getSessionTag().isEmpty()) AppContext.setSessionTag("TpvAndBase");
        // Each test starts as the first write after start-up: a full rotation.
        FileLogger.lastRotationDate = null;
    }

    /**
     * setLength makes the file that long at once, so tests can cross size limits without writing
     * 10 or 20 MiB of data.
     */
    private static File sized(File dir, String name, long length) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(length);
        }
        return f;
    }

    @Test
    public void oversizedFileIsZippedAndANewOneStarted() throws Exception {
        File dir = FileLogger.getLogDir(new Date());
        // 10,485,761 bytes, one byte over 10 MiB, which the test expects to count as oversized.
        File full = sized(dir, "rot.00-00-00.log", 10 * MIB + 1);

        FileLogger logger = FileLogger.getInstance("rot");
        // The same name must give back the same logger object.
        assertSame(logger, FileLogger.getInstance("rot"));
        logger.info("linea nueva");
        FileLogger.flushAll();

        assertFalse(full.exists());
        assertTrue(new File(dir, "rot.00-00-00.log.zip").exists());
        // Exactly one unzipped rot file must remain, the new one, holding only the line "INFO |
        // timestamp | linea nueva".
        File[] logs = dir.listFiles((d, n) -> n.startsWith("rot.") && n.endsWith(".log"));
        assertEquals(1, logs.length);
        assertTrue(FileUtils.readFileToString(logs[0], StandardCharsets.UTF_8).matches("INFO \\| [-0-9 :.]+ \\| linea nueva\n"));
    }

    @Test
    public void oldestFilesGoPastTheTotalAndDaysPastAYear() throws Exception {
        Date now = new Date();
        File dir = FileLogger.getLogDir(DateUtils.addDays(now, -2));
        File first = sized(dir, "trim.01-00-00.log", 20 * MIB);
        sized(dir, "trim.02-00-00.log", 20 * MIB);
        sized(dir, "trim.03-00-00.log", 20 * MIB);
        // The old file goes in the session-tag folder inside that day folder; the test expects the
        // whole day folder to be deleted, not just the file.
        File ancientDay = FileLogger.getDateDir(DateUtils.addDays(now, -400));
        sized(new File(ancientDay, AppContext.getSessionTag()), "trim.01-00-00.log", 10);

        FileLogger.getInstance("trim").info("x");
        FileLogger.flushAll();

        assertFalse(ancientDay.exists());
        assertFalse(first.exists());
        assertFalse(new File(dir, "trim.01-00-00.log.zip").exists());
        assertTrue(new File(dir, "trim.02-00-00.log.zip").exists());
        assertTrue(new File(dir, "trim.03-00-00.log.zip").exists());
    }
}
