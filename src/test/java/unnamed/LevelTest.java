package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.choose;
import static unnamed.Phone.press;
import static unnamed.Phone.tick;
import static unnamed.Phone.tickUntil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chapter 1 played by keys from a new game: the scene, the camera, a door there and back, the
 * chapter's end, a new game over its save, a character, a fight and an item (scene data 0, 1, 30,
 * 31 and script blocks 238, 254).
 */
public class LevelTest {

    private static final int UP = 0x1;
    private static final int DOWN = 0x2;
    private static final int LEFT = 0x4;
    private static final int RIGHT = 0x8;
    private static final int FIRE = 0x10;
    private static final int YES = 0x20;
    private static final int NO = 0x40;

    /** Runs the start-up to the main menu once for the class. */
    @BeforeClass
    public static void startUp() throws Exception {
        Phone.start();
        new MenuScreen();
        tickUntil(3); // past the two splash screens
        press(FIRE); // skips the title
        press(NO); // sound off
        tickUntil(7);
    }

    /** From the main menu (quitting play through the in-game menu first): Play, New game. */
    @Before
    public void newGame() throws Exception {
        // Tests share one game, and a test that ends in play leaves it there, so the next new game
        // first quits to the main menu.
        if (Phone.mode() != 7) {
            quitToTheMainMenu();
        }
        choose(317);
        choose(274);
        // Mode 8 comes up only when a saved game exists, for example after an earlier test entered
        // map 1.
        if (Phone.mode() == 8) {
            press(YES); // a saved game is overwritten
        }
        assertEquals(10, Phone.mode()); // the chapter's title
        press(YES);
        tickUntil(13);
        closeTheHint();
    }

    @Test
    public void aNewGameLoadsChapterOneWithThePlayerPlacedAndTheMapsActors() throws Exception {
        assertEquals(0, intField("currentIndex"));
        assertEquals(0, intField("currentTile"));
        Sprite player = MenuScreen.player;
        assertEquals(64, player.x);
        assertEquals(128, player.y);
        // The player is found by id 16000 like any other node.
        assertSame(player, MenuScreen.findNodeById(16000));
        // Each row is {id, type, x, y} of a node the map places.
        int[][] nodes = {{3, 7, 216, 112}, {4, 9, 96, 64}, {5, 12, 160, 200}, {6, 19, 64, 200}};
        for (int i = 0; i < nodes.length; i++) {
            Sprite node = MenuScreen.findNodeById(nodes[i][0]);
            assertEquals(nodes[i][1], node.type);
            assertEquals(nodes[i][2], node.x);
            assertEquals(nodes[i][3], node.y);
        }
        assertNull(MenuScreen.target);
    }

    @Test
    public void theCameraFollowsThePlayerToTheMapsFarCorner() throws Exception {
        // This is where the camera starts, with the player at (64, 128).
        assertEquals(20, MenuScreen.cameraX);
        assertEquals(3, MenuScreen.cameraY);
        hold(DOWN, 40);
        hold(RIGHT, 60);
        // the map's far limits are 80 and 70; the easing, rounded down, stops 3 short
        assertEquals(77, MenuScreen.cameraX);
        assertEquals(67, MenuScreen.cameraY);
    }

