package sections;

import app.crash.BugReportSection;
import app.ui.ThreadUtils;

import java.io.IOException;
import java.io.PrintWriter;

import java.util.zip.ZipOutputStream;

/**
 * Sección del informe de errores con el volcado de todos los threads del proceso.
 */
public class ReportSection0 implements BugReportSection {
  @Override
  public void writeSection(Thread thread, Throwable th, ZipOutputStream out, PrintWriter pw) throws IOException {
    pw.println("******************** THREADS ********************");
    // thread and th are not used; the dump covers every thread in the process.
    pw.println(ThreadUtils.dumpAllThreads());
  }
}
