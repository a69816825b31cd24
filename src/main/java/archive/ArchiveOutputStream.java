package archive;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/** Escribe un archivo zip entrada a entrada. */
public class ArchiveOutputStream extends ZipOutputStream {
    public ArchiveOutputStream(OutputStream out) {
        super(out);
    }
}
