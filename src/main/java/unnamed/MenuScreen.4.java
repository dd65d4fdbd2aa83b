package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MenuScreen implements Listener, Callback {

    private static boolean      running             = false;
    private static long         lastTick;
    private static boolean      paused              = false;
    private static GameGraphics currentBoard;
    private static boolean      initialized;
    private static final String[] optionKeys        = {"HPDH_OPTIONS", "HPDH_SAVE"};
    static int                  cameraX;
    static int                  cameraY;
    private static int          easeDx;
    private static int          easeDy;
    private static int          easeStep;
    private static boolean      dirty;
    private static int          bounceX;
    private static int          bounceY;
    private static int          cursorBW;
    private static int          cursorCX;
    private static int          selectionLeft;
    private static int          cursorDY;
    private static int          cursorX;
    private static int          cursorY;
    private static int          queueCount;
    private static FrameRect[]  sprites2            = new FrameRect[24];
    private static int          lastDrawIndex;
    private static int          phase               = 0;
    private static int          mapWidth;
    private static int          mapHeight;
    private static int[]        actionData          = new int[32];
    private static byte[]       actionFlags         = new byte[8];
    private static int          actionCount         = 0;
    private static int          cameraTargetX       = 0;
    private static int          cameraTargetY       = 0;
    private static int          cursorX2            = 0;
    private static int          cursorY2            = 0;
    private static int          delay;
    private static int          pathX;
    private static int          pathY;
    private static int          startX;
    private static int          startY;
    static Sprite[]             actors              = new Sprite[320];
    static int                  actorCount          = 0;
    static int                  activeCount         = 0;
    private static int          firstSelectableIndex = 0;
    private static short[]      nodeSlots;
    private static int          loadCounter;
    static Sprite               player;
    static Sprite               target;
    static Sprite               hovered;
    static Sprite               heldPiece;
    private static int          cursorPosX;
    private static int          cursorPosY;
    private static int          cursorPosZ;
    static byte[]               bonusCounts         = new byte[41];
    private static int          eventState          = 0;
    private static int          optionBits          = 31;
    public static int[]         hitBox              = null;
    public static int           configFlags;
    private static short[]      specialIds          = {282, 276, 277, 291};
    static int                  bufferIndex;
    static int                  bufferCount;
    static int                  eventParamC;
    private static boolean      animating           = false;
    private static int[]        lookupTable;
    private static int[]        indexTable;
    private static int[]        valueTable;
    private static int[]        offsetTable;
    private static int[]        lengthTable;
    private static int          saveSlot;
    static TileLayer[]          sprites;
    private static int[]        orderTable;
    private static int          currentIndex;
    private static int          currentMapId;
    private static int          coinCount;
    private static byte[][]     gridCosts;
    private static int          savedMapId;
    private static int          currentTile;
    private static short[]      tileTypes;
    private static byte[]       saveData;
    private static int          mapWidth2;
    private static int          focusIndex;
    private static byte[][]     cacheBytes;
    private static byte[]       cacheDirty;
    private static byte[]       saveBuffer;
    public static int           eventId;
    private static int          foundIndex;
    public static int           lastEventArg;
    public static int           lastEventResult;
    private static int          gameMode;
    static int                  dragState;
    private static byte         difficulty;
    private static boolean      autoSave;
    private static int          enabledMask2;
    private static int          disabledMask;
    static int                  activeEffects;
    private static int          elapsed;
    private static int          pendingY2;
    private static int          pendingZ;
    public static int           collected;
    private static short        lastInput;
    public static int           enabledMask;

    /**
     * Serialises the game state into the stream. The layout is position-dependent, with no tags or
     * lengths except for the cache blobs at the end.
     */
    private static void writeState(SaveStream out) {
        out.writeByte((byte) gridCosts[currentIndex][currentTile * 3]);
        out.writeInt(disabledMask);
        out.writeInt(enabledMask2);
        out.writeInt(activeEffects);
        syncState2(out, true);
        syncSlots(out, true);
        syncState(out, true);
        serializeState(out, true);
        out.writeInt(eventId);
        out.writeBytes(bonusCounts, bonusCounts.length);
        out.writeInt(configFlags);
        // hitBox must hold at least three entries here. resetFields sets it to null, so something
        // must assign it before a save.
        for (int i = 0; i < 3; i++)
            out.writeInt(hitBox[i]);
        out.writeInt(player.state);
        out.writeInt(player.x);
        out.writeInt(player.y);
        out.writeByte(player.directions[0]);
        out.writeInt(Sprite.counter);
        if (animating) out.writeByte((byte) 1);
        else out.writeByte((byte) 0);
        out.writeByte((byte) optionBits);
        // readState always reads back exactly 20 bytes, so cacheDirty must stay 20 long.
        out.writeBytes(cacheDirty, cacheDirty.length);
        // In mode 1 the cache blobs are neither written nor read. gameMode must therefore have the
        // same value at save and load time, or the stream falls out of step.
        if (gameMode == 1) return;
        for (int i = 0; i < 20; i++) {
            if (cacheBytes[i] == null) {
                // A null entry and a zero-length entry are both written as length 0, and both come
                // back as null.
                out.writeShort((short) 0);
            } else {
                byte[] a = cacheBytes[i];
                out.writeShort((short) a.length);
                out.writeBytes(a, a.length);
            }
        }
    }

    /**
     * Reads the fields in exactly the order writeState writes them, so changing either method
     * means changing the other to match. Any extra or missing field shifts every read after it.
     */
    private static void readState(SaveStream in) {
        savedMapId = in.readByte();
        disabledMask = in.readInt();
        enabledMask2 = in.readInt();
        activeEffects = in.readInt();
        syncState2(in, false);
        syncSlots(in, false);
        syncState(in, false);
        serializeState(in, false);
        restoreEventId(in.readInt());
        in.readBytes(bonusCounts.length, bonusCounts);
        configFlags = in.readInt();
        for (int i = 0; i < 3; i++)
            hitBox[i] = in.readInt();
        // The player node has to exist before its fields are filled from the stream.
        if (player == null) {
            player = createNode(0);
        }
        player.setPalette(in.readInt());
        cursorPosX = in.readInt();
        cursorPosY = in.readInt();
        cursorPosZ = in.readByte();
        Sprite.counter = in.readInt();
        animating = in.readByte() == 1;
        optionBits = in.readByte();
        cacheDirty = in.readBytes(20, new byte[20]);
        // Must match the early return in writeState.
        if (gameMode == 1) return;
        short a;
        for (int i = 0; i < 20; i++) {
            if ((a = in.readShort()) == 0) {
                cacheBytes[i] = null;
            } else {
                cacheBytes[i] = in.readBytes(a, new byte[a]);
            }
        }
    }

    private static void clearState() {
        currentMapId = -1;
        coinCount = 0;
        // MIN_VALUE marks no saved position.
        savedMapId = Integer.MIN_VALUE;
        enabledMask = 0;
        resetFields();
    }

    private static void resetFields() {
        disabledMask = 0; enabledMask2 = 0;
        activeEffects = 0; elapsed = 0; pendingY2 = 0; pendingZ = 0;
        collected = 0; lastInput = 0; bufferIndex = 0; bufferCount = 0;
        // MIN_VALUE marks the event fields as unset.
        eventParamC = 0; eventState = 0; eventId = Integer.MIN_VALUE;
        foundIndex = Integer.MIN_VALUE; lastEventArg = Integer.MIN_VALUE;
        lastEventResult = Integer.MIN_VALUE;
        clearBytes(bonusCounts);
        configFlags = 0; hitBox = null; cursorPosX = 0; cursorPosY = 0; cursorPosZ = 0;
        Sprite.counter = 0; animating = false; optionBits = 31;
        clearBytes(cacheDirty);
        for (int i = 0; i < 20; i++) cacheBytes[i] = null;
    }

    private static void deleteSaveStore() {
        try {
            // Clears the ids and rewrites the options record first, so the stored options no
            // longer point at a save that is about to be deleted. Any failure is ignored.
            currentMapId = -1; savedMapId = -1; saveOrLoadSlot(0, true);
            RecordStore.deleteRecordStore(optionKeys[1]);
        } catch (Exception e) {
        }
    }

    /**
     * Slot 0 is the small options record and slot 1 the full game state. Each store holds one
     * record, and only the first enumerated record is used.
     */
    private static void saveOrLoadSlot(int slot, boolean save) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(optionKeys[slot], true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            if (save) {
                // build state and write
                SaveStream stream = new SaveStream();
                stream.wrap(new byte[6144]);
                // Format version byte. On load, a record with any other first byte leaves every
                // field unchanged.
                stream.writeByte((byte) 2);

                if (slot == 0) {
                    stream.writeByte((byte) saveSlot);
                    stream.writeByte(difficulty);
                    stream.writeByte((byte) currentMapId);
                    stream.writeShort((short) coinCount);
                    stream.writeInt(enabledMask);
                    if (autoSave) {
                        stream.writeByte((byte) 1);
                    } else {
                        stream.writeByte((byte) 0);
                    }
                } else {
                    writeState(stream);
                    // After a successful state write, the current position becomes the recorded
                    // save position.
                    currentMapId = currentIndex;
                    savedMapId = currentTile;
                }

                // Overwrites the existing record if there is one, so the store never grows past
                // one record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), stream.buffer, 0, stream.length);
                } else {
                    store.addRecord(stream.buffer, 0, stream.length);
                }

                stream.close(); System.gc();

            } else {
                // read state
                if (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    SaveStream stream = new SaveStream();
                    stream.wrap(store.getRecord(recordId));

                    if (stream.readByte() == 2) {
                        if (slot == 0) {
                            saveSlot = stream.readByte();
                            difficulty = stream.readByte();
                            currentMapId = stream.readByte();
                            coinCount = stream.readShort();
                            enabledMask = stream.readInt();

                            // Any byte other than 1 reads as false.
                            if (stream.readByte() == 1) {
                                autoSave = true;
                            } else {
                                autoSave = false;
                            }
                        } else {
                            readState(stream);
                        }
                    }

                    stream.close(); System.gc();
                }
            }

            enumeration.destroy();
        } catch (Exception e) {
            // A failed load resets the state to defaults. A failed save leaves memory untouched.
            if (!save) clearState();
        }

        // Kept in its own try so the store is closed even when reading or writing threw.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * In-memory snapshot to saveBuffer, in the same layout as slot 1 but without the version byte.
     */
    private static void saveState(boolean save) {
        SaveStream stream;
        if (save) {
            (stream = new SaveStream()).wrap(saveBuffer);
            writeState(stream);
            stream.close(); System.gc();
        } else {
            (stream = new SaveStream()).wrap(saveBuffer);
            readState(stream);
            System.gc();
        }
    }

    /**
     * Redraws only the strips the camera exposed in the wrapping off-screen buffer, which is
     * cursorX by cursorY pixels with its wrap origin at (bounceX, bounceY). A move of a full
     * buffer size or more on either axis falls back to a full redraw.
     */
    private static void updateCamera() {
        int newDx = cameraX;
        int newDy = cameraY;
        int viewX = newDx;
        lastDrawIndex = 0;
        int delta;

        if (dirty) {
            redrawView(viewX, newDy);
            dirty = false;
        } else {
            queueCount = 0;

            // scroll the wrapping buffer horizontally when the move is smaller than the buffer
            if ((delta = viewX - cursorBW) > -cursorX && delta < cursorX) {
                if (delta != 0) {
                    int prevDx = bounceX;
                    // Wraps past the right edge and needs two strips. With cursorX 192, bounceX
                    // 180 and delta 20: a 12-wide strip at buffer x 180, then an 8-wide strip at x
                    // 0, leaving bounceX at 8.
                    if ((bounceX += delta) >= cursorX) {
                        bounceX -= cursorX;
                        int stripW = cursorX - prevDx;
                        drawRowStrip(selectionLeft + cursorX, prevDx, stripW);
                        drawRowStrip(selectionLeft + cursorX + stripW, 0, bounceX);
                    } else if (bounceX < 0) {
                        bounceX += cursorX;
                        drawRowStrip(selectionLeft + delta, bounceX, cursorX - bounceX);
                        drawRowStrip(selectionLeft + delta + cursorX - bounceX, 0, prevDx);
                    } else if (delta > 0) {
                        drawRowStrip(selectionLeft + cursorX, prevDx, delta);
                    } else {
                        drawRowStrip(selectionLeft + delta, prevDx + delta, -delta);
                    }
                }

                selectionLeft = viewX;
                cursorBW = viewX;
                // -1 means a full redraw was queued. Otherwise this records how many rectangles
                // the horizontal pass added.
                if (lastDrawIndex != -1) {
                    lastDrawIndex = queueCount;
                }

                // The vertical pass runs after selectionLeft is updated, so its strips span the
                // new horizontal position.
                if ((delta = newDy - cursorCX) > -cursorY && delta < cursorY) {
                    if (delta != 0) {
                        int prevDy = bounceY;
                        if ((bounceY += delta) >= cursorY) {
                            bounceY -= cursorY;
                            int stripH = cursorY - prevDy;
                            drawColumnStrip(cursorDY + cursorY, prevDy, stripH);
                            drawColumnStrip(cursorDY + cursorY + stripH, 0, bounceY);
                        } else if (bounceY < 0) {
                            bounceY += cursorY;
                            drawColumnStrip(cursorDY + delta, bounceY, cursorY - bounceY);
                            drawColumnStrip(cursorDY + delta + cursorY - bounceY, 0, prevDy);
                        } else if (delta > 0) {
                            drawColumnStrip(cursorDY + cursorY, prevDy, delta);
                        } else {
                            drawColumnStrip(cursorDY + delta, prevDy + delta, -delta);
                        }
                    }

                    cursorDY = newDy;
                    cursorCX = newDy;
                } else {
                    redrawView(viewX, newDy);
                }
            } else {
                redrawView(viewX, newDy);
            }
        }

        FrameRect region;
        for (int i = 0; i < queueCount; i++) {
            region = sprites2[i];
            drawTiles(region.dx, region.dy, region.width, region.height, region.x, region.y, false);
        }
    }

    private static void drawTiles(int screenX, int screenY, int regionW, int regionH, int srcX, int srcY, boolean isOverlay) {
        int curX = srcX;
        int curY = srcY;
        int remW = regionW;
        int remH = regionH;
        int drawX = screenX;
        int drawY = screenY;

        // split large regions into smaller pieces
        while (remW * remH > 12288) {
            if (remW > remH) {
                drawTiles(drawX, drawY, remW >> 1, remH, curX, curY, isOverlay);
                drawX += remW >> 1;
                curX += remW >> 1;
                remW -= remW >> 1;
            } else {
                drawTiles(drawX, drawY, remW, remH >> 1, curX, curY, isOverlay);
                drawY += remH >> 1;
                curY += remH >> 1;
                remH -= remH >> 1;
            }
        }

        GameGraphics g = currentBoard;
        g.setClip(drawX, drawY, remW, remH);
        TileLayer.setRenderer(g);

        // Tiles are 32 pixels. offsetX and offsetY can be negative, so the first tile starts
        // partly outside the clip.
        int mapX = curX / 32;
        int mapY = curY / 32;
        int startMapIdx = mapX + mapY * mapWidth2;
        int offsetX = (mapX << 5) - curX + drawX;
        int offsetY = (mapY << 5) - curY + drawY;

        int curMapIdx;

        for (int y = offsetY; y < remH + drawY; y += 32) {
            curMapIdx = startMapIdx;
            for (int x = offsetX; x < remW + drawX; x += 32) {
                int mapByteIdx;
                int tileId;
                short tile;

                // Each map cell is two bytes, a tile id then flags. The index advances even for
                // skipped cells so the columns stay aligned.
                if ((mapByteIdx = curMapIdx << 1) < 0 || mapByteIdx >= saveData.length) {
                    curMapIdx++;
                } else if ((tileId = saveData[mapByteIdx] & 255) == 255) {
                    curMapIdx++;
                } else if ((tile = tileTypes[tileId]) < 0) {
                    curMapIdx++;
                } else {
                    int flags = saveData[mapByteIdx + 1] & 255;
                    int finalX = x;
                    int finalY = y;

                    // Flag bits 1 and 2 shift the draw anchor by one tile. When bit 4 is set, bit
                    // 1 moves it down instead of right, and bit 2 being clear moves it right.
                    if ((flags & 4) != 0) {
                        if ((flags & 1) != 0) finalY += 32;
                        if ((flags & 2) == 0) finalX += 32;
                    } else {
                        if ((flags & 1) != 0) finalX += 32;
                        if ((flags & 2) != 0) finalY += 32;
                    }

                    sprites[focusIndex].drawCells(tile, finalX, finalY, flags);
                    curMapIdx++;
                }
            }

            startMapIdx += mapWidth2;
        }

        int oldCamX = cameraX;
        int oldCamY = cameraY;
        // The camera is temporarily set so that actors draw relative to this region. It is
        // restored below.
        cameraX = curX - drawX;
        cameraY = curY - drawY;

        // The margins let actors whose anchor lies outside the region still draw the parts that
        // overlap it.
        int clipMinX = curX - 94;
        int clipMinY = curY - 136;
        int clipMaxX = curX + remW + 94;
        int clipMaxY = curY + remH + 136;
        Sprite spr;

        for (int si = 0; si < actorCount; si++) {
            spr = actors[si];
            // Only visible actors of kind 3 or 15 are drawn with the tiles.
            if (spr.hidden == 0 && (spr.kind == 3 || spr.kind == 15)) {
                spr.draw(currentBoard, curX, curY, remW, remH,
                        clipMinX, clipMinY, clipMaxX, clipMaxY);
            }
        }

        cameraX = oldCamX;
        cameraY = oldCamY;
        TileLayer.drawMode = 0;
    }

    private static void redrawView(int dx, int dy) {
        lastDrawIndex = -1;
        selectionLeft = dx;
        cursorDY = dy;
        bounceX = 0;
        bounceY = 0;
        cursorBW = dx;
        cursorCX = dy;
        queueCount = 0;
        queueDraw(dx, dy, bounceX, bounceY, cursorX, cursorY);
    }

    private static void drawColumnStrip(int dy, int partialH, int fullH) {
        if (fullH == 0) return;

        queueDraw(selectionLeft, dy, bounceX, partialH, cursorX - bounceX, fullH);
        if (bounceX != 0) {
            queueDraw(selectionLeft + (cursorX - bounceX), dy, 0, partialH, bounceX, fullH);
        }
    }

    private static void drawRowStrip(int dx, int partialW, int fullW) {
        if (fullW == 0) return;

        queueDraw(dx, cursorDY, partialW, bounceY, fullW, cursorY - bounceY);
        if (bounceY != 0) {
            queueDraw(dx, cursorDY + (cursorY - bounceY), partialW, 0, fullW, bounceY);
        }
    }

    /**
     * Coordinates are stored as shorts. sprites2 holds 24 entries. An incremental update queues at
     * most 8 rectangles (4 strips of up to 2 each), and a full redraw queues 1.
     */
    private static void queueDraw(int srcX, int srcY, int screenX, int screenY, int width, int height) {
        FrameRect rect = new FrameRect();
        rect.x = (short) srcX;
        rect.y = (short) srcY;
        rect.dx = (short) screenX;
        rect.dy = (short) screenY;
        rect.width = (short) width;
        rect.height = (short) height;
        sprites2[queueCount++] = rect;
    }

    /**
     * With clamp, the camera moves at most 32 pixels per axis per call.
     */
    private static void setCamera(int tx, int ty, boolean clamp) {

        if (clamp) {
            if (tx > cameraX + 32) tx = cameraX + 32;
            if (tx < cameraX - 32) tx = cameraX - 32;
            if (ty > cameraY + 32) ty = cameraY + 32;
            if (ty < cameraY - 32) ty = cameraY - 32;
        }

        cameraX = tx;
        cameraY = ty;
    }

    /**
     * Clamps the target to the map and clears the visited flags, then lets findPath push it out of
     * any blocking rectangle. The result becomes the camera target.
     */
    private static void setPathTarget(int x, int y) {
        int px = x;
        int py = y;
        if (px < 0) px = 0;
        if (px > mapWidth) px = mapWidth;
        if (py < 0) py = 0;
        if (py > mapHeight) py = mapHeight;

        startX = px;
        startY = py;
        pathX = px;
        pathY = py;

        for (int i = 0; i < actionCount; i++) {
            actionFlags[i] = 0;
        }

        findPath();

        cameraTargetX = pathX;
        cameraTargetY = pathY;
    }

    // Moves (pathX, pathY) out of any blocking rectangle to the cheapest edge and returns its cost.
    private static int findPath() {
        int px = pathX;
        int py = pathY;

        int index = px;
        int result;
        if(index < 0){
            result = -1;
        } else if(index > mapWidth){
            result = -1;
        } else if(py < 0){
            result = -1;
        } else if(py > mapHeight){
            result = -1;
        } else{
            result = 0;
            int k = 0;
            for(int i = 0; i < actionCount; i++){
                int left = actionData[k++];
                int top = actionData[k++];
                int right = actionData[k++];
                int bottom = actionData[k++];

                if(index < right && index > left && py < bottom && py > top){
                    result = i + 1;
                    break;
                }
            }
        }

        int nextIndex = result;

        // When a focus point is set (both coordinates non-zero), any position that leaves it
        // outside the 176 by 186 view is rejected. Zero in either coordinate disables this check.
        if (cursorX2 != 0 && cursorY2 != 0 && (cursorX2 < pathX || cursorX2 > pathX + 176 || cursorY2 < pathY || cursorY2 > pathY + 186)) {
            return 100000;
        }

        if (nextIndex == 0) {
            return Math.abs(pathX - startX) + Math.abs(pathY - startY);
        }

        if (nextIndex < 0) {
            return 100000;
        }

        int zeroIndex = nextIndex - 1;
        // A rectangle already on the current recursion path is rejected, which prevents endless
        // bouncing between overlapping rectangles.
        if (actionFlags[zeroIndex] != 0) {
            return 100000;
        }

        actionFlags[zeroIndex] = 1;

        int k = zeroIndex << 2;
        int left = actionData[k++];
        int top = actionData[k++];
        int right = actionData[k++];
        int bottom = actionData[k];

        int prevX = pathX;
        int prevY = pathY;

        int bestCost = 100000;
        int bestX = 0;
        int bestY = 0;

        // Tries all four edges of the rectangle, restoring the position before each try.
        pathX = left;
        int cost = findPath();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = pathX;
            bestY = pathY;
        }

        pathX = prevX;
        pathY = prevY;
        pathX = right;
        cost = findPath();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = pathX;
            bestY = pathY;
        }

        pathX = prevX;
        pathY = prevY;
        pathY = top;
        cost = findPath();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = pathX;
            bestY = pathY;
        }

        pathX = prevX;
        pathY = prevY;
        pathY = bottom;
        cost = findPath();
        if (cost < bestCost) {
            bestCost = cost;
            bestX = pathX;
            bestY = pathY;
        }

        // If every edge costs 100000, the position falls back to (0, 0).
        pathX = bestX;
        pathY = bestY;
        // Unmarks on return, so other branches may pass through this rectangle.
        actionFlags[zeroIndex] = 0;
        return bestCost;
    }

    private static Sprite focusActor;
    private static int          focusOffsetX;
    private static int          focusOffsetY;

    static void centerOnPlayer(boolean update) {
        if (update) {
            byte facing = player.directions[0];
            cursorX2 = player.x;
            cursorY2 = player.y - 32;
            // 88 and 93 are half the 176 by 186 view. The view leads 44 pixels horizontally and 31
            // vertically in the facing direction.
            setPathTarget(cursorX2 + Sprite.dirX[facing] * 44 - 88, cursorY2 + Sprite.dirY[facing] * 31 - 93);
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
        }

        if (dragState == 1) {
            phase = 5;
        } else {
            phase = 0;
        }
    }

    private static void focusAt(int tx, int ty) {
        cursorX2 = 0;
        cursorY2 = 0;
        setPathTarget(tx - 88, ty - 93);
        phase = 1;
    }

    static void focusCamera(int x, int y) {
        cursorX2 = 0;
        cursorY2 = 0;
        setPathTarget(x - 88, y - 93);
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        phase = 2;
    }

    private static void focusActor(Sprite actor, int offsetX, int offsetY) {
        focusActor = actor;
        focusOffsetX = offsetX;
        focusOffsetY = offsetY;
        phase = 3;
    }

    private static void updateFocus() {
        switch (phase) {
            case 0:
                if (player == null) {
                    return;
                }
                byte facing = player.directions[0];
                cursorX2 = player.x;
                cursorY2 = player.y - 32;
                setPathTarget(cursorX2 + Sprite.dirX[facing] * 44 - 88, cursorY2 + Sprite.dirY[facing] * 31 - 93);
                // + binds tighter than >>, so this is (3*cameraX + target) / 4, rounded down. With
                // cameraX 0 and target 100 the step is 25.
                int dx = (3 * cameraX + cameraTargetX >> 2) - cameraX;
                int dy = (3 * cameraY + cameraTargetY >> 2) - cameraY;
                // The ease restarts when the new step is more than twice the previous one. For
                // example, a step of 40 at easeStep 3 moves 12 pixels.
                if (Math.abs(easeDx) << 1 < Math.abs(dx) || Math.abs(easeDy) << 1 < Math.abs(dy)) {
                    easeStep = 0;
                }
                if (easeStep < 10) easeStep++;
                int tx;
                int ty;
                if (easeStep >= 10) {
                    tx = cameraX + dx;
                    ty = cameraY + dy;
                } else {
                    tx = cameraX + dx * easeStep / 10;
                    ty = cameraY + dy * easeStep / 10;
                }
                easeDx = dx;
                easeDy = dy;
                setCamera(tx, ty, true);
                return;
            case 1:
                cursorX2 = 0;
                cursorY2 = 0;
                // Moves one eighth of the remaining distance per call.
                setCamera(7 * cameraX + cameraTargetX >> 3, 7 * cameraY + cameraTargetY >> 3, true);
                return;
            case 2:
                cursorX2 = 0;
                cursorY2 = 0;
                // Moves halfway per call.
                setCamera(cameraX + cameraTargetX >> 1, cameraY + cameraTargetY >> 1, true);
                return;
            case 3:
                cursorX2 = focusActor.x;
                cursorY2 = focusActor.y - 32;
                setPathTarget(cursorX2 + focusOffsetX - 88, cursorY2 + focusOffsetY - 93);
                setCamera(3 * cameraX + cameraTargetX >> 2, 3 * cameraY + cameraTargetY >> 2, true);
                return;
            case 4:
                if (delay == 0) {
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    phase = 2;
                    return;
                }
                cursorX2 = 0;
                cursorY2 = 0;
                // Divides the remaining distance by the remaining frames, giving a straight line.
                // At delay 1 the camera lands exactly on the target.
                setCamera(((delay - 1) * cameraX + cameraTargetX) / delay, ((delay - 1) * cameraY + cameraTargetY) / delay, false);
                delay--;
                return;
            case 5:
                if (player == null) {
                    return;
                }
                if (dragState != 1 || target == null || !target.isMoving()) {
                    cursorX2 = player.x;
                    cursorY2 = player.y;
                } else {
                    // Midpoint between the player and a moving target.
                    cursorX2 = player.x + target.x >> 1;
                    cursorY2 = player.y + target.y >> 1;
                    TileLayer spriteLayer = sprites[player.spriteSet];
                    int frame = player.animation;
                    // Animation values of 0 or below use frame 4.
                    if (frame <= 0) {
                        frame = 4;
                    }
                    short group = spriteLayer.groupStart[frame];
                    short tileId = spriteLayer.spriteIds[group];
                    spriteLayer.renderToBuffer(tileId & 255, player.x, player.y, player.transform);
                    int[] viewRect = TileLayer.viewRect;
                    if (player.y < target.y) {
                        cursorY2 = viewRect[1] - 13 + target.y >> 1;
                    }
                }
                setPathTarget(cursorX2 - 88, cursorY2 - 99);
                setCamera(3 * cameraX + cameraTargetX >> 2, 3 * cameraY + cameraTargetY >> 2, true);
                return;
            case 6:
                cursorX2 = player.x;
                cursorY2 = player.y - 35;
                setPathTarget(cursorX2 - 88, cursorY2 - 93);
                setCamera(7 * cameraX + cameraTargetX >> 3, 7 * cameraY + cameraTargetY >> 3, true);
                return;
            default:
                return;
        }
    }

    /**
     * Empties the actor list but keeps the player and other references. clearRefs drops those as
     * well.
     */
    private static void clearActors() {
        actorCount = 0;
        activeCount = 0;
        firstSelectableIndex = 0;
    }

    private static void clearRefs() {
        player = null;
        target = null;
        nodeSlots = null;
        hovered = null;
        heldPiece = null;
        actorCount = 0;
        activeCount = 0;
        firstSelectableIndex = 0;
        loadCounter = 0;
    }
}