    @Test
    public void walkingThroughTheDoorAndBackFindsTheFirstAreaAsItWasLeft() throws Exception {
        // Taking the item first lets the trip back check that it stays taken.
        collectTheItem();
        hold(UP, 30);      // back to y 128
        for (int id = 100; id < 106; id++) { // six followers, active, go along through the door
            Sprite follower = MenuScreen.createNode(9);
            follower.id = id;
            follower.setActive(true);
            MenuScreen.addNode(follower);
        }
        hold(RIGHT, 80);   // into the door at x 216
        travel(1);
        assertEquals(60, MenuScreen.player.x); // on map 1's spot 2
        assertEquals(60, MenuScreen.findNodeById(105).x); // with the player
        assertNull(MenuScreen.findNodeById(4));
        assertEquals(7, MenuScreen.findNodeById(7).type);
        // Leaving map 0 stores its state in cache slot 0, which the trip back restores.
        assertNotNull(((byte[][]) Phone.get("cacheBytes"))[0]);

        hold(LEFT, 12);    // into map 1's door at x 8..40
        travel(0);
        assertEquals(196, MenuScreen.player.x); // on map 0's spot 2
        assertNull("the item stays taken", MenuScreen.findNodeById(6));
        assertEquals(1, MenuScreen.itemCounts[6]);
        // Node 4 is back with the type it had at load, 9.
        assertEquals(9, MenuScreen.findNodeById(4).type);
    }

    @Test
    public void theChaptersExitOpensChapterTwoAndChapterSelectStartsAFinishedChapter() throws Exception {
        hold(RIGHT, 80);
        travel(1);
        hold(RIGHT, 32);   // under the exit at x 112..144
        hold(UP, 60);
        // coinCount holds one bit per finished chapter, and bit 0 is chapter 1.
        assertEquals(1, intField("coinCount") & 1); // chapter 1 done
        assertEquals(14, Phone.mode());
        press(FIRE);
        assertEquals(10, Phone.mode());
        assertEquals(1, intField("currentIndex"));
        press(YES);
        tickUntil(13);
        assertEquals(1, intField("currentIndex"));
        assertNotNull(MenuScreen.player);
        // The alert is raised while the end banner shows and is held until play resumes.
        tick(1);           // chapter 1's flag alert, raised under the end banner, shows in play
        assertEquals(582, intField("dialogTitleId"));
        assertEquals(0, intField("alertMask"));
        press(YES);
        closeTheHint();

        quitToTheMainMenu();
        choose(317);
        choose(319);       // chapter select lists chapter 1
        choose(321);
        assertEquals(10, Phone.mode());
        press(YES);
        tickUntil(13);
        closeTheHint();
        assertEquals(0, intField("currentIndex"));
        // A chapter started from chapter select runs in gameMode 1.
        assertEquals(1, intField("gameMode"));
    }

    @Test
    public void aNewGameOverASaveAsksFirstNoKeepsTheSaveAndYesStartsChapterOne() throws Exception {
        hold(RIGHT, 80);
        travel(1);         // entering map 1 saves the game
        quitToTheMainMenu();
        choose(317);
        choose(274);
        assertEquals(8, Phone.mode());
        press(NO);
        assertEquals(7, Phone.mode());
        assertEquals("the save of chapter 1 is kept", 0, intField("currentMapId"));
        choose(274);
        assertEquals(8, Phone.mode());
        press(YES);
        assertEquals(10, Phone.mode());
        assertEquals(0, intField("currentIndex"));
        press(YES);
        tickUntil(13);
        closeTheHint();
        assertEquals(0, intField("currentTile"));
        assertEquals(64, MenuScreen.player.x);
        assertEquals(128, MenuScreen.player.y);
    }

    @Test
    public void facingACharacterTargetsItAndFireOpensItsDialog() throws Exception {
        hold(RIGHT, 16);   // below the character at x 96
        hold(UP, 20);      // up to y 88
        Sprite character = MenuScreen.findNodeById(4);
        assertSame(character, MenuScreen.target);
        assertNotNull(Phone.get("titleText"));
        press(FIRE);
        assertEquals(14, Phone.mode());
        assertEquals(2, MenuScreen.flags & 2); // a page is open
        press(YES);
        assertEquals(13, Phone.mode());
        // the dialog's script then walks the character to (120, 64)
        tick(20);
        assertEquals(120, character.x);
        assertEquals(64, character.y);
    }

