package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class MenuScreen implements Listener, Callback {
	private static boolean running = false;
	private static int frameCount;
	private static long lastTick;
	private static int gameState;
	private static boolean soundEnabled = false;
	private static Bitmap loadingImage;
	private static boolean vibrationEnabled;
	static int cameraX;
	static int cameraY;
	private static boolean levelEndFlag;
	private static int nextState;
	private static int[] keyBuffer = new int[32];
	static GameObject[] objects = new GameObject[320];
	static int objectCount = 0;
	static GameObject player;
	private static int[] viewRect = new int[4];
	private static Font textBuffer = new Font();
	private static short[] lineBreaks;
	private static short[] itemNameIds = { 497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531, 532, 533, 316 };
	static byte[] itemCounts = new byte[41];
	private static int timeBonus = 0;
	private static Font messageText = new Font();
	private static short[] menuCommands;
	private static short[] pauseCommands;
	private static short[] mainCommands = { 282, 276, 277, 291 };
	static int levelScore;
	static int levelCombo;
	static int levelCoins;
	private static int[][] levelData = { { 461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9 }, { 462, 499, 3, 1, 19, 2, 10 }, { 463, 500, 4, 1, 12, 1, 17, 1, 13 }, { 464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15 } };
	private static int endDelay;
	private static int nextLevel;
	private static int endType;
	private static boolean levelEnding = false;
	private static int statRowMax = 0;
	private static int statRowShown = 0;
	private static short[] sortOrder = new short[320];
	private static int[] sortKeys = new int[320];
	private static int loadProgress = 0;
	private static int loadTotal = 0;
	private static int menuDepth;
	private static int menuSelection;
	private static boolean skipBack;
	private static int[] menuStack = new int[4];
	private static int[] menuStackParams = new int[4];
	private static int[] rowPixels = new int[176];
	private static int[] cosTable = new int[91];
	private static int[][] tangentTable = { null, null, { 10000 }, null, { 4142, 10000, 24142 }, null, { 2679, 5773, 10000, 17320, 37320 } };
	private static int[][] boltCoords;
	private static byte[][] boltLinks;
	private static int boltBuffer = -1;
	private static int[] boltX1;
	private static int[] boltY1;
	private static int[] boltX2;
	private static int[] boltY2;
	private static byte[] boltNext;
	private static int[] prevX1;
	private static int[] prevY1;
	private static int[] prevX2;
	private static int[] prevY2;
	private static byte[] prevNext;
	private static int boltCount;
	private static int boltJitter;
	private static int boltMinLength;
	public static Object numberFont;
	private static Object textFont;
	static TileLayer[] spriteLayers;
	private static short[] levelInfo;
	private static int currentLevel;
	private static int savedLevel;
	private static int savedProgress;
	private static int gameMode;
	private static int playTime;
	private static int finalScore;
	private static int killTotal;
	public static int killCount;
	private static GameCanvas canvas;

	private static void loadMapTileBuffers(int level) {
		levelScore = 0;
		levelCombo = 0;
		levelCoins = 0;
		timeBonus = 0;
		// Clears all counts before the base amounts and the per-level extras are applied.
		setAnimCycle(itemCounts);
		itemCounts[2] = 1;
		itemCounts[3] = 1;
		itemCounts[5] = 2;
		itemCounts[23] = 1;
		itemCounts[25] = 1;
		itemCounts[26] = 1;
		itemCounts[28] = 1;
		itemCounts[29] = 1;
		itemCounts[38] = 1;
		itemCounts[39] = 1;
		itemCounts[0] = 1;
		itemCounts[11] = 3;
		itemCounts[16] = 2;
		itemCounts[19] = 2;
		itemCounts[37] = 1;
		// pairs of (item index, extra count) for the chosen level
		byte[] bonuses = levelItemBonuses[level];
		for (int i = 0; i < bonuses.length; i += 2) {
			// An item index of -1 marks an unused pair.
			if (bonuses[i] != -1) {
				itemCounts[bonuses[i]] += bonuses[i + 1];
			}
		}
		// The time bonus is 300 per level index and reaches the 1200 cap from level 4 on.
		if ((timeBonus = level * 300) > 1200) {
			timeBonus = 1200;
		}
	}

	private static void tOut(boolean fromBoss, int nextLevelOffset) {
		nextLevel = nextLevelOffset;
		levelEnding = true;
		// A boss ending runs with no delay. Other endings wait 10 before the end state proceeds.
		if (fromBoss)
		{
			endDelay = 0;
			disableMode(2);
			endType = 1;
		} else {
			endDelay = 10;
			levelEndFlag = true;
			endType = 2;
		}
		eventSetState(26);
	}

	private static int tRPrint(int y, int labelId, Font value, int row) {
		// statRowMax records every row asked for, even rows that do not fit. The pause screen
		// compares it with statRowShown to decide whether to draw the extra marker.
		if (statRowMax < row) {
			statRowMax = row;
		}
		if (row < 0) {
			return y;
		}
		ImageLoader.load(labelId, textBuffer);
		lineBreaks = ImageLoader.makeText(textBuffer, 74);
		int textWidth = lineBreaks[0] * ImageLoader.getCharWidth();
		// A row that would pass y 168 is skipped, and y is returned unchanged.
		if (y + textWidth + 11 > 168) {
			return y;
		}
		ImageLoader.drawText(textBuffer, lineBreaks, 1, lineBreaks[0], 11, y, 4);
		ImageLoader.drawString(value, 156, y + (textWidth - ImageLoader.getCharWidth() >> 1), 8);
		statRowShown = row;
		return y + textWidth + 11;
	}

	private static void pauseProcessPM(Graphics g) {
		TileLayer layer = spriteLayers[2];
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		drawRowStrip(g, -1610612736, 0, 40, 176, 128);
		layer.drawCells(4, 88, 40, 0);
		layer.drawCells(4, 88, 168, 0);
		if (statRowShown != statRowMax) {
			spriteLayers[2].drawCells(2, 88, 178, 0);
		}
		ImageLoader.setTarget(textFont);
		ImageLoader.load(levelInfo[currentLevel * 9 + 5], textBuffer);
		ImageLoader.setTarget(textFont);
		lineBreaks = ImageLoader.makeText(textBuffer, 176);
		ImageLoader.drawText(textBuffer, lineBreaks, 1, lineBreaks[0], 88, 7, 1);
		drawSprite(539, 88, 43, 1);
		ImageLoader.setTarget(numberFont);
		StringBuffer sb = new StringBuffer();
		int hours;
		// Hours appear only when nonzero. For example, 3725000 ms prints 01:02:05 and 125000 ms
		// prints 02:05.
		if ((hours = playTime / 3600000) != 0) {
			if (hours < 10) {
				sb.append('0').append(hours).append(':');
			} else {
				sb.append(hours).append(':');
			}
		}
		int minutes;
		if ((minutes = (playTime - hours * 3600000) / 60000) >= 0) {
			if (minutes < 10) {
				sb.append('0').append(minutes).append(':');
			} else {
				sb.append(minutes).append(':');
			}
		}
		int seconds;
		if ((seconds = (playTime - hours * 3600000 - minutes * 60000) / 1000) < 10) {
			sb.append('0').append(seconds);
		} else {
			sb.append(seconds);
		}
		int y = tRPrint(tRPrint(74, 300, new Font(sb.toString()), 0), 541, new Font(String.valueOf(finalScore)), 1);
		int percent = 0;
		// With no kills to count the percentage stays 0. Otherwise it is clamped to 0..100.
		if (killTotal > 0) {
			percent = killCount * 100 / killTotal;
		}
		if (percent >= 100) {
			percent = 100;
		} else if (percent <= 0) {
			percent = 0;
		}
		tRPrint(y, 540, new Font(String.valueOf(percent)), 1);
		drawButtons(g, 10, -1);
	}

	private static void pauseProcessLoad(Graphics g) {
		g.drawImage(loadingImage, 0, 0, 0);
		ImageLoader.setTarget(textFont);
		drawRowStrip(g, -1610612736, 2, 198 - ImageLoader.getCharWidth(), 176, ImageLoader.getCharWidth());
		drawSprite(294, 2, 198 - ImageLoader.getCharWidth(), 4);
		g.setColor(-1);
		g.drawRect(2, 198, 171, 7);
		g.setColor(-5592406);
		// loadTotal must be nonzero. With 3 of 10 loaded, the bar is 50 pixels wide.
		g.fillRect(4, 200, 167 * loadProgress / loadTotal, 4);
	}

	private static void pauseProcessNone(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
	}

	// quicksort of sortOrder by the keys in sortKeys
	private static void processAnimation(int start, int end) {
		int store;
		// Quicksort that recurses only into the left part and loops on the right part, so the
		// right side adds no stack depth. The element at start is the pivot; it is parked at end
		// during partitioning and then swapped into its final slot at store.
		for (; end > start; start = store + 1) {
			int key = sortKeys[sortOrder[start]];
			short tmp = sortOrder[start];
			sortOrder[start] = sortOrder[end];
			sortOrder[end] = tmp;
			store = start;
			for (int i = start; i < end; i++) {
				if (sortKeys[sortOrder[i]] <= key) {
					tmp = sortOrder[store];
					sortOrder[store] = sortOrder[i];
					sortOrder[i] = tmp;
					store++;
				}
			}
			tmp = sortOrder[store];
			sortOrder[store] = sortOrder[end];
			sortOrder[end] = tmp;
			processAnimation(start, store - 1);
		}
	}

	private static void eventProcessControl(int cmd) {
		switch (cmd) {
			case 274:
				gameMode = 0;
				// A new game with no saved level or progress starts level 0 directly. Otherwise
				// state 8 is entered first.
				if (savedLevel < 0 && savedProgress <= 0) {
					clearStage();
					loadAllBlocks();
					loadMapTileBuffers(0);
					initScene(0);
					return;
				}
				eventSetState(8);
				return;
			case 276:
				eventSetState(16);
				return;
			case 277:
				eventSetState(20);
				return;
			case 278:
				{
					String version;
					try {
						// If reading the version fails, it falls back so the lookup and state
						// change still run.
						version = SDKMIDlet.a("MIDlet-Version").trim();
					} catch (Exception e) {
						System.out.println(new StringBuffer().append("Initwrap:").append(e).toString());
						e.printStackTrace();
						version = "";
					}
					tRow(ImageLoader.load(303, null).lookup(version), 117);
					eventSetState(24);
					return;
				}
			case 279:
				{
					clearStage();
					ImageLoader.completeLoading(9);
					canvas.play("mnu");
					eventSetState(19);
					return;
				}
			case 280:
				eventSetState(9);
				return;
			case 281:
				gameMode = 0;
				clearStage();
				loadAllBlocks();
				resumeLevel(savedLevel);
				return;
			case 287:
				// Set by command 581 when handleMenuParam declines. It swallows the next back
				// command instead of popping the menu.
				if (skipBack) {
					skipBack = false;
					return;
				}
				menuDepth--;
				menuSelection = 0;
				return;
			case 317:
				// menuStack holds 4 entries, so nesting deeper than depth 3 overflows.
				menuStack[++menuDepth] = 1;
				menuStackParams[menuDepth] = savedLevel == -1 ? 1 : 0;
				return;
			case 319:
				menuStack[++menuDepth] = 2;
				menuStackParams[menuDepth] = 0;
				return;
			case 320:
				menuStack[++menuDepth] = 3;
				menuStackParams[menuDepth] = 0;
				return;
			case 321:
			case 322:
			case 323:
			case 324:
			case 325:
			case 326:
			case 327:
				{
					gameMode = 1;
					wipeReplacer();
					loadAllBlocks();
					// Commands 321 to 327 select levels 0 to 6.
					int level = cmd - 321;
					loadMapTileBuffers(level);
					initScene(level);
					return;
				}
			case 581:
				if (!skipBack && !handleMenuParam(menuStackParams[menuDepth])) {
					skipBack = true;
				}
				break;
			default:
				break;
		}
	}

	static void drawRowStrip(Graphics g, int color, int x, int y, int width, int height) {
		// Capped because rowPixels holds only 176 pixels per row.
		if (width > 176) {
			width = 176;
		}
		Set(rowPixels, color);
		for (int row = 0; row < height; row++) {
			int rowWidth = width;
			int rowY = y + row;
			int drawX = x;
			// Rows above the screen and strips lying wholly left of it are skipped. A negative x
			// trims the row width and draws from column 0.
			if (x >= -rowWidth && rowY >= 0) {
				if (x < 0) {
					rowWidth += x;
					drawX = 0;
					System.arraycopy(rowPixels, 0, rowPixels, 0, rowWidth);
				}
				g.drawRGB(rowPixels, 0, 176, drawX, rowY, rowWidth, 1);
			}
		}
	}

	public static int[] setRect(int[] rect, int x, int y, int width, int height) {
		rect[0] = x;
		rect[1] = y;
		// Stores the far corner, not the size.
		rect[2] = x + width;
		rect[3] = y + height;
		return rect;
	}

	public static void unionRect(int[] result, int[] first, int[] second) {
		result[0] = Math.min(first[0], second[0]);
		result[1] = Math.min(first[1], second[1]);
		result[2] = Math.max(first[2], second[2]);
		result[3] = Math.max(first[3], second[3]);
	}

	public static void growRect(int[] result, int[] rect) {
		result[0] = rect[0] - 3;
		result[1] = rect[1] - 3;
		result[2] = rect[2] + 3;
		result[3] = rect[3] + 3;
	}

	public static boolean isOffScreen(int[] rect) {
		// Counts as visible only if the rect reaches at least 10 pixels into the 176x208 view from
		// each edge.
		if (rect[2] - cameraX >= 10 && rect[0] - cameraX <= 166 && rect[3] - cameraY >= 10 && rect[1] - cameraY <= 198) {
			return false;
		}
		return true;
	}

	public static boolean collideMapTileBuffers(int[] first, int[] second) {
		// Edges that merely touch count as overlapping.
		if (first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1]) {
			return true;
		}
		return false;
	}

	// fills the array by repeatedly doubling the copied block
	private static void Set(int[] values, int value) {
		int length;
		if ((length = values.length) > 0) {
			values[0] = value;
		}
		// After each pass the first i entries hold the value, so each copy doubles the filled
		// block. For length 5 the passes copy 1, 2 and then 1 entry.
		for (int i = 1; i < length; i += i) {
			System.arraycopy(values, 0, values, i, length - i < i ? length - i : i);
		}
	}

	private static void setAnimCycle(byte[] values) {
		int length;
		if ((length = values.length) > 0) {
			values[0] = 0;
		}
		for (int i = 1; i < length; i += i) {
			System.arraycopy(values, 0, values, i, length - i < i ? length - i : i);
		}
	}

	private static Bitmap invoke(byte[] buffer, byte[] data) {
		Bitmap bitmap = null;
		// buffer must have room for data.length + 41 bytes. The data is written starting at offset
		// 41.
		System.arraycopy(data, 0, buffer, 41, data.length);
		try {
			bitmap = ImageLoader.decodeImage(buffer, buffer.length);
		} catch (Exception localException) {
			// a failed decode leaves the result null
		}
		return bitmap;
	}

	// inverse cosine lookup: value is a 16.16 fixed point cosine, result in degrees
	public static int run(long input) {
		if (input >= 65536L) {
			return 0;
		}
		if (input <= 0L) {
			return 90;
		}
		int last = cosTable.length - 1;
		for (int i = 1; i < last; i++) {
			// Returns the index whose neighbours strictly bracket the input. It gives -1 if no
			// index does.
			if (cosTable[i - 1] > input && cosTable[i + 1] < input) {
				return i;
			}
		}
		return -1;
	}

	public static int outSub(int angle) {
		// Negative angles map into 1..360. For example, -30 gives 330, and -360 gives 360, which
		// the last branch reads as cosTable[0].
		int i = angle < 0 ? 360 + angle % 360 : angle % 360;
		if (i <= 90) {
			return cosTable[i];
		}
		if (i <= 180) {
			return -cosTable[180 - i];
		}
		if (i <= 270) {
			return -cosTable[i - 180];
		}
		return cosTable[360 - i];
	}

	public static int addSub(int angle) {
		int i = angle < 0 ? 360 + angle % 360 : angle % 360;
		if (i <= 90) {
			return cosTable[90 - i];
		}
		if (i <= 180) {
			return cosTable[i - 90];
		}
		if (i <= 270) {
			return -cosTable[270 - i];
		}
		return -cosTable[i - 270];
	}

	public static int smooth(long x, long y) {
		int d;
		if (x == 0L) {
			if (y >= 0L) {
				d = 0;
			} else {
				d = 180;
			}
		} else {
			long sq = y * y + x * x;
			long length;
			// x is nonzero here, so sq is only zero if the squares overflow.
			if (sq != 0L) {
				// integer square root by Newton iteration
				long guess;
				long lastDiff = guess = sq + 1L >> 1;
				while (true) {
					long next = guess + sq / guess >> 1;
					long diff = Math.abs(next - guess);
					// Stops when the step no longer shrinks, which also ends an oscillation
					// between two neighbouring values.
					if (diff >= lastDiff) {
						length = guess;
						break;
					}
					lastDiff = diff;
					guess = next;
				}
			} else {
				length = 0L;
			}
			if (x > 0L) {
				if (y >= 0L) {
					d = run(Math.abs((y << 16) / length));
				} else {
					d = 180 - run(Math.abs((y << 16) / length));
				}
			} else if (y >= 0L) {
				d = -run(Math.abs((y << 16) / length));
			} else {
				d = run(Math.abs((y << 16) / length)) - 180;
			}
		}
		// Brings the result into 0..359.
		if (d < 0) {
			d += 360;
		}
		return d;
	}

	// integer square root by Newton iteration
	public static int generateTable(int value) {
		// Zero is returned early because the first guess would be 0 and value/guess would divide
		// by zero. For 10 the guesses go 5, 3, 3 and the result is 3.
		if (value == 0) {
			return 0;
		}
		int guess = value + 1 >> 1;
		long lastDiff = guess;
		for (;;) {
			int next = guess + value / guess >> 1;
			int diff = Math.abs(next - guess);
			if (diff < lastDiff) {
				lastDiff = diff;
				guess = next;
			} else {
				return guess;
			}
		}
	}

	// maps a direction vector to one of eight sectors
	public static int lookupTable(int x, int y) {
		// y is negated, so screen-up counts as positive.
		int dy = -y;
		int dx = x;
		int[] slopes = tangentTable[4];
		int d3;
		if (dx >= 0 && dy >= 0 || dx <= 0 && dy <= 0) {
			int base = dx >= 0 && dy >= 0 ? 0 : 8;
			int j = Math.abs(dx);
			int k = Math.abs(dy);
			int i = 0;
			// Slopes are scaled by 10000, so they are compared against dy*10000 without division.
			while (i < slopes.length && slopes[i] * j < k * 10000) {
				i++;
			}
			d3 = base + i;
		} else {
			int base = dx <= 0 && dy >= 0 ? 4 : 12;
			int j = Math.abs(dx);
			int k = Math.abs(dy);
			int i = slopes.length - 1;
			while (i >= 0 && slopes[i] * j > k * 10000) {
				i--;
			}
			d3 = base + slopes.length - 1 - i;
		}
		// Sorts the direction into one of 16 half-sectors and then pairs them into 8 sectors, with
		// sector 0 centred on the +x axis. (1,0) gives 0, (0,-1) gives 2, and (0,0) gives 0.
		return (d3 + 1) % 16 >> 1;
	}

	public static final int getXMapContentHeight(int x, int y) {
		int i = smooth((long) y, (long) x);
		// The arguments to smooth are swapped. Angles within 45 of 0 or 180 divide by outSub and
		// the others by addSub.
		return Math.abs(((i + 45) % 360 / 90 & 1) == 0 ? (x << 16) / outSub(i) : (y << 16) / addSub(i));
	}

	// draws a jagged line by recursively displacing midpoints
	private static void drawBoltSegment(Graphics g, int x1, int y1, int x2, int y2, int minStep, int step, int color) {
		while (true) {
			if (step < minStep) {
				g.setColor(color);
				g.drawLine((x1 >> 6) - cameraX, (y1 >> 6) - cameraY, (x2 >> 6) - cameraX, (y2 >> 6) - cameraY);
				return;
			}
			int midX = x2 + x1 >> 1;
			int midY = y2 + y1 >> 1;
			int jitterX = midX + (nextRandomInRange(0, 12) - 6) * step;
			int jitterY = midY + (nextRandomInRange(0, 12) - 6) * step;
			// Recurses on the first half and loops on the second with halved step. Coordinates are
			// in 1/64 pixel. In drawSpark, step 64 splits three times before it drops below 16,
			// giving 8 lines per diagonal.
			drawBoltSegment(g, x1, y1, jitterX, jitterY, minStep, step >> 1, color);
			int endX = x2;
			int endY = y2;
			step >>= 1;
			y2 = jitterY;
			x2 = jitterX;
			// The second half runs from the old end back to the displaced midpoint. The reversed
			// direction does not change the drawn line.
			y1 = endY;
			x1 = endX;
		}
	}

	public static void drawSpark(Graphics g, int x, int y) {
		int halfWidth = nextRandomInRange(2, 8);
		int halfHeight = nextRandomInRange(2, 8);
		drawBoltSegment(g, x - (halfWidth << 6), y - (halfHeight << 6), x + (halfWidth << 6), y + (halfHeight << 6), 16, 64, 16777215);
		drawBoltSegment(g, x - (halfWidth << 6), y + (halfHeight << 6), x + (halfWidth << 6), y - (halfHeight << 6), 16, 64, 16777215);
	}

	static void cTabInit() {
		boltCoords = new int[8][];
		for (int i = 0; i < 8; i++) {
			boltCoords[i] = new int[64];
		}
		boltLinks = new byte[2][];
		for (int i = 0; i < 2; i++) {
			boltLinks[i] = new byte[64];
		}
		boltBuffer = 0;
		cTabSet();
		boltNext[0] = -1;
		prevNext[0] = -1;
	}

	// points the current and previous bolt arrays at the two alternating buffers
	private static void cTabSet() {
		int current = boltBuffer;
		boltNext = boltLinks[current];
		// Buffer b owns the coordinate arrays 4b to 4b+3 and link array b. The other buffer
		// becomes the previous set.
		int i = current << 2;
		boltX1 = boltCoords[i++];
		boltY1 = boltCoords[i++];
		boltX2 = boltCoords[i++];
		boltY2 = boltCoords[i];
		int j = 1 - boltBuffer;
		prevNext = boltLinks[j];
		j <<= 2;
		prevX1 = boltCoords[j++];
		prevY1 = boltCoords[j++];
		prevX2 = boltCoords[j++];
		prevY2 = boltCoords[j];
	}

	static void initFill(Graphics g, int x1, int y1, int x2, int y2, int color1, int color2, int frame) {
		if (boltBuffer < 0) {
			cTabInit();
		}
		boltJitter = 256;
		boltMinLength = 512;
		boltX1[0] = x1;
		boltY1[0] = y1;
		boltX2[0] = x1;
		boltY2[0] = y1;
		boltNext[0] = 1;
		boltX1[1] = x2;
		boltY1[1] = y2;
		boltX2[1] = x2;
		boltY2[1] = y2;
		boltNext[1] = -1;
		boltCount = 2;
		cTabSubdiv(0, 1, 1024);
		TileLayer layer = spriteLayers[0];
		// blend the new bolt with the previous frame's bolt
		byte prev = 0;
		byte nextCur;
		byte nextPrev;
		// Averages the new points with last frame's chain to damp flicker. It stops at the end of
		// the shorter chain. On the first frame prevNext[0] is -1 from cTabInit, so nothing is
		// blended.
		for (byte cur = 0; boltNext[cur] >= 0 && prevNext[prev] >= 0; cur = nextCur, prev = nextPrev) {
			nextCur = boltNext[cur];
			nextPrev = prevNext[prev];
			boltX1[cur] = boltX1[cur] + prevX1[prev] >> 1;
			boltY1[cur] = boltY1[cur] + prevY1[prev] >> 1;
			boltX2[cur] = boltX2[cur] + prevX2[prev] >> 1;
			boltY2[cur] = boltY2[cur] + prevY2[prev] >> 1;
		}
		byte next;
		for (byte cur = 0; boltNext[cur] >= 0; cur = next) {
			next = boltNext[cur];
			g.setColor(color1);
			g.drawLine((boltX1[cur] >> 6) - cameraX, (boltY1[cur] >> 6) - cameraY, (boltX2[next] >> 6) - cameraX, (boltY2[next] >> 6) - cameraY);
			g.setColor(color2);
			g.drawLine((boltX2[cur] >> 6) - cameraX, (boltY2[cur] >> 6) - cameraY, (boltX1[next] >> 6) - cameraX, (boltY1[next] >> 6) - cameraY);
			layer.drawCells(frame, (boltX1[next] + boltX2[cur] >> 1 >> 6) - cameraX, (boltY1[next] + boltY2[cur] >> 1 >> 6) - cameraY, 0);
		}
		// Swaps buffers so this frame's bolt becomes next frame's previous bolt.
		boltBuffer = 1 - boltBuffer;
		cTabSet();
	}

	// splits the segment between two bolt points until it is short enough
	private static void cTabSubdiv(int from, int to, int spread) {
		// The 64-point cap matches the bolt arrays, and it keeps every index within a byte for
		// boltNext. This recurses into the first half and loops on the second, halving spread at
		// each split.
		while (boltCount < 64) {
			int fromX = boltX1[from];
			int fromY = boltY1[from];
			int toX = boltX1[to];
			int toY = boltY1[to];
			if (Math.abs(toX - fromX) + Math.abs(toY - fromY) <= boltMinLength) {
				return;
			}
			int midX = (fromX + toX >> 1) + nextRandomInRange(-spread, spread);
			int midY = (fromY + toY >> 1) + nextRandomInRange(-spread, spread);
			int sideX = midX + nextRandomInRange(-boltJitter, boltJitter);
			int sideY = midY + nextRandomInRange(-boltJitter, boltJitter);
			int index = boltCount++;
			boltX1[index] = midX;
			boltY1[index] = midY;
			boltX2[index] = sideX;
			boltY2[index] = sideY;
			boltNext[from] = (byte) index;
			boltNext[index] = (byte) to;
			spread >>= 1;
			cTabSubdiv(from, index, spread);
			from = index;
		}
	}
}
