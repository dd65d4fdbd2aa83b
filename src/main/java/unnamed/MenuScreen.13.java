package unnamed;

public final class MenuScreen implements Listener, Callback {

    private static boolean paused = false;
    private static int frameDelta;
    static int comboCount;
    private static long lastTick;
    private static int animTick;
    private static int mode;
    private static Bitmap backImage;
    private static Graphics currentBoard;
    private static boolean dirty;
    private static final String[] optionKeys = { "HPDH_OPTIONS", "HPDH_SAVE" };
    static int cameraX;
    static int cameraY;
    private static int stateTimer;
    private static int stateStep;
    private static int selectionIndex;
    private static int selectionCount;
    private static int pageIndex;
    private static int pageCount;
    private static int rowOffset;
    private static int columnOffset;
    private static FrameRect[] sprites2 = new FrameRect[24];
    private static byte[] actionFlags = new byte[8];
    private static short[] decodedRecord;
    private static short[] altSlots;
    private static short[] altNodes;
    public static final int[] offsetTable = new int[] { 0, 4, 2 };
    private static boolean inMenu = false;
    private static short[] menuTextIds = { 282, 276, 277, 291 };
    private static boolean[] selectedFlags;
    private static int drawY;
    static int eventParamC;
    private static boolean confirming;
    private static boolean locked;
    private static boolean blinking;
    private static boolean active2;
    private static boolean shown;
    private static int[][] layouts = { { 461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9 }, { 462, 499, 3, 1, 19, 2, 10 },
            { 463, 500, 4, 1, 12, 1, 17, 1, 13 }, { 464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15 } };
    private static short[] entityHeap = new short[320];
    private static int[][] angleTable = { null, null, { 10000 }, null, { 4142, 10000, 24142 }, null, { 2679, 5773, 10000, 17320, 37320 } };
    private static int[] levelTable;
    private static byte[] otherFlags;
    private static long lastSaveTime;
    private static int saveSlot;
    public static Object activeColor;
    private static Object backdropMain;
    private static Object overlayImage;
    static TileLayer[] sprites;
    private static int[] mapList;
    private static int currentMapId;
    static boolean fastMode;
    private static short[] treeData;
    private static int[] slotBase;
    static int[] slotIds;
    static int[] slotLevel;
    private static int[] slotExtra;
    private static int[][] itemData;
    private static int frameCounter;
    private static int[][] entryTable;
    static int entryCount;
    static int attackCount;
    private static byte difficulty;
    private static AudioPlayer audio;
    private static int[] cachedIds;
    private static long lastSoundTime;
    private static int cursorIndex;
    private static int listIndex2;
    private static int scrollTop;
    private static int firstVisible;
    private static int maxScroll;
    private static Font listContainer;
    private static short[] listBuffer;
    private static int itemHeight;
    private static int itemCount2;
    private static int visibleCount;
    public static int spawnCount;
    private static boolean autoSave;
    private static int enabledMask2;
    private static int disabledMask;
    static int activeEffects;
    private static Actor focusTarget;
    private static Actor dialogItem;
    private static Font hintDialog;
    private static int effectMask;
    static int gameType;
    private static int hintStep;
    private static int animFrame2;
    private static boolean hintShown;
    private static Font scrollContent;
    private static short[] scrollBuffer;
    private static int firstVisible2;
    private static int lastVisible;
    private static int scrollPageSize;
    private static boolean introDone;
    private static int elapsed;
    private static int pendingY2;
    private static int pendingZ;
    public static int score;
    private static short lastInput;
    public static int enabledMask;
    private static int alertMask;
    private static int alertTimer;
    private static MenuPanel activeSelection;

