package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * What a player sets and saves in one run of the MIDlet, found in the next: each run loads the
 * game's classes afresh (all of its state is static), while the record stores stay.
 */
public class RestartTest {

    /**
     * Flag values passed straight to queueInput and addFlagReleased, not the phone key codes a
     * canvas receives.
     */
    private static final int DOWN = 0x8002;
    private static final int RIGHT = 0x2008;
    private static final int SELECT = 0x1010;
    private static final int YES = 0x20;
    private static final int BACK = 0x40;

    /**
     * The MenuScreen class of the latest restart. All reflection goes through it, so no field of
     * an earlier run's class is ever read.
     */
    private Class<?> game;
    /** The options when the sound question is asked: those the last run saved. */
    private int asked;

    @Test
    public void optionsAndTheSoundAnswerLastProgressIsContinuedAndResetProgressAsksThenClearsIt() throws Exception {
        restart(YES);
        assertEquals("sound on, and vibration on at first", 3, soundFlags());
        choose(276);                                    // options: vibration off, hints off
        press(DOWN);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        press(BACK);                                    // leaving the options saves them
        choose(317);
        choose(274);                                    // new game: its story page, then play
        press(YES);
        tickUntil(13);
        press(YES);                                     // the in-game menu: item 2 (one owned) used
        press(RIGHT);
        press(DOWN);
        press(SELECT);
        assertEquals(0, count(2));
        hold(RIGHT, 1);                                 // east through the door to map 1 (saved)

        restart(BACK);
        // Read before the answer, so this is what the first run saved, not what this run's answer
        // sets.
        assertEquals("the options as saved", 1, asked);
        assertEquals("sound off", 0, soundFlags());
        assertEquals(Boolean.FALSE, get("autoSave"));
        choose(276);                                    // options: reset progress, declined
        // Reset progress is the fourth options entry, three steps below the first.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(SELECT);
        // Selecting reset asks first, in mode 18; back declines and returns to the options in mode
        // 16.
        assertEquals(18, mode());
        press(BACK);
        assertEquals(16, mode());
        press(BACK);
        restart(YES);
        assertEquals("sound off kept", 0, asked);
        assertEquals(1, soundFlags());
        choose(317);
        // Progress saved by walking into map 1 survived the restart and the declined reset.
        assertEquals("continue comes first: the progress outlives a declined reset", 281, selected());
        press(SELECT);
        tickUntil(13);
        assertEquals(1, get("currentTile"));
        assertEquals(0, count(2));

        // Back in play opens the pause menu; quitting returns to the main menu in mode 7.
        press(BACK);                                    // the pause menu: quit, confirmed
        choose(291);
        press(YES);
        tickUntil(7);
        choose(276);                                    // options: reset progress, confirmed
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(SELECT);
        assertEquals(18, mode());
        // Yes confirms the reset; back then leaves the options, which saves them.
        press(YES);
        press(BACK);
        restart(YES);
        assertEquals("the options outlive the progress", 1, asked);
        choose(317);
        assertEquals("no progress: new game comes first", 274, selected());
    }

    /** Ends the running game and starts the MIDlet again, to its main menu. */
    private void restart(int soundAnswer) throws Exception {
        Phone.start();
        final URL classes = MenuScreen.class.getProtectionDomain().getCodeSource().getLocation();
        // Classes in this package are defined by this loader rather than taken from the parent
        // first, so each restart gets fresh copies of all their static state. Everything else, the
        // emulator with its record stores included, still comes from the parent and is shared
        // across runs.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                // Reusing an already loaded class is required: defining the same name twice in one
                // loader throws LinkageError.
                Class<?> c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        };
        game = loader.loadClass("unnamed.MenuScreen");
        // Constructing MenuScreen starts the run, as creating the MIDlet would.
        game.newInstance();
        tickUntil(3);
        press(SELECT);
        // After the title, mode 6 is the sound question. Its answer is pressed only after the
        // saved flags are read.
        assertEquals(6, mode());
        asked = soundFlags();
        press(soundAnswer);
        tickUntil(7);
    }

    private int soundFlags() throws Exception {
        // soundFlags is a byte field, so it reads back boxed as Byte.
        return ((Byte) get("soundFlags")).intValue();
    }

    private int count(int item) throws Exception {
        return ((Byte) Array.get(get("itemCounts"), item)).intValue();
    }

    /** Moves down the main menu's current list to the entry with that text and selects it. */
    private void choose(int entry) throws Exception {
        // At most 8 presses. The assertion then fails on an absent entry instead of looping
        // forever.
        for (int i = 0; i < 8 && selected() != entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, selected());
        press(SELECT);
    }

    private int selected() throws Exception {
        int index = ((Integer) get("listIndex")).intValue();
        // In mode 14 the entries come from menuEntryIds and menuIndex, not from the list stack.
        if (mode() == 14) {
            return Array.getShort(get("menuEntryIds"), ((Integer) get("menuIndex")).intValue());
        }
        // The list at position listIndex of listStack picks the row of menuLayout, and
        // listSelection the entry in it.
        int list = Array.getInt(get("listStack"), index);
        return Array.getShort(Array.get(get("menuLayout"), list), Array.getInt(get("listSelection"), index));
    }

    /**
     * Queue, tick, release, tick: the key is down for one frame and released in the next.
     */
    private void press(int keys) throws Exception {
        game.getMethod("queueInput", int.class).invoke(null, keys);
        tick();
        game.getMethod("addFlagReleased", int.class).invoke(null, keys);
        tick();
    }

    /** Holds keys until the player is in map tile, and the game in play there. */
    private void hold(int keys, int tile) throws Exception {
        game.getMethod("queueInput", int.class).invoke(null, keys);
        // A 10 s wall-clock limit makes a walk that never arrives fail instead of hang.
        long end = System.currentTimeMillis() + 10000;
        while (((Integer) get("currentTile")).intValue() != tile || mode() != 13) {
            assertTrue("map " + tile + " reached", System.currentTimeMillis() < end);
            tick();
        }
        game.getMethod("addFlagReleased", int.class).invoke(null, keys);
        tick();
    }

    private void tick() throws Exception {
        game.getMethod("tick").invoke(null);
    }

    private void tickUntil(int mode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (mode() != mode) {
            assertTrue("mode " + mode + " reached", System.currentTimeMillis() < end);
            if (mode() == 1 || mode() == 2) {
                set("pending", 0);                      // the splash screens' 3 s go by
            }
            tick();
        }
    }

    private int mode() throws Exception {
        return ((Integer) get("mode")).intValue();
    }

    private void set(String name, int value) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(null, value);
    }

    /**
     * Every field read here is static, hence the null target.
     */
    private Object get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
