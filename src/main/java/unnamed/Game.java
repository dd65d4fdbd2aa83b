package unnamed;

public final class Game implements GameConstants, UiConstants {
  private static boolean paused = false;
  private static long lastTick;
  private static boolean paused2 = false;
  private static ImageResource backImage;
  private static Graphics currentBoard;
  private static boolean dirty;
  static int cameraY;
  private static boolean active;
  private static int bounceX;
  private static Actor focusActor;
  static int actorCount = 0;
  static Actor player;
  static Actor target;
  static Actor heldPiece;
  private static int lastPointerIndex = -1;
  private static Font textBuffer = new Font();
  private static short[] decodedRecord;
  private static short[] commandSlots = new short[6];
  public static final short[] tileIds;
  private static short[] tileIds2;
  static byte[] bonusCounts;
  private static int eventState;
  private static int selectedItem;
  private static int itemsPerRow;
  private static int cursorRow2;
  private static int itemRowCount;
  private static int clickX;
  private static int leftItemsPerPage;
  private static int colCursor;
  private static int colLimit;
  private static Font leftFont = new Font();
  private static short[] altSlots;
  private static int dragX;
  private static int rightItemsPerPage;
  private static int altCursor;
  private static int altLimit;
  private static Font rightFont = new Font();
  private static short[] altNodes;
  private static int cursorMode;
  private static int isLastPage;
  private static int spawnSide;
  private static int downMask;
  private static int upMask;
  private static boolean loaded;
  private static int actionType;
  private static Font overlay;
  private static int bannerHeight;
  private static int buttonIndex = 24;
  private static int modeBits;
  private static Font titleText;
  private static Font scoreText;
  private static int selectedItem2;
  private static int viewIndex;
  private static int queuedItem;
  private static int popupState;
  private static int popupOffset;
  private static int optionBits;
  static int scrollOffset2;
  private static int bonusX;
  public static int[] hitBox;
  public static int score;
  public static int configFlags;
  private static short[] labelIds = {282, 276, 277, 291};
  private static int menuType;
  private static int bounceLeft;
  private static int bounceDist;
  private static int bounceRight;
  static int eventParamC;
  private static boolean ready;
  private static boolean blinking;
  private static boolean active2;
  private static boolean armed;
  private static int[] itemList;
  private static int rowHeight;
  private static int actionState;
  private static int[][] layouts;
  private static short[] soundIds;
  private static short[] tabWidths;
  public static final short[] iconIdsA;
  public static final short[] iconIdsB;
  public static Object activeColor;
  private static Object backdropB;
  private static Object backdropMain;
  private static int cursorRow3;
  private static int itemCount;
  private static boolean[] selectedFlags;
  private static int drawX;
  private static int drawY;
  private static int visibleRows;
  static TileLayer[] sprites;
  private static int currentIndex;
  static int dragState;
  static boolean fastMode;
  static boolean inputLocked;
  private static int eventSource;
  private static int eventTarget;
  static int attackCount;
  private static int[] cachedIds;
  static int activeEffects;
  static int gameType;
  private static int hintStep;
  private static int animFrame2;
  private static int pendingY;
  private static int scrollOffset;
  private static int pendingY2;
  public static int collected;
  public static int enabledMask;

  static void adjustItemCount(int index, int delta) {
    // Index 40 is not stored in bonusCounts. Its delta goes to pendingY2 and eventState and skips
    // the clamp and the notifications.
    if (index == 40) {
      pendingY2 += delta;
      eventState += delta;
      return;
    }
    bonusCounts[index] += delta;
    // A negative delta larger than the count empties the slot instead of leaving it below zero.
    if (bonusCounts[index] < 0) {
      bonusCounts[index] = 0;
    }
    // Events and hints fire only on gains, never on losses or a zero delta.
    if (delta > 0) {
      eventSource = 1;
      eventTarget = index;
      notifyEvent(1, index, -1);
      // 0x8000 and 0x10000 are bits 15 and 16, so these flags are set only the first time items 35
      // and 34 are gained.
      if (index == 35) {
        if ((enabledMask & 0x8000) == 0) {
          setFlagBit((short) 15);
        }
      } else if (index == 34 && (enabledMask & 0x10000) == 0) {
        setFlagBit((short) 16);
      }
      if (isHintActive(2097152)) {
        showHelpTip(2097152, 604, 0);
      }
    }
  }