    /*
     * Nodes in treeData: [+1] key, [+3] offset of the value lists, [+4] offset of the
     * children, [+8] offset of the next sibling (0 = last). A value list starts with
     * its key and length, followed by (keyA, keyB, result) triples.
     */
    private static int searchTree(int start, int end, int keyA, int keyB) {
        // Depth-first search that checks a node's children before its own value lists, so a match
        // deeper in the tree wins over one on the parent. Integer.MIN_VALUE means no match, so
        // that value can never be stored as a result.
        int next;
        for (int node = start; node < end; node = next) {
            short valueOffset = treeData[node + 3];
            short childOffset = treeData[node + 4];
            short nextOffset = treeData[node + 8];
            // A next-sibling offset of 0 marks the last sibling, whose range runs to the parent's
            // end.
            next = nextOffset == 0 ? end : node + nextOffset;

            if (childOffset != 0) {
                int found = searchTree(node + childOffset, next, keyA, keyB);
                if (found != Integer.MIN_VALUE) {
                    return found;
                }
            }

            if (valueOffset != 0) {
                short key = treeData[node + 1];
                // A node's value lists sit between its value offset and its first child, or run to
                // the next sibling when it has no children.
                int limit = childOffset == 0 ? next : node + childOffset;
                int pos = node + valueOffset;
                while (pos < limit) {
                    short pairLength = treeData[pos + 1];
                    // A list length of 0 means the list runs to the end of the node's value area.
                    int pairEnd = pairLength == 0 ? limit : pos + pairLength;
                    // Only the list whose leading key equals the node's key is scanned. Lists with
                    // any other key are skipped whole.
                    if (treeData[pos] == key) {
                        int i = pos + 2;
                        while (i < pairEnd) {
                            if (treeData[i] == keyA && treeData[i + 1] == keyB) {
                                return treeData[i + 2];
                            }
                            i += 3;
                        }
                    }
                    pos = pairEnd;
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    public static int lookupTree(int keyA, int keyB) {
        // With no tree loaded the result matches "not found".
        if (treeData == null) {
            return Integer.MIN_VALUE;
        }
        return searchTree(0, treeData.length, keyA, keyB);
    }

    /**
     * Saves or loads only the key field of each node, visiting nodes parent first and then
     * children. The offsets are never written, so treeData must already hold the same layout
     * before a load, or keys land on the wrong nodes.
     */
    private static void syncTree(SaveStream stream, int start, int end, boolean save) {
        int next;
        for (int nextNode = start; nextNode < end; nextNode = next) {
            if (save) {
                stream.writeShort(treeData[nextNode + 1]);
            } else {
                treeData[nextNode + 1] = stream.readShort();
            }

            short childOffset = treeData[nextNode + 4];
            short nextOffset = treeData[nextNode + 8];
            next = nextOffset == 0 ? end : nextNode + nextOffset;

            if (childOffset != 0) {
                syncTree(stream, nextNode + childOffset, next, save);
            }
        }
    }

    /**
     * Field order is the save format: tree keys, then three slots (id, level, row count, rows),
     * then entryCount and attackCount, then five entry pairs. Save and load must keep this order.
     * Everything is written as a short, so values outside the 16-bit range do not survive.
     */
    private static void syncState2(SaveStream stream, boolean save) {
        syncTree(stream, 0, treeData.length, save);

        if (save) {
            for (int i = 0; i < 3; i++) {
                stream.writeShort((short)slotIds[i]);
                stream.writeShort((short)slotLevel[i]);
                // An empty slot (id -1) writes a row count of 0, so loading reads no row values
                // for it.
                if (slotIds[i] == -1 || itemData[i] == null) {
                    stream.writeShort((short)0);
                } else {
                    // Rows in itemData are four ints wide, and only the fourth value of each row
                    // is saved. For example, a 12-int array stores a count of 3 and three values.
                    stream.writeShort((short)(itemData[i].length / 4));

                    for (int slotOffset = 0; slotOffset < itemData[i].length; slotOffset += 4) {
                        stream.writeShort((short)itemData[i][slotOffset + 3]);
                    }
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                slotIds[i] = stream.readShort();
                slotLevel[i] = stream.readShort();
                if (slotIds[i] != -1) {
                    // The row values read below are stored after this call, so they replace the
                    // fourth value of each row it leaves in itemData[i].
                    locateTreeNode(i, 0, slotIds[i]);
                }

                short rowCount = stream.readShort();
                int slotOffset = 0;

                for (int row = 0; row < rowCount; slotOffset += 4) {
                    itemData[i][slotOffset + 3] = stream.readShort();
                    row++;
                }
            }
        }

        if (save) {
            stream.writeShort((short)entryCount);
            stream.writeShort((short)attackCount);
        } else {
            entryCount = stream.readShort();
            attackCount = stream.readShort();
        }

        // All five entry pairs are stored whatever entryCount is, which keeps the record a fixed
        // length.
        for (int i = 0; i < 5; i++) {
            if (save) {
                stream.writeShort((short)entryTable[i][0]);
                stream.writeShort((short)entryTable[i][1]);
            } else {
                entryTable[i][0] = stream.readShort();
                entryTable[i][1] = stream.readShort();
            }
        }
    }

    private static void resetEntryCounts() {
        entryCount = 0;
        attackCount = 0;
    }

    public static int getEntryX(int index) {
        // An index at or past entryCount returns Integer.MIN_VALUE instead of a stored entry.
        if (index < entryCount) {
            return entryTable[index][0];
        }
        return Integer.MIN_VALUE;
    }

    public static int getEntryY(int index) {
        if (index < entryCount) {
            return entryTable[index][1];
        }
        return Integer.MIN_VALUE;
    }

    public static void drawCursor(Graphics graphics, int x, int y) {
        // The cursor cycles through animation group 1 of layer 15, and its position is moved from
        // world coordinates to screen coordinates by the camera offset.
        TileLayer cursorLayer = sprites[15];
        TileLayer.setRenderer(graphics);
        cursorLayer.drawAnimFrame(1, frameCounter % cursorLayer.getFrameCount(1), x - cameraX, y - cameraY, 0);
    }

    /* Loads resource data by index. */
    public final byte[] loadData(int index) {
        return ResourceStream.load(index);
    }

    public static void playSound(int id) {
        queueSound(id, false);
    }

    /**
     * Bit 1 of difficulty turns sound on. Requests that come within 1500 units of Clock.now()
     * after the last played sound are dropped, not delayed. Only a sound that plays resets that
     * window, and a negative index is ignored.
     */
    private static void queueSound(int index, boolean reverse) {
        if (index < 0)
            return;
        if ((difficulty & 1) != 0) {
            if (Clock.now() - lastSoundTime < 1500) {
                return;
            } else {
                lastSoundTime = Clock.now();
                // When reverse is true the loop count is -1, otherwise the sound plays once.
                audio.setLoopCount(((reverse) ? -1 : 1));
                audio.play(cachedIds[index]);
            }
        }
    }

    private static void clearStage() {
        if ((difficulty & 1) != 0) {
            audio.stop();
        }
    }

    public static void vibrate(int id) {
        if ((difficulty & 2) != 0)
            AudioPlayer.vibrate(id);
    }

    private static boolean isSoundOn() {
        if ((difficulty & 1) != 0)
            return true;
        return false;
    }

    /**
     * Turning sound off also stops playback. Turning it on plays nothing by itself.
     */
    private static void setSoundOn(boolean on) {
        if (on) {
            difficulty = (byte) (difficulty | 1);
        } else {
            difficulty = (byte) (difficulty & ~1);
            audio.stop();
        }
    }

    private static boolean isVibrateOn() {
        if ((difficulty & 2) != 0)
            return true;
        return false;
    }

    private static void handleInput() {
        if (hasFlagPressed(513)) {
            // Adding 4 before the modulo keeps the index non-negative, so moving up from row 0
            // wraps to row 3.
            cursorIndex = (cursorIndex - 1 + 4) % 4;

            // Row 3 is not drawn without a current map or in mode 14, so the cursor skips it.
            // Moving up from 0 then lands on 2.
            if (cursorIndex == 3 && (currentMapId == -1 || mode == 14)) {
                cursorIndex = (cursorIndex - 1 + 4) % 4;
            }

            resetInput(0);
            return;
        }

        if (hasFlagPressed(32770)) {
            cursorIndex = (cursorIndex + 1 + 4) % 4;

            if (cursorIndex == 3 && (currentMapId == -1 || mode == 14)) {
                cursorIndex = (cursorIndex + 1 + 4) % 4;
            }

            resetInput(0);
            return;
        }

        if (hasFlagA(4144)) {
            resetInput(0);
            switch (cursorIndex) {
                case 0:
                    setSoundOn(!isSoundOn());
                    if (inMenu) {
                        // This plays only if sound was just switched on, because queueSound checks
                        // the bit that was toggled above.
                        queueSound(1, false);
                    } else {
                        queueSound(4, true);
                    }
                    break;
                case 1:
                    if (!isVibrateOn()) {
                        difficulty = (byte)(difficulty | 2);
                    } else {
                        difficulty = (byte)(difficulty & ~2);
                    }
                    // This buzzes only when vibration was just enabled, which serves as the
                    // feedback for the toggle.
                    vibrate(500);
                    break;
                case 2:
                    autoSave = !autoSave;
                    break;
                case 3:
                    setState2(18);
                    break;
            }
        }
    }

    private static void drawMainMenu(Graphics graphics) {
        ImageLoader.setFont(backdropMain);
        int rowHeight = ImageLoader.getLineHeight();
        int rowStep = rowHeight + 4;
        paintBackground(graphics);
        ImageLoader.setFont(activeColor);

        int rows = 4;
        if (inMenu) {
            rows--;
        }
        if (currentMapId == -1 || mode == 14) {
            rows--;
        }

        int boxY = 100;
        // With a line height of 12 the row step is 16, so four rows give a box height of 68.
        int boxHeight = rowStep * rows + 4;

        sprites[54].drawFrame(0, 0, 0, 0);
        sprites[53].drawNumber((saveSlot >= 0) ? saveSlot : 0, 88, 5, 1);

        TileLayer layer = sprites[2];

        drawRowStrip(graphics, -436207616, 0, 80, 176, 20);
        drawRowStrip(graphics, -1442840576, 0, boxY, 176, boxHeight);

        layer.drawFrame(4, 88, boxY - 20, 0);
        layer.drawFrame(4, 88, boxY - 1, 0);
        layer.drawFrame(4, 88, boxY + boxHeight - 1, 0);

        ImageLoader.setFont(backdropMain);
        // The shift binds after the subtraction, so the title is centred in the 20-pixel strip. A
        // line height of 12 gives y = 84.
        drawSprite(276, 88, 80 + (20 - rowHeight >> 1), 1);

        drawOptionsMenu(graphics, boxY);
    }

    private static void drawOptionsMenu(Graphics graphics, int y) {
        ImageLoader.setFont(backdropMain);
        int rowStep = ImageLoader.getLineHeight() + 4;
        y += 4;

        // The highlight bar sits 2 pixels above the selected row. The selected row uses the
        // backdropMain font and the other rows use activeColor.
        drawRowStrip(graphics, -1435340174, 0, y + rowStep * cursorIndex - 2, 176, rowStep);

        ImageLoader.setFont(cursorIndex == 0 ? backdropMain : activeColor);
        drawSprite(isSoundOn() ? 299 : 298, 88, y, 1);

        y += rowStep;
        ImageLoader.setFont(cursorIndex == 1 ? backdropMain : activeColor);
        drawSprite(isVibrateOn() ? 302 : 301, 88, y, 1);

        y += rowStep;
        ImageLoader.setFont(cursorIndex == 2 ? backdropMain : activeColor);
        drawSprite(autoSave ? 621 : 622, 88, y, 1);

        if (currentMapId != -1 && mode != 14) {
            y += rowStep;
            ImageLoader.setFont((cursorIndex == 3) ? backdropMain : activeColor);
            drawSprite(288, 88, y, 1);
        }

        drawButtons(graphics, 4, 3);
    }

    private static void drawConfirmMenu(Graphics graphics) {
        paintBackground(graphics);

        ImageLoader.setFont(backdropMain);
        drawSprite(288, 88, 20, 1);

        ImageLoader.setFont(activeColor);
        drawSprite(286, 88, 104, 3);

        drawButtons(graphics, 4, 5);
    }

    private static void buildInfoBox() {
        // The extra 4 characters make room for the two "||" separators appended below.
        int width = ImageLoader.loadText(625, null).length() + ImageLoader.loadText(626, null).length() + ImageLoader.loadText(338, null).length() + 4;
        Font font = new Font(width, 0);
        font.append(ImageLoader.loadText(625, null));
        font.append("||");
        font.append(ImageLoader.loadText(626, null));
        font.append("||");
        font.append(ImageLoader.loadText(338, null));
        initScrollPanel(font, 117);
    }

    private static void drawLevelSelect(Graphics graphics) {
        drawFrame(graphics, 277, -1, 3);
        drawScrollArrows();
        drawScrollPanel(88, 35, 138, 117, 1);
    }

    private static void initList(int index, int resourceId) {
        listIndex2 = index;
        ImageLoader.loadText(resourceId, listContainer);
        ImageLoader.setFont(activeColor);
        itemHeight = ImageLoader.getLineHeight();
        // listBuffer[0] holds the line count, so line numbers start at 1.
        listBuffer = ImageLoader.splitLines(listContainer, 146);
        itemCount2 = listBuffer[0];
        // The page height is 124 pixels. With 12-pixel lines that gives 10 lines per page.
        visibleCount = 124 / itemHeight;
        scrollTop = 0;
        firstVisible = 1;
        // maxScroll is the index of the last page. For example, 25 lines at 10 per page give 25 /
        // 10 - 1 = 1, and the remainder raises it to 2.
        maxScroll = itemCount2 / visibleCount - 1;
        if (itemCount2 % visibleCount != 0) {
            maxScroll++;
        }
        if (firstVisible + visibleCount - 1 > itemCount2) {
            // When the first page already holds the end of the list, only the leftover lines are
            // shown.
            visibleCount = itemCount2 % visibleCount;
        }
    }

    /**
     * Each held-key poll moves one whole page and clamps it to 0..maxScroll. Page 2 of 25 lines at
     * 10 per page starts at line 21 and shows 5 lines.
     */
    private static void handleListScroll() {
        if (hasFlagHeld(2052)) {
            scrollTop--;
            if (scrollTop < 0) {
                scrollTop = 0;
            }
            visibleCount = 124 / itemHeight;
            firstVisible = scrollTop * visibleCount + 1;
            if (firstVisible + visibleCount - 1 > itemCount2) {
                visibleCount = itemCount2 % visibleCount;
            }
        }

        if (hasFlagHeld(8200)) {
            scrollTop++;
            if (scrollTop > maxScroll) {
                scrollTop = maxScroll;
            }
            visibleCount = 124 / itemHeight;
            firstVisible = scrollTop * visibleCount + 1;
            if (firstVisible + visibleCount - 1 > itemCount2) {
                visibleCount = itemCount2 % visibleCount;
            }
        }
    }

    private static void drawList2(Graphics graphics) {
        try {
            TileLayer.setRenderer(graphics);

            sprites[64].drawFrame(0, 88, 104, 0);
            sprites[2].drawFrame(4, 88, 41, 0);
            sprites[2].drawFrame(4, 88, 167 + (itemHeight >> 1), 0);
            if (listIndex2 != -1) {
                ImageLoader.setFont(backdropMain);
                loadSpriteValue(listIndex2, 88, 14, 176, 1);
            }
            ImageLoader.setFont(activeColor);
            // A single page that fills at most half the area is centred vertically around y 104.
            // Otherwise the text starts just below the top rule.
            if (maxScroll == 0 && visibleCount <= 124 / itemHeight >> 1) {
                drawY = 104 - itemHeight * (visibleCount >> 1);
            } else {
                drawY = 41 + itemHeight;
            }
            ImageLoader.drawLines(listContainer, listBuffer, firstVisible, visibleCount, 88, drawY - 8, 1);
            if (maxScroll > 0) {
                for (int i = 0; i <= maxScroll; i++) {
                    // Page dots are 14 pixels apart and centred on x 88. With maxScroll 2 they sit
                    // at 74, 88 and 102.
                    int x = 88 - (maxScroll * 14 >> 1) + i * 14;
                    sprites[2].drawAnimFrame(3, 0, x, 194, 0);
                }
                int cursorX0 = 88 - (maxScroll * 14 >> 1) + 14 * scrollTop;
                int groupSize = sprites[2].getFrameCount(2);
                sprites[2].drawAnimFrame(2, animTick % groupSize, cursorX0, 194, 0);
            }
            if (maxScroll > 0) {
                // Each arrow shows a pressed frame while its key is held, and a third frame once
                // the list is at that end.
                if (scrollTop != 0) {
                    if (hasFlagHeld(2052)) {
                        sprites[2].drawFrame(34, 88 - (maxScroll * 14 >> 1) - 10, 183, 0);
                    } else {
                        sprites[2].drawFrame(25, 88 - (maxScroll * 14 >> 1) - 10, 183, 0);
                    }
                } else {
                    sprites[2].drawFrame(38, 88 - (maxScroll * 14 >> 1) - 10, 183, 0);
                }
                if (scrollTop != maxScroll) {
                    if (hasFlagHeld(8200)) {
                        sprites[2].drawFrame(33, 88 - (maxScroll * 14 >> 1) + 10 + 14 * maxScroll, 183, 0);
                    } else {
                        sprites[2].drawFrame(24, 88 - (maxScroll * 14 >> 1) + 10 + 14 * maxScroll, 183, 0);
                    }
                } else {
                    sprites[2].drawFrame(37, 88 - (maxScroll * 14 >> 1) + 10 + 14 * maxScroll, 183, 0);
                }
            }

            drawButtons(graphics, 11, -1);

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ex:").append(e).toString());
            e.printStackTrace();
        }
    }

    private static void setPendingFlags(int flags) {
        spawnCount |= flags;
    }

    public static boolean isHintActive(int mask) {
        // A hint counts as pending only with autoSave on, when it is enabled, not already active
        // and not dismissed.
        if (autoSave && (enabledMask2 & ~activeEffects & ~disabledMask & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void suppressHint(int mask) {
        disabledMask |= mask;
    }

    public static void showHelpTip(int flag, int dialogId, int nodeId) {
        if (fastMode) {
            return;
        }
        if (!autoSave) {
            return;
        }
        if ((disabledMask & flag) != 0) {
            return;
        }
        if ((enabledMask2 & flag) == 0 || activeEffects != 0) {
            return;
        }

        Font font = new Font();
        // Flag bit 1 never gets text. Some dialog ids have a second text appended to them.
        if (dialogId != -1 && (flag & 1) == 0) {
            font = null;
            if (dialogId == 594) {
                font = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(634, null));
            } else if (dialogId == 583) {
                font = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(629, null));
            } else if (dialogId == 585) {
                font = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(632, null));
            } else if (dialogId == 587 || dialogId == 589 || dialogId == 590) {
                font = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(633, null));
            } else if (dialogId == 599 || dialogId == 602 || dialogId == 603) {
                font = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(631, null));
            } else if (dialogId == 584 || dialogId == 586) {
                font = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(635, null));
            }

            if (font == null) {
                font = ImageLoader.loadText(dialogId, null);
            }
        } else {
            font = null;
        }
        Font hint = font;

        // Only bits that are not already active start a hint. If all of them are active, nothing
        // changes.
        int bits = flag;
        if ((activeEffects & bits) != 0) {
            bits &= ~(activeEffects & bits);
        }
        if (bits == 0) {
            return;
        }

        hintStep = 0;
        animFrame2 = 0;
        hintShown = true;
        gameType = 1;
        spawnCount = 0;
        activeEffects |= bits;

        // For these bits the text is kept in hintDialog instead of being shown now. Any other hint
        // is shown at once and then dismissed, so it never shows again.
        if ((bits & 0x397dfe) != 0) {
            hintDialog = hint;
        } else if (hint != null) {
            startPage(hint);
            comboCount = 0;
            dismissHint(bits);
        }

        // The switch matches the whole remaining mask, so a call that combines several flags takes
        // the default branch.
        switch (bits) {
            case 1:
                effectMask = 0;
                return;
            case 8192:
                focusTarget = findNodeById(nodeId);
                // A missing target dismisses hint 8192 for good. Hints 16 and 16384 are only
                // stopped below, so they can be tried again.
                if (focusTarget == null) {
                    dismissHint(bits);
                }
                return;
            case 16384:
            case 16:
                focusTarget = findNodeById(nodeId);
                if (focusTarget == null) {
                    stopHint(bits);
                    return;
                }

                // marker placed above the target node
                dialogItem = createNode(5);
                dialogItem.kind = 62;
                dialogItem.setAnimation(12);
                dialogItem.x = focusTarget.x;
                dialogItem.y = focusTarget.y;
                // The marker sits 34 pixels above the target for hint 16384 and 68 pixels above it
                // for hint 16.
                if (bits == 16384) {
                    dialogItem.y -= 34;
                } else {
                    dialogItem.y -= 68;
                }
                dialogItem.state = 2;
                addNode(dialogItem);
                return;
            default:
        }
    }

    /**
     * Does the same as stopHint and also disables the flag for good. Both do nothing when the flag
     * is not active.
     */
    private static void dismissHint(int flag) {
        if ((activeEffects & flag) == 0) {
            return;
        }
        stopHint(flag);
        enabledMask2 &= ~flag;
        disabledMask |= flag;
    }

    private static void stopHint(int flag) {
        if ((activeEffects & flag) == 0) {
            return;
        }
        activeEffects &= ~flag;
        if (dialogItem != null) {
            removeNode(dialogItem);
            dialogItem = null;
        }
        spawnCount = 0;
    }

    private static void drawSelectMenu(Graphics graphics) {
        paintBackground(graphics);
        sprites[54].drawFrame(0, 0, 0, 0);
        drawFrame(graphics, 278, -1, 3);
        drawScrollArrows();
        drawScrollPanel(88, 35, 138, 117, 1);
    }

    private static void initScrollPanel(Font content, int height) {
        scrollContent = content;
        // Lines are wrapped at 162 pixels, and the page size is capped at the number of lines.
        scrollBuffer = ImageLoader.splitLines(content, 162);
        lastVisible = scrollBuffer[0];
        ImageLoader.setFont(activeColor);
        scrollPageSize = height / ImageLoader.getLineHeight();
        if (scrollPageSize > lastVisible) {
            scrollPageSize = lastVisible;
        }
        firstVisible2 = 1;
    }

    private static void handleScrollPanel() {
        if (hasFlagPressed(513)) {
            resetInput(0);
            // Paging up stops at line 1.
            if (firstVisible2 > scrollPageSize) {
                firstVisible2 -= scrollPageSize;
            } else {
                firstVisible2 = 1;
            }
        }

        if (hasFlagPressed(32770)) {
            resetInput(0);
            // Paging down stops so that the last page ends on the last line. With 20 lines and
            // pages of 6, the start goes 1, 7, 13, 15.
            if (firstVisible2 + scrollPageSize * 2 - 1 < lastVisible) {
                firstVisible2 += scrollPageSize;
            } else {
                firstVisible2 = 1 + (lastVisible - 1 - scrollPageSize + 1);
            }
        }
    }

    private static void drawScrollPanel(int x, int y, int top, int bottom, int flags) {
        if (scrollContent != null) {
            ImageLoader.setFont(activeColor);
            // Shifts the text by half the difference of the two bounds. The calls here pass 35,
            // 138 and 117, which gives y 45.
            ImageLoader.drawLines(scrollContent, scrollBuffer, firstVisible2, scrollPageSize, x, y + (top - bottom >> 1), flags);
        }
    }

    private static void drawScrollArrows() {
        TileLayer layer = sprites[2];
        // The up arrow appears when lines are hidden above, and the down arrow when lines are
        // hidden below.
        if (firstVisible2 > 1) {
            layer.drawFrame(0, 88, 37, 0);
        }
        if (firstVisible2 + scrollPageSize - 1 < lastVisible) {
            layer.drawFrame(2, 88, 171, 0);
        }
    }

    private static void advanceElapsed() {
        // Time is counted only once the intro is done.
        if (!introDone) {
            return;
        }
        elapsed += frameDelta;
    }

    /**
     * Four ints, then one short, in this order for both save and load.
     */
    private static void serializeState(SaveStream stream, boolean save) {
        if (save) {
            stream.writeInt(elapsed);
            stream.writeInt(pendingY2);
            stream.writeInt(pendingZ);
            stream.writeInt(score);
            stream.writeShort(lastInput);
            return;
        }
        elapsed = stream.readInt();
        pendingY2 = stream.readInt();
        pendingZ = stream.readInt();
        score = stream.readInt();
        lastInput = stream.readShort();
    }

    static void setFlagBit(short bit) {
        // Only the first time a bit is set does it raise an alert and restart the alert timer.
        // Java uses only the low five bits of the shift count, so bit 33 acts like bit 1.
        if ((enabledMask & 1 << bit) == 0) {
            enabledMask |= 1 << bit;
            alertMask |= 1 << bit;
            alertTimer = 0;
        }
    }

    private static void openMoreGames() {
        activeSelection = new MoreGamesCanvas();
        activeSelection.setSource(ResourceUtil.open("/moregames"));
        Object[] items = new Object[5];
        items[0] = activeColor;
        items[2] = backdropMain;
        items[3] = activeColor;
        items[4] = overlayImage;
        items[1] = activeColor;
        activeSelection.setFonts(items);
    }

}
