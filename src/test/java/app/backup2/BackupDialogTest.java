/*
 * Checks that the backup dialog's table list reports the expected view type per row as the dialog
 * moves on. Table names are given first, then progress on one table, then the finished state, and
 * each stage is read back from the RecyclerView's view holders.
 */
package app.backup2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bratatix.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupDialogTest {
    @Test
    public void tableRowsFollowTheCurrentTable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackupDialog dialog = BackupDialog.createWithTitle(activity, "Copia");
        dialog.show();
        dialog.setTables(Arrays.asList("clientes", "ventas"));
        // Idling the main looper for 100 ms lets the posted list updates run. Without it,
        // findViewHolderForAdapterPosition can return null or a holder bound to the older state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = dialog.findViewById(R.id.tablesList);
        dialog.setProgress("", "clientes", 0, 1, 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Row 0 holds "clientes", the table named in setProgress, so its holder is expected to
        // report view type 1.
        assertEquals(1, list.findViewHolderForAdapterPosition(0).getItemViewType());
        dialog.setFinished(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After setFinished(true), row 1 ("ventas") is expected to report view type 2.
        assertEquals(2, list.findViewHolderForAdapterPosition(1).getItemViewType());
    }
}
