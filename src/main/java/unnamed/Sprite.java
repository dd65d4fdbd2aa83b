package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One actor of the play field: the player (type 0), level objects read from the map stream and
 * runtime nodes such as markers (5), shots (11), floating labels (13) and dropped items (19). It
 * keeps a position, a draw pass, an animation in one of MenuScreen's sprite sheets, simple motion
 * and the data arrays that MenuScreen's game code reads and writes.
 *
 * params are the record parameters and args a byte array whose entry 0 is the facing; intData
 * and path (type 2 only) are one int array of runtime data. sheet, anim and step are the sheet,
 * animation group and frame in that group; a caller may write them directly.
 */
final class Sprite {

    /** Sheet of the player when no record gave one. */
    static final int PLAYER_SHEET = 11;
    /** Sheet of shots and hit effects. */
    static final int EFFECT_SHEET = 49;
    /** Sheet of markers (MenuScreen draws its direction markers from it too). */
    static final int MARKER_SHEET = 62;
    /** Sheet of item icons. */
    static final int ITEM_SHEET = 13;

    /** Flag: a type 12 actor with this flag raises an alarm that always alerts. */
    static final int FLAG_ALARM = 0x20;
    /** Flag: effect of an item is running on the player (cleared when timer runs out). */
    static final int FLAG_EFFECT = 0x100;

    // actions of walking actors; their animation group is action * 4 + facing
    static final int ACT_IDLE = 0;
    /**
     * Example: walking facing left plays group 1 * 4 + 3 = 7.
     */
    static final int ACT_WALK = 1;
    static final int ACT_USE = 5;
    static final int ACT_TOOL = 6;
    static final int ACT_END = 7;

    /** Global tick counter, advanced once per frame by the player and kept in saved games. */
    static int counter;

    /** Held-key masks of the four directions up, right, down, left. */
    static final int[] maskTable = { 0x201, 0x2008, 0x8002, 0x804 };
    /** Unit steps of the four directions up, right, down, left. */
    static final int[] dxTable = { 0, 1, 0, -1 };
    /**
     * Up is -1 because map y grows downward.
     */
    static final int[] dyTable = { -1, 0, 1, 0 };
    /** TileLayer transforms that turn a sprite drawn facing up to face up, right, down, left. */
    private static final int[] ROTATIONS = { 0, 5, 3, 6 };

    /**
     * Config-flag bits per (params[5] class, draw pass) of type 2 objects. Bits 0x80000,
     * 0x200000 and 0x400000 take an object out of selection while configFlags has them. A type 2
     * record fills its class row from its own flags (see load).
     */
    static int[][] stateFlags = new int[16][4];

    /**
     * Cleared when the first alert of a batch is counted, so it only reflects alerts counted since
     * MenuScreen last zeroed pendingAlerts.
     */
    private static boolean alarm;

    int id;
    int type;
    /** Draw class, equal to type unless a caller changes it. */
    int kind;
    int x;
    int y;
    /** Draw pass: 0 drawn at once, 1 depth sorted, 2 on top, any other value not drawn. */
    int state;
    int flags;
    int value;
    int timer;
    int hidden;
    /** Floor layer the actor stands on (setLayer). */
    int group;
    int sub;
    int saveId;
    int saveSlot;
    /**
     * 255 is opaque; 0 makes visible() false, so nothing is drawn.
     */
    int alpha = 255;
    int transform;
    int action;
    int actionId;

    int[] params;
    byte[] args;
    int[] intData;
    int[] path;
    short[] shortData;
    /** Player stats: [2] health, [3] maximum health, [5] 1 once the maximum was raised. */
    byte[] stats = new byte[8];

    /** Node this one is attached to (linkTo) and moves with. */
    Sprite linkedSprite;
    /** Activator of an attached node, or the actor a shot is aimed at (linkChild). */
    Sprite linked;

    /**
     * -1 means no sheet: sheetLayer returns null and paint draws the colour box or nothing.
     */
    int sheet = -1;
    int anim;
    int step;
    private int stepTime;
    private boolean oneShot;
    private int returnAnim;

    private int destX;
    private int destY;
    private boolean moving;
    private boolean walking;
    /**
     * Pixels per tick along the larger axis; setSpeed and the shot init keep it at least 1.
     */
    private int speed = 2;
    private Sprite follow;
    private int mode;
    private int motionDx;
    private int motionDy;
    private int motionInterval;
    private int motionTick;
    private int linkDx;
    private int linkDy;

    private boolean busy;
    private boolean locked;
    private boolean selected;
    private boolean active;
    private boolean done;
    private boolean alerted;
    /** Type 7: the player stood inside the zone on the last update. */
    private boolean inZone;
    private int flash;
    /** Colour of the box drawn for an actor without a sheet; -1 draws nothing. */
    private int color = -1;
    private int textId = -1;
    private Font text;
    private int titleId = -1;
    private int count;
    private int damage;
    private int tool;
    /**
     * Shared by getBounds, getHitBounds and getInteractBounds; each call overwrites the previous
     * result.
     */
    private final int[] rect = new int[4];

    Sprite(int type) {
        this.type = type;
        kind = type;
        params = new int[16];
        args = new byte[12];
        intData = new int[16];
        shortData = new short[8];
        if (type == 2) {
            // The same array, so writes through either name show in the other; restore links them
            // again.
            path = intData;
            // Non-zero defaults, because MenuScreen's steering and orbit code divides by these.
            shortData[2] = 64;
            shortData[4] = 60;
        }
        // Depth sorted unless a case below changes it.
        state = 1;
        switch (type) {
        case 0:
            sheet = PLAYER_SHEET;
            stats[2] = stats[3] = 100;
            break;
        case 3:
        case 15:
            state = 0;
            break;
        case 5:
        case 201:
        case 202:
            sheet = MARKER_SHEET;
            // Type 202 uses group 1 of the marker sheet; 5 and 201 use group 0.
            anim = type == 202 ? 1 : 0;
            state = 2;
            break;
        case 11:
            sheet = EFFECT_SHEET;
            state = 2;
            break;
        case 13:
            state = 2;
            break;
        case 19:
            sheet = ITEM_SHEET;
            break;
        default:
            break;
        }
        // Health lets hit beat this actor, keeps watchPlayer going, and makes paintOverlay draw a
        // bar.
        if (type == 12) {
            stats[2] = stats[3] = 100;
        }
    }

