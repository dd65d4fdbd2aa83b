package unnamed;

import java.util.Random;

public final class MenuScreen implements Listener, Callback
{
    private static boolean paused = false;
    private static long lastTime;
    private static int frameCount;
    private static boolean initialized = false;
    private static boolean dirty;
    private static final String[] A_options = new String[]
            {
                "HPDH_OPTIONS", "HPDH_SAVE"
            };
    static int status;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int phase = 0;
    /**
     * The live sprites run from sprites_firstindex up to sprites_size.
     */
    static Sprite[] sprites = new Sprite[320];
    static int sprites_size = 0;
    private static int sprites_firstindex = 0;
    private static short[] savedValues;
    static Sprite player;
    private static short[] comboTable2 = new short[6];
    /**
     * comboTable, comboTable3, entryFlags and bonusCounts all have 41 entries and are indexed by
     * the same item id.
     */
    public static final short[] comboTable = new short[]
            {
                460, 465, 461, 462, 463, 464, 466, 466,
                466, 467, 468, 469, 470, 471, 472, 473, 474,
                475, 476, 477, 478, 479, 480, 481, 482, 483,
                484, 485, 486, 487, 488, 489, 490, 491, 492,
                350, 493, 494, 495, 496, 316
            };
    private static boolean[] entryFlags = new boolean[]
            {
                true, true, true, true, true, false, true, true, true, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false
            };
    private static short[] comboTable3 = new short[]
            {
                497, 502, 498, 499, 500, 501, 503, 503,
                503, 504, 505, 506, 507, 508, 509, 510, 511,
                512, 513, 514, 515, 516, 517, 518, 519, 520,
                521, 522, 523, 524, 525, 526, 490, 527, 528,
                529, 530, 531, 532, 533, 316
            };
    static byte[] bonusCounts = new byte[41];
    private static short[] indexTable;
    private static short[] valueTable;
    public static int sprites_index = 0;
    private static short[] effectIds = new short[]
            {
                282, 276, 277, 291
            };
    static int levelIndex;
    private static boolean locked;
    static Random random = new Random();
    private static int currentMap;
    private static byte[][] mapRooms;
    private static int roomIndex;
    static int mapWidth;
    static int mapHeight;
    private static byte[] collisionMap;
    private static int collisionWidth;
    private static byte[] roomLinks;
    private static int roomLinksLength;
    private static short[] targetData;
    private static int targetOffset;
    /**
     * Integer.MIN_VALUE in both coordinates means no target is set.
     */
    public static int targetX;
    public static int targetY;
    private static int maxNodes;
    private static short[] pathQueue;
    private static byte[] visitedBits;
    private static int queueCount;
    public static short[] currentPath;
    static int comboState;
    private static int dragState;
    static int dragX;
    private static short[] treeData;
    private static int[] slotNodes;
    static int[] slotIds;
    static int[] slotLevel;
    private static int[] slotCooldown;
    private static int[][] itemData;
    private static int[] slotValues;
    private static int eventSource;
    private static int eventTarget;
    private static int eventAlt;
    private static int[][] entryTable;
    static int attackCount;
    private static boolean hintShown;

