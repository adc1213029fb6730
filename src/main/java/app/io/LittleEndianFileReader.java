/*
 * Adds little-endian readers to RandomAccessFile for unsigned 16- and 32-bit numbers, fixed-width
 * NUL-padded UTF-8 strings and three-byte colours, each starting at the file pointer and advancing
 * it.
 */
package app.io;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LittleEndianFileReader extends RandomAccessFile {
    public LittleEndianFileReader(String name, String mode) throws FileNotFoundException {
        super(name, mode);
    }

    /**
     * Returns the length when no zero byte exists, so the whole buffer becomes text.
     */
    private int indexOfNul(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) return i;
        }
        return bytes.length;
    }

    public int readLittleEndianShort() throws IOException {
        int lowByte = read();
        int highByte = read();
        // read() gives -1 at end of file, so the OR is negative only then; bytes 0x34, 0x12 yield
        // 0x1234.
        if ((lowByte | highByte) < 0)
            throw new EOFException();
        return (highByte << 8) + (lowByte << 0);
    }

    /**
     * Returns long so values up to 0xFFFFFFFF stay non-negative.
     */
    public long readLittleEndianInt() throws IOException {
        long ch1 = read();
        long ch2 = read();
        long ch3 = read();
        long ch4 = read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
    }

    public String readFixedString(int count) throws IOException {
        byte[] buffer = new byte[count];
        // All count bytes are consumed even when a NUL comes early, so the pointer always lands
        // after the field.
        readFully(buffer);
        return new String(buffer, 0, indexOfNul(buffer), "UTF-8");
    }

    // Reads three bytes as RGB and returns them as an opaque ARGB value.
    public int readThreeBytes() throws IOException {
        // Operands evaluate left to right, so the first byte read becomes red.
        return (Byte.toUnsignedInt(readByte()) << 16)
                | 0xff000000
                | (Byte.toUnsignedInt(readByte()) << 8)
                | Byte.toUnsignedInt(readByte());
    }
}
