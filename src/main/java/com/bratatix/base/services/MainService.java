/*
 * Keeps the database engine running inside a foreground service and restarts it when needed.
 * Clients bind and drive the engine through the binder's start, stop and isRunning, each of which
 * holds the engine's monitor. The stored enabled flag is set by those calls and read on creation
 * and when the engine stops. onCreate takes the shared config and engine from the application,
 * enters the foreground, starts the engine if it is enabled and current, and drops the foreground
 * if it is not running. Engine start and stop callbacks and clock or time zone changes decide
 * whether to restart the engine or stop the service.
 */
package com.bratatix.base.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.bratatix.base.R;
import com.bratatix.base.TpvandbaseApplication;
import com.bratatix.base.activities.MainActivity;
import com.bratatix.sofyutils.activities.CheckPermissionsActivity;

import logging.AppLog;

import utils.NetworkUtils;
import app.ui.ObjectUtils;
import app.ui.ResourceStrings;
import app.ui.ToastUtil;

import mysql.MysqlServerLauncher;

import config.DataDirProvider;

import java.util.Date;
import java.util.Locale;

/** Servicio Android que mantiene arrancado el motor de base de datos en primer plano. */
public class MainService extends Service {
    private IntentFilter timeChangeFilter;
    private BroadcastReceiver timeChangeReceiver;
    private DataDirProvider engineSettings;
    private NotificationManager notificationManager;
    private MysqlServerLauncher engine;
    /**
     * Set by startForegroundNotification and cleared by stopForegroundNotification, so each of
     * those methods acts only once per transition.
     */
    private boolean foregroundStarted;
    /**
     * Readings from both clocks taken at the same moment; their difference is the baseline that
     * handleTimeChange uses to spot clock jumps.
     */
    private long lastWallClockTime, lastElapsedTime;
    /**
     * Wall-clock time of the last onEngineStarted, which onEngineStopped compares against for its
     * 15 second rule.
     */
    private long serverStartTime;

