/*
 * Checks that Glide's registry routes an ArchiveFile to ArchiveFileLoader and that loading one
 * decodes a real PNG at its stored size. A 7x5 transparent image is written through the file's own
 * output stream, loaded as a Bitmap, and its width and height compared.
 */
package com.bratatix.sofyutils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import files.ArchiveFile;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import storage.ArchiveFileLoader;

@RunWith(RobolectricTestRunner.class)
public class SofyUtilsGlideModuleTest {
    @Test
    public void glideLoadsPngFromArchiveFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArchiveFile file = new ArchiveFile(new File(context.getCacheDir(), "imagen.png"));
        try (OutputStream out = file.openOutputStream()) {
            ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", out);
        }
        // Only the first model loader is checked, so ArchiveFileLoader must be the one the
        // registry lists first for this model.
        assertTrue(Glide.get(context).getRegistry().getModelLoaders(file).get(0) instanceof ArchiveFileLoader);

        FutureTarget<Bitmap> future = Glide.with(context).asBitmap().load(file).submit();
        long deadline = System.currentTimeMillis() + 10000;
        // Glide may post work to the main thread, so the main looper is idled while waiting, for
        // at most 10 s; get then throws if the load has still not finished.
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap bitmap = future.get(1, TimeUnit.SECONDS);
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }
}
