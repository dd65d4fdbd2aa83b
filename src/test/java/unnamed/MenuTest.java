package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.choose;
import static unnamed.Phone.paint;
import static unnamed.Phone.pixel;
import static unnamed.Phone.press;
import static unnamed.Phone.selected;
import static unnamed.Phone.set;
import static unnamed.Phone.text;
import static unnamed.Phone.tick;
import static unnamed.Phone.tickUntil;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start-up screens, the main menu's entries, help and about, driven by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last test ends the MIDlet
public class MenuTest {

    private static final int UP = 0x201;
    private static final int DOWN = 0x8002;
    private static final int SELECT = 0x1010;
    private static final int YES = 0x20;
    private static final int BACK = 0x40;

    /**
     * The bar's pixel is sampled during start-up and asserted in the last test.
     */
    private static int progressBar;

    /** Runs the start-up to the main menu once for the class. */
    @BeforeClass
    public static void startUp() throws Exception {
        Phone.start();
        new MenuScreen();
        // Mode 5 comes after the splash screens. One frame into it the bar is drawn, and the pixel
        // at (4, 201) is read from that frame.
        tickUntil(5);
        tick(1);
        progressBar = pixel(paint(), 4, 201);
        tickUntil(3);
        press(SELECT); // skips the title
        assertEquals(6, Phone.mode());
        // Sound is on here, while LevelTest turns it off.
        press(YES); // sound on
        tickUntil(7);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Exception {
        choose(278);
        assertEquals(24, Phone.mode());
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        assertEquals("|278|303 " + version + "|", text()); // string 303 is "303 %0"
        press(BACK);
        assertEquals(7, Phone.mode());
    }

    @Test
    public void helpShowsItsTextAndPagesThroughItWhenItOutrunsThePage() throws Exception {
        choose(277);
        assertEquals("|277|625|626|338|", text()); // 625, 626 and 338 with an empty line between
        press(BACK);
        assertEquals(7, Phone.mode());

        // in a font of 39-pixel lines three of its five lines fill the 117-pixel page
        Object font = Phone.get("bodyFont");
        byte[] metrics = ResourceStream.loadBytes(75);
        // 3 * 39 = 117, so three lines fill one page.
        metrics[2] = 39;
        byte[] glyphs = ResourceStream.loadBytes(76);
        set("bodyFont", ImageLoader.createFont(ImageLoader.decodeImage(glyphs, glyphs.length), metrics));
        // bodyFont is static and every later screen reads it, so the original font goes back even
        // when an assertion fails.
        try {
            choose(277);
            assertEquals("|277|625|626|", text());
            press(DOWN); // the last page ends on the last line
            assertEquals("|277|626|338|", text());
            press(UP);
            assertEquals("|277|625|626|", text());
            press(BACK);
        } finally {
            set("bodyFont", font);
        }
    }

    @Test
    public void startUpAndTheMainMenusEntriesOpenTheirScreensBackReturnsAndExitEndsTheMidlet() throws Exception {
        // Phone.modes records each mode change from start-up on, for the frames run through
        // Phone.tick.
        assertEquals("[1, 2, 5, 3, 6, 23, 7]", Phone.modes.subList(0, 7).toString());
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
        // After two BACKs the stack is back at the main menu, list 0.
        assertEquals(0, list());

        int[][] entries = {{279, 19}, {276, 16}}; // more games, options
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
        // This time the exit is confirmed. The first SELECT leads to mode 22 with the MIDlet still
        // current, and the second ends it.
        choose(280);
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        press(SELECT);
        assertEquals(22, Phone.mode());
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        press(SELECT);
        assertFalse("the MIDlet has ended", game == MIDletBridge.getCurrentMIDlet());
    }

    private static int list() throws Exception {
        // This is the id of the list on top of the list stack.
        return ((int[]) Phone.get("listStack"))[((Integer) Phone.get("listIndex")).intValue()];
    }
}
