package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;
import static unnamed.Phone.paint;
import static unnamed.Phone.pixel;
import static unnamed.Phone.press;
import static unnamed.Phone.text;
import static unnamed.Phone.tick;
import static unnamed.Phone.tickUntil;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 1 in play, by keys: the in-game menu, a tutorial hint, the guide and the alerts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static final int DOWN = 0x8002;
    private static final int LEFT = 0x804;
    private static final int RIGHT = 0x2008;
    private static final int SELECT = 0x1010;
    private static final int YES = 0x20;
    private static final int BACK = 0x40;

    /** Start-up, new game, its story page: in play in chapter 1's first map. */
    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        new MenuScreen();
        tickUntil(3);
        press(SELECT);
        press(YES);
        tickUntil(7);
        press(SELECT);                                  // play
        press(SELECT);                                  // new game
        assertEquals(10, Phone.mode());
        press(YES);
        tickUntil(13);
    }

    @Test
    public void aTheMenuOpensOnTheLeftSoftKeyPagesBothWaysRoundItsFivePagesAndBackCloses() throws Exception {
        // The left soft key opens the menu, page handler 4.
        press(YES);
        assertEquals(14, Phone.mode());
        assertTrue(open(4));
        // Five steps right from page 0 wrap back to it. Pages 1..4 have titles 305..308 and page 0
        // has 304.
        for (int page = 1; page <= 5; page++) {
            press(RIGHT);
            assertEquals(page % 5, get("menuType"));
            assertEquals("the page's title", String.valueOf(304 + page % 5), text().split("\\|")[1]);
        }
        // Going left from page 0 wraps to page 4.
        press(LEFT);
        assertEquals(4, get("menuType"));
        press(BACK);
        assertEquals(13, Phone.mode());
        assertFalse(open(4));
    }

    @Test
    public void bAnItemUsedFromTheMenuIsSpentAndTakesEffect() throws Exception {
        press(YES);
        press(RIGHT);                                   // the items owned, the first three shown
        assertEquals("|305|1X 460|1X 461|1X 462|335629|", text()); // item 2 is 461
        press(DOWN);
        press(SELECT);
        assertEquals(0, MenuScreen.itemCounts[2]);
        assertEquals(125, MenuScreen.player.stats[3]);  // item 2 fills stats[3] (to 125)
        assertEquals(1, MenuScreen.player.stats[5]);
        assertEquals("the menu closes", 13, Phone.mode());
        press(YES);
        press(RIGHT);
        String items = text();
        press(BACK);
        assertFalse("item 2 has left the items page", items.contains("X 461|"));
    }

    /**
     * "aA" sorts before "aT" under NAME_ASCENDING, so this test runs first, while the hint has yet
     * to show at the start of play.
     */
    @Test
    public void aAHintChapterOneEnablesShowsAsPlayStartsAndGoesForGoodOnceDone() throws Exception {
        tick(1);                                        // hint bit 16 (the menu key), enabled by the
        tick(1);                                        // start-up script, starts; shows the next frame
        assertTrue("its page shows", open(1));
        assertEquals(14, Phone.mode());
        press(YES);                                     // the page closes
        assertEquals(13, Phone.mode());
        press(YES);                                     // doing it: the menu opens, the hint is done
        assertTrue(open(4));
        // Doing the hint sets bit 16 in disabledMask.
        assertEquals(0x10000, ((Integer) get("disabledMask")).intValue() & 0x10000);
        press(BACK);
        // Starting hint 16 again after it is done shows nothing.
        script(49, 0, 16);
        tick(1);
        tick(1);
        assertFalse("it does not come again", open(1));
    }

    @Test
    public void dTheGuidePointsAtTheDoorToTheExit() throws Exception {
        // The screen is painted before the guide starts, to tell the arrow's pixels apart.
        Image before = paint();
        script(49, 0, 0);                               // hint bit 0, the guide, started
        script(25, 0, 0, 0, 0, 0, 0);
        tick(1);
        assertEquals(232, get("waypointX"));         // door 3's middle
        assertEquals(128, get("waypointY"));
        assertEquals(Sprite.maskTable[1], get("effectMask")); // east
        // The arrow point is 21 pixels right of and 21 above the player's spot on screen, which is
        // the world position less the camera.
        int x = MenuScreen.player.x - MenuScreen.cameraX + 21;
        int y = MenuScreen.player.y - MenuScreen.cameraY - 21;
        assertFalse("its arrow is drawn east of the player", pixel(before, x, y) == pixel(paint(), x, y));
        script(26, 0, 0, 0, 0);
    }

    @Test
    public void eAnAlarmedEnemyThatSeesThePlayerAlertsAndRetryGoesBackToTheSave() throws Exception {
        MenuScreen.findNodeById(5).flags |= Sprite.FLAG_ALARM; // enemy 5, as a record with 0x20
        hold(RIGHT, 40);
        hold(DOWN, 20);
        assertTrue("the alert shows", open(1));
        press(YES);                                     // retry
        tickUntil(13);
        assertEquals(64, MenuScreen.player.x);          // where the map was entered
        assertEquals(128, MenuScreen.player.y);
        tick(1);                                        // the save is from before the hint was
        tick(1);                                        // done, so it shows again
        assertTrue(open(1));
        press(YES);
    }

    @Test
    public void fAFlagAScriptSetsForTheFirstTimeAlertsInPlay() throws Exception {
        script(48, 0, 5);                               // flag 5 set for the first time
        tick(1);
        assertTrue("the alert shows", open(1));
        assertEquals(0, get("alertMask"));
        press(YES);
        assertEquals(13, Phone.mode());
        script(48, 0, 5);                               // set again: no alert
        tick(1);
        assertFalse(open(1));
    }

    @Test
    public void gADialogOfSeveralPagesTurnsForwardAndBack() throws Exception {
        // The text has sixteen lines, more than one page holds.
        Phone.call("startPage", new Font("1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16"), 0, Integer.MIN_VALUE, 0);
        assertTrue(open(1));
        assertTrue(((Integer) get("leftPageCount")).intValue() > 2);
        press(SELECT);
        press(SELECT);
        // Two SELECTs turn forward two pages.
        assertEquals(2, get("leftPage"));
        press(0x800);                                   // the page back
        assertEquals(1, get("leftPage"));
        press(0x800);
        press(0x800);
        assertEquals(0, get("leftPage"));
        // SELECT turns on to the last page and then closes it, and 16 presses bound the loop.
        for (int i = 0; i < 16 && open(1); i++) {
            press(SELECT);
        }
        assertEquals(13, Phone.mode());
    }

    private static boolean open(int handler) throws Exception {
        // Page handlers use one bit each of flags, and the shift binds tighter than &.
        return ((Integer) get("flags") & 1 << handler) != 0;
    }

    /** Runs game commands as a chapter's script would: the command, then tagged operands. */
    private static void script(int... code) {
        // Bytes 0 and 1 are the header, byte 2 and the last byte stay 0, and the command fills the
        // bytes from 3 on.
        byte[] data = new byte[code.length + 4];
        data[0] = 3;
        data[1] = (byte) 0x84;                          // block 900, no scripts: main code only
        for (int i = 0; i < code.length; i++) {
            data[3 + i] = (byte) code[i];
        }
        MenuScreen.scriptEngine.runScript(data);
    }

    private static void hold(int keys, int ticks) throws Exception {
        // The key is queued once and released after. The loop also stops when play leaves mode 13,
        // as when an alert opens, so frames do not run on into it.
        MenuScreen.queueInput(keys);
        for (int i = 0; i < ticks && Phone.mode() == 13; i++) {
            tick(1);
        }
        MenuScreen.addFlagReleased(keys);
        tick(1);
    }
}
