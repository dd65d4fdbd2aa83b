package unnamed;

public final class MenuScreen implements Listener, Callback {

    private static boolean paused = false;
    private static int cursorRow;
    private static long lastTick;

    private static int mode;

    private static boolean paused2 = false;
    private static boolean dirty;

    private static final String[] storeNames = {"HPDH_OPTIONS", "HPDH_SAVE"};

    static int cameraY;

    private static FrameRect[] sprites2 = new FrameRect[24];
    private static byte[] actionFlags = new byte[8];

    static Sprite[] actors = new Sprite[320];
    static int actorCount = 0;
    static int activeCount = 0;
    private static int nextId = 0;
    private static short[] nodeSlots;
    private static int loadCounter;

    private static Sprite[] entityBuffer = null;
    private static int pendingCount = 0;
    static Sprite player;
    static Sprite target;
    static int flags;
    private static int lastPointerIndex = -1;
    private static int mode3;
    private static Font rightFont = new Font();
    private static int bannerOffsetY = -25;
    private static int bannerHeight = 0;

    private static int menuIndex;

    private static short[] itemIds = {282, 276, 277, 291};

    private static int menuType;
    private static int menuStage;
    private static int cursorRow3;
    private static int itemCount;
    private static int scrollOffset;
    private static int pendingY;

    static int bufferIndex;
    static int bufferCount;
    static int eventParamC;

    private static int attackBonus;
    private static int defenseBonus;
    private static int savedPosZ;
    private static boolean confirming;
    private static boolean ready;
    private static boolean blinking;
    private static boolean armed;
    private static int blinkTimer;
    private static int rowHeight;