  private static int mapLevelA(int id) {
    switch (id) {
    // -1 maps to Integer.MIN_VALUE, the no-value result startPage checks for. Unlisted ids fall
    // through to 14.
    case -1:
      return Integer.MIN_VALUE;

    case 1:
      return 5;

    case 2:
      return 6;

    case 3:
      return 7;

    case 4:
      return 8;

    case 5:
      return 9;

    case 6:
      return 10;

    case 7:
      return 11;

    case 8:
      return 12;

    case 10:
      return 14;

    case 22:
      return 14;

    case 12:
      return 16;

    case 13:
      return 14;

    case 14:
      return 17;

    case 15:
      return 6;

    case 16:
      return 7;

    case 17:
      return 9;

    case 18:
      return 17;

    case 19:
      return 10;

    case 20:
      return 15;

    case 21:
      return 15;

    case 9:
    case 11:
    default:
      return 14;
    }
  }

  private static int mapLevelB(int id) {
    // -1, 4, 9, 11 and unlisted ids all give Integer.MIN_VALUE.
    switch (id) {
    case -1:
      return Integer.MIN_VALUE;

    case 1:
      return 248;

    case 2:
      return 250;

    case 3:
      return 249;

    case 5:
      return 251;

    case 6:
      return 252;

    case 7:
      return 253;

    case 8:
      return 254;

    case 22:
      return 255;

    case 10:
      return 446;

    case 12:
      return 256;

    case 13:
      return 257;

    case 14:
      return 258;

    case 15:
      return 259;

    case 16:
      return 260;

    case 17:
      return 261;

    case 18:
      return 262;

    case 19:
      return 263;

    case 20:
      return 264;

    case 21:
      return 265;

    case 4:
    case 9:
    case 11:
    default:
      return Integer.MIN_VALUE;
    }
  }

  private static void updateScreen() {
    disableMode(1);
    enableMode(lastPointerIndex);
    // Menu actions run only from the subState 1 page, where spawnSide is the choice made through
    // setSubState.
    if (isLastPage == 1) {
      switch (actionType) {
      case 1:
        if (spawnSide == 1) {
          setSlot(2, getEntryX(attackCount), 1);
        } else {
          setSlot(2, getEntryX(attackCount), 3);
        }
        break;

      case 2:
        if (spawnSide == 1) {
          clearStage();
          inputLocked = true;
          reloadScene(currentIndex);
        } else {
          setState2(23);
        }
        break;
      }
    }
  }

  static void showMessage(int id, int slot) {
    startPage(TextRenderer.loadText(id, null), 1, slot, 0);
  }

  private static void startPage(Font page) {
    startPage(page, 1, 0x80000000, 0);
  }

  static void openMenu(int menuId, int a1, int b1, int c1, int menuKind) {
    actionType = menuKind;
    Font text = null;
    // Menus 106 and 117 get an extra text, 630 or 631, appended.
    if (menuId == 106) {
      text = TextRenderer.loadText(menuId, null).concat(TextRenderer.loadText(630, null));
    } else if (menuId == 117) {
      text = TextRenderer.loadText(menuId, null).concat(TextRenderer.loadText(631, null));
    }
    if (text == null) {
      text = TextRenderer.loadText(menuId, null);
    }
    startPage(text, a1, b1, c1);
  }

  static void startPage(Font page, int mode, int value) {
    startPage(page, 1, value, 0);
  }

