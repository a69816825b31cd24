package files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Un fichero o directorio (copias, datos, temporales) que se puede abrir como flujo. */
public class ArchiveFile extends File {
    public ArchiveFile(String path) {
        super(path);
    }

    public ArchiveFile(File file) {
        // Keeps only the path of the given file.
        super(file.getPath());
    }

    public ArchiveFile(File parent, String child) {
        super(parent, child);
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(this);
    }

    public OutputStream openOutputStream() throws IOException {
        // FileOutputStream truncates an existing file.
        return new FileOutputStream(this);
    }

    @Override
    public ArchiveFile getParentFile() {
        String parent = getParent();
        return parent == null ? null : new ArchiveFile(parent);
    }
}