    /**
     * Reads one node record of a level's map stream (the opcode byte, which is the type, has
     * already been read). All values are big-endian:
     * <pre>
     * u16 id         node id for scripts (findNodeById)
     * s16 x, s16 y   position (feet / anchor point) in map pixels
     * u8  sheet      index into MenuScreen.sprites, 255 = the type's default (none for most)
     * u8  anim       animation group in that sheet
     * u8  pass       draw pass: 0 flat, 1 depth sorted, 2 on top, 3 hidden
     * u8  sub        subtype
     * s16 titleId    string id of the name (getTitle), -1 = none
     * s32 flags
     * s16 value
     * u8  n, then n x s16   params; params[0] is the facing 0..3; a type 2
     *                       node's params[5] (class) must be below 16 and its pass below 4
     * u8  n, then n x u8    args
     * u8  n, then n x s16   shortData
     * </pre>
     * Arrays keep at least their default sizes (16 params, 12 args, 8 shorts).
     */
    Sprite load(ResourceStream in) {
        id = in.readUnsignedShort();
        x = in.readShort();
        y = in.readShort();
        int sheetIndex = in.read();
        // 255 keeps the constructor's sheet, for example PLAYER_SHEET for the player.
        if (sheetIndex != 255) {
            sheet = sheetIndex;
        }
        anim = in.read();
        state = in.read();
        sub = in.read();
        // Sign-extended, so 0xFFFF gives -1, meaning no title.
        titleId = in.readShort();
        flags = in.readInt();
        value = in.readShort();
        int n = in.read();
        // Arrays only grow; entries past n keep their defaults or earlier values.
        if (n > params.length) {
            params = new int[n];
        }
        for (int i = 0; i < n; i++) {
            params[i] = in.readShort();
        }
        n = in.read();
        if (n > args.length) {
            args = new byte[n];
        }
        for (int i = 0; i < n; i++) {
            args[i] = (byte) in.read();
        }
        n = in.read();
        if (n > shortData.length) {
            shortData = new short[n];
        }
        for (int i = 0; i < n; i++) {
            shortData[i] = in.readShort();
        }
        if (type == 2) {
            // divisors of MenuScreen's steering and orbit code
            if (shortData[2] == 0) {
                shortData[2] = 64;
            }
            if (shortData[4] == 0) {
                shortData[4] = 60;
            }
            int cls = params[5];
            // A class or pass out of range is skipped without error.
            if (cls >= 0 && cls < stateFlags.length && state >= 0 && state < 4) {
                // Bits are only ever added: each record of a class and pass ORs in its share of
                // 0x400000, 0x200000 and 0x80000.
                stateFlags[cls][state] |= flags & 0x680000;
            }
        }
        if (isWalker()) {
            // Masking keeps the value in 0..3, so setFacing turns the actor instead of picking a
            // group.
            setFacing(params[0] & 3);
        }
        return this;
    }

    /**
     * Saves the changing state. Layout: s8 1 (present; MenuScreen writes -1 for a removed node),
     * s32 x, s32 y, s32 flags, s32 value, s8 pass, s8 hidden, s16 sheet, s16 anim, s8 step,
     * s8 transform, s8 action, s8 mode, s16 timer, s8 bits (1 active, 2 locked, 4 done, 8 busy),
     * s16 id, s16 titleId, s16 textId, s16 count, s8 n + n x s32 params, s8 n + n x s32 intData,
     * s8 n + n x s8 args, s8 n + n x s16 shortData, 8 x s8 stats.
     */
    void write(SaveStream out) {
        // restore reads this byte first; -1 in its place marks a removed node.
        out.writeByte((byte) 1);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(flags);
        out.writeInt(value);
        out.writeByte((byte) state);
        out.writeByte((byte) hidden);
        // Each value must fit its signed field to come back unchanged: a pass or step of 200 reads
        // back as -56.
        out.writeShort((short) sheet);
        out.writeShort((short) anim);
        out.writeByte((byte) step);
        out.writeByte((byte) transform);
        out.writeByte((byte) action);
        out.writeByte((byte) mode);
        out.writeShort((short) timer);
        out.writeByte((byte) ((active ? 1 : 0) | (locked ? 2 : 0) | (done ? 4 : 0) | (busy ? 8 : 0)));
        out.writeShort((short) id);
        out.writeShort((short) titleId);
        out.writeShort((short) textId);
        out.writeShort((short) count);
        // Counts are single bytes that restore masks with 255, so at most 255 entries round-trip.
        out.writeByte((byte) params.length);
        for (int i = 0; i < params.length; i++) {
            out.writeInt(params[i]);
        }
        out.writeByte((byte) intData.length);
        for (int i = 0; i < intData.length; i++) {
            out.writeInt(intData[i]);
        }
        out.writeByte((byte) args.length);
        for (int i = 0; i < args.length; i++) {
            out.writeByte(args[i]);
        }
        out.writeByte((byte) shortData.length);
        for (int i = 0; i < shortData.length; i++) {
            out.writeShort(shortData[i]);
        }
        // Exactly 8 stats with no count byte, so both sides must agree on the size.
        for (int i = 0; i < 8; i++) {
            out.writeByte(stats[i]);
        }
    }

