package unnamed;

/*
 * The game's growable text buffer (not the lcdui Font): a run of characters that ImageLoader
 * fills from the string table, measures, wraps and draws. A '|' in the text ends a line when the
 * text is wrapped or drawn.
 */
public final class Font {

    /** The characters; only the first length entries are text. */
    char[] chars;
    /** Number of characters in use. */
    int length;

    public Font() {
        // Starts with room for 16 characters.
        this(16, 0);
    }

    public Font(String text) {
        // The capacity is exactly the text's length, and null gives an empty text.
        this(text == null ? 0 : text.length(), 0);
        appendString(text);
    }

    /**
     * The style is not kept. A capacity of 0 or less still gives a 1-character buffer.
     */
    public Font(int capacity, int style) {
        chars = new char[capacity > 0 ? capacity : 1];
    }

    /** Number of characters in the text. */
    public int length() {
        return length;
    }

    /** The text's style: the game makes every buffer with style 0 and copies it on, so 0. */
    public int getStyle() {
        return 0;
    }

    /** Number of characters the buffer holds before it has to grow. */
    public int getBufferSize() {
        return chars.length;
    }

    /** Makes room for extra more characters, at least doubling the buffer when it grows. */
    private void ensure(int extra) {
        int need = length + extra;
        if (need > chars.length) {
            // Growth at least doubles the buffer: a full 16-character buffer grows to 32 for 5
            // more characters, and to 56 for 40 more.
            int size = chars.length << 1;
            if (size < need) {
                size = need;
            }
            char[] grown = new char[size];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    public Font appendString(String text) {
        if (text != null) {
            int n = text.length();
            ensure(n);
            text.getChars(0, n, chars, length);
            length += n;
        }
        return this;
    }

    public Font append(String text) {
        return appendString(text);
    }

    /** Appends a copy of other's characters; other is left unchanged. */
    public Font append(Font other) {
        if (other != null) {
            // n is read before ensure, so appending a buffer to itself doubles its text.
            int n = other.length;
            ensure(n);
            System.arraycopy(other.chars, 0, chars, length, n);
            length += n;
        }
        return this;
    }

    /** Appends the number in decimal, with a leading '-' when negative. */
    public Font appendInt(int value) {
        return appendString(String.valueOf(value));
    }

    public Font append(int value) {
        return appendInt(value);
    }

    /** Replaces the text with a copy of other's text. */
    public Font loadFrom(Font other) {
        // length is zeroed first, so loadFrom(this) leaves the text empty.
        length = 0;
        return append(other);
    }

    /** Returns a new buffer holding this text followed by other's; neither is changed. */
    public Font concat(Font other) {
        Font result = new Font(length + (other == null ? 0 : other.length), 0);
        result.append(this);
        result.append(other);
        return result;
    }

    public Font combine(Font other) {
        return concat(other);
    }

    /**
     * Puts value in place of every "%0" in the text, so a string can name where a run-time value
     * (for example the version on the about screen) goes. A text without "%0" is left as it is.
     * Returns this buffer.
     */
    public Font substitute(String value) {
        if (value == null) {
            value = "";
        }
        for (int i = 0; i + 1 < length; i++) {
            if (chars[i] == '%' && chars[i + 1] == '0') {
                int n = value.length();
                // A value shorter than "%0" makes extra negative, which needs no room.
                ensure(n - 2);
                // The tail after "%0" moves to fit the value. "v%0!" with "1.2" becomes "v1.2!",
                // and length goes from 4 to 5.
                System.arraycopy(chars, i + 2, chars, i + n, length - i - 2);
                value.getChars(0, n, chars, i);
                length += n - 2;
                // The scan resumes after the inserted value, so a "%0" inside value is never
                // replaced again.
                i += n - 1;
            }
        }
        return this;
    }
}
