package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.paint;
import static unnamed.Phone.selected;
import static unnamed.Phone.set;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start-up screens, the main menu's entries and the more-games screen, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last test ends the MIDlet
public class MenuTest {

    private static final int DOWN = 0x8002;
    private static final int SELECT = 0x1010;
    private static final int YES = 0x20;
    private static final int BACK = 0x40;

    private static final Vector<Integer> modes = new Vector<Integer>();
    private static int progressBar;

    /** Runs the start-up to the main menu once for the class. */
    @BeforeClass
    public static void startUp() throws Exception {
        Phone.start();
        new MenuScreen();
        tickUntil(5); // the two splash screens last 3 s each
        tick();
        progressBar = pixel(paint(), 4, 201);
        tickUntil(3);
        press(SELECT); // skips the title
        assertEquals(6, Phone.mode());
        press(YES); // sound on
        tickUntil(7);
    }

    @Test
    public void moreGamesOpensFromTheMainMenuTakesTheKeysAndBackReturns() throws Exception {
        choose(279);
        assertEquals(19, Phone.mode());
        assertEquals(0x406080, pixel(paint(), 10, 30)); // the first entry is highlighted
        press(DOWN);
        assertEquals(19, Phone.mode());
        assertEquals(0x406080, pixel(paint(), 10, 50));
        press(BACK);
        assertEquals(7, Phone.mode());
        assertEquals(279, selected());
    }

    @Test
    public void startUpAndTheMainMenusEntriesOpenTheirScreensBackReturnsAndExitEndsTheMidlet() throws Exception {
        assertEquals("[1, 2, 5, 3, 6, 23, 7]", modes.subList(0, 7).toString());
        assertEquals("the loading bar is drawn", 0xaaaaaa, progressBar);

        choose(317); // Play: continue is hidden without a saved game, so new game is selected
        assertEquals(1, list());
        assertEquals(274, selected());
        choose(320); // the list two rows down, opened at its top
        assertEquals(3, list());
        assertEquals(0, ((Integer) Phone.get("menuScroll")).intValue());
        press(BACK);
        set("coinCount", 5); // chapters 1 and 3 reached: chapter select shows
        choose(319);
        assertEquals(2, list());
        press(DOWN); // chapter 2 is locked and skipped
        assertEquals(323, selected());
        press(BACK);
        press(BACK);
        set("coinCount", 0);
        assertEquals(0, list());

        int[][] entries = {{276, 16}, {277, 20}, {278, 24}};
        for (int i = 0; i < entries.length; i++) {
            choose(entries[i][0]);
            assertEquals(entries[i][1], Phone.mode());
            press(BACK);
            assertEquals(7, Phone.mode());
            assertEquals(0, list());
        }

        choose(280);
        assertEquals(9, Phone.mode());
        press(BACK);
        assertEquals(7, Phone.mode());
        choose(280);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        press(SELECT);
        assertEquals(22, Phone.mode());
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        press(SELECT);
        assertFalse("the MIDlet has ended", game == MIDletBridge.getCurrentMIDlet());
    }

    /** Moves down the current list to the entry with that text number and selects it. */
    private static void choose(int entry) throws Exception {
        for (int i = 0; i < 8 && selected() != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, selected());
        press(SELECT);
    }

    private static int list() throws Exception {
        return ((int[]) Phone.get("listStack"))[((Integer) Phone.get("listIndex")).intValue()];
    }

    /** A key held for one frame, then released. */
    private static void press(int keys) throws Exception {
        MenuScreen.queueInput(keys);
        tick();
        MenuScreen.addFlagReleased(keys);
        tick();
    }

    private static void tick() throws Exception {
        MenuScreen.tick();
        if (modes.isEmpty() || modes.lastElement().intValue() != Phone.mode()) {
            modes.addElement(Integer.valueOf(Phone.mode()));
        }
    }

    private static void tickUntil(int mode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.mode() != mode) {
            assertTrue("mode " + mode + " reached", System.currentTimeMillis() < end);
            Thread.sleep(20);
            tick();
        }
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