    // Finds the door towards the target room (breadth-first over the room links) and computes a path to it.
    private static void computeTargetPath()
    {
        // Does nothing while a target is already set, or when no room is current. && binds tighter
        // than ||.
        if (targetX != Integer.MIN_VALUE && targetY != Integer.MIN_VALUE || roomIndex == Integer.MIN_VALUE)
        {
            return;
        }

        targetX = Integer.MIN_VALUE;
        targetY = Integer.MIN_VALUE;

        if (targetOffset >= 0 && sprites != null)
        {
            // Rooms are 3 bytes each in mapRooms, and the first byte is the room id.
            byte currentRoom = mapRooms[currentMap][roomIndex * 3];
            // The targetData entry holds the room at +1 and the x and y at +2 and +3.
            short targetRoom = targetData[targetOffset + 1];

            if (currentRoom != targetRoom)
            {
                byte startRoom = currentRoom;
                int[] queue = new int[100];
                int head = 0;
                int tail = 0;
                // Indexed by room id, so ids must be 0..127, which covers every non-negative byte.
                // The entry also serves as the visited mark. The start room is not marked.
                int[] cameFrom = new int[128];
                for (int i = 0; i < 128; i++)
                {
                    cameFrom[i] = Integer.MIN_VALUE;
                }

                tail++;
                queue[0] = startRoom;
                boolean found = false;

                while (!found && head < tail)
                {
                    int room = queue[head++];
                    // roomLinks holds 5-byte records: a room id followed by four neighbour ids,
                    // where -1 means no link. The record for the room is found by a linear scan.
                    int linksLength = roomLinksLength;
                    int i = 0;
                    int entry;
                    while (true)
                    {
                        if (i >= linksLength)
                        {
                            entry = -1;
                            break;
                        }
                        if (roomLinks[i] == room)
                        {
                            entry = i;
                            break;
                        }
                        i += 5;
                    }

                    if (entry != -1)
                    {
                        int link = entry + 1;
                        for (int n = 0; n < 4; n++)
                        {
                            byte neighbour;
                            if ((neighbour = roomLinks[link + n]) != -1 && cameFrom[neighbour] == Integer.MIN_VALUE)
                            {
                                queue[tail++] = neighbour;
                                cameFrom[neighbour] = room;
                                // The search is breadth-first, so the first time the target is
                                // reached it uses the fewest room hops.
                                if (neighbour == targetRoom)
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Walk back from the target room to the room next to the start room.
                int step = targetRoom;
                int nextRoom;
                while (true)
                {
                    int previous;
                    if ((previous = cameFrom[step]) == Integer.MIN_VALUE)
                    {
                        nextRoom = Integer.MIN_VALUE;
                        break;
                    }
                    if (previous == startRoom)
                    {
                        nextRoom = step;
                        break;
                    }
                    step = previous;
                }

                if (nextRoom != Integer.MIN_VALUE)
                {
                    for (int index = sprites_firstindex; index < sprites_size; index++)
                    {
                        Sprite sprite;
                        // The door to nextRoom is the sprite of type 7 with attributes[4] 2011
                        // whose args[0] names that room. The target is offset by half of
                        // attributes[1] and attributes[2], e.g. x 100 and attributes[1] 32 give
                        // targetX 116.
                        if ((sprite = sprites[index]).type == 7 && sprite.attributes[4] == 2011 && sprite.args[0] == nextRoom)
                        {
                            targetX = sprite.x + (sprite.attributes[1] >> 1);
                            targetY = sprite.y + (sprite.attributes[2] >> 1);
                            break;
                        }
                    }
                }
            }
            else
            {
                targetX = targetData[targetOffset + 2];
                targetY = targetData[targetOffset + 3];
            }

            currentPath = null;
            currentPath = findPath(player.x, player.y, targetX, targetY);
            return;
        }
    }

    /**
     * Pairs are (y, x). Returns the index of the last point reachable in a straight line from (x,
     * y), or -1 if none is.
     */
    public static int findRouteSegment(short[] route, int x, int y)
    {
        int i = -1;
        for (int j = route.length - 2; j >= 0; j -= 2)
        {
            if (!isLineBlockedAll(x, y, route[j + 1], route[j]))
            {
                i = j;
                break;
            }
        }
        return i;
    }

    /**
     * route2 followed by route1 from startIndex2. For example, lengths 4 and 6 with startIndex2 2
     * give 8 shorts: route2[0..3] then route1[2..5]. startIndex2 must be even and at most
     * route1.length.
     */
    public static short[] joinRoutes(short[] route1, short[] route2, int startIndex2)
    {
        short[] joined = new short[route2.length + route1.length - startIndex2];
        System.arraycopy(route2, 0, joined, 0, route2.length);
        int mid = route2.length;
        for (int i = mid; i < joined.length; i++)
        {
            joined[i] = route1[startIndex2 + i - mid];
        }
        return joined;
    }

    // Breadth-first search over a grid of 16-pixel cells; the route holds (y, x) pairs.
    public static short[] findPath(
        int startX,
        int startY,
        int endX,
        int endY
    )
    {
        int nodesCols = mapWidth / 16;
        int nodesRows = mapHeight / 16;

        // One bit per node plus a spare byte for rounding. For example, 20 x 15 nodes gives 300
        // bits, so 37 + 1 bytes.
        visitedBits = new byte[((nodesCols * nodesRows) >> 3) + 1];

        boolean direct = false;

        if (!isLineBlockedAll(startX, startY, endX, endY))
        {
            direct = true;
        }

        if (!direct)
        {
            try
            {
                queueCount = 0;
                int row = startY / 16;
                int col = startX / 16;
                int endRow = endY / 16;
                int endCol = endX / 16;
                int depth = 0;
                int head = 0;
                boolean found = false;

                while (row != endRow || col != endCol)
                {
                    search:
                    for (int adjustRow = -1; adjustRow <= 1; adjustRow++)
                    {
                        int nextRow;

                        if ((nextRow = row + adjustRow) < nodesRows && nextRow >= 0)
                        {
                            for (int adjustCol = -1; adjustCol <= 1; adjustCol++)
                            {
                                int nextCol;
                                if ((nextCol = col + adjustCol) >= nodesCols || nextCol < 0 || adjustRow == 0 && adjustCol == 0)
                                {
                                    continue;
                                }

                                // The end cell is accepted as soon as it is adjacent. It is never
                                // checked against the collision map.
                                if (nextRow == endRow && nextCol == endCol)
                                {
                                    found = true;
                                    break search;
                                }

                                if (nextRow >= nodesRows || nextCol >= nodesCols)
                                {
                                    continue;
                                }

                                int index;
                                int pos = (index = nextRow * nodesCols + nextCol) & 7;
                                int byteIndex = index >> 3;
                                byte bits;
                                if (((bits = visitedBits[byteIndex]) & (1 << pos)) != 0)
                                {
                                    visitedBits[byteIndex] = (byte) (bits | (1 << pos));
                                    continue;
                                }

                                int nextDepth = depth + 1;
                                // Node centre, e.g. column 3 gives 56.
                                int centerX = (nextCol << 4) + 8;
                                int centerY = (nextRow << 4) + 8;
                                boolean free = true;

                                if (nextRow >= 0 && nextCol >= 0 && centerX <= mapWidth && centerY <= mapHeight)
                                {
                                    // A 16-pixel node covers 2x2 collision cells of 8 pixels. All
                                    // four must be inside the map and 0, and collisionWidth is the
                                    // row stride.
                                    int cellRow = nextRow << 1;
                                    int cellCol = nextCol << 1;

                                    cells:
                                    for (int r = cellRow; r < cellRow + 2; r++)
                                    {
                                        for (int c = cellCol; c < cellCol + 2; c++)
                                        {
                                            int cellIndex = collisionWidth * r + c;
                                            if (!(c >= 0 && r >= 0 && c << 3 < mapWidth && r << 3 < mapHeight && collisionMap[cellIndex] == 0))
                                            {
                                                free = false;
                                                break cells;
                                            }
                                        }
                                    }

                                    if (free)
                                    {
                                        for (int q = 0; q < queueCount; q += 3)
                                        {
                                            // Skips a cell that is already queued at the same or a
                                            // lower depth.
                                            if (pathQueue[q] == nextRow && pathQueue[q + 1] == nextCol && nextDepth >= pathQueue[q + 2])
                                            {
                                                free = false;
                                                break;
                                            }
                                        }

                                        if (free)
                                        {
                                            free = !isAreaBlocked(centerX, centerY, 7);
                                        }
                                    }
                                }
                                else
                                {
                                    free = false;
                                }

                                if (!free)
                                {
                                    // Blocked nodes are marked visited so they are not tested
                                    // again.
                                    visitedBits[byteIndex] = (byte) (bits | (1 << pos));
                                    continue;
                                }

                                pathQueue[queueCount] = (short) nextRow;
                                pathQueue[queueCount + 1] = (short) nextCol;
                                pathQueue[queueCount + 2] = (short) (depth + 1);
                                // Once queueCount reaches (maxNodes - 1) * 3 shorts, the search
                                // ends as if found and the route is built from the cell being
                                // expanded. pathQueue must hold at least that many shorts.
                                if ((queueCount += 3) < (maxNodes - 1) * 3)
                                {
                                    visitedBits[byteIndex] = (byte) (bits | (1 << pos));
                                    continue;
                                }

                                System.out.println("Shortest path Stack Overflow");
                                found = true;
                                break search;
                            }
                        }
                    }

                    // An empty queue without reaching the end falls back to the straight-line
                    // route.
                    if (found || head >= queueCount)
                    {
                        break;
                    }

                    row = pathQueue[head];
                    col = pathQueue[head + 1];
                    depth = pathQueue[head + 2];
                    head += 3;
                }

                visitedBits = null;
                if (found)
                {
                    // Rebuilds the route backwards from the last expanded cell. Each slot depth-1
                    // takes the latest queued cell that lies within one row and one column of the
                    // previous point and has a depth no greater than the slot's depth. The start
                    // cell is never queued, so the route begins at the first step after it. Each
                    // point is a cell centre, e.g. row 2 gives 40.
                    short[] route = new short[depth << 1];
                    for (int k = queueCount - 3; k >= 0; k -= 3)
                    {
                        if (depth >= pathQueue[k + 2]
                                && row - pathQueue[k] <= 1 && row - pathQueue[k] >= -1
                                && col - pathQueue[k + 1] <= 1 && col - pathQueue[k + 1] >= -1)
                        {
                            row = pathQueue[k];
                            col = pathQueue[k + 1];
                            route[depth - 1 << 1] = (short) ((row << 4) + 8);
                            route[(depth - 1 << 1) + 1] = (short) ((col << 4) + 8);
                            depth--;
                        }
                    }

                    return route;
                }
            }
            catch (Exception e)
            {
            }
        }

        // Used for a clear straight line, an exhausted queue, or any exception in the search. The
        // route is then the single end point.
        short[] route2 = new short[2];
        route2[1] = (short) endX;
        route2[0] = (short) endY;
        return route2;
    }

    /**
     * Acts only on a change. 3 leads to state 4, 0 leads to 4 when comboState is 3, and anything
     * else leads to 2.
     */
    public static void setRequestedState(int requestedState2)
    {
        if (dragState != requestedState2)
        {
            dragState = requestedState2;
            if (requestedState2 == 3)
            {
                setState(4);
                return;
            }
            else if (requestedState2 == 0)
            {
                if (comboState == 3)
                {
                    setState(4);
                    return;
                }
                else
                {
                    setState(2);
                    return;
                }
            }
            else
            {
                setState(2);
            }
        }

        return;
    }

    public static void setState(int requestedState)
    {
        // Leaving state 0 or 2 while the player is in state 6 or 3 first undoes the player's
        // action according to args[2].
        if ((comboState == 0 || comboState == 2) && (player.state == 6 || player.state == 3))
        {
            int i;
            if ((i = player.args[2]) == 19)
            {
                releaseTarget();
            }
            else if (i == 18)
            {
                player.setAnim(7);
                disableMode(0);
                if (hintShown)
                {
                    enableMode(2);
                    hintShown = false;
                }
            }
        }

        dragX = 0;
        comboState = requestedState;

        switch (requestedState)
        {
            case 0:
                dragState = comboState;
                // Clears flag bit 1024, which case 3 sets.
                player.flags &= -1025;
                applyMode(3, 2, 3);
                return;
            case 1:
                dragState = comboState;
                applyMode(2, 2, 2);
                player.flags &= -1025;
                return;
            case 2:
                applyMode(2, 2, 2);
                player.flags &= -1025;
                player.reset(true, false);
                return;
            case 3:
                dragState = comboState;
                player.flags |= 1024;
                applyMode(3, 1, 3);
            default:
                return;
        }
    }

    private static void resetLevel()
    {
        setState(1);
        phase = 5;
    }

    public static void resetState3()
    {
        setRequestedState(0);
        // Phase 2 survives the reset.
        if (phase != 2)
        {
            phase = 0;
        }
    }

    private static void clearTrees()
    {
        treeData = null;
        entryTable = null;
    }

    /**
     * A node with children whose value is 1 or 2 becomes 2 when every child in its chain holds 2
     * or 3, and 1 otherwise. It returns false, leaving the value untouched, for nodes without
     * children or with any other value. That false stops re-evaluation of the ancestors above it.
     */
    private static boolean updateTreeNode(int node1)
    {
        short i2;
        if ((i2 = treeData[node1 + 4]) == 0)
        {
            return false;
        }
        else
        {
            int node2 = node1 + i2;
            short s;
            if ((s = treeData[node1 + 1]) == 1 || s == 2)
            {
                int i = 2;
                if ((s = treeData[node2 + 1]) == 2 || s == 3)
                {
                    do
                    {
                        if (treeData[node2 + 8] == 0)
                        {
                            treeData[node1 + 1] = (short) i;
                            return true;
                        }

                        node2 += treeData[node2 + 8];
                    }
                    while ((s = treeData[node2 + 1]) == 2 || s == 3);

                    i = 1;
                }
                else
                {
                    i = 1;
                }

                treeData[node1 + 1] = (short) i;
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Walks a sibling chain starting at node1; it loops over siblings and recurses into children.
     * node2 is the index where the enclosing chain's extent ends. It returns true once the node
     * with id attr has taken the new value. The caller then re-evaluates its own node with
     * updateTreeNode.
     */
    private static boolean propagateTree(
        int node1,
        int attr,
        int value1,
        int node2
    )
    {
        while (true)
        {
            int node = node1;
            int attribute = attr;
            int value = value1;
            int value_loops = node2;

            // A node that already holds the value does not count as a match, so the search goes on
            // into its children and siblings.
            if (attribute == treeData[node] && treeData[node + 1] != value)
            {
                treeData[node + 1] = (short) value;
                short _child_offset = treeData[node + 4];
                short _sibling_offset;
                int end = (_sibling_offset = treeData[node + 8]) == 0 ? value_loops : node + _sibling_offset;
                int _child_subtree_start = _child_offset == 0 ? end : node + _child_offset;

                // Entries run from node + [3] up to the first child, or to the node's end. Each
                // entry is a key, a length (0 meaning up to that end) and triples. A triple
                // starting with 3 sends its next two values. For example, length 8 covers the key,
                // the length and triples at +2 and +5.
                int localSoundEntryIndx = node + treeData[node + 3];
                while (localSoundEntryIndx < _child_subtree_start)
                {
                    int localSoundEntryLength;
                    int localSoundEntryEndIndx = (localSoundEntryLength = treeData[localSoundEntryIndx + 1]) == 0 ? _child_subtree_start : localSoundEntryIndx + localSoundEntryLength;

                    if (treeData[localSoundEntryIndx] == value)
                    {
                        int localSoundEntryOffset = localSoundEntryIndx + 2;
                        while (localSoundEntryOffset < localSoundEntryEndIndx)
                        {
                            if (treeData[localSoundEntryOffset] == 3)
                            {
                                sendCommand(treeData[localSoundEntryOffset + 1], treeData[localSoundEntryOffset + 2]);
                            }

                            localSoundEntryOffset += 3;
                        }
                    }

                    localSoundEntryIndx = localSoundEntryEndIndx;
                }

                updateTreeNode(node);
                return true;
            }

            short _sibling_offset;
            short _child_offset;
            if ((_child_offset = treeData[node + 4]) != 0)
            {
                if (propagateTree(node + _child_offset, attribute, value, (_sibling_offset = treeData[node + 8]) == 0 ? value_loops : node + _sibling_offset))
                {
                    return updateTreeNode(node);
                }
            }

            if ((_sibling_offset = treeData[node + 8]) == 0)
            {
                return false;
            }

            node1 += _sibling_offset;
            attr = attribute;
            node2 = value_loops;
        }
    }

    /**
     * Only slots with an id and level 1 of kind 1 or 18 are searched. Their type-4 item whose a
     * equals itemId yields b. The first slot that yields a value decides, and Integer.MIN_VALUE
     * means none did.
     */
    public static int findSlotValue(int itemId)
    {
        int result = -2147483648;
        for (int slot = 0; slot < 3; slot++)
        {
            if (slotIds[slot] != -1 && slotLevel[slot] == 1 && result == -2147483648)
            {
                int kind = slotCooldown[slot];
                int level = slotLevel[slot];
                int items[] = itemData[slot];
                int found = -2147483648;
                if (level == 1)
                {
                    switch (kind)
                    {
                        case 1:
                        case 18:
                            int arg0;
                            for (int i = 0; i < items.length; i += 4)
                            {
                                if (items[i] == 4)
                                {
                                    arg0 = items[i + 1];
                                    int value = items[i + 2];
                                    if (arg0 == itemId)
                                    {
                                        found = value;
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                result = found;
            }
        }

        return result;
    }

    public static void notifyEvent(int op, int arg0, int arg1)
    {
        eventSource = op;
        eventAlt = arg1;
        eventTarget = arg0;

        for (int s = 0; s < 3; s++)
        {
            if (slotIds[s] != -1 && slotLevel[s] == 1)
            {
                int kind = slotCooldown[s];
                int level = slotLevel[s];
                int[] data = itemData[s];

                if (level != 1)
                {
                    continue;
                }

                int changed = 0;

                switch (kind)
                {
                    case 1:
                    {
                        for (int i = 0; i < data.length; i += 4)
                        {
                            if (data[i] != 4)
                            {
                                continue;
                            }

                            int itemIndx = data[i + 1];
                            int limit = data[i + 2];

                            if (eventSource != 1)
                            {
                                continue;
                            }

                            if (itemIndx != eventTarget)
                            {
                                continue;
                            }

                            ++data[i + 3];
                            if (data[i + 3] <= limit)
                            {
                                showScore(comboTable[eventTarget], data[i + 3], limit);
                            }
                        }
                    }
                    break; // case 1

                    case 4:
                    {
                        for (int i = 0; i < data.length; i += 4)
                        {
                            if (data[i] != 4)
                            {
                                continue;
                            }

                            int itemIndx = data[i + 1];

                            if (eventSource != 3)
                            {
                                continue;
                            }

                            if (itemIndx != eventTarget)
                            {
                                continue;
                            }

                            data[i + 3] = 1;
                        }
                    }
                    break; // case 4

                    case 7:
                    {
                        for (int i = 0; i < data.length; i += 4)
                        {
                            if (data[i] != 4)
                            {
                                continue;
                            }

                            int itemIndx = data[i + 1];

                            if (eventSource != 2)
                            {
                                continue;
                            }

                            if (itemIndx != eventTarget)
                            {
                                continue;
                            }

                            ++data[i + 3];
                        }
                    }
                    break; // case 7

                    // Shows done over total across the slot's type-4 entries, but only when this
                    // event marked one. For example, 2 of 3 marked gives showScore(347, 2, 3).
                    case 13:
                    {
                        int total = 0;
                        int amount = 0;

                        for (int i = 0; i < data.length; i += 4)
                        {
                            if (data[i] != 4)
                            {
                                continue;
                            }

                            ++total;

                            int itemIndx = data[i + 1];

                            if (eventSource != 3)
                            {
                                continue;
                            }

                            if (itemIndx != eventTarget)
                            {
                                continue;
                            }

                            data[i + 3] = 1;
                            changed = 1;
                        }

                        for (int i = 0; i < data.length; i += 4)
                        {
                            if (data[i] != 4)
                            {
                                continue;
                            }

                            if (data[i + 3] == 1)
                            {
                                ++amount;
                            }
                        }

                        if (changed != 0)
                        {
                            showScore(347, amount, total);
                        }
                    }
                    break; // case 13

                    case 17:
                    {
                        for (int i = 0; i < data.length; i += 4)
                        {
                            if (data[i] != 4)
                            {
                                continue;
                            }

                            int itemIndx = data[i + 1];
                            int limit = data[i + 2];

                            if (eventSource == 3 && itemIndx == eventAlt)
                            {
                                ++data[i + 3];
                                changed = 1;
                            }

                            if (changed != 0)
                            {
                                showScore(345, data[i + 3], limit);
                            }
                        }
                    }
                    break; // case 17

                    case 18:
                    {
                        for (int i = 0; i < data.length; i += 4)
                        {
                            if (data[i] != 4)
                            {
                                continue;
                            }

                            int itemIndx = data[i + 1];
                            int limit = data[i + 2];

                            if (eventSource != 1)
                            {
                                continue;
                            }

                            if (itemIndx != eventTarget)
                            {
                                continue;
                            }

                            // Counters are not changed here. The progress shown is bonusCounts for
                            // the item, so item ids must be 0..40.
                            if (bonusCounts[itemIndx] <= limit)
                            {
                                showScore(comboTable[eventTarget], bonusCounts[itemIndx], limit);
                            }
                        }
                    }
                    break; // case 18

                    default:
                        break;
                }
            }
        }

        // The event fields hold values only while the slots are being dispatched.
        eventSource = 0;
        eventAlt = -1;
        eventTarget = -1;
    }

    private static void setSlot(int slot, int id, int kind)
    {
        // An id already held by slot 0 is always handled in slot 0.
        if (id == slotIds[0])
        {
            slot = 0;
        }

        switch (kind)
        {
            case 1:
            {
                // Activating slot 0 clears the other slots and entry counts before loading.
                if (slot == 0)
                {
                    resetSlots();
                    resetEntryCounts();
                }

                locateTreeNode(slot, 0, id);
                slotIds[slot] = id;
                if (itemData[slot] != null)
                {
                    for (int i = 0; i < itemData[slot].length; i += 4)
                    {
                        int type = itemData[slot][i];
                        int a = itemData[slot][i + 1];
                        int b = itemData[slot][i + 2];

                        // Items of type 6 send their command as soon as the slot is filled.
                        if (type == 6) // sendCommand
                        {
                            sendCommand(a, b);
                        }
                    }
                }
            }
            break;

            case 2:
            {
                slotIds[slot] = -1;

                // Clearing slot 0 also clears slots 1 and 2.
                if (slot == 0)
                {
                    slotIds[1] = -1;
                    slotIds[2] = -1;
                    resetEntryCounts();
                    closeSlot(0);
                    comboTable2[3] = 0;
                }
                else if (slot == 2)
                {
                    Sprite s;

                    (s = createNode(13)).place(player.x, player.y - 52, 20, 316);
                    s.setTimer(-1, 1, 100);
                    addNode(s);

                    adjustItemCount(40, 100);
                    attackCount++;
                    closeSlot(1);
                }
            }
            break;

            default:
                break;
        }

        // Runs after locateTreeNode has read the node's old level, so the slot is loaded before
        // the tree changes. The next line then makes the slot level equal to kind. Only slots at
        // level 1 receive notifyEvent and findSlotValue.
        propagateTree(0, id, kind, treeData.length);
        slotLevel[slot] = kind;
    }

    /**
     * Searches the whole tree without stopping at a match, so if an id occurs more than once the
     * last node visited wins. The children of a matching node are not searched.
     */
    private static void locateTreeNode(
        int slot,
        int node,
        int id
    )
    {
        while (true)
        {
            if (id == treeData[node])
            {
                slotNodes[slot] = node;
                slotLevel[slot] = treeData[node + 1];
                slotCooldown[slot] = treeData[node + 2];
                if (treeData[node + 6] > 0)
                {
                    // Four ints per item: type, a, b from the tree, plus a counter that starts at
                    // 0. For example, 2 items give 8 ints, and item 1 fills [4..6].
                    itemData[slot] = new int[treeData[node + 6] << 2];
                    for (int i = 0; i < treeData[node + 6]; i++)
                    {
                        int j = i * 3,
                            k = i << 2;
                        itemData[slot][k] = treeData[node + treeData[node + 5] + j];
                        itemData[slot][k + 1] = treeData[node + treeData[node + 5] + j + 1];
                        itemData[slot][k + 2] = treeData[node + treeData[node + 5] + j + 2];
                    }
                }
                else
                {
                    itemData[slot] = null;
                }
            }
            else if (treeData[node + 4] != 0)
            {
                locateTreeNode(slot, node + treeData[node + 4], id);
            }

            short i2;
            if ((i2 = treeData[node + 8]) == 0)
            {
                return;
            }

            node += i2;
        }
    }
}
