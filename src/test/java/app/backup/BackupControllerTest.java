package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bratatix.base.AppStart;
import com.bratatix.base.R;
import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.activities.MainActivity;
import com.bratatix.base.services.MainService;
import com.bratatix.sofyutils.activities.ShimActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import app.res.MysqlUtils;
import files.ArchiveFile;
import mysql.MysqlServerLauncher;
import sql.task.RestoreTask;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The main screen's backup, restore, delete and repair buttons, against the engine the app starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = host.ShadowSignalProcess.class)
public class BackupControllerTest {
    /**
     * Gives each test its own files, which are deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private MysqlServerLauncher engine;
    private ShimActivity pickerHost;
    private Intent pickerRequest;

    /**
     * Starts the app the way the launcher does, then waits until the database accepts connections.
     * Every test therefore begins with a live engine.
     */
    @Before
    public void startApp() throws Exception {
        activity = AppStart.startMainActivity(AppStart.launcherIntent());
        Intent request = AppStart.awaitStartedService();
        engine = TpvandbaseApplication.getInstance().getServerController();
        // The service is created from the intent the activity sent, because Robolectric only
        // records service starts.
        Robolectric.buildService(MainService.class, request).create();
        awaitEngine();
    }

    @After
    public void stopEngine() throws Exception {
        // engine is null if setup failed before it was read.
        if (engine != null) {
            AppStart.stopEngine();
        }
    }

