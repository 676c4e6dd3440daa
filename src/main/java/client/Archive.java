package client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A file of named files: a zip archive, read into memory.
 */
public final class Archive {
    private final Map<String, byte[]> files = new HashMap<>();

    /**
     * Every entry is read here, at construction; the bytes stay held for the archive's lifetime.
     */
    public Archive(byte[] data) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current entry. A repeated name keeps the
                // last entry's bytes.
                files.put(entry.getName(), zip.readAllBytes());
            }
        }
    }

    /**
     * Returns the named file's bytes, or null when the archive has no such file.
     */
    public byte[] getFile(String name) {
        return files.get(name);
    }
}
