package sections;

import android.util.Log;

import app.crash.BugReport;
import app.crash.BugReportSection;
import app.jdbc.ReconnectingConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import java.util.zip.ZipOutputStream;

/**
 * Sección del informe de errores con las últimas sentencias y errores de cada conexión JDBC abierta.
 */
public class ReportSection100200 implements BugReportSection {
  @Override
  public void writeSection(Thread thread, Throwable th, ZipOutputStream out, PrintWriter pw) throws IOException {
    pw.println("******************** CONEXIONES JDBC ********************");
    List<WeakReference<ReconnectingConnection>> refs;
    // Copied under the class lock so the list is not walked while other code holding that lock
    // changes it.
    synchronized (ReconnectingConnection.class) {
      refs = new ArrayList<>(ReconnectingConnection.instances);
    }
    for (WeakReference<ReconnectingConnection> ref : refs) {
      ReconnectingConnection connection = ref.get();
      // Connections that have been garbage-collected are skipped.
      if (connection == null) continue;
      pw.println("Conexión " + Integer.toHexString(System.identityHashCode(connection)) + " (thread: " + connection.ownerThread.getName() + ")");
      // historyIndex apunta a la entrada más reciente: se recorre el anillo desde la más antigua.
      for (int i = 1; i <= connection.timestamps.length; i++) {
        // E.g. with length 4 and historyIndex 1, slots 2, 3, 0, 1 are visited, ending with the
        // newest.
        int index = (connection.historyIndex + i) % connection.timestamps.length;
        // A zero timestamp marks a slot never filled.
        if (connection.timestamps[index] == 0) continue;
        pw.println(BugReport.displayFormat.format(connection.timestamps[index]) + " | " + connection.durations[index] + "ms | " + connection.sqlHistory[index]);
        if (connection.errorHistory[index] != null) pw.println("    " + Log.getStackTraceString(connection.errorHistory[index]));
      }
      pw.println();
    }
  }
}
