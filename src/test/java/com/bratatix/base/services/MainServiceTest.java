/*
 * Drives MainService as the system would create it after the app's start. It checks the foreground
 * notification, the binder calls that report, stop and start the engine, the handling of an early
 * engine exit and the restart on a time-zone change. Tests store the app's engine in a field. The
 * After method stops the engine only when that field is set, so a test that never reaches the
 * engine has nothing to clean up.
 */
package com.bratatix.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.bratatix.base.AppStart;
import com.bratatix.base.TpvandbaseApplication;

import mysql.MysqlServerLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Set once a test has obtained the engine; its presence tells the After method an engine may
     * need stopping.
     */
    private MysqlServerLauncher engine;

    /** The app's start, then the service as the system creates it for the app's request: it starts the engine. */
    private MainService startService() throws Exception {
        AppStart.startMainActivity(AppStart.launcherIntent());
        Intent request = AppStart.awaitStartedService();
        engine = TpvandbaseApplication.getInstance().getServerController();
        MainService service = Robolectric.buildService(MainService.class, request).create().get();
        assertTrue(engine.isRunning());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("TpvAndBase v1.0", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return service;
    }

    @After
    public void stopEngine() throws Exception {
        if (engine != null) {
            AppStart.stopEngine();
        }
    }

    /**
     * Sends one raw binder call carrying the interface token and rethrows any exception written
     * into the reply. Only code 1 has its int result read back; the tests expect 1 while running
     * and 0 when stopped, and every other code returns -1.
     */
    private static int transact(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.bratatix.base.services.IMainService");
            assertTrue(binder.transact(code, data, reply, 0));
            reply.readException();
            return code == 1 ? reply.readInt() : -1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void binderTransactionsReportStopAndStartTheEngine() throws Exception {
        MainService service = startService();
        IBinder binder = service.onBind(new Intent());
        // Code 3 is expected to stop the engine and clear the enabled flag, and code 2 to start it
        // and set the flag again.
        assertEquals(1, transact(binder, 1));
        transact(binder, 3);
        assertFalse(engine.isRunning());
        assertEquals(0, transact(binder, 1));
        assertFalse(TpvandbaseApplication.getInstance().getDbConfig().isEnabled());
        transact(binder, 2);
        assertEquals(1, transact(binder, 1));
        assertTrue(TpvandbaseApplication.getInstance().getDbConfig().isEnabled());
    }

    @Test
    public void clientStartAfterADisabledCreationTakesTheServiceBackToForeground() throws Exception {
        AppStart.startMainActivity(AppStart.launcherIntent());
        Intent request = AppStart.awaitStartedService();
        engine = TpvandbaseApplication.getInstance().getServerController();
        TpvandbaseApplication.getInstance().getDbConfig().setEnabled(false);
        MainService service = Robolectric.buildService(MainService.class, request).create().get();
        // With the flag off at creation the service leaves the foreground; a client start through
        // code 2 must bring it back and start the engine.
        assertTrue(shadowOf(service).isForegroundStopped());
        transact(service.onBind(new Intent()), 2);
        assertTrue(engine.isRunning());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void engineEndingWithin15sOfStartIsNotRestarted() throws Exception {
        MainService service = startService();
        // Signal 15 ends the engine right after its start, inside the 15 s window, so the service
        // must stop itself; the half-second pause then checks that no restart follows.
        engine.sendSignal(15);
        // Polls up to 300 times at 50 ms, about 15 s, for the service to leave the foreground.
        for (int i = 0; i < 300 && !shadowOf(service).isForegroundStopped(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Thread.sleep(500);
        assertFalse(engine.isRunning());
    }

    private static Connection connect() throws Exception {
        // Retries every 100 ms while the engine may still be starting, rethrowing the error on the
        // 101st try, about 10 s in.
        for (int i = 0; ; i++) {
            try {
                return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/tpv", "config_tpv", "DB_PASSWORD_PLACEHOLDER");
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void timeZoneChangeRestartsTheRunningEngine() throws Exception {
        startService();
        Connection before = connect();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The connection opened before the broadcast must be dead afterwards and a new one must
        // work, showing the engine was restarted.
        assertFalse(before.isValid(5));
        assertTrue(connect().isValid(5));
    }
}
