/*
 * Checks, under Robolectric, that a report given to BugReportUploadService.enqueue becomes a row
 * in queuedBugReports and is uploaded to a local BugReportServer, and that the row goes only when
 * the upload succeeds. setUp points the bugreport.url property at that server and sets debuggable
 * on. tearDown clears both and stops the server, so each test starts from a fresh server and
 * settings. enqueueAndStart queues the report and starts the service from the intent the enqueue
 * call requested. The tests then poll the database or the server's list for up to about 20
 * seconds.
 */
package com.bratatix.sofyutils.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui.AppContext;

import com.bratatix.sofyutils.activities.ExitTrap;

import database.QueueDatabaseHelper;

import host.BugReportServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BugReportUploadServiceTest {
    private Application app;
    private BugReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server stores what it receives under the cache dir's server folder; its url() goes
        // into the property right after, so uploads reach this instance.
        server = new BugReportServer(new File(app.getCacheDir(), "server"));
        System.setProperty("bugreport.url", server.url());
        AppContext.setDebuggable(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("bugreport.url");
        AppContext.setDebuggable(false);
        server.stop();
    }

    /** Enqueues a report and starts the service the way the system would; returns the report's uuid. */
    private ServiceController<BugReportUploadService> enqueueAndStart(String[] uuid) throws Exception {
        File report = new File(app.getCacheDir(), "bugreport_prueba.zip");
        FileUtils.writeStringToFile(report, "contenido del informe", StandardCharsets.UTF_8);
        // enqueue must both insert the row read below and request the service start; Robolectric
        // records that request without running it, so the next lines fetch it and build the
        // service by hand.
        BugReportUploadService.enqueue(report);
        try (SQLiteDatabase db = new QueueDatabaseHelper(app).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT uuid FROM queuedBugReports", null)) {
            assertTrue(c.moveToFirst());
            uuid[0] = c.getString(0);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BugReportUploadService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1 mimic the system's first start of the service.
        return Robolectric.buildService(BugReportUploadService.class, started).create().startCommand(0, 1);
    }

    private long queuedRows() {
        try (SQLiteDatabase db = new QueueDatabaseHelper(app).getReadableDatabase()) {
            return android.database.DatabaseUtils.queryNumEntries(db, "queuedBugReports");
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 200 tries, about 20 seconds, then checks once more so a
        // condition met during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) fail("timeout");
    }

    @Test
    public void enqueuedReportReachesTheServerAndItsRowGoes() throws Exception {
        String[] uuid = new String[1];
        enqueueAndStart(uuid);

        // The row vanishing is the sign of a successful upload; only then are the received bodies
        // inspected.
        await(() -> queuedRows() == 0);
        // Exactly one upload; a retry or duplicate would make this 2.
        assertEquals(1, server.received.size());
        String body = server.received.get(0);
        // The multipart body must carry the row's uuid, the file's name in its filename parameter,
        // and the file's content.
        assertTrue(body.contains(uuid[0]));
        assertTrue(body.contains("filename=\"bugreport_prueba.zip\""));
        assertTrue(body.contains("contenido del informe"));
    }

    @Test
    public void serverErrorKeepsTheRow() throws Exception {
        // Every upload from now on is answered with HTTP 500.
        server.status = 500;
        ServiceController<BugReportUploadService> service = enqueueAndStart(new String[1]);

        // After the first attempt arrives, the 200 ms pause lets the service react to the 500
        // before the row is counted.
        await(() -> server.received.size() >= 1);
        Thread.sleep(200);
        assertEquals(1, queuedRows());
        // Stopping the service ends the process; the trap keeps that out of the test JVM.
        ExitTrap.expectExit(service::destroy);
    }
}
