package sections;

import app.crash.BugReportSection;

import logging.FileLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sección del informe de errores que adjunta los ficheros de log recientes (de ayer y de hoy) de la aplicación.
 */
public class ReportSection100000 implements BugReportSection {
  @Override
  public void writeSection(Thread thread, Throwable th, ZipOutputStream out, PrintWriter pw) throws IOException {
    pw.println("******************** LOGS ********************");
    // Lo pendiente de escribir llega a los ficheros antes de copiarlos.
    FileLogger.flushAll();
    Date now = new Date();
    // Yesterday and today, so a report made just after midnight still carries the earlier day's
    // logs.
    for (Date day : new Date[]{DateUtils.addDays(now, -1), now}) {
      File logDir = FileLogger.getLogDir(day);
      File[] files = logDir == null ? null : logDir.listFiles(File::isFile);
      // A missing or unreadable directory for a day is skipped.
      if (files == null) continue;
      // Sorted so the entries come out in a stable order.
      Arrays.sort(files);
      for (File f : files) {
        String name = "logs/" + FileLogger.dateFormat.format(day) + "/" + f.getName();
        out.putNextEntry(new ZipEntry(name));
        FileUtils.copyFile(f, out);
        out.closeEntry();
        // Length is read after copying, so for a file still being written it may differ from what
        // was copied.
        pw.println(name + " (" + f.length() + " bytes)");
      }
    }
    pw.println();
  }
}
