package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The start: a full-screen canvas that creates the game, runs one MenuScreen.tick() a frame on a
 * thread of its own, paints through MenuScreen.paint and hands the phone's keys to the game as the
 * bits that it tests.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /** Milliseconds a frame. */
    private static final int FRAME = 50;

    /**
     * Volatile so the loop in run sees stop() set this to null and ends after its current frame.
     */
    private volatile Thread thread;

    /**
     * Guarded by the synchronized pair below, so the game is paused and resumed once per
     * interruption even when both the canvas and the MIDlet report it.
     */
    private boolean interrupted;

    public MainCanvas(Display display) {
        setFullScreenMode(true);
        AudioPlayer.display = display;
        new MenuScreen();
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            MenuScreen.tick();
            repaint();
            // Waits for paint to finish before the frame is timed, so the next tick never runs
            // during a paint.
            serviceRepaints();
            // Example: a tick and paint that took 30 ms leave 20 ms of sleep; a frame over 50 ms
            // still sleeps 1 ms so other threads get to run.
            long left = FRAME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        MenuScreen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        MenuScreen.queueInput(keyBits(keyCode));
    }

    protected void keyReleased(int keyCode) {
        MenuScreen.addFlagReleased(keyBits(keyCode));
    }

    /** The phone's interruption, as hideNotify or the MIDlet's pauseApp: pauses the game once. */
    public synchronized void hideNotify() {
        if (!interrupted) {
            interrupted = true;
            MenuScreen.pause();
        }
    }

    /** The return, as showNotify or the MIDlet's startApp: resumes the game after its pause. */
    public synchronized void showNotify() {
        if (interrupted) {
            interrupted = false;
            MenuScreen.resumeFrame();
        }
    }

    /**
     * The game's key bits: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x20 left soft key,
     * 0x40 right soft key, 0x80 the 0 key, 0x100 to 0x10000 the keys 1 to 9 (2, 4, 6, 8 and 5 go
     * with the directions and fire), 0x20000 star, 0x40000 pound, 0x80000 and 0x800000 the clear
     * and back keys.
     */
    private int keyBits(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            // The number key codes are consecutive, so key 1 gives 0x100 and key 9 gives 0x100 <<
            // 8 = 0x10000.
            return 0x100 << (keyCode - KEY_NUM1);
        }
        switch (keyCode) {
            case KEY_NUM0:
                return 0x80;
            case KEY_STAR:
                return 0x20000;
            case KEY_POUND:
                return 0x40000;
            case -6:
                return 0x20;
            case -7:
                return 0x40;
            case -8:
                return 0x80000;
            case -11:
                return 0x800000;
        }
        // Number keys returned above, so 2, 4, 6, 8 and 5 keep their own bits; Sprite.maskTable
        // and the fire test 0x1010 combine each with its direction or fire bit.
        switch (getGameAction(keyCode)) {
            case UP:
                return 0x1;
            case DOWN:
                return 0x2;
            case LEFT:
                return 0x4;
            case RIGHT:
                return 0x8;
            case FIRE:
                return 0x10;
        }
        // Unmapped keys set no bit.
        return 0;
    }
}
