/*
 * Holds a game's shared state as static fields and sets their starting values once, in a static
 * initializer that runs when the class is first used. Every field is static, so all code that
 * reads them sees one copy, and the values set here stay in place until other code assigns new
 * ones. The one method, setPendingIndex, records a requested next state and raises the loading
 * flag. It leaves state itself untouched, so state changes only where other code assigns it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declares no instance fields, so creating instances adds no state of their own.
 * Config.SCREEN_WIDTH and Config.SCREEN_HEIGHT are used by the static initializer.
 */
public final class GameState2 extends Display
		implements Flags, Config, isOffTrack, HudLayout, MenuLayout, MapConstants {
	private static int pendingTicks;
	/**
	 * Current state value; setPendingIndex never writes it, only nextState and loading.
	 */
	public static int state;
	/**
	 * Written by setPendingIndex together with loading, so a true loading flag means this holds
	 * the most recently requested value.
	 */
	public static int nextState;
	public static boolean loading;
	private static boolean firstFrame;
	private static int frameCounter2;
	private static int elapsedTime;
	/**
	 * Starts true, so the first check of this flag sees a redraw as needed before anything has
	 * been drawn.
	 */
	private static boolean needsRedraw = true;
	/**
	 * Starts at -1, a value no array index or on-screen coordinate takes, unlike the default 0;
	 * bottomIconId, selectedSlot, activeStage, lastActionId and lastKeyPressed use the same
	 * starting value.
	 */
	private static int dragStartX = -1;
	private static int bottomIconId = -1;
	private static boolean dragging = false;
	private static int[] cursorPath = null;
	private static int[] leftKeyCodes = { 30, 1, 31, 32, 0 };
	private static int[] codes = { 52, 6, 140, 0, 35, 38, 37, 33, 36, 39, 141, 34 };
	private static int[] gameMenuOptions = { 46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41,
			40, 0, 55, 9, 53, 0, 42 };
	private static int[] altMenuOptions = { 24, 22, 21, 20, 23, 25, 33, 52, 6, 140, 0, 55 };
	private static int[] alternateStageRows = { 24, 22, 21, 20, 23, 25, 55, 46, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55,
			7, 43, 0, 55, 2, 41, 40, 0, 55, 9, 53, 0, 42 };
	/**
	 * Eight resource paths, each beginning with "/", so they read as absolute paths.
	 */
	private static String[] levelPaths = { "/11", "/12", "/13", "/14", "/16", "/17", "/19", "/20" };
	static final int[] levelFlags = { 0, 0, 1, 2, 4, 4, 1 };
	/**
	 * Signed bytes, so entries such as -1 stay negative when read back as ints. This array has 35
	 * entries.
	 */
	private static byte[] layerConfig = { 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 1, 9, 10, 11, 12, 2, 19, 2, 3, 4, 4, 13, 14, 15,
			-1, 4, 13, 14, 15, -1, 1, 9, 10, 11, 12 };
	/**
	 * Same 35-entry length as layerConfig, every entry starting at zero.
	 */
	private static byte[] layerFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static byte[] actorData;
	private static int dataOffset = 191;
	private static byte[] scratchBuffer = null;
	private static int frameCounter;
	private static int[] currentMenu;
	private static int hitPoints;
	private static int score;
	private static int lives;
	private static boolean isRecovering;
	private static boolean inGame;
	private static boolean fullRedraw;
	private static int cameraX;
	private static int cameraY;
	private static byte[] scriptBytes;
	/**
	 * Eight slots, all null until a TileSet is stored in each.
	 */
	private static TileSet[] layers = new TileSet[8];
	public static int mapWidth;
	public static int mapHeight2;
	public static int currentLevel;
	/**
	 * Three ints, all zero until written.
	 */
	private static int[] savedValues = new int[3];
	private static int configMode = 1;
	private static byte[] collisionMap;
	private static short[] animFrames2;
	private static byte[] auxBytes;
	private static int[] menuRowsA = { 29, 30, 31 };
	private static int[] menuKeysA = { 106, 107, 109 };
	private static int[] digitKeys = { 97, 98, 99, 100, 101, 103 };
	private static int[] menuRowsD = { 87, 44, 36, 49, 45, 46, 50, 52, 54 };
	private static int[] menuRowsE = { 96, 51 };
	private static int[] idsFirst = { 37, 38, 39, 40, 41, 42, 43 };
	private static int[] actionKeys = { 65, 66, 11, 50, 35, 54 };
	private static int[] confirmKeys = { 16, 17 };
	private static int[] menuRowsI;
	private static int[] backKeys;
	private static int[] cursorMemory;
	private static int[] hintKeys;
	private static int[] itemFlags;
	private static int cursor;
	private static int hudY;
	private static int itemCount;
	private static int visibleRows;
	private static int pendingAction;
	private static int actionType;
	private static boolean flagQ;
	private static boolean flagOn;
	private static boolean actionPending;
	private static int menuType;
	private static int actionCode;
	private static String message;
	private static String statusText;
	private static int menuOffset;
	private static boolean hasAlt;
	private static int menuHeight;
	private static int spawnDelay;
	private static int enemyCount;
	private static int bulletCount;
	private static int comboCount;
	private static boolean hintsEnabled;
	public static long randomSeed;
	private static int[] ignoredIds;
	private static int titleY;
	private static int scrollPos;
	private static int bandIndexA;
	private static int bandIndexB;
	private static int bandPhase;
	private static Graphics backBuffer;
	private static int colorDefault;
	private static boolean bandsEnabled;
	static int idleTicks;
	private static boolean flagW;
	private static int colorHighlight;
	public static int scrollX;
	public static int cameraY2;
	private static int targetX;
	private static int targetY;
	private static int deltaX;
	private static int deltaY;
	public static int maxSpeedX;
	public static int maxSpeedY;
	public static int[] choiceSlots;
	public static int indexY;
	public static int indexSpeed;
	public static int indexMode;
	private static int indexExtra;
	private static int stateSettings;
	public static int scrollStep;
	public static int[] buttonStates;
	private static int shakeTimer;
	private static boolean bossDefeated;
	static int resultCode;
	static boolean choiceMade;
	static int shakeAmplitude;
	static int shakeDuration;
	private static int[] hpTable;
	private static int[] atkTable;
	private static int[] defTable;
	private static int keySeqPosA;
	private static int keySeqPosB;
	private static int keySeqPosC;
	private static boolean pauseHeld;
	public static boolean debugMode;
	private static boolean autoSave;
	public static boolean hasSavedGame;
	private static boolean exitRequested;
	public static Object[] cachedObjects;
	static Object[] entities;
	static Object[] enemyNode;
	public static boolean loaded;
	private static boolean hasExtra;
	private static boolean hasContinue;
	private static boolean flagD;
	private static int[] animFrames;
	private static int[] animTimes;
	private static int mapCols;
	private static int mapHeight;
	private static byte[] edgeMask;
	private static int[] animIndex;
	private static int lastKeyPressed;
	private static boolean flagE;
	private static boolean dialogOpen;
	private static boolean flagG;
	private static Image logoImage;
	private static int fadeLevel;
	private static boolean flagH;
	public static boolean showFps;
	public static boolean animating;
	public static int statusValue;
	private static boolean menuDirty;
	private static int scrollDelta;
	private static int lineHeight;
	public static Camera currentScreen;
	private static String[] menuLabels;
	private static int[] labelTypeA;
	private static int[] labelTypeB;
	private static int[] labelStepIndex;
	private static int[] countdown;
	private static int animFrame;
	private static int animTarget;
	private static String[] helpLines;
	public static long elapsedMillis;
	public static int highScore;
	private static int bonusScore;
	private static boolean resultReady;
	private static byte[][][] layerData;
	private static short[] scriptPositions;
	private static short[] scriptDelays;
	private static int[][] animTable;
	private static boolean dirty;
	private static boolean isNightLevel;
	private static int activeMode;
	private static boolean resultPending;
	private static boolean demoMode;
	private static boolean flagO;
	private static int activeStage;
	private static boolean isHardMode;
	private static int lastActionId;
	private static int[] menuCountM;
	private static int maxQueueSize;
	private static Object[][] eventQueue;
	private static int[] queueTimes;
	private static int queueHead;
	private static int bannerTarget;
	private static int bannerHeight;
	private static boolean isDirty;
	private static int bestScore;
	private static boolean redraw;
	private static Image[] images;
	public static TileSet[] sprites;
	private static TileSet background;
	private static String currentText;
	private static int spawnTimer;
	private static int cooldownTimer;
	private static short[] glyphWidths;
	private static boolean flagS;
	private static boolean isBossAlive;
	private static int fpsFrames;
	private static int fps;
	private static long fpsTime;
	private static int selectedSlot;
	public static int lastCount;
	public static int columnCount;
	private static int lastValueA;
	private static int lastValueB;
	private static int effectsVolume;
	private static Object[] pendingData;
	public static int flashCount;
	public static int backgroundColor;

	static {
		// Local to the initializer, so it is discarded once the block ends.
		int[] pair = { 6, 7 };
		menuRowsI = new int[] { 11, 55 };
		backKeys = new int[] { 10 };
		// Java zero-fills new int arrays, so cursorMemory's 13 entries and itemFlags' 20 entries
		// all start at 0.
		cursorMemory = new int[13];
		itemFlags = new int[20];
		flagQ = true;
		// Starts at -1 rather than the default 0.
		randomSeed = -1L;
		ignoredIds = new int[] { 0, 2, 5, 6, 7, 11, 16, 18, 23, 27, 34, 37, 38, 44, 40 };
		// Derived from the screen height: with a SCREEN_HEIGHT of 320, titleY becomes 320 - 60 =
		// 260, sixty pixels above the bottom edge.
		titleY = Config.SCREEN_HEIGHT - 60;
		backBuffer = null;
		// colorDefault, colorHighlight and backgroundColor all start with this same value, so all
		// three stay equal until one of them is reassigned.
		colorDefault = -86065491;
		bandsEnabled = false;
		flagW = false;
		colorHighlight = -86065491;
		choiceSlots = new int[4];
		// Assigned here as consecutive values 1 to 5 rather than at declaration; none of them is
		// final, so other code can change them.
		indexY = 1;
		indexSpeed = 2;
		indexMode = 3;
		indexExtra = 4;
		stateSettings = 5;
		// Five ints, all zero at start; choiceSlots above holds four.
		buttonStates = new int[5];
		bossDefeated = false;
		// hpTable, atkTable and defTable each hold five entries, so the same index from 0 to 4 is
		// valid in all three.
		hpTable = new int[] { 12, 8, 10, 10, 6 };
		atkTable = new int[] { 12, 8, 10, 10, 8 };
		defTable = new int[] { 6, 8, 10, 10, 8 };
		debugMode = false;
		autoSave = false;
		hasSavedGame = false;
		exitRequested = false;
		cachedObjects = null;
		loaded = false;
		hasExtra = false;
		hasContinue = false;
		flagD = false;
		// Sixty-seven zero-filled entries, while animTimes below lists 50 values and animIndex
		// holds 500 zeros.
		animFrames = new int[67];
		animTimes = new int[] { 16, 23, 26, 31, 71, 46, 58, 55, 48, 22, 50, 38, 44, 26, 28, 36, 35, 37, 39, 40, 41, 43,
				45, 47, 51, 53, 52, 60, 61, 66, 73, 76, 78, 14, 20, 69, 68, 80, 65, 72, 64, 74, 201, 202, 79, 82, 83, 84,
				75, 54 };
		animIndex = new int[500];
		lastKeyPressed = -1;
		flagE = false;
		dialogOpen = false;
		flagG = false;
		logoImage = null;
		flagH = false;
		showFps = false;
		animating = false;
		menuDirty = false;
		// A left shift by one doubles the width: with a SCREEN_WIDTH of 240, lineHeight becomes
		// 480.
		lineHeight = Config.SCREEN_WIDTH << 1;
		// menuLabels, labelTypeA and labelTypeB all hold 15 entries. The labels start null and the
		// two int arrays start at zero.
		menuLabels = new String[15];
		labelTypeA = new int[15];
		labelTypeB = new int[15];
		labelStepIndex = new int[2];
		countdown = new int[2];
		helpLines = null;
		resultReady = false;
		// Starts true, as do flagO and flagQ, while most other boolean flags here start false.
		demoMode = true;
		flagO = true;
		activeStage = -1;
		isHardMode = false;
		lastActionId = -1;
		menuCountM = new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 15, 6 };
		maxQueueSize = 10;
		// Ten rows, each a null Object[] until filled. queueTimes is sized from maxQueueSize,
		// which is also 10, so both queues have equal lengths only while that value stays 10.
		eventQueue = new Object[10][];
		queueTimes = new int[maxQueueSize];
		isDirty = false;
		background = null;
		selectedSlot = -1;
		pendingData = null;
		backgroundColor = -86065491;
		// Leftover local tables; never read.
		char[][] names = { new char[] { 't', 'o', 't', 'a', 'l' }, new char[] { 'u', 'p', 'd', 't' },
				new char[] { 'p', 'n', 't' }, new char[] { 'p', 'r', 'e', 'p', 't' },
				new char[] { 'a', 'i', 'U', 'p', 'd' }, new char[] { 'H', 'e', 'r', 'o', 'U', 'p', 'd' },
				new char[] { 'a', 'e', 'r', 'U', 'p', 'd' }, new char[] { 'a', 'e', 'r', 'P', 'n', 't' },
				new char[] { 'l', 'o', 'c', 'k', 'U', 'p', 'd' }, new char[] { 't', 'i', 'l', 'e', 'P', 'n', 't' },
				new char[] { 'p', 'r', 'e', 'U', 'p', 'd' }, new char[] { 't', 'm', 'p' },
				new char[] { 't', 'm', 'p', '2' } };
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	}

	/**
	 * Accepts any int, negative or out of range included, since no check is made.
	 */
	public static void setPendingIndex(int index) {
		nextState = index;
		// Set after nextState, so whenever loading reads true, nextState already holds the value
		// passed in.
		loading = true;
	}
}
