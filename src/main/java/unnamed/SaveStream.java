package unnamed;

/**
 * Byte buffer for saved state, read and written with big-endian values. Writes append at
 * length, the number of bytes written so far, and grow buffer when it is full; reads take bytes
 * from a separate position starting at 0. Reading past the end of buffer throws an unchecked
 * exception, which the callers' catch blocks take as a failed load.
 */
final class SaveStream {

    /** The bytes; the first length of them are the ones written. */
    byte[] buffer;
    /** Number of bytes written. */
    int length;
    private int pos;

    /** Starts reading or writing at the start of data. */
    final void wrap(byte[] data) {
        buffer = data;
        // Writes start over at index 0 and reads at position 0, each independently of the other.
        length = 0;
        pos = 0;
    }

    /** Forgets what was written and read, keeping the buffer. */
    final void reset() {
        length = 0;
        pos = 0;
    }

    final void close() {
        buffer = null;
        length = 0;
        pos = 0;
    }

    final byte readByte() {
        // Signed; callers mask with 255 where they need a count.
        return buffer[pos++];
    }

    final short readShort() {
        int hi = buffer[pos] & 255;
        int lo = buffer[pos + 1] & 255;
        pos += 2;
        return (short) ((hi << 8) | lo);
    }

    final int readInt() {
        // Masking the low half keeps its sign from spreading into the high half.
        int hi = readShort() & 65535;
        return (hi << 16) | (readShort() & 65535);
    }

    /** Reads n bytes into dst from index 0 and returns dst. */
    final byte[] readBytes(int n, byte[] dst) {
        // dst must hold n bytes.
        System.arraycopy(buffer, pos, dst, 0, n);
        pos += n;
        return dst;
    }

    final void writeByte(byte b) {
        ensure(1);
        buffer[length++] = b;
    }

    final void writeShort(short s) {
        ensure(2);
        // High byte first; the casts keep the low 8 bits of each shift.
        buffer[length++] = (byte) (s >> 8);
        buffer[length++] = (byte) s;
    }

    final void writeInt(int v) {
        ensure(4);
        buffer[length++] = (byte) (v >> 24);
        buffer[length++] = (byte) (v >> 16);
        buffer[length++] = (byte) (v >> 8);
        buffer[length++] = (byte) v;
    }

    /** Writes the first n bytes of src. */
    final void writeBytes(byte[] src, int n) {
        ensure(n);
        System.arraycopy(src, 0, buffer, length, n);
        length += n;
    }

    /** Makes room for n more bytes, replacing buffer with a larger copy when needed. */
    private void ensure(int n) {
        int need = length + n;
        // buffer must not be null, so wrap must come before the first write.
        if (need > buffer.length) {
            // Doubles, or grows to exactly need when doubling is not enough: length 6 of 8 plus 20
            // bytes gives 26, not 16; a zero-length buffer also gets exactly need.
            int size = buffer.length << 1;
            byte[] grown = new byte[size < need ? need : size];
            System.arraycopy(buffer, 0, grown, 0, length);
            buffer = grown;
        }
    }
}
