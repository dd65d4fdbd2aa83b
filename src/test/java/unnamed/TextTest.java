package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class TextTest {

    @Before
    public void startUp() throws Exception {
        Phone.start();
        // as start-up does: the string table, then the first font (glyphs 6 wide, 1 apart)
        ImageLoader.prepare(ResourceStream.load("/hdr"));
        ImageLoader.initStrings(8);
        byte[] glyphs = ResourceStream.loadBytes(76);
        ImageLoader.prepare(ImageLoader.createFont(ImageLoader.decodeImage(glyphs, glyphs.length),
                ResourceStream.loadBytes(75)));
    }

    @Test
    public void aStringLoadedByNumberWrapsIntoLinesAtAWidth() throws Exception {
        Font text = ImageLoader.loadText(302, null);
        assertEquals("302", new String(text.chars, 0, text.length));
        // Three glyphs 6 wide with 1 pixel between them: 3 * 6 + 2 * 1 = 20.
        assertEquals(20, ImageLoader.stringWidth(text));
        // two glyphs fit in 13 pixels: "30" and "2"
        assertArrayEquals(new short[] {2, 0, 2, 2, 3}, ImageLoader.wrapText(text, 13));
        // The line count, then each line's start and end index; at 20 one line holds all three
        // glyphs.
        assertArrayEquals(new short[] {1, 0, 3}, ImageLoader.wrapText(text, 20));
    }

    @Test
    public void linesBreakAtSpacesAndBars() throws Exception {
        Font text = new Font("12 34|5");
        // "12 34" is 34 pixels wide: at 30 it breaks at the space, and '|' always breaks
        assertArrayEquals(new short[] {3, 0, 2, 3, 5, 6, 7}, ImageLoader.wrapText(text, 30));
        // At 40 only the bar breaks, and it belongs to neither line: the first ends at 5, the
        // second starts at 6.
        assertArrayEquals(new short[] {2, 0, 5, 6, 7}, ImageLoader.wrapText(text, 40));
    }
}
