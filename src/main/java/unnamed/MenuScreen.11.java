package unnamed;

/**
 * All state is static, so every instance shares one set of values. comboCount holds the key bits
 * tested with the direction masks in the update methods.
 */
public final class MenuScreen implements Listener, Callback {
    private static boolean paused = false;
    static int comboCount;
    private static long nextState;
    private static int mode;
    private static int mode2;
    private static int pending;
    private static int auxValue;
    private static boolean paused2 = false;
    private static Bitmap backImage;
    private static boolean dirty;
    private static final String[] optionKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int cameraX;
    static int cameraY;
    private static FrameRect[] sprites2 = new FrameRect[24];
    private static byte[] smallBuffer = new byte[8];
    static Sprite[] actors = new Sprite[320];
    static int actorCount = 0;
    static int activeCount = 0;
    private static Sprite[] entityBuffer = null;
    static Sprite player;
    static Sprite target;
    static int flags;
    public static final short[] tileIds = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473,
            474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350, 493,
            494, 495, 496, 316};
    private static short[] altSlots;
    private static short[] altNodes;
    private static boolean loaded = false;
    /**
     * drawShot indexes this by the bit index of weaponMode. iconIdsB has the same length.
     */
    public static final short[] iconIdsA = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399,
            400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    public static final short[] iconIdsB = {408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419, 420, 421, 422,
            423, 424, 425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};
    public static int configFlags;
    private static short[] itemIds = {282, 276, 277, 291};
    static int bufferIndex;
    static int stageValue;
    private static boolean busy;
    private static boolean waiting;
    private static int[] lookupTable;
    private static int phase2;
    public static int phaseTicks;
    private static int hitCount;
    private static int driftX;
    private static int driftY;
    private static int velocityX;
    private static int velocityY;
    private static int weaponMode;
    static TileLayer[] sprites;
    private static int[] actionData = new int[32];
    private static byte[][] cacheBytes;
    private static byte[] cacheDirty;
    private static short slotCount;
    private static short[] routeData;
    public static int eventId;
    private static int foundIndex;
    public static int lastEventArg;
    public static int lastEventResult;
    public static short[] resultPath;
    private static boolean hintShown;
    private static int pendingZ;

    public static void updateCursorMove() {
        int[] targetInts = null;
        short[] targetShorts = null;
        byte[] targetBytes = null;
        if (target != null && target.type == 2) {
            targetInts = target.intData;
            targetShorts = target.shortData;
            targetBytes = target.byteData;
        } else {
            // Without a type-2 target the arrays stay null. Forcing phase 3 skips every case that
            // reads them and goes straight to re-centring.
            phase2 = 3;
        }
        switch (phase2) {
            case 0: {
                target.clearData();
                targetInts[6] = 64;
                targetInts[7] = 64;
                targetInts[8] = 64;
                targetInts[9] = 0;
                targetBytes[6] = 3;
                targetBytes[7] = 0;
                targetBytes[8] = 32;
                int[] playerData;
                (playerData = player.intData)[4] = target.x;
                playerData[5] = target.y;
                Sprite node;
                (node = createNode(13)).setImage(player.x, player.y - 26, 10, 403);
                addNode(node);
                phase2 = 1;
                return;
            }
            case 1: {
                if (player.containsPoint(target.x, target.y)) {
                    // Keeps tileY as it was before setFacing, so only the facing changes while the
                    // player covers the target.
                    int savedTileY = player.tileY;
                    player.setFacing(12 + player.byteData[0]);
                    player.tileY = savedTileY;
                }
                // Setting phase 3 here still lets the rest of this tick run, so the input below is
                // applied once more.
                if (target.sub != 1) {
                    targetInts[9] = 256;
                    phase2 = 3;
                }
                int dx = targetInts[3];
                int dy = targetInts[4];
                int vz = targetInts[5];
                // Acceleration per tick shrinks as shortData[2] grows, e.g. 64 gives 64 + 4096/64
                // = 128.
                int step = 64 + 4096 / targetShorts[2];
                // direction key masks: left, right, up, down
                if ((comboCount & 0x804) != 0) {
                    dx = Math.max(-1024, dx - step);
                }
                if ((comboCount & 0x2008) != 0) {
                    dx = Math.min(1024, dx + step);
                }
                if ((comboCount & 0x201) != 0) {
                    dy = Math.max(-1024, dy - step);
                }
                if ((comboCount & 0x8002) != 0) {
                    dy = Math.min(1024, dy + step);
                }
                // Reaching the 1024 limit on either axis stops the move. The values at 6..8 are
                // zeroed, and phase 3 ends the move on the next call.
                if (Math.abs(dx) >= 1024 || Math.abs(dy) >= 1024) {
                    targetInts[6] = 0;
                    targetInts[7] = 0;
                    targetInts[8] = 0;
                    targetInts[9] = 64;
                    phase2 = 3;
                }
                if (hasFlagPressed(4112)) {
                    vz = -449;
                    phase2 = 2;
                }
                targetInts[3] = dx;
                targetInts[4] = dy;
                targetInts[5] = vz;
                int[] playerData;
                // The tint fades from near white to red as the larger axis grows: 0 gives 250
                // (0xfffafa), 512 gives 122, and 1024 gives -6, which is clamped to 0 for pure
                // red.
                int max = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / 1024);
                (playerData = player.intData)[3] = 0xff0000 | max << 8 | max;
                return;
            }
            case 2:
                // Stays in phase 2 while targetInts[2] is 64 or more. Once it drops below, the
                // move ends the same way as phase 3.
                if ((targetInts != null ? targetInts[2] >> 6 : 0) <= 0) {
                    break;
                }
                return;
            case 3:
                break;
            default:
                return;
        }
        centerOnPlayer(false);
        player.playAnim(7);
    }

    public static void startMoveTarget() {
        phase2 = 0;
        Sprite node;
        if ((node = findNodeById(createNodeWithId(36))) != null) {
            node.layerIndex = 35;
            node.form = 2;
            int x = player.x;
            int y = player.y;
            byte facing;
            // Facing 0..3 places the node 30 pixels up, right, down or left, with a start speed of
            // 832. That matches the limit updateSlide clamps to. Other facings leave the node on
            // the player with no speed.
            switch (facing = player.byteData[0]) {
                case 0:
                    y -= 30;
                    node.intData[1] = -832;
                    break;
                case 1:
                    x += 30;
                    node.intData[0] = 832;
                    break;
                case 2:
                    y += 30;
                    node.intData[1] = 832;
                    break;
                case 3:
                    x -= 30;
                    node.intData[0] = -832;
                    break;
            }
            node.setFacing(facing);
            node.setPosition(x, y);
        }
        // target becomes null if the node was not found. Both update methods treat a null target
        // as the end of the move.
        target = node;
        focusActor(node, 0, 0);
        queueSound(2, false);
    }

    public static void endMove() {
        if (target == null) {
            return;
        }
        // Only a type-36 node is removed, and target itself is left set.
        if (target != null && target.type == 36) {
            removeNode(target);
        }
        centerOnPlayer(false);
    }

    public static void updateSlide() {
        int[] targetInts = null;
        // A missing target jumps to phase 3, which ends the move without touching targetInts.
        if (target == null) {
            phase2 = 3;
        } else {
            targetInts = target.intData;
        }
        switch (phase2) {
            case 0:
                int[] playerData;
                (playerData = player.intData)[4] = target.x;
                playerData[5] = target.y;
                phase2 = 1;
                return;
            case 1:
                if (player.containsPoint(target.x, target.y)) {
                    int savedTileY = player.tileY;
                    player.setFacing(12 + player.byteData[0]);
                    player.tileY = savedTileY;
                }
                int dx = targetInts[0];
                int dy = targetInts[1];
                if ((comboCount & 0x804) != 0) {
                    // Speed changes by 128 per tick up to 832 either way, so a key held from rest
                    // reaches the limit in 7 ticks.
                    dx = Math.max(-832, dx - 128);
                }
                if ((comboCount & 0x2008) != 0) {
                    dx = Math.min(832, dx + 128);
                }
                if ((comboCount & 0x201) != 0) {
                    dy = Math.max(-832, dy - 128);
                }
                if ((comboCount & 0x8002) != 0) {
                    dy = Math.min(832, dy + 128);
                }
                targetInts[0] = dx;
                targetInts[1] = dy;
                (playerData = player.intData)[4] = target.x;
                // The aim point sits 40 pixels above the node.
                playerData[5] = target.y - 40;
                // Uses the same fade as updateCursorMove, scaled to 832: 416 gives 122, and 832
                // gives -6, clamped to 0.
                int max = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / 832);
                (playerData = player.intData)[3] = 0xff0000 | max << 8 | max;
                return;
            case 2:
            case 3:
                endMove();
                player.playAnim(7);
                return;
        }
    }

    private static void startPath() {
        Sprite node;
        if ((node = findNodeById(createNodeWithId(38))) != null) {
            node.layerIndex = 37;
            node.form = 1;
            int x = player.x;
            int y = player.y;
            int stepX = 0;
            int stepY = 0;
            // The node starts 20 pixels ahead of the facing, and the step points back toward the
            // player.
            switch (player.byteData[0]) {
                case 0:
                    y -= 20;
                    stepY = 20;
                    break;
                case 1:
                    x += 20;
                    stepX = -20;
                    break;
                case 2:
                    y += 20;
                    stepY = -20;
                    break;
                case 3:
                    x -= 20;
                    stepX = 20;
                    break;
            }
            // step back toward the player until the point is free
            boolean pushed = false;
            while (isPointBlocked(x, y)) {
                x += stepX;
                y += stepY;
                pushed = true;
            }
            int dir = Sprite.angleOf(x - player.x, y - player.y);
            node.setRotation(dir);
            node.setPosition(x, y);
            node.shortData[0] = 0;
            node.sub = 0;
            node.refresh();
            // The player turns toward the node only when the node had to be pulled back.
            if (pushed) {
                player.setPosAndAngle(player.x, player.y, dir);
            }
            player.playAnim(13);
        }
        node.setActive(true);
        target = node;
        focusActor(node, 0, 0);
        queueSound(8, false);
    }

    public static void resetState2() {
        hitCount = 0;
        phaseTicks = 7;
        velocityX = 0;
        velocityY = 0;
        phase2 = 0;
        enableMode(0);
        queueSound(7, false);
    }

    public static void updateOrbit() {
        if (target == null || target.type != 2) {
            phase2 = 4;
            queueSound(9, false);
        }
        int[] playerData = player.intData;
        int dx = target.x - cameraX;
        int dy = target.y - cameraY;
        // shift that keeps the target circle inside the screen
        int padX = 0;
        int padY = 0;
        // A ring of radius up to 26 centred between 27 and 149 across and between 27 and 159 down
        // stays within x 1..175 and y 1..185. drawTrail repeats this calculation, so both must
        // change together.
        if (dx < 27) {
            padX = 27 - dx;
        } else if (dx > 149) {
            padX = 149 - dx;
        }
        if (dy < 27) {
            padY = 27 - dy;
        } else if (dy > 159) {
            padY = 159 - dy;
        }
        switch (phase2) {
            case 0:
                phase2 = 1;
                Sprite node;
                (node = createNode(13)).setImage(player.x, player.y - 26, 10, 402);
                addNode(node);
                // Moves the aim point by the same pad as the drawn circle, so the starting offset
                // stays the same on screen.
                playerData[4] += padX;
                playerData[5] += padY;
                return;
            case 1:
                // Counts down the lead-in set by resetState2 (7 ticks) before the steering phase
                // starts.
                --phaseTicks;
                if (phaseTicks != 0) {
                    return;
                }
                phase2 = 2;
                return;
            case 2:
                if (phaseTicks == 0) {
                    phaseTicks = 25;
                    short span = 23;
                    int base = 0;
                    if (nextRandomBelow(100) <= 100) {
                        span = target.shortData[5];
                        base = 23;
                    }
                    // The drift per tick is a random amount divided by 25. For example, if span 50
                    // yields 0..49, this gives (23..72)/25, so 0..2 pixels. A new drift is picked
                    // every 25 ticks.
                    driftX = (base + nextRandomBelow(span)) / 25;
                    driftY = (base + nextRandomBelow(span)) / 25;
                    int dirX = nextRandomBelow(2);
                    int dirY = nextRandomBelow(2);
                    if (dirX == 0) {
                        driftX = -driftX;
                    }
                    if (dirY == 0) {
                        driftY = -driftY;
                    }
                }
                --phaseTicks;
                // Pressing against the current motion first halves the speed, then steps it by
                // one, up to 4 pixels per tick. With no key the speed halves and truncates toward
                // 0, so 1 and -1 stop at once.
                if ((comboCount & 0x804) != 0) {
                    if (velocityX > 0) {
                        velocityX /= 2;
                    }
                    --velocityX;
                    if (velocityX < -4) {
                        velocityX = -4;
                    }
                } else if ((comboCount & 0x2008) != 0) {
                    if (velocityX < 0) {
                        velocityX /= 2;
                    }
                    ++velocityX;
                    if (velocityX > 4) {
                        velocityX = 4;
                    }
                } else {
                    velocityX /= 2;
                }
                if ((comboCount & 0x201) != 0) {
                    if (velocityY > 0) {
                        velocityY /= 2;
                    }
                    --velocityY;
                    if (velocityY < -4) {
                        velocityY = -4;
                    }
                } else if ((comboCount & 0x8002) != 0) {
                    if (velocityY < 0) {
                        velocityY /= 2;
                    }
                    ++velocityY;
                    if (velocityY > 4) {
                        velocityY = 4;
                    }
                } else {
                    velocityY /= 2;
                }
                playerData[4] += driftX + velocityX;
                playerData[5] += driftY + velocityY;
                // The aim point was shifted by the pad in phase 0, so subtracting the pad measures
                // against the circle where drawTrail draws it, not against the raw target.
                int offX = playerData[4] - target.x - padX;
                int offY = playerData[5] - target.y - padY;
                // inside a radius of 23 the count rises, outside it falls every other tick
                if (offX * offX + offY * offY < 529) {
                    ++hitCount;
                } else if (phaseTicks % 2 == 0) {
                    --hitCount;
                }
                // Success needs hitCount to equal shortData[4] exactly, and failure needs exactly
                // 0. drawTrail divides by shortData[4], so it must not be 0.
                if (hitCount == target.shortData[4]) {
                    phase2 = 3;
                    return;
                }
                if (hitCount == 0) {
                    phase2 = 4;
                    queueSound(9, false);
                    return;
                }
                return;
            case 3:
                target.setAnim(5);
                queueSound(6, false);
                target.setActive(false);
            // Phase 3 falls through on purpose, so success also runs the shared cleanup of phase
            // 4.
            case 4:
                player.playAnim(7);
                disableMode(0);
                if (hintShown) {
                    enableMode(2);
                    hintShown = false;
                }
                return;
        }
    }

    static void drawTrail(Graphics g) {
        if (target == null || target.type != 2) {
            return;
        }
        // Progress is turned into degrees, e.g. 15 hits of a goal of 60 gives 90. A negative count
        // gives a negative arc and draws nothing.
        int arc = 360 * hitCount / target.shortData[4];
        int screenX = target.x - cameraX;
        int screenY = target.y - cameraY;
        int padX = 0;
        int padY = 0;
        if (screenX < 27) {
            padX = 27 - screenX;
        }
        if (screenX > 149) {
            padX = 149 - screenX;
        }
        if (screenY < 27) {
            padY = 27 - screenY;
        } else if (screenY > 159) {
            padY = 159 - screenY;
        }
        int cx = screenX + padX;
        int cy = screenY + padY;
        g.setColor(65280);
        // progress ring drawn in quarter-circle pieces
        for (int rr = 23; rr < 27; ++rr) {
            // Arcs start at 3 o'clock and run counter-clockwise in pieces of at most 90 degrees.
            int angle = 0;
            for (int remaining = arc; remaining > 0; remaining -= 90) {
                g.fillArc(cx - rr, cy - rr, rr << 1, rr << 1, angle, Math.min(90, remaining));
                angle += 90;
            }
        }
        int[] playerData = player.intData;
        sprites[51].drawCells(0, cx, cy, 0);
        g.setColor(16777215);
        // Five offset diagonal lines, each 13 pixels long, make a thick white cursor stroke from
        // the aim point.
        for (int offset = -2; offset <= 2; ++offset) {
            g.drawLine(playerData[4] - cameraX + offset, playerData[5] - cameraY + offset,
                    playerData[4] - cameraX + offset + 13, playerData[5] - cameraY + offset + 13);
        }
    }

    public static void setWeaponMode(int weapon) {
        weaponMode = weapon;
        // Weapons are single bits, and any value not listed leaves byteData[7] at 0.
        player.byteData[7] = 0;
        switch (weapon) {
            case 1:
                player.byteData[7] = 1;
                return;
            case 2:
                player.byteData[7] = 2;
                return;
            case 4:
                player.byteData[7] = 2;
                return;
            case 8:
                player.byteData[7] = 5;
                return;
            case 16:
                player.byteData[7] = 8;
                return;
            case 32:
                player.byteData[7] = 4;
                return;
            case 64:
                player.byteData[7] = 20;
                // Weapon 64 gives 20, lowered to 14 at bufferIndex 1000 or more and to 17 at
                // 900..999. The higher threshold must be tested first.
                if (bufferIndex >= 1000) {
                    player.byteData[7] -= 6;
                    return;
                }
                if (bufferIndex >= 900) {
                    player.byteData[7] -= 3;
                    return;
                }
                return;
            case 128:
                player.byteData[7] = 12;
                return;
            case 4096:
                player.byteData[7] = 4;
                return;
            case 8192:
                player.byteData[7] = 4;
                return;
            default:
                return;
        }
    }

    public static int iconForModeA(int mode) {
        int iconId = 60;
        switch (mode) {
            case 0:
                iconId = 57;
                break;
            case 1:
            case 4:
            case 10:
            case 13:
                iconId = 61;
                break;
            case 2:
                iconId = 58;
                break;
            case 7:
                iconId = 59;
                break;
        }
        return iconId;
    }

    public static int iconForModeB(int mode) {
        int iconId = 60;
        switch (mode) {
            case 0:
                iconId = 54;
                break;
            case 1:
            case 4:
            case 7:
            case 10:
            case 13:
                iconId = 48;
                break;
            case 2:
                iconId = 51;
                break;
        }
        return iconId;
    }

    public static void drawShot() {
        Sprite shot = createNode(11);
        int frameNum = sprites[player.layerIndex].getFrameSprite(player.tileX, player.tileY);
        int[] cellRect;
        int x = (cellRect = sprites[player.layerIndex].getCellPosition(frameNum, player.x, player.y, 0))[0];
        int y = cellRect[1] + 29;
        int damage = 29;
        int fxType;
        switch (weaponMode) {
            case 1:
                fxType = 2;
                break;
            case 2:
                fxType = 15;
                break;
            case 4:
                fxType = 8;
                break;
            case 8:
                fxType = 3;
                break;
            case 16:
                fxType = 1;
                break;
            case 32:
                fxType = 25;
                break;
            case 64:
                fxType = 17;
                break;
            case 128:
                fxType = 14;
                break;
            case 256:
                fxType = 12;
                break;
            case 512:
                fxType = 13;
                break;
            case 1024:
                fxType = 20;
                break;
            case 4096:
                fxType = 6;
                break;
            case 8192:
                fxType = 23;
                break;
            case 32768:
                fxType = 30;
                break;
            case 131072:
                fxType = 9;
                break;
            case 1048576:
                fxType = 16;
                break;
            case 2097152:
                fxType = 26;
                break;
            case 4194304:
                fxType = 0;
                break;
            default:
                // Weapons not listed fire the same effect as weapon 8.
                fxType = 3;
                break;
        }
        int muzzleType = fxType;
        // fxType 6 (weapon 4096) hits for 3 instead of 29.
        if (fxType == 6) {
            damage = 3;
        }
        // Types 31 and 32, type 35, and type 12 with sub 10 take no damage. A type-35 target whose
        // byteData[2] is 2 also pulls the aim to its cell.
        if (target != null) {
            if (target.type != 31 && target.type != 32) {
                if (target.type == 35) {
                    damage = 0;
                    if (target.byteData[2] == 2) {
                        int targetFrame = sprites[target.layerIndex].getFrameSprite(target.tileX, target.tileY);
                        int[] targetCell = sprites[target.layerIndex].getCellPosition(targetFrame, target.x, target.y, 0);
                        player.intData[4] = targetCell[0];
                        player.intData[5] = targetCell[1];
                    }
                } else if (target.type == 12 && target.sub == 10) {
                    damage = 0;
                }
            } else {
                damage = 0;
            }
        }
        // two extra shots to either side of the aim line
        if (muzzleType == 13 && bufferIndex >= 500) {
            int deltaX = player.intData[4] - x;
            int deltaY = player.intData[5] - y;
            // Adding 270 turns the aim angle by a quarter turn, giving the side direction. sin and
            // cos come back scaled by 65536, so each side shot lands 30 pixels off the aim point.
            int baseAngle = (atan2Degrees((long) deltaY, (long) deltaX) + 270) % 360;
            int offsetX = 30 * sinDegrees(baseAngle) / 65536;
            int offsetY = 30 * cosDegrees(baseAngle) / 65536;
            Sprite auxA = createNode(11);
            Sprite auxB = createNode(11);
            auxA.init(muzzleType, x, y, 29, player.intData[4] - offsetX, player.intData[5] - offsetY, damage, 16000);
            auxB.init(muzzleType, x, y, 29, player.intData[4] + offsetX, player.intData[5] + offsetY, damage, 16000);
            addNode(auxA);
            addNode(auxB);
        }
        shot.init(muzzleType, x, y, 29, player.intData[4], player.intData[5], damage, 16000);
        addNode(shot);
        ++pendingZ;
        if (target != null && target.type == 12) {
            target.linkChild(shot);
        }
        // The bit index of weaponMode picks the hint icon from iconIdsA, which has 29 entries.
        int bit = firstSetBit(weaponMode);
        short tip;
        if ((tip = iconIdsA[bit]) != -1) {
            Sprite hint = createNode(13);
            int tipY = player.y - 26;
            int tipX = player.x;
            int relY = tipY - cameraY;
            // too close to the top edge: show the hint beside the player instead
            if (relY - 22 < 0) {
                tipY = player.y;
                int relX = tipX - cameraX;
                // When the player is more than 104 pixels from the left edge, the hint goes 29
                // pixels to the player's left; otherwise it goes 29 pixels to the right.
                if (relX > 104) {
                    tipX -= 29;
                } else {
                    tipX += 29;
                }
            }
            hint.setImage(tipX, tipY, 10, tip);
            addNode(hint);
        }
    }

    private static void releaseImages() {
        // Assumes cacheBytes and cacheDirty hold at least 20 entries. System.gc is only a request.
        for (int i = 0; i < 20; ++i) {
            cacheBytes[i] = null;
            cacheDirty[i] = 0;
        }
        System.gc();
    }

    private static void findSlot(int id) {
        // Integer.MIN_VALUE marks no match. foundIndex is the short offset of the entry, a
        // multiple of 4.
        eventId = Integer.MIN_VALUE;
        foundIndex = Integer.MIN_VALUE;
        // entries are four shorts long, the first one is the id
        int count = slotCount << 2;
        for (int idx = 0; idx < count; idx += 4) {
            if (routeData[idx] == id) {
                eventId = id;
                foundIndex = idx;
                break;
            }
        }
        // The selection is cleared and the route updated whether or not an entry matched.
        clearSelection();
        updateRoute();
    }

    private static void clearSelection() {
        lastEventArg = Integer.MIN_VALUE;
        lastEventResult = Integer.MIN_VALUE;
        resultPath = null;
    }
}
