package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The game's text library: the numbered string table, the bitmap fonts, and measuring, wrapping
 * and drawing of Font text buffers on the Graphics given by setGraphics.
 *
 * String table: the "/hdr" entry, handed to prepare(byte[]) at start-up, holds (big-endian)
 *   b languages, b blocks, then per block: s firstId, s count,
 *   then for each language, for each block, count strings as DataOutputStream.writeUTF writes
 *   them (string firstId + k is the k-th). Block numbers are the ones the game passes:
 *   initStrings(8) loads the common block, load(n) / loadSceneStrings(n) a scene's block.
 *
 * Font data (the palette/char-metric resources given to createFont with the font image):
 *   b firstChar, b glyphCount, b lineHeight, b glyphHeight, b charGap, b spaceWidth,
 *   then glyphCount widths (b). Glyph k is character firstChar + k; the glyphs lie side by side
 *   in one row of the font image, from x 0, each glyphHeight high. A space has no glyph and
 *   only moves the pen.
 *
 * Line arrays (wrapText and the like) hold the line count in element 0; line k (from 1) starts
 * at text offset element 2k-1 and ends before offset element 2k.
 */
public final class ImageLoader {

    /** A bitmap font: the metrics from the font data and the image its glyphs are cut from. */
    private static final class Glyphs {
        Image image;
        int firstChar;
        byte[] widths;
        int[] offsets;
        int lineHeight;
        int glyphHeight;
        int gap;
        int space;

        Glyphs(Image image, byte[] data) {
            this.image = image;
            firstChar = data[0] & 0xff;
            int count = data[1] & 0xff;
            // These metrics are signed bytes, so each must stay at or below 127.
            lineHeight = data[2];
            glyphHeight = data[3];
            gap = data[4];
            space = data[5];
            // Widths are signed bytes too, so a glyph is at most 127 pixels wide.
            widths = new byte[count];
            System.arraycopy(data, 6, widths, 0, count);
            offsets = new int[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                // Glyphs lie side by side: widths 3, 5 and 4 give offsets 0, 3 and 8.
                offsets[i] = x;
                x += widths[i];
            }
        }

        /** A font with the metrics of base whose glyphs are cut from another image. */
        Glyphs(Glyphs base, Image image) {
            this.image = image;
            firstChar = base.firstChar;
            // The width and offset arrays are shared with base, not copied.
            widths = base.widths;
            offsets = base.offsets;
            lineHeight = base.lineHeight;
            glyphHeight = base.glyphHeight;
            gap = base.gap;
            space = base.space;
        }

        /** Glyph index of c, or -1 for a space, which is drawn as a gap. */
        int glyphOf(char c) {
            if (c == ' ') {
                return -1;
            }
            // Apart from the space, every character must lie in firstChar to firstChar +
            // glyphCount - 1, or its index falls outside widths.
            return c - firstChar;
        }

        /** Pixels the pen moves for c, the gap to the next character included. */
        int advance(char c) {
            int index = glyphOf(c);
            // Glyph widths 3 and 5 with a gap of 1 advance 4 and 6.
            return (index < 0 ? space : widths[index]) + gap;
        }
    }

    private static Graphics graphics;
    private static Glyphs font;

    private static byte[] archive;
    /**
     * languages starts at 1, so before the table is read only language 0 is valid.
     */
    private static int languages = 1;
    private static short[] blockFirst = new short[0];
    private static short[] blockCount = new short[0];
    /** Offset in archive of the first string of each language's block: [language * blocks + block]. */
    private static int[] sectionOffsets = new int[0];
    private static String[] table = new String[0];
    private static int language;
    private static int commonBlock = -1;
    private static int sceneBlock = -1;

    private ImageLoader() {
    }

    // ---- images and fonts

    /** A mutable image to draw into, used as the back buffer. */
    public static Image createBuffer(int width, int height) {
        return Image.createImage(width, height);
    }

    /** Decodes the first length bytes of data as an image (PNG). */
    public static Image decodeImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /** Makes a font from its glyph image and its font data (layout in the class comment). */
    public static Object createFont(Image image, byte[] data) {
        return new Glyphs(image, data);
    }

    /**
     * Readies one thing for use, by its kind: the "/hdr" bytes become the string table source, a
     * font becomes the current font, and an image (or null, for an image that failed to decode)
     * becomes a new font with the current font's metrics drawn from that image - the game makes
     * its recoloured fonts this way. Returns the font, or the object itself.
     */
    public static Object prepare(Object item) {
        if (item instanceof byte[]) {
            readArchive((byte[]) item);
            return item;
        }
        if (item instanceof Glyphs) {
            font = (Glyphs) item;
            return item;
        }
        if (item == null || item instanceof Image) {
            // A font must have been prepared before any image, since the new font takes the
            // current font's metrics.
            return new Glyphs(font, (Image) item);
        }
        return item;
    }

