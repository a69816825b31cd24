// Stand-in for the file picker library's (com.nononsenseapps:filepicker) picker fragment, of which the app uses only its listener.
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.util.List;

public class a_2 {
    /** What the picker reports back: j() cancelled, u(uri) one item picked, v(uris) several. */
    public interface i_2 {
        void j();

        void u(Uri uri);

        void v(List<Uri> uris);
    }
}
