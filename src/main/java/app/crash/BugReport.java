/*
 * Builds a crash report as a ZIP file and keeps the stored reports within limits. writeReport
 * first writes a fixed text header into an in-memory buffer. It then lets every registered
 * section, lowest order number first, add ZIP entries or text. Finally it stores the text as
 * bugreport.txt and queues the ZIP for upload. The static sections list is shared by all callers
 * and is re-sorted on each registration. Before a report with an automatic name is created,
 * trimOldReports deletes the oldest reports of the current session tag, which listReports and
 * collectDirReports find by walking date directories and then session directories.
 */
package app.crash;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import org.apache.commons.lang3.time.FastDateFormat;

import com.bratatix.base.R;

import com.bratatix.sofyutils.services.BugReportUploadService;

import logging.AppLog;
import logging.FileLogger;

import app.ui.AppContext;
import app.ui.DeviceNames;
import app.ui.DisplayUtils;
import app.ui.ResourceStrings;
import app.ui.StorageUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import sections.ReportSection0;
import sections.ReportSection100000;
import sections.ReportSection100100;
import sections.ReportSection100200;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * A partir de los errores sin atrapar en CrashHandler, se genera un informe y se escribe en un archivo ZIP.
 * El ZIP contiene un archivo de texto principal (bugreport.txt),
 * y lo que añadan las secciones registradas.
 * <br><br>
 * Todas las implementaciones de {@link BugReportSection} registradas
 * dentro del proceso donde se produjo el error se mostrarán en el informe de errores.
 */
public class BugReport {
  /**
   * Timestamp used in report file names. Its zero-padded fields run from year down to second, so
   * names with the same prefix sort by time as plain strings, and trimOldReports relies on that to
   * find the oldest file.
   */
  public static final FastDateFormat fileNameFormat = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm-ss");
  /**
   * Human-readable timestamp printed on the first line of the report text.
   */
  public static final FastDateFormat displayFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
  /**
   * Registered sections paired with their order number, kept sorted ascending so that writeReport
   * calls them lowest number first.
   */
  private static List<Pair<Integer, BugReportSection>> sections = new ArrayList<Pair<Integer, BugReportSection>>();

  static {
    // Built-in sections registered when the class loads; a section registered later with order
    // 100050, for example, would run between the second and third of these.
    registerSection(0, new ReportSection0());
    registerSection(100000, new ReportSection100000());
    registerSection(100100, new ReportSection100100());
    registerSection(100200, new ReportSection100200());
  }

  /**
   * Adds the report files found under allReportsDir/date to list. Without includeAll only the
   * subdirectory named after sessionId is searched; with it every entry of the date directory is
   * searched. A missing date directory (list() returns null) adds nothing.
   */
  private static void collectDirReports(List<File> list, File allReportsDir, String date, String sessionId, boolean includeAll) {
    File curReportsDir = new File(allReportsDir, date);

    if (!includeAll) {
      // Solo los informes de la sesión actual.
      collectReportFiles(list, new File(curReportsDir, sessionId), includeAll);
    } else {
      // Listar informes de usuario de todas las sesiones
      String[] listUserReports = curReportsDir.list();
      if (listUserReports != null) {
        for (String userDirName : listUserReports) {
          collectReportFiles(list, new File(curReportsDir, userDirName), includeAll);
        }
      }
    }
  }