  private static void startPage(Font page, int mode, int value, int subState) {
    resetInput(0);
    loaded = false;
    disableMode(2);
    enableMode(1);
    // isLastPage is 1 only for subState 1, and updateScreen and setSubState act only then.
    isLastPage = subState;
    switch (subState) {
    case 0:
      if (mode == 1) {
        downMask = 32;
        upMask = 2048;
      } else {
        downMask = 4144;
        upMask = 2048;
      }
      break;

    case 1:
      downMask = 32;
      upMask = 8912960;
      break;
    }

    if (mode == 1) {
      selectedItem = value;
      // The text area is 66 px, minus a header line and a 5 px gap when selectedItem holds a
      // value. Example: line height 12 and no header gives (66 - 12) / 12 = 4 lines per page, so
      // 10 lines need 3 pages.
      int top = 66;
      if (selectedItem != 0x80000000) {
        TextRenderer.setFont(backdropMain);
        top = 66 - (TextRenderer.getFontHeight() + 5);
      }
      TextRenderer.setFont(activeColor);
      int lineHeight = TextRenderer.getFontHeight();
      textBuffer = page;
      short count;
      itemsPerRow = Math.min(count = (decodedRecord = TextRenderer.wrapText(page, 176))[0], (top - lineHeight) / lineHeight);
      itemRowCount = (count + itemsPerRow - 1) / itemsPerRow;
      cursorRow2 = 0;
      cursorMode = 1;
      return;
    }
    int top;
    Font source;
    if (mode == 0) {
      // The wrap width loses 52 px when mapLevelA maps the id; Integer.MIN_VALUE means no mapping.
      top = 172 - (mapLevelA(clickX) != Integer.MIN_VALUE ? 52 : 0);
      leftFont = page;
      source = page;
    } else {
      top = 172 - (mapLevelA(dragX) != Integer.MIN_VALUE ? 52 : 0);
      rightFont = page;
      source = page;
    }
    TextRenderer.setFont(activeColor);
    int lineH = TextRenderer.getFontHeight();
    short[] items = TextRenderer.wrapText(source, top);
    TextRenderer.setFont(backdropMain);
    int headerH = TextRenderer.getFontHeight();
    if (mode == 0) {
      altSlots = items;
    } else {
      altNodes = items;
    }
    short count = items[0];
    int perPage = 0;
    int pages = 0;
    // With no lines, perPage and pages stay 0, which avoids a division by zero.
    if (count > 0) {
      perPage = Math.min(count, (56 - headerH) / lineH);
      pages = (count + perPage - 1) / perPage;
    }
    // Any mode other than 0 writes the right-hand text, but only mode 2 resets its page counters.
    if (mode == 0) {
      leftItemsPerPage = perPage;
      colCursor = 0;
      colLimit = pages;
    } else if (mode == 2) {
      rightItemsPerPage = perPage;
      altCursor = 0;
      altLimit = pages;
    }
    cursorMode = mode;
  }

  private static void setSubState(int subState) {
    if (isLastPage == 1) {
      spawnSide = subState;
    }
  }

  private static void showScore(int current, int best, int total) {
    Font line = new Font(50, 0);
    Font part = new Font();
    TextRenderer.loadText(current, part);
    line.append(part);
    line.appendString(" ");
    line.appendInt(best);
    line.appendString(" / ");
    line.appendInt(total);
    Font label = line;
    // Mode 12 shows the overlay line; updateInput turns it off when either key mask is held.
    enableMode(12);
    overlay = label;
    bannerHeight = 1;
  }

  // Picks the first icon whose bit is set in modeBits; callers ensure at least one bit is set.
  private static void pickIcon() {
    // Only bits 0 to 28 are searched, matching the 29 entries of iconIdsA. A modeBits with none of
    // those bits set never ends the loop.
    int index = 0;
    while (true) {
      if ((modeBits & 1 << index) != 0) {
        buttonIndex = index;
        TextRenderer.loadText(iconIdsA[buttonIndex], scoreText);
        return;
      }
      index = (index + 1) % 29;
    }
  }

  static void setTitle(int id, int bits) {
    // Zero bits clears the title and skips the icon lookup.
    if (bits == 0) {
      id = -1;
    }
    titleText = null;
    modeBits = bits;
    if (id != -1) {
      TextRenderer.loadText(id, titleText = new Font());
      if (modeBits != 0) {
        pickIcon();
      }
    }
  }

  static void setTitleText(Font title, int bits) {
    titleText = null;
    modeBits = bits;
    if (title != null) {
      titleText = title;
      if (modeBits != 0) {
        pickIcon();
      }
    }
  }

