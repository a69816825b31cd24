/*
 * Writes files and folder trees into a ZipOutputStream and extracts a ZipInputStream into a
 * directory. addFileRecursive builds entry names from a parent prefix plus the path relative to a
 * base folder, and adds a directory entry for each nested folder. unzip streams each entry to
 * disk, and entryFile rejects names that resolve outside the target. The caller owns both streams:
 * neither method closes them or finishes the zip.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZipHelper {
    /**
     * Entry names have no prefix and are relative to aDirToAdd. With path "docs" and a file
     * docs/a.txt, the entries are "docs/" and "docs/a.txt"; with an empty path, the folder's
     * contents are added with no root entry.
     */
    public static void addFile(ZipOutputStream out, File aDirToAdd, String path) throws IOException {
        addFileRecursive(out, "", aDirToAdd, path);
    }

    public static void addFileRecursive(ZipOutputStream out, String aParentPath, File aBaseFolder, String aTarget) throws IOException {
        // "backup" becomes "backup/", and an empty prefix stays empty so top-level names have no
        // leading slash.
        if (!aParentPath.isEmpty() && !aParentPath.endsWith("/")) {
            aParentPath += "/";
        }
        // aTarget always stays relative to the same aBaseFolder; each recursion only extends the
        // target path.
        File file = aTarget.isEmpty() ? aBaseFolder : new File(aBaseFolder, aTarget);
        if (file.isDirectory()) {
            // A trailing "/" marks a directory entry in a zip. The root gets no entry when aTarget
            // is empty.
            if (!aTarget.isEmpty()) {
                out.putNextEntry(new ZipEntry(aParentPath + aTarget + "/"));
                out.closeEntry();
            }
            // list returns null when the folder cannot be read, and that case is treated as empty.
            // The order of children is not sorted, so entry order can vary.
            String[] children = file.list();
            if (children != null) {
                for (String ch : children) {
                    addFileRecursive(out, aParentPath,
                            aBaseFolder, (aTarget.isEmpty() ? "" : (aTarget+"/"))+ch);
                }
            }
        } else {
            if (file.exists()) {
                // Each entry must be opened before its bytes are written and closed before the
                // next putNextEntry.
                out.putNextEntry(new ZipEntry(aParentPath + aTarget));
                try (InputStream inputStream = new FileInputStream(file)) {
                    IOUtils.copy(inputStream, out);
                }
                out.closeEntry();
            } else {
                // Raised, for example, when a file listed earlier has been removed before it is
                // read.
                throw new FileNotFoundException("File not found, cannot compress: "+file.getAbsolutePath());
            }
        }
    }


    /**
     * Same extraction steps as unzipAssets, but it reads from the caller's stream, takes no
     * callback and leaves aZip open.
     */
    public static void unzip(ZipInputStream aZip, File aTargetDir, boolean aOverwrite) throws IOException {
        if (!aTargetDir.isDirectory()) {
            aTargetDir.mkdirs();
            if (!aTargetDir.isDirectory()) {
                throw new IOException("Cannot create directory: "+aTargetDir.getAbsolutePath());
            }
        }
        if (!aTargetDir.canWrite()) {
            throw new RuntimeException("Cannot write to "+aTargetDir.getAbsolutePath());
        }

        for(;;) {
            ZipEntry ze = aZip.getNextEntry();

            if (ze == null) {
                break;
            }

            File f = entryFile(aTargetDir, ze.getName());
            // A skipped entry is never read; getNextEntry moves past its data.
            if (aOverwrite || !f.exists()) {
                if (ze.isDirectory()) {
                    if (!f.isDirectory()) {
                        f.mkdirs();
                        if (!f.isDirectory()) {
                            throw new IOException("Cannot create directory: "+f.getAbsolutePath());
                        }
                    }
                } else {
                    // An existing file or folder with the entry's name is removed first, and a
                    // failed delete stops the extraction.
                    if (f.exists()) {
                        FileUtils.deleteQuietly(f);
                        if (f.exists()) {
                            throw new RuntimeException("Cannot write to "+f.getAbsolutePath()+": File exists and cannot delete");
                        }
                    }
                    File parentDir = f.getParentFile();
                    if (parentDir != null && !parentDir.isDirectory()) {
                        parentDir.mkdirs();
                        if (!parentDir.isDirectory()) {
                            throw new IOException("Cannot create directory: "+parentDir.getAbsolutePath());
                        }
                    }
                    try (OutputStream outputStream = new FileOutputStream(f)) {
                        // Copies only the current entry, because ZipInputStream reports end of
                        // stream at each entry boundary.
                        IOUtils.copy(aZip, outputStream);
                    }
                }
            }
        }
    }

    /**
     * Canonical resolution turns "a/../../etc" under /sdcard/out into /sdcard/etc, which lacks the
     * "/sdcard/out/" prefix and is rejected.
     */
    private static File entryFile(File aTargetDir, String aName) throws IOException {
        File f = new File(aTargetDir, aName);
        String base = aTargetDir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + aName);
        }
        return f;
    }
}
