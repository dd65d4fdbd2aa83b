/*
 * Loads and draws animated sprites built from atlas tiles. loadFrame reads a layout resource
 * through loadData, then either builds Images from a following byte resource or reads
 * palette-indexed pixel data that unpackPixels decodes per tile. Layout lives in prefix-sum
 * tables: a group's frames each name a sprite, and a sprite's cells each place one tile with its
 * own orientation. drawGroupFrame and drawFrame end in drawCells, which, depending on the static
 * drawMode, draws through the static renderer or only grows the static viewRect into a bounding
 * box, as measureSprite does. setRenderer must be called before drawing, and viewRect is shared by
 * all instances, so each measure overwrites the last result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile/sprite renderer for animated frames, drawing either from an atlas image
 * or from palette-indexed, bit-packed or run-length encoded pixel data.
 */
public final class TileLayer {

    /**
     * Shared by all instances: 0 draws, 2 only measures into viewRect, and any other value makes
     * drawCells skip every cell. measureSprite sets 2 for its own call and then puts the old value
     * back.
     */
    static int drawMode;
    /**
     * Shared result buffer; drawFrame reads entries 0 and 2 as the horizontal bounds and 1 and 3
     * as the vertical ones, and getCellPosition writes x, y into entries 0 and 1.
     */
    static int[] viewRect = new int[4];
    /**
     * Scratch rect for one cell while measuring, reused on every cell and call.
     */
    private static final int[] tileRect = new int[4];

    /**
     * Indexed by a cell's 3-bit orientation to give drawRegion's transform argument, so
     * orientations must stay in 0 to 7.
     */
    private static final int[] flipOrder = { 0, 2, 1, 3, 5, 7, 4, 6 };
    /**
     * Bit set read throughout: 16 selects 16-bit atlas coordinates, 32 16-bit cell offsets, 64 no
     * per-frame offsets, 128 pixel data instead of images, 256 images, 4096 a finished load. The
     * low three bits hold the variant count minus one, 512 prebuilds cell tile images, 1024 drops
     * packed pixels after loading and 8192 makes drawCells decode through createImage.
     */
    int flags;

    // tile atlas descriptor
    private int atlasTileCount;
    /**
     * Atlas source coordinates per tile, read unsigned; the 16-bit arrays are used when flag 16 is
     * set, the byte arrays otherwise, and neither is loaded in pixel mode.
     */
    private short[] uCoords16;
    private short[] vCoords16;
    private byte[] uCoords;
    private byte[] vCoords;
    /**
     * Tile sizes as unsigned bytes, so a tile is at most 255 pixels each way; loaded in both
     * modes.
     */
    private byte[] tileWidths;
    private byte[] tileHeights;

    // sprite-to-cell mapping
    private int spriteCount;
    /**
     * Prefix sums with spriteCount + 1 entries. The cells of entry i are spriteStart[i] up to
     * spriteStart[i+1]. Values are cast to short, so totals past 32767 wrap to negative.
     */
    private short[] spriteStart;

    // cell instances
    private int cellCount;
    /**
     * Signed cell offsets from the sprite origin; the 16-bit arrays are filled when flag 32 is
     * set, the byte arrays otherwise.
     */
    private short[] cellX16;
    private short[] cellY16;
    private byte[] cellX;
    private byte[] cellY;
    /**
     * Atlas tile per cell, read unsigned, so only tiles 0 to 255 can be referenced.
     */
    private byte[] cellTile;
    /**
     * Cell orientation bits: 1 mirrors x, 2 mirrors y, 4 swaps axes, as drawCells applies them.
     */
    private byte[] cellFlags;

    // sprite-to-frame index
    private int groupCount;
    /**
     * Prefix sums over frames, built like spriteStart. The frames of group g are groupStart[g] up to
     * groupStart[g+1].
     */
    short[] groupStart;