  private static void updateInput() {
    if (dragState == 1 || dragState == 2) {
      // The panel slides 4 px per tick: 0, 4, 8, 12, 16, stopping at 16 because 12 < 13. It
      // retracts 16, 12, 8, 4, 0.
      if (scrollOffset2 < 13) {
        scrollOffset2 += 4;
      }
    } else if (scrollOffset2 > 0) {
      scrollOffset2 -= 4;
    }
    if (!fastMode) {
      if (hasFlagHeld(8912960)) {
        disableMode(12);
        disableMode(2);
        enableMode(3);
      } else if (hasFlagHeld(32)) {
        disableMode(12);
        disableMode(2);
        enableMode(4);
      } else if ((titleText != null) && (modeBits != 0) && ((player.flags & 0x100) == 0)) {
        int step;
        if (hasFlagPressed(4112) && target != null && target.type != 12 && player.state != 3 && player.state != 6 && player.state != 4 && player.state != 5 && player.state != 7) {
          player.selectAction(buttonIndex);
        }
        if (hasFlagHeld(128) && target != null && target.type == 12 && target.state != 13) {
          for (step = 1; step <= hitBox.length; step++) {
            // Moves to the next hitBox entry that isn't -1, wrapping round. Since step reaches
            // hitBox.length it can land back on score itself. If every entry is -1, score stays
            // unchanged and no title is set.
            if (hitBox[(score + step) % hitBox.length] != -1) {
              score = (score + step) % hitBox.length;
              break;
            }
          }
          if (hitBox[score] != -1) {
            setTitleText(target.getTitle(), 1 << hitBox[score]);
          }
        }
      }
      switch (popupState) {
      case 1:
        // Slide-in adds 11 per tick from -29: -18, -7, then 4 for one tick, before being pinned at
        // 0 and moving to state 2.
        if (popupOffset < 0) {
          popupOffset += 11;
        } else {
          popupOffset = 0;
          setPopupState(2);
        }
        if (hasFlagPressed(131072)) {
          setPopupState(3);
        }
        break;

      case 2:
        if (hasFlagPressed(131072)) {
          setPopupState(3);
        }
        break;

      case 3:
        setPopupState(2);
        break;

      case 4:
        // Slide-out goes 0, -11, -22, -33, then is pinned at -29, the hidden position. A queued
        // item then starts sliding in at once.
        if (popupOffset > -29) {
          popupOffset -= 11;
        } else {
          popupOffset = -29;
          setPopupState(0);
          if (queuedItem != -1) {
            setPopupState(1);
            selectedItem2 = queuedItem;
            queuedItem = -1;
          }
        }
        break;
      }
    }
  }

  private static void drawPanel(Graphics g) {
    int hasTitle = 0;
    short[] scores = null;
    TileLayer panel = sprites[2];
    if (bonusX == 0) {
      if (scrollOffset2 > 0) {
        g.setColor(0);
        g.fillRect(0, 0, 176, scrollOffset2);
        panel.drawTile(4, 88, scrollOffset2, 0);
      }
      if ((bonusX == 0) && (titleText != null) && (modeBits != 0)) {
        hasTitle = (scores = TextRenderer.wrapText(scoreText, 132))[0] > 1 ? 1 : 0;
      }
      // A title whose score text wraps to more than one line at width 132 gets the taller panel.
      // Both sizes end at y 208 (175 + 33, 186 + 22).
      int panelY = hasTitle != 0 ? 175 : 186;
      int panelH = hasTitle != 0 ? 33 : 22;
      g.setColor(0);
      g.fillRect(0, panelY, 176, panelH);
      TileLayer.setRenderer(g);
      panel.drawTile(4, 88, panelY, 0);
      panel.drawTile(5, 135, 208, 0);
      Graphics g2 = g;
      int iconIndex = Integer.MIN_VALUE;
      switch (popupState) {
      case 1:
      case 2:
      case 4:
        // Each popup item has two frames: the even one while sliding or shown, and the next odd
        // one while pressed (state 3).
        iconIndex = 0 + (selectedItem2 << 1);
        break;

      case 3:
        iconIndex = 0 + (selectedItem2 << 1) + 1;
        break;
      }
      if (iconIndex != Integer.MIN_VALUE) {
        TileLayer icons = sprites[13];
        TileLayer.setRenderer(g2);
        icons.drawTile(iconIndex, popupOffset, 183, 0);
      }
      if (!fastMode) {
        drawButtons(g, 0, 1);
      }
      // With effect bit 0x800 in game type 9 the title blinks, shown only on odd hintStep.
      if (titleText != null && ((activeEffects & 0x800) == 0 || gameType != 9 || hintStep % 2 > 0)) {
        TextRenderer.setFont(activeColor);
        int textX = scores[0] * TextRenderer.getFontHeight() - 2;
        TextRenderer.setFont(backdropMain);
        TextRenderer.drawText(titleText, 88, 206 - textX, 33);
        if (modeBits != 0) {
          TextRenderer.setFont(activeColor);
          TextRenderer.drawLines(scoreText, scores, 1, scores[0], 88, 206, 33);
        }
      }
      if ((activeEffects & 0x390000) != 0 && gameType == 2) {
        sprites[2].drawAnimFrame(7, animFrame2, 14, 194, 0);
        if (++animFrame2 >= 6) {
          animFrame2 = 0;
        }
      }
    }
  }