    @Test
    public void anEnemyIsTargetedWithTheEquippedSpellAndShotUntilBeaten() throws Exception {
        hold(DOWN, 34);
        hold(RIGHT, 37);   // left of the enemy at (160, 200)
        Sprite enemy = MenuScreen.findNodeById(5);
        assertSame(enemy, MenuScreen.target);
        int spell = MenuScreen.equippedSpells[MenuScreen.spellSlot];
        assertEquals(0, spell); // chapter 1 equips spell 0
        // actionBits holds one bit per spell, here 1 << 0 = 1.
        assertEquals(1 << spell, intField("actionBits"));
        int step = enemy.step;
        tick(4);           // its sheet's frames last 4 ticks
        assertTrue("the enemy animates", enemy.step != step);
        assertTrue(MenuScreen.findObjectAt(160, 190, 0));
        assertSame(enemy, MenuScreen.actors[MenuScreen.hitIndex]);

        press(FIRE);
        tick(4);
        assertEquals(71, enemy.stats[2]); // one hit of 29
        assertEquals(1, intField("shotsFired"));
        assertEquals(1, MenuScreen.shotsHit);
        // The first hit took 29 from 100 (71 + 29). Three more make 116 in all, yet the value ends
        // at 0, so it stops at zero and does not go negative.
        for (int i = 0; i < 3; i++) {
            // Each 20-frame wait lets the previous cast's animation end before the next FIRE.
            tick(20);
            press(FIRE);
        }
        tick(4);
        assertEquals(0, enemy.stats[2]);
        assertEquals(1, enemy.value); // beaten: hidden and no longer usable
        assertEquals(1, enemy.hidden);
        tick(20);          // the cast's animation ends, and the player looks ahead again
        assertNull(MenuScreen.target);
    }

    /** Walks down to the item below the start, takes it and closes the goal's message. */
    private static void collectTheItem() throws Exception {
        hold(DOWN, 30);
        Sprite item = MenuScreen.findNodeById(6);
        assertSame(item, MenuScreen.target);
        press(FIRE);
        tick(40);
        assertEquals(1, MenuScreen.itemCounts[6]);
        assertEquals(14, Phone.mode()); // goal 1 (one item 6) is done: its message
        press(YES);
    }

    /** Chapter 1's start-up enables the menu-key hint: its page shows as play starts, and a map's
     * load, until it is done; YES closes it. */
    private static void closeTheHint() throws Exception {
        tick(2);
        assertEquals(2, MenuScreen.flags & 2);
        press(YES);
        assertEquals(13, Phone.mode());
    }

    /** The in-game menu's quit entry, confirmed. */
    private static void quitToTheMainMenu() throws Exception {
        press(NO);
        // At most four DOWN presses are made to reach the quit entry, text 291. The loop stops as
        // soon as that entry is selected.
        for (int i = 0; i < 4 && ((short[]) Phone.get("menuEntryIds"))[intField("menuIndex")] != 291; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(YES);
        tickUntil(7);
    }

    /** Ticks until the area loader has run and play goes on in that map. */
    private static void travel(int tile) throws Exception {
        // The loop is bounded at 200 frames, so a load that never finishes fails the assertions
        // below instead of hanging.
        for (int i = 0; i < 200 && (Phone.mode() != 13 || intField("currentTile") != tile); i++) {
            tick(1);
        }
        assertEquals(13, Phone.mode());
        assertEquals(tile, intField("currentTile"));
        closeTheHint();   // a map's load stops the hint, so it starts again
    }

    /** A key held for n frames, then released. */
    private static void hold(int keys, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // The key is queued again every frame, as a held key, while PlayTest's hold queues it
            // once.
            MenuScreen.queueInput(keys);
            // MenuScreen.tick runs the frame directly, so these frames are not recorded in
            // Phone.modes.
            MenuScreen.tick();
        }
        MenuScreen.addFlagReleased(keys);
        MenuScreen.tick();
    }

    private static int intField(String name) throws Exception {
        // Number covers fields of any numeric type, not only int.
        return ((Number) Phone.get(name)).intValue();
    }
}
