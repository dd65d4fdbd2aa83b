/*
 * Builds script blocks byte by byte, runs them in a CommandReader whose listener is the game, then
 * checks the game state the commands changed. A block without scripts runs at once through
 * runScript. A block with scripts registers them by id. Those scripts are started by dispatch, or
 * queued by addEvent and run by process, and a waiting run is resumed by update. The tests cover
 * single commands, conditions, waits, queued events, releasing unmarked blocks and a loop that
 * outlasts one pass.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.get;
import static unnamed.Phone.set;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The script engine run with the game as its listener, as load step 3 sets it up. */
public class ScriptTest {

    private MenuScreen game;
    private CommandReader engine;

    /**
     * Each test gets a fresh phone, game and engine. The two game fields the commands write are
     * zeroed, so expected values start from nothing.
     */
    @Before
    public void setUp() throws Exception {
        Phone.start();
        game = new MenuScreen();
        engine = new CommandReader(game);
        engine.setup(Defaults.config);
        set("enabledHints", Integer.valueOf(0));
        set("commandSlots", new short[6]);
    }

    @Test
    public void aBlockRunsGameCommandsThatChangeTheGame() throws Exception {
        // Node 4 is added before the script runs, so the commands that name node 4 find it by its
        // id.
        Sprite node = MenuScreen.createNode(9);
        node.id = 4;
        node.value = 7;
        MenuScreen.addNode(node);
        engine.runScript(new Block(900, 0)
                .op(49).n(3)                          // enable bit 3
                .op(4).n(4).b(1).s(0x2000)            // node 4 gets flag 0x2000
                .op(7).n(4)                           // its value, as the result
                .op(10).n(0).b(5).n(0).n(0).n(0)      // path slot 0 = (the result, 0)
                .op(55).b(1)                          // animating on
                .op(0).bytes());
        // Enabling bit 3 gives 1 << 3 = 8.
        assertEquals(8, get("enabledHints"));
        assertEquals(0x2000, node.flags & 0x2000);
        assertArrayEquals(new short[] {1, 7, 0, 0, 0, 0}, (short[]) get("commandSlots"));
        assertEquals(Boolean.TRUE, get("animating"));
    }