    private static int[][] layouts = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9},
            {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13},
            {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};

    private static Object backdropMain;

    static TileLayer[] sprites;

    private static int[] auxValues;

    static Sprite createNode(final int id) {
        return new Sprite(id);
    }

    static int addNode(final Sprite node) {
        // The 320 limit matches the size of actors; a full table returns -1 and changes nothing.
        if (actorCount >= 320) {
            return -1;
        }
        final int index = actorCount;
        actors[index] = node;
        ++actorCount;
        // Keeps nextId above every id in use, so createNodeWithId hands out an id no stored node
        // has.
        if (nextId <= node.id) {
            nextId = node.id + 1;
        }
        return index;
    }

    static void removeNode(final Sprite n) {
        for (int i = 0; i < actorCount; ++i) {
            // Other nodes' links to the removed node are cleared so they do not keep pointing at
            // it.
            if (actors[i].linkedSprite != null && actors[i].linkedSprite == n) {
                actors[i].linkedSprite = null;
            }
            if (actors[i] == n) {
                if (target == actors[i]) {
                    actors[i].setBusy(false);
                    target = null;
                }
                actors[i] = null;
                --actorCount;
                // move the last node into the freed place and fix the slot table
                actors[i] = actors[actorCount];
                actors[actorCount] = null;
                for (int j = 0; j < loadCounter; ++j) {
                    if (nodeSlots[j] == i) {
                        nodeSlots[j] = -1;
                    } else if (nodeSlots[j] == actorCount) {
                        nodeSlots[j] = (short) i;
                    }
                }
            }
        }
    }

    public static Sprite findNodeById(final int id) {
        // 16000 stands for the player
        if (id == 16000) {
            return player;
        }
        if (id < 0) {
            return null;
        }
        for (int i = actorCount - 1; i >= 0; --i) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    static int createNodeWithId(final int id) {
        // The id passed in only reaches the constructor. The node is renumbered to nextId, which
        // addNode then advances by one.
        final int slot = nextId;
        final Sprite n = createNode(id);
        n.id = slot;
        n.group = 0;
        if (addNode(n) >= 0) {
            return slot;
        }
        return -1;
    }

    static int allocSlot(final Sprite node) {
        Sprite wanted = node;
        int index;
        int i;
        for (i = actorCount - 1, index = -1; i >= 0; --i) {
            if (actors[i] == wanted) {
                index = i;
                break;
            }
        }
        int found = index;
        // At most 50 slot entries exist; once 50 have been handed out this fails even if some hold
        // -1.
        if (found < 0 || found >= actorCount || loadCounter >= 50) {
            return -1;
        }
        int free = -1;
        // A node that already has a slot gets the same one back. Otherwise the last freed (-1)
        // entry is reused, and only when none exists is the table extended.
        for (int j = 0; j < loadCounter; ++j) {
            if (nodeSlots[j] == -1) {
                free = j;
            }
            if (nodeSlots[j] == found) {
                return j;
            }
        }
        if (free == -1) {
            free = loadCounter++;
        }
        nodeSlots[free] = (short) found;
        return free;
    }

    static Sprite getSlotNode(final int slot) {
        if (slot < 0 || slot >= loadCounter) {
            return null;
        }
        final short s;
        // A slot freed by removeNode holds -1 and yields null here.
        if ((s = nodeSlots[slot]) < 0 || s >= actorCount) {
            return null;
        }
        return actors[s];
    }

    private static boolean allIdle() {
        // Only nodes from activeCount upward are checked; one that is idle but not done makes this
        // false.
        for (int i = activeCount; i < actorCount; ++i) {
            if (actors[i] != null) {
                final Sprite node;
                if ((node = actors[i]).isIdle() && !node.isDone()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void clearTemporary() {
        for (int i = 0; i < pendingCount; ++i) {
            if (entityBuffer[i] != null) {
                // removeNode does nothing for a node that is no longer in actors.
                removeNode(entityBuffer[i]);
            }
        }
    }

    private static void drawFrame(final Graphics g, final int value, final int topId, final int bottomId) {
        // Opaque bands 0-35 and 173-208 surround a translucent (alpha 0xA0) middle 35-173.
        drawRowStrip(g, 0xFF000000, 0, 0, 176, 35);
        drawRowStrip(g, 0xA0000000, 0, 35, 176, 138);
        drawRowStrip(g, 0xFF000000, 0, 173, 176, 35);
        MenuScreen.sprites[2].drawCells(4, 88, 35, 0);
        MenuScreen.sprites[2].drawCells(4, 88, 173, 0);
        // Integer.MIN_VALUE means no value is drawn in the top band.
        if (value != Integer.MIN_VALUE) {
            ImageLoader.prepare(backdropMain);
            drawSprite(value, 88, 18, 1);
        }
        drawButtons(g, topId, bottomId);
    }

    private static void drawButtons(final Graphics g, final int topId, final int bottomId) {
        final TileLayer layer = MenuScreen.sprites[17];
        TileLayer.setRenderer(g);
        int offset = 0;
        // The bottom id is drawn at x 166 at the right edge, the top id at x 0; -1 skips that
        // button.
        if (bottomId != -1) {
            offset = 166;
        }
        if (topId != -1) {
            layer.drawCells(topId, 0, 194, 0);
        }
        if (bottomId != -1) {
            layer.drawCells(bottomId, offset, 194, 0);
        }
    }

    static void enableMode(final int modeIndex) {
        int bit = 0;
        // An index of -1 gives bit 0, which sets no flag but still saves the return state.
        if (modeIndex != -1) {
            bit = 1 << modeIndex;
        }
        if ((flags & bit) != 0x0) {
            return;
        }
        // 0xDFA marks the modes that switch to state 14 while active
        if (mode == 14) {
            if ((bit & 0xDFA) != 0x0) {
                return;
            }
        } else if (mode == 11) {
            mode3 = 13;
        } else {
            mode3 = MenuScreen.mode;
        }
        flags |= bit;
        if ((bit & 0xDFA) != 0x0) {
            setState2(14);
        }
        if (modeIndex == 3) {
            menuIndex = 0;
        }
        if (modeIndex == 4) {
            menuType = 0;
            menuStage = 0;
            cursorRow3 = 0;
            itemCount = 0;
            // Snapshot of the shared buffer values taken when this mode opens.
            attackBonus = MenuScreen.bufferIndex;
            defenseBonus = MenuScreen.bufferCount;
            savedPosZ = MenuScreen.eventParamC;
            scrollOffset = 0;
            pendingY = 0;
            confirming = false;
            ready = false;
            armed = false;
            blinking = false;
            blinkTimer = 0;
            rowHeight = 0;
            initMenuPage();
        }
        lastPointerIndex = 2;
    }

    static void disableMode(final int modeIndex) {
        final int bit = 1 << modeIndex;
        if ((flags & bit) == 0x0) {
            return;
        }
        flags &= ~bit;
        if (modeIndex == 12) {
            bannerOffsetY = -25;
            bannerHeight = 0;
        }
        // The saved state is restored only when the last masked mode is cleared.
        if ((bit & 0xDFA) != 0x0 && (flags & 0xDFA) == 0x0) {
            setState2(mode3);
        }
    }
}
