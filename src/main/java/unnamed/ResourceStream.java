package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader over one jar resource. Resource number n is the entry "/" + n; the whole entry is read
 * into memory when it is opened, so length() and available() are exact. Multi-byte values are
 * big-endian. Reading past the end throws an unchecked exception, which the callers' catch blocks
 * take as the end of the parse. The static methods load whole entries and read arrays.
 */
final class ResourceStream {

    private byte[] data;
    private int pos;

    /** Opens resource number n; throws if the entry does not exist. */
    ResourceStream(int n) throws IOException {
        // The whole entry is read into memory here, so length() is known before parsing.
        data = readAll("/" + n);
        if (data == null) {
            throw new IOException("no resource /" + n);
        }
    }

    /** The next byte, unsigned (0 to 255). */
    final int read() {
        // Masking with 255 turns the signed byte into 0 to 255; reading past the end throws
        // ArrayIndexOutOfBoundsException.
        return data[pos++] & 255;
    }

    final short readShort() {
        int hi = data[pos] & 255;
        int lo = data[pos + 1] & 255;
        pos += 2;
        // Example: bytes 0xFF 0xFE give -2.
        return (short) ((hi << 8) | lo);
    }

    final int readUnsignedShort() {
        // Example: bytes 0xFF 0xFE give 65534.
        return readShort() & 65535;
    }

    final int readInt() {
        int hi = readUnsignedShort();
        // Both halves are unsigned so the low half's sign cannot spread into the high half; bytes
        // 00 01 80 00 give 98304.
        return (hi << 16) | readUnsignedShort();
    }

    /** Size in bytes of the whole entry. */
    final int entrySize() {
        return data.length;
    }

    /** Bytes left to read. */
    final int available() {
        return data.length - pos;
    }

    /** Size in bytes of the whole entry. */
    final int length() {
        return data.length;
    }

    final void close() {
        // Any read after close throws NullPointerException.
        data = null;
        pos = 0;
    }

    /**
     * Reads count bytes into dst from index 0 and returns it, or into a new array when dst is
     * null.
     */
    static byte[] readBytes(ResourceStream stream, int count, byte[] dst) {
        if (dst == null) {
            dst = new byte[count];
        }
        // dst must hold count bytes; a count beyond available() throws before pos moves.
        System.arraycopy(stream.data, stream.pos, dst, 0, count);
        stream.pos += count;
        return dst;
    }

    /** Reads count big-endian shorts like readBytes. */
    static short[] readShorts(ResourceStream stream, int count, short[] dst) {
        if (dst == null) {
            dst = new short[count];
        }
        for (int i = 0; i < count; i++) {
            dst[i] = stream.readShort();
        }
        return dst;
    }

    /** The whole of resource number n, or null if it does not exist. */
    static byte[] loadBytes(int n) {
        return readAll("/" + n);
    }

    /** The whole of the named entry (a name such as "/hdr"), or null if it does not exist. */
    static byte[] load(String name) {
        return readAll(name);
    }

    private static byte[] readAll(String name) {
        // Null means the entry does not exist in the jar.
        InputStream in = ResourceStream.class.getResourceAsStream(name);
        if (in == null) {
            Platform.log("missing resource " + name);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Loops until read returns -1 at the end of the entry.
            while ((n = in.read(chunk, 0, chunk.length)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Platform.log("cannot read resource " + name + ": " + e);
            return null;
        } finally {
            try {
                // A failed close is ignored because the bytes are already copied.
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
