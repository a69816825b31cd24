/*
 * Reads a whole asset as UTF-8 text through the application's AssetManager, closing the stream and
 * wrapping any IOException, including one for a missing asset, in a RuntimeException.
 */
package app.ui;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AssetReader {
    public static String readAsset(String aPath) {
        try {
            Context context = AppContext.getApp();
            AssetManager am = context.getAssets();
            try (InputStream is = am.open(aPath)) {
                return IOUtils.toString(is, "UTF-8");
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
