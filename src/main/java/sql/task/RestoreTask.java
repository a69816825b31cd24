/*
 * Restores a MySQL database off the UI thread, either from a plain .sql file or from a zip that
 * holds a dump entry and optionally a hash entry. doInBackground locates the dump and replays it
 * through DatabaseBackup.restoreAll. For zips it then compares the recomputed digest with the
 * stored one and drops all objects when they differ. Failures are stored in the exception field,
 * and onPostExecute turns that field into a dialog plus listener and callback notifications.
 */
package sql.task;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.ui.DialogHelper;
import app.ui.ObjectUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.res.DatabaseBackup;
import app.res.MysqlUtils;
import app.res.ResourceIds;
import app.backup2.BackupDialog;
import app.backup2.BackupDialog.ProgressListener;

import dbutil.DbUtils;

import files.ArchiveFile;

import digest.DigestReader;
import digest.DumpOptions;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class RestoreTask extends AsyncTask<Void, Void, Void> {
    /**
     * Entry names are lower-cased before lookup, so these sets must hold lower-case names; for
     * example, MYSQL.SQL matches mysql.sql.
     */
    public static final Set<String> SQL_FILE_NAMES = new HashSet(Arrays.asList("database.sql", "copia.sql", "mysql.sql"));
    public static final Set<String> HASH_FILE_NAMES = new HashSet(Arrays.asList("database.sha256", "copia.sha256", "mysql.sha256"));
    FragmentActivity context;
    ArchiveFile backupFile;
    String url;
    String database;
    String user;
    String password;
    Exception exception;
    boolean showSuccessDialog;
    boolean showErrorDialog;
    RestoreCallback callback;
    RestoreListener listener;
    InputStream inputStream;
    /**
     * Dump length passed to restoreAll; for zip entries of unknown size this is an estimate rather
     * than an exact count.
     */
    long size;
    long startTime;
    BackupDialog progressDialog;
    /**
     * Hash text read from the archive; it stays null for plain .sql files or zips without a hash
     * entry, and then verification is skipped.
     */
    String expectedHash;
    String computedHash;

    public RestoreTask(FragmentActivity context, ArchiveFile backupFile, String url, String database, String user, String password, boolean showSuccessDialog, boolean showErrorDialog, RestoreCallback callback) {
        this.context = context;
        this.backupFile = backupFile;
        this.url = url;
        this.database = database;
        this.user = user;
        this.password = password;
        this.callback = callback;
        this.showSuccessDialog = showSuccessDialog;
        this.showErrorDialog = showErrorDialog;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ZipInputStream zipInputStream = null;
        Connection connection = null;

        try {
            connection = MysqlUtils.connect(url, database, user, password);
            // With autocommit on, each restored statement commits by itself, so a failure partway
            // through leaves the earlier statements applied.
            connection.setAutoCommit(true);
            ZipEntry zipEntry;
            if (backupFile != null && !backupFile.exists()) {
                throw new RuntimeException(context.getString(ResourceIds.SOFYDBUTILS_BACKUPRESTORE_NOT_FOUND));
            }

            if (backupFile != null && backupFile.getName().toLowerCase().endsWith(".zip")) {
                zipInputStream = new ZipInputStream(new BufferedInputStream(backupFile.openInputStream()));

                while (true) {
                    ZipEntry archiveEntry = zipInputStream.getNextEntry();
                    if (archiveEntry == null) {
                        break;
                    }

                    // A null entry name becomes empty, and an empty name is treated as the dump
                    // itself.
                    String name = ObjectUtils.firstNonNull(archiveEntry.getName(), "");
                    if (name.equals("") || SQL_FILE_NAMES.contains(name.toLowerCase())) {
                        // The dump is read straight from the zip stream, which is positioned at
                        // this entry, so the loop must stop here without advancing.
                        inputStream = zipInputStream;
                        size = archiveEntry.getSize();
                        // ZipInputStream reports -1 when the size is unknown, so three times the
                        // compressed size is used as an estimate; for example, 400 compressed
                        // bytes give 1200.
                        if (size < 0L) {
                            size = archiveEntry.getCompressedSize() * 3L;
                        }
                        break;
                    }

                    // A hash entry stored before the dump is read in full here, and scanning moves
                    // on to the next entry.
                    if (HASH_FILE_NAMES.contains(name.toLowerCase())) {
                        expectedHash = IOUtils.toString(zipInputStream, "UTF-8");
                        continue;
                    }
                }
            }

            // A .sql name makes the file itself the dump, and its length on disk is the exact
            // size.
            if (backupFile != null && backupFile.getName().toLowerCase().endsWith(".sql")) {
                size = backupFile.length();
                inputStream = new BufferedInputStream(backupFile.openInputStream());
            }

            // Null here means no dump source was found: the name matched neither extension, or the
            // zip had no dump entry.
            if (inputStream == null) {
                throw new RuntimeException(context.getString(ResourceIds.SOFYDBUTILS_BACKUPRESTORE_NOT_READABLE));
            }

            computedHash = null;
            DigestReader digestReader;
            // Only zip input goes through a digest reader, because only a zip can carry a hash to
            // compare against.
            if (zipInputStream != null) {
                digestReader = new DigestReader(DumpOptions.defaults(), inputStream);
                DatabaseBackup.restoreAll(context, connection, size, digestReader, new ProgressListener(progressDialog));
                computedHash = digestReader.getDigest();
            } else {
                DatabaseBackup.restoreAll(context, connection, size, inputStream, new ProgressListener(progressDialog));
            }

            // After the restore, the rest of the zip is scanned for a hash entry placed after the
            // dump, which is the order BackupTask writes them in.
            while (expectedHash == null && zipInputStream != null) {
                zipEntry = zipInputStream.getNextEntry();
                if (zipEntry == null) {
                    break;
                }

                if (HASH_FILE_NAMES.contains(zipEntry.getName().toLowerCase())) {
                    expectedHash = IOUtils.toString(zipInputStream, "UTF-8");
                    break;
                }
            }

            // Verification runs only when both hashes exist. On a mismatch, a new connection drops
            // all objects and then the corrupt-backup error is raised.
            if (expectedHash != null && computedHash != null && !computedHash.equals(expectedHash)) {
                DbUtils.closeConnectionQuietly(connection);
                connection = MysqlUtils.connect(url, database, user, password);
                connection.setAutoCommit(true);
                MysqlUtils.dropAllObjects(connection);
                throw new RuntimeException(context.getString(ResourceIds.SOFYDBUTILS_BACKUPRESTORE_CORRUPT));
            }

            connection.close();
        } catch (Exception e) {
            exception = e;
        } finally {
            // Every path ends here. For zip input, both stream fields refer to one stream, so the
            // second quiet close finds it already closed.
            DbUtils.closeConnectionQuietly(connection);
            IOUtils.closeQuietly(zipInputStream);
            IOUtils.closeQuietly(inputStream);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        long endTime = System.currentTimeMillis();
        DialogHelper.dismissSafely(progressDialog);
        if (exception == null) {
            // The success message is formatted with the milliseconds elapsed between onPreExecute
            // and this call.
            String message = String.format(Locale.US, context.getString(ResourceIds.SOFYDBUTILS_BACKUPRESTORE_RESTORE_SUCCESS), endTime - startTime);
            if (showSuccessDialog) {
                new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
            }

            if (listener != null) {
                listener.onSuccess();
            }

            if (callback != null) {
                callback.onComplete(true, null);
            }

        } else {
            Log.d("RESTORE", Log.getStackTraceString(exception));
            if (showErrorDialog) {
                new AlertDialog.Builder(context).setMessage(exception.toString()).setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
            }

            if (listener != null) {
                listener.onFailure(exception);
            }

            if (callback != null) {
                callback.onComplete(false, exception);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = BackupDialog.createWithTitleResource(context, ResourceIds.SOFYDBUTILS_BACKUPRESTORE_HEADER_RESTORE);
        progressDialog.show();
        startTime = System.currentTimeMillis();
    }

    public interface RestoreCallback {
        void onComplete(boolean success, Exception error);
    }

    public interface RestoreListener {
        void onSuccess();

        void onFailure(Exception error);
    }


}
