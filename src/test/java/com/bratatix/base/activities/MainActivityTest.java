/*
 * Starts MainActivity as the launcher would, then checks its main screen of six buttons, the log
 * viewer and the settings page. The log and settings tests return to the main screen with back.
 * start also waits until the app has asked for MainService, so every test begins after that
 * request.
 */
package com.bratatix.base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bratatix.base.AppStart;
import com.bratatix.base.R;
import com.bratatix.base.services.MainService;

import config.DataDirProvider;

import logging.AppLog;
import logging.FileLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The buttons that make up the main screen; assertMainScreen requires each to be shown, not
     * merely present in the layout.
     */
    private static final int[] BUTTONS = { R.id.createBackupButton, R.id.restoreBackupButton, R.id.deleteDataButton,
            R.id.viewLogsButton, R.id.settingsButton, R.id.repairDatabaseButton };

    private MainActivity start() throws Exception {
        MainActivity activity = AppStart.startMainActivity(AppStart.launcherIntent());
        Intent service = AppStart.awaitStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        return activity;
    }

    private static void assertMainScreen(MainActivity activity) {
        for (int id : BUTTONS) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void startsToMainScreenWithSixButtonsAndAsksForTheEngineService() throws Exception {
        assertMainScreen(start());
    }

    @Test
    public void logsButtonShowsCurrentLogAndBackReturns() throws Exception {
        MainActivity activity = start();
        // AppLog's logger is static and outlives each test's storage: let it open a file in this test's
        FileLogger.flushAll();
        // The logger is flushed before its private stream field is nulled through reflection, and
        // the marker is logged only afterwards so it goes through whatever stream the logger opens
        // next.
        Field stream = FileLogger.class.getDeclaredField("stream");
        stream.setAccessible(true);
        stream.set(AppLog.logger, null);
        AppLog.info("marca para el visor de logs");
        activity.findViewById(R.id.viewLogsButton).performClick();
        TextView logText = activity.findViewById(R.id.logText);
        assertTrue(logText.isShown());
        assertTrue(logText.getText().toString().contains("marca para el visor de logs"));
        activity.onBackPressed();
        assertMainScreen(activity);
    }

    @Test
    public void settingsButtonShowsEngineFlagThatPersists() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.settingsButton).performClick();
        CheckBox enabled = activity.findViewById(R.id.engineEnabledCheckBox);
        // The engine flag is on after a normal start; one click turns it off, and the change must
        // already be stored when read back through a new DataDirProvider.
        assertTrue(enabled.isChecked());
        enabled.performClick();
        assertFalse(new DataDirProvider(activity).isEnabled());
        activity.onBackPressed();
        assertMainScreen(activity);
    }
}
