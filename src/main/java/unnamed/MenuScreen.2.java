package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Holds all screen, level and game state in static fields. The single instance is handed to
 * audio.attach.
 */
public final class MenuScreen implements Listener, Callback {
    private static boolean paused = false;
    private static int frameDelta;
    private static MenuScreen instance;
    static int comboCount;
    private static int flagsReleased;
    private static int inputDelay;
    private static long lastTick;
    static long frameCount = 0L;
    private static int cursorIndex;
    private static int nextState;
    private static int mode;
    private static int mode2;
    private static int pending;
    private static boolean paused2 = false;
    private static OffscreenImage backImage;
    private static GraphicsContext currentBoard;
    private static boolean dirty;
    private static final String[] optionKeys = new String[] { "HPDH_OPTIONS", "HPDH_SAVE" };
    static int cameraX;
    static int cameraY;
    private static int stepCounter;
    private static boolean active;
    private static int bounceX;
    private static int bounceY;
    private static int cursorCX;
    private static int cursorDY;
    private static int cursorX;
    private static int cursorY;
    private static Layer[] sprites2 = new Layer[24];
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Four ints per action record, for eight records. actionFlags has one entry per record.
     */
    private static int[] actionData = new int[32];
    private static byte[] actionFlags = new byte[8];
    private static int actionCount = 0;
    private static Sprite focusActor;
    /**
     * Actor capacity is 320 nodes.
     */
    static Sprite[] actors = new Sprite[320];
    static int actorCount = 0;
    static int activeCount = 0;
    private static int firstSelectableIndex = 0;
    private static Sprite[] entityBuffer = null;
    private static int pendingCount = 0;
    static Sprite player;
    static Sprite target;
    static Sprite hovered;
    static Sprite heldPiece;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int cursorPosZ;
    private static int[] rgbBuffer = new int[4];
    static int flags;
    private static int lastPointerIndex = -1;
    private static short[] decodedRecord;
    /**
     * Same length, 41, as bonusCounts, so the two line up by index.
     */
    private static short[] tileIds2 = new short[] { 497, 502, 498, 499, 500, 501, 503, 503, 503, 504,
                                                    505, 506, 507, 508, 509, 510, 511, 512, 513, 514,
                                                    515, 516, 517, 518, 519, 520, 521, 522, 523, 524,
                                                    525, 526, 490, 527, 528, 529, 530, 531, 532, 533, 316 };
    static byte[] bonusCounts = new byte[41];
    private static int eventState = 0;
    private static short[] altSlots;
    private static int selectedItem2 = -1;
    private static int bonusX = 0;
    private static int bonusY = 0;
    public static int score = 0;
    private static short[] itemIds = new short[] { 282, 276, 277, 291 };
    private static boolean[] selectedFlags;
    static int bufferIndex;
    static int bufferCount;
    static int eventParamC;
    private static boolean active2;
    private static boolean animating = false;
    private static int delayCounter;
    private static int nextStateAfterDelay;
    private static int delayMode;
    private static int loadStep = 0;
    private static int loadStepCount = 0;
    public static int pendingAlerts = 0;
    /**
     * Two soft-key actions for each of the four lists in menuLayout.
     */
    private static short[] softKeyActions = new short[] { 297, 280, 297, 287, 297, 287, 581, 287 };
    private static short[][] menuLayout = new short[][] { { 317, 279, 276, 277, 278, 280 }, { 281, 274, 319, 320 }, { 321, 322, 323, 324, 325, 326, 327 }, { 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562 } };
    private static int listIndex;
    private static int menuScroll;
    private static int animFrame;
    private static boolean busy;
    /**
     * Menu nesting is at most four lists deep. listFlags holds each level's selected entry.
     */
    private static int[] listStack = new int[4];
    private static int[] listFlags = new int[4];
    private static int[] mapData = new int[91];
    private static int[] levelTable;
    private static int[] dX1;
    private static int[] dY1;
    private static int[] animFrames;
    private static int saveSlot;
    private static Text iconFont;
    public static Object activeColor;
    private static Object backdropB;
    private static Object accentColor;
    private static Object backdropMain;
    private static Object overlayImage;
    private static short[] spriteIds;
    private static byte[] levelCodes;
    static SpriteSet[] sprites;
    private static int skippedCount;
    private static short[] buttonData;
    private static int[] configOffsets;
    private static int currentIndex;
    private static int currentMapId;
    private static int coinCount;
    private static int currentTile;
    private static int pendingSelection;
    private static int levelStreamId;
    private static int mapStreamId;
    private static int tileCount;
    private static short[] tileTypes;
    private static byte[] saveData;
    private static int mapWidth2;
    private static int mapHeight2;
    private static int mapCells;
    static int mapWidth3;
    static int mapHeight3;
    private static byte[] backupData;
    private static int collisionWidth;
    private static int collisionHeight;
    private static int focusIndex;
    public static Renderer renderer;
    private static int hitCount;
    private static byte[][] cacheBytes;
    private static byte[] cacheDirty;
    private static short cacheLimit;
    public static int eventId;
    public static int lastEventArg;
    public static int lastEventResult;
    private static int gameMode;
    static int dragState;
    private static int comboState;
    static int stateTimer;
    static boolean inputLocked;
    private static int[] actionTimers;
    static int[] slotIds;
    static int[] slotLevel;
    private static int[] lastSeen;
    private static int[][] itemData;
    private static int[] slotCooldown;
    private static int eventSource;
    private static int eventTarget;
    private static int frameCounter;
    private static byte difficulty;
    private static AudioPlayer audio;
    private static int idleCounter;
    public static int spawnCount;
    static int activeEffects;
    private static Sprite focusTarget;
    private static Sprite dialogItem;
    private static Text hintDialog;
    private static int effectMask;
    static int gameType;
    private static int hintStep;
    private static int effectFrame;
    private static int lastBX;
    private static int lastBY;
    private static int alertMask;
    private static int alertTimer;
    private static Selection activeSelection;

