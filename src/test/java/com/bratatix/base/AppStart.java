package com.bratatix.base;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bratatix.base.activities.MainActivity;

import mysql.MysqlServerLauncher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher would, on a device where its permissions were granted. */
public class AppStart {
    public static MainActivity startMainActivity(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted, so start-up never stops at a
        // permission request.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Runs what the install threads post until the app asks for a service, and returns that request. */
    public static Intent awaitStartedService() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // This waits at most 600 x 50 ms, about 30 s. Each pass runs on the main thread what the
        // install threads have posted.
        for (int i = 0; i < 600 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = shadowOf(app).getNextStartedService();
        // Without a request in time the test fails here, rather than later on a null intent.
        assertNotNull("the app never asked for a service", intent);
        return intent;
    }

    /**
     * Stops the engine a test started and waits until its process has ended. The service is let go
     * first, as its onDestroy would, so that the engine's end reaches nothing of a finished test.
     */
    public static void stopEngine() throws InterruptedException {
        TpvandbaseApplication.getInstance().setMainService(null);
        MysqlServerLauncher engine = TpvandbaseApplication.getInstance().getServerController();
        // The engine is locked before it is stopped.
        engine.setLocked(true);
        engine.stop();
        // This waits at most 200 x 50 ms, about 10 s, for every mariadbd process to end. It
        // returns afterwards even if one is still running.
        for (int i = 0; i < 200 && ProcessHandle.allProcesses().anyMatch(p -> p.info().command().orElse("").endsWith("mariadbd")); i++) {
            Thread.sleep(50);
        }
    }
}
