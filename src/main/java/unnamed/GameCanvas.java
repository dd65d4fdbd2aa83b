/*
 * Forwards each public call to a Screen delegate, a CanvasAdapter of fixed 176 by 208 size that
 * holds this object as its owner. The adapter calls back into the protected onAttach,
 * dispatchEvent and postEvent, which pass on to the delegate again, and into logMessage, which
 * writes through Platform.log. The delegate is created with the object, before the constructor
 * body runs, and this class never replaces it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameCanvas {

    private Screen delegate = new CanvasAdapter(this, 176, 208);

    private static final byte softKeyLeft = 6;
    private static final byte softKeyRight = 8;

    public GameCanvas(int width, int height) {
    }

    public final void openSection(String section) {
        delegate.setTitle(section);
    }

    public final void stepFrame() {
        delegate.reset();
    }

    public final boolean isRunning() {
        return delegate.isRunning();
    }

    public final void paintScreen(Graphics renderer) {
        delegate.onAttach(renderer);
    }

    public final void setFonts(Object[] fonts) {
        delegate.setItems(fonts);
    }

    public final byte postKeys(int keys) {
        return delegate.readByte(keys);
    }

    public final void loadEntries(byte[] data) {
        delegate.writeBytes(data);
    }

    public final boolean isReady() {
        return delegate.isReady();
    }

    protected void onAttach(Graphics renderer) {
        delegate.attachRenderer(renderer);
    }

    protected final void dispatchEvent(Event event) {
        delegate.dispatchEvent(event);
    }

    protected final void postEvent(Event event) {
        delegate.postEvent(event);
    }

    protected static void logMessage(String text) {
        Platform.log(text);
    }
}
