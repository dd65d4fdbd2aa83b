package unnamed;

public final class MenuScreen implements Listener, Callback {

  private static boolean paused = false;

  private static int menuCounter;

  private static int cursorRow;

  private static int cursorCol;

  private static long g_lastTick;

  static long frameCount = 0L;

  private static int menuStep;

  private static int mode;

  private static boolean paused2 = false;

  private static Bitmap backImage;

  private static Graphics currentBoard;

  private static boolean menuVisible;

  private static final String[] optionKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};

  static int menuIndex;

  private static boolean ready;

  private static int lastKey;

  static int subMode = 0;

  static Actor player;

  private static int returnState;

  private static Font textBuffer = new Font();

  private static short[] decodedRecord;

  private static short[] commandSlots = new short[6];

  public static final short[] tileIds = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472,
      473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350, 493,
      494, 495, 496, 316};

  /**
   * These entries are indexed the same way as tileIds and tileIds2, and all three arrays hold 41
   * entries.
   */
  private static boolean[] blockFlags = {true, true, true, true, true, false, true, true, true, false, false, false,
      false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
      false, false, false, false, false, false, false, false, false, false, false, false, false};

  private static short[] tileIds2 = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510,
      511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531,
      532, 533, 316};

  static byte[] bonusCounts = new byte[41];

  private static int eventState = 0;

  /**
   * iconIdsA and iconIdsB are parallel, with 29 entries each. drawDetailPanel indexes both with
   * selectedRow, so rowCount must stay within 29.
   */
  public static final short[] iconIdsA = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398,
      399, 400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};

  public static final short[] iconIdsB = {408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419, 420, 421,
      422, 423, 424, 425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};

  public static int[] hitBox = null;

  private static short[] itemIds = {282, 276, 277, 291};

  private static int menuCategory;

  private static int menuSubState;

  private static int selectedRow;

  private static int rowCount;

  private static int[] availableItems;

  private static int maxEquipped;

  private static boolean[] equippedFlags;

  private static int equippedCount;

  private static int drawX;

  private static int drawY;

  private static int scrollOffset;

  private static int visibleRows;

  private static int ownedItemCount;

  private static int textPage = 0;

  private static int textStartLine = -1;

  private static int textPageCount = 0;

  private static int scrollThumbHeight = 0;

  // -1 when no arrow is highlighted, 0 for the lower arrow, 1 for the upper one
  private static int scrollArrowState = -1;

  static int firstStatLevel;

  static int secondStatLevel;

  static int thirdStatLevel;

  private static int firstStatTarget;

  private static int secondStatTarget;

  private static int thirdStatTarget;

  private static boolean editing;

  private static boolean locked;

  private static boolean showDetails;

  private static int[] ownedItems;

  private static int lineSpacing;

  private static int menuTimer = 0;

  // title string, text string, then pairs of count and ingredient index
  private static int[][] comboRecipes = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
      {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};

  private static int[] statDescBase = {353, 373, 363};

  // tangents scaled by 10000
  private static int[][] angleTable = {null, null, {10000}, null, {4142, 10000, 24142}, null,
      {2679, 5773, 10000, 17320, 37320}};

  private static int[] slotIds;

  public static Object activeColor;

  private static Object backdropB;

  private static Object backdropMain;

  private static Object overlayImage;

  static TileLayer[] layers;

  static int stageType;

  static int statusFlags;

  private static boolean menuOpen;

  private static int listFirst;

  private static int listTotal;

  private static int listVisible;

  private static void drawStatsScreen(Graphics graphics) {
    ImageLoader.drawImage(backdropMain);
    drawX = 88;
    drawY = 18 + layers[15].getTileHeight(2);
    drawY = drawY + 2;
    drawLabel(304 + menuCategory, drawX, drawY, 1);
    int arrowX = 169 - layers[15].getTileWidth(13);
    int arrowY = drawY + 13;
    drawY += 19;
    drawX = 88;
    TileLayer sheet = layers[15];
    TileLayer.setGraphics(graphics);
    int cellWidth = sheet.getTileWidth(10);
    int cellHeight = sheet.getTileHeight(10);
    ImageLoader.drawImage(backdropB);
    ImageLoader.loadString(333, textBuffer);
    Font line = new Font(textBuffer.getWidth() + 60, 0);
    line.append(textBuffer);
    line.append(" = ");
    line.append(eventState);
    ImageLoader.drawText(line, drawX, drawY, 1);
    drawY += 13;
    if (!editing) {
      ImageLoader.drawImage(backdropMain);
      // The overlay is drawn in 3 of every 5 frames, so it blinks while that status bit is set.
      if ((statusFlags & 0x80000) != 0 && frameCount % 5L < 3L) {
        ImageLoader.drawImage(overlayImage);
      }

      if (!showDetails) {
        showHint(ImageLoader.loadString(334, null).concat(ImageLoader.loadString(629, null)), drawX);
      }

      ImageLoader.drawImage(backdropB);
      int level = 0;
      // This is ten cells with a 1-pixel gap plus 3 pixels of border. With cellWidth 8 it gives
      // 93, and the bar then starts at 88 - 93/4 = 65.
      int barWidth = (cellWidth + 1) * 10 + 2 + 1;

      for (int row = 0; row < 3; row++) {
        drawX = 88 - (barWidth >> 2);
        drawY += 6;
        drawLabel(row + 328, 10, drawY, 4);
        graphics.setColor(3810070);
        graphics.fillRect(drawX - 1, drawY - 1, barWidth - 2, cellHeight + 2);
        int barStartX = drawX;

        for (int cell = 1; cell <= 10; cell++) {
          if (row == 0) {
            // Stat values are counted in hundreds per cell. For example, 350 fills 3 of the 10
            // cells.
            level = firstStatTarget / 100;
          } else if (row == 1) {
            level = secondStatTarget / 100;
          } else if (row == 2) {
            level = thirdStatTarget / 100;
          }

          sheet.drawCells(10, drawX, drawY, 0);
          drawX += cellWidth + 1;
        }

        // The target bar is drawn first, and the current level is drawn over it from the same x.
        // This leaves any part of the target above the current level visible past it.
        drawX = barStartX;

        for (int cell = 1; cell <= 10; cell++) {
          if (row == 0) {
            level = firstStatLevel / 100;
          } else if (row == 1) {
            level = secondStatLevel / 100;
          } else if (row == 2) {
            level = thirdStatLevel / 100;
          }

          if (cell <= level) {
            sheet.drawCells(11, drawX, drawY, 0);
          }

          drawX += cellWidth + 1;
        }

        drawY += 26;
      }

      if (!showDetails) {
        drawSoftKeys(graphics, 2, 3);
      }
    } else {
      int level = 0;
      int barWidth = (cellWidth + 1) * 10 + 2 + 1;

      for (int row = 0; row < 3; row++) {
        drawX = 88 - (barWidth >> 2);
        if (row == selectedRow) {
          fillTranslucentRect(graphics, 1426063360, 4, drawY, 169, 26);
          graphics.setColor(52709);
          graphics.drawLine(4, drawY, 173, drawY);
          graphics.drawLine(4, drawY + 26, 173, drawY + 26);
        }

        drawY += 7;
        if (row == selectedRow
            && ImageLoader.textWidth(ImageLoader.loadString(row + 328, textBuffer)) > 169 - barWidth - 14 - 8) {
          drawScrollingText(graphics, ImageLoader.loadString(row + 328, textBuffer), 10, drawY, 10,
              169 - barWidth - 14 - 8, backdropB, 4);
        } else {
          // The clip is saved and restored around the label so that the 145-pixel clip does not
          // cut off anything drawn later on this screen.
          int[] clip = new int[4];
          clip[0] = graphics.getClipX();
          clip[1] = graphics.getClipY();
          clip[2] = graphics.getClipWidth();
          clip[3] = graphics.getClipHeight();
          graphics.setClip(10, drawY, 145, 13);
          ImageLoader.drawText(ImageLoader.loadString(row + 328, textBuffer), 10, drawY, 4);
          graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }

        graphics.setColor(3810070);
        graphics.fillRect(drawX - 1, drawY - 1, barWidth - 2, cellHeight + 2);
        if (row == 0) {
          level = firstStatTarget / 100;
        } else if (row == 1) {
          level = secondStatTarget / 100;
        } else if (row == 2) {
          level = thirdStatTarget / 100;
        }

        if (row == selectedRow) {
          graphics.setColor(2976374);
          graphics.fillRect(drawX - 1, drawY - 1, barWidth - 2, cellHeight + 2);
          // The arrows appear only when the target can still move that way: the lower one when it
          // is above 0 cells, the upper one when it is below 10.
          if (level > 0) {
            sheet.drawCells(9, drawX - 2, drawY + (cellHeight >> 1), 0);
          }

          if (level < 10) {
            sheet.drawCells(6, drawX + barWidth - 2, drawY + (cellHeight >> 1), 0);
          }
        }

        int barStartX = drawX;

        for (int cell = 1; cell <= 10; cell++) {
          if (row == 0) {
            level = firstStatTarget / 100;
          } else if (row == 1) {
            level = secondStatTarget / 100;
          } else if (row == 2) {
            level = thirdStatTarget / 100;
          }

          if (cell <= level) {
            if (row == selectedRow) {
              ImageLoader.loadString(statDescBase[selectedRow] + cell - 1, textBuffer);
              decodedRecord = ImageLoader.wrapText(textBuffer, 155);
              int[] clip = new int[4];
              clip[0] = graphics.getClipX();
              clip[1] = graphics.getClipY();
              clip[2] = graphics.getClipWidth();
              clip[3] = graphics.getClipHeight();
              graphics.setClip(4, 136, 169, 52);
              graphics.setColor(1846318);
              graphics.fillRect(4, 136, 169, 52);
              ImageLoader.drawLines(textBuffer, decodedRecord, 1, decodedRecord[0], 13, 142, 0);
              graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            }

            sheet.drawCells(12, drawX, drawY, 0);
            if (row == selectedRow && cell == level) {
              sheet.drawCells(19, drawX, drawY, 0);
            }
          } else {
            sheet.drawCells(10, drawX, drawY, 0);
          }

          drawX += cellWidth + 1;
        }

        drawX = barStartX;

        for (int cell = 1; cell <= 10; cell++) {
          if (row == 0) {
            level = firstStatLevel / 100;
          } else if (row == 1) {
            level = secondStatLevel / 100;
          } else if (row == 2) {
            level = thirdStatLevel / 100;
          }

          if (cell <= level) {
            sheet.drawCells(11, drawX, drawY, 0);
          }

          drawX += cellWidth + 1;
        }

        drawY += 16;
      }

      if (!showDetails) {
        drawSoftKeys(graphics, 4, 5);
      }
    }

    if (visibleRows < rowCount) {
      drawScrollArrows(graphics, arrowX, arrowY);
    }

    if (showDetails) {
      drawDetailPanel(graphics);
    }
  }

  private static void drawGridScreen(Graphics graphics) {
    ImageLoader.drawImage(backdropMain);
    drawX = 88;
    drawY = 18 + layers[15].getTileHeight(2);
    drawY = drawY + 2;
    int arrowX = 169 - layers[15].getTileWidth(13);
    int arrowY = drawY + 13;
    drawLabel(304 + menuCategory, drawX, drawY, 1);
    drawY += 13;
    if (commandSlots[0] == 1) {
      TileLayer sheet = layers[15];
      TileLayer.setGraphics(graphics);
      if (listFirst > 1) {
        sheet.drawCells(13, arrowX, arrowY, 0);
      }

      // listFirst counts from 1. With first 1, visible 5 and total 8, the last shown row is 5,
      // which is less than 8, so the down arrow is drawn.
      if (listFirst + listVisible - 1 < listTotal) {
        sheet.drawCells(14, arrowX, 162, 0);
      }

      drawGrid(10, drawY + 7, 91, 91, 4);
    }

    drawSoftKeys(graphics, -1, 3);
  }

  private static void handleListInput() {
    pollKeys();
    // While the 4112 mask is pressed, every other key is ignored.
    if (!isKeyPressed(4112)) {
      if (isKeyPressed(32770)) {
        // The selection is clamped to the last row instead of wrapping around.
        if (selectedRow >= rowCount - 1) {
          selectedRow = rowCount - 1;
          return;
        }
        selectedRow++;
        return;
      }
      if (isKeyPressed(513)) {
        if (selectedRow > 0) {
          selectedRow--;
          return;
        }
        selectedRow = 0;
        return;
      }
      if (isKeyPressed(8912960)) {
        setDisplayMode(4);
        if (returnState == 13) {
          changeState(2);
        }
        if (player.state[2] == 18) {
          player.setAction(7);
          setDisplayMode(0);
        }
        menuOpen = false;
        menuTimer = 0;
      }
    }
  }

  private static void drawDetailPanel(Graphics graphics) {
    int titleId = -1;
    int textId = -1;
    switch (menuCategory) {
      case 0:
        titleId = -1;
        textId = -1;
        break;
      case 1:
        titleId = tileIds[ownedItems[selectedRow]];
        textId = tileIds2[ownedItems[selectedRow]];
        break;
      case 2:
        titleId = comboRecipes[selectedRow][0];
        textId = comboRecipes[selectedRow][1];
        break;
      case 3:
        titleId = 307;
        textId = 624;
        break;
      case 4:
        titleId = iconIdsA[selectedRow];
        textId = iconIdsB[selectedRow];
        break;
      default:
        break;
    }

    ImageLoader.drawImage(backdropMain);
    drawX = 88;
    drawY = 18 + layers[15].getTileHeight(2) + 3;
    drawY = drawY + 26;
    int panelTop = drawY;
    graphics.setColor(1846318);
    graphics.fillRect(4, drawY - 3, 169, 117);
    graphics.setColor(0);
    graphics.drawRect(4, drawY - 3, 169, 117);
    ImageLoader.drawImage(activeColor);
    lineSpacing = 16;
    if (titleId != -1) {
      drawY += 3;
      drawScrollingText(graphics, ImageLoader.loadString(titleId, textBuffer), 10, drawY, 10, 152, activeColor, 4);
      ImageLoader.drawImage(backdropB);
    }

    drawY += lineSpacing;
    if (textId != -1) {
      ImageLoader.loadString(textId, textBuffer);
      Font text;
      if (menuCategory == 2) {
        // The 300 spare characters make room for the ingredient lines appended below.
        text = new Font(textBuffer.getWidth() + 300, textBuffer.getStyle());
      } else {
        text = new Font(textBuffer.getWidth(), textBuffer.getStyle());
      }

      text.append(textBuffer);
      if (menuCategory == 2) {
        // Index 2 is skipped because the loop starts at 3. Index 2 matches the tileIds index whose
        // tileIds and tileIds2 entries are the title and text, for example tileIds[2] = 461 and
        // tileIds2[2] = 498. The i++ inside the body takes each count together with its ingredient
        // index.
        for (int i = 3; i < comboRecipes[selectedRow].length; i++) {
          text.append("|  ");
          text.append(comboRecipes[selectedRow][i]);
          text.append("X ");
          i++;
          ImageLoader.loadString(tileIds[comboRecipes[selectedRow][i]], textBuffer);
          text.append(textBuffer);
        }
      }

      short[] lines = ImageLoader.wrapText(text, 148);
      int visibleLines;
      // wrapText returns the line count in element 0, and line 1 is the first text line. Text
      // longer than nine 13-pixel lines (over 117) is paged 7 lines at a time. For example, 16
      // lines gives textPageCount 2: pages 0 and 1 show 7 lines each and page 2 shows 16 % 7 = 2.
      if (lines[0] * 13 > 117) {
        visibleLines = 7;
        textPageCount = lines[0] / 7;
        textStartLine = textPage * 7 + 1;
        if (textPage == textPageCount) {
          visibleLines = lines[0] % 7;
        }
      } else {
        visibleLines = lines[0];
        textStartLine = textPage * visibleLines + 1;
      }

      ImageLoader.drawLines(text, lines, textStartLine, visibleLines, 17, drawY, 0);
      int textHeight = lines[0] * 13;
      drawY += textHeight;
      if (textPageCount > 0) {
        graphics.fillRect(162, panelTop + 7, 7, 96);
        // The thumb takes an equal share of the 96-pixel track for each page. With 3 pages it is
        // 32 high.
        scrollThumbHeight = 96 / (textPageCount + 1);
        graphics.setColor(1846318);
        graphics.fillRect(163, panelTop + 8 + scrollThumbHeight * textPage, 5, scrollThumbHeight - 2);
        int arrowBottom = panelTop + 117 - 14;
        if (scrollArrowState != -1) {
          graphics.setColor(0);
          if (scrollArrowState == 0) {
            int downArrowY = panelTop + 117 - 14;
            graphics.drawLine(162, downArrowY + 2, 169, downArrowY + 2);
            graphics.drawLine(165, downArrowY + 11, 162, downArrowY + 2);
            graphics.drawLine(165, downArrowY + 11, 169, downArrowY + 2);
            // The arrow is outlined for one frame only, because the state is cleared here. Once
            // cleared, the next frame draws the filled arrow again.
            scrollArrowState = -1;
          } else if (scrollArrowState == 1) {
            graphics.drawLine(165, panelTop - 2, 162, panelTop + 7 - 3);
            graphics.drawLine(162, panelTop + 7 - 3, 169, panelTop + 7 - 3);
            graphics.drawLine(165, panelTop - 2, 169, panelTop + 7 - 3);
            scrollArrowState = -1;
          }
        } else {
          graphics.setColor(0);
          graphics.fillTriangle(165, panelTop - 2, 169, panelTop + 7 - 3, 162, panelTop + 7 - 3);
          graphics.fillTriangle(162, arrowBottom + 2, 165, arrowBottom + 11, 169, arrowBottom + 2);
        }
      }
    }

    drawSoftKeys(graphics, -1, 3);
  }

  private static void drawScrollArrows(Graphics graphics, int arrowX, int arrowY) {
    if (visibleRows < rowCount) {
      TileLayer sheet = layers[15];
      TileLayer.setGraphics(graphics);
      if (selectedRow > 0) {
        sheet.drawCells(13, arrowX, arrowY, 0);
      }

      if (selectedRow < rowCount - 1) {
        sheet.drawCells(14, arrowX, 162, 0);
      }
    }
  }

  private static void initMenuCategory() {
    prepareMenu(menuSubState);
    switch (menuCategory) {
      case 0: {
        int width = 20;
        Font lastName = null;
        // commandSlots holds three shorts per slot: the enabled flag, then a string id, where -1
        // means empty. The first pass only measures, so the Font below is created with enough
        // width for every part.
        for (int slot = 0; slot < 2; slot++) {
          int base = slot * 3;
          if (commandSlots[base] == 1 && commandSlots[base + 1] != -1) {
            Font label;
            if (slot == 0) {
              label = ImageLoader.loadString(313, null);
            } else {
              label = ImageLoader.loadString(314, null);
            }
            int labelEnd = width + label.getWidth();
            lastName = ImageLoader.loadString(commandSlots[base + 1], null);
            width = labelEnd + lastName.getWidth();
          }
        }

        Font message = null;
        if (lastName != null) {
          message = new Font(width, lastName.getStyle());
        }

        for (int slot = 0; slot < 2; slot++) {
          int base = slot * 3;
          if (commandSlots[base] == 1 && commandSlots[base + 1] != -1) {
            if (slot == 0) {
              message.append(ImageLoader.loadString(313, null));
            } else {
              message.append(ImageLoader.loadString(314, null));
            }
            message.append("||");
            message.append(ImageLoader.loadString(commandSlots[base + 1], null));
            if (slot == 0) {
              message.append("|||");
            }
          }
        }

        // message stays null when neither slot is enabled with a string, and then no message is
        // shown.
        if (message != null) {
          showMessage(message, 91);
          return;
        }
        break;
      }
      case 1:
        selectedRow = 0;
        scrollOffset = 0;
        buildOwnedItemList();
        return;
      case 2:
        selectedRow = 0;
        scrollOffset = 0;
        rowCount = comboRecipes.length;
        return;
      case 3:
        selectedRow = 0;
        scrollOffset = 0;
        break;
      case 4: {
        selectedRow = 0;
        scrollOffset = 0;
        maxEquipped = 8;
        int availableCount = 0;
        // The items are counted first so that availableItems can be given its exact size, then
        // collected into a full-size scratch array.
        for (int i = 0; i < 23; i++) {
          if (isItemAvailable(i)) {
            availableCount++;
          }
        }

        int found = 0;
        int[] found_items = new int[23];
        for (int i = 0; i < 23; i++) {
          if (isItemAvailable(i)) {
            found_items[found] = i;
            found++;
          }
        }

        availableItems = new int[availableCount];
        for (int i = 0; i < availableCount; i++) {
          availableItems[i] = found_items[i];
        }

        equippedFlags = new boolean[8];
        rowCount = 23;
        equippedCount = 0;
        for (int i = 0; i < equippedFlags.length; i++) {
          equippedFlags[i] = false;
        }

        // hitBox must already be non-null here. Entries of -1 mark empty slots and are not counted
        // as equipped.
        for (int i = 0; i < hitBox.length; i++) {
          if (isItemAvailable(hitBox[i]) && hitBox[i] != -1) {
            equippedFlags[hitBox[i]] = true;
            equippedCount++;
          }
        }

        // When nothing is equipped, item 0 is put in slot 0, so at least one item is always
        // equipped.
        if (equippedCount == 0) {
          hitBox[0] = 0;
          equippedCount = 1;
          equippedFlags[hitBox[0]] = true;
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  private static void useItem(int item) {
    int consumed = 0;
    int closeMenu = 0;
    switch (item) {
      case 0:
        triggerEffect(3);
        closeMenu = 1;
        break;
      case 1:
        applyRefill();
        consumed = 1;
        closeMenu = 1;
        break;
      case 2:
        player.stats[3] = 125;
        player.stats[5] = 1;
        consumed = 1;
        closeMenu = 1;
        break;
      case 3:
        setPlayerFlag(256);
        player.state[11] = 300;
        // The effect lasts 300 ticks as a base. thirdStatLevel 200 or more raises it to 400, and
        // 300 or more raises it to 500.
        if (thirdStatLevel >= 300) {
          player.state[11] += 200;
        } else if (thirdStatLevel >= 200) {
          player.state[11] += 100;
        }
        consumed = 1;
        closeMenu = 1;
        break;
      case 4:
        player.refill();
        consumed = 1;
        break;
      case 6:
        if (player.stats[5] == 1) {
          player.stats[3] += 10;
        } else {
          // stats[3] is stored through a byte cast, so 125 + 10 wraps to -121. The & 0xff below
          // reads it back as 135, which is over 125 and gets clamped.
          player.stats[3] = (byte) (player.stats[2] + 10);
        }
        if ((player.stats[3] & 0xff) > 125) {
          player.stats[3] = 125;
          closeMenu = 1;
        }
        player.stats[5] = 1;
        // This case removes its own item and leaves consumed at 0, so the shared block below
        // neither removes a second one nor spawns the pickup effect.
        addItemCount(item, -1);
        consumed = 0;
        break;
      default:
        break;
    }

    if (consumed != 0) {
      addItemCount(item, -1);
      Actor effect = spawnActor(13);
      effect.place(player.x, player.y - 26, 10, tileIds[item]);
      effect.setMotion(-1, 2, 1);
      addActor(effect);
    }

    // The menu is only closed when mode is 14. In any other mode the item's effect still applies,
    // but the menu state is left as it is.
    if (closeMenu != 0 && mode == 14) {
      setDisplayMode(4);
      if (returnState == 13) {
        changeState(2);
      }
      if (player.state[2] == 18) {
        player.setAction(7);
        setDisplayMode(0);
      }
      menuOpen = false;
      openMenu(0);
    }
  }

  private static boolean canUseItem(int item) {
    switch (item) {
      case 0:
        if (stageType == 0 && !player.isDisabled() && !player.isBusy() && !Actor.isAnyActive()) {
          break;
        }
        return false;
      case 1:
        if (stageType != 1 && stageType != 2) {
          break;
        }
        return false;
      case 2:
        if (player.stats[2] == 125) {
          return false;
        }
        if (player.stats[5] == 1 && player.stats[3] > player.stats[2]) {
          return false;
        }
        break;
      case 3:
        if (player.hasEffect()) {
          return false;
        }
        break;
      case 4:
        if ((layers[68].flags & 0x1000) != 0 && !player.isBusy() && !player.isDisabled()) {
          break;
        }
        return false;
      case 6:
        if (player.stats[2] < 125 && player.stats[3] < 125) {
          break;
        }
        return false;
      default:
        break;
    }
    // A case above can only refuse an item. It cannot make one usable, so any item whose
    // blockFlags entry is false is never usable. Items with no case are decided by that flag
    // alone.
    return blockFlags[item];
  }

  private static void buildOwnedItemList() {
    int count = 0;
    int[] found = new int[41];
    for (int i = 0; i < 41; i++) {
      // Items with a count of zero and index 40 are left out. Rows keep the order of their
      // indices.
      if (bonusCounts[i] > 0 && tileIds[i] != -1 && i != 40) {
        found[count] = i;
        count++;
      }
    }

    ownedItemCount = count;
    rowCount = count;
    ownedItems = null;
    ownedItems = new int[ownedItemCount];
    for (int i = 0; i < ownedItemCount; i++) {
      ownedItems[i] = found[i];
    }
  }

  /**
   * Reading must take the four values in the same order as the writing branch, or the stats and
   * eventState load into the wrong fields.
   */
  private static void serializeStats(SaveStream stream, boolean write) {
    if (write) {
      stream.writeInt(firstStatLevel);
      stream.writeInt(secondStatLevel);
      stream.writeInt(thirdStatLevel);
      stream.writeInt(eventState);
      return;
    }
    firstStatLevel = stream.readInt();
    secondStatLevel = stream.readInt();
    thirdStatLevel = stream.readInt();
    eventState = stream.readInt();
  }
}