    // anchor point frames
    private int frameCount;
    /**
     * Signed per-frame offsets added by drawGroupFrame; not loaded when flag 64 is set.
     */
    private byte[] offsetX;
    private byte[] offsetY;
    /**
     * Sprite index per frame, read unsigned, so a frame can name sprites 0 to 255 only.
     */
    byte[] spriteIds;
    /**
     * Per-frame duration, returned unsigned by getFrameDuration.
     */
    private byte[] frameTimes;
    /**
     * Frame orientation, combined with the caller's transform in drawGroupFrame.
     */
    private byte[] flipFlags;

    // pixel/image data
    private int currentIndex;
    /**
     * One Image per variant in image mode; entry 0 is built at load time and the others by
     * selectVariant on first use.
     */
    private Image[] images;
    /**
     * Encoded bytes of the first image, kept as the template that selectVariant patches from
     * offset 41.
     */
    private byte[] rawImage;
    private byte[][] extraImages;
    /**
     * Decoded images by palette, then tile, filled by createImage.
     */
    private Image[][] imageCache;
    /**
     * 49, 50 and 51 select run-length layouts, 17 to 24 bit-packed indices of 1 to 8 bits.
     */
    private int pixelFormat;
    /**
     * Index width for format 49 only, derived from the colours per palette.
     */
    private int bitDepth;
    /**
     * Start of each tile's packed data in pixelData, with one extra entry holding the total.
     */
    private int[] pixelOffsets;
    private byte[] pixelData;
    /**
     * Colours as ARGB ints; currentIndex picks the palette here just as it picks the image variant
     * in image mode.
     */
    private int[][] palettes;

    // palette remapping
    int paletteIndex = -1;
    private int paletteCount = 0;
    private byte[][] paletteMaps;

    /**
     * One Graphics shared by every instance; it must be set before any draw with drawMode 0.
     */
    static void setRenderer(Graphics r) {
        renderer = r;
    }

    private static Graphics renderer;

    /**
     * Flags must be set here, since loadData reads bits 16, 32 and 64 to choose the table layouts.
     */
    TileLayer(int f) {
        flags = f;
    }

    /**
     * Drops all loaded tables and images; counts, paletteIndex, currentIndex and the other flag
     * bits stay as they are.
     */
    final void release() {
        uCoords16 = (vCoords16 = null);
        vCoords = (uCoords = (tileWidths = (tileHeights = null)));
        spriteStart = null;
        cellY16 = (cellX16 = null);
        cellY = (cellX = null);
        cellTile = (cellFlags = null);
        groupStart = null;
        offsetY = (offsetX = null);
        flipFlags = (frameTimes = (spriteIds = null));
        rawImage = null;
        extraImages = null;
        images = null;
        pixelData = null;
        imageCache = null;
        pixelOffsets = null;
        paletteMaps = null;
        palettes = null;
        // -4097 is the complement of 4096, so only the loaded bit is cleared.
        flags &= -4097;
        System.gc();
    }

    /**
     * Reads only the sprite's first cell, found at spriteStart[sprite].
     */
    public final int getCellX(int sprite) {
        short base = spriteStart[sprite];
        if ((flags & 32) == 0) {
            return cellX[base];
        }
        return cellX16[base];
    }

    /**
     * Size of the first cell's tile only; measureSprite gives the bounds over all cells.
     */
    public final int getTileWidth(int sprite) {
        short start = spriteStart[sprite];
        return tileWidths[cellTile[start] & 255] & 255;
    }

    public final int getTileHeight(int sprite) {
        short start = spriteStart[sprite];
        return tileHeights[cellTile[start] & 255] & 255;
    }

    /**
     * Composes two 3-bit orientations. Without the axis swap in base, the flips simply XOR. With
     * it, the incoming x and y mirrors act on swapped axes, so extra bit 1 toggles bit 2 and extra
     * bit 2 toggles bit 1, while an incoming swap toggles all three bits. Example: base 5, extra 1
     * gives 5 ^ 2 = 7; base 2, extra 3 gives 1.
     */
    private static int transformFlags(int base, int extra) {
        if ((base & 4) == 0) {
            return base ^ extra;
        }
        if ((extra & 1) != 0) {
            base ^= 2;
        }
        if ((extra & 2) != 0) {
            base ^= 1;
        }
        if ((extra & 4) != 0) {
            base ^= 7;
        }
        return base;
    }