    /**
     * Reads back what write stored. A record that is a single -1 byte stands for a node that was
     * gone when the level was saved: the node is taken out of MenuScreen's actors again.
     */
    Sprite restore(SaveStream in) {
        // Every read below must follow write's order and field widths exactly.
        if (in.readByte() == -1) {
            done = true;
            MenuScreen.removeNode(this);
            return this;
        }
        x = in.readInt();
        y = in.readInt();
        flags = in.readInt();
        value = in.readInt();
        state = in.readByte();
        hidden = in.readByte();
        sheet = in.readShort();
        anim = in.readShort();
        step = in.readByte();
        transform = in.readByte();
        // action and actionId both come from the one saved action byte.
        action = actionId = in.readByte();
        mode = in.readByte();
        timer = in.readShort();
        int bits = in.readByte();
        active = (bits & 1) != 0;
        locked = (bits & 2) != 0;
        done = (bits & 4) != 0;
        busy = (bits & 8) != 0;
        id = in.readShort();
        titleId = in.readShort();
        textId = in.readShort();
        count = in.readShort();
        int n = in.readByte() & 255;
        // Never smaller than the defaults, so fixed indexes such as params[6] or args[3] stay
        // valid after a short save.
        params = new int[Math.max(n, 16)];
        for (int i = 0; i < n; i++) {
            params[i] = in.readInt();
        }
        n = in.readByte() & 255;
        intData = new int[Math.max(n, 16)];
        for (int i = 0; i < n; i++) {
            intData[i] = in.readInt();
        }
        if (type == 2) {
            // Links path to the new array, as the constructor does.
            path = intData;
        }
        n = in.readByte() & 255;
        args = new byte[Math.max(n, 12)];
        for (int i = 0; i < n; i++) {
            args[i] = in.readByte();
        }
        n = in.readByte() & 255;
        shortData = new short[Math.max(n, 8)];
        for (int i = 0; i < n; i++) {
            shortData[i] = in.readShort();
        }
        for (int i = 0; i < 8; i++) {
            stats[i] = in.readByte();
        }
        saveSlot = saveId;
        // The current frame starts its full duration again.
        stepTime = 0;
        return this;
    }

    /** Restores the value writeState saved from state. */
    void restoreState(int value) {
        state = value;
    }

    /** Finishes setting up after a level load or after dropItem: idle animation, save slot. */
    void init() {
        saveSlot = saveId;
        moving = walking = oneShot = false;
        step = 0;
        stepTime = 0;
        if (isWalker() && action == ACT_IDLE) {
            // An idle walker shows group ACT_IDLE * 4 + facing, which is just the facing.
            anim = facing();
        }
        // a zone the player arrives inside waits until the player has left it once
        inZone = type == 7 && holdsPlayer();
    }

    /**
     * Makes this a shot of effect fx that flies from (sx, sy) to (tx, ty) at the given speed and
     * hits for damage when it arrives. ownerId is the id of the actor that fired it.
     */
    void init(int fx, int sx, int sy, int speed, int tx, int ty, int damage, int ownerId) {
        x = sx;
        y = sy;
        sheet = EFFECT_SHEET;
        anim = fx;
        step = 0;
        // Speed 0 would never close the gap in stepMove, so the shot would never arrive.
        this.speed = Math.max(1, speed);
        this.damage = damage;
        // A shot keeps its owner's id in value.
        value = ownerId;
        moveToward(tx, ty);
    }

    // ---- per-frame update

    void update() {
        if (flash > 0) {
            flash--;
        }
        if (timer > 0) {
            timer--;
            if (timer == 0) {
                // A label is removed when its time runs out; returning skips the rest of the
                // update for the removed node.
                if (type == 13) {
                    finish();
                    return;
                }
                flags &= ~FLAG_EFFECT;
            }
        }
        switch (type) {
        case 0:
            updatePlayer();
            break;
        case 2:
            // intData[3] and intData[4] are a velocity in 1/256 pixel per tick.
            moveBy(intData[3], intData[4]);
            intData[3] = slowDown(intData[3]);
            intData[4] = slowDown(intData[4]);
            // height intData[2] rises with a negative intData[5] and falls back under gravity
            if (intData[2] > 0 || intData[5] < 0) {
                // Height is in 1/64 pixel (drawn with >> 6). Example: intData[5] = -128 gives
                // heights 128, 224, 288, 320, 320, 288 and so on back to 0, a peak of 5 pixels.
                intData[2] -= intData[5];
                intData[5] += 32;
                if (intData[2] <= 0) {
                    intData[2] = 0;
                    intData[5] = 0;
                }
            }
            break;
        case 7:
            watchZone();
            break;
        case 12:
            watchPlayer();
            break;
        case 36:
            moveBy(intData[0], intData[1]);
            intData[0] = slowDown(intData[0]);
            intData[1] = slowDown(intData[1]);
            break;
        case 201:
            // marks the current target
            Sprite t = MenuScreen.target;
            // Hidden while there is no target or the target is hidden.
            hidden = t == null || t.hidden != 0 ? 1 : 0;
            if (t != null) {
                x = t.x;
                y = t.y;
            }
            break;
        case 202:
            // marks the player's aim point while a tool is in use
            Sprite p = MenuScreen.player;
            hidden = p == null || p.action != ACT_TOOL ? 1 : 0;
            if (p != null) {
                // intData[4] and intData[5] hold the aim point selectAction stored.
                x = p.intData[4];
                y = p.intData[5];
            }
            break;
        default:
            break;
        }
        // A link takes precedence over following; a scripted move or a drift below can still add
        // to the linked position this tick.
        if (linkedSprite != null) {
            x = linkedSprite.x + linkDx;
            y = linkedSprite.y + linkDy;
            // Fires once: activate sets active, so a non-zero activator value does not repeat it.
            if (linked != null && linked.value != 0 && !active) {
                activate();
            }
        } else if (follow != null) {
            int dx = follow.x - x;
            int dy = follow.y - y;
            // keeps a gap of 24 pixels behind the followed actor
            if (dx * dx + dy * dy > 24 * 24) {
                moveToward(follow.x, follow.y);
            } else {
                stop();
            }
        }
        if (moving) {
            stepMove();
        }
        // Example: interval 2 moves one step every second tick; 0 turns drifting off.
        if (motionInterval > 0 && ++motionTick >= motionInterval) {
            motionTick = 0;
            x += motionDx;
            y += motionDy;
        }
        animate();
    }

