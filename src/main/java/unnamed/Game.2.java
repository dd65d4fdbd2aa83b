package unnamed;

public final class Game implements Listener, Callback {
    private static boolean paused = false;
    private static int stateCounter;
    private static int inputDelay;
    private static long lastTick;
    private static int cursorIndex;
    private static int mode2;
    private static boolean dirty;
    static int cameraY;
    private static int cursor;
    private static int spawnIndex;
    private static int spawnTimer;
    private static int actionCount = 0;
    static Sprite[] actors = new Sprite[320];
    static int actorCount = 0;
    static int activeCount = 0;
    private static int firstSelectableIndex = 0;
    private static short[] nodeSlots;
    private static int loadCounter;
    static Sprite player;
    static Sprite target;
    static Sprite hovered;
    static Sprite heldPiece;
    static int flags;
    private static short[] altSlots;
    private static short[] altNodes;
    private static int optionBits = 31;
    public static int[] hitBox = null;
    public static final int[] offsetTable = {0, 4, 2};
    public static int score = 0;
    public static int configFlags;
    private static short[] itemIds = {282, 276, 277, 291};
    static int eventParamC;
    private static boolean animating = false;
    private static short[] softKeyActions = {297, 280, 297, 287, 297, 287, 581, 287};
    private static short[][] menuLayout = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
            {321, 322, 323, 324, 325, 326, 327},
            {545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
    private static int[] levelTable;
    private static int[] dX1;
    private static int[] dY1;
    private static int[] animFrames;
    private static int[] animCounts;
    private static short[] objectOrder;
    static TileLayer[] sprites;
    private static int skippedCount;
    private static int orderIndex;
    private static short[] buttonData;
    private static int[] configOffsets;
    private static short[][] blockRanges;
    private static int currentIndex;
    private static int coinCount;
    private static byte[][] gridCosts;
    private static int savedMapId;
    private static int currentTile;
    private static int pendingSelection;
    private static int levelStreamId;
    private static int mapStreamId;
    private static short[] tileTypes;
    private static byte[] saveData;
    private static byte[] backupData;
    private static int focusIndex;
    public static CommandReader renderer;
    private static byte[] encodeBuffer;
    private static byte[][] cacheBytes;
    private static byte[] cacheDirty;
    private static short cacheLimit;
    private static int bufferPos;
    private static short slotCount;
    private static short[] routeData;
    public static int eventId;
    private static int gameMode;
    static int comboCount;
    private static int comboState;
    private static short[] treeData;
    private static int[] slotValues;
    static int[] slotIds;
    static int[] slotLevel;
    private static int[] lastSeen;
    private static int[][] itemData;
    private static int[] slotCooldown;
    private static int[][] entryTable;
    private static boolean introDone;
    private static int elapsed;
    private static int pendingY2;
    private static int pendingZ;
    public static int collected;
    private static short lastInput;
    public static int enabledMask;
    private static GameCanvas activeSelection;

    // Flag 2048 marks a layer as needed for the scene, flag 4096 marks it as loaded.
    private static void resetFlags(int mode) {
        int i;
        TileLayer layer;

        // Restarting orderIndex makes processNextPending walk objectOrder from the start against
        // the new 2048 marks.
        orderIndex = 0;
        skippedCount = 0;
        // Only the first 80 layers are cleared, so the mode marks below replace the previous
        // scene's marks instead of adding to them.
        for (i = 0; i < 80; i++) {
            if ((layer = sprites[i]) != null) {
                layer.flags &= ~2048;
            }
        }
        // These three layers are marked in every mode.
        sprites[2].flags |= 2048;
        sprites[17].flags |= 2048;
        sprites[64].flags |= 2048;
        if (mode == 0) {
            sprites[54].flags |= 2048;
            sprites[53].flags |= 2048;
        } else if (mode == 1) {
            sprites[54].flags |= 2048;
            sprites[53].flags |= 2048;
            sprites[61].flags |= 2048;
        } else if (mode == 2) {
            sprites[0].flags |= 2048;
            sprites[7].flags |= 2048;
            sprites[14].flags |= 2048;
            sprites[3].flags |= 2048;
            sprites[1].flags |= 2048;
            sprites[11].flags |= 2048;
            sprites[49].flags |= 2048;
            sprites[15].flags |= 2048;
            sprites[13].flags |= 2048;
            sprites[70].flags |= 2048;
            sprites[62].flags |= 2048;
            sprites[37].flags |= 2048;
            sprites[9].flags |= 2048;
            if ((configFlags & 32) != 0) {
                sprites[18].flags |= 2048;
            }
            if (actors != null) {
                for (i = 0; i < actorCount; i++) {
                    actors[i].markResources();
                }
            }
            if (focusIndex >= 0) {
                sprites[focusIndex].flags |= 2048;
            }
        }
        // objectOrder holds (frame, layer index) pairs. A needed layer that is not loaded is only
        // counted here; processNextPending loads it later. A loaded layer that is no longer needed
        // is released now.
        for (i = 0; i < objectOrder.length; i += 2) {
            if (((layer = sprites[objectOrder[(i + 1)]]).flags & 2048) == 0) {
                if ((layer.flags & 4096) != 0) {
                    layer.release();
                }
            } else if ((layer.flags & 4096) == 0) {
                skippedCount++;
            }
        }
        return;
    }

    /**
     * Loads at most one missing layer per call and steps past every pair it checks, so repeated
     * calls spread loading over several ticks. Once orderIndex reaches the end, a call only runs
     * the collector.
     */
    private static void processNextPending() {
        while (orderIndex < objectOrder.length) {
            TileLayer layer;
            layer = sprites[objectOrder[orderIndex + 1]];
            if ((layer.flags & 2048) != 0) {
                if ((layer.flags & 4096) == 0) {
                    layer.loadFrame(objectOrder[orderIndex]);
                    orderIndex += 2;
                    break;
                }
                orderIndex += 2;
            } else {
                orderIndex += 2;
            }
        }
        java.lang.System.gc();
        return;
    }

    /**
     * n should stay within 0..31. Java masks the shift count, so n = 32 tests bit 0.
     */
    private static boolean isBitClear(int n) {
        if ((coinCount & (1 << n)) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlagClear(int n) {
        if ((enabledMask & (1 << n)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the offset of this scene's 9-short record in buttonData (index 3 gives 27), or -1 if
     * any load step throws. Entries 1, 2, 4, 5, 6 and 8 of the record are used here and by
     * startLevel.
     */
    private static int loadScene(int index) {
        resetSlots();
        flags = 0;
        player = null;
        target = null;
        hovered = null;
        heldPiece = null;
        comboCount = 0;
        comboState = 0;
        currentTile = Integer.MIN_VALUE;
        configFlags = configOffsets[index];
        eventId = Integer.MIN_VALUE;
        animating = false;
        optionBits = 31;
        currentIndex = index;
        // hitBox is created only once, so score is zeroed only on the first scene load.
        if (hitBox == null) {
            hitBox = new int[3];
            score = 0;
            fillArray(hitBox, -1);
        }
        // With offsetTable {0, 4, 2}, configFlags with only bit 4 set gives hitBox {-1, 4, -1}.
        if (gameMode == 1 || currentIndex == 0) {
            for (int i = 0; i < offsetTable.length; i++) {
                if ((configFlags & 1 << offsetTable[i]) != 0) {
                    hitBox[i] = offsetTable[i];
                } else {
                    hitBox[i] = -1;
                }
            }
        }
        try {
            int base = currentIndex * 9;
            short[] range;
            // Row 0 of blockRanges holds the common scripts, so scene n uses row n + 1. Each row
            // is a half-open range [start, end).
            for (int i = (range = blockRanges[currentIndex + 1])[0]; i < range[1]; i++) {
                loadScript(i);
            }
            short routeId;
            if ((routeId = buttonData[base + 1]) != -1) {
                ResourceStream stream;
                int length = (stream = new ResourceStream(routeId)).length();
                bufferPos = 0;
                slotCount = 0;
                // Each route entry is 7 bytes: short, byte, short, short
                for (int i = 0; i < length; i += 7) {
                    short first = stream.readShort();
                    int gridIndex = stream.read();
                    short third = stream.readShort();
                    short fourth = stream.readShort();
                    // Each slot takes 4 shorts in routeData, so slot 2 starts at 8. The byte field
                    // is replaced by the map id found at gridCosts row entry gridIndex * 3.
                    int offset = slotCount << 2;
                    routeData[offset] = first;
                    routeData[offset + 1] = (short) gridCosts[currentIndex][gridIndex * 3];
                    routeData[offset + 2] = third;
                    routeData[offset + 3] = fourth;
                    slotCount++;
                }
                stream.close();
            }
            if (buttonData[base + 2] != -1) {
                short treeId = buttonData[base + 2];
                ResourceStream stream;
                // A resource with an odd length leaves its last byte unread.
                treeData = new short[(stream = new ResourceStream(treeId)).length() >> 1];
                for (int i = 0; i < treeData.length; i++) {
                    treeData[i] = stream.readShort();
                }
                stream.close();
                slotValues = new int[3];
                slotIds = new int[3];
                slotLevel = new int[3];
                lastSeen = new int[3];
                itemData = new int[3][];
                slotCooldown = new int[3];
                entryTable = new int[5][2];
                resetEntryCounts();
            }
            short resourceId;
            if ((resourceId = buttonData[base + 8]) != -1) {
                ResourceLoader.load(resourceId);
            }
            short commandId;
            if ((commandId = buttonData[base + 4]) > 0) {
                sendCommandArgs(commandId, 0, 0);
                renderer.process();
            }
            System.gc();
            return base;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void startLevel(int index) {
        activeSelection = null;
        unloadLevel();
        resetHud();
        introDone = true;
        elapsed = 0;
        pendingY2 = 0;
        pendingZ = 0;
        collected = 0;
        lastInput = 0;
        int base = loadScene(index);
        enterMap(buttonData[base + 5], buttonData[base + 6]);
        setState(10);
    }

    private static void reloadLevel(int index) {
        activeSelection = null;
        eventId = Integer.MIN_VALUE;
        unloadLevel();
        resetHud();
        loadScene(index);
        if (gameMode == 0) {
            startMode(1, false);
        } else {
            startAltMode(false);
        }
        travelTo(savedMapId, false);
    }

    private static void saveLevelState(boolean markVisited) {
        int tailCount = 0;
        // The whole array is copied first so the in-place reordering can be undone at the end.
        Sprite[] backup = new Sprite[320];
        for (int i = 0; i < 320; i++) {
            backup[i] = actors[i];
        }
        // Persistent actors move to their save slot; those without one go to the end of the array
        for (int i = 0; i < actorCount; i++) {
            Sprite actor;
            if ((actor = actors[i]) != null && actor.isPersistent()) {
                int slot;
                if ((slot = actor.saveSlot - 1) < 0) {
                    slot = 319 - tailCount++;
                }
                if (slot != i) {
                    actors[i] = actors[slot];
                    actors[slot] = actor;
                    // The actor swapped into position i has not been checked yet, so the same
                    // index is examined again.
                    i--;
                }
            }
        }
        ByteWriter writer;
        (writer = new ByteWriter()).setBuffer(encodeBuffer);
        if (markVisited) {
            cacheDirty[currentTile] = 1;
        }
        // Only the first cacheLimit positions are written. An empty or non-persistent position
        // becomes a single -1 byte, which keeps later slots at their positions.
        for (int i = 0; i < cacheLimit; i++) {
            Sprite actor;
            if ((actor = actors[i]) != null && actor.isPersistent()) {
                actor.write(writer);
            } else {
                writer.writeByte((byte) -1);
            }
        }
        // Tail records carry their type byte so they can be recreated without a fixed slot.
        writer.writeShort((short) tailCount);
        for (int i = 320 - tailCount; i < 320; i++) {
            writer.writeByte((byte) actors[i].type);
            actors[i].write(writer);
        }
        // The tile's cache array is reused when the encoded length is unchanged.
        if (cacheBytes[currentTile] == null || cacheBytes[currentTile].length != writer.length) {
            cacheBytes[currentTile] = new byte[writer.length];
        }
        System.arraycopy(writer.buffer, 0, cacheBytes[currentTile], 0, writer.length);
        writer.reset();
        for (int i = 0; i < 320; i++) {
            actors[i] = backup[i];
        }
    }

    private static void clearActors() {
        tileTypes = null;
        saveData = null;
        backupData = null;
        System.gc();
        // Only the first actorCount entries are cleared. Later entries keep whatever they held.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        System.gc();
        nodeSlots = new short[50];
        actorCount = 0;
        activeCount = 0;
        firstSelectableIndex = 0;
        loadCounter = 0;
        actionCount = 0;
        spawnIndex = 0;
        spawnTimer = 0;
    }

    private static void travelTo(int mapId, boolean deferred) {
        byte[] entries = gridCosts[currentIndex];
        int i = 0;
        int entry;
        // Each gridCosts row is a run of (map id, level stream, map stream) triples, and only the
        // first byte of each triple is matched. A match at byte 6 gives entry 2.
        while (true) {
            if (i >= entries.length) {
                entry = Integer.MIN_VALUE;
                break;
            }
            if (entries[i] == mapId) {
                entry = i / 3;
                break;
            }
            i += 3;
        }
        pendingSelection = entry;
        // An unknown map leaves pendingSelection at Integer.MIN_VALUE and changes no state.
        if (entry == Integer.MIN_VALUE) {
            return;
        }
        byte[] links = gridCosts[currentIndex];
        // Travelling to the tile already shown goes to state 12 and skips the stream setup and the
        // player reset below.
        if (pendingSelection == currentTile) {
            mode2 = 13;
            changeState(true, 12);
            return;
        }
        int offset = pendingSelection * 3;
        byte levelStream = links[offset + 1];
        byte mapStream = links[offset + 2];
        levelStreamId = levelStream;
        mapStreamId = mapStream;
        mode2 = 13;
        // A combo count of exactly 3 survives the move. Any other count is cleared.
        if (comboCount != 3) {
            comboCount = 0;
            comboState = 0;
        }
        if (player != null) {
            player.setAction(0);
        }
        setHighlight(-1, 0);
        if (target != null) {
            target = null;
        }
        if (deferred) {
            changeState(true, 11);
            return;
        }
        setState(11);
    }

    private static void loadCommonScripts() {
        short[] range;
        for (int i = (range = blockRanges[0])[0]; i < range[1]; i++) {
            loadScript(i);
        }
    }

    private static void loadScript(int index) {
        byte[] data = ResourceStream.readResource(index);
        renderer.runScript(data);
    }

    public static int sendCommand(int id, int value) {
        int[] args;
        (args = new int[1])[0] = value;
        renderer.dispatch(id, args, 1);
        return 0;
    }

    /**
     * Always dispatches four arguments, with the last two zero. Both send methods return 0.
     */
    public static int sendCommandArgs(int command, int arg1, int arg2) {
        int[] args;
        (args = new int[4])[0] = arg1;
        args[1] = arg2;
        args[2] = 0;
        args[3] = 0;
        renderer.dispatch(command, args, 4);
        return 0;
    }
}
