/*
 * Bridges a Screen to its GameCanvas owner: renderer attach, dispatched events and posted events
 * go to the owner's matching methods, and log text goes to GameCanvas's static logger.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class CanvasAdapter extends Screen {

    private final GameCanvas owner;

    public CanvasAdapter(GameCanvas owner, int width, int height) {
        super(width, height);
        this.owner = owner;
    }

    protected final void attachRenderer(Graphics renderer) {
        owner.onAttach(renderer);
    }

    protected final void handleEvent(Event event) {
        owner.dispatchEvent(event);
    }

    protected final void handlePostedEvent(Event event) {
        owner.postEvent(event);
    }

    protected final void logMessage(String text) {
        GameCanvas.logMessage(text);
    }
}
