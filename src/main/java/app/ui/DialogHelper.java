/*
 * Dismisses dialogs and swallows any Throwable, so a dismiss whose window is already gone does not
 * reach the caller.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {
    public static void dismissSafely(Dialog aDialog) {
        if (aDialog == null) {
            return;
        }
        try {
            Context context = aDialog.getContext();
            // A dialog owned by an Activity is dismissed only if ActivityUtils.isDestroyed reports
            // that the Activity is still alive. Other contexts, such as a ContextThemeWrapper, are
            // dismissed directly.
            if (!(context instanceof Activity) || !ActivityUtils.isDestroyed((Activity)context)) {
                aDialog.dismiss();
            }
        } catch (Throwable t) {
        }
    }

    public static void dismissInterface(DialogInterface aDialog) {
        if (aDialog == null) {
            return;
        }
        // DialogInterface implementations that are not Dialogs cannot be checked this way and are
        // dismissed directly.
        if (aDialog instanceof Dialog) {
            dismissSafely((Dialog)aDialog);
        } else {
            try {
                aDialog.dismiss();
            } catch (Throwable t) {
            }
        }
    }
}
