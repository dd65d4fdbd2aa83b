package unnamed;

import java.util.Random;

/**
 * All screen, input, map, path and save state lives in static fields, so only one screen can exist
 * at a time.
 */
public final class MenuScreen implements Listener, Callback {
	private static boolean paused = false;
	private static int frameDelta;
	private static MenuScreen instance;
	static int comboCount;
	private static int cursorRow;
	private static int cursorCol;
	private static int flagsQueued;
	private static int flagsReleased;
	private static int inputDelay;
	private static long lastTick;
	static long frameCount = 0L;
	private static int subState;
	private static int nextState;
	private static int mode;
	private static int previousMode;
	private static int pending;
	private static boolean paused2 = false;
	private static Surface surface;
	private static RenderContext currentBoard;
	private static boolean dirty;
	private static final String[] recordStoreNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
	static int cameraX;
	static int cameraY;
	private static int bounceX;
	private static int bounceY;
	private static int spinCount;
	private static boolean spinning;
	private static int spinTimer;
	private static int spinAngle;
	private static int spinSpeed;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static int flashTimer;
	private static int flashColor;
	private static int frameRectCount;
	private static FrameRect[] sprites2 = new FrameRect[24];
	private static int hudOffset;
	private static int hudTimer = 0;
	private static int hudValue;
	private static int hudTarget;
	private static int hudMax;
	private static int actionCount;
	private static int[] actionData = new int[32];
	private static byte[] actionFlags = new byte[8];
	private static int actionIndex = 0;
	private static int actionTimer = 0;
	private static int comboTimer = 0;
	private static int comboStep = 0;
	private static int comboLength = 0;
	private static Actor focusActor;
	private static int focusOffsetX;
	private static int focusOffsetY;
	private static int delay;
	private static int startX;
	private static int startY;
	private static int targetX;
	private static int targetY;
	static Actor[] actors = new Actor[320];
	static int actorCount = 0;
	static int activeCount = 0;
	private static int spawnIndex = 0;
	private static int spawnTimer = 0;
	private static short[] spawnTable;
	private static int spawnCount;
	private static Actor[] entityBuffer = null;
	private static int pendingCount = 0;
	static Actor player;
	static Actor target;
	static Actor companion;
	static Actor enemy;
	private static int aimX;
	private static int aimY;
	private static int aimDir;
	private static int[] boundsRect = new int[4];
	static int flags;
	private static int selectedSlot = -1;
	private static int slotCount;
	private static ObjectList textBuffer = new ObjectList();
	private static short[] decodedRecord;
	private static short[] commandSlots = new short[6];
	/**
	 * tileIds, blockFlags, tileIds2 and bonusCounts all hold 41 entries, and edits must keep them
	 * the same length.
	 */
	public static final short[] tileIds = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472, 473,
			474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350, 493,
			494, 495, 496, 316};
	private static boolean[] blockFlags = {true, true, true, true, true, false, true, true, true, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false};
	private static short[] tileIds2 = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511,
			512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531,
			532, 533, 316};
	static byte[] bonusCounts = new byte[41];
	private static int eventState = 0;
	private static int eventValue = Integer.MIN_VALUE;
	private static int eventTimer;
	private static int eventX;
	private static int eventY;
	private static int eventWidth;
	private static int eventHeight;
	private static int eventFrame;
	private static int eventStep;
	private static ObjectList leftList = new ObjectList();
	private static short[] leftItems;
	private static int leftIndex;
	private static int leftScroll;
	private static int leftCount;
	private static int leftTop;
	private static ObjectList rightList = new ObjectList();
	private static short[] rightItems;
	private static int rightIndex;
	private static int rightScroll;
	private static int rightCount;
	private static int rightTop;
	private static int listFocus;
	private static boolean listOpen = false;
	private static int popupState = 0;
	private static ObjectList popupList = null;
	private static int popupY = -25;
	private static int popupOffset = 0;
	private static int popupScroll = 0;
	private static int popupHeight = 24;
	private static int popupWidth;
	private static ObjectList scoreList = null;
	private static ObjectList messageList = new ObjectList();
	private static int messageIndex = -1;
	private static int messageTimer = 0;
	private static int hintIndex = -1;
	private static int hintTimer = 0;
	private static int bannerY = -29;
	private static int optionBits = 31;
	static int scrollOffset2 = 0;
	private static int bannerTimer = 0;
	private static int bannerFrame = 0;
	private static int scrollStep = 8;
	/**
	 * iconIdsA and iconIdsB both hold 29 entries and share the last six values.
	 */
	public static final short[] iconIdsA = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399,
			400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
	public static final short[] iconIdsB = {408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419, 420, 421, 422,
			423, 424, 425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};
	public static int[] colorTable = null;
	public static final int[] offsetTable = {0, 4, 2};
	public static int menuCursor = 0;
	public static int menuTop;
	private static boolean inMenu = false;
	private static int menuIndex;
	private static short[] menuLabels = {282, 276, 277, 291};
	private static int menuType;
	private static int menuStage;
	private static int itemCount;
	private static int itemTop;
	private static int[] itemSlots;
	private static int selectedCount;
	private static boolean[] itemChecked;
	private static int drawX;
	private static int drawY;
	private static int scrollOffset;
	private static int visibleRows;
	private static int pendingY;
	private static int columnIndex;
	private static int cellStart = 0;
	private static int holdLimit = 0;
	private static int subPageHeight = 0;
	private static int holdDir = 0;
	private static int holdKey = -1;
	private static int holdTimer = 0;
	private static int repeatTimer = 0;
	private static int lastKey = -1;
	static int bufferIndex;
	static int bufferCount;
	static int eventParamC;
	private static int attackBonus;
	private static int defenseBonus;
	private static int savedPosZ;
	private static int limitC;
	private static int speedBonus;
	private static int rangeBonus;
	private static int luckBonus;
	private static boolean confirming;
	private static boolean ready;
	private static boolean accepted;
	private static boolean cancelled;
	private static boolean finished;
	private static int lineCount;
	private static int[] lineStarts;
	private static int lineIndex;
	private static int lineOffset;
	private static int lineWidth;
	private static boolean wrapped = false;
	private static int wrapIndex = 0;
	private static int[][] attackParams = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
			{463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
	private static int[] titleIds = {353, 373, 363};
	/**
	 * Every row has an even number of bytes, and the values are read as pairs.
	 */
	private static byte[][] frameOffsets = {{-1, -1}, {28, -1}, {27, 1, 28, -1},
			{26, -1, 27, 1, 28, -1, 11, -3, 16, -2, 19, -2}, {26, -1, 27, 1, 28, -1, 29, -1, 11, -3, 16, -2, 19, -2},
			{26, -1, 28, -1, 29, -1, 36, 1, 11, -3, 16, -2, 19, -2},
			{24, 1, 28, -1, 29, -1, 31, 1, 36, 1, 11, -3, 16, -2, 19, -2}};
	private static int delayCounter;
	private static int nextStateAfterDelay;
	private static int delayMode;
	private static boolean delayActive = false;
	private static int delayStep = 0;
	private static int delayTarget = 0;
	/**
	 * These three arrays have the same 320 capacity as actors.
	 */
	private static short[] entitySlots = new short[320];
	private static int[] entityKeys = new int[320];
	private static short[] entityHeap = new short[320];
	private static int loadStep = 0;
	private static int loadStepCount = 0;
	public static int loadProgress = 0;
	private static short[] soundIds = {295, 317, 319, 320};
	private static short[] tabWidths = {4, 5, 4, 3, 4, 3, 2, 3};
	private static short[] softKeyActions = {297, 280, 297, 287, 297, 287, 581, 287};
	private static short[][] menuLayout = {{317, 279, 276, 277, 278, 280}, {281, 274, 319, 320},
			{321, 322, 323, 324, 325, 326, 327},
			{545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562}};
	private static int menuRow;
	private static int menuColumn;
	private static int menuRows;
	private static boolean menuDirty;
	private static int[] listStack = new int[4];
	private static int[] listFlags = new int[4];
	private static int[] lineBuffer = new int[176];
	static int[] scratchRect = new int[4];
	private static int[] sinTable = new int[91];
	static Random random = new Random();
	private static int[][] angleTable = {null, null, {10000}, null, {4142, 10000, 24142}, null,
			{2679, 5773, 10000, 17320, 37320}};
	private static int[][] coordBuffers;
	private static byte[][] coordFlags;
	private static int pathIndex = -1;
	private static int[] ptX;
	private static int[] ptY;
	private static int[] ptX2;
	private static int[] ptY2;
	private static byte[] activeFlags;
	private static int[] dX1;
	private static int[] dY1;
	private static int[] dX2;
	private static int[] dY2;
	private static byte[] otherFlags;
	private static int pathLength;
	private static int pathStart;
	private static int pathEnd;
	private static long pathTime;
	public static int viewWidth;
	public static int viewHeight;
	private static int[] animFrames;
	public static int viewTop;
	private static int saveSlot;
	private static ObjectList itemList;
	public static Object sharedImage;
	private static Object backgroundImage;
	private static Object foregroundImage;
	private static Object overlayImage;
	private static Object shadowImage;
	private static short[] spriteIds;
	private static short[] objectOrder;
	private static byte[] levelCodes;
	static TileLayer[] sprites;
	private static int skippedCount;
	private static int skipIndex;
	private static short[] buttonData;
	private static int[] levelMasks;
	private static short[][] blockRanges;
	private static int currentIndex;
	private static int currentMapId;
	private static int mapState;
	private static byte[][] gridCosts;
	private static int mapX;
	private static int mapY;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapCols;
	private static int mapRows;
	private static short[] tileTypes;
	private static byte[] tileFlags;
	private static int tileCount;
	private static int tileWidth;
	private static int tileHeight;
	static int viewX;
	static int viewY;
	private static byte[] collisionMap;
	private static int collisionWidth;
	private static int collisionHeight;
	private static int loadedMap;
	public static ResourceLoader renderer;
	private static int resourceCount;
	public static int soundVolume;
	public static boolean soundEnabled;
	private static int soundId;
	private static int soundLoop;
	private static int soundDelay;
	private static int musicId;
	private static int musicState;
	private static int vibrateTime;
	private static byte[] encodeBuffer;
	private static byte[][] cacheBytes;
	private static byte[] cacheDirty;
	private static short cacheSize;
	private static byte[] saveBuffer;
	private static byte[] headerBuffer;
	private static int saveOffset;
	private static short saveVersion;
	private static short[] routeData;
	public static int routeStartX;
	private static int routeStartY;
	public static int routeEndX;
	public static int routeEndY;
	private static int maxNodes;
	private static short[] pathQueue;
	private static byte[] visitedNodes;
	private static int queueHead;
	public static short[] pathResult;
	public static int pathResultLength;
	private static int queueTail;
	static int searchX;
	private static int searchStep;
	static int searchY;
	static boolean searchDone;
	static boolean searchFound;
	private static short[] nodeCosts;
	private static int[] nodeX;
	static int[] slotIds;
	static int[] slotLevel;
	private static int[] nodeY;
	private static int[][] nodeLinks;
	private static int[] nodeParents;
	private static int nodeCount;
	private static int linkCount;
	private static int openCount;
	private static int closedCount;
	private static int[][] linkCosts;
	static int searchOriginX;
	static int searchOriginY;
	private static byte scanMode;
	private static Profile profile;
	private static int[] itemIconIds;
	private static long lastSaveTime;
	private static int saveState;
	private static int listIndex2;
	private static int listTop;
	private static int listCount;
	private static int listCursor;
	private static ObjectList listContainer;
	private static short[] listBuffer2;
	private static int listWidth;
	private static int listHeight;
	private static int listX;
	public static int listY;
	private static boolean autoSave;
	private static int dialogState;
	private static int dialogTimer;
	static int dialogResult;
	private static Actor focusTarget;
	private static Actor dialogItem;
	private static ObjectList hintDialog;
	private static int hintX;
	static int hintY;
	private static int hintWidth;
	private static int hintHeight;
	private static int hintLine;
	private static int hintLines;
	private static int hintSpeed;
	private static int[] effectOffsets;
	private static boolean hintShown;
	private static ObjectList effectList;
	private static short[] scrollBuffer;
	private static int lastBX;
	private static int lastBY;
	private static int scrollPos;
	private static boolean scrollEnabled;
	private static int scrollMax;
	private static int scrollSpeed;
	private static int scrollDelay;
	public static int scrollValue;
	private static short lastInput;
	public static int inputValue;
	private static int alertTimer;
	private static int alertType;
	private static InputHandler activeSelection;

	static {
		byte[] circleOffsetsX = {11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
		byte[] circleOffsetsY = {0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
		pathTime = 0L;
		saveSlot = -1;
		spriteIds = new short[]{
				80, 80, 48, 80, 80, 80, 80, 80, 112, 80, 80, 80, 80, 80,
				80, 112, 112, 80, 80, 80, 80, 80, 80, 80, 112, 80, 112,
				80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
				80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
				80, 80, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
				80, 80, 80, 112, 80, 80, 80, 80, 80, 80, 80, 80
		};
		// Entries come in pairs whose second values run from 0 to 79, one for each of the 80
		// sprites slots. The first value is -1 for three of these slots.
		objectOrder = new short[]{88, 0, 92, 1, 94, 2, 96, 3, 98, 4, -1, 5,
				-1, 6, 102, 7, 104, 8, 108, 9, 110, 10, 112, 11, 114, 12,
				120, 13, 122, 14, 124, 15, 128, 16, 130, 17, 132, 18, 134,
				19, 136, 20, 138, 21, 140, 22, 142, 23, 144, 24, 152, 25,
				154, 26, 156, 27, 158, 28, 160, 29, 162, 30, 164, 31, 166, 32,
				116, 33, 118, 34, 168, 35, 170, 36, 174, 37, 176, 38, 178, 39,
				180, 40, 182, 41, 184, 42, 186, 43, 188, 44, 190, 45, 194, 46,
				200, 47, 202, 48, 172, 49, 196, 50, 204, 51, 192, 52, 84, 53,
				86, 54, 206, 55, 208, 56, 210, 57, 212, 58, 214, 59, 216, 60,
				218, 61, 220, 62, 222, 63, 126, 64, 146, 65, 148, 66, 150, 67,
				90, 68, -1, 69, 100, 70, 106, 71, 198, 72, 224, 73, 226, 74,
				228, 75, 230, 76, 232, 77, 234, 78, 236, 79};
		levelCodes = new byte[]{74, 75, 76, 77, 78, 79};
		sprites = new TileLayer[80];
		// Seven rows of nine shorts each, one row per line.
		buttonData = new short[]{
				-1, 60, 61, 0, 2101, 266, 4, 0, 1,
				-1, 62, 63, 0, 2201, 267, 61, 0, 2,
				-1, 64, 65, 0, 2401, 268, 87, 0, 3,
				-1, 66, 67, 0, 2501, 269, 156, 0, 4,
				-1, 68, 69, 0, 2601, 270, 169, 0, 5,
				-1, 70, 71, 0, 2701, 271, 208, 0, 6,
				-1, 72, 73, 0, 2801, 272, 227, 0, 7
		};
		levelMasks = new int[]{528533249, 529516305, 529518455, 536870911, 536870911, 536870911, 536870911};
		blockRanges = new short[][]{{238, 254}, {254, 292}, {292, 326}, {326, 377},
				{377, 390}, {390, 421}, {421, 443}, {443, 460}};
		currentIndex = -1;
		currentMapId = -1;
		mapState = 0;
		gridCosts = new byte[][]{{0, 0, 30, 1, 1, 31, 2, 2, 32, 3, 3, 33, 4, 4, 34, 5, 5, 35, 6, 6, 36},
				{0, 7, 37, 1, 8, 38, 2, 9, 39, 3, 10, 40, 4, 11, 41, 5, 12, 42, 6, 13, 43},
				{0, 16, 46, 1, 15, 45, 2, 14, 44, 3, 17, 47},
				{0, 18, 48, 1, 19, 49, 2, 20, 50},
				{0, 21, 51, 1, 22, 52, 2, 23, 53},
				{0, 24, 54, 1, 25, 55, 2, 26, 56},
				{0, 27, 57, 1, 28, 58, 2, 29, 59}};
		mapX = Integer.MIN_VALUE;
		mapY = Integer.MIN_VALUE;
		loadedMap = -1;
		soundEnabled = false;
		encodeBuffer = new byte[2048];
		cacheBytes = new byte[20][];
		cacheDirty = new byte[20];
		saveBuffer = new byte[1024];
		headerBuffer = new byte[60];
		saveOffset = 0;
		saveVersion = 0;
		routeData = new short[80];
		routeStartX = Integer.MIN_VALUE;
		routeStartY = Integer.MIN_VALUE;
		routeEndX = Integer.MIN_VALUE;
		routeEndY = Integer.MIN_VALUE;
		maxNodes = 2048;
		// This is three times maxNodes: 3 × 2048 = 6144 shorts.
		pathQueue = new short[6144];
		visitedNodes = null;
		queueHead = 0;
		pathResultLength = 0;
		queueTail = 0;
		searchX = 0;
		searchStep = 0;
		searchY = 0;
		searchDone = false;
		searchFound = false;
		nodeX = null;
		slotIds = null;
		slotLevel = null;
		nodeY = null;
		nodeLinks = null;
		nodeParents = null;
		nodeCount = 0;
		closedCount = 0;
		linkCosts = null;
		searchOriginX = 0;
		searchOriginY = 0;
		scanMode = 2;
		profile = Profile.getInstance();
		itemIconIds = new int[]{460, 461, 462, 463, 464, 465, 466, 467, 468, 469, 470, 471, 472, 461, 461};
		lastSaveTime = -1L;
		short[] shortsA = new short[]{299, 298, 302, 301, 621, 622, 288};
		listIndex2 = -1;
		listTop = 0;
		listCount = 0;
		listCursor = 0;
		listContainer = new ObjectList();
		listBuffer2 = null;
		listWidth = 0;
		listHeight = 0;
		listX = 0;
		listY = 0;
		autoSave = true;
		dialogState = 0;
		dialogTimer = 0;
		dialogResult = 0;
		focusTarget = null;
		dialogItem = null;
		hintDialog = null;
		effectOffsets = new int[]{0, -42, 21, -21, 0, 10, -21, -21};
		hintShown = false;
		scrollEnabled = true;
		String[] labelsA = new String[]{"1379", "9731", "9931", "9933", "9937",
				"7731", "7733", "7713", "7719", "7737"};
		String[] labelsB = new String[]{"MAGIC POINT +100", "WIGGENWELD +1", "REVIVE +1", "DECOY +1",
				"GOD MODE", "END CHAPTER"};
		activeSelection = null;
	}

	/**
	 * Registers this object as the single instance and enters state 0, which runs no entry work
	 * and only sets mode.
	 */
	public MenuScreen() {
		instance = this;
		setState2(0);
	}

	public static void resumeFrame() {
		if (paused) {
			// The one-second sleep runs before any state changes, and an interruption is
			// swallowed.
			try {
				Thread.sleep(1000L);
			} catch (Exception exception) {
			}

			paused = false;
			// Restarting the clock here keeps the first frameDelta after a resume from spanning
			// the whole pause.
			lastTick = Clock.now();
			// Input is ignored for the next 5 ticks so that keys pressed during the pause are not
			// acted on.
			resetInput(5);
			// The sound is queued again only when the current mode is one of those listed in
			// isPauseState.
			if (isPauseState()) {
				queueSound(4, true);
			}
		}
	}

	private static boolean isPauseState() {
		// True for modes 7, 8, 9, 16, 18, 20 and 24, and false for all others.
		if (mode != 7 && mode != 16 && mode != 18 && mode != 24 && mode != 20 && mode != 8 && mode != 9) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sleeps for one second, sets paused, clears the stage and, in mode 13, shuts down modes 12
	 * and 2 before enabling mode 3. Input is then blocked for 10 ticks.
	 */
	public static void pause() {
		try {
			Thread.sleep(1000L);
		} catch (Exception exception) {
		}

		paused = true;
		clearStage();
		if (mode == 13) {
			if (mode == 13) {
				disableMode(12);
				disableMode(2);
			}

			// Only when the player's third state slot is 18 is the player switched to action 7 and
			// mode 0 disabled.
			if (player.states[2] == 18) {
				player.setAction(7);
				disableMode(0);
			}

			hintShown = false;
			enableMode(3);
		}

		resetInput(10);
	}

	/**
	 * comboCount is the held-key set: a bit stays on from the tick its press is queued until the
	 * tick its release is applied.
	 */
	private static boolean hasFlagA(int flag) {
		if ((comboCount & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Despite the name, this checks cursorRow, which holds only the keys that went down this
	 * frame, not the keys still held.
	 */
	static boolean hasFlagHeld(int flag) {
		if ((cursorRow & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * cursorCol holds the same newly pressed bits as cursorRow when tick sets it.
	 */
	private static boolean hasFlagPressed(int flag) {
		if ((cursorCol & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears every key state and blocks queueInput for the given number of ticks.
	 */
	static void resetInput(int value) {
		inputDelay = value;
		comboCount = 0;
		cursorRow = 0;
		cursorCol = 0;
		flagsQueued = 0;
		flagsReleased = 0;
	}

	/**
	 * Input is discarded outright while inputDelay is positive, not deferred. In mode 19 it goes
	 * straight to activeSelection and never reaches the key flags.
	 */
	public static void queueInput(int input) {
		if (inputDelay > 0) {
			return;
		}

		if (mode == 19) {
			activeSelection.readByte(input);
			return;
		}

		flagsQueued |= input;
	}

	public static void addFlagReleased(int flag) {
		flagsReleased |= flag;
	}

	public static void tick() {
		frameCount++;
		Thread.yield();
		// While paused, frameCount still advances but input and frame logic stay frozen.
		if (paused) {
			return;
		}

		long now = Clock.now();
		// The millisecond difference is narrowed to int. lastTick is reset on resume, so time
		// spent paused never shows up here.
		frameDelta = (int) (now - lastTick);
		lastTick = now;
		if (inputDelay > 0) {
			inputDelay--;
		}

		int prevFlags = comboCount;
		// Releases must be cleared before new presses are OR-ed in; the other order would drop a
		// tap whose press and release both arrive between two ticks.
		comboCount &= ~flagsReleased;
		comboCount |= flagsQueued;
		// keys that went down since the previous frame
		cursorCol = cursorRow = comboCount & ~prevFlags;
		// A release is kept for the next frame only when the same key was also queued in this
		// frame. Because releases are applied before queued presses, a key pressed and released
		// within one frame still shows as held for exactly one frame, and is cleared on the
		// following tick.
		flagsReleased &= flagsQueued;
		flagsQueued = 0;
		// dirty is false only while runFrame is running and is set back to true once the frame
		// finishes.
		dirty = false;
		// runFrame repeats within a single tick for as long as paused2 stays set, so nothing else
		// is polled until it clears.
		do {
			runFrame();
		} while (paused2);

		dirty = true;
	}

	/**
	 * Runs the entry work for a state and then makes it the current mode. Code within a case that
	 * reads mode still sees the previous value, so the mode != 6 test in case 23 refers to the
	 * state being left.
	 */
	private static void setState2(int state) {
		switch (state) {
			default:
				break;
			case 1:
				TileLayer tile;
				(tile = sprites[0]).loadFromResource("/logo.png");
				pending = 3000;
				drawScreen();
				TileLayer.setRenderer(currentBoard);
				tile.drawCells(0, 88, 104, 0);
				break;
			case 2:
				// Releases the image loaded in state 1, which means state 2 assumes state 1 came
				// before it.
				sprites[0].release();

				(tile = sprites[1]).loadFromResource("/wb.png");
				tile.flags |= 4096;
				pending = 3000;
				drawScreen();
				TileLayer.setRenderer(currentBoard);
				tile.drawCells(0, 88, 104, 0);
				break;
			case 3:
				TileLayer.setRenderer(currentBoard);
				sprites[54].drawCells(0, 0, 0, 0);
				sprites[53].drawFrame(saveSlot >= 0 ? saveSlot : 0, 88, 5, 1);
				pending = 3000;
				break;
			case 5:
				// Releases the image loaded in state 2.
				sprites[1].release();
				drawScreen();
				resetFlags(0);
				loadStep = 0;
				// The loading sequence gets four steps more than skippedCount.
				loadStepCount = skippedCount + 4;
				break;
			case 11:
				drawScreen();
				loadStep = 0;
				loadStepCount = 100;
				break;
			case 20:
				buildInfoBox();
				break;
			case 22:
				initList(-1, 628);
				pending = 6000;
				break;
			case 23:
				if (mode != 6) {
					short[] range;
					// blockRanges[0] is always marked, along with the range for currentIndex + 1.
					// With currentIndex at -1 both are range 0, and currentIndex may be at most 6
					// because blockRanges has 8 rows.
					for (int index = (range = blockRanges[0])[0]; index < range[1]; index++) {
						renderer.markBlock(index);
					}

					short[] range2;
					for (int index = (range2 = blockRanges[currentIndex + 1])[0]; index < range2[1]; index++) {
						renderer.markBlock(index);
					}

					// The order matters: unmarked blocks are released before the marked ones are
					// loaded, and the marks are cleared afterwards so the next pass starts from
					// nothing.
					renderer.releaseUnmarked();
					renderer.loadMarked();
					renderer.clearMarks();
					clearTemporary();
					clearCache();
					releaseImages();
					clearTrees();
					clearRefs();
					entityBuffer = null;
					pendingCount = 0;
					// The gc call comes after entityBuffer and the cached data have been dropped,
					// so those objects can be collected.
					System.gc();
				}

				loadStep = 0;
				sprites[54].loadFrame(86);
				sprites[53].loadFrame(84);
				drawScreen();
				TileLayer.setRenderer(currentBoard);
				sprites[54].drawCells(0, 0, 0, 0);
				sprites[53].drawFrame(saveSlot >= 0 ? saveSlot : 0, 88, 5, 1);
				resetFlags(1);
				loadStepCount = 0;
				loadStepCount = skippedCount;
				queueSound(4, true);
				break;
		}

		// nextState is cleared for every state, including values that fall through to default.
		mode = state;
		nextState = -1;
	}
}