    /**
     * Draws a frame of a group. Its sprite is drawn at the stored offset unless flag 64
     * is set, and its orientation is combined with transform.
     */
    final void drawGroupFrame(int group, int frame, int posX, int posY, int transform) {
        // The frame must be below getGroupSize(group); a larger one reads into the next group's
        // frames, since nothing checks it.
        int index = groupStart[group] + frame;
        if ((flags & 64) == 0) {
            drawCells(spriteIds[index] & 255, posX + offsetX[index], posY + offsetY[index],
                    transformFlags(flipFlags[index], transform));
        } else {
            drawCells(spriteIds[index] & 255, posX, posY, transformFlags(flipFlags[index], transform));
        }
    }

    /**
     * Measures the sprite first, then shifts it so the chosen anchor sits at posX, posY. Anchor
     * bit 2 gives right, bit 1 centre, otherwise left. 0x20 gives bottom, 0x10 middle, otherwise
     * top. For example, bounds left -10 and right 30 with bit 1 set give xOffset 10.
     */
    final void drawFrame(int id, int posX, int posY, int anchor) {
        // Measures at the origin with no transform, so viewRect holds bounds relative to the
        // anchor point; this overwrites viewRect for every instance.
        measureSprite(id, 0, 0, 0);

        int xOffset;
        if ((anchor & 2) != 0) {
            xOffset = viewRect[2];
        } else if ((anchor & 1) != 0) {
            xOffset = (viewRect[0] + viewRect[2]) >> 1;
        } else {
            xOffset = viewRect[0];
        }

        int yOffset;
        if ((anchor & 0x20) != 0) {
            yOffset = viewRect[3];
        } else if ((anchor & 0x10) != 0) {
            yOffset = (viewRect[1] + viewRect[3]) >> 1;
        } else {
            yOffset = viewRect[1];
        }

        // Example: bounds 0 to 40 with anchor bit 2 at posX 100 give xOffset 40, so drawing starts
        // at 60 and the right edge lands on 100.
        drawCells(id, posX - xOffset, posY - yOffset, 0);
    }

