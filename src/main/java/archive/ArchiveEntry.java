package archive;

import java.util.zip.ZipEntry;

/** Una entrada de un archivo zip. */
public class ArchiveEntry extends ZipEntry {
    public ArchiveEntry(String name) {
        super(name);
    }
}