    // --- driving the app as a person would ---

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 1200 rounds with 50 ms sleeps is about one minute, plus the time taken by each pump and
        // check.
        for (int i = 0; i < 1200; i++) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timeout waiting for " + what);
    }

    /** Runs what was posted, and opens the ShimActivities the app asked for (the picker's host among them). */
    private void pump() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Each recorded start is taken off the queue so later calls don't see it again.
        // ShimActivities are really created because the app's flows go on inside them.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            String started = next.getComponent().getClassName();
            if (started.equals(ShimActivity.class.getName())) {
                ShimActivity shim = Robolectric.buildActivity(ShimActivity.class, next).setup().get();
                // Only a picker launch is taken as the pending request. Any other start stays
                // queued for the next round of this loop.
                Intent forResult = shadowOf(app).peekNextStartedActivity();
                if (forResult != null && forResult.getComponent().getClassName().equals(FilePickerActivity.class.getName())) {
                    pickerHost = shim;
                    pickerRequest = shadowOf(app).getNextStartedActivity();
                }
            }
            // Creating an activity can post more work or start another activity, so the looper is
            // idled again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void pick(File file) throws InterruptedException {
        waitFor("the file picker", () -> pickerRequest != null);
        Intent request = pickerRequest;
        // Cleared before the result is delivered, so a later pick waits for a new picker launch.
        pickerRequest = null;
        shadowOf(pickerHost).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String message(Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // Dialogs without the standard message view read as empty text.
        return text == null ? "" : text.getText().toString();
    }

    /** Answers the showing dialog whose message holds the text, and returns that message. */
    private String answer(String text, boolean yes) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog saying " + text, () -> {
            // The shown-dialogs list also keeps dismissed dialogs, hence the isShowing check.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && message(d).contains(text)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        String shown = message(found[0]);
        int which = yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        // The app shows both AppCompat and platform alert dialogs. Any other Dialog type would
        // fail the cast.
        Button button = found[0] instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) found[0]).getButton(which)
                : ((android.app.AlertDialog) found[0]).getButton(which);
        button.performClick();
        // Pumps so the next dialog or activity the click triggers is processed before this
        // returns.
        pump();
        return shown;
    }

    private void click(int buttonId) {
        activity.findViewById(buttonId).performClick();
        pump();
    }

    // --- the database ---

    private void awaitEngine() throws InterruptedException {
        waitFor("the engine to answer", () -> {
            // Connects only once the launcher reports running, and closes the connection at once.
            // A null resource is allowed in try-with-resources, and a refused connection counts as
            // not ready yet.
            try (Connection c = engine.isRunning() ? connect() : null) {
                return c != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static Connection connect() throws Exception {
        return MysqlUtils.connect("127.0.0.1", "tpv", "config_tpv", "DB_PASSWORD_PLACEHOLDER");
    }

    private static long single(String query) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            // Assumes the query returns exactly one row.
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    /** Every table of tpv with its rows' first column, in order. */
    private static Map<String, List<String>> contents() throws Exception {
        Map<String, List<String>> result = new HashMap<>();
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String table : MysqlUtils.listTableNames(c)) {
                List<String> rows = new ArrayList<>();
                // ORDER BY 1 makes the row order stable, so snapshots taken at two moments compare
                // equal. Only the first column is kept.
                try (ResultSet rs = s.executeQuery("SELECT * FROM `" + table + "` ORDER BY 1")) {
                    while (rs.next()) {
                        rows.add(rs.getString(1));
                    }
                }
                result.put(table, rows);
            }
        }
        return result;
    }

    /**
     * Two tables on chosen storage engines. The escaped quote and the NULL must survive a dump and
     * restore.
     */
    private static void twoTables(String engineA, String engineB) throws Exception {
        sql("CREATE TABLE clientes (nombre VARCHAR(40) PRIMARY KEY) ENGINE=" + engineA,
                "INSERT INTO clientes VALUES ('ana'), ('luis')",
                "CREATE TABLE ventas (id INT PRIMARY KEY, nota VARCHAR(40)) ENGINE=" + engineB,
                "INSERT INTO ventas VALUES (1, 'it''s'), (2, NULL)");
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters. The backup's hash entry
     * must match this form.
     */
    private static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A full backup through the UI: click, choose the target file, accept the success dialog.
     */
    private File sqlBackup() throws Exception {
        File zip = new File(tmp.getRoot(), "copia_sql.zip");
        click(R.id.createBackupButton);
        pick(zip);
        answer("Copia completada con exito", true);
        return zip;
    }

    private void restore(File file) throws Exception {
        click(R.id.restoreBackupButton);
        pick(file);
        answer("Confirme que desea restaurar la copia", true);
    }

    // --- SQL backup and restore ---

    @Test
    public void sqlBackupHoldsDumpWithMatchingHashAndRestoresIntoEmptiedTpv() throws Exception {
        twoTables("InnoDB", "MyISAM");
        Map<String, List<String>> before = contents();
        File zip = sqlBackup();
        try (ZipFile z = new ZipFile(zip)) {
            String dump = IOUtils.toString(z.getInputStream(z.getEntry("mysql.sql")), "UTF-8");
            String hash = IOUtils.toString(z.getInputStream(z.getEntry("mysql.sha256")), "UTF-8");
            assertTrue(dump.contains("INSERT INTO `ventas`"));
            assertEquals(sha256Hex(dump), hash);
        }
        // The tables are dropped so the restore has to recreate them.
        sql("DROP TABLE clientes", "DROP TABLE ventas");
        restore(zip);
        answer("Restauración completada con exito", true);
        assertEquals(before, contents());
    }

    @Test
    public void sqlBackupWithEngineStoppedStartsItForTheBackupAndStopsItAfter() throws Exception {
        twoTables("InnoDB", "InnoDB");
        activity.stopServer(null);
        waitFor("the engine to stop", () -> !engine.isRunning());
        try (ZipFile z = new ZipFile(sqlBackup())) {
            assertTrue(IOUtils.toString(z.getInputStream(z.getEntry("mysql.sql")), "UTF-8").contains("INSERT INTO `clientes`"));
        }
        // Once the backup is done, the engine goes back to stopped.
        waitFor("the engine to stop again", () -> !engine.isRunning());
    }

    @Test
    public void restoreWithWrongHashEndsCorruptAndDropsWhatItRestored() throws Exception {
        twoTables("InnoDB", "InnoDB");
        File zip = sqlBackup();
        File bad = new File(tmp.getRoot(), "mala.zip");
        // Copies the original dump but pairs it with the hash of different text.
        try (ZipFile z = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bad))) {
            out.putNextEntry(new ZipEntry("mysql.sql"));
            IOUtils.copy(z.getInputStream(z.getEntry("mysql.sql")), out);
            out.putNextEntry(new ZipEntry("mysql.sha256"));
            out.write(sha256Hex("otra cosa").getBytes("UTF-8"));
        }
        restore(bad);
        assertTrue(answer("java.lang.RuntimeException", true).contains(activity.getString(R.string.SOFYDBUTILS_BACKUPRESTORE_CORRUPT)));
        // After the failed check, tpv has no tables left, not even the ones that existed before.
        assertTrue(contents().isEmpty());
    }

    @Test
    public void zipWithTheHashBeforeTheDumpRestores() throws Exception {
        twoTables("InnoDB", "MyISAM");
        Map<String, List<String>> before = contents();
        File zip = sqlBackup();
        File hashFirst = new File(tmp.getRoot(), "hash_primero.zip");
        try (ZipFile z = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(hashFirst))) {
            // Writes the hash entry first, so the restore cannot depend on reading the dump before
            // the hash.
            for (String name : new String[] {"mysql.sha256", "mysql.sql"}) {
                out.putNextEntry(new ZipEntry(name));
                IOUtils.copy(z.getInputStream(z.getEntry(name)), out);
            }
        }
        sql("DROP TABLE clientes", "DROP TABLE ventas");
        restore(hashFirst);
        answer("Restauración completada con exito", true);
        assertEquals(before, contents());
    }

    @Test
    public void failedBackupShowsItsErrorOnlyAndLetsItsConnectionGo() throws Exception {
        String count = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'config_tpv'";
        // Counts the app user's server connections before the backup. The count must come back to
        // this value after the failure.
        long open = single(count);
        click(R.id.createBackupButton);
        // A path under a regular file cannot be created, so writing the zip fails.
        pick(new File(tmp.newFile("nota.txt"), "copia.zip"));
        answer("Error al crear la copia de seguridad", true);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && message(d).contains("Copia completada")));
        waitFor("the backup's connection to close", () -> {
            try {
                return single(count) == open;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void longPressOffersTheBackupMenuWithoutStartingTheClickBackup() throws Exception {
        View button = activity.findViewById(R.id.createBackupButton);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Holds the touch 100 ms past the long-press timeout by advancing the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        pump();
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
        // No picker was requested, so the plain click action did not run.
        assertNull(pickerRequest);
    }

    @Test
    public void sqlFileOfTwoStatementsRestores() throws Exception {
        File script = new File(tmp.getRoot(), "extra.sql");
        try (FileOutputStream out = new FileOutputStream(script)) {
            // A plain .sql file, not a zip, with two statements each ending in a semicolon.
            out.write("CREATE TABLE extra (id INT PRIMARY KEY);\nINSERT INTO extra VALUES (5);\n".getBytes("UTF-8"));
        }
        restore(script);
        answer("Restauración completada con exito", true);
        assertEquals(List.of("5"), contents().get("extra"));
    }

    @Test
    public void restoreOfMissingFileEndsWithNotFound() throws Exception {
        Exception[] error = new Exception[1];
        boolean[] done = new boolean[1];
        new RestoreTask(activity, new ArchiveFile(new File(tmp.getRoot(), "no_existe.zip")), "127.0.0.1", "tpv", "config_tpv",
                "DB_PASSWORD_PLACEHOLDER", false, true, (success, e) -> { done[0] = !success; error[0] = e; }).execute();
        waitFor("the restore to fail", () -> done[0]);
        assertEquals(activity.getString(R.string.SOFYDBUTILS_BACKUPRESTORE_NOT_FOUND), error[0].getMessage());
    }

    // --- data directory, delete all data, repair ---

    @Test
    public void dataDirectoryCopyRestoredBringsBackTheRowsOfThatMoment() throws Exception {
        twoTables("InnoDB", "MyISAM");
        Map<String, List<String>> atCopy = contents();
        File zip = new File(tmp.getRoot(), "copia_data.zip");
        activity.findViewById(R.id.createBackupButton).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Index 1 is the second menu entry, which gives the data-directory copy.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        pick(zip);
        answer("Completado.", true);
        assertFalse(engine.isLocked());

        // The engine is started again, both here and after the restore, before any query runs.
        activity.startServer(null);
        awaitEngine();
        // Rows are changed after the copy, so the restore has to bring back the earlier state.
        sql("INSERT INTO clientes VALUES ('pepe')", "DELETE FROM ventas");
        restore(zip);
        answer("Completado.", true);
        assertFalse(engine.isLocked());
        activity.startServer(null);
        awaitEngine();
        assertEquals(atCopy, contents());
    }

    @Test
    public void deleteAllDataLeavesEmptyUsableTpvAndEngineRunningAgain() throws Exception {
        twoTables("InnoDB", "MyISAM");
        click(R.id.deleteDataButton);
        answer("Confirme que desea borrar todos los datos", true);
        answer("Confirme de nuevo", true);
        // The engine is locked right after the second confirmation and stays locked until the
        // reinstall ends.
        assertTrue(engine.isLocked());
        waitFor("the engine back, unlocked", () -> engine.isRunning() && !engine.isLocked());
        awaitEngine();
        assertTrue(contents().isEmpty());
        sql("CREATE TABLE nueva (a INT)", "INSERT INTO nueva VALUES (7)");
        assertEquals(List.of("7"), contents().get("nueva"));
    }

    @Test
    public void deleteAllDataWithEngineStoppedLeavesItStopped() throws Exception {
        twoTables("InnoDB", "MyISAM");
        activity.stopServer(null);
        waitFor("the engine to stop", () -> !engine.isRunning());
        click(R.id.deleteDataButton);
        answer("Confirme que desea borrar todos los datos", true);
        answer("Confirme de nuevo", true);
        // Finished means the engine is unlocked and no dialog is showing.
        waitFor("the reinstall to end", () -> !engine.isLocked() && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertFalse(engine.isRunning());
        activity.startServer(null);
        awaitEngine();
        assertTrue(contents().isEmpty());
    }

    @Test
    public void repairOfMyisamAndInnodbTablesKeepsBothWithTheirRows() throws Exception {
        twoTables("MyISAM", "InnoDB");
        Map<String, List<String>> before = contents();
        click(R.id.repairDatabaseButton);
        answer("Se intentará reparar la base de datos", true);
        // The answers follow the order in which the app asks: the backup offer and the
        // external-storage question are declined, everything else is accepted.
        answer("¿Desea realizar una copia de seguridad", false);
        answer("ABSOLUTAMENTE SEGURO", true);
        answer("confirme de nuevo", true);
        answer("almacenamiento externo", false);
        answer("Operación completada con éxito", true);
        assertTrue(engine.isRunning());
        assertFalse(engine.isLocked());
        awaitEngine();
        assertEquals(before, contents());
    }
}
