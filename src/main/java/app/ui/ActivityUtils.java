/*
 * Reports whether the activity is destroyed by asking the activity itself.
 */
package app.ui;

import android.app.Activity;

public class ActivityUtils {
    public static boolean isDestroyed(Activity activity) {
        return activity.isDestroyed();
    }
}
