/*
 * Reads the default display's metrics through the WindowManager of the application context and
 * derives screen sizes in pixels and in density-independent pixels.
 */
package app.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
    @SuppressWarnings("deprecation")
    public static int dpToPx(double aDp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float)aDp, getDisplayMetrics()));
    }

    @SuppressWarnings("deprecation")
    public static DisplayMetrics getDisplayMetrics() {
        // A fresh DisplayMetrics is filled on every call, so the values follow the current
        // rotation.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        Context context = AppContext.getApp();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static double getScreenHeightDp() {
        DisplayMetrics dm = getDisplayMetrics();
        // Pixels divided by density, so 1920 px at density 3.0 gives 640 dp.
        return dm.heightPixels / dm.density;
    }

    public static int getScreenHeightPx() {
        DisplayMetrics dm = getDisplayMetrics();
        return dm.heightPixels;
    }

    public static double getScreenWidthDp() {
        DisplayMetrics dm = getDisplayMetrics();
        return dm.widthPixels / dm.density;
    }

    public static int getScreenWidthPx() {
        DisplayMetrics dm = getDisplayMetrics();
        return dm.widthPixels;
    }

    public static boolean isLandscape() {
        DisplayMetrics dm = getDisplayMetrics();
        // A square screen counts as portrait.
        return dm.heightPixels < dm.widthPixels;
    }
}
