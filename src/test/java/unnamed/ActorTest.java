/*
 * Exercises Sprite and the MenuScreen actor list directly, without running the game's frame loop.
 * Each test builds actors by hand, either with createNode and place or from a node record
 * assembled by record(). The tests then check walking against a collision grid, sheet animation
 * with the hit tests, and a write and restore round trip through SaveStream. All actor state lives
 * in static MenuScreen fields, so setUp clears it before every test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.set;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Actors as the level loader, the play loop, the hit tests and the area cache use them. */
public class ActorTest {

    @Before
    public void setUp() throws Exception {
        // The emulator is set up only once per run, but the actor table, counts and player are
        // static and outlive each test, so they are emptied here.
        Phone.start();
        for (int i = 0; i < MenuScreen.actorCount; i++) {
            MenuScreen.actors[i] = null;
        }
        MenuScreen.actorCount = 0;
        MenuScreen.activeCount = 0;
        MenuScreen.player = null;
    }

    @Test
    public void thePlayerWalksWhileAKeyIsHeldAndStopsAtAWall() throws Exception {
        // an 8 by 8 cell collision grid (64 pixels square) with a wall in cell column 5 (x 40..47)
        byte[] grid = new byte[64];
        for (int row = 0; row < 8; row++) {
            // Index row * 8 + 5 is cell column 5 of each row, a solid column of wall from top to
            // bottom.
            grid[row * 8 + 5] = 1;
        }
        set("collisionGrid", grid);
        set("collisionWidth", Integer.valueOf(8));
        set("collisionHeight", Integer.valueOf(8));
        Sprite player = MenuScreen.player = MenuScreen.createNode(0);
        player.place(20, 30, 0);
        // Flags and the input lock are reset so that nothing left over from an earlier test is in
        // force when update reads the held keys.
        MenuScreen.flags = 0;
        MenuScreen.inputLocked = false;
        MenuScreen.heldKeys = 0x2008; // right held
        for (int i = 0; i < 10; i++) {
            player.update();
        }
        // 2 pixels a tick; the feet box (x - 5 .. x + 4) would enter the wall at x 36
        assertEquals(34, player.x);
        assertEquals(30, player.y);
        // The walking animation is ACT_WALK * 4 + 1; after release it drops to 1, so only the
        // ACT_WALK * 4 part changes.
        assertEquals(Sprite.ACT_WALK * 4 + 1, player.anim);
        MenuScreen.heldKeys = 0;
        player.update();
        assertEquals(1, player.anim);
        assertFalse(player.isMoving());
    }

    @Test
    public void anActorOnASheetAnimatesAndIsHitOnlyInItsLowerHalf() throws Exception {
        // the marker sheet (sprites[62] from resource 220), as the scene loader loads it
        TileLayer sheet = MenuScreen.sprites[62] = new TileLayer(80);
        // The enemy record below names sheet 62, so the sheet must be in place before load.
        sheet.loadFrame(220);
        Sprite enemy = MenuScreen.createNode(12).load(record(5, 100, 100, 62, 0, 1, 0, -1, 0, 0,
                new int[0], new int[0], new int[0]));
        // Adding the node puts it in the actor table that findObjectAt and raycastObject search.
        MenuScreen.addNode(enemy);
        // The step holds at 0 for exactly the first frame's duration in ticks, then moves to 1.
        int first = sheet.getFrameDuration(0, 0);
        for (int i = 0; i < first; i++) {
            assertEquals(0, enemy.step);
            enemy.update();
        }
        assertEquals(1, enemy.step);

        // the 12 by 12 frame is centred on (100, 100); hit tests use its lower half
        assertTrue(MenuScreen.findObjectAt(100, 97, 0));
        assertFalse(MenuScreen.raycastObject(80, 97, 120, 97, 5));
        assertTrue(MenuScreen.raycastObject(80, 103, 120, 103, 5));
        // The enemy is the only actor after setUp, so the hit lands on index 0.
        assertEquals(0, MenuScreen.hitIndex);
        // The bounds run 100 - 6 = 94 to 100 + 6 = 106 across, and from 100 down to 106, the
        // frame's lower half.
        assertArrayEquals(new int[] {94, 100, 106, 106}, enemy.getHitBounds());
    }

