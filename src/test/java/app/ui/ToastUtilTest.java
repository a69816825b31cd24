/*
 * Checks that ToastUtil.showToast called from a worker thread shows its text as a long toast once
 * the main looper runs.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {
    @Test
    public void showToastFromBackgroundShowsOnMainThread() throws Exception {
        Thread t = new Thread(() -> ToastUtil.showToast("Reiniciando motor"));
        t.start();
        t.join();
        // Nothing is expected before the main looper is drained; joining first makes sure the
        // worker's posted work is already queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reiniciando motor", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
