/*
 * Loads numbered resources whole as byte arrays or reads them piece by piece through a
 * ResourceStream, and checks that a number with no resource gives null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceTest {

    @Test
    public void aResourceReadsBackByNumber() throws Exception {
        Phone.start();
        // resource 74 holds 91 little-endian ints, the cosine table: cos 0 is 1.0 in 16.16
        byte[] table = ResourceStream.loadBytes(74);
        // 91 ints of 4 bytes each make 364 bytes.
        assertEquals(364, table.length);
        assertArrayEquals(new byte[] {0, 0, 1, 0}, new byte[] {table[0], table[1], table[2], table[3]});

        ResourceStream stream = new ResourceStream(84);
        assertEquals(0, stream.read());
        assertEquals(1, stream.readShort());
        assertEquals(0, stream.readInt());
        assertEquals(144, stream.read());
        // One byte, a short, an int and a byte take 1 + 2 + 4 + 1 = 8 bytes, so 8 fewer remain.
        assertEquals(stream.length() - 8, stream.available());
        assertNull(ResourceStream.loadBytes(9999));
    }
}
