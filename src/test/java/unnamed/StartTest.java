package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the start-up first, on a fresh game
public class StartTest {

    /**
     * Phone key codes as the canvas receives them, unlike the game's input flags.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SELECT = -5;
    private static final int RIGHT = -4;

    @Test
    public void startUpPassesFromStateZeroToTheSplashAndHidingTheCanvasPausesIt() throws Exception {
        Phone.start();
        new MenuScreen();
        assertEquals(0, Phone.mode());
        // The first tick moves the game from mode 0 to the splash in mode 1.
        MenuScreen.tick();
        assertEquals(1, Phone.mode());

        // The canvas starts the game again and runs its frames; the splash lasts 3000 ms, and no
        // frame runs while the canvas is hidden.
        MainCanvas canvas = new MainCanvas(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
        // The canvas starts the game again, so wait up to 1 s for mode 1.
        for (int i = 0; i < 100 && Phone.mode() != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, Phone.mode());
        canvas.hideNotify();
        // 3500 ms outlasts the 3000 ms splash, so mode 1 here shows that no frame ran while
        // hidden.
        Thread.sleep(3500);
        assertEquals(1, Phone.mode());
        canvas.showNotify();
        Thread.sleep(3500);
        assertEquals(2, Phone.mode());
        canvas.stop();
    }

    @Test
    public void thePhonesKeysReachTheGameAndAnInterruptionInPlayPausesItUntilThePhoneReturns() throws Exception {
        Phone.start();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.startApp();
        waitFor(6);
        // From the sound question on, the current displayable is the game's canvas.
        MainCanvas canvas = (MainCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        key(canvas, SOFT_LEFT);                         // the left soft key says yes: sound on
        assertEquals(3, ((Byte) Phone.get("soundFlags")).intValue());
        waitFor(7);
        key(canvas, SELECT);                            // play
        key(canvas, SELECT);                            // new game: its story page
        key(canvas, SOFT_LEFT);
        waitFor(14);                                    // the hint page as play starts
        key(canvas, SOFT_LEFT);
        waitFor(13);

        // the window minimized: MicroEmulator calls pauseApp, a phone may call hideNotify too
        midlet.pauseApp();
        canvas.hideNotify();
        assertEquals(Boolean.TRUE, Phone.get("paused"));
        assertEquals("the pause menu opens", 8, MenuScreen.flags & 8);
        int x = MenuScreen.player.x;
        canvas.keyPressed(RIGHT);
        // Held for 300 ms while paused; the player must not move.
        Thread.sleep(300);
        canvas.keyReleased(RIGHT);
        assertEquals("no frame runs", x, MenuScreen.player.x);

        // restored: showNotify and startApp, in either order
        canvas.showNotify();
        midlet.startApp();
        // Time for the restored canvas to run frames again before paused is checked.
        Thread.sleep(1500);
        assertEquals(Boolean.FALSE, Phone.get("paused"));
        key(canvas, SELECT);                            // resume, from the pause menu
        waitFor(13);
        canvas.keyPressed(RIGHT);
        Thread.sleep(500);
        canvas.keyReleased(RIGHT);
        assertTrue("the player walks again", MenuScreen.player.x > x);
        // Ends the MIDlet, and with it the canvas's frames.
        midlet.destroyApp(true);
    }

    /** A phone key through the canvas, held over a frame or more. */
    private static void key(MainCanvas canvas, int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits, as the canvas runs its frames, for the game's mode; the splashes' 3 s go by. */
    private static void waitFor(int mode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.mode() != mode) {
            assertTrue("mode " + mode + " reached", System.currentTimeMillis() < end);
            if (Phone.mode() == 1 || Phone.mode() == 2) {
                // Zeroing pending ends a splash at once instead of waiting its 3 s.
                Phone.set("pending", Integer.valueOf(0));
            }
            Thread.sleep(20);
        }
    }
}
