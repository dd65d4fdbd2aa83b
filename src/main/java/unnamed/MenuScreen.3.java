package unnamed;

/**
 * Core menu controller supporting gameplay, dialogs, inventory screens, and visual effects.
 */
public final class MenuScreen
        implements Listener, Callback
{
    private static boolean started = false;
    static int tickCount;
    private static long lastTickTime;
    static long elapsedTime = 0L;
    private static int mode;
    private static boolean exitRequested = false;
    private static Picture backImage;
    private static boolean repaintPending;
    static int cameraX;
    static int cameraY;
    private static boolean sceneHidden;
    /**
     * Split point and size of the wrapping back buffer drawn in modes 13, 14 and 26.
     */
    private static int dragX;
    private static int cursorX;
    private static int comboCount;
    private static int cursorY;
    /**
     * The draw lists below are the same size, so actorCount must stay at or below 320.
     */
    static Actor[] actors = new Actor[320];
    static int actorCount = 0;
    private static Actor[] actorPool = null;
    static Actor player;
    static Actor targetActor;
    /**
     * Bit mask of the overlay layers drawn above the scene.
     */
    static int flags;
    private static TextBuffer textScratch = new TextBuffer();
    private static short[] wrappedLines;
    private static short[] hintTextIds = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511,
            512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531,
            532, 533, 316};
    /**
     * Integer.MIN_VALUE means the dialog box has no title.
     */
    private static int dialogTitle = Integer.MIN_VALUE;
    private static int dialogLinesPerPage;
    private static int cursorRow2;
    private static int itemRowCount;
    private static int clickX;
    private static int leftItemsPerPage;
    private static int colCursor;
    private static TextBuffer leftFont = new TextBuffer();
    private static short[] itemIds;
    private static int rightSpeaker;
    private static int rightItemsPerPage;
    private static int altCursor;
    private static TextBuffer rightFont = new TextBuffer();
    private static short[] altSlots;
    private static int dialogState;
    private static int cursorMode;
    private static TextBuffer bannerText = null;
    /**
     * An offset of -25 gives the banner a height of 0.
     */
    private static int bannerOffsetY = -25;
    private static int bannerHeight = 0;
    private static int bonusX = 0;
    /**
     * Row n of the equipment page shows name n. Rows 0 to 7 are the pieces with group icons.
     */
    public static final short[] equipmentNameIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399,
            400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    private static boolean paused = false;
    private static int menuIndex;
    private static short[] pauseOptionIds = {282, 276, 277, 291};
    private static int menuType;
    private static int cursorRow3;
    private static int itemCount;
    private static int[] itemSlots;
    private static int maxPerPage;
    private static boolean[] selectedFlags;
    private static int selectedCount;
    private static int textX;
    private static int textY;
    private static int scrollOffset;
    private static int visibleRows;
    static int currentLevel;
    private static boolean ready;
    private static boolean progressShown;
    private static boolean armed;
    private static boolean confirmPending;
    private static int progressTicks;
    private static int rowHeight;
    private static int spinnerFrame;
    private static int tabIconFrame;
    private static boolean initLoader = false;
    private static int actionState = 0;
    private static int[][] recipes = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    private static int fadeStep;
    private static int fadeTimer;
    private static boolean fadeBlack = false;
    /**
     * Per-frame draw lists: depth-sorted actor slots, their sort keys, and actors drawn on top.
     */
    private static short[] entitySlots = new short[320];
    private static int[] entityKeys = new int[320];
    private static short[] entityHeap = new short[320];
    private static int loadProgress = 0;
    /**
     * One title text per menuLayout list, indexed by the listStack value.
     */
    private static short[] soundIds = {295, 317, 319, 320};
    /**
     * Button pairs per menu list, two entries each.
     */
    private static short[] tabWidths = {4, 5, 4, 3, 4, 3, 2, 3};
    /**
     * The four lists are indexed by the listStack value. Negative entries are never shown.
     */
    private static short[][] menuLayout = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
            {321, 322, 323, 324, 325, 326, 327},
            {545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
    private static int listIndex;
    private static int listScroll;
    private static int scrollArrowFrame;
    private static boolean busy;
    /**
     * listFlags holds the highlighted entry position for each list level.
     */
    private static int[] listStack = new int[4];
    private static int[] listFlags = new int[4];
    private static int headerFrame;
    private static TextBuffer menuText;
    public static Object activeColor;
    private static Object backdropB;
    private static Object accentColor;
    private static Object backdropMain;
    static TileLayer[] sprites;
    private static int saveSlot;
    private static int coinCount;
    static int gameMode;
    static boolean hidePlayerMarker;
    static int effectMask;
    private static Actor sourceActor;
    private static int activeEffects;
    static int gameType;
    private static int chargeLevel;
    private static int animFrame2;
    private static int[] effectOffsets;
    public static int enabledMask;
    private static ScenePlayer activeSelection;

    /**
     * Draws one frame of the current mode on the 176 by 208 screen. An exception ends the frame
     * where it happened, and whatever was drawn so far stays. repaintPending is already cleared by
     * then, so the frame is not drawn again until another repaint is requested.
     */
    public static void paint(GameGraphics g)
    {
        // The flag is cleared before drawing starts. A repaint requested while this frame draws
        // therefore stays pending for the next call.
        if (!repaintPending)
        {
            return;
        }
        repaintPending = false;
        // Sprite and text calls draw through these static renderers, so both must point at g
        // before anything else is drawn.
        ImageLoader.setGraphics(g);
        TileLayer.setRenderer(g);
        try
        {
            // Modes with no case here draw nothing and leave the previous frame on screen.
            switch (mode)
            {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    return;

                case 1:
                case 2:
                case 3:
                    g.drawImage(backImage, 0, 0, 0);
                    return;

                // Until some progress exists, these modes draw nothing.
                case 5:
                case 23:
                    if (loadProgress > 0)
                    {
                        paintProgress(g);
                    }
                    return;

                case 6:
                    paintBackground(g);
                    ImageLoader.setPaint(backdropMain);
                    drawSprite(290, 88, 104, 3);
                    drawButtons(g, 4, 5);
                    return;

                case 7:
                {
                    ImageLoader.setPaint(backdropMain);
                    // One row of the list is the title font height plus 4. With a height of 12,
                    // rowStep is 16 and 62 / 16 gives 3 rows.
                    int titleHeight = ImageLoader.getHeight();
                    int rowStep = titleHeight + 4;
                    paintBackground(g);
                    sprites[54].drawCells(0, 0, 0, 0);
                    sprites[53].drawFrame(headerFrame >= 0 ? headerFrame : 0, 88, 5, 1);
                    ImageLoader.setPaint(activeColor);
                    // The value in listStack selects the list. It must be 0 to 3, because it also
                    // indexes soundIds and, doubled, tabWidths.
                    short[] entries = menuLayout[listStack[listIndex]];
                    ImageLoader.setPaint(backdropMain);
                    int y = 80;
                    TileLayer border = sprites[2];
                    int scroll = listScroll;
                    int length = entries.length;
                    int visibleCount = 0;
                    // These arrays hold only the entries from listScroll onward, so listScroll
                    // must not exceed the list length.
                    int[] shownIds = new int[length - scroll];
                    int[] shownIndexes = new int[length - scroll];
                    int shown = 0;
                    // Collect the entries that are available right now, starting at the scroll position.
                    for (int index = 0; index < length; index++)
                    {
                        short entry = entries[index];
                        // Negative entries are always hidden, and entries 279, 281 and 319 appear
                        // only while their condition holds. visibleCount also counts entries above
                        // the scroll position, and it decides whether arrows are drawn.
                        if (entry >= 0 && (entry != 279 || activeSelection.isReady())
                                && (entry != 281 || saveSlot != -1) && (entry != 319 || coinCount > 0))
                        {
                            visibleCount++;
                            if (index >= scroll)
                            {
                                shownIds[shown] = entry;
                                shownIndexes[shown] = index;
                                shown++;
                            }
                        }
                    }
                    int rowsFit = 62 / rowStep;
                    int rows = Math.min(shown, rowsFit);
                    // With 3 rows of 16 pixels the panel is 3 * 16 + 26 = 74 pixels high.
                    int panelHeight = rows * rowStep + 26;
                    drawFrame(g, -436207616, 0, 80, 176, 20);
                    drawFrame(g, -1442840576, 0, 100, 176, panelHeight);
                    border.drawCells(4, 88, 80, 0);
                    border.drawCells(4, 88, 99, 0);
                    border.drawCells(4, 88, panelHeight + 100 - 1, 0);
                    // This centres the title in the 20-pixel band: with height 12 it is drawn at
                    // 80 + 4 = 84.
                    drawSprite(soundIds[listStack[listIndex]], 88, 80 + (20 - titleHeight >> 1), 1);
                    y += 20;
                    ImageLoader.setPaint(activeColor);
                    y += 9;
                    // The up arrow goes at y 109. Rows then start at 115. List 2 shows arrows only
                    // while coinCount is above 1.
                    if (visibleCount > rowsFit && (listStack[listIndex] != 2 || coinCount > 1))
                    {
                        border.drawCell(0, scrollArrowFrame, 88, 109, 0);
                    }
                    y += 6;
                    for (int row = 0; row < rows; row++)
                    {
                        int textId = shownIds[row];
                        ImageLoader.loadText(textId, menuText);
                        // List 3 is a checkbox list. Bit n of enabledMask holds the state of entry
                        // position n.
                        if (listStack[listIndex] == 3)
                        {
                            TileLayer checkBox = sprites[61];
                            TileLayer.setRenderer(g);
                            int boxWidth = checkBox.getTileWidth(1);
                            int boxHeight = checkBox.getTileHeight(1);
                            if (shownIndexes[row] == listFlags[listIndex])
                            {
                                ImageLoader.setPaint(backdropMain);
                                int textWidth = ImageLoader.stringWidth(ImageLoader.loadText(textId, menuText));
                                // Capping the width keeps the checkbox, drawn just left of the
                                // centred text, inside the screen.
                                if (textWidth > 132)
                                {
                                    textWidth = 132;
                                }
                                drawFrame(g, -1435340174, 0, y - 2, 176, rowStep + 2);
                                if ((enabledMask & 1 << shownIndexes[row]) != 0)
                                {
                                    checkBox.drawCells(2, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                }
                                else
                                {
                                    checkBox.drawCells(1, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                }
                                drawScrolledText(g, ImageLoader.loadText(textId, textScratch), 88 - (textWidth >> 1), y,
                                        88 - (textWidth >> 1), 146, backdropMain, 4);
                            }
                            else
                            {
                                ImageLoader.setPaint(activeColor);
                                int textWidth = ImageLoader.stringWidth(ImageLoader.loadText(textId, menuText));
                                if (textWidth > 132)
                                {
                                    textWidth = 132;
                                }
                                if (textWidth == 132)
                                {
                                    // A capped label is drawn left-aligned under a clip, which is
                                    // 134 wide from x 22 for width 132. The clip in force before
                                    // is put back afterwards.
                                    int[] clip = new int[4];
                                    clip[0] = g.getClipX();
                                    clip[1] = g.getClipY();
                                    clip[2] = g.getClipWidth();
                                    clip[3] = g.getClipHeight();
                                    g.setClip(88 - (textWidth >> 1), y, 88 + (textWidth >> 1) - 20, 13);
                                    ImageLoader.drawAt(ImageLoader.loadText(textId, textScratch), 88 - (textWidth >> 1), y, 4);
                                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                }
                                else
                                {
                                    drawSprite(textId, 88, y, 1);
                                }
                                if ((enabledMask & 1 << shownIndexes[row]) != 0)
                                {
                                    checkBox.drawCells(2, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                }
                                else
                                {
                                    checkBox.drawCells(1, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                    drawFrame(g, -2113929216, 0, y - (ImageLoader.getHeight() >> 3), 176, rowStep);
                                }
                            }
                        }
                        else if (shownIndexes[row] == listFlags[listIndex])
                        {
                            ImageLoader.setPaint(backdropMain);
                            ImageLoader.loadText(textId, menuText);
                            drawFrame(g, -1435340174, 0, y - 2, 176, rowStep + 2);
                            drawScrolledText(g, ImageLoader.loadText(textId, textScratch), 88, y, 10, 166, backdropMain, 1);
                        }
                        else
                        {
                            if (textId == 279)
                            {
                                ImageLoader.setPaint(accentColor);
                            }
                            else
                            {
                                ImageLoader.setPaint(activeColor);
                            }
                            drawSprite(textId, 88, y, 1);
                            // List 2 holds ids 321 to 327, so each row tests bits 0 to 6.
                            if (listStack[listIndex] == 2 && isBitClear(textId - 321))
                            {
                                drawFrame(g, -2113929216, 0, y - 2, 176, rowStep);
                            }
                        }
                        y += rowStep;
                    }
                    y += 2;
                    if (visibleCount > rowsFit && (listStack[listIndex] != 2 || coinCount > 1))
                    {
                        TileLayer.setRenderer(g);
                        border.drawCell(1, scrollArrowFrame, 88, y, 0);
                    }
                    // Entry listStack * 2 of tabWidths is the first button id. The second is that
                    // id plus one, so list 1 shows buttons 4 and 5.
                    short buttonBase = tabWidths[listStack[listIndex] << 1];
                    // && binds before ||, so busy alone is enough to show only button 3.
                    if (listStack[listIndex] == 3 && isFlagClear(listFlags[listIndex]) || busy)
                    {
                        drawButtons(g, -1, 3);
                    }
                    else
                    {
                        drawButtons(g, buttonBase, buttonBase + 1);
                    }
                    // This detail box covers the list with an 84-pixel black band from y 96. It
                    // shows the highlighted entry's name and its description text, 563 plus its
                    // position.
                    if (busy)
                    {
                        ImageLoader.setPaint(backdropMain);
                        int headerHeight = ImageLoader.getHeight();
                        textX = 88;
                        textY = 80;
                        g.setColor(0);
                        g.fillRect(0, textY + 20 - 4, 176, 84);
                        TileLayer detailBorder = sprites[2];
                        detailBorder.drawCells(4, 88, textY + 20 - 4, 1);
                        detailBorder.drawCells(4, 88, textY + 20 - 4 + 84, 1);
                        textY += headerHeight + 10;
                        drawSprite(menuLayout[listStack[listIndex]][listFlags[listIndex]], 10, textY, 4);
                        ImageLoader.setPaint(activeColor);
                        int lineHeight = ImageLoader.getHeight();
                        textY += lineHeight + 10;
                        ImageLoader.loadText(563 + listFlags[listIndex], textScratch);
                        // This replaces wrappedLines, which the dialog layer also pages through.
                        wrappedLines = ImageLoader.wrapText(textScratch, 116);
                        ImageLoader.drawRecords(textScratch, wrappedLines, 1, wrappedLines[0], 20, textY, 0);
                        drawButtons(g, -1, 3);
                    }
                    return;
                }

                case 8:
                    paintBackground(g);
                    ImageLoader.setPaint(activeColor);
                    drawWrappedText(275, 88, 104, 172, 3);
                    drawButtons(g, 4, 5);
                    return;

                case 9:
                {
                    paintBackground(g);
                    sprites[54].drawCells(0, 0, 0, 0);
                    sprites[53].drawFrame(headerFrame >= 0 ? headerFrame : 0, 88, 5, 1);
                    ImageLoader.setPaint(activeColor);
                    // The subtraction comes before the shift. With height 12, centerY is 98 and
                    // the box spans y 78 to 118.
                    int centerY = 208 - ImageLoader.getHeight() >> 1;
                    drawFrame(g, -1442840576, 0, centerY - 20, 176, 40);
                    TileLayer border = sprites[2];
                    border.drawCells(4, 88, centerY - 20, 1);
                    border.drawCells(4, 88, centerY + 20, 1);
                    drawSprite(286, 88, centerY, 3);
                    drawButtons(g, 4, 5);
                    return;
                }

                case 10:
                    paintBackground(g);
                    drawList2(g);
                    return;

                case 11:
                    paintProgress(g);
                    return;

                case 13:
                case 14:
                case 26:
                    // When the scene is hidden, the back buffer, actors, effects and layers are
                    // all skipped. The fade bars are still drawn.
                    if (!sceneHidden)
                    {
                        // The back buffer wraps around its split point, so it is copied in up to four pieces.
                        if (comboCount - dragX != 0)
                        {
                            if (cursorY - cursorX != 0)
                            {
                                // The four copies below put the buffer back in order around its
                                // split. With a 200 by 240 buffer split at x 50 and y 30, the
                                // first piece is 150 by 210 taken from (50, 30) to (0, 0). The
                                // next is 150 by 30 from (50, 0) to (0, 210). Then 50 by 210 from
                                // (0, 30) to (150, 0), and last 50 by 30 from (0, 0) to (150,
                                // 210). A piece with zero width or height is not drawn.
                                g.drawRegion(backImage, dragX, cursorX, comboCount - dragX, cursorY - cursorX, 0, 0, 0, 20);
                            }
                            if (cursorX != 0)
                            {
                                g.drawRegion(backImage, dragX, 0, comboCount - dragX, cursorX, 0, 0, cursorY - cursorX, 20);
                            }
                        }
                        if (dragX != 0)
                        {
                            if (cursorY - cursorX != 0)
                            {
                                g.drawRegion(backImage, 0, cursorX, dragX, cursorY - cursorX, 0, comboCount - dragX, 0, 20);
                            }
                            if (cursorX != 0)
                            {
                                g.drawRegion(backImage, 0, 0, dragX, cursorX, 0, comboCount - dragX, cursorY - cursorX, 20);
                            }
                        }
                        g.setClip(0, 0, 176, 208);
                        int sortedCount = 0;
                        int topCount = 0;
                        // State 0 actors are drawn at once in slot order, except kinds 3 and 15.
                        // State 1 actors are depth-sorted, and state 2 actors are drawn on top.
                        // Other states are never drawn. actorCount must not exceed 320, the size
                        // of the draw lists.
                        for (short slot = 0; slot < actorCount; slot++)
                        {
                            Actor actor = actors[slot];
                            int state = actor.state;
                            if (state == 0)
                            {
                                if (actor.kind != 3 && actor.kind != 15)
                                {
                                    int[] bounds = actor.getBounds();
                                    // Bounds are left, top, right and bottom in world space. An
                                    // actor is drawn when they touch the view rectangle, edges
                                    // included.
                                    if (cameraX + 176 >= bounds[0] && cameraX <= bounds[2] && cameraY + 208 >= bounds[1]
                                            && cameraY <= bounds[3])
                                    {
                                        actor.paint(g);
                                    }
                                }
                            }
                            else if (state == 1)
                            {
                                int[] bounds = actor.getBounds();
                                // Kind 0 is always sorted. Any other actor with null bounds is
                                // left out.
                                if (actor.kind == 0 || bounds != null && cameraX + 176 >= bounds[0] && cameraX <= bounds[2]
                                        && cameraY + 208 >= bounds[1] && cameraY <= bounds[3])
                                {
                                    // Sort key: y in the high half, x in the low half.
                                    entityKeys[slot] = (actor.y & 0xffff) << 16 | actor.x & 0xffff;
                                    // Signed y is compared first, and x only within the same y.
                                    // With y 100 and x 50 the key is 6553650. The low half is
                                    // unsigned, so on one row a negative x sorts after every
                                    // positive x.
                                    entitySlots[sortedCount++] = slot;
                                }
                            }
                            else if (state == 2)
                            {
                                entityHeap[topCount++] = slot;
                            }
                        }
                        // When nothing was collected, the range is 0 to -1.
                        quickSortByKey(0, sortedCount - 1);
                        boolean playerVisible = false;
                        // The selection marker needs the player among the sorted actors. Otherwise
                        // it is not drawn.
                        for (int index = 0; index < sortedCount; index++)
                        {
                            Actor actor = actors[entitySlots[index]];
                            actor.paint(g);
                            if (actor.equals(player))
                            {
                                playerVisible = true;
                            }
                        }
                        // Kind 13 is held back so that it lands above the kind 12 overlays drawn
                        // next.
                        for (int index = 0; index < topCount; index++)
                        {
                            Actor actor = actors[entityHeap[index]];
                            if (actor.kind != 13)
                            {
                                actor.paint(g);
                            }
                        }
                        if (gameMode == 1 || gameMode == 2)
                        {
                            for (int index = 0; index < sortedCount; index++)
                            {
                                Actor actor = actors[entitySlots[index]];
                                if (actor.kind == 12 && (actor.flags & 0x10) == 0)
                                {
                                    actor.paintOverlay(g);
                                }
                            }
                        }
                        for (int index = 0; index < topCount; index++)
                        {
                            Actor actor = actors[entityHeap[index]];
                            if (actor.kind == 13)
                            {
                                actor.paint(g);
                            }
                        }
                        // The marker is drawn after every actor, so none can cover it.
                        if (playerVisible && !hidePlayerMarker)
                        {
                            player.drawSelection(g);
                        }
                        if (effectMask != 0)
                        {
                            TileLayer markers = sprites[62];
                            // Only bits 0 to 22 are checked. Each set bit is handled by its own
                            // value, and bits with no case draw nothing.
                            for (int bit = 0; bit < 23; bit++)
                            {
                                int effect = 1 << bit;
                                if ((effectMask & effect) != 0)
                                {
                                    switch (effect)
                                    {
                                        case 1:
                                        {
                                            int length = Actor.maskTable.length;
                                            // effectOffsets must hold an x and y pair for each
                                            // maskTable entry.
                                            for (int dir = 0; dir < length; dir++)
                                            {
                                                if ((activeEffects & Actor.maskTable[dir]) != 0)
                                                {
                                                    int cell = dir;
                                                    if (!paused && hasFlagA(Actor.maskTable[dir]))
                                                    {
                                                        cell += 5;
                                                    }
                                                    markers.drawCells(cell, player.x - cameraX + effectOffsets[dir << 1],
                                                            player.y - cameraY + effectOffsets[(dir << 1) + 1], 0);
                                                }
                                            }
                                            break;
                                        }
                                        case 4:
                                            if (player.actionId == 6 && player.params[2] == 18)
                                            {
                                                // The +4 turns the octant to the opposite side. An
                                                // even octant gets one marker and an odd one gets a
                                                // second marker for the next octant. Octant 3 gives
                                                // primary 2 and secondary 4. These become dir (5 -
                                                // 1) & 3 = 0 and secondDir (5 - 2) & 3 = 3. The
                                                // subtraction binds before the mask.
                                                int octant = (octantOf(player.params[4] - targetActor.x,
                                                        player.params[5] - targetActor.y) + 4) % 8;
                                                int primary = octant / 2 << 1;
                                                int secondary = -1;
                                                if ((octant & 1) != 0)
                                                {
                                                    secondary = (octant + 1) % 8;
                                                }
                                                g.setColor(16777215);
                                                // Each marker sits 35 pixels from the target along
                                                // the table direction. Its cell is dir, or dir + 5
                                                // when not paused and hasFlagA accepts that
                                                // direction's mask.
                                                int dir = 5 - (primary >> 1) & 3;
                                                int cell = dir;
                                                if (!paused && hasFlagA(Actor.maskTable[dir]))
                                                {
                                                    cell += 5;
                                                }
                                                markers.drawCells(cell, targetActor.x - cameraX + Actor.dxTable[dir] * 35,
                                                        targetActor.y - cameraY + Actor.dyTable[dir] * 35, 0);
                                                if (secondary != -1)
                                                {
                                                    int secondDir = 5 - (secondary >> 1) & 3;
                                                    int secondCell = secondDir;
                                                    if (!paused && hasFlagA(Actor.maskTable[secondDir]))
                                                    {
                                                        secondCell += 5;
                                                    }
                                                    markers.drawCells(secondCell, targetActor.x - cameraX + Actor.dxTable[secondDir] * 35,
                                                            targetActor.y - cameraY + Actor.dyTable[secondDir] * 35, 0);
                                                }
                                            }
                                            break;
                                        case 8:
                                        {
                                            int cell;
                                            if (!paused && hasFlagA(4112))
                                            {
                                                cell = 9;
                                            }
                                            else
                                            {
                                                cell = 4;
                                            }
                                            int markX = player.x - cameraX;
                                            int markY = player.y - cameraY;
                                            markers.drawCells(cell, markX, markY, 0);
                                            g.setColor(16711680);
                                            // The bar is 19 * chargeLevel / 10 wide. A charge of
                                            // 10 gives 19 pixels and a charge of 5 gives 9.
                                            g.fillRect(markX - 9, markY + 9, 19 * chargeLevel / 10, 3);
                                            break;
                                        }
                                        case 16:
                                            if (player.actionId == 6 && player.params[2] == 11)
                                            {
                                                // This is the same octant rule as the case 4
                                                // markers, but here it is measured from sourceActor
                                                // to targetActor. Both must be set while this bit is
                                                // on.
                                                int octant = (octantOf(targetActor.x - sourceActor.x,
                                                        targetActor.y - sourceActor.y) + 4) % 8;
                                                int primary = octant / 2 << 1;
                                                int secondary = -1;
                                                if ((octant & 1) != 0)
                                                {
                                                    secondary = (octant + 1) % 8;
                                                }
                                                g.setColor(16777215);
                                                int dir = 5 - (primary >> 1) & 3;
                                                int cell = dir;
                                                if (!paused && hasFlagA(Actor.maskTable[dir]))
                                                {
                                                    cell += 5;
                                                }
                                                markers.drawCells(cell, targetActor.x - cameraX + Actor.dxTable[dir] * 35,
                                                        targetActor.y - cameraY + Actor.dyTable[dir] * 35, 0);
                                                if (secondary != -1)
                                                {
                                                    int secondDir = 5 - (secondary >> 1) & 3;
                                                    int secondCell = secondDir;
                                                    if (!paused && hasFlagA(Actor.maskTable[secondDir]))
                                                    {
                                                        secondCell += 5;
                                                    }
                                                    markers.drawCells(secondCell, targetActor.x - cameraX + Actor.dxTable[secondDir] * 35,
                                                            targetActor.y - cameraY + Actor.dyTable[secondDir] * 35, 0);
                                                }
                                            }
                                            break;
                                        case 32:
                                        case 64:
                                        case 128:
                                        case 4096:
                                            if (gameType == 2 && mode == 13)
                                            {
                                                TileLayer pointer = sprites[2];
                                                pointer.drawCell(4, animFrame2, 14, 148, 0);
                                                // animFrame2 is shared by all pointer bits. It
                                                // advances once for each such bit drawn in a frame
                                                // and wraps at the size of group 4.
                                                if (++animFrame2 >= pointer.getGroupSize(4))
                                                {
                                                    animFrame2 = 0;
                                                }
                                            }
                                            break;
                                        case 65536:
                                        case 524288:
                                        case 1048576:
                                        case 2097152:
                                            if (gameType == 7)
                                            {
                                                int tab;
                                                if (effect == 524288)
                                                {
                                                    tab = 3;
                                                }
                                                else if (effect == 1048576)
                                                {
                                                    tab = 4;
                                                }
                                                else if (effect == 65536)
                                                {
                                                    tab = 0;
                                                }
                                                else
                                                {
                                                    tab = 1;
                                                }
                                                TileLayer pointer = sprites[2];
                                                // Tabs 0, 1, 3 and 4 put the pointer at x 22, 56,
                                                // 124 and 158. That is 5 pixels right of the tab
                                                // icons drawn by layer 4.
                                                pointer.drawCell(4, animFrame2, 17 + tab * 34 + 5, 18, 0);
                                                if (++animFrame2 >= pointer.getGroupSize(4))
                                                {
                                                    animFrame2 = 0;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Everything below the scene lives in the bottom 22 pixels, which are
                        // cleared each frame before layers draw.
                        if (mode != 7 && mode != 16)
                        {
                            int layers = flags;
                            int layer = 0;
                            g.setColor(0);
                            g.fillRect(0, 186, 176, 22);
                            // Bit n of flags selects layer n. Lower bits are drawn first, so
                            // higher layers end up on top. For example, flags 10 draws layer 1 and
                            // then layer 3. Bits from 13 upward reach the default case and draw
                            // nothing. The loop stops as soon as no higher bit is left.
                            for (; layers != 0; layers >>= 1)
                            {
                                if ((layers & 1) != 0)
                                {
                                    switch (layer)
                                    {
                                        case 0:
                                        {
                                            paintStatus(g);
                                            int frameSprite = sprites[player.sheetIndex].getFrameSprite(player.frameIndex, player.frameStep);
                                            int[] cellPosition = sprites[player.sheetIndex].getCellPosition(frameSprite, player.x, player.y, 0);
                                            // Both ends are passed multiplied by 64. A cell x of
                                            // 10 becomes 640.
                                            int fromX = cellPosition[0] << 6;
                                            int fromY = cellPosition[1] << 6;
                                            int toX = player.params[4] << 6;
                                            int toY = player.params[5] << 6;
                                            int size = player.params[3];
                                            drawShape(g, fromX, fromY, toX, toY, size, size, 200);
                                            break;
                                        }
                                        case 1:
                                        {
                                            TileLayer border = sprites[2];
                                            if (dialogState == 1)
                                            {
                                                drawFrame(g, -1610612736, 0, 71, 176, 66);
                                                border.drawCells(4, 88, 137, 0);
                                                border.drawCells(4, 88, 71, 0);
                                                int titleLineHeight = 0;
                                                int titleLines = 0;
                                                // Integer.MIN_VALUE in dialogTitle means no title.
                                                // The text then uses the whole box.
                                                if (dialogTitle != Integer.MIN_VALUE)
                                                {
                                                    titleLineHeight = ImageLoader.getHeight();
                                                    ImageLoader.setPaint(backdropMain);
                                                    titleLines = drawWrappedText(dialogTitle, 88, 74, 176, 1);
                                                    border.drawCells(4, 88, 71 + ImageLoader.getHeight() * titleLines, 0);
                                                }
                                                ImageLoader.setPaint(activeColor);
                                                short lineCount = wrappedLines[0];
                                                // Line arrays keep their count in entry 0, so page p
                                                // starts at record 1 + p * perPage. With 7 lines and
                                                // 3 per page, page 2 shows min(3, 1) = 1 line.
                                                int pageLines = Math.min(dialogLinesPerPage, lineCount - cursorRow2 * dialogLinesPerPage);
                                                // The page is centred in the 66-pixel box below any
                                                // title. With no title and 3 lines 12 high, it
                                                // starts at 71 + (66 - 36 >> 1) = 86.
                                                int textTop = 71 + titleLineHeight * titleLines
                                                        + (66 - titleLineHeight * titleLines - pageLines * ImageLoader.getHeight() >> 1);
                                                ImageLoader.drawRecords(textScratch, wrappedLines, 1 + cursorRow2 * dialogLinesPerPage,
                                                        pageLines, 88, textTop, 1);
                                                ImageLoader.setPaint(activeColor);
                                                // On the last page in cursor mode 1 the box offers
                                                // buttons 4 and 5. Before that it offers only button
                                                // 10.
                                                if (cursorMode == 1 && cursorRow2 >= itemRowCount - 1)
                                                {
                                                    drawButtons(g, 4, 5);
                                                    break;
                                                }
                                                drawButtons(g, 10, -1);
                                                break;
                                            }
                                            drawFrame(g, -1879048192, 0, 0, 176, 66);
                                            // The same shading frame goes under a box's text in
                                            // one state and over it in the other. In state 0 it
                                            // lies under the top box's text and over the bottom
                                            // box's text. State 2 reverses this.
                                            if (dialogState == 0)
                                            {
                                                drawFrame(g, 1342177280, 0, 0, 176, 66);
                                            }
                                            short leftLineCount = 0;
                                            // A null array counts as zero lines.
                                            if (itemIds != null)
                                            {
                                                leftLineCount = itemIds[0];
                                            }
                                            // Integer.MIN_VALUE means no portrait. Otherwise the
                                            // top box's text starts 52 pixels right, beside it.
                                            int leftPortrait = portraitFrameOf(clickX);
                                            if (leftLineCount > 0)
                                            {
                                                int pageLines = Math.min(leftItemsPerPage, leftLineCount - colCursor * leftItemsPerPage);
                                                ImageLoader.setPaint(backdropMain);
                                                int nameHeight = ImageLoader.getHeight();
                                                int textArea = 66 - nameHeight - 10;
                                                ImageLoader.setPaint(activeColor);
                                                int textTop = nameHeight + 5 + (textArea - pageLines * ImageLoader.getHeight() >> 1);
                                                ImageLoader.drawRecords(leftFont, itemIds, 1 + colCursor * leftItemsPerPage, pageLines,
                                                        2 + (leftPortrait == Integer.MIN_VALUE ? 0 : 52), textTop, 4);
                                            }
                                            if (dialogState == 2)
                                            {
                                                drawFrame(g, 1342177280, 0, 0, 176, 66);
                                            }
                                            border.drawCells(4, 88, 66, 0);
                                            ImageLoader.setPaint(backdropMain);
                                            int leftName = speakerNameOf(clickX);
                                            // With no name, the rule is still placed one line
                                            // below the top.
                                            int leftNameLines = 1;
                                            if (leftName >= 0)
                                            {
                                                leftNameLines = drawWrappedText(leftName, 172, 2, 171, 8);
                                            }
                                            border.drawCells(4, 176, 2 + ImageLoader.getHeight() * leftNameLines, 0);
                                            if (leftPortrait != Integer.MIN_VALUE)
                                            {
                                                border.drawFrame(leftPortrait, 0, 65, 32);
                                            }
                                            int rightPortrait = portraitFrameOf(rightSpeaker);
                                            drawFrame(g, -1879048192, 0, 120, 176, 66);
                                            if (dialogState == 2)
                                            {
                                                drawFrame(g, 1342177280, 0, 120, 176, 66);
                                            }
                                            short rightLineCount = 0;
                                            if (altSlots != null)
                                            {
                                                rightLineCount = altSlots[0];
                                            }
                                            if (rightLineCount > 0)
                                            {
                                                int pageLines = Math.min(rightItemsPerPage, rightLineCount - altCursor * rightItemsPerPage);
                                                ImageLoader.setPaint(backdropMain);
                                                int nameHeight = ImageLoader.getHeight();
                                                ImageLoader.setPaint(activeColor);
                                                int textTop = nameHeight + 120 + 5
                                                        + (66 - nameHeight - 10 - pageLines * ImageLoader.getHeight() >> 1);
                                                ImageLoader.drawRecords(rightFont, altSlots, 1 + altCursor * rightItemsPerPage, pageLines,
                                                        2, textTop, 4);
                                            }
                                            if (dialogState == 0)
                                            {
                                                drawFrame(g, 1342177280, 0, 120, 176, 66);
                                            }
                                            border.drawCells(4, 88, 120, 0);
                                            ImageLoader.setPaint(backdropMain);
                                            int rightName = speakerNameOf(rightSpeaker);
                                            int rightNameLines = 1;
                                            if (rightName >= 0)
                                            {
                                                rightNameLines = drawWrappedText(rightName, 2, 122, 171, 4);
                                            }
                                            border.drawCells(4, 0, 122 + ImageLoader.getHeight() * rightNameLines, 0);
                                            if (rightPortrait != Integer.MIN_VALUE)
                                            {
                                                border.drawFrame(rightPortrait, 176, 186, 34);
                                            }
                                            drawButtons(g, 10, -1);
                                            break;
                                        }
                                        case 2:
                                            drawPanel(g);
                                            break;
                                        case 3:
                                        {
                                            ImageLoader.setPaint(backdropMain);
                                            int rowStep = ImageLoader.getHeight() + 4;
                                            drawTitleScreen(g, 293, 4, 3);
                                            int y = 60;
                                            // Option rows start at y 60 and are one font height
                                            // plus 4 apart. The row equal to menuIndex is
                                            // highlighted.
                                            for (int option = 0; option < pauseOptionIds.length; option++)
                                            {
                                                if (menuIndex == option)
                                                {
                                                    drawFrame(g, -1435340174, 0, y - (rowStep >> 3), 176, rowStep);
                                                }
                                                ImageLoader.setPaint(menuIndex == option ? backdropMain : activeColor);
                                                drawSprite(pauseOptionIds[option], 88, y, 1);
                                                y += rowStep;
                                            }
                                            break;
                                        }
                                        case 4:
                                        {
                                            TileLayer panel = sprites[15];
                                            TileLayer.setRenderer(g);
                                            int tabHeight = panel.getTileHeight(2);
                                            int headerHeight = panel.getTileHeight(0);
                                            // With a header 20 high and tabs 14 high, the inner
                                            // area is 201 - 20 - 28 = 153 pixels.
                                            int innerHeight = 201 - headerHeight - (tabHeight << 1);
                                            if (!initLoader)
                                            {
                                                panel.drawCells(menuType, 4, tabHeight + 18, 0);
                                                for (int tab = 0; tab < 5; tab++)
                                                {
                                                    // Only tabs whose bit is set in actionState are
                                                    // drawn, 34 pixels apart from x 17. The selected tab
                                                    // is raised by half the header height.
                                                    if ((actionState & 1 << tab) != 0)
                                                    {
                                                        if (tab == menuType)
                                                        {
                                                            panel.drawCell(1, tabIconFrame, 17 + tab * 34, 18 - (headerHeight >> 1), 0);
                                                        }
                                                        else
                                                        {
                                                            panel.drawCell(1, tabIconFrame, 17 + tab * 34, 18, 0);
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // While initLoader is set, tabs are replaced by one
                                                // cell and only the header overlay is drawn.
                                                panel.drawCells(33, 4, tabHeight + 18, 0);
                                            }
                                            g.setColor(3424569);
                                            g.fillRect(4, headerHeight + 18, 162, innerHeight);
                                            int edgeStep = panel.getTileHeight(34);
                                            int edgeOffset = panel.getTileHeight(34);
                                            int sideStep = panel.getTileHeight(36);
                                            int edgeCount = 176 / edgeStep;
                                            int edgeHalf = 88 / edgeStep;
                                            // This tests 208 rather than innerHeight, so one more
                                            // tile is drawn when sideStep divides 208. With
                                            // sideStep 8 and innerHeight 153 that gives 20 tiles,
                                            // and sideHalf is 76 / 8 = 9.
                                            int sideCount = 208 % sideStep == 0 ? innerHeight / sideStep + 1 : innerHeight / sideStep;
                                            int sideHalf = (innerHeight >> 1) / sideStep;
                                            // Each side is tiled from its top down to the middle,
                                            // then from the bottom up to the middle. The two runs
                                            // meet or overlap there. Later cells draw over earlier
                                            // ones, so corners 45 to 48 and the centre cell 40 end
                                            // up on top.
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(37, 4, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(37, 4, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(39, 169, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(39, 169, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            panel.drawCells(41, 4, headerHeight + 18 + edgeOffset, 0);
                                            panel.drawCells(42, 169, headerHeight + 18 + edgeOffset, 0);
                                            panel.drawCells(43, 4, 208 - (tabHeight << 1) - 3, 0);
                                            panel.drawCells(44, 169, 208 - (tabHeight << 1) - 3, 0);
                                            // Top and bottom edges are tiled the same way from
                                            // both ends. With edgeStep 8, the left run covers x 4
                                            // to 84 and the right run covers steps 22 down to 12,
                                            // that is x 158 to 78.
                                            for (int step = 0; step < edgeHalf; step++)
                                            {
                                                panel.drawCells(34, 4 + step * edgeStep, headerHeight + 18, 0);
                                            }
                                            for (int step = edgeCount; step > edgeHalf; step--)
                                            {
                                                panel.drawCells(34, step * edgeStep - 18, headerHeight + 18, 0);
                                            }
                                            for (int step = 0; step < edgeHalf; step++)
                                            {
                                                panel.drawCells(35, 4 + step * edgeStep, 208 - (tabHeight << 1) - 3, 0);
                                            }
                                            for (int step = edgeCount; step > edgeHalf; step--)
                                            {
                                                panel.drawCells(35, step * edgeStep - 18, 208 - (tabHeight << 1) - 3, 0);
                                            }
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(38, 4, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(38, 4, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(36, 169, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(36, 169, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            panel.drawCells(45, 4, headerHeight + 18, 0);
                                            panel.drawCells(46, 169, headerHeight + 18, 0);
                                            panel.drawCells(47, 4, 208 - (tabHeight << 1) - 3, 0);
                                            panel.drawCells(48, 169, 208 - (tabHeight << 1) - 3, 0);
                                            panel.drawCells(40, 88, 104, 0);
                                            if (initLoader)
                                            {
                                                drawHeaderOverlay(g);
                                                break;
                                            }
                                            // Menu types 0 to 4 are the overview, the list, the
                                            // recipes, the stats and the equipment pages.
                                            switch (menuType)
                                            {
                                                case 0:
                                                    drawHeaderOverlay(g);
                                                    break;
                                                case 1:
                                                    drawList(g);
                                                    break;
                                                case 2:
                                                {
                                                    ImageLoader.setPaint(backdropMain);
                                                    textX = 88;
                                                    textY = 18 + sprites[15].getTileHeight(2) + 2;
                                                    drawSprite(304 + menuType, textX, textY, 1);
                                                    textY += 26;
                                                    ImageLoader.setPaint(activeColor);
                                                    rowHeight = 20;
                                                    ImageLoader.setPaint(backdropB);
                                                    rowHeight = 20;
                                                    // With tabs 14 high, rows start at y 60 and (162 -
                                                    // 60) / 26 gives 3 rows. scrollOffset plus
                                                    // visibleRows must stay within the four recipes.
                                                    if ((visibleRows = (162 - textY) / 26) >= itemCount)
                                                    {
                                                        visibleRows = itemCount;
                                                    }
                                                    if (cursorRow3 < itemCount)
                                                    {
                                                        for (int row = scrollOffset; row < scrollOffset + visibleRows; row++)
                                                        {
                                                            ImageLoader.loadText(recipes[row][0], textScratch);
                                                            TextBuffer label = new TextBuffer(textScratch.getBufferSize(), 0);
                                                            label.loadFrom(textScratch);
                                                            if (row == cursorRow3)
                                                            {
                                                                g.setColor(1846318);
                                                                g.fillRect(7, textY - 3, 162, rowHeight - 3);
                                                                g.setColor(0);
                                                                g.drawRect(7, textY - 3, 162, rowHeight - 3);
                                                                drawScrolledText(g, label, 17, textY, 17, 152, backdropMain, 4);
                                                            }
                                                            else
                                                            {
                                                                drawFrame(g, 855638016, 4, textY - 3, 169, rowHeight - 3);
                                                                ImageLoader.setPaint(backdropB);
                                                                ImageLoader.drawAt(label, 17, textY, 4);
                                                            }
                                                            textY += 26;
                                                        }
                                                    }
                                                    if (progressShown)
                                                    {
                                                        TileLayer popup = sprites[15];
                                                        TileLayer.setRenderer(g);
                                                        int popupTop = popup.getTileHeight(15);
                                                        g.setColor(1846318);
                                                        g.fillRect(4, 54, 169, 100);
                                                        g.setColor(0);
                                                        g.drawRect(4, 54, 169, 100);
                                                        popup.drawCell(0, spinnerFrame, 88, 92, 0);
                                                        // Past tick 7 the bar shrinks 4 pixels a tick: 112
                                                        // at tick 8 and 0 at tick 36. Up to tick 7 the name
                                                        // blinks between the two paints on odd and even
                                                        // ticks.
                                                        int barWidth = 116 - 4 * (progressTicks - 7);
                                                        if (progressTicks > 7)
                                                        {
                                                            drawSprite(recipes[cursorRow3][0], 88, popupTop + 79 + 13, 1);
                                                            drawSprite(339, 88, popupTop + 79, 1);
                                                            g.setColor(0);
                                                            g.fillRect(28, popupTop + 104 + 13, 120, 7);
                                                            g.setColor(65280);
                                                            g.fillRect(30, popupTop + 104 + 13 + 2, barWidth, 3);
                                                        }
                                                        else
                                                        {
                                                            if (progressTicks % 2 == 0)
                                                            {
                                                                ImageLoader.setPaint(backdropMain);
                                                            }
                                                            else
                                                            {
                                                                ImageLoader.setPaint(backdropB);
                                                            }
                                                            drawSprite(recipes[cursorRow3][0], 88, popupTop + 79 + 13, 1);
                                                            drawSprite(340, 88, popupTop + 79 + 26, 1);
                                                        }
                                                    }
                                                    ImageLoader.setPaint(backdropMain);
                                                    // When idle and armed, only the item panel is drawn.
                                                    // Otherwise the prompt depends on ready, and buttons
                                                    // 2 and 3 are offered.
                                                    if (progressTicks <= 0 && !progressShown)
                                                    {
                                                        if (armed)
                                                        {
                                                            drawItemPanel(g);
                                                            break;
                                                        }
                                                        if (ready)
                                                        {
                                                            drawPrompt(ImageLoader.loadText(332, null).combine(ImageLoader.loadText(629, null)), textX);
                                                        }
                                                        else
                                                        {
                                                            drawSprite(331, textX, 165, 3);
                                                        }
                                                        drawButtons(g, 2, 3);
                                                        break;
                                                    }
                                                    // While a craft is under way, the only button
                                                    // offered is 3.
                                                    if (armed)
                                                    {
                                                        drawItemPanel(g);
                                                        break;
                                                    }
                                                    drawButtons(g, -1, 3);
                                                    break;
                                                }
                                                case 3:
                                                    drawStatsPanel(g);
                                                    break;
                                                case 4:
                                                {
                                                    ImageLoader.setPaint(backdropMain);
                                                    textX = 88;
                                                    textY = 18 + sprites[15].getTileHeight(2) + 2;
                                                    drawSprite(304 + menuType, textX, textY, 1);
                                                    int rightColumnX = 169 - sprites[15].getTileWidth(13);
                                                    int headerY = textY + 13;
                                                    textY += 32;
                                                    TileLayer icons = sprites[15];
                                                    int markWidth = icons.getTileWidth(10);
                                                    int slotWidth = icons.getTileWidth(26);
                                                    TileLayer.setRenderer(g);
                                                    ImageLoader.setPaint(backdropMain);
                                                    drawFrame(g, -1425931774, 4, textY - 3, 169, rowHeight - 3);
                                                    drawSprite(430, 11, textY - 1, 4);
                                                    // The three header slots start two slot widths right
                                                    // of centre.
                                                    textX += slotWidth << 1;
                                                    int equipped = 0;
                                                    for (int slot = 0; slot < 3; slot++)
                                                    {
                                                        icons.drawCells(31, textX + (slotWidth + 1) * slot + 2, textY - 1, 0);
                                                    }
                                                    // Show up to three equipped pieces in the header slots.
                                                    for (int piece = 0; piece < 8; piece++)
                                                    {
                                                        // selectedFlags must hold eight entries. Pieces 0 to
                                                        // 2, 3 to 5 and 6 to 7 use cells 26, 27 and 28.
                                                        if (selectedFlags[piece])
                                                        {
                                                            if (piece < 3)
                                                            {
                                                                icons.drawCells(26, textX + (slotWidth + 1) * equipped, textY - 1, 0);
                                                            }
                                                            else if (piece >= 3 && piece < 6)
                                                            {
                                                                icons.drawCells(27, textX + (slotWidth + 1) * equipped, textY - 1, 0);
                                                            }
                                                            else if (piece >= 6 && piece < 8)
                                                            {
                                                                icons.drawCells(28, textX + (slotWidth + 1) * equipped, textY - 1, 0);
                                                            }
                                                            equipped++;
                                                        }
                                                        if (equipped >= 3)
                                                        {
                                                            break;
                                                        }
                                                    }
                                                    textY += 26;
                                                    ImageLoader.setPaint(backdropB);
                                                    rowHeight = 20;
                                                    // With tabs 14 high, rows start at y 92 and (162 -
                                                    // 92) / 26 gives 2 rows.
                                                    visibleRows = (162 - textY) / 26;
                                                    textX = slotWidth + 10 + 7;
                                                    if (visibleRows >= itemCount)
                                                    {
                                                        visibleRows = itemCount;
                                                    }
                                                    if (cursorRow3 < itemCount)
                                                    {
                                                        for (int row = scrollOffset; row < scrollOffset + visibleRows; row++)
                                                        {
                                                            // scrollOffset plus visibleRows must stay within the
                                                            // 29 names.
                                                            ImageLoader.loadText(equipmentNameIds[row], textScratch);
                                                            TextBuffer label = new TextBuffer(textScratch.getBufferSize(), 0);
                                                            label.loadFrom(textScratch);
                                                            // Only row 7, the last row with a group icon, gets
                                                            // cell 25 below it.
                                                            if (row == 7)
                                                            {
                                                                icons.drawFrame(25, 88, textY + 13, 1);
                                                            }
                                                            if (row == cursorRow3)
                                                            {
                                                                g.setColor(1846318);
                                                                g.fillRect(7, textY - 3, 162, rowHeight - 3);
                                                                g.setColor(0);
                                                                g.drawRect(7, textY - 3, 162, rowHeight - 3);
                                                                drawScrolledText(g, label, textX, textY, textX,
                                                                        169 - (10 + (slotWidth << 1)), backdropMain, 4);
                                                            }
                                                            else
                                                            {
                                                                drawFrame(g, 855638016, 4, textY - 3, 169, rowHeight - 3);
                                                                ImageLoader.setPaint(backdropB);
                                                                int[] clip = new int[4];
                                                                clip[0] = g.getClipX();
                                                                clip[1] = g.getClipY();
                                                                clip[2] = g.getClipWidth();
                                                                clip[3] = g.getClipHeight();
                                                                // The clip keeps unselected names clear of the
                                                                // right-hand column.
                                                                g.setClip(textX, textY, 159 - (slotWidth << 2), 13);
                                                                ImageLoader.drawAt(label, textX, textY, 4);
                                                                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                            }
                                                            // Owned pieces 0 to 7 show their group cell. Owned
                                                            // rows from 8 show cell 30, and rows not owned show
                                                            // cell 29.
                                                            if (row < 8 && isFlagSet(row))
                                                            {
                                                                if (row < 3)
                                                                {
                                                                    icons.drawCells(26, 10 + (markWidth >> 1), textY - 1, 0);
                                                                }
                                                                else if (row >= 3 && row < 6)
                                                                {
                                                                    icons.drawCells(27, 10 + (markWidth >> 1), textY - 1, 0);
                                                                }
                                                                else if (row >= 6 && row < 8)
                                                                {
                                                                    icons.drawCells(28, 10 + (markWidth >> 1), textY - 1, 0);
                                                                }
                                                            }
                                                            else if (row >= 8 && isFlagSet(row))
                                                            {
                                                                icons.drawCells(30, 10 + (markWidth >> 1), textY - 1, 0);
                                                            }
                                                            else if (!isFlagSet(row))
                                                            {
                                                                icons.drawCells(29, 10 + (markWidth >> 1), textY - 1, 0);
                                                            }
                                                            if (row < 8)
                                                            {
                                                                if (isFlagSet(row))
                                                                {
                                                                    icons.drawCells(32, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                }
                                                                // These cells are drawn over cell 32. Cell 31
                                                                // appears only while fewer than three are selected
                                                                // and the piece is owned and allowed by itemSlots.
                                                                // In all other cases cell 24 appears.
                                                                if (row < maxPerPage && !selectedFlags[row])
                                                                {
                                                                    if (selectedCount != 3
                                                                            && (row >= itemSlots.length || isPieceFlagSet(itemSlots[row])))
                                                                    {
                                                                        if (isFlagSet(row))
                                                                        {
                                                                            icons.drawCells(31, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                        }
                                                                        else
                                                                        {
                                                                            icons.drawCells(24, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        icons.drawCells(24, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                    }
                                                                }
                                                            }
                                                            textY += 26;
                                                        }
                                                    }
                                                    if (visibleRows < itemCount)
                                                    {
                                                        drawNavArrows(g, rightColumnX, headerY + 26 + 6);
                                                    }
                                                    ImageLoader.setPaint(backdropMain);
                                                    // The prompt appears for an owned piece under the
                                                    // cursor in three cases. One is a single selection
                                                    // other than this piece, one is exactly two
                                                    // selections, and one is three selections that
                                                    // include this piece.
                                                    if (!armed && cursorRow3 < 8 && isFlagSet(cursorRow3)
                                                            && (selectedCount == 1 && !selectedFlags[cursorRow3]
                                                            || selectedCount == 2
                                                            || selectedCount == 3 && selectedFlags[cursorRow3]))
                                                    {
                                                        drawPrompt(ImageLoader.loadText(431, null).combine(ImageLoader.loadText(629, null)), 88);
                                                    }
                                                    if (armed && isFlagSet(cursorRow3))
                                                    {
                                                        drawItemPanel(g);
                                                        break;
                                                    }
                                                    if (isFlagSet(cursorRow3))
                                                    {
                                                        drawButtons(g, 2, 3);
                                                        break;
                                                    }
                                                    drawButtons(g, -1, 3);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 5:
                                            drawMainMenu(g);
                                            break;
                                        case 6:
                                            drawTitleScreen(g, 276, -1, 3);
                                            drawOptionsMenu(g, 60);
                                            break;
                                        case 7:
                                            drawTitleScreen(g, Integer.MIN_VALUE, 10, Integer.MIN_VALUE);
                                            drawSprite(292, 88, 104, 1);
                                            break;
                                        case 8:
                                            drawTitleScreen(g, 291, 4, 5);
                                            drawSprite(286, 88, 104, 1);
                                            break;
                                        case 9:
                                            // Letterbox bars of bonusX pixels are drawn at top and
                                            // bottom.
                                            if (bonusX > 0)
                                            {
                                                g.setColor(0);
                                                g.fillRect(0, 0, 176, bonusX);
                                                g.fillRect(0, 208 - bonusX, 176, bonusX);
                                            }
                                            break;
                                        case 10:
                                            drawTrail(g);
                                            break;
                                        case 11:
                                            paintBackground(g);
                                            drawList2(g);
                                            break;
                                        case 12:
                                            if (bannerHeight != 0)
                                            {
                                                int bannerWidth = ImageLoader.stringWidth(bannerText) + 8;
                                                // The box is the text width plus 8, centred. A
                                                // 60-pixel text gives 68 pixels at x 54. Its height
                                                // is 25 + bannerOffsetY, which is 0 at the start
                                                // offset of -25.
                                                drawFrame(g, -1610612736, 176 - bannerWidth >> 1, 0, bannerWidth, 25 + bannerOffsetY);
                                                g.setColor(0);
                                                g.drawRect(176 - bannerWidth >> 1, 0, bannerWidth, 25 + bannerOffsetY);
                                                ImageLoader.drawAt(bannerText, 88, 5 + bannerOffsetY + ImageLoader.getHeight(), 33);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                layer++;
                            }
                        }
                    }
                    if (fadeTimer != 0)
                    {
                        // Each bar is 10 pixels per step. Step 5 covers 50 pixels at top and at
                        // bottom, and from step 11 the two bars meet.
                        int barHeight = 10 * fadeStep;
                        g.setColor(fadeBlack ? -16777216 : -1);
                        g.fillRect(0, 0, 176, barHeight);
                        g.fillRect(0, 208 - barHeight, 176, barHeight);
                    }
                    return;

                case 16:
                    drawFullscreenMenu(g);
                    return;

                case 18:
                    drawConfirmMenu(g);
                    return;

                case 19:
                    // A selection that is not running draws nothing in this mode.
                    if (activeSelection.isRunning())
                    {
                        activeSelection.attachRenderer(g);
                        return;
                    }
                    break;

                case 20:
                    paintBackground(g);
                    sprites[54].drawCells(0, 0, 0, 0);
                    drawMainMenu(g);
                    return;

                case 22:
                    paintBackground(g);
                    drawList2(g);
                    break;

                case 24:
                    drawSelectMenu(g);
                    return;

                case 25:
                    return;

                default:
                    break;
            }
            return;
        } catch (Exception e)
        {
            // A failed frame is skipped.
            return;
        }
    }
}
