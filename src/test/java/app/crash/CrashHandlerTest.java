/*
 * Drives one uncaught exception from end to end. It first puts an activity in front and gives a
 * JDBC connection one logged query and one logged error. It then throws from a thread in a custom
 * group while a security manager turns the exit call into an exception. Afterwards it checks three
 * things: the report text handed to BugReportActivity, the zip written under the day's log
 * directory, and the layout of the report screen. Each setup step feeds one section of the report
 * that is asserted later.
 */
package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.jdbc.ConnectionDiagnostics;
import app.jdbc.ReconnectingConnection;
import app.ui.AppContext;

import com.bratatix.base.R;
import com.bratatix.sofyutils.activities.BugReportActivity;
import com.bratatix.sofyutils.activities.ExitTrap;

import com.mysql.jdbc.ConnectionImpl;

import logging.FileLogger;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashHandlerTest {
    @Test
    public void exceptionOnAThreadWritesTheReportAndShowsIt() throws Exception {
        // The tag is set only when it is empty, so a tag set earlier in the same JVM is kept.
        if (AppContext.getSessionTag().isEmpty()) AppContext.setSessionTag("TpvAndBase");
        Application app = RuntimeEnvironment.getApplication();
        // A screen in front, for the screenshot section.
        Robolectric.buildActivity(BugReportActivity.class).setup();
        // A connection with one statement and one error in its history, for the JDBC section.
        ReconnectingConnection connection = new ReconnectingConnection(new ConnectionImpl() {
            @Override
            public <T> T unwrap(Class<T> iface) {
                // iface.cast throws ClassCastException when this object is not of the requested
                // type. For any type it does implement, unwrapping ends at this anonymous
                // connection.
                return iface.cast(this);
            }

            @Override
            public boolean isWrapperFor(Class<?> iface) {
                return false;
            }
        });
        ConnectionDiagnostics.logQuery(connection, System.currentTimeMillis(), null, "SELECT 1");
        ConnectionDiagnostics.logError(connection, System.currentTimeMillis(), null, "SELECT * FROM nada", new SQLException("no existe la tabla"));

        // A one-element array lets the anonymous group set a flag that the test reads after join.
        final boolean[] exited = new boolean[1];
        // The JVM hands the uncaught exception to the thread's group, which passes it to the default handler.
        ThreadGroup group = new ThreadGroup("crash") {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // super passes the exception on to the default handler. Catching
                    // ExitTrap.ExitCalled records that the handler chain reached the exit call
                    // ExitTrap intercepts, and keeps that exception from escaping the group.
                    super.uncaughtException(t, e);
                } catch (ExitTrap.ExitCalled exit) {
                    exited[0] = true;
                }
            }
        };
        Thread thread = new Thread(group, () -> {
            throw new IllegalStateException("fallo de prueba");
        }, "hilo-que-falla");
        // The manager is removed in finally, so an interrupted join still leaves no security
        // manager installed.
        System.setSecurityManager(new ExitTrap());
        try {
            thread.start();
            // join waits at most 60 s. If the thread has not ended by then, exited[0] may still be
            // false and the next assertion fails.
            thread.join(60000);
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(exited[0]);

        // Robolectric records started activities instead of launching them, and the full report
        // travels in the "text" extra.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(BugReportActivity.class.getName(), shown.getComponent().getClassName());
        String text = shown.getStringExtra("text");
        assertTrue(text.contains("En thread: hilo-que-falla"));
        assertTrue(text.contains("java.lang.IllegalStateException: fallo de prueba"));
        assertTrue(text.contains("******************** THREADS ********************"));
        assertTrue(text.contains("screenshot.png: " + BugReportActivity.class.getName()));
        // (?s) lets .* cross newlines. In order after the JDBC heading, the pattern expects the "|
        // SELECT 1" line, then the failed query's line, then its exception indented by four
        // spaces.
        assertTrue(text.matches("(?s).*CONEXIONES JDBC.*\\| SELECT 1\n.*\\| SELECT \\* FROM nada\n    java.sql.SQLException: no existe la tabla.*"));
        // reachabilityFence keeps the connection strongly reachable up to this point, so it cannot
        // be collected before the report check finishes.
        Reference.reachabilityFence(connection);

        // Exactly one zip is expected, so any other file already in that day's bugreports folder
        // makes this assertion fail.
        File[] zips = new File(FileLogger.getLogDir(new Date()), "bugreports").listFiles();
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            List<String> names = new ArrayList<>();
            for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
            assertTrue(names.contains("screenshot.png"));
            assertTrue(names.stream().anyMatch(n -> n.matches("logs/[-0-9]+/uncaught\\..*\\.log")));
            // bugreport.txt must be the last zip entry, and its UTF-8 content must equal the
            // intent's text.
            assertEquals("bugreport.txt", names.get(names.size() - 1));
            assertEquals(text, IOUtils.toString(zip.getInputStream(zip.getEntry("bugreport.txt")), StandardCharsets.UTF_8));
        }

        // Building the activity from the recorded intent shows that same text in errorLabel1.
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, shown).setup().get();
        TextView report = activity.findViewById(R.id.errorLabel1);
        assertEquals(text, report.getText().toString());
        // The bar keeps the exit button's height, and the report scrolls above it to its last line.
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView scroll = activity.findViewById(R.id.errorScroll);
        View exit = activity.findViewById(R.id.exitButton);
        assertTrue(exit.isShown());
        assertEquals(exit.getHeight(), activity.findViewById(R.id.errorLayout2).getHeight());
        // ScrollView clamps scrollTo at its maximum offset, so scrollY plus the visible height
        // lands exactly on the report's height.
        scroll.scrollTo(0, report.getHeight());
        // A scroll view of zero height would satisfy the equality through scrollY alone, and this
        // check rules that out.
        assertTrue(scroll.getHeight() > 0);
        assertEquals(report.getHeight(), scroll.getScrollY() + scroll.getHeight());
    }
}
