package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Thin wrappers over the device: image creation and the debug log.
 */
final class Platform {

    private Platform() {
    }

    /** Loads the named jar image, e.g. "/logo.png". */
    static Image loadImage(String name) throws IOException {
        // Throws IOException when the entry is missing or cannot be decoded.
        return Image.createImage(name);
    }

    /** Decodes an image from the first len bytes of data. */
    static Image fromBytes(byte[] data, int len) {
        // Decodes from offset 0 of data.
        return Image.createImage(data, 0, len);
    }

    /** A new mutable image, w by h pixels. */
    static Image newImage(int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * Writes to standard output.
     */
    static void log(String text) {
        System.out.println(text);
    }
}
