/*
 * Stand-in for the screen of the maker's cross-promotion ("more games") library, an outside
 * advertising service. It shows the entries of the "/moregames" data as a list (a count byte,
 * then each entry's name as writeUTF writes it), moves with the up and down keys, and ends on
 * back. It opens nothing and contacts no server.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

abstract class Screen {

    private final int width;
    private final int height;
    private String[] entries = new String[0];
    private String section;
    private boolean running;
    private int cursor;
    private Event pending;

    Screen(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected abstract void attachRenderer(Graphics g);

    protected abstract void handleEvent(Event event);

    protected abstract void handlePostedEvent(Event event);

    protected abstract void logMessage(String text);

    /** Opens the list at the named section. */
    void setTitle(String title) {
        section = title;
        cursor = 0;
        pending = null;
        running = isReady();
    }

    /** Runs one frame: the key posted since the last frame is handled. */
    void reset() {
        Event event = pending;
        pending = null;
        if (event != null) {
            dispatchEvent(event);
        }
    }

    boolean isRunning() {
        return running;
    }

    boolean isReady() {
        return entries.length > 0;
    }

    /** Takes the game's fonts; this stand-in draws its list with the phone's own font. */
    void setItems(Object[] fonts) {
    }

    /** Takes a key press (the game's key bits) for the next frame. */
    byte readByte(int keys) {
        postEvent(new Event(keys));
        return 0;
    }

    /** Reads the list data. */
    void writeBytes(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String[] read = new String[in.readUnsignedByte()];
            for (int i = 0; i < read.length; i++) {
                read[i] = in.readUTF();
            }
            entries = read;
        } catch (Exception e) {
            logMessage("moregames: " + e);
        }
    }

    void dispatchEvent(Event event) {
        if ((event.keys & 0x880040) != 0) {
            running = false;
        } else if ((event.keys & 0x201) != 0) {
            cursor = (cursor + entries.length - 1) % entries.length;
        } else if ((event.keys & 0x8002) != 0) {
            cursor = (cursor + 1) % entries.length;
        }
    }

    void postEvent(Event event) {
        pending = event;
    }

    /** Draws the list, the entry under the cursor highlighted. */
    void onAttach(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(section, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < entries.length; i++) {
            int y = 30 + i * 20;
            if (i == cursor) {
                g.setColor(0x406080);
                g.fillRect(8, y - 2, width - 16, 18);
                g.setColor(0xffffff);
            }
            g.drawString(entries[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
