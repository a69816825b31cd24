package mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bratatix.base.AppStart;
import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.services.MainService;

import app.res.MysqlUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class MysqlServerLauncherTest {
    private MysqlServerLauncher engine;

    /** The app's start, then the service as the system creates it for the app's request. */
    private void startApp() throws Exception {
        AppStart.startMainActivity(AppStart.launcherIntent());
        engine = TpvandbaseApplication.getInstance().getServerController();
        Robolectric.buildService(MainService.class, AppStart.awaitStartedService()).create();
        // The engine must report running as soon as the service is created, even if the port does
        // not answer yet; connectConfigTpv retries for that.
        assertTrue(engine.isRunning());
    }

    private static Connection connectConfigTpv() throws Exception {
        // Up to 101 attempts with 100 ms waits between them, about 10 s in all; the 101st failure
        // is rethrown.
        for (int i = 0; ; i++) {
            try {
                return MysqlUtils.connect("127.0.0.1:3306", "tpv", "config_tpv", "DB_PASSWORD_PLACEHOLDER");
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopEngine() throws Exception {
        if (engine != null) {
            AppStart.stopEngine();
        }
    }

    @Test
    public void appStartRunsEngineThatServesTpvToConfigTpv() throws Exception {
        startApp();
        try (Connection cn = connectConfigTpv()) {
            // CURRENT_USER() gives user@host, so only the user prefix is checked.
            ResultSet rs = cn.createStatement().executeQuery("SELECT DATABASE(), CURRENT_USER()");
            assertTrue(rs.next());
            assertEquals("tpv", rs.getString(1));
            assertTrue(rs.getString(2).startsWith("config_tpv@"));
        }
    }

    @Test
    public void stopEndsTheServerAndFreesThePort() throws Exception {
        startApp();
        // Connecting once proves the server was answering before it is stopped.
        connectConfigTpv().close();
        engine.stop();
        assertFalse(engine.isRunning());
        // A refused connection is the pass case; any successful connect fails the test.
        try (Socket socket = new Socket("127.0.0.1", 3306)) {
            fail("3306 still answers after stop()");
        } catch (ConnectException expected) {
        }
    }
}
