/*
 * Renders an activity's window decor view into a new ARGB_8888 bitmap of the view's current size.
 * The capture is what the view tree draws, not a read of the screen. A missing activity, window or
 * decor view, or a zero size, raises an exception instead of returning null.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;

public class ScreenshotUtil {

    public static Bitmap takeScreenshot(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Cannot take screenshot: activity == null");
        }

        Window window = activity.getWindow();
        if (window == null) {
            throw new IllegalStateException("Cannot take screenshot: window == null");
        }

        View rootView = window.getDecorView();
        if (rootView == null) {
            throw new IllegalStateException("Cannot take screenshot: window.getDecorView() == null");
        }

        return captureView(rootView);
    }

    private static Bitmap captureView(View root) {
        // Get dimensions
        int w = root.getWidth();
        int h = root.getHeight();

        // Validate dimensions
        if (w <= 0 || h <= 0) {
            // A view that has not been laid out reports 0x0, which createBitmap would reject; the
            // message carries the measured sizes, for example (0x0).
            throw new IllegalStateException(
                "Cannot take screenshot: Invalid dimensions (" + w + "x" + h + ")"
            );
        }

        // Create bitmap
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The bitmap takes 4 bytes per pixel, so a 1080x1920 view needs 8,294,400 bytes.
        Canvas canvas = new Canvas(bmp);

        // Paste view content onto the bitmap
        try {
            root.draw(canvas);
        } catch (Exception e) {
            throw new RuntimeException("Cannot take screenshot: Exception during view.draw(): " + e.getMessage(),e);
        }

        return bmp;
    }

}