    private void updatePlayer() {
        // Advanced only here, so it stands still on frames without a player update.
        counter++;
        if (action == ACT_TOOL) {
            runTool();
            return;
        }
        // Any MenuScreen.flags bit other than 0x1004 stops the player from walking.
        if (oneShot || locked || busy || MenuScreen.inputLocked || (MenuScreen.flags & ~0x1004) != 0) {
            walking = false;
            return;
        }
        Sprite t = MenuScreen.target;
        // MenuScreen's input leaves an enemy out: fire casts the equipped spell equippedSpells[spellSlot] at it
        if (t != null && t.type == 12 && !hasEffect() && MenuScreen.hasFlagJustPressed(0x1010)
                && MenuScreen.equippedSpells[MenuScreen.spellSlot] >= 0) {
            selectAction(MenuScreen.equippedSpells[MenuScreen.spellSlot]);
            return;
        }
        aim();
        int dir = -1;
        // With several directions held, the first in the order up, right, down, left wins.
        for (int i = 0; i < 4; i++) {
            if ((MenuScreen.heldKeys & maskTable[i]) != 0) {
                dir = i;
                break;
            }
        }
        if (dir < 0) {
            if (walking) {
                walking = false;
                startAction(ACT_IDLE);
            }
            return;
        }
        // Restarts the walk animation only when walking starts or turns, so the cycle is not reset
        // every tick.
        if (!walking || dir != facing()) {
            setFacing(dir);
            walking = true;
            startAction(ACT_WALK);
        }
        // Walking by hand cancels a scripted move and any following.
        moving = false;
        follow = null;
        int nx = x + dxTable[dir] * speed;
        int ny = y + dyTable[dir] * speed;
        // the feet box must stay clear of solid tiles
        if (!MenuScreen.hasTileFlagInArea(nx - 5, ny - 4, nx + 5, ny + 1, 3)) {
            x = nx;
            y = ny;
        }
    }

    /**
     * Targets the usable node (findInteractableAt) 12 pixels ahead of the player and shows its
     * title with its actions: an enemy's is the equipped spell equippedSpells[spellSlot], any other node's
     * are its flags that the chapter's configFlags allow. A node with none is not targeted. A
     * target that is not usable (one a script or tool set) is left alone.
     */
    private void aim() {
        Sprite old = MenuScreen.target;
        // A target with none of the usable flags 0x4e000 came from a script or tool and is kept.
        if (old != null && (old.flags & 0x4e000) == 0) {
            return;
        }
        int f = facing();
        Sprite t = null;
        int bits = 0;
        // Probes 12 pixels ahead of the feet and 8 pixels up, toward the body.
        if (MenuScreen.findInteractableAt(x + dxTable[f] * 12, y + dyTable[f] * 12 - 8)) {
            t = MenuScreen.actors[MenuScreen.hitIndex];
            int spell = t.type == 12 ? MenuScreen.equippedSpells[MenuScreen.spellSlot] : -1;
            // Masking with 0x1fffffff keeps the top three flag bits out of the action bits.
            bits = t.type == 12 ? (spell >= 0 ? 1 << spell : 0) : t.flags & MenuScreen.configFlags & 0x1fffffff;
            if (bits == 0) {
                t = null;
            }
        }
        // nothing ahead also clears a title left by a target that was taken away
        if (t != old || t == null) {
            if (old != null) {
                old.setSelected(false);
            }
            MenuScreen.target = t;
            if (t != null) {
                t.setSelected(true);
                MenuScreen.setTitleText(t.getTitle(), bits);
            } else {
                MenuScreen.setTitle(-1, 0);
            }
        }
    }

    /** Runs one tick of the tool chosen by selectAction until that flow ends the action. */
    private void runTool() {
        Sprite t = MenuScreen.target;
        // The target must still match the tool: items for collect, type 2 objects for orbit and
        // steering; otherwise the action ends.
        if (t == null || (tool == 1 && t.type != 19) || (tool != 1 && t.type != 2)) {
            startAction(ACT_END);
            return;
        }
        if (tool == 1) {
            MenuScreen.updateCollect();
        } else if (tool == 2) {
            MenuScreen.updateOrbit();
        } else {
            MenuScreen.updateCursorMove();
        }
    }

    /**
     * A zone (type 7) covers [x, x + params[1]) by [y, y + params[2]); on the tick the player
     * steps into it, it runs its script params[4] with args[0] and args[1] (a door: the map it
     * leads to and the arrival spot).
     */
    private void watchZone() {
        boolean in = holdsPlayer();
        // Fires only on the tick of entry; a hidden zone still tracks entry but runs nothing.
        if (in && !inZone && params[4] > 0 && hidden == 0) {
            MenuScreen.sendCommandArgs(params[4], args[0], args[1]);
        }
        inZone = in;
    }

    private boolean holdsPlayer() {
        Sprite p = MenuScreen.player;
        // Half-open box; a zero or negative params[1] or params[2] never holds the player.
        return p != null && p.x >= x && p.x < x + params[1] && p.y >= y && p.y < y + params[2];
    }

    /** A type 12 actor raises an alert on the tick the player comes within params[6] (or 48). */
    private void watchPlayer() {
        Sprite p = MenuScreen.player;
        if (p == null || hidden != 0 || stats[2] <= 0) {
            alerted = false;
            return;
        }
        // Example: radius 48 compares the squared distance with 2304.
        int r = params[6] > 0 ? params[6] : 48;
        int dx = p.x - x;
        int dy = p.y - y;
        boolean near = dx * dx + dy * dy < r * r;
        // One alert per approach; leaving the radius re-arms it.
        if (near && !alerted) {
            if (MenuScreen.pendingAlerts == 0) {
                // The first alert of a batch clears the alarm left from an earlier batch.
                alarm = false;
            }
            MenuScreen.pendingAlerts++;
            if ((flags & FLAG_ALARM) != 0) {
                alarm = true;
            }
        }
        alerted = near;
    }

