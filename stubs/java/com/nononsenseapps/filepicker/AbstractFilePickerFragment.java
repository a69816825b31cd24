// Stand-in for the file picker library's (com.nononsenseapps:filepicker) picker fragment, of which the app uses only its listener.
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.util.List;

public class AbstractFilePickerFragment {
    /** What the picker reports back: cancelled, one item picked, or several. */
    public interface OnFilePickedListener {
        void onCancelled();

        void onFilePicked(Uri uri);

        void onFilesPicked(List<Uri> uris);
    }
}