  /**
   * Appends the ZIP reports in userReportsDir/bugreports sorted by name, so with timestamped names
   * the oldest come first; a missing directory adds nothing.
   */
  private static void collectReportFiles(List<File> list, File userReportsDir, boolean includeAll) {
    final File reportsDir = new File(userReportsDir, "bugreports");

    String[] reportFiles = reportsDir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // The filter accepts only names of the form bugreport_<session tag>_...zip, in both modes:
        // with tag X, bugreport_X_<time>.zip passes, while bugreport_Y_<time>.zip and
        // bugreport_X_<time>.txt do not.
        boolean hasSessionId = name.startsWith("bugreport_" + AppContext.getSessionTag() + "_");
        if (!includeAll && !hasSessionId) return false;
        return (hasSessionId && name.startsWith("bugreport_") && name.endsWith(".zip"));
      }
    });

    if (reportFiles != null) {
      List<String> sorted = new ArrayList<String>(Arrays.asList(reportFiles));
      Collections.sort(sorted);
      for (String fileName : sorted) {
        list.add(new File(reportsDir, fileName));
      }
    }
  }

  /**
   * Añadir una nueva sección al informe de errores.
   * @param order Orden de prioridades para mostrar los datos en el las secciones disponibles.
   * @param section Implementación de la interfaz {@link BugReportSection} para incorporar
   */
  public static void registerSection(int order, BugReportSection section) {
    // Collections.sort is stable, so sections with equal order keep the order in which they were
    // registered.
    sections.add(Pair.create(order, section));
    // Re-sort
    Collections.sort(sections, (pair1, pair2) -> compareSections(pair1, pair2));
  }

  /**
   * Escribir un fichero de informe de errores.
   * @param thread             Thread que no capturó el error.
   * @param exception          Excepción no capturada.
   * @param outFile            Fichero donde se volcará la salida, null para automático.
   * @param reportFullText     Resultado de salida del informe, en forma de texto plano.
   * @return El fichero de salida
   */
  public static File writeReport(Thread thread, Throwable exception, File outFile, String[] reportFullText) {
    // With no outFile, the path becomes <today's log dir>/bugreports/bugreport_<session
    // tag>_<timestamp>.zip; without storage an IllegalStateException is thrown before anything is
    // written.
    if (outFile == null) {
      //Si no hay logs, no dejar escribir nada
      if (!FileLogger.isStorageAvailable()) throw new IllegalStateException("ALog.hasLogsDir() == false, productShortName is not set?");
      Date cur = new Date();
      File logsDir = FileLogger.getLogDir(cur);
      File reportsDir = new File(logsDir, "bugreports");
      //Limpiar informes anteriores
      trimOldReports(cur, false);
      outFile = new File(reportsDir, "bugreport_" + AppContext.getSessionTag() + "_" + fileNameFormat.format(cur) + ".zip");
    }

    // A failed mkdirs is only logged; opening the stream below then fails with an IOException,
    // which the catch block handles.
    outFile.getParentFile().mkdirs();
    if (!outFile.getParentFile().exists()) {
      AppLog.error("Cannot create directory: " + outFile.getParentFile().getAbsolutePath());
    }

    ZipOutputStream arch = null;
    try {
      arch = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
      arch.setLevel(Deflater.BEST_COMPRESSION);
      StringBuilder reportText = new StringBuilder();
      // Text is buffered in memory because bugreport.txt can only be written after every section
      // has had its chance to add lines to it.
      PrintWriter textWriter = new PrintWriter(new StringBuilderWriter(reportText));

      writeDetails(thread, exception, textWriter);

      for (Pair<Integer, BugReportSection> sec : sections) {
        try {
          // Each section runs in its own try, so a failing section is logged and skipped without
          // losing the rest of the report; sections may add their own ZIP entries as well as text.
          sec.second.writeSection(thread, exception, arch, textWriter);
        } catch (Exception e) {
          AppLog.error("No se pudo anadir dato al informe de errores", e);
        }
      }

      textWriter.close();

      String text = reportText.toString();
      // reportFullText is an out-parameter: when given, its first slot receives the complete
      // report text.
      if (reportFullText != null) reportFullText[0] = text;

      // The text entry is written last, after all entries the sections added.
      arch.putNextEntry(new ZipEntry("bugreport.txt"));
      arch.write(text.getBytes("UTF-8"));
      arch.closeEntry();

      arch.close();

      // Upload is queued only after the ZIP has been closed successfully.
      BugReportUploadService.enqueue(outFile);

    } catch (IOException e) {
      AppLog.error("Error creando informe de errores", e);
      // On failure the partial ZIP is closed and deleted and the error is rethrown unchecked, so
      // callers get either a complete report or an exception.
      IOUtils.closeQuietly(arch);
      FileUtils.deleteQuietly(outFile);
      throw new RuntimeException(e);
    }

    return outFile;
  }

  /**
   * Acotamos el numero de informes de errores y ocupación de disco para no saturarlo
   * @param cur Fecha actual
   * @param currentDayOnly Considerar solo el directorio de la fecha actual
   */
  public static void trimOldReports(Date cur, boolean currentDayOnly) {
    if (!FileLogger.isStorageAvailable()) return;

    // Lists only this session tag's reports, oldest date directory first and oldest file first
    // within each, skipping date directories later than cur.
    List<File> files = listReports(cur, FileLogger.getRootDir(), false, currentDayOnly, true);
    long totalSize = 0;
    for (File file : files) totalSize += file.length();
    // Deletes the oldest files until at most 30 files and at most 100 MiB remain, but always keeps
    // the last one: 32 files of 1 MiB lose the two oldest, while a single 150 MiB file is kept.
    while (files.size() > 1 && (totalSize > 100 * 1024 * 1024 || files.size() > 30)) {
      File file = files.get(0);
      long fileSize = file.length();
      file.delete();
      // Trimming stops if a file cannot be deleted, since the loop would otherwise pick the same
      // first file again and again.
      if (file.exists()) {
        Log.e("ALOG", "Cannot delete file: " + file.getAbsolutePath());
        return;
      }
      try {
        // Removes now-empty parent directories upward: bugreports, then the session directory,
        // then the date directory. Any failure here, such as list() returning null, is ignored.
        if (file.getParentFile().list().length == 0) {
          file.getParentFile().delete();
          if (file.getParentFile().getParentFile().list().length == 0) {
            file.getParentFile().getParentFile().delete();
            if (file.getParentFile().getParentFile().getParentFile().list().length == 0) {
              file.getParentFile().getParentFile().getParentFile().delete();
            }
          }
        }
      } catch (Exception ex) {
      }
      // Totals and the list are updated only after a successful delete, so the loop condition
      // tracks what is really left on disk.
      totalSize -= fileSize;
      files.remove(0);
    }
  }

  /**
   * Joins the non-empty parts with single spaces: name "Foo", version "1.2" and channel "beta"
   * give "Foo v1.2 (beta)", and an empty version gives "Foo (beta)"; an empty app name falls back
   * to the session tag.
   */
  private static String describeApp() {
    String description = "";
    String appName = ResourceStrings.getString(R.string.app_name);
    if (appName.isEmpty()) appName = AppContext.getSessionTag();
    if (appName.length() > 0) description += appName;
    String vName = AppContext.getVersionName();
    if (vName.length() > 0) {
      if (description.length() > 0) description += " ";
      description += "v" + vName;
    }
    String channel = AppContext.getChannel();
    if (channel.length() > 0) {
      if (description.length() > 0) description += " ";
      description += "(" + channel + ")";
    }
    return description;
  }

  private static int compareSections(Pair<Integer, BugReportSection> pair1, Pair<Integer, BugReportSection> pair2) {
    // Ascending by order number, so lower numbers are written earlier in the report.
    return Integer.compare(pair1.first, pair2.first);
  }

  /**
   * Collects reports from either today's date directory only or every date directory under
   * baseDir. checkAllUsers is passed on as collectDirReports' includeAll.
   */
  private static List<File> listReports(Date date, File baseDir, boolean checkAllUsers, boolean currentDayOnly, boolean ignoreFuture) {
    String sessionTag = AppContext.getSessionTag();
    List<File> list = new ArrayList<>();
    if (baseDir.exists() && baseDir.isDirectory()) {
      if (currentDayOnly) {
        collectDirReports(list, baseDir, FileLogger.dateFormat.format(date), sessionTag, checkAllUsers);
      } else {
        String currentDate = FileLogger.dateFormat.format(date);
        List<String> dateDirs = new ArrayList<>(Arrays.asList(baseDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            // Only entries matching the logger's date pattern count as date directories; other
            // files and folders in baseDir are skipped.
            if (!FileLogger.datePattern.matcher(name).matches()) return false;
            // Names are compared with today's formatted date as plain strings, and with
            // ignoreFuture set, any name greater than it is skipped.
            if (ignoreFuture && name.compareTo(currentDate) > 0) return false;
            return true;
          }
        })));
        // Sorted so that reports are collected date directory by date directory in name order.
        Collections.sort(dateDirs);
        for (String dateDir : dateDirs) {
          collectDirReports(list, baseDir, dateDir, sessionTag, checkAllUsers);
        }
      }
    }
    return list;
  }

  /**
   * Writes the fixed start of the report text: a timestamped line with the app and Android
   * release, then the thread and stack trace, with placeholders when either is null, and then
   * Android build, memory, disk, screen and device fields.
   */
  @SuppressLint("HardwareIds")
  private static void writeDetails(Thread thread, Throwable exception, PrintWriter pw) {
    String appName = describeApp();
    pw.println(displayFormat.format(new Date()) + " - " +
        appName + " en " + "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    pw.println();
    pw.println("******************** EXCEPCIÓN ********************");
    if (thread != null)
      pw.println("En thread: " + thread.getName() + " (" + thread.getId() + "):");
    else
      pw.println("En thread desconocido:");
    if (exception != null) {
      pw.println(Log.getStackTraceString(exception));
    } else {
      pw.println("(no hay detalles de la excepción)");
      pw.println();
    }

    pw.println("******************** DETALLES DE ANDROID ********************");
    pw.println("Build.DISPLAY: " + Build.DISPLAY);
    pw.println("Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
    pw.println("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
    pw.println("Build.VERSION.INCREMENTAL: " + Build.VERSION.INCREMENTAL);
    pw.println("Build.VERSION.CODENAME: " + Build.VERSION.CODENAME);
    pw.println("Build.FINGERPRINT: " + Build.FINGERPRINT);
    pw.println();
    pw.println("******************** DETALLES DEL DISPOSITIVO ********************");
    if (!AppContext.getBuildFlavor().isEmpty()) pw.println("Identificador: " + AppContext.getBuildFlavor());

    pw.println("Dispositivo: " + DeviceNames.getReadableModel());

    Runtime rt = Runtime.getRuntime();
    long vmTotal = rt.totalMemory();
    // Used heap is total minus free. It prints as used/total with the VM maximum in parentheses,
    // e.g. "20 MB/32 MB (256 MB)".
    long vmUsed = vmTotal - rt.freeMemory();
    long vmMax = rt.maxMemory();

    String sTotalMem = android.text.format.Formatter.formatFileSize(AppContext.getApp(), vmTotal);
    String sUsedMem = android.text.format.Formatter.formatFileSize(AppContext.getApp(), vmUsed);
    String sMaxMem = android.text.format.Formatter.formatFileSize(AppContext.getApp(), vmMax);

    pw.println("Memoria VM: " + sUsedMem + "/" + sTotalMem + " (" + sMaxMem + ")");

    pw.println("Espacio en disco:");
    // Each path is measured in its own try, so a failing path prints its exception instead of
    // sizes.
    for (String path : new String[]{"/", Environment.getDataDirectory().getAbsolutePath(), Environment.getExternalStorageDirectory().getAbsolutePath()}) {
      try {
        long pTotalSpace = StorageUtil.getTotalSpace(new File(path));
        long pUsedSpace = pTotalSpace - StorageUtil.getAvailableSpace(new File(path));
        long pUsedPercent = 0;
        if (pTotalSpace != 0) {
          // Integer division truncates: 30 GB used of 64 GB prints 46%; a zero total skips this
          // and prints 0%.
          pUsedPercent = 100 * pUsedSpace / pTotalSpace;
        }
        pw.println(path + ": " + StorageUtil.formatSize(pUsedSpace) + "/" + StorageUtil.formatSize(pTotalSpace) + " (" + pUsedPercent + "% ocupado)");
      } catch (Exception ex) {
        pw.println(path + ": " + ex.toString());
      }
    }

    pw.println();
    pw.println("Resolución de pantalla: " + DisplayUtils.getScreenWidthPx() + "x" + DisplayUtils.getScreenHeightPx() + "px" + " - " + (int) DisplayUtils.getScreenWidthDp() + "x" + (int) DisplayUtils.getScreenHeightDp() + "dp");
    pw.println("Densidad de pantalla: " + DisplayUtils.getDisplayMetrics().density + "x (" + DisplayUtils.getDisplayMetrics().densityDpi + "dpi)");
    pw.println("Densidad de pantalla (scaledDensity): " + DisplayUtils.getDisplayMetrics().scaledDensity + "x");

    pw.println();
    pw.println("Build.MANUFACTURER: " + Build.MANUFACTURER);
    pw.println("Build.BRAND: " + Build.BRAND);
    pw.println("Build.MODEL: " + Build.MODEL);
    pw.println("Build.BOOTLOADER: " + Build.BOOTLOADER);
    pw.println("Build.RADIO: " + Build.RADIO);
    pw.println("Build.SERIAL: " + Build.SERIAL);
    pw.println("Build.CPU_ABI: " + Build.CPU_ABI);
    pw.println("Build.CPU_ABI2: " + Build.CPU_ABI2);
    pw.println("Build.ID: " + Build.ID);
    pw.println("Build.DISPLAY: " + Build.DISPLAY);
    pw.println("Build.PRODUCT: " + Build.PRODUCT);
    pw.println("Build.DEVICE: " + Build.DEVICE);
    pw.println("Build.BOARD: " + Build.BOARD);
    pw.println("MachineUtils.getDeviceNameForLicensing(): " + DeviceNames.getDeviceName());

    pw.println();
  }
}