    @Test
    public void aNodeRemovedLeavesNoNodeLinkedToIt() throws Exception {
        Sprite[] nodes = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            nodes[i] = MenuScreen.createNode(9);
            nodes[i].id = 10 + i;
            MenuScreen.addNode(nodes[i]);
        }
        engine.runScript(new Block(907, 0)
                .op(44).n(10).n(11).n(12)             // node 12, the last, linked to node 10
                .op(2).n(10)                          // node 10 removed
                .op(0).bytes());
        assertEquals(null, MenuScreen.findNodeById(10));
        // nodes[2] is node 12, the node that was linked to node 10.
        assertEquals(null, nodes[2].linkedSprite);
    }

    @Test
    public void untilWaitsOnTheScreenDelayQueryAndWaitCountsFrames() throws Exception {
        // Trace: while delayCounter is 100 the run stays at the UNTIL and hints stay 0. Once
        // delayCounter is 0, the next update enables bit 1 (2) and starts the wait of 2. The
        // update after that still waits, and the fourth update enables bit 2, giving 2 + 4 = 6.
        engine.runScript(new Block(901, 1).script(10)
                .op(0x81).b(6).b(1)                   // UNTIL query 1: the screen delay is over
                .op(49).n(1).op(0x80).n(2).op(49).n(2).end().bytes());
        set("delayCounter", Integer.valueOf(100));
        // dispatch starts script 10, which stops at the UNTIL at once while the delay lasts.
        engine.dispatch(10, null, 0);
        engine.update();
        assertEquals(0, get("enabledHints"));
        set("delayCounter", Integer.valueOf(0));
        engine.update();
        assertEquals(2, get("enabledHints"));
        engine.update();
        assertEquals(2, get("enabledHints"));
        engine.update();
        assertEquals(6, get("enabledHints"));
    }

    @Test
    public void ifBranchesOnTheArguments() throws Exception {
        // IF arg0 == 5 else to L; enable 4; END; L: enable 5
        engine.runScript(new Block(902, 1).script(11)
                .op(0x83).b(4).b(0).b(0).n(5).u16(12).op(49).n(4).op(0)
                .op(49).n(5).end().bytes());
        // Argument 5 takes the IF branch and sets bit 4 (16). Argument 6 jumps to L and adds bit
        // 5, giving 16 + 32 = 48 = 3 << 4.
        engine.dispatch(11, new int[] {5}, 1);
        assertEquals(1 << 4, get("enabledHints"));
        engine.dispatch(11, new int[] {6}, 1);
        assertEquals(3 << 4, get("enabledHints"));
    }

    @Test
    public void queuedEventsRunOnTheNextPassOldestFirst() throws Exception {
        // path slot 0 = (variable 0, argument 0); variable 0 = argument 0
        engine.runScript(new Block(903, 1).script(12)
                .op(10).n(0).b(3).b(0).b(4).b(0).n(0).n(0).op(0x84).b(0).b(4).b(0).end().bytes());
        // addEvent only queues the events: commandSlots stays all zero until process runs both of
        // them.
        engine.addEvent(12, new int[] {1}, 1);
        engine.addEvent(12, new int[] {2}, 1);
        assertArrayEquals(new short[6], (short[]) get("commandSlots"));
        engine.process();
        assertArrayEquals(new short[] {1, 1, 2, 0, 0, 0}, (short[]) get("commandSlots"));
    }

    @Test
    public void releasingUnmarkedBlocksDropsTheirScriptsAndEndsTheirRuns() throws Exception {
        engine.runScript(new Block(904, 1).script(20)
                .op(0x81).b(3).b(9).op(49).n(7).end().bytes());   // waits for variable 9
        engine.runScript(new Block(905, 1).script(21)
                .op(0x84).b(9).n(1).op(49).n(6).end().bytes());   // sets it
        // Script 20 starts and waits on variable 9, which is still unset.
        engine.dispatch(20, null, 0);
        // Only block 905 is marked, so the release drops block 904, with script 20 and its waiting
        // run.
        engine.markBlock(905);
        engine.releaseUnmarked();
        engine.clearMarks();
        // Script 21 sets variable 9 and bit 6. Script 20 is gone, so neither the dispatch nor the
        // update enables bit 7, and the hints end at 1 << 6 = 64.
        engine.dispatch(21, null, 0);
        engine.dispatch(20, null, 0);
        engine.update();
        assertEquals(1 << 6, get("enabledHints"));
    }

    @Test
    public void anEndlessLoopWaitsForTheNextPass() throws Exception {
        engine.runScript(new Block(906, 1)
                .script(24).op(0x85).b(1).n(1).op(0x82).u16(0).end().bytes());
        engine.dispatch(24, null, 0);
        // vars is private to the engine, so it is read by reflection.
        int[] vars = (int[]) field(CommandReader.class, "vars").get(engine);
        // The dispatch stops the loop partway, at half of the STEPS setting, and one process pass
        // runs as far again, leaving vars[1] at STEPS.
        assertEquals(Defaults.config[Defaults.STEPS] / 2, vars[1]);
        engine.process();
        assertEquals(Defaults.config[Defaults.STEPS], vars[1]);
    }

    /** A script block in the engine's format; script() starts a script, end() closes it. */
    private static final class Block {
        /**
         * Holds the whole block. While a script is open its bytes go to code instead, and end()
         * copies them here.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Null outside a script.
         */
        private ByteArrayOutputStream code;
        private int id;

        /**
         * The header is a 2-byte block number followed by a 1-byte script count.
         */
        Block(int number, int count) {
            s(number).b(count);
        }

        Block script(int scriptId) {
            id = scriptId;
            code = new ByteArrayOutputStream();
            return this;
        }

        Block end() {
            ByteArrayOutputStream body = code;
            code = null;
            // Each script is written as its 2-byte id, then its 2-byte body length, then the body:
            // id 10 with a 3-byte body gives 0, 10, 0, 3, then the body.
            s(id).u16(body.size());
            byte[] b = body.toByteArray();
            out.write(b, 0, b.length);
            return this;
        }

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of v.
         */
        Block b(int v) {
            (code != null ? code : out).write(v);
            return this;
        }

        Block op(int v) {
            return b(v);
        }

        /** A number operand. */
        Block n(int v) {
            // A 0 byte, then the value as one byte, so a number operand covers 0 to 255.
            return b(0).b(v);
        }

        Block s(int v) {
            // The high byte comes first: s(900) writes 3, then 132.
            return b(v >> 8).b(v);
        }

        Block u16(int v) {
            return s(v);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
