/*
 * Runs ReconnectingConnection against the database engine the app itself starts under Robolectric.
 * Setup launches the main activity with action START and creates MainService from the service
 * request it produces. It then retries connecting until the engine answers, and teardown closes
 * the connection and stops the engine. The tests cover several behaviours: statements, result sets
 * and calls pass through the wrappers, and every operation lands in parallel history arrays
 * indexed by historyIndex. They also check cancel, wait_timeout handling, the reconnect hook and
 * the deadlock-retry rule.
 */
package app.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.bratatix.base.AppStart;
import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.services.MainService;

import app.res.MysqlUtils;

import mysql.MysqlServerLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = host.ShadowSignalProcess.class)
public class ReconnectingConnectionTest {
    private MysqlServerLauncher engine;
    private ReconnectingConnection cn;

    /** The engine as the app starts it, and the connection the app's jobs open on it. */
    @Before
    public void connect() throws Exception {
        // awaitStartedService returns the intent the app asked to start, so the service can be
        // built from that exact request.
        AppStart.startMainActivity(AppStart.launcherIntent().putExtra("action", "START"));
        Intent request = AppStart.awaitStartedService();
        engine = TpvandbaseApplication.getInstance().getServerController();
        Robolectric.buildService(MainService.class, request).create();
        // isRunning is checked only after MainService has been created from the captured request.
        assertTrue(engine.isRunning());
        // The engine answers a moment after its process starts
        for (int i = 0; cn == null; i++) {
            try {
                // There are up to 101 attempts, 100 ms apart, so about 10 s in all, and the
                // SQLException from the last attempt is rethrown. The cast expects
                // MysqlUtils.connect to hand back a ReconnectingConnection.
                cn = (ReconnectingConnection) MysqlUtils.connect("127.0.0.1", "tpv", "config_tpv", "DB_PASSWORD_PLACEHOLDER");
            } catch (SQLException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopEngine() throws Exception {
        // These guards cover a setup that failed before a field was assigned, so teardown adds no
        // NullPointerException on top of that failure.
        if (cn != null) {
            cn.close();
        }
        if (engine != null) {
            AppStart.stopEngine();
        }
    }

    /**
     * Returns the first column of the first row as a long, and fails the test on an empty result.
     */
    private long single(String sql) throws SQLException {
        ResultSet rs = cn.createStatement().executeQuery(sql);
        assertTrue(rs.next());
        return rs.getLong(1);
    }

    @Test
    public void queryPreparedStatementAndProcedureRunThroughTheWrappers() throws Exception {
        Statement st = cn.createStatement();
        st.execute("CREATE OR REPLACE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
        st.execute("CREATE OR REPLACE PROCEDURE twice(IN x INT, OUT y INT) BEGIN SET y = x * 2; END");

        PreparedStatement ps = cn.prepareStatement("INSERT INTO item VALUES (?, ?)");
        ps.setInt(1, 7);
        ps.setString(2, "pan");
        assertEquals(1, ps.executeUpdate());
        // The history keeps the prepared SQL with its parameters filled in as literals, with the
        // string in quotes.
        assertTrue(Arrays.asList(cn.sqlHistory).contains("INSERT INTO item VALUES (7, 'pan')"));

        ResultSet rs = st.executeQuery("SELECT name FROM item WHERE id = 7");
        // The result set comes back as a dynamic proxy whose handler is a ResultSetProxy.
        assertTrue(java.lang.reflect.Proxy.getInvocationHandler(rs) instanceof ResultSetProxy);
        assertTrue(rs.next());
        assertEquals("pan", rs.getString("name"));

        CallableStatement cs = cn.prepareCall("{call twice(?, ?)}");
        // The out parameter, 21 × 2 = 42, is read back through this wrapper.
        assertTrue(cs instanceof CallableStatementWrapper);
        cs.setInt(1, 21);
        cs.registerOutParameter(2, Types.INTEGER);
        cs.execute();
        assertEquals(42, cs.getInt(2));
    }

    @Test
    public void errorIsRecordedInTheHistoryAndRethrown() throws Exception {
        try {
            cn.createStatement().executeQuery("SELECT * FROM missing_table");
            fail();
        } catch (SQLException e) {
            // 1146 is the server's error code for a table that does not exist.
            assertEquals(1146, e.getErrorCode());
            // historyIndex points at the newest slot, where the failed SQL and that same exception
            // object are stored together.
            assertEquals("SELECT * FROM missing_table", cn.sqlHistory[cn.historyIndex]);
            assertSame(e, cn.errorHistory[cn.historyIndex]);
        }
        ResultSet rs = cn.createStatement().executeQuery("SELECT 1");
        try {
            rs.getString("missing_column");
            fail();
        } catch (SQLException e) {
            // A failure while reading a column is also recorded, in a slot whose duration is 0.
            assertSame(e, cn.errorHistory[cn.historyIndex]);
            assertEquals(0, cn.durations[cn.historyIndex]);
        }
    }

    @Test
    public void cancelFromAnotherThreadEndsARunningStatement() throws Exception {
        Statement st = cn.createStatement();
        new Thread(() -> {
            try {
                Thread.sleep(500);
                // The second thread cancels 500 ms into the query. Its exceptions are dropped, so
                // a cancel that does nothing shows up as SLEEP(10) returning and fail() being
                // reached.
                st.cancel();
            } catch (Exception ignored) {
            }
        }).start();
        long t0 = System.currentTimeMillis();
        try {
            st.executeQuery("SELECT SLEEP(10)");
            fail();
        } catch (SQLException e) {
            // The server may also end the query itself as interrupted when the cancel reaches it before SLEEP starts.
            assertTrue(e.getMessage(), e.getMessage().contains("cancelled") || e.getMessage().contains("interrupted"));
        }
        // Finishing under 5 s against a 10 s sleep shows the statement ended early.
        assertTrue(System.currentTimeMillis() - t0 < 5000);
    }

    @Test
    public void waitTimeoutIsRaisedWhileHoldingALockAndRestoredOnCommit() throws Exception {
        cn.createStatement().execute("CREATE OR REPLACE TABLE item (id INT)");
        // holdingLockTimeout is in milliseconds: 60000 ms shows up as a session wait_timeout of 60
        // once the open transaction has written a row.
        cn.holdingLockTimeout = 60000;
        cn.setAutoCommit(false);
        cn.createStatement().executeUpdate("INSERT INTO item VALUES (1)");
        assertEquals(60, single("SELECT @@session.wait_timeout"));
        cn.commit();
        // After commit the session reads 28800 again, the value expected when no lock is held.
        assertEquals(28800, single("SELECT @@session.wait_timeout"));
    }

    @Test
    public void forcedTimeoutIsSetAgainOnTheSessionAReconnectOpens() throws Exception {
        // forcedTimeout is in milliseconds. reconnect opens a new session, so the second
        // resetWaitTimeout must put 60 s on that session.
        cn.forcedTimeout = 60000;
        cn.resetWaitTimeout();
        cn.reconnect();
        cn.resetWaitTimeout();
        assertEquals(60, single("SELECT @@session.wait_timeout"));
    }

    @Test
    public void reconnectRunsTheHookAndKeepsTheWrapperUsable() throws Exception {
        final boolean[] hookRan = {false};
        // The hook goes straight into the public field, and the array lets the anonymous class
        // record the call.
        cn.hook = new ReconnectingConnection.ReconnectHook() {
            @Override
            public void beforeReconnect() {
                hookRan[0] = true;
            }
        };
        long before = single("SELECT CONNECTION_ID()");
        cn.reconnect();
        assertTrue(hookRan[0]);
        // A different CONNECTION_ID proves a new server session, while the same wrapper keeps
        // answering queries.
        assertNotEquals(before, single("SELECT CONNECTION_ID()"));
    }

    @Test
    public void deadlockIsRetriedOnlyForOneStatementInAutocommit() throws Exception {
        // SQLState 40001 with vendor code 1213 is the deadlock case. The syntax error 1064 is
        // never retried.
        SQLException deadlock = new SQLException("Deadlock found", "40001", 1213);
        assertTrue(cn.shouldRetryDeadlock(false, "UPDATE item SET id = 1", deadlock));
        assertFalse(cn.shouldRetryDeadlock(false, "UPDATE item SET id = 1", new SQLException("x", "42000", 1064)));
        // Retry is refused when the first argument is true with no SQL. It is also refused for
        // text holding a second statement after ';'.
        assertFalse(cn.shouldRetryDeadlock(true, null, deadlock));
        assertFalse(cn.shouldRetryDeadlock(false, "UPDATE item SET id = 1; SELECT 1", deadlock));
        // A retry depth of 4 already set on this thread also blocks the retry.
        ConnectionDiagnostics.RETRY_DEPTH.set(4);
        try {
            assertFalse(cn.shouldRetryDeadlock(false, "UPDATE item SET id = 1", deadlock));
        } finally {
            // remove in finally keeps the depth from carrying into later code on this thread.
            ConnectionDiagnostics.RETRY_DEPTH.remove();
        }
        cn.setAutoCommit(false);
        // With autocommit off, the same single-statement deadlock is not retried.
        assertFalse(cn.shouldRetryDeadlock(false, "UPDATE item SET id = 1", deadlock));
    }
}
