package app.crash;

import android.content.Intent;
import android.util.Log;

import com.bratatix.sofyutils.activities.BugReportActivity;

import logging.AppLog;
import logging.FileLogger;

import app.ui.AppContext;

/**
 * Manejador de las excepciones no capturadas:
 * genera el informe de errores, muestra la pantalla de informe y termina el proceso.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  public static final FileLogger LOG = FileLogger.getInstance("uncaught");

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    String stackTraceString = Log.getStackTraceString(e);
    // This is logged before the ignore checks below. Exceptions on those threads get no report,
    // and the process keeps running.
    LOG.error("Uncaught exception:\n" +
        stackTraceString + "\n");

    // Ignore some known threads
    if (t.getName().contains("Studio:LayInsp")) // Layout inspector
      return;
    if (t.getName().startsWith("OkHttp ") && (e instanceof InterruptedException))
      return;

    String[] reportText = new String[1];

    try {
      BugReport.writeReport(t, e, null, reportText);
    } catch (Exception ex) {
      AppLog.error("Error creating bug report zip file", ex);
      reportText[0] = "Uncaught exception:\n" + Log.getStackTraceString(e) +
          "\nError creating bug report zip file:\n" + Log.getStackTraceString(ex);
    }

    // Force log flush
    FileLogger.flushAll();

    // Force exit all activities and terminate app
    AppContext.finishAllActivities();

    Intent intent = new Intent(AppContext.getApp(), BugReportActivity.class);
    intent.putExtra("text", reportText[0]);
    // CLEAR_TASK only takes effect together with NEW_TASK, which is also required when starting
    // from the application context.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    AppContext.getApp().startActivity(intent);

    System.exit(1);
  }
}
