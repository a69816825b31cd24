/*
 * Single activity that installs the database engine and client, loads default data, and then
 * starts the engine service when asked to or when enabled. It keeps three inflated layouts and
 * swaps among them with switchToView, refreshing the log text or the enable check box on the way
 * in. Long work runs on AsyncTask's background executor through runWithProgress or changeEngine.
 * Each next step is passed as a callback that runs on the main thread only when the previous step
 * succeeded, so install, data setup and engine start happen strictly in that order.
 */
package com.bratatix.base.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratatix.base.R;
import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.services.MainService;
import com.bratatix.sofyutils.activities.CheckPermissionsActivity;

import app.backup.BackupController;
import app.res.AppSetup;
import app.ui.AppContext;
import app.ui.DialogHelper;
import app.ui.Dialogs;
import app.ui.ProgressDialogs;

import config.DataDirProvider;

import logging.FileLogger;

import mysql.MysqlServerLauncher;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    /**
     * Obtained from the application object, so every activity instance drives the same launcher.
     */
    public MysqlServerLauncher serverController;
    public DataDirProvider dbConfig;
    public View mainLayout;
    public View logViewerLayout;
    public View settingsLayout;

    private View currentView;
    private TextView logText;
    private CheckBox engineEnabledCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverController = TpvandbaseApplication.getInstance().getServerController();
        dbConfig = TpvandbaseApplication.getInstance().getDbConfig();

        // Sin permisos se abre CheckPermissionsActivity, que vuelve a lanzar la app con estos extras
        if (!CheckPermissionsActivity.checkPermissions(getIntent().getExtras())) {
            finish();
            return;
        }

        // Inflated once with no parent; switchToView reuses these views instead of inflating
        // again.
        mainLayout = getLayoutInflater().inflate(R.layout.activity_main, null);
        logViewerLayout = getLayoutInflater().inflate(R.layout.layout_log_viewer, null);
        settingsLayout = getLayoutInflater().inflate(R.layout.layout_settings, null);
        logText = logViewerLayout.findViewById(R.id.logText);
        engineEnabledCheckBox = settingsLayout.findViewById(R.id.engineEnabledCheckBox);
        // Ticking the box changes the stored enabled setting at once, and onCreate reads that
        // setting on later launches to decide whether to start the engine.
        engineEnabledCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> dbConfig.setEnabled(isChecked));
        switchToView(mainLayout);

        new BackupController(this);

        // Read before the chain starts, so the final callback still sees the launch intent's
        // request although it runs later.
        boolean start = "START".equals(getIntent().getStringExtra("action"));
        installAndRun(false, () -> initializeData(false, () -> {
            if (start || dbConfig.isEnabled()) {
                startEngineService();
            }
        }));
    }

    @Override
    public void onBackPressed() {
        // Back from the log or settings view returns to the main view instead of closing the
        // activity.
        if (currentView != mainLayout) {
            switchToView(mainLayout);
        } else {
            super.onBackPressed();
        }
    }

    public void switchToView(View view) {
        if (view == logViewerLayout) {
            logText.setText(readCurrentLog());
        }
        if (view == settingsLayout) {
            engineEnabledCheckBox.setChecked(dbConfig.isEnabled());
        }
        currentView = view;
        setContentView(view);
    }

    private String readCurrentLog() {
        // Flushes buffered log lines first so the shown file includes recent entries.
        FileLogger.flushAll();
        File logDir = FileLogger.getLogDir(new Date());
        String[] names = logDir == null ? null : logDir.list((dir, name) -> name.startsWith("general.") && name.endsWith(".log"));
        if (names == null || names.length == 0) {
            return "";
        }
        // Sorted by name and the last one taken; for example, general.1.log and general.2.log give
        // general.2.log.
        Arrays.sort(names);
        try {
            return FileUtils.readFileToString(new File(logDir, names[names.length - 1]), "UTF-8");
        } catch (Exception e) {
            // A read failure is shown in the log view as the exception text rather than raised.
            return e.toString();
        }
    }

    private void startEngineService() {
        // El servicio arranca el motor al crearse si está activado; si ya existe, se le pide por su Binder
        MainService mainService = TpvandbaseApplication.getInstance().getMainService();
        // The binder call runs off the main thread; only the branch that creates the service
        // writes the enabled setting.
        if (mainService != null) {
            AsyncTask.execute(() -> mainService.binder.start());
        } else {
            dbConfig.setEnabled(true);
            startService(new Intent(this, MainService.class));
        }
    }

    public void startServer(Runnable onStarted) {
        // El callback usa el motor: se espera a que responda, no sólo a que arranque su proceso
        changeEngine(() -> {
            serverController.start();
            // Waits, within the 5000 limit, for a login on the local address, so onStarted runs
            // only after a connection succeeds; if the wait throws, the error dialog is shown
            // instead.
            serverController.waitForConnection("127.0.0.1", "tpv", "config_tpv", "DB_PASSWORD_PLACEHOLDER", 5000);
        }, "Error iniciando motor de base de datos", onStarted);
    }

    public void stopServer(Runnable onStopped) {
        changeEngine(serverController::stop, "Error apagando motor de base de datos", onStopped);
    }

    /** Runs the change off the UI thread, then the callback on it when the change succeeded. */
    private void changeEngine(Runnable change, String errorMessage, Runnable then) {
        AsyncTask.execute(() -> {
            try {
                change.run();
            } catch (Exception e) {
                // On failure the error is shown and the callback is skipped.
                Dialogs.logAndShowError(errorMessage, e);
                return;
            }
            if (then != null) {
                AppContext.runOnMainThread(then);
            }
        });
    }

    public void installAndRun(boolean force, Runnable onInstalled) {
        runWithProgress("Instalando motor de base de datos...", "Error instalando motor de base de datos", () -> {
            // Server first, then client setup; force is passed to both.
            serverController.installServer(force, null);
            AppSetup.installClient(this, force);
        }, onInstalled);
    }

    public void initializeData(boolean force, Runnable onInitialized) {
        runWithProgress("Instalando datos por defecto...", "Error instalando datos por defecto",
                () -> serverController.installData(force, null), onInitialized);
    }

    /** Runs the work off the UI thread behind a progress dialog, then the callback on it when the work succeeded. */
    private void runWithProgress(String title, String errorMessage, Runnable work, Runnable then) {
        ProgressDialog progress = ProgressDialogs.createProgressDialog(this, title);
        AsyncTask.execute(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // The dialog is dismissed in both outcomes, always on the main thread.
                AppContext.runOnMainThread(() -> DialogHelper.dismissSafely(progress));
                Dialogs.logAndShowError(errorMessage, e);
                return;
            }
            // The callback runs after dismissal and on the main thread, so it may touch views.
            AppContext.runOnMainThread(() -> {
                DialogHelper.dismissSafely(progress);
                if (then != null) {
                    then.run();
                }
            });
        });
    }
}
