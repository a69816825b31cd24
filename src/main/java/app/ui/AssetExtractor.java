/*
 * Finds a coarse CPU family for the device and copies or unzips files bundled in the app's assets
 * into a directory on disk. getAbi runs each candidate ABI through mapAbi. copyAssets and
 * copyAssetsRecursive walk asset folders with AssetManager.list and hand single files to
 * copyAsset. unzipAssets reads one zip asset entry by entry, and entryFile rejects names that
 * resolve outside the target directory. The write paths first make sure the target directory
 * exists, or can be created, and is writable, and all asset access goes through
 * AppContext.getApp().
 */
package app.ui;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AssetExtractor {
    /**
     * Before Lollipop only Build.CPU_ABI is checked, and an unsupported value is rethrown as a
     * RuntimeException. From Lollipop on, SUPPORTED_ABIS is scanned in order and the first entry
     * that mapAbi accepts wins. For example, {"x86_64", "arm64-v8a"} gives "x86".
     */
    public static String getAbi() {
        String ret = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ret = mapAbi(Build.CPU_ABI);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            String[] architectures = Build.SUPPORTED_ABIS;
            for( String arch : architectures) {
                try {
                    // mapAbi throws for unsupported names; the empty catch skips such an entry and
                    // moves on to the next one, and the break stops at the first match.
                    ret = mapAbi(arch);
                    break;
                } catch (Exception ex) {
                }
            }
        }

        if (ret != null) {
            return ret;
        }
        // Reached when no ABI maps, including when SUPPORTED_ABIS is empty.
        throw new RuntimeException("No supported architectures found");
    }

    /**
     * The prefix match ignores case, so "arm64-v8a" and "armeabi-v7a" both give "arm", and
     * "x86_64" gives "x86". Any other name, such as "mips", throws the checked Exception that
     * callers treat as unsupported.
     */
    private static String mapAbi(String aArch) throws Exception {
        aArch = aArch.toLowerCase();
        String ret;
        if (aArch.startsWith("arm")) {
            ret = "arm";
        } else if (aArch.startsWith("x86")) {
            ret = "x86";
        } else {
            throw new Exception("Architecture not supported");
        }
        return ret;
    }

    public static interface FileCallback {
        void onFileReady(File aFile);
    }

    public static void copyAssets(File aTargetDir, String aAssetPath, boolean aOverwrite) throws IOException {
        copyAssetsRecursive(aTargetDir, aAssetPath, aOverwrite, null);
    }

    /**
     * Subfolders are copied through copyAssets, which passes a null callback, so aCallback only
     * hears about entries directly under aAssetPath.
     */
    public static void copyAssetsRecursive(File aTargetDir, String aAssetPath, boolean aOverwrite, FileCallback aCallback) throws IOException {
        if (!aTargetDir.isDirectory()) {
            aTargetDir.mkdirs();
            if (!aTargetDir.isDirectory()) {
                throw new IOException("Cannot create directory: "+aTargetDir.getAbsolutePath());
            }
        }
        if (!aTargetDir.canWrite()) {
            throw new RuntimeException("Cannot write to "+aTargetDir.getAbsolutePath());
        }
        // list returns names relative to aAssetPath, so each one is joined back onto that path
        // before it is listed or opened.
        String[] assets = AppContext.getApp().getAssets().list(aAssetPath);
        for (String asset : assets) {
            String fullAssetPath = aAssetPath + File.separator + asset;
            String[] subAssets = AppContext.getApp().getAssets().list(fullAssetPath);
            File targetFile = new File(aTargetDir + File.separator + asset);
            // An asset that lists children is taken as a folder; an asset folder with no children
            // cannot be told apart from a file here.
            if (subAssets.length > 0) {
                // This is a folder
                if (aCallback != null) {
                    // For folders the callback fires before the directory is created, whatever the
                    // value of aOverwrite.
                    aCallback.onFileReady(targetFile);
                }
                targetFile.mkdirs();
                if (!targetFile.isDirectory()) {
                    throw new IOException("Cannot create directory: "+targetFile.getAbsolutePath());
                }
                copyAssets(targetFile, fullAssetPath, aOverwrite);
            } else {
                // Existing files are skipped unless aOverwrite is set; copyAsset repeats the same
                // check.
                if (aOverwrite || !targetFile.exists()) {
                    if (aCallback != null) {
                        aCallback.onFileReady(targetFile);
                    }
                    copyAsset(targetFile, fullAssetPath, aOverwrite);
                }
            }
        }
    }

    /**
     * Extracts a single zip asset into aTargetDir. The callback is told about each entry before it
     * is written, and entries that already exist are skipped unless aOverwrite is set.
     */
    public static void unzipAssets(File aTargetDir, String aAssetPath, boolean aOverwrite,
                                   FileCallback aCallback) throws IOException {
        if (!aTargetDir.isDirectory()) {
            aTargetDir.mkdirs();
            if (!aTargetDir.isDirectory()) {
                throw new IOException("Cannot create directory: "+aTargetDir.getAbsolutePath());
            }
        }
        if (!aTargetDir.canWrite()) {
            throw new RuntimeException("Cannot write to "+aTargetDir.getAbsolutePath());
        }

        // try-with-resources closes the ZipInputStream, and closing it also closes the asset
        // stream it wraps.
        try (ZipInputStream zip = new ZipInputStream(AppContext.getApp().getAssets().open(aAssetPath))) {
            for(;;) {
                ZipEntry ze = zip.getNextEntry();

                if (ze == null) {
                    break;
                }

                // Every entry name passes through entryFile before anything is written, so a name
                // like "../x" fails with an IOException.
                File f = entryFile(aTargetDir, ze.getName());
                if (aOverwrite || !f.exists()) {
                    if (aCallback != null) {
                        aCallback.onFileReady(f);
                    }

                    if (ze.isDirectory()) {
                        if (!f.isDirectory()) {
                            f.mkdirs();
                            if (!f.isDirectory()) {
                                throw new IOException("Cannot create directory: "+f.getAbsolutePath());
                            }
                        }
                    } else {
                        // deleteQuietly also removes a directory of the same name. The second
                        // exists check turns a failed delete into an error instead of a failed
                        // open.
                        if (f.exists()) {
                            FileUtils.deleteQuietly(f);
                            if (f.exists()) {
                                throw new RuntimeException("Cannot write to "+f.getAbsolutePath()+": File exists and cannot delete");
                            }
                        }
                        // Parent folders are created here because a zip may hold file entries
                        // without matching directory entries.
                        File parentDir = f.getParentFile();
                        if (parentDir != null && !parentDir.isDirectory()) {
                            parentDir.mkdirs();
                            if (!parentDir.isDirectory()) {
                                throw new IOException("Cannot create directory: "+parentDir.getAbsolutePath());
                            }
                        }
                        try (OutputStream outputStream = new FileOutputStream(f)) {
                            // ZipInputStream reports end of stream at the end of the current
                            // entry, so copy writes only this entry and leaves zip open for
                            // getNextEntry.
                            IOUtils.copy(zip, outputStream);
                        }
                    }
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. With target /data/x, the name "../y"
     * resolves to /data/y, which does not start with "/data/x/", so it is rejected. Appending the
     * separator stops a sibling such as /data/xy from passing as a prefix match, and a name that
     * resolves to the base itself is allowed.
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

    /**
     * Copies in 8 KB chunks and flushes after each write. The parent directory of aTarget must
     * already exist, and an existing target is left untouched unless aOverwrite is set.
     */
    public static void copyAsset(File aTarget, String aAssetPath, boolean aOverwrite) throws IOException {
        if (aOverwrite || !aTarget.exists()) {
            try (InputStream inputStream = AppContext.getApp().getAssets().open(aAssetPath);
                 OutputStream outputStream = new FileOutputStream(aTarget)) {
                byte[] buffer = new byte[8192];
                for(;;) {
                    int dataLength = inputStream.read(buffer);
                    if (dataLength == -1) break;
                    outputStream.write(buffer, 0, dataLength);
                    outputStream.flush();
                }
            }
        }
    }
}
