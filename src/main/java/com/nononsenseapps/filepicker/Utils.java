package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bratatix.sofyutils.activities.ShimActivity;

import files.ArchiveFile;

import java.io.File;
import java.util.List;

/**
 * Helpers around the file picker: the picker is started for a result from a ShimActivity, which
 * closes once the result is back.
 */
public class Utils {

    /** Receives the chosen file, or null when the picker was closed without choosing. */
    public interface FileListener {
        void onFile(ArchiveFile file);
    }

    /** Lets the user pick an existing file, starting in startDir. */
    public static void pickExistingFile(Activity activity, File startDir, boolean allowCreateDir, FileListener listener) {
        // startDir must not be null; its absolute path is where the picker opens.
        openPicker(activity, FilePickerActivity.class, false, allowCreateDir, true, FilePickerActivity.MODE_FILE, startDir.getAbsolutePath(), toPickerListener(listener));
    }

    /** Lets the user choose where to save a file, suggesting defaultFile. */
    public static void pickNewFile(Activity activity, File defaultFile, boolean allowCreateDir, FileListener listener) {
        openPicker(activity, FilePickerActivity.class, false, allowCreateDir, true, FilePickerActivity.MODE_NEW_FILE, defaultFile.getAbsolutePath(), toPickerListener(listener));
    }

    /** Opens the picker activity with these options and reports the outcome to the listener. */
    public static void openPicker(Activity activity, Class<? extends Activity> pickerClass, boolean allowMultiple, boolean allowCreateDir, boolean allowExistingFile, int mode, String startPath, AbstractFilePickerFragment.OnFilePickedListener listener) {
        ShimActivity.launchWithListener(activity, shim -> {
            shim.setResultListener((requestCode, resultCode, data) -> {
                // The shim closes first, whatever the outcome, before the listener hears anything.
                shim.finish();
                // Any result other than RESULT_OK counts as cancelled, and data is read only on
                // OK.
                if (resultCode != Activity.RESULT_OK) {
                    listener.onCancelled();
                } else {
                    // Only the single uri in data is reported; onFilesPicked is never called from
                    // here.
                    listener.onFilePicked(data.getData());
                }
            });
            Intent intent = new Intent(shim, pickerClass);
            intent.putExtra(FilePickerActivity.EXTRA_MODE, mode);
            intent.putExtra(FilePickerActivity.EXTRA_START_PATH, startPath);
            // The result listener is set before the picker starts, so no result can arrive
            // unheard.
            shim.startActivityForResult(intent, 0);
        });
    }

    /** The file a picker uri names. */
    public static ArchiveFile getFileForUri(Uri uri) {
        return new ArchiveFile(uri.getPath());
    }

    private static AbstractFilePickerFragment.OnFilePickedListener toPickerListener(FileListener listener) {
        return new AbstractFilePickerFragment.OnFilePickedListener() {
            @Override
            public void onCancelled() {
                // A cancel reaches FileListener as null.
                listener.onFile(null);
            }

            @Override
            public void onFilePicked(Uri uri) {
                listener.onFile(getFileForUri(uri));
            }

            @Override
            public void onFilesPicked(List<Uri> uris) {
            }
        };
    }
}