    /**
     * Advances one frame of the screen state machine selected by mode. An exception from any step
     * ends the frame without leaving this method.
     */
    private static synchronized void runFrame() {
        try {
            paused2 = false;
            // Both counters grow by one every frame. Mode 11 runs one load step per value of
            // nextState.
            cursorIndex++;
            nextState++;

            // The pause sound is queued under audio mode 1, and the mode is then set back to 0.
            if (isPauseState()) {
                audio.setMode(1);
                queueSound(4, true);
                audio.setMode(0);
            }

            switch (mode) {
            case 0: {
                // The buffer size and cursor bounds share the 176 by 208 screen size that
                // drawScreen fills.
                backImage = Util.createBuffer(176, 208);
                cursorX = 176;
                cursorY = 208;
                currentBoard = backImage.getGraphics();

                for (int i = 0; i < 80; i++) {
                    sprites[i] = new SpriteSet(spriteIds[i]);
                }

                byte[] mapBytes = ResourceStream.loadBytes(74);
                int idx = 0;

                // Little-endian 32-bit values
                for (int k = 0; k < mapData.length; k++) {
                    // Four bytes per value, low byte first. Bytes 0x10, 0x01, 0x00, 0x00 give
                    // 0x110, which is 272. All 91 values need 364 bytes.
                    mapData[k] = (mapBytes[idx] & 0xff)
                               | ((mapBytes[idx + 1] & 0xff) << 8)
                               | ((mapBytes[idx + 2] & 0xff) << 16)
                               | ((mapBytes[idx + 3] & 0xff) << 24);
                    idx += 4;
                }

                Util.prepare(IOUtil.load("/hdr"));
                iconFont = new Text("");

                byte[] tileBytes = ResourceStream.loadBytes(76);
                byte[] paletteBytes = ResourceStream.loadBytes(75);
                // backdropMain is set again below from the cell resources. Only activeColor keeps
                // this first font.
                backdropMain = activeColor = Util.createFont(Util.decodeImage(tileBytes, tileBytes.length), paletteBytes);
                Util.prepare(activeColor);
                // overlayImage is likewise replaced below, while backdropB keeps this image.
                overlayImage = backdropB = Util.prepare(loadImage(tileBytes, ResourceStream.loadBytes(77)));

                accentColor = Util.prepare(loadImage(tileBytes, ResourceStream.loadBytes(78)));
                byte[] cellBytes = ResourceStream.loadBytes(80);
                byte[] cellPalette = ResourceStream.loadBytes(79);
                backdropMain = Util.createFont(Util.decodeImage(cellBytes, cellBytes.length), cellPalette);
                Util.prepare(backdropMain);
                overlayImage = Util.prepare(loadImage(cellBytes, ResourceStream.loadBytes(81)));
                openMoreGames();

                // Failure to load either sprite set is ignored, and startup continues.
                try {
                    ResourceStream stream = new ResourceStream(82);
                    sprites[0].load(stream);
                    stream.close();
                    ResourceStream stream2 = new ResourceStream(83);
                    sprites[1].load(stream2);
                    stream2.close();
                    sprites[17].setFlag(130);
                } catch (Exception e) { }

                difficulty |= 2;
                saveOrLoadSlot(0, false);
                saveSlot = Util.loadSetting(saveSlot);
                setState2(1);
                return;
            }

            case 1:
                // Splash timing: pending drops by frameDelta each frame. Mode 1 leads to 2, then
                // to the loader in mode 5.
                pending -= frameDelta;
                if (pending <= 0) {
                    setState2(2);
                }
                return;

            case 2:
                pending -= frameDelta;
                if (pending <= 0) {
                    setState2(5);
                }
                return;

            case 3:
                pending -= frameDelta;
                // Either the key or the timer ends this screen.
                if (hasFlagPressed(0x1010) || pending <= 0) {
                    setState2(6);
                }
                return;

            case 5:
                // Each load step is bracketed by garbage collections, so only one step's
                // allocations are live at a time.
                System.gc();
                try {
                    if (loadStep == 0) {
                        Util.applySlot(saveSlot);
                        Util.initStrings(8);
                    } else if (loadStep == 1) {
                        audio.attach(instance);
                    } else if (loadStep == 2) {
                        // no work in this step
                    } else if (loadStep == 3) {
                        renderer = new Renderer();
                        renderer.setup(Defaults.config);
                        renderer.reset();
                        renderer.clear();
                        renderer.flush();
                    } else if (loadStep < loadStepCount) {
                        clearBonusState();
                    } else if (loadStep == loadStepCount) {
                        saveOrLoadSlot(0, true);
                        setState2(3);
                    }
                    // loadStep is only advanced after its step completes. A step that throws is
                    // retried on the next frame.
                    loadStep++;
                } catch (Exception e) { }

                System.gc();
                return;

            case 6:
                // Confirm moves to mode 23. Sound is turned on only if flag 0x20 is part of the
                // press.
                if (hasFlagPressed(0x880060)) {
                    setSoundOn(hasFlagPressed(0x20));
                    resetInput(0);
                    setState2(23);
                }
                return;

            case 7: {
                Util.prepare(backdropMain);
                int frameSize = Util.getFontHeight() + 4;

                // Confirm is ignored while busy.
                if (hasFlagA(0x1010)) {
                    if (busy) {
                        return;
                    }

                    resetInput(0);
                    handleCommand(menuLayout[listStack[listIndex]][listFlags[listIndex]]);
                } else if (hasFlagPressed(0x8203)) {
                    // Navigation is ignored while busy, and in list 2 when coinCount is 1 or less.
                    if (busy || listStack[listIndex] == 2 && coinCount <= 1) {
                        return;
                    }

                    // Rows that fit in the 62-pixel list area. With a 10-pixel font, the step is
                    // 14, which gives 4 visible rows.
                    int visible = 62 / frameSize;
                    int count = menuLayout[listStack[listIndex]].length;
                    int dir = hasFlagPressed(513) ? -1 : 1;

                    // Moving up from the first entry of a list longer than the window scrolls to
                    // the last page, and the selection wraps to the last entry.
                    if (count > visible && listFlags[listIndex] == 0 && dir < 0) {
                        menuScroll = count - visible;
                        listFlags[listIndex] = count;
                    }

                    listFlags[listIndex] = (listFlags[listIndex] + dir + count) % count;
                    // The skip loop below only stops on an entry that passes every test. At least
                    // one entry in the list must be available, or the loop never ends.
                    short itemId = menuLayout[listStack[listIndex]][listFlags[listIndex]];

                    // Skip entries that are hidden or unavailable
                    for (; itemId < 0 || itemId == 279 && !activeSelection.isAvailable() || itemId == 281 && currentMapId == -1 || itemId == 319 && coinCount <= 0 || listStack[listIndex] == 2 && isBitClear(itemId - 321);
                            itemId = menuLayout[listStack[listIndex]][listFlags[listIndex]]) {
                        listFlags[listIndex] = (listFlags[listIndex] + dir + count) % count;
                    }

                    // Keeps the selected row inside the window. With 4 visible rows and entry 5
                    // selected, menuScroll becomes 2, showing entries 2 to 5.
                    if (listFlags[listIndex] >= count && dir < 0) {
                        menuScroll = 1 + listFlags[listIndex] - visible;
                    } else if (listFlags[listIndex] >= visible && dir > 0) {
                        menuScroll = 1 + listFlags[listIndex] - visible;
                    } else if (listFlags[listIndex] < menuScroll) {
                        menuScroll = listFlags[listIndex];
                    }

                    resetInput(0);
                } else if (hasFlagPressed(0x880060)) {
                    // Two soft-key actions per list, selected by whether 0x880040 is pressed. 297
                    // acts on the highlighted entry, and values of 0 or less do nothing.
                    short itemId = softKeyActions[(listStack[listIndex] << 1) + (hasFlagPressed(0x880040) ? 1 : 0)];
                    resetInput(0);
                    if (itemId == 297) {
                        handleCommand(menuLayout[listStack[listIndex]][listFlags[listIndex]]);
                    } else if (itemId > 0) {
                        handleCommand(itemId);
                    }
                }

                SpriteSet layer = sprites[2];
                // Cycles through 0 to frameCount - 1 of the first animation in sprite set 2.
                animFrame = ++animFrame % layer.getFrameCount(0);
                resetInput(0);
                return;
            }

            case 8:
                // Only a hold that includes 0x1030 starts a new game from level 0. Any other
                // matching hold returns to the menu.
                if (hasFlagHeld(0x881070)) {
                    if (hasFlagHeld(0x1030)) {
                        clearStage();
                        clearState();
                        loadAllBlocks();
                        loadLevel(0);
                        initScene(0);
                    } else {
                        setState2(7);
                        resetInput(0);
                    }
                }
                return;

            case 9:
                if (hasFlagPressed(0x1030)) {
                    setState2(22);
                } else if (hasFlagPressed(0x880040)) {
                    setState2(7);
                    resetInput(0);
                }
                return;

            case 10:
                if (hasFlagPressed(0x20)) {
                    resetInput(0);
                    audio.stopAll();
                    // buttonData holds nine shorts per entry, and field 3 is the target. Entry 2
                    // reads index 21.
                    selectTarget(buttonData[currentIndex * 9 + 3], false);
                }
                handleListScroll();
                return;

            case 11:
                try {
                    // Before switching tiles, the current tile's state is saved, unless
                    // currentTile holds the Integer.MIN_VALUE "no tile" value.
                    if (nextState == 0) {
                        if (currentTile != Integer.MIN_VALUE) {
                            clearTemporary();
                            saveState2(true);
                        }
                        currentTile = pendingSelection;
                        clearCache();
                        loadStep = 5;
                    } else if (nextState == 1) {
                        for (int i = 0; i < 80; i++) {
                            SpriteSet tile;
                            if ((tile = sprites[i]) != null) {
                                tile.release();
                            }
                        }

                        System.gc();
                        int levelStream = levelStreamId;

                        try {
                            ResourceStream stream = new ResourceStream(levelStream);
                            // Level header: a level code index, then a tile count with that many
                            // shorts, then the map width and height in tiles. Counts and sizes are
                            // read as unsigned bytes.
                            focusIndex = levelCodes[stream.read()];
                            tileTypes = new short[tileCount = stream.read() & 0xff];

                            for (int i = 0; i < tileCount; i++) {
                                tileTypes[i] = stream.readShort();
                            }

                            mapWidth2 = stream.read() & 0xff;
                            mapHeight2 = stream.read() & 0xff;
                            mapCells = mapWidth2 * mapHeight2;
                            // Tiles are 32 pixels, so 10 tiles give 320 pixels.
                            mapWidth3 = mapWidth2 << 5;
                            mapHeight3 = mapHeight2 << 5;
                            // Camera limits are the map size less the 176 by 186 view. A
                            // 320-pixel-wide map gives mapWidth 144.
                            mapWidth = mapWidth3 - 176;
                            mapHeight = mapHeight3 - 186;
                            // Two bytes per map cell.
                            saveData = IOUtil.readFully(stream, mapCells << 1, new byte[mapCells << 1]);
                            // The collision grid has four cells per tile on each axis, 8 pixels
                            // each. A 10 by 8 tile map gives 40 by 32 cells, which is 1280 bytes.
                            collisionWidth = mapWidth2 << 2;
                            collisionHeight = mapHeight2 << 2;
                            clearBytes(backupData = new byte[collisionWidth * collisionHeight]);
                            stream.close();
                        } catch (Exception e) { }

                        loadStep = 10;
                    } else if (nextState == 2) {
                        int streamId = mapStreamId;

                        try {
                            int foundPlayer = 0;
                            ResourceStream stream = new ResourceStream(streamId);
                            SaveBuffer stream1 = new SaveBuffer();
                            // Cached state is restored only when re-entering play (mode2 13) on a
                            // tile that has a cache entry. Otherwise every node starts from the
                            // level data.
                            int hasCache = mode2 == 13 && cacheBytes[currentTile] != null ? 1 : 0;

                            if (hasCache != 0) {
                                stream1.setData(cacheBytes[currentTile]);
                            }

                            // Persistent nodes are numbered 1, 2, 3 in stream order. The cached
                            // buffer is read in that same order, so its contents only line up if
                            // the level stream lists persistent nodes in the order they had when
                            // it was saved.
                            cacheLimit = 0;

                            while (stream.available() > 0) {
                                int opcode;
                                switch (opcode = stream.read() & 0xff) {
                                case 0: {
                                    Sprite node = createNode(0).load(stream);

                                    if (player == null) {
                                        foundPlayer = 1;
                                        player = node;
                                        cursorPosX = node.x;
                                        cursorPosY = player.y;
                                        cursorPosZ = player.params[0];
                                    }
                                    break;
                                }

                                case 1: {
                                    int x = stream.readShort();
                                    int y = stream.readShort();
                                    int span = 1 + stream.read();
                                    int w = stream.readShort();
                                    int h = stream.readShort();
                                    // The fill value is 1 plus the read byte, cast to byte. A
                                    // stored 255 gives 256, which wraps to 0.
                                    byte fillValue = (byte) span;
                                    int bottom = y + h;
                                    short top = (short) y;
                                    int right = x + w;
                                    short left = (short) x;

                                    // Collision grid cells are 8 pixels; edges round to the nearest cell
                                    int x0;
                                    // An edge rounds up to the next cell only when its remainder
                                    // is above 4. For example, 13 gives cell 2 and 12 gives cell
                                    // 1. Negative coordinates leave a negative remainder and
                                    // truncate toward zero, and the clamps below then pull them to
                                    // 0.
                                    if (x % 8 > 4) {
                                        x0 = left / 8 + 1;
                                    } else {
                                        x0 = left / 8;
                                    }

                                    int x1;
                                    if (right % 8 > 4) {
                                        x1 = right / 8 + 1;
                                    } else {
                                        x1 = right / 8;
                                    }

                                    int y0;
                                    if (top % 8 > 4) {
                                        y0 = top / 8 + 1;
                                    } else {
                                        y0 = top / 8;
                                    }

                                    int y1;
                                    if (bottom % 8 > 4) {
                                        y1 = bottom / 8 + 1;
                                    } else {
                                        y1 = bottom / 8;
                                    }

                                    // Clamp the rectangle to 0..collisionWidth and
                                    // 0..collisionHeight. The end values are exclusive, so writes
                                    // stay inside backupData.
                                    if (x0 < 0) {
                                        x0 = 0;
                                    }

                                    if (x1 < 0) {
                                        x1 = 0;
                                    }

                                    if (x0 > collisionWidth) {
                                        x0 = collisionWidth;
                                    }

                                    if (x1 > collisionWidth) {
                                        x1 = collisionWidth;
                                    }

                                    if (y0 < 0) {
                                        y0 = 0;
                                    }

                                    if (y1 < 0) {
                                        y1 = 0;
                                    }

                                    if (y0 > collisionHeight) {
                                        y0 = collisionHeight;
                                    }

                                    if (y1 > collisionHeight) {
                                        y1 = collisionHeight;
                                    }

                                    int idx = y0 * collisionWidth + x0;
                                    // rowSkip carries idx from one past the row's last filled cell
                                    // to x0 on the next row. With collisionWidth 40, x0 2 and x1
                                    // 5, three cells are written, then idx advances 37, for 40 per
                                    // row.
                                    int rowSkip = collisionWidth + x0 - x1;

                                    while (y0 < y1) {
                                        for (int col = x0; col < x1; idx++) {
                                            backupData[idx] = fillValue;
                                            col++;
                                        }

                                        y0++;
                                        idx += rowSkip;
                                    }
                                    break;
                                }

                                case 50: {
                                    short treeId = stream.readShort();
                                    int animId = stream.readShort();
                                    int trigger = stream.read();
                                    int extraCount = stream.read();
                                    int[] extra = null;

                                    if (extraCount > 0) {
                                        extra = new int[extraCount];

                                        for (int k = 0; k < extraCount; k++) {
                                            extra[k] = stream.readShort();
                                        }
                                    }

                                    int found;
                                    // A positive treeId whose lookup succeeds replaces the stored
                                    // animation id. Integer.MIN_VALUE marks a failed lookup and
                                    // keeps the stored one.
                                    if (treeId > 0 && (found = lookupTree(5, treeId)) != Integer.MIN_VALUE) {
                                        animId = found;
                                    }

                                    // Trigger 0 events are skipped when restoring a tile whose
                                    // cacheDirty flag is set. Trigger 1 events are always added,
                                    // and any other trigger value adds nothing.
                                    if (trigger == 0) {
                                        if (hasCache != 0 && cacheDirty[currentTile] != 0) {
                                            break;
                                        }

                                        renderer.addEvent(animId, extra, extraCount);
                                    } else if (trigger == 1) {
                                        renderer.addEvent(animId, extra, extraCount);
                                    }
                                    break;
                                }

                                case 101: {
                                    // This record's payload of six shorts, 12 bytes, is read and
                                    // discarded to keep the stream aligned on the next opcode.
                                    ResourceStream reader = stream;
                                    stream.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    break;
                                }

                                case 102: {
                                    // This record's payload of five shorts and four bytes, 14
                                    // bytes, is read and discarded to keep the stream aligned.
                                    ResourceStream reader = stream;
                                    stream.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.readShort();
                                    reader.read();
                                    reader.read();
                                    reader.read();
                                    reader.read();
                                    break;
                                }

                                case 103: {
                                    short left1 = stream.readShort();
                                    short top1 = stream.readShort();
                                    int right1 = left1 + stream.readShort();
                                    int bottom1 = top1 + stream.readShort();
                                    int right2 = right1;
                                    short bottom2 = top1;
                                    short right3 = left1;
                                    // Each action record takes four ints, so actionData's 32 slots
                                    // hold eight records. A ninth throws at the outer catch and
                                    // ends the parse. The first two values are stored less 176 and
                                    // 186, while right and bottom are absolute.
                                    int idx1 = actionCount << 2;
                                    actionData[idx1++] = right3 - 176;
                                    actionData[idx1++] = bottom2 - 186;
                                    actionData[idx1++] = right2;
                                    actionData[idx1] = bottom1;
                                    actionCount++;
                                    break;
                                }

                                default: {
                                    Sprite node;
                                    addNode(node = createNode(opcode).load(stream));

                                    if (node.isPersistent()) {
                                        // Each persistent node reads its own record from the
                                        // cached buffer as it is met. The buffer therefore holds
                                        // per-node state first, followed by the extra-node count
                                        // read after the stream ends.
                                        node.saveId = ++cacheLimit;

                                        if (hasCache != 0) {
                                            node.restore(stream1);
                                        }
                                    }

                                    // activeCount is taken from the index of the first node whose
                                    // opcode is outside this list. The test runs only while
                                    // activeCount is still 0.
                                    if (activeCount == 0 && opcode != 3 && opcode != 15 && opcode != 7 &&
                                            opcode != 50 && opcode != 52 && opcode != 14 && opcode != 53) {
                                        activeCount = actorCount - 1;
                                    }

                                    // firstSelectableIndex marks the first node whose opcode is
                                    // outside this shorter list. Per-frame actor updates in mode
                                    // 13 start from it.
                                    if (firstSelectableIndex == 0 && opcode != 3 && opcode != 15 && opcode != 50 &&
                                            opcode != 14 && opcode != 53) {
                                        firstSelectableIndex = actorCount - 1;
                                    }
                                    break;
                                }
                                }
                            }

                            stream.close();
                            System.gc();
                            // A player must exist by this point. It is either taken from an opcode
                            // 0 record in this stream or kept from an earlier load; otherwise this
                            // call throws and the rest of this step is abandoned.
                            player.setState(0);
                            if (hasCache != 0) {
                                SaveBuffer saved = stream1;
                                // After the per-node records, the cache holds a count and then,
                                // for each extra node, a type byte and its state. These nodes are
                                // created and added on top of the level's own nodes.
                                short count = stream1.readShort();

                                for (int k = 0; k < count; k++) {
                                    addNode(createNode(saved.readByte()).restore(saved));
                                }

                                stream1.close();
                            }

                            // Without a player record, the player is placed at the node named by
                            // rgbBuffer[0] (its position and params[0]), and that entry is then
                            // set to -1 so it is used only once. If no such id is pending, the
                            // player keeps the saved cursorPos coordinates.
                            if (foundPlayer == 0) {
                                if (rgbBuffer[0] > 0) {
                                    Sprite node;

                                    if ((node = findNodeById(rgbBuffer[0])) != null) {
                                        cursorPosX = node.x;
                                        cursorPosY = node.y;
                                        cursorPosZ = node.params[0];
                                        player.place(cursorPosX, cursorPosY, cursorPosZ);
                                    }

                                    rgbBuffer[0] = -1;
                                } else {
                                    player.place(cursorPosX, cursorPosY, cursorPosZ);
                                }
                            } else {
                                player.place(cursorPosX, cursorPosY, cursorPosZ);
                            }

                            // Entities carried over from the previous area are re-added here. Type
                            // 9 entities move to the node named by rgbBuffer[1] or rgbBuffer[2],
                            // chosen by params[2], or to the player when that node is absent.
                            for (int k = 0; k < pendingCount; k++) {
                                if (entityBuffer[k] != null) {
                                    Sprite node;
                                    if ((node = entityBuffer[k]).type == 9) {
                                        int slot;
                                        if (node.params[2] == 0) {
                                            slot = 1;
                                        } else {
                                            slot = 2;
                                        }

                                        Sprite target2;
                                        if ((target2 = findNodeById(rgbBuffer[slot])) != null) {
                                            node.moveTo(target2.x, target2.y);
                                            node.setFacing(target2.params[0]);
                                        } else {
                                            node.moveTo(player.x, player.y);
                                        }
                                    }

                                    addNode(node);
                                }
                            }

                            entityBuffer = null;
                            pendingCount = 0;
                            active = true;
                        } catch (Exception e) { }

                        setLoadPhase(2);
                        loadStep = 15;
                    } else if (nextState < 3 + skippedCount) {
                        clearBonusState();
                        // loadStep serves as a progress percentage here, moving from 15 toward 95.
                        // With skippedCount 4 and nextState 5, it is 15 + 80 * 2 / 4 = 55.
                        loadStep = 15 + (80 * (nextState - 3)) / skippedCount;
                    } else if (nextState == 3 + skippedCount) {
                        for (int i = 0; i < actorCount; i++) {
                            actors[i].init();
                        }

                        spawnCount = 0;
                        stopHint(-1);
                        if (mode2 == 13) {
                            addNode(player);
                            addNode(hovered = createNode(201));
                            addNode(heldPiece = createNode(202));
                            centerOnPlayer(true);
                            bonusX = 0;
                            bonusY = 0;
                            triggerEvent(9);
                            if (currentTile != Integer.MIN_VALUE) {
                                saveState2(false);
                            }

                            if (gameMode == 0) {
                                saveOrLoadSlot(1, true);
                            } else {
                                saveState(true);
                            }

                            saveOrLoadSlot(0, true);
                            renderer.update();
                            clearSelection();
                            updateRoute();
                        } else {
                            // 88 and 104 are half of the 176 by 208 buffer, so the camera is
                            // centred on the screen's midpoint.
                            focusCamera(88, 104);
                        }

                        loadStep = 100;
                        inputLocked = false;
                    } else if (nextState == 4 + skippedCount) {
                        enterPhase(false, mode2);
                    }
                } catch (Exception e) { }
                return;

            case 12:
                player.place(cursorPosX, cursorPosY, cursorPosZ);
                enterPhase(false, 13);
                return;

            case 13: {
                hintStep++;

                // One bit per tutorial hint
                hintLoop:
                for (int bitLoop = 0; bitLoop < 23; bitLoop++) {
                    int bit = 1 << bitLoop;

                    if (isHintActive(bit)) {
                        switch (bit) {
                        case 2:
                            if (target != null && target.type == 2) {
                                // A marker node is placed on the focused target, on layer 2, with
                                // timer 62.
                                showHelpTip(2, 583, 0);
                                if ((focusTarget = target) == null) {
                                    stopHint(bit);
                                    break hintLoop;
                                }

                                (dialogItem = createNode(5)).timer = 62;
                                dialogItem.setFrame(1);
                                dialogItem.x = focusTarget.x;
                                dialogItem.y = focusTarget.y;
                                dialogItem.layer = 2;
                                addNode(dialogItem);
                            }
                            break;

                        case 4:
                            if (player.action == 6 && player.attrs[2] == 18) {
                                showHelpTip(4, 584, 0);
                            }
                            break;

                        case 32:
                            if (dragState == 1 && player.params[2] <= 62) {
                                showHelpTip(32, 587, 0);
                            }
                            break;

                        case 64:
                            if (dragState == 0 && player.params[2] <= 62 && selectedItem2 == 0) {
                                showHelpTip(64, 589, 0);
                            }
                            break;

                        case 128:
                            if (dragState == 1 && player.params[2] <= 62 && selectedItem2 == 1) {
                                showHelpTip(128, 590, 0);
                            }
                            break;

                        case 256:
                            if (!animating && dragState == 1 && player.params[2] <= 62 && bonusCounts[3] > 0) {
                                showHelpTip(256, 591, 0);
                            }
                            break;

                        case 0x400:
                            if (dragState == 3 && bonusCounts[1] > 0 && target != null && target.type == 12) {
                                showHelpTip(1024, 593, 0);
                            }
                            break;

                        case 0x800:
                            if (dragState == 1 && target != null && target.type == 12) {
                                showHelpTip(2048, 594, 0);
                            }
                            break;

                        case 0x1000:
                            if (selectedItem2 == 2) {
                                showHelpTip(4096, 595, 0);
                            }
                            break;

                        case 0x10000:
                            if (dragState == 0) {
                                showHelpTip(65536, 599, 0);
                            }
                            break;

                        case 0x80000:
                            if (dragState == 0 && eventState >= 100) {
                                showHelpTip(524288, 602, 0);
                            }
                            break;

                        default:
                            break;
                        }
                    } else if ((activeEffects & bit) != 0) {
                        switch (bit) {
                        case 1:
                            effectMask = 0;
                            if (eventId != Integer.MIN_VALUE && lastEventArg >= 0 && lastEventResult >= 0) {
                                // An odd octant lies between two even ones, so it sets both
                                // neighbouring masks. An even octant sets one. The branch runs
                                // only when an event id is recorded and both event coordinates are
                                // non-negative.
                                int octant = octantOf(lastEventArg - player.x, lastEventResult - player.y);
                                int evenDir = ((octant / 2) << 1);
                                int oddDir = -1;
                                if ((octant & 1) != 0) {
                                    oddDir = (octant + 1) % 8;
                                }

                                // Java binds minus tighter than &, so the index is (5 - dir / 2) &
                                // 3. For octant 3, evenDir is 2, which gives index (5 - 1) & 3 =
                                // 0, and oddDir is 4, which gives (5 - 2) & 3 = 3. For octant 0
                                // the index is 5 & 3 = 1.
                                effectMask |= Sprite.directionMasks[5 - (evenDir >> 1) & 3];
                                if (oddDir != -1) {
                                    effectMask |= Sprite.directionMasks[5 - (oddDir >> 1) & 3];
                                }
                            }
                            continue;

                        case 2:
                            if (hasFlagA(0x1010) && target == focusTarget) {
                                dismissHint(2);
                            }
                            continue;

                        case 4:
                            if (player.action == 6 && player.attrs[2] == 18) {
                                if (hintDialog != null) {
                                    showMessage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    lastPointerIndex = 0;
                                    comboCount = 0;
                                    hintDialog = null;
                                }

                                if (target != null && hitCount == target.state[4]) {
                                    dismissHint(4);
                                }
                            }
                            continue;

                        case 8:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    gameType = 8;
                                    setPendingFlags(197116);
                                    effectFrame = 0;
                                }
                                break;

                            case 8:
                                if (target == null) {
                                    stopHint(bit);
                                } else if (player.action == 6) {
                                    dismissHint(bit);
                                }

                                if (hasFlagA(0x1010)) {
                                    if (effectFrame < 10) {
                                        effectFrame++;
                                    }
                                } else {
                                    effectFrame = 0;
                                }
                                break;
                            }
                            continue;

                        case 16:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    gameType = 8;
                                    setPendingFlags(2088956);
                                    hintStep = 0;
                                }
                                break;

                            case 8:
                                if (focusTarget != null) {
                                    int dx = focusTarget.x - target.x;
                                    int dy = focusTarget.y - target.y;

                                    // The hint clears once the two nodes are less than 30 pixels
                                    // apart (900 is 30 squared).
                                    if (dx * dx + dy * dy < 900) {
                                        dismissHint(bit);
                                    }
                                } else {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 32:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showMessage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    gameType = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (player.isBusy()) {
                                    hintDialog = Util.getString(588, hintDialog);
                                    showMessage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    dismissHint(32);
                                } else if (dragState == 1 && selectedItem2 == 4) {
                                    // -131073 is ~0x20000, so any held flag except 0x20000 counts.
                                    if (hasFlagHeld(-131073)) {
                                        showMessage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    }
                                } else {
                                    stopHint(32);
                                }
                                break;
                            }
                            continue;

                        case 64:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showMessage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    gameType = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (selectedItem2 != 0) {
                                    stopHint(64);
                                } else if (hasFlagHeld(0x20000)) {
                                    dismissHint(64);
                                } else if (hasFlagHeld(-131073)) {
                                    showMessage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                }
                                break;
                            }
                            continue;

                        case 128:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showMessage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    gameType = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (player.isMoving()) {
                                    dismissHint(128);
                                } else if (selectedItem2 != 1) {
                                    stopHint(128);
                                } else if (hasFlagHeld(-131073)) {
                                    queueMessage(hintDialog, 1, Integer.MIN_VALUE);
                                }
                                break;
                            }
                            continue;

                        case 256:
                            if (hintDialog != null) {
                                showDialog(hintDialog);
                                hintDialog = null;
                            }

                            dismissHint(256);
                            continue;

                        case 0x400:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    gameType = 8;
                                    startPath();
                                    setPendingFlags(1032190);
                                }
                                break;

                            case 8:
                                if (hasFlagHeld(43535)) {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 0x800:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    gameType = 8;
                                    setPendingFlags(2097150);
                                    (dialogItem = createNode(5)).timer = 62;
                                    dialogItem.setFrame(0);
                                    dialogItem.x = player.x;
                                    dialogItem.y = player.y;
                                    dialogItem.layer = 2;
                                    addNode(dialogItem);
                                }
                                break;

                            case 8:
                                if (hasFlagHeld(128)) {
                                    hintStep = 0;
                                    removeNode(dialogItem);
                                    gameType = 9;
                                }
                                break;

                            case 9:
                                // Ten frames after flag 128 is seen, the hint is dismissed.
                                if (hintStep >= 10) {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 0x1000:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    gameType = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (dragState == 3 || dragState == 4) {
                                    gameType = 3;
                                } else if (selectedItem2 != 2) {
                                    stopHint(4096);
                                } else if (hasFlagHeld(-131073)) {
                                    showDialog(hintDialog);
                                }
                                break;

                            case 3:
                                if (hasFlagHeld(43535)) {
                                    dismissHint(4096);
                                }
                                break;
                            }
                            continue;

                        case 8192:
                            switch (gameType) {
                            case 1:
                                setPendingFlags(2097150);
                                gameType = 5;
                                lastBX = cameraX;
                                lastBY = cameraY;
                                focusAt(focusTarget.x, focusTarget.y);
                                break;

                            case 4:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    hintDialog = null;
                                }

                                if ((flags & 2) == 0) {
                                    gameType = 11;
                                    focusActor(player, 0, 0);
                                    dismissHint(bit);
                                }
                                break;

                            case 5:
                                // The camera has settled when it stays at the same position for
                                // two frames in a row. The hint then waits on hintStep.
                                if (cameraX == lastBX && cameraY == lastBY) {
                                    gameType = 10;
                                    hintStep = 0;
                                }

                                lastBX = cameraX;
                                lastBY = cameraY;
                                break;

                            case 10:
                                // hintStep grows once per frame, so this waits six frames after
                                // the camera settles.
                                if (hintStep >= 6) {
                                    gameType = 4;
                                }
                                break;
                            }
                            continue;