    /** Implementación de la interfaz IMainService para IPC */
    public final IMainService.Stub binder = new IMainService.Stub() {
        @Override
        public boolean isRunning() {
            // engine is assigned in onCreate, and the system runs onCreate before onBind hands out
            // this binder, so the lock object exists by the time these methods are called.
            synchronized (MainService.this.engine) {
                boolean ret = MainService.this.engine.isRunning();
                AppLog.logger.info("IMainService.isRunning() == " + ret);
                return ret;
            }
        }

        @Override
        public void start() {
            synchronized (MainService.this.engine) {
                AppLog.logger.info("IMainService.start()");
                // Without the runtime permissions the engine is not started. MainActivity is
                // opened instead, with the same START extra the boot receiver sends.
                if (CheckPermissionsActivity.hasMissingPermissions()) {
                    AppLog.logger.info("Lanzando actividad desde servicio porque no hay permisos");
                    Intent intent = new Intent(MainService.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("action", "START");
                    MainService.this.startActivity(intent);
                } else {
                    // The flag is stored first, so onCreate and onEngineStopped treat the engine
                    // as wanted from this point on.
                    MainService.this.engineSettings.setEnabled(true);
                    MainService.this.engine.start();
                }
            }
        }

        @Override
        public void stop() {
            synchronized (MainService.this.engine) {
                AppLog.logger.info("IMainService.stop()");
                // Clearing the flag before stopping keeps onEngineStopped, when it runs, from
                // restarting the engine.
                MainService.this.engineSettings.setEnabled(false);
                MainService.this.engine.stop();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logger.info("MainService.onBind()");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.logger.info("MainService.onUnbind()");
        try {
            // Any failure of the signal is ignored. Returning true asks the system to call
            // onRebind when a client binds again.
            this.engine.sendSignal(1);
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        AppLog.logger.info("MainService.onRebind()");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then decides again whether to run the engine.
        return START_STICKY;
    }



    @Override
    public void onCreate() {
        AppLog.logger.info("MainService.onCreate()");
        // Registers this instance with the application; onDestroy clears it again.
        TpvandbaseApplication.getInstance().setMainService(this);
        engineSettings = TpvandbaseApplication.getInstance().getDbConfig();
        engine = TpvandbaseApplication.getInstance().getServerController();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Both clocks are sampled together here to give handleTimeChange its first baseline.
        lastWallClockTime = (new Date()).getTime();
        lastElapsedTime = SystemClock.elapsedRealtime();

        registerTimeReceiver();
        // Entering the foreground first makes this a started service, so it outlives its bound
        // clients while the engine starts.
        startForegroundNotification();
        // The engine starts only when its version is current and it is enabled. A start failure is
        // logged, and the running check below then handles it.
        if (engine.isVersionCurrent() && engineSettings.isEnabled()) {
            try {
                engine.start();
            } catch (Exception e) {
                AppLog.logger.error("Error iniciando servidor en servicio", e);
            }
        }
        // The real running state decides the outcome. If the engine runs, the start time is
        // recorded; if not, the service leaves the foreground and stops itself.
        if (engine.isRunning()) {
            onEngineStarted();
        } else {
            stopForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logger.info("MainService.onDestroy()");
        unregisterTimeReceiver();
        TpvandbaseApplication.getInstance().setMainService(null);
    }

    public void onEngineStarted() {
        synchronized (engine) {
            AppLog.logger.info("MainService.onServerStart(): Se ha arrancado el motor");
            this.serverStartTime = System.currentTimeMillis();
            // A start after the foreground was dropped (engine disabled at creation, or stopped)
            // takes the service back into the started, foreground state.
            startForegroundNotification();
        }
    }

    public void onEngineStopped() {

        // Si el motor se para en menos de 15 segundos desde que arrancó, no se rearranca.

        synchronized (engine) {
            AppLog.logger.info("MainService.onServerStop(): Se ha parado el motor");
            // fallo stays true unless a restart is issued. For example, with the engine enabled, a
            // stop 10000 ms after start is not restarted and the service leaves the foreground,
            // while a stop after 20000 ms calls start again.
            boolean fallo = true;
            if (this.engineSettings.isEnabled()) {
                if (System.currentTimeMillis() - serverStartTime > 15000) {
                    AppLog.logger.info("MainService.onServerStop(): Rearrancando el motor...");
                    engine.start();
                    fallo = false;
                } else {
                    AppLog.logger.info("MainService.onServerStop(): El motor se ha parado demasiado rapido, no se rearranca.");
                }
            }
            // When the foreground has already been dropped, foregroundStarted skips this step.
            if (fallo && foregroundStarted) {
                AppLog.logger.info("MainService.onServerStop(): Parando el servicio");
                stopForegroundNotification();
            }
        }
    }

    private void registerTimeReceiver() {
        timeChangeFilter = new IntentFilter();
        timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleTimeChange(intent);
            }
        };
        // The receiver is registered at runtime, so it gets these broadcasts only while the
        // service exists; onDestroy unregisters it.
        this.registerReceiver(timeChangeReceiver, timeChangeFilter);
    }

    private void unregisterTimeReceiver() {
        try {
            // A failing unregister, such as for a receiver that was never registered, is ignored.
            this.unregisterReceiver(timeChangeReceiver);
        } catch (Exception e) {}
        timeChangeFilter = null;
        timeChangeReceiver = null;
    }

    private void handleTimeChange(Intent intent) {
        // The expected time moves the last wall-clock reading forward by the boot-relative time
        // that has passed since then. Example: last wall time 10:00:00 at elapsed 1000000 ms,
        // elapsed now 1060000 ms, gives an expected 10:01:00; if the clock now reads 10:11:00,
        // diff is +600000 ms.
        long currentWallClockTime = (new Date()).getTime();
        long currentElapsedTime = SystemClock.elapsedRealtime();

        // Calcular el tiempo que hubiera tenido que ser sin cambiar la hora
        Date expectedTime = new Date(lastWallClockTime - lastElapsedTime + currentElapsedTime);
        // Calcular el tiempo real
        Date realTime = new Date(currentWallClockTime);
        // Calcular la diferencia
        long diff = realTime.getTime() - expectedTime.getTime();

        // Solo se reinicia el motor si está arrancado
        if (engine.isRunning()) {
            AppLog.info("Detectado cambio de hora mientras el motor esta arrancado");
            AppLog.info("Hora antes: " + expectedTime);
            AppLog.info("Hora despues: " + realTime);
            AppLog.info("Diferencia (s): " + String.format(Locale.US, "%.3f", (double)diff / 1000));
            boolean shouldRestart = false;
            // Solo si el cambio es mayor a 5 minutos
            if (Math.abs(diff) > 5 * 60 * 1000) {
                // The threshold is 300000 ms. The example's 600000 ms triggers a restart, while a
                // 60000 ms adjustment on its own does not.
                AppLog.info("En cambio de hora, diferencia de tiempo mayor a 5 minutos");
                shouldRestart = true;
            }
            // A time zone change restarts a running engine whatever the difference, even zero.
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                AppLog.info("En cambio de hora, cambio de zona horaria");
                shouldRestart = true;
            }
            if (shouldRestart) {
                ToastUtil.showToast("(TPVANDBASE) Reiniciando motor de base de datos por cambio de hora...");
                AppLog.info("Reiniciando motor de base de datos por cambio de hora...");
                // Restart is stop then start while the caller's thread waits, under the lock that
                // the binder's start and stop take.
                synchronized (engine) {
                    engine.stop();
                    engine.start();
                }
            } else {
                AppLog.info("Ignorando cambio de hora, no reiniciando motor...");
            }
        }

        // The baseline moves on every broadcast, also while the engine is stopped, so the next
        // jump is measured from this moment.
        lastWallClockTime = currentWallClockTime;
        lastElapsedTime = currentElapsedTime;
    }

    private void startForegroundNotification() {
        if (!foregroundStarted) {
            // Notification channels are required from Android 8 on. This channel id is the one the
            // builder below uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel = "TPVANDBASE";
                NotificationChannel notificationChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            String title = ResourceStrings.getString(R.string.app_name) + " v" + ResourceStrings.getString(R.string.version);

            Notification notification = new NotificationCompat.Builder(this, "TPVANDBASE")
                    .setSmallIcon(R.drawable.ic_notification_small)
                    .setContentTitle(title).setContentText(ObjectUtils.firstNonNull(NetworkUtils.getLocalIpAddress(), "0.0.0.0")).setOngoing(true).setOnlyAlertOnce(true).setAutoCancel(false).setShowWhen(false).build();
            // Starting itself puts the service in the started state so it survives unbinding. On
            // Android 8 and later this call must be followed by startForeground, which comes just
            // below.
            Intent serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            startForeground(1001, notification);
            foregroundStarted = true;
        }
    }

    private void stopForegroundNotification() {
        if (foregroundStarted) {
            // Removes the notification. stopSelf ends the started state, and the service is
            // destroyed once no client is still bound.
            stopForeground(true);
            stopSelf();
            foregroundStarted = false;
        }
    }

}
