package client;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads big-endian values from a byte array.
 */
public final class Buffer {
    private final byte[] payload;
    public int position;

    public Buffer(byte[] payload) {
        this.payload = payload;
    }

    public int readUnsignedByte() {
        return payload[position++] & 0xff;
    }

    public byte readByte() {
        return payload[position++];
    }

    public int readUnsignedShort() {
        // Java evaluates left to right, so the first byte is the high one: 0x01, 0x02 gives 258.
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    public int readShort() {
        // The cast sign-extends: 0xFFFF reads as -1 and 0x8000 as -32768.
        return (short) readUnsignedShort();
    }

    /**
     * Reads the bytes up to a terminating byte 10, which is consumed but not returned.
     */
    public byte[] readBytes() {
        int start = position;
        // Without a byte 10 before the end, this reads past the array and throws.
        while (payload[position++] != 10) {
        }
        return Arrays.copyOfRange(payload, start, position - 1);
    }

    public String readString() {
        return new String(readBytes(), StandardCharsets.ISO_8859_1);
    }
}
