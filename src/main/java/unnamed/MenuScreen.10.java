package unnamed;

/**
 * Every field is static, so all instances share one state; handleCommand and queryValue act on
 * that shared state.
 */
public final class MenuScreen implements Listener, Callback {
  private static boolean paused = false;
  static int eventParamC;
  private static long lastTick;
  static long frameCount = 0L;
  private static boolean paused2 = false;
  private static Picture backImage;
  private static Surface surface;
  private static boolean dirty;

  private static final String[] optionKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};

  static int cameraX;
  static int cameraY;
  private static boolean active;
  private static int bounceX;

  private static FrameRect[] sprites2 = new FrameRect[24];

  private static int phase = 0;
  private static int[] actionData = new int[32];
  private static byte[] actionFlags = new byte[8];
  private static int cursorX2 = 0;
  private static int cursorY2 = 0;
  private static int delay;

  static Sprite[] actors = new Sprite[320];
  static int actorCount = 0;
  static int activeCount = 0;

  private static Sprite[] entityBuffer = null;
  private static int pendingCount = 0;

  static Sprite player;
  static Sprite target;
  static Sprite hovered;

  private static int[] rgbBuffer = new int[4];

  private static short[] commandSlots = new short[6];

  /**
   * Indexed by an item's args[0] in updateCollect, so valid indices run 0 to 40. altTileIds has
   * the same length.
   */
  public static final short[] tileIds =
      {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473, 474, 475,
          476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350,
          493, 494, 495, 496, 316};

  private static short[] altTileIds =
      {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512,
          513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529,
          530, 531, 532, 533, 316};

  private static int clickX;
  private static short[] altSlots;
  private static int dragX;
  private static short[] altNodes;
  private static int cursorMode;
  private static int spawnSide;

  private static int viewIndex = 0;
  /**
   * 31 sets bits 0 to 4; command 56 clears or sets one bit per view.
   */
  private static int optionBits = 31;

  private static int bonusY = 0, scrollStep = 8;

  public static final short[] iconIdsA =
      {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399, 400, 401, 402,
          403, 404, 405, 406, 534, 455, 456, 458, 459, 535};

  private static boolean inMenu = false;

  private static short[] itemIds = {282, 276, 277, 291};

  static int comboCount;
  private static boolean active2;
  private static boolean animating = false;
  private static int delayCounter;
  private static int maxFitted = 0;
  private static int lastFitted = 0;

  private static int[] animCounts;

  static TileLayer[] sprites;

  private static int currentIndex;
  private static int coinCount;
  private static int phase2;

  private static byte[] buffer;
  private static int bufferPos;

  private static int gameMode;

  static int dragState;

  static boolean fastMode;

  private static int[] config;
  private static int[][] entryTable;
  static int entryCount;

  private static int enabledMask2;
  private static int disabledMask;
  private static boolean introDone;

  public static int enabledMask;

  /**
   * Dispatches one command from the reader. Each case must read exactly the ints its command
   * carries, unused ones included, or every later command in the stream is read out of step.
   */
  public final void handleCommand(int command, CommandReader reader) {
    switch (command) {
      case 1:
        {
          int id = reader.readInt();
          int x = reader.readInt();
          int y = reader.readInt();
          Sprite node = findNodeById(id);
          node.setPosition(x, y);
          break;
        }
      case 2:
        {
          int id = reader.readInt();
          Sprite node = findNodeById(id);
          if (node != null) {
            removeNode(node);
          }
          break;
        }
      case 3:
        {
          int id = reader.readInt();
          int x = reader.readInt();
          int y = reader.readInt();
          int flag = reader.readInt();
          Sprite node = findNodeById(id);
          // id 16000 addresses the player
          if (id == 0x3e80) {
            if (flag == 0) {
              centerOnPlayer(false);
            } else {
              centerOnPlayer(true);
            }
          } else if (flag == 0) {
            focusActor(node, x, y);
          } else {
            focusCamera(node.x + x, node.y + y);
          }
          break;
        }
      case 4:
        {
          int id = reader.readInt();
          int flags = reader.readInt();
          Sprite node = findNodeById(id);
          if (node != null) {
            node.flags |= flags;
          }
          break;
        }
      case 5:
        {
          int id = reader.readInt();
          int flags = reader.readInt();
          Sprite node = findNodeById(id);
          if (node != null) {
            node.flags &= ~flags;
          }
          break;
        }
      case 6:
        {
          int id = reader.readInt();
          int index = reader.readInt();
          int value = reader.readInt();
          setProperty(id, index, value);
          break;
        }
      case 7:
        {
          int id = reader.readInt();
          Sprite node = findNodeById(id);
          int value = 0;
          if (node != null) {
            value = node.value;
          }
          reader.writeInt(value);
          break;
        }
      case 8:
        {
          int id = reader.readInt();
          int value = reader.readInt();
          setProperty(id, 1, value);
          break;
        }
      case 9:
        {
          int id = reader.readInt();
          int param1 = reader.readInt();
          int param2 = reader.readInt();
          int flags = reader.readInt();

          // -1 in the stream is passed on as Integer.MIN_VALUE; any other id passes through
          // unchanged.
          if (id == -1) {
            id = Integer.MIN_VALUE;
          }
          placeActor(param1, param2, id, flags, 0);
          break;
        }
      case 10:
        {
          int slot = reader.readInt();
          int path1 = reader.readInt();
          int path2 = reader.readInt();
          // These two values are not used but must still be consumed to keep the reader aligned.
          reader.readInt();
          reader.readInt();

          // Each slot takes three shorts (a marker of 1, then two path values), so with six
          // entries the slot can only be 0 or 1. The path values are truncated to short.
          int offset = 3 * slot;
          commandSlots[offset] = 1;
          commandSlots[offset + 1] = (short) path1;
          commandSlots[offset + 2] = (short) path2;
          break;
        }
      case 11:
        {
          int index = reader.readInt();
          int cmdId = reader.readInt();
          int param1 = reader.readInt();
          int param2 = reader.readInt();

          // Runs only when allIdle() holds; otherwise the command just shows a message and the
          // three values already read are dropped.
          if (allIdle()) {
            rgbBuffer[0] = cmdId;
            rgbBuffer[1] = param1;
            rgbBuffer[2] = param2;
            resetInput(1);

            player.setState(0);

            pendingCount = 0;
            // The buffer holds five entries, so at most five active actors between activeCount and
            // actorCount can be collected here.
            entityBuffer = new Sprite[5];
            for (int i = activeCount; i < actorCount; i++) {
              if (actors[i] != null && actors[i].isActive()) {
                switch (actors[i].type) {
                  case 9:
                    {
                      actors[i].value = 1;
                      actors[i].args[0] = 0;
                      actors[i].resetAnim();
                      break;
                    }
                  default:
                    break;
                }
                // Every collected actor has its state and link cleared; type 9 actors are also
                // given value 1 and a fresh animation.
                actors[i].state = 0;
                actors[i].linked = null;
                entityBuffer[pendingCount] = actors[i];
                pendingCount++;
              }
            }
            selectTarget(index, true);
          } else {
            showMessage(538, 309);
          }
          break;
        }
      case 12:
        {
          int id = reader.readInt();
          int i = reader.readInt();
          adjustItemCount(id, i);
          break;
        }
      case 13:
        {
          int id = reader.readInt();
          int flag = reader.readInt();
          // Flag 0 updates clickX and flag 2 updates dragX. Any other flag only resets cursorMode.
          if (flag == 0) {
            clickX = id;
            if (altSlots != null) {
              altSlots[0] = 0;
            }
          }
          if (flag == 2) {
            dragX = id;
            if (altNodes != null) {
              altNodes[0] = 0;
            }
          }
          cursorMode = Integer.MIN_VALUE;
          break;
        }
      case 14:
        {
          int x = reader.readInt();
          int y = reader.readInt();
          int textId = reader.readInt();
          int duration = reader.readInt();
          Sprite node = createNode(13);
          node.setBounds(x, y, duration, textId);
          addNode(node);
          break;
        }
      case 15:
        {
          int flag_index = reader.readSmall();
          // Java masks the shift count to five bits, so index 32 names the same bit as index 0.
          player.addFlag(1 << flag_index);
          break;
        }
      case 16:
        {
          int flag_index = reader.readSmall();
          player.removeFlag(1 << flag_index);
          break;
        }
      case 17:
        {
          // In mode 0 the current index is always marked in coinCount. setFlagBit runs only if
          // that bit is not yet in enabledMask.
          if (gameMode == 0) {
            coinCount |= 1 << currentIndex;
            if ((enabledMask & 1 << currentIndex) == 0) {
              setFlagBit((short) currentIndex);
            }
          }
          maxFitted = 0;
          lastFitted = 0;
          introDone = false;
          disableMode(12);
          disableMode(2);
          enableMode(10);
          queueSound(0, false);
          break;
        }
      case 18:
        {
          // Records have a fixed stride of five bytes: one leading byte, then the payload.
          // bufferPos advances by 5 whatever the length, so a payload longer than four bytes is
          // overwritten by the next record.
          buffer[bufferPos] = (byte) reader.readInt();
          int length = reader.readInt();
          for (int i = 0; i < length; i++) {
            buffer[bufferPos + 1 + i] = (byte) reader.readInt();
          }
          bufferPos += 5;
          break;
        }
      case 19:
        {
          int id = reader.readInt();
          findSlot(id);
          break;
        }
      case 20:
        {
          int x = reader.readInt();
          int y = reader.readInt();
          setSlot(1, x, y);
          break;
        }
      case 21:
        {
          int x = reader.readInt();
          int y = reader.readInt();
          setSlot(0, x, y);
          break;
        }
      case 22:
        {
          int x = reader.readInt();
          int y = reader.readInt();
          setSlot(2, x, y);
          break;
        }
      case 23:
        {
          int property_id = reader.readInt();
          int property_value = reader.readInt();
          // Appends one (id, value) row. entryCount is both the row count and the next free index.
          entryTable[entryCount][0] = property_id;
          entryTable[entryCount][1] = property_value;
          entryCount++;
          break;
        }
      case 24:
        {
          int sprite_id = reader.readInt();
          int param2 = reader.readInt();
          int param3 = reader.readInt();
          Sprite item_sprite2 = new Sprite(19);
          item_sprite2.setShape(
              (short) sprite_id,
              (short) param2,
              (short) param3,
              (short) param2,
              (short) param3,
              -1);
          item_sprite2.init();
          addNode(item_sprite2);
          break;
        }
      case 25:
        {
          int id = reader.readInt();
          int x = reader.readInt();
          int y = reader.readInt();
          // The id is turned into a single-bit mask; command 26 clears the same bit, and its
          // second int is read only to stay aligned.
          showHelpTip(1 << id, x, y);
          break;
        }
      case 26:
        {
          int id = reader.readInt();
          reader.readInt();
          dismissHint(1 << id);
          break;
        }
      case 27:
        {
          enterPhase(true, 13);
          break;
        }
      case 28:
        {
          enterPhase(false, 13);
          break;
        }
      case 29:
        {
          int id = reader.readInt();
          int param_0 = reader.readInt();
          int param_1 = reader.readInt();
          Sprite node = findNodeById(id);
          if (node != null && node.type == 9) {
            node.params[0] = (short) param_0;
            node.params[1] = (short) param_1;
            node.args[0] = 0;
            node.setMode(2);
          }
          break;
        }
      case 30:
        {
          int index = reader.readInt();
          int boolValue = reader.readInt();
          queueSound(index, boolValue > 0);
          break;
        }
      case 31:
        {
          clearStage();
          break;
        }
      case 32:
        {
          int id = reader.readInt();
          int x = reader.readInt();
          int focus = reader.readInt();
          if (focus == 0) {
            focusAt(id, x);
          } else {
            focusCamera(id, x);
          }
          break;
        }
      case 33:
        {
          int id = reader.readInt();
          enableMode(11);
          enterPhase(false, 14);
          initList(-1, id);
          break;
        }
      case 34:
        {
          int id = reader.readInt();
          int state = reader.readInt();
          if (state == 1 && !allIdle()) {
            showMessage(538, 309);
          } else {
            Sprite node = findNodeById(id);
            node.setVisible(state != 0);
          }
          break;
        }
      case 35:
        {
          int id = reader.readInt();
          int value1 = reader.readInt();
          int value2 = reader.readInt();
          Sprite node = findNodeById(id);
          node.setCell(value1, value2);
          break;
        }
      case 36:
        {
          int id = reader.readInt();
          int value1 = reader.readInt();
          Sprite node = findNodeById(id);
          node.setColor(value1);
          break;
        }
      case 37:
        {
          int id = reader.readInt();
          int value1 = reader.readInt();
          Sprite node = findNodeById(id);
          node.setAlpha(value1);
          break;
        }
      case 38:
        {
          int id = reader.readInt();
          int value1 = reader.readInt();
          Sprite node = findNodeById(id);
          node.setSpeed(value1);
          break;
        }
      case 39:
        {
          int id = reader.readInt();
          Sprite node = findNodeById(id);
          node.activate();
          break;
        }
      case 40:
        {
          int id = reader.readInt();
          int layer = reader.readInt();
          Sprite node = findNodeById(id);
          node.setPriority(layer);
          break;
        }
      case 41:
        {
          int id1 = reader.readInt();
          int id2 = reader.readInt();
          Sprite node1 = findNodeById(id1);
          Sprite node2 = findNodeById(id2);
          int dx = node2.x - node1.x;
          int dy = node2.y - node1.y;
          // Returns the squared distance with no square root, so callers must compare it against
          // squared thresholds. For example, dx 3 and dy 4 give 25. The products overflow int once
          // a delta passes about 46340.
          reader.writeInt(dx * dx + dy * dy);
          break;
        }
      case 42:
        {
          int x = reader.readInt();
          int y = reader.readInt();
          int duration = reader.readInt();
          cursorX2 = 0;
          cursorY2 = 0;
          // The target is shifted by (88, 93) before pathing. Delay and phase 4 are set after it,
          // so the path is in place when that phase starts.
          int targetX = x - 88;
          int targetY = y - 93;
          setPathTarget(targetX, targetY);
          delay = duration;
          phase = 4;
          break;
        }
      case 43:
        {
          int newLayer = reader.readSmall();
          player.setLayer(newLayer);
          break;
        }
      case 44:
        {
          int mainId = reader.readInt();
          int activatorId = reader.readInt();
          int attachId = reader.readInt();

          Sprite mainSprite = findNodeById(mainId);
          Sprite puzzleSprite = findNodeById(activatorId);
          Sprite attachedSprite = findNodeById(attachId);

          attachedSprite.linkTo(mainSprite, puzzleSprite);
          break;
        }
      case 45:
        {
          int state = reader.readInt();
          setRequestedState(state);
          break;
        }
      case 46:
        {
          int instruction = reader.readInt();
          int tilesRemaining = reader.readInt();
          Sprite node = findNodeById(instruction);
          if (node != null) {
            // The previous target is deselected before it is replaced. setFacing runs even when no
            // node is found.
            if (target != null) {
              target.setSelected(false);
            }
            target = node;
            player.moveTo(target.x, target.y);
          }
          player.setFacing(tilesRemaining);
          break;
        }
      case 47:
        {
          endMove();
          break;
        }
      case 48:
        {
          short id = (short) reader.readInt();
          setFlagBit(id);
          break;
        }
      case 49:
        {
          int mask = 1 << reader.readInt();
          // A bit listed in disabledMask can never be enabled here, while command 50 clears bits
          // unconditionally.
          if ((disabledMask & mask) == 0) {
            enabledMask2 |= mask;
          }
          break;
        }
      case 50:
        {
          int mask = 1 << reader.readInt();
          enabledMask2 &= ~mask;
          break;
        }
      case 51:
        {
          int id = reader.readFlagValue();
          if (id > 0) {
            // Both branches enable mode 9; only the start offset and the sign of the step differ
            // (32 with +8, or 0 with -8).
            bonusY = 32;
            scrollStep = 8;
            enableMode(9);
          } else {
            bonusY = 0;
            scrollStep = -8;
            enableMode(9);
          }
          break;
        }
      case 52:
        {
          int id = reader.readFlagValue();
          if (id > 0) {
            fastMode = true;
            phase = 6;
          } else {
            fastMode = false;
            phase = 0;
          }
          break;
        }
      case 53:
        {
          saveState2(true);
          if (gameMode == 0) {
            saveOrLoadSlot(1, true);
          } else {
            saveState(true);
          }
          Sprite trigger = createNode(13);
          // Addition binds tighter than the shift, so this is (176 + cameraX) / 2. For example,
          // cameraX 0 gives 88. The player's position replaces it when a player exists.
          int triggerX = 176 + cameraX >> 1;
          int triggerY = 186 + cameraY >> 1;
          if (player != null) {
            triggerX = player.x;
            triggerY = player.y - 26;
          }
          trigger.setBounds(triggerX, triggerY, 20, 292);
          addNode(trigger);
          break;
        }
      case 54:
        {
          int sourceId = reader.readInt();
          int targetId = reader.readInt();
          Sprite sprite1 = findNodeById(sourceId);
          Sprite sprite2 = findNodeById(targetId);
          if (sprite1 != null && sprite2 != null) {
            if (sprite1.type == 9) {
              sprite1.setMode(1);
              sprite1.followTarget(sprite2);
            } else if (sprite1.type == 0) {
              sprite1.moveTo(sprite2.x, sprite2.y);
              sprite1.setState(0);
              // Type 0 sprites get frame base 52 while dragState is 1 or 2, otherwise base 4, plus
              // their args[0].
              if (dragState == 1 || dragState == 2) {
                sprite1.setFrame(52 + sprite1.args[0]);
              } else {
                sprite1.setFrame(4 + sprite1.args[0]);
              }
            }
          }
          break;
        }
      case 55:
        {
          int id = reader.readFlagValue();
          if (id > 0) {
            animating = true;
          } else {
            animating = false;
          }
          break;
        }
      case 56:
        {
          int view = reader.readFlagValue();
          int opValue = reader.readFlagValue();
          // A positive value clears the view's bit and applies the mask; zero or below only sets
          // the bit again.
          if (opValue > 0) {
            optionBits &= ~(1 << view);
            applyViewMask(view, 2, viewIndex);
          } else {
            optionBits |= 1 << view;
          }
          break;
        }
      default:
        break;
    }
  }

  public final int queryValue(int event) {
    int value = 0;
    switch (event) {
      case 1:
        // Reports 1 once delayCounter has reached zero or gone below it. Events 2 and 3 return
        // fixed values, and any other event returns 0.
        value = delayCounter <= 0 ? 1 : 0;
        break;
      case 2:
        value = 176;
        break;
      case 3:
        value = 208;
        break;
    }
    return value;
  }

  private static void setProperty(int id, int property, int value) {
    Sprite node;
    switch (property) {
      case 0:
        {
          // Property 0 ignores id and always writes the player. Property 8 also ignores id.
          player.value = value;
          break;
        }
      case 1:
        {
          Sprite node2;
          if ((node2 = findNodeById(id)) != null) {
            // How value is applied depends on the node's type; types not listed store it in value.
            if (node2.type == 0) {
              node2.setState(value);
            } else if (node2.type == 2) {
              node2.setPriority(value);
            } else if (node2.type == 12) {
              node2.setIndex(value);
            } else if (node2.type == 9) {
              node2.setMode(value);
            } else if (node2.type == 35) {
              node2.setAngle(value);
            } else if (node2.type == 31) {
              node2.setCount(value);
            } else if (node2.type == 51) {
              node2.setPhase(value);
            } else {
              node2.value = value;
            }
          }
          break;
        }
      case 2:
        {
          if ((node = findNodeById(id)) != null) {
            node.setPosition(value, node.y);
          }
          break;
        }
      case 3:
        {
          if ((node = findNodeById(id)) != null) {
            node.setPosition(node.x, value);
          }
          break;
        }
      case 4:
        {
          if ((node = findNodeById(id)) != null) {
            // For id 16000 (the player), the value sets the player's layer instead of a rotation.
            if (id == 0x3e80) {
              player.setPositionLayer(player.x, player.y, value);
            } else {
              node.setRotation(value);
            }
          }
          break;
        }
      case 5:
        {
          if ((node = findNodeById(id)) != null) {
            node.setFrame(value);
          }
          break;
        }
      case 6:
        {
          if ((node = findNodeById(id)) != null) {
            node.angle = value;
          }
          break;
        }
      case 7:
        {
          if ((node = findNodeById(id)) != null) {
            node.alpha = value;
          }
          break;
        }
      case 8:
        {
          spawnSide = value;
          break;
        }
    }
  }

  public static void resetCollect() {
    phase2 = 0;
  }

  /**
   * A per-tick state machine for collecting a type 19 target, moving from phase 0 to 1 to 2. In
   * any phase, a missing or non-19 target recenters the camera and puts the player in state 7.
   * Phase 3, set by releaseTarget, has no case, so the method does nothing until resetCollect or
   * startCollect.
   */
  public static void updateCollect() {
    switch (phase2) {
      case 0:
        {
          if (target != null && target.type == 19) {
            Sprite trigger = createNode(13);
            Sprite sprite_a = target;
            if (sprite_a.type == 19) {
              trigger.setBounds(player.x, player.y - 26, 10, 400);
              // args[0] indexes tileIds here, so it must lie in 0 to 40 whenever this phase is
              // reached.
              trigger.setTile(tileIds[sprite_a.args[0]], 1, sprite_a.args[3]);
            } else {
              trigger.setBounds(player.x, player.y - 26, 10, 400);
            }
            addNode(trigger);
            phase2 = 1;
          } else {
            centerOnPlayer(false);
            player.setState(7);
          }
          break;
        }
      case 1:
        {
          if (target != null && target.type == 19) {
            Sprite spr = target;
            TileLayer layer = sprites[player.layer];
            int sprite = layer.getFrameSprite(player.frame, player.angle);
            int[] cell = layer.getCellPosition(sprite, player.x, player.y, 0);
            int x = cell[0];
            int y = cell[1];
            int b2x = x - spr.x;
            int b2y = y - spr.y;
            // Arrival is a 10-unit box on each axis. Because of it, dist is never zero in the else
            // branch, which keeps the division below safe.
            if (Math.abs(b2x) < 10 && Math.abs(b2y) < 10) {
              phase2 = 2;
              queueSound(10, false);
            } else {
              // The shift by 6 makes dist about 8 times the distance, and speed works out to about
              // 640 divided by the distance. That moves the item roughly 10 units toward the cell
              // per tick. For example, deltas (30, 40) give dist 400, speedS 3200, speed 12 and a
              // step of (5, 7). The shifted sum overflows past a distance of about 5800.
              int dist = isqrt(b2x * b2x + b2y * b2y << 6);
              int speedS = dist << 3;
              int num = 4096 * 10;
              int speed = num / speedS;
              spr.x += b2x * speed >> 6;
              spr.y += b2y * speed >> 6;
            }
          } else {
            centerOnPlayer(false);
            player.setState(7);
          }
          break;
        }
      case 2:
        {
          if (target != null && target.type == 19) {
            byte[] args = target.args;
            // A negative args[0] leaves the item in place and the count unchanged, but the player
            // is still released.
            if (args[0] >= 0) {
              adjustItemCount(args[0], args[3]);
              removeNode(target);
            }
            centerOnPlayer(false);
            player.setState(7);
          } else {
            centerOnPlayer(false);
            player.setState(7);
          }
          break;
        }
    }
  }

  public static void startCollect() {
    // Restarts from phase 0 and focuses on the target with no offset.
    phase2 = 0;
    focusActor(target, 0, 0);
    queueSound(8, false);
  }

  /**
   * Releases the current target and resets the player's state.
   */
  public static void releaseTarget() {
    // Returns without changing anything unless a target exists, is type 2 and has a path.
    if (target == null) {
      return;
    }
    if (target.path == null) {
      return;
    }
    if (target.type != 2) {
      return;
    }
    int[] fa = target.path;
    // The sign of fa[5] picks which set of values is written. The first branch makes fa[5]
    // negative, so the same path would take the else branch next time.
    if (fa[5] >= 0) {
      fa[5] = -449;
      fa[6] = 64;
      fa[7] = 64;
      fa[8] = 64;
      fa[9] = 0;
    } else {
      fa[6] = 0;
      fa[7] = 0;
      fa[8] = 0;
      fa[9] = 64;
    }
    // Phase 3 is not handled by updateCollect, so collection stays idle after a release.
    phase2 = 3;
    target.setLocked(false);
    target = null;
    centerOnPlayer(false);
    player.setState(7);
  }
}
