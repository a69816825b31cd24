/*
 * Runs a MySQL dump off the UI thread and writes it into a zip with a hash entry. onPreExecute
 * shows the progress dialog and records the start time. doInBackground connects, streams the dump
 * through a digest writer into the mysql.sql entry and then writes the digest as mysql.sha256.
 * onPostExecute reports the outcome through a dialog and the listener. Failures are stored in the
 * exception field instead of being thrown, and onPostExecute branches on that field.
 */
package sql.task;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.util.Locale;

import app.res.DatabaseBackup;
import app.res.MysqlUtils;
import app.res.ResourceIds;
import app.ui.DialogHelper;
import app.backup2.BackupDialog;
import app.backup2.BackupDialog.ProgressListener;

import dbutil.DbUtils;

import files.ArchiveFile;

import digest.DigestWriter;
import digest.DumpOptions;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupTask extends AsyncTask<Void, Void, Void> {
    FragmentActivity context;
    ArchiveFile backupFile;
    ZipOutputStream output;
    String url;
    String database;
    String user;
    String password;
    /**
     * Set by doInBackground on failure and read on the UI thread in onPostExecute; null means
     * success.
     */
    Exception exception;
    boolean showSuccessDialog;
    boolean showErrorDialog;
    BackupListener listener;
    long startTime;
    BackupDialog progressDialog;

    public BackupTask(FragmentActivity context, ArchiveFile backupFile, String url, String database, String user, String password, boolean showSuccessDialog, boolean showErrorDialog, BackupListener listener) {
        this.context = context;
        this.backupFile = backupFile;
        this.url = url;
        this.database = database;
        this.user = user;
        this.password = password;
        this.showSuccessDialog = showSuccessDialog;
        this.showErrorDialog = showErrorDialog;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Connection connection = null;
        try {
            connection = MysqlUtils.connect(url, database, user, password);
            // Repeatable read inside a single transaction lets every table be read from the same
            // snapshot, instead of mixing in changes made while the dump runs.
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            connection.setAutoCommit(false);
            if (backupFile != null) {
                // asegurar que existe el directorio padre
                backupFile.getParentFile().mkdirs();
                // crear el flujo de salida
                output = new ZipOutputStream(new BufferedOutputStream(backupFile.openOutputStream()));
            }

            ZipEntry sqlEntry = new ZipEntry("mysql.sql");
            output.putNextEntry(sqlEntry);
            // The writer wraps the zip stream and later yields a digest, so the hash is taken from
            // the same stream that the dump text passes through.
            DigestWriter digestWriter = new DigestWriter(DumpOptions.defaults(), output);
            DatabaseBackup.backupAll(context, connection, digestWriter, true, new ProgressListener(progressDialog));
            // Flushing before the digest is read and the entry is closed makes sure buffered dump
            // text has reached both the hash and the entry.
            digestWriter.flush();

            String hash = digestWriter.getDigest();
            output.closeEntry();
            ZipEntry hashEntry = new ZipEntry("mysql.sha256");
            output.putNextEntry(hashEntry);
            // The hash is stored as UTF-8 text in its own entry, which RestoreTask compares
            // against the digest it recomputes.
            output.write(hash.getBytes("UTF-8"));
            output.closeEntry();

            if (backupFile != null) {
                output.close();
            }

            connection.close();
        } catch (Exception e) {
            // On any failure the connection and stream are closed quietly and the partial archive
            // is deleted. Delete errors are ignored, so the original exception remains the one
            // reported.
            exception = e;
            DbUtils.closeConnectionQuietly(connection);
            IOUtils.closeQuietly(output);
            if (backupFile != null) {
                try {
                    backupFile.delete();
                } catch (Exception exception) {
                    ;
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        long endTime = System.currentTimeMillis();
        DialogHelper.dismissSafely(progressDialog);
        String message;
        if (exception == null) {
            // Elapsed milliseconds are the format argument; for example, a start of 1000 and an
            // end of 3500 format as 2500.
            message = String.format(Locale.US, context.getString(ResourceIds.SOFYDBUTILS_BACKUPRESTORE_BACKUP_SUCCESS), endTime - startTime);
            Log.d("BACKUP", message);
            if (showSuccessDialog) {
                new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, null)
                    .show();
            }
        } else {
            Log.d("BACKUP", Log.getStackTraceString(exception));
            if (showErrorDialog) {
                message = String.format(Locale.US, context.getString(ResourceIds.SOFYDBUTILS_BACKUPRESTORE_BACKUP_ERROR), exception.toString());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
            }
        }

        if (listener != null) {
            if (exception == null) {
                listener.onSuccess();
            } else {
                listener.onFailure(exception);
            }
        }

    }

    @Override
    protected void onPreExecute() {
        progressDialog = BackupDialog.createWithTitleResource(context, ResourceIds.SOFYDBUTILS_BACKUPRESTORE_HEADER_BACKUP);
        progressDialog.show();
        startTime = System.currentTimeMillis();
    }

    public interface BackupListener {
        void onSuccess();

        void onFailure(Exception e);
    }
}