    @Test
    public void anActorWrittenAndRestoredComesBackTheSame() throws Exception {
        Sprite enemy = MenuScreen.createNode(12).load(record(5, 160, 200, 255, 0, 1, 0, 31, 0x2000, 0,
                new int[] {0, 0, 0, 0, 0, 0, 40}, new int[0], new int[0]));
        enemy.setPosition(33, 44);
        enemy.value = -3;
        enemy.setVisible(false);
        enemy.setCell(3, 1);
        enemy.setLocked(true);
        enemy.intData[1] = -5;
        enemy.args[3] = 7;
        enemy.shortData[0] = -300;
        enemy.stats[2] = 55;
        SaveStream out = new SaveStream();
        out.wrap(new byte[1024]);                       // as the game's saves do
        enemy.write(out);

        SaveStream in = new SaveStream();
        // The reader wraps the writer's buffer, so it reads back exactly the bytes that were
        // written.
        in.wrap(out.buffer);
        Sprite back = MenuScreen.createNode(12).restore(in);
        assertEquals(5, back.id);
        assertEquals(33, back.x);
        assertEquals(44, back.y);
        assertEquals(0x2000, back.flags);
        assertEquals(-3, back.value);
        assertEquals(1, back.hidden);
        assertEquals(3, back.anim);
        assertEquals(1, back.step);
        assertTrue(back.isLocked());
        assertEquals(40, back.params[6]);
        assertEquals(-5, back.intData[1]);
        assertEquals(7, back.args[3]);
        assertEquals(-300, back.shortData[0]);
        assertEquals(55, back.stats[2]);
        SaveStream again = new SaveStream();
        again.wrap(new byte[1024]);
        back.write(again);
        // Writing the restored actor again must give the same bytes. Any field that restore drops
        // or misplaces would show up here as a difference.
        assertEquals(out.length, again.length);
        for (int i = 0; i < out.length; i++) {
            assertEquals("byte " + i, out.buffer[i], again.buffer[i]);
        }
    }

    @Test
    public void aRecordOfAGoneNodeTakesTheNodeOutAgain() throws Exception {
        Sprite node = MenuScreen.createNode(19);
        MenuScreen.addNode(node);
        MenuScreen.target = node;
        SaveStream in = new SaveStream();
        // A record that is the single byte -1 restores no actor. The node is removed from the
        // table, and it is also cleared as the target.
        in.wrap(new byte[] {-1});
        node.restore(in);
        assertTrue(node.isDone());
        assertEquals(0, MenuScreen.actorCount);
        assertNull(MenuScreen.target);
    }

    /** A node record as Sprite.load reads it, behind a stream over those bytes. */
    private static ResourceStream record(int id, int x, int y, int sheet, int anim, int pass, int sub,
            int title, int flags, int value, int[] params, int[] args, int[] shorts) throws Exception {
        // DataOutputStream writes big-endian. Shorts and bytes keep only their low 16 or 8 bits,
        // so 255 and -1 fit their fields.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(sheet);
        out.writeByte(anim);
        out.writeByte(pass);
        out.writeByte(sub);
        out.writeShort(title);
        out.writeInt(flags);
        out.writeShort(value);
        // Each array is preceded by a one-byte count, so an array can hold at most 255 entries.
        out.writeByte(params.length);
        for (int p : params) {
            out.writeShort(p);
        }
        out.writeByte(args.length);
        for (int a : args) {
            out.writeByte(a);
        }
        out.writeByte(shorts.length);
        for (int s : shorts) {
            out.writeShort(s);
        }
        ResourceStream stream = new ResourceStream(0);
        // The stream's private data field is set by reflection, so load reads these bytes and not
        // a resource.
        Field data = ResourceStream.class.getDeclaredField("data");
        data.setAccessible(true);
        data.set(stream, bytes.toByteArray());
        return stream;
    }
}