    /**
     * Draws every cell of the given sprite. Transform bits 1, 2 and 4 flip or transpose the whole
     * sprite about posX, posY.
     */
    final void drawCells(int sprite, int posX, int posY, int transform) {
        // Prefix-sum difference; sprite must be below spriteCount, since the table has spriteCount
        // + 1 entries.
        int count = spriteStart[sprite + 1] - spriteStart[sprite];
        for (int i = 0; i < count; i++) {
            boolean byteOffsets = (this.flags & 32) == 0;
            int cell = spriteStart[sprite] + i;
            int xOffset;
            int yOffset;
            if (byteOffsets) {
                xOffset = cellX[cell];
                yOffset = cellY[cell];
            } else {
                xOffset = cellX16[cell];
                yOffset = cellY16[cell];
            }
            int tileIndex = cellTile[cell] & 255;
            int orientation = cellFlags[cell] & 255;
            // The footprint used for mirroring comes from the cell's own tile, before the remap
            // through paletteMaps below.
            if ((transform & 7) != 0) {
                int w;
                int h;
                // A cell already turned by its own bit 4 covers height by width, so the sizes
                // swap.
                if ((orientation & 4) == 0) {
                    w = tileWidths[tileIndex] & 255;
                    h = tileHeights[tileIndex] & 255;
                } else {
                    w = tileHeights[tileIndex] & 255;
                    h = tileWidths[tileIndex] & 255;
                }

                // Mirrors about posX: a cell at x 5 of width 10 moves to -15, so it spans -15 to
                // -5, the mirror of 5 to 15.
                if ((transform & 1) != 0) {
                    xOffset = -xOffset - w;
                }
                if ((transform & 2) != 0) {
                    yOffset = -yOffset - h;
                }
                // Moves (x, y) to (-y - h, x), using the offsets after the mirrors above and h
                // after any swap.
                if ((transform & 4) != 0) {
                    int tmp = xOffset;
                    xOffset = -yOffset - h;
                    yOffset = tmp;
                }

                // The tile's own orientation is composed too, so each tile turns along with its
                // place.
                orientation = transformFlags(orientation, transform);
            }

            int finalX = posX + xOffset;
            int finalY = posY + yOffset;
            int finalTile = tileIndex;
            if (paletteIndex >= 0) {
                finalTile = paletteMaps[paletteIndex][finalTile] & 255;
            }

            if (drawMode == 0) {
                // Image mode: the tile is cut from the current variant's atlas image at its stored
                // coordinates.
                if ((this.flags & 128) == 0) {
                    Image img = images[currentIndex];
                    boolean byteCoords = (this.flags & 16) == 0;
                    if (byteCoords) {
                        renderer.drawRegion(img, uCoords[finalTile] & 255, vCoords[finalTile] & 255,
                                tileWidths[finalTile] & 255, tileHeights[finalTile] & 255, flipOrder[orientation],
                                finalX, finalY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        renderer.drawRegion(img, uCoords16[finalTile] & 0xFFFF, vCoords16[finalTile] & 0xFFFF,
                                tileWidths[finalTile] & 255, tileHeights[finalTile] & 255, flipOrder[orientation],
                                finalX, finalY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // Pixel mode: a cached image for the current palette is used when present.
                    Image cachedImg = null;
                    if (imageCache != null && imageCache[currentIndex] != null) {
                        cachedImg = imageCache[currentIndex][finalTile];
                    }

                    if (cachedImg == null) {
                        int imgW = tileWidths[finalTile] & 255;
                        int imgH = tileHeights[finalTile] & 255;

                        // Reaching here means the slot was empty, so createImage fills it and the
                        // image is reused by later draws.
                        if ((this.flags & 8192) != 0) {
                            cachedImg = createImage(finalTile);
                            renderer.drawRegion(cachedImg, 0, 0, tileWidths[finalTile] & 255, tileHeights[finalTile] & 255,
                                    flipOrder[orientation], finalX, finalY, Graphics.TOP | Graphics.LEFT);
                        } else if (orientation != 0) {
                            // drawRGB can neither flip nor turn, so such a tile goes through an
                            // image that drawRegion transforms.
                            renderer.drawRegion(Image.createRGBImage(decodeImagePixels(finalTile), imgW, imgH, true),
                                    0, 0, imgW, imgH, flipOrder[orientation], finalX, finalY, Graphics.TOP | Graphics.LEFT);
                        } else if (finalX >= -imgW && finalY >= -imgH) {
                            // Reached only for unturned tiles not lying wholly above or left of
                            // the origin; the pixels are decoded each time and nothing is cached.
                            int signs;
                            // Where the part on screen starts in the decoded tile.
                            int skip = 0;
                            int[] bufToRender;

                            // OR of the two values is negative exactly when either coordinate is.
                            signs = (finalX | finalY);
                            if (signs < 0) {
                                // signs is reset to 0 and then reused as the clipped y.
                                signs = 0;
                                imgW = tileWidths[finalTile] & 255;
                                imgH = tileHeights[finalTile] & 255;
                                int[] palette = palettes[currentIndex];
                                int startIdx = pixelOffsets[finalTile];
                                int size = imgW * imgH;
                                
                                int[] result = new int[size];
                                unpackPixels(pixelFormat, palette, pixelData, startIdx, result.length, result);
                                // Clips at the left: a 16-wide tile at x -5 gets skip 5, width 11
                                // and x 0.
                                if (finalX < 0) {
                                    skip = -finalX;
                                    imgW += finalX;
                                    finalX = 0;
                                }
                                // Clips at the top by whole rows: at y -3 with width 16, skip
                                // grows by 48 and the height drops by 3; with the x case above
                                // skip is 53.
                                if (finalY < 0) {
                                    skip -= finalY * (tileWidths[finalTile] & 255);
                                    imgH += finalY;
                                    finalY = signs;
                                }
                                bufToRender = result;
                            } else {
                                bufToRender = decodeImagePixels(finalTile);
                            }

                            // Scan length stays the full tile width, so each row steps over the
                            // columns cut at the left.
                            renderer.drawRGB(bufToRender, skip, tileWidths[finalTile] & 255, finalX, finalY, imgW, imgH, true);
                        }
                    } else {
                        renderer.drawRegion(cachedImg, 0, 0, tileWidths[finalTile] & 255, tileHeights[finalTile] & 255,
                                flipOrder[orientation], finalX, finalY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (drawMode == 2) {
                // Measuring: the remapped tile's size, swapped when the final orientation turns
                // it, is merged into viewRect.
                int w = tileWidths[finalTile] & 255;
                int h = tileHeights[finalTile] & 255;

                if ((orientation & 4) != 0) {
                    int t = w;
                    w = h;
                    h = t;
                }

                MenuScreen.unionRect(viewRect, viewRect, MenuScreen.setRect(tileRect, finalX, finalY, w, h));
            }
        }
    }

    /**
     * Same lookup as getFrameSprite.
     */
    public final int getSpriteId(int group, int frame) {
        int idx = groupStart[group] + frame;
        return spriteIds[idx] & 255;
    }

    /**
     * Decodes length pixels of one tile from offset, mapping each index through palette into
     * target, or into a new array when target is null. An unknown format returns the array
     * unfilled.
     */
    private int[] unpackPixels(int format, int[] palette, byte[] sourceData, int offset, int length,
            int[] target) {
        int sourcePos = offset;
        int destPos = 0;
        int[] result = (target == null) ? new int[length] : target;

        switch (format) {
        case 49: {
            // RLE: low bits are the palette index, high bits the run length
            int dest = destPos;
            // Low bitDepth bits are the index and the rest the repeat count; with bitDepth 4, byte
            // 0x35 writes colour 5 four times.
            final int mask = (1 << bitDepth) - 1;
            while (dest < length) {
                int seg = sourceData[sourcePos++] & 255;

                int color = palette[seg & mask];
                int runs = seg >> bitDepth;
                // The post-decrement test runs the body runs + 1 times, so a count of 0 still
                // writes one pixel.
                while (runs-- >= 0) {
                    result[dest++] = color;
                }
            }
            break;
        }
        // With bit 7 set, the next byte is the index and the low seven bits plus one the run
        // length, so head 0x82 writes 3 pixels; otherwise head is a single index below 128.
        case 50: {
            // RLE pixel (high bit = run length + color)
            int dest = destPos;
            while (dest < length) {
                int head = sourceData[sourcePos++] & 255;
                if ((head & 128) != 0) {
                    int color = palette[sourceData[sourcePos++] & 255];
                    int runs = head & 127;
                    while (runs-- >= 0) {
                        result[dest++] = color;
                    }
                } else {
                    result[dest++] = palette[head];
                }
            }
            break;
        }
        // With bit 7 set, the marker acts as in format 50; otherwise marker + 1 literal indices
        // follow, so marker 2 reads 3 bytes.
        case 51: {
            // RLE color (raw run or repeated byte)
            int dest = destPos;
            while (dest < length) {
                int marker = sourceData[sourcePos++] & 255;
                if ((marker & 128) != 0) {
                    int color = palette[sourceData[sourcePos++] & 255];
                    int runs = marker & 127;
                    while (runs-- >= 0) {
                        result[dest++] = color;
                    }
                } else {
                    while (marker-- >= 0) {
                        result[dest++] = palette[sourceData[sourcePos++] & 255];
                    }
                }
            }
            break;
        }
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24: {
            // bit-packed palette index (1 to 8 bits per pixel)
            int dest = destPos;
            // Format 17 gives 1 bit per pixel and 24 gives 8.
            int bits = format - 17 + 1;
            int mask = (1 << bits) - 1;
            int shift = 0;
            int buffer = 0;
            while (dest < length) {
                // shift counts the unread bits at the bottom of buffer, read from the most
                // significant end. At 3 bits the first byte leaves shift 5, then 2, then a new
                // byte is appended and shift becomes 7, taking bits that span both bytes.
                int needed = shift - bits;
                if (needed < 0) {
                    needed += 8;
                    buffer = (buffer << 8) | (sourceData[sourcePos++] & 255);
                }
                shift = needed;
                result[dest++] = palette[(buffer >> shift) & mask];
            }
            break;
        }
        }
        return result;
    }

    /**
     * Reads the layout in a fixed order: tile count and tile tables, sprite cell counts, cells,
     * group frame counts, frames and tile maps. Any exception stops reading quietly, leaving the
     * later tables null.
     */
    final void loadData(ResourceStream stream) {
        try {
            // Kind 1 selects pixel data; any other value selects atlas images.
            int dataKind = stream.read();
            if (dataKind == 1) {
                flags |= 128;
            } else {
                flags |= 256;
            }

            atlasTileCount = stream.readUnsignedShort() & 65535;
            if ((flags & 128) == 0) {
                if ((flags & 16) == 0) {
                    uCoords = ResourceStream.readBytes(stream, atlasTileCount, null);
                    vCoords = ResourceStream.readBytes(stream, atlasTileCount, null);
                } else {
                    uCoords16 = ResourceStream.readShorts(stream, atlasTileCount, null);
                    vCoords16 = ResourceStream.readShorts(stream, atlasTileCount, null);
                }
            }
            tileWidths = ResourceStream.readBytes(stream, atlasTileCount, null);
            tileHeights = ResourceStream.readBytes(stream, atlasTileCount, null);

            spriteCount = stream.readUnsignedShort() & 65535;
            spriteStart = new short[spriteCount + 1];
            spriteStart[0] = 0;
            int cellTotal = 0;
            // Each sprite's cell count is one unsigned byte, so a sprite has at most 255 cells.
            for (int i = 1; i <= spriteCount; i++) {
                cellTotal += stream.read() & 255;
                spriteStart[i] = (short) cellTotal;
            }

            cellCount = stream.readUnsignedShort() & 65535;
            if ((flags & 32) == 0) {
                cellX = ResourceStream.readBytes(stream, cellCount, null);
                cellY = ResourceStream.readBytes(stream, cellCount, null);
            } else {
                cellX16 = ResourceStream.readShorts(stream, cellCount, null);
                cellY16 = ResourceStream.readShorts(stream, cellCount, null);
            }
            cellTile = ResourceStream.readBytes(stream, cellCount, null);
            cellFlags = ResourceStream.readBytes(stream, cellCount, null);

            groupCount = stream.readUnsignedShort() & 65535;
            groupStart = new short[groupCount + 1];
            groupStart[0] = 0;
            int frameTotal = 0;
            // Frame counts per group are also single bytes, at most 255 frames a group.
            for (int i = 1; i <= groupCount; i++) {
                frameTotal += stream.read() & 255;
                groupStart[i] = (short) frameTotal;
            }

            frameCount = stream.readUnsignedShort() & 65535;
            if ((flags & 64) == 0) {
                offsetX = ResourceStream.readBytes(stream, frameCount, null);
                offsetY = ResourceStream.readBytes(stream, frameCount, null);
            }
            spriteIds = ResourceStream.readBytes(stream, frameCount, null);
            frameTimes = ResourceStream.readBytes(stream, frameCount, null);
            flipFlags = ResourceStream.readBytes(stream, frameCount, null);

            // Each map holds one byte per atlas tile, indexed by the original tile.
            paletteCount = (short) (stream.read() & 255);
            if (paletteCount > 0) {
                paletteMaps = new byte[paletteCount][];
                for (int i = 0; i < paletteCount; i++) {
                    paletteMaps[i] = ResourceStream.readBytes(stream, atlasTileCount, null);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Installs a single image as variant 0; if loading throws, images keeps its old value.
     */
    final void loadFromResource(String resourceName) {
        try {
            System.gc();
            images = new Image[] { Platform.loadImage(resourceName) };
        } catch (Exception ignored) {
        }
    }

    /**
     * Resource frameId holds the layout, frameId + 1 the image bytes or pixel data, and in image
     * mode frameId + 2 onward hold the further variants. Bit 4096 is set only when nothing threw
     * before it.
     */
    final void loadFrame(int frameId) {
        try {
            ResourceStream reader = new ResourceStream(frameId);
            loadData(reader);
            reader.close();

            // For example, low bits 3 give 4 variants.
            int variantCount = (flags & 7) + 1;
            if ((flags & 256) != 0) {
                // When there are several variants, each extra entry replaces the bytes from offset
                // 41 of this image. rawImage is kept as the template for selectVariant and freed
                // only when there is one variant.
                rawImage = ResourceStream.loadBytes(frameId + 1);
                if (variantCount > 1) {
                    extraImages = new byte[variantCount][];

                    // The size of variant 1's patch decides how many bytes of the template are
                    // saved as variant 0, so selectVariant(0) can restore them after another
                    // variant was patched in.
                    ResourceStream headerReader = new ResourceStream(frameId + 2);
                    int firstSize = headerReader.entrySize();
                    headerReader.close();

                    extraImages[0] = new byte[firstSize];
                    System.arraycopy(rawImage, 41, extraImages[0], 0, firstSize);

                    for (int i = 1; i < variantCount; i++) {
                        extraImages[i] = ResourceStream.loadBytes(frameId + i + 1);
                    }
                }

                images = new Image[variantCount];
                // Only variant 0 becomes an Image now; selectVariant builds the rest.
                images[0] = Platform.fromBytes(rawImage, rawImage.length);
                if (variantCount == 1) {
                    // With one variant the template is freed, so selectVariant cannot build any
                    // further image.
                    rawImage = null;
                    System.gc();
                }
            } else if ((flags & 128) != 0) {
                ResourceStream pixReader = new ResourceStream(frameId + 1);
                try {
                    // Four header bytes: pixel format, colour mode, palette count and colours per
                    // palette.
                    pixelFormat = pixReader.read() & 255;
                    int colorMode = pixReader.read() & 255;
                    int numPalettes = pixReader.read() & 255;
                    int colorsPerPal = pixReader.read() & 255;

                    bitDepth = 0;
                    // bitDepth is the number of bits in colorsPerPal - 1, so 16 colours give 4
                    // bits and 1 colour gives 0.
                    if (pixelFormat == 49) {
                        int tmp = colorsPerPal - 1;
                        int bits = 0;
                        for (; tmp != 0; tmp >>= 1) {
                            bits++;
                        }
                        bitDepth = bits;
                    }

                    palettes = new int[numPalettes][];
                    for (int p = 0; p < numPalettes; p++) {
                        palettes[p] = new int[colorsPerPal];
                        // Mode 5 reads 16-bit colours and 129 reads ARGB ints directly; any other
                        // mode leaves the palette zero.
                        switch (colorMode) {
                        case 5: {
                            short[] raw16 = ResourceStream.readShorts(pixReader, colorsPerPal, null);
                            for (int c = 0; c < colorsPerPal; c++) {
                                // The short is sign-extended here, but every use below masks it.
                                int color = raw16[c];
                                if ((color & 65535) == 63519) {
                                    palettes[p][c] = 16711935;
                                } else {
                                    // RGB565 to ARGB8888
                                    palettes[p][c] = -16777216 | ((color & 0xF800) << 8)
                                            | ((color & 0x7E0) << 5) | ((color & 0x1F) << 3);
                                }
                            }
                            break;
                        }
                        case 129:
                            for (int c = 0; c < colorsPerPal; c++) {
                                palettes[p][c] = pixReader.readInt();
                            }
                            break;
                        }
                    }

                    // There are atlasTileCount + 1 entries, so the data of tile t runs from
                    // pixelOffsets[t] up to pixelOffsets[t+1].
                    pixelOffsets = new int[atlasTileCount + 1];
                    // Tile sizes are unsigned 16-bit, so each tile's packed data is at most 65535
                    // bytes.
                    int total = 0;
                    for (int t = 0; t < atlasTileCount; t++) {
                        pixelOffsets[t] = total;
                        total += pixReader.readUnsignedShort() & 65535;
                    }
                    pixelOffsets[atlasTileCount] = total;

                    pixelData = ResourceStream.readBytes(pixReader, total, null);
                } catch (Exception ignored) {
                }
                // Closed even when reading failed part way.
                pixReader.close();

                // Decodes each cell's tile, unmapped, into the palette at currentIndex; tiles
                // shared by several cells are decoded again each time.
                if ((flags & 512) != 0) {
                    for (int i = 0; i < cellTile.length; i++) {
                        createImage(cellTile[i] & 255);
                    }
                }
                // After this only tiles already in imageCache can be drawn, since decoding needs
                // pixelData and pixelOffsets.
                if ((flags & 1024) != 0) {
                    pixelOffsets = null;
                    pixelData = null;
                }
            }

            flags |= 4096;
        } catch (Exception ignored) {
        }
    }

    /**
     * Bounds of the sprite at the given position and transform, returned in the shared viewRect,
     * so a caller must copy them before the next measure.
     */
    final int[] measureSprite(int sprite, int posX, int posY, int transform) {
        MenuScreen.setRect(viewRect, 536870912, 536870912, -1073741824, -1073741824);

        int currentMode = drawMode;
        drawMode = 2;

        drawCells(sprite, posX, posY, transform);

        drawMode = currentMode;
        return viewRect;
    }

    /**
     * Writes only entries 0 and 1 of the shared viewRect, leaving 2 and 3 from earlier use.
     */
    final int[] getCellPosition(int sprite, int parentX, int parentY, int cell) {
        int idx = spriteStart[sprite] + cell;
        if ((flags & 32) == 0) {
            viewRect[0] = parentX + cellX[idx];
            viewRect[1] = parentY + cellY[idx];
        } else {
            viewRect[0] = parentX + cellX16[idx];
            viewRect[1] = parentY + cellY16[idx];
        }
        return viewRect;
    }

    /**
     * Prefix-sum difference, so group must be below groupCount.
     */
    final int getGroupSize(int group) {
        return groupStart[group + 1] - groupStart[group];
    }

    final int getFrameDuration(int group, int frame) {
        int idx = groupStart[group] + frame;
        return frameTimes[idx] & 255;
    }

    final int getFrameSprite(int group, int frame) {
        int idx = groupStart[group] + frame;
        return spriteIds[idx] & 255;
    }

    /**
     * Allocates a new array on each call and decodes with the palette at currentIndex.
     */
    private int[] decodeImagePixels(int tileIndex) {
        int tileW = tileWidths[tileIndex] & 255;
        int tileH = tileHeights[tileIndex] & 255;
        int[] palette = palettes[currentIndex];
        int offset = pixelOffsets[tileIndex];

        int[] pixels = new int[tileW * tileH];
        unpackPixels(pixelFormat, palette, pixelData, offset, pixels.length, pixels);
        return pixels;
    }

    /**
     * Decodes a tile into the cache slot of the current palette, replacing the slot's image on
     * every call. Needs palettes and pixel data present.
     */
    private Image createImage(int tile) {
        if (imageCache == null) {
            imageCache = new Image[palettes.length][];
        }
        if (imageCache[currentIndex] == null) {
            imageCache[currentIndex] = new Image[atlasTileCount];
        }
        if (imageCache[currentIndex][tile] == null) {
            imageCache[currentIndex][tile] = Platform.newImage(1, 1);
        }

        int[] pixels = decodeImagePixels(tile);
        int w = tileWidths[tile] & 255;
        int h = tileHeights[tile] & 255;

        Image image = Image.createRGBImage(pixels, w, h, true);
        // MIDP images cannot be redrawn in place, so the decoded image replaces the slot's image.
        imageCache[currentIndex][tile] = image;
        return imageCache[currentIndex][tile];
    }

    /**
     * In image mode the first use of a variant copies its bytes into the template from offset 41
     * and builds an image from it; the patch stays in rawImage for later variants. In pixel mode
     * only currentIndex changes, picking the palette and cache row.
     */
    final void selectVariant(int index) {
        if ((flags & 128) == 0 && images[index] == null && rawImage != null) {
            if (extraImages != null) {
                System.arraycopy(extraImages[index], 0, rawImage, 41, extraImages[index].length);
            }
            images[index] = Platform.fromBytes(rawImage, rawImage.length);
        }
        currentIndex = index;
    }
}
