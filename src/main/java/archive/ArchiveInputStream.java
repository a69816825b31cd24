package archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Lee las entradas de un archivo zip. */
public class ArchiveInputStream extends ZipInputStream {
    public ArchiveInputStream(InputStream in) {
        super(in);
    }

    @Override
    public ArchiveEntry getNextEntry() throws IOException {
        return (ArchiveEntry) super.getNextEntry();
    }

    @Override
    protected ZipEntry createZipEntry(String name) {
        return new ArchiveEntry(name);
    }
}
