/*
 * Checks that a global confirm raised off the main thread is hosted by a newly started
 * ShimActivity, and that each of its two buttons runs exactly one of the two callbacks and
 * finishes that activity. Each test calls confirmFromBackground. It runs the request on a worker
 * thread, drains the main looper, builds the ShimActivity from the intent it started and returns
 * the shown dialog. The yes and no counters and the shim field are filled there and read by the
 * test afterwards.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bratatix.sofyutils.activities.ShimActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * One-element arrays let the lambdas handed to the dialog bump a count; JUnit makes a fresh
     * instance per test, so both start at zero.
     */
    private final int[] yes = new int[1];
    private final int[] no = new int[1];
    private ShimActivity shim;

    /** Shows the confirm from a background thread and returns its dialog, hosted by the started ShimActivity. */
    private AlertDialog confirmFromBackground() throws Exception {
        Thread t = new Thread(() -> Dialogs.showGlobalConfirm("¿Borrar la base de datos?", () -> yes[0]++, () -> no[0]++));
        t.start();
        // Joining before idling means whatever the worker posted to the main looper is already
        // queued when idle runs it.
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShimActivity.class.getName(), next.getComponent().getClassName());
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the bit
        // test passes whenever that flag is set, whatever other flags come with it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Robolectric records the start without launching anything, so the shim is built by hand
        // from the captured intent; the dialog is expected to be showing once setup returns.
        shim = Robolectric.buildActivity(ShimActivity.class, next).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Aviso", shadowOf(dialog).getTitle().toString());
        assertEquals("¿Borrar la base de datos?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void globalConfirmYesRunsConfirmAndFinishesShim() throws Exception {
        confirmFromBackground().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any callback or finish posted by the click run before the counts and the
        // finishing state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, yes[0]);
        assertEquals(0, no[0]);
        assertTrue(shim.isFinishing());
    }

    @Test
    public void globalConfirmNoRunsCancelAndFinishesShim() throws Exception {
        confirmFromBackground().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, yes[0]);
        assertEquals(1, no[0]);
        assertTrue(shim.isFinishing());
    }
}
