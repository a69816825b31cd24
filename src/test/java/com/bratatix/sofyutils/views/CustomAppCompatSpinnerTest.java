/*
 * Checks that CustomAppCompatSpinner drops exactly one selection event, the one from a selection
 * made with animation, and reports the next plain setSelection as usual. The spinner sits in a
 * real Robolectric activity, and the main looper is drained after each step so that any posted
 * selection events reach the listener before they are counted.
 */
package com.bratatix.sofyutils.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAppCompatSpinnerTest {

    // Robolectric otherwise reports each setSelection once more, at once, besides Android's own event
    @Before
    public void useRealSpinnerSelection() {
        // Cleared again after each test so the setting does not leak into other tests in the same
        // JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void swallowsExactlyTheEventAfterAnimatedSelection() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CustomAppCompatSpinner spinner = new CustomAppCompatSpinner(activity, null);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                new String[]{"uno", "dos", "tres"}));
        List<Integer> events = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                events.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                events.add(-1);
            }
        });
        activity.setContentView(spinner);
        shadowOf(Looper.getMainLooper()).idle();
        // Attaching the spinner gives one event, the initial selection.
        assertEquals(1, events.size());

        // The animated move to position 2 is expected to go unreported: the count stays 1 although
        // the selection changed.
        spinner.setSelection(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals(2, spinner.getSelectedItemPosition());

        // The next, non-animated selection is reported, so events becomes [initial, 1].
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        assertEquals(1, (int) events.get(1));
    }
}
