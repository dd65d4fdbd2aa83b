package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startUpPassesFromStateZeroToTheSplashAndHidingTheCanvasPausesIt() throws Exception {
        Phone.start();
        new MenuScreen();
        assertEquals(0, Phone.mode());
        MenuScreen.tick();
        assertEquals(1, Phone.mode());

        // The canvas starts the game again and runs its frames; the splash lasts 3000 ms, and no
        // frame runs while the canvas is hidden.
        MainCanvas canvas = new MainCanvas(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
        for (int i = 0; i < 100 && Phone.mode() != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, Phone.mode());
        canvas.hideNotify();
        Thread.sleep(3500);
        assertEquals(1, Phone.mode());
        canvas.showNotify();
        Thread.sleep(3500);
        assertEquals(2, Phone.mode());
        canvas.stop();
    }
}
