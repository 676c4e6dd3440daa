package client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds archives and their files in memory, laid out as the README says.
 */
final class TestFiles {

    /**
     * An Integer is written as a byte, a Short as two bytes, a String as its bytes and a byte 10.
     */
    static byte[] bytes(Object... values) {
        var out = new ByteArrayOutputStream();
        for (Object value : values) {
            // A Short goes high byte first and write keeps only the low eight bits, so (short)
            // 65535 becomes FF FF.
            if (value instanceof Short number) {
                out.write(number >> 8);
                out.write(number);
            } else if (value instanceof String text) {
                out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
                // The byte 10 ends each string, so text must not contain it.
                out.write(10);
            } else {
                out.write((Integer) value);
            }
        }
        return out.toByteArray();
    }

    static Map<String, byte[]> locations(byte[]... records) {
        var data = new ByteArrayOutputStream();
        // The index is the record count followed by each record's length, all as two-byte values.
        var index = new ArrayList<Object>(List.of((short) records.length));
        data.writeBytes(new byte[2]);
        for (byte[] record : records) {
            data.writeBytes(record);
            index.add((short) record.length);
        }
        // Map.of is immutable, so the copy lets callers add more files.
        return new HashMap<>(Map.of("loc.dat", data.toByteArray(), "loc.idx", bytes(index.toArray())));
    }

    /**
     * Vertices as x, y, z, label; faces as a, b, c, colour, alpha, label.
     */
    static byte[] model(int[][] vertices, int[][] faces) {
        var values = new ArrayList<Object>(List.of((short) vertices.length, (short) faces.length));
        for (int[] v : vertices) {
            values.addAll(List.of((short) v[0], (short) v[1], (short) v[2], v[3]));
        }
        for (int[] f : faces) {
            values.addAll(List.of((short) f[0], (short) f[1], (short) f[2], (short) f[3], f[4], f[5]));
        }
        return bytes(values.toArray());
    }

    /**
     * Each frame as its transforms' kind, label and three values in a row.
     */
    static byte[] frames(int[]... frames) {
        var values = new ArrayList<Object>(List.of((short) frames.length));
        for (int[] frame : frames) {
            values.add(frame.length / 5);
            for (int i = 0; i < frame.length; i++) {
                // Of every five values, the kind and label are one byte each and the three values
                // two bytes each.
                values.add(i % 5 < 2 ? (Object) frame[i] : (Object) (short) frame[i]);
            }
        }
        return bytes(values.toArray());
    }

    static Archive archive(Map<String, byte[]> files) throws IOException {
        var out = new ByteArrayOutputStream();
        // Closing the zip stream writes its central directory, so the bytes are read only after
        // the try block.
        try (var zip = new ZipOutputStream(out)) {
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return new Archive(out.toByteArray());
    }
}