    /** True when an actor with FLAG_ALARM raised one of this frame's alerts. */
    static boolean alarmRaised() {
        return alarm && MenuScreen.pendingAlerts > 0;
    }

    /** True when any actor other than the player is in the middle of something (isPerforming). */
    static boolean isAnyActive() {
        Sprite[] a = MenuScreen.actors;
        for (int i = 0; i < MenuScreen.actorCount; i++) {
            if (a[i] != null && a[i] != MenuScreen.player && a[i].isPerforming() && !a[i].done) {
                return true;
            }
        }
        return false;
    }

    /** Direction 0 up, 1 right, 2 down or 3 left that points along (dx, dy). */
    static int angleOf(int dx, int dy) {
        // Ties go to the vertical axis: (3, -3) and (0, 0) both give 0, up.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? 1 : 3;
        }
        return dy > 0 ? 2 : 0;
    }

    // ---- motion

    /** Velocity in 1/256 pixel per tick; stops at solid tiles. */
    private void moveBy(int vx, int vy) {
        if (vx == 0 && vy == 0) {
            return;
        }
        // Shifting rounds down: vx -1 moves one pixel left, but vx 255 does not move at all.
        int nx = x + (vx >> 8);
        int ny = y + (vy >> 8);
        // A blocked step is dropped on both axes.
        if (MenuScreen.checkTileCollision(nx, ny)) {
            return;
        }
        x = nx;
        y = ny;
    }

    /** Friction: a velocity loses 1/16 per tick and stops below 16. */
    private static int slowDown(int v) {
        // Example: 256 becomes 240, then 225. Below 16, v >> 4 would stay 0 for positive values,
        // which is why the cutoff stops them.
        v -= v >> 4;
        return Math.abs(v) < 16 ? 0 : v;
    }

    private void moveToward(int tx, int ty) {
        destX = tx;
        destY = ty;
        moving = true;
        if (isWalker()) {
            int dir = angleOf(tx - x, ty - y);
            if (dir != facing()) {
                setFacing(dir);
            }
            if (action != ACT_WALK) {
                startAction(ACT_WALK);
            }
        }
    }

    private void stepMove() {
        int dx = destX - x;
        int dy = destY - y;
        // moves speed pixels along the larger axis, the other axis in proportion
        int m = Math.max(Math.abs(dx), Math.abs(dy));
        // Snaps to the destination when it is within one step, so it never overshoots.
        if (m <= speed) {
            x = destX;
            y = destY;
            arrive();
            return;
        }
        // Integer division: dx 30, dy 10 at speed 2 moves (2, 0) this tick.
        x += dx * speed / m;
        y += dy * speed / m;
        if (isWalker()) {
            int dir = angleOf(dx, dy);
            if (dir != facing()) {
                setFacing(dir);
            }
        }
    }

    private void arrive() {
        moving = false;
        if (type == 11) {
            // Damage needs an aimed-at actor and positive damage; the shot is removed either way.
            if (linked != null && damage > 0) {
                linked.hit(damage);
                // hits against shots fired (fireShot counts shotsFired) give the level's percentage
                MenuScreen.shotsHit++;
            }
            finish();
            return;
        }
        if (type == 9 && mode == 2) {
            mode = 0;
        }
        if (isWalker() && follow == null) {
            startAction(ACT_IDLE);
        }
    }

    private void stop() {
        if (moving) {
            moving = false;
            if (isWalker()) {
                startAction(ACT_IDLE);
            }
        }
    }

    /** Takes damage from health (stats[2]); at 0 the actor is beaten: value 1, not selectable. */
    private void hit(int amount) {
        flash = 6;
        int hp = stats[2] - amount;
        // Example: health 30 hit for 50 is stored as 0 and the actor is beaten.
        stats[2] = (byte) Math.max(0, hp);
        if (hp <= 0) {
            value = 1;
            active = false;
            flags |= 128;
            hidden = 1;
        }
    }

    private void finish() {
        done = true;
        MenuScreen.removeNode(this);
    }

    /** Moves to (x, y) at once and stops whatever motion was going on. */
    void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
        moving = walking = false;
        if (isWalker()) {
            startAction(ACT_IDLE);
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setPosAndAngle(int x, int y, int dir) {
        setPosition(x, y);
        setFacing(dir);
    }

    void setPositionLayer(int x, int y, int layer) {
        setPosition(x, y);
        setLayer(layer);
    }

    /** Puts the actor at (x, y) facing dir, standing still. */
    void place(int x, int y, int dir) {
        moveTo(x, y);
        follow = null;
        setFacing(dir);
    }

    /** Floating label: string textId shown at (x, y) for duration * 3 ticks, rising slowly. */
    void place(int x, int y, int duration, int textId) {
        this.x = x;
        this.y = y;
        this.textId = textId;
        text = null;
        // Example: duration 10 shows the label for 30 ticks.
        timer = duration * 3;
        motionDx = 0;
        motionDy = -1;
        // Rises one pixel every second tick.
        motionInterval = 2;
    }

    /** Shows string textId, followed by the count when showCount is not 0. */
    void setLabelText(int textId, int showCount, int count) {
        this.textId = textId;
        this.count = showCount != 0 ? count : 0;
        text = null;
    }

    /** Moves (dx, dy) every interval ticks. */
    void setMotion(int dy, int interval, int dx) {
        // Parameter order is dy, interval, dx.
        motionDy = dy;
        motionDx = dx;
        motionInterval = interval;
        motionTick = 0;
    }

    /** Rises dy every interval ticks and disappears after life ticks. */
    void setTimer(int dy, int interval, int life) {
        setMotion(dy, interval, 0);
        timer = life;
    }

    /**
     * Item drop: item index (args[0], picks its name in itemTitleIds), start position, rest position
     * it slides to, and count (args[3], 1 when negative).
     */
    void dropItem(short item, short sx, short sy, short restX, short restY, int count) {
        args[0] = (byte) item;
        // Stored in a byte, so counts above 127 read back negative.
        args[3] = (byte) (count < 0 ? 1 : count);
        // The item index is also its icon group in the item sheet.
        anim = item;
        x = sx;
        y = sy;
        if (restX != sx || restY != sy) {
            moveToward(restX, restY);
        }
    }

    void followTarget(Sprite s) {
        follow = s;
        // Active exactly while following someone.
        active = s != null;
        if (s == null) {
            stop();
        }
    }

    /** Type 9: 0 stands, 1 follows (followTarget), 2 walks to (params[0], params[1]). */
    void setMode(int m) {
        mode = m;
        if (m == 2) {
            follow = null;
            moveToward(params[0], params[1]);
        } else if (m == 0) {
            follow = null;
            stop();
        }
    }

    void linkTo(Sprite main, Sprite activator) {
        linkedSprite = main;
        linked = activator;
        if (main != null) {
            // The offset from main taken now is kept, so the node moves with main.
            linkDx = x - main.x;
            linkDy = y - main.y;
        }
    }

    /** The child (a shot) is aimed at this actor and hits it on arrival. */
    void linkChild(Sprite child) {
        child.linked = this;
    }

    // ---- actions and animation

    private boolean isWalker() {
        return type == 0 || type == 9;
    }

    private int facing() {
        // Facing lives in the low two bits of args[0].
        return args[0] & 3;
    }

    /**
     * Facing 0..3 turns the actor and keeps its animation block; a larger value selects that
     * animation group directly and turns to its low two bits. The frame restarts.
     */
    void setFacing(int f) {
        if (f < 4) {
            args[0] = (byte) f;
            if (isWalker()) {
                // Keeps the action block and changes only the facing bits: group 7 (walking left)
                // turned up becomes 4.
                anim = (anim & ~3) | f;
            }
        } else {
            args[0] = (byte) (f & 3);
            anim = f;
        }
        step = 0;
        stepTime = 0;
    }

    /** Walkers play action a as group a * 4 + facing; action 7 plays once and ends in idle. */
    private void startAction(int a) {
        if (a == ACT_END) {
            // Played as a one-shot; endOneShot then returns walkers to idle.
            playAnim(ACT_END);
            return;
        }
        action = actionId = a;
        oneShot = false;
        anim = isWalker() ? a * 4 + facing() : a;
        step = 0;
        stepTime = 0;
    }

    void setAction(int a) {
        startAction(a);
    }

    void setState(int a) {
        startAction(a);
    }

    void setAnim(int a) {
        if (isWalker()) {
            startAction(a);
        } else {
            setAnimation(a);
        }
    }

    /** Plays animation a once, then goes back (walkers: to idle, others: to the previous group). */
    void playAnim(int a) {
        // When one one-shot interrupts another, the group from before the first is kept as the
        // return group.
        returnAnim = oneShot ? returnAnim : anim;
        if (isWalker()) {
            action = actionId = a;
            anim = a * 4 + facing();
        } else {
            anim = a;
        }
        oneShot = true;
        step = 0;
        stepTime = 0;
    }

    void setAnimation(int g) {
        anim = g;
        oneShot = false;
        step = 0;
        stepTime = 0;
        if (isWalker()) {
            args[0] = (byte) (g & 3);
        }
    }

    void setIndex(int g) {
        setAnimation(g);
    }

    void setCell(int g, int s) {
        setAnimation(g);
        step = s;
    }

    void resetAnim() {
        step = 0;
        stepTime = 0;
    }

    /** Starts behaviour phase p with its animation from the first frame. */
    void setPhase(int p) {
        mode = p;
        resetAnim();
    }

    /** Sets the count the node stands for (args[3] and value). */
    void setCount(int n) {
        args[3] = (byte) n;
        value = n;
    }

    void setRotation(int dir) {
        // dir & 3 keeps the index inside ROTATIONS.
        transform = ROTATIONS[dir & 3];
    }

    void setAngle(int dir) {
        setRotation(dir);
    }

    /** Chooses the draw pass (0 flat, 1 sorted, 2 on top). */
    void setPriority(int p) {
        state = p;
    }

    void setLayer(int layer) {
        group = layer;
    }

    void setVisible(boolean v) {
        hidden = v ? 0 : 1;
    }

    void setAlpha(int a) {
        alpha = a;
    }

    void setColor(int c) {
        color = c;
    }

    void setSpeed(int s) {
        speed = Math.max(1, s);
    }

    void setActive(boolean a) {
        active = a;
    }

    void setBusy(boolean b) {
        busy = b;
    }

    void setLocked(boolean l) {
        locked = l;
    }

    void setSelected(boolean s) {
        selected = s;
    }

    void addFlag(int f) {
        flags |= f;
    }

    void removeFlag(int f) {
        flags &= ~f;
    }

    /** Switches on and plays animation 1 once; an attached node does this when its activator is. */
    void activate() {
        active = true;
        if (type == 0) {
            playAnim(ACT_USE);
        } else {
            // Value 1 is what linked nodes test before activating themselves in update.
            value = 1;
            playAnim(1);
        }
    }

    /**
     * The player uses action b (an index of MenuScreen.spellTitleIds) on MenuScreen.target: a
     * character with a dialog script (params[4]) is talked to, items are collected, type 2
     * objects are circled (action 18) or steered (any other action), and any other target is
     * shot at with weapon bit b.
     */
    void selectAction(int b) {
        Sprite t = MenuScreen.target;
        // The chosen action is recorded even when there is no target.
        params[2] = b;
        args[2] = (byte) b;
        if (t == null) {
            return;
        }
        setFacing(angleOf(t.x - x, t.y - y));
        intData[4] = t.x;
        intData[5] = t.y;
        tool = 0;
        // A type 9 actor without a dialog script falls through to the shot below.
        if (t.type == 9 && t.params[4] > 0) {
            // a character: its dialog script, with its id
            MenuScreen.sendCommandArgs(t.params[4], t.id, 0);
            return;
        }
        if (t.type == 19) {
            tool = 1;
            MenuScreen.startCollect();
        } else if (t.type == 2 && b == 18) {
            tool = 2;
            MenuScreen.startOrbit();
        } else if (t.type == 2) {
            tool = 3;
            // The steered object stays locked while the cursor moves it.
            t.setLocked(true);
            MenuScreen.startCursorMove();
        }
        if (tool != 0) {
            startAction(ACT_TOOL);
        } else if (sheetReady()) {
            MenuScreen.setWeaponMode(1 << b);
            MenuScreen.fireShot();
            playAnim(ACT_USE);
        }
    }

    /** Stops motion; with full, also ends the action and clears timers, links and flags. */
    void reset(boolean stopMotion, boolean full) {
        if (stopMotion) {
            moving = walking = false;
            follow = null;
            motionInterval = 0;
            startAction(ACT_IDLE);
        }
        if (full) {
            timer = 0;
            // Clears every flag, FLAG_EFFECT included.
            flags = 0;
            busy = locked = false;
            linked = linkedSprite = null;
        }
    }

    /** Fills health up to the maximum. */
    void refill() {
        stats[2] = stats[3];
    }

    void clearData() {
        for (int i = 0; i < intData.length; i++) {
            intData[i] = 0;
        }
        // args 0 to 5 (facing, action, count and the rest) are kept.
        for (int i = 6; i < args.length; i++) {
            args[i] = 0;
        }
    }

    void refresh() {
        refresh(false);
    }

    /** Restarts the animation; with highlight, the actor flashes for a few frames. */
    void refresh(boolean highlight) {
        resetAnim();
        if (highlight) {
            flash = 8;
        }
    }

    Font getTitle() {
        if (titleId < 0) {
            return null;
        }
        // A new Font on every call.
        Font f = new Font();
        ImageLoader.loadText(titleId, f);
        return f;
    }

    boolean hasEffect() {
        return (flags & FLAG_EFFECT) != 0;
    }

    boolean isActive() {
        return active;
    }

    boolean isBusy() {
        return busy || oneShot || action == ACT_TOOL;
    }

    boolean isDisabled() {
        return stats[2] <= 0;
    }

    boolean isLocked() {
        return locked;
    }

    boolean isMoving() {
        return moving || walking || (motionInterval > 0 && (motionDx | motionDy) != 0);
    }

    /**
     * True while a scripted actor runs something with an end: a move to a destination or a
     * one-shot animation. The player, markers, labels and shots never count.
     */
    boolean isPerforming() {
        switch (type) {
        case 0:
        case 5:
        case 11:
        case 13:
        case 201:
        case 202:
            return false;
        default:
            // Following does not count, because it has no end.
            return (moving && follow == null) || oneShot;
        }
    }

    boolean isDone() {
        return done;
    }

    /** Level objects keep their state between visits; the player and effects do not. */
    boolean isPersistent() {
        switch (type) {
        case 0:
        case 3:
        case 5:
        case 11:
        case 13:
        case 15:
        case 36:
        case 38:
        case 201:
        case 202:
            return false;
        default:
            // Removed nodes are not persistent.
            return !done;
        }
    }

    boolean containsPoint(int px, int py) {
        int[] b = getBounds();
        return px >= b[0] && px < b[2] && py >= b[1] && py < b[3];
    }

    /** Marks the sheets this actor draws from as needed (flag 2048). */
    void markResources() {
        mark(sheet);
        if (type == 0 || type == 12) {
            mark(EFFECT_SHEET);
        }
    }

    private static void mark(int index) {
        TileLayer[] sheets = MenuScreen.sprites;
        if (sheets != null && index >= 0 && index < sheets.length && sheets[index] != null) {
            sheets[index].flags |= 2048;
        }
    }

    // ---- animation and drawing

    /** The actor's sheet when it is loaded, else null. */
    private TileLayer sheetLayer() {
        TileLayer[] sheets = MenuScreen.sprites;
        if (sheets == null || sheet < 0 || sheet >= sheets.length) {
            return null;
        }
        TileLayer t = sheets[sheet];
        if (t == null || (t.flags & 4096) == 0 || t.groupStart == null) {
            return null;
        }
        return t;
    }

    private static boolean hasGroup(TileLayer t, int g) {
        // groupStart holds one more entry than there are groups, hence length - 1.
        return g >= 0 && g < t.groupStart.length - 1 && t.getGroupSize(g) > 0;
    }

    /**
     * Group to draw: the animation when the sheet has it, else the standing group (walkers: their
     * facing, others: 0), else -1.
     */
    private int groupOf(TileLayer t) {
        if (hasGroup(t, anim)) {
            return anim;
        }
        int g = isWalker() ? facing() : 0;
        return hasGroup(t, g) ? g : -1;
    }

    /** Frame of group g to draw. */
    private int stepOf(TileLayer t, int g) {
        // Clamps to the group's last frame; a fallback group always draws frame 0.
        return g == anim ? Math.min(step, t.getGroupSize(g) - 1) : 0;
    }

    /** True when the current animation can be drawn from a loaded sheet. */
    private boolean sheetReady() {
        TileLayer t = sheetLayer();
        return t != null && hasGroup(t, anim);
    }

    private void animate() {
        TileLayer t = sheetLayer();
        if (t == null || !hasGroup(t, anim)) {
            // an animation the sheet lacks still ends a one-shot, after 8 ticks
            if (oneShot && ++stepTime >= 8) {
                endOneShot();
            }
            return;
        }
        int n = t.getGroupSize(anim);
        // A step out of range, after an animation change or a restore, starts again at 0.
        if (step >= n || step < 0) {
            step = 0;
        }
        // A frame lasts at least one tick even when the sheet gives 0.
        if (++stepTime < Math.max(1, t.getFrameDuration(anim, step))) {
            return;
        }
        stepTime = 0;
        // A one-shot ends only after its last frame has run its time.
        if (++step < n) {
            return;
        }
        step = 0;
        if (oneShot) {
            endOneShot();
        }
    }

    private void endOneShot() {
        oneShot = false;
        step = 0;
        stepTime = 0;
        if (isWalker()) {
            action = actionId = ACT_IDLE;
            anim = facing();
        } else {
            anim = returnAnim;
        }
    }

    /** Visual bounds {left, top, right, bottom} in map pixels; a shared array, copy to keep. */
    int[] getBounds() {
        if (hidden != 0) {
            // A hidden actor has an empty box at its anchor, so containsPoint never matches it.
            return MenuScreen.setRect(rect, x, y, 0, 0);
        }
        if (type == 7 && params[1] > 0 && params[2] > 0) {
            return MenuScreen.setRect(rect, x, y, params[1], params[2]);
        }
        TileLayer t = sheetLayer();
        int g = t == null ? -1 : groupOf(t);
        if (g >= 0) {
            int[] v = t.measureSprite(t.getFrameSprite(g, stepOf(t, g)), x, y, transform);
            // An empty measure falls through to the default boxes below.
            if (v[0] <= v[2] && v[1] <= v[3]) {
                // Raised by the type 2 height in pixels, as paint draws it.
                int lift = type == 2 ? intData[2] >> 6 : 0;
                return MenuScreen.setRect(rect, v[0], v[1] - lift, v[2] - v[0], v[3] - v[1]);
            }
        }
        if (type == 13) {
            return MenuScreen.setRect(rect, x - 20, y - 10, 40, 12);
        }
        // A 16 by 16 box with its bottom on the anchor.
        return MenuScreen.setRect(rect, x - 8, y - 16, 16, 16);
    }

    /** Body box used for hits: the lower half of the bounds, walkers only their feet. */
    int[] getHitBounds() {
        if (isWalker()) {
            return MenuScreen.setRect(rect, x - 6, y - 4, 12, 5);
        }
        int[] b = getBounds();
        // Moves the top to the middle: top 10 and bottom 30 give 20.
        b[1] = (b[1] + b[3]) >> 1;
        return b;
    }

    /** Area in which the player can use the actor: its bounds grown by 8 pixels. */
    int[] getInteractBounds() {
        int[] b = getBounds();
        b[0] -= 8;
        b[1] -= 8;
        b[2] += 8;
        b[3] += 8;
        return b;
    }

    private boolean visible() {
        return hidden == 0 && alpha > 0 && !done;
    }

    void paint(Graphics g) {
        // Blinks while flash counts down: starting from 8, the frames at 7, 6, 3 and 2 are
        // skipped.
        if (!visible() || (flash & 2) != 0) {
            return;
        }
        int sx = x - MenuScreen.cameraX;
        int sy = y - MenuScreen.cameraY;
        if (type == 13) {
            if (textId >= 0) {
                if (text == null) {
                    text = new Font();
                    ImageLoader.loadText(textId, text);
                    // Built once and cached in text; the count is appended only when positive.
                    if (count > 0) {
                        text.appendString(" x");
                        text.appendInt(count);
                    }
                }
                ImageLoader.drawText(text, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
            }
            return;
        }
        if (type == 2) {
            sy -= intData[2] >> 6;
        }
        TileLayer t = sheetLayer();
        int group = t == null ? -1 : groupOf(t);
        if (group >= 0) {
            TileLayer.setRenderer(g);
            t.drawGroupFrame(group, stepOf(t, group), sx, sy, transform);
        } else if (color != -1) {
            // no sheet: a box in the colour a script gave the node
            int[] b = getBounds();
            g.setColor(color);
            g.fillRect(b[0] - MenuScreen.cameraX, b[1] - MenuScreen.cameraY, b[2] - b[0], b[3] - b[1]);
        }
    }

    /** Health bar above the actor. */
    void paintOverlay(Graphics g) {
        if (!visible() || stats[3] <= 0) {
            return;
        }
        int[] b = getBounds();
        int w = b[2] - b[0];
        int left = b[0] - MenuScreen.cameraX;
        int top = b[1] - MenuScreen.cameraY - 5;
        g.setColor(0);
        g.fillRect(left, top, w, 3);
        g.setColor(0xff0000);
        // stats[3] > 0 was checked above, so no division by zero; health 30 of 100 on a 16-pixel
        // box fills 4 pixels.
        g.fillRect(left, top, w * Math.max(0, stats[2]) / stats[3], 3);
    }

    /** The player's selection marker: a frame around the current target. */
    void drawSelection(Graphics g) {
        Sprite t = MenuScreen.target;
        if (t != null && t.visible()) {
            int[] b = t.getBounds();
            g.setColor(0xffffff);
            // The frame sits one pixel outside the bounds on every side.
            g.drawRect(b[0] - MenuScreen.cameraX - 1, b[1] - MenuScreen.cameraY - 1, b[2] - b[0] + 1, b[3] - b[1] + 1);
        }
    }

    /**
     * Draws a tile-layer actor (kinds 3 and 15) into the background region being rebuilt, when its
     * anchor lies within the clip margins. MenuScreen has set the camera and renderer for it.
     */
    void draw(Graphics g, int regionX, int regionY, int regionW, int regionH, int minX, int minY, int maxX,
            int maxY) {
        // Only actors whose anchor lies within the margins are drawn into the region.
        if (!visible() || x < minX || x > maxX || y < minY || y > maxY) {
            return;
        }
        TileLayer t = sheetLayer();
        int group = t == null ? -1 : groupOf(t);
        if (group >= 0) {
            TileLayer.setRenderer(g);
            t.drawGroupFrame(group, stepOf(t, group), x - MenuScreen.cameraX, y - MenuScreen.cameraY, transform);
        }
    }
}
