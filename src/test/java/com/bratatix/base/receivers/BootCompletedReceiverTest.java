/*
 * Sends BOOT_COMPLETED with the engine disabled and checks that MainActivity is opened with the
 * START action. It then checks that this start asks for MainService and turns the engine flag back
 * on.
 */
package com.bratatix.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bratatix.base.AppStart;
import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.activities.MainActivity;
import com.bratatix.base.services.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
    @Test
    public void bootOpensMainActivityWithStartWhichStartsTheDisabledEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TpvandbaseApplication.getInstance().getDbConfig().setEnabled(false);
        // setPackage makes the broadcast explicit to this app, and idling the main looper lets the
        // receiver run before the started activity is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("START", opened.getStringExtra("action"));
        // Robolectric only records the start, so the recorded intent is launched by hand to run
        // the START path.
        AppStart.startMainActivity(opened);
        assertEquals(MainService.class.getName(), AppStart.awaitStartedService().getComponent().getClassName());
        assertTrue(TpvandbaseApplication.getInstance().getDbConfig().isEnabled());
    }
}
