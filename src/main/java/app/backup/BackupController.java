/*
 * Wires the main screen's six buttons to database backup, restore, wipe, repair, log-viewer and
 * settings actions, and draws an icon for each. Backups and restores come in two kinds: an SQL
 * dump written or loaded by BackupTask/RestoreTask against the local server, which needs it
 * running, or a zip of the server's data directory, which is made with the server stopped. Each
 * confirmation step is a dialog whose callback starts the next step, and the long work runs
 * through AsyncTask.execute behind a progress dialog. The serverController lock is set before the
 * server is stopped for data-directory work, wiping or repair, and is released again on the
 * completion, error and cancel paths handled here.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import org.apache.commons.lang3.time.FastDateFormat;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.Utils;
import com.bratatix.base.R;
import com.bratatix.base.activities.MainActivity;

import files.ArchiveFile;

import logging.AppLog;

import app.ui.AppContext;
import app.ui.DialogHelper;
import app.ui.DisplayUtils;
import app.ui.Dialogs;
import app.ui.ProgressDialogs;
import app.ui.style.ButtonDrawables;
import app.ui.style.ScaleMode;

import mysql.MysqlServerLauncher;

import dialog.AppendingProgressDialog;

import sql.task.BackupTask;
import sql.task.RestoreTask;

import org.apache.commons.lang3.RandomStringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the activity and the six buttons for as long as the controller lives; all work starts from
 * the listeners the constructor attaches, plus startBackup, which can also be called from within
 * the package.
 */
public class BackupController {
    Button backupButton;
    Button restoreButton;
    Button deleteButton;
    Button logsButton;
    Button settingsButton;
    Button repairButton;

    private MainActivity activity;
    /**
     * One shared formatter builds the timestamp part of default backup names, giving names such as
     * copia_sql_ followed by date, underscore, hour-minute-second and .zip; FastDateFormat is
     * thread-safe, so a single static instance serves every call.
     */
    private static final FastDateFormat timestampFormat = FastDateFormat.getInstance("yyyy-MM-dd_HHmmss");

