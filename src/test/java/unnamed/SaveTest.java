/*
 * Saves the game's options and progress through the record stores and loads them back. Each test
 * sets values, saves, overwrites them, then loads, so only the load can bring them back. The phone
 * and the script engine are set up once, and every test starts from a fresh new game.
 * saveOrLoadSlot takes slot 0 for options or 1 for progress, and true to write or false to read.
 * The last test runs the area loader by ticks to check that a changed area's actors come back from
 * the cache.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.call;
import static unnamed.Phone.get;
import static unnamed.Phone.set;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Options, progress and the area cache through the record stores (in memory here). */
public class SaveTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        MenuScreen game = new MenuScreen();
        // as load step 3
        MenuScreen.scriptEngine = new CommandReader(game);
        MenuScreen.scriptEngine.setup(Defaults.config);
    }

    /** A new game: fresh progress, the first chapter, the player in its third area. */
    @Before
    public void newGame() throws Exception {
        // Progress is cleared and chapter 0 loaded before the player node is made, so every test
        // starts from the same new game whatever the one before it saved.
        call("clearState");
        call("loadScene", Integer.valueOf(0));
        MenuScreen.player = MenuScreen.createNode(0);
        set("currentTile", Integer.valueOf(2));
    }

    @Test
    public void optionsRoundTripThroughTheOptionsRecord() throws Exception {
        set("languageIndex", Integer.valueOf(2));
        set("soundFlags", Byte.valueOf((byte) 3));
        set("currentMapId", Integer.valueOf(4));
        set("coinCount", Integer.valueOf(0x1234));
        // 0x50005 has bits set above the low 16, so the check also catches a mask stored in too
        // few bytes.
        MenuScreen.enabledMask = 0x50005;
        set("autoSave", Boolean.TRUE);
        // Slot 0 with true writes the options record. Each value is then overwritten, so the load
        // on slot 0 with false must supply all of them.
        call("saveOrLoadSlot", Integer.valueOf(0), Boolean.TRUE);
        set("languageIndex", Integer.valueOf(0));
        set("soundFlags", Byte.valueOf((byte) 0));
        set("currentMapId", Integer.valueOf(-1));
        set("coinCount", Integer.valueOf(0));
        MenuScreen.enabledMask = 0;
        set("autoSave", Boolean.FALSE);
        call("saveOrLoadSlot", Integer.valueOf(0), Boolean.FALSE);
        assertEquals(2, get("languageIndex"));
        assertEquals((byte) 3, get("soundFlags"));
        assertEquals(4, get("currentMapId"));
        assertEquals(0x1234, get("coinCount"));
        assertEquals(0x50005, MenuScreen.enabledMask);
        assertEquals(Boolean.TRUE, get("autoSave"));
    }

    @Test
    public void progressRoundTripsThroughTheSaveRecord() throws Exception {
        set("enabledHints", Integer.valueOf(0x70));
        set("commandSlots", new short[] {1, 4, 5, 2, -6, 7});
        set("statPoints", Integer.valueOf(9));
        MenuScreen.configFlags = 0x11;
        // The player's position is saved and comes back as arrivalX and arrivalY, not as the
        // player's own position.
        MenuScreen.player.setPosition(120, 140);
        Sprite.counter = 77;
        byte[][] cache = (byte[][]) get("cacheBytes");
        // Cache entry 3 is one of the area cache's byte arrays; it goes into the progress record
        // and is read back with it.
        cache[3] = new byte[] {5, 6, 7};
        call("saveOrLoadSlot", Integer.valueOf(1), Boolean.TRUE);
        assertEquals(0, get("currentMapId"));      // the save position becomes the recorded one

        // A new game clears the progress and commandSlots is zeroed too, so the loaded values can
        // only come from the record.
        newGame();
        set("commandSlots", new short[6]);
        call("saveOrLoadSlot", Integer.valueOf(1), Boolean.FALSE);
        assertEquals(0x70, get("enabledHints"));
        assertArrayEquals(new short[] {1, 4, 5, 2, -6, 7}, (short[]) get("commandSlots"));
        assertEquals(9, get("statPoints"));
        assertEquals(0x11, MenuScreen.configFlags);
        assertEquals(120, get("arrivalX"));
        assertEquals(140, get("arrivalY"));
        assertEquals(77, Sprite.counter);
        assertArrayEquals(new byte[] {5, 6, 7}, ((byte[][]) get("cacheBytes"))[3]);
    }

    @Test
    public void aRecordOfAnotherVersionIsIgnoredAndABrokenOneResetsTheProgress() throws Exception {
        set("statPoints", Integer.valueOf(9));
        // The two records differ only in their first byte. With 3 the record is passed over and
        // statPoints keeps 9. With 2 the record is read as broken, which resets the progress:
        // statPoints goes to 0 and savedMapId to Integer.MIN_VALUE.
        writeRecord("HPDH_SAVE", new byte[] {3, 1, 2, 3});
        call("saveOrLoadSlot", Integer.valueOf(1), Boolean.FALSE);
        assertEquals(9, get("statPoints"));
        writeRecord("HPDH_SAVE", new byte[] {2, 1, 2, 3});
        call("saveOrLoadSlot", Integer.valueOf(1), Boolean.FALSE);
        assertEquals(0, get("statPoints"));
        assertEquals(Integer.MIN_VALUE, get("savedMapId"));
    }

    @Test
    public void afterABrokenRecordResetTheProgressTheNextSaveIsStillWritten() throws Exception {
        // The broken record resets the progress first. The save and load that follow must still
        // round-trip statPoints 9, which shows the reset leaves the store writable.
        writeRecord("HPDH_SAVE", new byte[] {2, 1, 2, 3});
        call("saveOrLoadSlot", Integer.valueOf(1), Boolean.FALSE);
        set("statPoints", Integer.valueOf(9));
        call("saveOrLoadSlot", Integer.valueOf(1), Boolean.TRUE);
        set("statPoints", Integer.valueOf(0));
        call("saveOrLoadSlot", Integer.valueOf(1), Boolean.FALSE);
        assertEquals(9, get("statPoints"));
    }

    @Test
    public void anAreaLeftAndEnteredAgainGetsItsActorsBackFromTheCache() throws Exception {
        set("currentTile", Integer.valueOf(Integer.MIN_VALUE));
        enterArea(0);                                  // map stream 30: nodes 3 to 6
        for (int i = 0; i < MenuScreen.actorCount; i++) {
            MenuScreen.actors[i].init();               // as the last load step does
        }
        // Node 4 is moved and given value 3, and node 5 is removed, so each change has to be kept
        // by the cache across leaving the area and entering it again.
        Sprite character = MenuScreen.findNodeById(4);
        character.setPosition(100, 90);
        character.value = 3;
        MenuScreen.removeNode(MenuScreen.findNodeById(5));
        // a script drops item 5 at (150, 160): command 24
        MenuScreen.scriptEngine.runScript(new byte[] {3, (byte) 0x84, 0, 24, 0, 5, 1, 0, (byte) 150, 1, 0,
                (byte) 160, 0});

        enterArea(0);                                  // leaves the area and loads it again
        // Once the changed area is left, cacheDirty holds 1 for area 0.
        assertEquals(1, ((byte[]) get("cacheDirty"))[0]);
        character = MenuScreen.findNodeById(4);
        assertEquals(100, character.x);
        assertEquals(90, character.y);
        assertEquals(3, character.value);
        assertNull(MenuScreen.findNodeById(5));
        // After the reload, the dropped item is the last actor, with type 19 and the position
        // given to command 24.
        Sprite drop = MenuScreen.actors[MenuScreen.actorCount - 1];
        assertEquals(19, drop.type);
        assertEquals(150, drop.x);
        assertEquals(160, drop.y);
    }

    /** Runs the area loader's first three steps (save and leave, level stream, map stream). */
    private static void enterArea(int area) throws Exception {
        set("pendingSelection", Integer.valueOf(area));
        set("levelStreamId", Integer.valueOf(0));
        set("mapStreamId", Integer.valueOf(30));
        set("modeAfterLoad", Integer.valueOf(13));
        set("mode", Integer.valueOf(11));
        set("framesInState", Integer.valueOf(-1));
        // The three ticks cover the three loader steps named above; the mode fields set just
        // before start the loader at its first step.
        for (int i = 0; i < 3; i++) {
            MenuScreen.tick();
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // An empty store gets a new record; otherwise its first enumerated record is overwritten,
        // so an earlier save in the same run is replaced.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        }
        // The store is closed before the game's load opens it.
        store.closeRecordStore();
    }

}