    /** Selects the font later text is measured and drawn with; anything else is ignored. */
    public static void setFont(Object item) {
        if (item instanceof Glyphs) {
            font = (Glyphs) item;
        }
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    // ---- metrics of the current font

    /** Height of one text line of the current font; lines are drawn this far apart. */
    public static int getHeight() {
        return font.lineHeight;
    }

    /** Width in pixels of the text's widest line ('|' ends a line). */
    public static int stringWidth(Font text) {
        Glyphs f = font;
        int widest = 0;
        int start = 0;
        // i runs up to length so the last line is measured too.
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || isBreak(text.chars[i])) {
                int w = width(f, text.chars, start, i);
                if (w > widest) {
                    widest = w;
                }
                start = i + 1;
            }
        }
        return widest;
    }

    private static boolean isBreak(char c) {
        // '\n' ends a line as well as '|'.
        return c == '|' || c == '\n';
    }

    private static int width(Glyphs f, char[] chars, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += f.advance(chars[i]);
        }
        // The gap after the last character is left out: widths 3 and 5 with gap 1 measure 3 + 1 +
        // 5 = 9.
        return w > 0 ? w - f.gap : 0;
    }

    // ---- wrapping

    /**
     * Breaks the text into lines no wider than maxWidth in the current font. Lines break at
     * spaces where they can, inside a word that is wider than a line, and always at '|'.
     * An empty text gives one empty line.
     */
    public static short[] wrapText(Font text, int maxWidth) {
        Glyphs f = font;
        int length = text.length;
        char[] chars = text.chars;
        // Element 0 holds the count, so 9 shorts fit four lines before the array doubles.
        short[] lines = new short[9];
        int count = 0;
        int pos = 0;
        do {
            int start = pos;
            int end = length;
            // next = length + 1 means no line follows, which ends the do loop.
            int next = length + 1;
            int pen = 0;
            int lastSpace = -1;
            for (int i = start; i < length; i++) {
                char c = chars[i];
                if (isBreak(c)) {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                int index = f.glyphOf(c);
                int w = index < 0 ? f.space : f.widths[index];
                // i > start keeps at least one character per line. A glyph wider than maxWidth
                // then gets a line to itself, and wrapping always moves on.
                if (i > start && pen + w > maxWidth) {
                    // A space at the line's start does not count. The break drops the space it is
                    // made at.
                    if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        // Inside a word, the character that did not fit starts the next line.
                        next = i;
                    }
                    break;
                }
                pen += w + f.gap;
            }
            // A break at the very end of the text starts no further line.
            if (next == length) {
                next = length + 1;
            }
            // Two more entries plus element 0 must fit: count lines need 2 * count + 3 slots for
            // the next one.
            if (2 * count + 3 > lines.length) {
                short[] grown = new short[lines.length * 2];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            // Offsets are stored as shorts, so the text must stay below 32768 characters.
            lines[2 * count + 1] = (short) start;
            lines[2 * count + 2] = (short) end;
            count++;
            pos = next;
        } while (pos <= length);
        short[] result = new short[2 * count + 1];
        System.arraycopy(lines, 0, result, 0, result.length);
        result[0] = (short) count;
        return result;
    }

    // ---- drawing

    /**
     * Draws count lines of a line array from line first (1 is the first line). The anchor
     * (Graphics constants) places the block of lines: BOTTOM puts its last line above y, VCENTER
     * centres it on y; HCENTER and RIGHT place each line by its own width.
     */
    public static void drawLines(Font text, short[] lines, int first, int count, int x, int y, int anchor) {
        Graphics g = graphics;
        Glyphs f = font;
        int height = count * f.lineHeight;
        // BASELINE places the block like BOTTOM.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            // Three lines of 10 pixels move up 15.
            y -= height >> 1;
        }
        for (int line = first; line < first + count; line++) {
            int start = lines[2 * line - 1];
            int end = lines[2 * line];
            int lineX = x;
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                int w = width(f, text.chars, start, end);
                // RIGHT wins when RIGHT and HCENTER are both set.
                lineX -= (anchor & Graphics.RIGHT) != 0 ? w : w >> 1;
            }
            drawRun(g, f, text.chars, start, end, lineX, y);
            y += f.lineHeight;
        }
    }

    /** Draws the whole text at an anchor; it is broken into lines only at '|'. */
    public static void drawText(Font text, int x, int y, int anchor) {
        short[] lines = wrapText(text, Integer.MAX_VALUE);
        drawLines(text, lines, 1, lines[0], x, y, anchor);
    }

    /** Draws chars[start, end) on one line with its top left corner at x, y. */
    private static void drawRun(Graphics g, Glyphs f, char[] chars, int start, int end, int x, int y) {
        // The subtraction binds before the shift, which centres the glyph in the line. A line
        // height of 12 and glyph height of 8 put the glyph 2 pixels down.
        int glyphY = y + (f.lineHeight - f.glyphHeight >> 1);
        for (int i = start; i < end; i++) {
            int index = f.glyphOf(chars[i]);
            if (index < 0) {
                x += f.space + f.gap;
                continue;
            }
            int w = f.widths[index];
            int sx = f.offsets[index];
            // Transform 0 draws the glyph unchanged from row 0 of the font image.
            g.drawRegion(f.image, sx, 0, w, f.glyphHeight, 0, x, glyphY, Graphics.TOP | Graphics.LEFT);
            x += w + f.gap;
        }
    }

    // ---- the string table

    private static void readArchive(byte[] data) {
        int pos = 0;
        int langs = data[pos++] & 0xff;
        int blocks = data[pos++] & 0xff;
        short[] first = new short[blocks];
        short[] count = new short[blocks];
        int size = 0;
        for (int b = 0; b < blocks; b++) {
            first[b] = (short) ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            count[b] = (short) ((data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff);
            pos += 4;
            // The table is sized to the highest firstId + count: blocks (0, 40) and (100, 20) give
            // 120 slots.
            if (first[b] + count[b] > size) {
                size = first[b] + count[b];
            }
        }
        int[] offsets = new int[langs * blocks];
        for (int s = 0; s < offsets.length; s++) {
            offsets[s] = pos;
            // Sections go language by language, each holding every block, so s % blocks is the
            // block. Each string is skipped by its 2-byte length plus that many bytes.
            for (int k = count[s % blocks]; k > 0; k--) {
                pos += 2 + ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
            }
        }
        // State changes only after the whole header has been walked, so a short header throws
        // before any field is replaced.
        archive = data;
        languages = langs > 0 ? langs : 1;
        blockFirst = first;
        blockCount = count;
        sectionOffsets = offsets;
        table = new String[size];
        // The current language is kept only if the new table has it.
        if (language >= languages) {
            language = 0;
        }
        // The new table is all null, so no block counts as loaded.
        commonBlock = -1;
        sceneBlock = -1;
    }

    /** Reads block's strings for the current language into the table. */
    private static void loadBlock(int block) {
        if (archive == null || block < 0 || block >= blockFirst.length) {
            return;
        }
        // With 5 blocks, language 1 block 2 is section 7.
        int offset = sectionOffsets[language * blockFirst.length + block];
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(archive, offset, archive.length - offset));
            int first = blockFirst[block];
            for (int k = 0; k < blockCount[block]; k++) {
                table[first + k] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
            // a damaged block leaves its remaining strings unloaded
        }
    }

    /** Drops the strings of block that the common block does not also hold. */
    private static void unloadBlock(int block) {
        if (block < 0 || block >= blockFirst.length) {
            return;
        }
        for (int id = blockFirst[block], end = id + blockCount[block]; id < end; id++) {
            // Ids the common block also holds stay, because the common strings are kept loaded.
            if (commonBlock < 0 || id < blockFirst[commonBlock] || id >= blockFirst[commonBlock] + blockCount[commonBlock]) {
                table[id] = null;
            }
        }
    }

    /** The language to use: the saved one when the table has it, otherwise the first. */
    public static int validLanguage(int saved) {
        return saved >= 0 && saved < languages ? saved : 0;
    }

    /** Switches the string table to a language; strings already loaded are read again in it. */
    public static void setLanguage(int requested) {
        int chosen = validLanguage(requested);
        // The same language reloads nothing.
        if (chosen != language) {
            language = chosen;
            // loadBlock ignores -1, so an unset common or scene block is skipped.
            loadBlock(commonBlock);
            loadBlock(sceneBlock);
        }
    }

    /** Empties the table and loads block as the common strings, which stay loaded. */
    public static void initStrings(int block) {
        for (int i = 0; i < table.length; i++) {
            table[i] = null;
        }
        commonBlock = block;
        sceneBlock = -1;
        loadBlock(block);
    }

    /** Loads a scene's block of strings in place of the previous scene's. */
    public static void load(int block) {
        // A different scene's strings are dropped first. Loading the same block again just reads
        // it anew.
        if (sceneBlock != block) {
            unloadBlock(sceneBlock);
        }
        sceneBlock = block;
        loadBlock(block);
    }

    public static void loadSceneStrings(int block) {
        load(block);
    }

    /**
     * Puts string id into into (a new buffer when into is null) and returns it. A string that is
     * not loaded gives an empty text.
     */
    public static Font loadText(int id, Font into) {
        if (into == null) {
            into = new Font();
        }
        // A reused buffer is emptied first. A null entry, meaning a string not loaded, appends
        // nothing.
        into.length = 0;
        if (id >= 0 && id < table.length) {
            into.appendString(table[id]);
        }
        return into;
    }
}
