package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All screen, input, map, path and save state lives in static fields, so only one screen can exist
 * at a time.
 */
public final class MenuScreen implements Listener, Callback {
	private static boolean paused = false;
	private static int frameDelta;
	private static MenuScreen instance;
	static int heldKeys;
	private static int pressedKeys;
	private static int polledKeys;
	private static int flagsQueued;
	private static int flagsReleased;
	private static int inputDelay;
	private static long lastTick;
	static long frameCount = 0L;
	private static int subState;
	private static int mode;
	private static int previousMode;
	private static int pending;
	private static boolean repeatFrame = false;
	private static Graphics surface;
	private static Graphics backGraphics;
	private static boolean dirty;
	private static final String[] recordStoreNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
	static int cameraX;
	static int cameraY;
	private static int wrapX;
	private static int wrapY;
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
	private static FrameRect[] drawQueue = new FrameRect[24];
	private static int hudOffset;
	private static int hudTimer = 0;
	private static int hudValue;
	private static int hudTarget;
	private static int hudMax;
	private static int[] cameraBlocks = new int[32];
	private static byte[] cameraBlockVisited = new byte[8];
	private static int actionIndex = 0;
	private static int actionTimer = 0;
	private static int comboTimer = 0;
	private static int comboStep = 0;
	private static int comboLength = 0;
	private static Sprite focusActor;
	private static int focusOffsetX;
	private static int focusOffsetY;
	private static int delay;
	private static int startX;
	private static int startY;
	private static int targetX;
	private static int targetY;
	static Sprite[] actors = new Sprite[320];
	static int actorCount = 0;
	static int activeCount = 0;
	private static short[] spawnTable;
	private static int spawnCount;
	private static Sprite[] carriedActors = null;
	private static int carriedCount = 0;
	static Sprite player;
	static Sprite target;
	static Sprite companion;
	static Sprite enemy;
	private static int aimX;
	private static int aimY;
	private static int aimDir;
	private static int[] boundsRect = new int[4];
	static int flags;
	private static int selectedSlot = -1;
	private static Font textBuffer = new Font();
	private static short[] textLines;
	private static short[] commandSlots = new short[6];
	private static boolean[] blockFlags = {true, true, true, true, true, false, true, true, true, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false, false, false, false, false, false, false, false, false, false};
	private static int eventValue = Integer.MIN_VALUE;
	private static int eventTimer;
	private static int eventX;
	private static int eventY;
	private static int eventWidth;
	private static int eventHeight;
	private static int eventFrame;
	private static int eventStep;
	private static Font leftList = new Font();
	private static short[] leftItems;
	private static int leftIndex;
	private static int leftScroll;
	private static int leftCount;
	private static int leftTop;
	private static Font rightList = new Font();
	private static short[] rightItems;
	private static int rightIndex;
	private static int rightScroll;
	private static int rightCount;
	private static int rightTop;
	private static int listFocus;
	private static boolean listOpen = false;
	private static Font popupList = null;
	private static int popupY = -25;
	private static int popupScroll = 0;
	private static int popupHeight = 24;
	private static int popupWidth;
	private static Font scoreList = null;
	private static Font messageList = new Font();
	private static int messageIndex = -1;
	private static int messageTimer = 0;
	private static int hintIndex = -1;
	private static int hintTimer = 0;
	private static int bannerY = -29;
	private static int bannerTimer = 0;
	private static int bannerFrame = 0;
	public static int[] colorTable = null;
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
	private static int ownedItemCount;
	private static int detailLastPage = 0;
	private static int subPageHeight = 0;
	private static int holdKey = -1;
	private static int holdTimer = 0;
	private static int repeatTimer = 0;
	private static int lastKey = -1;
	static int firstStat;
	static int secondStat;
	static int thirdStat;
	private static int firstStatDraft;
	private static int secondStatDraft;
	private static int thirdStatDraft;
	private static int thirdStatFloor;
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
	private static byte[][] levelBonusItems = {{-1, -1}, {28, -1}, {27, 1, 28, -1},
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
	private static short[] softKeyActions = {297, 280, 297, 287, 297, 287, 581, 287};
	private static int menuRow;
	private static int menuColumn;
	private static int menuRows;
	private static boolean menuDirty;
	private static int[] listStack = new int[4];
	private static int[] listSelection = new int[4];
	private static int[] lineBuffer = new int[176];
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
	private static int languageIndex;
	public static Object sharedImage;
	private static Object backgroundImage;
	private static Object foregroundImage;
	private static Object redFont;
	private static Object shadowImage;
	private static short[] layerFlags;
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
	private static byte[][] chapterMaps;
	private static int mapX;
	private static int mapY;
	private static int cameraMaxX;
	private static int cameraMaxY;
	private static int mapCols;
	private static int mapRows;
	private static short[] tileTypes;
	private static byte[] tileFlags;
	private static int tileCount;
	private static int tileWidth;
	private static int tileHeight;
	static int viewX;
	static int viewY;
	private static int collisionWidth;
	private static int collisionHeight;
	private static int loadedMap;
	public static CommandReader scriptEngine;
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
	private static byte[] roomLinkTable;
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
	private static int[] soundResourceIds;
	private static long randomSeed;
	private static int saveState;
	private static int textListTitleId;
	private static int listTop;
	private static int listCount;
	private static int listCursor;
	private static Font listContainer;
	private static short[] listBuffer2;
	private static int listWidth;
	private static int listHeight;
	private static int listX;
	public static int listY;
	private static boolean autoSave;
	private static int dialogState;
	private static int dialogTimer;
	static int dialogResult;
	private static Sprite focusTarget;
	private static Sprite dialogItem;
	private static Font hintDialog;
	private static int hintX;
	static int hintY;
	private static int hintWidth;
	private static int hintHeight;
	private static int hintLine;
	private static int hintLines;
	private static int hintSpeed;
	private static int[] effectOffsets;
	private static boolean hintShown;
	private static Font effectList;
	private static short[] scrollBuffer;
	private static int lastCameraX;
	private static int lastCameraY;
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
	private static GameCanvas moreGames;

	static {
		byte[] circleOffsetsX = {11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
		byte[] circleOffsetsY = {0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
		pathTime = 0L;
		languageIndex = -1;
		layerFlags = new short[]{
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
		chapterMaps = new byte[][]{{0, 0, 30, 1, 1, 31, 2, 2, 32, 3, 3, 33, 4, 4, 34, 5, 5, 35, 6, 6, 36},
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
		roomLinkTable = new byte[60];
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
		soundResourceIds = new int[]{460, 461, 462, 463, 464, 465, 466, 467, 468, 469, 470, 471, 472, 461, 461};
		randomSeed = -1L;
		short[] optionLabelIds = new short[]{299, 298, 302, 301, 621, 622, 288};
		textListTitleId = -1;
		listTop = 0;
		listCount = 0;
		listCursor = 0;
		listContainer = new Font();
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
		String[] cheatCodes = new String[]{"1379", "9731", "9931", "9933", "9937",
				"7731", "7733", "7713", "7719", "7737"};
		String[] cheatNames = new String[]{"MAGIC POINT +100", "WIGGENWELD +1", "REVIVE +1", "DECOY +1",
				"GOD MODE", "END CHAPTER"};
		moreGames = null;
	}

	/**
	 * Registers this object as the single instance and enters state 0, which runs no entry work
	 * and only sets mode.
	 */
	public MenuScreen() {
		instance = this;
		enterMode(0);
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
				startSound(4, true);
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
		stopSound();
		if (mode == 13) {
			if (mode == 13) {
				disableMode(12);
				disableMode(2);
			}

			// Only when the player's third state slot is 18 is the player switched to action 7 and
			// mode 0 disabled.
			if (player.params[2] == 18) {
				player.setAction(Sprite.ACT_END);
				disableMode(0);
			}

			hintShown = false;
			enableMode(3);
		}

		resetInput(10);
	}

	/**
	 * heldKeys is the held-key set: a bit stays on from the tick its press is queued until the
	 * tick its release is applied.
	 */
	private static boolean hasFlagDown(int flag) {
		if ((heldKeys & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks pressedKeys, which holds only the keys that went down this frame, not the keys still
	 * held.
	 */
	static boolean hasFlagJustPressed(int flag) {
		if ((pressedKeys & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * polledKeys holds the same newly pressed bits as pressedKeys when tick sets it.
	 */
	private static boolean hasFlagPressed(int flag) {
		if ((polledKeys & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears every key state and blocks queueInput for the given number of ticks.
	 */
	static void resetInput(int ticks) {
		inputDelay = ticks;
		heldKeys = 0;
		pressedKeys = 0;
		polledKeys = 0;
		flagsQueued = 0;
		flagsReleased = 0;
	}

	/**
	 * Input is discarded outright while inputDelay is positive, not deferred. In mode 19 it goes
	 * straight to moreGames and never reaches the key flags.
	 */
	public static void queueInput(int input) {
		if (inputDelay > 0) {
			return;
		}

		if (mode == 19) {
			moreGames.postKeys(input);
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

		int prevFlags = heldKeys;
		// Releases must be cleared before new presses are OR-ed in; the other order would drop a
		// tap whose press and release both arrive between two ticks.
		heldKeys &= ~flagsReleased;
		heldKeys |= flagsQueued;
		// keys that went down since the previous frame
		polledKeys = pressedKeys = heldKeys & ~prevFlags;
		// A release is kept for the next frame only when the same key was also queued in this
		// frame. Because releases are applied before queued presses, a key pressed and released
		// within one frame still shows as held for exactly one frame, and is cleared on the
		// following tick.
		flagsReleased &= flagsQueued;
		flagsQueued = 0;
		// dirty is false only while runFrame is running and is set back to true once the frame
		// finishes.
		dirty = false;
		// runFrame repeats within a single tick for as long as repeatFrame stays set, so nothing else
		// is polled until it clears.
		do {
			runFrame();
		} while (repeatFrame);

		dirty = true;
	}

	/**
	 * Runs the entry work for a state and then makes it the current mode. Code within a case that
	 * reads mode still sees the previous value, so the mode != 6 test in case 23 refers to the
	 * state being left.
	 */
	private static void enterMode(int state) {
		switch (state) {
			default:
				break;
			case 1:
				TileLayer tile;
				(tile = sprites[0]).loadFromResource("/logo.png");
				pending = 3000;
				clearBackBuffer();
				TileLayer.setRenderer(backGraphics);
				tile.drawCells(0, 88, 104, 0);
				break;
			case 2:
				// Releases the image loaded in state 1, which means state 2 assumes state 1 came
				// before it.
				sprites[0].release();

				(tile = sprites[1]).loadFromResource("/wb.png");
				tile.flags |= 4096;
				pending = 3000;
				clearBackBuffer();
				TileLayer.setRenderer(backGraphics);
				tile.drawCells(0, 88, 104, 0);
				break;
			case 3:
				TileLayer.setRenderer(backGraphics);
				sprites[54].drawCells(0, 0, 0, 0);
				sprites[53].drawFrame(languageIndex >= 0 ? languageIndex : 0, 88, 5, 1);
				pending = 3000;
				break;
			case 5:
				// Releases the image loaded in state 2.
				sprites[1].release();
				clearBackBuffer();
				resetFlags(0);
				loadStep = 0;
				// The loading sequence gets four steps more than skippedCount.
				loadStepCount = skippedCount + 4;
				break;
			case 11:
				clearBackBuffer();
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
					short[] sharedRange;
					// blockRanges[0] is always marked, along with the range for currentIndex + 1.
					// With currentIndex at -1 both are range 0, and currentIndex may be at most 6
					// because blockRanges has 8 rows.
					for (int index = (sharedRange = blockRanges[0])[0]; index < sharedRange[1]; index++) {
						scriptEngine.markBlock(index);
					}

					short[] levelRange;
					for (int index = (levelRange = blockRanges[currentIndex + 1])[0]; index < levelRange[1]; index++) {
						scriptEngine.markBlock(index);
					}

					// The order matters: unmarked blocks are released before the marked ones are
					// loaded, and the marks are cleared afterwards so the next pass starts from
					// nothing.
					scriptEngine.releaseUnmarked();
					scriptEngine.loadMarked();
					scriptEngine.clearMarks();
					clearTemporary();
					clearActors();
					releaseImages();
					clearTrees();
					clearRefs();
					carriedActors = null;
					carriedCount = 0;
					// The gc call comes after carriedActors and the cached data have been dropped,
					// so those objects can be collected.
					System.gc();
				}

				loadStep = 0;
				sprites[54].loadFrame(86);
				sprites[53].loadFrame(84);
				clearBackBuffer();
				TileLayer.setRenderer(backGraphics);
				sprites[54].drawCells(0, 0, 0, 0);
				sprites[53].drawFrame(languageIndex >= 0 ? languageIndex : 0, 88, 5, 1);
				resetFlags(1);
				loadStepCount = 0;
				loadStepCount = skippedCount;
				startSound(4, true);
				break;
		}

		// framesInState is cleared for every state, including values that fall through to default.
		mode = state;
		framesInState = -1;
	}

    private static int cursorIndex;
    private static int framesInState;
    private static int modeAfterLoad;
    private static Image backImage;
    private static final String[] optionKeys = new String[] { "HPDH_OPTIONS", "HPDH_SAVE" };
    private static int stepCounter;
    private static boolean active;
    private static int lastViewTop;
    private static int bufferTop;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int cameraBlockCount = 0;
    private static int firstSelectableIndex = 0;
    static Sprite targetMarker;
    static Sprite aimMarker;
    private static int arrivalX;
    private static int arrivalY;
    private static int arrivalFacing;
    private static int[] arrivalNodeIds = new int[4];
    private static int lastPointerIndex = -1;
    static byte[] itemCounts = new byte[41];
    private static short[] leftTextLines;
    private static boolean[] selectedFlags;
    private static boolean detailOpen;
    private static boolean animating = false;
    public static int pendingAlerts = 0;
    private static short[][] menuLayout = new short[][] { { 317, 279, 276, 277, 278, 280 }, { 281, 274, 319, 320 }, { 321, 322, 323, 324, 325, 326, 327 }, { 545, 546, 547, 548, 549, 550, 551, 552, 553, 554, 555, 556, 557, 558, 559, 560, 561, 562 } };
    private static int listIndex;
    private static int menuScroll;
    private static int animFrame;
    private static boolean busy;
    private static int[] cosineTable = new int[91];
    private static int[] levelTable;
    private static Font iconFont;
    public static Object bodyFont;
    private static Object blueFont;
    private static Object orangeFont;
    private static Object headingFont;
    private static int coinCount;
    private static int currentTile;
    private static int pendingSelection;
    private static int levelStreamId;
    private static int mapStreamId;
    private static byte[] tileMap;
    private static int mapWidthTiles;
    private static int mapHeightTiles;
    private static int mapCells;
    static int mapWidthPixels;
    static int mapHeightPixels;
    private static byte[] collisionGrid;
    private static int tileLayerIndex;
    private static int hitCount;
    private static short persistentCount;
    public static int eventId;
    public static int waypointX;
    public static int waypointY;
    private static int gameMode;
    static int dragState;
    private static int comboState;
    static int stateTimer;
    static boolean inputLocked;
    private static int[] actionTimers;
    private static int[] slotKinds;
    private static int[][] slotGoals;
    private static int[] slotCooldown;
    private static int eventSource;
    private static int eventTarget;
    private static int frameCounter;
    private static byte soundFlags;
    private static AudioPlayer audio = new AudioPlayer();
    private static int idleCounter;
    static int runningHints;
    private static int effectMask;
    static int hintPhase;
    private static int hintStep;
    private static int chargeLevel;
    private static int alertMask;

    /**
     * Advances one frame of the screen state machine selected by mode. An exception from any step
     * ends the frame without leaving this method.
     */
    private static synchronized void runFrame() {
        try {
            repeatFrame = false;
            // Both counters grow by one every frame. Mode 11 runs one load step per value of
            // framesInState.
            animTick++;
            framesInState++;

            // The pause sound is queued under audio mode 1, and the mode is then set back to 0.
            if (isPauseState()) {
                audio.setMode(1);
                startSound(4, true);
                audio.setMode(0);
            }

            switch (mode) {
            case 0: {
                // The buffer size and cursor bounds share the 176 by 208 screen size that
                // clearBackBuffer fills.
                backImage = ImageLoader.createBuffer(176, 208);
                bufferWidth = 176;
                bufferHeight = 208;
                backGraphics = backImage.getGraphics();

                for (int i = 0; i < 80; i++) {
                    sprites[i] = new TileLayer(layerFlags[i]);
                }

                byte[] cosBytes = ResourceStream.loadBytes(74);
                int idx = 0;

                // Little-endian 32-bit values
                for (int k = 0; k < cosineTable.length; k++) {
                    // Four bytes per value, low byte first. Bytes 0x10, 0x01, 0x00, 0x00 give
                    // 0x110, which is 272. All 91 values need 364 bytes.
                    cosineTable[k] = (cosBytes[idx] & 0xff)
                               | ((cosBytes[idx + 1] & 0xff) << 8)
                               | ((cosBytes[idx + 2] & 0xff) << 16)
                               | ((cosBytes[idx + 3] & 0xff) << 24);
                    idx += 4;
                }

                ImageLoader.prepare(ResourceStream.load("/hdr"));
                iconFont = new Font("");

                byte[] bodyFontImage = ResourceStream.loadBytes(76);
                byte[] bodyFontMetrics = ResourceStream.loadBytes(75);
                // headingFont is set again below from the heading font. Only bodyFont keeps
                // this first font.
                headingFont = bodyFont = ImageLoader.createFont(ImageLoader.decodeImage(bodyFontImage, bodyFontImage.length), bodyFontMetrics);
                ImageLoader.prepare(bodyFont);
                // redFont is likewise replaced below, while blueFont keeps this image.
                redFont = blueFont = ImageLoader.prepare(loadImage(bodyFontImage, ResourceStream.loadBytes(77)));

                orangeFont = ImageLoader.prepare(loadImage(bodyFontImage, ResourceStream.loadBytes(78)));
                byte[] headingFontImage = ResourceStream.loadBytes(80);
                byte[] headingFontMetrics = ResourceStream.loadBytes(79);
                headingFont = ImageLoader.createFont(ImageLoader.decodeImage(headingFontImage, headingFontImage.length), headingFontMetrics);
                ImageLoader.prepare(headingFont);
                redFont = ImageLoader.prepare(loadImage(headingFontImage, ResourceStream.loadBytes(81)));
                openMoreGames();

                // Failure to load either sprite set is ignored, and startup continues.
                try {
                    ResourceStream stream = new ResourceStream(82);
                    sprites[0].loadData(stream);
                    stream.close();
                    ResourceStream stream2 = new ResourceStream(83);
                    sprites[1].loadData(stream2);
                    stream2.close();
                    sprites[17].loadFrame(130);
                } catch (Exception e) { }

                soundFlags |= 2;
                saveOrLoadSlot(0, false);
                languageIndex = ImageLoader.validLanguage(languageIndex);
                enterMode(1);
                return;
            }

            case 1:
                // Splash timing: pending drops by frameDelta each frame. Mode 1 leads to 2, then
                // to the loader in mode 5.
                pending -= frameDelta;
                if (pending <= 0) {
                    enterMode(2);
                }
                return;

            case 2:
                pending -= frameDelta;
                if (pending <= 0) {
                    enterMode(5);
                }
                return;

            case 3:
                pending -= frameDelta;
                // Either the key or the timer ends this screen.
                if (hasFlagPressed(0x1010) || pending <= 0) {
                    enterMode(6);
                }
                return;

            case 5:
                // Each load step is bracketed by garbage collections, so only one step's
                // allocations are live at a time.
                System.gc();
                try {
                    if (loadStep == 0) {
                        ImageLoader.setLanguage(languageIndex);
                        ImageLoader.initStrings(8);
                    } else if (loadStep == 1) {
                        audio.attach(instance);
                    } else if (loadStep == 2) {
                        // no work in this step
                    } else if (loadStep == 3) {
                        scriptEngine = new CommandReader(instance);
                        scriptEngine.setup(Defaults.config);
                        scriptEngine.reset();
                        scriptEngine.clear();
                        scriptEngine.flush();
                    } else if (loadStep < loadStepCount) {
                        processNextPending();
                    } else if (loadStep == loadStepCount) {
                        saveOrLoadSlot(0, true);
                        enterMode(3);
                    }
                    // loadStep is only advanced after its step completes. A step that throws is
                    // retried on the next frame.
                    loadStep++;
                } catch (Exception e) { }

                System.gc();
                return;

            case 6:
                // Confirm moves to mode 23. Sound is turned on only if flag 0x20 is part of the
                // press.
                if (hasFlagPressed(0x880060)) {
                    setSoundOn(hasFlagPressed(0x20));
                    resetInput(0);
                    enterMode(23);
                }
                return;

            case 7: {
                ImageLoader.prepare(headingFont);
                int rowStep = ImageLoader.getHeight() + 4;

                // Confirm is ignored while busy.
                if (hasFlagDown(0x1010)) {
                    if (busy) {
                        return;
                    }

                    resetInput(0);
                    runMenuCommand(menuLayout[listStack[listIndex]][listSelection[listIndex]]);
                } else if (hasFlagPressed(0x8203)) {
                    // Navigation is ignored while busy, and in list 2 when coinCount is 1 or less.
                    if (busy || listStack[listIndex] == 2 && coinCount <= 1) {
                        return;
                    }

                    // Rows that fit in the 62-pixel list area. With a 10-pixel font, the step is
                    // 14, which gives 4 visible rows.
                    int visible = 62 / rowStep;
                    int count = menuLayout[listStack[listIndex]].length;
                    int dir = hasFlagPressed(513) ? -1 : 1;

                    // Moving up from the first entry of a list longer than the window scrolls to
                    // the last page, and the selection wraps to the last entry.
                    if (count > visible && listSelection[listIndex] == 0 && dir < 0) {
                        menuScroll = count - visible;
                        listSelection[listIndex] = count;
                    }

                    listSelection[listIndex] = (listSelection[listIndex] + dir + count) % count;
                    // The skip loop below only stops on an entry that passes every test. At least
                    // one entry in the list must be available, or the loop never ends.
                    short itemId = menuLayout[listStack[listIndex]][listSelection[listIndex]];

                    // Skip entries that are hidden or unavailable
                    for (; itemId < 0 || itemId == 279 && !moreGames.isReady() || itemId == 281 && currentMapId == -1 || itemId == 319 && coinCount <= 0 || listStack[listIndex] == 2 && isBitClear(itemId - 321);
                            itemId = menuLayout[listStack[listIndex]][listSelection[listIndex]]) {
                        listSelection[listIndex] = (listSelection[listIndex] + dir + count) % count;
                    }

                    // Keeps the selected row inside the window. With 4 visible rows and entry 5
                    // selected, menuScroll becomes 2, showing entries 2 to 5.
                    if (listSelection[listIndex] >= count && dir < 0) {
                        menuScroll = 1 + listSelection[listIndex] - visible;
                    } else if (listSelection[listIndex] >= visible && dir > 0) {
                        menuScroll = 1 + listSelection[listIndex] - visible;
                    } else if (listSelection[listIndex] < menuScroll) {
                        menuScroll = listSelection[listIndex];
                    }

                    resetInput(0);
                } else if (hasFlagPressed(0x880060)) {
                    // Two soft-key actions per list, selected by whether 0x880040 is pressed. 297
                    // acts on the highlighted entry, and values of 0 or less do nothing.
                    short softKeyAction = softKeyActions[(listStack[listIndex] << 1) + (hasFlagPressed(0x880040) ? 1 : 0)];
                    resetInput(0);
                    if (softKeyAction == 297) {
                        runMenuCommand(menuLayout[listStack[listIndex]][listSelection[listIndex]]);
                    } else if (softKeyAction > 0) {
                        runMenuCommand(softKeyAction);
                    }
                }

                // Cycles through 0 to frameCount - 1 of the first animation in sprite set 2.
                animFrame = ++animFrame % sprites[2].getGroupSize(0);
                resetInput(0);
                return;
            }

            case 8:
                // Only a hold that includes 0x1030 starts a new game from level 0. Any other
                // matching hold returns to the menu.
                if (hasFlagJustPressed(0x881070)) {
                    if (hasFlagJustPressed(0x1030)) {
                        stopSound();
                        clearState();
                        loadAllBlocks();
                        resetLevelItems(0);
                        startLevel(0);
                    } else {
                        enterMode(7);
                        resetInput(0);
                    }
                }
                return;

            case 9:
                if (hasFlagPressed(0x1030)) {
                    enterMode(22);
                } else if (hasFlagPressed(0x880040)) {
                    enterMode(7);
                    resetInput(0);
                }
                return;

            case 10:
                if (hasFlagPressed(0x20)) {
                    resetInput(0);
                    audio.stopAll();
                    // buttonData holds nine shorts per entry, and field 3 is the target. Entry 2
                    // reads index 21.
                    travelTo(buttonData[currentIndex * 9 + 3], false);
                }
                handleListScroll();
                return;

            case 11:
                try {
                    // Before switching tiles, the current tile's state is saved, unless
                    // currentTile holds the Integer.MIN_VALUE "no tile" value.
                    if (framesInState == 0) {
                        if (currentTile != Integer.MIN_VALUE) {
                            clearTemporary();
                            saveLevelState(true);
                        }
                        currentTile = pendingSelection;
                        clearActors();
                        loadStep = 5;
                    } else if (framesInState == 1) {
                        for (int i = 0; i < 80; i++) {
                            TileLayer tile;
                            if ((tile = sprites[i]) != null) {
                                tile.release();
                            }
                        }

                        System.gc();

                        try {
                            ResourceStream stream = new ResourceStream(levelStreamId);
                            // Level header: a level code index, then a tile count with that many
                            // shorts, then the map width and height in tiles. Counts and sizes are
                            // read as unsigned bytes.
                            tileLayerIndex = levelCodes[stream.read()];
                            tileTypes = new short[tileCount = stream.read() & 0xff];

                            for (int i = 0; i < tileCount; i++) {
                                tileTypes[i] = stream.readShort();
                            }

                            mapWidthTiles = stream.read() & 0xff;
                            mapHeightTiles = stream.read() & 0xff;
                            mapCells = mapWidthTiles * mapHeightTiles;
                            // Tiles are 32 pixels, so 10 tiles give 320 pixels.
                            mapWidthPixels = mapWidthTiles << 5;
                            mapHeightPixels = mapHeightTiles << 5;
                            // Camera limits are the map size less the 176 by 186 view. A
                            // 320-pixel-wide map gives cameraMaxX 144.
                            cameraMaxX = mapWidthPixels - 176;
                            cameraMaxY = mapHeightPixels - 186;
                            // Two bytes per map cell.
                            tileMap = ResourceStream.readBytes(stream, mapCells << 1, new byte[mapCells << 1]);
                            // The collision grid has four cells per tile on each axis, 8 pixels
                            // each. A 10 by 8 tile map gives 40 by 32 cells, which is 1280 bytes.
                            collisionWidth = mapWidthTiles << 2;
                            collisionHeight = mapHeightTiles << 2;
                            clearBytes(collisionGrid = new byte[collisionWidth * collisionHeight]);
                            stream.close();
                        } catch (Exception e) { }

                        loadStep = 10;
                    } else if (framesInState == 2) {

                        try {
                            int foundPlayer = 0;
                            ResourceStream stream = new ResourceStream(mapStreamId);
                            SaveStream cache = new SaveStream();
                            // Cached state is restored only when re-entering play (modeAfterLoad 13) on a
                            // tile that has a cache entry. Otherwise every node starts from the
                            // level data.
                            int hasCache = modeAfterLoad == 13 && cacheBytes[currentTile] != null ? 1 : 0;

                            if (hasCache != 0) {
                                cache.wrap(cacheBytes[currentTile]);
                            }

                            // Persistent nodes are numbered 1, 2, 3 in stream order. The cached
                            // buffer is read in that same order, so its contents only line up if
                            // the level stream lists persistent nodes in the order they had when
                            // it was saved.
                            persistentCount = 0;

                            while (stream.available() > 0) {
                                int opcode;
                                switch (opcode = stream.read() & 0xff) {
                                case 0: {
                                    Sprite node = createNode(0).load(stream);

                                    if (player == null) {
                                        foundPlayer = 1;
                                        player = node;
                                        arrivalX = node.x;
                                        arrivalY = player.y;
                                        arrivalFacing = player.params[0];
                                    }
                                    break;
                                }

                                case 1: {
                                    int x = stream.readShort();
                                    int y = stream.readShort();
                                    int fill = 1 + stream.read();
                                    int w = stream.readShort();
                                    int h = stream.readShort();
                                    // The fill value is 1 plus the read byte, cast to byte. A
                                    // stored 255 gives 256, which wraps to 0.
                                    byte fillValue = (byte) fill;
                                    int bottom = y + h;
                                    short top = (short) y;
                                    int right = x + w;
                                    short left = (short) x;

                                    // Collision grid cells are 8 pixels; edges round to the nearest cell
                                    int x0;
                                    // An edge rounds up to the next cell only when its remainder
                                    // is above 4. For example, 13 gives cell 2 and 12 gives cell
                                    // 1. Negative coordinates leave a negative remainder and
                                    // truncate toward zero, and the clamps below then pull them to
                                    // 0.
                                    if (x % 8 > 4) {
                                        x0 = left / 8 + 1;
                                    } else {
                                        x0 = left / 8;
                                    }

                                    int x1;
                                    if (right % 8 > 4) {
                                        x1 = right / 8 + 1;
                                    } else {
                                        x1 = right / 8;
                                    }

                                    int y0;
                                    if (top % 8 > 4) {
                                        y0 = top / 8 + 1;
                                    } else {
                                        y0 = top / 8;
                                    }

                                    int y1;
                                    if (bottom % 8 > 4) {
                                        y1 = bottom / 8 + 1;
                                    } else {
                                        y1 = bottom / 8;
                                    }

                                    // Clamp the rectangle to 0..collisionWidth and
                                    // 0..collisionHeight. The end values are exclusive, so writes
                                    // stay inside collisionGrid.
                                    if (x0 < 0) {
                                        x0 = 0;
                                    }

                                    if (x1 < 0) {
                                        x1 = 0;
                                    }

                                    if (x0 > collisionWidth) {
                                        x0 = collisionWidth;
                                    }

                                    if (x1 > collisionWidth) {
                                        x1 = collisionWidth;
                                    }

                                    if (y0 < 0) {
                                        y0 = 0;
                                    }

                                    if (y1 < 0) {
                                        y1 = 0;
                                    }

                                    if (y0 > collisionHeight) {
                                        y0 = collisionHeight;
                                    }

                                    if (y1 > collisionHeight) {
                                        y1 = collisionHeight;
                                    }

                                    int idx = y0 * collisionWidth + x0;
                                    // rowSkip carries idx from one past the row's last filled cell
                                    // to x0 on the next row. With collisionWidth 40, x0 2 and x1
                                    // 5, three cells are written, then idx advances 37, for 40 per
                                    // row.
                                    int rowSkip = collisionWidth + x0 - x1;

                                    while (y0 < y1) {
                                        for (int col = x0; col < x1; idx++) {
                                            collisionGrid[idx] = fillValue;
                                            col++;
                                        }

                                        y0++;
                                        idx += rowSkip;
                                    }
                                    break;
                                }

                                case 50: {
                                    short treeId = stream.readShort();
                                    int animId = stream.readShort();
                                    int trigger = stream.read();
                                    int extraCount = stream.read();
                                    int[] extra = null;

                                    if (extraCount > 0) {
                                        extra = new int[extraCount];

                                        for (int k = 0; k < extraCount; k++) {
                                            extra[k] = stream.readShort();
                                        }
                                    }

                                    int found;
                                    // A positive treeId whose lookup succeeds replaces the stored
                                    // animation id. Integer.MIN_VALUE marks a failed lookup and
                                    // keeps the stored one.
                                    if (treeId > 0 && (found = lookupTree(5, treeId)) != Integer.MIN_VALUE) {
                                        animId = found;
                                    }

                                    // Trigger 0 events are skipped when restoring a tile whose
                                    // cacheDirty flag is set. Trigger 1 events are always added,
                                    // and any other trigger value adds nothing.
                                    if (trigger == 0) {
                                        if (hasCache != 0 && cacheDirty[currentTile] != 0) {
                                            break;
                                        }

                                        scriptEngine.addEvent(animId, extra, extraCount);
                                    } else if (trigger == 1) {
                                        scriptEngine.addEvent(animId, extra, extraCount);
                                    }
                                    break;
                                }

                                case 101: {
                                    // This record's payload of six shorts, 12 bytes, is read and
                                    // discarded to keep the stream aligned on the next opcode.
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    break;
                                }

                                case 102: {
                                    // This record's payload of five shorts and four bytes, 14
                                    // bytes, is read and discarded to keep the stream aligned.
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    stream.readShort();
                                    stream.read();
                                    stream.read();
                                    stream.read();
                                    stream.read();
                                    break;
                                }

                                case 103: {
                                    short left = stream.readShort();
                                    short top = stream.readShort();
                                    int right = left + stream.readShort();
                                    int bottom = top + stream.readShort();
                                    // Each action record takes four ints, so cameraBlocks's 32 slots
                                    // hold eight records. A ninth throws at the outer catch and
                                    // ends the parse. The first two values are stored less 176 and
                                    // 186, while right and bottom are absolute.
                                    int offset = cameraBlockCount << 2;
                                    cameraBlocks[offset++] = left - 176;
                                    cameraBlocks[offset++] = top - 186;
                                    cameraBlocks[offset++] = right;
                                    cameraBlocks[offset] = bottom;
                                    cameraBlockCount++;
                                    break;
                                }

                                default: {
                                    Sprite node;
                                    addNode(node = createNode(opcode).load(stream));

                                    if (node.isPersistent()) {
                                        // Each persistent node reads its own record from the
                                        // cached buffer as it is met. The buffer therefore holds
                                        // per-node state first, followed by the extra-node count
                                        // read after the stream ends.
                                        node.saveId = ++persistentCount;

                                        if (hasCache != 0) {
                                            node.restore(cache);
                                        }
                                    }

                                    // activeCount is taken from the index of the first node whose
                                    // opcode is outside this list. The test runs only while
                                    // activeCount is still 0.
                                    if (activeCount == 0 && opcode != 3 && opcode != 15 && opcode != 7 &&
                                            opcode != 50 && opcode != 52 && opcode != 14 && opcode != 53) {
                                        activeCount = actorCount - 1;
                                    }

                                    // firstSelectableIndex marks the first node whose opcode is
                                    // outside this shorter list. Per-frame actor updates in mode
                                    // 13 start from it.
                                    if (firstSelectableIndex == 0 && opcode != 3 && opcode != 15 && opcode != 50 &&
                                            opcode != 14 && opcode != 53) {
                                        firstSelectableIndex = actorCount - 1;
                                    }
                                    break;
                                }
                                }
                            }

                            stream.close();
                            System.gc();
                            // A player must exist by this point. It is either taken from an opcode
                            // 0 record in this stream or kept from an earlier load; otherwise this
                            // call throws and the rest of this step is abandoned.
                            player.setState(0);
                            if (hasCache != 0) {
                                // After the per-node records, the cache holds a count and then,
                                // for each extra node, a type byte and its state. These nodes are
                                // created and added on top of the level's own nodes.
                                short count = cache.readShort();

                                for (int k = 0; k < count; k++) {
                                    addNode(createNode(cache.readByte()).restore(cache));
                                }

                                cache.close();
                            }

                            // Without a player record, the player is placed at the node named by
                            // arrivalNodeIds[0] (its position and params[0]), and that entry is then
                            // set to -1 so it is used only once. If no such id is pending, the
                            // player keeps the saved cursorPos coordinates.
                            if (foundPlayer == 0) {
                                if (arrivalNodeIds[0] > 0) {
                                    Sprite node;

                                    if ((node = findNodeById(arrivalNodeIds[0])) != null) {
                                        arrivalX = node.x;
                                        arrivalY = node.y;
                                        arrivalFacing = node.params[0];
                                        player.place(arrivalX, arrivalY, arrivalFacing);
                                    }

                                    arrivalNodeIds[0] = -1;
                                } else {
                                    player.place(arrivalX, arrivalY, arrivalFacing);
                                }
                            } else {
                                player.place(arrivalX, arrivalY, arrivalFacing);
                            }

                            // Entities carried over from the previous area are re-added here. Type
                            // 9 entities move to the node named by arrivalNodeIds[1] or arrivalNodeIds[2],
                            // chosen by params[2], or to the player when that node is absent.
                            for (int k = 0; k < carriedCount; k++) {
                                if (carriedActors[k] != null) {
                                    Sprite node;
                                    if ((node = carriedActors[k]).type == 9) {
                                        int slot;
                                        if (node.params[2] == 0) {
                                            slot = 1;
                                        } else {
                                            slot = 2;
                                        }

                                        Sprite destination;
                                        if ((destination = findNodeById(arrivalNodeIds[slot])) != null) {
                                            node.moveTo(destination.x, destination.y);
                                            node.setFacing(destination.params[0]);
                                        } else {
                                            node.moveTo(player.x, player.y);
                                        }
                                    }

                                    addNode(node);
                                }
                            }

                            carriedActors = null;
                            carriedCount = 0;
                            active = true;
                        } catch (Exception e) { }

                        resetFlags(2);
                        loadStep = 15;
                    } else if (framesInState < 3 + skippedCount) {
                        processNextPending();
                        // loadStep serves as a progress percentage here, moving from 15 toward 95.
                        // With skippedCount 4 and framesInState 5, it is 15 + 80 * 2 / 4 = 55.
                        loadStep = 15 + (80 * (framesInState - 3)) / skippedCount;
                    } else if (framesInState == 3 + skippedCount) {
                        for (int i = 0; i < actorCount; i++) {
                            actors[i].init();
                        }

                        spawnCount = 0;
                        stopHint(-1);
                        if (modeAfterLoad == 13) {
                            addNode(player);
                            addNode(targetMarker = createNode(201));
                            addNode(aimMarker = createNode(202));
                            centerOnPlayer(true);
                            letterboxHeight = 0;
                            letterboxTarget = 0;
                            disableMode(9);
                            if (currentTile != Integer.MIN_VALUE) {
                                saveLevelState(false);
                            }

                            if (gameMode == 0) {
                                saveOrLoadSlot(1, true);
                            } else {
                                saveState(true);
                            }

                            saveOrLoadSlot(0, true);
                            scriptEngine.update();
                            clearSelection();
                            computeTargetPath();
                        } else {
                            // 88 and 104 are half of the 176 by 208 buffer, so the camera is
                            // centred on the screen's midpoint.
                            focusCamera(88, 104);
                        }

                        loadStep = 100;
                        inputLocked = false;
                    } else if (framesInState == 4 + skippedCount) {
                        enterPhase(false, modeAfterLoad);
                    }
                } catch (Exception e) { }
                return;

            case 12:
                player.place(arrivalX, arrivalY, arrivalFacing);
                enterPhase(false, 13);
                return;

            case 13: {
                hintStep++;

                // One bit per tutorial hint
                hintLoop:
                for (int bitIndex = 0; bitIndex < 23; bitIndex++) {
                    int bit = 1 << bitIndex;

                    if (isHintActive(bit)) {
                        switch (bit) {
                        case 2:
                            if (target != null && target.type == 2) {
                                // A marker node is placed on the focused target, on layer 2, with
                                // timer 62.
                                showHelpTip(2, 583, 0);
                                if ((focusTarget = target) == null) {
                                    stopHint(bit);
                                    break hintLoop;
                                }

                                (dialogItem = createNode(5)).timer = 62;
                                dialogItem.setAnimation(1);
                                dialogItem.x = focusTarget.x;
                                dialogItem.y = focusTarget.y;
                                dialogItem.state = 2;
                                addNode(dialogItem);
                            }
                            break;

                        case 4:
                            if (player.action == Sprite.ACT_TOOL && player.params[2] == 18) {
                                showHelpTip(4, 584, 0);
                            }
                            break;

                        case 32:
                            if (dragState == 1 && player.params[2] <= 62) {
                                showHelpTip(32, 587, 0);
                            }
                            break;

                        case 64:
                            if (dragState == 0 && player.params[2] <= 62 && popupItem == 0) {
                                showHelpTip(64, 589, 0);
                            }
                            break;

                        case 128:
                            if (dragState == 1 && player.params[2] <= 62 && popupItem == 1) {
                                showHelpTip(128, 590, 0);
                            }
                            break;

                        case 256:
                            if (!animating && dragState == 1 && player.params[2] <= 62 && itemCounts[3] > 0) {
                                showHelpTip(256, 591, 0);
                            }
                            break;

                        case 0x400:
                            if (dragState == 3 && itemCounts[1] > 0 && target != null && target.type == 12) {
                                showHelpTip(1024, 593, 0);
                            }
                            break;

                        case 0x800:
                            if (dragState == 1 && target != null && target.type == 12) {
                                showHelpTip(2048, 594, 0);
                            }
                            break;

                        case 0x1000:
                            if (popupItem == 2) {
                                showHelpTip(4096, 595, 0);
                            }
                            break;

                        case 0x10000:
                            if (dragState == 0) {
                                showHelpTip(65536, 599, 0);
                            }
                            break;

                        case 0x80000:
                            if (dragState == 0 && statPoints >= 100) {
                                showHelpTip(524288, 602, 0);
                            }
                            break;

                        default:
                            break;
                        }
                    } else if ((runningHints & bit) != 0) {
                        switch (bit) {
                        case 1:
                            effectMask = 0;
                            if (eventId != Integer.MIN_VALUE && waypointX >= 0 && waypointY >= 0) {
                                // An odd octant lies between two even ones, so it sets both
                                // neighbouring masks. An even octant sets one. The branch runs
                                // only when an event id is recorded and both event coordinates are
                                // non-negative.
                                int octant = octantOf(waypointX - player.x, waypointY - player.y);
                                int evenDir = ((octant / 2) << 1);
                                int oddDir = -1;
                                if ((octant & 1) != 0) {
                                    oddDir = (octant + 1) % 8;
                                }

                                // Java binds minus tighter than &, so the index is (5 - dir / 2) &
                                // 3. For octant 3, evenDir is 2, which gives index (5 - 1) & 3 =
                                // 0, and oddDir is 4, which gives (5 - 2) & 3 = 3. For octant 0
                                // the index is 5 & 3 = 1.
                                effectMask |= Sprite.maskTable[5 - (evenDir >> 1) & 3];
                                if (oddDir != -1) {
                                    effectMask |= Sprite.maskTable[5 - (oddDir >> 1) & 3];
                                }
                            }
                            continue;

                        case 2:
                            if (hasFlagDown(0x1010) && target == focusTarget) {
                                dismissHint(2);
                            }
                            continue;

                        case 4:
                            if (player.action == Sprite.ACT_TOOL && player.params[2] == 18) {
                                if (hintDialog != null) {
                                    startPage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    lastPointerIndex = 0;
                                    heldKeys = 0;
                                    hintDialog = null;
                                }

                                if (target != null && hitCount == target.shortData[4]) {
                                    dismissHint(4);
                                }
                            }
                            continue;

                        case 8:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintPhase = 8;
                                    setPendingFlags(197116);
                                    chargeLevel = 0;
                                }
                                break;

                            case 8:
                                if (target == null) {
                                    stopHint(bit);
                                } else if (player.action == Sprite.ACT_TOOL) {
                                    dismissHint(bit);
                                }

                                if (hasFlagDown(0x1010)) {
                                    if (chargeLevel < 10) {
                                        chargeLevel++;
                                    }
                                } else {
                                    chargeLevel = 0;
                                }
                                break;
                            }
                            continue;

                        case 16:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintPhase = 8;
                                    setPendingFlags(2088956);
                                    hintStep = 0;
                                }
                                break;

                            case 8:
                                if (focusTarget != null) {
                                    int dx = focusTarget.x - target.x;
                                    int dy = focusTarget.y - target.y;

                                    // The hint clears once the two nodes are less than 30 pixels
                                    // apart (900 is 30 squared).
                                    if (dx * dx + dy * dy < 900) {
                                        dismissHint(bit);
                                    }
                                } else {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 32:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    hintPhase = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (player.isBusy()) {
                                    hintDialog = ImageLoader.loadText(588, hintDialog);
                                    startPage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    dismissHint(32);
                                } else if (dragState == 1 && popupItem == 4) {
                                    // -131073 is ~0x20000, so any held flag except 0x20000 counts.
                                    if (hasFlagJustPressed(-131073)) {
                                        startPage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    }
                                } else {
                                    stopHint(32);
                                }
                                break;
                            }
                            continue;

                        case 64:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    hintPhase = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (popupItem != 0) {
                                    stopHint(64);
                                } else if (hasFlagJustPressed(0x20000)) {
                                    dismissHint(64);
                                } else if (hasFlagJustPressed(-131073)) {
                                    startPage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                }
                                break;
                            }
                            continue;

                        case 128:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog, 1, Integer.MIN_VALUE, 0);
                                    hintPhase = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (player.isMoving()) {
                                    dismissHint(128);
                                } else if (popupItem != 1) {
                                    stopHint(128);
                                } else if (hasFlagJustPressed(-131073)) {
                                    startPage(hintDialog, 1, Integer.MIN_VALUE);
                                }
                                break;
                            }
                            continue;

                        case 256:
                            if (hintDialog != null) {
                                startPage(hintDialog);
                                hintDialog = null;
                            }

                            dismissHint(256);
                            continue;

                        case 0x400:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintPhase = 8;
                                    startPath();
                                    setPendingFlags(1032190);
                                }
                                break;

                            case 8:
                                if (hasFlagJustPressed(43535)) {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 0x800:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintPhase = 8;
                                    setPendingFlags(2097150);
                                    (dialogItem = createNode(5)).timer = 62;
                                    dialogItem.setAnimation(0);
                                    dialogItem.x = player.x;
                                    dialogItem.y = player.y;
                                    dialogItem.state = 2;
                                    addNode(dialogItem);
                                }
                                break;

                            case 8:
                                if (hasFlagJustPressed(128)) {
                                    hintStep = 0;
                                    removeNode(dialogItem);
                                    hintPhase = 9;
                                }
                                break;

                            case 9:
                                // Ten frames after flag 128 is seen, the hint is dismissed.
                                if (hintStep >= 10) {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 0x1000:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintPhase = 2;
                                    setPendingFlags(198140);
                                }
                                break;

                            case 2:
                                if (dragState == 3 || dragState == 4) {
                                    hintPhase = 3;
                                } else if (popupItem != 2) {
                                    stopHint(4096);
                                } else if (hasFlagJustPressed(-131073)) {
                                    startPage(hintDialog);
                                }
                                break;

                            case 3:
                                if (hasFlagJustPressed(43535)) {
                                    dismissHint(4096);
                                }
                                break;
                            }
                            continue;

                        case 8192:
                            switch (hintPhase) {
                            case 1:
                                setPendingFlags(2097150);
                                hintPhase = 5;
                                lastCameraX = cameraX;
                                lastCameraY = cameraY;
                                focusAt(focusTarget.x, focusTarget.y);
                                break;

                            case 4:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintDialog = null;
                                }

                                if ((flags & 2) == 0) {
                                    hintPhase = 11;
                                    focusActor(player, 0, 0);
                                    dismissHint(bit);
                                }
                                break;

                            case 5:
                                // The camera has settled when it stays at the same position for
                                // two frames in a row. The hint then waits on hintStep.
                                if (cameraX == lastCameraX && cameraY == lastCameraY) {
                                    hintPhase = 10;
                                    hintStep = 0;
                                }

                                lastCameraX = cameraX;
                                lastCameraY = cameraY;
                                break;

                            case 10:
                                // hintStep grows once per frame, so this waits six frames after
                                // the camera settles.
                                if (hintStep >= 6) {
                                    hintPhase = 4;
                                }
                                break;
                            }
                            continue;

                        case 16384:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintDialog = null;
                                    setPendingFlags(2097150);
                                }

                                if ((flags & 2) == 0) {
                                    hintPhase = 5;
                                    lastCameraX = cameraX;
                                    lastCameraY = cameraY;
                                    focusAt(focusTarget.x, focusTarget.y);
                                }
                                break;

                            case 5:
                                if (cameraX == lastCameraX && cameraY == lastCameraY) {
                                    hintPhase = 10;
                                    hintStep = 0;
                                }

                                lastCameraX = cameraX;
                                lastCameraY = cameraY;
                                break;

                            case 10:
                                if (hintStep >= 6) {
                                    focusActor(player, 0, 0);
                                    dismissHint(bit);
                                }
                                break;
                            }
                            continue;

                        case 65536:
                            switch (hintPhase) {
                            case 1:
                                if (hintDialog != null) {
                                    startPage(hintDialog);
                                    hintPhase = 2;
                                    setPendingFlags(197118);
                                }
                                break;

                            case 2:
                                if (hasFlagJustPressed(32)) {
                                    dismissHint(bit);
                                }
                                break;
                            }
                            // Unlike the other running hints, which end with continue, this one
                            // breaks, so after its own switch it also runs the shared hintPhase
                            // switch below in the same frame.
                            break;

                        case 524288:
                        case 1048576:
                        case 2097152:
                            break;

                        default:
                            continue;
                        }

                        // Shared step sequence for hints that break out of the switch above. Step
                        // 1 shows the dialog and moves to 2. Step 2 waits for flag 32 and moves to
                        // 7. Step 7 dismisses the hint once bit 16 of flags is clear.
                        switch (hintPhase) {
                        case 1:
                            if (hintDialog != null) {
                                startPage(hintDialog);
                                hintPhase = 2;
                                setPendingFlags(2097150);
                            }
                            break;

                        case 2:
                            if (hasFlagJustPressed(32)) {
                                hintPhase = 7;
                            }
                            break;

                        case 7:
                            if ((flags & 16) == 0) {
                                dismissHint(bit);
                            }
                            break;
                        }
                    }
                }

                // pendingAlerts is cleared before the actor updates so that each frame's count
                // starts at zero. Actors before firstSelectableIndex are not updated here.
                pendingAlerts = 0;
                for (int index = firstSelectableIndex; index < actorCount; index++) {
                    actors[index].update();
                }

                // An alert is shown when an alarm raised one, or when more alerts are pending than
                // itemCounts[5].
                if (pendingAlerts > 0) {
                    if (Sprite.alarmRaised()) {
                        openMenu(318, 1, 289, 1, 2);
                    } else if (itemCounts[5] < pendingAlerts) {
                        openMenu(318, 1, 289, 1, 2);
                    }
                }

                scriptEngine.update();
                updateFocus();
                updateCamera();
                processInput();
                switch (dragState) {
                case 0:
                    if (isOptionSet(0) && player.params[2] <= 31 && player.params[5] == 0 && itemCounts[2] > 0) {
                        selectPopupItem(0, 1, 3);
                    } else {
                        selectPopupItem(0, 2, 3);
                        if (isOptionSet(2) && itemCounts[0] > 0) {
                            selectPopupItem(2, 1, 2);
                        }
                    }
                    break;

                case 1:
                case 2:
                    if (isOptionSet(0) && player.params[2] <= 31 && player.params[5] == 0 && itemCounts[2] > 0) {
                        selectPopupItem(0, 1, 3);
                    } else {
                        selectPopupItem(0, 2, 3);
                        if (!player.isMoving() && !player.isBusy()) {
                            if (isOptionSet(1) && target != null && target.type == 33 && itemCounts[4] > 0) {
                                selectPopupItem(1, 1, 2);
                            } else if (isOptionSet(4) && (player.params[10] & 16384) != 0) {
                                selectPopupItem(4, 1, 2);
                            }
                        }
                    }

                    // States 2 and 4 end after stateTimer reaches 10. Comboing (comboState 1)
                    // chains into triggerCombo, and state 2 otherwise returns to 0.
                    if (dragState == 2) {
                        if (stateTimer >= 10) {
                            if (comboState == 1) {
                                resetLevel();
                            } else {
                                setState(0);
                            }
                        }
                    }
                    break;

                case 4:
                    if (stateTimer >= 10) {
                        if (comboState == 1) {
                            resetLevel();
                        } else {
                            setState(comboState);
                        }
                    }
                    break;
                }

                stateTimer++;

                // Three goal slots are checked, but only those with an id and at level 1. slotKinds
                // picks the goal kind.
                for (int i = 0; i < 3; i++) {
                    if (slotIds[i] != -1 && slotLevel[i] == 1) {
                        int id = slotIds[i];
                        int kind = slotKinds[i];
                        int level = slotLevel[i];
                        int[] items = slotGoals[i];

                        if (level == 1) {
                            boolean ok = true;

                            switch (kind) {
                            case 1:
                                if (slotCooldown[i] <= 0) {
                                    // items holds groups of four ints: kind, subject, need,
                                    // progress. Only kind 4 entries are checked, and the first
                                    // unmet one stops the scan.
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int need = items[j + 2];
                                            if (items[j + 3] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    // When every goal is met, completion is delayed by ten frames.
                                    // While the countdown runs the goals are not re-checked, and
                                    // at zero the slot moves to level 2.
                                    if (ok) {
                                        slotCooldown[i] = 10;
                                    }
                                } else {
                                    slotCooldown[i]--;
                                    if (slotCooldown[i] <= 0) {
                                        setSlot(i, id, 2);
                                    }
                                }
                                break;

                            case 4:
                                if (slotCooldown[i] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4 && items[j + 3] != 1) {
                                            ok = false;
                                            break;
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[i] = 10;
                                    }
                                } else {
                                    slotCooldown[i]--;
                                    if (slotCooldown[i] <= 0) {
                                        setSlot(i, id, 2);
                                    }
                                }
                                break;

                            case 7:
                                if (slotCooldown[i] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int subject = items[j + 1];
                                            int need = items[j + 2];

                                            // Progress is counted here as well, but only for a
                                            // type 2 event source whose target matches the entry's
                                            // subject.
                                            if (eventSource == 2 && subject == eventTarget) {
                                                items[j + 3]++;
                                            }

                                            if (items[j + 3] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[i] = 10;
                                    }
                                } else {
                                    slotCooldown[i]--;
                                    if (slotCooldown[i] <= 0) {
                                        setSlot(i, id, 2);
                                    }
                                }
                                break;

                            case 8:
                                if (slotCooldown[i] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int subject = items[j + 1];
                                            // Needs are stored in hundreds, so a need of 3 is
                                            // compared against 300.
                                            int need = items[j + 2] * 100;

                                            switch (subject) {
                                            case 0:
                                                if (firstStat < need) {
                                                    ok = false;
                                                }
                                                break;

                                            case 1:
                                                if (secondStat < need) {
                                                    ok = false;
                                                }
                                                break;

                                            case 2:
                                                if (thirdStat < need) {
                                                    ok = false;
                                                }
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[i] = 10;
                                    }
                                } else {
                                    slotCooldown[i]--;
                                    if (slotCooldown[i] <= 0) {
                                        setSlot(i, id, 2);
                                    }
                                }
                                break;

                            case 13:
                                if (slotCooldown[i] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4 && items[j + 3] != 1) {
                                            ok = false;
                                            break;
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[i] = 10;
                                    }
                                } else {
                                    slotCooldown[i]--;
                                    if (slotCooldown[i] <= 0) {
                                        setSlot(i, id, 2);
                                    }
                                }
                                break;

                            case 16:
                                // This kind completes at once with no cooldown. It requires every
                                // listed node's state[6] to equal its state[9].
                                for (int j = 0; j < items.length; j += 4) {
                                    Sprite item;
                                    if (items[j] == 4 && (item = findNodeById(items[j + 1])).shortData[6] != item.shortData[9]) {
                                        ok = false;
                                        break;
                                    }
                                }

                                if (ok) {
                                    setSlot(i, id, 2);
                                }
                                break;

                            case 17:
                                if (slotCooldown[i] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int need = items[j + 2];
                                            if (items[j + 3] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[i] = 10;
                                    }
                                } else {
                                    slotCooldown[i]--;
                                    if (slotCooldown[i] <= 0) {
                                        setSlot(i, id, 2);
                                    }
                                }
                                break;

                            case 18:
                                if (slotCooldown[i] <= 0) {
                                    for (int j = 0; j < items.length; j += 4) {
                                        if (items[j] == 4) {
                                            int subject = items[j + 1];
                                            int need = items[j + 2];
                                            // The subject indexes itemCounts, so it must be below
                                            // 41.
                                            if (itemCounts[subject] < need) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                    }

                                    if (ok) {
                                        slotCooldown[i] = 10;
                                    }
                                } else {
                                    slotCooldown[i]--;
                                    if (slotCooldown[i] <= 0) {
                                        setSlot(i, id, 2);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                frameCounter++;
                alertTimer++;
                // Only while still in play: a page or banner opened this frame (mode 14) would not
                // take the alert's page, so the alert waits for play instead of being lost.
                if (alertMask != 0 && mode == 13) {
                    // At most one alert is queued per frame, and queuing one resets alertTimer.
                    // Bits 7 to 17 wait until more than 10 frames have passed since the last
                    // alert.
                    for (int alertBit = 0; alertBit < 18; alertBit++) {
                        if (alertTimer <= 10 && alertBit > 6) {
                            break;
                        }

                        if ((alertMask & (1 << alertBit)) != 0) {
                            Font message = new Font(200, 0);
                            if (alertBit != Integer.MIN_VALUE) {
                                // Titles start at string 545 and bodies at 563, one per bit. Bits
                                // 0 to 17 line up with the 545 to 562 entries of menuLayout[3].
                                Font title = ImageLoader.loadText(545 + alertBit, null);
                                message.append(title);
                                message.append(" : ");
                                message.append(ImageLoader.loadText(563 + alertBit, title));
                                startPage(message, 1, 582);
                            }

                            alertMask &= ~(1 << alertBit);
                            alertTimer = 0;
                            break;
                        }
                    }
                }

                advanceElapsed();
                return;
            }

            // This mode moves the camera and reads input without updating actors, hints or goals.
            case 14:
                updateFocus();
                updateCamera();
                processInput();
                advanceElapsed();
                return;

            // Modes 16 and 19 break instead of returning, so they reach the shared back-key
            // handling after the switch.
            case 16:
                break;

            case 18:
                if (hasFlagPressed(0x880060)) {
                    // Pressing 32 along with the confirm key clears state and deletes the save
                    // store. Either way the screen moves to mode 16.
                    if (hasFlagPressed(32)) {
                        clearState();
                        deleteSaveStore();
                        idleCounter = 0;
                    }

                    resetInput(0);
                    enterMode(16);
                }
                return;

            case 19:
                if (moreGames.isRunning()) {
                    moreGames.stepFrame();
                } else {
                    enterMode(7);
                }
                break;

            case 20:
                if (hasFlagPressed(0x880040)) {
                    resetInput(0);
                    enterMode(7);
                }

                handleScrollPanel();
                return;

            case 22:
                // pending is clamped at zero so the countdown cannot go negative.
                pending = Math.max(pending - frameDelta, 0);
                if (pending == 0 || hasFlagPressed(0x1030)) {
                    scriptEngine.reset();
                    scriptEngine.clear();
                    scriptEngine.flush();
                    SDKMIDlet.a();
                    resetInput(0);
                }

                handleListScroll();
                return;

            case 23:
                if (moreGames == null) {
                    openMoreGames();
                }

                try {
                    processNextPending();
                    loadStep++;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only an exact match ends this phase, so loadStep must be below loadStepCount
                // when mode 23 starts.
                if (loadStep == loadStepCount) {
                    loadStep = loadStepCount;
                    enterMode(7);
                    // Integer.MIN_VALUE marks that no tile is current, so the next tile load skips
                    // saving the previous one.
                    currentTile = Integer.MIN_VALUE;
                    modeAfterLoad = 7;
                    menuScroll = 0;
                    detailOpen = false;
                }
                return;

            case 24:
                if (hasFlagPressed(0x880040)) {
                    resetInput(0);
                    enterMode(7);
                    return;
                }

                handleScrollPanel();
                return;

            case 25:
                return;

            case 26:
                updateFocus();
                updateCamera();
                advanceElapsed();
                // Mode 1 counts up for 11 frames. It keeps delayMode when the destination is 13.
                if (delayMode == 1) {
                    if (++delayCounter > 10) {
                        if (nextStateAfterDelay != 13) {
                            delayMode = 0;
                        }

                        enterMode(nextStateAfterDelay);
                    }
                } else if (delayMode == 2 && --delayCounter <= 0) {
                    delayMode = 0;
                    if (nextStateAfterDelay == 13) {
                        enableMode(2);
                    }

                    enterMode(nextStateAfterDelay);
                }
                return;

            default:
                return;
            }

            // Reached only from modes 16 and 19. The back key saves slot 0 and returns to the
            // menu.
            if (hasFlagPressed(0x880040)) {
                saveOrLoadSlot(0, true);
                resetInput(0);
                idleCounter = 0;
                enterMode(7);
            }

            handleInput();
            resetInput(0);
        } catch (Exception e) { }
    }

    /**
     * Resets the clip to the whole 176 by 208 buffer before filling, so a clip left from earlier
     * drawing cannot leave part of the frame unpainted.
     */
    private static void clearBackBuffer() {
        backGraphics.setClip(0, 0, 176, 208);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 176, 208);
    }

    private static boolean started = false;
    static int tickCount;
    private static long lastTickTime;
    static long elapsedTime = 0L;
    private static boolean exitRequested = false;
    private static boolean sceneHidden;
    private static Sprite[] actorPool = null;
    private static Font textScratch = new Font();
    private static short[] wrappedLines;
    private static short[] hintTextIds = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511,
            512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531,
            532, 533, 316};
    private static int leftSpeaker;
    private static int leftItemsPerPage;
    private static Font leftFont = new Font();
    private static int rightSpeaker;
    private static int rightItemsPerPage;
    private static Font rightFont = new Font();
    /**
     * An offset of -25 gives the banner a height of 0.
     */
    private static int bannerOffsetY = -25;
    private static int letterboxHeight = 0;
    /**
     * Row n of the equipment page shows name n. Rows 0 to 7 are the pieces with group icons.
     */
    public static final short[] equipmentNameIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398, 399,
            400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};
    private static short[] pauseOptionIds = {282, 276, 277, 291};
    private static int menuPageRow;
    private static int maxPerPage;
    private static int textX;
    private static int textY;
    private static boolean armed;
    private static boolean confirmPending;
    private static int rowHeight;
    private static boolean initLoader = false;
    private static int[][] recipes = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
            {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    /**
     * One title text per menuLayout list, indexed by the listStack value.
     */
    private static short[] listTitleIds = {295, 317, 319, 320};
    /**
     * Button pairs per menu list, two entries each.
     */
    private static short[] listButtonIds = {4, 5, 4, 3, 4, 3, 2, 3};
    private static Font menuText;
    static boolean hidePlayerMarker;
    private static int pointerFrame;
    public static int enabledMask;

    /**
     * Draws one frame of the current mode on the 176 by 208 screen. An exception ends the frame
     * where it happened, and whatever was drawn so far stays. dirty is already cleared by
     * then, so the frame is not drawn again until another repaint is requested.
     */
    public static void paint(Graphics g)
    {
        // The flag is cleared before drawing starts. A repaint requested while this frame draws
        // therefore stays pending for the next call.
        if (!dirty)
        {
            return;
        }
        dirty = false;
        // Sprite and text calls draw through these static renderers, so both must point at g
        // before anything else is drawn.
        ImageLoader.setGraphics(g);
        TileLayer.setRenderer(g);
        try
        {
            // Modes with no case here draw nothing and leave the previous frame on screen.
            switch (mode)
            {
                case 0:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    return;

                case 1:
                case 2:
                case 3:
                    g.drawImage(backImage, 0, 0, 0);
                    return;

                // Until some progress exists, these modes draw nothing.
                case 5:
                case 23:
                    if (loadStep > 0)
                    {
                        paintProgress(g);
                    }
                    return;

                case 6:
                    paintBackground(g);
                    ImageLoader.setFont(headingFont);
                    drawTextById(290, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    drawButtons(g, 4, 5);
                    return;

                case 7:
                {
                    ImageLoader.setFont(headingFont);
                    // One row of the list is the title font height plus 4. With a height of 12,
                    // rowStep is 16 and 62 / 16 gives 3 rows.
                    int titleHeight = ImageLoader.getHeight();
                    int rowStep = titleHeight + 4;
                    paintBackground(g);
                    sprites[54].drawCells(0, 0, 0, 0);
                    sprites[53].drawFrame(languageIndex >= 0 ? languageIndex : 0, 88, 5, 1);
                    ImageLoader.setFont(bodyFont);
                    // The value in listStack selects the list. It must be 0 to 3, because it also
                    // indexes listTitleIds and, doubled, listButtonIds.
                    short[] entries = menuLayout[listStack[listIndex]];
                    ImageLoader.setFont(headingFont);
                    int y = 80;
                    TileLayer border = sprites[2];
                    int scroll = menuScroll;
                    int length = entries.length;
                    int visibleCount = 0;
                    // These arrays hold only the entries from menuScroll onward, so menuScroll
                    // must not exceed the list length.
                    int[] shownIds = new int[length - scroll];
                    int[] shownIndexes = new int[length - scroll];
                    int shown = 0;
                    // Collect the entries that are available right now, starting at the scroll position.
                    for (int index = 0; index < length; index++)
                    {
                        short entry = entries[index];
                        // Negative entries are always hidden, and entries 279, 281 and 319 appear
                        // only while their condition holds. visibleCount also counts entries above
                        // the scroll position, and it decides whether arrows are drawn.
                        if (entry >= 0 && (entry != 279 || moreGames.isReady())
                                && (entry != 281 || currentMapId != -1) && (entry != 319 || coinCount > 0))
                        {
                            visibleCount++;
                            if (index >= scroll)
                            {
                                shownIds[shown] = entry;
                                shownIndexes[shown] = index;
                                shown++;
                            }
                        }
                    }
                    int rowsFit = 62 / rowStep;
                    int rows = Math.min(shown, rowsFit);
                    // With 3 rows of 16 pixels the panel is 3 * 16 + 26 = 74 pixels high.
                    int panelHeight = rows * rowStep + 26;
                    drawRowStrip(g, -436207616, 0, 80, 176, 20);
                    drawRowStrip(g, -1442840576, 0, 100, 176, panelHeight);
                    border.drawCells(4, 88, 80, 0);
                    border.drawCells(4, 88, 99, 0);
                    border.drawCells(4, 88, panelHeight + 100 - 1, 0);
                    // This centres the title in the 20-pixel band: with height 12 it is drawn at
                    // 80 + 4 = 84.
                    drawTextById(listTitleIds[listStack[listIndex]], 88, 80 + (20 - titleHeight >> 1), Graphics.HCENTER);
                    y += 20;
                    ImageLoader.setFont(bodyFont);
                    y += 9;
                    // The up arrow goes at y 109. Rows then start at 115. List 2 shows arrows only
                    // while coinCount is above 1.
                    if (visibleCount > rowsFit && (listStack[listIndex] != 2 || coinCount > 1))
                    {
                        border.drawGroupFrame(0, animFrame, 88, 109, 0);
                    }
                    y += 6;
                    for (int row = 0; row < rows; row++)
                    {
                        int textId = shownIds[row];
                        ImageLoader.loadText(textId, menuText);
                        // List 3 is a checkbox list. Bit n of enabledMask holds the state of entry
                        // position n.
                        if (listStack[listIndex] == 3)
                        {
                            TileLayer checkBox = sprites[61];
                            TileLayer.setRenderer(g);
                            int boxWidth = checkBox.getTileWidth(1);
                            int boxHeight = checkBox.getTileHeight(1);
                            if (shownIndexes[row] == listSelection[listIndex])
                            {
                                ImageLoader.setFont(headingFont);
                                int textWidth = ImageLoader.stringWidth(ImageLoader.loadText(textId, menuText));
                                // Capping the width keeps the checkbox, drawn just left of the
                                // centred text, inside the screen.
                                if (textWidth > 132)
                                {
                                    textWidth = 132;
                                }
                                drawRowStrip(g, -1435340174, 0, y - 2, 176, rowStep + 2);
                                if ((enabledMask & 1 << shownIndexes[row]) != 0)
                                {
                                    checkBox.drawCells(2, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                }
                                else
                                {
                                    checkBox.drawCells(1, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                }
                                drawScrolledText(g, ImageLoader.loadText(textId, textScratch), 88 - (textWidth >> 1), y,
                                        88 - (textWidth >> 1), 146, headingFont, 4);
                            }
                            else
                            {
                                ImageLoader.setFont(bodyFont);
                                int textWidth = ImageLoader.stringWidth(ImageLoader.loadText(textId, menuText));
                                if (textWidth > 132)
                                {
                                    textWidth = 132;
                                }
                                if (textWidth == 132)
                                {
                                    // A capped label is drawn left-aligned under a clip, which is
                                    // 134 wide from x 22 for width 132. The clip in force before
                                    // is put back afterwards.
                                    int[] clip = new int[4];
                                    clip[0] = g.getClipX();
                                    clip[1] = g.getClipY();
                                    clip[2] = g.getClipWidth();
                                    clip[3] = g.getClipHeight();
                                    g.setClip(88 - (textWidth >> 1), y, 88 + (textWidth >> 1) - 20, 13);
                                    ImageLoader.drawText(ImageLoader.loadText(textId, textScratch), 88 - (textWidth >> 1), y, Graphics.LEFT);
                                    g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                }
                                else
                                {
                                    drawTextById(textId, 88, y, Graphics.HCENTER);
                                }
                                if ((enabledMask & 1 << shownIndexes[row]) != 0)
                                {
                                    checkBox.drawCells(2, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                }
                                else
                                {
                                    checkBox.drawCells(1, 88 - (textWidth >> 1) - boxWidth, y + (boxHeight >> 1), 0);
                                    drawRowStrip(g, -2113929216, 0, y - (ImageLoader.getHeight() >> 3), 176, rowStep);
                                }
                            }
                        }
                        else if (shownIndexes[row] == listSelection[listIndex])
                        {
                            ImageLoader.setFont(headingFont);
                            ImageLoader.loadText(textId, menuText);
                            drawRowStrip(g, -1435340174, 0, y - 2, 176, rowStep + 2);
                            drawScrolledText(g, ImageLoader.loadText(textId, textScratch), 88, y, 10, 166, headingFont, Graphics.HCENTER);
                        }
                        else
                        {
                            if (textId == 279)
                            {
                                ImageLoader.setFont(orangeFont);
                            }
                            else
                            {
                                ImageLoader.setFont(bodyFont);
                            }
                            drawTextById(textId, 88, y, Graphics.HCENTER);
                            // List 2 holds ids 321 to 327, so each row tests bits 0 to 6.
                            if (listStack[listIndex] == 2 && isBitClear(textId - 321))
                            {
                                drawRowStrip(g, -2113929216, 0, y - 2, 176, rowStep);
                            }
                        }
                        y += rowStep;
                    }
                    y += 2;
                    if (visibleCount > rowsFit && (listStack[listIndex] != 2 || coinCount > 1))
                    {
                        TileLayer.setRenderer(g);
                        border.drawGroupFrame(1, animFrame, 88, y, 0);
                    }
                    // Entries listStack * 2 and listStack * 2 + 1 of listButtonIds are the two button
                    // ids, so list 1 shows buttons 4 and 3.
                    short leftButton = listButtonIds[listStack[listIndex] << 1];
                    // && binds before ||, so busy alone is enough to show only button 3.
                    if (listStack[listIndex] == 3 && isFlagClear(listSelection[listIndex]) || busy)
                    {
                        drawButtons(g, -1, 3);
                    }
                    else
                    {
                        drawButtons(g, leftButton, listButtonIds[(listStack[listIndex] << 1) + 1]);
                    }
                    // This detail box covers the list with an 84-pixel black band from y 96. It
                    // shows the highlighted entry's name and its description text, 563 plus its
                    // position.
                    if (busy)
                    {
                        ImageLoader.setFont(headingFont);
                        int headerHeight = ImageLoader.getHeight();
                        textX = 88;
                        textY = 80;
                        g.setColor(0);
                        g.fillRect(0, textY + 20 - 4, 176, 84);
                        TileLayer detailBorder = sprites[2];
                        detailBorder.drawCells(4, 88, textY + 20 - 4, 1);
                        detailBorder.drawCells(4, 88, textY + 20 - 4 + 84, 1);
                        textY += headerHeight + 10;
                        drawTextById(menuLayout[listStack[listIndex]][listSelection[listIndex]], 10, textY, Graphics.LEFT);
                        ImageLoader.setFont(bodyFont);
                        int lineHeight = ImageLoader.getHeight();
                        textY += lineHeight + 10;
                        ImageLoader.loadText(563 + listSelection[listIndex], textScratch);
                        // This replaces wrappedLines, which the dialog layer also pages through.
                        wrappedLines = ImageLoader.wrapText(textScratch, 116);
                        ImageLoader.drawLines(textScratch, wrappedLines, 1, wrappedLines[0], 20, textY, 0);
                        drawButtons(g, -1, 3);
                    }
                    return;
                }

                case 8:
                    paintBackground(g);
                    ImageLoader.setFont(bodyFont);
                    drawWrappedText(275, 88, 104, 172, Graphics.HCENTER | Graphics.VCENTER);
                    drawButtons(g, 4, 5);
                    return;

                case 9:
                {
                    paintBackground(g);
                    sprites[54].drawCells(0, 0, 0, 0);
                    sprites[53].drawFrame(languageIndex >= 0 ? languageIndex : 0, 88, 5, 1);
                    ImageLoader.setFont(bodyFont);
                    // The subtraction comes before the shift. With height 12, centerY is 98 and
                    // the box spans y 78 to 118.
                    int centerY = 208 - ImageLoader.getHeight() >> 1;
                    drawRowStrip(g, -1442840576, 0, centerY - 20, 176, 40);
                    TileLayer border = sprites[2];
                    border.drawCells(4, 88, centerY - 20, 1);
                    border.drawCells(4, 88, centerY + 20, 1);
                    drawTextById(286, 88, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    drawButtons(g, 4, 5);
                    return;
                }

                case 10:
                    paintBackground(g);
                    drawTextList(g);
                    return;

                case 11:
                    paintProgress(g);
                    return;

                case 13:
                case 14:
                case 26:
                    // When the scene is hidden, the back buffer, actors, effects and layers are
                    // all skipped. The fade bars are still drawn.
                    if (!sceneHidden)
                    {
                        // The back buffer wraps around its split point, so it is copied in up to four pieces.
                        if (bufferWidth - wrapX != 0)
                        {
                            if (bufferHeight - wrapY != 0)
                            {
                                // The four copies below put the buffer back in order around its
                                // split. With a 200 by 240 buffer split at x 50 and y 30, the
                                // first piece is 150 by 210 taken from (50, 30) to (0, 0). The
                                // next is 150 by 30 from (50, 0) to (0, 210). Then 50 by 210 from
                                // (0, 30) to (150, 0), and last 50 by 30 from (0, 0) to (150,
                                // 210). A piece with zero width or height is not drawn.
                                g.drawRegion(backImage, wrapX, wrapY, bufferWidth - wrapX, bufferHeight - wrapY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            if (wrapY != 0)
                            {
                                g.drawRegion(backImage, wrapX, 0, bufferWidth - wrapX, wrapY, 0, 0, bufferHeight - wrapY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (wrapX != 0)
                        {
                            if (bufferHeight - wrapY != 0)
                            {
                                g.drawRegion(backImage, 0, wrapY, wrapX, bufferHeight - wrapY, 0, bufferWidth - wrapX, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            if (wrapY != 0)
                            {
                                g.drawRegion(backImage, 0, 0, wrapX, wrapY, 0, bufferWidth - wrapX, bufferHeight - wrapY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        g.setClip(0, 0, 176, 208);
                        int sortedCount = 0;
                        int topCount = 0;
                        // State 0 actors are drawn at once in slot order, except kinds 3 and 15.
                        // State 1 actors are depth-sorted, and state 2 actors are drawn on top.
                        // Other states are never drawn. actorCount must not exceed 320, the size
                        // of the draw lists.
                        for (short slot = 0; slot < actorCount; slot++)
                        {
                            Sprite actor = actors[slot];
                            int state = actor.state;
                            if (state == 0)
                            {
                                if (actor.kind != 3 && actor.kind != 15)
                                {
                                    int[] bounds = actor.getBounds();
                                    // Bounds are left, top, right and bottom in world space. An
                                    // actor is drawn when they touch the view rectangle, edges
                                    // included.
                                    if (cameraX + 176 >= bounds[0] && cameraX <= bounds[2] && cameraY + 208 >= bounds[1]
                                            && cameraY <= bounds[3])
                                    {
                                        actor.paint(g);
                                    }
                                }
                            }
                            else if (state == 1)
                            {
                                int[] bounds = actor.getBounds();
                                // Kind 0 is always sorted. Any other actor with null bounds is
                                // left out.
                                if (actor.kind == 0 || bounds != null && cameraX + 176 >= bounds[0] && cameraX <= bounds[2]
                                        && cameraY + 208 >= bounds[1] && cameraY <= bounds[3])
                                {
                                    // Sort key: y in the high half, x in the low half.
                                    entityKeys[slot] = (actor.y & 0xffff) << 16 | actor.x & 0xffff;
                                    // Signed y is compared first, and x only within the same y.
                                    // With y 100 and x 50 the key is 6553650. The low half is
                                    // unsigned, so on one row a negative x sorts after every
                                    // positive x.
                                    entitySlots[sortedCount++] = slot;
                                }
                            }
                            else if (state == 2)
                            {
                                entityHeap[topCount++] = slot;
                            }
                        }
                        // When nothing was collected, the range is 0 to -1.
                        sortEntitySlots(0, sortedCount - 1);
                        boolean playerVisible = false;
                        // The selection marker needs the player among the sorted actors. Otherwise
                        // it is not drawn.
                        for (int index = 0; index < sortedCount; index++)
                        {
                            Sprite actor = actors[entitySlots[index]];
                            actor.paint(g);
                            if (actor.equals(player))
                            {
                                playerVisible = true;
                            }
                        }
                        // Kind 13 is held back so that it lands above the kind 12 overlays drawn
                        // next.
                        for (int index = 0; index < topCount; index++)
                        {
                            Sprite actor = actors[entityHeap[index]];
                            if (actor.kind != 13)
                            {
                                actor.paint(g);
                            }
                        }
                        if (gameMode == 1 || gameMode == 2)
                        {
                            for (int index = 0; index < sortedCount; index++)
                            {
                                Sprite actor = actors[entitySlots[index]];
                                if (actor.kind == 12 && (actor.flags & 0x10) == 0)
                                {
                                    actor.paintOverlay(g);
                                }
                            }
                        }
                        for (int index = 0; index < topCount; index++)
                        {
                            Sprite actor = actors[entityHeap[index]];
                            if (actor.kind == 13)
                            {
                                actor.paint(g);
                            }
                        }
                        // The marker is drawn after every actor, so none can cover it.
                        if (playerVisible && !hidePlayerMarker)
                        {
                            player.drawSelection(g);
                        }
                        // The markers of the running hints (runningHints); the guide's (hint 1)
                        // point the ways effectMask holds.
                        if (runningHints != 0)
                        {
                            TileLayer markers = sprites[Sprite.MARKER_SHEET];
                            // Only bits 0 to 22 are checked. Each set bit is handled by its own
                            // value, and bits with no case draw nothing.
                            for (int bit = 0; bit < 23; bit++)
                            {
                                int effect = 1 << bit;
                                if ((runningHints & effect) != 0)
                                {
                                    switch (effect)
                                    {
                                        case 1:
                                        {
                                            int length = Sprite.maskTable.length;
                                            // effectOffsets must hold an x and y pair for each
                                            // maskTable entry.
                                            for (int dir = 0; dir < length; dir++)
                                            {
                                                if ((effectMask & Sprite.maskTable[dir]) != 0)
                                                {
                                                    int cell = dir;
                                                    if (!paused && hasFlagDown(Sprite.maskTable[dir]))
                                                    {
                                                        cell += 5;
                                                    }
                                                    markers.drawCells(cell, player.x - cameraX + effectOffsets[dir << 1],
                                                            player.y - cameraY + effectOffsets[(dir << 1) + 1], 0);
                                                }
                                            }
                                            break;
                                        }
                                        case 4:
                                            if (player.actionId == Sprite.ACT_TOOL && player.params[2] == 18)
                                            {
                                                // The +4 turns the octant to the opposite side. An
                                                // even octant gets one marker and an odd one gets a
                                                // second marker for the next octant. Octant 3 gives
                                                // primary 2 and secondary 4. These become dir (5 -
                                                // 1) & 3 = 0 and secondDir (5 - 2) & 3 = 3. The
                                                // subtraction binds before the mask.
                                                int octant = (octantOf(player.params[4] - target.x,
                                                        player.params[5] - target.y) + 4) % 8;
                                                int primary = octant / 2 << 1;
                                                int secondary = -1;
                                                if ((octant & 1) != 0)
                                                {
                                                    secondary = (octant + 1) % 8;
                                                }
                                                g.setColor(16777215);
                                                // Each marker sits 35 pixels from the target along
                                                // the table direction. Its cell is dir, or dir + 5
                                                // when not paused and hasFlagDown accepts that
                                                // direction's mask.
                                                int dir = 5 - (primary >> 1) & 3;
                                                int cell = dir;
                                                if (!paused && hasFlagDown(Sprite.maskTable[dir]))
                                                {
                                                    cell += 5;
                                                }
                                                markers.drawCells(cell, target.x - cameraX + Sprite.dxTable[dir] * 35,
                                                        target.y - cameraY + Sprite.dyTable[dir] * 35, 0);
                                                if (secondary != -1)
                                                {
                                                    int secondDir = 5 - (secondary >> 1) & 3;
                                                    int secondCell = secondDir;
                                                    if (!paused && hasFlagDown(Sprite.maskTable[secondDir]))
                                                    {
                                                        secondCell += 5;
                                                    }
                                                    markers.drawCells(secondCell, target.x - cameraX + Sprite.dxTable[secondDir] * 35,
                                                            target.y - cameraY + Sprite.dyTable[secondDir] * 35, 0);
                                                }
                                            }
                                            break;
                                        case 8:
                                        {
                                            int cell;
                                            if (!paused && hasFlagDown(4112))
                                            {
                                                cell = 9;
                                            }
                                            else
                                            {
                                                cell = 4;
                                            }
                                            int markX = player.x - cameraX;
                                            int markY = player.y - cameraY;
                                            markers.drawCells(cell, markX, markY, 0);
                                            g.setColor(16711680);
                                            // The bar is 19 * chargeLevel / 10 wide. A charge of
                                            // 10 gives 19 pixels and a charge of 5 gives 9.
                                            g.fillRect(markX - 9, markY + 9, 19 * chargeLevel / 10, 3);
                                            break;
                                        }
                                        case 16:
                                            if (player.actionId == Sprite.ACT_TOOL && player.params[2] == 11)
                                            {
                                                // This is the same octant rule as the case 4
                                                // markers, but here it is measured from focusTarget
                                                // to target. Both must be set while this bit is
                                                // on.
                                                int octant = (octantOf(target.x - focusTarget.x,
                                                        target.y - focusTarget.y) + 4) % 8;
                                                int primary = octant / 2 << 1;
                                                int secondary = -1;
                                                if ((octant & 1) != 0)
                                                {
                                                    secondary = (octant + 1) % 8;
                                                }
                                                g.setColor(16777215);
                                                int dir = 5 - (primary >> 1) & 3;
                                                int cell = dir;
                                                if (!paused && hasFlagDown(Sprite.maskTable[dir]))
                                                {
                                                    cell += 5;
                                                }
                                                markers.drawCells(cell, target.x - cameraX + Sprite.dxTable[dir] * 35,
                                                        target.y - cameraY + Sprite.dyTable[dir] * 35, 0);
                                                if (secondary != -1)
                                                {
                                                    int secondDir = 5 - (secondary >> 1) & 3;
                                                    int secondCell = secondDir;
                                                    if (!paused && hasFlagDown(Sprite.maskTable[secondDir]))
                                                    {
                                                        secondCell += 5;
                                                    }
                                                    markers.drawCells(secondCell, target.x - cameraX + Sprite.dxTable[secondDir] * 35,
                                                            target.y - cameraY + Sprite.dyTable[secondDir] * 35, 0);
                                                }
                                            }
                                            break;
                                        case 32:
                                        case 64:
                                        case 128:
                                        case 4096:
                                            if (hintPhase == 2 && mode == 13)
                                            {
                                                TileLayer pointer = sprites[2];
                                                pointer.drawGroupFrame(4, pointerFrame, 14, 148, 0);
                                                // pointerFrame is shared by all pointer bits. It
                                                // advances once for each such bit drawn in a frame
                                                // and wraps at the size of group 4.
                                                if (++pointerFrame >= pointer.getGroupSize(4))
                                                {
                                                    pointerFrame = 0;
                                                }
                                            }
                                            break;
                                        case 65536:
                                        case 524288:
                                        case 1048576:
                                        case 2097152:
                                            if (hintPhase == 7)
                                            {
                                                int tab;
                                                if (effect == 524288)
                                                {
                                                    tab = 3;
                                                }
                                                else if (effect == 1048576)
                                                {
                                                    tab = 4;
                                                }
                                                else if (effect == 65536)
                                                {
                                                    tab = 0;
                                                }
                                                else
                                                {
                                                    tab = 1;
                                                }
                                                TileLayer pointer = sprites[2];
                                                // Tabs 0, 1, 3 and 4 put the pointer at x 22, 56,
                                                // 124 and 158. That is 5 pixels right of the tab
                                                // icons drawn by layer 4.
                                                pointer.drawGroupFrame(4, pointerFrame, 17 + tab * 34 + 5, 18, 0);
                                                if (++pointerFrame >= pointer.getGroupSize(4))
                                                {
                                                    pointerFrame = 0;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Everything below the scene lives in the bottom 22 pixels, which are
                        // cleared each frame before layers draw.
                        if (mode != 7 && mode != 16)
                        {
                            int layers = flags;
                            int layer = 0;
                            g.setColor(0);
                            g.fillRect(0, 186, 176, 22);
                            // Bit n of flags selects layer n. Lower bits are drawn first, so
                            // higher layers end up on top. For example, flags 10 draws layer 1 and
                            // then layer 3. Bits from 13 upward reach the default case and draw
                            // nothing. The loop stops as soon as no higher bit is left.
                            for (; layers != 0; layers >>= 1)
                            {
                                if ((layers & 1) != 0)
                                {
                                    switch (layer)
                                    {
                                        case 0:
                                        {
                                            drawTrail(g);
                                            int frameSprite = sprites[player.sheet].getFrameSprite(player.anim, player.step);
                                            int[] cellPosition = sprites[player.sheet].getCellPosition(frameSprite, player.x, player.y, 0);
                                            // Both ends are passed multiplied by 64. A cell x of
                                            // 10 becomes 640.
                                            int fromX = cellPosition[0] << 6;
                                            int fromY = cellPosition[1] << 6;
                                            int toX = player.params[4] << 6;
                                            int toY = player.params[5] << 6;
                                            int size = player.params[3];
                                            drawBolt(g, fromX, fromY, toX, toY, size, size, 200);
                                            break;
                                        }
                                        case 1:
                                        {
                                            TileLayer border = sprites[2];
                                            if (cursorMode == 1)
                                            {
                                                drawRowStrip(g, -1610612736, 0, 71, 176, 66);
                                                border.drawCells(4, 88, 137, 0);
                                                border.drawCells(4, 88, 71, 0);
                                                int titleLineHeight = 0;
                                                int titleLines = 0;
                                                // Integer.MIN_VALUE in dialogTitleId means no title.
                                                // The text then uses the whole box.
                                                if (dialogTitleId != Integer.MIN_VALUE)
                                                {
                                                    ImageLoader.setFont(headingFont);
                                                    titleLineHeight = ImageLoader.getHeight();
                                                    titleLines = drawWrappedText(dialogTitleId, 88, 74, 176, Graphics.HCENTER);
                                                    border.drawCells(4, 88, 71 + ImageLoader.getHeight() * titleLines, 0);
                                                }
                                                ImageLoader.setFont(bodyFont);
                                                short lineCount = textLines[0];
                                                // Line arrays keep their count in entry 0, so page p
                                                // starts at record 1 + p * perPage. With 7 lines and
                                                // 3 per page, page 2 shows min(3, 1) = 1 line.
                                                int pageLines = Math.min(linesPerPage, lineCount - dialogPage * linesPerPage);
                                                // The page is centred in the 66-pixel box below any
                                                // title. With no title and 3 lines 12 high, it
                                                // starts at 71 + (66 - 36 >> 1) = 86.
                                                int textTop = 71 + titleLineHeight * titleLines
                                                        + (66 - titleLineHeight * titleLines - pageLines * ImageLoader.getHeight() >> 1);
                                                ImageLoader.drawLines(textBuffer, textLines, 1 + dialogPage * linesPerPage,
                                                        pageLines, 88, textTop, Graphics.HCENTER);
                                                ImageLoader.setFont(bodyFont);
                                                // If choicePage is 1, the last page's box offers
                                                // buttons 4 and 5. Before that it offers only button
                                                // 10.
                                                if (choicePage == 1 && dialogPage >= dialogPageCount - 1)
                                                {
                                                    drawButtons(g, 4, 5);
                                                    break;
                                                }
                                                drawButtons(g, 10, -1);
                                                break;
                                            }
                                            drawRowStrip(g, -1879048192, 0, 0, 176, 66);
                                            // The same shading frame goes under a box's text in
                                            // one state and over it in the other. In state 0 it
                                            // lies under the top box's text and over the bottom
                                            // box's text. State 2 reverses this.
                                            if (cursorMode == 0)
                                            {
                                                drawRowStrip(g, 1342177280, 0, 0, 176, 66);
                                            }
                                            short leftLineCount = 0;
                                            // A null array counts as zero lines.
                                            if (leftTextLines != null)
                                            {
                                                leftLineCount = leftTextLines[0];
                                            }
                                            // Integer.MIN_VALUE means no portrait. Otherwise the
                                            // top box's text starts 52 pixels right, beside it.
                                            int leftPortrait = portraitFrame(leftSpeaker);
                                            if (leftLineCount > 0)
                                            {
                                                int pageLines = Math.min(leftItemsPerPage, leftLineCount - leftPage * leftItemsPerPage);
                                                ImageLoader.setFont(headingFont);
                                                int nameHeight = ImageLoader.getHeight();
                                                int textArea = 66 - nameHeight - 10;
                                                ImageLoader.setFont(bodyFont);
                                                int textTop = nameHeight + 5 + (textArea - pageLines * ImageLoader.getHeight() >> 1);
                                                ImageLoader.drawLines(leftFont, leftTextLines, 1 + leftPage * leftItemsPerPage, pageLines,
                                                        2 + (leftPortrait == Integer.MIN_VALUE ? 0 : 52), textTop, Graphics.LEFT);
                                            }
                                            if (cursorMode == 2)
                                            {
                                                drawRowStrip(g, 1342177280, 0, 0, 176, 66);
                                            }
                                            border.drawCells(4, 88, 66, 0);
                                            ImageLoader.setFont(headingFont);
                                            int leftName = speakerNameId(leftSpeaker);
                                            // With no name, the rule is still placed one line
                                            // below the top.
                                            int leftNameLines = 1;
                                            if (leftName >= 0)
                                            {
                                                leftNameLines = drawWrappedText(leftName, 172, 2, 171, Graphics.RIGHT);
                                            }
                                            border.drawCells(4, 176, 2 + ImageLoader.getHeight() * leftNameLines, 0);
                                            if (leftPortrait != Integer.MIN_VALUE)
                                            {
                                                border.drawFrame(leftPortrait, 0, 65, 32);
                                            }
                                            int rightPortrait = portraitFrame(rightSpeaker);
                                            drawRowStrip(g, -1879048192, 0, 120, 176, 66);
                                            if (cursorMode == 2)
                                            {
                                                drawRowStrip(g, 1342177280, 0, 120, 176, 66);
                                            }
                                            short rightLineCount = 0;
                                            if (rightTextLines != null)
                                            {
                                                rightLineCount = rightTextLines[0];
                                            }
                                            if (rightLineCount > 0)
                                            {
                                                int pageLines = Math.min(rightItemsPerPage, rightLineCount - rightPage * rightItemsPerPage);
                                                ImageLoader.setFont(headingFont);
                                                int nameHeight = ImageLoader.getHeight();
                                                ImageLoader.setFont(bodyFont);
                                                int textTop = nameHeight + 120 + 5
                                                        + (66 - nameHeight - 10 - pageLines * ImageLoader.getHeight() >> 1);
                                                ImageLoader.drawLines(rightFont, rightTextLines, 1 + rightPage * rightItemsPerPage, pageLines,
                                                        2, textTop, Graphics.LEFT);
                                            }
                                            if (cursorMode == 0)
                                            {
                                                drawRowStrip(g, 1342177280, 0, 120, 176, 66);
                                            }
                                            border.drawCells(4, 88, 120, 0);
                                            ImageLoader.setFont(headingFont);
                                            int rightName = speakerNameId(rightSpeaker);
                                            int rightNameLines = 1;
                                            if (rightName >= 0)
                                            {
                                                rightNameLines = drawWrappedText(rightName, 2, 122, 171, Graphics.LEFT);
                                            }
                                            border.drawCells(4, 0, 122 + ImageLoader.getHeight() * rightNameLines, 0);
                                            if (rightPortrait != Integer.MIN_VALUE)
                                            {
                                                border.drawFrame(rightPortrait, 176, 186, 34);
                                            }
                                            drawButtons(g, 10, -1);
                                            break;
                                        }
                                        case 2:
                                            drawPanel(g);
                                            break;
                                        case 3:
                                        {
                                            ImageLoader.setFont(headingFont);
                                            int rowStep = ImageLoader.getHeight() + 4;
                                            drawFrame(g, 293, 4, 3);
                                            int y = 60;
                                            // Option rows start at y 60 and are one font height
                                            // plus 4 apart. The row equal to menuIndex is
                                            // highlighted.
                                            for (int option = 0; option < pauseOptionIds.length; option++)
                                            {
                                                if (menuIndex == option)
                                                {
                                                    drawRowStrip(g, -1435340174, 0, y - (rowStep >> 3), 176, rowStep);
                                                }
                                                ImageLoader.setFont(menuIndex == option ? headingFont : bodyFont);
                                                drawTextById(pauseOptionIds[option], 88, y, Graphics.HCENTER);
                                                y += rowStep;
                                            }
                                            break;
                                        }
                                        case 4:
                                        {
                                            TileLayer panel = sprites[15];
                                            TileLayer.setRenderer(g);
                                            int tabHeight = panel.getTileHeight(2);
                                            int headerHeight = panel.getTileHeight(0);
                                            // With a header 20 high and tabs 14 high, the inner
                                            // area is 201 - 20 - 28 = 153 pixels.
                                            int innerHeight = 201 - headerHeight - (tabHeight << 1);
                                            if (!initLoader)
                                            {
                                                panel.drawCells(menuType, 4, tabHeight + 18, 0);
                                                for (int tab = 0; tab < 5; tab++)
                                                {
                                                    // Only tabs whose bit is set in actionState are
                                                    // drawn, 34 pixels apart from x 17. The selected tab
                                                    // is raised by half the header height.
                                                    if ((actionState & 1 << tab) != 0)
                                                    {
                                                        if (tab == menuType)
                                                        {
                                                            panel.drawGroupFrame(1, tabFrame, 17 + tab * 34, 18 - (headerHeight >> 1), 0);
                                                        }
                                                        else
                                                        {
                                                            panel.drawGroupFrame(1, tabFrame, 17 + tab * 34, 18, 0);
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // While initLoader is set, tabs are replaced by one
                                                // cell and only the header overlay is drawn.
                                                panel.drawCells(33, 4, tabHeight + 18, 0);
                                            }
                                            g.setColor(3424569);
                                            g.fillRect(4, headerHeight + 18, 162, innerHeight);
                                            int edgeStep = panel.getTileHeight(34);
                                            int edgeOffset = panel.getTileHeight(34);
                                            int sideStep = panel.getTileHeight(36);
                                            int edgeCount = 176 / edgeStep;
                                            int edgeHalf = 88 / edgeStep;
                                            // This tests 208 rather than innerHeight, so one more
                                            // tile is drawn when sideStep divides 208. With
                                            // sideStep 8 and innerHeight 153 that gives 20 tiles,
                                            // and sideHalf is 76 / 8 = 9.
                                            int sideCount = 208 % sideStep == 0 ? innerHeight / sideStep + 1 : innerHeight / sideStep;
                                            int sideHalf = (innerHeight >> 1) / sideStep;
                                            // Each side is tiled from its top down to the middle,
                                            // then from the bottom up to the middle. The two runs
                                            // meet or overlap there. Later cells draw over earlier
                                            // ones, so corners 45 to 48 and the centre cell 40 end
                                            // up on top.
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(37, 4, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(37, 4, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(39, 169, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(39, 169, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            panel.drawCells(41, 4, headerHeight + 18 + edgeOffset, 0);
                                            panel.drawCells(42, 169, headerHeight + 18 + edgeOffset, 0);
                                            panel.drawCells(43, 4, 208 - (tabHeight << 1) - 3, 0);
                                            panel.drawCells(44, 169, 208 - (tabHeight << 1) - 3, 0);
                                            // Top and bottom edges are tiled the same way from
                                            // both ends. With edgeStep 8, the left run covers x 4
                                            // to 84 and the right run covers steps 22 down to 12,
                                            // that is x 158 to 78.
                                            for (int step = 0; step < edgeHalf; step++)
                                            {
                                                panel.drawCells(34, 4 + step * edgeStep, headerHeight + 18, 0);
                                            }
                                            for (int step = edgeCount; step > edgeHalf; step--)
                                            {
                                                panel.drawCells(34, step * edgeStep - 18, headerHeight + 18, 0);
                                            }
                                            for (int step = 0; step < edgeHalf; step++)
                                            {
                                                panel.drawCells(35, 4 + step * edgeStep, 208 - (tabHeight << 1) - 3, 0);
                                            }
                                            for (int step = edgeCount; step > edgeHalf; step--)
                                            {
                                                panel.drawCells(35, step * edgeStep - 18, 208 - (tabHeight << 1) - 3, 0);
                                            }
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(38, 4, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(38, 4, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            for (int step = 0; step < sideHalf; step++)
                                            {
                                                panel.drawCells(36, 169, headerHeight + 18 + sideStep * step, 0);
                                            }
                                            for (int step = sideCount; step > sideHalf; step--)
                                            {
                                                panel.drawCells(36, 169, sideStep * step + tabHeight - edgeOffset, 0);
                                            }
                                            panel.drawCells(45, 4, headerHeight + 18, 0);
                                            panel.drawCells(46, 169, headerHeight + 18, 0);
                                            panel.drawCells(47, 4, 208 - (tabHeight << 1) - 3, 0);
                                            panel.drawCells(48, 169, 208 - (tabHeight << 1) - 3, 0);
                                            panel.drawCells(40, 88, 104, 0);
                                            if (initLoader)
                                            {
                                                drawGridScreen(g);
                                                break;
                                            }
                                            // Menu types 0 to 4 are the overview, the list, the
                                            // recipes, the stats and the equipment pages.
                                            switch (menuType)
                                            {
                                                case 0:
                                                    drawGridScreen(g);
                                                    break;
                                                case 1:
                                                    drawList(g);
                                                    break;
                                                case 2:
                                                {
                                                    ImageLoader.setFont(headingFont);
                                                    textX = 88;
                                                    textY = 18 + sprites[15].getTileHeight(2) + 2;
                                                    drawTextById(304 + menuType, textX, textY, Graphics.HCENTER);
                                                    textY += 26;
                                                    ImageLoader.setFont(bodyFont);
                                                    rowHeight = 20;
                                                    ImageLoader.setFont(blueFont);
                                                    rowHeight = 20;
                                                    // With tabs 14 high, rows start at y 60 and (162 -
                                                    // 60) / 26 gives 3 rows. scrollOffset plus
                                                    // visibleRows must stay within the four recipes.
                                                    if ((visibleRows = (162 - textY) / 26) >= itemCount)
                                                    {
                                                        visibleRows = itemCount;
                                                    }
                                                    if (menuPageRow < itemCount)
                                                    {
                                                        for (int row = scrollOffset; row < scrollOffset + visibleRows; row++)
                                                        {
                                                            ImageLoader.loadText(recipes[row][0], textScratch);
                                                            Font label = new Font(textScratch.getBufferSize(), 0);
                                                            label.loadFrom(textScratch);
                                                            if (row == menuPageRow)
                                                            {
                                                                g.setColor(1846318);
                                                                g.fillRect(7, textY - 3, 162, rowHeight - 3);
                                                                g.setColor(0);
                                                                g.drawRect(7, textY - 3, 162, rowHeight - 3);
                                                                drawScrolledText(g, label, 17, textY, 17, 152, headingFont, Graphics.LEFT);
                                                            }
                                                            else
                                                            {
                                                                drawRowStrip(g, 855638016, 4, textY - 3, 169, rowHeight - 3);
                                                                ImageLoader.setFont(blueFont);
                                                                ImageLoader.drawText(label, 17, textY, Graphics.LEFT);
                                                            }
                                                            textY += 26;
                                                        }
                                                    }
                                                    if (blinking)
                                                    {
                                                        TileLayer popup = sprites[15];
                                                        TileLayer.setRenderer(g);
                                                        int popupTop = popup.getTileHeight(15);
                                                        g.setColor(1846318);
                                                        g.fillRect(4, 54, 169, 100);
                                                        g.setColor(0);
                                                        g.drawRect(4, 54, 169, 100);
                                                        popup.drawGroupFrame(0, popupFrame, 88, 92, 0);
                                                        // Past tick 7 the bar shrinks 4 pixels a tick: 112
                                                        // at tick 8 and 0 at tick 36. Up to tick 7 the name
                                                        // blinks between the two paints on odd and even
                                                        // ticks.
                                                        int barWidth = 116 - 4 * (blinkTimer - 7);
                                                        if (blinkTimer > 7)
                                                        {
                                                            drawTextById(recipes[menuPageRow][0], 88, popupTop + 79 + 13, Graphics.HCENTER);
                                                            drawTextById(339, 88, popupTop + 79, Graphics.HCENTER);
                                                            g.setColor(0);
                                                            g.fillRect(28, popupTop + 104 + 13, 120, 7);
                                                            g.setColor(65280);
                                                            g.fillRect(30, popupTop + 104 + 13 + 2, barWidth, 3);
                                                        }
                                                        else
                                                        {
                                                            if (blinkTimer % 2 == 0)
                                                            {
                                                                ImageLoader.setFont(headingFont);
                                                            }
                                                            else
                                                            {
                                                                ImageLoader.setFont(blueFont);
                                                            }
                                                            drawTextById(recipes[menuPageRow][0], 88, popupTop + 79 + 13, Graphics.HCENTER);
                                                            drawTextById(340, 88, popupTop + 79 + 26, Graphics.HCENTER);
                                                        }
                                                    }
                                                    ImageLoader.setFont(headingFont);
                                                    // When idle and armed, only the item panel is drawn.
                                                    // Otherwise the prompt depends on ready, and buttons
                                                    // 2 and 3 are offered.
                                                    if (blinkTimer <= 0 && !blinking)
                                                    {
                                                        if (armed)
                                                        {
                                                            drawDetailPanel(g);
                                                            break;
                                                        }
                                                        if (ready)
                                                        {
                                                            drawPromptText(ImageLoader.loadText(332, null).combine(ImageLoader.loadText(629, null)), textX);
                                                        }
                                                        else
                                                        {
                                                            drawTextById(331, textX, 165, Graphics.HCENTER | Graphics.VCENTER);
                                                        }
                                                        drawButtons(g, 2, 3);
                                                        break;
                                                    }
                                                    // While a craft is under way, the only button
                                                    // offered is 3.
                                                    if (armed)
                                                    {
                                                        drawDetailPanel(g);
                                                        break;
                                                    }
                                                    drawButtons(g, -1, 3);
                                                    break;
                                                }
                                                case 3:
                                                    drawStatsScreen(g);
                                                    break;
                                                case 4:
                                                {
                                                    ImageLoader.setFont(headingFont);
                                                    textX = 88;
                                                    textY = 18 + sprites[15].getTileHeight(2) + 2;
                                                    drawTextById(304 + menuType, textX, textY, Graphics.HCENTER);
                                                    int rightColumnX = 169 - sprites[15].getTileWidth(13);
                                                    int headerY = textY + 13;
                                                    textY += 32;
                                                    TileLayer icons = sprites[15];
                                                    int markWidth = icons.getTileWidth(10);
                                                    int slotWidth = icons.getTileWidth(26);
                                                    TileLayer.setRenderer(g);
                                                    ImageLoader.setFont(headingFont);
                                                    drawRowStrip(g, -1425931774, 4, textY - 3, 169, rowHeight - 3);
                                                    drawTextById(430, 11, textY - 1, Graphics.LEFT);
                                                    // The three header slots start two slot widths right
                                                    // of centre.
                                                    textX += slotWidth << 1;
                                                    int equipped = 0;
                                                    for (int slot = 0; slot < 3; slot++)
                                                    {
                                                        icons.drawCells(31, textX + (slotWidth + 1) * slot + 2, textY - 1, 0);
                                                    }
                                                    // Show up to three equipped pieces in the header slots.
                                                    for (int piece = 0; piece < 8; piece++)
                                                    {
                                                        // selectedFlags must hold eight entries. Pieces 0 to
                                                        // 2, 3 to 5 and 6 to 7 use cells 26, 27 and 28.
                                                        if (selectedFlags[piece])
                                                        {
                                                            if (piece < 3)
                                                            {
                                                                icons.drawCells(26, textX + (slotWidth + 1) * equipped, textY - 1, 0);
                                                            }
                                                            else if (piece >= 3 && piece < 6)
                                                            {
                                                                icons.drawCells(27, textX + (slotWidth + 1) * equipped, textY - 1, 0);
                                                            }
                                                            else if (piece >= 6 && piece < 8)
                                                            {
                                                                icons.drawCells(28, textX + (slotWidth + 1) * equipped, textY - 1, 0);
                                                            }
                                                            equipped++;
                                                        }
                                                        if (equipped >= 3)
                                                        {
                                                            break;
                                                        }
                                                    }
                                                    textY += 26;
                                                    ImageLoader.setFont(blueFont);
                                                    rowHeight = 20;
                                                    // With tabs 14 high, rows start at y 92 and (162 -
                                                    // 92) / 26 gives 2 rows.
                                                    visibleRows = (162 - textY) / 26;
                                                    textX = slotWidth + 10 + 7;
                                                    if (visibleRows >= itemCount)
                                                    {
                                                        visibleRows = itemCount;
                                                    }
                                                    if (menuPageRow < itemCount)
                                                    {
                                                        for (int row = scrollOffset; row < scrollOffset + visibleRows; row++)
                                                        {
                                                            // scrollOffset plus visibleRows must stay within the
                                                            // 29 names.
                                                            ImageLoader.loadText(equipmentNameIds[row], textScratch);
                                                            Font label = new Font(textScratch.getBufferSize(), 0);
                                                            label.loadFrom(textScratch);
                                                            // Only row 7, the last row with a group icon, gets
                                                            // cell 25 below it.
                                                            if (row == 7)
                                                            {
                                                                icons.drawFrame(25, 88, textY + 13, 1);
                                                            }
                                                            if (row == menuPageRow)
                                                            {
                                                                g.setColor(1846318);
                                                                g.fillRect(7, textY - 3, 162, rowHeight - 3);
                                                                g.setColor(0);
                                                                g.drawRect(7, textY - 3, 162, rowHeight - 3);
                                                                drawScrolledText(g, label, textX, textY, textX,
                                                                        169 - (10 + (slotWidth << 1)), headingFont, 4);
                                                            }
                                                            else
                                                            {
                                                                drawRowStrip(g, 855638016, 4, textY - 3, 169, rowHeight - 3);
                                                                ImageLoader.setFont(blueFont);
                                                                int[] clip = new int[4];
                                                                clip[0] = g.getClipX();
                                                                clip[1] = g.getClipY();
                                                                clip[2] = g.getClipWidth();
                                                                clip[3] = g.getClipHeight();
                                                                // The clip keeps unselected names clear of the
                                                                // right-hand column.
                                                                g.setClip(textX, textY, 159 - (slotWidth << 2), 13);
                                                                ImageLoader.drawText(label, textX, textY, Graphics.LEFT);
                                                                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                                                            }
                                                            // Owned pieces 0 to 7 show their group cell. Owned
                                                            // rows from 8 show cell 30, and rows not owned show
                                                            // cell 29.
                                                            if (row < 8 && isFlagSet(row))
                                                            {
                                                                if (row < 3)
                                                                {
                                                                    icons.drawCells(26, 10 + (markWidth >> 1), textY - 1, 0);
                                                                }
                                                                else if (row >= 3 && row < 6)
                                                                {
                                                                    icons.drawCells(27, 10 + (markWidth >> 1), textY - 1, 0);
                                                                }
                                                                else if (row >= 6 && row < 8)
                                                                {
                                                                    icons.drawCells(28, 10 + (markWidth >> 1), textY - 1, 0);
                                                                }
                                                            }
                                                            else if (row >= 8 && isFlagSet(row))
                                                            {
                                                                icons.drawCells(30, 10 + (markWidth >> 1), textY - 1, 0);
                                                            }
                                                            else if (!isFlagSet(row))
                                                            {
                                                                icons.drawCells(29, 10 + (markWidth >> 1), textY - 1, 0);
                                                            }
                                                            if (row < 8)
                                                            {
                                                                if (isFlagSet(row))
                                                                {
                                                                    icons.drawCells(32, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                }
                                                                // These cells are drawn over cell 32. Cell 31
                                                                // appears only while fewer than three are selected
                                                                // and the piece is owned and allowed by itemSlots.
                                                                // In all other cases cell 24 appears.
                                                                if (row < maxPerPage && !selectedFlags[row])
                                                                {
                                                                    if (selectedCount != 3
                                                                            && (row >= itemSlots.length || isPieceFlagSet(itemSlots[row])))
                                                                    {
                                                                        if (isFlagSet(row))
                                                                        {
                                                                            icons.drawCells(31, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                        }
                                                                        else
                                                                        {
                                                                            icons.drawCells(24, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                        }
                                                                    }
                                                                    else
                                                                    {
                                                                        icons.drawCells(24, rightColumnX - (markWidth >> 1) + 2, textY - 1, 0);
                                                                    }
                                                                }
                                                            }
                                                            textY += 26;
                                                        }
                                                    }
                                                    if (visibleRows < itemCount)
                                                    {
                                                        drawScrollArrows(g, rightColumnX, headerY + 26 + 6);
                                                    }
                                                    ImageLoader.setFont(headingFont);
                                                    // The prompt appears for an owned piece under the
                                                    // cursor in three cases. One is a single selection
                                                    // other than this piece, one is exactly two
                                                    // selections, and one is three selections that
                                                    // include this piece.
                                                    if (!armed && menuPageRow < 8 && isFlagSet(menuPageRow)
                                                            && (selectedCount == 1 && !selectedFlags[menuPageRow]
                                                            || selectedCount == 2
                                                            || selectedCount == 3 && selectedFlags[menuPageRow]))
                                                    {
                                                        drawPromptText(ImageLoader.loadText(431, null).combine(ImageLoader.loadText(629, null)), 88);
                                                    }
                                                    if (armed && isFlagSet(menuPageRow))
                                                    {
                                                        drawDetailPanel(g);
                                                        break;
                                                    }
                                                    if (isFlagSet(menuPageRow))
                                                    {
                                                        drawButtons(g, 2, 3);
                                                        break;
                                                    }
                                                    drawButtons(g, -1, 3);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 5:
                                            drawLevelSelect(g);
                                            break;
                                        case 6:
                                            drawFrame(g, 276, -1, 3);
                                            drawOptionsMenu(g, 60);
                                            break;
                                        case 7:
                                            // -1 leaves out the right button (drawButtons would take
                                            // Integer.MIN_VALUE for a sprite number).
                                            drawFrame(g, Integer.MIN_VALUE, 10, -1);
                                            drawTextById(292, 88, 104, Graphics.HCENTER);
                                            break;
                                        case 8:
                                            drawFrame(g, 291, 4, 5);
                                            drawTextById(286, 88, 104, Graphics.HCENTER);
                                            break;
                                        case 9:
                                            // Letterbox bars of letterboxHeight pixels are drawn at top and
                                            // bottom.
                                            if (letterboxHeight > 0)
                                            {
                                                g.setColor(0);
                                                g.fillRect(0, 0, 176, letterboxHeight);
                                                g.fillRect(0, 208 - letterboxHeight, 176, letterboxHeight);
                                            }
                                            break;
                                        case 10:
                                            drawLevelResults(g);
                                            break;
                                        case 11:
                                            paintBackground(g);
                                            drawTextList(g);
                                            break;
                                        case 12:
                                            if (bannerPhase != 0)
                                            {
                                                int bannerWidth = ImageLoader.stringWidth(overlay) + 8;
                                                // The box is the text width plus 8, centred. A
                                                // 60-pixel text gives 68 pixels at x 54. Its height
                                                // is 25 + bannerOffsetY, which is 0 at the start
                                                // offset of -25.
                                                drawRowStrip(g, -1610612736, 176 - bannerWidth >> 1, 0, bannerWidth, 25 + bannerOffsetY);
                                                g.setColor(0);
                                                g.drawRect(176 - bannerWidth >> 1, 0, bannerWidth, 25 + bannerOffsetY);
                                                ImageLoader.drawText(overlay, 88, 5 + bannerOffsetY + ImageLoader.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                layer++;
                            }
                        }
                    }
                    if (delayMode != 0)
                    {
                        // Each bar is 10 pixels per step. Step 5 covers 50 pixels at top and at
                        // bottom, and from step 11 the two bars meet.
                        int barHeight = 10 * delayCounter;
                        g.setColor(delayActive ? -16777216 : -1);
                        g.fillRect(0, 0, 176, barHeight);
                        g.fillRect(0, 208 - barHeight, 176, barHeight);
                    }
                    return;

                case 16:
                    drawOptionsScreen(g);
                    return;

                case 18:
                    drawConfirmMenu(g);
                    return;

                case 19:
                    // A selection that is not running draws nothing in this mode.
                    if (moreGames.isRunning())
                    {
                        moreGames.paintScreen(g);
                        return;
                    }
                    break;

                case 20:
                    paintBackground(g);
                    sprites[54].drawCells(0, 0, 0, 0);
                    drawLevelSelect(g);
                    return;

                case 22:
                    paintBackground(g);
                    drawTextList(g);
                    break;

                case 24:
                    drawSelectMenu(g);
                    return;

                case 25:
                    return;

                default:
                    break;
            }
            return;
        } catch (Exception e)
        {
            // A failed frame is skipped.
            return;
        }
    }

    private static boolean      running             = false;
    private static boolean      initialized;
    private static int          easeDx;
    private static int          easeDy;
    private static int          easeStep;
    private static int          lastViewLeft;
    private static int          bufferLeft;
    private static int          queueCount;
    private static int          lastDrawIndex;
    private static int          phase               = 0;
    private static int          cameraTargetX       = 0;
    private static int          cameraTargetY       = 0;
    private static int          focusX            = 0;
    private static int          focusY            = 0;
    private static int          pathX;
    private static int          pathY;
    private static short[]      nodeSlots;
    private static int          usedSlots;
    private static int          optionBits          = 31;
    public static int           configFlags;
    private static short[]      specialIds          = {282, 276, 277, 291};
    private static int[]        lookupTable;
    private static int[]        indexTable;
    private static int[]        valueTable;
    private static int[]        lengthTable;
    private static int[]        orderTable;
    private static int          savedMapId;
    private static int          foundIndex;
    private static int          enabledHints;
    private static int          disabledMask;
    private static int          elapsed;
    private static int          pointsCollected;
    private static int          shotsFired;
    public static int           shotsHit;

    /**
     * Serialises the game state into the stream. The layout is position-dependent, with no tags or
     * lengths except for the cache blobs at the end.
     */
    private static void writeState(SaveStream out) {
        out.writeByte(chapterMaps[currentIndex][currentTile * 3]);
        out.writeInt(disabledMask);
        out.writeInt(enabledHints);
        out.writeInt(runningHints);
        syncGoals(out, true);
        syncSlots(out, true);
        serializeStats(out, true);
        serializeState(out, true);
        out.writeInt(eventId);
        out.writeBytes(itemCounts, itemCounts.length);
        out.writeInt(configFlags);
        // resetFields sets equippedSpells to null until loadScene makes it again; progress reset by a
        // failed load and saved before then is saved with no spells (-1 each), as a new equippedSpells.
        for (int i = 0; i < 3; i++)
            out.writeInt(equippedSpells == null ? -1 : equippedSpells[i]);
        out.writeInt(player.state);
        out.writeInt(player.x);
        out.writeInt(player.y);
        out.writeByte(player.args[0]);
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
                byte[] blob = cacheBytes[i];
                out.writeShort((short) blob.length);
                out.writeBytes(blob, blob.length);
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
        enabledHints = in.readInt();
        runningHints = in.readInt();
        syncGoals(in, false);
        syncSlots(in, false);
        serializeStats(in, false);
        serializeState(in, false);
        findSlot(in.readInt());
        in.readBytes(itemCounts.length, itemCounts);
        configFlags = in.readInt();
        if (equippedSpells == null) {
            equippedSpells = new int[3];
        }
        for (int i = 0; i < 3; i++)
            equippedSpells[i] = in.readInt();
        // The player node has to exist before its fields are filled from the stream.
        if (player == null) {
            player = createNode(0);
        }
        player.restoreState(in.readInt());
        arrivalX = in.readInt();
        arrivalY = in.readInt();
        arrivalFacing = in.readByte();
        Sprite.counter = in.readInt();
        animating = in.readByte() == 1;
        optionBits = in.readByte();
        cacheDirty = in.readBytes(20, new byte[20]);
        // Must match the early return in writeState.
        if (gameMode == 1) return;
        short length;
        for (int i = 0; i < 20; i++) {
            if ((length = in.readShort()) == 0) {
                cacheBytes[i] = null;
            } else {
                cacheBytes[i] = in.readBytes(length, new byte[length]);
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
        disabledMask = 0; enabledHints = 0;
        runningHints = 0; elapsed = 0; pointsCollected = 0; shotsFired = 0;
        shotsHit = 0; lastInput = 0; firstStat = 0; secondStat = 0;
        // MIN_VALUE marks the event fields as unset.
        thirdStat = 0; statPoints = 0; eventId = Integer.MIN_VALUE;
        foundIndex = Integer.MIN_VALUE; waypointX = Integer.MIN_VALUE;
        waypointY = Integer.MIN_VALUE;
        clearBytes(itemCounts);
        configFlags = 0; equippedSpells = null; arrivalX = 0; arrivalY = 0; arrivalFacing = 0;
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
                    stream.writeByte((byte) languageIndex);
                    stream.writeByte(soundFlags);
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
                            languageIndex = stream.readByte();
                            soundFlags = stream.readByte();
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
     * bufferWidth by bufferHeight pixels with its wrap origin at (wrapX, wrapY). A move of a full
     * buffer size or more on either axis falls back to a full redraw.
     */
    private static void updateCamera() {
        int left = cameraX;
        int top = cameraY;
        lastDrawIndex = 0;
        int delta;

        if (active) {
            redrawView(left, top);
            active = false;
        } else {
            queueCount = 0;

            // scroll the wrapping buffer horizontally when the move is smaller than the buffer
            if ((delta = left - lastViewLeft) > -bufferWidth && delta < bufferWidth) {
                if (delta != 0) {
                    int prevWrapX = wrapX;
                    // Wraps past the right edge and needs two strips. With bufferWidth 192, wrapX
                    // 180 and delta 20: a 12-wide strip at buffer x 180, then an 8-wide strip at x
                    // 0, leaving wrapX at 8.
                    if ((wrapX += delta) >= bufferWidth) {
                        wrapX -= bufferWidth;
                        int stripW = bufferWidth - prevWrapX;
                        queueColumns(bufferLeft + bufferWidth, prevWrapX, stripW);
                        queueColumns(bufferLeft + bufferWidth + stripW, 0, wrapX);
                    } else if (wrapX < 0) {
                        wrapX += bufferWidth;
                        queueColumns(bufferLeft + delta, wrapX, bufferWidth - wrapX);
                        queueColumns(bufferLeft + delta + bufferWidth - wrapX, 0, prevWrapX);
                    } else if (delta > 0) {
                        queueColumns(bufferLeft + bufferWidth, prevWrapX, delta);
                    } else {
                        queueColumns(bufferLeft + delta, prevWrapX + delta, -delta);
                    }
                }

                bufferLeft = left;
                lastViewLeft = left;
                // -1 means a full redraw was queued. Otherwise this records how many rectangles
                // the horizontal pass added.
                if (lastDrawIndex != -1) {
                    lastDrawIndex = queueCount;
                }

                // The vertical pass runs after bufferLeft is updated, so its strips span the
                // new horizontal position.
                if ((delta = top - lastViewTop) > -bufferHeight && delta < bufferHeight) {
                    if (delta != 0) {
                        int prevWrapY = wrapY;
                        if ((wrapY += delta) >= bufferHeight) {
                            wrapY -= bufferHeight;
                            int stripH = bufferHeight - prevWrapY;
                            queueRows(bufferTop + bufferHeight, prevWrapY, stripH);
                            queueRows(bufferTop + bufferHeight + stripH, 0, wrapY);
                        } else if (wrapY < 0) {
                            wrapY += bufferHeight;
                            queueRows(bufferTop + delta, wrapY, bufferHeight - wrapY);
                            queueRows(bufferTop + delta + bufferHeight - wrapY, 0, prevWrapY);
                        } else if (delta > 0) {
                            queueRows(bufferTop + bufferHeight, prevWrapY, delta);
                        } else {
                            queueRows(bufferTop + delta, prevWrapY + delta, -delta);
                        }
                    }

                    bufferTop = top;
                    lastViewTop = top;
                } else {
                    redrawView(left, top);
                }
            } else {
                redrawView(left, top);
            }
        }

        FrameRect region;
        for (int i = 0; i < queueCount; i++) {
            region = drawQueue[i];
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

        Graphics g = backGraphics;
        g.setClip(drawX, drawY, remW, remH);
        TileLayer.setRenderer(g);

        // Tiles are 32 pixels. offsetX and offsetY can be negative, so the first tile starts
        // partly outside the clip.
        int mapX = curX / 32;
        int mapY = curY / 32;
        int startMapIdx = mapX + mapY * mapWidthTiles;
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
                if ((mapByteIdx = curMapIdx << 1) < 0 || mapByteIdx >= tileMap.length) {
                    curMapIdx++;
                } else if ((tileId = tileMap[mapByteIdx] & 255) == 255) {
                    curMapIdx++;
                } else if ((tile = tileTypes[tileId]) < 0) {
                    curMapIdx++;
                } else {
                    int flags = tileMap[mapByteIdx + 1] & 255;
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

                    sprites[tileLayerIndex].drawCells(tile, finalX, finalY, flags);
                    curMapIdx++;
                }
            }

            startMapIdx += mapWidthTiles;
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
        Sprite actor;

        for (int slot = 0; slot < actorCount; slot++) {
            actor = actors[slot];
            // Only visible actors of kind 3 or 15 are drawn with the tiles.
            if (actor.hidden == 0 && (actor.kind == 3 || actor.kind == 15)) {
                actor.draw(backGraphics, curX, curY, remW, remH,
                        clipMinX, clipMinY, clipMaxX, clipMaxY);
            }
        }

        cameraX = oldCamX;
        cameraY = oldCamY;
        TileLayer.drawMode = 0;
    }

    private static void redrawView(int left, int top) {
        lastDrawIndex = -1;
        bufferLeft = left;
        bufferTop = top;
        wrapX = 0;
        wrapY = 0;
        lastViewLeft = left;
        lastViewTop = top;
        queueCount = 0;
        queueDraw(left, top, wrapX, wrapY, bufferWidth, bufferHeight);
    }

    private static void queueRows(int srcY, int screenY, int height) {
        if (height == 0) return;

        queueDraw(bufferLeft, srcY, wrapX, screenY, bufferWidth - wrapX, height);
        if (wrapX != 0) {
            queueDraw(bufferLeft + (bufferWidth - wrapX), srcY, 0, screenY, wrapX, height);
        }
    }

    private static void queueColumns(int srcX, int screenX, int width) {
        if (width == 0) return;

        queueDraw(srcX, bufferTop, screenX, wrapY, width, bufferHeight - wrapY);
        if (wrapY != 0) {
            queueDraw(srcX, bufferTop + (bufferHeight - wrapY), screenX, 0, width, wrapY);
        }
    }

    /**
     * Coordinates are stored as shorts. drawQueue holds 24 entries. An incremental update queues at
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
        drawQueue[queueCount++] = rect;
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
        if (px > cameraMaxX) px = cameraMaxX;
        if (py < 0) py = 0;
        if (py > cameraMaxY) py = cameraMaxY;

        startX = px;
        startY = py;
        pathX = px;
        pathY = py;

        for (int i = 0; i < cameraBlockCount; i++) {
            cameraBlockVisited[i] = 0;
        }

        findPath();

        cameraTargetX = pathX;
        cameraTargetY = pathY;
    }

    // Moves (pathX, pathY) out of any blocking rectangle to the cheapest edge and returns its cost.
    private static int findPath() {
        int px = pathX;
        int py = pathY;

        int hit;
        if(px < 0){
            hit = -1;
        } else if(px > cameraMaxX){
            hit = -1;
        } else if(py < 0){
            hit = -1;
        } else if(py > cameraMaxY){
            hit = -1;
        } else{
            hit = 0;
            int k = 0;
            for(int i = 0; i < cameraBlockCount; i++){
                int left = cameraBlocks[k++];
                int top = cameraBlocks[k++];
                int right = cameraBlocks[k++];
                int bottom = cameraBlocks[k++];

                if(px < right && px > left && py < bottom && py > top){
                    hit = i + 1;
                    break;
                }
            }
        }

        // When a focus point is set (both coordinates non-zero), any position that leaves it
        // outside the 176 by 186 view is rejected. Zero in either coordinate disables this check.
        if (focusX != 0 && focusY != 0 && (focusX < pathX || focusX > pathX + 176 || focusY < pathY || focusY > pathY + 186)) {
            return 100000;
        }

        if (hit == 0) {
            return Math.abs(pathX - startX) + Math.abs(pathY - startY);
        }

        if (hit < 0) {
            return 100000;
        }

        int rectIndex = hit - 1;
        // A rectangle already on the current recursion path is rejected, which prevents endless
        // bouncing between overlapping rectangles.
        if (cameraBlockVisited[rectIndex] != 0) {
            return 100000;
        }

        cameraBlockVisited[rectIndex] = 1;

        int k = rectIndex << 2;
        int left = cameraBlocks[k++];
        int top = cameraBlocks[k++];
        int right = cameraBlocks[k++];
        int bottom = cameraBlocks[k];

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
        cameraBlockVisited[rectIndex] = 0;
        return bestCost;
    }

    static void centerOnPlayer(boolean update) {
        if (update) {
            byte facing = player.args[0];
            focusX = player.x;
            focusY = player.y - 32;
            // 88 and 93 are half the 176 by 186 view. The view leads 44 pixels horizontally and 31
            // vertically in the facing direction.
            setPathTarget(focusX + Sprite.dxTable[facing] * 44 - 88, focusY + Sprite.dyTable[facing] * 31 - 93);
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
        focusX = 0;
        focusY = 0;
        setPathTarget(tx - 88, ty - 93);
        phase = 1;
    }

    static void focusCamera(int x, int y) {
        focusX = 0;
        focusY = 0;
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
                byte facing = player.args[0];
                focusX = player.x;
                focusY = player.y - 32;
                setPathTarget(focusX + Sprite.dxTable[facing] * 44 - 88, focusY + Sprite.dyTable[facing] * 31 - 93);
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
                focusX = 0;
                focusY = 0;
                // Moves one eighth of the remaining distance per call.
                setCamera(7 * cameraX + cameraTargetX >> 3, 7 * cameraY + cameraTargetY >> 3, true);
                return;
            case 2:
                focusX = 0;
                focusY = 0;
                // Moves halfway per call.
                setCamera(cameraX + cameraTargetX >> 1, cameraY + cameraTargetY >> 1, true);
                return;
            case 3:
                focusX = focusActor.x;
                focusY = focusActor.y - 32;
                setPathTarget(focusX + focusOffsetX - 88, focusY + focusOffsetY - 93);
                setCamera(3 * cameraX + cameraTargetX >> 2, 3 * cameraY + cameraTargetY >> 2, true);
                return;
            case 4:
                if (delay == 0) {
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    phase = 2;
                    return;
                }
                focusX = 0;
                focusY = 0;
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
                    focusX = player.x;
                    focusY = player.y;
                } else {
                    // Midpoint between the player and a moving target.
                    focusX = player.x + target.x >> 1;
                    focusY = player.y + target.y >> 1;
                    TileLayer spriteLayer = sprites[player.sheet];
                    int anim = player.anim;
                    // Animation values of 0 or below use animation 4.
                    if (anim <= 0) {
                        anim = 4;
                    }
                    short first = spriteLayer.groupStart[anim];
                    short tileId = spriteLayer.spriteIds[first];
                    spriteLayer.measureSprite(tileId & 255, player.x, player.y, player.transform);
                    if (player.y < target.y) {
                        focusY = TileLayer.viewRect[1] - 13 + target.y >> 1;
                    }
                }
                setPathTarget(focusX - 88, focusY - 99);
                setCamera(3 * cameraX + cameraTargetX >> 2, 3 * cameraY + cameraTargetY >> 2, true);
                return;
            case 6:
                focusX = player.x;
                focusY = player.y - 35;
                setPathTarget(focusX - 88, focusY - 93);
                setCamera(7 * cameraX + cameraTargetX >> 3, 7 * cameraY + cameraTargetY >> 3, true);
                return;
            default:
                return;
        }
    }

    private static void clearRefs() {
        player = null;
        target = null;
        nodeSlots = null;
        targetMarker = null;
        aimMarker = null;
        actorCount = 0;
        activeCount = 0;
        firstSelectableIndex = 0;
        usedSlots = 0;
    }

    private static final String[] storeNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
    private static int nextId = 0;
    private static int returnMode;
    private static boolean blinking;
    private static int blinkTimer;

    private static int[] auxValues;

    static Sprite createNode(final int id) {
        return new Sprite(id);
    }

    static int addNode(final Sprite node) {
        // The 320 limit matches the size of actors; a full table returns -1 and changes nothing.
        if (actorCount >= 320) {
            return -1;
        }
        final int index = actorCount;
        actors[index] = node;
        ++actorCount;
        // Keeps nextId above every id in use, so createNodeWithId hands out an id no stored node
        // has.
        if (nextId <= node.id) {
            nextId = node.id + 1;
        }
        return index;
    }

    static void removeNode(final Sprite node) {
        for (int i = 0; i < actorCount; ++i) {
            // Other nodes' links to the removed node are cleared so they do not keep pointing at
            // it.
            if (actors[i].linkedSprite != null && actors[i].linkedSprite == node) {
                actors[i].linkedSprite = null;
            }
            if (actors[i] == node) {
                if (target == actors[i]) {
                    actors[i].setBusy(false);
                    target = null;
                }
                actors[i] = null;
                --actorCount;
                // move the last node into the freed place and fix the slot table
                actors[i] = actors[actorCount];
                actors[actorCount] = null;
                for (int j = 0; j < usedSlots; ++j) {
                    if (nodeSlots[j] == i) {
                        nodeSlots[j] = -1;
                    } else if (nodeSlots[j] == actorCount) {
                        nodeSlots[j] = (short) i;
                    }
                }
                // The moved node is checked at this place next, so its link is cleared too.
                --i;
            }
        }
    }

    public static Sprite findNodeById(final int id) {
        // 16000 stands for the player
        if (id == 16000) {
            return player;
        }
        if (id < 0) {
            return null;
        }
        for (int i = actorCount - 1; i >= 0; --i) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    static int createNodeWithId(final int id) {
        // The id passed in only reaches the constructor. The node is renumbered to nextId, which
        // addNode then advances by one.
        final int newId = nextId;
        final Sprite node = createNode(id);
        node.id = newId;
        node.group = 0;
        if (addNode(node) >= 0) {
            return newId;
        }
        return -1;
    }

    static int allocSlot(final Sprite node) {
        int index;
        int i;
        for (i = actorCount - 1, index = -1; i >= 0; --i) {
            if (actors[i] == node) {
                index = i;
                break;
            }
        }
        // At most 50 slot entries exist; once 50 have been handed out this fails even if some hold
        // -1.
        if (index < 0 || index >= actorCount || usedSlots >= 50) {
            return -1;
        }
        int free = -1;
        // A node that already has a slot gets the same one back. Otherwise the last freed (-1)
        // entry is reused, and only when none exists is the table extended.
        for (int j = 0; j < usedSlots; ++j) {
            if (nodeSlots[j] == -1) {
                free = j;
            }
            if (nodeSlots[j] == index) {
                return j;
            }
        }
        if (free == -1) {
            free = usedSlots++;
        }
        nodeSlots[free] = (short) index;
        return free;
    }

    static Sprite getSlotNode(final int slot) {
        if (slot < 0 || slot >= usedSlots) {
            return null;
        }
        final short index;
        // A slot freed by removeNode holds -1 and yields null here.
        if ((index = nodeSlots[slot]) < 0 || index >= actorCount) {
            return null;
        }
        return actors[index];
    }

    private static boolean allIdle() {
        // Only nodes from activeCount upward are checked; one that is performing but not done makes this
        // false.
        for (int i = activeCount; i < actorCount; ++i) {
            if (actors[i] != null) {
                final Sprite node;
                if ((node = actors[i]).isPerforming() && !node.isDone()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void clearTemporary() {
        for (int i = 0; i < carriedCount; ++i) {
            if (carriedActors[i] != null) {
                // removeNode does nothing for a node that is no longer in actors.
                removeNode(carriedActors[i]);
            }
        }
    }

    private static void drawFrame(final Graphics g, final int titleId, final int leftId, final int rightId) {
        // Opaque bands 0-35 and 173-208 surround a translucent (alpha 0xA0) middle 35-173.
        drawRowStrip(g, 0xFF000000, 0, 0, 176, 35);
        drawRowStrip(g, 0xA0000000, 0, 35, 176, 138);
        drawRowStrip(g, 0xFF000000, 0, 173, 176, 35);
        MenuScreen.sprites[2].drawCells(4, 88, 35, 0);
        MenuScreen.sprites[2].drawCells(4, 88, 173, 0);
        // Integer.MIN_VALUE means no title is drawn in the top band.
        if (titleId != Integer.MIN_VALUE) {
            ImageLoader.prepare(headingFont);
            drawTextById(titleId, 88, 18, Graphics.HCENTER);
        }
        drawButtons(g, leftId, rightId);
    }

    private static void drawButtons(final Graphics g, final int leftId, final int rightId) {
        final TileLayer buttons = MenuScreen.sprites[17];
        TileLayer.setRenderer(g);
        int rightX = 0;
        // The right id is drawn at x 166 at the right edge, the left id at x 0; -1 skips that
        // button.
        if (rightId != -1) {
            rightX = 166;
        }
        if (leftId != -1) {
            buttons.drawCells(leftId, 0, 194, 0);
        }
        if (rightId != -1) {
            buttons.drawCells(rightId, rightX, 194, 0);
        }
    }

    static void enableMode(final int modeIndex) {
        int bit = 0;
        // An index of -1 gives bit 0, which sets no flag but still saves the return state.
        if (modeIndex != -1) {
            bit = 1 << modeIndex;
        }
        if ((flags & bit) != 0x0) {
            return;
        }
        // 0xDFA marks the modes that switch to state 14 while active
        if (mode == 14) {
            if ((bit & 0xDFA) != 0x0) {
                return;
            }
        } else if (mode == 11) {
            returnMode = 13;
        } else {
            returnMode = MenuScreen.mode;
        }
        flags |= bit;
        if ((bit & 0xDFA) != 0x0) {
            enterMode(14);
        }
        if (modeIndex == 3) {
            menuIndex = 0;
        }
        if (modeIndex == 4) {
            menuType = 0;
            menuStage = 0;
            menuPageRow = 0;
            itemCount = 0;
            // Snapshot of the shared buffer values taken when this mode opens.
            firstStatDraft = MenuScreen.firstStat;
            secondStatDraft = MenuScreen.secondStat;
            thirdStatDraft = MenuScreen.thirdStat;
            scrollOffset = 0;
            ownedItemCount = 0;
            confirming = false;
            ready = false;
            armed = false;
            blinking = false;
            blinkTimer = 0;
            rowHeight = 0;
            initMenuPage();
        }
        lastPointerIndex = 2;
    }

    static void disableMode(final int modeIndex) {
        final int bit = 1 << modeIndex;
        if ((flags & bit) == 0x0) {
            return;
        }
        flags &= ~bit;
        if (modeIndex == 12) {
            bannerOffsetY = -25;
            bannerPhase = 0;
        }
        // The saved state is restored only when the last masked mode is cleared.
        if ((bit & 0xDFA) != 0x0 && (flags & 0xDFA) == 0x0) {
            enterMode(returnMode);
        }
    }

	private static int comboT1;
	private static int counter;
	private static long seedC;
	private static int ILEN;
	private static int endIndex;
	private static int statPoints = 0;
	private static int dialogPage, dialogPageCount, leftPage, leftPageCount, rightPage, rightPageCount, cursorMode;
	private static int choicePage;
	private static int downMask;
	private static int upMask;
	private static int bannerTicks = 0;
	private static int bannerPhase = 0;
	public static int[] equippedSpells = null;
	/**
	 * The menu entries in display order; menuIndex wraps over these four.
	 */
	private static short[] menuEntryIds = {282, 276, 277, 291};
	private static int detailPage = 0;
	private static int detailFirstLine = -1;
	private static int detailStepDir = -1;
	private static int firstStatFloor;
	private static int secondStatFloor;
	private static int savedStatPoints;
	private static int[] itemList;
	private static int popupFrame;
	private static int tabFrame;
	private static int actionState = 0;
	/**
	 * In each row, index 2 is the itemCounts index produced, and from index 3 on come (count,
	 * index) pairs consumed. Row 0 takes 1 of 20, 2 of 16, 2 of 11, 1 of 19 and 1 of 9, and yields
	 * index 2. Columns 0 and 1 are not read in processInput.
	 */
	private static int[][] craftRecipes = {
			{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9},
			{462, 499, 3, 1, 19, 2, 10},
			{463, 500, 4, 1, 12, 1, 17, 1, 13},
			{464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}
	};
	private static int[] mapIds;


	/**
	 * Handlers run lowest bit first, so several open handlers all see the same frame's input in
	 * that order. In mode 13 with no bits set, input goes straight to updateInput.
	 */
	private static void processInput() {
		int openModes = MenuScreen.flags;
		int modeIndex = 0;
		if (openModes == 0 && MenuScreen.mode == 13) {
			updateInput();
			return;
		}
		// each set bit of flags selects the handler whose case matches the bit index
		while (openModes != 0) {
			if ((openModes & 0x1) != 0) {
				switch (modeIndex) {
					case 0:
					default:
						break;
					case 1:
						int page;
						int pages;

						// cursorMode 1 moves dialogPage within dialogPageCount; at the last row
						// closePage runs instead of moving further. Up is honoured only when
						// choicePage is 1.
						if (MenuScreen.cursorMode == 1) {
							if (MenuScreen.hasFlagDown(MenuScreen.downMask)) {
								setChoice(0x1);
								MenuScreen.heldKeys &= ~MenuScreen.downMask;
								if (MenuScreen.dialogPage >= MenuScreen.dialogPageCount - 1) {
									MenuScreen.closePage();
								} else {
									MenuScreen.dialogPage++;
								}
							} else if (MenuScreen.hasFlagDown(MenuScreen.upMask)) {
								if (MenuScreen.choicePage == 1) {
									setChoice(0x0);
									MenuScreen.heldKeys &= ~MenuScreen.upMask;
									if (MenuScreen.dialogPage >= MenuScreen.dialogPageCount - 1) {
										MenuScreen.closePage();
									} else if (MenuScreen.dialogPage > 0) {
										MenuScreen.dialogPage--;
									}
								}
							}
							break;
						}

						// The other modes step a page cursor: mode 0 uses leftPage and
						// leftPageCount, any other mode uses rightPage and rightPageCount. The result is
						// written back below.
						if (MenuScreen.cursorMode == 0) {
							page = MenuScreen.leftPage;
							pages = MenuScreen.leftPageCount;
						} else {
							page = MenuScreen.rightPage;
							pages = MenuScreen.rightPageCount;
						}

						if (MenuScreen.hasFlagDown(MenuScreen.downMask)) {
							MenuScreen.resetInput(0);
							MenuScreen.setChoice(0x1);

							// Stepping past the last page calls closePage and sets repeatFrame
							// instead of advancing.
							if (page >= pages - 1) {
								MenuScreen.closePage();
								MenuScreen.repeatFrame = true;
							} else {
								page++;
							}
						} else if (MenuScreen.hasFlagDown(MenuScreen.upMask)) {
							MenuScreen.setChoice(0x0);
							MenuScreen.heldKeys &= ~MenuScreen.upMask;

							if ((MenuScreen.choicePage == 1) && (page >= pages - 1)) {
								MenuScreen.closePage();
							} else if (page > 0) {
								page--;
							}
						}

						if (MenuScreen.cursorMode == 0) {
							MenuScreen.leftPage = page;
							break;
						}

						MenuScreen.rightPage = page;
						break;

					case 2:
						MenuScreen.updateInput();
						break;

					case 3:
						MenuScreen.inMenu = true;
						if (MenuScreen.hasFlagPressed(33283)) {
							// Adding menuEntryIds.length keeps the sum non-negative before the %, so
							// with four entries, stepping back from 0 gives 3. The step is -1 when
							// the 513 bits are pressed and +1 otherwise.
							MenuScreen.menuIndex = (MenuScreen.menuIndex + (MenuScreen.hasFlagPressed(513) ? -1 : 1) + menuEntryIds.length) % menuEntryIds.length;
						} else if (MenuScreen.hasFlagJustPressed(8912960)) {
							MenuScreen.disableMode(3);
							if (MenuScreen.returnMode == 13) {
								MenuScreen.enableMode(2);
							}
							MenuScreen.inMenu = false;
							if (MenuScreen.player.params[2] == 18) {
								MenuScreen.player.setState(Sprite.ACT_END);
								MenuScreen.disableMode(0);
							}
							MenuScreen.hintShown = false;
						} else if (MenuScreen.hasFlagJustPressed(32) || MenuScreen.hasFlagDown(4112)) {
							MenuScreen.resetInput(0);
							switch (menuEntryIds[MenuScreen.menuIndex]) {
								case 282:
									//退出
									MenuScreen.disableMode(3);
									if (MenuScreen.returnMode == 13) {
										MenuScreen.enableMode(2);
									}
									MenuScreen.inMenu = false;
									if (MenuScreen.player.params[2] == 18) {
										MenuScreen.player.setState(Sprite.ACT_END);
										MenuScreen.disableMode(0);
									}
									MenuScreen.hintShown = false;
									break;
								case 291:
									MenuScreen.disableMode(3);
									MenuScreen.enableMode(8);
									break;
								case 276:
									MenuScreen.disableMode(3);
									MenuScreen.enableMode(6);
									break;
								case 277:
									MenuScreen.disableMode(3);
									MenuScreen.enableMode(5);
									MenuScreen.buildInfoBox();
									break;
							}
						}
						break;
					case 4:
						if (MenuScreen.animating) {
							MenuScreen.handleMenuInput();
							break;
						}

						if (MenuScreen.hasFlagJustPressed(2052)) {
							if (!MenuScreen.confirming && !MenuScreen.blinking) {
								// Pages cycle through 0..4 in both directions: back from 0 goes to
								// 4, and forward from 4 goes to 0. menuStage is kept equal to
								// menuType. detailPage, detailFirstLine, detailLastPage and detailOpen are
								// reset on every page change.
								MenuScreen.clearModeBit(MenuScreen.menuStage);
								MenuScreen.resetInput(0);
								if (MenuScreen.menuType > 0) {
									MenuScreen.menuType = MenuScreen.menuStage - 1;
								} else if (MenuScreen.menuType == 0) {
									MenuScreen.menuType = 4;
								}

								MenuScreen.menuStage = MenuScreen.menuType;
								MenuScreen.initMenuPage();
								MenuScreen.detailPage = 0;
								MenuScreen.detailFirstLine = -1;
								MenuScreen.detailLastPage = 0;
								MenuScreen.detailOpen = false;
							}
						} else if (MenuScreen.hasFlagJustPressed(8200) && !MenuScreen.confirming && !MenuScreen.blinking) {
							MenuScreen.clearModeBit(MenuScreen.menuStage);
							MenuScreen.resetInput(0);

							if (MenuScreen.menuType < 4) {
								MenuScreen.menuType = MenuScreen.menuStage + 1;
							} else if (MenuScreen.menuType == 4) {
								MenuScreen.menuType = 0;
							}

							MenuScreen.menuStage = MenuScreen.menuType;
							MenuScreen.initMenuPage();
							MenuScreen.detailPage = 0;
							MenuScreen.detailFirstLine = -1;
							MenuScreen.detailLastPage = 0;
							MenuScreen.detailOpen = false;
						}

						if (!MenuScreen.detailOpen && MenuScreen.menuType == 3 && MenuScreen.hasFlagJustPressed(4112)) {
							MenuScreen.confirming = true;
						}

						switch (MenuScreen.menuType) {
							case 0:
								MenuScreen.handleMenuInput();
								break;
							case 1:
								if (MenuScreen.itemCount > 0) {
									if (MenuScreen.hasFlagJustPressed(4112)) {
										if (!MenuScreen.detailOpen && MenuScreen.canUseItem(MenuScreen.itemList[MenuScreen.menuPageRow])) {
											MenuScreen.useItem(MenuScreen.itemList[MenuScreen.menuPageRow]);
											// Once the used entry's count reaches zero, the list
											// is rebuilt so the cursor no longer rests on it.
											if (MenuScreen.itemCounts[MenuScreen.itemList[MenuScreen.menuPageRow]] <= 0) {
												MenuScreen.buildOwnedItemList();
											}
										}
									} else if (MenuScreen.hasFlagJustPressed(32770)) {
										if (MenuScreen.detailOpen) {
											if (++MenuScreen.detailPage > MenuScreen.detailLastPage) {
												MenuScreen.detailPage = MenuScreen.detailLastPage;
											}
											MenuScreen.detailStepDir = 1;
											break;
										}
										// The view scrolls once the cursor passes its bottom row.
										// With visibleRows 5 and scrollOffset 0, moving from 4 to
										// 5 makes scrollOffset 1. The cursor stops at itemCount -
										// 1.
										if (MenuScreen.menuPageRow < MenuScreen.itemCount - 1 && ++MenuScreen.menuPageRow >= MenuScreen.visibleRows && MenuScreen.menuPageRow == MenuScreen.scrollOffset + MenuScreen.visibleRows) {
											MenuScreen.scrollOffset++;
										}
									} else if (MenuScreen.hasFlagJustPressed(513)) {
										if (MenuScreen.detailOpen) {
											if (--MenuScreen.detailPage < 0) {
												MenuScreen.detailPage = 0;
											}
											MenuScreen.detailStepDir = 0;
											break;
										}
										// Moving above the top visible row scrolls the view up by
										// one.
										if (MenuScreen.menuPageRow > 0 && --MenuScreen.menuPageRow < MenuScreen.scrollOffset) {
											MenuScreen.scrollOffset--;
										}
									} else if (MenuScreen.hasFlagJustPressed(8912960)) {
										if (MenuScreen.detailOpen) {
											MenuScreen.detailOpen = false;
										} else {
											MenuScreen.disableMode(4);
											if (MenuScreen.returnMode == 13) {
												MenuScreen.enableMode(2);
											}
											if (MenuScreen.player.params[2] == 18) {
												MenuScreen.player.setState(Sprite.ACT_END);
												MenuScreen.disableMode(0);
											}
											MenuScreen.hintShown = false;
										}
										MenuScreen.detailPage = 0;
										MenuScreen.detailFirstLine = -1;
										MenuScreen.detailLastPage = 0;
										MenuScreen.detailOpen = false;
									} else if (MenuScreen.hasFlagJustPressed(32)) {
										MenuScreen.detailOpen = true;
									}
								}
								break;
							case 2:
								// itemCount is forced to the number of craftRecipes rows, so the cursor
								// range on this page is 0..3.
								MenuScreen.itemCount = craftRecipes.length;

								// Advances every frame while page 2 is open. getGroupSize(0) of
								// sprites[15] must be non-zero or the modulo throws.
								MenuScreen.popupFrame = ++MenuScreen.popupFrame % sprites[15].getGroupSize(0);
								boolean allCovered = true;
								// ready holds only if every (count, index) pair is covered. Row 1,
								// for example, needs 1 of index 19 and 2 of index 10.
								for (int i = 3; i < craftRecipes[MenuScreen.menuPageRow].length; i += 2) {
									if (MenuScreen.itemCounts[craftRecipes[MenuScreen.menuPageRow][i + 1]] < craftRecipes[MenuScreen.menuPageRow][i]) {
										allCovered = false;
									}
								}

								MenuScreen.ready = allCovered;
								// The sound plays on the frame the countdown reaches zero.
								// blinking then stays set until input 8912960 clears it with the
								// timer at zero.
								if (MenuScreen.blinkTimer > 0) {
									if (--MenuScreen.blinkTimer == 0) {
										startSound(0xe, false);
									}
									MenuScreen.blinking = true;
								}

								if (MenuScreen.itemCount <= 0) {
									break;
								}

								if (MenuScreen.hasFlagJustPressed(4112)) {
									if (!MenuScreen.detailOpen && MenuScreen.ready && !MenuScreen.blinking) {
										MenuScreen.blinkTimer = 36;
										// ready was checked for every pair, so each pair is
										// consumed in full here. blinkTimer starts a 36-frame lock
										// that blocks further crafting and cursor moves.
										for (int i = 3; i < craftRecipes[MenuScreen.menuPageRow].length; i += 2) {
											if (MenuScreen.itemCounts[craftRecipes[MenuScreen.menuPageRow][i + 1]] >= craftRecipes[MenuScreen.menuPageRow][i]) {
												adjustItemCount(craftRecipes[MenuScreen.menuPageRow][i + 1], -craftRecipes[MenuScreen.menuPageRow][i]);
											}
										}
										int outputCount = 1;
										switch (craftRecipes[MenuScreen.menuPageRow][2]) {
											case 2:
												// The yield grows with thirdStat. For index 2, a
												// value of 650 gives 3 and 900 or more gives 4.
												// Index 3 gives 2 from 800. Index 5 gives 2 from 700
												// and 3 from 1000. Other indices yield 1.
												outputCount = MenuScreen.thirdStat >= 900 ? 4 : (MenuScreen.thirdStat >= 500 ? 3 : (MenuScreen.thirdStat >= 100 ? 2 : 1));
												break;
											case 3:
												outputCount = MenuScreen.thirdStat >= 800 ? 2 : 1;
												break;
											case 5:
												outputCount = MenuScreen.thirdStat >= 1000 ? 3 : (MenuScreen.thirdStat >= 700 ? 2 : 1);
												break;
										}
										adjustItemCount(craftRecipes[MenuScreen.menuPageRow][2], outputCount);
										notifyEvent(2, craftRecipes[MenuScreen.menuPageRow][2], -1);
									}
								} else if (MenuScreen.hasFlagJustPressed(32770)) {
									if (MenuScreen.detailOpen) {
										if (++MenuScreen.detailPage > MenuScreen.detailLastPage) {
											MenuScreen.detailPage = MenuScreen.detailLastPage;
										}

										MenuScreen.detailStepDir = 1;
										break;
									}

									if (!MenuScreen.blinking) {
										if (MenuScreen.menuPageRow >= MenuScreen.itemCount - 1) {
											MenuScreen.menuPageRow = MenuScreen.itemCount - 1;
										} else {
											MenuScreen.menuPageRow++;
										}
									}
								} else if (MenuScreen.hasFlagJustPressed(513)) {
									if (MenuScreen.detailOpen) {
										if (--MenuScreen.detailPage < 0) {
											MenuScreen.detailPage = 0;
										}

										MenuScreen.detailStepDir = 0;
										break;
									}

									if (!MenuScreen.blinking) {
										if (MenuScreen.menuPageRow > 0) {
											MenuScreen.menuPageRow--;
											break;
										}

										MenuScreen.menuPageRow = 0;
									}
								} else if (MenuScreen.hasFlagJustPressed(8912960)) {
									if (!MenuScreen.confirming) {
										if (!MenuScreen.blinking) {
											if (!MenuScreen.detailOpen) {
												MenuScreen.disableMode(4);
												if (MenuScreen.returnMode == 13) {
													MenuScreen.enableMode(2);
												}
												if (MenuScreen.player.params[2] == 18) {
													MenuScreen.player.setState(Sprite.ACT_END);
													MenuScreen.disableMode(0);
												}
												MenuScreen.hintShown = false;
												MenuScreen.actionState = 0;
											} else {
												MenuScreen.detailOpen = false;
											}
										} else if (MenuScreen.blinkTimer == 0) {
											MenuScreen.blinking = false;
										}

										MenuScreen.detailPage = 0;
										MenuScreen.detailFirstLine = -1;
										MenuScreen.detailLastPage = 0;
										MenuScreen.detailOpen = false;
									}
								} else {
									if (!MenuScreen.hasFlagJustPressed(32) || MenuScreen.blinking) {
										break;
									}

									MenuScreen.detailOpen = true;
								}
								break;
							case 3:
								MenuScreen.itemCount = 3;
								if (MenuScreen.hasFlagJustPressed(4112)) {
									if (!MenuScreen.detailOpen && MenuScreen.confirming && !MenuScreen.armed) {
										// Confirming sets confirming just above, before the page
										// switch, so this runs on that same press. With no
										// snapshot yet it copies the live values into both the
										// working copies and the floors, and saves statPoints so a
										// cancel can restore it. armed stops later presses from
										// taking the snapshot again.
										MenuScreen.firstStatDraft = MenuScreen.firstStatFloor = firstStat;
										MenuScreen.secondStatDraft = MenuScreen.secondStatFloor = secondStat;
										MenuScreen.thirdStatDraft = MenuScreen.thirdStatFloor = thirdStat;
										MenuScreen.savedStatPoints = MenuScreen.statPoints;
										MenuScreen.armed = true;
									}
								} else if (MenuScreen.hasFlagJustPressed(32770)) {
									if (MenuScreen.confirming) {
										if (MenuScreen.menuPageRow < MenuScreen.itemCount - 1) {
											MenuScreen.menuPageRow++;
										} else {
											MenuScreen.menuPageRow = MenuScreen.itemCount - 1;
										}
									}
								} else if (MenuScreen.hasFlagJustPressed(513)) {
									if (MenuScreen.confirming) {
										if (MenuScreen.menuPageRow > 0) {
											MenuScreen.menuPageRow--;
										} else {
											MenuScreen.menuPageRow = 0;
										}
									}
								} else if (MenuScreen.hasFlagJustPressed(8912960)) {
									if (!MenuScreen.detailOpen) {
										if (!MenuScreen.confirming) {
											MenuScreen.disableMode(4);
											if (MenuScreen.returnMode == 13) {
												MenuScreen.enableMode(2);
											}
											if (MenuScreen.player.params[2] == 18) {
												MenuScreen.player.setState(Sprite.ACT_END);
												MenuScreen.disableMode(0);
											}
											MenuScreen.hintShown = false;
											MenuScreen.actionState = 0;
										} else {
											// Cancelling gives back everything spent since the
											// snapshot.
											if (MenuScreen.statPoints != MenuScreen.savedStatPoints) {
												MenuScreen.statPoints = MenuScreen.savedStatPoints;
											}
											MenuScreen.confirming = false;
										}

										MenuScreen.armed = false;
									} else {
										MenuScreen.armed = false;
										MenuScreen.detailOpen = false;
									}
								} else if (MenuScreen.hasFlagJustPressed(32)) {
									// Applying only ever raises the live values: a working value
									// at or below its floor leaves the live one unchanged.
									// statPoints keeps what was spent.
									if (MenuScreen.confirming) {
										if (MenuScreen.firstStatDraft > MenuScreen.firstStatFloor) {
											MenuScreen.firstStat = MenuScreen.firstStatDraft;
										}
										if (MenuScreen.secondStatDraft > MenuScreen.secondStatFloor) {
											MenuScreen.secondStat = MenuScreen.secondStatDraft;
										}
										if (MenuScreen.thirdStatDraft > MenuScreen.thirdStatFloor) {
											MenuScreen.thirdStat = MenuScreen.thirdStatDraft;
										}
										MenuScreen.confirming = false;
										MenuScreen.detailOpen = false;
									} else {
										MenuScreen.detailOpen = true;
									}
									MenuScreen.armed = false;
								}

								if (MenuScreen.hasFlagPressed(8200)) {
									switch (MenuScreen.menuPageRow) {
										case 0:
											if (MenuScreen.statPoints >= 100) {
												// Each raise costs 100 of statPoints only while the
												// working value is above the committed one, so
												// climbing back to where it started is free.
												// Example: firstStat 300 and statPoints 250; two
												// raises give 500 and leave 50. A third raise does
												// nothing, since 500 is not below firstStatFloor. Values
												// stop at 1000.
												if (MenuScreen.firstStatDraft < 1000) {
													MenuScreen.firstStatDraft += 100;
													if (MenuScreen.firstStat < MenuScreen.firstStatDraft) {
														MenuScreen.statPoints -= 100;
													}
												}
											} else if (MenuScreen.firstStatDraft < MenuScreen.firstStatFloor) {
												MenuScreen.firstStatDraft += 100;
											}
											break;
										case 1:
											if (MenuScreen.statPoints >= 100) {
												if (MenuScreen.secondStatDraft < 1000) {
													MenuScreen.secondStatDraft += 100;
													if (MenuScreen.secondStat < MenuScreen.secondStatDraft) {
														MenuScreen.statPoints -= 100;
													}
												}
											} else if (MenuScreen.secondStatDraft < MenuScreen.secondStatFloor) {
												MenuScreen.secondStatDraft += 100;
											}
											break;
										case 2:
											if (MenuScreen.statPoints >= 100) {
												if (MenuScreen.thirdStatDraft < 1000) {
													MenuScreen.thirdStatDraft += 100;
													if (MenuScreen.thirdStat < MenuScreen.thirdStatDraft) {
														MenuScreen.statPoints -= 100;
													}
												}
											} else if (MenuScreen.thirdStatDraft < MenuScreen.thirdStatFloor) {
												MenuScreen.thirdStatDraft += 100;
											}
									}
								} else if (MenuScreen.hasFlagPressed(2052)) {
									switch (MenuScreen.menuPageRow) {
										case 0:
											// Lowering refunds 100 only while the value is above
											// the committed one, mirroring the charge on the way
											// up. Below that point the value may drop to 0 with no
											// refund.
											if (MenuScreen.firstStatDraft > 0) {
												if (MenuScreen.firstStatDraft > MenuScreen.firstStat) {
													MenuScreen.statPoints += 100;
												}
												MenuScreen.firstStatDraft -= 100;
											}
											break;
										case 1:
											if (MenuScreen.secondStatDraft > 0) {
												if (MenuScreen.secondStatDraft > MenuScreen.secondStat) {
													MenuScreen.statPoints += 100;
												}
												MenuScreen.secondStatDraft -= 100;
											}
											break;
										case 2:
											if (MenuScreen.thirdStatDraft > 0) {
												if (MenuScreen.thirdStatDraft > MenuScreen.thirdStat) {
													MenuScreen.statPoints += 100;
												}
												MenuScreen.thirdStatDraft -= 100;
											}
									}
								}
								break;
							case 4:
								if (MenuScreen.itemCount > 0) {
									if (MenuScreen.hasFlagJustPressed(4112)) {
										if (!MenuScreen.detailOpen && MenuScreen.menuPageRow < 8 && MenuScreen.isFlagSet(MenuScreen.menuPageRow)) {
											// With fewer than two picked, a pick can be added but
											// not removed, so once any entry is chosen at least
											// one stays chosen. At three, only an entry already
											// picked can be touched, and the step below removes
											// it.
											if (MenuScreen.menuPageRow < MenuScreen.maxPerPage && MenuScreen.selectedCount < 3 && MenuScreen.menuPageRow < itemSlots.length && MenuScreen.isPieceFlagSet(MenuScreen.itemSlots[MenuScreen.menuPageRow])) {
												if (MenuScreen.selectedCount > 1) {
													MenuScreen.selectedFlags[MenuScreen.menuPageRow] = !MenuScreen.selectedFlags[MenuScreen.menuPageRow];
												} else if (MenuScreen.selectedCount <= 1 && !MenuScreen.selectedFlags[MenuScreen.menuPageRow]) {
													MenuScreen.selectedFlags[MenuScreen.menuPageRow] = true;
												}
											}
											if (MenuScreen.selectedCount == 3 && MenuScreen.selectedFlags[MenuScreen.menuPageRow]) {
												MenuScreen.selectedFlags[MenuScreen.menuPageRow] = false;
												MenuScreen.selectedCount--;
											}
											// The count is rebuilt from the flags, so it always
											// matches selectedFlags whatever the edits above did.
											MenuScreen.selectedCount = 0;
											for (int i = 0; i < MenuScreen.selectedFlags.length; i++) {
												if (MenuScreen.selectedFlags[i]) {
													MenuScreen.selectedCount++;
												}
											}
											// The entry that spellSlot points at is read before equippedSpells
											// is wiped, so spellSlot can follow it to its new slot.
											// Example: equippedSpells {2,5,7} with spellSlot 1; dropping 2
											// gives {5,7,-1} and spellSlot 0, still on 5. If that
											// entry was dropped, spellSlot falls back to 0. equippedSpells
											// must be non-null and spellSlot must lie inside it.
											int pickedEntry = MenuScreen.equippedSpells[MenuScreen.spellSlot];
											for (int i = 0; i < MenuScreen.equippedSpells.length; i++) {
												MenuScreen.equippedSpells[i] = -1;
											}
											int filled = 0;
											for (int i = 0; i < MenuScreen.selectedFlags.length; i++) {
												if (MenuScreen.isFlagSet(i) && MenuScreen.selectedFlags[i]) {
													MenuScreen.equippedSpells[filled] = i;
													if (pickedEntry == MenuScreen.equippedSpells[filled]) {
														MenuScreen.spellSlot = filled;
													}
													filled++;
												}
												if (filled >= MenuScreen.equippedSpells.length) {
													break;
												}
											}
											if (MenuScreen.equippedSpells[MenuScreen.spellSlot] == -1) {
												MenuScreen.spellSlot = 0;
											}
											if (MenuScreen.target != null && MenuScreen.target.type == 12) {
												MenuScreen.target.refresh(true);
											}
										}
									} else if (MenuScreen.hasFlagJustPressed(32770)) {
										if (MenuScreen.detailOpen) {
											if (++MenuScreen.detailPage > MenuScreen.detailLastPage) {
												MenuScreen.detailPage = MenuScreen.detailLastPage;
											}
											MenuScreen.detailStepDir = 1;
											break;
										}
										if (MenuScreen.menuPageRow < MenuScreen.itemCount - 1 && ++MenuScreen.menuPageRow >= MenuScreen.visibleRows && MenuScreen.menuPageRow == MenuScreen.scrollOffset + MenuScreen.visibleRows) {
											MenuScreen.scrollOffset++;
										}
									} else if (!MenuScreen.hasFlagJustPressed(513)) {
										if (MenuScreen.hasFlagJustPressed(8912960)) {
											if (MenuScreen.detailOpen) {
												MenuScreen.detailOpen = false;
											} else {
												MenuScreen.disableMode(4);
												if (MenuScreen.returnMode == 13) {
													MenuScreen.enableMode(2);
												}
												if (MenuScreen.player.params[2] == 18) {
													MenuScreen.player.setState(Sprite.ACT_END);
													MenuScreen.disableMode(0);
												}
												MenuScreen.hintShown = false;
												MenuScreen.actionState = 0;
											}
											MenuScreen.detailPage = 0;
											MenuScreen.detailFirstLine = -1;
											MenuScreen.detailLastPage = 0;
											MenuScreen.detailOpen = false;
										} else if (MenuScreen.hasFlagJustPressed(32)) {
											if (MenuScreen.isFlagSet(MenuScreen.menuPageRow)) {
												MenuScreen.detailOpen = true;
											}
										}
									} else if (MenuScreen.detailOpen) {
										if (--MenuScreen.detailPage < 0) {
											MenuScreen.detailPage = 0;
										}
										MenuScreen.detailStepDir = 0;
									} else {
										if (MenuScreen.menuPageRow > 0 && --MenuScreen.menuPageRow < MenuScreen.scrollOffset) {
											MenuScreen.scrollOffset--;
										}
									}
								}
								break;
							default:
								break;
						}

						// A break inside the page switch leaves only that switch, so tabFrame still
						// advances every frame. Only the animating path above skips this step.
						MenuScreen.tabFrame = ++MenuScreen.tabFrame % sprites[15].getGroupSize(1);
						break;
					case 5:
						if (MenuScreen.hasFlagPressed(8912960)) {
							MenuScreen.resetInput(0);
							MenuScreen.disableMode(5);
							MenuScreen.enableMode(3);
						}

						handleScrollPanel();
						break;
					case 6:
						if (MenuScreen.hasFlagPressed(8912960)) {
							// The slot is saved before the handler closes.
							saveOrLoadSlot(0x0, true);
							MenuScreen.resetInput(0);
							MenuScreen.idleCounter = 0;
							MenuScreen.disableMode(6);
							MenuScreen.enableMode(3);
						}

						handleInput();
						break;
					case 7:
						if (MenuScreen.hasFlagPressed(32) || MenuScreen.hasFlagPressed(8912960)) {
							MenuScreen.resetInput(0);
							MenuScreen.idleCounter = 0;
							MenuScreen.disableMode(7);
							if (MenuScreen.hasFlagPressed(32)) {
								MenuScreen.enableMode(3);
							}
							if (MenuScreen.hasFlagPressed(8912960)) {
								MenuScreen.enableMode(4);
							}
						}
						break;
					case 8:
						if (MenuScreen.hasFlagPressed(32)) {
							enterMode(23);
							MenuScreen.inMenu = false;
							MenuScreen.listIndex = -1;
							// The list stack is reset to one entry: listIndex ends at 0 with
							// listStack[0] set to 0.
							MenuScreen.listStack[++MenuScreen.listIndex] = 0;
						} else if (MenuScreen.hasFlagPressed(8912960)) {
							MenuScreen.resetInput(0);
							MenuScreen.idleCounter = 0;
							MenuScreen.disableMode(8);
							MenuScreen.enableMode(3);
						}
						break;
					case 9:
						// The value moves by letterboxStep until the two are exactly equal, so
						// letterboxTarget must be at or above letterboxHeight by a multiple of
						// letterboxStep.
						if (MenuScreen.letterboxHeight != MenuScreen.letterboxTarget) {
							MenuScreen.letterboxHeight += MenuScreen.letterboxStep;
							break;
						}
						MenuScreen.disableMode(9);
						break;
					case 10:
						if (MenuScreen.hasFlagDown(4144)) {
							MenuScreen.disableMode(10);
							if (MenuScreen.gameMode == 0) {
								if (MenuScreen.currentIndex == 6) {
									deleteSaveStore();
									enterPhase(true, 23);
									MenuScreen.listIndex = 0;
									// listIndex is set to 0 and then pre-incremented, so the new
									// entry lands in slot 1 with its flag beside it.
									MenuScreen.listStack[++MenuScreen.listIndex] = 1;
									MenuScreen.listSelection[MenuScreen.listIndex] = 1;
								} else {
									releaseImages();
									clearTrees();
									clearRefs();
									MenuScreen.scriptEngine.reset();

									// Row currentIndex + 1 of blockRanges holds a [start, end)
									// range of ids loaded into scriptEngine for the next scene; that
									// row must exist.
									short[] range = MenuScreen.blockRanges[MenuScreen.currentIndex + 1];
									for (int i = range[0]; i < range[1]; i++) {
										MenuScreen.scriptEngine.load(i);
									}

									// These are dropped before System.gc so their memory can be
									// reclaimed before startLevel loads the next scene.
									MenuScreen.tileMap = null;
									MenuScreen.tileTypes = null;
									MenuScreen.collisionGrid = null;
									System.gc();
									startLevel(MenuScreen.currentIndex + 1);
								}
								break;
							}
							enterPhase(true, 23);
							MenuScreen.listIndex = 0;
							MenuScreen.listStack[++MenuScreen.listIndex] = 2;
							MenuScreen.listSelection[MenuScreen.listIndex] = 0;
						}
						break;
					case 11:
						if (MenuScreen.hasFlagPressed(32)) {
							disableMode(11);
							enterPhase(false, 13);
						}

						handleListScroll();
						break;
					case 12:
						// bannerPhase is a phase. Phase 1 slides the banner in by 5 per frame
						// from -25 to 0, which takes five frames. Phase 2 holds until bannerTicks
						// reaches 30. Phase 3 slides it back out, and then phase 0 closes the
						// handler. bannerTicks counts every frame and restarts when the banner
						// lands.
						switch (MenuScreen.bannerPhase) {
							case 1:
								if (MenuScreen.bannerOffsetY < 0) {
									MenuScreen.bannerOffsetY += 5;
									break;
								}
								MenuScreen.bannerOffsetY = 0;
								MenuScreen.bannerPhase = 2;
								MenuScreen.bannerTicks = 0;
								break;
							case 2:
								if (MenuScreen.bannerTicks >= 30) {
									MenuScreen.bannerPhase = 3;
								}
								break;
							case 3:
								if (MenuScreen.bannerOffsetY > -25) {
									MenuScreen.bannerOffsetY -= 5;
									break;
								}
								MenuScreen.bannerOffsetY = -25;
								MenuScreen.bannerPhase = 0;
								disableMode(12);
								break;
						}
						MenuScreen.bannerTicks++;
				}
			}
			openModes = openModes >> 1;
			modeIndex++;
		}
	}


	/**
	 * commandSlots is two groups of three shorts; this clears the first entry of each group.
	 */
	private static void resetSlots() {
		MenuScreen.commandSlots[0] = 0x0;
		MenuScreen.commandSlots[3] = 0x0;
	}


	/**
	 * slot must be 0 or 1; this marks the first entry of slot's group with 2.
	 */
	private static void setSlot(int slot) {
		MenuScreen.commandSlots[slot * 3] = 0x2;
	}


	/**
	 * With write true all six shorts are written, and with write false they are read back in the same
	 * order, so one method keeps the save and load layouts matched.
	 */
	private static void syncSlots(SaveStream stream, boolean write) {
		for (int i = 0; i < MenuScreen.commandSlots.length; i++) {
			if (write) {
				stream.writeShort(MenuScreen.commandSlots[i]);
			} else {
				MenuScreen.commandSlots[i] = stream.readShort();
			}
		}
	}

  private static int menuCounter;

  private static long g_lastTick;

  private static int menuStep;

  private static boolean menuVisible;

  static int subMode = 0;

  public static final short[] itemTitleIds = {460, 465, 461, 462, 463, 464, 466, 466, 466, 467, 468, 469, 470, 471, 472,
      473, 474, 475, 476, 477, 478, 479, 480, 481, 482, 483, 484, 485, 486, 487, 488, 489, 490, 491, 492, 350, 493,
      494, 495, 496, 316};

  private static short[] itemTextIds = {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510,
      511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531,
      532, 533, 316};

  /**
   * spellTitleIds and spellTextIds are parallel, with 29 entries each. drawDetailPanel indexes both with
   * menuPageRow, so itemCount must stay within 29.
   */
  public static final short[] spellTitleIds = {384, 386, 387, 383, 385, 389, 388, 390, 391, 392, 393, 394, 395, 396, 398,
      399, 400, 401, 402, 403, 404, 405, 406, 534, 455, 456, 458, 459, 535};

  public static final short[] spellTextIds = {408, 410, 411, 407, 409, 413, 412, 414, 415, 416, 417, 418, 419, 420, 421,
      422, 423, 424, 425, 426, 427, 428, 429, 534, 455, 456, 458, 459, 535};

  private static int scrollThumbHeight = 0;

  private static boolean locked;

  private static int lineSpacing;

  // title string, text string, then pairs of count and ingredient index
  private static int[][] comboRecipes = {{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
      {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};

  private static int[] statDescBase = {353, 373, 363};

  private static void drawStatsScreen(Graphics graphics) {
    ImageLoader.setFont(headingFont);
    drawX = 88;
    drawY = 18 + sprites[15].getTileHeight(2);
    drawY = drawY + 2;
    drawTextById(304 + menuType, drawX, drawY, Graphics.HCENTER);
    int arrowX = 169 - sprites[15].getTileWidth(13);
    int arrowY = drawY + 13;
    drawY += 19;
    drawX = 88;
    TileLayer sheet = sprites[15];
    TileLayer.setRenderer(graphics);
    int cellWidth = sheet.getTileWidth(10);
    int cellHeight = sheet.getTileHeight(10);
    ImageLoader.setFont(blueFont);
    ImageLoader.loadText(333, textBuffer);
    Font line = new Font(textBuffer.length() + 60, 0);
    line.append(textBuffer);
    line.append(" = ");
    line.append(statPoints);
    ImageLoader.drawText(line, drawX, drawY, Graphics.HCENTER);
    drawY += 13;
    if (!confirming) {
      ImageLoader.setFont(headingFont);
      // The overlay is drawn in 3 of every 5 frames, so it blinks while that status bit is set.
      if ((runningHints & 0x80000) != 0 && frameCount % 5L < 3L) {
        ImageLoader.setFont(redFont);
      }

      if (!detailOpen) {
        drawPromptText(ImageLoader.loadText(334, null).concat(ImageLoader.loadText(629, null)), drawX);
      }

      ImageLoader.setFont(blueFont);
      int level = 0;
      // This is ten cells with a 1-pixel gap plus 3 pixels of border. With cellWidth 8 it gives
      // 93, and the bar then starts at 88 - 93/4 = 65.
      int barWidth = (cellWidth + 1) * 10 + 2 + 1;

      for (int row = 0; row < 3; row++) {
        drawX = 88 - (barWidth >> 2);
        drawY += 6;
        drawTextById(row + 328, 10, drawY, Graphics.LEFT);
        graphics.setColor(3810070);
        graphics.fillRect(drawX - 1, drawY - 1, barWidth - 2, cellHeight + 2);
        int barStartX = drawX;

        for (int cell = 1; cell <= 10; cell++) {
          if (row == 0) {
            // Stat values are counted in hundreds per cell. For example, 350 fills 3 of the 10
            // cells.
            level = firstStatDraft / 100;
          } else if (row == 1) {
            level = secondStatDraft / 100;
          } else if (row == 2) {
            level = thirdStatDraft / 100;
          }

          sheet.drawCells(10, drawX, drawY, 0);
          drawX += cellWidth + 1;
        }

        // The target bar is drawn first, and the current level is drawn over it from the same x.
        // This leaves any part of the target above the current level visible past it.
        drawX = barStartX;

        for (int cell = 1; cell <= 10; cell++) {
          if (row == 0) {
            level = firstStat / 100;
          } else if (row == 1) {
            level = secondStat / 100;
          } else if (row == 2) {
            level = thirdStat / 100;
          }

          if (cell <= level) {
            sheet.drawCells(11, drawX, drawY, 0);
          }

          drawX += cellWidth + 1;
        }

        drawY += 26;
      }

      if (!detailOpen) {
        drawButtons(graphics, 2, 3);
      }
    } else {
      int level = 0;
      int barWidth = (cellWidth + 1) * 10 + 2 + 1;

      for (int row = 0; row < 3; row++) {
        drawX = 88 - (barWidth >> 2);
        if (row == menuPageRow) {
          drawRowStrip(graphics, 1426063360, 4, drawY, 169, 26);
          graphics.setColor(52709);
          graphics.drawLine(4, drawY, 173, drawY);
          graphics.drawLine(4, drawY + 26, 173, drawY + 26);
        }

        drawY += 7;
        if (row == menuPageRow
            && ImageLoader.stringWidth(ImageLoader.loadText(row + 328, textBuffer)) > 169 - barWidth - 14 - 8) {
          drawScrolledText(graphics, ImageLoader.loadText(row + 328, textBuffer), 10, drawY, 10,
              169 - barWidth - 14 - 8, blueFont, Graphics.LEFT);
        } else {
          // The clip is saved and restored around the label so that the 145-pixel clip does not
          // cut off anything drawn later on this screen.
          int[] clip = new int[4];
          clip[0] = graphics.getClipX();
          clip[1] = graphics.getClipY();
          clip[2] = graphics.getClipWidth();
          clip[3] = graphics.getClipHeight();
          graphics.setClip(10, drawY, 145, 13);
          ImageLoader.drawText(ImageLoader.loadText(row + 328, textBuffer), 10, drawY, Graphics.LEFT);
          graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }

        graphics.setColor(3810070);
        graphics.fillRect(drawX - 1, drawY - 1, barWidth - 2, cellHeight + 2);
        if (row == 0) {
          level = firstStatDraft / 100;
        } else if (row == 1) {
          level = secondStatDraft / 100;
        } else if (row == 2) {
          level = thirdStatDraft / 100;
        }

        if (row == menuPageRow) {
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
            level = firstStatDraft / 100;
          } else if (row == 1) {
            level = secondStatDraft / 100;
          } else if (row == 2) {
            level = thirdStatDraft / 100;
          }

          if (cell <= level) {
            if (row == menuPageRow) {
              ImageLoader.loadText(statDescBase[menuPageRow] + cell - 1, textBuffer);
              textLines = ImageLoader.wrapText(textBuffer, 155);
              int[] clip = new int[4];
              clip[0] = graphics.getClipX();
              clip[1] = graphics.getClipY();
              clip[2] = graphics.getClipWidth();
              clip[3] = graphics.getClipHeight();
              graphics.setClip(4, 136, 169, 52);
              graphics.setColor(1846318);
              graphics.fillRect(4, 136, 169, 52);
              ImageLoader.drawLines(textBuffer, textLines, 1, textLines[0], 13, 142, 0);
              graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            }

            sheet.drawCells(12, drawX, drawY, 0);
            if (row == menuPageRow && cell == level) {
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
            level = firstStat / 100;
          } else if (row == 1) {
            level = secondStat / 100;
          } else if (row == 2) {
            level = thirdStat / 100;
          }

          if (cell <= level) {
            sheet.drawCells(11, drawX, drawY, 0);
          }

          drawX += cellWidth + 1;
        }

        drawY += 16;
      }

      if (!detailOpen) {
        drawButtons(graphics, 4, 5);
      }
    }

    if (visibleRows < itemCount) {
      drawScrollArrows(graphics, arrowX, arrowY);
    }

    if (detailOpen) {
      drawDetailPanel(graphics);
    }
  }

  private static void drawGridScreen(Graphics graphics) {
    ImageLoader.setFont(headingFont);
    drawX = 88;
    drawY = 18 + sprites[15].getTileHeight(2);
    drawY = drawY + 2;
    int arrowX = 169 - sprites[15].getTileWidth(13);
    int arrowY = drawY + 13;
    drawTextById(304 + menuType, drawX, drawY, Graphics.HCENTER);
    drawY += 13;
    if (commandSlots[0] == 1) {
      TileLayer sheet = sprites[15];
      TileLayer.setRenderer(graphics);
      if (scrollFirstLine > 1) {
        sheet.drawCells(13, arrowX, arrowY, 0);
      }

      // scrollFirstLine counts from 1. With first 1, visible 5 and total 8, the last shown row is 5,
      // which is less than 8, so the down arrow is drawn.
      if (scrollFirstLine + scrollPageSize - 1 < lastVisible) {
        sheet.drawCells(14, arrowX, 162, 0);
      }

      drawScrollPanel(10, drawY + 7, 91, 91, Graphics.LEFT);
    }

    drawButtons(graphics, -1, 3);
  }

  /**
   * Polls the held keys for the list: polledKeys, which hasFlagPressed reads, gets the keys held
   * now that were not held at the previous poll. lastKey starts at -1, so a key still held from
   * the screen before does not count as a press.
   */
  private static void pollKeys() {
    polledKeys = heldKeys & ~lastKey;
    lastKey = heldKeys;
  }

  private static void handleMenuInput() {
    pollKeys();
    // While the 4112 mask is pressed, every other key is ignored.
    if (!hasFlagPressed(4112)) {
      if (hasFlagPressed(32770)) {
        // The selection is clamped to the last row instead of wrapping around.
        if (menuPageRow >= itemCount - 1) {
          menuPageRow = itemCount - 1;
          return;
        }
        menuPageRow++;
        return;
      }
      if (hasFlagPressed(513)) {
        if (menuPageRow > 0) {
          menuPageRow--;
          return;
        }
        menuPageRow = 0;
        return;
      }
      if (hasFlagPressed(8912960)) {
        disableMode(4);
        if (returnMode == 13) {
          enableMode(2);
        }
        if (player.params[2] == 18) {
          player.setAction(Sprite.ACT_END);
          disableMode(0);
        }
        hintShown = false;
        actionState = 0;
      }
    }
  }

  private static void drawDetailPanel(Graphics graphics) {
    int titleId = -1;
    int textId = -1;
    switch (menuType) {
      case 0:
        titleId = -1;
        textId = -1;
        break;
      case 1:
        titleId = itemTitleIds[itemList[menuPageRow]];
        textId = itemTextIds[itemList[menuPageRow]];
        break;
      case 2:
        titleId = comboRecipes[menuPageRow][0];
        textId = comboRecipes[menuPageRow][1];
        break;
      case 3:
        titleId = 307;
        textId = 624;
        break;
      case 4:
        titleId = spellTitleIds[menuPageRow];
        textId = spellTextIds[menuPageRow];
        break;
      default:
        break;
    }

    ImageLoader.setFont(headingFont);
    drawX = 88;
    drawY = 18 + sprites[15].getTileHeight(2) + 3;
    drawY = drawY + 26;
    int panelTop = drawY;
    graphics.setColor(1846318);
    graphics.fillRect(4, drawY - 3, 169, 117);
    graphics.setColor(0);
    graphics.drawRect(4, drawY - 3, 169, 117);
    ImageLoader.setFont(bodyFont);
    lineSpacing = 16;
    if (titleId != -1) {
      drawY += 3;
      drawScrolledText(graphics, ImageLoader.loadText(titleId, textBuffer), 10, drawY, 10, 152, bodyFont, Graphics.LEFT);
      ImageLoader.setFont(blueFont);
    }

    drawY += lineSpacing;
    if (textId != -1) {
      ImageLoader.loadText(textId, textBuffer);
      Font text;
      if (menuType == 2) {
        // The 300 spare characters make room for the ingredient lines appended below.
        text = new Font(textBuffer.length() + 300, textBuffer.getStyle());
      } else {
        text = new Font(textBuffer.length(), textBuffer.getStyle());
      }

      text.append(textBuffer);
      if (menuType == 2) {
        // Index 2 is skipped because the loop starts at 3. Index 2 matches the itemTitleIds index whose
        // itemTitleIds and itemTextIds entries are the title and text, for example itemTitleIds[2] = 461 and
        // itemTextIds[2] = 498. The i++ inside the body takes each count together with its ingredient
        // index.
        for (int i = 3; i < comboRecipes[menuPageRow].length; i++) {
          text.append("|  ");
          text.append(comboRecipes[menuPageRow][i]);
          text.append("X ");
          i++;
          ImageLoader.loadText(itemTitleIds[comboRecipes[menuPageRow][i]], textBuffer);
          text.append(textBuffer);
        }
      }

      short[] lines = ImageLoader.wrapText(text, 148);
      int visibleLines;
      // wrapText returns the line count in element 0, and line 1 is the first text line. Text
      // longer than nine 13-pixel lines (over 117) is paged 7 lines at a time. For example, 16
      // lines gives detailLastPage 2: pages 0 and 1 show 7 lines each and page 2 shows 16 % 7 = 2.
      if (lines[0] * 13 > 117) {
        visibleLines = 7;
        detailLastPage = lines[0] / 7;
        detailFirstLine = detailPage * 7 + 1;
        if (detailPage == detailLastPage) {
          visibleLines = lines[0] % 7;
        }
      } else {
        visibleLines = lines[0];
        detailFirstLine = detailPage * visibleLines + 1;
      }

      ImageLoader.drawLines(text, lines, detailFirstLine, visibleLines, 17, drawY, 0);
      int textHeight = lines[0] * 13;
      drawY += textHeight;
      if (detailLastPage > 0) {
        graphics.fillRect(162, panelTop + 7, 7, 96);
        // The thumb takes an equal share of the 96-pixel track for each page. With 3 pages it is
        // 32 high.
        scrollThumbHeight = 96 / (detailLastPage + 1);
        graphics.setColor(1846318);
        graphics.fillRect(163, panelTop + 8 + scrollThumbHeight * detailPage, 5, scrollThumbHeight - 2);
        int arrowBottom = panelTop + 117 - 14;
        if (detailStepDir != -1) {
          graphics.setColor(0);
          if (detailStepDir == 0) {
            int downArrowY = panelTop + 117 - 14;
            graphics.drawLine(162, downArrowY + 2, 169, downArrowY + 2);
            graphics.drawLine(165, downArrowY + 11, 162, downArrowY + 2);
            graphics.drawLine(165, downArrowY + 11, 169, downArrowY + 2);
            // The arrow is outlined for one frame only, because the state is cleared here. Once
            // cleared, the next frame draws the filled arrow again.
            detailStepDir = -1;
          } else if (detailStepDir == 1) {
            graphics.drawLine(165, panelTop - 2, 162, panelTop + 7 - 3);
            graphics.drawLine(162, panelTop + 7 - 3, 169, panelTop + 7 - 3);
            graphics.drawLine(165, panelTop - 2, 169, panelTop + 7 - 3);
            detailStepDir = -1;
          }
        } else {
          graphics.setColor(0);
          graphics.fillTriangle(165, panelTop - 2, 169, panelTop + 7 - 3, 162, panelTop + 7 - 3);
          graphics.fillTriangle(162, arrowBottom + 2, 165, arrowBottom + 11, 169, arrowBottom + 2);
        }
      }
    }

    drawButtons(graphics, -1, 3);
  }

  private static void drawScrollArrows(Graphics graphics, int arrowX, int arrowY) {
    if (visibleRows < itemCount) {
      TileLayer sheet = sprites[15];
      TileLayer.setRenderer(graphics);
      if (menuPageRow > 0) {
        sheet.drawCells(13, arrowX, arrowY, 0);
      }

      if (menuPageRow < itemCount - 1) {
        sheet.drawCells(14, arrowX, 162, 0);
      }
    }
  }

  private static void initMenuPage() {
    clearModeBit(menuStage);
    switch (menuType) {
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
              label = ImageLoader.loadText(313, null);
            } else {
              label = ImageLoader.loadText(314, null);
            }
            int labelEnd = width + label.length();
            lastName = ImageLoader.loadText(commandSlots[base + 1], null);
            width = labelEnd + lastName.length();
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
              message.append(ImageLoader.loadText(313, null));
            } else {
              message.append(ImageLoader.loadText(314, null));
            }
            message.append("||");
            message.append(ImageLoader.loadText(commandSlots[base + 1], null));
            if (slot == 0) {
              message.append("|||");
            }
          }
        }

        // message stays null when neither slot is enabled with a string, and then no message is
        // shown.
        if (message != null) {
          initScrollPanel(message, 91);
          return;
        }
        break;
      }
      case 1:
        menuPageRow = 0;
        scrollOffset = 0;
        buildOwnedItemList();
        return;
      case 2:
        menuPageRow = 0;
        scrollOffset = 0;
        itemCount = comboRecipes.length;
        return;
      case 3:
        menuPageRow = 0;
        scrollOffset = 0;
        break;
      case 4: {
        menuPageRow = 0;
        scrollOffset = 0;
        maxPerPage = 8;
        int availableCount = 0;
        // The items are counted first so that itemSlots can be given its exact size, then
        // collected into a full-size scratch array.
        for (int i = 0; i < 23; i++) {
          if (isFlagSet(i)) {
            availableCount++;
          }
        }

        int found = 0;
        int[] foundItems = new int[23];
        for (int i = 0; i < 23; i++) {
          if (isFlagSet(i)) {
            foundItems[found] = i;
            found++;
          }
        }

        itemSlots = new int[availableCount];
        for (int i = 0; i < availableCount; i++) {
          itemSlots[i] = foundItems[i];
        }

        selectedFlags = new boolean[8];
        itemCount = 23;
        selectedCount = 0;
        for (int i = 0; i < selectedFlags.length; i++) {
          selectedFlags[i] = false;
        }

        // equippedSpells must already be non-null here. Entries of -1 mark empty slots and are not counted
        // as equipped.
        for (int i = 0; i < equippedSpells.length; i++) {
          if (isFlagSet(equippedSpells[i]) && equippedSpells[i] != -1) {
            selectedFlags[equippedSpells[i]] = true;
            selectedCount++;
          }
        }

        // When nothing is equipped, item 0 is put in slot 0, so at least one item is always
        // equipped.
        if (selectedCount == 0) {
          equippedSpells[0] = 0;
          selectedCount = 1;
          selectedFlags[equippedSpells[0]] = true;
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
        setRequestedState(3);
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
        setPlayerFlag(Sprite.FLAG_EFFECT);
        player.params[11] = 300;
        // The effect lasts 300 ticks as a base. thirdStat 200 or more raises it to 400, and
        // 300 or more raises it to 500.
        if (thirdStat >= 300) {
          player.params[11] += 200;
        } else if (thirdStat >= 200) {
          player.params[11] += 100;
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
        adjustItemCount(item, -1);
        consumed = 0;
        break;
      default:
        break;
    }

    if (consumed != 0) {
      adjustItemCount(item, -1);
      Sprite effect = createNode(13);
      effect.place(player.x, player.y - 26, 10, itemTitleIds[item]);
      effect.setMotion(-1, 2, 1);
      addNode(effect);
    }

    // The menu is only closed when mode is 14. In any other mode the item's effect still applies,
    // but the menu state is left as it is.
    if (closeMenu != 0 && mode == 14) {
      disableMode(4);
      if (returnMode == 13) {
        enableMode(2);
      }
      if (player.params[2] == 18) {
        player.setAction(Sprite.ACT_END);
        disableMode(0);
      }
      hintShown = false;
      resetInput(0);
    }
  }

  /**
   * Item 1: fills the player's health up to its maximum.
   */
  private static void applyRefill() {
    player.refill();
  }

  /**
   * Sets an effect flag on the player; item 3 sets FLAG_EFFECT together with its tick count in state 11.
   */
  private static void setPlayerFlag(int flag) {
    player.addFlag(flag);
  }

  private static boolean canUseItem(int item) {
    switch (item) {
      case 0:
        if (dragState == 0 && !player.isDisabled() && !player.isBusy() && !Sprite.isAnyActive()) {
          break;
        }
        return false;
      case 1:
        if (dragState != 1 && dragState != 2) {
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
        if ((sprites[68].flags & 0x1000) != 0 && !player.isBusy() && !player.isDisabled()) {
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
      if (itemCounts[i] > 0 && itemTitleIds[i] != -1 && i != 40) {
        found[count] = i;
        count++;
      }
    }

    ownedItemCount = count;
    itemCount = count;
    itemList = null;
    itemList = new int[ownedItemCount];
    for (int i = 0; i < ownedItemCount; i++) {
      itemList[i] = found[i];
    }
  }

  /**
   * Reading must take the four values in the same order as the writing branch, or the stats and
   * statPoints load into the wrong fields.
   */
  private static void serializeStats(SaveStream stream, boolean write) {
    if (write) {
      stream.writeInt(firstStat);
      stream.writeInt(secondStat);
      stream.writeInt(thirdStat);
      stream.writeInt(statPoints);
      return;
    }
    firstStat = stream.readInt();
    secondStat = stream.readInt();
    thirdStat = stream.readInt();
    statPoints = stream.readInt();
  }

	private static int gameState;
	private static boolean vibrationEnabled;
	private static int[] keyBuffer = new int[32];
	static int objectCount = 0;
	private static int[] viewRect = new int[4];
	private static short[] lineBreaks;
	private static short[] itemNameIds = { 497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531, 532, 533, 316 };
	private static Font messageText = new Font();
	private static short[] menuCommands;
	private static short[] pauseCommands;
	private static short[] mainCommands = { 282, 276, 277, 291 };
	private static int[][] levelData = { { 461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9 }, { 462, 499, 3, 1, 19, 2, 10 }, { 463, 500, 4, 1, 12, 1, 17, 1, 13 }, { 464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15 } };
	private static int statRowMax = 0;
	private static int statRowShown = 0;
	private static int[] rowPixels = new int[176];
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

	private static void resetLevelItems(int level) {
		firstStat = 0;
		secondStat = 0;
		thirdStat = 0;
		statPoints = 0;
		// Clears all counts before the base amounts and the per-level extras are applied.
		clearBytes(itemCounts);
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
		byte[] bonuses = levelBonusItems[level];
		for (int i = 0; i < bonuses.length; i += 2) {
			// An item index of -1 marks an unused pair.
			if (bonuses[i] != -1) {
				itemCounts[bonuses[i]] += bonuses[i + 1];
			}
		}
		// The stat points are 300 per level index and reach the 1200 cap from level 4 on.
		if ((statPoints = level * 300) > 1200) {
			statPoints = 1200;
		}
	}

	private static void enterPhase(boolean closing, int targetState) {
		nextStateAfterDelay = targetState;
		delayActive = true;
		// Closing draws the bars in from 0 before the switch; otherwise they start at 10 and open.
		if (closing)
		{
			delayCounter = 0;
			disableMode(2);
			delayMode = 1;
		} else {
			delayCounter = 10;
			active = true;
			delayMode = 2;
		}
		enterMode(26);
	}

	private static int drawResultRow(int y, int labelId, Font value, int row) {
		// statRowMax records every row asked for, even rows that do not fit. The pause screen
		// compares it with statRowShown to decide whether to draw the extra marker.
		if (statRowMax < row) {
			statRowMax = row;
		}
		if (row < 0) {
			return y;
		}
		ImageLoader.loadText(labelId, textBuffer);
		lineBreaks = ImageLoader.wrapText(textBuffer, 74);
		int textHeight = lineBreaks[0] * ImageLoader.getHeight();
		// A row that would pass y 168 is skipped, and y is returned unchanged.
		if (y + textHeight + 11 > 168) {
			return y;
		}
		ImageLoader.drawLines(textBuffer, lineBreaks, 1, lineBreaks[0], 11, y, Graphics.LEFT);
		ImageLoader.drawText(value, 156, y + (textHeight - ImageLoader.getHeight() >> 1), Graphics.RIGHT);
		statRowShown = row;
		return y + textHeight + 11;
	}

	private static void drawLevelResults(Graphics g) {
		TileLayer layer = sprites[2];
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		drawRowStrip(g, -1610612736, 0, 40, 176, 128);
		layer.drawCells(4, 88, 40, 0);
		layer.drawCells(4, 88, 168, 0);
		if (statRowShown != statRowMax) {
			sprites[2].drawCells(2, 88, 178, 0);
		}
		ImageLoader.setFont(headingFont);
		ImageLoader.loadText(buttonData[currentIndex * 9 + 5], textBuffer);
		ImageLoader.setFont(headingFont);
		lineBreaks = ImageLoader.wrapText(textBuffer, 176);
		ImageLoader.drawLines(textBuffer, lineBreaks, 1, lineBreaks[0], 88, 7, Graphics.HCENTER);
		drawTextById(539, 88, 43, Graphics.HCENTER);
		ImageLoader.setFont(bodyFont);
		StringBuffer sb = new StringBuffer();
		int hours;
		// Hours appear only when nonzero. For example, 3725000 ms prints 01:02:05 and 125000 ms
		// prints 02:05.
		if ((hours = elapsed / 3600000) != 0) {
			if (hours < 10) {
				sb.append('0').append(hours).append(':');
			} else {
				sb.append(hours).append(':');
			}
		}
		int minutes;
		if ((minutes = (elapsed - hours * 3600000) / 60000) >= 0) {
			if (minutes < 10) {
				sb.append('0').append(minutes).append(':');
			} else {
				sb.append(minutes).append(':');
			}
		}
		int seconds;
		if ((seconds = (elapsed - hours * 3600000 - minutes * 60000) / 1000) < 10) {
			sb.append('0').append(seconds);
		} else {
			sb.append(seconds);
		}
		int y = drawResultRow(drawResultRow(74, 300, new Font(sb.toString()), 0), 541, new Font(String.valueOf(pointsCollected)), 1);
		int percent = 0;
		// With no kills to count the percentage stays 0. Otherwise it is clamped to 0..100.
		if (shotsFired > 0) {
			percent = shotsHit * 100 / shotsFired;
		}
		if (percent >= 100) {
			percent = 100;
		} else if (percent <= 0) {
			percent = 0;
		}
		drawResultRow(y, 540, new Font(String.valueOf(percent)), 2);
		drawButtons(g, 10, -1);
	}

	private static void paintProgress(Graphics g) {
		g.drawImage(backImage, 0, 0, 0);
		ImageLoader.setFont(headingFont);
		drawRowStrip(g, -1610612736, 2, 198 - ImageLoader.getHeight(), 176, ImageLoader.getHeight());
		drawTextById(294, 2, 198 - ImageLoader.getHeight(), Graphics.LEFT);
		g.setColor(-1);
		g.drawRect(2, 198, 171, 7);
		g.setColor(-5592406);
		// loadStepCount must be nonzero. With 3 of 10 loaded, the bar is 50 pixels wide.
		g.fillRect(4, 200, 167 * loadStep / loadStepCount, 4);
	}

	private static void paintBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
	}

	// quicksort of entitySlots by the keys in entityKeys
	private static void sortEntitySlots(int start, int end) {
		int store;
		// Quicksort that recurses only into the left part and loops on the right part, so the
		// right side adds no stack depth. The element at start is the pivot; it is parked at end
		// during partitioning and then swapped into its final slot at store.
		for (; end > start; start = store + 1) {
			int key = entityKeys[entitySlots[start]];
			short tmp = entitySlots[start];
			entitySlots[start] = entitySlots[end];
			entitySlots[end] = tmp;
			store = start;
			for (int i = start; i < end; i++) {
				if (entityKeys[entitySlots[i]] <= key) {
					tmp = entitySlots[store];
					entitySlots[store] = entitySlots[i];
					entitySlots[i] = tmp;
					store++;
				}
			}
			tmp = entitySlots[store];
			entitySlots[store] = entitySlots[end];
			entitySlots[end] = tmp;
			sortEntitySlots(start, store - 1);
		}
	}

	private static void runMenuCommand(int cmd) {
		switch (cmd) {
			case 274:
				gameMode = 0;
				// A new game with no saved level or progress starts level 0 directly. Otherwise
				// state 8 is entered first.
				if (currentMapId < 0 && savedMapId <= 0) {
					stopSound();
					loadAllBlocks();
					resetLevelItems(0);
					startLevel(0);
					return;
				}
				enterMode(8);
				return;
			case 276:
				enterMode(16);
				return;
			case 277:
				enterMode(20);
				return;
			case 278:
				{
					String version;
					try {
						// If reading the version fails, it falls back so the substitute and state
						// change still run.
						version = SDKMIDlet.a("MIDlet-Version").trim();
					} catch (Exception e) {
						System.out.println(new StringBuffer().append("Initwrap:").append(e).toString());
						e.printStackTrace();
						version = "";
					}
					initScrollPanel(ImageLoader.loadText(303, null).substitute(version), 117);
					enterMode(24);
					return;
				}
			case 279:
				{
					stopSound();
					ImageLoader.loadSceneStrings(9);
					moreGames.openSection("mnu");
					enterMode(19);
					return;
				}
			case 280:
				enterMode(9);
				return;
			case 281:
				gameMode = 0;
				stopSound();
				loadAllBlocks();
				reloadLevel(currentMapId);
				return;
			case 287:
				// Set by command 581 when isFlagClear declines. It swallows the next back
				// command instead of popping the menu.
				if (busy) {
					busy = false;
					return;
				}
				listIndex--;
				menuScroll = 0;
				return;
			case 317:
				// listStack holds 4 entries, so nesting deeper than depth 3 overflows.
				listStack[++listIndex] = 1;
				listSelection[listIndex] = currentMapId == -1 ? 1 : 0;
				return;
			case 319:
				listStack[++listIndex] = 2;
				listSelection[listIndex] = 0;
				// The list opens at its top, whatever the scroll of the list it is opened from.
				menuScroll = 0;
				return;
			case 320:
				listStack[++listIndex] = 3;
				listSelection[listIndex] = 0;
				// The list opens at its top, whatever the scroll of the list it is opened from.
				menuScroll = 0;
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
					resetFields();
					loadAllBlocks();
					// Commands 321 to 327 select levels 0 to 6.
					int level = cmd - 321;
					resetLevelItems(level);
					startLevel(level);
					return;
				}
			case 581:
				if (!busy && !isFlagClear(listSelection[listIndex])) {
					busy = true;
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
		fillArray(rowPixels, color);
		// Drawn through an image: MicroEmulator's drawRGB stores the colour, alpha and all, instead
		// of blending it, and throws past the right edge; an image is blended and clipped as on a
		// phone.
		Image strip = Image.createRGBImage(rowPixels, 176, 1, true);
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
				g.drawRegion(strip, 0, 0, rowWidth, 1, 0, drawX, rowY, Graphics.TOP | Graphics.LEFT);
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

	public static boolean rectsOverlap(int[] first, int[] second) {
		// Edges that merely touch count as overlapping.
		if (first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1]) {
			return true;
		}
		return false;
	}

	// fills the array by repeatedly doubling the copied block
	private static void fillArray(int[] values, int value) {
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

	private static void clearBytes(byte[] values) {
		int length;
		if ((length = values.length) > 0) {
			values[0] = 0;
		}
		for (int i = 1; i < length; i += i) {
			System.arraycopy(values, 0, values, i, length - i < i ? length - i : i);
		}
	}

	private static Image loadImage(byte[] buffer, byte[] data) {
		Image bitmap = null;
		// buffer must have room for data.length + 41 bytes. The data is written starting at offset
		// 41.
		System.arraycopy(data, 0, buffer, 41, data.length);
		try {
			bitmap = ImageLoader.decodeImage(buffer, buffer.length);
		} catch (Exception e) {
			// a failed decode leaves the result null
		}
		return bitmap;
	}

	// inverse cosine lookup: value is a 16.16 fixed point cosine, result in degrees
	public static int acosDegrees(long input) {
		if (input >= 65536L) {
			return 0;
		}
		if (input <= 0L) {
			return 90;
		}
		int last = cosineTable.length - 1;
		for (int i = 1; i < last; i++) {
			// Returns the index whose neighbours strictly bracket the input. It gives -1 if no
			// index does.
			if (cosineTable[i - 1] > input && cosineTable[i + 1] < input) {
				return i;
			}
		}
		return -1;
	}

	public static int cosFixed(int angle) {
		// Negative angles map into 1..360. For example, -30 gives 330, and -360 gives 360, which
		// the last branch reads as cosineTable[0].
		int degrees = angle < 0 ? 360 + angle % 360 : angle % 360;
		if (degrees <= 90) {
			return cosineTable[degrees];
		}
		if (degrees <= 180) {
			return -cosineTable[180 - degrees];
		}
		if (degrees <= 270) {
			return -cosineTable[degrees - 180];
		}
		return cosineTable[360 - degrees];
	}

	public static int sinFixed(int angle) {
		int degrees = angle < 0 ? 360 + angle % 360 : angle % 360;
		if (degrees <= 90) {
			return cosineTable[90 - degrees];
		}
		if (degrees <= 180) {
			return cosineTable[degrees - 90];
		}
		if (degrees <= 270) {
			return -cosineTable[270 - degrees];
		}
		return -cosineTable[degrees - 270];
	}

	public static int vectorAngle(long x, long y) {
		int angle;
		if (x == 0L) {
			if (y >= 0L) {
				angle = 0;
			} else {
				angle = 180;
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
					angle = acosDegrees(Math.abs((y << 16) / length));
				} else {
					angle = 180 - acosDegrees(Math.abs((y << 16) / length));
				}
			} else if (y >= 0L) {
				angle = -acosDegrees(Math.abs((y << 16) / length));
			} else {
				angle = acosDegrees(Math.abs((y << 16) / length)) - 180;
			}
		}
		// Brings the result into 0..359.
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	// integer square root by Newton iteration
	public static int intSqrt(int value) {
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
	public static int octantOf(int x, int y) {
		// y is negated, so screen-up counts as positive.
		int dy = -y;
		int dx = x;
		int[] slopes = tangentTable[4];
		int halfSector;
		if (dx >= 0 && dy >= 0 || dx <= 0 && dy <= 0) {
			int base = dx >= 0 && dy >= 0 ? 0 : 8;
			int absX = Math.abs(dx);
			int absY = Math.abs(dy);
			int i = 0;
			// Slopes are scaled by 10000, so they are compared against dy*10000 without division.
			while (i < slopes.length && slopes[i] * absX < absY * 10000) {
				i++;
			}
			halfSector = base + i;
		} else {
			int base = dx <= 0 && dy >= 0 ? 4 : 12;
			int absX = Math.abs(dx);
			int absY = Math.abs(dy);
			int i = slopes.length - 1;
			while (i >= 0 && slopes[i] * absX > absY * 10000) {
				i--;
			}
			halfSector = base + slopes.length - 1 - i;
		}
		// Sorts the direction into one of 16 half-sectors and then pairs them into 8 sectors, with
		// sector 0 centred on the +x axis. (1,0) gives 0, (0,-1) gives 2, and (0,0) gives 0.
		return (halfSector + 1) % 16 >> 1;
	}

	public static final int vectorLength(int x, int y) {
		int angle = vectorAngle(y, x);
		// The arguments to vectorAngle are swapped. Angles within 45 of 0 or 180 divide by cosFixed and
		// the others by sinFixed.
		return Math.abs(((angle + 45) % 360 / 90 & 1) == 0 ? (x << 16) / cosFixed(angle) : (y << 16) / sinFixed(angle));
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

	static void initBolt() {
		boltCoords = new int[8][];
		for (int i = 0; i < 8; i++) {
			boltCoords[i] = new int[64];
		}
		boltLinks = new byte[2][];
		for (int i = 0; i < 2; i++) {
			boltLinks[i] = new byte[64];
		}
		boltBuffer = 0;
		selectBoltBuffers();
		boltNext[0] = -1;
		prevNext[0] = -1;
	}

	// points the current and previous bolt arrays at the two alternating buffers
	private static void selectBoltBuffers() {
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

	static void drawBolt(Graphics g, int x1, int y1, int x2, int y2, int color1, int color2, int frame) {
		if (boltBuffer < 0) {
			initBolt();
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
		subdivideBolt(0, 1, 1024);
		TileLayer layer = sprites[0];
		// blend the new bolt with the previous frame's bolt
		byte prev = 0;
		byte nextCur;
		byte nextPrev;
		// Averages the new points with last frame's chain to damp flicker. It stops at the end of
		// the shorter chain. On the first frame prevNext[0] is -1 from initBolt, so nothing is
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
		selectBoltBuffers();
	}

	// splits the segment between two bolt points until it is short enough
	private static void subdivideBolt(int from, int to, int spread) {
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
			subdivideBolt(from, index, spread);
			from = index;
		}
	}

    static int[] scratchRect;
    private static int[] hitRect;
    public static int hitIndex;

    // Linear congruential generator with the same constants as java.util.Random.
    private static int nextRandom() {
        // The generator state lives in randomSeed. The mask keeps it to 48 bits, and the shift
        // returns the top 32 of those bits, which the cast turns into a signed int.
        MenuScreen.randomSeed = MenuScreen.randomSeed * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(MenuScreen.randomSeed >>> 16);
    }

    public static final int nextRandomBelow(int bound) {
        // bound must be greater than zero, because a zero divisor throws ArithmeticException.
        return Math.abs(MenuScreen.nextRandom()) % bound;
    }

    public static final int nextRandomBit() {
        return MenuScreen.nextRandom() % 2;
    }

    public static int nextRandomInRange(int low, int high) {
        // The result lies in [low, high). The call needs high > low; equal bounds divide by zero.
        return low + Math.abs(MenuScreen.nextRandom()) % (high - low);
    }

    public static boolean isPointBlocked(int x, int y) {
        // Tiles are tested before actors. On a tile hit, hitIndex is -1 and no actor scan runs.
        if (MenuScreen.checkTileCollision(x, y)) {
            return true;
        }
        if (MenuScreen.findObjectAt(x, y, 0)) {
            return true;
        }
        return false;
    }

    public static boolean checkTileCollision(int x, int y) {
        int tileX = x / 8;
        int tileY = y / 8;
        // The index is computed before the bounds test, but the array is read only when every
        // bounds test passes, because || short-circuits.
        int index = MenuScreen.collisionWidth * tileY + tileX;
        // Any point outside the map counts as blocked. The reported rect is the 8x8 tile
        // containing the point.
        if (x < 0 || y < 0 || x >= MenuScreen.mapWidthPixels || y >= MenuScreen.mapHeightPixels || MenuScreen.collisionGrid[index] != 0) {
            MenuScreen.setRect(MenuScreen.hitRect = MenuScreen.scratchRect, tileX << 3, tileY << 3, 8, 8);
            MenuScreen.hitIndex = -1;
            return true;
        }
        return false;
    }

    public static boolean findObjectAt(int x, int y, int filter) {
        int[] bounds;
        int i = MenuScreen.activeCount;
        // Only slots activeCount up to actorCount are searched, and the first match wins. Actors
        // with flag 128 set are skipped.
        while (i < MenuScreen.actorCount) {
            if ((MenuScreen.actors[i].flags & 128) == 0 && MenuScreen.matchesFilter(MenuScreen.actors[i], filter) && (bounds = MenuScreen.actors[i].getBounds()) != null && x >= bounds[0] && x < bounds[2] && y >= bounds[1] && y < bounds[3]) {
                MenuScreen.hitRect = bounds;
                MenuScreen.hitIndex = i;
                return true;
            }
            ++i;
        }
        return false;
    }

    public static boolean findInteractableAt(int x, int y) {
        int[] bounds;
        int i = MenuScreen.activeCount;
        while (i < MenuScreen.actorCount) {
            if ((MenuScreen.actors[i].flags & 128) == 0 && (MenuScreen.actors[i].flags & 319488) != 0) {
                if (MenuScreen.actors[i].type == 31 || MenuScreen.actors[i].type == 32) {
                    bounds = MenuScreen.actors[i].getInteractBounds();
                } else if (MenuScreen.actors[i].type == 12) {
                    // Type 12 gets a fixed 12x12 box around its position instead of its own
                    // bounds.
                    bounds = MenuScreen.setRect(MenuScreen.scratchRect, MenuScreen.actors[i].x - 6, MenuScreen.actors[i].y - 6, 12, 12);
                } else {
                    bounds = MenuScreen.actors[i].getBounds();
                }
                // The hit box is widened by 6 pixels left and right and by 12 pixels above and
                // below.
                if (bounds != null && x >= bounds[0] - 6 && x < bounds[2] + 6 && y >= bounds[1] - 12 && y < bounds[3] + 12) {
                    MenuScreen.hitRect = bounds;
                    MenuScreen.hitIndex = i;
                    return true;
                }
            }
            ++i;
        }
        return false;
    }

    public static boolean isAreaBlocked(int left, int top, int right, int bottom) {
        // In phase 2 the area must stay inside a frame relative to the camera target. Example:
        // with the target at (0, 0), x must stay in [16, 160) and y in [57, 186).
        if (phase == 2 && (left < cameraTargetX + 16 || top < cameraTargetY + 13 + 44 || right >= cameraTargetX + 176 - 16 || bottom >= cameraTargetY + 208 - 22)) {
            MenuScreen.hitRect = MenuScreen.scratchRect;
            // Each matching edge overwrites scratchRect, so with several edges crossed the last
            // match reported wins: bottom, then top, then right, then left.
            if (left <= cameraTargetX) {
                MenuScreen.setRect(MenuScreen.hitRect, cameraTargetX + 16 - 8, cameraTargetY, cameraTargetX + 16, cameraTargetY + 186);
            }
            if (right >= cameraTargetX + 176) {
                MenuScreen.setRect(MenuScreen.hitRect, cameraTargetX + 176 - 16, cameraTargetY, cameraTargetX + 176 - 16 + 8, cameraTargetY + 186);
            }
            if (top <= cameraTargetY + 13 + 44) {
                MenuScreen.setRect(MenuScreen.hitRect, cameraTargetX, cameraTargetY + 13 + 44 - 8, cameraTargetX + 176, cameraTargetY + 13 + 44);
            }
            if (bottom >= cameraTargetY + 208 - 22) {
                MenuScreen.setRect(MenuScreen.hitRect, cameraTargetX, cameraTargetY + 208 - 22, cameraTargetX + 176, cameraTargetY + 208 - 22 + 8);
            }
            MenuScreen.hitIndex = -1;
            return true;
        }
        // Mask 3 treats a tile with either of the two low bits set as solid.
        if (MenuScreen.hasTileFlagInArea(left, top, right, bottom, 3)) {
            return true;
        }
        if (MenuScreen.hitTestObjects(left, top, right, bottom)) {
            return true;
        }
        return false;
    }

    public static boolean hasTileFlagInArea(int left, int top, int right, int bottom, int mask) {
        int firstCol = left / 8;
        // End tiles are exclusive. Example: pixels 10 to 17 give tiles 1 and 2, because (17 - 1) /
        // 8 + 1 = 3.
        int endCol = (right - 1) / 8 + 1;
        int firstRow = top / 8;
        int endRow = (bottom - 1) / 8 + 1;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (endCol < 0) {
            endCol = 0;
        }
        // Tile indices are clamped to the grid, so an area wholly outside it scans no tiles.
        if (firstCol > MenuScreen.collisionWidth) {
            firstCol = MenuScreen.collisionWidth;
        }
        if (endCol > MenuScreen.collisionWidth) {
            endCol = MenuScreen.collisionWidth;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (endRow < 0) {
            endRow = 0;
        }
        if (firstRow > MenuScreen.collisionHeight) {
            firstRow = MenuScreen.collisionHeight;
        }
        if (endRow > MenuScreen.collisionHeight) {
            endRow = MenuScreen.collisionHeight;
        }
        int index = firstRow * MenuScreen.collisionWidth + firstCol;
        // After a row, this jumps from the end of the scanned span to the first scanned tile of
        // the next row.
        int rowSkip = MenuScreen.collisionWidth + firstCol - endCol;
        int row = firstRow;
        while (row < endRow) {
            int col = firstCol;
            while (col < endCol) {
                if ((MenuScreen.collisionGrid[index] & mask) != 0) {
                    MenuScreen.setRect(MenuScreen.hitRect = MenuScreen.scratchRect, col << 3, row << 3, 8, 8);
                    MenuScreen.hitIndex = -1;
                    return true;
                }
                ++col;
                ++index;
            }
            ++row;
            index += rowSkip;
        }
        return false;
    }

    public static boolean hitTestObjects(int left, int top, int right, int bottom) {
        int[] bounds;
        int i = MenuScreen.activeCount;
        while (i < MenuScreen.actorCount) {
            // Edges that only touch do not count as overlap. This scan does not skip flag 128.
            if (MenuScreen.matchesFilter(MenuScreen.actors[i], 0) && (bounds = MenuScreen.actors[i].getBounds()) != null && right > bounds[0] && left < bounds[2] && bottom > bounds[1] && top < bounds[3]) {
                MenuScreen.hitRect = bounds;
                MenuScreen.hitIndex = i;
                return true;
            }
            ++i;
        }
        return false;
    }

    // Moves from (fromX, fromY) towards (toX, toY) in 1/64 units, sliding around the obstacle when blocked.
    // Returns -1 when the move is free, else the hit index.
    public static int findSlideTarget(int fromX, int fromY, int toX, int toY) {
        int hit;
        // Coordinates are in 1/64 pixel, and 256 is 4 pixels. The tested box is therefore 8x8
        // pixels around the point. Example: x = 1280 is pixel 20, and the box spans pixels 16 to
        // 24.
        int fromPixelX = fromX >> 6;
        int fromPixelY = fromY >> 6;
        int toPixelX = toX >> 6;
        int toPixelY = toY >> 6;
        int toLeft = toX - 256 >> 6;
        int toTop = toY - 256 >> 6;
        int toRight = toX + 256 >> 6;
        int toBottom = toY + 256 >> 6;
        int fromLeft = fromX - 256 >> 6;
        int fromTop = fromY - 256 >> 6;
        int fromRight = fromX + 256 >> 6;
        int fromBottom = fromY + 256 >> 6;
        if (!MenuScreen.isAreaBlocked(toLeft, toTop, toRight, toBottom)) {
            MenuScreen.targetX = toX;
            MenuScreen.targetY = toY;
            return -1;
        }
        // The hit index is saved here because the slide probes below overwrite hitIndex and
        // hitRect.
        hit = MenuScreen.hitIndex;
        MenuScreen.targetX = fromX;
        MenuScreen.targetY = fromY;
        // If the pixel column is unchanged, the move is vertical. The code tries a 2-pixel
        // sidestep left, then right, when the obstacle edge lies within 8 pixels.
        if (fromPixelX == toPixelX) {
            int hitLeft = MenuScreen.hitRect[0];
            int hitRight = MenuScreen.hitRect[2];
            if (fromRight - 8 < hitLeft && !MenuScreen.isAreaBlocked(fromLeft - 2, fromTop, fromRight - 2, fromBottom) && !MenuScreen.isAreaBlocked(hitLeft - 1 - 8, toTop, hitLeft - 1, toBottom)) {
                // Shift binds looser than minus, so this is (fromPixelX - 2) << 6, a pixel value turned
                // back into 1/64 units.
                MenuScreen.targetX = fromPixelX - 2 << 6;
                return hit;
            }
            if (fromLeft + 8 > hitRight && !MenuScreen.isAreaBlocked(fromLeft + 2, fromTop, fromRight + 2, fromBottom) && !MenuScreen.isAreaBlocked(hitRight + 1, toTop, hitRight + 1 + 8, toBottom)) {
                MenuScreen.targetX = fromPixelX + 2 << 6;
                return hit;
            }
        } else if (fromPixelY == toPixelY) {
            int hitTop = MenuScreen.hitRect[1];
            int hitBottom = MenuScreen.hitRect[3];
            if (fromBottom - 8 < hitTop && !MenuScreen.isAreaBlocked(fromLeft, fromTop - 2, fromRight, fromBottom - 2) && !MenuScreen.isAreaBlocked(toLeft, hitTop - 1 - 8, toRight, hitTop - 1)) {
                MenuScreen.targetY = fromPixelY - 2 << 6;
                return hit;
            }
            if (fromTop + 8 > hitBottom && !MenuScreen.isAreaBlocked(fromLeft, fromTop + 2, fromRight, fromBottom + 2) && !MenuScreen.isAreaBlocked(toLeft, hitBottom + 1, toRight, hitBottom + 1 + 8)) {
                MenuScreen.targetY = fromPixelY + 2 << 6;
                return hit;
            }
        } else {
            // For a diagonal move, the code first tries keeping only the vertical part, then only
            // the horizontal part.
            if (!MenuScreen.isAreaBlocked(fromLeft, toTop, fromRight, toBottom)) {
                MenuScreen.targetY = toY;
                return hit;
            }
            if (!MenuScreen.isAreaBlocked(toLeft, fromTop, toRight, fromBottom)) {
                MenuScreen.targetX = toX;
                return hit;
            }
        }
        return hit;
    }

    // Probes up, down, left and right in 8-pixel steps; returns 0, 2, 3 or 1 for the nearest free one, -1 if none.
    public static int findNearestFreeDirection(int x, int y) {
        int bestDistance = -1;
        int direction = -1;
        int distance = -1;
        int probe = y;
        boolean searching = true;
        // Each probe starts at the point itself. If that point is free, up reports distance 0, and
        // no later direction can beat it.
        while (searching && probe >= 0) {
            if (!MenuScreen.findObjectAt(x, probe, 0) && !MenuScreen.isLineBlocked(x, probe, x, y, 3)) {
                distance = y - probe;
                searching = false;
                continue;
            }
            probe -= 8;
        }
        if (distance >= 0) {
            direction = 0;
            bestDistance = distance;
        }
        searching = true;
        probe = y;
        distance = -1;
        while (searching && probe <= MenuScreen.collisionHeight << 3) {
            if (!MenuScreen.findObjectAt(x, probe, 0) && !MenuScreen.isLineBlocked(x, probe, x, y, 3)) {
                distance = probe - y;
                searching = false;
                continue;
            }
            probe += 8;
        }
        // Only strictly shorter distances replace the choice, so ties keep the earlier direction
        // in the order up, down, left, right.
        if (distance >= 0 && (bestDistance == -1 || distance < bestDistance)) {
            direction = 2;
            bestDistance = distance;
        }
        searching = true;
        probe = x;
        distance = -1;
        while (searching && probe >= 0) {
            if (!MenuScreen.findObjectAt(probe, y, 0) && !MenuScreen.isLineBlocked(probe, y, x, y, 3)) {
                distance = x - probe;
                searching = false;
                continue;
            }
            probe -= 8;
        }
        if (distance >= 0 && (bestDistance == -1 || distance < bestDistance)) {
            direction = 3;
            bestDistance = distance;
        }
        searching = true;
        probe = x;
        distance = -1;
        while (searching && probe <= MenuScreen.collisionWidth << 3) {
            if (!MenuScreen.findObjectAt(probe, y, 0) && !MenuScreen.isLineBlocked(probe, y, x, y, 3)) {
                distance = probe - x;
                searching = false;
                continue;
            }
            probe += 8;
        }
        if (distance >= 0 && (bestDistance == -1 || distance < bestDistance)) {
            direction = 1;
        }
        return direction;
    }

    public static boolean isPathBlocked(int x1, int y1, int x2, int y2, int filter) {
        // Returns true when the line crosses a tile with bit 1 set or an actor matching the filter.
        if (MenuScreen.isLineBlocked(x1, y1, x2, y2, 1)) {
            return true;
        }
        if (MenuScreen.raycastObject(x1, y1, x2, y2, filter)) {
            return true;
        }
        return false;
    }

    private static boolean isLineBlockedAll(int x1, int y1, int x2, int y2) {
        if (MenuScreen.isLineBlocked(x1, y1, x2, y2, 3)) {
            return true;
        }
        if (MenuScreen.raycastObject(x1, y1, x2, y2, 7)) {
            return true;
        }
        return false;
    }

    // Walks the 8x8 tile grid along the line and tests each tile against the mask.
    public static boolean isLineBlocked(int x1, int y1, int x2, int y2, int mask) {
        // Every endpoint must lie inside the map, otherwise the line counts as blocked.
        if (x1 < 0 || x1 >= MenuScreen.mapWidthPixels || x2 < 0 || x2 >= MenuScreen.mapWidthPixels || y1 < 0 || y1 >= MenuScreen.mapHeightPixels || y2 < 0 || y2 >= MenuScreen.mapHeightPixels) {
            return true;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The offsets inside the starting tile are mirrored when a direction is negative, so the
        // stepping below always counts upward.
        int offsetX = x1 % 8;
        int offsetY = y1 % 8;
        int tilesPerRow = MenuScreen.mapWidthPixels / 8;
        int index = tilesPerRow * (y1 / 8) + x1 / 8;
        int minorStep = 1;
        int stepY = tilesPerRow;
        if (dx < 0) {
            minorStep = -1;
            dx = -dx;
            offsetX = 7 - offsetX;
        }
        if (dy < 0) {
            stepY = -tilesPerRow;
            dy = -dy;
            offsetY = 7 - offsetY;
        }
        // The error term is scaled by 2 and by the tile size 8 to stay in integers.
        int error = (offsetY * dx - offsetX * dy) * 2;
        int remaining = 0;
        int errorStep = 0;
        int errorWrap = 0;
        int majorStep = 0;
        // The longer axis drives the loop. Each pass advances 8 pixels along it and one tile in
        // the index.
        if (dx > dy) {
            remaining = dx + offsetX;
            errorStep = dy * 8 * 2;
            errorWrap = dx * 8 * 2;
            dy = dx;
            majorStep = minorStep;
            minorStep = stepY;
        } else {
            error = -error;
            remaining = dy + offsetY;
            errorStep = dx * 8 * 2;
            errorWrap = dy * 8 * 2;
            majorStep = stepY;
        }
        int errorLimit = errorWrap - dy;
        while (remaining >= 8) {
            if ((MenuScreen.collisionGrid[index] & mask) != 0) {
                return true;
            }
            if ((error += errorStep) >= errorLimit) {
                error -= errorWrap;
                index += minorStep;
                // After a step along the shorter axis, the newly entered tile is tested as well,
                // when the error check passes.
                if (Math.abs(error) >= dy && (MenuScreen.collisionGrid[index] & mask) != 0) {
                    return true;
                }
            }
            remaining -= 8;
            index += majorStep;
        }
        return false;
    }

    // Tests the line against the bounds of every actor that matches the filter; the last hit is kept.
    public static boolean raycastObject(int x1, int y1, int x2, int y2, int filter) {
        // Together these define f(x, y) = dy*(x - x0) - dx*(y - y0), which is zero on the line.
        // Corners of a box with opposite signs of f lie on opposite sides of the line.
        int dy = y2 - y1;
        int negDx = x1 - x2;
        int offset = -y1 * negDx - x1 * dy;
        int minX = x1;
        int maxX = x2;
        if (x1 > x2) {
            minX = x2;
            maxX = x1;
        }
        int minY = y1;
        int maxY = y2;
        if (y1 > y2) {
            minY = y2;
            maxY = y1;
        }
        // These are cleared first, so the return value reflects only this scan.
        MenuScreen.hitRect = null;
        MenuScreen.hitIndex = -1;
        int i = MenuScreen.activeCount;
        while (i < MenuScreen.actorCount) {
            Sprite sprite;
            if ((sprite = MenuScreen.actors[i]) != null && MenuScreen.matchesFilter(sprite, filter)) {
                int[] bounds = sprite.getBounds();
                // Filters 2 to 5 test the hit bounds instead of the normal bounds.
                if (filter == 2 || filter == 3 || filter == 4 || filter == 5) {
                    bounds = sprite.getHitBounds();
                }
                if (bounds != null) {
                    int left = bounds[0];
                    int top = bounds[1];
                    int right = bounds[2];
                    int bottom = bounds[3];
                    // A quick bounding-box overlap check runs before the edge tests.
                    if (left <= maxX && right >= minX && top <= maxY && bottom >= minY) {
                        int leftTerm = left * dy;
                        int topTerm = top * negDx;
                        int rightTerm = right * dy;
                        int bottomTerm = bottom * negDx;
                        int leftBase = offset + leftTerm;
                        int rightBase = offset + rightTerm;
                        int topLeft = leftBase + topTerm;
                        int topRight = rightBase + topTerm;
                        int bottomRight = rightBase + bottomTerm;
                        int bottomLeft = leftBase + bottomTerm;
                        int distance = Integer.MAX_VALUE;
                        // A top or bottom crossing needs dy != 0, and a left or right crossing
                        // needs dx != 0. Each division below therefore runs only with a nonzero
                        // divisor.
                        if ((topLeft ^ topRight) < 0) {
                            distance = Math.min(distance, Math.abs((topTerm + offset) / dy - x1) + Math.abs(top - y1));
                        }
                        if ((bottomRight ^ bottomLeft) < 0) {
                            distance = Math.min(distance, Math.abs((bottomTerm + offset) / dy - x1) + Math.abs(bottom - y1));
                        }
                        if ((topRight ^ bottomRight) < 0) {
                            distance = Math.min(distance, Math.abs(right - x1) + Math.abs(rightBase / negDx - y1));
                        }
                        if ((topLeft ^ bottomLeft) < 0) {
                            distance = Math.min(distance, Math.abs(left - x1) + Math.abs(leftBase / negDx - y1));
                        }
                        // distance only records that some edge was crossed. It does not choose between
                        // hits, so a later matching actor replaces an earlier one.
                        if (distance < Integer.MAX_VALUE) {
                            MenuScreen.hitRect = bounds;
                            MenuScreen.hitIndex = i;
                        }
                    }
                }
            }
            ++i;
        }
        if (MenuScreen.hitRect != null) {
            return true;
        }
        return false;
    }

    private static boolean matchesFilter(Sprite sprite, int filter) {
        boolean matches = false;
        // Filter 0 matches every actor, and filters not listed match none.
        switch (filter) {
            case 1: {
                if (!(sprite.type == 2 && (sprite.params[1] == 6 && sprite.state == 0 || sprite.params[3] == 20))) break;
                matches = true;
                break;
            }
            case 2: {
                if (sprite.type != 2) break;
                matches = true;
                break;
            }
            case 3: {
                if (!(sprite.type == 12 || sprite.type == 0 || sprite.type == 33 || sprite.type == 31 || sprite.type == 32 || sprite.type == 34 || sprite.type == 35 || sprite.type == 40 || sprite.type == 9 && sprite.state != 5 && sprite.state != 12 || sprite.type == 51 || sprite.type == 2 && sprite.params[3] == 2 || sprite.type == 2 && sprite.params[3] == 4 || sprite.type == 2 && sprite.params[3] == 20 || sprite.type == 2 && sprite.params[3] == 16 || sprite.type == 2 && sprite.params[1] == 6 && sprite.state == 0)) break;
                matches = true;
                break;
            }
            case 4: {
                if (sprite.type != 34) break;
                matches = true;
                break;
            }
            case 5: {
                if (!(sprite.type == 12 || sprite.type == 0 || sprite.type == 9 || sprite.type == 2 && sprite.params[3] == 2 || sprite.type == 2 && sprite.params[3] == 4 || sprite.type == 2 && sprite.params[3] == 20 || sprite.type == 2 && sprite.params[3] == 16 || sprite.type == 2 && sprite.params[1] == 6 && sprite.state == 0)) break;
                matches = true;
                break;
            }
            case 6: {
                if (!(sprite.type == 34 || sprite.type == 40 || sprite.type == 2 && sprite.params[3] == 0 || sprite.type == 2 && sprite.params[3] == 1 || sprite.type == 2 && sprite.params[3] == 2 || sprite.type == 2 && sprite.params[3] == 4 || sprite.type == 2 && sprite.params[3] == 20 || sprite.type == 2 && sprite.params[3] == 16 || sprite.type == 2 && sprite.params[1] == 6 && sprite.state == 0)) break;
                matches = true;
                break;
            }
            case 7: {
                if (sprite.type != 2) break;
                // The state flags are looked up by params[5] and state, then masked with
                // configFlags.
                int stateFlags = MenuScreen.configFlags & Sprite.stateFlags[sprite.params[5]][sprite.state];
                matches = sprite.params[3] != 3 && sprite.params[3] != 21 && (stateFlags & 0x80000) == 0 && (stateFlags & 0x400000) == 0 && sprite.params[1] != 6 && (stateFlags & 0x200000) == 0;
                break;
            }
            case 0: {
                matches = true;
                break;
            }
        }
        return matches;
    }

    private static void drawTextById(int textId, int x, int y, int anchor) {
        ImageLoader.drawText(ImageLoader.loadText(textId, MenuScreen.iconFont), x, y, anchor);
    }

    private static void drawPromptText(Font font, int x) {
        ImageLoader.drawText(font, x, 110 + 55, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static int drawWrappedText(int textId, int x, int y, int width, int anchor) {
        // The first element of the wrapped array is passed to drawLines as the end line and is
        // also returned to the caller.
        short[] lines = ImageLoader.wrapText(ImageLoader.loadText(textId, MenuScreen.iconFont), width);
        ImageLoader.drawLines(ImageLoader.loadText(textId, MenuScreen.iconFont), lines, 1, lines[0], x, y, anchor);
        return lines[0];
    }

    static {
        menuEntryIds = new short[]{282, 276, 277, 291};
        craftRecipes = new int[][]{{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10}, {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
        // This single rect is shared by every tile and frame hit, so hitRect may point at it
        // until the next test overwrites it.
        MenuScreen.scratchRect = new int[4];
    }

  private static short[] altTileIds =
      {497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512,
          513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529,
          530, 531, 532, 533, 316};
  private static short[] rightTextLines;
  private static int confirmChoice;

  private static int letterboxTarget = 0, letterboxStep = 8;
  private static int maxFitted = 0;
  private static int lastFitted = 0;
  private static int toolPhase;

  private static int roomLinkLength;

  static boolean fastMode;

  private static int[] config;
  private static int[][] entryTable;
  static int entryCount;
  private static boolean introDone;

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
          int menuId = reader.readInt();
          int pageMode = reader.readInt();
          int flags = reader.readInt();

          // -1 in the stream is passed on as Integer.MIN_VALUE; any other id passes through
          // unchanged.
          if (id == -1) {
            id = Integer.MIN_VALUE;
          }
          openMenu(menuId, pageMode, id, flags, 0);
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
          int mapId = reader.readInt();
          int playerNodeId = reader.readInt();
          int followerNodeId = reader.readInt();
          int altFollowerNodeId = reader.readInt();

          // Runs only when allIdle() holds; otherwise the command just shows a message and the
          // three values already read are dropped.
          if (allIdle()) {
            arrivalNodeIds[0] = playerNodeId;
            arrivalNodeIds[1] = followerNodeId;
            arrivalNodeIds[2] = altFollowerNodeId;
            resetInput(1);

            player.setState(Sprite.ACT_IDLE);

            carriedCount = 0;
            // The buffer has room for every actor below actorCount.
            carriedActors = new Sprite[actorCount];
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
                carriedActors[carriedCount] = actors[i];
                carriedCount++;
              }
            }
            travelTo(mapId, true);
          } else {
            showMessage(538, 309);
          }
          break;
        }
      case 12:
        {
          int id = reader.readInt();
          int delta = reader.readInt();
          adjustItemCount(id, delta);
          break;
        }
      case 13:
        {
          int speakerId = reader.readInt();
          int flag = reader.readInt();
          // Flag 0 updates leftSpeaker and flag 2 updates rightSpeaker. Any other flag only resets cursorMode.
          if (flag == 0) {
            leftSpeaker = speakerId;
            if (leftTextLines != null) {
              leftTextLines[0] = 0;
            }
          }
          if (flag == 2) {
            rightSpeaker = speakerId;
            if (rightTextLines != null) {
              rightTextLines[0] = 0;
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
          node.place(x, y, duration, textId);
          addNode(node);
          break;
        }
      case 15:
        {
          int flagIndex = reader.readSmall();
          // Java masks the shift count to five bits, so index 32 names the same bit as index 0.
          player.addFlag(1 << flagIndex);
          break;
        }
      case 16:
        {
          int flagIndex = reader.readSmall();
          player.removeFlag(1 << flagIndex);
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
          startSound(0, false);
          break;
        }
      case 18:
        {
          // Records have a fixed stride of five bytes: one leading byte, then the payload.
          // roomLinkLength advances by 5 whatever the length, so a payload longer than four bytes is
          // overwritten by the next record.
          roomLinkTable[roomLinkLength] = (byte) reader.readInt();
          int length = reader.readInt();
          for (int i = 0; i < length; i++) {
            roomLinkTable[roomLinkLength + 1 + i] = (byte) reader.readInt();
          }
          roomLinkLength += 5;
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
          int id = reader.readInt();
          int kind = reader.readInt();
          setSlot(1, id, kind);
          break;
        }
      case 21:
        {
          int id = reader.readInt();
          int kind = reader.readInt();
          setSlot(0, id, kind);
          break;
        }
      case 22:
        {
          int id = reader.readInt();
          int kind = reader.readInt();
          setSlot(2, id, kind);
          break;
        }
      case 23:
        {
          int propertyId = reader.readInt();
          int propertyValue = reader.readInt();
          // Appends one (id, value) row. entryCount is both the row count and the next free index.
          entryTable[entryCount][0] = propertyId;
          entryTable[entryCount][1] = propertyValue;
          entryCount++;
          break;
        }
      case 24:
        {
          int itemId = reader.readInt();
          int x = reader.readInt();
          int y = reader.readInt();
          Sprite drop = new Sprite(19);
          drop.dropItem(
              (short) itemId,
              (short) x,
              (short) y,
              (short) x,
              (short) y,
              -1);
          drop.init();
          addNode(drop);
          break;
        }
      case 25:
        {
          int id = reader.readInt();
          int dialogId = reader.readInt();
          int nodeId = reader.readInt();
          // The id is turned into a single-bit mask; command 26 clears the same bit, and its
          // second int is read only to stay aligned.
          showHelpTip(1 << id, dialogId, nodeId);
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
          int x = reader.readInt();
          int y = reader.readInt();
          Sprite node = findNodeById(id);
          if (node != null && node.type == 9) {
            node.params[0] = (short) x;
            node.params[1] = (short) y;
            node.args[0] = 0;
            node.setMode(2);
          }
          break;
        }
      case 30:
        {
          int index = reader.readInt();
          int reverse = reader.readInt();
          startSound(index, reverse > 0);
          break;
        }
      case 31:
        {
          stopSound();
          break;
        }
      case 32:
        {
          int x = reader.readInt();
          int y = reader.readInt();
          int focus = reader.readInt();
          if (focus == 0) {
            focusAt(x, y);
          } else {
            focusCamera(x, y);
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
          int group = reader.readInt();
          int step = reader.readInt();
          Sprite node = findNodeById(id);
          node.setCell(group, step);
          break;
        }
      case 36:
        {
          int id = reader.readInt();
          int color = reader.readInt();
          Sprite node = findNodeById(id);
          node.setColor(color);
          break;
        }
      case 37:
        {
          int id = reader.readInt();
          int alpha = reader.readInt();
          Sprite node = findNodeById(id);
          node.setAlpha(alpha);
          break;
        }
      case 38:
        {
          int id = reader.readInt();
          int speed = reader.readInt();
          Sprite node = findNodeById(id);
          node.setSpeed(speed);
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
          int priority = reader.readInt();
          Sprite node = findNodeById(id);
          node.setPriority(priority);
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
          focusX = 0;
          focusY = 0;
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
          Sprite activatorSprite = findNodeById(activatorId);
          Sprite attachedSprite = findNodeById(attachId);

          attachedSprite.linkTo(mainSprite, activatorSprite);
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
          int id = reader.readInt();
          int facing = reader.readInt();
          Sprite node = findNodeById(id);
          if (node != null) {
            // The previous target is deselected before it is replaced. setFacing runs even when no
            // node is found.
            if (target != null) {
              target.setSelected(false);
            }
            target = node;
            player.moveTo(target.x, target.y);
          }
          player.setFacing(facing);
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
            enabledHints |= mask;
          }
          break;
        }
      case 50:
        {
          int mask = 1 << reader.readInt();
          enabledHints &= ~mask;
          break;
        }
      case 51:
        {
          int value = reader.readFlagValue();
          if (value > 0) {
            // Both branches enable mode 9; only the start offset and the sign of the step differ
            // (32 with +8, or 0 with -8).
            letterboxTarget = 32;
            letterboxStep = 8;
            enableMode(9);
          } else {
            letterboxTarget = 0;
            letterboxStep = -8;
            enableMode(9);
          }
          break;
        }
      case 52:
        {
          int value = reader.readFlagValue();
          if (value > 0) {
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
          saveLevelState(true);
          if (gameMode == 0) {
            saveOrLoadSlot(1, true);
          } else {
            saveState(true);
          }
          Sprite popup = createNode(13);
          // Addition binds tighter than the shift, so this is (176 + cameraX) / 2. For example,
          // cameraX 0 gives 88. The player's position replaces it when a player exists.
          int popupX = 176 + cameraX >> 1;
          int popupY = 186 + cameraY >> 1;
          if (player != null) {
            popupX = player.x;
            popupY = player.y - 26;
          }
          popup.place(popupX, popupY, 20, 292);
          addNode(popup);
          break;
        }
      case 54:
        {
          int sourceId = reader.readInt();
          int targetId = reader.readInt();
          Sprite sourceSprite = findNodeById(sourceId);
          Sprite targetSprite = findNodeById(targetId);
          if (sourceSprite != null && targetSprite != null) {
            if (sourceSprite.type == 9) {
              sourceSprite.setMode(1);
              sourceSprite.followTarget(targetSprite);
            } else if (sourceSprite.type == 0) {
              sourceSprite.moveTo(targetSprite.x, targetSprite.y);
              sourceSprite.setState(Sprite.ACT_IDLE);
              // Type 0 sprites get frame base 52 while dragState is 1 or 2, otherwise base 4, plus
              // their args[0].
              if (dragState == 1 || dragState == 2) {
                sourceSprite.setAnimation(52 + sourceSprite.args[0]);
              } else {
                sourceSprite.setAnimation(4 + sourceSprite.args[0]);
              }
            }
          }
          break;
        }
      case 55:
        {
          int value = reader.readFlagValue();
          if (value > 0) {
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
            selectPopupItem(view, 2, popupPriority);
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
          Sprite actor;
          if ((actor = findNodeById(id)) != null) {
            // How value is applied depends on the node's type; types not listed store it in value.
            if (actor.type == 0) {
              actor.setState(value);
            } else if (actor.type == 2) {
              actor.setPriority(value);
            } else if (actor.type == 12) {
              actor.setIndex(value);
            } else if (actor.type == 9) {
              actor.setMode(value);
            } else if (actor.type == 35) {
              actor.setAngle(value);
            } else if (actor.type == 31) {
              actor.setCount(value);
            } else if (actor.type == 51) {
              actor.setPhase(value);
            } else {
              actor.value = value;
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
            node.setAnimation(value);
          }
          break;
        }
      case 6:
        {
          if ((node = findNodeById(id)) != null) {
            node.step = value;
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
          confirmChoice = value;
          break;
        }
    }
  }

  public static void startCursorMove() {
    toolPhase = 0;
  }

  /**
   * A per-tick state machine for collecting a type 19 target, moving from phase 0 to 1 to 2. In
   * any phase, a missing or non-19 target recenters the camera and puts the player in state 7.
   * Phase 3, set by releaseTarget, has no case, so the method does nothing until startCursorMove or
   * startCollect.
   */
  public static void updateCollect() {
    switch (toolPhase) {
      case 0:
        {
          if (target != null && target.type == 19) {
            Sprite popup = createNode(13);
            Sprite item = target;
            if (item.type == 19) {
              popup.place(player.x, player.y - 26, 10, 400);
              // args[0] indexes itemTitleIds here, so it must lie in 0 to 40 whenever this phase is
              // reached.
              popup.setLabelText(itemTitleIds[item.args[0]], 1, item.args[3]);
            } else {
              popup.place(player.x, player.y - 26, 10, 400);
            }
            addNode(popup);
            toolPhase = 1;
          } else {
            centerOnPlayer(false);
            player.setState(Sprite.ACT_END);
          }
          break;
        }
      case 1:
        {
          if (target != null && target.type == 19) {
            Sprite item = target;
            TileLayer layer = sprites[player.sheet];
            int cellIndex = layer.getFrameSprite(player.anim, player.step);
            int[] cell = layer.getCellPosition(cellIndex, player.x, player.y, 0);
            int x = cell[0];
            int y = cell[1];
            int dx = x - item.x;
            int dy = y - item.y;
            // Arrival is a 10-unit box on each axis. Because of it, dist is never zero in the else
            // branch, which keeps the division below safe.
            if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
              toolPhase = 2;
              startSound(10, false);
            } else {
              // The shift by 6 makes dist about 8 times the distance, and speed works out to about
              // 640 divided by the distance. That moves the item roughly 10 units toward the cell
              // per tick. For example, deltas (30, 40) give dist 400, scaledDist 3200, speed 12 and a
              // step of (5, 7). The shifted sum overflows past a distance of about 5800.
              int dist = intSqrt(dx * dx + dy * dy << 6);
              int scaledDist = dist << 3;
              int speed = 4096 * 10 / scaledDist;
              item.x += dx * speed >> 6;
              item.y += dy * speed >> 6;
            }
          } else {
            centerOnPlayer(false);
            player.setState(Sprite.ACT_END);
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
            player.setState(Sprite.ACT_END);
          } else {
            centerOnPlayer(false);
            player.setState(Sprite.ACT_END);
          }
          break;
        }
    }
  }

  public static void startCollect() {
    // Restarts from phase 0 and focuses on the target with no offset.
    toolPhase = 0;
    focusActor(target, 0, 0);
    startSound(8, false);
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
    int[] path = target.path;
    // The sign of path[5] picks which set of values is written. The first branch makes path[5]
    // negative, so the same path would take the else branch next time.
    if (path[5] >= 0) {
      path[5] = -449;
      path[6] = 64;
      path[7] = 64;
      path[8] = 64;
      path[9] = 0;
    } else {
      path[6] = 0;
      path[7] = 0;
      path[8] = 0;
      path[9] = 64;
    }
    // Phase 3 is not handled by updateCollect, so collection stays idle after a release.
    toolPhase = 3;
    target.setLocked(false);
    target = null;
    centerOnPlayer(false);
    player.setState(Sprite.ACT_END);
  }

    private static int auxValue;
    private static byte[] smallBuffer = new byte[8];
    static int stageValue;
    private static boolean waiting;
    public static int phaseTicks;
    private static int driftX;
    private static int driftY;
    private static int velocityX;
    private static int velocityY;
    private static int weaponMode;
    public static short[] resultPath;

    public static void updateCursorMove() {
        int[] targetInts = null;
        short[] targetShorts = null;
        byte[] targetBytes = null;
        if (target != null && target.type == 2) {
            targetInts = target.intData;
            targetShorts = target.shortData;
            targetBytes = target.args;
        } else {
            // Without a type-2 target the arrays stay null. Forcing phase 3 skips every case that
            // reads them and goes straight to re-centring.
            toolPhase = 3;
        }
        switch (toolPhase) {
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
                (node = createNode(13)).place(player.x, player.y - 26, 10, 403);
                addNode(node);
                toolPhase = 1;
                return;
            }
            case 1: {
                if (player.containsPoint(target.x, target.y)) {
                    // Keeps step as it was before setFacing, so only the facing changes while the
                    // player covers the target.
                    int savedStep = player.step;
                    player.setFacing(12 + player.args[0]);
                    player.step = savedStep;
                }
                // Setting phase 3 here still lets the rest of this tick run, so the input below is
                // applied once more.
                if (target.sub != 1) {
                    targetInts[9] = 256;
                    toolPhase = 3;
                }
                int dx = targetInts[3];
                int dy = targetInts[4];
                int vz = targetInts[5];
                // Acceleration per tick shrinks as shortData[2] grows, e.g. 64 gives 64 + 4096/64
                // = 128.
                int step = 64 + 4096 / targetShorts[2];
                // direction key masks: left, right, up, down
                if ((heldKeys & 0x804) != 0) {
                    dx = Math.max(-1024, dx - step);
                }
                if ((heldKeys & 0x2008) != 0) {
                    dx = Math.min(1024, dx + step);
                }
                if ((heldKeys & 0x201) != 0) {
                    dy = Math.max(-1024, dy - step);
                }
                if ((heldKeys & 0x8002) != 0) {
                    dy = Math.min(1024, dy + step);
                }
                // Reaching the 1024 limit on either axis stops the move. The values at 6..8 are
                // zeroed, and phase 3 ends the move on the next call.
                if (Math.abs(dx) >= 1024 || Math.abs(dy) >= 1024) {
                    targetInts[6] = 0;
                    targetInts[7] = 0;
                    targetInts[8] = 0;
                    targetInts[9] = 64;
                    toolPhase = 3;
                }
                if (hasFlagPressed(4112)) {
                    vz = -449;
                    toolPhase = 2;
                }
                targetInts[3] = dx;
                targetInts[4] = dy;
                targetInts[5] = vz;
                // The tint fades from near white to red as the larger axis grows: 0 gives 250
                // (0xfffafa), 512 gives 122, and 1024 gives -6, which is clamped to 0 for pure
                // red.
                int shade = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / 1024);
                player.intData[3] = 0xff0000 | shade << 8 | shade;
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
        player.playAnim(Sprite.ACT_END);
    }

    public static void startMoveTarget() {
        toolPhase = 0;
        Sprite node;
        if ((node = findNodeById(createNodeWithId(36))) != null) {
            node.sheet = 35;
            node.anim = 2;
            int x = player.x;
            int y = player.y;
            byte facing;
            // Facing 0..3 places the node 30 pixels up, right, down or left, with a start speed of
            // 832. That matches the limit updateSlide clamps to. Other facings leave the node on
            // the player with no speed.
            switch (facing = player.args[0]) {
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
        startSound(2, false);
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
            toolPhase = 3;
        } else {
            targetInts = target.intData;
        }
        switch (toolPhase) {
            case 0:
                int[] playerData;
                (playerData = player.intData)[4] = target.x;
                playerData[5] = target.y;
                toolPhase = 1;
                return;
            case 1:
                if (player.containsPoint(target.x, target.y)) {
                    int savedStep = player.step;
                    player.setFacing(12 + player.args[0]);
                    player.step = savedStep;
                }
                int dx = targetInts[0];
                int dy = targetInts[1];
                if ((heldKeys & 0x804) != 0) {
                    // Speed changes by 128 per tick up to 832 either way, so a key held from rest
                    // reaches the limit in 7 ticks.
                    dx = Math.max(-832, dx - 128);
                }
                if ((heldKeys & 0x2008) != 0) {
                    dx = Math.min(832, dx + 128);
                }
                if ((heldKeys & 0x201) != 0) {
                    dy = Math.max(-832, dy - 128);
                }
                if ((heldKeys & 0x8002) != 0) {
                    dy = Math.min(832, dy + 128);
                }
                targetInts[0] = dx;
                targetInts[1] = dy;
                (playerData = player.intData)[4] = target.x;
                // The aim point sits 40 pixels above the node.
                playerData[5] = target.y - 40;
                // Uses the same fade as updateCursorMove, scaled to 832: 416 gives 122, and 832
                // gives -6, clamped to 0.
                int shade = Math.max(0, 250 - (Math.max(Math.abs(dx), Math.abs(dy)) << 8) / 832);
                playerData[3] = 0xff0000 | shade << 8 | shade;
                return;
            case 2:
            case 3:
                endMove();
                player.playAnim(Sprite.ACT_END);
                return;
        }
    }

    private static void startPath() {
        Sprite node;
        if ((node = findNodeById(createNodeWithId(38))) != null) {
            node.sheet = 37;
            node.anim = 1;
            int x = player.x;
            int y = player.y;
            int stepX = 0;
            int stepY = 0;
            // The node starts 20 pixels ahead of the facing, and the step points back toward the
            // player.
            switch (player.args[0]) {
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
            node.setActive(true);
            target = node;
            focusActor(node, 0, 0);
            startSound(8, false);
        }
    }

    public static void startOrbit() {
        hitCount = 0;
        phaseTicks = 7;
        velocityX = 0;
        velocityY = 0;
        toolPhase = 0;
        enableMode(0);
        startSound(7, false);
    }

    public static void updateOrbit() {
        if (target == null || target.type != 2) {
            toolPhase = 4;
            startSound(9, false);
        }
        int[] playerData = player.intData;
        // Without a target the switch goes straight to the cleanup of phase 4, which needs no
        // offset.
        int dx = target == null ? 0 : target.x - cameraX;
        int dy = target == null ? 0 : target.y - cameraY;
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
        switch (toolPhase) {
            case 0:
                toolPhase = 1;
                Sprite node;
                (node = createNode(13)).place(player.x, player.y - 26, 10, 402);
                addNode(node);
                // Moves the aim point by the same pad as the drawn circle, so the starting offset
                // stays the same on screen.
                playerData[4] += padX;
                playerData[5] += padY;
                return;
            case 1:
                // Counts down the lead-in set by startOrbit (7 ticks) before the steering phase
                // starts.
                --phaseTicks;
                if (phaseTicks != 0) {
                    return;
                }
                toolPhase = 2;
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
                if ((heldKeys & 0x804) != 0) {
                    if (velocityX > 0) {
                        velocityX /= 2;
                    }
                    --velocityX;
                    if (velocityX < -4) {
                        velocityX = -4;
                    }
                } else if ((heldKeys & 0x2008) != 0) {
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
                if ((heldKeys & 0x201) != 0) {
                    if (velocityY > 0) {
                        velocityY /= 2;
                    }
                    --velocityY;
                    if (velocityY < -4) {
                        velocityY = -4;
                    }
                } else if ((heldKeys & 0x8002) != 0) {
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
                    toolPhase = 3;
                    return;
                }
                if (hitCount == 0) {
                    toolPhase = 4;
                    startSound(9, false);
                    return;
                }
                return;
            case 3:
                target.setAnim(5);
                startSound(6, false);
                target.setActive(false);
            // Phase 3 falls through on purpose, so success also runs the shared cleanup of phase
            // 4.
            case 4:
                player.playAnim(Sprite.ACT_END);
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
        for (int radius = 23; radius < 27; ++radius) {
            // Arcs start at 3 o'clock and run counter-clockwise in pieces of at most 90 degrees.
            int angle = 0;
            for (int remaining = arc; remaining > 0; remaining -= 90) {
                g.fillArc(cx - radius, cy - radius, radius << 1, radius << 1, angle, Math.min(90, remaining));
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
        player.args[7] = 0;
        switch (weapon) {
            case 1:
                player.args[7] = 1;
                return;
            case 2:
                player.args[7] = 2;
                return;
            case 4:
                player.args[7] = 2;
                return;
            case 8:
                player.args[7] = 5;
                return;
            case 16:
                player.args[7] = 8;
                return;
            case 32:
                player.args[7] = 4;
                return;
            case 64:
                player.args[7] = 20;
                // Weapon 64 gives 20, lowered to 14 at firstStat 1000 or more and to 17 at
                // 900..999. The higher threshold must be tested first.
                if (firstStat >= 1000) {
                    player.args[7] -= 6;
                    return;
                }
                if (firstStat >= 900) {
                    player.args[7] -= 3;
                    return;
                }
                return;
            case 128:
                player.args[7] = 12;
                return;
            case 4096:
                player.args[7] = 4;
                return;
            case 8192:
                player.args[7] = 4;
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

    public static void fireShot() {
        Sprite shot = createNode(11);
        int frameNum = sprites[player.sheet].getFrameSprite(player.anim, player.step);
        int[] cellRect;
        int x = (cellRect = sprites[player.sheet].getCellPosition(frameNum, player.x, player.y, 0))[0];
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
                    if (target.args[2] == 2) {
                        int targetFrame = sprites[target.sheet].getFrameSprite(target.anim, target.step);
                        int[] targetCell = sprites[target.sheet].getCellPosition(targetFrame, target.x, target.y, 0);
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
        if (fxType == 13 && firstStat >= 500) {
            int deltaX = player.intData[4] - x;
            int deltaY = player.intData[5] - y;
            // Adding 270 turns the aim angle by a quarter turn, giving the side direction. sin and
            // cos come back scaled by 65536, so each side shot lands 30 pixels off the aim point.
            int baseAngle = (vectorAngle(deltaY, deltaX) + 270) % 360;
            int offsetX = 30 * sinFixed(baseAngle) / 65536;
            int offsetY = 30 * cosFixed(baseAngle) / 65536;
            Sprite auxA = createNode(11);
            Sprite auxB = createNode(11);
            auxA.init(fxType, x, y, 29, player.intData[4] - offsetX, player.intData[5] - offsetY, damage, 16000);
            auxB.init(fxType, x, y, 29, player.intData[4] + offsetX, player.intData[5] + offsetY, damage, 16000);
            addNode(auxA);
            addNode(auxB);
        }
        shot.init(fxType, x, y, 29, player.intData[4], player.intData[5], damage, 16000);
        addNode(shot);
        ++shotsFired;
        if (target != null && target.type == 12) {
            target.linkChild(shot);
        }
        // The bit index of weaponMode picks the hint icon from spellTitleIds, which has 29 entries.
        int bit = firstSetBit(weaponMode);
        short tip;
        if ((tip = spellTitleIds[bit]) != -1) {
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
            hint.place(tipX, tipY, 10, tip);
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
        computeTargetPath();
    }

    private static void clearSelection() {
        waypointX = Integer.MIN_VALUE;
        waypointY = Integer.MIN_VALUE;
        resultPath = null;
    }

    private static long lastTime;
    private static final String[] A_options = new String[]
            {
                "HPDH_OPTIONS", "HPDH_SAVE"
            };
    static int status;
    private static int scrollTarget;
    private static short[] savedValues;
    /**
     * comboTable, comboTable3, entryFlags and itemCounts all have 41 entries and are indexed by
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
    public static int sprites_index = 0;
    private static short[] effectIds = new short[]
            {
                282, 276, 277, 291
            };
    static int levelIndex;
    private static byte[] visitedBits;
    public static short[] currentPath;
    private static short[] treeData;
    private static int[] slotValues;
    private static int eventAlt;
    static int attackCount;

    // Finds the door towards the target room (breadth-first over the room links) and computes a path to it.
    private static void computeTargetPath()
    {
        // Does nothing while a target is already set, or when no room is current. && binds tighter
        // than ||.
        if (waypointX != Integer.MIN_VALUE && waypointY != Integer.MIN_VALUE || currentTile == Integer.MIN_VALUE)
        {
            return;
        }

        waypointX = Integer.MIN_VALUE;
        waypointY = Integer.MIN_VALUE;

        if (foundIndex >= 0 && actors != null)
        {
            // Rooms are 3 bytes each in mapRooms, and the first byte is the room id.
            byte currentRoom = chapterMaps[currentIndex][currentTile * 3];
            // The targetData entry holds the room at +1 and the x and y at +2 and +3.
            short targetRoom = routeData[foundIndex + 1];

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
                    int linksLength = roomLinkLength;
                    int i = 0;
                    int entry;
                    while (true)
                    {
                        if (i >= linksLength)
                        {
                            entry = -1;
                            break;
                        }
                        if (roomLinkTable[i] == room)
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
                            if ((neighbour = roomLinkTable[link + n]) != -1 && cameFrom[neighbour] == Integer.MIN_VALUE)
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
                    for (int index = firstSelectableIndex; index < actorCount; index++)
                    {
                        Sprite sprite;
                        // The door to nextRoom is the sprite of type 7 with attributes[4] 2011
                        // whose args[0] names that room. The target is offset by half of
                        // attributes[1] and attributes[2], e.g. x 100 and attributes[1] 32 give
                        // waypointX 116.
                        if ((sprite = actors[index]).type == 7 && sprite.params[4] == 2011 && sprite.args[0] == nextRoom)
                        {
                            waypointX = sprite.x + (sprite.params[1] >> 1);
                            waypointY = sprite.y + (sprite.params[2] >> 1);
                            break;
                        }
                    }
                }
            }
            else
            {
                waypointX = routeData[foundIndex + 2];
                waypointY = routeData[foundIndex + 3];
            }

            resultPath = null;
            // With no way or no door to the target room, the target stays unset and no path is
            // made.
            if (waypointX != Integer.MIN_VALUE) {
                resultPath = findPath(player.x, player.y, waypointX, waypointY);
            }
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
     * head followed by tail from tailStart. For example, lengths 4 and 6 with tailStart 2
     * give 8 shorts: head[0..3] then tail[2..5]. tailStart must be even and at most
     * tail.length.
     */
    public static short[] joinRoutes(short[] tail, short[] head, int tailStart)
    {
        short[] joined = new short[head.length + tail.length - tailStart];
        System.arraycopy(head, 0, joined, 0, head.length);
        int mid = head.length;
        for (int i = mid; i < joined.length; i++)
        {
            joined[i] = tail[tailStart + i - mid];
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
        int nodesCols = mapWidthPixels / 16;
        int nodesRows = mapHeightPixels / 16;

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

                                if (nextRow >= 0 && nextCol >= 0 && centerX <= mapWidthPixels && centerY <= mapHeightPixels)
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
                                            if (!(c >= 0 && r >= 0 && c << 3 < mapWidthPixels && r << 3 < mapHeightPixels && collisionGrid[cellIndex] == 0))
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
                                            free = !findObjectAt(centerX, centerY, 7);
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
        short[] route = new short[2];
        route[1] = (short) endX;
        route[0] = (short) endY;
        return route;
    }

    /**
     * Acts only on a change. 3 leads to state 4, 0 leads to 4 when comboState is 3, and anything
     * else leads to 2.
     */
    public static void setRequestedState(int requestedState)
    {
        if (dragState != requestedState)
        {
            dragState = requestedState;
            if (requestedState == 3)
            {
                setState(4);
                return;
            }
            else if (requestedState == 0)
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
            int action;
            if ((action = player.args[2]) == 19)
            {
                releaseTarget();
            }
            else if (action == 18)
            {
                player.setAnim(Sprite.ACT_END);
                disableMode(0);
                if (hintShown)
                {
                    enableMode(2);
                    hintShown = false;
                }
            }
        }

        stateTimer = 0;
        comboState = requestedState;

        switch (requestedState)
        {
            case 0:
                dragState = comboState;
                // Clears flag bit 1024, which case 3 sets.
                player.flags &= -1025;
                selectPopupItem(3, 2, 3);
                return;
            case 1:
                dragState = comboState;
                selectPopupItem(2, 2, 2);
                player.flags &= -1025;
                return;
            case 2:
                selectPopupItem(2, 2, 2);
                player.flags &= -1025;
                player.reset(true, false);
                return;
            case 3:
                dragState = comboState;
                player.flags |= 1024;
                selectPopupItem(3, 1, 3);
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
    private static boolean updateTreeNode(int node)
    {
        short childOffset;
        if ((childOffset = treeData[node + 4]) == 0)
        {
            return false;
        }
        else
        {
            int child = node + childOffset;
            short value;
            if ((value = treeData[node + 1]) == 1 || value == 2)
            {
                int newValue = 2;
                if ((value = treeData[child + 1]) == 2 || value == 3)
                {
                    do
                    {
                        if (treeData[child + 8] == 0)
                        {
                            treeData[node + 1] = (short) newValue;
                            return true;
                        }

                        child += treeData[child + 8];
                    }
                    while ((value = treeData[child + 1]) == 2 || value == 3);

                    newValue = 1;
                }
                else
                {
                    newValue = 1;
                }

                treeData[node + 1] = (short) newValue;
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Walks a sibling chain starting at node; it loops over siblings and recurses into children.
     * chainEnd is the index where the enclosing chain's extent ends. It returns true once the node
     * with the given id has taken the new value. The caller then re-evaluates its own node with
     * updateTreeNode.
     */
    private static boolean propagateTree(
        int node,
        int id,
        int value,
        int chainEnd
    )
    {
        while (true)
        {
            // A node that already holds the value does not count as a match, so the search goes on
            // into its children and siblings.
            if (id == treeData[node] && treeData[node + 1] != value)
            {
                treeData[node + 1] = (short) value;
                short childOffset = treeData[node + 4];
                short siblingOffset;
                int end = (siblingOffset = treeData[node + 8]) == 0 ? chainEnd : node + siblingOffset;
                int childStart = childOffset == 0 ? end : node + childOffset;

                // Entries run from node + [3] up to the first child, or to the node's end. Each
                // entry is a key, a length (0 meaning up to that end) and triples. A triple
                // starting with 3 sends its next two values. For example, length 8 covers the key,
                // the length and triples at +2 and +5.
                int entry = node + treeData[node + 3];
                while (entry < childStart)
                {
                    int entryLength;
                    int entryEnd = (entryLength = treeData[entry + 1]) == 0 ? childStart : entry + entryLength;

                    if (treeData[entry] == value)
                    {
                        int triple = entry + 2;
                        while (triple < entryEnd)
                        {
                            if (treeData[triple] == 3)
                            {
                                sendCommand(treeData[triple + 1], treeData[triple + 2]);
                            }

                            triple += 3;
                        }
                    }

                    entry = entryEnd;
                }

                updateTreeNode(node);
                return true;
            }

            short siblingOffset;
            short childOffset;
            if ((childOffset = treeData[node + 4]) != 0)
            {
                if (propagateTree(node + childOffset, id, value, (siblingOffset = treeData[node + 8]) == 0 ? chainEnd : node + siblingOffset))
                {
                    return updateTreeNode(node);
                }
            }

            if ((siblingOffset = treeData[node + 8]) == 0)
            {
                return false;
            }

            node += siblingOffset;
        }
    }

    /**
     * Only slots with an id and level 1 of kind 1 or 18 are searched. Their type-4 item whose a
     * equals itemId yields b. The first slot that yields a value decides, and Integer.MIN_VALUE
     * means none did.
     */
    public static int findSlotValue(int itemId)
    {
        int result = Integer.MIN_VALUE;
        for (int slot = 0; slot < 3; slot++)
        {
            if (slotIds[slot] != -1 && slotLevel[slot] == 1 && result == Integer.MIN_VALUE)
            {
                int kind = slotKinds[slot];
                int level = slotLevel[slot];
                int items[] = slotGoals[slot];
                int found = Integer.MIN_VALUE;
                if (level == 1)
                {
                    switch (kind)
                    {
                        case 1:
                        case 18:
                            int id;
                            for (int i = 0; i < items.length; i += 4)
                            {
                                if (items[i] == 4)
                                {
                                    id = items[i + 1];
                                    int value = items[i + 2];
                                    if (id == itemId)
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

    public static void notifyEvent(int op, int targetItem, int altItem)
    {
        eventSource = op;
        eventAlt = altItem;
        eventTarget = targetItem;

        for (int slot = 0; slot < 3; slot++)
        {
            if (slotIds[slot] != -1 && slotLevel[slot] == 1)
            {
                int kind = slotKinds[slot];
                int level = slotLevel[slot];
                int[] data = slotGoals[slot];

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

                            // Counters are not changed here. The progress shown is itemCounts for
                            // the item, so item ids must be 0..40.
                            if (itemCounts[itemIndx] <= limit)
                            {
                                showScore(comboTable[eventTarget], itemCounts[itemIndx], limit);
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
                if (slotGoals[slot] != null)
                {
                    for (int i = 0; i < slotGoals[slot].length; i += 4)
                    {
                        int type = slotGoals[slot][i];
                        int a = slotGoals[slot][i + 1];
                        int b = slotGoals[slot][i + 2];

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
                    setSlot(0);
                    commandSlots[3] = 0;
                }
                else if (slot == 2)
                {
                    Sprite popup;

                    (popup = createNode(13)).place(player.x, player.y - 52, 20, 316);
                    popup.setTimer(-1, 1, 100);
                    addNode(popup);

                    adjustItemCount(40, 100);
                    attackCount++;
                    setSlot(1);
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
                slotValues[slot] = node;
                slotLevel[slot] = treeData[node + 1];
                slotKinds[slot] = treeData[node + 2];
                if (treeData[node + 6] > 0)
                {
                    // Four ints per item: type, a, b from the tree, plus a counter that starts at
                    // 0. For example, 2 items give 8 ints, and item 1 fills [4..6].
                    slotGoals[slot] = new int[treeData[node + 6] << 2];
                    for (int i = 0; i < treeData[node + 6]; i++)
                    {
                        int j = i * 3,
                            k = i << 2;
                        slotGoals[slot][k] = treeData[node + treeData[node + 5] + j];
                        slotGoals[slot][k + 1] = treeData[node + treeData[node + 5] + j + 1];
                        slotGoals[slot][k + 2] = treeData[node + treeData[node + 5] + j + 2];
                    }
                }
                else
                {
                    slotGoals[slot] = null;
                }
            }
            else if (treeData[node + 4] != 0)
            {
                locateTreeNode(slot, node + treeData[node + 4], id);
            }

            short siblingOffset;
            if ((siblingOffset = treeData[node + 8]) == 0)
            {
                return;
            }

            node += siblingOffset;
        }
    }

    private static int animTick;
    private static int stateStep;
    private static int selectionIndex;
    private static int selectionCount;
    private static int pageIndex;
    private static int pageCount;
    private static int rowOffset;
    private static int columnOffset;
    private static short[] menuTextIds = { 282, 276, 277, 291 };
    private static boolean shown;
    private static int[] mapList;
    private static int[] slotBase;
    private static int[] slotExtra;
    private static long lastSoundTime;
    private static int scrollTop;
    private static int firstVisible;
    private static int maxScroll;
    private static short[] listBuffer;
    private static int itemHeight;
    private static int textListLineCount;
    private static int visibleCount;
    private static Font scrollContent;
    private static int scrollFirstLine;
    private static int lastVisible;
    private static int scrollPageSize;

    /*
     * Nodes in treeData: [+1] key, [+3] offset of the value lists, [+4] offset of the
     * children, [+8] offset of the next sibling (0 = last). A value list starts with
     * its key and length, followed by (keyA, keyB, result) triples.
     */
    private static int searchTree(int start, int end, int keyA, int keyB) {
        // Depth-first search that checks a node's children before its own value lists, so a match
        // deeper in the tree wins over one on the parent. Integer.MIN_VALUE means no match, so
        // that value can never be stored as a result.
        int next;
        for (int node = start; node < end; node = next) {
            short valueOffset = treeData[node + 3];
            short childOffset = treeData[node + 4];
            short nextOffset = treeData[node + 8];
            // A next-sibling offset of 0 marks the last sibling, whose range runs to the parent's
            // end.
            next = nextOffset == 0 ? end : node + nextOffset;

            if (childOffset != 0) {
                int found = searchTree(node + childOffset, next, keyA, keyB);
                if (found != Integer.MIN_VALUE) {
                    return found;
                }
            }

            if (valueOffset != 0) {
                short key = treeData[node + 1];
                // A node's value lists sit between its value offset and its first child, or run to
                // the next sibling when it has no children.
                int limit = childOffset == 0 ? next : node + childOffset;
                int pos = node + valueOffset;
                while (pos < limit) {
                    short pairLength = treeData[pos + 1];
                    // A list length of 0 means the list runs to the end of the node's value area.
                    int pairEnd = pairLength == 0 ? limit : pos + pairLength;
                    // Only the list whose leading key equals the node's key is scanned. Lists with
                    // any other key are skipped whole.
                    if (treeData[pos] == key) {
                        int i = pos + 2;
                        while (i < pairEnd) {
                            if (treeData[i] == keyA && treeData[i + 1] == keyB) {
                                return treeData[i + 2];
                            }
                            i += 3;
                        }
                    }
                    pos = pairEnd;
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    public static int lookupTree(int keyA, int keyB) {
        // With no tree loaded the result matches "not found".
        if (treeData == null) {
            return Integer.MIN_VALUE;
        }
        return searchTree(0, treeData.length, keyA, keyB);
    }

    /**
     * Saves or loads only the key field of each node, visiting nodes parent first and then
     * children. The offsets are never written, so treeData must already hold the same layout
     * before a load, or keys land on the wrong nodes.
     */
    private static void syncTree(SaveStream stream, int start, int end, boolean save) {
        int next;
        for (int node = start; node < end; node = next) {
            if (save) {
                stream.writeShort(treeData[node + 1]);
            } else {
                treeData[node + 1] = stream.readShort();
            }

            short childOffset = treeData[node + 4];
            short nextOffset = treeData[node + 8];
            next = nextOffset == 0 ? end : node + nextOffset;

            if (childOffset != 0) {
                syncTree(stream, node + childOffset, next, save);
            }
        }
    }

    /**
     * Field order is the save format: tree keys, then three slots (id, level, row count, rows),
     * then entryCount and attackCount, then five entry pairs. Save and load must keep this order.
     * Everything is written as a short, so values outside the 16-bit range do not survive.
     */
    private static void syncGoals(SaveStream stream, boolean save) {
        syncTree(stream, 0, treeData.length, save);

        if (save) {
            for (int i = 0; i < 3; i++) {
                stream.writeShort((short)slotIds[i]);
                stream.writeShort((short)slotLevel[i]);
                // An empty slot (id -1) writes a row count of 0, so loading reads no row values
                // for it.
                if (slotIds[i] == -1 || slotGoals[i] == null) {
                    stream.writeShort((short)0);
                } else {
                    // Rows in slotGoals are four ints wide, and only the fourth value of each row
                    // is saved. For example, a 12-int array stores a count of 3 and three values.
                    stream.writeShort((short)(slotGoals[i].length / 4));

                    for (int slotOffset = 0; slotOffset < slotGoals[i].length; slotOffset += 4) {
                        stream.writeShort((short)slotGoals[i][slotOffset + 3]);
                    }
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                slotIds[i] = stream.readShort();
                slotLevel[i] = stream.readShort();
                if (slotIds[i] != -1) {
                    // The row values read below are stored after this call, so they replace the
                    // fourth value of each row it leaves in slotGoals[i].
                    locateTreeNode(i, 0, slotIds[i]);
                }

                short rowCount = stream.readShort();
                int slotOffset = 0;

                for (int row = 0; row < rowCount; slotOffset += 4) {
                    slotGoals[i][slotOffset + 3] = stream.readShort();
                    row++;
                }
            }
        }

        if (save) {
            stream.writeShort((short)entryCount);
            stream.writeShort((short)attackCount);
        } else {
            entryCount = stream.readShort();
            attackCount = stream.readShort();
        }

        // All five entry pairs are stored whatever entryCount is, which keeps the record a fixed
        // length.
        for (int i = 0; i < 5; i++) {
            if (save) {
                stream.writeShort((short)entryTable[i][0]);
                stream.writeShort((short)entryTable[i][1]);
            } else {
                entryTable[i][0] = stream.readShort();
                entryTable[i][1] = stream.readShort();
            }
        }
    }

    private static void resetEntryCounts() {
        entryCount = 0;
        attackCount = 0;
    }

    public static int getEntryX(int index) {
        // An index at or past entryCount returns Integer.MIN_VALUE instead of a stored entry.
        if (index < entryCount) {
            return entryTable[index][0];
        }
        return Integer.MIN_VALUE;
    }

    public static int getEntryY(int index) {
        if (index < entryCount) {
            return entryTable[index][1];
        }
        return Integer.MIN_VALUE;
    }

    public static void drawCursor(Graphics graphics, int x, int y) {
        // The cursor cycles through animation group 1 of layer 15, and its position is moved from
        // world coordinates to screen coordinates by the camera offset.
        TileLayer cursorLayer = sprites[15];
        TileLayer.setRenderer(graphics);
        cursorLayer.drawGroupFrame(1, frameCounter % cursorLayer.getGroupSize(1), x - cameraX, y - cameraY, 0);
    }

    /* Loads resource data by index. */
    public final byte[] loadData(int index) {
        return ResourceStream.loadBytes(index);
    }

    public static void playSound(int id) {
        startSound(id, false);
    }

    /**
     * Bit 1 of soundFlags turns sound on. Requests that come within 1500 units of Clock.now()
     * after the last played sound are dropped, not delayed. Only a sound that plays resets that
     * window, and a negative index is ignored.
     */
    private static void startSound(int index, boolean loop) {
        if (index < 0)
            return;
        if ((soundFlags & 1) != 0) {
            if (Clock.now() - lastSoundTime < 1500) {
                return;
            } else {
                lastSoundTime = Clock.now();
                // When loop is true the loop count is -1, otherwise the sound plays once.
                audio.setLoopCount(((loop) ? -1 : 1));
                audio.play(soundResourceIds[index]);
            }
        }
    }

    private static void stopSound() {
        if ((soundFlags & 1) != 0) {
            audio.stop();
        }
    }

    public static void vibrate(int id) {
        if ((soundFlags & 2) != 0)
            AudioPlayer.vibrate(id);
    }

    private static boolean isSoundOn() {
        if ((soundFlags & 1) != 0)
            return true;
        return false;
    }

    /**
     * Turning sound off also stops playback. Turning it on plays nothing by itself.
     */
    private static void setSoundOn(boolean on) {
        if (on) {
            soundFlags = (byte) (soundFlags | 1);
        } else {
            soundFlags = (byte) (soundFlags & ~1);
            audio.stop();
        }
    }

    private static boolean isVibrateOn() {
        if ((soundFlags & 2) != 0)
            return true;
        return false;
    }

    private static void handleInput() {
        if (hasFlagPressed(513)) {
            // Adding 4 before the modulo keeps the index non-negative, so moving up from row 0
            // wraps to row 3.
            cursorIndex = (cursorIndex - 1 + 4) % 4;

            // Row 3 is not drawn without a current map or in mode 14, so the cursor skips it.
            // Moving up from 0 then lands on 2.
            if (cursorIndex == 3 && (currentMapId == -1 || mode == 14)) {
                cursorIndex = (cursorIndex - 1 + 4) % 4;
            }

            resetInput(0);
            return;
        }

        if (hasFlagPressed(32770)) {
            cursorIndex = (cursorIndex + 1 + 4) % 4;

            if (cursorIndex == 3 && (currentMapId == -1 || mode == 14)) {
                cursorIndex = (cursorIndex + 1 + 4) % 4;
            }

            resetInput(0);
            return;
        }

        if (hasFlagDown(4144)) {
            resetInput(0);
            switch (cursorIndex) {
                case 0:
                    setSoundOn(!isSoundOn());
                    if (inMenu) {
                        // This plays only if sound was just switched on, because startSound checks
                        // the bit that was toggled above.
                        startSound(1, false);
                    } else {
                        startSound(4, true);
                    }
                    break;
                case 1:
                    if (!isVibrateOn()) {
                        soundFlags = (byte)(soundFlags | 2);
                    } else {
                        soundFlags = (byte)(soundFlags & ~2);
                    }
                    // This buzzes only when vibration was just enabled, which serves as the
                    // feedback for the toggle.
                    vibrate(500);
                    break;
                case 2:
                    autoSave = !autoSave;
                    break;
                case 3:
                    enterMode(18);
                    break;
            }
        }
    }

    private static void drawOptionsScreen(Graphics graphics) {
        ImageLoader.setFont(headingFont);
        int rowHeight = ImageLoader.getHeight();
        int rowStep = rowHeight + 4;
        paintBackground(graphics);
        ImageLoader.setFont(bodyFont);

        int rows = 4;
        if (inMenu) {
            rows--;
        }
        if (currentMapId == -1 || mode == 14) {
            rows--;
        }

        int boxY = 100;
        // With a line height of 12 the row step is 16, so four rows give a box height of 68.
        int boxHeight = rowStep * rows + 4;

        sprites[54].drawCells(0, 0, 0, 0);
        sprites[53].drawFrame((languageIndex >= 0) ? languageIndex : 0, 88, 5, 1);

        TileLayer layer = sprites[2];

        drawRowStrip(graphics, -436207616, 0, 80, 176, 20);
        drawRowStrip(graphics, -1442840576, 0, boxY, 176, boxHeight);

        layer.drawCells(4, 88, boxY - 20, 0);
        layer.drawCells(4, 88, boxY - 1, 0);
        layer.drawCells(4, 88, boxY + boxHeight - 1, 0);

        ImageLoader.setFont(headingFont);
        // The shift binds after the subtraction, so the title is centred in the 20-pixel strip. A
        // line height of 12 gives y = 84.
        drawTextById(276, 88, 80 + (20 - rowHeight >> 1), Graphics.HCENTER);

        drawOptionsMenu(graphics, boxY);
    }

    private static void drawOptionsMenu(Graphics graphics, int y) {
        ImageLoader.setFont(headingFont);
        int rowStep = ImageLoader.getHeight() + 4;
        y += 4;

        // The highlight bar sits 2 pixels above the selected row. The selected row uses the
        // headingFont font and the other rows use bodyFont.
        drawRowStrip(graphics, -1435340174, 0, y + rowStep * cursorIndex - 2, 176, rowStep);

        ImageLoader.setFont(cursorIndex == 0 ? headingFont : bodyFont);
        drawTextById(isSoundOn() ? 299 : 298, 88, y, Graphics.HCENTER);

        y += rowStep;
        ImageLoader.setFont(cursorIndex == 1 ? headingFont : bodyFont);
        drawTextById(isVibrateOn() ? 302 : 301, 88, y, Graphics.HCENTER);

        y += rowStep;
        ImageLoader.setFont(cursorIndex == 2 ? headingFont : bodyFont);
        drawTextById(autoSave ? 621 : 622, 88, y, Graphics.HCENTER);

        if (currentMapId != -1 && mode != 14) {
            y += rowStep;
            ImageLoader.setFont((cursorIndex == 3) ? headingFont : bodyFont);
            drawTextById(288, 88, y, Graphics.HCENTER);
        }

        drawButtons(graphics, 4, 3);
    }

    private static void drawConfirmMenu(Graphics graphics) {
        paintBackground(graphics);

        ImageLoader.setFont(headingFont);
        drawTextById(288, 88, 20, Graphics.HCENTER);

        ImageLoader.setFont(bodyFont);
        drawTextById(286, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

        drawButtons(graphics, 4, 5);
    }

    private static void buildInfoBox() {
        // The extra 4 characters make room for the two "||" separators appended below.
        int length = ImageLoader.loadText(625, null).length() + ImageLoader.loadText(626, null).length() + ImageLoader.loadText(338, null).length() + 4;
        Font font = new Font(length, 0);
        font.append(ImageLoader.loadText(625, null));
        font.append("||");
        font.append(ImageLoader.loadText(626, null));
        font.append("||");
        font.append(ImageLoader.loadText(338, null));
        initScrollPanel(font, 117);
    }

    private static void drawLevelSelect(Graphics graphics) {
        drawFrame(graphics, 277, -1, 3);
        drawScrollArrows();
        drawScrollPanel(88, 35, 138, 117, Graphics.HCENTER);
    }

    private static void initList(int titleId, int textId) {
        textListTitleId = titleId;
        ImageLoader.loadText(textId, listContainer);
        ImageLoader.setFont(bodyFont);
        itemHeight = ImageLoader.getHeight();
        // listBuffer[0] holds the line count, so line numbers start at 1.
        listBuffer = ImageLoader.wrapText(listContainer, 146);
        textListLineCount = listBuffer[0];
        // The page height is 124 pixels. With 12-pixel lines that gives 10 lines per page.
        visibleCount = 124 / itemHeight;
        scrollTop = 0;
        firstVisible = 1;
        // maxScroll is the index of the last page. For example, 25 lines at 10 per page give 25 /
        // 10 - 1 = 1, and the remainder raises it to 2.
        maxScroll = textListLineCount / visibleCount - 1;
        if (textListLineCount % visibleCount != 0) {
            maxScroll++;
        }
        if (firstVisible + visibleCount - 1 > textListLineCount) {
            // When the first page already holds the end of the list, only the leftover lines are
            // shown.
            visibleCount = textListLineCount % visibleCount;
        }
    }

    /**
     * Each held-key poll moves one whole page and clamps it to 0..maxScroll. Page 2 of 25 lines at
     * 10 per page starts at line 21 and shows 5 lines.
     */
    private static void handleListScroll() {
        if (hasFlagJustPressed(2052)) {
            scrollTop--;
            if (scrollTop < 0) {
                scrollTop = 0;
            }
            visibleCount = 124 / itemHeight;
            firstVisible = scrollTop * visibleCount + 1;
            if (firstVisible + visibleCount - 1 > textListLineCount) {
                visibleCount = textListLineCount % visibleCount;
            }
        }

        if (hasFlagJustPressed(8200)) {
            scrollTop++;
            if (scrollTop > maxScroll) {
                scrollTop = maxScroll;
            }
            visibleCount = 124 / itemHeight;
            firstVisible = scrollTop * visibleCount + 1;
            if (firstVisible + visibleCount - 1 > textListLineCount) {
                visibleCount = textListLineCount % visibleCount;
            }
        }
    }

    private static void drawTextList(Graphics graphics) {
        try {
            TileLayer.setRenderer(graphics);

            sprites[64].drawCells(0, 88, 104, 0);
            sprites[2].drawCells(4, 88, 41, 0);
            sprites[2].drawCells(4, 88, 167 + (itemHeight >> 1), 0);
            if (textListTitleId != -1) {
                ImageLoader.setFont(headingFont);
                drawWrappedText(textListTitleId, 88, 14, 176, Graphics.HCENTER);
            }
            ImageLoader.setFont(bodyFont);
            // A single page that fills at most half the area is centred vertically around y 104.
            // Otherwise the text starts just below the top rule.
            if (maxScroll == 0 && visibleCount <= 124 / itemHeight >> 1) {
                drawY = 104 - itemHeight * (visibleCount >> 1);
            } else {
                drawY = 41 + itemHeight;
            }
            ImageLoader.drawLines(listContainer, listBuffer, firstVisible, visibleCount, 88, drawY - 8, Graphics.HCENTER);
            if (maxScroll > 0) {
                for (int i = 0; i <= maxScroll; i++) {
                    // Page dots are 14 pixels apart and centred on x 88. With maxScroll 2 they sit
                    // at 74, 88 and 102.
                    int x = 88 - (maxScroll * 14 >> 1) + i * 14;
                    sprites[2].drawGroupFrame(3, 0, x, 194, 0);
                }
                int dotX = 88 - (maxScroll * 14 >> 1) + 14 * scrollTop;
                int groupSize = sprites[2].getGroupSize(2);
                sprites[2].drawGroupFrame(2, animTick % groupSize, dotX, 194, 0);
            }
            if (maxScroll > 0) {
                // Each arrow shows a pressed frame while its key is held, and a third frame once
                // the list is at that end.
                if (scrollTop != 0) {
                    if (hasFlagJustPressed(2052)) {
                        sprites[2].drawCells(34, 88 - (maxScroll * 14 >> 1) - 10, 183, 0);
                    } else {
                        sprites[2].drawCells(25, 88 - (maxScroll * 14 >> 1) - 10, 183, 0);
                    }
                } else {
                    sprites[2].drawCells(38, 88 - (maxScroll * 14 >> 1) - 10, 183, 0);
                }
                if (scrollTop != maxScroll) {
                    if (hasFlagJustPressed(8200)) {
                        sprites[2].drawCells(33, 88 - (maxScroll * 14 >> 1) + 10 + 14 * maxScroll, 183, 0);
                    } else {
                        sprites[2].drawCells(24, 88 - (maxScroll * 14 >> 1) + 10 + 14 * maxScroll, 183, 0);
                    }
                } else {
                    sprites[2].drawCells(37, 88 - (maxScroll * 14 >> 1) + 10 + 14 * maxScroll, 183, 0);
                }
            }

            drawButtons(graphics, 11, -1);

        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ex:").append(e).toString());
            e.printStackTrace();
        }
    }

    private static void setPendingFlags(int flags) {
        spawnCount |= flags;
    }

    public static boolean isHintActive(int mask) {
        // A hint counts as pending only with autoSave on, when it is enabled, not already active
        // and not dismissed.
        if (autoSave && (enabledHints & ~runningHints & ~disabledMask & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void suppressHint(int mask) {
        disabledMask |= mask;
    }

    public static void showHelpTip(int flag, int dialogId, int nodeId) {
        if (fastMode) {
            return;
        }
        if (!autoSave) {
            return;
        }
        if ((disabledMask & flag) != 0) {
            return;
        }
        if ((enabledHints & flag) == 0 || runningHints != 0) {
            return;
        }

        Font hint = new Font();
        // Flag bit 1 never gets text. Some dialog ids have a second text appended to them.
        if (dialogId != -1 && (flag & 1) == 0) {
            hint = null;
            if (dialogId == 594) {
                hint = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(634, null));
            } else if (dialogId == 583) {
                hint = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(629, null));
            } else if (dialogId == 585) {
                hint = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(632, null));
            } else if (dialogId == 587 || dialogId == 589 || dialogId == 590) {
                hint = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(633, null));
            } else if (dialogId == 599 || dialogId == 602 || dialogId == 603) {
                hint = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(631, null));
            } else if (dialogId == 584 || dialogId == 586) {
                hint = ImageLoader.loadText(dialogId, null).concat(ImageLoader.loadText(635, null));
            }

            if (hint == null) {
                hint = ImageLoader.loadText(dialogId, null);
            }
        } else {
            hint = null;
        }

        // Only bits that are not already active start a hint. If all of them are active, nothing
        // changes.
        int bits = flag;
        if ((runningHints & bits) != 0) {
            bits &= ~(runningHints & bits);
        }
        if (bits == 0) {
            return;
        }

        hintStep = 0;
        pointerFrame = 0;
        hintShown = true;
        hintPhase = 1;
        spawnCount = 0;
        runningHints |= bits;

        // For these bits the text is kept in hintDialog instead of being shown now. Any other hint
        // is shown at once and then dismissed, so it never shows again.
        if ((bits & 0x397dfe) != 0) {
            hintDialog = hint;
        } else if (hint != null) {
            startPage(hint);
            heldKeys = 0;
            dismissHint(bits);
        }

        // The switch matches the whole remaining mask, so a call that combines several flags takes
        // the default branch.
        switch (bits) {
            case 1:
                effectMask = 0;
                return;
            case 8192:
                focusTarget = findNodeById(nodeId);
                // A missing target dismisses hint 8192 for good. Hints 16 and 16384 are only
                // stopped below, so they can be tried again.
                if (focusTarget == null) {
                    dismissHint(bits);
                }
                return;
            case 16384:
            case 16:
                focusTarget = findNodeById(nodeId);
                if (focusTarget == null) {
                    stopHint(bits);
                    return;
                }

                // marker placed above the target node
                dialogItem = createNode(5);
                dialogItem.kind = 62;
                dialogItem.setAnimation(12);
                dialogItem.x = focusTarget.x;
                dialogItem.y = focusTarget.y;
                // The marker sits 34 pixels above the target for hint 16384 and 68 pixels above it
                // for hint 16.
                if (bits == 16384) {
                    dialogItem.y -= 34;
                } else {
                    dialogItem.y -= 68;
                }
                dialogItem.state = 2;
                addNode(dialogItem);
                return;
            default:
        }
    }

    /**
     * Does the same as stopHint and also disables the flag for good. Both do nothing when the flag
     * is not active.
     */
    private static void dismissHint(int flag) {
        if ((runningHints & flag) == 0) {
            return;
        }
        stopHint(flag);
        enabledHints &= ~flag;
        disabledMask |= flag;
    }

    private static void stopHint(int flag) {
        if ((runningHints & flag) == 0) {
            return;
        }
        runningHints &= ~flag;
        if (dialogItem != null) {
            removeNode(dialogItem);
            dialogItem = null;
        }
        spawnCount = 0;
    }

    private static void drawSelectMenu(Graphics graphics) {
        paintBackground(graphics);
        sprites[54].drawCells(0, 0, 0, 0);
        drawFrame(graphics, 278, -1, 3);
        drawScrollArrows();
        drawScrollPanel(88, 35, 138, 117, Graphics.HCENTER);
    }

    private static void initScrollPanel(Font content, int height) {
        scrollContent = content;
        // Lines are wrapped at 162 pixels, and the page size is capped at the number of lines.
        scrollBuffer = ImageLoader.wrapText(content, 162);
        lastVisible = scrollBuffer[0];
        ImageLoader.setFont(bodyFont);
        scrollPageSize = height / ImageLoader.getHeight();
        if (scrollPageSize > lastVisible) {
            scrollPageSize = lastVisible;
        }
        scrollFirstLine = 1;
    }

    private static void handleScrollPanel() {
        if (hasFlagPressed(513)) {
            resetInput(0);
            // Paging up stops at line 1.
            if (scrollFirstLine > scrollPageSize) {
                scrollFirstLine -= scrollPageSize;
            } else {
                scrollFirstLine = 1;
            }
        }

        if (hasFlagPressed(32770)) {
            resetInput(0);
            // Paging down stops so that the last page ends on the last line. With 20 lines and
            // pages of 6, the start goes 1, 7, 13, 15.
            if (scrollFirstLine + scrollPageSize * 2 - 1 < lastVisible) {
                scrollFirstLine += scrollPageSize;
            } else {
                scrollFirstLine = 1 + (lastVisible - 1 - scrollPageSize + 1);
            }
        }
    }

    private static void drawScrollPanel(int x, int y, int boxHeight, int pageHeight, int anchor) {
        if (scrollContent != null) {
            ImageLoader.setFont(bodyFont);
            // Shifts the text by half the difference of the two heights. The calls here pass 35,
            // 138 and 117, which gives y 45.
            ImageLoader.drawLines(scrollContent, scrollBuffer, scrollFirstLine, scrollPageSize, x, y + (boxHeight - pageHeight >> 1), anchor);
        }
    }

    private static void drawScrollArrows() {
        TileLayer layer = sprites[2];
        // The up arrow appears when lines are hidden above, and the down arrow when lines are
        // hidden below.
        if (scrollFirstLine > 1) {
            layer.drawCells(0, 88, 37, 0);
        }
        if (scrollFirstLine + scrollPageSize - 1 < lastVisible) {
            layer.drawCells(2, 88, 171, 0);
        }
    }

    private static void advanceElapsed() {
        // Time is counted only once the intro is done.
        if (!introDone) {
            return;
        }
        elapsed += frameDelta;
    }

    /**
     * Four ints, then one short, in this order for both save and load.
     */
    private static void serializeState(SaveStream stream, boolean save) {
        if (save) {
            stream.writeInt(elapsed);
            stream.writeInt(pointsCollected);
            stream.writeInt(shotsFired);
            stream.writeInt(shotsHit);
            stream.writeShort(lastInput);
            return;
        }
        elapsed = stream.readInt();
        pointsCollected = stream.readInt();
        shotsFired = stream.readInt();
        shotsHit = stream.readInt();
        lastInput = stream.readShort();
    }

    static void setFlagBit(short bit) {
        // Only the first time a bit is set does it raise an alert and restart the alert timer.
        // Java uses only the low five bits of the shift count, so bit 33 acts like bit 1.
        if ((enabledMask & 1 << bit) == 0) {
            enabledMask |= 1 << bit;
            alertMask |= 1 << bit;
            alertTimer = 0;
        }
    }

    private static void openMoreGames() {
        moreGames = new GameCanvas(176, 208);
        moreGames.loadEntries(ResourceStream.load("/moregames"));
        Object[] fonts = new Object[5];
        fonts[0] = bodyFont;
        fonts[2] = headingFont;
        fonts[3] = bodyFont;
        fonts[4] = redFont;
        fonts[1] = bodyFont;
        moreGames.setFonts(fonts);
    }

  private static int dialogTitleId;
  private static int linesPerPage;
  private static boolean loaded;
  private static int confirmAction;
  private static Font overlay;
  private static int firstAction = 24;
  private static int actionBits;
  private static Font titleText;
  private static Font actionName;
  private static int popupItem;
  private static int popupPriority;
  private static int queuedItem;
  private static int popupState;
  private static int popupOffset;
  static int topBarHeight;
  public static int spellSlot;
  private static short[] labelIds = {282, 276, 277, 291};
  private static int marqueeFirstX;
  private static int marqueeMinX;
  private static int marqueeSecondX;

  static void adjustItemCount(int index, int delta) {
    // Index 40 is not stored in itemCounts. Its delta goes to pointsCollected and statPoints and skips
    // the clamp and the notifications.
    if (index == 40) {
      pointsCollected += delta;
      statPoints += delta;
      return;
    }
    itemCounts[index] += delta;
    // A negative delta larger than the count empties the slot instead of leaving it below zero.
    if (itemCounts[index] < 0) {
      itemCounts[index] = 0;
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

  private static int portraitFrame(int id) {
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

  private static int speakerNameId(int id) {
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

  private static void closePage() {
    disableMode(1);
    enableMode(lastPointerIndex);
    // Menu actions run only from the subState 1 page, where confirmChoice is the choice made through
    // setChoice.
    if (choicePage == 1) {
      switch (confirmAction) {
      case 1:
        if (confirmChoice == 1) {
          setSlot(2, getEntryX(attackCount), 1);
        } else {
          setSlot(2, getEntryX(attackCount), 3);
        }
        break;

      case 2:
        if (confirmChoice == 1) {
          stopSound();
          inputLocked = true;
          reloadLevel(currentIndex);
        } else {
          enterMode(23);
        }
        break;
      }
    }
  }

  static void showMessage(int id, int titleId) {
    startPage(ImageLoader.loadText(id, null), 1, titleId, 0);
  }

  private static void startPage(Font page) {
    startPage(page, 1, 0x80000000, 0);
  }

  static void openMenu(int menuId, int mode, int titleId, int subState, int menuKind) {
    confirmAction = menuKind;
    Font text = null;
    // Menus 106 and 117 get an extra text, 630 or 631, appended.
    if (menuId == 106) {
      text = ImageLoader.loadText(menuId, null).concat(ImageLoader.loadText(630, null));
    } else if (menuId == 117) {
      text = ImageLoader.loadText(menuId, null).concat(ImageLoader.loadText(631, null));
    }
    if (text == null) {
      text = ImageLoader.loadText(menuId, null);
    }
    startPage(text, mode, titleId, subState);
  }

  static void startPage(Font page, int mode, int titleId) {
    startPage(page, mode, titleId, 0);
  }

  private static void startPage(Font page, int mode, int titleId, int subState) {
    resetInput(0);
    loaded = false;
    disableMode(2);
    enableMode(1);
    // choicePage is 1 only for subState 1, and closePage and setChoice act only then.
    choicePage = subState;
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
      dialogTitleId = titleId;
      // The text area is 66 px, minus a header line and a 5 px gap when dialogTitleId holds a
      // title id. Example: line height 12 and no header gives (66 - 12) / 12 = 4 lines per page, so
      // 10 lines need 3 pages.
      int areaHeight = 66;
      if (dialogTitleId != 0x80000000) {
        ImageLoader.setFont(headingFont);
        areaHeight = 66 - (ImageLoader.getHeight() + 5);
      }
      ImageLoader.setFont(bodyFont);
      int lineHeight = ImageLoader.getHeight();
      textBuffer = page;
      short count;
      linesPerPage = Math.min(count = (textLines = ImageLoader.wrapText(page, 176))[0], (areaHeight - lineHeight) / lineHeight);
      dialogPageCount = (count + linesPerPage - 1) / linesPerPage;
      dialogPage = 0;
      cursorMode = 1;
      return;
    }
    int wrapWidth;
    if (mode == 0) {
      // The wrap width loses 52 px when portraitFrame maps the id; Integer.MIN_VALUE means no mapping.
      wrapWidth = 172 - (portraitFrame(leftSpeaker) != Integer.MIN_VALUE ? 52 : 0);
      leftFont = page;
    } else {
      wrapWidth = 172 - (portraitFrame(rightSpeaker) != Integer.MIN_VALUE ? 52 : 0);
      rightFont = page;
    }
    ImageLoader.setFont(bodyFont);
    int lineH = ImageLoader.getHeight();
    short[] lines = ImageLoader.wrapText(page, wrapWidth);
    ImageLoader.setFont(headingFont);
    int headerH = ImageLoader.getHeight();
    if (mode == 0) {
      leftTextLines = lines;
    } else {
      rightTextLines = lines;
    }
    short count = lines[0];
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
      leftPage = 0;
      leftPageCount = pages;
    } else if (mode == 2) {
      rightItemsPerPage = perPage;
      rightPage = 0;
      rightPageCount = pages;
    }
    cursorMode = mode;
  }

  private static void setChoice(int choice) {
    if (choicePage == 1) {
      confirmChoice = choice;
    }
  }

  private static void showScore(int labelId, int count, int total) {
    Font line = new Font(50, 0);
    Font part = new Font();
    ImageLoader.loadText(labelId, part);
    line.append(part);
    line.appendString(" ");
    line.appendInt(count);
    line.appendString(" / ");
    line.appendInt(total);
    // Mode 12 shows the overlay line; updateInput turns it off when either key mask is held.
    enableMode(12);
    overlay = line;
    bannerPhase = 1;
  }

  // Picks the first icon whose bit is set in actionBits; callers ensure at least one bit is set.
  private static void pickIcon() {
    // Only bits 0 to 28 are searched, matching the 29 entries of spellTitleIds. An actionBits with none of
    // those bits set never ends the loop.
    int index = 0;
    while (true) {
      if ((actionBits & 1 << index) != 0) {
        firstAction = index;
        ImageLoader.loadText(spellTitleIds[firstAction], actionName);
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
    actionBits = bits;
    if (id != -1) {
      ImageLoader.loadText(id, titleText = new Font());
      if (actionBits != 0) {
        pickIcon();
      }
    }
  }

  static void setTitleText(Font title, int bits) {
    titleText = null;
    actionBits = bits;
    if (title != null) {
      titleText = title;
      if (actionBits != 0) {
        pickIcon();
      }
    }
  }

  private static void updateInput() {
    if (dragState == 1 || dragState == 2) {
      // The panel slides 4 px per tick: 0, 4, 8, 12, 16, stopping at 16 because 12 < 13. It
      // retracts 16, 12, 8, 4, 0.
      if (topBarHeight < 13) {
        topBarHeight += 4;
      }
    } else if (topBarHeight > 0) {
      topBarHeight -= 4;
    }
    if (!fastMode) {
      if (hasFlagJustPressed(8912960)) {
        disableMode(12);
        disableMode(2);
        enableMode(3);
      } else if (hasFlagJustPressed(32)) {
        disableMode(12);
        disableMode(2);
        enableMode(4);
      } else if ((titleText != null) && (actionBits != 0) && ((player.flags & Sprite.FLAG_EFFECT) == 0)) {
        int step;
        if (hasFlagPressed(4112) && target != null && target.type != 12 && player.state != 3 && player.state != 6 && player.state != 4 && player.state != 5 && player.state != 7) {
          player.selectAction(firstAction);
        }
        if (hasFlagJustPressed(128) && target != null && target.type == 12 && target.state != 13) {
          for (step = 1; step <= equippedSpells.length; step++) {
            // Moves to the next equippedSpells entry that isn't -1, wrapping round. Since step reaches
            // equippedSpells.length it can land back on spellSlot itself. If every entry is -1, spellSlot stays
            // unchanged and no title is set.
            if (equippedSpells[(spellSlot + step) % equippedSpells.length] != -1) {
              spellSlot = (spellSlot + step) % equippedSpells.length;
              break;
            }
          }
          if (equippedSpells[spellSlot] != -1) {
            setTitleText(target.getTitle(), 1 << equippedSpells[spellSlot]);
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
            popupItem = queuedItem;
            queuedItem = -1;
          }
        }
        break;
      }
    }
  }

  private static void drawPanel(Graphics g) {
    int tall = 0;
    short[] actionLines = null;
    TileLayer panel = sprites[2];
    if (letterboxHeight == 0) {
      if (topBarHeight > 0) {
        g.setColor(0);
        g.fillRect(0, 0, 176, topBarHeight);
        panel.drawCells(4, 88, topBarHeight, 0);
      }
      if ((letterboxHeight == 0) && (titleText != null) && (actionBits != 0)) {
        tall = (actionLines = ImageLoader.wrapText(actionName, 132))[0] > 1 ? 1 : 0;
      }
      // A title whose actionName wraps to more than one line at width 132 gets the taller panel.
      // Both sizes end at y 208 (175 + 33, 186 + 22).
      int panelY = tall != 0 ? 175 : 186;
      int panelH = tall != 0 ? 33 : 22;
      g.setColor(0);
      g.fillRect(0, panelY, 176, panelH);
      TileLayer.setRenderer(g);
      panel.drawCells(4, 88, panelY, 0);
      panel.drawCells(5, 135, 208, 0);
      int iconIndex = Integer.MIN_VALUE;
      switch (popupState) {
      case 1:
      case 2:
      case 4:
        // Each popup item has two frames: the even one while sliding or shown, and the next odd
        // one while pressed (state 3).
        iconIndex = 0 + (popupItem << 1);
        break;

      case 3:
        iconIndex = 0 + (popupItem << 1) + 1;
        break;
      }
      if (iconIndex != Integer.MIN_VALUE) {
        TileLayer icons = sprites[Sprite.ITEM_SHEET];
        TileLayer.setRenderer(g);
        icons.drawCells(iconIndex, popupOffset, 183, 0);
      }
      if (!fastMode) {
        drawButtons(g, 0, 1);
      }
      // With hint bit 0x800 in hint phase 9 the title blinks, shown only on odd hintStep.
      if (titleText != null && ((runningHints & 0x800) == 0 || hintPhase != 9 || hintStep % 2 > 0)) {
        ImageLoader.setFont(bodyFont);
        // Without actionBits no actionName lines are wrapped, and the title sits at the bottom.
        int actionHeight = (actionLines != null ? actionLines[0] : 0) * ImageLoader.getHeight() - 2;
        ImageLoader.setFont(headingFont);
        ImageLoader.drawText(titleText, 88, 206 - actionHeight, Graphics.HCENTER | Graphics.BOTTOM);
        if (actionBits != 0) {
          ImageLoader.setFont(bodyFont);
          ImageLoader.drawLines(actionName, actionLines, 1, actionLines[0], 88, 206, Graphics.HCENTER | Graphics.BOTTOM);
        }
      }
      if ((runningHints & 0x390000) != 0 && hintPhase == 2) {
        sprites[2].drawGroupFrame(7, pointerFrame, 14, 194, 0);
        if (++pointerFrame >= 6) {
          pointerFrame = 0;
        }
      }
    }
  }

  private static void resetPopup() {
    popupItem = -1;
    popupPriority = 0;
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
        popupItem = item;
        queuedItem = -1;
        popupPriority = order;
        return;
      }
      // A different item replaces the shown one only if its order is at least the current
      // popupPriority. The shown one slides out (state 4) and the queued one opens when that finishes.
      if (popupItem != item && queuedItem != item && popupPriority <= order) {
        setPopupState(4);
        queuedItem = item;
        popupPriority = order;
        return;
      }
    } else {
      // Any action other than 1 closes the item if it is shown and drops it from the queue.
      if (popupItem == item && popupState != 0) {
        popupPriority = 0;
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
      switch (popupItem) {
      case 0:
        suppressHint(64);
        setWeaponMode(2);
        selectPopupItem(0, 2, 3);
        break;

      case 3:
        setRequestedState(0);
        selectPopupItem(3, 2, 3);
        break;

      case 1:
        if (!player.isBusy() && !player.isLocked()) {
          suppressHint(128);
          setWeaponMode(4);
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
    if ((player.params[10] & 1 << bit) != 0) {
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

  // Draws text inside the column [clipX, clipRight); text wider than the column scrolls as a marquee.
  private static void drawScrolledText(Graphics g, Font text, int x, int y, int clipX, int clipRight, Object font, int anchor) {
    // The marquee offsets are static and shared. Each call advances them by 2 px, so drawing two
    // scrolling texts in one frame moves both twice as fast.
    ImageLoader.setFont(font);
    marqueeMinX = -ImageLoader.stringWidth(text);
    if (ImageLoader.stringWidth(text) < clipRight) {
      ImageLoader.drawText(text, x, y, anchor);
      return;
    }
    if (marqueeFirstX == 0) {
      // Two copies of the text run 40 px apart. When a copy has moved fully off the left edge
      // (offset at or below minus its width), it jumps to the other copy's offset plus width plus
      // 40, so the copies leapfrog. Example: width 100 gives offsets 0 and 140, both moving 2 px
      // per call.
      marqueeSecondX = marqueeFirstX - marqueeMinX + 40;
    }
    if (marqueeFirstX > marqueeMinX) {
      marqueeFirstX -= 2;
    } else {
      marqueeFirstX = marqueeSecondX - marqueeMinX + 40;
    }
    if (marqueeSecondX > marqueeMinX) {
      marqueeSecondX -= 2;
    } else {
      marqueeSecondX = marqueeFirstX - marqueeMinX + 40;
    }
    int[] clip;
    (clip = new int[4])[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();
    g.setClip(clipX, 0, clipRight - clipX, 208);
    ImageLoader.drawText(text, clipX + marqueeFirstX, y, Graphics.LEFT);
    ImageLoader.drawText(text, clipX + marqueeSecondX, y, Graphics.LEFT);
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  private static void drawList(Graphics g) {
    ImageLoader.setFont(headingFont);
    drawY = 88;
    drawX = 18 + sprites[15].getTileHeight(2);
    drawX += 2;
    drawTextById(304 + menuType, drawY, drawX, Graphics.HCENTER);
    int arrowX = 169 - sprites[15].getTileWidth(13);
    int arrowY = drawX + 13;
    drawX += 26;
    ImageLoader.setFont(blueFont);
    rowHeight = 20;
    // Rows are 26 px apart below the header. visibleRows is how many fit above y 162, capped at
    // ownedItemCount.
    if ((visibleRows = (162 - drawX) / 26) >= ownedItemCount) {
      visibleRows = ownedItemCount;
    }
    if (menuPageRow < ownedItemCount) {
      for (int row = scrollOffset; row < scrollOffset + visibleRows; row++) {
        ImageLoader.loadText(itemTitleIds[itemList[row]], textBuffer);
        int length = 0 + textBuffer.length();
        Font label;
        (label = new Font(length + 10, 0)).appendInt(itemCounts[itemList[row]]);
        label.appendString("X ");
        label.append(textBuffer);
        if (row == menuPageRow) {
          g.setColor(1846318);
          g.fillRect(7, drawX - 3, 162, rowHeight - 3);
          g.setColor(0);
          g.drawRect(7, drawX - 3, 162, rowHeight - 3);
          drawScrolledText(g, label, 17, drawX - 1 + 1, 17, 152, headingFont, Graphics.LEFT);
        } else {
          drawRowStrip(g, 855638016, 4, drawX - 3, 169, rowHeight - 3);
          ImageLoader.setFont(blueFont);
          int[] clip;
          (clip = new int[4])[0] = g.getClipX();
          clip[1] = g.getClipY();
          clip[2] = g.getClipWidth();
          clip[3] = g.getClipHeight();
          g.setClip(17, drawX, 145, 13);
          ImageLoader.drawText(label, 17, drawX - 1 + 1, Graphics.LEFT);
          g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        drawX += 26;
      }
    }
    if (visibleRows < itemCount) {
      drawScrollArrows(g, arrowX, arrowY);
    }
    ImageLoader.setFont(headingFont);
    if (!detailOpen && canUseItem(itemList[menuPageRow])) {
      drawPromptText(ImageLoader.loadText(335, null).concat(ImageLoader.loadText(629, null)), drawY);
    }
    if (detailOpen) {
      drawDetailPanel(g);
    } else {
      drawButtons(g, 2, 3);
    }
  }

  static {
    itemTextIds = new short[]{497, 502, 498, 499, 500, 501, 503, 503, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512,
        513, 514, 515, 516, 517, 518, 519, 520, 521, 522, 523, 524, 525, 526, 490, 527, 528, 529, 530, 531, 532, 533,
        316};
    // There are 41 slots, one per entry of itemTitleIds and itemTextIds; adjustItemCount never stores slot
    // 40.
    itemCounts = new byte[41];
    statPoints = 0;
    dialogTitleId = 0x80000000;
    loaded = false;
    confirmAction = 0;
    overlay = null;
    bannerPhase = 0;
    titleText = null;
    actionName = new Font();
    popupItem = -1;
    popupPriority = 0;
    queuedItem = -1;
    popupState = 0;
    // -29 is the hidden popup offset that slide-out returns to.
    popupOffset = -29;
    optionBits = 31;
    topBarHeight = 0;
    letterboxHeight = 0;
    marqueeFirstX = 0;
    marqueeMinX = 0;
    marqueeSecondX = 0;
    actionState = 0;
    craftRecipes = new int[][]{{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9}, {462, 499, 3, 1, 19, 2, 10},
        {463, 500, 4, 1, 12, 1, 17, 1, 13}, {464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}};
    listTitleIds = new short[]{295, 317, 319, 320};
    listButtonIds = new short[]{4, 5, 4, 3, 4, 3, 2, 3};
    equippedSpells = null;
    spellSlot = 0;
  }

    private static int stateCounter;
    private static int cursor;
    private static int spawnIndex;
    private static int spawnTimer;
    public static final int[] slotSpells = {0, 4, 2};
    private static int orderIndex;
    private static short slotCount;

    // Flag 2048 marks a layer as needed for the scene, flag 4096 marks it as loaded.
    private static void resetFlags(int mode) {
        int i;
        TileLayer layer;

        // Restarting orderIndex makes processNextPending walk objectOrder from the start against
        // the new 2048 marks.
        orderIndex = 0;
        skippedCount = 0;
        // Only the first 80 layers are cleared, so the mode marks below replace the previous
        // scene's marks instead of adding to them.
        for (i = 0; i < 80; i++) {
            if ((layer = sprites[i]) != null) {
                layer.flags &= ~2048;
            }
        }
        // These three layers are marked in every mode.
        sprites[2].flags |= 2048;
        sprites[17].flags |= 2048;
        sprites[64].flags |= 2048;
        if (mode == 0) {
            sprites[54].flags |= 2048;
            sprites[53].flags |= 2048;
        } else if (mode == 1) {
            sprites[54].flags |= 2048;
            sprites[53].flags |= 2048;
            sprites[61].flags |= 2048;
        } else if (mode == 2) {
            sprites[0].flags |= 2048;
            sprites[7].flags |= 2048;
            sprites[14].flags |= 2048;
            sprites[3].flags |= 2048;
            sprites[1].flags |= 2048;
            sprites[Sprite.PLAYER_SHEET].flags |= 2048;
            sprites[Sprite.EFFECT_SHEET].flags |= 2048;
            sprites[15].flags |= 2048;
            sprites[Sprite.ITEM_SHEET].flags |= 2048;
            sprites[70].flags |= 2048;
            sprites[Sprite.MARKER_SHEET].flags |= 2048;
            sprites[37].flags |= 2048;
            sprites[9].flags |= 2048;
            if ((configFlags & 32) != 0) {
                sprites[18].flags |= 2048;
            }
            if (actors != null) {
                for (i = 0; i < actorCount; i++) {
                    actors[i].markResources();
                }
            }
            if (tileLayerIndex >= 0) {
                sprites[tileLayerIndex].flags |= 2048;
            }
        }
        // objectOrder holds (frame, layer index) pairs. A needed layer that is not loaded is only
        // counted here; processNextPending loads it later. A loaded layer that is no longer needed
        // is released now.
        for (i = 0; i < objectOrder.length; i += 2) {
            if (((layer = sprites[objectOrder[(i + 1)]]).flags & 2048) == 0) {
                if ((layer.flags & 4096) != 0) {
                    layer.release();
                }
            } else if ((layer.flags & 4096) == 0) {
                skippedCount++;
            }
        }
        return;
    }

    /**
     * Loads at most one missing layer per call and steps past every pair it checks, so repeated
     * calls spread loading over several ticks. Once orderIndex reaches the end, a call only runs
     * the collector.
     */
    private static void processNextPending() {
        while (orderIndex < objectOrder.length) {
            TileLayer layer;
            layer = sprites[objectOrder[orderIndex + 1]];
            if ((layer.flags & 2048) != 0) {
                if ((layer.flags & 4096) == 0) {
                    layer.loadFrame(objectOrder[orderIndex]);
                    orderIndex += 2;
                    break;
                }
                orderIndex += 2;
            } else {
                orderIndex += 2;
            }
        }
        java.lang.System.gc();
        return;
    }

    /**
     * bit should stay within 0..31. Java masks the shift count, so bit = 32 tests bit 0.
     */
    private static boolean isBitClear(int bit) {
        if ((coinCount & (1 << bit)) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isFlagClear(int bit) {
        if ((enabledMask & (1 << bit)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the offset of this scene's 9-short record in buttonData (index 3 gives 27), or -1 if
     * any load step throws. Entries 1, 2, 4, 5, 6 and 8 of the record are used here and by
     * startLevel.
     */
    private static int loadScene(int index) {
        resetSlots();
        flags = 0;
        player = null;
        target = null;
        targetMarker = null;
        aimMarker = null;
        dragState = 0;
        comboState = 0;
        currentTile = Integer.MIN_VALUE;
        configFlags = levelMasks[index];
        eventId = Integer.MIN_VALUE;
        animating = false;
        optionBits = 31;
        currentIndex = index;
        // equippedSpells is created only once, so spellSlot is zeroed only on the first scene load.
        if (equippedSpells == null) {
            equippedSpells = new int[3];
            spellSlot = 0;
            fillArray(equippedSpells, -1);
        }
        // With slotSpells {0, 4, 2}, configFlags with only bit 4 set gives equippedSpells {-1, 4, -1}.
        if (gameMode == 1 || currentIndex == 0) {
            for (int i = 0; i < slotSpells.length; i++) {
                if ((configFlags & 1 << slotSpells[i]) != 0) {
                    equippedSpells[i] = slotSpells[i];
                } else {
                    equippedSpells[i] = -1;
                }
            }
        }
        try {
            int base = currentIndex * 9;
            short[] range;
            // Row 0 of blockRanges holds the common scripts, so scene n uses row n + 1. Each row
            // is a half-open range [start, end).
            for (int i = (range = blockRanges[currentIndex + 1])[0]; i < range[1]; i++) {
                loadScript(i);
            }
            short routeId;
            if ((routeId = buttonData[base + 1]) != -1) {
                ResourceStream stream;
                int length = (stream = new ResourceStream(routeId)).length();
                roomLinkLength = 0;
                slotCount = 0;
                // Each route entry is 7 bytes: short, byte, short, short
                for (int i = 0; i < length; i += 7) {
                    short targetId = stream.readShort();
                    int gridIndex = stream.read();
                    short targetX = stream.readShort();
                    short targetY = stream.readShort();
                    // Each slot takes 4 shorts in routeData, so slot 2 starts at 8. The byte field
                    // is replaced by the map id found at chapterMaps row entry gridIndex * 3.
                    int offset = slotCount << 2;
                    routeData[offset] = targetId;
                    routeData[offset + 1] = chapterMaps[currentIndex][gridIndex * 3];
                    routeData[offset + 2] = targetX;
                    routeData[offset + 3] = targetY;
                    slotCount++;
                }
                stream.close();
            }
            if (buttonData[base + 2] != -1) {
                short treeId = buttonData[base + 2];
                ResourceStream stream;
                // A resource with an odd length leaves its last byte unread.
                treeData = new short[(stream = new ResourceStream(treeId)).length() >> 1];
                for (int i = 0; i < treeData.length; i++) {
                    treeData[i] = stream.readShort();
                }
                stream.close();
                slotValues = new int[3];
                slotIds = new int[3];
                slotLevel = new int[3];
                slotKinds = new int[3];
                slotGoals = new int[3][];
                slotCooldown = new int[3];
                entryTable = new int[5][2];
                resetEntryCounts();
            }
            short resourceId;
            if ((resourceId = buttonData[base + 8]) != -1) {
                ImageLoader.load(resourceId);
            }
            short commandId;
            if ((commandId = buttonData[base + 4]) > 0) {
                sendCommandArgs(commandId, 0, 0);
                scriptEngine.process();
            }
            System.gc();
            return base;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void startLevel(int index) {
        moreGames = null;
        clearActors();
        resetPopup();
        introDone = true;
        elapsed = 0;
        pointsCollected = 0;
        shotsFired = 0;
        shotsHit = 0;
        lastInput = 0;
        int base = loadScene(index);
        initList(buttonData[base + 5], buttonData[base + 6]);
        enterMode(10);
    }

    private static void reloadLevel(int index) {
        moreGames = null;
        eventId = Integer.MIN_VALUE;
        clearActors();
        resetPopup();
        loadScene(index);
        if (gameMode == 0) {
            saveOrLoadSlot(1, false);
        } else {
            saveState(false);
        }
        travelTo(savedMapId, false);
    }

    private static void saveLevelState(boolean markVisited) {
        int tailCount = 0;
        // The whole array is copied first so the in-place reordering can be undone at the end.
        Sprite[] backup = new Sprite[320];
        for (int i = 0; i < 320; i++) {
            backup[i] = actors[i];
        }
        // Persistent actors move to their save slot; those without one go to the end of the array
        for (int i = 0; i < actorCount; i++) {
            Sprite actor;
            if ((actor = actors[i]) != null && actor.isPersistent()) {
                int slot;
                if ((slot = actor.saveSlot - 1) < 0) {
                    slot = 319 - tailCount++;
                }
                if (slot != i) {
                    actors[i] = actors[slot];
                    actors[slot] = actor;
                    // The actor swapped into position i has not been checked yet, so the same
                    // index is examined again.
                    i--;
                }
            }
        }
        SaveStream writer;
        (writer = new SaveStream()).wrap(encodeBuffer);
        if (markVisited) {
            cacheDirty[currentTile] = 1;
        }
        // Only the first persistentCount positions are written. An empty or non-persistent position
        // becomes a single -1 byte, which keeps later slots at their positions.
        for (int i = 0; i < persistentCount; i++) {
            Sprite actor;
            if ((actor = actors[i]) != null && actor.isPersistent()) {
                actor.write(writer);
            } else {
                writer.writeByte((byte) -1);
            }
        }
        // Tail records carry their type byte so they can be recreated without a fixed slot.
        writer.writeShort((short) tailCount);
        for (int i = 320 - tailCount; i < 320; i++) {
            writer.writeByte((byte) actors[i].type);
            actors[i].write(writer);
        }
        // The tile's cache array is reused when the encoded length is unchanged.
        if (cacheBytes[currentTile] == null || cacheBytes[currentTile].length != writer.length) {
            cacheBytes[currentTile] = new byte[writer.length];
        }
        System.arraycopy(writer.buffer, 0, cacheBytes[currentTile], 0, writer.length);
        writer.reset();
        for (int i = 0; i < 320; i++) {
            actors[i] = backup[i];
        }
    }

    private static void clearActors() {
        tileTypes = null;
        tileMap = null;
        collisionGrid = null;
        System.gc();
        // Only the first actorCount entries are cleared. Later entries keep whatever they held.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        System.gc();
        nodeSlots = new short[50];
        actorCount = 0;
        activeCount = 0;
        firstSelectableIndex = 0;
        usedSlots = 0;
        cameraBlockCount = 0;
        spawnIndex = 0;
        spawnTimer = 0;
    }

    private static void travelTo(int mapId, boolean deferred) {
        byte[] entries = chapterMaps[currentIndex];
        int i = 0;
        int entry;
        // Each chapterMaps row is a run of (map id, level stream, map stream) triples, and only the
        // first byte of each triple is matched. A match at byte 6 gives entry 2.
        while (true) {
            if (i >= entries.length) {
                entry = Integer.MIN_VALUE;
                break;
            }
            if (entries[i] == mapId) {
                entry = i / 3;
                break;
            }
            i += 3;
        }
        pendingSelection = entry;
        // An unknown map leaves pendingSelection at Integer.MIN_VALUE and changes no state.
        if (entry == Integer.MIN_VALUE) {
            return;
        }
        byte[] links = chapterMaps[currentIndex];
        // Travelling to the tile already shown goes to state 12 and skips the stream setup and the
        // player reset below.
        if (pendingSelection == currentTile) {
            modeAfterLoad = 13;
            enterPhase(true, 12);
            return;
        }
        int offset = pendingSelection * 3;
        levelStreamId = links[offset + 1];
        mapStreamId = links[offset + 2];
        modeAfterLoad = 13;
        // A requested state of exactly 3 survives the move. Any other state is cleared.
        if (dragState != 3) {
            dragState = 0;
            comboState = 0;
        }
        if (player != null) {
            player.setAction(Sprite.ACT_IDLE);
        }
        setTitle(-1, 0);
        if (target != null) {
            target = null;
        }
        if (deferred) {
            enterPhase(true, 11);
            return;
        }
        enterMode(11);
    }

    private static void loadAllBlocks() {
        short[] range;
        for (int i = (range = blockRanges[0])[0]; i < range[1]; i++) {
            loadScript(i);
        }
    }

    private static void loadScript(int index) {
        byte[] data = ResourceStream.loadBytes(index);
        scriptEngine.runScript(data);
    }

    public static int sendCommand(int id, int value) {
        int[] args;
        (args = new int[1])[0] = value;
        scriptEngine.dispatch(id, args, 1);
        return 0;
    }

    /**
     * Always dispatches four arguments, with the last two zero. Both send methods return 0.
     */
    public static int sendCommandArgs(int command, int arg1, int arg2) {
        int[] args;
        (args = new int[4])[0] = arg1;
        args[1] = arg2;
        args[2] = 0;
        args[3] = 0;
        scriptEngine.dispatch(command, args, 4);
        return 0;
    }
}
