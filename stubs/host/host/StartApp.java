// Stand-in for a device's launcher and system: starts the app in Robolectric (the Application,
// MainActivity from a launcher intent, with "action"="START" when run with -Daction=START, MainService
// as the system creates it for the app's request), prints the main screen, writes its PNG under
// target/ and stops the engine. Run: mvn -q test -Dtest=StartApp
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bratatix.base.AppStart;
import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.activities.MainActivity;
import com.bratatix.base.services.MainService;

import app.ui.ScreenshotUtil;

import mysql.MysqlServerLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class StartApp {
    private MysqlServerLauncher engine;

    @Test
    public void start() throws Exception {
        Intent launch = AppStart.launcherIntent();
        if ("START".equals(System.getProperty("action"))) {
            launch.putExtra("action", "START");
        }
        MainActivity activity = AppStart.startMainActivity(launch);
        engine = TpvandbaseApplication.getInstance().getServerController();
        MainService service = Robolectric.buildService(MainService.class, AppStart.awaitStartedService()).create().startCommand(0, 1).get();
        boolean answers = false;
        for (int i = 0; i < 300 && engine.isRunning() && !answers; i++) {
            try (Socket socket = new Socket("127.0.0.1", 3306)) {
                answers = true;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }

        System.out.println("Pantalla principal" + (launch.hasExtra("action") ? " (action=" + launch.getStringExtra("action") + ")" : "") + ":");
        printButtons(activity.mainLayout);
        System.out.println("Motor en marcha: " + (engine.isRunning() ? "sí" : "no") + (answers ? " (responde en 127.0.0.1:3306)" : ""));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notificación: " + (notification == null ? "(ninguna)"
                : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Bitmap screen = ScreenshotUtil.takeScreenshot(activity);
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + png);
    }

    private static void printButtons(View view) {
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]" + (view.isShown() ? "" : " (oculto)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @After
    public void stopEngine() throws Exception {
        if (engine != null) {
            AppStart.stopEngine();
            System.out.println("Motor parado: " + (engine.isRunning() ? "no" : "sí"));
        }
    }
}