                        case 16384:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    hintDialog = null;
                                    setPendingFlags(2097150);
                                }

                                if ((flags & 2) == 0) {
                                    gameType = 5;
                                    lastBX = cameraX;
                                    lastBY = cameraY;
                                    focusAt(focusTarget.x, focusTarget.y);
                                }
                                break;

                            case 5:
                                if (cameraX == lastBX && cameraY == lastBY) {
                                    gameType = 10;
                                    hintStep = 0;
                                }

                                lastBX = cameraX;
                                lastBY = cameraY;
                                break;

                            case 10:
                                if (hintStep >= 6) {
                                    focusActor(player, 0, 0);
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 65536:
                            switch (gameType) {
                            case 1:
                                if (hintDialog != null) {
                                    showDialog(hintDialog);
                                    gameType = 2;
                                    setPendingFlags(197118);
                                }
                                break;

                            case 2:
                                if (hasFlagHeld(32)) {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            // Unlike the other running hints, which end with continue, this one
                            // breaks, so after its own switch it also runs the shared gameType
                            // switch below in the same frame.
                            break;

                        case 524288:
                        case 1048576:
                        case 2097152:
                            break;

                        default:
                            continue;
                        }

                        // Shared step sequence for hints that break out of the switch above. Step
                        // 1 shows the dialog and moves to 2. Step 2 waits for flag 32 and moves to
                        // 7. Step 7 dismisses the hint once bit 16 of flags is clear.
                        switch (gameType) {
                        case 1:
                            if (hintDialog != null) {
                                showDialog(hintDialog);
                                gameType = 2;
                                setPendingFlags(2097150);
                            }
                            break;

                        case 2:
                            if (hasFlagHeld(32)) {
                                gameType = 7;
                            }
                            break;

                        case 7:
                            if ((flags & 16) == 0) {
                                dismissHint(bit);
                            }
                            break;
                        }
                    }
                }

                // pendingAlerts is cleared before the actor updates so that each frame's count
                // starts at zero. Actors before firstSelectableIndex are not updated here.
                pendingAlerts = 0;
                for (int index = firstSelectableIndex; index < actorCount; index++) {
                    actors[index].update();
                }

                // An alert is shown when alerts are enabled, or when more alerts are pending than
                // bonusCounts[5].
                if (pendingAlerts > 0) {
                    if (Sprite.alertsEnabled()) {
                        showAlert(318, 1, 289, 1, 2);
                    } else if (bonusCounts[5] < pendingAlerts) {
                        showAlert(318, 1, 289, 1, 2);
                    }
                }

                renderer.update();
                updateFocus();
                updateCamera();
                processInput();
                switch (dragState) {
                case 0:
                    if (isOptionSet(0) && player.params[2] <= 31 && player.params[5] == 0 && bonusCounts[2] > 0) {
                        triggerAction(0, 1, 3);
                    } else {
                        triggerAction(0, 2, 3);
                        if (isOptionSet(2) && bonusCounts[0] > 0) {
                            triggerAction(2, 1, 2);
                        }
                    }
                    break;

                case 1:
                case 2:
                    if (isOptionSet(0) && player.params[2] <= 31 && player.params[5] == 0 && bonusCounts[2] > 0) {
                        triggerAction(0, 1, 3);
                    } else {
                        triggerAction(0, 2, 3);
                        if (!player.isMoving() && !player.isBusy()) {
                            if (isOptionSet(1) && target != null && target.type == 33 && bonusCounts[4] > 0) {
                                triggerAction(1, 1, 2);
                            } else if (isOptionSet(4) && (player.attrs[10] & 16384) != 0) {
                                triggerAction(4, 1, 2);
                            }
                        }
                    }

                    // States 2 and 4 end after stateTimer reaches 10. Comboing (comboState 1)
                    // chains into triggerCombo, and state 2 otherwise returns to 0.
                    if (dragState == 2) {
                        if (stateTimer >= 10) {
                            if (comboState == 1) {
                                triggerCombo();
                            } else {
                                setState(0);
                            }
                        }
                    }
                    break;

                case 4:
                    if (stateTimer >= 10) {
                        if (comboState == 1) {
                            triggerCombo();
                        } else {
                            setState(comboState);
                        }
                    }
                    break;
                }

                stateTimer++;

                // Three goal slots are checked, but only those with an id and at level 1. lastSeen
                // picks the goal kind.
                for (int i = 0; i < 3; i++) {
                    if (slotIds[i] != -1 && slotLevel[i] == 1) {
                        int slotId = slotIds[i];
                        int slotValue = lastSeen[i];
                        int slotLv = slotLevel[i];
                        int[] slotItems = itemData[i];
                        int id = slotId;
                        int value = slotValue;
                        int lv = slotLv;
                        int[] items = slotItems;
                        int slotIdx = i;

                        if (lv == 1) {
                            boolean ok = true;

                            switch (value) {
                            case 1:
                                if (slotCooldown[slotIdx] <= 0) {
                                    // items holds groups of four ints: kind, subject, need,
                                    // progress. Only kind 4 entries are checked, and the first
                                    // unmet one stops the scan.
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int need = items[j + 2];
                                            if (items[j + 3] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    // When every goal is met, completion is delayed by ten frames.
                                    // While the countdown runs the goals are not re-checked, and
                                    // at zero the slot moves to level 2.
                                    if (ok) {
                                        slotCooldown[slotIdx] = 10;
                                    }
                                } else {
                                    slotCooldown[slotIdx]--;
                                    if (slotCooldown[slotIdx] <= 0) {
                                        setSlot(slotIdx, id, 2);
                                    }
                                }
                                break;

                            case 4:
                                if (slotCooldown[slotIdx] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4 && items[j + 3] != 1) {
                                            ok = false;
                                            break;
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[slotIdx] = 10;
                                    }
                                } else {
                                    slotCooldown[slotIdx]--;
                                    if (slotCooldown[slotIdx] <= 0) {
                                        setSlot(slotIdx, id, 2);
                                    }
                                }
                                break;

                            case 7:
                                if (slotCooldown[slotIdx] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int itemA = items[j + 1];
                                            int need = items[j + 2];

                                            // Progress is counted here as well, but only for a
                                            // type 2 event source whose target matches the entry's
                                            // subject.
                                            if (eventSource == 2 && itemA == eventTarget) {
                                                items[j + 3]++;
                                            }

                                            if (items[j + 3] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[slotIdx] = 10;
                                    }
                                } else {
                                    slotCooldown[slotIdx]--;
                                    if (slotCooldown[slotIdx] <= 0) {
                                        setSlot(slotIdx, id, 2);
                                    }
                                }
                                break;

                            case 8:
                                if (slotCooldown[slotIdx] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int itemA = items[j + 1];
                                            // Needs are stored in hundreds, so a need of 3 is
                                            // compared against 300.
                                            int need = items[j + 2] * 100;

                                            switch (itemA) {
                                            case 0:
                                                if (bufferIndex < need) {
                                                    ok = false;
                                                }
                                                break;

                                            case 1:
                                                if (bufferCount < need) {
                                                    ok = false;
                                                }
                                                break;

                                            case 2:
                                                if (eventParamC < need) {
                                                    ok = false;
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[slotIdx] = 10;
                                    }
                                } else {
                                    slotCooldown[slotIdx]--;
                                    if (slotCooldown[slotIdx] <= 0) {
                                        setSlot(slotIdx, id, 2);
                                    }
                                }
                                break;

                            case 13:
                                if (slotCooldown[slotIdx] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4 && items[j + 3] != 1) {
                                            ok = false;
                                            break;
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[slotIdx] = 10;
                                    }
                                } else {
                                    slotCooldown[slotIdx]--;
                                    if (slotCooldown[slotIdx] <= 0) {
                                        setSlot(slotIdx, id, 2);
                                    }
                                }
                                break;

                            case 16:
                                // This kind completes at once with no cooldown. It requires every
                                // listed node's state[6] to equal its state[9].
                                for (int j = 0; j < items.length; j += 4) {
                                    Sprite item;
                                    if (items[j] == 4 && (item = findNodeById(items[j + 1])).state[6] != item.state[9]) {
                                        ok = false;
                                        break;
                                    }
                                }

                                if (ok) {
                                    setSlot(slotIdx, id, 2);
                                }
                                break;

                            case 17:
                                if (slotCooldown[slotIdx] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int need = items[j + 2];
                                            if (items[j + 3] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[slotIdx] = 10;
                                    }
                                } else {
                                    slotCooldown[slotIdx]--;
                                    if (slotCooldown[slotIdx] <= 0) {
                                        setSlot(slotIdx, id, 2);
                                    }
                                }
                                break;

                            case 18:
                                if (slotCooldown[slotIdx] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int itemA = items[j + 1];
                                            int need = items[j + 2];
                                            // The subject indexes bonusCounts, so it must be below
                                            // 41.
                                            if (bonusCounts[itemA] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[slotIdx] = 10;
                                    }
                                } else {
                                    slotCooldown[slotIdx]--;
                                    if (slotCooldown[slotIdx] <= 0) {
                                        setSlot(slotIdx, id, 2);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                frameCounter++;
                alertTimer++;
                if (alertMask != 0) {
                    // At most one alert is queued per frame, and queuing one resets alertTimer.
                    // Bits 7 to 17 wait until more than 10 frames have passed since the last
                    // alert.
                    for (int alertBit = 0; alertBit < 18; alertBit++) {
                        if (alertTimer <= 10 && alertBit > 6) {
                            break;
                        }

                        if ((alertMask & (1 << alertBit)) != 0) {
                            Text message = new Text(200, 0);
                            if (alertBit != Integer.MIN_VALUE) {
                                // Titles start at string 545 and bodies at 563, one per bit. Bits
                                // 0 to 17 line up with the 545 to 562 entries of menuLayout[3].
                                Text title = Util.getString(545 + alertBit, null);
                                message.append(title);
                                message.append(" : ");
                                message.append(Util.getString(563 + alertBit, title));
                                queueMessage(message, 1, 582);
                            }

                            alertMask &= ~(1 << alertBit);
                            alertTimer = 0;
                            break;
                        }
                    }
                }

                advanceElapsed();
                return;
            }

            // This mode moves the camera and reads input without updating actors, hints or goals.
            case 14:
                updateFocus();
                updateCamera();
                processInput();
                advanceElapsed();
                return;

            // Modes 16 and 19 break instead of returning, so they reach the shared back-key
            // handling after the switch.
            case 16:
                break;

            case 18:
                if (hasFlagPressed(0x880060)) {
                    // Pressing 32 along with the confirm key clears state and deletes the save
                    // store. Either way the screen moves to mode 16.
                    if (hasFlagPressed(32)) {
                        clearState();
                        deleteSaveStore();
                        idleCounter = 0;
                    }

                    resetInput(0);
                    setState2(16);
                }
                return;

            case 19:
                if (activeSelection.isRunning()) {
                    activeSelection.run();
                } else {
                    setState2(7);
                }
                break;

            case 20:
                if (hasFlagPressed(0x880040)) {
                    resetInput(0);
                    setState2(7);
                }

                handleScrollPanel();
                return;

            case 22:
                // pending is clamped at zero so the countdown cannot go negative.
                pending = Math.max(pending - frameDelta, 0);
                if (pending == 0 || hasFlagPressed(0x1030)) {
                    renderer.reset();
                    renderer.clear();
                    renderer.flush();
                    SDKMIDlet.a();
                    resetInput(0);
                }

                handleListScroll();
                return;

            case 23:
                if (activeSelection == null) {
                    openMoreGames();
                }

                try {
                    clearBonusState();
                    loadStep++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only an exact match ends this phase, so loadStep must be below loadStepCount
                // when mode 23 starts.
                if (loadStep == loadStepCount) {
                    loadStep = loadStepCount;
                    setState2(7);
                    // Integer.MIN_VALUE marks that no tile is current, so the next tile load skips
                    // saving the previous one.
                    currentTile = Integer.MIN_VALUE;
                    mode2 = 7;
                    menuScroll = 0;
                    active2 = false;
                }
                return;

            case 24:
                if (hasFlagPressed(0x880040)) {
                    resetInput(0);
                    setState2(7);
                    return;
                }

                handleScrollPanel();
                return;

            case 25:
                return;

            case 26:
                updateFocus();
                updateCamera();
                advanceElapsed();
                // Mode 1 counts up for 11 frames. It keeps delayMode when the destination is 13.
                if (delayMode == 1) {
                    if (++delayCounter > 10) {
                        if (nextStateAfterDelay != 13) {
                            delayMode = 0;
                        }

                        setState2(nextStateAfterDelay);
                    }
                } else if (delayMode == 2 && --delayCounter <= 0) {
                    delayMode = 0;
                    if (nextStateAfterDelay == 13) {
                        enableMode(2);
                    }

                    setState2(nextStateAfterDelay);
                }
                return;

            default:
                return;
            }

            // Reached only from modes 16 and 19. The back key saves slot 0 and returns to the
            // menu.
            if (hasFlagPressed(0x880040)) {
                saveOrLoadSlot(0, true);
                resetInput(0);
                idleCounter = 0;
                setState2(7);
            }

            handleInput();
            resetInput(0);
        } catch (Exception e) { }
    }

    /**
     * Resets the clip to the whole 176 by 208 buffer before filling, so a clip left from earlier
     * drawing cannot leave part of the frame unpainted.
     */
    private static void drawScreen() {
        currentBoard.setClip(0, 0, 176, 208);
        currentBoard.setColor(0);
        currentBoard.fillRect(0, 0, 176, 208);
    }
}
