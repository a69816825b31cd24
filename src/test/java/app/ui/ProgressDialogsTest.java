/*
 * Checks that creating a progress dialog from a worker thread returns only once the dialog is
 * showing, and that DialogHelper.dismissSafely then closes it.
 */
package app.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogsTest {
    @Test
    public void createFromBackgroundWaitsUntilShownAndDismissesSafely() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialog[] progress = new ProgressDialog[1];
        Thread t = new Thread(() -> progress[0] = ProgressDialogs.createProgressDialog(activity, "Copiando..."));
        t.start();
        // The main looper is idled between short joins because a plain join could wait forever if
        // the worker is waiting on work posted to that looper.
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(10);
        }
        assertTrue(progress[0].isShowing());
        DialogHelper.dismissSafely(progress[0]);
        assertFalse(progress[0].isShowing());
    }
}
