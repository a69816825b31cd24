/*
 * Checks that CheckInstallPermissionActivity opens the unknown-sources setting for this package
 * and waits for its result. When that result comes back, the activity is expected to exit the
 * process and start MainActivity again.
 */
package com.bratatix.sofyutils.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.bratatix.base.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CheckInstallPermissionActivityTest {
    @Test
    public void opensUnknownSourcesSettingAndRestartsOnReturn() {
        CheckInstallPermissionActivity activity = Robolectric.buildActivity(CheckInstallPermissionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The result is delivered inside ExitTrap.expectExit because handling it is expected to
        // end the process, and the test requires that exit.
        ExitTrap.expectExit(() -> shadow.receiveResult(settings, Activity.RESULT_CANCELED, null));
        Intent restart;
        // Recorded starts without a component are skipped until the intent naming MainActivity is
        // reached.
        do {
            restart = shadowOf(activity.getApplication()).getNextStartedActivity();
        } while (restart.getComponent() == null);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }
}