  private static void resetPopup() {
    selectedItem2 = -1;
    viewIndex = 0;
    queuedItem = -1;
    popupState = 0;
    popupOffset = -29;
  }

  private static boolean isOptionSet(int bit) {
    if ((optionBits & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  static void selectPopupItem(int item, int action, int order) {
    if (action == 1) {
      // Only items whose bit is in optionBits can open; the default of 31 allows items 0 to 4.
      if ((optionBits & 1 << item) == 0) {
        return;
      }
      if (popupState == 0) {
        setPopupState(1);
        selectedItem2 = item;
        queuedItem = -1;
        viewIndex = order;
        return;
      }
      // A different item replaces the shown one only if its order is at least the current
      // viewIndex. The shown one slides out (state 4) and the queued one opens when that finishes.
      if (selectedItem2 != item && queuedItem != item && viewIndex <= order) {
        setPopupState(4);
        queuedItem = item;
        viewIndex = order;
        return;
      }
    } else {
      // Any action other than 1 closes the item if it is shown and drops it from the queue.
      if (selectedItem2 == item && popupState != 0) {
        viewIndex = 0;
        setPopupState(4);
      }
      if (queuedItem == item) {
        queuedItem = -1;
      }
    }
  }

  private static void setPopupState(int state) {
    popupState = state;
    if (state == 3) {
      // Items 0 and 3 close themselves through selectPopupItem, which moves popupState on to 4, so
      // they leave the pressed state 3 at once. The other items stay in 3 until updateInput
      // returns them to 2.
      switch (selectedItem2) {
      case 0:
        suppressHint(64);
        applyItemEffect(2);
        selectPopupItem(0, 2, 3);
        break;

      case 3:
        setRequestedState(0);
        selectPopupItem(3, 2, 3);
        break;

      case 1:
        if (!player.isBusy() && !player.isLocked()) {
          suppressHint(128);
          applyItemEffect(4);
        }
        break;

      case 4:
        if (!player.isBusy() && !player.isLocked()) {
          player.activate();
        }
        break;

      case 2:
        suppressHint(4096);
        setRequestedState(3);
        break;
      }
    }
  }

  private static boolean isFlagSet(int bit) {
    if ((configFlags & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  private static boolean isPieceFlagSet(int bit) {
    if ((player.attributes[10] & 1 << bit) != 0) {
      return true;
    }
    return false;
  }

  static int firstSetBit(int flags) {
    // Only bits 0 to 28 count. Returns Integer.MIN_VALUE when none of them is set.
    for (int bit = 0; bit < 29; bit++) {
      if ((flags & 1 << bit) != 0) {
        return bit;
      }
    }
    return 0x80000000;
  }

  static int bitValue(int bit) {
    // Bits 29 and above give Integer.MIN_VALUE, a mask with only bit 31 set rather than zero.
    if (bit < 29) {
      return 1 << bit;
    }
    return 0x80000000;
  }

  private static void clearModeBit(int bit) {
    // XOR with all ones is a bitwise NOT, so only this bit is cleared.
    actionState &= (1 << bit ^ 0xFFFFFFFF);
  }

  // Draws text inside the column [clipX, clipW); text wider than the column scrolls as a marquee.
  private static void drawScrolledText(Graphics g, Font text, int x, int y, int clipX, int clipW, Object image, int step) {
    // The marquee offsets are static and shared. Each call advances them by 2 px, so drawing two
    // scrolling texts in one frame moves both twice as fast.
    TextRenderer.setFont(image);
    bounceDist = -TextRenderer.getTextWidth(text);
    if (TextRenderer.getTextWidth(text) < clipW) {
      TextRenderer.drawText(text, x, y, step);
      return;
    }
    if (bounceLeft == 0) {
      // Two copies of the text run 40 px apart. When a copy has moved fully off the left edge
      // (offset at or below minus its width), it jumps to the other copy's offset plus width plus
      // 40, so the copies leapfrog. Example: width 100 gives offsets 0 and 140, both moving 2 px
      // per call.
      bounceRight = bounceLeft - bounceDist + 40;
    }
    if (bounceLeft > bounceDist) {
      bounceLeft -= 2;
    } else {
      bounceLeft = bounceRight - bounceDist + 40;
    }
    if (bounceRight > bounceDist) {
      bounceRight -= 2;
    } else {
      bounceRight = bounceLeft - bounceDist + 40;
    }
    int[] clip;
    (clip = new int[4])[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();
    g.setClip(clipX, 0, clipW - clipX, 208);
    TextRenderer.drawText(text, clipX + bounceLeft, y, 4);
    TextRenderer.drawText(text, clipX + bounceRight, y, 4);
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  private static void drawList(Graphics g) {
    TextRenderer.setFont(backdropMain);
    drawY = 88;
    drawX = 18 + sprites[15].getFrameHeight(2);
    drawX += 2;
    drawSprite(304 + menuType, drawY, drawX, 1);
    int arrowX = 169 - sprites[15].getFrameWidth(13);
    int arrowY = drawX + 13;
    drawX += 26;
    TextRenderer.setFont(backdropB);
    rowHeight = 20;
    // Rows are 26 px apart below the header. visibleRows is how many fit above y 162, capped at
    // pendingY.
    if ((visibleRows = (162 - drawX) / 26) >= pendingY) {
      visibleRows = pendingY;
    }
    if (cursorRow3 < pendingY) {
      for (int row = scrollOffset; row < scrollOffset + visibleRows; row++) {
        TextRenderer.loadText(tileIds[itemList[row]], textBuffer);
        int width = 0 + textBuffer.length();
        Font label;
        (label = new Font(width + 10, 0)).appendInt(bonusCounts[itemList[row]]);
        label.appendString("X ");
        label.append(textBuffer);
        if (row == cursorRow3) {
          g.setColor(1846318);
          g.fillRect(7, drawX - 3, 162, rowHeight - 3);
          g.setColor(0);
          g.drawRect(7, drawX - 3, 162, rowHeight - 3);
          drawScrolledText(g, label, 17, drawX - 1 + 1, 17, 152, backdropMain, 4);
        } else {
          drawRowStrip(g, 855638016, 4, drawX - 3, 169, rowHeight - 3);
          TextRenderer.setFont(backdropB);
          int[] clip;
          (clip = new int[4])[0] = g.getClipX();
          clip[1] = g.getClipY();
          clip[2] = g.getClipWidth();
          clip[3] = g.getClipHeight();
          g.setClip(17, drawX, 145, 13);
          TextRenderer.drawText(label, 17, drawX - 1 + 1, 4);
          g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        drawX += 26;
      }
    }
    if (visibleRows < itemCount) {
      drawNavArrows(g, arrowX, arrowY);
    }
    TextRenderer.setFont(backdropMain);
    if (!active2 && canUseAction(itemList[cursorRow3])) {
      drawFrame(TextRenderer.loadText(335, null).concat(TextRenderer.loadText(629, null)), drawY);
    }
    if (active2) {
      drawItemPanel(g);
    } else {
      drawButtons(g, 2, 3);
    }
  }

  static {
    tileIds = new short[]{460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473, 474, 475,
        476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350, 493, 494, 495, 496,
        316};
    tileIds2 = new short[]{497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512,
        513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531, 532, 533,
        316};
    // There are 41 slots, one per entry of tileIds and tileIds2; adjustItemCount never stores slot
    // 40.
    bonusCounts = new byte[41];
    eventState = 0;
    selectedItem = 0x80000000;
    loaded = false;
    actionType = 0;
    overlay = null;
    bannerHeight = 0;
    titleText = null;
    scoreText = new Font();
    selectedItem2 = -1;
    viewIndex = 0;
    queuedItem = -1;
    popupState = 0;
    // -29 is the hidden popup offset that slide-out returns to.
    popupOffset = -29;
    optionBits = 31;
    scrollOffset2 = 0;
    bonusX = 0;
    bounceLeft = 0;
    bounceDist = 0;
    bounceRight = 0;
    actionState = 0;
    layouts = new int[][]{{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
        {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    soundIds = new short[]{295, 317, 319, 320};
    tabWidths = new short[]{4, 5, 4, 3, 4, 3, 2, 3};
    // There are 29 entries, one per bit that pickIcon searches.
    iconIdsA = new short[]{384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399, 400, 401,
        402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    iconIdsB = new short[]{408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419, 420, 421, 422, 423, 424,
        425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};
    hitBox = null;
    score = 0;
  }
}
