package sections;

import android.app.Activity;
import android.graphics.Bitmap;

import app.crash.BugReportSection;
import app.ui.AppContext;
import app.ui.ScreenshotUtil;

import java.io.IOException;
import java.io.PrintWriter;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sección del informe de errores con una captura de pantalla de la actividad actual (screenshot.png).
 */
public class ReportSection100100 implements BugReportSection {
  @Override
  public void writeSection(Thread thread, Throwable th, ZipOutputStream out, PrintWriter pw) throws IOException {
    pw.println("******************** CAPTURA DE PANTALLA ********************");
    Activity activity = AppContext.getCurrentActivity();
    // With no foreground activity only a note is written and no zip entry is made.
    if (activity == null) {
      pw.println("(no hay ninguna actividad en primer plano)");
    } else {
      Bitmap bmp = ScreenshotUtil.takeScreenshot(activity);
      out.putNextEntry(new ZipEntry("screenshot.png"));
      // PNG is lossless, so the quality of 100 has no effect.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.closeEntry();
      // Frees the bitmap memory at once; bmp must not be used after this.
      bmp.recycle();
      pw.println("screenshot.png: " + activity.getClass().getName());
    }
    pw.println();
  }
}
