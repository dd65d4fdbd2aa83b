package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startUpPassesFromStateZeroToTheSplashAndPausingHoldsIt() throws Exception {
        Phone.start();
        new MenuScreen();
        assertEquals(0, Phone.mode());
        MenuScreen.tick();
        assertEquals(1, Phone.mode());

        // The splash lasts 3000 ms: while paused no frame runs, however long it takes.
        MenuScreen.pause();
        Thread.sleep(3100);
        MenuScreen.tick();
        assertEquals(1, Phone.mode());
        MenuScreen.resumeFrame();
        Thread.sleep(3100);
        MenuScreen.tick();
        MenuScreen.tick();
        assertEquals(2, Phone.mode());
    }
}