    /**
     * Each findViewById result is used right away, so all six ids must be in the activity's
     * current layout; a missing one gives null and the matching setOnClickListener call throws.
     */
    public BackupController(MainActivity activity) {
        this.activity = activity;

        this.backupButton = activity.findViewById(R.id.createBackupButton);
        this.restoreButton = activity.findViewById(R.id.restoreBackupButton);
        this.deleteButton = activity.findViewById(R.id.deleteDataButton);
        this.logsButton = activity.findViewById(R.id.viewLogsButton);
        this.settingsButton = activity.findViewById(R.id.settingsButton);
        this.repairButton = activity.findViewById(R.id.repairDatabaseButton);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View actionView) {
                AppLog.info("Se pulsa boton de hacer copia");
                // A plain tap always makes an SQL dump; the data-directory copy is reachable only
                // from the long-press menu.
                startBackup("sql");
            }
        });

        backupButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AppLog.info("Se pulsa boton de hacer copia");
                // Item ids 0 and 1 are what the click listener tests to pick the "sql" or "data"
                // mode.
                final PopupMenu menu = new PopupMenu(activity, backupButton);
                menu.getMenu().add(0, 0, 0, "Crear copia SQL");
                menu.getMenu().add(0, 1, 1, "Crear copia del directorio data");
                // Any other item id matches neither test and does nothing, but the selection still
                // counts as handled.
                menu.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == 0) {
                        startBackup("sql");
                    }
                    if (item.getItemId() == 1) {
                        startBackup("data");
                    }

                    return true;
                });
                menu.show();

                // Consumed, so the release does not also fire the click's SQL backup.
                return true;
            }
        });
        
        // Restore flow: onClick opens a file picker, confirmRestore asks for confirmation,
        // restoreFromFile reads the zip to pick SQL or data mode, and the chosen path ends in a
        // restore task or a background data copy.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            // Shows a message only on success; the elapsed time counts from when confirmRestore
            // took its start time, so it also includes the time the confirmation dialog stayed
            // open.
            private static void showRestoreResult(long startTime, ArchiveFile chosenFile, boolean success, Exception exception)
            {
                long endTime = System.currentTimeMillis();
                long time = endTime - startTime;

                if (success)
                {
                    Dialogs.showGlobalInfo(String.format(Locale.US, "Restauración completada con exito en %dms.\n\nRuta: %s", time, chosenFile.getPath()));
                }
            }

            private static void notifyCallback(RestoreTask.RestoreCallback callback, boolean success, Exception exception)
            {
                callback.onComplete(success, exception);
            }

            // Stops the server that restoreFromFile started for the restore, and calls the
            // callback only from stopServer's completion runnable, so the result message appears
            // after the server is down again.
            private static void notifyCallbackOnUi(MainActivity activity, RestoreTask.RestoreCallback callback, boolean success, Exception exception)
            {
                activity.stopServer(() -> notifyCallback(callback, success, exception));
            }

            // Used only when the server was not running before the restore: the restore task's
            // result is passed through notifyCallbackOnUi so the server is put back to its earlier
            // stopped state.
            private void restoreAfterCheck(ArchiveFile chosenFile, MainActivity activity, RestoreTask.RestoreCallback callback)
            {
                runRestoreTask(chosenFile, (success, exception) -> notifyCallbackOnUi(activity, callback, success, exception));
            }

            // Runs on a worker thread. The server is locked and stopped before restoreData
            // replaces its files, and the lock is released after the try block whether the restore
            // worked or threw. Dismissal is posted to the main thread because the dialog belongs
            // to the UI.
            private static void restoreDataDir(MainActivity activity, ArchiveFile chosenFile, ProgressDialog progress)
            {
                try
                {
                    activity.serverController.setLocked(true);
                    activity.serverController.stop();
                    activity.serverController.restoreData(chosenFile);
                    Dialogs.showGlobalInfo("Completado.");
                }
                catch (Exception ex)
                {
                    Dialogs.logAndShowError("Error al restaurar copia data", ex);
                }

                activity.serverController.setLocked(false);
                AppContext.runOnMainThread(progress::dismiss);
            }

            // Classifies the archive by its first recognised entry name, then hands off to the SQL
            // task or the data-directory copy. An IOException while opening or reading the zip
            // shows an error and stops before anything is restored.
            private void restoreFromFile(ArchiveFile chosenFile, MainActivity activity, RestoreTask.RestoreCallback callback)
            {
                String type;

                // detectar tipo de copia de seguridad (data/sql)
                // The stream is read only far enough to classify the backup, and closed; the
                // restore itself reopens the file through the task it hands off to.
                try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(chosenFile.openInputStream())))
                {
                    // The first of the three names found decides the mode: entries "readme.txt",
                    // "ibdata1" give "data", while "database.sql" followed by "ibdata1" gives
                    // "sql". An archive with none of them runs to the end and is treated as "sql".
                    while (true)
                    {
                        ZipEntry entry = zis.getNextEntry();
                        if (entry == null) { type = "sql"; break; }

                        if (entry.getName().equals("ibdata1")) { type = "data"; break; }
                        if (entry.getName().equals("mysql.sql")) { type = "sql"; break; }
                        if (entry.getName().equals("database.sql")) { type = "sql"; break; }
                    }
                }
                catch (IOException e)
                {
                    Dialogs.logAndShowError("Error al abrir la copia para restaurarla", e);
                    return;
                }

                if (type.equals("sql"))
                {
                    // The SQL restore needs a live server, so a stopped one is started first and
                    // restoreAfterCheck runs from startServer's completion callback.
                    if (!activity.serverController.isRunning())
                    {
                        activity.startServer(() -> restoreAfterCheck(chosenFile, activity, callback));
                    }
                    else
                    {
                        runRestoreTask(chosenFile, callback);
                    }
                }
                else if (type.equals("data"))
                {
                    // The data path does not use the callback; restoreDataDir shows its own
                    // completion or error message.
                    ProgressDialog progress = ProgressDialogs.createProgressDialog(activity, "Restaurando...");
                    AsyncTask.execute(() -> restoreDataDir(activity, chosenFile, progress));
                }
            }

            // A null file means the picker returned nothing, and the flow ends without a dialog.
            private void confirmRestore(MainActivity activity, ArchiveFile chosenFile)
            {
                if (chosenFile == null)
                {
                    return;
                }

                long startTimeMillis = System.currentTimeMillis();

                // The start time is captured here, before the confirmation dialog, and travels
                // inside the callback to showRestoreResult.
                RestoreTask.RestoreCallback callback = (success, exception) -> showRestoreResult(startTimeMillis, chosenFile, success, exception);

                Dialogs.showMessage(activity,
                        "Confirme que desea restaurar la copia: " + chosenFile.getPath() + "\n\n" +
                                "(en condiciones normales se recomienda restaurar copias de seguridad desde el programa TPV, no desde aqui)",
                        () -> restoreFromFile(chosenFile, activity, callback));
            }

            @Override
            public void onClick(View v) {
                // pedir ruta de copia al usuario
                AppLog.info("Se pulsa boton de restaurar copia");

                // mostrar directorio por defecto
                ArchiveFile dir = new ArchiveFile(Environment.getExternalStorageDirectory(), "tpv/copias");

                // si no existe, usar directorio superior hasta encontrar uno que exista
                // Walks up until an existing folder is found, so the picker always opens somewhere
                // real even if "tpv/copias" was never created.
                while (!dir.exists())
                {
                    // Walks up one level per pass; for example, if only the storage root exists,
                    // the picker opens there.
                    dir = dir.getParentFile();
                }

                // abrir el selector de ficheros
                Utils.pickExistingFile(activity, dir, true, o -> confirmRestore(activity, o));
            }
        });

        // Wipe flow: two confirmations in a row, then deleteAfterConfirm. The helpers below are
        // chained through completion callbacks so each step starts only after the previous one
        // reports done.
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            // Last step of the running-server path: releases the lock and restarts the server with
            // no further callback.
            private static void finishDelete(MainActivity activity)
            {
                activity.serverController.setLocked(false);
                activity.startServer(null);
            }

            private static void initializeAndFinish(MainActivity activity)
            {
                activity.initializeData(true, () -> finishDelete(activity));
            }

            // Order for a server that was running: stop, installAndRun, initializeData, then
            // finishDelete, which restarts the server.
            private static void installAndRunThenFinish(MainActivity activity)
            {
                activity.installAndRun(true, () -> initializeAndFinish(activity));
            }

            // Used when the server was stopped at the start: data is reinitialised and the lock
            // released, but the server is left stopped.
            private static void resetAfterDelete(MainActivity activity)
            {
                activity.initializeData(true, null);
                activity.serverController.setLocked(false);
            }

            // The lock is taken before either branch, so it is held from the stop or install all
            // the way to the final unlock step.
            private static void deleteAfterConfirm(MainActivity activity)
            {
                activity.serverController.setLocked(true);

                if (activity.serverController.isRunning())
                {
                    activity.stopServer(() -> installAndRunThenFinish(activity));
                }
                else
                {
                    activity.installAndRun(true, () -> resetAfterDelete(activity));
                }
            }

            private static void confirmDeleteAgain(MainActivity activity)
            {
                Dialogs.showMessage(
                        activity,
                        "Confirme de nuevo que desea borrar todos los datos",
                        () -> deleteAfterConfirm(activity)
                );
            }

            @Override
            public void onClick(View v) {
                Dialogs.showMessage(activity, "Confirme que desea borrar todos los datos", () ->
                        confirmDeleteAgain(activity)
                );
            }
        });

        this.logsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.switchToView(activity.logViewerLayout);
            }
        });

        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.switchToView(activity.settingsLayout);
            }
        });

        // Repair flow: confirm, stop the server on a worker thread, then offer a data-directory
        // backup. Yes goes to chooseDataBackupFile, which copies and then calls askTempStorage. No
        // needs two more confirmations before askTempStorage. Every cancel releases the lock.
        this.repairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.info("Se pulsa boton de reparar base de datos");

                File mysqlDataDir = new File(activity.dbConfig.getPath());

                Dialogs.showGlobalAlert("Se intentará reparar la base de datos en \"" + mysqlDataDir.getAbsolutePath() + "\". No se puede garantizar la integridad de los datos despues de reparar, aunque la reparación se complete con éxito. ¿desea continuar?", () -> {
                    AppLog.info("Se apaga motor por boton de reparar base de datos");

                    // Apagar motor de base de datos
                    ProgressDialog progress = ProgressDialogs.createProgressDialog(activity, "Apagando motor de base de datos...");
                    // Stopping runs off the main thread; if it throws, the lock is released and
                    // nothing else is asked.
                    AsyncTask.execute(() -> {
                        try
                        {
                            activity.serverController.setLocked(true);
                            activity.serverController.stop();
                            DialogHelper.dismissSafely(progress);
                        }
                        catch (Exception ex)
                        {
                            DialogHelper.dismissSafely(progress);
                            Dialogs.logAndShowError("Error apagando motor de base de datos", ex);
                            activity.serverController.setLocked(false);
                            return;
                        }

                        // The follow-up dialogs are posted back to the main thread, because this
                        // point is reached on the worker thread.
                        AppContext.runOnMainThread(()-> {
                            // Preguntar si quiere realizar copia de seguridad
                            Dialogs.showGlobalConfirm("¿Desea realizar una copia de seguridad del directorio \"" + mysqlDataDir.getAbsolutePath() + "\" antes de intentar el proceso de reparación?",
                                    BackupController.this::chooseDataBackupFile,
                                    () -> {
                                        Dialogs.showGlobalConfirm("¿Esta ABSOLUTAMENTE SEGURO que desea continuar sin copia de seguridad?",
                                                () -> {
                                                    Dialogs.showGlobalConfirm("Por favor confirme de nuevo que desea continuar sin copia de seguridad.",
                                                            BackupController.this::askTempStorage,
                                                            () -> {
                                                                Dialogs.showGlobalInfo("Operación cancelada por el usuario.");
                                                                activity.serverController.setLocked(false);
                                                            });
                                                }, () -> {
                                                    Dialogs.showGlobalInfo("Operación cancelada por el usuario.");
                                                    activity.serverController.setLocked(false);
                                                });
                                    });
                        });
                    });
                });
            }
        });

        setupButtonIcons();
    }

    /**
     * Runs on a worker thread, with the server already stopped and locked by the repair flow. On
     * success the flow goes on to askTempStorage; on failure the lock is released and the repair
     * is abandoned.
     */
    private void createDataDirCopy(ArchiveFile chosenFile, ProgressDialog progress)
    {
        try
        {
            activity.serverController.backupData(chosenFile);
        }
        catch (Exception ex)
        {
            DialogHelper.dismissSafely(progress);
            Dialogs.logAndShowError("Error al crear copia de directorio data", ex);
            activity.serverController.setLocked(false);
            return;
        }

        DialogHelper.dismissSafely(progress);

        askTempStorage();
    }

    /**
     * Shows the copy dialog on the calling thread and hands both the file and the dialog to the
     * worker, which dismisses it.
     */
    private void copyDataInBackground(ArchiveFile chosenFile)
    {
        ProgressDialog progress = ProgressDialogs.createProgressDialog(activity, "Copiando...");
        AsyncTask.execute(() -> createDataDirCopy(chosenFile, progress));
    }

    /**
     * Lets the user pick a folder for repair temp files; the picker opens at the "tpv" folder on
     * external storage. Cancelling ends the repair and releases the lock.
     */
    private void pickTempDirectory()
    {
        final AbstractFilePickerFragment.OnFilePickedListener directoryCallback = new AbstractFilePickerFragment.OnFilePickedListener() {
            @Override
            public void onCancelled() {
                // el usuario cancela la selección del directorio temporal
                Dialogs.showGlobalInfo("Operación cancelada por el usuario.");
                activity.serverController.setLocked(false);
            }

            @Override
            public void onFilePicked(Uri selectedDir) {
                // se comprueban las condiciones de existencia de directorios y permisos antes de iniciar la reparación
                ArchiveFile selectedDirFile = Utils.getFileForUri(selectedDir);

                // A random 32-character alphanumeric suffix after "tmp_reparacion_" gives a new
                // subfolder for each repair inside the chosen folder.
                ArchiveFile tempData = new ArchiveFile(selectedDirFile, "tmp_reparacion_" + RandomStringUtils.randomAlphanumeric(32));
                tempData.mkdirs();

                // The result of mkdirs is not used; success is judged by checking that the folder
                // exists and is writable before the repair starts.
                if (!tempData.canWrite() || !tempData.exists())
                {
                    Dialogs.showGlobalError("No se pudo crear el directorio temporal: " + tempData.toString());
                    activity.serverController.setLocked(false);
                    return;
                }

                startRepair(tempData);
            }

            @Override
            public void onFilesPicked(List<Uri> list) {

            }
        };

        Utils.openPicker(activity, FilePickerActivity.class, false, false, true, FilePickerActivity.MODE_DIR, new File(Environment.getExternalStorageDirectory(), "tpv").getAbsolutePath(), directoryCallback);
    }

    /**
     * The "no" answer to askTempStorage: temp files go under AppContext.getTempDir() as is, with
     * no subfolder or write check.
     */
    private void useInternalTempDir()
    {
        ArchiveFile tempData = new ArchiveFile(AppContext.getTempDir());
        startRepair(tempData);
    }

    /**
     * Sends each line the repair reports both to the app log and to the on-screen dialog, so the
     * user sees progress as it happens.
     */
    private static void appendProgressLog(AppendingProgressDialog dialog, String line)
    {
        AppLog.info(line);
        dialog.append(line);
    }

    private static void appendRepairLog(AppendingProgressDialog dialog, String line)
    {
        AppLog.info(line);
        dialog.append(line);
    }

    /**
     * Runs on a worker thread with the server stopped and locked. Order: repair MyISAM tables,
     * then InnoDB tables using the temp folder, delete the temp folder, start the server, and
     * report. A failure at any stage dismisses the dialog, releases the lock and returns; the two
     * repair stages also delete the temp folder.
     */
    private void repairTables(AppendingProgressDialog progress, ArchiveFile tempData)
    {
        // --> Reparar tablas <--
        // Reparar tablas con motor MYISAM
        AppLog.info("Reparando tablas MyISAM...");
        AppLog.info("");
        progress.append("Reparando tablas MyISAM...");
        progress.append("");

        MysqlServerLauncher.RecoveryResult myisamResult;

        try {
            // Each output line from the repair is forwarded live through the callback, and the
            // returned RecoveryResult holds the tables that could not be fixed.
            myisamResult = activity.serverController.repairMyisamTables(line ->
                    appendProgressLog(progress, line));
        }
        catch (Exception ex)
        {
            DialogHelper.dismissSafely(progress);
            Dialogs.logAndShowError("Error reparando tablas MyISAM", ex);
            activity.serverController.setLocked(false);
            tempData.delete();
            return;
        }

        // Reparar tablas con motor InnoDB
        AppLog.info("Reparando tablas InnoDB...");
        AppLog.info("");
        progress.append("Reparando tablas InnoDB...");
        progress.append("");

        MysqlServerLauncher.RecoveryResult innodbResult;

        try
        {
            // The InnoDB repair gets a new ArchiveFile built from tempData, plus the same log
            // forwarding as the MyISAM stage.
            innodbResult = activity.serverController.repairInnodbTables(new ArchiveFile(tempData), line ->
                    appendRepairLog(progress, line));
        }
        catch (Exception ex)
        {
            DialogHelper.dismissSafely(progress);
            Dialogs.logAndShowError("Error reparando tablas InnoDB", ex);
            activity.serverController.setLocked(false);
            tempData.delete();
            return;
        }

        // --> Borrar directorio temporal <--
        tempData.delete();

        // --> Iniciar motor <--
        AppLog.info("Iniciando motor despues de reparar...");
        AppLog.info("");
        progress.append("Iniciando motor despues de reparar...");
        progress.append("");

        try
        {
            // The lock is released before start is called, and the catch block releases it again
            // if start fails.
            activity.serverController.setLocked(false);
            activity.serverController.start();
        }
        catch (Exception ex)
        {
            DialogHelper.dismissSafely(progress);
            Dialogs.logAndShowError("Error iniciando motor despues de reparar", ex);
            activity.serverController.setLocked(false);
            return;
        }

        DialogHelper.dismissSafely(progress);

        // --> Informar resultado <--
        if (myisamResult.issues.isEmpty() && innodbResult.issues.isEmpty())
        {
            Dialogs.showGlobalInfo("Operación completada con éxito. Compruebe que los datos sean correctos.");
            AppLog.info("Operación completada con éxito. Compruebe que los datos sean correctos.");
        }
        else
        {
            // Each failed table adds a line such as "schema.table (kind): message", with the ":
            // message" part left off when the message is empty; MyISAM issues are listed before
            // InnoDB ones.
            String msgErrors = "No se han podido reparar las siguientes tablas (el resto de tablas que no se indican si se han podido reparar):\n";

            for (MysqlServerLauncher.RecoveryResult.TableIssue issue : myisamResult.issues)
            {
                msgErrors += "\n" + issue.schema + "." + issue.table + " (" + issue.kind + ")";
                if (issue.message.length() > 0)
                    msgErrors += ": " + issue.message;
            }

            for (MysqlServerLauncher.RecoveryResult.TableIssue issue : innodbResult.issues)
            {
                msgErrors += "\n" + issue.schema + "." + issue.table + " (" + issue.kind + ")";
                if (issue.message.length() > 0)
                    msgErrors += ": " + issue.message;
            }

            AppLog.info(msgErrors);

            Dialogs.showGlobalWarning(msgErrors);
        }
    }

    /**
     * Elapsed time runs from the moment performBackup took its start time, so it includes starting
     * the server when that was needed.
     */
    private static void showBackupCompleted(long startTime, ArchiveFile chosenFile)
    {
        long endTime = System.currentTimeMillis();
        long time = endTime - startTime;

        Dialogs.showGlobalInfo(String.format(Locale.US, "Copia completada con exito en %dms.\n\nRuta: %s", time, chosenFile.getPath()));
    }

    /**
     * stopServer gets no completion callback here, and onSuccess runs right after it returns.
     */
    private void stopServerAndRun(Runnable onSuccess) {
        activity.stopServer(null);
        onSuccess.run();
    }

    private void backupThenRun(ArchiveFile chosenFile, Runnable onSuccess) {
        // When the server had to be started just for the backup, it is stopped again after the
        // export, and only then is the success message shown; a failed export only stops it.
        exportDatabase(chosenFile, () -> stopServerAndRun(onSuccess), () -> activity.stopServer(null));
    }

    private static void dismissDialog(ProgressDialog progress) {
        DialogHelper.dismissSafely(progress);
    }

    /**
     * Runs on a worker thread: locks and stops the server, then zips its data directory. The lock
     * is released whether the copy worked or threw, and the server is left stopped. The dialog is
     * dismissed on the main thread.
     */
    private void createDataBackup(ArchiveFile chosenFile, ProgressDialog progress) {
        try {
            activity.serverController.setLocked(true);
            activity.serverController.stop();
            activity.serverController.backupData(chosenFile);
            Dialogs.showGlobalInfo("Completado.");
        } catch (Exception ex) {
            Dialogs.logAndShowError("Error al crear copia data", ex);
        }
        activity.serverController.setLocked(false);
        AppContext.runOnMainThread(() -> dismissDialog(progress));
    }

    /**
     * Entry point once the save picker returns. A null file means nothing was chosen. Only "sql"
     * and "data" are handled; any other mode does nothing.
     */
    private void performBackup(String mode, ArchiveFile chosenFile) {
        if (chosenFile == null) {
            return;
        }

        long startTime = System.currentTimeMillis();
        Runnable onSuccess = () -> showBackupCompleted(startTime, chosenFile);

        if (mode.equals("sql")) {
            // asegurarse de que la base de datos se encuentra activa
            if (activity.serverController.isRunning()) {
                exportDatabase(chosenFile, onSuccess, null);
            } else {
                // If the server was stopped, it is started first, and backupThenRun later stops it
                // again.
                activity.startServer(() -> backupThenRun(chosenFile, onSuccess));
            }
        } else if (mode.equals("data")) {
            ProgressDialog progress = ProgressDialogs.createProgressDialog(activity, "Copiando...");
            AsyncTask.execute(() -> createDataBackup(chosenFile, progress));
        }
    }

    /**
     * All six icons are rendered at 120 dp square; vector icons are drawn at that size, while
     * bitmap icons keep their own size.
     */
    private void setupButtonIcons() {
        // iconos para los botones principales
        final int iconSizeDp = 120;
        Bitmap btnIconBackup = drawableToBitmap(activity, R.drawable.ic_content_copy_black_48dp, iconSizeDp, iconSizeDp);
        Bitmap btnIconRestore = drawableToBitmap(activity, R.drawable.ic_content_paste_black_48dp, iconSizeDp, iconSizeDp);
        Bitmap btnIconDelete = drawableToBitmap(activity, R.drawable.ic_delete_forever_black_48dp, iconSizeDp, iconSizeDp);
        Bitmap btnIconLogs = drawableToBitmap(activity, R.drawable.ic_restore_black_48dp, iconSizeDp, iconSizeDp);
        Bitmap btnIconSettings = drawableToBitmap(activity, R.drawable.ic_view_list_black_48dp, iconSizeDp, iconSizeDp);
        Bitmap btnIconRepair = drawableToBitmap(activity, R.drawable.ic_repair_black_48dp, iconSizeDp, iconSizeDp);

        backupButton.setBackgroundDrawable(ButtonDrawables.create(btnIconBackup, ScaleMode.DO_NOT_SCALE));
        restoreButton.setBackgroundDrawable(ButtonDrawables.create(btnIconRestore, ScaleMode.DO_NOT_SCALE));
        deleteButton.setBackgroundDrawable(ButtonDrawables.create(btnIconDelete, ScaleMode.DO_NOT_SCALE));
        logsButton.setBackgroundDrawable(ButtonDrawables.create(btnIconLogs, ScaleMode.DO_NOT_SCALE));
        settingsButton.setBackgroundDrawable(ButtonDrawables.create(btnIconSettings, ScaleMode.DO_NOT_SCALE));
        repairButton.setBackgroundDrawable(ButtonDrawables.create(btnIconRepair, ScaleMode.DO_NOT_SCALE));
    }

    private void exportDatabase(ArchiveFile outputFile, Runnable onSuccess, Runnable onFailure)
    {
        final BackupTask task = new BackupTask(activity, outputFile, "127.0.0.1", "tpv", "config_tpv", "DB_PASSWORD_PLACEHOLDER", false, true, new BackupTask.BackupListener() {
            @Override
            public void onSuccess() {
                // Callers get control back once the export ends: onSuccess after a complete
                // export, onFailure after the task has shown its error.
                if (onSuccess != null)
                    onSuccess.run();
            }

            @Override
            public void onFailure(Exception exception) {
                if (onFailure != null)
                    onFailure.run();
            }
        });

        task.execute();
    }

    /**
     * Unlike startBackup, this makes the tpv/copias folder first, so the default name always
     * points there. The chosen file is then copied on a worker thread, which leads on to the
     * temp-storage question.
     */
    private void chooseDataBackupFile() {
        final ArchiveFile defaultFile = new ArchiveFile(Environment.getExternalStorageDirectory(), "tpv/copias/copia_data_" + timestampFormat.format(new Date()) + ".zip");
        defaultFile.getParentFile().mkdirs();

        Utils.pickNewFile(activity, defaultFile, true, o -> copyDataInBackground(o));
    }

    /**
     * "Yes" picks a folder on external storage through pickTempDirectory; "no" uses the app's own
     * temp folder. Both paths end in startRepair.
     */
    private void askTempStorage() {
        Dialogs.showGlobalConfirm("¿Desea usar un dispositivo de almacenamiento externo para almacenar los ficheros temporales? (Elija SI si no tiene mucho espacio en disco)",
                this::pickTempDirectory,
                this::useInternalTempDir);
    }

    /**
     * The appending dialog is created and shown before the work starts, so repairTables can send
     * output lines to it from the worker thread from its first step on.
     */
    private void startRepair(ArchiveFile tempData)
    {
        AppLog.info("Se inicia reparacion base de datos");

        AppendingProgressDialog progress = new AppendingProgressDialog(activity);
        progress.setMessage("Reparando...");
        progress.show();

        AsyncTask.execute(() -> repairTables(progress, tempData));
    }

    /**
     * Uses the same fixed connection arguments as exportDatabase; the callback receives the
     * success flag and any exception.
     */
    private void runRestoreTask(ArchiveFile chosenFile, RestoreTask.RestoreCallback callback) {
        final RestoreTask task = new RestoreTask(activity, chosenFile, "127.0.0.1", "tpv", "config_tpv", "DB_PASSWORD_PLACEHOLDER", false, true, callback);
        task.execute();
    }

    /**
     * Convierte un recurso drawable en un Bitmap
     * @param context Contexto de la aplicación
     * @param drawableResId Recurso drawable (R.drawable.xxx)
     * @param widthDp Ancho en DP que debe tener
     * @param heightDp Alto en DP que debe tener
     * @return Bitmap
     */
    private static Bitmap drawableToBitmap(Context context, int drawableResId, double widthDp, double heightDp) {
        // Picks the conversion by the drawable's runtime type. Bitmap resources are decoded at
        // their natural size, and the dp size is ignored. Platform vectors, on API 21 and later,
        // and compat vectors are drawn at the requested size. Any other type throws
        // IllegalArgumentException.
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);

        if (drawable instanceof BitmapDrawable) {
            return BitmapFactory.decodeResource(context.getResources(), drawableResId);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof VectorDrawable) {
            return vectorToBitmap((VectorDrawable) drawable, widthDp, heightDp);
        } else if (drawable instanceof VectorDrawableCompat) {
            return compatVectorToBitmap((VectorDrawableCompat) drawable, widthDp, heightDp);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    /**
     * Convierte un vector drawable de API 21+ en un bitmap
     * @param vector Vector drawable
     * @param widthDp Ancho deseado (en DP)
     * @param heightDp Alto deseado (en DP)
     * @return Imagen
     */
    private static Bitmap vectorToBitmap(VectorDrawable vector, double widthDp, double heightDp) {
        // The dp sizes are turned into pixels by DisplayUtils.dpToPx. Bounds are set to the whole
        // canvas, so the vector is scaled to fill the bitmap whatever its own size.
        final int width = DisplayUtils.dpToPx(widthDp);
        final int height = DisplayUtils.dpToPx(heightDp);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vector.draw(canvas);

        return bitmap;
    }

    /**
     * Convierte un vector drawable con retrocompatibilidad en un bitmap
     * @param vector Vector drawable
     * @param widthDp Ancho deseado (en DP)
     * @param heightDp Alto deseado (en DP)
     * @return Imagen
     */
    private static Bitmap compatVectorToBitmap(VectorDrawableCompat vector, double widthDp, double heightDp) {
        // Same steps as vectorToBitmap, for VectorDrawableCompat, which the support library uses
        // on older platforms.
        final int width = DisplayUtils.dpToPx(widthDp);
        final int height = DisplayUtils.dpToPx(heightDp);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vector.draw(canvas);

        return bitmap;
    }

    /**
     * Suggests a new zip named after the mode and the current time, for example copia_data_
     * followed by the timestamp and .zip, inside tpv/copias, or inside the nearest existing parent
     * of that folder.
     */
    void startBackup(String mode) {
        // pedir ruta de copia al usuario
        ArchiveFile defaultDirectory = new ArchiveFile(Environment.getExternalStorageDirectory(), "tpv/copias");
        // si no existe, usar directorio superior hasta encontrar uno que exista
        // Falls back to the nearest existing parent, so the default file may be placed above
        // "tpv/copias" when that folder does not exist yet.
        while (!defaultDirectory.exists()) {
            defaultDirectory = defaultDirectory.getParentFile();
        }

        // generar un nombre de archivo por defecto con la fecha y hora actual
        final ArchiveFile defaultFile = new ArchiveFile(defaultDirectory, "copia_" + mode + "_" + timestampFormat.format(new Date()) + ".zip");

        // The picker's result goes to performBackup, which ignores a null result.
        Utils.pickNewFile(activity, defaultFile, true, o -> performBackup(mode, o));
    }
}
