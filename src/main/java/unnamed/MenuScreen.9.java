package unnamed;

public final class MenuScreen
implements Drawable,
Updatable {
    private static boolean paused = false;
    private static long lastTick;
    private static boolean dirty;
    static int cameraY;
    private static int phase = 0;
    private static int cameraTargetX = 0;
    private static int cameraTargetY = 0;
    static Sprite[] actors = new Sprite[320];
    static int actorCount = 0;
    static int activeCount = 0;
    private static Font textBuffer = new Font();
    public static final short[] tileIds = new short[]{460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350, 493, 494, 495, 496, 316};
    private static boolean[] blockFlags = new boolean[]{true, true, true, true, true, false, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    static byte[] bonusCounts = new byte[41];
    private static boolean loaded = false;
    private static Font overlay = null;
    public static final short[] iconIdsA = new short[]{384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399, 400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    public static int[] hitBox = null;
    public static int configFlags;
    private static short[] itemIds;
    private static int[][] layouts;
    static int[] scratchRect;
    private static int[][] coordBuffers;
    private static byte[] activeFlags;
    private static long lastSaveTime;
    public static int targetX;
    public static int targetY;
    private static int[] animCounts;
    public static int hitIndex;
    private static Font iconFont;
    static int mapWidth3;
    static int mapHeight3;
    private static byte[] backupData;
    private static int collisionWidth;
    private static int collisionHeight;

    // Linear congruential generator with the same constants as java.util.Random.
    private static int nextRandom() {
        // The generator state lives in lastSaveTime. The mask keeps it to 48 bits, and the shift
        // returns the top 32 of those bits, which the cast turns into a signed int.
        MenuScreen.lastSaveTime = MenuScreen.lastSaveTime * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(MenuScreen.lastSaveTime >>> 16);
    }

    public static final int nextRandomBelow(int n) {
        // n must be greater than zero, because a zero divisor throws ArithmeticException.
        return Math.abs(MenuScreen.nextRandom()) % n;
    }

    public static final int nextRandomBit() {
        return MenuScreen.nextRandom() % 2;
    }

    public static int nextRandomInRange(int n, int n2) {
        // The result lies in [n, n2). The call needs n2 > n; equal bounds divide by zero.
        return n + Math.abs(MenuScreen.nextRandom()) % (n2 - n);
    }

    public static boolean isPointBlocked(int n, int n2) {
        // Tiles are tested before actors. On a tile hit, hitIndex is -1 and no actor scan runs.
        if (MenuScreen.checkTileCollision(n, n2)) {
            return true;
        }
        if (MenuScreen.findObjectAt(n, n2, 0)) {
            return true;
        }
        return false;
    }

    public static boolean checkTileCollision(int n, int n2) {
        int n3 = n / 8;
        int n4 = n2 / 8;
        // The index is computed before the bounds test, but the array is read only when every
        // bounds test passes, because || short-circuits.
        int n5 = MenuScreen.collisionWidth * n4 + n3;
        // Any point outside the map counts as blocked. The reported rect is the 8x8 tile
        // containing the point.
        if (n < 0 || n2 < 0 || n >= MenuScreen.mapWidth3 || n2 >= MenuScreen.mapHeight3 || MenuScreen.backupData[n5] != 0) {
            MenuScreen.setRect(MenuScreen.animCounts = MenuScreen.scratchRect, n3 << 3, n4 << 3, 8, 8);
            MenuScreen.hitIndex = -1;
            return true;
        }
        return false;
    }

    public static boolean findObjectAt(int n, int n2, int n3) {
        int[] nArray;
        int n4 = MenuScreen.activeCount;
        // Only slots activeCount up to actorCount are searched, and the first match wins. Actors
        // with flag 128 set are skipped.
        while (n4 < MenuScreen.actorCount) {
            if ((MenuScreen.actors[n4].flags & 128) == 0 && MenuScreen.matchesFilter(MenuScreen.actors[n4], n3) && (nArray = MenuScreen.actors[n4].getBounds()) != null && n >= nArray[0] && n < nArray[2] && n2 >= nArray[1] && n2 < nArray[3]) {
                MenuScreen.animCounts = nArray;
                MenuScreen.hitIndex = n4;
                return true;
            }
            ++n4;
        }
        return false;
    }

    public static boolean findInteractableAt(int n, int n2) {
        int[] nArray;
        int n3 = MenuScreen.activeCount;
        while (n3 < MenuScreen.actorCount) {
            if ((MenuScreen.actors[n3].flags & 128) == 0 && (MenuScreen.actors[n3].flags & 319488) != 0) {
                if (MenuScreen.actors[n3].type == 31 || MenuScreen.actors[n3].type == 32) {
                    nArray = MenuScreen.actors[n3].getInteractBounds();
                } else if (MenuScreen.actors[n3].type == 12) {
                    // Type 12 gets a fixed 12x12 box around its position instead of its own
                    // bounds.
                    nArray = MenuScreen.setRect(MenuScreen.scratchRect, MenuScreen.actors[n3].x - 6, MenuScreen.actors[n3].y - 6, 12, 12);
                } else {
                    nArray = MenuScreen.actors[n3].getBounds();
                }
                // The hit box is widened by 6 pixels left and right and by 12 pixels above and
                // below.
                if (nArray != null && n >= nArray[0] - 6 && n < nArray[2] + 6 && n2 >= nArray[1] - 12 && n2 < nArray[3] + 12) {
                    MenuScreen.animCounts = nArray;
                    MenuScreen.hitIndex = n3;
                    return true;
                }
            }
            ++n3;
        }
        return false;
    }

    public static boolean isAreaBlocked(int n, int n2, int n3, int n4) {
        // In phase 2 the area must stay inside a frame relative to the camera target. Example:
        // with the target at (0, 0), x must stay in [16, 160) and y in [57, 186).
        if (phase == 2 && (n < cameraTargetX + 16 || n2 < cameraTargetY + 13 + 44 || n3 >= cameraTargetX + 176 - 16 || n4 >= cameraTargetY + 208 - 22)) {
            MenuScreen.animCounts = MenuScreen.scratchRect;
            // Each matching edge overwrites scratchRect, so with several edges crossed the last
            // match reported wins: bottom, then top, then right, then left.
            if (n <= cameraTargetX) {
                MenuScreen.setRect(MenuScreen.animCounts, cameraTargetX + 16 - 8, cameraTargetY, cameraTargetX + 16, cameraTargetY + 186);
            }
            if (n3 >= cameraTargetX + 176) {
                MenuScreen.setRect(MenuScreen.animCounts, cameraTargetX + 176 - 16, cameraTargetY, cameraTargetX + 176 - 16 + 8, cameraTargetY + 186);
            }
            if (n2 <= cameraTargetY + 13 + 44) {
                MenuScreen.setRect(MenuScreen.animCounts, cameraTargetX, cameraTargetY + 13 + 44 - 8, cameraTargetX + 176, cameraTargetY + 13 + 44);
            }
            if (n4 >= cameraTargetY + 208 - 22) {
                MenuScreen.setRect(MenuScreen.animCounts, cameraTargetX, cameraTargetY + 208 - 22, cameraTargetX + 176, cameraTargetY + 208 - 22 + 8);
            }
            MenuScreen.hitIndex = -1;
            return true;
        }
        // Mask 3 treats a tile with either of the two low bits set as solid.
        if (MenuScreen.hasTileFlagInArea(n, n2, n3, n4, 3)) {
            return true;
        }
        if (MenuScreen.hitTestObjects(n, n2, n3, n4)) {
            return true;
        }
        return false;
    }

    public static boolean hasTileFlagInArea(int n, int n2, int n3, int n4, int n5) {
        int n6 = n / 8;
        // End tiles are exclusive. Example: pixels 10 to 17 give tiles 1 and 2, because (17 - 1) /
        // 8 + 1 = 3.
        int n7 = (n3 - 1) / 8 + 1;
        int n8 = n2 / 8;
        int n9 = (n4 - 1) / 8 + 1;
        if (n6 < 0) {
            n6 = 0;
        }
        if (n7 < 0) {
            n7 = 0;
        }
        // Tile indices are clamped to the grid, so an area wholly outside it scans no tiles.
        if (n6 > MenuScreen.collisionWidth) {
            n6 = MenuScreen.collisionWidth;
        }
        if (n7 > MenuScreen.collisionWidth) {
            n7 = MenuScreen.collisionWidth;
        }
        if (n8 < 0) {
            n8 = 0;
        }
        if (n9 < 0) {
            n9 = 0;
        }
        if (n8 > MenuScreen.collisionHeight) {
            n8 = MenuScreen.collisionHeight;
        }
        if (n9 > MenuScreen.collisionHeight) {
            n9 = MenuScreen.collisionHeight;
        }
        int n10 = n8 * MenuScreen.collisionWidth + n6;
        // After a row, this jumps from the end of the scanned span to the first scanned tile of
        // the next row.
        int n11 = MenuScreen.collisionWidth + n6 - n7;
        int n12 = n8;
        while (n12 < n9) {
            int n13 = n6;
            while (n13 < n7) {
                if ((MenuScreen.backupData[n10] & n5) != 0) {
                    MenuScreen.setRect(MenuScreen.animCounts = MenuScreen.scratchRect, n13 << 3, n12 << 3, 8, 8);
                    MenuScreen.hitIndex = -1;
                    return true;
                }
                ++n13;
                ++n10;
            }
            ++n12;
            n10 += n11;
        }
        return false;
    }

    public static boolean hitTestObjects(int n, int n2, int n3, int n4) {
        int[] nArray;
        int n5 = MenuScreen.activeCount;
        while (n5 < MenuScreen.actorCount) {
            // Edges that only touch do not count as overlap. This scan does not skip flag 128.
            if (MenuScreen.matchesFilter(MenuScreen.actors[n5], 0) && (nArray = MenuScreen.actors[n5].getBounds()) != null && n3 > nArray[0] && n < nArray[2] && n4 > nArray[1] && n2 < nArray[3]) {
                MenuScreen.animCounts = nArray;
                MenuScreen.hitIndex = n5;
                return true;
            }
            ++n5;
        }
        return false;
    }

    // Moves from (n, n2) towards (n3, n4) in 1/64 units, sliding around the obstacle when blocked.
    // Returns -1 when the move is free, else the hit index.
    public static int findSlideTarget(int n, int n2, int n3, int n4) {
        int n5;
        // Coordinates are in 1/64 pixel, and 256 is 4 pixels. The tested box is therefore 8x8
        // pixels around the point. Example: x = 1280 is pixel 20, and the box spans pixels 16 to
        // 24.
        int n6 = n >> 6;
        int n7 = n2 >> 6;
        int n8 = n3 >> 6;
        int n9 = n4 >> 6;
        int n10 = n3 - 256 >> 6;
        int n11 = n4 - 256 >> 6;
        int n12 = n3 + 256 >> 6;
        int n13 = n4 + 256 >> 6;
        int n14 = n - 256 >> 6;
        int n15 = n2 - 256 >> 6;
        int n16 = n + 256 >> 6;
        int n17 = n2 + 256 >> 6;
        if (!MenuScreen.isAreaBlocked(n10, n11, n12, n13)) {
            MenuScreen.targetX = n3;
            MenuScreen.targetY = n4;
            return -1;
        }
        // The hit index is saved here because the slide probes below overwrite hitIndex and
        // animCounts.
        n5 = MenuScreen.hitIndex;
        MenuScreen.targetX = n;
        MenuScreen.targetY = n2;
        // If the pixel column is unchanged, the move is vertical. The code tries a 2-pixel
        // sidestep left, then right, when the obstacle edge lies within 8 pixels.
        if (n6 == n8) {
            int n18 = MenuScreen.animCounts[0];
            int n19 = MenuScreen.animCounts[2];
            if (n16 - 8 < n18 && !MenuScreen.isAreaBlocked(n14 - 2, n15, n16 - 2, n17) && !MenuScreen.isAreaBlocked(n18 - 1 - 8, n11, n18 - 1, n13)) {
                // Shift binds looser than minus, so this is (n6 - 2) << 6, a pixel value turned
                // back into 1/64 units.
                MenuScreen.targetX = n6 - 2 << 6;
                return n5;
            }
            if (n14 + 8 > n19 && !MenuScreen.isAreaBlocked(n14 + 2, n15, n16 + 2, n17) && !MenuScreen.isAreaBlocked(n19 + 1, n11, n18 + 1 + 8, n13)) {
                MenuScreen.targetX = n6 + 2 << 6;
                return n5;
            }
        } else if (n7 == n9) {
            int n20 = MenuScreen.animCounts[1];
            int n21 = MenuScreen.animCounts[3];
            if (n17 - 8 < n20 && !MenuScreen.isAreaBlocked(n14, n15 - 2, n16, n17 - 2) && !MenuScreen.isAreaBlocked(n10, n20 - 1 - 8, n12, n20 - 1)) {
                MenuScreen.targetY = n7 - 2 << 6;
                return n5;
            }
            if (n15 + 8 > n21 && !MenuScreen.isAreaBlocked(n14, n15 + 2, n16, n17 + 2) && !MenuScreen.isAreaBlocked(n10, n20 + 1, n12, n20 + 1 + 8)) {
                MenuScreen.targetY = n7 + 2 << 6;
                return n5;
            }
        } else {
            // For a diagonal move, the code first tries keeping only the vertical part, then only
            // the horizontal part.
            if (!MenuScreen.isAreaBlocked(n14, n11, n16, n13)) {
                MenuScreen.targetY = n4;
                return n5;
            }
            if (!MenuScreen.isAreaBlocked(n10, n15, n12, n17)) {
                MenuScreen.targetX = n3;
                return n5;
            }
        }
        return n5;
    }

    // Probes up, down, left and right in 8-pixel steps; returns 0, 2, 3 or 1 for the nearest free one, -1 if none.
    public static int findNearestFreeDirection(int n, int n2) {
        int n3 = -1;
        int n4 = -1;
        int n5 = -1;
        int n6 = n2;
        boolean bl2 = true;
        // Each probe starts at the point itself. If that point is free, up reports distance 0, and
        // no later direction can beat it.
        while (bl2 && n6 >= 0) {
            if (!MenuScreen.findObjectAt(n, n6, 0) && !MenuScreen.isLineBlocked(n, n6, n, n2, 3)) {
                n5 = n2 - n6;
                bl2 = false;
                continue;
            }
            n6 -= 8;
        }
        if (n5 >= 0) {
            n4 = 0;
            n3 = n5;
        }
        bl2 = true;
        n6 = n2;
        n5 = -1;
        while (bl2 && n6 <= MenuScreen.collisionHeight << 3) {
            if (!MenuScreen.findObjectAt(n, n6, 0) && !MenuScreen.isLineBlocked(n, n6, n, n2, 3)) {
                n5 = n6 - n2;
                bl2 = false;
                continue;
            }
            n6 += 8;
        }
        // Only strictly shorter distances replace the choice, so ties keep the earlier direction
        // in the order up, down, left, right.
        if (n5 >= 0 && (n3 == -1 || n5 < n3)) {
            n4 = 2;
            n3 = n5;
        }
        bl2 = true;
        n6 = n;
        n5 = -1;
        while (bl2 && n6 >= 0) {
            if (!MenuScreen.findObjectAt(n6, n2, 0) && !MenuScreen.isLineBlocked(n6, n2, n, n2, 3)) {
                n5 = n - n6;
                bl2 = false;
                continue;
            }
            n6 -= 8;
        }
        if (n5 >= 0 && (n3 == -1 || n5 < n3)) {
            n4 = 3;
            n3 = n5;
        }
        bl2 = true;
        n6 = n;
        n5 = -1;
        while (bl2 && n6 <= MenuScreen.collisionWidth << 3) {
            if (!MenuScreen.findObjectAt(n6, n2, 0) && !MenuScreen.isLineBlocked(n6, n2, n, n2, 3)) {
                n5 = n6 - n;
                bl2 = false;
                continue;
            }
            n6 += 8;
        }
        if (n5 >= 0 && (n3 == -1 || n5 < n3)) {
            n4 = 1;
        }
        return n4;
    }

    public static boolean isPathClearWithMask(int n, int n2, int n3, int n4, int n5) {
        // Returns true when the line crosses a tile with bit 1 set or an actor matching filter n5.
        if (MenuScreen.isLineBlocked(n, n2, n3, n4, 1)) {
            return true;
        }
        if (MenuScreen.raycastObject(n, n2, n3, n4, n5)) {
            return true;
        }
        return false;
    }

    private static boolean isLineBlockedAll(int n, int n2, int n3, int n4) {
        if (MenuScreen.isLineBlocked(n, n2, n3, n4, 3)) {
            return true;
        }
        if (MenuScreen.raycastObject(n, n2, n3, n4, 7)) {
            return true;
        }
        return false;
    }

    // Walks the 8x8 tile grid along the line and tests each tile against the mask.
    public static boolean isLineBlocked(int n, int n2, int n3, int n4, int n5) {
        // Every endpoint must lie inside the map, otherwise the line counts as blocked.
        if (n < 0 || n >= MenuScreen.mapWidth3 || n3 < 0 || n3 >= MenuScreen.mapWidth3 || n2 < 0 || n2 >= MenuScreen.mapHeight3 || n4 < 0 || n4 >= MenuScreen.mapHeight3) {
            return true;
        }
        int n6 = n3 - n;
        int n7 = n4 - n2;
        // The offsets inside the starting tile are mirrored when a direction is negative, so the
        // stepping below always counts upward.
        int n8 = n % 8;
        int n9 = n2 % 8;
        int n10 = MenuScreen.mapWidth3 / 8;
        int n11 = n10 * (n2 / 8) + n / 8;
        int n12 = 1;
        int n13 = n10;
        if (n6 < 0) {
            n12 = -1;
            n6 = -n6;
            n8 = 7 - n8;
        }
        if (n7 < 0) {
            n13 = -n10;
            n7 = -n7;
            n9 = 7 - n9;
        }
        // The error term is scaled by 2 and by the tile size 8 to stay in integers.
        int n14 = (n9 * n6 - n8 * n7) * 2;
        int n15 = 0;
        int n16 = 0;
        int n17 = 0;
        int n18 = 0;
        // The longer axis drives the loop. Each pass advances 8 pixels along it and one tile in
        // the index.
        if (n6 > n7) {
            n15 = n6 + n8;
            n16 = n7 * 8 * 2;
            n17 = n6 * 8 * 2;
            n7 = n6;
            n18 = n12;
            n12 = n13;
        } else {
            n14 = -n14;
            n15 = n7 + n9;
            n16 = n6 * 8 * 2;
            n17 = n7 * 8 * 2;
            n18 = n13;
        }
        int n19 = n17 - n7;
        while (n15 >= 8) {
            if ((MenuScreen.backupData[n11] & n5) != 0) {
                return true;
            }
            if ((n14 += n16) >= n19) {
                n14 -= n17;
                n11 += n12;
                // After a step along the shorter axis, the newly entered tile is tested as well,
                // when the error check passes.
                if (Math.abs(n14) >= n7 && (MenuScreen.backupData[n11] & n5) != 0) {
                    return true;
                }
            }
            n15 -= 8;
            n11 += n18;
        }
        return false;
    }

    // Tests the line against the bounds of every actor that matches the filter; the last hit is kept.
    public static boolean raycastObject(int n, int n2, int n3, int n4, int n5) {
        // Together these define f(x, y) = dy*(x - x0) - dx*(y - y0), which is zero on the line.
        // Corners of a box with opposite signs of f lie on opposite sides of the line.
        int n6 = n4 - n2;
        int n7 = n - n3;
        int n8 = -n2 * n7 - n * n6;
        int n9 = n;
        int n10 = n3;
        if (n > n3) {
            n9 = n3;
            n10 = n;
        }
        int n11 = n2;
        int n12 = n4;
        if (n2 > n4) {
            n11 = n4;
            n12 = n2;
        }
        // These are cleared first, so the return value reflects only this scan.
        MenuScreen.animCounts = null;
        MenuScreen.hitIndex = -1;
        int n13 = MenuScreen.activeCount;
        while (n13 < MenuScreen.actorCount) {
            Sprite sprite;
            if ((sprite = MenuScreen.actors[n13]) != null && MenuScreen.matchesFilter(sprite, n5)) {
                int[] nArray = sprite.getBounds();
                // Filters 2 to 5 test the hit bounds instead of the normal bounds.
                if (n5 == 2 || n5 == 3 || n5 == 4 || n5 == 5) {
                    nArray = sprite.getHitBounds();
                }
                if (nArray != null) {
                    int n14 = nArray[0];
                    int n15 = nArray[1];
                    int n16 = nArray[2];
                    int n17 = nArray[3];
                    // A quick bounding-box overlap check runs before the edge tests.
                    if (n14 <= n10 && n16 >= n9 && n15 <= n12 && n17 >= n11) {
                        int n18 = n14 * n6;
                        int n19 = n15 * n7;
                        int n20 = n16 * n6;
                        int n21 = n17 * n7;
                        int n22 = n8 + n18;
                        int n23 = n8 + n20;
                        int n24 = n22 + n19;
                        int n25 = n23 + n19;
                        int n26 = n23 + n21;
                        int n27 = n22 + n21;
                        int n28 = Integer.MAX_VALUE;
                        // A top or bottom crossing needs dy != 0, and a left or right crossing
                        // needs dx != 0. Each division below therefore runs only with a nonzero
                        // divisor.
                        if ((n24 ^ n25) < 0) {
                            n28 = Math.min(n28, Math.abs((n19 + n8) / n6 - n) + Math.abs(n15 - n2));
                        }
                        if ((n26 ^ n27) < 0) {
                            n28 = Math.min(n28, Math.abs((n21 + n8) / n6 - n) + Math.abs(n17 - n2));
                        }
                        if ((n25 ^ n26) < 0) {
                            n28 = Math.min(n28, Math.abs(n16 - n) + Math.abs(n23 / n7 - n2));
                        }
                        if ((n24 ^ n27) < 0) {
                            n28 = Math.min(n28, Math.abs(n14 - n) + Math.abs(n22 / n7 - n2));
                        }
                        // n28 only records that some edge was crossed. It does not choose between
                        // hits, so a later matching actor replaces an earlier one.
                        if (n28 < Integer.MAX_VALUE) {
                            MenuScreen.animCounts = nArray;
                            MenuScreen.hitIndex = n13;
                        }
                    }
                }
            }
            ++n13;
        }
        if (MenuScreen.animCounts != null) {
            return true;
        }
        return false;
    }

    private static boolean matchesFilter(Sprite sprite, int n) {
        boolean bl = false;
        // Filter 0 matches every actor, and filters not listed match none.
        switch (n) {
            case 1: {
                if (!(sprite.type == 2 && (sprite.params[1] == 6 && sprite.state == 0 || sprite.params[3] == 20))) break;
                bl = true;
                break;
            }
            case 2: {
                if (sprite.type != 2) break;
                bl = true;
                break;
            }
            case 3: {
                if (!(sprite.type == 12 || sprite.type == 0 || sprite.type == 33 || sprite.type == 31 || sprite.type == 32 || sprite.type == 34 || sprite.type == 35 || sprite.type == 40 || sprite.type == 9 && sprite.state != 5 && sprite.state != 12 || sprite.type == 51 || sprite.type == 2 && sprite.params[3] == 2 || sprite.type == 2 && sprite.params[3] == 4 || sprite.type == 2 && sprite.params[3] == 20 || sprite.type == 2 && sprite.params[3] == 16 || sprite.type == 2 && sprite.params[1] == 6 && sprite.state == 0)) break;
                bl = true;
                break;
            }
            case 4: {
                if (sprite.type != 34) break;
                bl = true;
                break;
            }
            case 5: {
                if (!(sprite.type == 12 || sprite.type == 0 || sprite.type == 9 || sprite.type == 2 && sprite.params[3] == 2 || sprite.type == 2 && sprite.params[3] == 4 || sprite.type == 2 && sprite.params[3] == 20 || sprite.type == 2 && sprite.params[3] == 16 || sprite.type == 2 && sprite.params[1] == 6 && sprite.state == 0)) break;
                bl = true;
                break;
            }
            case 6: {
                if (!(sprite.type == 34 || sprite.type == 40 || sprite.type == 2 && sprite.params[3] == 0 || sprite.type == 2 && sprite.params[3] == 1 || sprite.type == 2 && sprite.params[3] == 2 || sprite.type == 2 && sprite.params[3] == 4 || sprite.type == 2 && sprite.params[3] == 20 || sprite.type == 2 && sprite.params[3] == 16 || sprite.type == 2 && sprite.params[1] == 6 && sprite.state == 0)) break;
                bl = true;
                break;
            }
            case 7: {
                if (sprite.type != 2) break;
                // The state flags are looked up by params[5] and state, then masked with
                // configFlags.
                int n2 = MenuScreen.configFlags & Sprite.stateFlags[sprite.params[5]][sprite.state];
                bl = sprite.params[3] != 3 && sprite.params[3] != 21 && (n2 & 0x80000) == 0 && (n2 & 0x400000) == 0 && sprite.params[1] != 6 && (n2 & 0x200000) == 0;
                break;
            }
            case 0: {
                bl = true;
                break;
            }
        }
        return bl;
    }

    private static void drawSprite(int n, int n2, int n3, int n4) {
        ResourceLoader.draw(ResourceLoader.select(n, MenuScreen.iconFont), n2, n3, n4);
    }

    private static void drawFrame(Font font, int n) {
        ResourceLoader.draw(font, n, 110 + 55, 3);
    }

    private static int loadSpriteValue(int n, int n2, int n3, int n4, int n5) {
        // The first element of the wrapped array is passed to drawLines as the end line and is
        // also returned to the caller.
        short[] sArray = ResourceLoader.wrap(ResourceLoader.select(n, MenuScreen.iconFont), n4);
        ResourceLoader.drawLines(ResourceLoader.select(n, MenuScreen.iconFont), sArray, 1, sArray[0], n2, n3, n5);
        return sArray[0];
    }

    static {
        itemIds = new short[]{282, 276, 277, 291};
        layouts = new int[][]{{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10}, {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
        // This single rect is shared by every tile and frame hit, so animCounts may point at it
        // until the next test overwrites it.
        MenuScreen.scratchRect = new int[4];
    }
}
