import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is static and only four fields are per instance. Any second GameCanvas
 * therefore shares score, actors, input and caches with the first, and the static block runs only
 * once per class load.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static GameCanvas instance;
    private static long frameTime;
    static long frameDelta;
    /** The three digits of MIDlet-Version, shown on the About screen. */
    private static int[] versionDigits = new int[3];
    static int keyState;
    static int heldKeys;
    static int pendingHits;
    static int doubleTapKeys;
    private static int tickCounter;
    private static long lastPressTime;
    private static int frameCounter;
    private static int sleepTime;
    private static boolean firstRun;
    private static int[] flags = new int[5];
    private static boolean paused = false;
    private static int pointerX = 0;
    private static int pointerY = 0;
    public static int lastKeyCode;
    private static Image attackImage = null;
    private static Image backImage = null;
    private static Image fireButtonImage;
    private static Image backBuffer3;
    private static Image dpadImage;
    private static boolean btnDownKeyHeld;
    private static boolean btnUpKeyHeld;
    private static boolean btnLeftKeyHeld;
    private static boolean btnRightHeld;
    private static boolean btnUpRightHeld;
    private static boolean btnUpLeftHeld;
    private static boolean btnDownLeftHeld;
    private static boolean btnDownRightHeld;
    private static boolean padHidden;
    private static boolean tapArmed;
    private static boolean btnPowerHeld;
    private static boolean btnAttackHeld;
    private static boolean leftSoftTouched;
    private static boolean rightSoftTouched;
    private static int repeatDelay;
    /**
     * Unlike the surrounding state, this field and the three at the end of the list belong to each
     * instance, so they start fresh for every canvas object.
     */
    private boolean pointerInside;
    private static Graphics screenGraphics;
    static int screenId;
    private static int nextScreenId;
    static int gameState;
    static int layerMode;
    private static boolean needsRedraw;
    private static int redrawCount;
    private static boolean hidden;
    static Sprite[] sprites;
    private static Sprite[] fontSprites;
    static Position[] effects;
    private static short[] comboCounts;
    private static int focusPointY;
    private static boolean reopenPromotion;
    private static boolean backgroundDrawn;
    private static int[] cheatCodes;
    private static boolean autoHeal;
    private static int cheatProgress;
    private static int healTimer;
    private static int shakeTimer;
    private static int shakeOffset;
    private static Sprite[] dialogFonts;
    private static int widgetCount;
    private static Sprite activeSprite;
    private static int spriteTimer;
    private static boolean lastPageShown;
    private static int targetX;
    private static int targetY;
    private static Actor speakerActor;
    private static int selectedActor;
    private static boolean actorSelected;
    private static int chargeLevel;
    private static boolean pageRevealed;
    private static boolean dialogLayoutReset;
    private static int introTimer;
    private static boolean dialogShowing;
    private static int menuChoiceCount;
    private static int[] pushRemaining;
    private static int[] pushSpeed;
    private static int speakerPortrait;
    private static int cameraMaxX;
    private static int revealFrames;
    private static int pushStep;
    private static int cameraFocus;
    private static int lastHelpPage;
    private static int cameraY;
    private static int cameraSpeed;
    private static int[] barRect;
    static boolean hideHud;
    private static boolean largeLetterbox;
    private static boolean cutsceneSkippable;
    private static int actionResultCount;
    private static int[] bannerState;
    private static int levelIndex;
    private static int[] resultBarValues;
    private static int barValue;
    private static int barTarget;
    private static boolean barsDone;
    private static int scrollX;
    private static int letterboxHeight;
    private static boolean scrolling;
    private static int viewWidth;
    private static int viewHeight;
    private static int extraFlagCount;
    private static byte[] pickupCounts;
    private static int levelCount;
    static int activeLevel;
    static short[][] activeMap;
    private static Actor activeActor;
    private static int[] candidateRows;
    static Actor[] actors;
    static Actor[] configBytesActors;
    private static Actor[] pairedActors;
    static Actor[] switchList;
    private static Actor[] bulletList;
    private static Actor[] characterList;
    static Actor[] groupedEnemies;
    static Actor[] objects;
    static Actor[] platformList;
    private static Actor[] decals;
    private static Actor[] debris;
    static Actor[] bullets;
    static int[][] actorPaths;
    private static Actor[] pickupList;
    static Actor player;
    private static Actor[] heightRegions;
    private static Actor[] blockObjects;
    private static short[][][] mapData;
    static short[][] tileMap;
    private static byte[] levelHeader;
    static byte[] spriteSlots;
    private static byte[] mapBytes;
    private static int[][] frameTable;
    private static int mapWidth;
    private static int mapHeight;
    static int tileSize;
    private static int pathIndex;
    private static int[][][] pathTables;
    private static int pathCount;
    static byte[] statBytes;
    private static byte[] configBytes;
    private static int[] overFxIndices;
    private static int spawnHead;
    private static int overFxCount;
    private static Actor[] allActors;
    static int allActorCount;
    private static int updateIndex;
    static Actor[] enemyList;
    static int dialogPage;
    static Actor[] visiblePlayers;
    static int visiblePlayerCount;
    static Actor[] visiblePlatforms;
    static int visiblePlatformCount;
    private static Actor[] interactCandidates;
    private static int interactCandidateCount;
    private static Actor[] drawList;
    private static int drawCount;
    private static int drawIndex;
    private static Position[] particleSlots;
    private static int hudSpriteCount;
    static int score;
    private static int scoreShown;
    static int focusPointX;
    static int energy;
    private static int maxEnergy;
    private static int energyShown;
    static int dialogStage;
    static int gemCount;
    private static Actor cameraTarget;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int shakeX;
    private static int shakeY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    private static int dragLength;
    private static int[] viewInsets;
    private static int touchTimer;
    private static int touchX;
    private static int touchY;
    static int selectedItem;
    private static int spawnTimer;
    private static int spawnCount;
    private static int spawnIndex;
    private static short[] triggerRects;
    private static short[] zoneRects;
    private static short[] activeTrigger;
    private static boolean triggerActive;
    private static byte[][] groupMemberIndex;
    private static byte[] musicData;
    private static int musicLength;
    private static short[][] blockBounds;
    private static byte[] script;
    private static int[] actionOffsets;
    private static byte[] actionCounts;
    private static long[] callStack;
    private static int actionIndex;
    private static int actionStep;
    private static int actionTimer;
    private static int actionTarget;
    static Actor markedTarget;
    private static boolean finished;
    private static int finishTimer;
    private static boolean fastForwarding;
    private static int loadStep;
    private static int dialogId;
    private static int dialogLine;
    private static boolean dialogOpen;
    private static byte[] routeGrid;
    private static byte[] pathXs;
    private static byte[] pathYs;
    private static byte[] routeStep;
    private static byte[] routeLength;
    private static int channelIndex;
    private static int audioLength;
    private static Palette routeFinder;
    static byte[] slotCounts;
    static byte[][] slotCapacity;
    static byte[][] slotOccupancy;
    static short[][] slotReleaseDelay;
    static byte[][] slotWidth;
    private static byte[][] slotOption;
    static int[][] ringRadius;
    private static byte[] slotReleaseQueue;
    private static int slotReleaseCount;
    private static byte[] saveData2;
    private static short[] flagActionIds;
    private static byte[] flagValues;
    private static byte[] menuFlags = new byte[160];
    private static byte[] progressRecord;
    private static byte[] playerRecord;
    private static byte[] menuFlagRecord;
    private static int savedGameFlag;
    private static boolean savingEnabled;
    private static byte[] defeatedEnemyBits;
    private static byte[] spawnerStates;
    private static int groupedEnemyCount;
    private static byte[] effectSpriteIds;
    private static int flagCount;
    static boolean actionPending;
    static boolean isPreloaded;
    private static int savedCharge;
    static int currentTrack;
    private static short[] dialogHeights;
    private static short[] statGroupStarts;
    static short[][][] animFrames2;
    static short[][][] layerTables;
    static short[][] overlayTiles;
    static short[][] backTiles;
    static short[][][] animations;
    static short[][] frameOffsets;
    static short[][] spawnPoints;
    private static short[][] tileAttrs;
    private static int[][][] attrEntries;
    private static int[] frameCounts;
    private static int cameraMode;
    private static short[][] waypointTable;
    private static Image backBufferImage;
    private static Graphics backBuffer;
    /**
     * final fixes only the array reference; elements can still be replaced. There are 27 entries,
     * indexed 0 to 26.
     */
    static final String[] packNames = { "t0", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m6_0", "m7_0", "m8_0", "m8_1", "m8_2", "m8_3", "m8_4", "m8_5", "m8_6", "m9_0", "m10", "m11", "m12", "m13", "m14_0", "m14_1", "m15", "m16_1", "m16_2", "m17" };
    private static int[][][] loadPages;
    private static int openPackId;
    private static int pageCount;
    private static int pageLine;
    private static int progressOffset;
    private static int progressTotal;
    private static boolean pageFinished;
    private static boolean drawPending;
    private static boolean blinkPrompt;
    private static int[][] currentPage;
    private static int finishBarFill;
    private static int gridRows;
    private static int[] backdropMenuIds;
    private static int[][] menuItemLists;
    private static int activeMenuId;
    private static int cursor;
    private static int inputMode;
    private static int menuInputDelay;
    private static int fallSpeed;
    static boolean redraw;
    private static boolean hintsHidden;
    private static int cursorStackTop;
    private static byte[] cursorStack;
    private static int pendingCursor;
    private static int selectBlinkFrames;
    private static boolean blinkEnabled;
    private static int menuPage;
    private static int menuCol;
    private static int[][] menuLayouts;
    private static int[][] menuINCNS;
    private static int[][] menuICNS;
    private static int[][] menuICS;
    private static int[][] menuINCS;
    private static int[][] menuNINCNS;
    private static int[][] menuNICNS;
    private static int[][] menuNINCS;
    private static int[][] menuNICS;
    private static int[][] menuINCNSCursors;
    private static int[][] menuICNSCursors;
    private static int[][] menuICSCursors;
    private static int[][] menuINCSCursors;
    private static int[][] menuNINCNSCursors;
    private static int[][] menuNICNSCursors;
    private static int[][] menuNINCSCursors;
    private static int[][] menuNICSCursors;
    private static int[][] currentMenu;
    private static int[][] currentCursors;
    private static int hudOffset;
    private static int[] packOffsets;
    private static int packOffsetCount;
    private static int packNextEntry;
    private static InputStream resourceStream;
    private static boolean isCompressed;
    /**
     * Being final only fixes which array is referenced; its one byte can still be changed. It has
     * no initializer here, so the static block must assign it exactly once, or the class will not
     * compile.
     */
    private static final byte[] emptyRecord;
    private static int storeAccessBits;
    private static RecordStore saveStore;
    private static Player musicPlayer;
    private static boolean isMusicPlaying;
    private static int[] sfxIds;
    private static InputStream dataStream;
    private static byte[][] fileChunks;
    private static boolean isFileOpen;
    static int bufferLength;
    private static String[] soundMimeTypes;
    private static boolean isTextReady;
    private static int musicTrack;
    private static int maxTextLength;
    private static byte[][] textTableBytes;
    private static short[][] textTableEnds;
    private static int layoutTable;
    private static int layoutEntry;
    private static byte dirA;
    private static byte curStyle;
    private static byte curArg;
    private static int lineSpacing;
    private static int[] breakPos;
    private static int[] lineWidth;
    private static byte[] lineBuf;
    private static int layoutLine;
    private static int[] pageEnd;
    private static int[] pageFirstLine;
    private static int[] pageHeight;
    private static int[] pageWidth;
    private static byte[] pageStartArg;
    private static byte[] pageStartFont;
    private static byte[] pageStartStyle;
    private static byte layoutPage;
    private static int[] argValues;
    private static int[] bounds;
    private static int activeSlot;
    private static byte[] digits;
    private static byte[] digitChars;
    private static int hexPos;
    private static int hexCount;
    private static int tileLayerCount;
    private static byte[] layerSpriteIds;
    private static int screenWidth;
    private static int screenHeight;
    private static int drawnViewX;
    private static int drawnViewY;
    private static long[] timerStamps;
    private static int randomSeed;
    private static int[] frameRect;
    private static byte[] frameBytes;
    private static int[] clipRect;
    private static short[] sinTable;
    private static Graphics paintGraphics = null;
    static boolean loopPaused;
    private static int loopState;
    private static long currentTime;
    private static Display display;
    private static boolean paintInProgress;
    private static MIDlet midlet;
    private static int framePeriodMs = 40;
    private long lastTickTime;
    private Image offscreenImage = null;
    private Graphics offscreenGfx = null;
    private static int bankIndex;
    private static long lastPaintTime;
    private static int bonusTimer;
    private static int bonusMultiplier;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static int bossAnimFrame;
    private static int bossState;
    private static int blinkTimer;
    private static int blinkPhase;
    private static int noTarget = -9999;
    private static int graceTimer;
    /**
     * Hashtable methods are synchronized, so these caches can be touched from both the Runnable's
     * thread and the system event thread without corrupting the table.
     */
    private static Hashtable imageCache;
    private static Hashtable paletteCache;
    private static int maxCacheSize = 256;
    private static Random random;
    private static int screenScale = 256;
    private static int screenHeightLimit = 804;
    private static byte[][] dataChunks;
    private static byte[] decodeBuf;
    private static int inputLength;
    private static long rangeRange;
    private static long rangeCode;
    private static byte[] decodedOutput;
    private static int inputPos;
    private static short[] probabilities;

    private static boolean isCheatEnabled = false;
    private static int[][] shadowTable = null;
    private static Image bufferImage = null;
    private static Graphics bufferGfx = null;
    private static int idleCount = 0;
    private static int idleLimit = 0;
    /**
     * Field initializers written above this block run first, in textual order. Values set here
     * replace the defaults of fields declared without one.
     */
    static
    {
        firstRun = true;
        lastKeyCode = -256;
        fireButtonImage = null;
        backBuffer3 = null;
        dpadImage = null;
        btnDownKeyHeld = false;
        btnUpKeyHeld = false;
        btnLeftKeyHeld = false;
        btnRightHeld = false;
        btnUpRightHeld = false;
        btnUpLeftHeld = false;
        btnDownLeftHeld = false;
        btnDownRightHeld = false;
        padHidden = false;
        tapArmed = false;
        btnPowerHeld = false;
        btnAttackHeld = false;
        leftSoftTouched = false;
        rightSoftTouched = false;
        repeatDelay = 50;
        hidden = false;
        // stateHistory holds ten shorts. historyIndex starts at 0 and must stay within 0..9.
        stateHistory = new short[10];
        historyIndex = 0;
        reopenPromotion = false;
        backgroundDrawn = false;
        cheatCodes = new int[]{65536, 128, 512, 8192, 32768};
        autoHeal = false;
        cheatProgress = 0;
        String[] deviceModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
        healTimer = 0;
        shakeTimer = 0;
        shakeOffset = 0;
        dialogFonts = null;
        widgetCount = 0;
        activeSprite = null;
        spriteTimer = 0;
        lastPageShown = false;
        targetX = 0;
        speakerActor = null;
        // -1 is not a valid array index. Code that indexes with selectedActor, cameraFocus,
        // pathIndex, selectedItem, dialogId, dialogLine, currentTrack or activeSlot must check for
        // it first.
        selectedActor = -1;
        actorSelected = false;
        chargeLevel = 2;
        pageRevealed = false;
        dialogLayoutReset = false;
        introTimer = 0;
        dialogShowing = false;
        // pushRemaining and pushSpeed both hold three entries.
        pushRemaining = new int[3];
        pushSpeed = new int[3];
        speakerPortrait = 0;
        cameraMaxX = 0;
        revealFrames = 0;
        pushStep = 0;
        cameraFocus = -1;
        lastHelpPage = 0;
        cameraY = 0;
        cameraSpeed = 0;
        // Eight ints, enough for two x, y, width, height groups.
        barRect = new int[8];
        hideHud = false;
        largeLetterbox = false;
        cutsceneSkippable = true;
        actionResultCount = 0;
        // Four slots; actionResultCount starts at 0 and must stay at or below 4.
        bannerState = new int[4];
        levelIndex = 0;
        // Five entries, all starting at zero.
        resultBarValues = new int[]{0, 0, 0, 0, 0};
        barValue = 0;
        barTarget = 0;
        barsDone = false;
        levelCount = 0;
        activeLevel = 0;
        candidateRows = new int[10];
        pathIndex = -1;
        pathTables = null;
        statBytes = new byte[7];
        configBytes = new byte[8];
        // spawnHead has no initializer and so starts at the default 0, the same as overFxCount set
        // here.
        overFxIndices = new int[50];
        overFxCount = 0;
        // These capacities are fixed and are not grown in this block. Each count (allActorCount,
        // enemyListCount, visiblePlayerCount, visiblePlatformCount, interactCandidateCount) must
        // stay at or below its array's length: 110, 40, 15, 20 and 20.
        allActors = new Actor[110];
        allActorCount = 0;
        updateIndex = 0;
        enemyList = new Actor[40];
        dialogPage = 0;
        visiblePlayers = new Actor[15];
        visiblePlayerCount = 0;
        visiblePlatforms = new Actor[20];
        visiblePlatformCount = 0;
        interactCandidates = new Actor[20];
        interactCandidateCount = 0;
        // The draw list holds 60 entries. drawCount has no initializer here and starts at its
        // default 0.
        drawList = new Actor[60];
        score = 0;
        scoreShown = 0;
        focusPointX = 0;
        energy = 0;
        maxEnergy = 0;
        energyShown = 0;
        dialogStage = 0;
        gemCount = 0;
        cameraTarget = null;
        cameraTargetX = 0;
        cameraTargetY = 0;
        shakeX = 0;
        shakeY = 0;
        dragLength = 0;
        viewInsets = new int[4];
        touchTimer = 0;
        touchX = 0;
        touchY = 0;
        selectedItem = -1;
        fastForwarding = false;
        dialogId = -1;
        dialogLine = -1;
        dialogOpen = true;
        savingEnabled = true;
        // Five bytes give 5 × 8 = 40 individual bits.
        defeatedEnemyBits = new byte[5];
        spawnerStates = new byte[20];
        effectSpriteIds = null;
        currentTrack = -1;
        // Rows here differ in length, from two to six values. Some pages are empty (new int[0][]),
        // so code walking a page must handle zero rows and read each row only up to its own
        // length.
        loadPages = new int[][][]{{{3, 1, 0, 17, -1, 2}, {4, 0, 17, 320, 180, -1}, {6, 1, 3}},
                {{0, 4, 3}, {0, 2, 2}, {2, 2, 1, 0, 0, 10}, {1, 2, 0}, {6, 1, 3}}, {{8, 17}},
                {{2, 2, 1, 0, 1, 10}, {2, 2, 1, 0, 2, 10}, {2, 2, 1, 0, 3, 10}, {3, 21, 1, 3, -1, 2}, {18, 15},
                {3, 26, 0, 0, -1, 2}, {3, 26, 2, 2, -1, 2}, {3, 26, 10, 16, -1, 2}, {3, 26, 3, 5, -1, 2},
                {3, 26, 7, 9, -1, 2}, {3, 26, 8, 10, -1, 2}, {3, 26, 9, 11, -1, 2}, {4, 27, 11, 320, 180, -1}, {18, 12},
                {0, 1, 0}, {0, 0, 1}, {0, 3, 4}, {0, 5, 5}, {0, 6, 6}, {3, 3, 0, 18, 0, 2}, {3, 21, 2, 25, -1, 2},
                {3, 21, 3, 20, -1, 2}, {3, 21, 4, 38, 0, 2}, {14, 11}, {18, 3}, {14, 12}, {6, 3, 1}},
                {{8, 10}, {18, 15}, {18, 6}},
                {{3, -1, -1, 18, -1, -1}, {3, -1, -1, 2, -1, -1}, {5, -1, -1, 0, -1, -1}, {5, 0, 7, 7, 0, 0}},
                {{8, 5}, {11, -1, -1}, {12, -1, -1}, {13, 20, -1}, {18, 14}, {18, 10}, {18, 9}, {18, 4}},
                {{0, 8, 7}, {18, 1}, {18, 11}, {14, 14}, {18, 16}, {18, 2}, {18, 15}, {18, 5}},
                {{13, 20, -1}, {18, 14}, {18, 10}, {18, 9}, {18, 4}}, {{18, 1}, {18, 16}, {18, 2}, {18, 5}},
                {{3, -1, -1, 21, -1, -1}, {5, 0, 7, 7, 0, 0}},
                {{4, 1, 5, 0, 0, -1}, {4, 2, 5, 0, 0, -1}, {4, 5, 19, 0, 0, -1}, {4, 7, 19, 0, 0, -1},
                {4, 6, 19, 0, 0, -1}, {4, 11, 3, 0, 0, -1}, {4, 12, 19, 0, 0, -1}, {4, 15, 19, 0, 0, -1},
                {4, 13, 28, 0, 0, -1}, {4, 14, 19, 0, 0, -1}, {4, 23, 6, 0, 0, -1}, {4, 24, 8, 0, 0, -1}},
                {{5, 0, 0, 0, 1, 0}, {5, 0, 1, 1, 1, 0}}, new int[0][],
                {{5, 0, 1, 1, 1, 0}, {5, 0, 3, 3, 0, 0}, {5, 0, 4, 4, 0, 7}, {5, 0, 6, 6, 1, 7}, {5, 0, 5, 5, 0, 0}},
                new int[0][], {{0, 1, 0}, {0, 0, 1}}, {{3, -1, -1, 17, -1, -1}, {4, 0, -1, -1, -1, -1}}};
        pageFinished = false;
        drawPending = true;
        blinkPrompt = true;
        finishBarFill = 0;
        gridRows = 0;
        backdropMenuIds = new int[]{1, 3, 4, 12, 15};
        // Every row starts with 0, and rows range from 6 to 13 entries. Readers must use each
        // row's own length rather than a fixed width. -1 occurs in several positions.
        menuItemLists = new int[][]{{0, -1, -1, 2, 9, 96, 28, 3, 4, 5, 6, 1, -1}, {0, -1, -1, 7, -1, 4, 8, 6, 1, 0},
                {0, 6, 12, 10, 11, 1, 0}, {0, 6, 12, 10, 11, 1, 0}, {0, 8, 12, 10, 11, 1, 0},
                {0, -1, 13, 10, 11, 1, -1}, {0, 16, 17, 10, 11, 1, 0}, {0, 3, -1, 75, 16, 1, 0},
                {0, -1, 25, 26, 27, 1, -1}, {0, 28, -1, 29, 30, 31, 32, 33, 34, 35, 36, 1, 0},
                {0, -1, -1, 48, 49, 50, 51, 52, 1, 0}, {0, 42, 44, 10, 11, 1, -1}, {0, 42, 45, 10, 11, 1, -1},
                {0, 63, -1, 64, 66, 71, 1, 0}, {0, 2, 86, 10, 11, 1, 0}, {0, 3, -1, 75, 1, 0}};
        int[][] layoutRows = {{0, 0, 0, 0, 180, 12}, {0, 0, 0, 0, 180, 8}};
        redraw = true;
        hintsHidden = false;
        cursorStackTop = 0;
        // Holds at most ten entries starting at cursorStackTop = 0. Each entry is a byte, so stored
        // values must lie in -128..127.
        cursorStack = new byte[10];
        pendingCursor = -1;
        selectBlinkFrames = 0;
        blinkEnabled = false;
        menuPage = 0;
        menuCol = 0;
        // Rows 0 to 9 and 13 to 15 hold seven values each, but rows 10, 11 and 12 are empty. Any
        // lookup must check a row's length before reading element 0.
        menuLayouts = new int[][]{{4, -1, 101, 220, 51, 200, 44}, {5, -1, 119, 220, 70, 200, 44},
                {2, 230, 260, 220, 110, 200, 44}, {2, 230, 260, 220, 110, 200, 44}, {2, 110, 200, 220, 300, 200, 44},
                {2, 110, 200, 220, 300, 200, 44}, {2, 230, 260, 220, 110, 200, 44}, {2, -1, 149, 220, 100, 200, 44},
                {2, 110, 200, 220, 300, 200, 44}, {8, 30, 89, 220, 40, 200, 44}, new int[0], new int[0], new int[0],
                {3, -1, 109, 220, 59, 200, 44}, {2, 230, 260, 220, 110, 200, 44}, {1, -1, 101, 80, 51, 170, 44}};
        // Each row is the previous one shifted left by one with the next value appended, so the
        // rows are a four-wide window sliding over one list. Here the list is 2, 96, 3, 4, 5, 6,
        // which gives three rows. The tables below follow the same scheme, and every list ends at
        // 6 or 10.
        menuINCNS = new int[][]{{2, 96, 3, 4}, {96, 3, 4, 5}, {3, 4, 5, 6}};
        menuICNS = new int[][]{{2, 9, 96, 3}, {9, 96, 3, 4}, {96, 3, 4, 5, 6}, {3, 4, 5, 6}};
        menuICS = new int[][]{{2, 9, 96, 28}, {9, 96, 28, 3}, {96, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        menuINCS = new int[][]{{2, 96, 28, 3}, {96, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        menuNINCNS = new int[][]{{2, 3, 4, 5}, {3, 4, 5, 6}};
        menuNICNS = new int[][]{{2, 9, 3, 4}, {9, 3, 4, 5}, {3, 4, 5, 6}};
        menuNINCS = new int[][]{{2, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        menuNICS = new int[][]{{2, 9, 28, 3}, {9, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        menuINCNSCursors = new int[][]{{3, 5, 7, 8}, {5, 7, 8, 9}, {7, 8, 9, 10}};
        menuICNSCursors = new int[][]{{3, 4, 5, 7}, {4, 5, 7, 8}, {5, 7, 8, 9}, {7, 8, 9, 10}};
        menuICSCursors = new int[][]{{3, 4, 5, 6}, {4, 5, 6, 7}, {5, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        menuINCSCursors = new int[][]{{3, 5, 6, 7}, {5, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        menuNINCNSCursors = new int[][]{{3, 7, 8, 9}, {7, 8, 9, 10}};
        menuNICNSCursors = new int[][]{{3, 4, 7, 8}, {4, 7, 8, 9}, {7, 8, 9, 10}};
        menuNINCSCursors = new int[][]{{3, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        menuNICSCursors = new int[][]{{3, 4, 6, 7}, {4, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        currentMenu = null;
        currentCursors = null;
        hudOffset = 0;
        // This is the only assignment of the final emptyRecord; a second assignment anywhere would
        // not compile.
        emptyRecord = new byte[1];
        storeAccessBits = 3;
        saveStore = null;
        maxTextLength = 100;
        // textTableBytes and textTableEnds both have 30 slots. Entries start as null and must be
        // filled before use.
        textTableBytes = new byte[30][];
        textTableEnds = new short[30][];
        // breakPos, lineWidth and lineFonts are each sized to match maxTextLength (100). Changing
        // that limit without resizing these arrays, or the reverse, lets an index run past the
        // end.
        breakPos = new int[100];
        lineWidth = new int[100];
        lineFonts = new byte[100];
        // pageEnd, pageFirstLine, pageHeight and pageWidth all have ten slots and are meant to be
        // indexed together. Keep their sizes equal.
        pageEnd = new int[10];
        pageFirstLine = new int[10];
        pageHeight = new int[10];
        pageWidth = new int[10];
        // These four arrays all have ten slots. An index valid for one is valid for all only while
        // their sizes match.
        pageStartArg = new byte[10];
        pageStartFont = new byte[10];
        pageStartStyle = new byte[10];
        argValues = new int[10];
        bounds = new int[4];
        activeSlot = -1;
        // Ten slots is the number of decimal digits in the largest int, 2147483647. A minus sign
        // would need space elsewhere.
        digits = new byte[10];
        // Sixteen entries, so any index into this table must stay within 0 to 15.
        digitChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        hexPos = 0;
        hexCount = 0;
        tileLayerCount = 0;
        // A one-element array, so it can be passed where a byte array is required.
        layerSpriteIds = new byte[1];
        // 230 entries of 64 bits each. They start at 0 until filled.
        timerStamps = new long[230];
        // The cast keeps only the low 32 bits of the millisecond clock, so randomSeed may be
        // negative. Differences taken from it wrap around rather than grow without bound.
        randomSeed = (int) System.currentTimeMillis();
        frameRect = new int[4];
        // Four bytes are exactly the 32 bits of one int.
        frameBytes = new byte[4];
        clipRect = new int[4];
        sinTable = null;
    }
    static int longHeldKeys;
    private static int lastKeys;
    private static int keyLockFrames;
    private static int rightSoftHeldMask;
    private static boolean keyReleasePending;
    private static boolean suppressInput;
    private static boolean disableEffects;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int cameraX3;
    private static Hashtable numKeyBits;
    private static Hashtable gameKeyBits;

    GameCanvas() {
        pointerInside = false;
    }

    public final void initGame(Object app, Object disp) {
        loopState = -1;
        paintInProgress = true;
        midlet = (MIDlet)app;
        display = (Display)disp;
        this.showFullScreen();
        gameKeyBits = new Hashtable();
        // key code -> bit index for digits, '#', '*' and soft keys
        numKeyBits = new Hashtable();
        numKeyBits.put(new Integer(48), new Integer(6));
        numKeyBits.put(new Integer(49), new Integer(7));
        numKeyBits.put(new Integer(50), new Integer(1));
        numKeyBits.put(new Integer(51), new Integer(9));
        numKeyBits.put(new Integer(52), new Integer(3));
        numKeyBits.put(new Integer(53), new Integer(5));
        numKeyBits.put(new Integer(54), new Integer(4));
        numKeyBits.put(new Integer(55), new Integer(13));
        numKeyBits.put(new Integer(56), new Integer(2));
        numKeyBits.put(new Integer(57), new Integer(15));
        numKeyBits.put(new Integer(35), new Integer(17));
        numKeyBits.put(new Integer(42), new Integer(16));
        numKeyBits.put(new Integer(-6), new Integer(18));
        numKeyBits.put(new Integer(-7), new Integer(19));
        // key code -> bit index for directional and fire keys
        gameKeyBits.put(new Integer(-5), new Integer(5));
        gameKeyBits.put(new Integer(-1), new Integer(1));
        gameKeyBits.put(new Integer(-2), new Integer(2));
        gameKeyBits.put(new Integer(-3), new Integer(3));
        gameKeyBits.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        this.lastFrameTime = lastPaintTime;
        instance = this;
        // store every other character of the version string as a digit
        String version = ((MIDlet)GloftSPAW.instance).getAppProperty("MIDlet-Version");
        // Takes every other character as one digit, e.g. "1.2.3" gives {1, 2, 3}. Multi-digit
        // parts are not parsed as numbers.
        for(int pos = 0; pos < version.length(); pos += 2) {
            if(pos >> 1 < versionDigits.length) {
                versionDigits[pos >> 1] = version.charAt(pos) - 48;
            }
        }
        disableEffects = false;
        String hasBlood;
        // Effects are disabled only when the property is exactly "0" after trimming. If the
        // property is absent, they stay enabled.
        if((hasBlood = ((MIDlet)GloftSPAW.instance).getAppProperty("Has_Blood")) != null && (hasBlood = hasBlood.trim()).equals("0")) {
            disableEffects = true;
        }
        Dialog.init(GloftSPAW.instance, instance, 640, 360);
    }
    public final void hideNotify() {
        redraw = true;
        hidden = true;
        pauseAllTimers();
        if(screenId == 19) {
            Dialog.setPaused(true);
        }
        stopSound(currentSound);
        pauseGame();
    }
    public final void showNotify() {
        if(screenId == 4 && (gameState >= 2 && gameState <= 6 || gameState == 14 || gameState == 8)) {
            cursor = 4;
        }
        // For gameState 8 this overrides the value 4 set above, so the cursor ends at 3.
        if(screenId == 4) {
            if(gameState == 8) {
                cursor = 3;
            }
        }
        if(screenId == 19) {
            Dialog.setPaused(false);
        }
        this.resumeGame();
        if(isFileOpen && sprites[2] != null) {
            isFileOpen = false;
        }
        redraw = true;
    }
    protected final void keyPressed(int keyCode) {
        if(keyLockFrames > 0) {
            return;
        }
        if(inputMode == 3) {
            return;
        }
        // Presses go into keysPressed and the held mask keysHeld; a press and release in the same
        // frame both stay recorded because releases use keysReleased.
        int bit = 1 << keyCodeToBit(keyCode);
        keysPressed |= bit; keysHeld |= bit;
        lastKeyCode = keyCode;
        // Key code -7 (either sign) maps to bit 19; 524288 is 1 << 19, kept set in rightSoftHeldMask while
        // that key is down.
        if(abs(keyCode) == 7) {
            rightSoftHeldMask |= 524288;
        }
    }
    protected final void keyReleased(int keyCode) {
        if(keyLockFrames > 0) {
            return;
        }
        int bit = 1 << keyCodeToBit(keyCode);
        // Unlike keyPressed, this does not check inputMode 3, so a key released in that mode is
        // still cleared from keysHeld.
        keysReleased |= bit; keysHeld &= ~bit;
        if(abs(keyCode) == 7) {
            // -524289 is ~(1 << 19), clearing only the bit set in keyPressed.
            rightSoftHeldMask &= -524289;
        }
    }
    protected final void keyRepeated(int keyCode) {
        if(keyLockFrames > 0) {
            return;
        }
        super.keyRepeated(keyCode);
    }
    static void lockKeys(int frames) {
        // Input is ignored for this many updateKeyState calls, and all derived masks are cleared
        // so no press carries over once the lock ends.
        keyLockFrames = frames;
        keyState = 0;
        doubleTapKeys = 0;
        longHeldKeys = 0;
        heldKeys = 0;
        lastKeys = 0;
        rightSoftHeldMask = 0;
        resetEvents();
    }
    static boolean isKeyReleasePending() {
        return keyReleasePending;
    }
    static void clearKeyReleasePending() {
        keyReleasePending = false;
    }
    static boolean wasTapped(int first, int second) {
        boolean tapped = false;
        if(keyLockFrames == 0) {
            long now = System.currentTimeMillis();
            // 2080 is bits 5 and 11 (32 + 2048).
            if(lastKeys != 0 && (lastKeys & 2080) != 0) {
                for(int bit = 1; bit < 20 && !tapped; ++bit) {
                    if((2080 & 1 << bit) != 0) {
                        // Counts as a tap only within 300 ms of the last recorded press.
                        tapped = (lastKeysReleased & 1 << bit) != 0 && now - lastPressTime <= 300L;
                    }
                }
            }
        }
        return tapped;
    }
    private static void updateKeyState() {
        heldKeys = 0;
        keyState = 0;
        // Bit 0 is never copied into keyState or heldKeys.
        for(int bit = 1; bit < 20; ++bit) {
            if((lastKeysHeld & 1 << bit) != 0) {
                heldKeys |= 1 << bit;
            }
            if((lastKeysPressed & 1 << bit) != 0) {
                keyState |= 1 << bit;
            }
        }
        if((heldKeys |= keyState | rightSoftHeldMask) != 0) {
            long now = System.currentTimeMillis();
            // This must run before lastPressTime and lastKeys are updated below. Otherwise a
            // press would be compared with itself.
            if(keyState != 0 && (keyState & lastKeys) != 0 && now - lastPressTime <= 300L) {
                doubleTapKeys = keyState;
            } else {
                doubleTapKeys = 0;
            }
            if(keyState != 0) {
                // Because the press time is reset here, a key pressed this frame never counts as
                // long-held until 300 ms pass.
                lastPressTime = now;
                lastKeys = keyState;
            }
            if((heldKeys & lastKeys) != 0 && now - lastPressTime > 300L) {
                longHeldKeys = heldKeys;
            } else {
                longHeldKeys = 0;
            }
        } else {
            doubleTapKeys = 0;
            longHeldKeys = 0;
        }
        // One frame of the lockKeys count is used per update.
        if(keyLockFrames > 0) {
            --keyLockFrames;
        }
        // lowest bit set in the mask, or -1 if none
        int firstBit = -1;
        // Only whether a bit exists is used, so any nonzero lastKeysReleased sets keyReleasePending.
        if(lastKeysReleased != 0) {
            for(int bit = 0; bit < 20; ++bit) {
                if((lastKeysReleased & 1 << bit) != 0) {
                    firstBit = bit;
                    break;
                }
            }
        }
        if(firstBit != -1) {
            keyReleasePending = true;
        }
    }
/**
 * Touch zones and painting assume a 640x360 landscape layout.
 */
   private static int[] valueTable;
   static int lastKeyState;
   private static int timerValue;
   private static int timerLimit;
   private static int[] offsetTable;
   private static boolean optionFlag;
   private static int menuCursor;
   private static int softkeyWidth;
   private static int savedScreenId;
   private static int animTick;
   private static int selectionIndex;
   private static int selectionCount;
   private static int[] flagTable;
   private static int storedValue;
   private static int storedCount;
   private static int helpPage;
   private static int helpTextPage;
   private static byte[] progressData;
   private static int levelGoals;
   private static int nextLevelIndex;
   private static byte[] bestScores;
   private static int rowIndex;
   private static int rowCount;
   static int cameraLeft;
   static int cameraTop;
   private static int commandPos;
   private static int[][] menuCommands;
   /**
    * Must be set to the drawing surface before the first tickFrame; every frame draws through it.
    */

   // Runs one frame: maps touch input to keys, advances the current screen and paints it.
   private void tickFrame() {
      int width = this.getWidth();
      int height = this.getHeight();

      try {
         // A portrait screen draws only the rotate message and returns before timing and input are
         // updated, so frameTime goes stale and the first landscape frame gets the 250 ms clamp.
         if(height > width) {
            redraw = true;
            String line1 = "THIS GAME IS NOT SUPPORTED";
            String line2 = "IN PORTRAIT MODE. PLEASE,";
            String line3 = "TURN YOUR HANDSET";
            String line4 = "TO LANDSCAPE VIEW.";
            paintGraphics.setClip(0, 0, this.getWidth(), height);
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, width, height);
            paintGraphics.setColor(0xFFFFFF);
            paintGraphics.drawString(line1, 5, (this.getHeight() >> 1) - 40, 0);
            paintGraphics.drawString(line2, 5, this.getHeight() >> 1, 0);
            paintGraphics.drawString(line3, 5, (this.getHeight() >> 1) + 40, 0);
            paintGraphics.drawString(line4, 5, (this.getHeight() >> 1) + 80, 0);
            this.hideNotify();
            this.showNotify();
            return;
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("EXCEPTION").append(ex).toString());
         if(gameState == 3) {
            paintGraphics.setColor(16777215);
            paintGraphics.fillRect(0, 0, width, height);
         }

         if(effects != null && effects[0] != null) {
            effects[0].setPosition(width >> 1, height >> 1);
         }
      }

      long now = System.currentTimeMillis();
      frameDelta = now - frameTime;
      // Clamp the step to 250 ms so a long stall does not make the world jump; a 1000 ms gap
      // between frames advances time by only 250.
      if(frameDelta > 250L) {
         frameDelta = 250L;
      }

      frameTime = now;
      Position.advanceTime((int)frameDelta);
      this.updateKeyState();
      Sprite.setGraphics(screenGraphics = paintGraphics);
      GameCanvas canvas = this;
      GameCanvas self = this;

      // Width of the bottom-right softkey strip: 320 px on screen 7 in state 1 or 2, else 50, so
      // the hit zone is x 320..640 or 590..640.
      if((screenId == 7) && ((gameState == 1) || (gameState == 2))) {
         softkeyWidth = 320;
      } else {
         softkeyWidth = 50;
      }

      // A 60x60 top-left area on screen 7 opens the in-game menu unless the HUD is hidden.
      if (pointerX > 0 && pointerY > 0 && pointerX < 60 && pointerY < 60 && screenId == 7 && !hideHud) {
         System.out.println("Softkey IGM");
         leftSoftTouched = true;
         rightSoftTouched = false;
      } else {
         leftSoftTouched = false;
      }
      // The bottom-right strip goes to the player softkey during play, otherwise it releases the
      // last key and sets rightSoftTouched.
      if (pointerX > 640 - softkeyWidth && pointerY > 320 && pointerX < 640 && pointerY < 360) {
         if ((screenId == 7) && (gameState != 1)) {
            Actor.handleSoftkey(player);
            this.resetPointer();
         } else {
            leftSoftTouched = false;
            rightSoftTouched = true;

            self.keyReleased(lastKeyCode);
         }
      }
      switch(screenId) {
      case 2:
         canvas.markPointerInside();
         break;
      case 3:
         canvas.markPointerInside();
         break;
      case 4:
         if(activeMenuId == 7 && pointerX > 200 && pointerX < 445) {
            if(pointerY > 175 && pointerY < 220) {
               this.setCursor(0);
               tapArmed = true;
            } else if(pointerY > 225 && pointerY < 270) {
               // The second entry is only selectable when the save is valid.
               if(this.hasSavedGame()) {
                  this.setCursor(1);
                  tapArmed = true;
               } else {
                  tapArmed = false;
               }
            }
         }

         // These bands do not overlap, so at most one cursor is set per tap.
         if(activeMenuId == 1 && pointerX > 200 && pointerX < 445) {
            redraw = true;
            if(pointerY > 66 && pointerY < 104) {
               this.setCursor(0);
               tapArmed = true;
            }

            if(pointerY > 109 && pointerY < 147) {
               this.setCursor(1);
               tapArmed = true;
            }

            if(pointerY > 152 && pointerY < 190) {
               this.setCursor(2);
               tapArmed = true;
            }

            if(pointerY > 195 && pointerY < 234) {
               this.setCursor(3);
               tapArmed = true;
            }

            if(pointerY > 238 && pointerY < 275) {
               this.setCursor(4);
               tapArmed = true;
            }
         }

         if((activeMenuId == 14 || activeMenuId == 2 || activeMenuId == 3 || activeMenuId == 4 || activeMenuId == 5 || activeMenuId == 6 || activeMenuId == 8) && pointerX > 200 && pointerX < 445) {
            if(pointerY > 220 && pointerY < 260) {
               this.setCursor(0);
               tapArmed = true;
            } else if(pointerY > 265 && pointerY < 310) {
               this.setCursor(1);
               tapArmed = true;
            }
         }

         if(activeMenuId == 0 && pointerX > 200 && pointerX < 445) {
            if(pointerY > 139 && pointerY < 176) {
               menuCol = 0;
               // menuCol is kept because the command later runs from
               // currentMenu[menuPage][menuCol].
               this.setCursor(currentCursors[menuPage][0]);
               tapArmed = true;
            } else if(pointerY > 180 && pointerY < 220) {
               menuCol = 1;
               this.setCursor(currentCursors[menuPage][1]);
               tapArmed = true;
            } else if(pointerY > 224 && pointerY < 262) {
               menuCol = 2;
               this.setCursor(currentCursors[menuPage][2]);
               tapArmed = true;
            } else if(pointerY > 267 && pointerY < 304) {
               menuCol = 3;
               this.setCursor(currentCursors[menuPage][3]);
               tapArmed = true;
            }

            // The strips below and above the list scroll the page with KEY_NUM8 and KEY_NUM2.
            if(pointerY > 305 && pointerY < 360) {
               canvas.keyReleased(lastKeyCode);
               canvas.keyPressed(56);
            } else if(pointerY > 50 && pointerY < 130) {
               canvas.keyReleased(lastKeyCode);
               canvas.keyPressed(50);
            }
         }

         if(activeMenuId == 9 && pointerX > 200 && pointerX < 445) {
            if(pointerY > 5 && pointerY < 45) {
               this.setCursor(0);
               tapArmed = true;
            } else if(pointerY > 50 && pointerY < 89) {
               this.setCursor(1);
               tapArmed = true;
            } else if(pointerY > 92 && pointerY < 130) {
               this.setCursor(2);
               tapArmed = true;
            } else if(pointerY > 135 && pointerY < 174) {
               this.setCursor(3);
               tapArmed = true;
            } else if(pointerY > 178 && pointerY < 217) {
               this.setCursor(4);
               tapArmed = true;
            } else if(pointerY > 222 && pointerY < 259) {
               this.setCursor(5);
               tapArmed = true;
            } else if(pointerY > 264 && pointerY < 304) {
               this.setCursor(6);
               tapArmed = true;
            } else if(pointerY > 308 && pointerY < 345) {
               this.setCursor(7);
               tapArmed = true;
            }
         }

         // The pointer is reset after each menu tap so one touch selects only once.
         this.resetPointer();
         break;
      case 7:
         redraw = true;
         // On screen 7 the touch controls are hidden in states 1 and 2 and during the boss scene
         // of level 0; taps then go to markPointerInside.
         if(gameState != 1 && gameState != 2) {
            if(markedTarget != null && markedTarget.state == 15 && levelIndex == 0 && gameState == 0 && Actor.playerState != 10) {
               canvas.markPointerInside();
               padHidden = true;
            } else {
               padHidden = false;
            }
         } else {
            canvas.markPointerInside();
            padHidden = true;
         }

         if(!padHidden) {
            // Attack button sends KEY_NUM5; a repeat touch first releases the previous key so each
            // press is seen.
            if (pointerX > 535 && pointerX < 630 && pointerY > 215 && pointerY < 315) {
               if(btnAttackHeld) {
                  canvas.keyReleased(lastKeyCode);
               }

               canvas.keyPressed(53);
               btnAttackHeld = true;
               btnPowerHeld = false;
            }

            // The power button exists only with no scroll offset, outside state 2, and when
            // Actor.mode is 0 or 1; the same test gates drawing it below.
            if((letterboxHeight == 0) && (gameState != 2) && ((3 & 1 << Actor.mode) != 0) && pointerX > 450 && pointerX < 535 && pointerY > 275 && pointerY < 360) {
               canvas.keyPressed(48);
               btnPowerHeld = true;
               btnAttackHeld = false;
               this.resetPointer();
            }

            // The touch pad is a 3x3 grid with columns x 0-60, 60-102, 102-176 and rows y 190-258,
            // 258-300, 300-360, each cell sending a Canvas KEY_NUM code; the centre cell sends
            // nothing.
            if (pointerX > 102 && pointerX < 176 && pointerY > 258 && pointerY < 300) {
               // Entering a new cell releases the old key and clears keyState and longHeldKeys so
               // two directions are never held at once; -256 marks no key.
               if(!btnRightHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               // Only the flag of the touched cell stays set; it selects the highlight frame drawn
               // over the pad.
               this.clearButtonFlags();
               btnRightHeld = true;
               canvas.keyPressed(54);
            } else if (pointerX > 0 && pointerX < 60 && pointerY > 258 && pointerY < 300) {
               if(!btnLeftKeyHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnLeftKeyHeld = true;
               canvas.keyPressed(52);
            } else if (pointerX > 60 && pointerX < 102 && pointerY > 300 && pointerY < 360) {
               if(!btnDownKeyHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnDownKeyHeld = true;
               canvas.keyPressed(56);
            } else if (pointerX > 60 && pointerX < 102 && pointerY > 190 && pointerY < 258) {
               if(!btnUpKeyHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnUpKeyHeld = true;
               canvas.keyPressed(50);
            } else if (pointerX > 0 && pointerX < 60 && pointerY > 190 && pointerY < 258) {
               if(!btnUpLeftHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnUpLeftHeld = true;
               canvas.keyPressed(49);
            } else if (pointerX > 102 && pointerX < 176 && pointerY > 190 && pointerY < 258) {
               if(!btnUpRightHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnUpRightHeld = true;
               canvas.keyPressed(51);
            } else if (pointerX > 0 && pointerX < 60 && pointerY > 300 && pointerY < 360) {
               if(!btnDownLeftHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnDownLeftHeld = true;
               canvas.keyPressed(55);
            } else if (pointerX > 102 && pointerX < 176 && pointerY > 300 && pointerY < 360) {
               if(!btnDownRightHeld) {
                  keyState = 0;
                  longHeldKeys = 0;
                  canvas.keyReleased(lastKeyCode);
                  lastKeyCode = -256;
               }

               this.clearButtonFlags();
               btnDownRightHeld = true;
               canvas.keyPressed(57);
            } else if(!btnPowerHeld && !btnAttackHeld && !leftSoftTouched && !rightSoftTouched) {
               this.clearButtonFlags();
            }
         }
         break;
      case 10:
         // A tap in the middle band pages forward with KEY_NUM6; the 50 ms sleep spaces repeated
         // taps.
         if(gameState == 0 && pointerX > 0 && pointerX < 640 && pointerY > 40 && pointerY < 324) {
            canvas.keyPressed(54);
            this.resetPointer();

            try {
               Thread.sleep(50L);
            } catch (Exception ex) {
               ;
            }
         }
         break;
      case 15:
         if(pointerX > 0 && pointerX < 640 && pointerY > 0 && pointerY < 340) {
            // On the results screen the first tap only finishes the bars; a second tap is
            // forwarded.
            if(!barsDone) {
               barsDone = true;
               this.resetPointer();
            } else {
               canvas.markPointerInside();
               this.resetPointer();
            }
         }
         break;
      case 16:
         canvas.markPointerInside();
         this.resetPointer();
         break;
      case 20:
         canvas.markPointerInside();
         this.resetPointer();
      }

      // Coming back from being hidden locks keys and forces a redraw; play switches to state 1,
      // while screens 4 and 10 do not resume timers.
      if(hidden) {
         hidden = false;
         lockKeys(0);
         needsRedraw = true;
         switch(screenId) {
         case 4:
            if(gameState == 0) {
            }
            break;
         case 7:
            openMenu(1, true, -1);
            break;
         case 10:
            break;
         default:
            this.resumeAllTimers();
         }
      }

      switch(screenId) {
      case 0:
         this.loadDpadImages();
         this.clearTimers();
         this.changeState(1, 1);
         break;
      case 1:
         runLoadStep();
         break;
      case 2:
         runLoadPage();
         break;
      case 3:
         switch(gameState) {
         case 0:
            this.fillBackground(0);
            this.swapSpriteFrames();
            openMenu(5, true, -1);
            break;
         case 1:
            this.drawTitleBackground();

            if(keyState != 0) {
               this.fillBackground(0);
               this.showMenu();
            }
         }
         break;
      case 4:
         if (activeMenuId == 8) Actor.tick(player);
         switch(inputMode) {
         case 0:
            // menuInputDelay counts up from a negative start by 20 per frame tick; from -100 with one
            // tick per frame, input opens after 5 frames.
            menuInputDelay += 20 * Position.frameTicks;
            if(menuInputDelay >= 0) {
               menuInputDelay = 0;
               inputMode = 1;
            }
            break;
         case 1:
            handleInput();
            break;
         case 2:
            // A chosen entry blinks for 6 frames before its command runs; selectBlinkFrames then restarts
            // at 0.
            if(activeMenuId == 0) {
               if(selectBlinkFrames < 6) {
                  blinkEnabled = true;
                  selectBlinkFrames++;
               } else {
                  selectBlinkFrames = 0;
                  blinkEnabled = false;
                  handleMenuCommand(currentMenu[menuPage][menuCol]);
               }
            } else if(selectBlinkFrames < 6) {
               blinkEnabled = true;
               selectBlinkFrames++;
            } else {
               blinkEnabled = false;
               selectBlinkFrames = 0;
               handleMenuCommand(menuItemLists[activeMenuId][cursor]);
            }
         }
         break;
      case 5:
         this.loadLevel(levelIndex);
         this.updateCamera();
         break;
      case 6:
         queueLevelResources();
         break;
      case 7:
         this.updateWorld(false);
         break;
      case 10:
         // Bit 262144 is treated as the 2080 bits only on this screen; the saved keys are restored
         // at the end so the alias never leaks to later code.
         int savedKeys = keyState;
         if((keyState & 262144) != 0) {
            keyState |= 2080;
         }

         switch(gameState) {
         case 0:
            // helpPage is a page index from 0 to lastHelpPage: the 1032 bits step back and wrap to
            // lastHelpPage, the 2080 or 4112 bits step forward and wrap to 0 (with lastHelpPage 3, 3 goes to
            // 0). helpTextPage restarts on each page change.
            if((keyState & 2080) == 0 && (keyState & 4112) == 0) {
               if((keyState & 1032) != 0) {
                  if(helpPage > 0) {
                     --helpPage;
                  } else {
                     helpPage = lastHelpPage;
                  }

                  helpTextPage = 0;
               } else {
                  if((keyState & 4112) == 0) {
                     // This break leaves the state switch, so with no paging key needsRedraw is
                     // not set this frame.
                     break;
                  }

                  if(scrolling) {
                     if(lastHelpPage > helpPage) {
                        ++helpPage;
                     } else {
                        helpPage = 0;
                     }

                     helpTextPage = 0;
                  } else {
                     ++helpTextPage;
                  }
               }
            } else {
               if(lastHelpPage > helpPage) {
                  ++helpPage;
               } else {
                  helpPage = 0;
               }

               helpTextPage = 0;
            }

            needsRedraw = true;
            break;
         case 1:
            scrollAboutText(true);
         }

         // Bit 524288 triggers action 0 on this screen; menu 1 redraws its background first.
         if((keyState & 524288) != 0) {
            switch(activeMenuId) {
            case 1:
               this.drawBackground();
            }

            this.handleMenuBack(0);
         }

         keyState = savedKeys;
         break;
      case 11:
         switch(gameState) {
         case 0:
            if(scrollAboutText(false)) {
               this.changeState(screenId, 1);
            }
         }
         break;
      case 12:
         Actor.tick(player);
         break;
      case 13:
         // levelIndex takes the value of nextLevelIndex, and savedScreenId is 15 while saveState runs
         // and 7 afterwards; only levels below 8 are saved.
         if(Actor.elapsedTime() >= 500) {
            Actor.finish();
            this.fillBackground(0);
            this.changeState(15, 0);
            levelIndex = nextLevelIndex;
            savedScreenId = 15;
            if(levelIndex < 8) {
               self.saveState(false, false);
            }

            savedScreenId = 7;
            this.playSound(5);
         }
         break;
      case 15:
         // 264224 is bits 262144 and 2080 together, so either one continues.
         if((keyState & 264224) != 0) {
            this.fillBackground(0);
            advanceToLevel(nextLevelIndex);
         }
         break;
      case 16:
         switch(gameState) {
         case 1:
            if((keyState & 2080) != 0) {
               // Percent is twice pickupCounts[0] over levelGoals, capped at 100; 30 and 80 give 60
               // * 100 / 80 = 75. A levelGoals of 0 skips the division and leaves 0.
               int doubled = pickupCounts[0] + pickupCounts[0];
               int percent = 0;
               if(levelGoals > 0 && (percent = doubled * 100 / levelGoals) > 100) {
                  percent = 100;
               }

               reloadBestScores();
               // The best score is only ever raised, and the best scores are rewritten just when it
               // changes; percent is at most 100, so the byte cast keeps it.
               if(percent > bestScores[levelIndex]) {
                  bestScores[levelIndex] = (byte)percent;
                  saveBestScores();
               }

               // nextLevelIndex 99 ends the game: the end screen 17 is shown once, later passes go straight
               // to the title, and configBytes[0] = 2 records that.
               if(nextLevelIndex == 99) {
                  if(configBytes[0] == 2) {
                     this.finishEnding();
                  } else {
                     this.fillBackground(0);
                     this.changeState(17, 0);
                  }

                  configBytes[0] = 2;
                  savedGameFlag = 0;
                  this.saveProgress();
               } else {
                  advanceToLevel(nextLevelIndex);
               }
            }
         }
         break;
      case 17:
         this.finishEnding();
         break;
      case 19:
         int key = 0;
         // Key masks are tested in priority order; the 2080 and 262144 bits both map to dialog key
         // 25.
         if((keyState & 258) != 0) {
            key = 21;
         } else if((keyState & 16388) != 0) {
            key = 32;
         } else if((keyState & 1032) != 0) {
            key = 23;
         } else if((keyState & 4112) != 0) {
            key = 24;
         } else if((keyState & 524288) != 0) {
            key = 26;
         } else if((keyState & 2080) != 0) {
            key = 25;
         } else if((keyState & 262144) != 0) {
            key = 25;
         }

         if(Dialog.handleKey(key)) {
            this.showMenu();
         }
         break;
      case 20:
         if((keyState & 2080) != 0) {
            this.clearLevel(true);
            reopenPromotion = true;
         }
         break;
      case 99:
         // Screen 99 ends the application.
         GloftSPAW.instance.destroyApp(true);
      }

      // animTick drives blinking; animTick % 4 < 2 shows an item for two ticks and hides it for
      // two.
      animTick += Position.frameTicks;

      try {
         Graphics graphics = screenGraphics;
         switch(screenId) {
         case 0:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 640, 360);
            this.fillBackground(16777215);
            break;
         case 1:
            if(gameState == 3) {
               drawBuffer(graphics);
            } else if(gameState == 5) {
               drawBuffer(graphics);
            }

            if(gameState == 3) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 640, 360);
               effects[0].paint(graphics);
            }
            break;
         case 2:
            drawBuffer(graphics);
            if(drawPending) {
               this.drawLoadProgress(graphics);
            } else if(blinkPrompt && animTick % 4 < 2) {
               fontSprites[0].setPalette(0);
               drawText(graphics, fontSprites, fontSprites[0], 1, 3, 0, 320, 346, 3);
            }
            break;
         case 3:
            // Inside this case the test reduces to gameState == 1.
            if(screenId != 3 || gameState == 1) {
               drawBuffer(graphics);
               if(animTick % 4 < 2) {
                  fontSprites[0].setPalette(3);
                  paintLines(graphics, fontSprites, null, 1, 1, 0, 0, 290, 640, 30, 0, 3);
               }
            }
            break;
         case 4:
            this.drawMenu(graphics);
            if (activeMenuId == 8) drawScene(graphics);
            break;
         case 5:
         case 6:
            drawBuffer(graphics);
            break;
         case 7:
            int scriptByte;
            // The script byte is masked to read it unsigned, 0 to 255.
            if(gameState == 1 && ((scriptByte = script[commandPos] & 255) == 171 || scriptByte == 178)) {
               this.getFrameRect(sprites[0], 2);
            }

            byte parallaxX = levelHeader[6];
            byte parallaxY = levelHeader[7];
            // Camera positions are fixed point with 14 fraction bits, scaled by per-level
            // percentages; cameraLeft >> 14 = 1000 with levelHeader[6] = 50 gives scrollX 500.
            int scrollX = (cameraLeft >> FP_SHIFT) * parallaxX / 100;
            int offsetY = (cameraTop >> FP_SHIFT) * parallaxY / 100;
            // Tile the background image across the screen, wrapping at the image edges.
            int tileWidth = backBufferImage.getWidth();
            int tileHeight = backBufferImage.getHeight();
            // Only two copies per axis are drawn, so the screen is covered only when the tile is
            // at least screen-sized; with tileWidth 800, scrollX 500 and screenWidth 640: startX
            // 500, firstWidth 300, restWidth 340.
            int startX = scrollX % tileWidth;
            int startY = offsetY % tileHeight;
            int firstWidth = tileWidth - startX;
            if(firstWidth > screenWidth) {
               firstWidth = screenWidth;
            }

            int restWidth = screenWidth - firstWidth;
            int firstHeight = tileHeight - startY;
            if(firstHeight > screenHeight) {
               firstHeight = screenHeight;
            }

            int restHeight = screenHeight - firstHeight;
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // setClip followed by clipRect with the saved clip limits each piece to the caller's
            // clip as well; the saved clip is restored after the last piece.
            graphics.setClip(0, 0, firstWidth, firstHeight);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(backBufferImage, 0 - startX, 0 - startY, 20);
            if(restWidth > 0) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(0 + firstWidth, 0, restWidth, firstHeight);
               graphics.drawImage(backBufferImage, 0 + firstWidth, 0 - startY, 20);
            }

            if(restHeight > 0) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(0, 0 + firstHeight, firstWidth, restHeight);
               graphics.drawImage(backBufferImage, 0 - startX, 0 + firstHeight, 20);
               if(restWidth > 0) {
                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  graphics.clipRect(0 + firstWidth, 0 + firstHeight, restWidth, restHeight);
                  graphics.drawImage(backBufferImage, 0 + firstWidth, 0 + firstHeight, 20);
               }
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            drawActorsAndHud(graphics);

            if(screenId == 7 && letterboxHeight >= 42 && gameState == 1 && cutsceneSkippable) {
               int palette = fontSprites[0].getPalette();
               fontSprites[0].setPalette(0);
               // The prompt is drawn in palette 0, then the sprite's previous palette is restored.
               drawText(graphics, fontSprites, null, 6, 16, 0, 640 - Margin.right, 360 - Margin.bottom, 40);
               fontSprites[0].setPalette(palette);
            }
            break;
         case 10:
            switch(gameState) {
            case 0:
               sprites[0].draw(graphics, 14, 0, 0, 0);
               sprites[0].draw(graphics, 14, 0, 334, 0);
               sprites[0].draw(graphics, 0, 320, 45, 0);
               sprites[0].draw(graphics, 2, 320, 323, 0);
               graphics.setColor(0);
               graphics.fillRect(0, 45, 640, 278);
               effects[2].paint(graphics);
               effects[2].update();
               fontSprites[0].setPalette(0);
               paintLines(graphics, fontSprites, null, 2, 0, 0, 0, 0, 640, 45, 0, 3);
               fontSprites[0].setSpacing(20);
               fontSprites[0].setPalette(0);
               paintLines(graphics, fontSprites, null, 2, 2 + helpPage, 0, 0, 45, 640, 92, helpTextPage, 3);
               fontSprites[0].setPalette(0);
               paintLines(graphics, fontSprites, null, 2, 21 + helpPage, 0, 14, 115, 610, 208, helpTextPage, 3);
               this.setArg(0, helpPage + 1);
               this.setArg(1, lastHelpPage + 1);
               paintLines(graphics, fontSprites, null, 2, 1, 0, 0, 323, 640, 45, helpTextPage, 3);
               fontSprites[0].resetPalette();
               break;
            case 1:
               drawAboutScreen(graphics);
               if(needsRedraw) {
                  needsRedraw = false;
               }
               break;
            case 2:
               sprites[0].draw(graphics, 14, 0, 0, 0);
               sprites[0].draw(graphics, 14, 0, 334, 0);
               int[] tileInfo = this.getFrameRect(sprites[0], 7);
               int rowHeight = tileInfo[3] - tileInfo[1];
               // Six rows are centred vertically: (360 - rowHeight * 6) >> 1, so rowHeight 40
               // gives a top of 60.
               this.drawSelector(graphics, 0, 360 - rowHeight * 6 >> 1, 6, rowHeight);
               fontSprites[0].setPalette(0);
               paintLines(graphics, fontSprites, null, 0, 79, 0, 0, 0, 240, 60, 0, 3);
            }

            this.drawSoftKeyLabel(graphics, 0, 8);
            break;
         case 11:
            if(needsRedraw) {
               drawBuffer(graphics);
               switch(gameState) {
               case 0:
                  drawAboutScreen(graphics);
               }

               needsRedraw = false;
            }
            break;
         case 12:
            drawScene(graphics);
            break;
         case 13:
            drawBuffer(graphics);
            break;
         case 15:
            drawResults(graphics);
            break;
         case 16:
            drawBuffer(graphics);
            switch(gameState) {
            case 1:
               if(animTick % 4 < 2) {
                  paintLines(graphics, fontSprites, null, 1, 3, 0, 0, 330, 640, 30, 0, 3);
               }
            }
            break;
         case 17:
            drawBuffer(graphics);
            break;
         case 19:
            Dialog.paint(graphics);
            if(Dialog.getState() == 0) {
               drawText(graphics, fontSprites, fontSprites[0], 1, 0, 0, 320, 160, 1);
            }
            break;
         case 20:
            drawBuffer(graphics);
            if(animTick % 4 < 2) {
               paintLines(graphics, fontSprites, null, 1, 3, 0, 0, 330, 640, 30, 0, 3);
            }
         }

         // The touch pad overlay is drawn only on screen 7 while shown; its own catch keeps a bad
         // frame from ending the paint.
         if(screenId == 7 && !padHidden) {
            try {
               graphics.drawImage(dpadImage, 20, 220, 0);
               graphics.drawImage(attackImage, 540, 215, 0);

               if(btnAttackHeld) {
                  graphics.drawImage(attackSelectedImage, 540, 215, 0);
               }

               if((letterboxHeight == 0) && (gameState != 2) && ((3 & 1 << Actor.mode) != 0)) {
                  graphics.drawImage(powerImage, 450, 272, 0);
                  if(btnPowerHeld) {
                     graphics.drawImage(powerSelectedImage, 450, 272, 0);
                  }
               }

               if(btnLeftKeyHeld) {
                  sprites[10].draw(graphics, 6, 51, 265, 0);
               }

               if(btnRightHeld) {
                  sprites[10].draw(graphics, 2, 147, 265, 0);
               }

               if(btnUpKeyHeld) {
                  sprites[10].draw(graphics, 0, 86, 229, 0);
               }

               if(btnDownKeyHeld) {
                  sprites[10].draw(graphics, 4, 20, 0, 0);
               }

               if(btnUpRightHeld) {
                  sprites[10].draw(graphics, 1, 25, 200, 0);
               }

               if(btnUpLeftHeld) {
                  sprites[10].draw(graphics, 7, 20, 188, 0);
               }

               if(btnDownLeftHeld) {
                  sprites[10].draw(graphics, 5, 20, 0, 0);
               }

               if(btnDownRightHeld) {
                  sprites[10].draw(graphics, 3, 20, 0, 0);
               }

               sprites[10].draw(graphics, 8, 20, 189, 0);
            } catch (Exception ex) {
               System.out.println(new StringBuffer().append("Error in joystick").append(ex).toString());
            }
         }
      } catch (Exception ex) {
         System.out.println("EXCEPTION IN PAINT");
      }

   }

    private static int mapRenderY;
    private static Image attackSelectedImage;
    private static Image powerImage;
    private static Image powerSelectedImage;
    private static short[] stateHistory;
    private static int historyIndex;
    private static int cursorIndex;
    private static int cursorIndex2;
    private static int hudHeight;
    private static int dirtyFlags;
    private static int scrollOffset2;
    private static int arrowY;
    static int gameMode;
    private static int comboCount2;
    private static int cameraX2;

    private static void loadDpadImages() {
        try {
            // Each image is loaded only while null, so repeated calls are cheap. If one load
            // fails, the images after it stay null and are retried on the next call.
            if (dpadImage == null) {
                dpadImage = Image.createImage("/d_pad_t.png");
            }
            if (attackImage == null) {
                attackImage = Image.createImage("/attack_d.png");
            }
            if (attackSelectedImage == null) {
                attackSelectedImage = Image.createImage("/attack_sel.png");
            }
            if (powerImage == null) {
                powerImage = Image.createImage("/power_d.png");
            }
            if (powerSelectedImage == null) {
                powerSelectedImage = Image.createImage("/power_sel.png");
            }
        }
        catch (Exception e) {
            System.out.println("Error While Creating DPAD Image");
        }
    }

    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Only screen 19 forwards presses to TouchPanel. Other screens just record the position.
        if (screenId == 19) {
            TouchPanel.pointerPressed(pointerX, pointerY);
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Pending events are reset before the tap is translated into key presses.
        resetEvents();
        if (pointerX > 0 && pointerY > 0 && pointerX < 160 && pointerY < 160 && screenId == 7) {
            if (leftSoftTouched) {
                System.out.println("Left Soft Key");
                this.keyPressed(-6);
            }
        }
        if (rightSoftTouched) {
            System.out.println("Right Soft Key");
            this.keyPressed(-7);
        }
        // A tap inside the map-specific band becomes a select key (53), but only if the press
        // started inside the screen area (tapArmed).
        if (x > 200 && y < 365 && x < 445) {
            if (activeMenuId == 7) {
                if (y > 175 && y < 270) {
                    if (tapArmed) {
                        this.keyPressed(53);
                    }
                }
            } else if (activeMenuId == 1) {
                if (y > 66 && y < 275) {
                    if (tapArmed) {
                        this.keyPressed(53);
                    }
                }
            } else if (activeMenuId == 14 || activeMenuId == 2 || activeMenuId == 3 || activeMenuId == 4 || activeMenuId == 5 || activeMenuId == 6 || activeMenuId == 8) {
                if (y > 220 && y < 310) {
                    if (tapArmed) {
                        this.keyPressed(53);
                    }
                }
            } else if (activeMenuId == 0) {
                if (y > 130 && y < 310) {
                    if (tapArmed) {
                        this.keyPressed(53);
                    }
                }
                if (pointerY > 305 && pointerY < 360 || pointerY <= 50 || pointerY >= 130) {
                }
            } else if (activeMenuId == 9 && y > 5 && y < 345 && tapArmed) {
                this.keyPressed(53);
            }
        }
        if (screenId == 7 && btnAttackHeld) {
            if (!leftSoftTouched && !rightSoftTouched) {
                this.keyPressed(53);
            }
        }
        if (pointerInside) {
            if (tapArmed) {
                if (!leftSoftTouched) {
                    this.keyPressed(53);
                }
            }
        }
        tapArmed = false;
        pointerInside = false;
        btnDownKeyHeld = false;
        btnUpKeyHeld = false;
        btnRightHeld = false;
        btnLeftKeyHeld = false;
        btnUpRightHeld = false;
        btnUpLeftHeld = false;
        btnDownLeftHeld = false;
        btnDownRightHeld = false;
        rightSoftTouched = false;
        leftSoftTouched = false;
        btnPowerHeld = false;
        btnAttackHeld = false;
        resetPointer();
        keyState = 0;
        longHeldKeys = 0;
        // The synthetic release must use the old key code before it is replaced by the -256
        // sentinel.
        this.keyReleased(lastKeyCode);
        lastKeyCode = -256;
        // TouchPanel receives the release after all button flags are cleared.
        if (screenId == 19) {
            TouchPanel.pointerReleased(x, y);
        }
        needsRedraw = true;
    }

    protected final void pointerDragged(int x, int y) {
        if (screenId == 10) {
            // On screen 10 in state 0, drags are ignored and the stored pointer position is not
            // updated.
            if (gameState == 0) return;
        }
        if (screenId == 19) {
            TouchPanel.pointerDragged(x, y);
        }
        pointerX = x;
        pointerY = y;
    }

    private static void resetPointer() {
        // -1000 is far off screen, so every positive-range hit test fails until the next press.
        pointerX = -1000;
        pointerY = -1000;
    }

    private void markPointerInside() {
        // Bounds are exclusive: a pointer on any edge of the 640x360 area does not count as
        // inside.
        if (pointerX <= 0 || pointerX >= 640) return;
        if (pointerY <= 0) return;
        if (pointerY >= 360) return;
        tapArmed = true;
        this.pointerInside = true;
    }

    private static void clearButtonFlags() {
        btnDownKeyHeld = false;
        btnUpKeyHeld = false;
        btnRightHeld = false;
        btnLeftKeyHeld = false;
        btnUpRightHeld = false;
        btnUpLeftHeld = false;
        btnDownLeftHeld = false;
        btnDownRightHeld = false;
    }

    // Each history entry packs the screen id in the low byte and the sub-state in the high byte.
    private static void popState() {
        // The history is a ring of ten slots (0 to 9). The entry at the current index is restored
        // first, then the index steps back, wrapping from 0 to 9, so popping more than ten times
        // replays old entries.
        screenId = stateHistory[historyIndex] & 255;
        gameState = stateHistory[historyIndex] >>> 8 & 255;
        if (historyIndex > 0) {
            --historyIndex;
            return;
        }
        historyIndex = 9;
    }

    static void changeState(int screen, int state) {
        // On screen 7, sub-states 5 and 2 freeze all actors. Moving from either of them to any
        // other sub-state resumes them. Moving between 5 and 2 leaves them paused.
        if (screen == 7) {
            if (state != 5 && state != 2) {
                if (state != 5 && gameState == 5 || state != 2 && gameState == 2) {
                    Actor.resumeAll(objects);
                }
            } else {
                Actor.pauseAll(objects);
            }
        }
        // The index advances before storing, wrapping from 9 to 0, so only the last ten states are
        // kept and the oldest is overwritten.
        if (historyIndex >= 9) {
            historyIndex = 0;
        } else {
            ++historyIndex;
        }
        // Both values must fit in a byte. For example, screen 7 with state 5 packs to 7 | 5 << 8 =
        // 1287.
        stateHistory[historyIndex] = (short)(screenId | gameState << 8);
        screenId = screen;
        gameState = state;
        needsRedraw = true;
        // Every transition restarts the animation counter and forces a repaint, including a
        // transition to the same state.
        animTick = 0;
    }

    static void setScreen(int screen) {
        changeState(screen, 0);
    }

    static void setSubState(int state) {
        changeState(screenId, state);
    }

    private static void runLoadStep() {
        switch (gameState) {
            case 1: {
                sprites = new Sprite[60];
                fontSprites = new Sprite[1];
                effects = new Position[34];
                int height = 360;
                int width = 640;
                if (backBufferImage != null) {
                    backBufferImage = null;
                    backBuffer = null;
                }
                screenWidth = 640;
                screenHeight = 360;
                drawnViewX = -1;
                drawnViewY = -1;
                int bufferHeight = 384;
                // The back buffer is 16 px wider and 24 px taller than the 640x360 screen.
                int bufferWidth = 656;
                backBufferImage = Image.createImage(bufferWidth, bufferHeight);
                backBuffer = backBufferImage.getGraphics();
                fillBackground(0xFFFFFF);
                resetSaveData();
                loadProgress();
                loadSettings();
                loadMenuFlags();
                pickupCounts = new byte[2];
                // Bumps field 4 of page-3 entries whose field 0 is 3 and field 3 is 38 or 27.
                if (disableEffects) {
                    int entryIndex = 0;
                    while (entryIndex < loadPages[3].length) {
                        if (loadPages[3][entryIndex][0] == 3 && (loadPages[3][entryIndex][3] == 38 || loadPages[3][entryIndex][3] == 27)) {
                            int[] entry = loadPages[3][entryIndex];
                            entry[4] = entry[4] + 1;
                        }
                        ++entryIndex;
                    }
                }
                showPage(0, false);
                changeState(screenId, 2);
                break;
            }
            case 2: {
                int result = 0;
                // Runs the script until a result has its low bit set.
                while ((result & 1) == 0) {
                    result = runPageStep();
                }
                effects[0].start(0, 0);
                break;
            }
            case 3: {
                // Waits until the effect finishes, then paints its final frame once into the back
                // buffer before moving to state 4.
                if (effects[0].isFinished()) {
                    fillBackground(0xFFFFFF);
                    effects[0].paint(backBuffer);
                    changeState(screenId, 4);
                    break;
                }
                effects[0].update();
                break;
            }
            case 4: {
                showPage(1, false);
                int result = 0;
                while ((result & 1) == 0) {
                    result = runPageStep();
                }
                fillBackground(0);
                paintLines(backBuffer, fontSprites, null, 4, 0, 0, 20, 0, 600, 340, 0, 3);
                changeState(screenId, 5);
                break;
            }
            case 5: {
                long start = System.currentTimeMillis();
                showPage(2, false);
                int result = 0;
                while ((result & 1) == 0) {
                    result = runPageStep();
                }
                long waitedMs = System.currentTimeMillis() - start;
                showPage(3, true);
                // keep the loading page up for at least two seconds
                while (waitedMs < 2000L) {
                    waitedMs = System.currentTimeMillis() - start;
                }
            }
        }
    }

    private static void drawTitleBackground() {
        backBuffer.setColor(8404992);
        backBuffer.fillRect(0, 0, 640, 360);
        sprites[2].draw(backBuffer, 1, 0, 180, 0);
        sprites[18].draw(backBuffer, 0, 0, 0, 0);
        // The sound plays only on the first draw.
        if (!backgroundDrawn) {
            playSound(0);
            backgroundDrawn = true;
        }
    }

    private static void showMenu() {
        if (gameState != 1) {
            playSound(0);
        }
        openMenu(0, true, -1);
    }

    private static void openPromotion() {
        reopenPromotion = false;
        TouchPanel.open("", 0);
        changeState(19, 0);
        // Settings are saved only the first time hints are hidden.
        if (!hintsHidden) {
            hintsHidden = true;
            saveProgress();
        }
    }

    private static void runLoadPage() {
        long startTime = System.currentTimeMillis();
        int result = 0;
        int waitedMs = 0;
        // Polls until any of the low three result bits is set or one second has passed. The time
        // is checked before each call, so runPageStep always runs at least once.
        while ((result & 7) == 0) {
            if (waitedMs >= 1000) break;
            result = runPageStep();
            waitedMs = (int)(System.currentTimeMillis() - startTime);
        }
    }

    static void setPlayMode(int mode) {
        changeState(5, 0);
        gameMode = mode;
        // Mode 2 is run as mode 0 after a full state reset. savedGameFlag is carried across the
        // reset, and savingEnabled ends up false.
        if (mode == 2) {
            savingEnabled = false;
            mode = 0;
            gameMode = 0;
            int savedResetTimer = savedGameFlag;
            resetProgress();
            savedGameFlag = savedResetTimer;
        } else if (mode != 4) {
            savingEnabled = true;
        }
        if (mode == 1) {
            loadSettings();
        }
    }

    private static void drawScaledMap() {
        int savedLayerCount;
        int restoredLayerCount;
        resetClip();
        invalidateMapView();
        byte scaleX = levelHeader[6];
        byte scaleY = levelHeader[7];
        // Camera coordinates are fixed point with 14 fraction bits, scaled by the percentages in
        // levelHeader[6] and levelHeader[7]. For example, cameraLeft = 200 << 14 with a 50% factor gives
        // 100.
        int camX = (cameraLeft >> FP_SHIFT) * scaleX / 100;
        int camY = (cameraTop >> FP_SHIFT) * scaleY / 100;
        // When either axis is scaled, tileLayerCount is forced to 1 for the drawMapView call and
        // restored afterwards.
        if (tileLayerCount > 1 && (scaleX != 100 || scaleY != 100)) {
            savedLayerCount = tileLayerCount;
            tileLayerCount = 1;
            restoredLayerCount = savedLayerCount;
        } else {
            restoredLayerCount = tileLayerCount;
        }
        drawMapView(mapData, sprites, camX, camY);
        tileLayerCount = restoredLayerCount;
        resumeAllTimers();
    }

    // Allocates the save buffers before the records are read: best scores zeroed, every menu
    // flag free (-1), and menuFlagRecord holding the same flags for loadMenuFlags outside the game.
    private static void resetSaveData() {
        bestScores = new byte[8];
        clearMenuFlags();
        menuFlagRecord = new byte[menuFlags.length];
        System.arraycopy(menuFlags, 0, menuFlagRecord, 0, menuFlags.length);
    }
/**
 * Canvas that runs the game's per-frame update and screen painting.
 */

    static int cameraBehavior;
    private static boolean started;
    private static boolean repaintPending;
    private static int tickCount;
    private static int nextScreen;
    private static int sceneIndex;
    private static int sceneTotal;
    private static int[] timerStart;
    private static int[] timerLength;
    static boolean redrawAll;
    // Above 0 the right soft key (or the skip strip) fast-forwards a skippable cut-scene.
    private static int scriptSkipLevel = 1;
    private static int energyMode;
    private static int stateTimer;
    static Actor[] enemies;
    private static int layerCount;
    private static int renderCount;
    static int enemyListCount;
    static Actor[] labels2;
    private static int labelCount;
    private static Actor[] icons;
    private static Actor[] npcs;
    private static int activeNotices;
    private static short[][] tileTable;
    private static int nextScene;
    private static int pendingSlot;
    private static int routeSearchCount;
    private static int textBoxHeight;
    private static int[] cameraState;
    private static InputStream musicStream;
    private static byte musicState;
    private static Hashtable resourceCache;

    /**
     * Advances one frame of the world. Which actor groups update, and how, depends on gameState
     * and the camera modes. Positions are 14-bit fixed point, and elapsed time comes from
     * frameDelta divided by 1000. When skipScripts is true, the pause and special-action keys are
     * ignored.
     */
    private static void updateWorld(boolean skipScripts) {
        routeSearchCount = 0;
        // States 5 and 2 skip the general update because their cases below update only their own
        // subset of actors.
        if (gameState != 5 && gameState != 2) {
            player.update();
            for (int i = 0; i < actors.length; i++) {
                actors[i].update();
            }
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].update();
            }
            for (int i = 0; i < switchList.length; i++) {
                switchList[i].update();
            }
            for (int i = 0; i < bulletList.length; i++) {
                bulletList[i].update();
            }
            for (int i = 0; i < characterList.length; i++) {
                characterList[i].update();
            }
            for (int i = 0; i < bullets.length; i++) {
                bullets[i].update();
            }
            if (layerMode == 0) {
                Actor.updateGroup(visiblePlatforms, visiblePlatformCount);
            } else if (layerMode == 2) {
                Actor.updateCarried(player);
            }
            for (int i = 0; i < platformList.length; i++) {
                platformList[i].update();
            }
        }
        switch (gameState) {
            case 0:
                for (int i = 0; i < drawCount; i++) {
                    drawList[i].update();
                }
                for (int i = 0; i < pickupList.length; i++) {
                    pickupList[i].update();
                }
                // Actor.lastHit's collision map is selected only around postUpdate and dropped right
                // after it.
                selectCollisionMap(Actor.lastHit);
                Actor.postUpdate(player);
                selectCollisionMap((Actor) null);
                break;
            case 1:
                if (!continueScript()) {
                    boolean skipExecution = false;
                    if ((scriptSkipLevel > 0) &&
                            ((keyState & 0x80000) != 0) &&
                            (cutsceneSkippable)) {
                        fastForwarding = true;
                        int opcode;
                        // 连续执行脚本，直到遇到 177 或 183 指令或脚本结束
                        do {
                            // The opcode is read before continueScript executes it, so the loop stops
                            // right after running a 177 or 183. It also stops as soon as continueScript
                            // returns true.
                            opcode = script[commandPos] & 0xFF;
                            skipExecution = continueScript();
                        } while ((opcode != 177) &&
                                (opcode != 183) &&
                                (!skipExecution));
                        fastForwarding = false;
                    }
                    // If continueScript gave false and skipping did not make it true, the animation
                    // swap below is left for a later frame.
                    if (!skipExecution) break;
                }
                if ((markedTarget != null) &&
                        (markedTarget.kind == 1 || markedTarget.kind == 3) &&
                        (nextScene > -1) &&
                        (markedTarget.position.animation == pendingSlot)) {
                    markedTarget.position.setAnimation(nextScene);
                }
                // nextScene and pendingSlot are reset whenever this point is reached, so a
                // requested swap applies at most once. If the marked target is not on pendingSlot by then,
                // the swap is dropped.
                nextScene = -1;
                pendingSlot = -1;
                break;
            case 2:
                player.update();
                for (int i = 0; i < bulletList.length; i++) {
                    bulletList[i].update();
                }
                for (int i = 0; i < bullets.length; i++) {
                    bullets[i].update();
                }

                Actor.postUpdate(player);
                break;
            case 4:
                for (int i = 0; i < drawCount; i++) {
                    if (drawList[i].kind == 5) {
                        drawList[i].update();
                    }
                }
                switch (cameraMode) {
                    case 0:
                        if (cameraState[11] == 0) {
                            boolean fadeIn = layerMode == 1;
                            int dt = (int) frameDelta;
                            boolean zoomDone = false;
                            if (fadeIn) {
                                // Positions and zoom are fixed point with 14 fraction bits (16384
                                // per pixel). 3768320 is 230 << 14, so the zoom moves 230 units
                                // per second, and dt * 3768320 stays within int only while dt is
                                // at most 569.
                                cameraState[3] -= dt * 3768320 / 1000;
                                // 819200 is 50 << 14 and 1638400 is 100 << 14, so this zoom runs
                                // between 50 and 100 and is clamped at each end.
                                if (cameraState[3] <= 819200) {
                                    cameraState[3] = 819200;
                                    zoomDone = true;
                                }
                            } else {
                                cameraState[3] += dt * 3768320 / 1000;
                                if (cameraState[3] >= 1638400) {
                                    cameraState[3] = 1638400;
                                    zoomDone = true;
                                }
                            }
                            int scale = cameraState[3] >> FP_SHIFT;
                            int offset = cameraState[2] * scale / 100;
                            int limitY = cameraState[1] + offset;
                            setActiveTrigger(0, 0, mapData[0].length << 4, limitY, 0, -1, false);
                            if (fadeIn) {
                                if (zoomDone) {
                                    cameraState[6] = cameraState[5];
                                } else {
                                    // Maps the zoom onto 0..100: at 100 << 14 the percent is 0 and
                                    // at 50 << 14 it is 100. Example: zoom 75 << 14 gives 100 - 25
                                    // * 100 / 50 = 50, so cameraState[6] sits halfway between
                                    // 1638400 and cameraState[5].
                                    int percent = 100 - (cameraState[3] - 819200 >> FP_SHIFT) * 100 / 50;
                                    cameraState[6] = 1638400 + percent * (cameraState[5] - 1638400) / 100;
                                }
                            } else if (zoomDone) {
                                cameraState[6] = 1638400;
                            } else {
                                int percent = 100 - (cameraState[3] - 819200 >> FP_SHIFT) * 100 / 50;
                                cameraState[6] = 1638400 + percent * (cameraState[5] - 1638400) / 100;
                            }
                            boolean moveDone = false;
                            if (fadeIn) {
                                // 2785280 is 170 << 14, so the player moves 170 pixels per second
                                // toward cameraState[0], clamped so it never overshoots.
                                player.position.y -= dt * 2785280 / 1000;
                                if (player.position.y <= cameraState[0]) {
                                    player.position.y = cameraState[0];
                                    moveDone = true;
                                }
                            } else {
                                player.position.y += dt * 2785280 / 1000;
                                if (player.position.y >= cameraState[0]) {
                                    player.position.y = cameraState[0];
                                    moveDone = true;
                                    if (player.position.animation == 13) {
                                        Actor.playAnimation(player, 17, -1);
                                    }
                                }
                            }
                            if ((fadeIn) &&
                                    (player.position.animation == 0) &&
                                    (player.position.isFinished())) {
                                Actor.playAnimation(player, 4, -1);
                            }
                            // The transition ends only when both the zoom and the vertical move
                            // have finished. Until then the mode stays unchanged and this branch
                            // runs again next frame.
                            if ((moveDone) && (zoomDone)) {
                                Actor.setLayer(player, fadeIn);
                                layerMode = (fadeIn ? 2 : 0);
                                if (fadeIn) {
                                    Actor.setFacing(4112);
                                    // 262144 is 16 << 14, which moves the player down one 16-pixel
                                    // tile.
                                    player.position.y += 262144;
                                    Actor.setSolid(player, false);
                                } else {
                                    shiftCameraMoveFlag();
                                    clearActiveTrigger();
                                    setFocus(player);
                                    Actor.setFacing(16388);
                                    Actor.placeAt(0, player);
                                    effects[5].setAnimation(24);
                                }
                                changeState(screenId, 0);
                                clearButtonFlags();
                            }
                            break;
                        }
                        // When cameraState[11] is nonzero the zoom goes all the way to 0 instead
                        // of stopping at 50 << 14.
                        boolean fadeIn = layerMode == 3;
                        int dt = (int) frameDelta;
                        boolean zoomDone = false;
                        if (fadeIn) {
                            cameraState[3] -= dt * 3768320 / 1000;
                            if (cameraState[3] <= 0) {
                                cameraState[3] = 0;
                                zoomDone = true;
                            }
                        } else {
                            cameraState[3] += dt * 3768320 / 1000;
                            if (cameraState[3] >= 1638400) {
                                cameraState[3] = 1638400;
                                zoomDone = true;
                            }
                        }
                        if ((fadeIn) && (zoomDone)) {
                            focusAt(player, 300, 0, 0);
                        }
                        boolean until = false;
                        if (fadeIn) {
                            until = player.position.isFinished();
                        } else {
                            player.position.y += dt * 2785280 / 1000;
                            if (player.position.y >= cameraState[0]) {
                                player.position.y = cameraState[0];
                                if (player.position.animation == 13) {
                                    Actor.playAnimation(player, 47, 0);
                                    Position anim = player.position;
                                    anim.setAnimation(47);
                                    anim.loops = 0;
                                    anim.step = -1;
                                    if (anim.step == 1) {
                                        anim.endFrame = anim.sprite.frameCountOf(anim.animation) - 1;
                                    } else {
                                        anim.endFrame = 0;
                                        anim.frame = anim.sprite.frameCountOf(anim.animation) - 1;
                                    }
                                    player.position.frame--;
                                } else if ((player.position.animation == 47) && (player.position.isFinished())) {
                                    until = true;
                                    Actor.setFacing(4112);
                                    Actor.setSolid(player, false);
                                    player.position.y = cameraState[0];
                                    Actor.playAnimation(player, 45, -1);
                                    setCameraBehavior(4);
                                }
                            }
                        }
                        if ((until) && (zoomDone)) {
                            if (fadeIn) {
                                shiftCameraMoveFlag();
                                layerMode = 0;
                                changeState(screenId, 0);
                                Actor.setFacing(16388);
                                Actor.placeAt(0, player);
                                Actor.setLayer(player, !fadeIn);
                                player.position.y -= (Actor.heightOffset << FP_SHIFT);
                            } else {
                                layerMode = 2;
                                cameraMode = 1;
                                Actor.setLayer(player, !fadeIn);

                                setCameraBehavior(4);
                            }
                            clearButtonFlags();
                        }
                        break;
                    case 1:
                        if ((keyState & 0x102) != 0) {
                            if (layerMode == 2) {
                                layerMode = 3;
                                cameraState[3] = 1638400;
                            }
                            Actor.playAnimation(player, 47, -1);
                            cameraMode = 0;
                        }
                        if ((keyState & 0xE004) != 0) {
                            Actor.dismount(player);

                            enterPlayScene();
                        }

                        break;
                    case 2: {
                        int riseDt = (int) frameDelta;
                        boolean arrived = false;
                        player.position.y -= riseDt * 2785280 / 1000;
                        if (player.position.y <= cameraState[0]) {
                            player.position.y = cameraState[0];
                            arrived = true;
                        }
                        if ((player.position.animation == 0) && (player.position.isFinished())) {
                            Actor.playAnimation(player, 4, -1);
                        }
                        if (arrived) {
                            Actor.setFacing(4112);
                            player.position.y += 262144;
                            Actor.setSolid(player, false);
                            Actor.playAnimation(player, 45, -1);
                            cameraMode = 1;
                            setCameraBehavior(4);
                        }
                        break;
                    }
                    case 3:
                        if (cameraBehavior == 4) {
                            Actor.playAnimation(player, 13, -1);
                            cameraMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (layerMode == 0) {
                    Actor.updateGroup(visiblePlatforms, visiblePlatformCount);
                } else if (layerMode == 2) {
                    Actor.updateCarried(player);
                }
                player.update();
                for (int i = 0; i < drawCount; i++) {
                    if ((drawList[i].kind == 5) &&
                            (Actor.canUpdate(drawList[i]))) {
                        drawList[i].update();
                    }
                }
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].kind == 302) {
                        actors[i].position.update();
                    }
                }
                selectCollisionMap(Actor.lastHit);
                Actor.postUpdate(player);
                selectCollisionMap((Actor) null);
                // State 5 goes back to state 0 after a single update.
                changeState(screenId, 0);
                break;
            default:
                break;
        }
        if (screenId == 7) {
            int remaining = textBoxHeight;
            // Each slotReleaseQueue entry is 4 bytes: row, col, amount and timer index. A first byte of
            // -1 marks a free entry. remaining starts at textBoxHeight and drops once per live
            // entry, so the scan stops after that many live entries. textBoxHeight must therefore
            // equal the number of live entries, or later ones are never checked.
            for (int i = 0; (i < slotReleaseQueue.length) && (remaining > 0); i += 4) {
                if (slotReleaseQueue[i] != -1) {
                    int timer = slotReleaseQueue[(i + 3)] & 0xFF;
                    int row = slotReleaseQueue[i] & 0xFF;
                    int col = slotReleaseQueue[(i + 1)] & 0xFF;

                    // Once the entry's timer has run for the cell's slotReleaseDelay value, the timer is
                    // freed, amount is taken off the slotOccupancy cell, and the entry is marked free.
                    // The cell byte wraps if amount exceeds it.
                    if (isTimerReady(timer, slotReleaseDelay[row][col] & 0xFFFF)) {
                        freeTimer(timer);
                        int amount = slotReleaseQueue[(i + 2)] & 0xFF;
                        slotOccupancy[row][col] = ((byte) ((slotOccupancy[row][col] & 0xFF) - amount));
                        slotReleaseQueue[i] = -1;
                        textBoxHeight -= 1;
                    }
                    remaining--;
                }
            }
        }
        updateCamera();
        if (screenId == 7) {
            resetDrawLists(false);
            Actor[] list = groupedEnemies;
            int length = groupedEnemies.length;
            if (list != null) {
                for (int i = 0; i < length; i++) {
                    boolean spawned = Actor.isSpawned(list[i]);
                    boolean visible = false;
                    if (spawned) {
                        int x = list[i].position.x >> FP_SHIFT;
                        int y = list[i].position.y >> FP_SHIFT;
                        // The visibility window starts 160 pixels left of and 90 above the camera
                        // origin and is 960 by 540. Each actor is tested as a 50 by 50 box at its
                        // position.
                        visible = rectsOverlap(x, y, 50, 50, (cameraLeft >> FP_SHIFT) - 160, (cameraTop >> FP_SHIFT) - 90, 960, 540);
                    }
                    if (visible) {
                        // At most 60 visible entries fit in drawList. Visible ones beyond that are
                        // left out of drawList for this frame but are not suspended.
                        if (drawCount < 60) {
                            drawList[drawCount++] = list[i];
                        }
                    } else if (spawned) {
                        Actor.suspend(list[i]);
                    }
                }
            }
            addVisible(enemies,         enemies.length);
            addVisible(switchList,        switchList.length);
            addVisible(characterList,         characterList.length);
            addVisible(debris,          debris.length);
            addVisible(bullets,         bullets.length);
            addVisible(pickupList,          pickupList.length);
            addVisible(pairedActors,        pairedActors.length);
            addVisible(drawList,        drawCount);
            addVisible(bulletList,      bulletList.length);
            Actor.collectAll(platformList);
            if (isActorOnScreen(player.position)) {
                addToDrawList(player);
            }
            addVisible(actors,          actors.length);
            // sortDrawList takes inclusive bounds, so it is skipped when there is nothing to sort.
            if (allActorCount > 0) {
                sortDrawList(0, allActorCount - 1);
            }
            if (gameState == 0) {
                markedTarget = null;
                Actor[] targets = interactCandidates;
                int playerTileX = (player.position.x >> FP_SHIFT) / 16;
                int playerTileY = (player.position.y >> FP_SHIFT) / 16;
                int nearest = -1;
                // Only targets whose depth differs from the player's by less than 23680 can be
                // chosen. Among those, the smallest difference wins.
                int bestDistance = 23680;
                // 在玩家朝向一侧寻找距离最近的可交互对象
                for (int i = 0; i < interactCandidateCount; i++) {
                    boolean reachable = false;
                    if (targets[i].kind == 13) {
                        reachable = Actor.canInteract(targets[i], player, Actor.facing);
                    } else if (targets[i].kind != 61 || Actor.isEnabled(targets[i])) {
                        int left = (targets[i].position.x >> FP_SHIFT) / 16;
                        int top = (targets[i].position.y >> FP_SHIFT) / 16;
                        int right;
                        int bottom;
                        // For types below 10 that are taller than wide, only the tile at the
                        // target's position counts. Otherwise the pixel bounds, read as left, top,
                        // right, bottom, are turned into a tile box.
                        if (targets[i].kind < 10) {
                            int[] bounds = targets[i].position.getBounds();
                            int width = bounds[2] - bounds[0];
                            if (bounds[3] - bounds[1] > width) {
                                right = left;
                                bottom = top;
                            } else {
                                left = bounds[0] / 16;
                                top = bounds[1] / 16;
                                right = bounds[2] / 16;
                                bottom = bounds[3] / 16;
                            }
                        } else {
                            // props[2] and props[3] give the size in tiles, and a size of 0 still
                            // counts as one tile. Example: props[2] = 3 gives right = left + 2.
                            right = left + targets[i].params[2] - 1;
                            bottom = top + targets[i].params[3] - 1;
                            if (targets[i].params[2] == 0) {
                                right++;
                            }
                            if (targets[i].params[3] == 0) {
                                bottom++;
                            }
                        }
                        // Each direction checks a box reaching two tiles out on the facing side.
                        // The extra compare skips targets lying wholly behind the player on that
                        // axis.
                        if ((Actor.facing & 0x102) != 0 && top <= playerTileY) {
                            reachable = boundsOverlap(playerTileX - 1, playerTileY - 2, playerTileX + 1, playerTileY, left, top, right, bottom);
                        } else if ((Actor.facing & 0x1010) != 0 && right >= playerTileX) {
                            reachable = boundsOverlap(playerTileX, playerTileY - 1, playerTileX + 2, playerTileY + 1, left, top, right, bottom);
                        } else if ((Actor.facing & 0x4004) != 0 && bottom >= playerTileY) {
                            reachable = boundsOverlap(playerTileX - 1, playerTileY, playerTileX + 1, playerTileY + 2, left, top, right, bottom);
                        } else if ((Actor.facing & 0x408) != 0 && left <= playerTileX) {
                            reachable = boundsOverlap(playerTileX - 2, playerTileY - 1, playerTileX, playerTileY + 1, left, top, right, bottom);
                        }
                    }
                    if (reachable) {
                        int targetDepth = targets[i].sortKey;
                        int distance = abs(player.sortKey - targetDepth);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            nearest = i;
                        }
                    }
                }
                if (nearest >= 0) {
                    markedTarget = targets[nearest];
                    int[] bounds = getActorRect(markedTarget.position);
                    // The marker goes at the horizontal middle of the bounds and at their top
                    // edge, converted to screen space by subtracting the camera.
                    int centerX = bounds[0] + bounds[2] >> 1;
                    int topY = bounds[1];
                    effects[1].setPosition(centerX - (cameraLeft >> FP_SHIFT), topY - (cameraTop >> FP_SHIFT));
                    // Setting the animation only when it changes keeps it running from frame to
                    // frame while the same target stays selected.
                    if (effects[1].animation != 15) {
                        effects[1].setAnimation(15);
                    } else {
                        effects[1].update();
                    }
                }
            }
        }
        if (screenId == 7 && gameState != 1) {
            int dt = (int) frameDelta;
            switch (energyMode) {
                case 0:
                    if (player.params[14] > 0) {
                        // Drains 12 percent of props[18] per second from both props[15] and
                        // props[14]. Integer division means small products give 0 for that frame.
                        // Example: props[18] = 500 and dt = 50 drain 3.
                        int drain = player.params[18] * 12 / 100;
                        int amount = drain * dt / 1000;
                        player.params[15] -= amount;
                        player.params[14] -= amount;

                        if (player.params[15] < 0) {
                            player.params[15] = 0;
                        }
                        if (player.params[14] < 0) {
                            player.params[14] = 0;
                        }
                        break;
                    }
                    // Regenerates 5 percent of props[18] per second, or 1000 percent when
                    // configBytes[3] is 2. The result is capped at props[18].
                    int rate = 5;
                    if (configBytes[3] == 2) {
                        rate = 1000;
                    }
                    int regen = player.params[18] * rate / 100;
                    player.params[15] += regen * dt / 1000;
                    if (player.params[15] > player.params[18]) {
                        player.params[15] = player.params[18];
                    }
                    break;
                case 1:
                    // Refills props[14] by props[18] per second, but never past props[15].
                    int refill = player.params[18] * 100 / 100;
                    player.params[14] += refill * dt / 1000;
                    if (player.params[14] > player.params[15]) {
                        player.params[14] = player.params[15];
                    }
                    break;
                default:
                    break;
            }
        }
        if (bannerState[0] != 0) {
            int dt = (int) frameDelta;
            switch (bannerState[0]) {
                case 1:
                    // bannerState works as a state machine. State 1 raises offset [2] toward 0
                    // at 150 pixels per second (2457600 is 150 << 14). State 2 holds for 1000
                    // through a timer. State 3 lowers the offset to -[1] pixels, and then state 0
                    // is idle.
                    bannerState[2] += (dt * 2457600 / 1000);
                    if (bannerState[2] >= 0) {
                        bannerState[2] = 0;
                        bannerState[0] = 2;
                        // Any timer still held is freed before a new one is allocated, so slot 3
                        // never leaks a timer.
                        if (bannerState[3] >= 0) {
                            freeTimer(bannerState[3]);
                        }
                        bannerState[3] = allocTimer();
                    }
                    break;
                case 2:
                    if (isTimerReady(bannerState[3], 1000)) {
                        if (bannerState[3] >= 0) {
                            freeTimer(bannerState[3]);
                            bannerState[3] = -1;
                        }
                        bannerState[0] = 3;
                    }
                    break;
                case 3:
                    bannerState[2] -= (dt * 2457600 / 1000);
                    // Subtraction binds before the shift, so this is (-bannerState[1]) << 14.
                    // Example: [1] = 40 gives -655360, or -40 pixels.
                    int hiddenOffset = 0 - bannerState[1] << FP_SHIFT;
                    if (bannerState[2] <= hiddenOffset) {
                        bannerState[2] = hiddenOffset;
                        bannerState[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        if (!disableEffects && activeNotices > 0) {
            // particleSlots holds two notice slots, and animation -1 marks a free slot. activeNotices
            // counts the occupied ones and drops when a notice finishes.
            for (int i = 0; i < 2; i++) {
                if (particleSlots[i].animation >= 0) {
                    if (particleSlots[i].isFinished()) {
                        particleSlots[i].animation = -1;
                        activeNotices -= 1;
                    } else {
                        particleSlots[i].update();
                    }
                }
            }
        }
        if (screenId == 7) {
            shiftCameraMoveFlag();
            for (int i = 0; i < objects.length; i++) {
                if (Actor.needsUpdate(objects[i])) {
                    objects[i].update();
                }
                // Stops updating objects as soon as an update has left screen 7 or moved to a
                // state other than 0 or 5, so the remaining objects do not run under the new
                // state.
                if ((screenId != 7) || (gameState != 0 && gameState != 5)) {
                    break;
                }
            }
            if ((layerMode == 2) && (cameraState != null) && (cameraState[10] == 1) && (cameraState[9] == 0) && (triggerActive)) {
                clearActiveTrigger();
            }
        }
        if ((autoHeal) &&
                ((keyState & 0x2000) != 0)) {
            player.params[13] = player.params[17];
        }
        if (screenId == 7 && !skipScripts) {
            if ((keyState & 0x40000) != 0) {
                pauseAllTimers();
                openMenu(1, true, -1);
            }
            if (((keyState & 0x80000) != 0) && (gameState == 0) &&
                    ((Actor.playerState == 0) || (Actor.playerState == 3)) && (effects[11].isFinished())) {
                Actor.useSpecial(player);
            }
        }
        if (screenId == 7) {
            byte parallaxX = levelHeader[6];
            byte parallaxY = levelHeader[7];
            int scrollX = (cameraLeft >> FP_SHIFT) * parallaxX / 100;
            int scrollY = (cameraTop >> FP_SHIFT) * parallaxY / 100;
            int savedLayerCount = tileLayerCount;
            // parallaxX and parallaxY are percentages of the camera position. Example: camera at
            // 400 pixels with parallax 50 scrolls the layer 200. tileLayerCount is forced to 1 only for
            // this call whenever either axis is not 100, and restored after it.
            if ((tileLayerCount > 1) && (
                    (parallaxX != 100) || (parallaxY != 100))) {
                tileLayerCount = 1;
            }
            drawMapView(mapData, sprites, scrollX, scrollY);
            tileLayerCount = savedLayerCount;
        }
    }

    private static void drawScene(Graphics g) {
        // Screen 4 skips the buffered scene, but the overlay is always drawn.
        if (screenId != 4) {
            drawBuffer(g);
        }
        Actor.drawOverlay(g);
    }

    private static void beginLevelEnd() {
        drawBackground();
        Actor.resetAll();
        changeState(13, 0);
    }

    static void showTextScreen() {
        changeState(16, 1);
        fillBackground(0);
        paintLines(backBuffer, fontSprites, null, 3, 21, 0, 40, 0, 560, 330, 0, 3);
    }

    private static void finishEnding() {
        fillBackground(0);
        // A selection of -1 means nothing is chosen, which clears the level instead of moving to
        // state 20.
        if (Dialog.getSelection() != -1) {
            paintLines(backBuffer, fontSprites, null, 0, 99, 0, 40, 0, 560, 330, 0, 3);
            changeState(20, 0);
        } else {
            clearLevel(true);
        }
    }

    // Temporary buffer for various values
    // Controller states
    // Game running state
    private static boolean                  statePassThrough;


    // Current game state



    // Actor pointers

    private static int                    cheatCodeProgress;
    private static int                  dialogTextTable;
    private static int                  tempPause;







    private static int				barFill;
    private static int				barIndex;


    private static int				aboutScrollY;
    private static int				aboutScrollMin;















    private static byte                  curFont;
    private static int                   breakIndex;

    private static void swapSpriteFrames()
    {
        // With effects disabled, sprite 38's first two animations trade frames and delays, and a
        // second call swaps them back. Exceptions, such as one from an unloaded sprite, are
        // printed and dropped.
        try {
            if (disableEffects){
                int del = 0;
                Sprite sprite = sprites[ 38 ];
                Image[] images = sprite.layerImages[ 0 ];
                int delays = sprite.frameFlags[ 0 ];

                sprite.layerImages[ 0 ] = sprite.layerImages[ 1 ];
                sprite.frameFlags[ 0 ] = sprite.frameFlags[ 1 ];

                sprite.layerImages[ 1 ] = images;
                sprite.frameFlags[ 1 ] = delays;
            }
        }
        catch (Exception e){
            System.out.println("Exception in Blood  "+e);
        }
    }

    // Draws a horizontal progress bar of value/maxValue along the bottom of the screen
    private static void drawProgressBar(Graphics bg,int bgColor,int barColor,
        int maxValue,int value,int typeD, int x2, int x3,int y2,int line,int y3,int y4)
	{
		int typeFlags = 0;
		int insetY = 0;
		int insetX = 0;
		int h = 5;
		int w = 640;
		int y = 315;
		int x = 0;
		int fill = value;
		int max = maxValue;

		if (fill > max)
			fill = max;
		int barH = h-(insetY<<1);
		// Width scales against the 640 pixel track: a value of 50 out of 200 gives 160 pixels.
		// maxValue must not be zero. Values above it are clamped, so the bar never passes the
		// track.
		int barW = (w-(insetX<<1))*fill/max;
        int barX = x+insetX;
        int barY = y+insetY;

		if((typeFlags&1)!=0)
			barX += w-(insetX<<1)-barW;
		else if((typeFlags&6)!=0)
		{
			barW = w-(insetX<<1);
			barH = (h-(insetY<<1))*fill/max;
			if((typeFlags&4)!=0)
				barY += h-(insetY<<1)-barH;
		}

        barRect[0] = barX;
        barRect[1] = barY;
        barRect[2] = barW;
        barRect[3] = barH;
        barRect[4] = 0;
        barRect[5] = 0;
        barRect[6] = 0;
        barRect[7] = 0;
        int[] rect = barRect;

        bg.setColor(bgColor);
        bg.fillRect(0,315,640,5);
        bg.setColor(barColor);
        bg.fillRect(barRect[0],barRect[1],barRect[2],barRect[3]);
        int pad = 0;
        Graphics target = bg;
	}

    private static void resetLevel()
    {
        historyIndex = 0;
        largeLetterbox = false;
        hideHud = false;
        cutsceneSkippable = true;
        dialogShowing = false;
    }

    static void markStageDone()
    {
        bannerState[0] = 1;
    }

    private static void drawResults(Graphics bg)
    {
        if ( sprites[2] == null )
            loadSpriteSlot( 26, 2, 2, 0, 9, sprites );

        // The first draw after a redraw request uses frame 1, and later draws use frame 3.
        if ( redraw ){
            sprites[2].draw( bg, 1, 0, 0, 0 );
            redraw = false;
        }
        else
            sprites[2].draw( bg, 3, 0, 0, 0 );
        paintLines(bg,fontSprites,null,0,91,0,0,0,640,80,0,3);
	//paint selector
	drawSelector(bg,320,80,5,40);

	//Define results
        int secretRoomsCalc = levelGoals > 0 ? (pickupCounts[0] + pickupCounts[1])*100/levelGoals : 0;
	// secretRoomsCalc is the two counters as a percentage of levelGoals (the level's goals; 0 when it
	// has none, as on screen 16): 3 + 2 over 10 gives 50. The last entry is the sum of the other four.
	int[] results =
	{
            pickupCounts[0]*100,
            pickupCounts[1]*300,
            secretRoomsCalc*50,
            activeLevel*10*50,
            pickupCounts[0]*100+
            pickupCounts[1]*300+
            secretRoomsCalc*50+
            activeLevel*10*50
	};

	if(!barsDone)
	{
            // Count each result bar up in steps of 100
            if(barIndex < results.length)
            {
                if(results[barIndex] > 0)
                {
                    // A result that is not a multiple of 100 overshoots on its last step: 250
                    // shows 100, 200, then 300 before the next bar starts.
                    barFill += 100;
                    resultBarValues[barIndex] = barFill;
                    if (barFill >= results[barIndex])
                    {
                        barIndex++;
                        barFill = 0;
                    }
                }
                else
                {
                    // Zero or negative results are skipped without animating.
                    barIndex++;
                    barFill = 0;
                }
            }
            else barsDone = true;
            for(int i = 0;i<resultBarValues.length;i++)
            {
                setArg(0, resultBarValues[i]);
                drawText(bg,fontSprites,fontSprites[0],1,2,0,420,86+i*40,8);
            }
	}
	else
	{
            // resultBarValues must hold at least five entries, because the count-up writes one slot per
            // result.
            for(int i = 0;i<5;i++)
            {
                setArg(0, results[i]);
                drawText(bg,fontSprites,fontSprites[0],1,2,0,420,86+i*40,8);
                // Clears the animated values so a later count-up starts from zero.
                resultBarValues[i] = 0;
                barIndex = 0;
                barFill = 0;
            }
	}
        setArg(0, pickupCounts[0]);
	drawText(bg,fontSprites,fontSprites[0],6,22,0,220,86,4);
        setArg(0, pickupCounts[1]);
	drawText(bg,fontSprites,fontSprites[0],6,23,0,220,126,4);
        setArg(0, secretRoomsCalc);
	drawText(bg,fontSprites,fontSprites[0],6,24,0,220,166,4);
        setArg(0, activeLevel);
	drawText(bg,fontSprites,fontSprites[0],6,25,0,220,206,4);
	drawText(bg,fontSprites,fontSprites[0],6,26,0,220,246,4);
	// Blinking prompt
	if(animTick%4<2)
            drawText(bg,fontSprites,fontSprites[0],1,3,0,320,320,3);
    }

    private static void enterState(int state)
    {
        fillBackground(0);
        changeState(10,state);
        switch (gameState)
        {
            case 0:
            helpPage = 0;
            helpTextPage = 0;
            scrolling = false;

            effects[14].setSprite(sprites[5]);
            effects[14].setAnimation(23);
            effects[14].setPosition(625, 170);

            effects[23].setSprite(sprites[5]);
            effects[23].setAnimation(22);
            effects[23].setPosition(5, 170);

            lastHelpPage = 4;

            effects[2].setAnimation(1);
            effects[2].setPosition(590, 35);
            break;
            case 1: {
                needsRedraw = true;
                // The scroll position has 14 fraction bits, so the text starts 270 pixels down.
                aboutScrollY = 270<<FP_SHIFT;

                int x = 0;
                int w = 92160;
                int w2 = 640;
                int y2 = 0;
                int max = 2;
                int col = 4;
                Sprite [] fonts = fontSprites;
                // Restart the text layout when switching to another text block
                if (col != layoutTable || max != layoutEntry)
                {
                    // col and max are constant here, so the layout resets only if another text
                    // block was laid out since.
                    layoutPage = 0;
                    layoutLine = 0;
                    layoutTable = col;
                    layoutEntry = max;
                    curFont = 0;
                    lineSpacing = fonts[0].getLineHeight();
                    curStyle = 0;
                    curArg = 0;
                }

                if (0 >= layoutPage)
                {
                    int pos = getCharOffset(col,max);
                    int textLength = getRemainder(col,max,pos);
                    // A later page resumes one character past the break that ended the previous
                    // one.
                    int start = layoutPage == 0 ? pos : breakPos[pageFirstLine[layoutPage]]+1;
                    int len = layoutPage == 0 ? textLength : pos+textLength-start;

                    layoutText( fonts, null, textTableBytes[4], start, len, w2, w, 0);
                }

                // The lower scroll limit is minus pageHeight[0] pixels in the same fixed point;
                // scrollAboutText ends the scroll below it.
                aboutScrollMin = pageHeight[0]<<FP_SHIFT;
                aboutScrollMin = -aboutScrollMin;
                break;
            }
            case 2:
            helpPage = 0;
            helpTextPage = 0;
            scrolling = true;
            lastHelpPage = 1;
            break;
            default:
            break;
        }
        pushCursor();
    }

    private static boolean scrollAboutText(boolean end)
    {
        int ofs = 491;
        boolean finished = false;
	if (end && (heldKeys & 0xE004)!=0) ofs = 1638;
	else if (end && (heldKeys & 0x102)!=0) ofs = -1638;
        // The default step of 491 per unit of frameDelta is about 0.03 pixel at 14 fraction bits.
        // The key masks raise it to 1638 or reverse it to -1638.
        aboutScrollY -= ofs*frameDelta;
	if (aboutScrollY < aboutScrollMin) {
            // 90 << 16 equals 360 << 14, so a finished scroll restarts at pixel 360 in the 14-bit
            // fixed point aboutScrollY uses.
            aboutScrollY = 90<<16;
            finished = true;
	}
	else if (aboutScrollY > (90 << 16) && ofs < 0) {
            aboutScrollY = aboutScrollMin;
	}
        return finished;
    }

    private static void drawAboutScreen(Graphics bg)
    {
        if (needsRedraw||redraw)
        {
            sprites[0].draw(bg, 14, 0, 0, 0);
            sprites[0].draw(bg, 14, 0, 334, 0);
            sprites[0].draw(bg, 0, 320, 45, 0);
            sprites[0].draw(bg, 2, 320, 323, 0);
            fontSprites[0].setPalette(0);
            paintLines(bg,fontSprites,null,0,5,0,0,0,640,45,0,3);
            redraw = false;
        }
	//Clip draw area
	bg.setColor(0);
        // The band between the 45-pixel header and the footer at 323 is cleared and clipped every
        // frame. Header and footer repaint only on request.
        bg.fillRect(0,45,640,278);
        //scroll up
        bg.setClip(0,45,640,278);
        setArg(0,versionDigits[0]);
        setArg(1,versionDigits[1]);
        setArg(2,versionDigits[2]);
        fontSprites[0].setPalette(0);
        paintLines(bg,fontSprites,null,4,2,0,0,aboutScrollY>>FP_SHIFT,640,-(aboutScrollMin>>FP_SHIFT),0,17);
        // Restore the full 640x360 clip for later drawing.
        bg.setClip(0,0,640,360);
    }

    private static void resetScores()
    {
        pickupCounts[0] = 0;
        pickupCounts[1] = 0;
        activeLevel = 0;
    }

    static void countPickup( Actor pickup )
    {
        // data[3] values 0 to 2 count into slot 0, and 3 to 5 into slot 1.
        int index = pickup.params[ 3 ] / 3;
        byte count;
        if ( ( count = pickupCounts[ index ] ) >= 0 && count < 0x7F)
            pickupCounts[ index ] ++;
    }

    static short[][] buildCollisionFlags(short[][] mapTable, byte[] typeTable)
    {
        // The output is sized from row 0, so every row of mapTable must be as long as the first.
        short[][] collisionFlags = new short[mapTable.length][mapTable[0].length];

        for (int i=0; i<mapTable.length; i++)
            for (int j=0; j<mapTable[i].length; j++)
            {
                // Negative tile numbers and unlisted type codes both become flag 1. For example,
                // type 6 gives 32 and type 7 gives 8192.
                if (mapTable[i][j] < 0) collisionFlags[i][j] = 1;
                else collisionFlags[i][j] = (short) (
                    (typeTable[mapTable[i][j]&0xFFFF])==0 ? 1 :
                    (typeTable[mapTable[i][j]&0xFFFF])==4 ? 4 :
                    (typeTable[mapTable[i][j]&0xFFFF])==6 ? 32 :
                    (typeTable[mapTable[i][j]&0xFFFF])==7 ? 8192 :
                    (typeTable[mapTable[i][j]&0xFFFF])==8 ? 128 :
                    (typeTable[mapTable[i][j]&0xFFFF])==10 ? 64 :
                    (typeTable[mapTable[i][j]&0xFFFF])==12 ? 2 :
                    (typeTable[mapTable[i][j]&0xFFFF])==14 ? 512 :
                    1);
            }

        return collisionFlags;
    }

    private static void selectCollisionMap( Actor hitActor )
    {
        // Actors of kind 50 carry their own collision map
        if (hitActor != null && hitActor.kind == 50)
        {
            // While this is set, an out-of-map cell reads as clear in testFlags and as 0 in
            // getCellValue.
            activeMap = Actor.trailOf(hitActor);
            activeActor = hitActor;
            return;
        }
        activeMap = tileMap;
        activeActor = null;
    }

    private static void markHeightRegions()
    {
        for ( int i = 0; i < heightRegions.length; i++ ){
            int baseX = ( heightRegions[ i ].position.x ) >> FP_SHIFT;
            int baseY = ( heightRegions[ i ].position.y ) >> FP_SHIFT;
            int posX = toCellX( baseX );
            int offsetX = toCellX( baseX + heightRegions[ i ].params[ 0 ] );
            int posY = toCellY( baseY );
            int offsetY = toCellY( baseY + heightRegions[ i ].params[ 1 ] );
            int flags = heightRegions[ i ].params[ 2 ];

            // Only 0 and -1 survive this clamp. A cell then gets either nothing or (15 << 14) cut
            // to a short, which is 0xC000 in the top two bits. The region includes its end cells
            // and is not bounds-checked, so it must lie inside activeMap.
            if ( flags > 0 )
                flags = 0;
            else if ( flags < -1 )
                flags = -1;

            // Store the region's height in the top bits of each cell
            for ( int x = posX; x <= offsetX; x++ )
                for ( int y = posY; y <= offsetY; y++ )
                    activeMap[ x ][ y ] |= (short)( ( flags & 0x000F ) << 14 );
        }
    }

    static int getCollisionZ(int px, int py)
    {
        int cx = toCellX(px);
        int cy = toCellY(py);

        int result = 0;

        if (cx < activeMap.length && cx >= 0 && cy < activeMap[cx].length && cy >= 0)
        {
            // The signed shift turns 0xC000 back into -1, and OR-ing -16 keeps it -1; an empty
            // cell gives 0. Cells outside the map give 0.
            int offs = ((activeMap[cx][cy] & 0x8000) !=0 ? -16:0);
            result = offs|((activeMap[cx][cy] >> 14));
        }
        else
        {
            String debugMsg = "COL_GetZFromCollisionMap out of range: (" + px + "," + py + ")";
        }

        return result;
    }

    static int collisionDelta(int oldX, int oldY, int direction, int width, int offsetX, int height, int offsetY)
    {
        int newX = oldX;
        int newY = oldY;

        switch (direction)
        {
            // Each direction code moves the probe to the leading edge and the target 16 pixels
            // past it. 258 and 16388 act on y, 1032 and 4112 on x, the same codes isBlockedAt
            // uses.
            case 258:
            newY = (oldY -= offsetY) - 16;
            break;

            case 1032:
            newX = (oldX -= offsetX) - 16;
            break;

            case 4112:
            newX = (oldX += width - offsetX - 1) + 16;
            break;

            case 16388:
            newY = (oldY += height - offsetY - 1) + 16;
            break;

            default:
            break;
        }

        int zFrom = getCollisionZ(oldX, oldY);
        int zTo = getCollisionZ(newX, newY);

        // This is the difference of the stored heights; with heights of 0 and -1 the result is -1,
        // 0 or 1.
        return (zTo - zFrom);
    }

    private static void applyBlockedRegions()
    {
        // Update tile array gathering BLOCKED regions
        for (int i=0; i<blockObjects.length; i++)
        {
            int type = blockObjects[i].kind;
            int baseX = blockObjects[i].position.x>>FP_SHIFT;
            int baseY = blockObjects[i].position.y>>FP_SHIFT;
            int posX = toCellX(baseX);
            // The rectangle includes its end cell on both axes, so a zero-size object still marks
            // one cell. There is no bounds check, so the region must lie inside activeMap.
            int offsetX = toCellX(baseX+blockObjects[i].params[0]);
            int posY = toCellY(baseY);
            int offsetY = toCellY(baseY+blockObjects[i].params[1]);
            int x,y;

            for (x=posX; x<=offsetX; x++)
                for (y=posY; y<=offsetY; y++)
                {
                    switch (type)
                    {
                        case 67: activeMap[x][y] |= 0x100; break;

                        default:
                        break;
                    }
                }
        }

        // Release the blockobjects
        for (int i=0; i<blockObjects.length; i++) {
            // The objects are released and the array dropped, so this runs once per load; a second
            // call would hit the null array.
            blockObjects[i].dispose(true);
            blockObjects[i] = null;
        }
        blockObjects = null;
    }

    static boolean isBlockedAt(int oldX, int oldY, int direction, int width, int offsetX, int height, int offsetY)
    {
        switch (direction)
        {
            case 258:
            oldY -= offsetY;
            break;
            case 1032:
            oldX -= offsetX;
            break;
            case 4112:
            oldX += width-offsetX-1;
            break;
            case 16388:
            oldY += height-offsetY-1;
            break;
            default:
            break;
        }

        int cX = toCellX(oldX);
        int cY = toCellY(oldY);

        // The bounds use row 0's length, which assumes a rectangular map. Cells outside it count
        // as not blocked.
        if (cX >= 0 && cX < activeMap.length && cY >= 0 && cY < activeMap[0].length)
        {
            if ((activeMap[cX][cY] & 0x100) != 0)
                return true;
            return false;
        }
        return false;
    }

    private static void selectCollisionMapAt(int x, int y, boolean real)
    {
        int vx = cameraLeft>>FP_SHIFT;
        int vy = cameraTop>>FP_SHIFT;

        boolean scan = pointInRect( vx, vy, vx + 640, vy + 360, x, y );

        // Reset to the zone map first so the cell test reads tileMap and not a map left by an
        // earlier query. 650 is 512 | 128 | 8 | 2; actors are searched only where the zone cell
        // has none of these bits.
        selectCollisionMap( null );
        // Only look for an actor's collision map where the zone map has none of these flags
        if ( !testFlags( toCellX( x ), toCellY( y ), 650 ) )
        {
            Actor found;
            if ( scan )
                found = Actor.findAt( x, y, false );
            else
                found = Actor.findAt( x, y, platformList, 0, platformList.length, false, false );
            selectCollisionMap( found );
        }
    }

    static boolean checkHitAt(int hitX, int hitY, int hitFlags)
    {
        // selectCollisionMapAt replaces the active map, so the caller's actor is saved here and
        // restored before returning.
        Actor old = activeActor;
        selectCollisionMapAt( hitX, hitY, false );

        boolean collided = testFlags( toCellX( hitX ), toCellY( hitY ), hitFlags );

        selectCollisionMap( old );
        return collided;
    }

    // Steps along the line in 8 pixel increments until a cell with the given flags is hit
    static boolean sweepLine(int x1, int y1, int x2, int y2, int scanFlags)
    {
        // Segments shorter than 8 pixels on both axes are reported clear without testing any cell.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absDx = abs( dx );
        int absDy = abs( dy );
        int intercept = 0;

        if ( absDx < 8 && absDy < 8 )
            return false;

        boolean hit = false;

        if ( ( absDx < absDy && absDy != 0 ) || absDx == 0 )  // steep line: step along y
        {
            if ( dy < 0 )
            {
                int tmp = 0;
                x1 = x2;
                dx = -dx;
                int swap = y1;
                y1 = y2;
                y2 = swap;
                dy = -dy;
            }
            if ( dx != 0 )
                intercept = y1 - dy * x1 / dx;

            int px = x1;
            int py = y1;
            // The hit test sits in the update clause. The first test is at the start row, and the
            // last is at the final 8-pixel step not past y2.
            for ( ; py <= y2 && !hit; hit = checkHitAt( px, py, scanFlags ), py += 8 )
            {
                if ( dx != 0 )
                    px = ( py - intercept ) * dx / dy;
            }
        }
        else  // shallow line: step along x
        {
            if ( dx < 0 )
            {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                dx = -dx;
                y1 = y2;
                dy = -dy;
            }
            int yIntercept = y1 - dy * x1 / dx;
            int px = x1;
            // Steps are integer multiples of 8: from x 0 to 20 the tests fall at 0, 8 and 16, so a
            // cell reached only at x 20 is not tested.
            for ( ; px <= x2 && !hit; hit = checkHitAt( px, dy * px / dx + yIntercept, scanFlags ), px += 8 )
                ;
        }
        return hit;
    }

    // Cells outside the map count as set unless an actor's map is active
    static boolean testFlags(int cellX, int cellY, int flags)
    {
        if (cellX < activeMap.length && cellX >= 0 && cellY < activeMap[cellX].length && cellY >= 0)
        {
            if ((activeMap[cellX][cellY] & flags) != 0)
                return true;
            return false;
        }
        // Past its edge the zone map counts as set, while an actor's map is open beyond its
        // bounds.
        if (activeActor == null)
            return true;
        return false;
    }

    static boolean checkFlagsAt(int hitX, int hitY, int hitFlags)
    {
        Actor old = activeActor;
        selectCollisionMapAt( hitX, hitY, false );

        boolean collided = testFlagsInRange( toCellX( hitX ), toCellY( hitY ), hitFlags );

        selectCollisionMap( old );
        return collided;
    }

    // Cells outside the map never count as set
    static boolean testFlagsInRange(int cellX, int cellY, int flags)
    {
        if (cellX < activeMap.length && cellX >= 0 && cellY < activeMap[cellX].length && cellY >= 0)
        {
            if ((activeMap[cellX][cellY] & flags) != 0)
                return true;
            return false;
        }
        return false;
    }

    static int getCellValue(int px, int py)
    {
        Actor old = activeActor;
        selectCollisionMapAt( px, py, false );
        int cx = toCellX( px );
        int cy = toCellY( py );
        // Out-of-map cells read as 2 on the zone map and 0 on an actor's map.
        short value = cx < activeMap.length && cx >= 0 && cy < activeMap[cx].length && cy >= 0 ? activeMap[cx][cy]
                : activeActor == null ? (short) 2 : (short) 0;
        selectCollisionMap( old );
        return value;
    }

    static boolean isCellBlocked(int cellX, int cellY)
    {
        // 8224 is 8192 | 32, the flags buildCollisionFlags gives tile types 7 and 6.
        return (checkHitAt( cellX, cellY, 8224 ) );
    }

    static int cellLeftAt(int playerX, int playerY)
    {
        Actor hit = activeActor;
        selectCollisionMapAt(playerX,playerY, false);

        int cellVal = toPixelX( toCellX( playerX ) );
        selectCollisionMap(  hit );
        return cellVal;
    }

    static int cellTopAt(int playerX, int playerY)
    {
        Actor hit = activeActor;
        selectCollisionMapAt(playerX,playerY, false);

        int value = toPixelY( toCellY( playerY ) );

        selectCollisionMap(  hit );

        return value;
    }

    static int findCellEdge(int startx, int starty, boolean lineSweep, boolean getAttacker, boolean compwithreal)
    {
        int vx = cameraLeft>>FP_SHIFT;
        int vy = cameraTop>>FP_SHIFT;
        boolean scan = pointInRect(vx,vy,vx+640,vy+360,startx, starty);
        Object pending = null;
        int unusedIndex = 0;
        Actor[] candidates;
        int candidateCount;

        // Inside the 640x360 view only the platforms on screen (visiblePlatforms, visiblePlatformCount) are
        // searched; otherwise all of platformList.
        if (scan)
        {
            candidates = visiblePlatforms;
            candidateCount = visiblePlatformCount;
        }
        else
        {
            candidates = platformList;
            candidateCount = platformList.length;
        }

        Actor oldhit = activeActor;
        int searchIndex = 0;
        Object lastHit = null;
        int hitval = -1;

        while ( searchIndex < candidateCount )
        {
            Actor currentAttack;
            if ( ( currentAttack = Actor.findAt( startx, starty, candidates, searchIndex, candidateCount, compwithreal, false ) ) != null )
            {
                selectCollisionMap( currentAttack );
                int value = (lineSweep ? toPixelX( toCellX( startx ) ) : toPixelY( toCellY( starty ) ));

                // The first value found is always taken; after that getAttacker keeps the
                // smallest, otherwise the largest.
                if ( hitval < 0 || getAttacker && value < hitval || !getAttacker && value > hitval )
                    hitval = value;

                // Continue the search after the actor just found
                for ( ; searchIndex < candidateCount && currentAttack != candidates[ searchIndex ]; searchIndex++ )
                    ;
                // The scan moves one past the actor just found, so findAt never returns the same
                // actor twice.
                searchIndex++;
                continue;
            }
            searchIndex = candidateCount;
        }

        // only allow zone collision after finishing scan
        if ( hitval < 0 )
        {
            // -1 means no actor matched, so the zone map answers instead.
            selectCollisionMap( null );
            hitval = (lineSweep ? toPixelX( toCellX( startx ) ) : toPixelY( toCellY( starty ) ));
        }

        // Restore the map the caller had active.
        selectCollisionMap( oldhit );

        return hitval;
    }

    static int findNearestX(int startx, int starty, boolean getAttacker)
    {
        int vx = cameraLeft>>FP_SHIFT;
        int vy = cameraTop>>FP_SHIFT;
        boolean scan = pointInRect(vx,vy,vx+640,vy+360,startx, starty);
        Object pending = null;
        int unusedIndex = 0;
        Actor[] candidates;
        int candidateCount;

        if (scan)
        {
            candidates = visiblePlatforms;
            candidateCount = visiblePlatformCount;
        }
        else
        {
            candidates = platformList;
            candidateCount = platformList.length;
        }

        Actor oldhit = activeActor;
        int searchIndex = 0;
        Object lastHit = null;
        int nearest = -1;

        while ( searchIndex < candidateCount )
        {
            Actor currentAttack;
            // Matching always passes true for the flag findCellEdge takes as compwithreal,
            // and only the x value is measured.
            if ( ( currentAttack = Actor.findAt( startx, starty, candidates, searchIndex, candidateCount, true, false ) ) != null )
            {
                selectCollisionMap( currentAttack );

                int distance = toPixelX( toCellX( startx ) );

                if ( nearest < 0 || getAttacker && distance < nearest || !getAttacker && distance > nearest )
                    nearest = distance;
                // Continue the search after the actor just found
                for ( ; searchIndex < candidateCount && currentAttack != candidates[ searchIndex ]; searchIndex++ )
                    ;
                searchIndex++;
                continue;
            }
            searchIndex = candidateCount;
        }

        // only allow zone collision after finishing scan
        if ( nearest < 0 )
        {
            selectCollisionMap( null );
            nearest = toPixelX( toCellX( startx ) );
        }

        selectCollisionMap( oldhit );

        return nearest;
    }

    private static void placeActors(Actor[] actorList)
    {
        if (actorList != null) {
            // A null array is ignored; each entry goes through placeActor with true.
            for (int i=0; i<actorList.length; i++)
                placeActor(actorList[i], true);
        }
    }

    static void clearFlags(short[][] table, int flags)
    {
        // Clears bits 0x418, which are 1024, 16 and 8, in every cell.
        for( int i = 0; i < table.length; i++)
            for( int j = 0; j < table[ i ].length; j++ )
                table[ i ][ j ] &= ~0x418;
    }
/**
 * Positions are fixed point with 14 fraction bits, so ">> 14" gives whole pixels; tileMap and
 * activeMap cells are 16 pixels on a side.
 */
   private static int dialogTextIndex;
   private static int[] freeSlots;

   /**
    * Only kind 15 picks its bit from attrs[17], giving 64 for 1, 128 for 2 and 8 otherwise;
    * unlisted kinds share bit 8.
    */
   private static int getTypeFlag(Actor actor) {
      switch(actor.kind) {
      case 13:
         return 1024;
      case 15:
         if(actor.params[17] == 1) {
            return 64;
         } else {
            if(actor.params[17] == 2) {
               return 128;
            }

            return 8;
         }
      case 17:
         return 4096;
      case 63:
         return 2048;
      default:
         return 8;
      }
   }

   static void placeActor(Actor actor, boolean snap) {
      if(null != actor) {
         int typeFlag = getTypeFlag(actor);
         Actor previous = activeActor;
         // Cells are computed on the level's own map, and the previous map is put back at the
         // end, so callers keep their context.
         selectCollisionMap(null);
         int cellX = toCellX(actor.position.x >> FP_SHIFT);
         int cellY = toCellY(actor.position.y >> FP_SHIFT);
         // Kind 16 sets no bits in activeMap, but it can still be snapped below.
         if(actor.kind != 16) {
            for(int dx = 0; dx < actor.params[2]; ++dx) {
               for(int dy = 0; dy < actor.params[3]; ++dy) {
                  if(cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < activeMap.length && cellY + dy < activeMap[cellX + dx].length) {
                     activeMap[cellX + dx][cellY + dy] = (short)(activeMap[cellX + dx][cellY + dy] | typeFlag);
                  }
               }
            }
         }

         // A kind 15 actor with nonzero attrs[14] keeps its exact position when snap is asked for.
         if(snap && (actor.kind != 15 || actor.params[14] == 0)) {
            actor.position.setX(toPixelX(cellX));
            actor.position.setY(toPixelY(cellY));
         }

         selectCollisionMap(previous);
      }

   }

   /**
    * This clears the cells the actor covers now, so it undoes placeActor only if the position
    * hasn't changed since. Kind 16 is not exempt here. Bits are plain flags, not counts, so an
    * overlapping actor of the same type loses its bit too.
    */
   static void removeActor(Actor actor) {
      if(null != actor) {
         int typeFlag = getTypeFlag(actor);
         Actor previous = activeActor;
         selectCollisionMap(null);
         int cellX = toCellX(actor.position.x >> FP_SHIFT);
         int cellY = toCellY(actor.position.y >> FP_SHIFT);

         for(int dx = 0; dx < actor.params[2]; ++dx) {
            for(int dy = 0; dy < actor.params[3]; ++dy) {
               if(cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < activeMap.length && cellY + dy < activeMap[cellX + dx].length) {
                  activeMap[cellX + dx][cellY + dy] = (short)(activeMap[cellX + dx][cellY + dy] & ~typeFlag);
               }
            }
         }

         selectCollisionMap(previous);
      }

   }

   /**
    * Mode 0 sets bit 16 and mode 1 clears it, in tileMap and, where the linked actor matches the
    * cell, in activeMap. Any other mode changes nothing.
    */
   static void markAreaBlocked(Actor actor, int mode) {
      // Clearing (mode 1) goes ahead even for an inactive actor. Setting needs an active one.
      if(null != actor && actor.kind == 5 && (mode == 1 || Actor.isActive(actor))) {
         int type = actor.params[3];
         int baseY = actor.position.y >> FP_SHIFT;
         int areaWidth;
         int areaHeight;
         int top;
         if(actor.params[40] == 0) {
            areaWidth = getUnsignedShort(type, 31);
            areaHeight = getUnsignedShort(type, 32);
            top = baseY - (areaHeight >> 1) + getSignedShort(type, 30);
         } else {
            areaWidth = getUnsignedShort(type, 33);
            areaHeight = getUnsignedShort(type, 34);
            top = baseY - areaHeight;
         }

         int left = (actor.position.x >> FP_SHIFT) - (areaWidth >> 1);
         int linkedIndex = actor.params[44];
         int rowsLeft = areaHeight - 1;
         int py = top;

         // For areaHeight 40, rows are sampled at top, +16, +32 and +39, so the last row of the
         // area is always visited; columns step the same way.
         while(rowsLeft > -16) {
            int px = left;
            int columnsLeft = areaWidth - 1;

            while(columnsLeft > -16) {
               int tileX = px / 16;
               int tileY = py / 16;
               if(tileX < tileMap.length && tileX >= 0 && tileY < tileMap[tileX].length && tileY >= 0) {
                  switch(mode) {
                  case 0:
                     tileMap[tileX][tileY] = (short)(tileMap[tileX][tileY] | 16);
                     break;
                  case 1:
                     tileMap[tileX][tileY] = (short)(tileMap[tileX][tileY] & -17);
                  }
               }

               // A negative attrs[44] means no linked actor.
               if(linkedIndex >= 0) {
                  Actor linked = platformList[linkedIndex];
                  if(Actor.matchesCell(px, py, linked)) {
                     Actor previous = activeActor;
                     selectCollisionMap(linked);
                     int cellX = toCellX(px);
                     int cellY = toCellY(py);
                     if(cellX < activeMap.length && cellX >= 0 && cellY < activeMap[cellX].length && cellY >= 0) {
                        switch(mode) {
                        case 0:
                           activeMap[cellX][cellY] = (short)(activeMap[cellX][cellY] | 16);
                           break;
                        case 1:
                           activeMap[cellX][cellY] = (short)(activeMap[cellX][cellY] & -17);
                        }
                     }

                     selectCollisionMap(previous);
                  }
               }

               // a shorter last step keeps the far edge of the area covered
               if(columnsLeft > 0 && columnsLeft < 16) {
                  px += columnsLeft;
                  columnsLeft = 0;
               } else {
                  px += 16;
                  columnsLeft -= 16;
               }
            }

            if(rowsLeft > 0 && rowsLeft < 16) {
               py += rowsLeft;
               rowsLeft = 0;
            } else {
               py += 16;
               rowsLeft -= 16;
            }
         }
      }

   }

   static boolean isLineBlocked(int x, int y, int length, int offset, int direction, int mask) {
      return scanLineBlocked(x, y, length, offset, direction, mask, false);
   }

   /**
    * With requireAll, this is true only if every sample hits. Without it, any single hit is
    * enough. A zero or negative length takes no samples and returns requireAll. A direction with
    * neither axis bit returns false.
    */
   static boolean scanLineBlocked(int x, int y, int length, int offset, int direction, int mask, boolean requireAll) {
      int pos;
      if((direction & 16646) != 0) {
         // Samples step 15 and then 16: for x 5 and length 40 they fall at 5, 20 and 36.
         for(pos = x; pos < x + length; pos += pos == x?15:16) {
            boolean hit = checkHitAt(pos, y + offset, mask);
            if(requireAll) {
               if(!hit) {
                  return false;
               }
            } else if(hit) {
               return true;
            }
         }

         return requireAll;
      } else if((direction & 5144) != 0) {
         for(pos = y; pos < y + length; pos += pos == y?15:16) {
            boolean hit = checkHitAt(x + offset, pos, mask);
            if(requireAll) {
               if(!hit) {
                  return false;
               }
            } else if(hit) {
               return true;
            }
         }

         return requireAll;
      } else {
         return false;
      }
   }

   /**
    * Samples the row just below the box. If all samples hit, the result is false; if none hit, it
    * is true. A partial hit falls to the per-corner checks.
    */
   static boolean canMoveActor(Actor actor, int offsetX, int offsetY, int width, int height, int flagMask) {
      int x = actor.position.x >> FP_SHIFT;
      int y = actor.position.y >> FP_SHIFT;
      // Bit 16, the bit markAreaBlocked sets, is left out of the mask here.
      int mask = flagMask & -17;
      return scanLineBlocked(x - offsetX, y - offsetY + height, width, 0, 16388, mask, true)?false:
            !isLineBlocked(x - offsetX, y - offsetY + height, width, 0, 16388, mask)
            || (checkHitAt(x - offsetX, y - offsetY + height, mask) || !isLineBlocked(x - offsetX, y - offsetY, height, cellLeftAt(x - offsetX + 16 - 1, y - offsetY + height) - 16 - (x - offsetX), 1032, mask))
            && (checkHitAt(x - offsetX + width - 1, y - offsetY + height, mask) || !isLineBlocked(x - offsetX + width, y - offsetY, height, 16 - (x - offsetX + width - (cellLeftAt(x - offsetX + width - 16, y - offsetY + height) + 16)) - 1, 4112, mask));
   }

   static boolean isAreaInBounds(int x, int y, int width, int height) {
      int startX = toCellX(x);
      int startY = toCellY(y);
      int endX = toCellX(x + width);
      int endY = toCellY(y + height);
      // Rows can differ in length, so endY is checked against both the start and the end column.
      return endX < activeMap.length && startX >= 0 && endY < activeMap[startX].length && endY < activeMap[endX].length && startY >= 0;
   }

   static boolean isCellInBounds(short[][] table, int x, int y) {
      int cellX = x / 16;
      int cellY = y / 16;
      return cellX < table.length && cellX >= 0 && cellY < table[cellX].length && cellY >= 0;
   }

   static boolean isRectBlocked(int x, int y, int width, int height, int mask) {
      boolean blocked = false;
      int right = x + width;
      int bottom = y + height;

      // The last step is clamped to the far edge: for y 0 and height 40, rows 0, 16, 32 and 39 are
      // tested. Scanning stops at the first hit.
      for(int row = y; row < bottom && !blocked; row = row + 16 >= bottom && row < bottom - 1?bottom - 1:row + 16) {
         for(int column = x; column < right && !blocked; column = column + 16 >= right && column < right - 1?right - 1:column + 16) {
            blocked = checkHitAt(column, row, mask);
         }
      }

      return blocked;
   }

   static boolean isRectBlockedSparse(int x, int y, int width, int height, int mask) {
      boolean blocked = false;
      int right = x + width;
      int bottom = y + height;

      // Unlike isRectBlocked, the far edge is not clamped: width 40 tests columns 0, 15 and 31
      // only.
      for(int row = y; row < bottom && !blocked; row = row == y?row + 15:row + 16) {
         for(int column = x; column < right && !blocked; column = column == x?column + 15:column + 16) {
            blocked = checkHitAt(column, row, mask);
         }
      }

      return blocked;
   }

   /**
    * Resolves against the reverse of the given direction on each axis. When a direction holds both
    * bits of an axis, 4112 wins over 1032 and 16388 over 258.
    */
   static int resolveMove(Actor actor, int offsetX, int offsetY, int width, int height, int direction, int mask, boolean checkBeyond) {
      int reverse = 0;
      if((direction & 4112) != 0) {
         reverse = 1032;
      } else if((direction & 1032) != 0) {
         reverse = 4112;
      }

      if((direction & 16388) != 0) {
         reverse |= 258;
      } else if((direction & 258) != 0) {
         reverse |= 16388;
      }

      int axes = 0;
      if((reverse & 5144) != 0) {
         ++axes;
      }

      if((reverse & 16646) != 0) {
         ++axes;
      }

      int result = applyMove(actor, offsetX, offsetY, width, height, reverse, mask, checkBeyond);
      // applyMove clears the axis it resolved, so this second pass handles the remaining axis,
      // unless bit 2097152 was already set.
      if(axes > 1 && (result & 2097152) == 0) {
         result = applyMove(actor, offsetX, offsetY, width, height, result, mask, checkBeyond);
      }

      // Only bit 2097152 is returned: nonzero means the line beyond was blocked and no
      // kept correction moved the actor.
      return result & 2097152;
   }

   private static int applyMove(Actor actor, int offsetX, int offsetY, int width, int height, int direction, int mask, boolean checkBeyond) {
      int oldX = actor.position.x;
      int oldY = actor.position.y;
      int left = (actor.position.x >> FP_SHIFT) - offsetX;
      int top = (actor.position.y >> FP_SHIFT) - offsetY;
      int right = left + width - 1;
      int bottom = top + height - 1;
      // The map width in fixed point acts as an "unset" value, larger than any real shift, so an
      // axis that wasn't tried never wins the comparison. For a map 20 cells wide it is 5242880.
      int shiftX = mapData[0].length << 4 << FP_SHIFT;
      if((direction & 4112) != 0) {
         int newX = findBlockingEdge(left, top, 4112, mask, offsetX, offsetY, width, height);
         // With checkBeyond, a blocked line past the new edge sets the flag instead of moving the
         // actor.
         if(checkBeyond && isLineBlocked(newX - offsetX + width - 1, top, height, 0, 16, mask)) {
            direction |= 2097152;
         } else if(newX != oldX >> FP_SHIFT) {
            actor.position.setX(newX);
            shiftX = (newX << FP_SHIFT) - oldX;
         } else {
            shiftX = 0;
         }
      } else if((direction & 1032) != 0) {
         int newX = findBlockingEdge(right, top, 1032, mask, offsetX, offsetY, width, height);
         if(checkBeyond && isLineBlocked(newX - offsetX, top, height, 0, 8, mask)) {
            direction |= 2097152;
         } else if(newX != oldX >> FP_SHIFT) {
            actor.position.setX(newX);
            shiftX = oldX - (newX << FP_SHIFT);
         } else {
            shiftX = 0;
         }
      }

      int shiftY = mapData[0][0].length << 4 << FP_SHIFT;
      if((direction & 16388) != 0) {
         int newY = findBlockingEdge(left, top, 16388, mask, offsetX, offsetY, width, height);
         if(checkBeyond && isLineBlocked(left, newY - offsetY + height - 1, width, 0, 4, mask)) {
            direction |= 2097152;
         } else if(newY != oldY >> FP_SHIFT) {
            actor.position.setY(newY);
            shiftY = (newY << FP_SHIFT) - oldY;
         } else {
            shiftY = 0;
         }
      } else if((direction & 258) != 0) {
         int newY = findBlockingEdge(left, bottom, 258, mask, offsetX, offsetY, width, height);
         if(checkBeyond && isLineBlocked(left, newY - offsetY, width, 0, 2, mask)) {
            direction |= 2097152;
         } else if(newY != oldY >> FP_SHIFT) {
            actor.position.setY(newY);
            shiftY = oldY - (newY << FP_SHIFT);
         } else {
            shiftY = 0;
         }
      }

      // keep only the smaller of the two corrections
      if(shiftY >= shiftX && shiftX >= 0 || shiftY < 0) {
         // The x correction is kept when the y shift is negative, even if it is smaller. The y
         // move is undone, the horizontal bits are cleared, and the flag is dropped if x really
         // moved.
         actor.position.y = oldY;
         direction &= -5145;
         if(actor.position.x != oldX) {
            direction &= -2097153;
         }
      } else {
         actor.position.x = oldX;
         direction &= -16647;
         if(actor.position.y != oldY) {
            direction &= -2097153;
         }
      }

      return direction;
   }

   /**
    * Returns the new whole-pixel coordinate for the axis of the direction. When no sample on the
    * leading edge hits, it returns the current position, so applyMove sees no change.
    */
   private static int findBlockingEdge(int x, int y, int direction, int mask, int offsetX, int offsetY, int width, int height) {
      int count = 0;
      int scanX = x;
      int scanY = y;
      if((direction & 5144) != 0) {
         boolean hasActor = false;
         int lastY = y + height - 1;

         // candidateRows must hold one entry per sample, about height / 16 + 2.
         for(; scanY <= lastY; scanY += scanY == y?15:16) {
            if(checkHitAt(scanX, scanY, mask)) {
               candidateRows[count++] = scanY;
               if(!hasActor) {
                  hasActor = Actor.findAt(scanX, scanY, false) != null;
               }
            }
         }

         if((direction & 4112) != 0) {
            int edge;
            if(count > 0) {
               // Looks at most 80 pixels, five 16-pixel columns, past the first cell for a column
               // where some hit row turns free.
               int limit = x + 16 + 80;
               boolean blocked = true;
               int index = 0;
               int column;
               for(column = x + 16; column < limit && blocked; column += 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(column, candidateRows[index], mask);
                  }
               }

               // index - 1 is the row whose test ended the inner loop. Without an actor there, the
               // edge is snapped to a cell. With one, each row's actor edge is searched and the
               // farthest is taken.
               if(!hasActor) {
                  return cellLeftAt(column - 16, candidateRows[index - 1]) + offsetX;
               }

               int start = column - 32;
               edge = start - 16;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(start, candidateRows[i], true, false, true);
                  if(candidate > edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = x - 16;
            }

            return edge + 16 + offsetX;
         } else {
            int edge;
            if(count > 0) {
               int limit = x - 16 - 80;
               boolean blocked = true;
               int index = 0;
               int column;
               for(column = x - 15; column > limit && blocked; column -= 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(column, candidateRows[index], mask);
                  }
               }

               if(!hasActor) {
                  return cellLeftAt(column + 16, candidateRows[index - 1]) + 16 - width + offsetX;
               }

               int start = column + 32;
               edge = start;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(start, candidateRows[i], true, true, true);
                  if(candidate < edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = x + 1;
            }

            return edge - width + offsetX;
         }
      } else if((direction & 16646) != 0) {
         boolean hasActor = false;
         int lastX = x + width - 1;

         for(; scanX <= lastX; scanX += scanX == x?15:16) {
            if(checkHitAt(scanX, scanY, mask)) {
               // Along this axis candidateRows holds columns.
               candidateRows[count++] = scanX;
               if(!hasActor) {
                  hasActor = Actor.findAt(scanX, scanY, false) != null;
               }
            }
         }

         if((direction & 16388) != 0) {
            int edge;
            if(count > 0) {
               int limit = y + 16 + 80;
               boolean blocked = true;
               int index = 0;
               int row;
               for(row = y + 16; row < limit && blocked; row += 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(candidateRows[index], row, mask);
                  }
               }

               if(!hasActor) {
                  return cellTopAt(candidateRows[index - 1], row - 16) + offsetY;
               }

               int start = row - 32;
               edge = start - 16;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(candidateRows[i], start, false, false, true);
                  if(candidate > edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = y - 16;
            }

            return edge + 16 + offsetY;
         } else {
            int edge;
            if(count > 0) {
               int limit = y - 16 - 80;
               boolean blocked = true;
               int index = 0;
               int row;
               for(row = y - 15; row > limit && blocked; row -= 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(candidateRows[index], row, mask);
                  }
               }

               if(!hasActor) {
                  return cellTopAt(candidateRows[index - 1], row + 16) + 16 - height + offsetY;
               }

               int start = row + 32;
               edge = start;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(candidateRows[i], start, false, true, true);
                  if(candidate < edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = y + 1;
            }

            return edge - height + offsetY;
         }
      } else {
         return x;
      }
   }

   /**
    * Cells are tested on the given actor's collision map; the previous map is restored before
    * returning.
    */
   static boolean hasBlockingCell(Actor actor, int x, int y, int width, int height, int mask) {
      Actor previous = activeActor;
      selectCollisionMap(actor);
      boolean blocked = false;

      for(int row = y; row < y + height && !blocked; row = row == y?row + 15:row + 16) {
         for(int column = x; column < x + width && !blocked; column = column == x?column + 15:column + 16) {
            blocked = testFlags(toCellX(column), toCellY(row), mask);
         }
      }

      selectCollisionMap(previous);
      return blocked;
   }

   static void setNextLevel(int value) {
      nextLevelIndex = value;
   }

   static void setFlagSlot(int[] slots, int first, int second) {
      slots[11] = 1;
   }

   private static void clearSlots() {
      for(int i = 0; i < overFxIndices.length; ++i) {
         overFxIndices[i] = -1;
      }

      overFxCount = 0;
   }
/**
 * Main game canvas. This part holds the level loader.
 */
    private static int[] scratchValues;
    private static int entityCount;
    private static boolean isLowHp;
    private static int stageId;
    static int levelStartIndex;
    private static int hudPosX;
    private static int hudPosY;
    private static int hudWidth;
    private static int buttonPosY;
    private static int buttonWidth;
    private static int buttonPosX;
    private static int focusOffsetY;
    private static int cursorTimer;
    private static int goalCount;
    private static Actor[] spareActors;
    private static Actor[] reserveActors;
    private static Actor[] particles;
    static short[][] mapLayers;
    private static int[][][] triggerLists;
    private static short[] regionData;
    private static boolean regionActive;
    private static byte[] actorCounts;
    private static int maxGroup;
    private static int nextSpriteIndex;
    private static short[][] triggerData;
    private static int[][][] pageParams;

    private static void loadLevel(int level) {
        openDataFile("/m12");
        byte[] flagData = decodeEntry(0);

        // frame definitions
        byte[] frameData = decodeEntry(1);
        int pos = 0;
        byte frameWidth = frameData[1];
        // Each frame record is a 2-byte header followed by frameWidth shorts, and the width comes
        // from the second header byte of the first record. Every record must use that width. For
        // example, width 3 gives 8-byte records, so 40 bytes make 5 rows.
        frameTable = new int[frameData.length / (2 + (frameWidth << 1))][frameWidth];
        int row = 0;
        while (pos < frameData.length) {
            pos += 2;
            for (int col = 0; col < frameWidth; col++) {
                frameTable[row][col] = readShort(frameData, pos);
                pos += 2;
            }
            row++;
        }

        // animations: first pass counts, second pass reads
        byte[] slotOccupancy = decodeEntry(3);
        pos = 0;
        int setLength = 0;
        int layerCount = 0;
        int setCount = 0;
        while (pos < slotOccupancy.length) {
            // The counting pass must skip exactly the bytes the reading pass consumes, or the
            // later positions drift. A set (42) is 2 shorts, a count byte and that many shorts; 43
            // and 44 are 2 shorts each; any other byte is skipped on its own.
            switch (slotOccupancy[pos++] & 0xff) {
                case 42: // animation set
                    setCount++;
                    pos += 4;
                    setLength = slotOccupancy[pos++] & 0xff;
                    pos += setLength << 1;
                    continue;
                case 43: // animation properties
                    pos += 4;
                    continue;
                case 44: // animation layer
                    layerCount++;
                    setCount = 0;
                    pos += 4;
                    continue;
                default:
                    continue;
            }
        }
        // Every layer gets as many sets as the last layer had, and every set gets the last set's
        // length plus 2. Layers and sets in the data must therefore not exceed those last sizes.
        animations = new short[layerCount][setCount][setLength + 2];
        frameOffsets = new short[layerCount][2];
        spawnPoints = new short[layerCount][2];
        pos = 0;
        int layer = 0;
        while (pos < slotOccupancy.length) {
            switch (slotOccupancy[pos++] & 0xff) {
                case 42: // animation set
                    {
                        // A set is stored under the most recent layer, so a 44 record must come
                        // before any 42 or 43 record.
                        animations[layer - 1][setCount][0] = readShort(slotOccupancy, pos);
                        pos += 2;
                        animations[layer - 1][setCount][1] = readShort(slotOccupancy, pos);
                        pos += 2;
                        int length = slotOccupancy[pos++] & 0xff;
                        for (int k = 2; k < length + 2; k++) {
                            animations[layer - 1][setCount][k] = readShort(slotOccupancy, pos);
                            pos += 2;
                        }
                        setCount++;
                        continue;
                    }
                case 43: // animation properties
                    frameOffsets[layer - 1][0] = readShort(slotOccupancy, pos);
                    pos += 2;
                    frameOffsets[layer - 1][1] = readShort(slotOccupancy, pos);
                    pos += 2;
                    continue;
                case 44: // animation layer
                    layer++;
                    setCount = 0;
                    spawnPoints[layer - 1][0] = readShort(slotOccupancy, pos);
                    pos += 2;
                    spawnPoints[layer - 1][1] = readShort(slotOccupancy, pos);
                    pos += 2;
                    continue;
                default:
                    continue;
            }
        }

        // tile groups: two counting passes, then one reading pass
        byte[] tileData = decodeEntry(4);
        pos = 0;
        int groupCount = 0;
        int frameCount = 0;
        int frameLength = 0;
        int refCount = 0;
        int paramLength = 0;
        while (pos < tileData.length) {
            int tag;
            // A tag 43 record is 2 shorts and belongs to the current group. In the reading pass it
            // writes overlayTiles[group], so it must follow a group tag (37 to 39).
            if ((tag = tileData[pos++] & 0xff) == 43) {
                pos += 4;
                continue;
            }
            switch (tag) {
                case 37:
                case 38:
                case 39:
                    {
                        int shortCount = tileData[pos++] & 0xff;
                        pos += shortCount << 1;
                        groupCount++;
                        frameCount = 0;
                        // refCount sums the reference shorts of all groups, so statGroupValues holds
                        // every group's references back to back.
                        refCount += shortCount;
                        continue;
                    }
                case 41:
                    {
                        pos += 4;
                        int shortCount = tileData[pos++] & 0xff;
                        pos += shortCount << 1;
                        frameCount++;
                        frameLength = shortCount + 2;
                        continue;
                    }
                case 42:
                    {
                        pos += 4;
                        int skipBytes = (tileData[pos++] & 0xff) << 1;
                        pos += skipBytes;
                        continue;
                    }
                case 45:
                    {
                        pos += 4;
                        int shortCount = tileData[pos++] & 0xff;
                        pos += shortCount << 1;
                        paramLength = shortCount + 2;
                        continue;
                    }
                default:
                    continue;
            }
        }
        statGroupValues = new short[refCount];
        statGroupStarts = new short[groupCount];
        // All groups are sized by the last group's frame count and the last frame's length, which
        // binds the data the same way as the animation sets.
        animFrames2 = new short[groupCount][frameCount][frameLength];
        layerTables = new short[groupCount][][];
        overlayTiles = new short[groupCount][2];
        backTiles = new short[groupCount][6];
        short[][] tileParams = new short[groupCount][paramLength];
        pos = 0;
        int group = -1;
        int frame = 0;
        int layerIndex = 0;
        int layerLength = 0;
        while (pos < tileData.length) {
            int tag;
            if ((tag = tileData[pos++] & 0xff) == 43) {
                pos += 4;
                continue;
            }
            switch (tag) {
                case 37:
                case 38:
                case 39:
                    {
                        int skipBytes = (tileData[pos++] & 0xff) << 1;
                        pos += skipBytes;
                        // A group's layer table can only be sized once the next group starts,
                        // because only then is its layer count known. The last group's table is
                        // built after the loop.
                        if (++group > 0) {
                            layerTables[group - 1] = new short[layerIndex][layerLength];
                        }
                        frame = 0;
                        layerIndex = 0;
                        continue;
                    }
                case 41:
                    {
                        pos += 4;
                        int skipBytes = (tileData[pos++] & 0xff) << 1;
                        pos += skipBytes;
                        frame++;
                        continue;
                    }
                case 42:
                    {
                        pos += 4;
                        int shortCount = tileData[pos++] & 0xff;
                        pos += shortCount << 1;
                        layerIndex++;
                        layerLength = shortCount + 2;
                        continue;
                    }
                case 45:
                    {
                        pos += 4;
                        int skipBytes = (tileData[pos++] & 0xff) << 1;
                        pos += skipBytes;
                        continue;
                    }
                default:
                    continue;
            }
        }
        if (group >= 0) {
            layerTables[group] = new short[layerIndex][layerLength];
        }
        pos = 0;
        group = -1;
        int refPos = 0;
        while (pos < tileData.length) {
            int tag;
            if ((tag = tileData[pos++] & 0xff) == 43) {
                overlayTiles[group][0] = readShort(tileData, pos);
                pos += 2;
                overlayTiles[group][1] = readShort(tileData, pos);
                pos += 2;
                continue;
            }
            switch (tag) {
                case 37:
                case 38:
                case 39:
                    {
                        int shortCount = tileData[pos++] & 0xff;
                        group++;
                        frame = 0;
                        layerIndex = 0;
                        // statGroupStarts[group] is the start offset of this group's references in
                        // statGroupValues. For example, groups with 3 and 2 references give
                        // statGroupStarts {0, 3} and 5 entries in statGroupValues.
                        statGroupStarts[group] = (short) refPos;
                        for (int k = 0; k < shortCount; k++) {
                            statGroupValues[refPos++] = readShort(tileData, pos);
                            pos += 2;
                        }
                        continue;
                    }
                case 41:
                    {
                        animFrames2[group][frame][0] = readShort(tileData, pos);
                        pos += 2;
                        animFrames2[group][frame][1] = readShort(tileData, pos);
                        pos += 2;
                        int shortCount = tileData[pos++] & 0xff;
                        for (int k = 2; k < shortCount + 2; k++) {
                            animFrames2[group][frame][k] = readShort(tileData, pos);
                            pos += 2;
                        }
                        frame++;
                        continue;
                    }
                case 42:
                    {
                        layerTables[group][layerIndex][0] = readShort(tileData, pos);
                        pos += 2;
                        layerTables[group][layerIndex][1] = readShort(tileData, pos);
                        pos += 2;
                        int shortCount = tileData[pos++] & 0xff;
                        for (int k = 2; k < shortCount + 2; k++) {
                            layerTables[group][layerIndex][k] = readShort(tileData, pos);
                            pos += 2;
                        }
                        layerIndex++;
                        continue;
                    }
                case 45:
                    {
                        backTiles[group][0] = readShort(tileData, pos);
                        pos += 2;
                        backTiles[group][1] = readShort(tileData, pos);
                        pos += 2;
                        int shortCount = tileData[pos++] & 0xff;
                        for (int k = 0; k < shortCount; k++) {
                            tileParams[group][k] = readShort(tileData, pos);
                            pos += 2;
                        }
                        int offsetX = getRemainderOf(tileParams[group][0]);
                        int offsetY = getRemainderOf(tileParams[group][1]);
                        int negX = -offsetX;
                        int negY = -offsetY;
                        backTiles[group][2] = (short) negX;
                        backTiles[group][3] = (short) negY;
                        backTiles[group][4] = (short) -(0 / negX);
                        backTiles[group][5] = tileParams[group][0];
                        continue;
                    }
                default:
                    continue;
            }
        }

        // tile attributes
        byte[] attrData = decodeEntry(5);
        pos = 0;
        int attrLength = 0;
        int attrCount = 0;
        int entryCount = 0;
        while (pos < attrData.length) {
            // Tag 46 starts an attribute (a count byte and that many shorts). Tag 47 adds an entry
            // (a count byte and that many shorts) to the current attribute.
            switch (attrData[pos++] & 0xff) {
                case 46:
                    attrCount++;
                    attrLength = attrData[pos++] & 0xff;
                    pos += attrLength << 1;
                    continue;
                case 47:
                    {
                        int skipBytes = (attrData[pos++] & 0xff) << 1;
                        pos += skipBytes;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // Every attribute is sized by the last 46 record's length.
        tileAttrs = new short[attrCount][attrLength];
        attrEntries = new int[attrCount][][];
        pos = 0;
        int attr = 0;
        while (pos < attrData.length) {
            switch (attrData[pos++] & 0xff) {
                case 46:
                    {
                        // An attribute's entry array is built when the next 46 arrives, once its
                        // entry count is known. An attribute with no entries keeps a null array,
                        // and the last one is built after the loop.
                        if (entryCount != 0) {
                            attrEntries[attr - 1] = new int[entryCount][];
                        }
                        attr++;
                        int skipBytes = (attrData[pos++] & 0xff) << 1;
                        pos += skipBytes;
                        entryCount = 0;
                        continue;
                    }
                case 47:
                    {
                        entryCount++;
                        int skipBytes = (attrData[pos++] & 0xff) << 1;
                        pos += skipBytes;
                        continue;
                    }
                default:
                    continue;
            }
        }
        attrEntries[attr - 1] = new int[entryCount][];
        pos = 0;
        attr = 0;
        while (pos < attrData.length) {
            switch (attrData[pos++] & 0xff) {
                case 46:
                    {
                        attr++;
                        entryCount = 0;
                        int shortCount = attrData[pos++] & 0xff;
                        for (int k = 0; k < shortCount; k++) {
                            tileAttrs[attr - 1][k] = readShort(attrData, pos);
                            pos += 2;
                        }
                        continue;
                    }
                case 47:
                    {
                        entryCount++;
                        int shortCount = attrData[pos++] & 0xff;
                        // Each entry gets an int array of exactly its own length, so entries may
                        // differ in size.
                        attrEntries[attr - 1][entryCount - 1] = new int[shortCount];
                        for (int k = 0; k < shortCount; k++) {
                            attrEntries[attr - 1][entryCount - 1][k] = readShort(attrData, pos);
                            pos += 2;
                        }
                        // map the stored mode to its flag value
                        switch (attrEntries[attr - 1][entryCount - 1][2]) {
                            case 0:
                                attrEntries[attr - 1][entryCount - 1][2] = 258;
                                continue;
                            case 1:
                                attrEntries[attr - 1][entryCount - 1][2] = 258;
                                continue;
                            case 2:
                                attrEntries[attr - 1][entryCount - 1][2] = 57348;
                                continue;
                            case 3:
                                attrEntries[attr - 1][entryCount - 1][2] = 1032;
                                continue;
                            case 4:
                                attrEntries[attr - 1][entryCount - 1][2] = 4112;
                                continue;
                            default:
                                continue;
                        }
                    }
                default:
                    continue;
            }
        }

        // level objects: first pass counts, second pass creates them
        byte[] levelData = decodeEntry(level + 7);
        closeDataFile();
        // Group counts for group ids 0 to 19, filled in while counting; ids outside that range are
        // not counted.
        actorCounts = new byte[20];
        maxGroup = 0;
        pos = 0;
        int enemyCount = 0;
        int switchCount = 0;
        int staticCount = 0;
        int groupedCount = 0;
        int objectCount = 0;
        int scriptedCount = 0;
        int particleCount = 0;
        int blockCount = 0;
        int triggerCount = 0;
        int slotCount = 0;
        int decalCount = 0;
        int targetCount = 0;
        int collectableCount = 0;
        int dialogStage = 0;
        int bulletCount = 0;
        int pathCount = 0;
        int[] flagCounts = new int[6];
        int maxId = 0;
        int goals = 0;
        // Flag records in the shared flag entry are counted before the level's own.
        if (flagData != null) {
            countScriptEntries(flagData, 0, flagCounts, false);
        }
        while (pos < levelData.length) {
            int type;
            // Bytes are signed in Java, so the & 0xff mask is what lets tags above 127, such as
            // 200 and 201, match. A 200 record is a count byte and that many raw bytes.
            if ((type = levelData[pos++] & 0xff) == 200) {
                int byteCount = levelData[pos++] & 0xff;
                pos += byteCount;
                continue;
            }
            if (type == 201) {
                // A 201 record is a count byte and that many shorts. In game mode 0 the counting
                // pass resets the modes here, so the options applied in the second pass override
                // these defaults.
                int skipBytes = (levelData[pos++] & 0xff) << 1;
                pos += skipBytes;
                if (gameMode == 0) {
                    Actor.modeA = 2;
                    Actor.modeB = -1;
                    if (configBytes[4] != 2) {
                        // When configBytes[4] is not 2, only bits inside 0x38 survive. When
                        // configBytes[6] is not 2, those bits are cleared. If neither is 2,
                        // flagBits ends up 0.
                        Actor.flagBits &= 0x38;
                    }
                    if (configBytes[6] != 2) {
                        Actor.flagBits &= ~0x38;
                    }
                }
                continue;
            }
            short id = readShort(levelData, pos);
            // Skips id, x and y (3 shorts).
            pos += 6;
            if (id > maxId) {
                maxId = id;
            }
            int paramCount;
            // The player record (type 0) has a 2-byte parameter count; every other type uses one
            // byte.
            if (type == 0) {
                paramCount = readShort(levelData, pos);
                pos += 2;
            } else {
                paramCount = levelData[pos++] & 0xff;
            }
            pos += paramCount << 1;
            switch (type) {
                case 1:
                case 3:
                    staticCount++;
                    continue;
                case 5:
                    {
                        groupedCount++;
                        short groupId;
                        // Parameters start at pos - 2*paramCount, so the +8 offset reads parameter
                        // 4 as the group id.
                        if ((groupId = readShort(levelData, pos - (paramCount << 1) + 8)) >= 0) {
                            if (groupId < 20) {
                                actorCounts[groupId]++;
                                if (groupId > maxGroup) {
                                    maxGroup = groupId;
                                }
                            }
                        }
                        continue;
                    }
                case 10:
                case 11:
                case 12:
                case 13:
                case 17:
                    enemyCount++;
                    continue;
                case 15:
                    switchCount++;
                    continue;
                case 21:
                    enemyCount++;
                    slotCount++;
                    continue;
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 29:
                case 31:
                case 32:
                case 33:
                case 34:
                case 36:
                    // Types that break here fall through to objectCount after the switch and
                    // become generic objects.
                    break;
                case 30:
                    enemyCount++;
                    break;
                case 50:
                    {
                        scriptedCount++;
                        int next;
                        // A scripted record may be followed by one 51 or 52 record (a count byte
                        // and that many shorts), which belongs to it. The bounds check covers a
                        // scripted record at the very end.
                        if (pos < levelData.length && (next = levelData[pos] & 0xff) >= 51 && next <= 52) {
                            pos++;
                            int skipBytes = (levelData[pos++] & 0xff) << 1;
                            pos += skipBytes;
                        }
                        continue;
                    }
                case 60:
                    triggerCount++;
                    continue;
                case 61:
                    decalCount++;
                    continue;
                case 62:
                case 63:
                    dialogStage++;
                    continue;
                case 64:
                    targetCount++;
                    continue;
                case 65:
                    collectableCount++;
                    continue;
                case 66:
                    particleCount++;
                    continue;
                case 67:
                    blockCount++;
                    continue;
                case 68:
                    continue;
                case 69:
                    bulletCount++;
                    continue;
                case 70:
                    pathCount++;
                    continue;
                case 101:
                    // This rewinds to the record's type byte so countScriptEntries parses the whole
                    // record. For example, with 3 parameters, pos sits at start + 1 + 6 + 1 + 6 =
                    // start + 14, and 14 - 6 - 8 gives start.
                    pos = countScriptEntries(levelData, pos - (paramCount << 1) - 8, flagCounts, true);
                    continue;
                default:
                    if (type != 0 && type != 28) {
                        new StringBuffer().append("WARNING Aurora game loading object template ").append(type)
                                .append(" out of place").toString();
                    }
                    continue;
            }
            short groupId;
            // The +18 offset reads parameter 9 as the group id. For type 29 it only raises
            // maxGroup and is not counted into actorCounts.
            if (type == 29 && (groupId = readShort(levelData, pos - (paramCount << 1) + 18)) >= 0) {
                if (groupId < 20 && groupId > maxGroup) {
                    maxGroup = groupId;
                }
            }
            objectCount++;
        }
        closeDataFile();
        // levelHeader is rebuilt on every load, so a 200 record may carry at most 15 bytes.
        levelHeader = new byte[15];
        debris = new Actor[0];
        enemies = new Actor[enemyCount];
        pairedActors = new Actor[slotCount];
        switchList = new Actor[switchCount];
        bulletList = new Actor[0];
        characterList = new Actor[staticCount];
        groupedEnemies = new Actor[groupedCount];
        // Taken before spawnGroup grows groupedEnemies, so it counts only grouped actors listed in the
        // level.
        groupedEnemyCount = groupedCount;
        objects = new Actor[objectCount];
        platformList = new Actor[scriptedCount];
        decals = new Actor[decalCount];
        pickupList = new Actor[dialogStage];
        heightRegions = new Actor[particleCount];
        blockObjects = new Actor[blockCount];
        bullets = new Actor[bulletCount];
        actorPaths = new int[pathCount][];
        allocateActorIndex();
        if (targetCount > 0) {
            // Each trigger area (targetCount) takes 6 shorts and each zone (collectableCount) 4.
            // zoneRects is only allocated when the level also has trigger areas.
            triggerRects = new short[targetCount * 6];
            if (collectableCount > 0) {
                zoneRects = new short[collectableCount << 2];
            }
        }
        activeTrigger = new short[6];
        triggerActive = false;
        blockBounds = new short[blockCount][4];
        int enemyIndex = 0;
        int switchIndex = 0;
        int staticIndex = 0;
        int groupedIndex = 0;
        int objectIndex = 0;
        int scriptIndex = 0;
        int particleIndex = 0;
        int blockIndex = 0;
        int slotIndex = 0;
        int decalIndex = 0;
        int targetIndex = 0;
        int collectableIndex = 0;
        int coinIndex = 0;
        int bulletIndex = 0;
        int pathIndex = 0;
        int[][][] triggers = new int[3][][];
        // triggers[1] and triggers[0] are sized from flagCounts[1] and flagCounts[2] respectively.
        // triggers[2] holds one {id, index} pair per type 60 record.
        triggers[1] = new int[flagCounts[1]][2];
        triggers[0] = new int[flagCounts[2]][2];
        triggers[2] = new int[triggerCount][2];
        waypointTable = new short[triggerCount][7];
        int triggerIndex = 0;
        allocateScriptTables(flagCounts);
        // In game mode 4 the existing action table is kept; otherwise all 120 entries start at -1.
        if (gameMode != 4) {
            spriteSlots = new byte[120];
            for (int k = 0; k < 120; k++) {
                spriteSlots[k] = -1;
            }
        }
        initTimers(0);
        pos = 0;
        parseScriptEntries(flagData, 0, flagCounts, false, triggers);
        Actor.resetAll();
        lastHelpPage = 0;
        cameraY = 0;
        while (pos < levelData.length) {
            int type;
            if ((type = levelData[pos++] & 0xff) == 200) {
                int byteCount = levelData[pos++] & 0xff;
                for (int k = 0; k < byteCount; k++) {
                    levelHeader[k] = levelData[pos++];
                }
                // A non-negative byte 12 or 13 overrides bytes 0 or 2, respectively.
                if (levelHeader[12] >= 0) {
                    levelHeader[0] = levelHeader[12];
                }
                if (levelHeader[13] >= 0) {
                    levelHeader[2] = levelHeader[13];
                }
                continue;
            }
            if (type == 201) {
                int optionCount = levelData[pos++] & 0xff;
                int[] options = new int[optionCount];
                for (int k = 0; k < optionCount; k++) {
                    options[k] = readShort(levelData, pos);
                    pos += 2;
                }
                if (gameMode == 0) {
                    // options[0] is a bit index and options needs at least 3 entries. Mask 0x7d
                    // allows indices 0 and 2 to 6, and 0x38 excludes 3 to 5, so only 0, 2 and 6
                    // can set modeA or modeB. For example, index 4 gives 16, which passes 0x7d but
                    // hits 0x38. Java masks shift counts to 5 bits, so index 33 acts like 1.
                    if ((0x7d & 1 << options[0]) != 0 && (1 << options[0] & 0x38) == 0) {
                        if (options[1] == 1) {
                            Actor.modeA = options[0];
                        } else if (options[1] == 2) {
                            Actor.modeB = options[0];
                        }
                    }
                    if ((0x7d & 1 << options[0]) != 0) {
                        if (options[2] == 1) {
                            Actor.flagBits |= 1 << options[0];
                        } else if (options[0] == 3) {
                            Actor.flagBits |= 0x40;
                        }
                    }
                    if (options[0] == 1) {
                        Actor.flagBits |= 0x200;
                    }
                }
                continue;
            }
            if (type >= 101) {
                // Every tag from 101 up is handed to parseScriptEntries, starting from the type byte;
                // it returns the position after the record.
                pos = parseScriptEntries(levelData, pos - 1, flagCounts, true, triggers);
                continue;
            }
            short id = readShort(levelData, pos);
            pos += 2;
            short x = readShort(levelData, pos);
            pos += 2;
            short y = readShort(levelData, pos);
            pos += 2;
            int paramCount;
            if (type == 0) {
                paramCount = readShort(levelData, pos);
                pos += 2;
            } else {
                paramCount = levelData[pos++] & 0xff;
            }
            int[] params = new int[paramCount];
            for (int k = 0; k < params.length; k++) {
                params[k] = readShort(levelData, pos);
                pos += 2;
            }
            switch (type) {
                case 0:
                case 1:
                case 3:
                    if (type == 0) {
                        // Room is added for slots 12 to 19, so the player record needs at least 7
                        // parameters. Any parameters at 12 or above are overwritten.
                        int[] playerParams = new int[params.length + 1 + 12];
                        System.arraycopy(params, 0, playerParams, 0, params.length);
                        playerParams[12] = Actor.allocId();
                        int kind = playerParams[4];
                        // Loaded values are shifted left by 14; for example, 3 becomes 49152. Slot
                        // 17 copies slot 13 and slot 15 copies slot 18.
                        playerParams[13] = getUnsignedShort(kind, 3) << FP_SHIFT;
                        playerParams[17] = playerParams[13];
                        playerParams[19] = getUnsignedShort(kind, 4) << FP_SHIFT;
                        playerParams[18] = getUnsignedShort(kind, 5) << FP_SHIFT;
                        playerParams[14] = 0;
                        playerParams[15] = playerParams[18];
                        playerParams[11] = 1;
                        player = new Actor(id, type, x, y, playerParams);
                        continue;
                    }
                    if (type != 1 && type != 3) {
                        continue;
                    }
                    if (type == 1) {
                        // Six slots are added and slots 16 to 19 are written, so a type 1 record
                        // needs at least 14 parameters.
                        int[] extended = new int[params.length + 6];
                        System.arraycopy(params, 0, extended, 0, params.length);
                        extended[16] = -1;
                        extended[18] = -1;
                        extended[19] = -1;
                        params = extended;
                        extended[17] = 0;
                    }
                    characterList[staticIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 5:
                    {
                        int[] groupParams = Actor.makeData(params, true);
                        groupedEnemies[groupedIndex++] = new Actor(id, type, x, y, groupParams);
                        // The goal total counts grouped actors whose params[12] is 1 and params[3]
                        // is not 9, plus params[4] of every type 29 object.
                        if (groupedEnemies[groupedIndex - 1].params[12] == 1 && groupedEnemies[groupedIndex - 1].params[3] != 9) {
                            goals++;
                        }
                        if (groupParams[4] >= 0) {
                            int groupId = groupParams[4];
                            byte member = (byte) (groupedIndex - 1);
                            // Adds this grouped actor's index to its group's member list.
                            groupMemberIndex[groupId][actorCounts[groupId]++] = member;
                        }
                        continue;
                    }
                case 10:
                case 11:
                case 12:
                case 13:
                case 17:
                    if (type == 12) {
                        // Type 12 gets one extra zero parameter at the end.
                        int[] extended = new int[params.length + 1];
                        System.arraycopy(params, 0, extended, 0, params.length);
                        params = extended;
                    }
                    enemies[enemyIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 15:
                    {
                        // Slots up to 23 are written, so a type 15 record needs at least 18
                        // parameters.
                        int[] extended = new int[params.length + 6];
                        System.arraycopy(params, 0, extended, 0, params.length);
                        extended[18] = -1;
                        extended[22] = -1;
                        extended[23] = -1;
                        switchList[switchIndex++] = new Actor(id, type, x, y, extended);
                        continue;
                    }
                case 21:
                    // createSlot receives params before slots 0 and 1 are overwritten. Afterwards
                    // params[0] holds the enemies index of the paired slot.
                    enemies[enemyIndex] = Actor.createSlot(x, y, params);
                    enemies[enemyIndex].params[9] = params[17];
                    params[0] = enemyIndex++;
                    params[1] = 0;
                    pairedActors[slotIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 31:
                case 32:
                case 33:
                case 34:
                case 36:
                    break;
                case 29:
                    {
                        int[] groupParams = Actor.prepareParams(params);
                        objects[objectIndex++] = new Actor(id, type, x, y, groupParams);
                        int oldLength = groupedEnemies.length;
                        // spawnGroup may return a larger array. maxId advances by the number of
                        // entries it added, so the next call sees the raised value.
                        groupedEnemies = Actor.spawnGroup(objectIndex - 1, groupedEnemies, x, y, groupParams, maxId);
                        maxId += groupedEnemies.length - oldLength;
                        goals += objects[objectIndex - 1].params[4];
                        continue;
                    }
                case 30:
                    // The paired slot is stored in enemies and its index goes into params[4]. The
                    // record then still becomes a generic object below.
                    enemies[enemyIndex] = Actor.createSlot(x, y, params);
                    params[4] = enemyIndex++;
                    params[5] = 0;
                    break;
                case 50:
                    {
                        platformList[scriptIndex] = new Actor(id, type, x, y, params);
                        Actor scripted = platformList[scriptIndex];
                        // A non-negative params[13] or params[14] overrides params[0] or
                        // params[2], respectively, like bytes 12 and 13 of levelHeader.
                        if (scripted.params[13] >= 0) {
                            scripted.params[0] = scripted.params[13];
                        }
                        if (scripted.params[14] >= 0) {
                            scripted.params[2] = scripted.params[14];
                        }
                        // readScript consumes the optional 51 or 52 record that the counting pass
                        // skipped and returns the position after it.
                        pos = Actor.readScript(platformList[scriptIndex], scriptIndex, levelData, pos);
                        scriptIndex++;
                        continue;
                    }
                case 60:
                    triggers[2][triggerIndex][0] = id;
                    triggers[2][triggerIndex][1] = triggerIndex;
                    setWaypoint(triggerIndex++, x, y, params);
                    continue;
                case 61:
                    decals[decalIndex] = new Actor(id, type, x, y, params);
                    decals[decalIndex].setState(3);
                    decalIndex++;
                    continue;
                case 62:
                case 63:
                    pickupList[coinIndex] = new Actor(id, type, x, y, params);
                    coinIndex++;
                    continue;
                case 64:
                    setTriggerEntry(targetIndex, x, y, params, id);
                    targetIndex++;
                    continue;
                case 65:
                    setZoneEntry(collectableIndex, x, y, params);
                    collectableIndex++;
                    continue;
                case 66:
                    heightRegions[particleIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 67:
                    // block bounds snapped to 16-pixel cells
                    blockBounds[blockIndex][0] = (short) (x / 16 << 4);
                    blockBounds[blockIndex][1] = (short) (y / 16 << 4);
                    blockBounds[blockIndex][2] = (short) ((params[0] / 16 << 4) + 16 - 1);
                    blockBounds[blockIndex][3] = (short) ((params[1] / 16 << 4) + 16 - 1);
                    blockObjects[blockIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 68:
                    lastHelpPage = params[0];
                    cameraY = params[0];
                    continue;
                case 69:
                    {
                        int[] extended = new int[params.length + 3];
                        System.arraycopy(params, 0, extended, 0, params.length);
                        // Slot 3 is overwritten with this bullet's own index.
                        extended[3] = bulletIndex;
                        bullets[bulletIndex] = new Actor(id, type, x, y, extended);
                        bulletIndex++;
                        continue;
                    }
                case 70:
                    actorPaths[pathIndex] = new int[4];
                    actorPaths[pathIndex][0] = x;
                    actorPaths[pathIndex][1] = y;
                    actorPaths[pathIndex][2] = params[0];
                    actorPaths[pathIndex][3] = params[1];
                    pathIndex++;
                    continue;
                default:
                    continue;
            }
            objects[objectIndex++] = new Actor(id, type, x, y, params);
            if (type == 22) {
                Actor.setDefaults(params);
                continue;
            }
            if (type == 27) {
                // readArgs reads extra data after the parameters and returns the new position.
                pos = Actor.readArgs(levelData, pos, objects[objectIndex - 1]);
                continue;
            }
            if (type == 33) {
                Actor.initLinks(objects[objectIndex - 1]);
                continue;
            }
            if (type == 34) {
                Actor.initSlots(objects[objectIndex - 1]);
            }
        }
        actors = Actor.buildList();
        // kind 3 shares the params of the actor it refers to
        for (int k = 0; k < characterList.length; k++) {
            if (characterList[k].kind == 3) {
                int source = characterList[k].params[4];
                characterList[k].params = characterList[source].params;
                characterList[k].kind = 1;
            }
        }
        triggerLists = triggers;
        resetLevel();
        if (gameMode != 0) {
            loadProgress();
            loadMenuFlags();
        }
        if (gameMode == 1 || gameMode == 4) {
            loadPlayerState(true);
            if (GameCanvas.savedScreenId == 15 && gameMode != 4) {
                levelStartIndex = levelHeader[3];
                fillBackground(0);
                drawIntro(backBuffer, level);
                resetScores();
                clearCollected();
                refreshStatus();
                saveState(false, false);
            } else {
                loadPlayerState(false);
                fillBackground(0);
                drawTipScreen(backBuffer);
            }
        }
        if (gameMode == 3 || gameMode == 0) {
            levelStartIndex = levelHeader[3];
            fillBackground(0);
            drawIntro(backBuffer, level);
            resetScores();
            clearCollected();
            saveState(false, false);
        }
        if (gameMode != 4) {
            int[][] page = loadPages[6];
            page[1][1] = levelHeader[1] & 0xff;
            page[1][2] = levelHeader[9];
            page[2][1] = levelHeader[0] & 0xff;
            page[2][2] = levelHeader[8];
            page[3][2] = level;
            showPageFixed(6, true, 0, 50);
        } else {
            int[][] page = loadPages[8];
            page[0][2] = level;
            showPageFixed(8, true, 0, 50);
        }
        effects[1].reset(0);
        bannerState[0] = 0;
        bannerState[3] = -1;
        // effectSpriteIds is allocated once and kept across level loads.
        if (effectSpriteIds == null) {
            effectSpriteIds = new byte[3];
        }
        nextSpriteIndex = 34;
        effects[25] = new Position();
        effects[25] = new Position();
        effects[26] = new Position();
        resetFlags();
        clearSlots();
        levelGoals = goals;
        Actor.setDefaultMode(-1);
        Actor.finish();
    }

    // Offset of a tile-group value within its 16-pixel cell, in 1..16: never 0, because the
    // caller divides by it.
    private static int getRemainderOf(short value) {
        return ((value - 1) & 15) + 1;
    }

    // A stage started after the results screen begins with full health and energy.
    private static void refreshStatus() {
        player.params[13] = player.params[17];
        player.params[15] = player.params[18];
    }

















    private static int dialogFontIndex;




    private static int deathCount;


































    private static int[][][] animFrames;


















    private static int aux;




    static int easeOffsetX;

    static int easeOffsetY;





    private static int frozenLeft;

    private static int frozenTop;


    private static int focusOffsetX;

    private static int camTimer;

    private static int camDuration;

    private static int camFromX;

    private static int camFromY;



    private static int coinCount2;

    private static int followLeft;

    private static int followTop;

    private static int scrollDirs;

    private static int momentumX;

    private static int deathTimer;

    static int lastIndex;








    private static int freeRouteSlots;


















    // Replaces stored ids in actor params and script operands by runtime indices, then drops the id tables.
    private static void remapAll ()
    {
        // These read the same slot table, triggerLists[1], as the script pass. They must run before
        // the table is nulled at the end.
        remapActorParams (switchList, triggerLists [1]);
        remapActorParams (characterList, triggerLists [1]);
        remapActorParams (objects, triggerLists [1]);
        remapActorParams (bullets, triggerLists [1]);
        Actor.resolveObjects (objects);
        int[][] remapSlots = triggerLists [1];
        int[][] remapOps = triggerLists [2];
        int[][] remapVals = remapSlots;
        byte[] data = script;
        int pos;
        int op;
        int argCount;
        int kind;
        int arg;
        // Each script record is an op byte, a count byte and that many 16-bit operands. pos steps
        // past the two header bytes inside the body, so a record with count 3 at offset 0 puts the
        // next one at 2 + 3*2 = 8.
        for (pos = 0; pos < data.length; pos += argCount << 1)
        {
            op = data [pos++] & 0xff;
            argCount = data [pos++] & 0xff;
            switch (op)
            {
                // For these ops a negative operand marks an unresolved slot. It is replaced by the
                // remapSlots value keyed by the operand after it, or by -1 when no row matches.
                case 112:
                {
                    short value;
                    if ( (value = readShort (data, pos + 4)) < 0)
                    {
                        writeShort (data, pos + 4, (short) lookupRemap (remapVals, readShort (data, pos + 6) ));
                    }

                    break;
                }

                case 113:
                {
                    short value;
                    if ( (value = readShort (data, pos + 2)) < 0)
                    {
                        writeShort (data, pos + 2, (short) lookupRemap (remapVals, readShort (data, pos + 4) ));
                    }

                    break;
                }

                case 120:
                {
                    short value;
                    if ( (value = readShort (data, pos)) < 0)
                    {
                        writeShort (data, pos, (short) lookupRemap (remapVals, readShort (data, pos + 2) ));
                    }

                    break;
                }

                case 121:
                case 122:
                {
                    short value;
                    if ( (value = readShort (data, pos + 8)) < 0)
                    {
                        writeShort (data, pos + 8, (short) lookupRemap (remapVals, readShort (data, pos + 10) ));
                    }

                    break;
                }

                // Here each pair is rewritten only when its key operand is non-negative, unlike
                // the single-pair ops above.
                case 178:
                {
                    short value;
                    short firstKey;
                    if ( (value = readShort (data, pos + 10)) < 0)
                    {
                        if ( (firstKey = readShort (data, pos + 12)) >= 0)
                        {
                            writeShort (data, pos + 10, (short) lookupRemap (remapVals, firstKey));
                        }

                    }

                    short secondSlot;
                    short secondKey;
                    if ( (secondSlot = readShort (data, pos + 14)) < 0)
                    {
                        if ( (secondKey = readShort (data, pos + 16)) >= 0)
                        {
                            writeShort (data, pos + 14, (short) lookupRemap (remapVals, secondKey));
                        }

                    }

                    break;
                }

            }

            // In this switch kind is the operand's short index within the record and arg is the
            // mode passed to remapOperand. kind -1 leaves the record untouched.
            kind = -1;
            arg = -1;
            switch (op)
            {
                case 110:
                case 112:
                case 118:
                case 119:
                case 170:
                case 173:
                {
                    kind = 1;
                    short value;
                    arg = actorTypeCode (value = readShort (data, pos) );
                    break;
                }

                case 113:
                case 114:
                case 157:
                case 158:
                {
                    kind = 0;
                    arg = 22;
                    break;
                }

                case 115:
                case 116:
                {
                    kind = 0;
                    arg = 1;
                    break;
                }

                case 121:
                {
                    kind = 6;
                    arg = 1;
                    break;
                }

                case 124:
                case 142:
                case 143:
                {
                    kind = 0;
                    arg = 50;
                    break;
                }

                case 125:
                case 145:
                {
                    kind = 0;
                    arg = 15;
                    break;
                }

                case 147:
                {
                    kind = 0;
                    arg = actorTypeCode (3);
                    break;
                }

                // When the operand at pos + 2 is 4 this falls through to case 184 and gets kind 0,
                // mode 60. Otherwise kind stays -1 and nothing is rewritten.
                case 148:
                {
                    short value;
                    if ( (value = readShort (data, pos + 2)) != 4)
                    {
                        arg = -1;
                        break;
                    }

                }

                case 184:
                {
                    kind = 0;
                    arg = 60;
                    break;
                }

                case 151:
                {
                    kind = 1;
                    arg = 33;
                    break;
                }

                case 156:
                {
                    kind = 0;
                    arg = 64;
                    break;
                }

                case 159:
                {
                    kind = 0;
                    arg = 10;
                    break;
                }

            }

            remapOperand (remapOps, kind, data, pos, arg);
            boolean flag = true;
            // Some ops carry a second reference. For example, 124 has operand 0 resolved with mode
            // 50 above and operand 1 with mode 60 here.
            switch (op)
            {
                case 118:
                    kind = 5;
                    arg = actorTypeCode (readShort (data, pos + 8) );
                    break;
                case 124:
                case 150:
                    kind = 1;
                    arg = 60;
                    break;
                case 151:
                case 161:
                    kind = 0;
                    arg = 62;
                    break;
                default:
                    flag = false;
                    break;
            }
            if (flag)
            {
                remapOperand (remapOps, kind, data, pos, arg);
            }
        }

        int[][] remapTargets;
        remapTargets = triggerLists [2];
        for (int i = 0; i < waypointTable.length; ++i)
        {
            waypointTable [i] [2] = (short) lookupRemap (remapTargets, waypointTable [i] [2]);
        }

        for (int i = 0; i < platformList.length; ++i)
        {
            int refId = platformList [i].params [6];
            platformList [i].params [6] = lookupRemap (remapTargets, refId);
        }

        // Only kinds 25 and 36 hold a reference in params[4]; other objects are left alone.
        for (int i = 0; i < objects.length; ++i)
        {
            int refId;
            if (objects [i].kind == 25)
            {
                refId = objects [i].params [4];
                objects [i].params [4] = lookupRemap (remapTargets, refId);
            }

            else if (objects [i].kind == 36)
            {
                refId = objects [i].params [4];
                objects [i].params [4] = lookupRemap (remapTargets, refId);
            }

        }

        Actor.resolveCoins (pickupList);
        if (triggerRects != null)
        {
            // This must run after the script pass, because mode 64 in remapOperand matches script
            // operands against the stored ids in slot 5. From here on slot 5 holds the record's
            // own index, so i = 12 gives 2.
            for (int i = 0; i < triggerRects.length; i += 6)
            {
                triggerRects [i + 5] = (short) (i / 6);
            }

        }

        // The id tables are dropped here, so remapAll works only once per load. A second call
        // fails on triggerLists[1], and the script already holds indices rather than ids.
        for (int i = 0; i < triggerLists.length; ++i)
        {
            triggerLists [i] = null;
        }

        triggerLists = null;
    }

    /**
     * Returns the position of the actor with this id in the list chosen by kind, and the first
     * match wins. Kind 0 always yields 0, and unknown kinds or absent ids yield -1.
     */
    static int indexOf (int kind, int id)
    {
        int index = -1;
        Actor [] list = null;
        switch (kind)
        {
            case 0:
                return 0;
            case 1:
                list = characterList;
                break;
            case 5:
                list = groupedEnemies;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
                list = enemies;
                break;
            case 15:
                list = switchList;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                list = objects;
                break;
            case 50:
                list = platformList;
                break;
            case 62:
            case 63:
                list = pickupList;
                break;
            case 69:
                list = bullets;
                break;
        }

        if (list != null)
        {
            for (int i = 0; i < list.length; ++i)
            {
                if (list [i].id == id)
                {
                    return i;
                }

            }

        }

        return index;
    }

    private static void startGame ()
    {
        int savedScreen;
        resumeAllTimers();
        slotCounts = new byte[2];
        slotCapacity = new byte[2][10];
        slotOccupancy = new byte[2][10];
        slotReleaseDelay = new short[2][10];
        slotWidth = new byte[2][10];
        slotOption = new byte[2][10];
        ringRadius = new int[2][3];
        slotReleaseQueue = new byte[120];
        // A negative value in levelHeader[11] runs no start script.
        if (levelHeader [11] >= 0)
        {
            if (isInstantEntry (levelHeader [11]))
            {
                runScriptEntry (levelHeader [11]);
                needsRedraw = false;
            }
            else
            {
                // A script that waits (dialog, camera, timer) runs once play begins: page step
                // {18,5} starts pendingStartScript on screen 7.
                pendingStartScript = levelHeader [11];
            }

        }

        popState();
        // Read after popState. finished is reset at the end unless this screen is 6.
        savedScreen = screenId;
        fillBackground (0);
        drawScaledMap();
        selectCollisionMap ( (Actor) null);
        placeActors (enemies);
        placeActors (debris);
        placeActors (pickupList);
        placeActors (bulletList);
        for (int i = 0; i < enemies.length; ++i)
        {
            if (enemies [i].kind == 12)
            {
                Actor.resetEnemy (enemies [i]);
            }

        }

        cameraBehavior = 0;
        aux = 0;
        cameraLeft = 0;
        cameraTop = 0;
        easeOffsetX = 0;
        easeOffsetY = 0;
        frozenLeft = 0;
        frozenTop = 0;
        cameraTarget = null;
        focusOffsetX = 0;
        focusOffsetY = 0;
        camTimer = 0;
        camDuration = 0;
        camFromX = 0;
        camFromY = 0;
        focusPointX = 0;
        focusPointY = 0;
        coinCount2 = 0;
        followLeft = 0;
        followTop = 0;
        scrollDirs = 0;
        momentumX = 0;
        momentumY = 0;
        lastIndex = -1;
        focusAt (player, 0, 0, 0);
        checkTriggers (player);
        resetLevel();
        // A negative link in slot 2 makes a tile point to itself. Slot 6 of the linked tile
        // records the lowest index linking to it, and is set only while still -1. Slots 0 and 1
        // are snapped onto the cell grid in screen units.
        for (int i = 0; i < waypointTable.length; ++i)
        {
            if (waypointTable [i] [2] < 0)
            {
                waypointTable [i] [2] = (short) i;
            }

            short linkedTile = waypointTable [i] [2];
            if (waypointTable [linkedTile] [6] == -1)
            {
                waypointTable [linkedTile] [6] = (short) i;
            }

            waypointTable [i] [0] = (short) toPixelX (toCellX (waypointTable [i] [0]));
            waypointTable [i] [1] = (short) toPixelX (toCellX (waypointTable [i] [1]));
        }

        Actor.prepareActors (platformList);
        Actor.prepareDebris (debris);
        Actor.prepareCoins (pickupList);
        Actor[] enemyList = null;
        enemyList = switchList;
        Actor target = null;
        // Snap linked enemies onto the actor found under them
        for (int i = 0; i < enemyList.length; ++i)
        {
            if (enemyList [i].kind == 15)
            {
                if (enemyList [i].params [14] == 1)
                {
                    // Positions are fixed point with 14 fraction bits, so >> 14 gives whole units.
                    target = Actor.findAt (enemyList [i].position.x >> FP_SHIFT, enemyList [i].position.y >> FP_SHIFT, platformList, 0, platformList.length, false, true);
                    if (target != null)
                    {
                        Actor.setGroup (enemyList [i], target.params [20]);
                        // toPixelY is evaluated on the found actor's collision map. The
                        // previous one is restored before the enemy is moved.
                        Actor savedActor = activeActor;
                        selectCollisionMap (target);
                        int cellX = toPixelX (toCellX (enemyList [i].position.x >> FP_SHIFT));
                        int pixelY = toPixelY (toCellY (enemyList [i].position.y >> FP_SHIFT));
                        selectCollisionMap (savedActor);
                        enemyList [i].position.setPosition (cellX, pixelY);
                    }

                }

            }

        }

        // Placed only after the snap loop, which still reads switchList.
        placeActors (switchList);
        Actor.resetTracking();
        setFocus (player);
        Actor.trackTimer = 0;
        Actor.trackX = player.position.x;
        Actor.trackY = player.position.y;
        // Allocated once and kept across restarts; only slots 10 and 8 are reset below.
        if (cameraState == null)
        {
            cameraState = new int[17];
        }

        shiftCameraMoveFlag();
        cameraState [10] = 0;
        cameraState [8] = -1;
        Sprite.resetAll();
        for (int i = 0; i < groupedEnemies.length; ++i)
        {
            Actor.register (groupedEnemies [i]);
        }

        Actor.finishRegister();
        routeGrid = new byte[220];
        routeStep = new byte[4];
        routeLength = new byte[4];
        pathXs = new byte[32];
        pathYs = new byte[32];
        freeRouteSlots = 4;
        for (int i = 0; i < 4; ++i)
        {
            routeLength [i] = 0;
        }

        routeSearchCount = 0;
        (routeFinder = new Palette()).init (20, 11, routeGrid, 0, 14, 0, 4);
        sprites [21].setPalette (levelHeader [2]);
        // particleSlots is not allocated here when effects are disabled, so code using it must check
        // disableEffects.
        if (! disableEffects)
        {
            particleSlots = new Position[2];
            for (int i = 0; i < 2; ++i)
            {
                particleSlots [i] = new Position (sprites [27], 0, 0, null);
                particleSlots [i].frame = -1;
            }

            activeNotices = 0;
        }

        if (savedScreen != 6)
        {
            finished = false;
        }

    }

    /**
     * The default slots (check 6, source 7, target 6, reset 8) apply to any kind not listed. Kind
     * 69 uses its own slot 2 only when params[2] exceeds 1.
     */
    private static void remapActorParams (Actor[] list, int[][] map)
    {
        int checkSlot, srcSlot, dstSlot, resetSlot, base;
        base = 0;
        for (int i = 0; i < list.length; ++i)
        {
            checkSlot = 6;
            srcSlot = 7;
            dstSlot = 6;
            resetSlot = 8;
            switch (list [i].kind)
            {
                case 22:
                    checkSlot = 5;
                    srcSlot = 6;
                    dstSlot = 5;
                    resetSlot = 0;
                    break;
                case 23:
                    checkSlot = 3;
                    srcSlot = 4;
                    dstSlot = 3;
                    resetSlot = 0;
                    break;
                case 24:
                    checkSlot = -1;
                    srcSlot = 12;
                    dstSlot = 12;
                    resetSlot = -1;
                    break;
                case 25:
                    checkSlot = 1;
                    srcSlot = 2;
                    dstSlot = 1;
                    resetSlot = 0;
                    break;
                case 26:
                    checkSlot = 1;
                    srcSlot = 2;
                    dstSlot = 1;
                    resetSlot = 0;
                    break;
                case 29:
                    checkSlot = 13;
                    srcSlot = 14;
                    dstSlot = 13;
                    resetSlot = 0;
                    break;

                case 31:
                    checkSlot = 5;
                    srcSlot = 6;
                    dstSlot = 5;
                    resetSlot = 0;
                    break;

                case 32:
                    checkSlot = 1;
                    srcSlot = 2;
                    dstSlot = 1;
                    resetSlot = 0;
                    break;

                case 33:
                    checkSlot = 1;
                    srcSlot = 2;
                    dstSlot = 1;
                    resetSlot = 0;
                    break;

                case 36:
                    checkSlot = 1;
                    srcSlot = 2;
                    dstSlot = 1;
                    resetSlot = 0;
                    break;

                case 69:
                    if (list [i].params [2] > 1)
                    {
                        checkSlot = -1;
                        srcSlot = 2;
                        dstSlot = 2;
                        resetSlot = -1;
                    }

                    break;
            }

            remapField (list, map, i, checkSlot, srcSlot, dstSlot, resetSlot);
            boolean flag = true;
            // Kinds 31 and 33 carry a second reference in later slots, remapped by the same rules.
            switch (list [i].kind)
            {
                case 31:
                    checkSlot = 7;
                    srcSlot = 8;
                    dstSlot = 7;
                    resetSlot = 0;
                    break;
                case 33:
                    checkSlot = 8;
                    srcSlot = 9;
                    dstSlot = 8;
                    resetSlot = -1;
                    break;
                default:
                    flag = false;
                    break;
            }
            if (flag)
            {
                remapField (list, map, i, checkSlot, srcSlot, dstSlot, resetSlot);
            }

        }

    }

    /**
     * Remaps params[src] into params[dst] only when params[check] is negative, or always when
     * check is -1. A check slot past the end of params skips the actor. A missed lookup writes -1
     * for kinds 24 and 29; otherwise it clears params[fallback] when that slot is non-negative.
     */
    private static void remapField (Actor[] list, int[][] map, int index, int check, int src, int dst, int fallback)
    {
        int mapped;
        if (check < 0 || (check < list [index].params.length && list [index].params [check] < 0))
        {
            mapped = lookupRemap (map, list [index].params [src]);
            if (mapped >= 0)
            {
                list [index].params [dst] = mapped;
            }

            else if (list [index].kind == 24 || list [index].kind == 29)
            {
                list [index].params [dst] = mapped;
            }

            else if (fallback >= 0)
            {
                list [index].params [fallback] = 0;
            }

        }

    }

    /**
     * Only a positive operand is rewritten; zero and negatives stay. A failed lookup writes -1
     * into the script. Mode 60 uses the remap table, mode 64 the triggerRects record whose slot 5
     * equals the operand, and any other mode is a kind for indexOf.
     */
    private static void remapOperand (int[][] map, int kind, byte[] data, int pos, int mode)
    {
        short value;
        if (kind >= 0)
        {
            if ( (value = readShort (data, pos + (kind << 1) )) > 0)
            {
                int base = 0;
                int result;
                if (mode == 60)
                {
                    result = lookupRemap (map, value);
                }

                else if (mode == 64)
                {
                    short spawnId = value;
                    int index = -1;
                    for (int i = 0; i < triggerRects.length; i += 6)
                    {
                        if (triggerRects [i + 5] == spawnId)
                        {
                            index = i / 6;
                            break;
                        }

                    }

                    result = index;
                }

                else
                {
                    result = indexOf (mode, value);
                }

                writeShort (data, pos + (kind << 1), (short) result);
            }

        }

    }

    /**
     * Rows are {key, value} pairs searched in order. The loop stops only at a match with a
     * non-negative value, so a later matching row can still answer. -1 means no answer.
     */
    private static int lookupRemap (int[][] map, int key)
    {
        int result = -1;
        for (int i = 0; result < 0 && i < map.length; ++i)
        {
            if (map [i] [0] == key)
            {
                result = map [i] [1];
            }

        }

        return result;
    }

    private static void refreshAll()
    {
        refreshSprite (player);
        Actor.refreshShared();
        for (int i = 0; i < enemies.length; ++i)
        {
            refreshSprite (enemies [i]);
        }

        for (int i = 0; i < switchList.length; ++i)
        {
            refreshSprite (switchList [i]);
        }

        for (int i = 0; i < characterList.length; ++i)
        {
            refreshSprite (characterList [i]);
        }

        for (int i = 0; i < groupedEnemies.length; ++i)
        {
            refreshSprite (groupedEnemies [i]);
        }

        for (int i = 0; i < debris.length; ++i)
        {
            refreshSprite (debris [i]);
        }

        for (int i = 0; i < pickupList.length; ++i)
        {
            refreshSprite (pickupList [i]);
        }

        for (int i = 0; i < bulletList.length; ++i)
        {
            refreshSprite (bulletList [i]);
        }

        for (int i = 0; i < objects.length; ++i)
        {
            // Among objects, only kind 34 with params[7] zero is refreshed; the rest keep their
            // sprite.
            if (objects [i].kind == 34 && objects [i].params [7] == 0)
            {
                refreshSprite (objects [i]);
            }

        }

    }

    /**
     * Looks up spriteSlots at (type - 4) * 30 + variant, so type 5 variant 3 gives 33. Type 8 uses
     * variant + 27 instead, and type 26 indexes sprites directly by variant. A negative
     * spriteSlots entry leaves the sprite as is.
     */
    static void refreshSprite (Actor actor)
    {
        int type = actor.params [0];
        int variant = actor.params [1];
        int index;
        if (type == 8)
        {
            index = variant + 27;
        }

        else if (type == 26)
        {
            actor.setSprite (sprites [variant + 0]);
            return;
        }

        else
        {
            index = (type - 4) * 30 + variant;
        }

        if (spriteSlots [index] >= 0)
        {
            actor.setSprite (sprites [spriteSlots [index] ]);
        }

    }





    private static int y;

    private static int z;






    private static int flagBits;

    private static int dialogWaitTimer = -1;
























    private static byte[] slotStates;


















    private static int frameRemaining;


    private static int scriptWaitTimer = -1;




































    static void clearLevel(boolean fullClear) {
        // Focus moves to the player before any actor list or the player is set to null.
        focusOn(player, 0);
        boolean full = fullClear;
        if (full) {
            sprites[21].release();
            sprites[21] = null;
            if (sprites[22] != null) {
                sprites[22].release();
                sprites[22] = null;
            }
        }
        if (full) {
            for (int i = 0; i < spriteSlots.length; i++) {
                // Entries sharing the object held in sprites[12] or sprites[13] stay loaded. Those
                // two are dropped only through groupedEnemies actors of kind 6 below, without unloading.
                if (spriteSlots[i] >= 0 && sprites[spriteSlots[i]] != null && sprites[spriteSlots[i]] != sprites[12] && sprites[spriteSlots[i]] != sprites[13]) {
                    sprites[spriteSlots[i]].release();
                    sprites[spriteSlots[i]] = null;
                    spriteSlots[i] = -1;
                }
            }
        }
        for (int i = 0; i < Actor.registry.length; i++) {
            Actor.registry[i] = null;
        }
        if (frameTable != null) {
            for (int i = 0; i < frameTable.length; i++) {
                frameTable[i] = null;
            }
            frameTable = null;
        }
        animations = null;
        frameOffsets = null;
        spawnPoints = null;
        statGroupValues = null;
        statGroupStarts = null;
        animFrames2 = null;
        layerTables = null;
        overlayTiles = null;
        backTiles = null;
        tileAttrs = null;
        attrEntries = null;
        effects[17] = null;
        slotCounts = null;
        slotCapacity = null;
        slotOccupancy = null;
        slotReleaseDelay = null;
        slotWidth = null;
        slotOption = null;
        ringRadius = null;
        slotReleaseQueue = null;
        routeGrid = null;
        routeLength = null;
        pathYs = null;
        pathXs = null;
        routeStep = null;
        routeFinder.dispose(false);
        routeFinder = null;
        // particleSlots exist only when effects are enabled, so they are torn down only then.
        if (!disableEffects) {
            for (int i = 0; i < 2; i++) {
                particleSlots[i].owner = null;
                particleSlots[i] = null;
            }
            particleSlots = null;
            activeNotices = 0;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].dispose(full);
        }
        for (int i = 0; i < pairedActors.length; i++) {
            pairedActors[i].dispose(full);
        }
        for (int i = 0; i < switchList.length; i++) {
            // Kind-26 actors have their anchor's owner link cut before dispose, so the anchor no
            // longer refers back to the actor.
            if (switchList[i].params[0] == 26) {
                switchList[i].anchor.owner = null;
            }
            switchList[i].dispose(full);
        }
        for (int i = 0; i < bulletList.length; i++) {
            if (bulletList[i].anchor != null) {
                bulletList[i].anchor.owner = null;
                bulletList[i].anchor = null;
            }
            bulletList[i].params = null;
        }
        for (int i = 0; i < characterList.length; i++) {
            characterList[i].dispose(full);
        }
        for (int i = 0; i < groupedEnemies.length; i++) {
            if (groupedEnemies[i].params[0] == 6) {
                sprites[12] = null;
                sprites[13] = null;
            }
            groupedEnemies[i].dispose(full);
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i].dispose(full);
        }
        for (int i = 0; i < platformList.length; i++) {
            platformList[i].dispose(full);
        }
        for (int i = 0; i < debris.length; i++) {
            debris[i].dispose(full);
        }
        Actor.disposeAll(pickupList, full);
        // Bullets are always disposed with false, even on a full clear.
        for (int i = 0; i < bullets.length; i++) {
            bullets[i].dispose(false);
        }
        bullets = null;
        player.dispose(false);
        actorPaths = null;
        enemies = null;
        pairedActors = null;
        switchList = null;
        bulletList = null;
        characterList = null;
        groupedEnemies = null;
        objects = null;
        platformList = null;
        decals = null;
        debris = null;
        pickupList = null;
        heightRegions = null;
        player = null;
        levelHeader = null;
        if (full) {
            spriteSlots = null;
            mapData = null;
            tileMap = null;
        } else {
            // A partial clear keeps spriteSlots, mapData and tileMap for reuse and only clears
            // flag bits 1048 in tileMap.
            clearFlags(tileMap, 1048);
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].anchor = null;
        }
        actors = null;
        groupMemberIndex = null;
        actorCounts = null;
        triggerRects = null;
        zoneRects = null;
        activeTrigger = null;
        triggerActive = false;
        blockBounds = null;
        activeMap = null;
        activeActor = null;
        Actor.resetShared(full);
        script = null;
        effectSpriteIds = null;
        actionOffsets = null;
        actionCounts = null;
        callStack = null;
        markedTarget = null;
        // Setting -1 after freeing keeps a later clear from freeing the same timer again.
        if (scriptWaitTimer >= 0) {
            freeTimer(scriptWaitTimer);
            scriptWaitTimer = -1;
        }
        cameraState = null;
        Actor.clearCache();
        if (full) {
            clearTable(7 + levelIndex);
        }
        resetDrawLists(true);
        cameraTarget = null;
        flagActionIds = null;
        flagValues = null;
        Actor.sharedBuffer = null;
        if (full) {
            // Sprites from index 39 up belong to the level. Lower indices survive a full clear.
            for (int i = 39; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i] != sprites[12] && sprites[i] != sprites[13]) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }
        frameRemaining = 0;
        initTimers(0);
        freeTimer(Actor.timerId);
        Actor.stopTimers();
        freeTimer(currentTrack);
        fillBackground(0);
        boolean all = fullClear;
        if (full) {
            mapBytes = null;
        }
        nextSpriteIndex = 34;
        effects[25] = null;
        effects[25] = null;
        effects[26] = null;
        resetFlags();
        // Runs last, after every level table has been released.
        showPage(4, true);
    }

    private static void advanceToLevel(int nextLevel) {
        pauseAllTimers();
        // Pausing and saving come before clearLevel, because clearLevel sets levelHeader and the
        // actor lists to null.
        saveSettings(true);
        clearLevel(true);
        if (savingEnabled) {
            // Each level owns a block of 20 menu flags
            int base = levelIndex * 20;
            int limit = base + 20;
            // Each level owns 20 menu flags starting at levelIndex * 20. Clearing stops at the
            // first entry that is already -1 or at the array end. This must run before levelIndex
            // changes.
            for (int i = base; i < menuFlags.length && i < limit && menuFlags[i] > -1; i++) {
                menuFlags[i] = -1;
            }
            levelIndex = nextLevel;
            setPlayMode(3);
        }
    }

    private static void queueLevelResources() {
        int usedCount = 0;
        int memberCount = 0;
        byte[] keptSlots = null;
        boolean rebuild = gameMode != 4;
        if (rebuild) {
            // Placeholder pass: next starts at 39 and is thrown away. Only whether each slot ends
            // up non-negative matters, to find slots the new level still uses.
            byte[] neededSlots = new byte[120];
            keptSlots = new byte[120];
            for (int i = 0; i < neededSlots.length; i++) {
                neededSlots[i] = -1;
                keptSlots[i] = -1;
            }
            assignSlots(neededSlots, 39, null, enemies);
            assignSlots(neededSlots, 39, null, switchList);
            assignSlots(neededSlots, 39, null, characterList);
            assignSlots(neededSlots, 39, null, groupedEnemies);
            assignSlots(neededSlots, 39, null, decals);
            assignSlots(neededSlots, 39, null, debris);
            assignSlots(neededSlots, 39, null, pickupList);
            assignSlots(neededSlots, 39, null, bulletList);
            assignSpriteObjectSlots(neededSlots, 39, null, objects);
            assignSlot(neededSlots, null, 39, player);
            // Unload sprites the new level no longer needs
            for (int i = 0; i < neededSlots.length; i++) {
                // A slot that is loaded but no longer needed is unloaded and marked -1 so it can
                // be reassigned below. Each still-needed slot counts one load entry.
                if (spriteSlots[i] >= 0 && neededSlots[i] < 0) {
                    sprites[spriteSlots[i]].release();
                    sprites[spriteSlots[i]] = null;
                    spriteSlots[i] = -1;
                } else if (neededSlots[i] >= 0) {
                    usedCount++;
                }
            }
            int freeSlot;
            // First empty sprite index at or above 39. Indices below 39 are never handed out here.
            for (freeSlot = 39; freeSlot < sprites.length && sprites[freeSlot] != null; freeSlot++) {
            }
            // Every slot starts in state 2; the switches' slots get state 4. The category-30-59
            // loop below picks between two entry kinds by this state.
            slotStates = new byte[spriteSlots.length];
            for (int i = 0; i < slotStates.length; i++) {
                slotStates[i] = 2;
            }
            int next = assignSlots(spriteSlots, freeSlot, null, enemies);
            next = assignSlotsWithStates(spriteSlots, slotStates, next, null, switchList);
            next = assignSlots(spriteSlots, next, null, characterList);
            next = assignSlots(spriteSlots, next, null, groupedEnemies);
            next = assignSlots(spriteSlots, next, null, decals);
            next = assignSlots(spriteSlots, next, null, debris);
            next = assignSlots(spriteSlots, next, null, pickupList);
            next = assignSlots(spriteSlots, next, null, bulletList);
            next = assignSpriteObjectSlots(spriteSlots, next, null, objects);
            assignSlot(spriteSlots, null, next, player);
            // Counts the leader, then the extras reported for the leader and levelHeader[8], then one
            // more when levelHeader[8] is non-negative, since a negative value means no partner.
            memberCount = 1 + Actor.countExtras(levelHeader[0] & 0xff, levelHeader[8]);
            if (levelHeader[8] >= 0) {
                memberCount++;
            }
        }
        int extraEntries = 1;
        int[][] tail;
        if (rebuild) {
            extraEntries++;
            tail = loadPages[7];
        } else {
            tail = loadPages[9];
        }
        // Size is usedCount slot loads, plus two entries per party member (a load and a kind-16
        // entry), plus the shared tail, plus one marker entry, or two when rebuilding. Any extra
        // entry written below would overflow this array.
        int[][] entries = new int[usedCount + (memberCount << 1) + tail.length + extraEntries][];
        int pos = 0;
        if (rebuild) {
            // Category-6 slots (60-89) are queued before the kind-18 marker with code 13. The
            // other categories are queued after it.
            for (int i = 60; i < 90; i++) {
                if (spriteSlots[i] >= 0 && (sprites[spriteSlots[i]] == null || keptSlots[i] >= 0)) {
                    entries[pos] = new int[6];
                    entries[pos][0] = 3;
                    // Converts the slot back to category and index, the inverse of assignSlot. For
                    // example, slot 65 gives category 6 and index 5.
                    entries[pos][1] = 4 + i / 30;
                    entries[pos][2] = i % 30;
                    entries[pos][3] = spriteSlots[i];
                    entries[pos][4] = -1;
                    entries[pos][5] = 9;
                    pos++;
                }
            }
        }
        entries[pos] = new int[2];
        entries[pos][0] = 18;
        entries[pos][1] = 13;
        pos++;
        if (rebuild) {
            for (int i = 0; i < 30; i++) {
                if (spriteSlots[i] >= 0 && (sprites[spriteSlots[i]] == null || keptSlots[i] >= 0)) {
                    entries[pos] = new int[6];
                    entries[pos][0] = 3;
                    entries[pos][1] = 4 + i / 30;
                    entries[pos][2] = i % 30;
                    entries[pos][3] = spriteSlots[i];
                    entries[pos][4] = -1;
                    entries[pos][5] = 2;
                    pos++;
                }
            }
            entries[pos] = new int[2];
            entries[pos][0] = 18;
            entries[pos][1] = 8;
            pos++;
            for (int i = 30; i < 60; i++) {
                if (spriteSlots[i] >= 0) {
                    if (slotStates[i] == 4) {
                        entries[pos] = new int[6];
                        entries[pos][0] = 3;
                        entries[pos][1] = 4 + i / 30;
                        entries[pos][2] = i % 30;
                        entries[pos][3] = spriteSlots[i];
                        entries[pos][4] = 0;
                        entries[pos][5] = 4;
                    } else {
                        entries[pos] = new int[6];
                        entries[pos][0] = 15;
                        entries[pos][1] = 4 + i / 30;
                        entries[pos][2] = i % 30;
                        entries[pos][3] = spriteSlots[i];
                        entries[pos][4] = 0;
                    }
                    pos++;
                }
            }
            for (int i = 90; i < 120; i++) {
                if (spriteSlots[i] >= 0 && (sprites[spriteSlots[i]] == null || keptSlots[i] >= 0)) {
                    entries[pos] = new int[6];
                    entries[pos][0] = 3;
                    entries[pos][1] = 4 + i / 30;
                    entries[pos][2] = i % 30;
                    entries[pos][3] = spriteSlots[i];
                    entries[pos][4] = -1;
                    entries[pos][5] = 2;
                    pos++;
                }
            }
            slotStates = null;
            int leader = levelHeader[0] & 0xff;
            entries[pos] = new int[6];
            entries[pos][0] = 3;
            entries[pos][1] = 18;
            // Party entries use member id times two, so leader 3 gives 6. levelHeader bytes are
            // masked with 0xff so ids 128-255 do not turn negative.
            entries[pos][2] = leader << 1;
            entries[pos][3] = 21;
            entries[pos][4] = levelHeader[2] & 0xff;
            entries[pos][5] = 9;
            pos++;
            entries[pos] = new int[3];
            entries[pos][0] = 16;
            entries[pos][1] = leader;
            entries[pos][2] = 0;
            pos++;
            byte partner;
            // A negative levelHeader[8] means no partner. The partner value is still compared against
            // party members below.
            if ((partner = levelHeader[8]) >= 0) {
                entries[pos] = new int[6];
                entries[pos][0] = 3;
                entries[pos][1] = 18;
                entries[pos][2] = partner << 1;
                entries[pos][3] = 22;
                entries[pos][4] = levelHeader[10] & 0xff;
                entries[pos][5] = 9;
                pos++;
                entries[pos] = new int[3];
                entries[pos][0] = 16;
                entries[pos][1] = partner;
                entries[pos][2] = 1;
                pos++;
            }
            for (int i = 0; i < Actor.memberIds.length; i++) {
                byte member;
                if ((member = Actor.memberIds[i]) != leader && member != partner) {
                    entries[pos] = new int[6];
                    entries[pos][0] = 3;
                    entries[pos][1] = 18;
                    entries[pos][2] = member << 1;
                    entries[pos][3] = -1;
                    entries[pos][4] = 0;
                    entries[pos][5] = 9;
                    pos++;
                    entries[pos] = new int[3];
                    entries[pos][0] = 16;
                    entries[pos][1] = member;
                    entries[pos][2] = 2;
                    pos++;
                }
            }
        }
        for (int i = 0; i < tail.length; i++) {
            entries[pos + i] = tail[i];
        }
        if (rebuild) {
            // Points the first tail entry at table 7 + levelIndex, the same table clearLevel
            // clears on a full clear. The tail rows come from loadPages, so this write changes
            // that stored row.
            entries[pos][1] = 7 + levelIndex;
            entries[pos][2] = 7 + levelIndex;
        }
        startPages(entries, true, 50, 100);
    }

    private static void shareSpriteFrames() {
        byte sourceIndex = spriteSlots[60];
        if (sourceIndex >= 0) {
            Sprite source;
            // The frame cache arrays are created on the source before sharing. The linked sprite
            // then uses the same arrays, so frames filled for one are seen by the other.
            if ((source = sprites[sourceIndex]).layerImages == null) {
                source.layerImages = new Image[source.layerCount][];
            }
            for (int i = 0; i < source.layerCount; i++) {
                if (source.layerImages[i] == null) {
                    source.layerImages[i] = new Image[source.frameCount];
                }
            }
            byte copyIndex;
            if ((copyIndex = spriteSlots[61]) >= 0) {
                // The second sprite reuses the first one's frame data
                Sprite copy;
                (copy = sprites[copyIndex]).altImages = source.altImages;
                copy.frameRects = source.frameRects;
                copy.layerImages = source.layerImages;
                copy.cellData = source.cellData;
                copy.groupStart = source.groupStart;
                copy.groupSize = source.groupSize;
                copy.groupFrames = source.groupFrames;
                copy.frameCount = source.frameCount;
                copy.groupFlags = source.groupFlags;
                copy.groupData = source.groupData;
                copy.layerCount = source.layerCount;
                copy.frameFlags = source.frameFlags;
                copy.hitRects = source.hitRects;
                copy.remap = source.remap;
                copy.colors = source.colors;
                copy.placeholder = source.placeholder;
            }
        }
    }

    private static int assignSlots(byte[] slots, int next, byte[][][] extraData, Actor[] list) {
        return assignSlotsWithStates(slots, null, next, null, list);
    }

    private static int assignSpriteObjectSlots(byte[] slots, int next, byte[][][] extraData, Actor[] list) {
        for (int i = 0; i < list.length; i++) {
            // Only type-34 objects with params[7] equal to 0 are given slots.
            if (list[i].kind == 34 && list[i].params[7] == 0) {
                next = assignSlot(slots, null, next, list[i]);
            }
        }
        return next;
    }

    private static int assignSlotsWithStates(byte[] slots, byte[] states, int next, byte[][][] extraData, Actor[] list) {
        for (int i = 0; i < list.length; i++) {
            next = assignSlot(slots, states, next, list[i]);
        }
        return next;
    }

    private static int assignSlot(byte[] slots, byte[] states, int next, Actor actor) {
        // Kinds 8 and 26 never get a sprite slot, and next is returned unchanged.
        if (actor.params[0] == 8) {
            return next;
        }
        if (actor.params[0] == 26) {
            return next;
        }
        // Kind 6 with type 0 takes the fixed slots 60 and 61, the pair that shareSpriteFrames
        // links. An existing assignment is kept, so a second such actor reuses the same pair.
        if (actor.params[0] == 6 && actor.kind == 0) {
            // This actor needs the two fixed slots 60 and 61
            for (int i = 0; i < 2; i++) {
                int slot = i + 60;
                if (slots[slot] < 0) {
                    slots[slot] = (byte) next++;
                    // Here next only skips occupied sprite slots while it is below 60. At 60 or
                    // above it takes the following index even if that sprite exists.
                    for (; next < 60 && sprites[next] != null; next++) {
                    }
                }
            }
            return next;
        }
        // Slots are grouped 30 per category, starting with category 4
        int slot = (actor.params[0] - 4) * 30 + actor.params[1];
        if (slots[slot] < 0) {
            slots[slot] = (byte) next++;
            for (; next < 60 && sprites[next] != null; next++) {
            }
        }
        // A list passed with states (the switches) marks its slots state 4: loaded whole.
        if (states != null) {
            states[slot] = 4;
        }
        return next;
    }

    static int getLinkValue(Actor actor) {
        int index = -1;
        switch (actor.kind) {
            case 10:
            case 11:
            case 17:
            case 20:
                index = 9;
                break;
            case 12:
                index = 10;
                break;
            case 13:
                index = 12;
                break;
            case 15:
                index = 16;
                break;
            case 21:
                index = 17;
                break;
            case 61:
                index = 12;
                break;
            case 62:
                index = 13;
                break;
            case 63:
                index = 12;
                break;
            case 302:
                index = 8;
                break;
            default:
                break;
        }
        // Types not listed return 0. Several types read the same parameter index, for example 13,
        // 61 and 63 all read params[12].
        if (index >= 0) {
            return actor.params[index];
        }
        return 0;
    }
    private static long lastTime;
    private static boolean stateFlag;
    static int sortMode;
    static Sprite[] regions;
    static Position[] positions;
    private static short[] shortTable;
    static byte[] regionIndex;
    static int movingCount;
    private static int specialCount;
    static Actor[] movingList;
    static int kindZeroCount;
    static Actor[] kindZeroList;
    static int kind50Count;
    static Actor[] kind50List;
    private static int highlightCount;
    private static Actor[] highlightList;
    private static int extraCount;
    private static Actor[] extraList;
    private static short[] auxShorts;
    static Actor focusActor;

    private static void markRegionTiles(boolean[][] marks, Actor[] list, int layer) {
        for (int i = 0; i < list.length; i++) {
            Actor actor = list[i];
            int index = getLinkValue(actor);
            if (actor.kind != 10 && actor.kind != 11 && actor.kind != 12 && actor.kind != 13 && actor.kind != 15
                    && actor.kind != 20 && actor.kind != 17) {
                if (actor.kind == 30) {
                    int target = actor.params[4];
                    // Layers are numbered 30 + params[1]. Kinds 30 and 21 take that number from
                    // the target actor they point to, not from their own params.
                    if (layer == 30 + actors[target].params[1]) {
                        Sprite region = sprites[spriteSlots[layer]];
                        markTileGroup(marks[index], region, actor.params[6], -1);
                        markTileGroup(marks[index], region, actor.params[7], -1);
                    }
                } else if (actor.kind == 34) {
                    if (layer == 30 + actor.params[1]) {
                        Sprite region = sprites[spriteSlots[layer]];
                        markTileGroup(marks[index], region, actor.params[2], -1);
                    }
                } else if (actor.kind == 21) {
                    int target = actor.params[0];
                    if (layer == 30 + actors[target].params[1]) {
                        Sprite region = sprites[spriteSlots[layer]];
                        markTileGroup(marks[index], region, actor.params[10], -1);
                    }
                } else if (actor.kind == 61) {
                    if (layer == 30 + actor.params[1]) {
                        Sprite region = sprites[spriteSlots[layer]];
                        // Only this link passes the actor's own layer index instead of -1.
                        markTileGroup(marks[index], region, actor.params[5], index);
                        markTileGroup(marks[index], region, actor.params[10], -1);
                        markTileGroup(marks[index], region, actor.params[11], -1);
                    }
                } else if (actor.kind == 62) {
                    if (layer == 30 + actor.params[1]) {
                        Sprite region = sprites[spriteSlots[layer]];
                        markTileGroup(marks[index], region, actor.params[9], -1);
                        markTileGroup(marks[index], region, actor.params[10], -1);
                        markTileGroup(marks[index], region, actor.params[11], -1);
                        markTileGroup(marks[index], region, actor.params[12], -1);
                    }
                } else if (actor.kind == 63 && layer == 30 + actor.params[1]) {
                    Sprite region = sprites[spriteSlots[layer]];
                    markTileGroup(marks[index], region, actor.params[8], -1);
                    markTileGroup(marks[index], region, actor.params[9], -1);
                    markTileGroup(marks[index], region, actor.params[10], -1);
                    markTileGroup(marks[index], region, actor.params[11], -1);
                }
            } else {
                int actorLayer = 30 + actor.params[1];
                // Kind 26 in params[0] is skipped. The marks.length check keeps marks[index] from
                // being read on an empty array.
                if (actor.params[0] != 26 && layer == actorLayer && marks.length > 0) {
                    Sprite region = sprites[spriteSlots[layer]];
                    // A non-negative params[4] marks tiles by index; otherwise params[5] is used
                    // as a link.
                    if (actor.params[4] >= 0) {
                        markTileBits(marks[index], region, actor.params[4], -1);
                    } else {
                        markTileGroup(marks[index], region, actor.params[5], -1);
                    }
                }
            }
        }
    }

    // Map width in pixels (mapData[0].length is the x extent).
    private static int getMapWidth() {
        if (mapData != null && mapData[0] != null) {
            return columnsToPixels(mapData[0].length);
        }
        return 0;
    }

    // Map height in pixels (mapData[0][0].length is the y extent).
    private static int getMapHeight() {
        if (mapData != null && mapData[0] != null) {
            // This assumes mapData[0][0] exists once mapData[0] does.
            return rowsToPixels(mapData[0][0].length);
        }
        return 0;
    }

    private static void resetDrawLists(boolean clear) {
        allActorCount = 0;
        enemyListCount = 0;
        specialCount = 0;
        visiblePlayerCount = 0;
        visiblePlatformCount = 0;
        drawCount = 0;
        interactCandidateCount = 0;
        // Counts are always reset. Clearing the slots also drops the references the lists held.
        if (clear) {
            for (int i = 0; i < allActors.length; i++) {
                allActors[i] = null;
            }
            for (int i = 0; i < enemyList.length; i++) {
                enemyList[i] = null;
            }
            for (int i = 0; i < visiblePlayers.length; i++) {
                visiblePlayers[i] = null;
            }
            for (int i = 0; i < visiblePlatforms.length; i++) {
                visiblePlatforms[i] = null;
            }
            for (int i = 0; i < interactCandidates.length; i++) {
                interactCandidates[i] = null;
            }
            for (int i = 0; i < drawList.length; i++) {
                drawList[i] = null;
            }
        }
    }

    static void addToDrawList(Actor actor) {
        // Once 110 actors are listed, later calls change nothing, not even the actor's sortKey.
        if (allActorCount < 110) {
            if (actor.kind == 5) {
                actor.sortKey = computeSortKey(actor, actor.params[40]);
            } else {
                actor.sortKey = computeSortKey(actor, sortMode);
            }
            // Kind 21 still gets a sort key but never enters allActors. It may still be added to
            // enemyList.
            if (actor.kind != 21) {
                allActors[allActorCount++] = actor;
            }
            // Kinds 5, 62, 87 and linked kind 21 go to enemyList; all other kinds are checked for
            // the smaller lists.
            if (actor.kind != 5 && (actor.kind != 21 || !Actor.isLinked(actor)) && actor.kind != 62 && actor.kind != 87) {
                if (actor.kind == 0) {
                    if (visiblePlayerCount < 15) {
                        visiblePlayers[visiblePlayerCount++] = actor;
                        return;
                    }
                    return;
                }
                if (actor.kind == 50) {
                    if (visiblePlatformCount < 20) {
                        if (actor.params[21] != 0) {
                            visiblePlatforms[visiblePlatformCount++] = actor;
                            return;
                        }
                        // The actor was already stored at allActorCount - 1. It is cleared and the
                        // count taken back, so a kind 50 actor with params[21] == 0 is not drawn.
                        allActors[--allActorCount] = null;
                        return;
                    }
                    return;
                }
                // Highlighted means: kind 15 or 1 with params[8] == 1, kind 61 with params[13] ==
                // 1, or kind 13 when Actor.isFlagged holds.
                boolean highlighted = !((actor.kind != 15 && actor.kind != 1 || actor.params[8] != 1)
                        && (actor.kind != 61 || actor.params[13] != 1)
                        && (actor.kind != 13 || !Actor.isFlagged(actor)));
                if (highlighted && interactCandidateCount < 20) {
                    interactCandidates[interactCandidateCount++] = actor;
                }
            } else {
                // Each side list has its own cap (15, 20, 20, 40). Past it the actor is left out
                // of that list, but it stays in allActors.
                if (enemyListCount < 40) {
                    enemyList[enemyListCount++] = actor;
                }
                if (actor.kind == 5) {
                    // specialCount counts kind 5 actors even after enemyList is full.
                    specialCount++;
                    return;
                }
            }
        }
    }

    // Mode 0 orders by row then column; other modes order by layer then column.
    private static int computeSortKey(Actor actor, int mode) {
        int key;
        if (mode == 0) {
            if ((actor.kind != 10 && actor.kind != 11 && actor.kind != 13 && actor.kind != 17 || actor.params[7] != 1)
                    && (actor.kind != 15 || actor.params[15] != 1)) {
                if (actor.kind == 16 && actor.params[3] >= 0) {
                    Actor owner = actors[actor.params[3]];
                    // Positions carry 14 fraction bits, so >> 14 gives the whole cell. The key is
                    // row * 64 + column; y = 10 and x = 3 give 643. Row order holds only while
                    // columns stay below 64. The + 1 puts the child just after its owner.
                    key = (owner.position.y >> FP_SHIFT << 6) + (owner.position.x >> FP_SHIFT) + 1;
                } else if (actor.kind == 302 && actor.params[3] == 1 || actor.kind == 63) {
                    // Here the row counts only twice, and params[9] is added as an offset.
                    key = (actor.position.y >> FP_SHIFT << 1) + (actor.position.x >> FP_SHIFT) + actor.params[9];
                } else if (actor.kind == 0) {
                    key = Actor.baseSortKey(actor);
                } else if (actor.kind == 21 && actor.params[9] <= 0 && actor.params[19] == 1) {
                    Actor owner = actors[actor.params[0]];
                    // This also overwrites the owner's sortKey, as a side effect on another actor.
                    owner.sortKey = owner.position.x >> FP_SHIFT;
                    key = owner.position.x >> FP_SHIFT;
                } else if (actor.kind == 69) {
                    key = Actor.customSortKey(actor);
                } else {
                    key = (actor.position.y >> FP_SHIFT << 6) + (actor.position.x >> FP_SHIFT);
                }
            } else {
                // Adding 360 rows and 640 columns pushes these actors past the ordinary keys of
                // normal rows, so they sort last.
                key = ((actor.position.y >> FP_SHIFT) + 360 << 6) + (actor.position.x >> FP_SHIFT) + 640;
            }
        } else {
            int drawLayer;
            if (actor.kind != 10 && actor.kind != 11 && actor.kind != 12 && actor.kind != 13 && actor.kind != 17) {
                if (actor.kind == 15) {
                    if (actor.params[15] == 1) {
                        drawLayer = 11;
                    } else {
                        drawLayer = actor.params[12];
                    }
                } else if (actor.kind == 50) {
                    drawLayer = actor.params[10];
                } else if (actor.kind != 62 && actor.kind != 63) {
                    if (actor.kind == 16 && actor.params[3] >= 0) {
                        Actor owner = actors[actor.params[3]];
                        if (owner.params[7] == 1) {
                            drawLayer = 11;
                        } else {
                            drawLayer = owner.params[8];
                        }
                    } else if (actor.kind == 0) {
                        drawLayer = 5;
                    } else if (actor.kind == 301) {
                        drawLayer = 6;
                    } else if (actor.kind == 303) {
                        drawLayer = 8;
                    } else if (actor.kind == 5) {
                        drawLayer = actor.params[9];
                    } else if (actor.kind != 1 && actor.kind != 3) {
                        if (actor.kind == 69) {
                            drawLayer = actor.params[1];
                        } else if (actor.kind == 302) {
                            drawLayer = actor.params[9];
                        } else {
                            drawLayer = 1;
                        }
                    } else {
                        drawLayer = actor.params[15];
                    }
                } else {
                    drawLayer = actor.params[4];
                }
            } else if (actor.params[7] == 1) {
                drawLayer = 11;
            } else {
                drawLayer = actor.params[8];
            }
            // The layer weighs 1024 per step; layer 5 at column 100 gives 5220. Columns of 1024 or
            // more would run into the next layer.
            key = (drawLayer << 10) + (actor.position.x >> FP_SHIFT);
        }
        return key;
    }

    // Quicksort of the draw list by sort key.
    private static void sortDrawList(int low, int high) {
        int left = low;
        int right = high;
        // The parse is (left + right) >> 1, so the pivot is the middle slot. The range must hold
        // at least one entry (low <= high) and every slot in it must be non-null.
        int pivot = allActors[left + right >> 1].sortKey;
        while (true) {
            if (left < high && allActors[left].sortKey < pivot) {
                left++;
                continue;
            }
            for (; right > low && allActors[right].sortKey > pivot; right--) {}
            if (left <= right) {
                Actor swap = allActors[left];
                allActors[left] = allActors[right];
                allActors[right] = swap;
                left++;
                right--;
            }
            if (left >= right) {
                if (low < right) {
                    sortDrawList(low, right);
                }
                if (high > left) {
                    sortDrawList(left, high);
                }
                return;
            }
        }
    }

    private static void addVisible(Actor[] list, int count) {
        if (list != null) {
            for (int i = 0; i < count; i++) {
                int y = list[i].position.y >> FP_SHIFT;
                int size;
                if (list[i].kind != 10 && list[i].kind != 15) {
                    size = 50;
                } else {
                    // Kinds 10 and 15 use a larger box. When params[4] == 14 the test point moves
                    // 60 up.
                    size = 80;
                    if (list[i].params[4] == 14) {
                        y -= 60;
                    }
                }
                // An always-visible kind 5 skips the screen test. Kind 16 passes only with
                // params[4] == 1.
                if (list[i].kind == 5 && Actor.isAlwaysVisible(list[i])
                        || (list[i].kind != 16 || list[i].params[4] == 1) && isOnScreen(list[i].position.x >> FP_SHIFT, y, size, size)) {
                    addToDrawList(list[i]);
                }
            }
        }
    }

    // Map size in tiles to pixels; tiles are 16 pixels on a side.
    private static int columnsToPixels(int count) {
        return count << 4;
    }

    private static int rowsToPixels(int count) {
        return count << 4;
    }
	private static boolean isAnimating;
	private static int textSpeed;
	private static int[] auxValues;
	private static int stepCount;
	static byte[] dataBytes;
	private static int[] deferredPaint;
	private static int deferredCount;
	private static int actors5Count;
	private static Actor[] actors5;
	private static int lookX;
	private static int lookY;
	private static int cachedCursorX;
	private static int cachedCursorRow;
	private static byte wordY;
	private static int wordGap;
	private static int textOffset;
	private static int[] pageLimit;
	private static byte layoutX;
	private static int revealPos;
	private static int lastTypeTick;
	private static byte[] layerIds;

	private static void drawActorsAndHud(Graphics g) {
		clearSlots();
		for (int index = 0; index < allActorCount; ++index) {
			if (screenId == 12) {
				if (allActors[index].kind == 0 && allActors[index].params[11] != 0 || allActors[index].kind == 5 && allActors[index].params[46] != 0) {
					// painted later, above the effects
					if (overFxCount < 49) {
						overFxIndices[overFxCount++] = index;
					}
					else {
						new StringBuffer().append("WARNING limit of objects to be painted Over FX is exceeded ")
								.append(overFxCount + 1).toString();
					}
				}
				else {
					allActors[index].paint(g, true);
				}
			}
			else {
				allActors[index].paint(g, true);
			}
		}
		if (Actor.playerState == 11) {
			switch (Actor.mode) {
				case 0: {
					effects[25].setY(30 + (effects[25].y >> FP_SHIFT));
					effects[25].paint(g);
					break;
				}
			}
		}
		for (int objIndex = 0; objIndex < objects.length; ++objIndex) {
			Actor obj = objects[objIndex];
			if (obj.kind == 22) {
				// World fixed-point coordinates minus the camera give screen pixels.
				Actor.drawShape(g, obj.params, (obj.position.x >> FP_SHIFT) - (cameraLeft >> FP_SHIFT), (obj.position.y >> FP_SHIFT) - (cameraTop >> FP_SHIFT));
			}
			else if (obj.kind == 27) {
				Actor.drawSpecial(g, obj);
			}
		}
		if (!hideHud) {
			// This scales to the 140 px bar; 50 of 100 fills 70 px.
			int hpWidth = 140 * (player.params[13] >> FP_SHIFT) / (player.params[17] >> FP_SHIFT);
			g.setColor(0);
			g.fillRect(40, 0, 140, 11);
			g.setColor(56593);
			g.fillRect(40, 0, hpWidth, 11);
			// This branch is for modes other than 0 and 1; the next one is for modes 0 and 1.
			if ((3 & 1 << Actor.mode) == 0) {
				if (leftSoftTouched) {
					sprites[11].draw(g, 3, 0, 0, 0);
				}
				else {
					sprites[11].draw(g, 2, 0, 0, 0);
				}
			}
			if ((3 & 1 << Actor.mode) != 0) {
				int mpWidth = 140 * (player.params[15] >> FP_SHIFT) / (player.params[18] >> FP_SHIFT);
				g.setColor(0);
				g.fillRect(40, 11, 140, 11);
				g.setColor(26316);
				g.fillRect(40, 11, mpWidth, 11);
				if ((mpWidth = 140 * (player.params[14] >> FP_SHIFT) / (player.params[18] >> FP_SHIFT)) > 0) {
					g.setColor(16380162);
					g.fillRect(40, 11, mpWidth, 11);
				}
				if (leftSoftTouched) {
					sprites[11].draw(g, 1, 0, 0, 0);
				}
				else {
					sprites[11].draw(g, 0, 0, 0, 0);
				}
			}
			sprites[3].draw(g, 8, 0, 0, 0);
		}
		if (markedTarget != null && gameState == 0 && Actor.playerState != 10) {
			effects[1].paint(g);
		}
		if (bannerState[0] != 0) {
			sprites[3].draw(g, 10, 2, 50, 0);
			fontSprites[0].setPalette(0);
			drawText(g, fontSprites, null, 1, 7, 0, 25, 50, 4);
		}
		int rect[] = getFrameRect(sprites[0], 2);
		int buttonHeight = rect[3] - rect[1];
		rect = getFrameRect(sprites[0], 14);
		int barHeight = rect[3] - rect[1];
		// The letterbox bars slide in from the top, and they are mirrored at the bottom while no
		// dialog is showing.
		if (letterboxHeight > 0) {
			sprites[0].draw(g, 2, 320, letterboxHeight - buttonHeight, 0);
			sprites[0].draw(g, 14, 0, letterboxHeight - buttonHeight - barHeight, 0);
			if (!dialogShowing) {
				sprites[0].draw(g, 2, 320, 360 - letterboxHeight + 2, 0);
				sprites[0].draw(g, 14, 0, 360 - letterboxHeight + buttonHeight, 0);
			}
		}
		switch (gameState) {
			case 3:
			case 4:
			case 1: {
				switch (script[commandPos] & 255) {
					case 171:
					case 178: {
						if (dialogOpen) {
							int[] buttonRect = getFrameRect(sprites[0], 2);
							int buttonWidth = buttonRect[3] - buttonRect[1];
							int nameHeight = 1 + abs(getTileValue(sprites[20], 3, 0));
							int nameY = 360 - (textBoxHeight + 18) - nameHeight;
							int yOffset = 9 + nameY;
							int xOffset = 0;
							switch (dialogStage) {
								case 0: {
									if ((flagBits & 16) != 0 && dialogWaitTimer != -1) {
										nextRandom();
										// The first call's value is discarded.
										xOffset = -1 + (1 + (nextRandom() % 2));
									}
									break;
								}
								default:
									break;
							}
							sprites[0].draw(g, 2, 320, nameY - buttonWidth + 1, 0);
							sprites[0].draw(g, 14, 0, nameY, 0);
							int charFrame = frameTable[speakerPortrait][0] + 5;
							sprites[3].draw(g, charFrame, 0, nameY + xOffset, 0);
							int[] charRect = effects[2].getBounds();
							int namePanelWidth = charRect[2] - charRect[0];
							if (dialogStage == 1) {
								int flags = 4 | 8;
								if (pageRevealed) {
									flags |= 2;
								}
								// The reset bit is consumed, so it applies to one frame only.
								if (dialogLayoutReset) {
									flags |= 1;
									dialogLayoutReset = false;
								}
								int result;
								if (isAnimating) {
									// typewriter text: reveals the current page a little more each frame
									Sprite[] fonts = dialogFonts;
									Sprite font = activeSprite;
									int textGroup = dialogTextTable;
									int textLine = dialogTextIndex;
									int fontIndex = dialogFontIndex;
									int boxHeight = textBoxHeight;
									int page = dialogPage;
									int speed = textSpeed;
									int align = 4;
									int boxWidth = 622 - namePanelWidth;
									int lineX = 9;
									// Layout state is rebuilt when the text or line changes, or
									// when bit 1 asks for a reset.
									if (textGroup != layoutTable || textLine != layoutEntry || (flags & 1) != 0) {
										layoutPage = 0;
										layoutLine = 0;
										layoutTable = textGroup;
										layoutEntry = textLine;
										curFont = (byte) fontIndex;
										lineSpacing = fonts[fontIndex].getLineHeight();
										curStyle = 0;
										curArg = 0;
									}
									int textStart = getCharOffset(textGroup, textLine);
									int textLength = getRemainder(textGroup, textLine, textStart);
									byte[] column = textTableBytes[textGroup];
									int status = 0;
									int layoutStart = layoutPage == 0 ? textStart : breakPos[pageFirstLine[layoutPage]] + 1;
									int baseX = lineX;
									int baseY = yOffset;
									Sprite.setGraphics(g);
									// Pages before layoutPage are already laid out and are not
									// recomputed.
									if (page >= layoutPage) {
										layoutText(fonts, font, column, layoutStart, layoutPage == 0 ? textLength : textStart + textLength - layoutStart, boxWidth, boxHeight, page);
									}
									// Lines from pageFirstLine[page] up to lineEnd - 1 belong to this
									// page.
									int lineEnd = pageFirstLine[page + 1];
									if ((flags & 1) != 0) {
										if ((flags & 8) != 0) {
											revealPos = pageFirstLine[page];
										}
										else {
											revealPos = layoutStart + speed;
										}
									}
									// This runs after the bit-1 reset, so when both bits are set
									// the jump to the end of the page wins.
									if ((flags & 2) != 0) {
										if ((flags & 8) != 0) {
											revealPos = lineEnd;
										}
										else {
											revealPos = breakPos[lineEnd - 1];
										}
									}
									// This centres the page vertically; a box 100 high with a page
									// 60 high starts 20 below yOffset.
									int lineY = yOffset + ((boxHeight - pageHeight[page]) >> 1);
									if ((flags & 4) != 0) {
										// Bit 4 starts from the vertical centre and moves up one
										// line height for each revealed line, so text grows upward
										// as it appears. Taking the larger y stops it from ever
										// rising above the centred position.
										int bottomY = baseY + (((boxHeight - pageHeight[page]) >> 1) + (pageHeight[page] >> 1));
										for (int line = pageFirstLine[page]; line < pageFirstLine[page + 1]; line++) {
											int lineStart = line == 0 ? textStart : breakPos[line - 1] + 1;
											// With bit 8, revealPos counts whole lines; without it,
											// revealPos is a character offset into the text.
											if ((flags & 8) != 0 ? revealPos < line : revealPos < lineStart) {
												break;
											}
											bottomY -= lineSpacing + getFontHeight(fonts[lineFonts[line]]);
										}
										if (bottomY > lineY) {
											lineY = bottomY;
										}
									}
									// These are saved here and restored once the page is drawn.
									byte savedLayout = curArg;
									curArg = pageStartArg[page];
									byte savedFont = curFont;
									curFont = pageStartFont[page];
									fonts[curFont].setPalette(pageStartStyle[page]);
									for (int line = pageFirstLine[page]; line < lineEnd; line++) {
										// Because align is 4, neither branch runs and every line
										// starts at baseX.
										if ((align & 8) != 0) {
											lineX = baseX + boxWidth - lineWidth[line];
										}
										else if ((align & 1) != 0) {
											lineX = baseX + ((boxWidth - lineWidth[line]) >> 1);
										}
										int lineStart = line == 0 ? textStart : breakPos[line - 1] + 1;
										int length;
										if ((flags & 8) != 0) {
											if (revealPos < line) {
												break;
											}
											length = breakPos[line] - lineStart;
										}
										else {
											if (revealPos < lineStart) {
												break;
											}
											// In character mode the run is clamped so it never
											// passes the end of its line.
											if ((length = revealPos - lineStart) > breakPos[line] - lineStart) {
												length = breakPos[line] - lineStart;
											}
										}
										// This offsets each line by the difference between its
										// font's advance and the page font's advance.
										drawTextLine(fonts, font, column, lineStart, length, lineX, lineY + (getFontHeight(fonts[lineFonts[line]]) - getFontHeight(fonts[curFont])));
										if (line < lineEnd - 1) {
											lineY += lineSpacing + getFontHeight(fonts[lineFonts[line]]);
										}
									}
									if ((flags & 8) != 0) {
										// A tick that has gone backwards only resyncs, with no
										// reveal. Otherwise one more line appears every speed
										// ticks.
										if (lastTypeTick > animTick) {
											lastTypeTick = animTick;
										}
										else if (animTick - lastTypeTick >= speed) {
											revealPos++;
											lastTypeTick = animTick;
										}
										if (revealPos >= lineEnd) {
											revealPos = lineEnd;
											status = 2;
										}
									}
									else if ((revealPos += speed) >= breakPos[lineEnd - 1]) {
										revealPos = breakPos[lineEnd - 1];
										status = 2;
									}
									curArg = savedLayout;
									curFont = savedFont;
									// Status bit 1 means this page reaches the end of the text;
									// bit 2 means the page is fully revealed.
									if (pageEnd[page + 1] == textStart + textLength) {
										status |= 1;
									}
									result = status;
								}
								else {
									result = paintLines(g, dialogFonts, activeSprite, dialogTextTable, dialogTextIndex, dialogFontIndex, 9, yOffset, 622 - namePanelWidth, textBoxHeight, dialogPage, 4) ? 1 : 0;
									// Without animation the whole page is drawn at once, so bit 2
									// is always set.
									result |= 2;
								}
								lastPageShown = (result & 1) != 0;
								// The continue marker shows only once the page is fully revealed.
								if (pageRevealed = (result & 2) != 0) {
									effects[2].setPosition(620, 360 - textBoxHeight - 20 - 18 - nameHeight);
									effects[2].paint(g);
								}
							}
						}
						// Particles are drawn last, even when the dialog returns early.
						drawParticles(g);
						return;
					}
					default:
						break;
				}
				break;
			}
		}
		drawParticles(g);
	}

	static void drawBackground() {
		Graphics g = backBuffer;
		byte parallaxX = levelHeader[6];
		byte parallaxY = levelHeader[7];
		// Parallax is a percentage of the camera's pixel position; at 1000 px and 50, the layer
		// offset is 500.
		int nx = (cameraLeft >> FP_SHIFT) * parallaxX / 100;
		int ny = (cameraTop >> FP_SHIFT) * parallaxY / 100;
		sprites[layerSpriteIds[0] & 255].setPalette(levelHeader[2] & 255);
		final int mapType = tileLayerCount;
		// Layer 1's palette is set only for map types above 1.
		if (mapType > 1) {
			sprites[layerSpriteIds[1] & 255].setPalette(levelHeader[10] & 255);
		}
		drawTileLayer(g, mapData[0], sprites[layerSpriteIds[0] & 255], nx, ny, 0, 0, 640, 360);
		drawActorsAndHud(backBuffer);
		drawOverlay();
	}

	// The actors drawActorsAndHud put off on screen 12 are painted now, above the effects.
	private static void drawOverlay() {
		for (int i = 0; i < overFxCount; i++) {
			allActors[overFxIndices[i]].paint(backBuffer, true);
		}
	}

	static void spawnParticles() {
		if (!disableEffects && activeNotices < 2) {
			int amount = 0;
			int xpos = 0;
			int ypos = 0;

			for (int slot = 0; slot < 2; slot++) {
				// A slot with negative state is free. There are at most two notices, placed at x
				// 0..639 and y 45..314 with amount 7..10 when the random value is nonnegative.
				if (particleSlots[slot].animation < 0) {
					int rand = nextRandom() % 640;
					xpos = rand;
					rand = 45 + nextRandom() % 270;
					ypos = rand;
					rand = 7 + nextRandom() % 4;
					amount = rand;

					particleSlots[slot].setPosition(xpos, ypos);
					particleSlots[slot].start(amount);
					activeNotices++;
				}
			}
		}
	}

	private static void drawParticles(Graphics g) {
		if (!disableEffects && activeNotices > 0) {
			for (int slot = 0; slot < 2; slot++) {
				if (particleSlots[slot].animation >= 0) {
					particleSlots[slot].paint(g);
				}
			}
		}
	}

	static void setCameraBehavior(int id) {
		if (id == 2) {
			updateCameraScroll(false);
		}
		// Behavior 99 is locked; no later id replaces it. Id 2 still updates the scroll first.
		if (cameraBehavior == 99) {
			return;
		}
		cameraBehavior = id;
		aux = 0;
		// Mode 4 records the camera position it started from.
		if (cameraBehavior == 4) {
			frozenLeft = cameraLeft;
			frozenTop = cameraTop;
		}
	}

	static void setFocus(Actor target) {
		if (target != null) {
			cameraTarget = target;
			updateFocusOffset(0, 0);

			setCameraBehavior(1);
		}
	}

	static void focusOn(Actor target, int aim) {
		focusAt(target, aim, 0, 0);
	}

	static void focusAt(Actor target, int duration, int topEdge, int cx) {
		if (target != null) {
			cameraTarget = target;

			// The current camera position is kept as the start of the move, and the timer
			// restarts.
			camDuration = duration;
			camTimer = 0;
			camFromX = cameraLeft;
			camFromY = cameraTop;

			updateFocusOffset(topEdge, 0);

			setCameraBehavior(0);
		}
	}

	private static void setCameraTarget(int cx, int cy, int duration) {
		camDuration = duration;
		camTimer = 0;
		camFromX = cameraLeft;
		camFromY = cameraTop;

		focusOffsetX = cx;
		focusOffsetY = cy;
		focusPointX = cx;
		focusPointY = cy;

		setCameraBehavior(5);
	}

	private static void updateFocusOffset(int topEdge, int cx) {
		if (cameraTarget != null) {
			if (cameraTarget.kind == 0) {
				focusOffsetX = Actor.toWorldX(topEdge);
				focusOffsetY = Actor.toWorldY(cx);
				return;
			}
			int box[] = cameraTarget.position.getBounds();

			// The shift applies to the whole difference, because << binds looser than -. With x at
			// 100 px and bounds [10, 0, 50, ...], this gives (100 - 10 - 20) << 14, the
			// fixed-point target that centres the body.
			focusOffsetX = (cameraTarget.position.x >> FP_SHIFT) - box[0] - ((box[2] - box[0]) >> 1) << FP_SHIFT;
			focusOffsetY = (cameraTarget.position.y >> FP_SHIFT) - box[1] - ((box[3] - box[1]) >> 1) << FP_SHIFT;
		}
	}

	static void updateCameraScroll(boolean viaDefaultCamera) {
		// Speed is recomputed only when forced or when both speeds have reached zero. It is 1/200
		// of the distance, so 200 px away (200 << 14) gives 16384, one pixel.
		if (viaDefaultCamera || momentumX == 0 && momentumY == 0) {
			// half the screen size (320 x 180) in fixed point
			int dxraw = cameraTarget.position.x - 5242880;
			int dyraw = cameraTarget.position.y - 2949120;

			int dx = dxraw - followLeft;
			int dy = dyraw - followTop;

			momentumX = abs(dx / 200);
			momentumY = abs(dy / 200);
		}
	}
/**
 * Fixed-point scale: 1.0 is 16384 (1 << 14), so 640 pixels is 640 << 14.
 */
    // Coordinates are fixed point with 14 fractional bits.
    private static final int FP_SHIFT = 14;
    /**
     * The four direction masks use disjoint bits (258 = 256 | 2, 16388 = 16384 | 4 and so on), so
     * they can be OR'd into one value and tested separately with &.
     */
    private static final int MAP_DIR_UP = 258;
    private static final int MAP_DIR_DOWN = 16388;
    private static final int MAP_DIR_LEFT = 4112;
    private static final int MAP_DIR_RIGHT = 1032;
    private static boolean videoSeenFlag;


    private static int cameraMargin;
    private static Actor mainActor;
    static short[][] levelRects;

    private static short[] flagIds;

    private static Image backgroundImage;
    private static Image overlayImage;
    private static boolean suspended;

    private static int elapsed;
    static int pendingLookDir;
    private static int momentumY;
    private static int latchedScrollDir;

    private static int stackTop;
    private static int currentAction;
    private static int lastFlagIndex;
    private static int afterAction;
    private static RecordStore recordStore;

    /**
     * Positions are fixed point; 320 and 180 are half the 640x360 view, so a target position minus
     * these puts the target at screen centre. The offsets easeOffsetX/easeOffsetY and focusOffsetX/focusOffsetY
     * are subtracted from a base position at the end.
     */
    private static void updateCamera() {
        // Modes 4 and 99 leave the camera exactly where it is.
        if (cameraBehavior == 4) {
            return;
        }

        if (cameraBehavior == 99) {
            return;
        }

        checkTriggers(cameraTarget);
        if (cameraBehavior == 5 || cameraTarget != null) {
            int boundX = 96 << FP_SHIFT;
            int boundY = 54 << FP_SHIFT;
            int moveAmount = 0;
            int moveAmountY = 0;
            // Rebuilds last frame's base position plus cursor offset from the final camera value,
            // which was base minus both offsets.
            int lastX = cameraLeft + (easeOffsetX + focusOffsetX);
            int lastY = cameraTop + (easeOffsetY + focusOffsetY);
            if (cameraBehavior == 1 && cameraTarget.kind == 0 && (Actor.playerState == 7 && Actor.mode != 8 || Actor.playerState == 10) || pendingLookDir >= 0
                    || Actor.mount != null && Actor.mount.params[7] != -1) {
                setCameraBehavior(2);
            }

            if (cameraBehavior == 5) {
                cameraLeft = (focusPointX - 320) << FP_SHIFT;
                cameraTop = (focusPointY - 180) << FP_SHIFT;
            } else if (cameraBehavior == 1 && cameraTarget.kind == 0) {
                momentumX = 0;
                momentumY = 0;
                int dt = (int) frameDelta;
                if (layerMode == 0) {
                    if ((scrollDirs & MAP_DIR_UP) != 0) {
                        // Scrolls at 200 pixels per second: dt = 50 ms gives (10000 << 14) / 1000
                        // = 163840, i.e. 10 pixels. The product fits in an int only while dt is at
                        // most 655 ms.
                        followTop -= ((dt * 200) << FP_SHIFT) / 1000;
                    } else if ((scrollDirs & MAP_DIR_DOWN) != 0) {
                        followTop += ((dt * 200) << FP_SHIFT) / 1000;
                    }
                }
                if ((scrollDirs & MAP_DIR_LEFT) != 0) {
                    followLeft += ((dt * 200) << FP_SHIFT) / 1000;
                } else if ((scrollDirs & MAP_DIR_RIGHT) != 0) {
                    followLeft -= ((dt * 200) << FP_SHIFT) / 1000;
                }
                int deadZoneTargetX = cameraTarget.position.x - (320 << FP_SHIFT);
                int deadZoneTargetY = cameraTarget.position.y - (180 << FP_SHIFT);
                int diffX = deadZoneTargetX - followLeft;
                int diffY = deadZoneTargetY - followTop;
                int dragLimitX = 0;
                int dragLimitY = 0;
                // Dead zone of about 63.6 pixels in fixed point: the camera moves only by the
                // amount the target lies beyond it.
                int maxJump = 1042022;
                int maxJumpY = 1042022;
                scrollDirs = 0;
                if (diffX > maxJump) {
                    followLeft += diffX - maxJump;
                    if ((scrollDirs & MAP_DIR_RIGHT) == 0) {
                        scrollDirs |= MAP_DIR_LEFT;
                    }
                } else if (diffX < (-maxJump)) {
                    followLeft += diffX + maxJump;
                    if ((scrollDirs & MAP_DIR_LEFT) == 0) {
                        scrollDirs |= MAP_DIR_RIGHT;
                    }
                }
                if (layerMode == 0 && (Actor.playerState != 9 || Actor.facing == MAP_DIR_UP || Actor.facing == MAP_DIR_DOWN)) {
                    if (diffY > maxJumpY) {
                        followTop += diffY - maxJumpY;
                        if ((scrollDirs & MAP_DIR_UP) == 0) {
                            scrollDirs |= MAP_DIR_DOWN;
                        }
                    } else if (diffY < (-maxJumpY)) {
                        followTop += diffY + maxJumpY;
                        if ((scrollDirs & MAP_DIR_DOWN) == 0) {
                            scrollDirs |= MAP_DIR_UP;
                        }
                    }
                }
                // A new direction sharing no bit with the latched one cancels the latch instead of
                // reversing it.
                if (latchedScrollDir != 0 && scrollDirs != 0 && (latchedScrollDir & scrollDirs) == 0 && Actor.playerState != 2) {
                    scrollDirs = 0;
                    latchedScrollDir = 0;
                    elapsed = 0;
                }
                if (scrollDirs != 0 && Actor.playerState != 2) {
                    latchedScrollDir = scrollDirs;
                    elapsed = 0;
                }
                // The latched direction survives into the next frame, where the checks at the top
                // keep scrolling that way at 200 pixels per second.
                scrollDirs = latchedScrollDir;
                if (layerMode == 2) {
                    followTop = cameraTarget.position.y - (180 << FP_SHIFT);
                }
                cameraLeft = followLeft;
                cameraTop = followTop;
            } else if ((cameraBehavior != 2 && cameraBehavior != 3) || cameraTarget.kind != 0) {
                cameraLeft = cameraTarget.position.x - (320 << FP_SHIFT);
                cameraTop = cameraTarget.position.y - (180 << FP_SHIFT);
            } else {
                int chaseDt = (int) frameDelta;
                int maxSpeedX;
                int maxSpeedY;
                if (pendingLookDir >= 0 || (Actor.mount != null && Actor.mount.params[7] != -1) || Actor.playerState == 10 || cameraBehavior == 3 || (Actor.playerState == 7 && Actor.mode != 2)) {
                    maxSpeedX = ((chaseDt * 200) << FP_SHIFT) / 1000;
                    maxSpeedY = maxSpeedX;
                } else {
                    // Otherwise the step is capped by momentum times chaseDt. Momentum is cleared on
                    // any axis already within reach.
                    maxSpeedX = momentumX * chaseDt;
                    maxSpeedY = momentumY * chaseDt;
                }
                int chaseTargetX = cameraTarget.position.x - (320 << FP_SHIFT);
                int chaseTargetY = cameraTarget.position.y - (180 << FP_SHIFT);
                int stepX = chaseTargetX - followLeft;
                int stepY = chaseTargetY - followTop;
                if (stepX > maxSpeedX) {
                    stepX = maxSpeedX;
                } else if (stepX < (-maxSpeedX)) {
                    stepX = -maxSpeedX;
                } else {
                    momentumX = 0;
                }
                if (stepY > maxSpeedY) {
                    stepY = maxSpeedY;
                } else if (stepY < (-maxSpeedY)) {
                    stepY = -maxSpeedY;
                } else {
                    momentumY = 0;
                }
                if (stepX > 0 || stepX < 0) {
                    followLeft += stepX;
                }
                if (stepY > 0 || stepY < 0) {
                    followTop += stepY;
                }
                cameraLeft = followLeft;
                cameraTop = followTop;
                setCameraBehavior(1);
            }
            // Keeps the follow position in step outside mode 1, so entering mode 1 starts from the
            // current camera position rather than a stale one.
            if (cameraBehavior != 1) {
                followLeft = cameraLeft;
                followTop = cameraTop;
            }

            // The trigger area clamps the base position only; the cursor offset is taken off first
            // and added back after.
            cameraLeft -= focusOffsetX;
            cameraTop -= focusOffsetY;
            clampCameraToTrigger();

            cameraLeft += focusOffsetX;
            cameraTop += focusOffsetY;
            int easeDt = (int) frameDelta;
            switch (cameraBehavior) {
                case 0:
                case 5:
                    // Adding the base movement to the offset cancels it, so the shown camera stays
                    // put this frame. The offset then decays, easing the view toward the new base.
                    easeOffsetX += cameraLeft - lastX;
                    easeOffsetY += cameraTop - lastY;
                    if (camTimer >= 0 && camTimer < camDuration) {
                        // Keeps the divisor at 1 or above even if the two timers are equal.
                        int denominator = camDuration - camTimer > 0 ? camDuration - camTimer : 1;
                        // Step = remaining pixels * easeDt / remaining time, so the offset reaches
                        // zero by camDuration. Example: 100 px left, easeDt 20, 500 ms left gives (2000
                        // << 14) / 500 = 65536, i.e. 4 px.
                        int maxSpeed = (abs(camFromX - cameraLeft + focusOffsetX) >> FP_SHIFT) * easeDt;
                        // Above 131071 the shift by 14 would overflow an int, so the code divides
                        // first and loses the fractional part.
                        moveAmount = maxSpeed > 131071 ? (maxSpeed / denominator) << FP_SHIFT : (maxSpeed << FP_SHIFT) / denominator;
                        int scaledDistY = (abs(camFromY - cameraTop + focusOffsetY) >> FP_SHIFT) * easeDt;
                        moveAmountY = scaledDistY > 131071 ? (scaledDistY / denominator) << FP_SHIFT : (scaledDistY << FP_SHIFT) / denominator;
                    } else {
                        moveAmount = abs(easeOffsetX);
                        moveAmountY = abs(easeOffsetY);
                    }
                    camTimer += easeDt;
                    // The transition ends when both offsets are zero or time runs out. Mode 5 then
                    // moves to screen 4 instead of 1.
                    if ((easeOffsetX == 0 && easeOffsetY == 0) || camTimer >= camDuration) {
                        if (cameraBehavior == 5) {
                            setCameraBehavior(4);
                            break;
                        }
                        setCameraBehavior(1);
                    }
                    break;
                case 1: {
                    int aimPad = -1;
                    if (pendingLookDir >= 0) {
                        aimPad = Actor.getActionId(pendingLookDir);
                        boundX = Actor.getLimitX(pendingLookDir, boundX);
                        boundY = Actor.getLimitY(pendingLookDir);
                        pendingLookDir = -1;
                    } else if (Actor.mount != null && Actor.mount.params[7] != -1) {
                        if (Actor.mount.params[7] == 0) {
                            aimPad = MAP_DIR_UP;
                        } else if (Actor.mount.params[7] == 1) {
                            aimPad = MAP_DIR_DOWN;
                        }
                        if (Actor.mount.params[7] == 3) {
                            aimPad = MAP_DIR_LEFT;
                        }
                        if (Actor.mount.params[7] == 2) {
                            aimPad = MAP_DIR_RIGHT;
                        }
                    }
                    if (aimPad != -1) {
                        if (aimPad == MAP_DIR_UP) {
                            // Aim offset grows at 138 px/s vertically and 245 px/s horizontally,
                            // capped at boundY/boundX (54/96 px by default). The other axis
                            // relaxes at its own rate meanwhile.
                            easeOffsetY += ((easeDt * 138) << FP_SHIFT) / 1000;
                            if (abs(easeOffsetY) > boundY) {
                                easeOffsetY = boundY;
                            }
                            moveAmount = ((easeDt * 245) << FP_SHIFT) / 1000;
                        } else if (aimPad == MAP_DIR_DOWN) {
                            easeOffsetY -= ((easeDt * 138) << FP_SHIFT) / 1000;
                            if (abs(easeOffsetY) > boundY) {
                                easeOffsetY = -boundY;
                            }
                            moveAmount = ((easeDt * 245) << FP_SHIFT) / 1000;
                        } else if (aimPad == MAP_DIR_LEFT) {
                            easeOffsetX -= ((easeDt * 245) << FP_SHIFT) / 1000;
                            if (abs(easeOffsetX) > boundX) {
                                easeOffsetX = -boundX;
                            }
                            moveAmountY = ((easeDt * 138) << FP_SHIFT) / 1000;
                        } else if (aimPad == MAP_DIR_RIGHT) {
                            easeOffsetX += ((easeDt * 245) << FP_SHIFT) / 1000;
                            if (abs(easeOffsetX) > boundX) {
                                easeOffsetX = boundX;
                            }
                            moveAmountY = ((easeDt * 138) << FP_SHIFT) / 1000;
                        }
                    } else {
                        moveAmountY = ((easeDt * 138) << FP_SHIFT) / 1000;
                        moveAmount = ((easeDt * 245) << FP_SHIFT) / 1000;
                    }
                    break;
                }
                default:
                    break;
            }

            // Each offset shrinks toward zero by its step and stops at zero rather than crossing
            // it.
            if (easeOffsetY > 0) {
                easeOffsetY = easeOffsetY - moveAmountY > 0 ? easeOffsetY - moveAmountY : 0;
            }
            if (easeOffsetY < 0) {
                easeOffsetY = easeOffsetY + moveAmountY < 0 ? easeOffsetY + moveAmountY : 0;
            }
            if (easeOffsetX > 0) {
                easeOffsetX = easeOffsetX - moveAmount > 0 ? easeOffsetX - moveAmount : 0;
            }
            if (easeOffsetX < 0) {
                easeOffsetX = easeOffsetX + moveAmount < 0 ? easeOffsetX + moveAmount : 0;
            }

            cameraLeft -= easeOffsetX + focusOffsetX;
            cameraTop -= easeOffsetY + focusOffsetY;
            if (cameraBehavior == 1) {
                clampCameraToTrigger();
            }
            clampCamera();
        }
    }

    private static void clampCamera() {
        if (cameraLeft < 0) {
            cameraLeft = 0;
        }
        // The upper bound is applied after the lower one. On a map narrower than 640 or shorter
        // than 360 pixels, the camera ends up negative.
        if (cameraLeft + (640 << FP_SHIFT) > getMapWidth() << FP_SHIFT) {
            cameraLeft = (getMapWidth() - 640) << FP_SHIFT;
        }
        if (cameraTop < 0) {
            cameraTop = 0;
        }
        if (cameraTop + (360 << FP_SHIFT) > getMapHeight() << FP_SHIFT) {
            cameraTop = (getMapHeight() - 360) << FP_SHIFT;
        }
    }

    /**
     * Exact inverse of toWorldPosition. The camera is truncated to whole pixels, so converting
     * to world and back to screen restores pos exactly.
     */
    static void toScreenPosition(Position pos, int id, boolean middleAction, int[] modAiParams) {
        if (id == 12) {
            int modK = modAiParams[11];
            int modX = modAiParams[9];
            // Id 12 scrolls x at modX percent of the camera, wrapped to the remainder modulo modK
            // (same fixed-point units) when positive. modK must be nonzero for a positive offset.
            // Example: camera 500 px, modX 50 gives 250 px; modK = 200 << 14 gives 50 px.
            int newCamY = ((cameraLeft >> FP_SHIFT) * modX / 100) << FP_SHIFT;
            int wrapCount = 0;
            if (newCamY > 0) {
                wrapCount = newCamY / modK;
            }
            pos.x -= newCamY - wrapCount * modK;
            pos.y -= (cameraTop >> FP_SHIFT) << FP_SHIFT;
            return;
        }
        pos.x -= (cameraLeft >> FP_SHIFT) << FP_SHIFT;
        pos.y -= (cameraTop >> FP_SHIFT) << FP_SHIFT;
    }

    static void toWorldPosition(Position pos, int id, boolean middleAction, int[] modAiParams) {
        if (id == 12) {
            int modK = modAiParams[11];
            int modX = modAiParams[9];
            int newCamY = ((cameraLeft >> FP_SHIFT) * modX / 100) << FP_SHIFT;
            int wrapCount = 0;
            if (newCamY > 0) {
                wrapCount = newCamY / modK;
            }
            pos.x += newCamY - wrapCount * modK;
            pos.y += (cameraTop >> FP_SHIFT) << FP_SHIFT;
            return;
        }
        pos.x += (cameraLeft >> FP_SHIFT) << FP_SHIFT;
        pos.y += (cameraTop >> FP_SHIFT) << FP_SHIFT;
    }

    /**
     * Entries are 6 shorts: x, y, width, height, size, index. data fills slots 2 onward and type
     * goes in slot 5.
     */
    private static void setTriggerEntry(int stateIndex, int minX, int minY, int[] data, int type) {
        int entryOffset = stateIndex * 6;
        triggerRects[entryOffset] = (short) minX;
        triggerRects[entryOffset + 1] = (short) minY;
        triggerRects[entryOffset + 5] = (short) type;
        for (int i = 0; i < data.length; i++) {
            if (entryOffset + i < triggerRects.length) {
                triggerRects[entryOffset + 2 + i] = (short) data[i];
            }
        }
    }

    /**
     * Zones are 4 shorts: x, y, width, height.
     */
    private static void setZoneEntry(int type, int minX, int minY, int[] data) {
        int entryOffset = type << 2;
        zoneRects[entryOffset] = (short) minX;
        zoneRects[entryOffset + 1] = (short) minY;
        for (int i = 0; i < data.length; i++) {
            if (entryOffset + i < zoneRects.length) {
                zoneRects[entryOffset + 2 + i] = (short) data[i];
            }
        }
    }

    private static void setActiveTrigger(int cx, int cy, int rewind, int pause, int size, int idx, boolean nextLevel) {
        // Only a trigger whose size slot is 0 becomes active; others are ignored here.
        if (size == 0) {
            triggerActive = true;
            activeTrigger[0] = (short) cx;
            activeTrigger[1] = (short) cy;
            activeTrigger[2] = (short) rewind;
            activeTrigger[3] = (short) pause;
            activeTrigger[4] = (short) size;
            activeTrigger[5] = (short) idx;
            if (nextLevel && screenId != 2) {
                Actor actor = cameraTarget;
                focusAt(actor, 1000, 0, 0);
            }
        }
    }

    private static void clearActiveTrigger() {
        Actor actor = cameraTarget;
        focusAt(actor, 1000, 0, 0);
        triggerActive = false;
    }

    /**
     * Ordering: while a trigger is active, leave it if the actor enters a zone or its entry's size
     * slot becomes nonzero. Otherwise, outside any zone, the first trigger rectangle containing
     * the actor activates.
     */
    private static void checkTriggers(Actor actor) {
        if (actor != null) {
            int actorXpos = actor.position.x >> FP_SHIFT;
            int actorYpos = actor.position.y >> FP_SHIFT;
            if (triggerActive) {
                if (isInsideZone(actorXpos, actorYpos)) {
                    clearActiveTrigger();
                }
                if (activeTrigger[5] >= 0) {
                    if (triggerRects[(activeTrigger[5] * 6) + 4] != 0) {
                        clearActiveTrigger();
                    }
                }
            } else {
                boolean inside = isInsideZone(actorXpos, actorYpos);
                if (!inside) {
                    if (triggerRects != null) {
                        for (int i = 0; i < triggerRects.length; i += 6) {
                            short x1 = triggerRects[i];
                            short y1 = triggerRects[i + 1];
                            short x2 = triggerRects[i + 2];
                            short y2 = triggerRects[i + 3];
                            short size = triggerRects[i + 4];
                            short index = triggerRects[i + 5];
                            inside = pointInRect(x1, y1, x1 + x2, y1 + y2, actorXpos, actorYpos);
                            if (inside) {
                                setActiveTrigger(x1, y1, x2, y2, size, index, true);
                                break;
                            }
                        }
                    }
                }
            }
            // Past the active trigger's bottom edge plus halfHeight, state 6 is applied. The state
            // check stops it being reapplied every frame.
            if (triggerActive && actor.kind == 0 && actorYpos > activeTrigger[1] + activeTrigger[3] + Actor.halfHeight && Actor.playerState != 6) {
                Actor.setAction(6, actor);
            }
        }
    }

    private static boolean isInsideZone(int x, int y) {
        boolean inColor = false;
        if (zoneRects != null) {
            for (int i = 0; i < zoneRects.length; i += 4) {
                short x1 = zoneRects[i];
                short y1 = zoneRects[i + 1];
                inColor = pointInRect(x1, y1, x1 + zoneRects[i + 2], y1 + zoneRects[i + 3], x, y);
                if (inColor) {
                    break;
                }
            }
        }
        return inColor;
    }

    private static void clampCameraToTrigger() {
        if (triggerActive) {
            int clipX = activeTrigger[0] << FP_SHIFT;
            int clipY = activeTrigger[1] << FP_SHIFT;
            int clipWidth = activeTrigger[2] << FP_SHIFT;
            int clipHeight = activeTrigger[3] << FP_SHIFT;
            // The usable view is the 640x360 screen minus the viewInsets insets.
            int viewWidth = 640 - viewInsets[2];
            int viewHeight = 360 - viewInsets[3];
            int viewWidthFixed = viewWidth << FP_SHIFT;
            int viewHeightFixed = viewHeight << FP_SHIFT;
            // When the view is at least as tall as the area, it is centred; otherwise the camera
            // is clamped inside it.
            if (viewHeightFixed >= clipHeight) {
                cameraTop = clipY + ((clipHeight - viewHeightFixed) >> 1);
            } else if (cameraTop < clipY) {
                cameraTop = clipY;
            } else if (cameraTop + viewHeightFixed > clipY + clipHeight) {
                cameraTop = (clipY + clipHeight) - viewHeightFixed;
            }
            // Horizontally, a wider area clamps the camera inside it; a narrower one is centred.
            if (viewWidthFixed < clipWidth) {
                if (cameraLeft < clipX) {
                    cameraLeft = clipX;
                } else if (cameraLeft + viewWidthFixed > clipX + clipWidth) {
                    cameraLeft = (clipX + clipWidth) - viewWidthFixed;
                }
            } else {
                cameraLeft = clipX + ((clipWidth - viewWidthFixed) >> 1);
            }
        }
    }

    /**
     * actorCounts must already hold each group's size. The counts are reset to 0 after sizing so
     * they can serve as fill cursors.
     */
    private static void allocateActorIndex() {
        groupMemberIndex = new byte[maxGroup + 1][];
        for (int groupId = 0; groupId <= maxGroup; groupId++) {
            groupMemberIndex[groupId] = new byte[actorCounts[groupId]];
            actorCounts[groupId] = 0;
        }
    }

    /**
     * Only condition type 0 is handled. It needs every linked kind-29 object done and every enemy
     * in the group finished. Any other type returns false.
     */
    static boolean isGroupClear(int id, int condType) {
        switch (condType) {
            case 0:
                for (int i = findLinkedObject(id, 0); i > -1; i = findLinkedObject(id, i + 1)) {
                    if (!Actor.isDone(objects[i])) {
                        return false;
                    }
                }
                for (int memberIndex = 0; memberIndex < actorCounts[id]; memberIndex++) {
                    if (!Actor.isFinished(groupedEnemies[groupMemberIndex[id][memberIndex]])) {
                        return false;
                    }
                }
                return true;
        }
        return false;
    }

    private static int findLinkedObject(int targetKey, int start) {
        for (int i = start; i < objects.length; i++) {
            if (objects[i].kind == 29 && objects[i].params[9] == targetKey) {
                return i;
            }
        }
        return -1;
    }

    static int findBoundsIndex(Position pos) {
        for (int i = 0; i < blockBounds.length; i++) {
            if (pointInRect(blockBounds[i][0], blockBounds[i][1], blockBounds[i][0] + blockBounds[i][2], blockBounds[i][1] + blockBounds[i][3], pos.x >> FP_SHIFT, pos.y >> FP_SHIFT)) {
                // A matching rectangle whose right edge is at or left of x = 16 yields -1 without
                // checking later rectangles.
                if (blockBounds[i][0] + blockBounds[i][2] <= 16) {
                    return -1;
                }
                return i;
            }
        }
        return -1;
    }

    // First pass over a level script: counts entries, flags and script bytes.
    private static int countScriptEntries(byte[] data, int pos, int[] counts, boolean secondList) {
        // Opcodes 101-199 are read. 101 carries a 2-byte id, then a length byte and that many
        // payload bytes. Others carry length pairs of bytes and reserve length*2 + 2 script bytes.
        // Counts: [0] entries, [1]/[2] second/first list, [4] script bytes, [5] flagged entries
        // (payload starts with 1).
        boolean notEof = true;
        while (notEof && pos < data.length) {
            int op = data[pos++] & 255;
            if (op >= 101 && op < 200) {
                if (op == 101) {
                    pos += 2;
                }
                int length = data[pos++] & 255;
                switch (op) {
                    case 101:
                        counts[0]++;
                        if (secondList) {
                            counts[1]++;
                        } else {
                            counts[2]++;
                        }
                        if (data[pos] == 1) {
                            counts[5]++;
                        }
                        pos += length;
                        continue;
                    default:
                        counts[4] += (length << 1) + 2;
                        pos += length << 1;
                        continue;
                }
            }
            notEof = false;
            // Steps back so the returned position points at the byte that ended the pass.
            pos--;
        }
        return pos;
    }

    /**
     * The 10-slot frame stack starts empty at -1. counts[0..5] are zeroed so the parse pass can
     * reuse them as write cursors.
     */
    private static void allocateScriptTables(int[] counts) {
        script = new byte[counts[4]];
        // An offset into the previous level's script means nothing in the new one; the menus drawn
        // over a level whose start ran no script (drawActorsAndHud in state 1) read script[commandPos].
        commandPos = 0;
        actionOffsets = new int[counts[0]];
        actionCounts = new byte[counts[0]];
        callStack = new long[10];
        stackTop = -1;
        int flagCount;
        flagActionIds = new short[flagCount = counts[5]];
        flagValues = new byte[flagCount];
        for (int i = 0; i < flagCount; i++) {
            flagActionIds[i] = -1;
        }
        if (flagCount >= 20) {
            new StringBuffer()
                    .append("WARNING max flags number reached! Please, upgrade GameSavesDefs.k_MAX_LEVEL_FLAGS. Current flags: ")
                    .append(flagCount).toString();
        }
        for (int i = 0; i < 6; i++) {
            counts[i] = 0;
        }
        lastFlagIndex = -1;
    }

    // Second pass over a level script: fills the tables allocated from the counts.
    private static int parseScriptEntries(byte[] data, int pos, int[] counts, boolean secondList, int[][][] lists) {
        // Needs allocateScriptTables run first with the counts from countScriptEntries. Each
        // action belongs to the most recent 101 entry, so one must come first. An opcode from 102
        // to 109 ends this pass.
        if (data != null) {
            boolean notEof = true;
            while (notEof && pos < data.length) {
                int op = data[pos++] & 255;
                if (op >= 101 && op < 200) {
                    short entryId = 0;
                    if (op == 101) {
                        entryId = readShort(data, pos);
                        pos += 2;
                    }
                    int length = data[pos++] & 255;
                    switch (op) {
                        case 101:
                            if (secondList) {
                                lists[1][counts[1]][0] = entryId;
                                lists[1][counts[1]++][1] = counts[0];
                            } else {
                                lists[0][counts[2]][0] = entryId;
                                lists[0][counts[2]++][1] = counts[0];
                            }
                            if (data[pos] == 1) {
                                flagActionIds[counts[5]] = (short) counts[0];
                                flagValues[counts[5]] = data[pos + 1];
                                counts[5]++;
                            }
                            actionOffsets[counts[0]] = counts[4];
                            actionCounts[counts[0]++] = 0;
                            pos += length;
                            continue;
                        default:
                            if (op >= 110) {
                                actionCounts[counts[0] - 1]++;
                                script[counts[4]++] = (byte) op;
                                script[counts[4]++] = (byte) length;
                                for (int i = 0; i < length << 1; i++) {
                                    script[counts[4]++] = data[pos++];
                                }
                                continue;
                            }
                            notEof = false;
                            continue;
                    }
                }
                notEof = false;
                pos--;
            }
        }
        return pos;
    }

    private static void popFinishedFrames() {
        // Frames pack base in bits 32 and up, remaining count in bits 16-31 and action in bits
        // 0-15, so the last two must fit in 16 bits. Pops until a frame with actions left.
        while (stackTop >= 0 && frameRemaining == 0) {
            commandPos = (int) (callStack[stackTop] >> 32);
            frameRemaining = (int) ((callStack[stackTop] >> 16) & 65535);
            currentAction = (int) (callStack[stackTop] & 65535);
            stackTop--;
        }
    }

    /**
     * Walks each action of the entry (op byte, length byte, length*2 payload bytes). Returns false
     * on any opcode of 170 or above; an entry with no actions returns true.
     */
    static boolean isInstantEntry(int flagIndex) {
        int stepPos = actionOffsets[flagIndex];
        int byteCode = actionCounts[flagIndex];
        int op = byteCode > 0 ? script[stepPos] & 255 : 0;
        while (true) {
            int type = op;
            if (byteCode <= 0) {
                return true;
            }
            if (type >= 170) {
                return false;
            }
            byteCode--;
            if (byteCode > 0) {
                stepPos += (script[stepPos + 1] << 1) + 2;
                op = script[stepPos] & 255;
            }
        }
    }

    static boolean runScriptEntry(int flagId) {
        fastForwarding = false;
        afterAction = 0;
        return enterScriptEntry(flagId);
    }

    static void runScriptEntryThen(int id, int firstAction) {
        afterAction = firstAction;
        fastForwarding = false;
        enterScriptEntry(id);
    }

    /**
     * Replaces the current frame without pushing it; pushed frames stay on the stack.
     */
    private static boolean enterScriptEntry(int id) {
        currentAction = id;
        commandPos = actionOffsets[id];
        frameRemaining = actionCounts[id];
        return runScript();
    }

    private static long lastUpdateTime;
    private static int[] tempValues;
    private static int[] tempBuffer;
    private static boolean vibrationEnabled;
    private static boolean needsRepaint;
    private static boolean menuOpen;
    private static boolean levelLoaded;
    static int levelLayout;
    static Sprite[] textBlocks;
    private static Sprite[] dialogTexts;
    private static int dialogScroll;
    private static int dialogTextId;
    private static int dialogParam;
    private static Sprite[] shownTexts;
    private static Sprite dialogCurrentText;
    private static int dialogCharPos;
    private static int dialogPortrait;
    private static int dialogFlags;
    private static Actor dialogSpeaker;
    private static int dialogVoiceChannel;
    private static boolean dialogAutoClose;
    private static int dialogSpeed;
    private static boolean dialogDone;
    private static boolean dialogTyping;
    private static int dialogTimer;
    private static boolean dialogVisible;
    private static int dialogBoxHeight;
    private static int[] meterValues;
    private static int[] meterSteps;
    private static int bonusCounter;
    static boolean letterboxActive;
    private static boolean letterboxLarge;
    private static boolean letterboxOpening;
    private static int letterboxTarget;
    private static int[] levelFlags;
    static Actor[] carriables;
    private static Actor[] projectiles;
    private static Actor[] switchables;
    private static Actor[] decorations;
    private static Actor[] characters;
    static Actor[] activeActors;
    static Actor[] levelObjects;
    static Actor[] movers;
    static int[][] actorTable;
    private static Actor[] toggleables;
    private static int[][] portraitInfo;
    private static int nextLevelId;
    private static Actor tileLayerActor;
    private static short[] tileLayerParams;
    private static byte[][] groupMembers;
    private static byte[] groupSizes;
    private static short[][] groupData;
    private static byte[] scriptData;
    private static int[] scriptOffsets;
    private static byte[] scriptLengths;
    private static long[] actionStack;
    private static int actionStackTop;
    private static int scriptPos;
    private static int scriptId;
    private static int scriptRemaining;
    static Actor scriptActor;
    private static boolean scriptRunning;
    private static int scriptChannel;
    private static boolean scriptSkipping;
    private static int scriptEndMode;
    private static int pathState;
    private static byte[] waveCounts;
    private static byte[][] waveTypes;
    private static byte[][] waveProgress;
    private static short[][] waveDelays;
    private static byte[][] waveSizes;
    private static byte[][] waveOptions;
    private static int[][] waveTotals;
    private static byte[] waveSlots;
    private static int waveSlotCount;
    private static short[][] waypoints;

    // Runs script actions until one of them waits or ends the step; opcodes of 170 and above end the step.
    private static boolean runScript() {
        // Arguments begin two bytes after the opcode; the byte in between holds the argument
        // count.
        int opcode = script[commandPos] & 0xff;
        int argPos = commandPos + 2;
        boolean finished = false;
        boolean waiting = false;
        // Screen 2 counts as skipping. Completion is then not recorded, and dialog, meters,
        // sound, transition playback and walked moves are left out or replaced by instant
        // placement.
        boolean skipping = fastForwarding || screenId == 2;
        while (frameRemaining > 0 && opcode < 170) {
            switch (opcode) {
                case 110:
                    playActorAnimation(readShort(script, argPos), readShort(script, argPos + 2),
                            readShort(script, argPos + 4), readShort(script, argPos + 6));
                    break;
                case 111:
                    {
                        short side = readShort(script, argPos);
                        short offset = readShort(script, argPos + 2);
                        if (markedTarget != null) {
                            // Positions are fixed point with 14 fraction bits. >> 14 gives whole
                            // units, and + 8 adds half of a 16-unit tile. Side 0 puts the player
                            // 16 units up and side 2 puts it 16 units left. Side 1 adds params[3]
                            // tiles to y and side 3 adds params[2] tiles to x, both only for type
                            // 15. The offset moves along the chosen edge in tiles.
                            int x = (markedTarget.position.x >> FP_SHIFT) + 8;
                            int y = (markedTarget.position.y >> FP_SHIFT) + 8;
                            if (side == 0) {
                                x += offset << 4;
                                y -= 16;
                            } else if (side == 1) {
                                x += offset << 4;
                                if (markedTarget.kind == 15) {
                                    y += markedTarget.params[3] << 4;
                                }
                            } else if (side == 2) {
                                x -= 16;
                                y += offset << 4;
                            } else if (side == 3) {
                                if (markedTarget.kind == 15) {
                                    x += markedTarget.params[2] << 4;
                                }
                                y += offset << 4;
                            }
                            player.position.setPosition(x, y);
                        }
                        break;
                    }
                case 112:
                    {
                        short group = readShort(script, argPos);
                        short id = readShort(script, argPos + 2);
                        short value = readShort(script, argPos + 4);
                        Actor actor;
                        if ((actor = getActor(group, id)) != null) {
                            actor.params[6] = value;
                            actor.params[8] = 1;
                        }
                        break;
                    }
                case 113:
                    {
                        short index = readShort(script, argPos);
                        short value = readShort(script, argPos + 2);
                        // The target param depends on object type: 22 uses params[5], 23 uses
                        // params[3], 26 uses params[1]. Other types ignore the value.
                        switch (objects[index].kind) {
                            case 22:
                                objects[index].params[5] = value;
                                break;
                            case 23:
                                objects[index].params[3] = value;
                                break;
                            case 26:
                                objects[index].params[1] = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 114:
                    {
                        short index = readShort(script, argPos);
                        short value = readShort(script, argPos + 2);
                        int paramIndex;
                        // Type 34 stores the value in params[3] and all other types in params[0].
                        // Type 23 then recalculates its params.
                        switch (objects[index].kind) {
                            case 34:
                                paramIndex = 3;
                                break;
                            default:
                                paramIndex = 0;
                                break;
                        }
                        objects[index].params[paramIndex] = value;
                        switch (objects[index].kind) {
                            case 23:
                                Actor.updateParams(objects[index].params);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 115:
                    {
                        short index = readShort(script, argPos);
                        short paramSlot = readShort(script, argPos + 2);
                        short value = readShort(script, argPos + 4);
                        Actor actor;
                        if ((actor = characterList[index]) != null) {
                            actor.params[paramSlot] = value;
                            // Setting param 8 on an actor whose params[11] is nonzero also manages
                            // its timer in params[18], where -1 means none. Value 1
                            // allocates a timer if it has none; any other value releases it. In
                            // both cases params[11] becomes 1.
                            if (paramSlot == 8 && actor.params[11] != 0) {
                                if (value == 1) {
                                    actor.params[11] = 1;
                                    if (actor.params[18] < 0) {
                                        actor.params[18] = allocTimer();
                                    }
                                    break;
                                }
                                actor.params[11] = 1;
                                if (actor.params[18] >= 0) {
                                    freeTimer(actor.params[18]);
                                    actor.params[18] = -1;
                                }
                            }
                        }
                        break;
                    }
                case 116:
                    {
                        short index = readShort(script, argPos);
                        short paramSlot = readShort(script, argPos + 2);
                        short amount = readShort(script, argPos + 4);
                        characterList[index].params[paramSlot] += amount;
                        break;
                    }
                case 118:
                    {
                        short group = readShort(script, argPos);
                        short id = readShort(script, argPos + 2);
                        short x = readShort(script, argPos + 4);
                        short y = readShort(script, argPos + 6);
                        short targetGroup = readShort(script, argPos + 8);
                        short targetId = readShort(script, argPos + 10);
                        short side = readShort(script, argPos + 12);
                        boolean linked = readShort(script, argPos + 16) == 1;
                        Actor actor = getActor(group, id);
                        if (actor != null) {
                            // these types have to leave the active list while they are moved
                            boolean reactivate = actor.kind == 15 || actor.kind == 10 || actor.kind == 11
                                    || actor.kind == 12 || actor.kind == 13 || actor.kind == 17 || actor.kind == 5;
                            if (reactivate) {
                                if (actor.kind == 5) {
                                    markAreaBlocked(actor, 1);
                                } else {
                                    removeActor(actor);
                                }
                            }
                            if (actor.kind == 0) {
                                setFocus(null);
                            }
                            if (targetGroup == 4) {
                                short pointX = waypointTable[targetId][0];
                                short pointY = waypointTable[targetId][1];
                                actor.position.setPosition(pointX, pointY);
                            } else if (targetGroup >= 0 && targetId >= 0) {
                                Actor target;
                                if ((target = getActor(targetGroup, targetId)) != null) {
                                    actor.position.x = target.position.x;
                                    actor.position.y = target.position.y;
                                    if (side == 1) {
                                        // 16384 is 1 << 14, one whole unit in fixed point. The
                                        // actor lands one unit right of the target for side 1 and
                                        // one unit left for any other side.
                                        actor.position.x += 16384;
                                    } else {
                                        actor.position.x -= 16384;
                                    }
                                    if (linked && actor.kind == 15) {
                                        actor.params[22] = targetId;
                                        actor.params[23] = targetGroup;
                                    }
                                }
                            } else {
                                // Converts tile coordinates to the tile centre: tile 3 gives (3 <<
                                // 4) + 8 = 56.
                                actor.position.setPosition((x << 4) + 8, (y << 4) + 8);
                            }
                            // An unlinked type 15 has params 22 and 23 cleared to -1, so it keeps
                            // no link from an earlier move.
                            if (!linked && actor.kind == 15) {
                                actor.params[22] = -1;
                                actor.params[23] = -1;
                            }
                            // Actors taken out above are put back after the move. Type 5 is
                            // unfrozen instead and leaves the case there.
                            if (reactivate) {
                                if (actor.kind == 5) {
                                    markAreaBlocked(actor, 0);
                                    break;
                                }
                                placeActor(actor, true);
                                Actor.addToList(groupedEnemies, actor);
                            }
                        }
                        break;
                    }
                case 119:
                    focusCameraOn(readShort(script, argPos), readShort(script, argPos + 2),
                            readShort(script, argPos + 4));
                    break;
                case 121:
                    waiting = jumpIfActorVar(1, readShort(script, argPos + 12), readShort(script, argPos),
                            readShort(script, argPos + 2), readShort(script, argPos + 4),
                            readShort(script, argPos + 6), readShort(script, argPos + 8));
                    break;
                case 122:
                    waiting = jumpIfActorVar(0, 0, readShort(script, argPos), readShort(script, argPos + 2),
                            readShort(script, argPos + 4), readShort(script, argPos + 6),
                            readShort(script, argPos + 8));
                    break;
                case 123:
                    {
                        short paramSlot = readShort(script, argPos);
                        short value = readShort(script, argPos + 2);
                        player.params[paramSlot] = value;
                        if (paramSlot == 1) {
                            refreshSprite(player);
                        }
                        break;
                    }
                case 124:
                    {
                        short index = readShort(script, argPos);
                        short first = readShort(script, argPos + 2);
                        short second = readShort(script, argPos + 4);
                        if (index >= 0) {
                            Actor.setDestination(platformList[index], first, second);
                        }
                        break;
                    }
                case 125:
                    {
                        short id = readShort(script, argPos);
                        short paramSlot = readShort(script, argPos + 2);
                        short value = readShort(script, argPos + 4);
                        Actor actor;
                        if ((actor = getActor(2, id)) != null) {
                            actor.params[paramSlot] = value;
                            // Same channel handling as for characters, limited to type 15, with
                            // params[9] set to 1 instead.
                            if (actor.kind == 15 && paramSlot == 8 && actor.params[11] != 0) {
                                if (value == 1) {
                                    actor.params[9] = 1;
                                    if (actor.params[18] < 0) {
                                        actor.params[18] = allocTimer();
                                    }
                                    break;
                                }
                                actor.params[9] = 1;
                                if (actor.params[18] >= 0) {
                                    freeTimer(actor.params[18]);
                                    actor.params[18] = -1;
                                }
                            }
                        }
                        break;
                    }
                case 126:
                    if (markedTarget != null) {
                        markedTarget.params[8] = 0;
                    }
                    break;
                case 129:
                    {
                        short paramSlot = readShort(script, argPos);
                        short amount = readShort(script, argPos + 2);
                        player.params[paramSlot] += amount;
                        break;
                    }
                case 135:
                    {
                        short count = readShort(script, argPos);
                        // A wave holds at most ten slots.
                        if (count > 10) {
                            count = 10;
                        }
                        slotCounts[0] = (byte) count;
                        break;
                    }
                case 136:
                    {
                        short slot = readShort(script, argPos);
                        short type = readShort(script, argPos + 2);
                        short delay = readShort(script, argPos + 4);
                        short size = readShort(script, argPos + 6);
                        short option = readShort(script, argPos + 8);
                        slotCapacity[0][slot] = (byte) type;
                        slotOccupancy[0][slot] = 0;
                        slotReleaseDelay[0][slot] = delay;
                        slotWidth[0][slot] = (byte) size;
                        slotOption[0][slot] = (byte) option;
                        break;
                    }
                case 137:
                    {
                        int total = 0;
                        int count = slotCounts[0] & 0xff;
                        for (int i = 0; i < count; i++) {
                            total += slotWidth[0][i] & 0xff;
                        }
                        // Stores the square of the summed slot sizes and the sum itself; sizes 2,
                        // 3 and 4 give 81 and 9. The slot table, its count and each active actor's
                        // params[21] are then reset for the new wave.
                        ringRadius[0][1] = total * total;
                        ringRadius[0][2] = total;
                        for (int i = 0; i < slotReleaseQueue.length; i++) {
                            slotReleaseQueue[i] = -1;
                        }
                        slotReleaseCount = 0;
                        for (int i = 0; i < groupedEnemies.length; i++) {
                            groupedEnemies[i].params[21] = -1;
                        }
                        break;
                    }
                case 138:
                    {
                        short item;
                        Actor.unlockItem(item = readShort(script, argPos));
                        // The masks leave items 0, 2 and 6: 0x7d sets bits 0, 2, 3, 4, 5 and 6,
                        // and 0x38 removes 3, 4 and 5. Only those three are equipped right away.
                        // Java uses only the low 5 bits of a shift count, so item 32 tests like
                        // item 0.
                        if ((0x7d & 1 << item) != 0 && (1 << item & 0x38) == 0) {
                            Actor.equipItem(player, item, Actor.itemCharge);
                        }
                        break;
                    }
                case 139:
                    Actor.lockItem(readShort(script, argPos));
                    break;
                case 140:
                    {
                        Actor.addStat(player, readShort(script, argPos), readShort(script, argPos + 2) << FP_SHIFT);
                        if (Actor.getStat(player, 0) <= 0) {
                            Actor.setAction(6, player);
                        }
                        break;
                    }
                case 141:
                    if (isFinalStage()) {
                        endStage(false, false);
                    } else {
                        endStage(true, false);
                    }
                    bannerState[0] = 1;
                    break;
                case 145:
                    {
                        short index = readShort(script, argPos);
                        short mode = readShort(script, argPos + 2);
                        if (index >= 0) {
                            Actor actor = switchList[index];
                            switch (mode) {
                                case 0:
                                    removeActor(actor);
                                    break;
                                case 1:
                                    placeActor(actor, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 147:
                    {
                        short group;
                        // A negative group means a single actor of group 3, looked up by id.
                        // Otherwise the behaviour goes to every level object and every listed
                        // active actor in the group.
                        if ((group = readShort(script, argPos + 4)) < 0) {
                            short id = readShort(script, argPos);
                            short behavior = readShort(script, argPos + 2);
                            Actor actor;
                            if ((actor = getActor(3, id)) != null) {
                                Actor.setBehavior(actor, behavior);
                            }
                            break;
                        }
                        short behavior = readShort(script, argPos + 2);
                        // index++ resumes the search after the last match; findLinkedObject returns
                        // -1 when none is left.
                        for (int index = findLinkedObject(group, 0); index > -1; index++, index = findLinkedObject(group, index)) {
                            Actor.setObjectState(objects[index], behavior);
                        }
                        for (int i = 0; i < actorCounts[group]; i++) {
                            // groupMemberIndex holds indexes into groupedEnemies, and actorCounts[group]
                            // of them are used.
                            Actor.setBehavior(groupedEnemies[groupMemberIndex[group][i]], behavior);
                        }
                        break;
                    }
                case 149:
                    Actor.setAction(0, player);
                    if (readShort(script, argPos + 2) == 0) {
                        nextLevelIndex = readShort(script, argPos);
                        changeState(15, 0);
                        playSound(5);
                    } else {
                        openMenu(12, true, -1);
                    }
                    // Returns at once without counting the action down, so neither the stack
                    // handling nor the completion branch at the end runs.
                    return true;
                case 151:
                    {
                        short index = readShort(script, argPos);
                        short variant = readShort(script, argPos + 2);
                        if (index >= 0) {
                            Actor.setVariant(pickupList[index], variant);
                        }
                        break;
                    }
                case 152:
                    Actor.setAction(19, player);
                    break;
                case 153:
                    Actor.setAction(readShort(script, argPos), player);
                    break;
                case 156:
                    {
                        short layer = readShort(script, argPos);
                        short value = readShort(script, argPos + 2);
                        // Each layer has six shorts, and this sets the fifth; layer 2 writes index
                        // 16. The layer is rebuilt so the change takes effect.
                        triggerRects[layer * 6 + 4] = value;
                        checkTriggers(cameraTarget);
                        break;
                    }
                case 157:
                    // Skipping drops only the playback. Completing a transition (158) is not
                    // gated, so a skipped script still leaves the object in its end state.
                    if (!skipping) {
                        Actor.playTransition(objects[readShort(script, argPos)]);
                    }
                    break;
                case 158:
                    Actor.completeTransition(objects[readShort(script, argPos)]);
                    break;
                case 159:
                    {
                        short index = readShort(script, argPos);
                        short paramSlot = readShort(script, argPos + 2);
                        short value = readShort(script, argPos + 4);
                        // The index is checked against the array length, and negative params are
                        // ignored.
                        if (index < enemies.length && paramSlot >= 0) {
                            enemies[index].params[paramSlot] = value;
                            // Clearing param 11 on the carried actor lets it go. During action 21
                            // with sub-action 4 to 7 only the grab state is reset; otherwise the
                            // player drops it.
                            if (paramSlot == 11 && value == 0 && Actor.heldActor == enemies[index]) {
                                if (Actor.playerState == 21 && (Actor.playerSubState == 5 || Actor.playerSubState == 7
                                        || Actor.playerSubState == 4 || Actor.playerSubState == 6)) {
                                    Actor.setGrabState(-1);
                                    break;
                                }
                                Actor.dropHeld(player);
                            }
                        }
                        break;
                    }
                case 161:
                    {
                        short index = readShort(script, argPos);
                        short mode = readShort(script, argPos + 2);
                        if (index >= 0) {
                            Actor actor = pickupList[index];
                            switch (mode) {
                                case 0:
                                    removeActor(actor);
                                    break;
                                case 1:
                                    placeActor(actor, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 162:
                    Actor.setAction(6, player);
                    break;
                default:
                    break;
            }
            // A waiting action leaves commandPos and frameRemaining unchanged, so the same action
            // is dispatched again.
            if (!waiting) {
                frameRemaining--;
                boolean isCall = opcode == 120;
                // Opcode 120 has no case in the switch; it is the call handled here. When the last
                // action of a called script finishes, the stack entry is popped to resume the
                // caller. With an empty stack frameRemaining stays at 0, the loop ends and the
                // completion branch below runs.
                if (frameRemaining <= 0 && !isCall) {
                    if (stackTop >= 0) {
                        if (!skipping) {
                            registerEvent(currentAction);
                        }
                        popFinishedFrames();
                    }
                } else {
                    if (frameRemaining > 0) {
                        // Each action is a 2-byte header (opcode, then argument count) followed by
                        // that many 16-bit arguments, so an action with 3 arguments advances
                        // commandPos by 8.
                        commandPos += 2 + (script[commandPos + 1] << 1);
                    }
                    if (isCall) {
                        // remember where to continue after the called script
                        if (stackTop < 9) {
                            stackTop++;
                            // Packs the return point into one long: commandPos in the high 32 bits,
                            // the remaining action count in bits 16 to 31 and the script id in the
                            // low 16. For commandPos 300, 5 actions left and id 7 this is 300L <<
                            // 32 | 5 << 16 | 7.
                            callStack[stackTop] = (long) commandPos << 32 | (frameRemaining & 0xffff) << 16 | currentAction & 0xffff;
                        } else {
                            System.out.println("WARNING: Action stack size GameObjInteractionsDefs.k_ACTIONSSTACK_LEN is too small");
                        }
                        short calledId;
                        // argPos still points at the call's own arguments because it is only
                        // refreshed further down. commandPos has already moved past the call, so
                        // the pushed entry resumes at the following action.
                        currentAction = calledId = readShort(script, argPos);
                        commandPos = actionOffsets[calledId];
                        frameRemaining = actionCounts[calledId];
                    }
                }
            }
            waiting = false;
            if (frameRemaining > 0) {
                opcode = script[commandPos] & 0xff;
                argPos = commandPos + 2;
            }
        }
        // Opcodes from 170 up run once here and are not counted down, so runScript does not
        // advance past them. The step ends with sub-state 1 and false is returned.
        if (frameRemaining > 0) {
            switch (opcode) {
                case 170:
                    {
                        // A fourth argument of 1 becomes mode 0, and any other value becomes -1.
                        int mode = readShort(script, argPos + 6) == 1 ? 0 : -1;
                        playActorAnimation(readShort(script, argPos), readShort(script, argPos + 2),
                                readShort(script, argPos + 4), mode);
                        break;
                    }
                case 171:
                    if (!skipping) {
                        short show = readShort(script, argPos + 18);
                        // Cleared first so the dialog stays closed when the tenth argument is not
                        // 1.
                        dialogOpen = false;
                        if (show == 1) {
                            short textId = readShort(script, argPos);
                            int textIndex;
                            // A negative value falls back to markedTarget.params[3], so markedTarget
                            // must be set in that case.
                            if ((textIndex = readShort(script, argPos + 2)) < 0) {
                                textIndex = markedTarget.params[3];
                            }
                            int portrait = readShort(script, argPos + 4);
                            short speakerIndex = readShort(script, argPos + 12);
                            int speakerId = portrait;
                            speakerActor = null;
                            // Speaker order: -1 means the script's actor, then an explicit
                            // character index, then the player if the id equals its params[6],
                            // then the first character whose params[4] matches. No match leaves no
                            // speaker.
                            if (speakerId == -1) {
                                speakerActor = markedTarget;
                            } else if (speakerIndex > -1) {
                                speakerActor = characterList[speakerIndex];
                            } else if (player.params[6] != speakerId) {
                                for (int i = 0; i < characterList.length; i++) {
                                    if (characterList[i].params[4] == speakerId) {
                                        speakerActor = characterList[i];
                                        break;
                                    }
                                }
                            } else {
                                speakerActor = player;
                            }
                            if (speakerActor != null) {
                                effects[6].setAnimation(3);
                            }
                            if (portrait < 0) {
                                portrait = markedTarget.params[4];
                            }
                            dialogAutoClose = readShort(script, argPos + 10) == 1;
                            Sprite[] texts = fontSprites;
                            dialogFonts = texts;
                            dialogStage = 0;
                            dialogTextTable = textId;
                            dialogTextIndex = textIndex;
                            activeSprite = null;
                            dialogFontIndex = 0;
                            speakerPortrait = portrait;
                            textSpeed = 2;
                            lastPageShown = false;
                            isAnimating = true;
                            revealFrames = 0;
                            dialogPage = 0;
                            flagBits = 0;
                            // The base speed of 2 is halved to 1 or doubled to 4 by the portrait's
                            // third entry. A value of 3 instead sets flag 0x10 and holds a timer
                            // in dialogWaitTimer.
                            switch (frameTable[speakerPortrait][2]) {
                                case 1:
                                    textSpeed >>= 1;
                                    break;
                                case 2:
                                    textSpeed <<= 1;
                                    break;
                                case 3:
                                    flagBits |= 0x10;
                                    if (dialogWaitTimer == -1) {
                                        dialogWaitTimer = allocTimer();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            int lineHeight = 1 + abs(getTileValue(sprites[20], 3, 0));
                            effects[2].setAnimation(1);
                            getFrameRect(sprites[0], 2);
                            textBoxHeight = 48;
                            int[] bounds = effects[2].getBounds();
                            // The box is right-aligned on a 640-wide area and raised above the
                            // bottom edge at 360 by 48 + 20 + 18 plus one text line. A line height
                            // of 13 puts it at y 261.
                            effects[2].setPosition(640 - (bounds[2] - bounds[0]), 360 - textBoxHeight - 20 - 18 - lineHeight);
                            texts[0].setPalette(4);
                            dialogShowing = true;
                            dialogOpen = true;
                        }
                    }
                    break;
                case 173:
                    focusCameraOn(readShort(script, argPos), readShort(script, argPos + 2),
                            readShort(script, argPos + 4));
                    break;
                case 174:
                    if (!skipping) {
                        short index = readShort(script, argPos);
                        short amount = readShort(script, argPos + 2);
                        // Values and steps are in 14-bit fixed point. The step spreads the raw
                        // amount over 500 parts, so an amount of 10 gives (10 << 14) / 500 = 327.
                        pushRemaining[index] += abs(amount) << FP_SHIFT;
                        pushSpeed[index] = (amount << FP_SHIFT) / 500;
                    }
                    break;
                case 176:
                    {
                        short large = readShort(script, argPos);
                        short setTarget = readShort(script, argPos + 2);
                        short opening = readShort(script, argPos + 4);
                        largeLetterbox = large == 1;
                        hideHud = true;
                        if (opening == 0) {
                            cutsceneSkippable = false;
                        } else {
                            cutsceneSkippable = true;
                        }
                        if (setTarget == 1) {
                            // The target is reset only when the second argument is 1: 180 for the
                            // large bar, 42 otherwise.
                            letterboxTarget = largeLetterbox ? 180 : 42;
                        }
                        break;
                    }
                case 180:
                    if (!skipping) {
                        // Without a timer this action only allocates one; with one held it
                        // restarts it, and the wait of op 180 in continueScript measures from then.
                        if (scriptWaitTimer < 0) {
                            scriptWaitTimer = allocTimer();
                            break;
                        }
                        resetTimer(scriptWaitTimer);
                    }
                    break;
                case 184:
                    {
                        Actor actor = player;
                        short point = readShort(script, argPos);
                        short targetX = waypointTable[point][0];
                        // Layout 2 moves only along x. Waypoints are in whole units, compared with
                        // body.x >> 14 and shifted back to fixed point for the walk.
                        if (layerMode == 2) {
                            if (skipping) {
                                actor.position.setX(targetX);
                                break;
                            }
                            actor.params[21] = targetX;
                            Actor.setAction(1, actor);
                            int facing = Actor.facing;
                            // Facing becomes 1032 when the target is to the left and 4112 when it
                            // is to the right; an equal x keeps the current facing.
                            if (targetX < actor.position.x >> FP_SHIFT) {
                                facing = 1032;
                            } else if (targetX > actor.position.x >> FP_SHIFT) {
                                facing = 4112;
                            }
                            if (facing != Actor.facing) {
                                Actor.setFacing(facing);
                                Actor.applyFacing(actor.position);
                            }
                            setRowHeading(actor, targetX << FP_SHIFT, 22, 23, 0);
                            break;
                        }
                        short targetY = waypointTable[point][1];
                        if (skipping) {
                            actor.position.setPosition(targetX, targetY);
                            break;
                        }
                        // With no free route slot (freeRouteSlots 0) the routes in params[48] of active
                        // enemies are freed until one slot is free.
                        for (int i = 0; freeRouteSlots == 0 && i < groupedEnemies.length; i++) {
                            if (groupedEnemies[i].params[48] >= 0) {
                                freeRoute(groupedEnemies[i].params[48]);
                                groupedEnemies[i].params[48] = -1;
                            }
                        }
                        actor.params[21] = findRoute(actor.position.x >> FP_SHIFT, actor.position.y >> FP_SHIFT, Actor.facing, targetX, targetY);
                        // A negative result means no path was found, and the player is placed on
                        // the waypoint directly.
                        if (actor.params[21] < 0) {
                            actor.position.setPosition(targetX, targetY);
                            break;
                        }
                        Actor.setAction(1, actor);
                        break;
                    }
                default:
                    break;
            }
            changeState(screenId, 1);
        } else {
            if (!skipping) {
                registerEvent(currentAction);
            }
            changeState(screenId, 0);
            finished = true;
            scriptRunning = false;
            if (afterAction == 1) {
                quitToMenu();
            } else if (afterAction == 2) {
                reloadLevel();
            }
        }
        return finished;
    }

    // The next level id 99 is the one screen 16 treats as the end of the game.
    private static boolean isFinalStage() {
        return nextLevelIndex == 99;
    }

    // A stage with a next one goes through screen 13 to the results (15) and then to level
    // nextLevelIndex; the last stage goes to the ending text of screen 16. Both calls pass false last.
    private static void endStage(boolean nextStage, boolean unused) {
        if (nextStage) {
            beginLevelEnd();
        } else {
            showTextScreen();
        }
    }

    // afterAction 1 and 2 run when a script ends, here and in continueScript. Clearing afterAction
    // first keeps the second check of the same step from tearing the level down twice.
    static void quitToMenu() {
        afterAction = 0;
        // Unloads the level; page 4 then returns to the menus.
        clearLevel(true);
    }

    static void reloadLevel() {
        afterAction = 0;
        // Keeps the level sprites; play mode 4 reloads the level and the saved player state.
        clearLevel(false);
        setPlayMode(4);
    }

    // Ops 110 and 170: animation anim on the actor (type, index); loops -1 repeats, 0 plays once.
    private static void playActorAnimation(int type, int index, int anim, int loops) {
        Actor actor = getActor(type, index);
        if (actor != null) {
            Actor.playAnimation(actor, anim, loops);
        }
    }

    // Ops 119 and 173: moves the camera to the actor (type, index) over time ms; op 173 waits until
    // the move is done.
    private static void focusCameraOn(int type, int index, int time) {
        focusOn(getActor(type, index), time);
    }
    private static int sceneId;

    // Runs the current script command; returns true once the script step has finished.
    private static boolean continueScript() {
        boolean stepFinished = false;
        // While loading or on screen 2 the script is skipped: every waiting command reports done
        // at once and only the bookkeeping below runs.
        boolean skipping = fastForwarding || screenId == 2;
        // Each step is an unsigned opcode byte, then a byte giving the number of 16-bit arguments,
        // then the arguments themselves.
        int opcode = script[commandPos] & 0xff;
        int args = commandPos + 2;
        boolean done;
        switch (opcode) {
            case 170:
                {
                    // wait until the given actor has finished its animation
                    if (!skipping) {
                        short type = readShort(script, args);
                        short index = readShort(script, args + 2);
                        Actor actor = getActor(type, index);
                        done = actor == null || actor.position.isFinished();
                    } else {
                        done = true;
                    }
                    break;
                }
            case 171:
                {
                    // The tenth argument (byte offset 18) selects the interactive handling; when
                    // it is zero this case falls into the default.
                    if (readShort(script, args + 18) != 0) {
                        boolean closed = false;
                        if (speakerActor != null) {
                            // Effect 6 is switched to animation 3 once, then just advanced on
                            // later frames.
                            if (effects[6].animation != 3) {
                                effects[6].setAnimation(3);
                            } else {
                                effects[6].update();
                            }
                        }
                        // dialogStage is the stage: 0 waits, 1 takes input, 2 closes.
                        switch (dialogStage) {
                            case 0:
                                // With flag 0x10 set, stage 0 holds until the dialogWaitTimer timer
                                // reaches 300 and is then freed; otherwise it moves on at once.
                                if ((flagBits & 0x10) != 0) {
                                    if (isTimerReady(dialogWaitTimer, 300)) {
                                        freeTimer(dialogWaitTimer);
                                        dialogWaitTimer = -1;
                                        dialogStage = 1;
                                    }
                                    break;
                                }
                                dialogStage = 1;
                                break;
                            case 1:
                                // A key in mask 0x820 reveals the whole page. After revealFrames has
                                // counted five more frames, the next check either bumps dialogPage
                                // or, when lastPageShown is set, moves to stage 2.
                                if ((keyState & 0x820) != 0) {
                                    if (!pageRevealed) {
                                        pageRevealed = true;
                                        resetTimer(dialogWaitTimer);
                                    } else if (revealFrames >= 5) {
                                        revealFrames = 0;
                                        if (!lastPageShown) {
                                            dialogPage++;
                                            pageRevealed = false;
                                        } else {
                                            dialogStage = 2;
                                            dialogPage = 0;
                                            pageRevealed = false;
                                            dialogLayoutReset = true;
                                        }
                                    }
                                }
                                if (pageRevealed) {
                                    effects[2].update();
                                    revealFrames++;
                                }
                                break;
                            case 2:
                                closed = true;
                                break;
                            default:
                                break;
                        }
                        // Closing or skipping clears the active actor and locks keys.
                        boolean result = closed || skipping;
                        if (result) {
                            speakerActor = null;
                            dialogShowing = false;
                            lockKeys(1);
                        }
                        done = result;
                        break;
                    }
                }
                // a zero value falls through to the default handling
            default:
                done = true;
                break;
            case 173:
                if (skipping) {
                    finishCameraMove();
                }
                // Finishes only while cameraBehavior is 1 or 4.
                done = cameraBehavior == 1 || cameraBehavior == 4;
                break;
            case 174:
                {
                    if (!skipping) {
                        boolean axisFinished = false;
                        for (int axis = 0; axis < 3; axis++) {
                            if (pushRemaining[axis] > 0) {
                                int delta = (int) frameDelta;
                                // The step is the per-axis speed times the frame time. pushRemaining
                                // holds the distance still to travel on that axis.
                                pushStep = pushSpeed[axis] * delta;
                                if (Actor.pushAxis(player, axis, pushStep)) {
                                    axisFinished = true;
                                    pushRemaining[axis] = 0;
                                    pushSpeed[axis] = 0;
                                } else {
                                    // Remaining distance shrinks by the step's magnitude and is
                                    // clamped at zero, which ends that axis.
                                    pushRemaining[axis] -= abs(pushStep);
                                    if (pushRemaining[axis] < 0) {
                                        pushRemaining[axis] = 0;
                                        axisFinished = true;
                                        pushSpeed[axis] = 0;
                                    }
                                }
                            }
                        }
                        // The command finishes as soon as any one axis finishes, not when all
                        // three have.
                        done = axisFinished;
                    } else {
                        done = true;
                    }
                    break;
                }
            case 176:
                {
                    int limit = 42;
                    if (largeLetterbox) {
                        limit = 180;
                    }
                    // Grows 5 per frame up to 42, or 180 when largeLetterbox is set. From 0 it reaches 42
                    // on the ninth frame (45 clamped).
                    if ((letterboxHeight += 5) >= limit) {
                        letterboxHeight = limit;
                        done = true;
                    } else {
                        done = false;
                    }
                    break;
                }
            case 177:
                {
                    // Shrinks 5 per frame. The HUD is shown again only once it reaches 0.
                    if ((letterboxHeight -= 5) <= 0) {
                        letterboxHeight = 0;
                        hideHud = false;
                        done = true;
                    } else {
                        done = false;
                    }
                    break;
                }
            case 180:
                {
                    // wait for the given time
                    if (!skipping) {
                        short delay = readShort(script, args);
                        boolean elapsed = isTimerReady(scriptWaitTimer, delay);
                        if (elapsed) {
                            freeTimer(scriptWaitTimer);
                            scriptWaitTimer = -1;
                        }
                        done = elapsed;
                    } else {
                        done = true;
                    }
                    break;
                }
            case 184:
                {
                    // walk the player along its route
                    if (!skipping) {
                        Actor walker = player;
                        boolean arrived = false;
                        // In camera mode 2, vars[21] is compared as a pixel x, and only the tile
                        // column has to match.
                        if (layerMode == 2) {
                            int route = walker.params[21];
                            // Positions carry 14 fractional bits: >> 14 gives pixels and / 16
                            // gives the tile.
                            arrived = route / 16 == (walker.position.x >> FP_SHIFT) / 16;
                        } else {
                            int route = walker.params[21];
                            // Otherwise vars[21] is a route slot, and -1 means no route, which
                            // counts as arrived.
                            if (route >= 0) {
                                int routeCol = currentRouteX(route) / 16;
                                int routeRow = currentRouteY(route) / 16;
                                int px = walker.position.x >> FP_SHIFT;
                                int py = walker.position.y >> FP_SHIFT;
                                // The route advances only once the walker stands in the tile of
                                // its current step.
                                if (routeCol == px / 16 && routeRow == py / 16) {
                                    if (arrived = advanceRoute(route)) {
                                        // On completion the slot is returned to the pool and the
                                        // actor's link cleared.
                                        freeRoute(route);
                                        walker.params[21] = -1;
                                    } else {
                                        int lookAhead;
                                        // Steers toward the step four ahead, clamped to the last
                                        // step. At step 2 of 5 that gives 6, clamped to 4.
                                        if ((lookAhead = (routeStep[route] & 0xff) + 4) >= (routeLength[route] & 0xff)) {
                                            lookAhead = (routeLength[route] & 0xff) - 1;
                                        }
                                        int dx = routeX(route, lookAhead) - px;
                                        int dy = routeY(route, lookAhead) - py;
                                        int keys = 0;
                                        // These are the same key codes findRoute maps to
                                        // directions: 258 for negative y, 16388 for positive y,
                                        // 0x408 for negative x, 0x1010 for positive x.
                                        if (dy < 0) {
                                            keys = 258;
                                        } else if (dy > 0) {
                                            keys = 16388;
                                        }
                                        if (dx < 0) {
                                            keys |= 0x408;
                                        } else if (dx > 0) {
                                            keys |= 0x1010;
                                        }
                                        int oldFacing = Actor.facing;
                                        Actor.setFacingFromKeys(keys);
                                        // The facing is refreshed only when the keys changed it.
                                        if (oldFacing != Actor.facing) {
                                            Actor.applyFacing(walker.position);
                                        }
                                    }
                                }
                                if (!arrived) {
                                    setHeading(walker, currentRouteX(route) << FP_SHIFT, currentRouteY(route) << FP_SHIFT, 22, 23, 0);
                                }
                            } else {
                                arrived = true;
                            }
                        }
                        if (!arrived) {
                            int delta = (int) frameDelta;
                            // Speed vars scale as v * 100 * delta / 1000. With v = 5 and delta =
                            // 40 that gives 20 fixed-point units.
                            int stepX = walker.params[22] * 100 * delta / 1000;
                            int stepY = 0;
                            // Vertical movement applies only in camera mode 0.
                            if (layerMode == 0) {
                                stepY = walker.params[23] * 100 * delta / 1000;
                            }
                            walker.position.x += stepX;
                            walker.position.y += stepY;
                        } else {
                            Actor.setAction(0, walker);
                        }
                        done = arrived;
                    } else {
                        done = true;
                    }
                    break;
                }
        }
        if (done) {
            // Advance past this step's opcode, count byte and arguments, e.g. 3 arguments gives 8
            // bytes, and start the next step.
            if (--frameRemaining > 0) {
                if (frameRemaining > 0) {
                    commandPos += 2 + (script[commandPos + 1] << 1);
                }
                stepFinished = runScript();
            } else {
                // A skipped action is not marked complete.
                if (!skipping) {
                    registerEvent(currentAction);
                }
                // At the end of an action, resume a caller script if one is stacked; otherwise the
                // script ends and the state resets.
                if (stackTop >= 0) {
                    popFinishedFrames();
                    stepFinished = runScript();
                } else {
                    changeState(screenId, 0);
                    stepFinished = true;
                    finished = false;
                }
            }
        }
        if (stepFinished) {
            // afterAction picks a follow-up hook that runs whenever a step finishes.
            if (afterAction == 1) {
                quitToMenu();
            } else if (afterAction == 2) {
                reloadLevel();
            }
        }
        return stepFinished;
    }

    private static Actor getActor(int type, int index) {
        // Type 0 is the player. Unlisted types give null, and type 4 refers to tiles rather than
        // actors.
        Actor actor = null;
        if (type == 0) {
            actor = player;
        } else {
            switch (type) {
                case 1:
                    actor = characterList[index];
                    break;
                case 2:
                    actor = switchList[index];
                    break;
                case 3:
                    actor = groupedEnemies[index];
                    break;
                case 7:
                    actor = enemies[index];
                    break;
                case 9:
                    actor = bullets[index];
                    break;
                default:
                    break;
            }
        }
        return actor;
    }

    /**
     * Maps a script actor type to its code; unlisted types give -1.
     */
    private static int actorTypeCode(int type) {
        switch (type) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 15;
            case 3:
                return 5;
            case 4:
                return 60;
            case 7:
                return 13;
            case 9:
                return 69;
            default:
                return -1;
        }
    }

    private static void moveActor(int type, int index, int x, int y) {
        Actor actor;
        if ((actor = getActor(type, index)) != null) {
            // Kind-0 actors go through placeActor; others only have their position set.
            if (actor.kind == 0) {
                Actor.placeActor(actor, x, y);
                return;
            }
            actor.position.setPosition(x, y);
        }
    }

    private static void setObjectState(int type, int index, int state) {
        // For type 4 the index selects a tile whose column and row are stored in waypointTable.
        if (type == 4) {
            setTileState(waypointTable[index][0], waypointTable[index][1], state);
            return;
        }
        Actor actor;
        if ((actor = getActor(type, index)) != null) {
            Actor.setBehavior(actor, state);
        }
    }

    // Compares an actor variable and jumps to the target action when the condition is met.
    static boolean jumpIfActorVar(int type, int index, int paramIndex, int compare, int value, int jumpWhen, int target) {
        boolean jumped = false;
        boolean matches = false;
        // Type and index must resolve to an actor.
        int current = getActor(type, index).params[paramIndex];
        // Compare 0..3 is ==, !=, <, >. Any other value never matches, so it jumps when jumpWhen
        // is 1.
        switch (compare) {
            case 0:
                matches = current == value;
                break;
            case 1:
                matches = current != value;
                break;
            case 2:
                matches = current < value;
                break;
            case 3:
                matches = current > value;
                break;
            default:
                break;
        }
        // jumpWhen 0 jumps on a match and 1 on a mismatch. A negative target never jumps.
        if (target >= 0 && (jumpWhen == 0 && matches || jumpWhen == 1 && !matches)) {
            // A jump restarts execution at the first step of the target action.
            currentAction = target;
            commandPos = actionOffsets[target];
            frameRemaining = actionCounts[target];
            jumped = true;
        }
        return jumped;
    }

    /**
     * Runs only when vars[8] is 1. Type 1 keeps its state in slot 11 and delay in 12, type 15 uses
     * 9 and 10, and other types are ignored.
     */
    static void updateTimedSwitch(int type, int[] vars) {
        if (vars[8] == 1) {
            int stateSlot;
            int delaySlot;
            if (type == 1) {
                stateSlot = 11;
                delaySlot = 12;
            } else {
                if (type != 15) {
                    return;
                }
                stateSlot = 9;
                delaySlot = 10;
            }
            if (vars[stateSlot] == 3) {
                // The delay slot is scaled by 1000 before the check, e.g. 4 becomes 4000. vars[18]
                // holds the timer id, with -1 meaning none.
                if (isTimerReady(vars[18], vars[delaySlot] * 1000)) {
                    vars[stateSlot] = 1;
                    freeTimer(vars[18]);
                    vars[18] = -1;
                    return;
                }
            } else if (vars[stateSlot] == 2 && screenId == 7 && gameState == 0) {
                vars[stateSlot] = 3;
                if (vars[18] >= 0) {
                    resetTimer(vars[18]);
                    return;
                }
                vars[18] = allocTimer();
            }
        }
    }

    static void snapToLinkedActor(Actor actor) {
        Actor target;
        // vars[23] is the linked type and vars[22] its index; -1 in either means no link.
        if (actor.params[22] > -1 && actor.params[23] > -1 && (target = getActor(actor.params[23], actor.params[22])) != null) {
            removeActor(actor);
            actor.position.x = target.position.x;
            actor.position.y = target.position.y;
            placeActor(actor, false);
        }
    }

    // Searches a path on a 20x11 tile window around the start; returns the route slot or -1.
    private static int findRoute(int fromX, int fromY, int dir, int toX, int toY) {
        int route = -1;
        // freeRouteSlots counts free route slots, and routeSearchCount caps this at three searches.
        if (freeRouteSlots > 0 && routeSearchCount < 3) {
            // Key codes become directions 0..3; any other value is passed through unchanged.
            switch (dir) {
                case 258:
                    dir = 0;
                    break;
                case 1032:
                    dir = 2;
                    break;
                case 4112:
                    dir = 3;
                    break;
                case 16388:
                    dir = 1;
                    break;
                default:
                    break;
            }
            short[][] map = tileMap;
            int left;
            int right;
            // The window starts 10 tiles left and about 5 rows above the start, shifted to stay
            // inside the map. A map smaller than the window leaves padding columns and rows.
            if ((right = (left = (fromX - 160) / 16) + 20) > map.length) {
                left = (right = map.length) - 20;
            }
            if (left < 0) {
                left = 0;
            }
            int top;
            int bottom;
            if ((bottom = (top = (fromY - 90) / 16) + 11) > map[0].length) {
                top = (bottom = map[0].length) - 11;
            }
            if (top < 0) {
                top = 0;
            }
            int paddedRight = left + 20;
            int paddedBottom = top + 11;
            int cell = 0;
            // cells outside the map count as blocked
            for (int row = top; row < bottom; row++) {
                for (int col = left; col < right; col++) {
                    // The map is indexed [column][row], and any tile bit in 0x26fa blocks.
                    if ((map[col][row] & 0x26fa) != 0) {
                        routeGrid[cell++] = 1;
                    } else {
                        routeGrid[cell++] = 0;
                    }
                }
                for (int col = right; col < paddedRight; col++) {
                    routeGrid[cell++] = 1;
                }
            }
            for (int row = bottom; row < paddedBottom; row++) {
                for (int col = left; col < paddedRight; col++) {
                    routeGrid[cell++] = 1;
                }
            }
            int startX = fromX / 16 - left;
            int startY = fromY / 16 - top;
            int targetCol = toX / 16;
            int targetRow = toY / 16;
            int endX;
            // A target outside the window is clamped to its nearest edge cell.
            if (targetCol < left) {
                endX = 0;
            } else if (targetCol >= right) {
                endX = 19;
            } else {
                endX = targetCol - left;
            }
            int endY;
            if (targetRow < top) {
                endY = 0;
            } else if (targetRow >= bottom) {
                endY = 10;
            } else {
                endY = targetRow - top;
            }
            // The goal cell is always opened so the search can end on it. Rows are 20 cells wide.
            if (routeGrid[endX + (paddedRight - left) * endY] == 1) {
                routeGrid[endX + (paddedRight - left) * endY] = 0;
            }
            routeFinder.findPath(startX, startY, dir, endX, endY);
            routeSearchCount++;
            int length;
            if ((length = routeFinder.pathLength()) > 0) {
                // Takes the first slot of four whose step count is zero. With none free, the pool
                // is zeroed and -1 returned.
                for (route = 0; routeLength[route] > 0 && route < 4; route++) {}
                if (route < 4) {
                    routeStep[route] = 0;
                    freeRouteSlots--;
                    int first = 0;
                    // A slot holds 8 steps. Longer paths keep indices length-1 down to length-8,
                    // e.g. length 11 keeps 10..3.
                    if (length > 8) {
                        first = length - 8;
                    }
                    routeLength[route] = (byte) (length - first);
                    int slot = route << 3;
                    for (int step = length - 1; step >= first; step--) {
                        pathXs[slot] = (byte) (left + routeFinder.stepX(step));
                        pathYs[slot] = (byte) (top + routeFinder.stepY(step));
                        slot++;
                    }
                } else {
                    freeRouteSlots = 0;
                    route = -1;
                }
            }
        }
        return route;
    }

    private static int routeX(int route, int step) {
        // Converts a stored tile to its pixel centre, e.g. tile 3 gives 56.
        return ((pathXs[(route << 3) + step] & 0xff) << 4) + 8;
    }

    private static int routeY(int route, int step) {
        return ((pathYs[(route << 3) + step] & 0xff) << 4) + 8;
    }

    private static int currentRouteX(int route) {
        int x = -1;
        int step;
        // routeStep holds the slot's current step index.
        if ((step = routeStep[route] & 0xff) >= 0) {
            x = routeX(route, step);
        }
        return x;
    }

    private static int currentRouteY(int route) {
        int y = -1;
        int step;
        if ((step = routeStep[route] & 0xff) >= 0) {
            y = routeY(route, step);
        }
        return y;
    }

    // Moves to the next step of the route; returns true when the route is complete.
    private static boolean advanceRoute(int route) {
        // routeLength holds the step count. A finished route wraps back to step 0 but keeps its
        // slot until freeRoute.
        routeStep[route]++;
        if ((routeStep[route] & 0xff) >= (routeLength[route] & 0xff)) {
            routeStep[route] = 0;
            return true;
        }
        return false;
    }

    static void freeRoute(int route) {
        if (route >= 0) {
            // A zero step count marks the slot free for findRoute; -1 is ignored.
            routeLength[route] = 0;
            freeRouteSlots++;
        }
    }

    private static void setLowFlags(Actor actor, int value) {
        // Replaces only the low 16 bits of vars[18]: 0x00030005 with 0x12 gives 0x00030012.
        actor.params[18] = actor.params[18] & ~0xffff | value & 0xffff;
    }

    private static int getLowFlags(Actor actor) {
        return actor.params[18] & 0xffff;
    }

    static void addHighFlags(Actor actor, int value) {
        // Only bits above the low 16 are added; the low half of value is dropped.
        actor.params[18] |= value & ~0xffff;
    }

    // Op 173 while skipping: ends the camera move at once, as updateCamera does when it finishes
    // (mode 0 goes on to 1, mode 5 to 4).
    private static void finishCameraMove() {
        setCameraBehavior(cameraBehavior == 5 ? 4 : 1);
    }

    // A point of group 4 (x, y in pixels) set to a nonzero state blocks its tile with bit 16, the
    // bit markAreaBlocked uses; state 0 clears it.
    private static void setTileState(int x, int y, int state) {
        if (state != 0) {
            tileMap[x / 16][y / 16] |= 16;
        } else {
            tileMap[x / 16][y / 16] &= ~16;
        }
    }
/**
 * Main game canvas. Implements Runnable for the game thread.
 */

    private static boolean btnEscHeld;
    private static boolean btnNextHeld;
    private static boolean btnPrevHeld;
    private static boolean btnMigrateHeld;
    private static int[] slotValues;

    // Game state variables
    private static int barCount;
    private static int barOffset;
    private static int barLength;
    private static int selectedIndex;

    /**
     * Moves the given actor for one frame: chases, circles or backs away
     * from the player and resolves collisions.
     * @param index not used
     * @param actor the actor to move
     * @return false when a walking actor out of reach has no path, true otherwise
     */
    static boolean moveActor(int index, Actor actor)
    {
        boolean result = true;
        // Only actors in state 5 move; any other state counts as success.
        if (actor.state != 5)
            return true;

        // Restore previous pos when the move collides
        int prevX = actor.position.x, prevY = actor.position.y;

        // ===== DISTANCE TO PLAYER =====
        int distPlayer = distanceSquared(player.position.x >> FP_SHIFT, player.position.y >> FP_SHIFT,
                                          actor.position.x >> FP_SHIFT, actor.position.y >> FP_SHIFT);

        boolean targetValid = Actor.canTarget(actor, player);
        // The range is 16 pixels plus hitbox 0's radius value. Actors with params[40] nonzero must
        // also be on the player's row.
        if (targetValid && isInRange(actor, player, 0, distPlayer, 16))
        {
            // Player within detection range
            if (actor.params[21] != -1)
            {
                // Has a slot - strategic combat
                assignSlot(0, actor, player);

                // Keep circling while the player stays at the registered target
                if (getLowFlags(actor) == 2 &&
                    player.position.x == actor.params[22] &&
                    player.position.y == actor.params[23])
                {
                    int orbitSpeed = actor.params[30];
                    circleAround(actor, player.position.x, player.position.y, orbitSpeed, distPlayer);
                }
                else
                {
                    // Ring bounds of the slot
                    int ringSlot           = actor.params[21];
                    int orbitPos    = 0;
                    if (ringSlot > 0)
                    {
                        for (int ring = 0; ring < ringSlot; ring++)
                        {
                            // The inner radius of slot i is the sum of the widths of slots 0 to
                            // i-1, read as unsigned bytes; slot 0 starts at radius 0.
                            orbitPos += slotWidth[0][ring] & 0xFF;
                        }
                    }
                    // Example: widths 10 and 20 with slot 1 give orbitPos 10 and orbitStride 30,
                    // so orbit is 100 and strideSq 900. Both are squared pixels like distPlayer,
                    // so no square root is needed.
                    int orbitStride = orbitPos + (slotWidth[0][ringSlot] & 0xFF);
                    int orbit = orbitPos * orbitPos;
                    int strideSq = orbitStride * orbitStride;

                    if (distPlayer < orbit)
                    {
                        // Inside orbit - back away
                        setLowFlags(actor, 1);
                        moveTowards(actor, player.position.x, player.position.y, 1);
                    }
                    else if (distPlayer < strideSq)
                    {
                        // Inside final stride - circle around
                        setLowFlags(actor, 2);
                        if (actor.params[40] == 0)
                        {
                            // Each frame in the band, a walking actor flips its circling direction
                            // whenever turnChance is positive.
                            int turnChance = nextRandom();
                            turnChance %= 2;
                            if (turnChance > 0)
                            {
                                actor.params[30] = -actor.params[30];
                            }
                        }
                        circleAround(actor, player.position.x, player.position.y, actor.params[30], distPlayer);
                    }
                    else
                    {
                        // Outside stride - approach
                        setLowFlags(actor, 1);
                        moveTowards(actor, player.position.x, player.position.y, 0);
                    }
                }
            }
            else
            {
                // No slot yet - try to get one
                assignSlot(0, actor, player);

                // A value still at -1 means no slot in the group had room for params[13].
                if (actor.params[21] == -1)
                {
                    // Check whether the player is within reach
                    boolean playerInFront = isInRange(actor, player, 0, distPlayer, 0);

                    // Reset path
                    freeRoute(actor.params[48]);
                    actor.params[48] = -1;

                    if (playerInFront)
                        moveTowards(actor, player.position.x, player.position.y, 1);
                }
            }
        }
        else
        {
            // Player not in range - leave the slot
            if (actor.params[21] != -1)
            {
                releaseAttackSlot(0, actor.params[21], actor);
            }

            int x = player.position.x, y = player.position.y;

            if ((actor.params[40] == 0) &&
                (layerMode == 0))
            {
                // find path to player
                int trgWaypoint = actor.params[48];
                if (trgWaypoint < 0)
                {
                    aimAt(actor, x, y, 1);
                    // Half of the value that isInRange adds as hitbox 0's radius.
                    int reach = ringRadius[0][2] >> 1;
                    int ex = x + actor.params[19] * reach;
                    int ey = y + actor.params[20] * reach;
                    int ox = x, oy = y;

                    // Randomly aim at a point beside the player
                    switch (nextRandom() % 3)
                    {
                    case 0:
                        x = ox + (ey - oy);
                        y = oy - (ex - ox);
                        break;
                    case 1:
                        x = ox - (ey - oy);
                        y = oy + (ex - ox);
                        break;
                    default:
                        break;
                    }
                    actor.params[48] = findRoute(actor.position.x >> FP_SHIFT,
                                                actor.position.y >> FP_SHIFT,
                                                actor.params[16],
                                                x >> FP_SHIFT,
                                                y >> FP_SHIFT);
                }
                else
                {
                    // Waypoints are pixel coordinates, shifted by 14 when steering below. Dividing
                    // by 16 compares cells, not exact pixels.
                    int tx = currentRouteX(trgWaypoint) / 16;
                    int ty = currentRouteY(trgWaypoint) / 16;

                    boolean wpFinished = false;
                    // advanceRoute runs only once the actor stands in the waypoint's 16-pixel cell.
                    // Its result is kept in wpFinished so the released path is not read again
                    // below.
                    if ((tx == (actor.position.x >> FP_SHIFT) / 16) &&
                        (ty == (actor.position.y >> FP_SHIFT) / 16) &&
                        (wpFinished = advanceRoute(trgWaypoint)))
                    {
                        freeRoute(trgWaypoint);
                        actor.params[48] = -1;
                    }
                    if (!wpFinished)
                    {
                        aimAt(actor, currentRouteX(trgWaypoint) << FP_SHIFT, currentRouteY(trgWaypoint) << FP_SHIFT, 0);
                        advance(actor, getUnsignedShort(actor.params[3], 20));
                    }
                }
            }
            else
            {
                advance(actor, getUnsignedShort(actor.params[3], 20));
            }

            // A walking actor that ends the frame without a path makes moveActor return false.
            // This also happens when pathing was skipped because layerMode is nonzero.
            if ((actor.params[40] == 0) &&
                (actor.params[48] < 0))
            {
                result = false;
            }
        }

        // ----- Collision resolution -----
        if (actor.params[40] == 0)
        {
            boolean hitWall = Actor.hitsWall(actor);
            boolean hitPlayer = Actor.overlaps(actor, player);

            if ((hitWall) || (hitPlayer))
            {
                actor.position.x = prevX;
                actor.position.y = prevY;
                // The path is dropped so the next frame plans again from the restored position.
                freeRoute(actor.params[48]);
                actor.params[48] = -1;

                if (getLowFlags(actor) != 2)
                {
                    // Try a sidestep in each direction, starting on the main heading axis
                    int firstDir  = 0;
                    int hx = actor.params[19];
                    int hy = actor.params[20];
                    // A mainly horizontal heading starts at case 0, whose first two tries move
                    // vertically; a mainly vertical one starts at case 2 and tries horizontal
                    // moves first. A zero heading starts at 0.
                    if (abs(hx) >= abs(hy))
                    {
                        if (hx != 0)
                            firstDir   = 0;
                    }
                    else if (hy != 0)
                    {
                        firstDir   = 2;
                    }

                    int tick = (int)frameDelta;
                    int dx = 0;
                    int dy = 0;
                    // Speed is shifted into position units and scaled by frameDelta per 1000
                    // ticks, as in advance.
                    int sv = getUnsignedShort(actor.params[3], 20) << FP_SHIFT;
                    // dx and dy are not reset between tries, so after the two tries on one axis
                    // the later tries keep that axis's last offset too. When no try is free, the
                    // actor stays at its previous position.
                    for (int dir = firstDir; dir < firstDir + 4; dir++)
                    {
                        switch (dir % 4)
                        {
                        case 0:
                            dy  = -(sv * tick / 1000);
                            break;
                        case 1:
                            dy  = sv * tick / 1000;
                            break;
                        case 2:
                            dx  = sv * tick / 1000;
                            break;
                        case 3:
                            dx  = -(sv * tick / 1000);
                            break;
                        default:
                            break;
                        }
                        actor.position.x += dx;
                        actor.position.y += dy;

                        if (!Actor.hitsWall(actor) && !Actor.overlaps(actor, player))
                            break;

                        actor.position.x   = prevX;
                        actor.position.y   = prevY;
                    }
                }
                else
                {
                    // Change circling direction
                    actor.params[30] = -actor.params[30];
                }
            }
        }
        else
        {
            // For on-air actors, check overlap with the player's cells
            int blocked = 0;
            if (isAligned(actor, player) &&
                player.state == 0)
            {
                int left = (player.position.x >> FP_SHIFT) - Actor.boxOffset;
                int right = left + Actor.boxWidth - 1;
                // The player's box is widened to whole 16-pixel cells. Example: x 40, boxOffset 8
                // and boxWidth 16 give left 32, right 47, cellLeft 32 and cellRight 48; the
                // compares below are inclusive.
                int cellLeft = left / 16 << 4;
                int cellRight = (right / 16 << 4) + 16;

                int width = getUnsignedShort(actor.params[3], 33);
                int actorLeft = (actor.position.x >> FP_SHIFT) - (width >> 1);
                int actorRight = actorLeft + width - 1;

                // Only the actor's two edges are tested against the cell span.
                if ((actorLeft >= cellLeft && actorLeft <= cellRight) ||
                    (actorRight >= cellLeft && actorRight <= cellRight))
                {
                    blocked = 1;
                }
            }
            int impactMask = 0;
            if ((actor.params[18] & 0x10000) != 0)
            {
                impactMask = 0x10;
            }

            // Only x is restored and the x heading mirrored, so a blocked actor turns back along
            // its row.
            if ((blocked != 0) ||
                (Actor.collides(actor, impactMask)) ||
                Actor.outOfBounds(actor))
            {
                actor.position.x   = prevX;
                actor.params[19] = -actor.params[19];
            }
        }

        // --------------------------------
        // Set facing and animation
        // --------------------------------
        if (actor.params[40] == 0)
        {
            int dx = player.position.x - actor.position.x;
            int dy = player.position.y - actor.position.y;

            // Ties go to the horizontal facing codes. params[16] is also handed to findRoute.
            if (abs(dx) < abs(dy))
            {
                if (dy < 0)
                    actor.params[16]   = 258;
                else
                    actor.params[16]   = 16388;
            }
            else
            {
                if (dx < 0)
                    actor.params[16]   = 1032;
                else
                    actor.params[16]   = 4112;
            }

            Actor.updateAnimation(actor);
        }
        else
        {
            // Face the player when on the same row, else the heading
            boolean alignedX = isAligned(actor, player);
            if (alignedX)
            {
                int dx = (player.position.x - actor.position.x);
                if (dx >= 0)
                {
                    actor.params[16]   = 4112;
                }
                else
                {
                    actor.params[16]   = 1032;
                }
            }
            else
            {
                if (actor.params[19] >= 0)
                {
                    actor.params[16]   = 4112;
                }
                else
                {
                    actor.params[16]   = 1032;
                }
            }
            Actor.updateAnimation(actor);
        }

        // Clear flag bit 16
        int     mask    = 0x10000;
        // The mask still equals 0x10000 after & ~0xFFFF, so only bit 16 of params[18] clears. That
        // bit chose the impact mask for this frame's move above, so it has to be cleared after the
        // collision step, not before it.
        actor.params[18] &= ~(mask & ~0xFFFF);

        return result;
    }

    /**
     * Releases the actor's slot and queues the slot's occupancy to be freed
     * by a timer; without a free timer the occupancy is freed at once.
     *
     * @param type      the slot group
     * @param target    the slot index
     * @param actor     the actor leaving the slot
     */
    static void releaseAttackSlot(int type, int target, Actor actor)
    {
        actor.params[21] = -1;
        setLowFlags(actor, 0);

        int occupancy    = actor.params[13];
        int tg      = target;
        int tp      = type;
        int slot;

        // Find a free queue entry
        for (slot = 0; slot < slotReleaseQueue.length && slotReleaseQueue[slot] != -1; slot += 4)
        {
        }

        // When every entry is taken, or no timer is free, nothing is queued and the occupancy
        // is freed right away.
        int ukey    = slot < slotReleaseQueue.length ? allocTimer() : -1;
        if (ukey < 0)
        {
            slotOccupancy[tp][tg]   = (byte)((slotOccupancy[tp][tg] & 0xFF) - occupancy);
            return;
        }

        slotReleaseQueue[slot]        = (byte)tp;
        slotReleaseQueue[slot + 1]    = (byte)tg;
        slotReleaseQueue[slot + 2]    = (byte)occupancy;
        slotReleaseQueue[slot + 3]    = (byte)ukey;
        // slotReleaseCount grows by one for each queued entry.
        slotReleaseCount++;
    }

    /** Assigns the given actor to the first slot with room
     *
     * @param type      the slot group
     * @param actor     the actor itself
     * @param target    the target actor
     */
    private static void assignSlot(int type, Actor actor, Actor target)
    {
        int ssz = (slotCounts[type] & 0xFF);
        if (actor.params[21] != -1)
        {
            // An actor that already holds slot k searches only slots 0 to k-1. Inner rings sum
            // fewer widths, so a held slot can only be traded for one closer to the target, never
            // for an outer one.
            ssz   = actor.params[21];
        }

        for (int i = 0; i < ssz; i++)
        {
            boolean eligible;

            if (actor.params[40] == 0)
            {
                // The slot fits when its occupancy plus this actor's params[13] stays within the
                // capacity in slotCapacity.
                eligible = (((slotOccupancy[type][i] & 0xFF) + actor.params[13]) <=
                             (slotCapacity[type][i] & 0xFF));
            }
            else
            {
                boolean fits = (((slotOccupancy[type][i] & 0xFF) + actor.params[13]) <=
                                 (slotCapacity[type][i] & 0xFF));
                boolean alignedX = isAligned(actor, target);
                eligible = fits && (alignedX);
            }

            if (eligible)
            {
                // Remove actor from its previous slot
                if (actor.params[21] != -1)
                {
                    // releaseAttackSlot reads the old slot index and then sets params[21] to -1 and
                    // the low bits to 0, so it must run before the new index and low bits are
                    // written below.
                    releaseAttackSlot(type, actor.params[21], actor);
                }
                // Remove waypoint
                freeRoute(actor.params[48]);
                actor.params[48] = -1;
                // Register the actor on the slot
                actor.params[21] = i;
                setLowFlags(actor, 1);
                slotOccupancy[type][i] = (byte)((slotOccupancy[type][i] & 0xFF) + actor.params[13]);
                return;
            }
        }
    }

    /**
     * Computes the normalized heading toward (or away from) a point.
     *
     * @param actor    the actor that is currently adjusting its heading
     * @param x        target x
     * @param y        target y
     * @param xIndex   the parameter index of the x heading
     * @param yIndex   the parameter index of the y heading
     * @param absolute when bit 0 is set, heads away from the point
     */
    static void setHeading(Actor actor,
                           int x, int y,
                           int xIndex, int yIndex,
                           int absolute)
    {
        int dx, dy;

        if ((absolute & 0x1) != 0)
        {
            dx = (actor.position.x - x) >> FP_SHIFT;
            dy = (actor.position.y - y) >> FP_SHIFT;
        }
        else
        {
            dx = (x - actor.position.x) >> FP_SHIFT;
            dy = (y - actor.position.y) >> FP_SHIFT;
        }

        // Compute the vector length, scaling large values down
        int len     = dx * dx + dy * dy;
        int shift   = 0;
        // Past 32000, len is divided by 1024 and the root is multiplied by 32, since 32 * 32 =
        // 1024. Example: dx 300 and dy 400 give len 250000, shifted to 244, so vlen reflects about
        // sqrt(244) * 32, roughly 500. From 32768000 (32000 * 1024) up, dx and dy are zeroed and
        // the heading becomes zero.
        if (len > 32000)
        {
            if (len < 32768000)
            {
                len >>= 10;
                shift   = 5;
            }
            else
            {
                dx      = 0;
                dy      = 0;
                len     = 1;
            }
        }
        int vlen    = sqrtFixed(len, true) << shift;

        // Update the normalized heading values
        actor.params[xIndex] = (int)(((long)dx << 28) / vlen);
        actor.params[yIndex] = (int)(((long)dy << 28) / vlen);
    }

    /** Moves the given actor along its heading
     *
     * @param actor     the actor to be moved
     * @param velocity  the movement velocity
     */
    static void advance(Actor actor, int velocity)
    {
        int tick = (int)frameDelta;
        // Heading components use 1 << 14 as one unit, as setRowHeading writes. Example: heading 16384,
        // velocity 60 and tick 50 give dx = 16384 * 60 * 50 / 1000 = 49152, which is three pixels
        // in position units.
        int dx = actor.params[19] * velocity * tick / 1000;
        int dy = actor.params[20] * velocity * tick / 1000;

        // In constrained motion, keep the actor on its row
        if (actor.params[40] == 2)
            dy  = 0;
        actor.position.x += dx;
        actor.position.y += dy;
    }

    /** Moves the given actor toward (or away from) the given location
     *
     * @param actor     the actor to be moved
     * @param x         the target x location
     * @param y         the target y location
     * @param absolute  when bit 0 is set, moves away from the location
     */
    private static void moveTowards(Actor actor, int x, int y, int absolute)
    {
        aimAt(actor, x, y, absolute);
        advance(actor, getUnsignedShort(actor.params[3], 20));
    }

    /**
     * Registers the circling center, its polar angle and the orbit radius.
     *
     * @param actor     the circling actor
     * @param x         x coordinate
     * @param y         y coordinate
     * @param distance  squared distance to the center
     */
    static void setTarget(Actor actor, int x, int y, int distance)
    {
        actor.params[22] = x;
        actor.params[23] = y;
        // Compute the polar angle of the location vector
        int angle = atan2Fixed((actor.position.x - x) >> FP_SHIFT,
                               (actor.position.y - y) >> FP_SHIFT);
        actor.params[24] = angle;
        // This uses the same scaling as setHeading. For a squared distance of 32768000 or more,
        // params[27] keeps its previous value.
        if (distance > 32000)
        {
            if (distance < 32768000)
            {
                actor.params[27] = sqrtFixed(distance >> 10, true);
                actor.params[27] <<= 5;
                actor.params[27] >>= FP_SHIFT;
                return;
            }
        }
        else
        {
            actor.params[27] = sqrtFixed(distance, true) >> FP_SHIFT;
        }
    }

    /** Checks if the target is within the given range of the actor
     *
     * @param actor         the actor
     * @param target        the target actor
     * @param playerHitbox  hitbox index whose radius is added to the range
     * @param distance      current squared distance
     * @param inRange       the range to check
     * @return boolean
     */
    private static boolean isInRange(Actor actor, Actor target,
                                     int playerHitbox, int distance,
                                     int inRange)
    {
        // Range grows by the hitbox radius
        if (actor.params[40] == 0)
        {
            inRange += (ringRadius[playerHitbox][2]);
            return distance <= inRange * inRange;
        }
        else
        {
            inRange += (ringRadius[playerHitbox][2]);
            // Consider alignment
            boolean inRangeX    = (distance <= inRange * inRange);

            boolean alignedX = isAligned(actor, target);
            return inRangeX && (alignedX);
        }
    }

    /** Sets the actor's heading toward (or away from) a location.
     *
     * @param actor     the actor to aim
     * @param x         the target x location
     * @param y         the target y location
     * @param absolute  when bit 0 is set, aims away from the location
     */
    static void aimAt(Actor actor, int x, int y,
                      int absolute)
    {
        if (actor.params[40] == 0)
        {
            setHeading(actor, x, y, 19, 20, absolute);
            return;
        }
        setRowHeading(actor, x, 19, 20, absolute);
    }

    /**
     * Moves the actor on a wobbling orbit around the given point
     * @param actor      the actor to move
     * @param px         the x location to circle around
     * @param py         the y location to circle around
     * @param percentage the angular speed factor
     * @param distance   the squared distance of the actor to the point
     */
    private static void circleAround(Actor actor, int px, int py, int percentage, int distance)
    {
        if (actor.params[40] == 0)
        {
            // New center - restart the orbit
            if ((px != actor.params[22]) ||
                (py != actor.params[23]))
            {
                int stride = distance;
                setTarget(actor, px, py, stride);
                // The wobble restarts at a random phase with zero amplitude.
                actor.params[25] = (nextRandom() % 360) << FP_SHIFT;
                actor.params[26] = 0;
            }

            // Orbit radius
            int len = actor.params[27];
            // Raising a radius below 1 keeps the divisor of the angle step from being 0.
            if (len < 1)
                len = 1;
            // Compute the angle step based on the movement speed
            int anglescew = (percentage * 360 << FP_SHIFT) / ((len * 102940) >> FP_SHIFT);

            // Advance the orbit angle
            int angle = actor.params[24];
            int tick = (int)frameDelta;
            angle += anglescew * tick / 1000;
            actor.params[24]   = angle;

            // Place the actor on the circle
            actor.position.x = px + (len * sin(angle >> FP_SHIFT) << 6);
            actor.position.y = py + (len * sin(90 - (angle >> FP_SHIFT)) << 6);

            // Add the wobble offset
            int skewx = (actor.params[26] >> FP_SHIFT) * sin(90 - (actor.params[25] >> FP_SHIFT)) << 6;

            // The same offset goes to x and y, so the wobble runs along a diagonal.
            actor.position.x += skewx;
            actor.position.y += skewx;
            // The wobble amplitude has 14 fraction bits. It grows by 163840 (10 << 14) per 1000
            // ticks and is capped at 131072 (8 << 14).
            if (actor.params[26] < 131072)
            {
                actor.params[26] += tick * 163840 / 1000;
                if (actor.params[26] > 131072)
                    actor.params[26]   = 131072;
            }

            // Advance the wobble angle, wrapping at 360 degrees
            actor.params[25] += tick * 2048000 / 1000;
            if (actor.params[25] > 5898240)
                actor.params[25] -= 5898240;
            return;
        }

        // Clearing the center makes a later circling call start a fresh orbit. Here percentage is
        // used directly as the speed along the heading.
        actor.params[22] = -1;
        actor.params[23] = -1;
        advance(actor, percentage);
    }

    /**
     * Checks if the two actors lay on the same row. A target in state 0
     * only counts while the player state is not 10, or is 10 with
     * sub-state 3 or 6.
     *
     * @param actor1    first actor
     * @param actor2    second actor
     * @return boolean
     */
    private static boolean isAligned(Actor actor1, Actor actor2)
    {
        if ((actor1.position.y >> FP_SHIFT) == (actor2.position.y >> FP_SHIFT)
                && (actor2.state != 0 || Actor.playerState != 10
                    || Actor.playerState == 10
                       && (Actor.playerSubState == 3 || Actor.playerSubState == 6)))
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the actor's heading to east or west, depending on the location
     *
     * @param actor the actor to aim with
     * @param x     x location
     * @param tidx  target parameter index for the x heading
     * @param tidy  target parameter index for the y heading
     * @param how   when bit 0 is set, faces away from the location
     */
    private static void setRowHeading(Actor actor,
                                  int x,
                                  int tidx,
                                  int tidy,
                                  int how)
    {
        int norm;
        if (actor.position.x > x)
            norm    = -1;
        else
            norm    = 1;
        // Bit 0 flips the sign. An actor exactly at x faces east (+1).
        if ((how & 1) != 0)
            norm    = -norm;
        // The y component is zeroed, so these actors only ever get horizontal headings.
        actor.params[tidx]   = (norm << FP_SHIFT);
        actor.params[tidy]   = 0;
    }

    /** Creates an empty settings record. */
    private static void initSettings()
    {
        // Bytes 7 to 11 hold the level, the two modes and flagBits as a short at 10.
        settingsData = new byte[12];
        for (int i = 0; i < settingsData.length; i++)
        {
            settingsData[i] = 0;
        }
    }

    /** Sets a settings flag and stores the active level with it. */
    static void setSettingFlag(int flag, int value)
    {
        settingsData[flag] = 1;
        // Every flag write also stores activeLevel, so the saved level follows the last flag set.
        settingsData[7] = (byte) activeLevel;
    }

    static boolean isSettingFlagSet(int flag)
    {
        if (settingsData[flag] == 1)
        {
            return true;
        }
        return false;
    }

    /** Writes the options into the settings record and stores it. */
    private static void saveSettings(boolean reset)
    {
        if (reset || settingsData == null)
        {
            initSettings();
        }
        settingsData[8] = (byte) Actor.modeA;
        settingsData[9] = (byte) Actor.modeB;
        writeShort(settingsData, 10, (short) Actor.flagBits);
        if (savingEnabled)
        {
            writeRecord(5, settingsData);
        }
    }

    /** Reads the settings record, creating it when missing. */
    private static void loadSettings()
    {
        // Only a 12-byte record is applied. When configBytes[4] is 2, the stored flagBits are
        // dropped in favour of the reset options.
        if (savingEnabled && (settingsData = readRecord(5)) != null && settingsData.length == 12)
        {
            activeLevel = settingsData[7];
            Actor.modeA = settingsData[8];
            Actor.modeB = settingsData[9];
            if (configBytes[4] != 2)
            {
                Actor.flagBits = readShort(settingsData, 10);
            }
            else
            {
                Actor.resetOptions();
            }
        }
        // saveSettings(true) runs only when no 12-byte record was read (the first start leaves a
        // 1-byte record 5), so a valid record is not overwritten here.
        if (settingsData == null || settingsData.length != 12)
        {
            saveSettings(true);
        }
    }

    private static void clearMenuFlags()
    {
        for (int i = 0; i < menuFlags.length; i++)
        {
            // -1 marks a free entry; registerEvent fills the first negative one.
            menuFlags[i] = -1;
        }
    }

    /**
     * Records every entry with the given id in the current level's
     * 20-entry block of menu flags.
     */
    private static void registerEvent(int id)
    {
        int start = 20 * levelIndex;
        int end = 20 * (levelIndex + 1);
        for (int i = 0; i < flagActionIds.length; i++)
        {
            if (flagActionIds[i] == id)
            {
                // The scan stops at the first negative entry, which it fills, or at one already
                // holding i. Each index is therefore stored once per level, and a full block of 20
                // leaves it out.
                for (int j = start; j < menuFlags.length && j < end && menuFlags[j] != (byte) i; j++)
                {
                    if (menuFlags[j] < 0)
                    {
                        menuFlags[j] = (byte) i;
                        break;
                    }
                }
                // This runs for every match, even when the block had no room.
                if (flagValues[i] == 1)
                {
                    saveState(false, false);
                    bannerState[0] = 1;
                }
            }
        }
    }

    static boolean hasSavedGame()
    {
        if (savedGameFlag == 1)
        {
            return true;
        }
        return false;
    }

    /** Loads the progress record, creating the store when it is missing. */
    private static void loadProgress()
    {
        if (savingEnabled)
        {
            progressRecord = readRecord(1);
        }
        if (progressRecord == null)
        {
            RecordStore store = null;
            try
            {
                // MIDP record ids start at 1, so a new store gets ids 1 to 5. Failures are
                // ignored, and the store is still closed.
                if ((store = RecordStore.openRecordStore("a", true)).getNumRecords() == 0)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        store.addRecord(emptyRecord, 0, 1);
                    }
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // Defaults are written from the current field values before resetGameData runs.
            saveProgress();
            resetGameData();
            return;
        }
        // The layout is five header bytes (savedGameFlag, level, difficulty, configBytes[0], hints
        // flag) followed by eight bytes of bestScores. The record must hold at least 13 bytes.
        int pos = 0;
        savedGameFlag = progressRecord[pos++] & 0xff;
        levelIndex = progressRecord[pos++] & 0xff;
        difficulty = progressRecord[pos++] & 0xff;
        configBytes[0] = progressRecord[pos++];
        hintsHidden = (progressRecord[pos++] & 0xff) == 1;
        for (int i = 0; i < 8; i++)
        {
            bestScores[i] = progressRecord[pos++];
        }
    }

    /** Writes the progress record. */
    private static void saveProgress()
    {
        if (progressRecord == null)
        {
            // 17 bytes are allocated, but only the first 13 are written here.
            progressRecord = new byte[17];
        }
        int pos = 0;
        progressRecord[pos++] = (byte) savedGameFlag;
        progressRecord[pos++] = (byte) levelIndex;
        progressRecord[pos++] = (byte) difficulty;
        progressRecord[pos++] = configBytes[0];
        progressRecord[pos++] = (byte) (hintsHidden ? 1 : 0);
        for (int i = 0; i < 8; i++)
        {
            progressRecord[pos++] = bestScores[i];
        }
        if (savingEnabled)
        {
            writeRecord(1, progressRecord);
        }
    }

    /** Reloads only the eight saved bytes after the five header bytes. */
    private static void reloadBestScores()
    {
        if ((progressRecord = readRecord(1)) == null)
        {
            return;
        }
        // The five header bytes are skipped, so the header fields stay as they are.
        int pos = 5;
        for (int i = 0; i < 8; i++)
        {
            bestScores[i] = progressRecord[pos++];
        }
    }


    private static int difficulty;

    private static int musicTempo;

    private static byte[] settingsData;




    /**
     * Fills the other records of a new store: all menu flags free (-1) in record 4. Record 5 is
     * created by loadSettings when it finds no 12-byte record.
     */
    private static void resetGameData()
    {
        clearMenuFlags();
        saveMenuFlags();
    }


    static Actor[] actors3;
    private static short[] statGroupValues;
    private static int lastEntryRead;
    private static int pageStep;

    /**
     * Does nothing until progressRecord exists. Bytes 5 to 12 take bestScores[0..7], so progressRecord
     * needs at least 13 bytes.
     */
    private static void saveBestScores() {
        if (progressRecord == null) return;
        // 前 5 个字节保持不变
        int pos = 5;
        for (int i = 0; i < 8; i++)
            progressRecord[pos++] = bestScores[i];
        writeRecord(1, progressRecord);
    }

    /** 读取记录 4 的数据 */
    private static void loadMenuFlags() {
        // Outside the game, the menuFlagRecord already in memory is used, so it must be non-null and at
        // least menuFlags.length long.
        if (savingEnabled) menuFlagRecord = readRecord(4);
        int pos = 0;
        for (int i = 0; i < menuFlags.length; i++)
            menuFlags[i] = menuFlagRecord[pos++];
    }

    /** 保存记录 4 的数据 */
    private static void saveMenuFlags() {
        // A fresh buffer holds 160 bytes, so menuFlags must not be longer.
        if (menuFlagRecord == null) { menuFlagRecord = new byte[160]; clearMenuFlagBuffer(); }
        int pos = 0;
        for (int i = 0; i < menuFlags.length; i++)
            menuFlagRecord[pos++] = menuFlags[i];
        if (savingEnabled) writeRecord(4, menuFlagRecord);
    }

    /**
     * Reads the same layout saveState writes, in the same order. When keepPet is true, only the 6
     * leading bytes are applied.
     */
    private static void loadPlayerState(boolean keepPet) {
        if (savingEnabled) playerRecord = readRecord(2);
        int pos = 0;
        levelIndex = playerRecord[pos++] & 0xFF;
        gridRows = playerRecord[pos++] & 0xFF;
        layerMode = playerRecord[pos++] & 0xFF;
        nextLevelIndex = playerRecord[pos++] & 0xFF;
        // saveState fills this byte from screenId.
        savedScreenId = playerRecord[pos++] & 0xFF;
        Actor.variant = playerRecord[pos++];
        if (!keepPet) {
            player.position.setX(readShort(playerRecord, pos)); pos += 2;
            player.position.setY(readShort(playerRecord, pos)); pos += 2;
            // Stored values are whole pixels; shifting by 14 restores fixed point, so a stored 100
            // becomes 1638400.
            int pixHp = readShort(playerRecord, pos) << FP_SHIFT; pos += 2;
            // Health is raised to at least half of stats[19], matching the clamp applied when
            // saving.
            if (pixHp < player.params[19] >> 1) pixHp = player.params[19] >> 1;
            player.params[13] = pixHp;
            for (int i = 0; i < defeatedEnemyBits.length; i++) {
                defeatedEnemyBits[i] = playerRecord[pos++];
                // Bit k of byte i stands for groupedEnemies[i*8+k]. The groupedEnemyCount bound leaves the
                // last byte partial: with groupedEnemyCount 10, byte 1 uses only bits 0 and 1.
                for (int k = 0; k < 8 && (i << 3) + k < groupedEnemyCount; k++)
                    if ((1 << k & defeatedEnemyBits[i]) != 0) {
                        groupedEnemies[(i << 3) + k].params[14] = 5;
                        groupedEnemies[(i << 3) + k].params[15] = 2;
                        Actor.deactivate(groupedEnemies[(i << 3) + k]);
                    }
            }
            for (int i = 0; i < spawnerStates.length; i++)
                spawnerStates[i] = playerRecord[pos++];
            int j = 0;
            for (int count = 0; count < objects.length; count++)
                if (objects[count].kind == 29) {
                    objects[count].params[18] = spawnerStates[j++];
                    objects[count].params[19] = objects[count].params[18];
                }
            for (int count = 0; count < 2; count++)
                pickupCounts[count] = playerRecord[pos++];
        }
    }

    static void saveState(boolean clearAll, boolean reloading) {
        if (clearAll || playerRecord == null) {
            // The record is 54 bytes: 6 single bytes, 3 shorts, then defeatedEnemyBits, spawnerStates
            // and the 2 pickupCounts, so defeatedEnemyBits and spawnerStates together must fit in 40
            // bytes.
            playerRecord = new byte[54];
            player.params[16] = 0;
            clearCollected();
        }
        int pos = 0;
        playerRecord[pos++] = (byte)levelIndex;
        playerRecord[pos++] = (byte)gridRows;
        playerRecord[pos++] = (byte)layerMode;
        playerRecord[pos++] = (byte)nextLevelIndex;
        playerRecord[pos++] = (byte)screenId;
        playerRecord[pos++] = (byte)Actor.variant;
        // The shift drops the 14 fraction bits and the cast keeps 16 bits, so sub-pixel position
        // is lost on reload.
        pos = writeShort(playerRecord, pos, (short)(player.position.x >> FP_SHIFT));
        pos = writeShort(playerRecord, pos, (short)(player.position.y >> FP_SHIFT));
        int hp = player.params[13];
        if (hp < player.params[19] >> 1) hp = player.params[19] >> 1;
        pos = writeShort(playerRecord, pos, (short)(hp >> FP_SHIFT));
        for (int byteIndex = 0; byteIndex < defeatedEnemyBits.length; byteIndex++) {
            for (int k = 0; k < 8 && (byteIndex << 3) + k < groupedEnemyCount; k++)
                if (groupedEnemies[(byteIndex << 3) + k].params[14] == 5 && groupedEnemies[(byteIndex << 3) + k].params[15] == 2)
                    defeatedEnemyBits[byteIndex] |= 1 << k;
            playerRecord[pos++] = defeatedEnemyBits[byteIndex];
        }
        int j = 0;
        for (int objIndex = 0; objIndex < objects.length; objIndex++)
            if (objects[objIndex].kind == 29)
                spawnerStates[j++] = (byte)objects[objIndex].params[19];
        for (int stateIndex = 0; stateIndex < spawnerStates.length; stateIndex++)
            playerRecord[pos++] = spawnerStates[stateIndex];
        for (int flagIndex = 0; flagIndex < 2; flagIndex++)
            playerRecord[pos++] = pickupCounts[flagIndex];
        // 记录 2 仅在游戏中写入
        if (savingEnabled) { storeAccessBits = 1; writeRecord(2, playerRecord); storeAccessBits = 0; savedGameFlag = 1; }
        if (!savingEnabled) storeAccessBits = 1;
        saveProgress();
        storeAccessBits = 0;
        // 记录 4
        saveMenuFlags();
        storeAccessBits = 2;
        saveSettings(clearAll);
        storeAccessBits = 3;
    }

    private static void clearCollected() {
        for (int i = 0; i < defeatedEnemyBits.length; i++)
            defeatedEnemyBits[i] = 0;
        for (int i = 0; i < spawnerStates.length; i++)
            spawnerStates[i] = 0;
    }

    static boolean hasPowerCharge() {
        return player.params[14] > 0;
    }

    private static void resetFlags() {
        actionPending = false;
        isPreloaded = false;
    }

    private static int addFacingIndex(int dir) {
        // Only these three combos shift the value; any other combo returns it unchanged.
        switch (Actor.comboKeys) {
            case 1032:  dir += 2; break;
            case 4112:  dir += 3; break;
            case 16388: dir += 1; break;
        }
        return dir;
    }

    static void startPowerCharge(Actor who, int trigger) {
        // Mask 3 lets only triggers 0 and 1 through, and stats[15] must exceed 163840, which is 10
        // in 14-bit fixed point.
        if ((3 & 1 << trigger) != 0 && !actionPending && !isPreloaded && who.params[15] > 163840) {
            energyMode = 1;
            switch (trigger) {
                case 0: {
                    Actor.startAction(11, 0, who);
                    Position effect = effects[25];
                    byte spriteIndex = effectSpriteIds[0];
                    int attackAnim = addFacingIndex(4);
                    effect.setSprite(sprites[spriteIndex]);
                    effect.x = who.position.x;
                    // 589824 is 36 << 14, placing the effect 36 pixels above the actor.
                    effect.y = who.position.y - 589824;
                    effect.setAnimation(attackAnim);
                    toScreenPosition(effect, 0, true, null);
                    break;
                }
            }
            // Remembers stats[14] so that restoreCharge and endPowerDash can put it back.
            savedCharge = who.params[14];
        }
    }

    static int offsetByDir(int value, int d, int k) {
        switch (d) {
            case 0:
                switch (k) {
                    case 0: value += 90; break;
                    case 1: value += 94; break;
                }
                break;
        }
        return value;
    }

    static void restoreCharge(Actor who) {
        energyMode = 0;
        who.params[14] = savedCharge;
    }

    static void updatePowerCharge(Actor who, int mode, int subState) {
        switch (mode) {
            case 0:
                effects[25].reset();
                effects[25].x = player.position.x;
                effects[25].y = player.position.y - 589824;
                toScreenPosition(effects[25], 0, true, null);
                switch (subState) {
                    case 0:
                        if (effects[25].isFinished()) { int df = addFacingIndex(8); effects[25].setAnimation(df); }
                        break;
                }
                break;
        }
        switch (subState) {
            case 0:
                if (who.position.isFinished()) Actor.setSubState(1, who);
                break;
        }
        // The action ends once neither key bit 0x20 nor 0x40 is held, or once stats[14] equals
        // stats[15].
        if ((heldKeys & 0x60) == 0 || player.params[14] == player.params[15]) {
            actionPending = true;
            energyMode = 0;
            Actor.setAction(0, who);
        }
        if (layerMode == 2) {
            boolean inside = canMoveActor(who, Actor.areaX, Actor.areaY, Actor.areaWidth, Actor.areaHeight, Actor.areaFlag);
            if (inside) { restoreCharge(who); Actor.finishAction(who, 0); }
        }
    }

    static void tryStartPowerDash(Actor who, int mode, int subState) {
        // With no charge left, both flags are cleared and the player stops before any key is handled.
        if (!actionPending) return; if (!hasPowerCharge()) { resetFlags(); Actor.stopMotion(who.position); return; }
        energyMode = 0;
        // Mask 0xf79e clears key bits 0, 5, 6 and 11 and everything above bit 15.
        int keys = Actor.filterKeys(heldKeys & 0xf79e);
        switch (mode) {
            case 0:
                if (subState == 0 && (isPreloaded || keys != 0)) {
                    // A pending preload wins over live keys and replays Actor.comboKeys.
                    int moveKeys = isPreloaded ? Actor.comboKeys : keys;
                    startDashMotion(moveKeys);
                    isPreloaded = false;
                    Actor.setAction(18, who);
                }
                break;
        }
        if (layerMode == 2) {
            boolean inside = canMoveActor(who, Actor.areaX, Actor.areaY, Actor.areaWidth, Actor.areaHeight, Actor.areaFlag);
            if (inside) { resetFlags(); Actor.stopMotion(who.position); }
        }
    }

    static int adjustPositionY(int y, int mode) {
        switch (mode) {
            case 0: y += 82; break;
        }
        return y;
    }

    static void updatePowerDash(Actor who, int mode, int direction) {
        switch (mode) {
            case 0:
                boolean toggled = false;
                if (!hasPowerCharge()) { resetFlags(); Actor.setAction(3, who); break; }
                if (layerMode == 0) {
                    if (Actor.canMoveFree(who)) { Actor.moveFree(who, Actor.comboKeys, 96, 64); toggled = true; isPreloaded = true; }
                } else if (Actor.canMoveFixed(who)) {
                    Actor.moveFixed(who, 96, 64);
                    toggled = true;
                    isPreloaded = true;
                }
                if (!toggled) {
                    Actor.checkContacts(who, actors3, interactCandidateCount, 6);
                    if (Actor.contactHit && direction == 0)
                        Actor.setAction(0, who);
                    else if (direction != 0) {
                        startDashMotion(direction);
                        Actor.stopMotion(who.position);
                    }
                }
                break;
        }
        if (layerMode == 2 && !isPreloaded && canMoveActor(who, Actor.areaX, Actor.areaY, Actor.areaWidth, Actor.areaHeight, Actor.areaFlag)) {
            endPowerDash(who);
            Actor.finishAction(who, 0);
        }
    }

    static int offsetByMode(int fallback, int mode, int dir, int val) {
        switch (val) {
            case 0:
                switch (dir) {
                    case 0: fallback = mode + 86; break;
                    case 2: fallback = mode + 82; break;
                }
                break;
        }
        return fallback;
    }

    private static void startDashMotion(int item) {
        Actor.resetMotion();
        Actor.setMoveDir(item);
        // 2621440 is 160 << 14.
        Actor.setSpeed(2621440);
    }

    static void endPowerDash(Actor who) {
        resetFlags();
        energyMode = 0;
        // stats[15] is reduced by the current stats[14] before stats[14] is restored; swapping the
        // two lines would subtract the restored value instead.
        who.params[15] -= who.params[14];
        who.params[14] = savedCharge;
    }

    static int getUnsignedShort(int index, int offset) {
        // Offsets are read as unsigned 16 bits so they can reach 65535; getSignedShort uses the
        // same base but sign-extends the value.
        int base = statGroupStarts[index] & 0xFFFF;
        return statGroupValues[base + offset] & 0xFFFF;
    }

    static int getSignedShort(int index, int offset) {
        int base = statGroupStarts[index] & 0xFFFF;
        return statGroupValues[base + offset];
    }

    /**
     * Moves this frame's move flag into the previous-frame slot. startCameraMove only sets things
     * up when that slot is 0, so repeated calls set up a move once.
     */
    private static void shiftCameraMoveFlag() {
        cameraState[10] = cameraState[9];
        cameraState[9] = 0;
    }

    static void startCameraMove(int mode, int dir, int rangeX, int rangeY, int rangeWidth, int rangeHeight) {
        cameraState[9] = 1;
        if (cameraState[10] == 0) {
            cameraState[11] = mode;
            if (mode == 0) {
                cameraState[1] = rangeY;
                cameraState[2] = rangeHeight;
                if (dir == 0) {
                    setCameraTarget(mode, 3, rangeY, rangeHeight, false);
                    int frameOffsetY = frameOffsets[Actor.variant][1];
                    // Example: cameraState[0] >> 14 = 200 and frameOffsetY = 20 give viewTop = 40; with rangeY = 100,
                    // cameraState[2] becomes 360 - 60 = 300.
                    int viewTop = (cameraState[0] >> FP_SHIFT) + frameOffsetY - 180;
                    cameraState[2] = 360 - (rangeY - viewTop);
                }
                // 3768320 * 217 is 817725440, still inside int range. The sum is 2456125, about
                // 149 pixels.
                cameraState[5] = 1638400 + 3768320 * 217 / 1000;
                cameraState[3] = 819200;
                cameraState[6] = cameraState[5];
            } else if (mode == 1) {
                cameraState[1] = rangeY;
                cameraState[2] = rangeHeight;
                cameraState[3] = 1638400;
                setScrollRange(rangeX, rangeY, rangeWidth, rangeHeight);
            }
        }
    }

    static void applyCamera(int index, int baseY, int[] data) {
        setCameraTarget(data[4], index, data[12], data[14], true);
        cameraState[11] = data[4];
        if (data[4] == 0) {
            cameraState[8] = cameraLeft;
            cameraState[1] = data[12];
            if (layerMode == 0) {
                cameraState[2] = data[14];
                if (data[5] == 0)
                    cameraState[2] = 360 - (data[12] - (cameraTop >> FP_SHIFT));
            }
            cameraState[5] = 1638400 + 3768320 * 217 / 1000;
            if (index == 1) {
                cameraState[3] = 1638400;
                cameraState[6] = 1638400;
            } else {
                cameraState[3] = 819200;
                cameraState[6] = cameraState[5];
            }
            int targetZoom = cameraState[5] >> FP_SHIFT;
            // Minus binds tighter than shift. With targetZoom = 149 this gives (49 << 14) / 434 = 1849.
            cameraState[7] = (targetZoom - 100 << FP_SHIFT) / 434;
            cameraMode = 0;
            cameraState[4] = data[5];
        } else if (index == 3) {
            setCameraBehavior(4);
            cameraMode = 2;
        } else {
            setScrollRange(data[11], data[12], data[13], data[14]);
            int rowY = toPixelY(toCellY(baseY + data[3]) + 1);
            int playerHeight = Actor.baseHeight(0) >> FP_SHIFT;
            setCameraTarget((player.position.x >> FP_SHIFT) + 1, rowY - playerHeight, 300);
            cameraMode = 3;
            cameraState[1] = data[12];
            cameraState[3] = 0;
            cameraState[2] = data[14];
        }
        Actor.refreshView();
        layerMode = index;
        changeState(screenId, 4);
    }

    private static void setCameraTarget(int mode, int viewMode, int top, int height, boolean animate) {
        if (mode == 0) {
            if (viewMode == 1) {
                int cx = toCellX(player.position.x >> FP_SHIFT);
                int cy = toCellY(player.position.y >> FP_SHIFT);
                while (cy >= 0 && !testFlags(cx, cy, 1690)) cy--;
                // The whole sum is shifted, so the offset and the height of stats[9] * 16 are both
                // in pixels before conversion.
                cameraState[0] = (toPixelY(cy) + (player.params[9] << 4) << FP_SHIFT);
                if (animate) Actor.playAnimation(player, 0, -1);
            } else {
                int w = player.params[7] << 4;
                cameraState[0] = top + (w >> 1) + 1 << FP_SHIFT;
                if (animate) Actor.playAnimation(player, 13, -1);
            }
        } else if (viewMode == 1) {
            cameraState[0] = top + height << FP_SHIFT;
        } else {
            int h = player.params[9] << 4;
            cameraState[0] = top + height + h << FP_SHIFT;
            if (animate) Actor.playAnimation(player, 0, -1);
        }
    }

    static void enterPlayScene() {
        layerMode = 2;
        Actor.moveTimer = 0;
        setCameraBehavior(4);
        changeState(screenId, 0);
    }

    private static void setScrollRange(int rangeX, int rangeY, int rangeWidth, int max) {
        cameraState[8] = cameraLeft;
        // The limit is capped at 180 and the width at 1280. cameraState[12] centres the range:
        // width 800 gives 240, and a width above 1280 gives a negative value.
        int cappedHeight = max > 180 ? 180 : max;
        cameraState[12] = (1280 - rangeWidth) >> 1;
        cameraState[13] = rangeWidth > 1280 ? 1280 : rangeWidth;
        cameraState[14] = cappedHeight;
        cameraState[15] = rangeX;
        cameraState[16] = rangeWidth;
    }

    static void updateProgress(Actor who) {
        int percent;
        if (screenId == 7 && gameState == 4 && cameraMode == 0) {
            int zoom = cameraState[3] >> FP_SHIFT;
            if (cameraState[11] == 0)
                zoom = (100 - zoom) * 100 / 50;
            percent = zoom;
        } else {
            percent = layerMode == 0 || layerMode == 1 ? 0 : 100;
        }
        setFrameByProgress(who.position, percent);
    }

    private static void setWaypoint(int index, int x, int y, int[] params) {
        if (index < waypointTable.length) {
            waypointTable[index][0] = (short)x;
            waypointTable[index][1] = (short)y;
            // Columns 2 to 5 take up to 4 values, and column 6 is then forced to -1. Rows at or
            // beyond waypointTable.length are silently ignored.
            for (int i = 2, paramIndex = 0; i < 2 + params.length; i++, paramIndex++)
                waypointTable[index][i] = (short)params[paramIndex];
            waypointTable[index][6] = -1;
        }
    }

    static int getWaypointValue(int index, int col) {
        return (int)waypointTable[index][col];
    }

    private static void fillBackground(int color) {
        backBuffer.setColor(color);
        backBuffer.fillRect(0, 0, backBufferImage.getWidth(), backBufferImage.getHeight());
    }

    private static void drawBuffer(Graphics g) {
        g.drawImage(backBufferImage, 0, 0, 0);
    }

    private static void resetClip() {
        backBuffer.setClip(0, 0, backBufferImage.getWidth(), backBufferImage.getHeight());
    }

    private static void showPage(int pageId, boolean enterPageScreen) {
        startPages(loadPages[pageId], enterPageScreen, 0, 100);
    }

    private static void showPageFixed(int pageId, boolean enterPageScreen, int rangeStart, int rangeEnd) {
        startPages(loadPages[pageId], true, 0, 50);
    }

    private static void startPages(int[][] pages, boolean enterPageScreen, int rangeStart, int rangeEnd) {
        drawPending = true;
        blinkPrompt = false;
        currentPage = pages;
        pageStep = 0;
        openPackId = -1;
        lastEntryRead = -1;
        int total = 1;
        if (currentPage.length > 1) {
            // Counts entries up to the first [18, 16] marker and drops one. A marker at index 5
            // gives 4, no marker gives length - 1, and a single page gives 1.
            for (total = 0; total < currentPage.length && (currentPage[total][0] != 18 || currentPage[total][1] != 16); total++) {}
            total--;
        }
        // A range under 100 stretches the bar. showPage passes 0..100, so progressTotal equals total,
        // while showPageFixed passes 0..50, so progressTotal is twice total. The else branch avoids
        // dividing by zero at exactly 100.
        if (rangeEnd - rangeStart < 100) {
            progressTotal = total * 100 / (100 - (rangeEnd - rangeStart));
            progressOffset = rangeStart * progressTotal / 100;
        } else {
            progressTotal = total;
            progressOffset = 0;
        }
        if (enterPageScreen) changeState(2, 0);
    }

    /** A fresh record-4 buffer starts with every entry free (-1), like clearMenuFlags. */
    private static void clearMenuFlagBuffer() {
        for (int i = 0; i < menuFlagRecord.length; i++)
            menuFlagRecord[i] = -1;
    }

    static long tickTime;
    private static int[] tempInts;
    static int scratchIndex;
    private static int timer;
    private static int delay;
    private static int offsetX;
    private static int[] rowBuffer;
    private static int rowOffsetY;
    private static int[] columnBuffer;
    private static int frameTotal;
    private static int frameSlot;
    private static int selection;
    private static int menuIndex;
    private static int scrollPos;
    private static int cursorPos;
    private static int[] xPositions;
    private static int[] yPositions;
    static boolean gameActive;
    private static int[] lineOffsets;
    private static Actor[] actors8;
    private static Actor[] actors7;
    private static Actor[] actors6;

    // Map data

    private static int pendingStartScript;
    private static int tableIndex;
    private static short[] lookupTable;
    private static boolean isScriptDone;

    // Runs the current script page; returns 1 when the page is finished,
    // bit 2 after an input wait and bit 4 at the page's midpoint or before a wait.
    private static int runPageStep() {
        int flags = 0;
        int steps = (currentPage != null ? currentPage.length : 0);
        // If any opcode changes screenId, the open data file is closed and openPackId is reset
        // after the loop.
        int savedScreen = screenId;
        if (pageStep < steps) {
            boolean jumped = false;
            // Remembers the calling page so that after a sub-page runs, execution resumes at the
            // entry after the opcode 14.
            int jumpStep = pageStep;
            int[][] jumpPage = currentPage;
            int segments = 1;
            // opcode 14 runs a whole sub-page at once
            if (currentPage[pageStep][0] == 14) {
                jumped = true;
                int seg = currentPage[pageStep][1];
                pageStep = 0;
                currentPage = loadPages[seg];
                segments = currentPage.length;
            }
            // The flag 4 checks apply only to a single step. For a page of 10 entries, bit 4 is
            // set at step 5.
            if (segments == 1) {
                if (pageStep == (currentPage.length >> 1)) {
                    flags |= 4;
                }
                if (pageStep + 1 < currentPage.length &&
                        currentPage[pageStep + 1][0] == 18 &&
                        currentPage[pageStep + 1][1] == 16) {
                    flags |= 4;
                }
            }
            for (int i = 0; i < segments; i++) {
                int[] entry = currentPage[pageStep];
                switch (entry[0]) {
                    case 0: {
                        int value = entry[1];
                        int index = entry[2];
                        String name = packNames[0];
                        // Entries are read forward only. The file is reopened when another file is
                        // current or when the wanted index is not past the last one read, which
                        // restarts reading from the top.
                        if (openPackId != 0 || index <= lastEntryRead) {
                            openDataFile(new StringBuffer().append("/").append(name).toString());
                            openPackId = 0;
                        }
                        loadTable(value, decodeEntry(index));
                        lastEntryRead = index;
                        break;
                    }
                    case 1: {
                        int value = entry[1];
                        int index = entry[2];
                        if (openPackId != value || index <= lastEntryRead) {
                            openDataFile(new StringBuffer().append("/").append(packNames[value]).toString());
                            openPackId = value;
                        }
                        Sprite.data = decodeEntry(index);
                        lastEntryRead = index;
                        break;
                    }
                    case 2: {
                        int value = entry[1];
                        int index = entry[3];
                        loadSpriteSlot(value, index, entry[2], entry[4], entry[5], fontSprites);
                        fontSprites[index].setMode(4);
                        break;
                    }
                    case 3: {
                        Sprite.scratch = null;
                        int value = entry[1];
                        int index = entry[3];
                        int anims = entry[2];
                        int frames = entry[4];
                        int layer = entry[5];
                        // An index of -1 means the slot is taken from Actor.findSlot(anims >> 1).
                        // If no slot is found, nothing is loaded.
                        if (index != -1) {
                            loadSpriteSlot(value, index, anims, frames, layer, sprites);
                            break;
                        }
                        int slot = Actor.findSlot(anims >> 1);
                        if (slot >= 0) {
                            loadSpriteSlot(value, slot, anims, frames, layer, Actor.spriteTable);
                        }
                        break;
                    }
                    case 4: {
                        int slot = entry[1];
                        int spriteId = entry[2];
                        int x = entry[3];
                        int y = entry[4];
                        int parent = entry[5];
                        // A parent of -1 means no parent. Otherwise the parent effect must have
                        // been created by an earlier entry.
                        if (parent == -1) {
                            effects[slot] = new Position(sprites[spriteId], x, y, null);
                            break;
                        }
                        effects[slot] = new Position(sprites[spriteId], x, y, effects[parent]);
                        break;
                    }
                    case 5: {
                        int value = entry[3];
                        loadSound(value);
                        break;
                    }
                    case 6: {
                        int next = entry[1];
                        int to = entry[2];
                        if (to != -1) {
                            changeState(next, to);
                        } else {
                            changeState(next, 0);
                        }
                        openPackId = -1;
                        // With no page left, the next call takes the else branch and returns 1.
                        currentPage = null;
                        closeDataFile();
                        break;
                    }
                    case 7: {
                        int index = (entry[1]);
                        openMenu(index, true, -1);
                        openPackId = -1;
                        currentPage = null;
                        closeDataFile();
                        break;
                    }
                    case 8: {
                        unloadSection(entry[1]);
                        break;
                    }
                    case 11: {
                        int offs = (entry[1]);
                        openDataFile(new StringBuffer().append("/").append(packNames[17]).toString());
                        openPackId = 17;
                        tileLayerCount = 1;
                        layerSpriteIds[0] = 21;
                        // Two consecutive entries belong to each map: offs 3 reads entries 6 and
                        // 7. openPackId is set to 17 by hand to match the file just opened.
                        mapData = loadMapLayers(decodeEntry(offs << 1), decodeEntry((offs << 1) + 1));
                        break;
                    }
                    case 12: {
                        int offs = entry[1];
                        // Unlike the other loaders, this one reopens only when another file is
                        // current, not when the index goes backwards.
                        if (openPackId != 18) {
                            openDataFile(new StringBuffer().append("/").append(packNames[18]).toString());
                            openPackId = 18;
                        }
                        byte[] buf = decodeEntry((offs << 1) + 1);
                        // The collision grid is built from the first map layer loaded by opcode
                        // 11, so that opcode must run first. The marking calls after it run on the
                        // new tileMap.
                        tileMap = buildCollisionFlags(mapData[0], buf);
                        selectCollisionMap(null);
                        markHeightRegions();
                        applyBlockedRegions();
                        break;
                    }
                    case 15: {
                        int value = entry[1];
                        int idx = entry[3];
                        int x = entry[2];
                        int y = entry[4];
                        if (sprites[idx] == null) {
                            loadSpriteSlot(value, idx, x, y, 9, sprites);
                        }
                        Sprite sprite = sprites[idx];
                        // This grid has one row per frame and one column per cell. A cell is
                        // marked when any actor group other than platformList can reach it at x + 30.
                        boolean[][] visible = new boolean[sprites[idx].layerCount][sprites[idx].frameCount];
                        int ty = x + 30;
                        markRegionTiles(visible, actors, ty);
                        markRegionTiles(visible, actors3, ty);
                        markRegionTiles(visible, characterList, ty);
                        markRegionTiles(visible, actors5, ty);
                        markRegionTiles(visible, actors6, ty);
                        markRegionTiles(visible, actors7, ty);
                        markRegionTiles(visible, actors8, ty);
                        for (int dx = 0; dx < visible.length; dx++) {
                            sprite.setPalette(dx);
                            for (int dy = 0; dy < visible[dx].length; dy++) {
                                if (visible[dx][dy]) {
                                    if (sprite.layerImages == null || sprite.layerImages[dx] == null ||
                                            sprite.layerImages[dx][dy] == null) {
                                        if (sprite.loaded == null) {
                                            // Note that the row index dx is passed here as the
                                            // frame.
                                            loadSpriteSlot(value, idx, x, dx, 9, sprites);
                                        }
                                        if (sprite.layerImages == null) {
                                            // When the image table is created, every frame gets
                                            // flag 2 so that hasFrame treats the rows filled in
                                            // below as present.
                                            sprite.layerImages = new Image[sprite.layerCount][];
                                            for (int dz = 0; dz < sprite.layerCount; dz++) {
                                                sprite.frameFlags[dz] = 2;
                                            }
                                        }
                                        if (sprite.layerImages[dx] == null) {
                                            sprite.layerImages[dx] = new Image[sprite.frameCount];
                                        }
                                        sprite.setCell(dy, dx, 2);
                                    }
                                } else if (!visible[dx][dy] && sprite.layerImages != null &&
                                        sprite.layerImages[dx] != null && sprite.layerImages[dx][dy] != null) {
                                    sprite.layerImages[dx][dy] = null;
                                }
                            }
                        }
                        sprite.refresh();
                        break;
                    }
                    case 16: {
                        Sprite.scratch = null;
                        // This 1024-int buffer exists only for loadUsedFrames and is dropped again
                        // once the opcode ends.
                        Sprite.scratch = new int[1024];
                        int animId = entry[1];
                        int mode = entry[2];
                        Sprite sp = sprites[21];
                        // Mode 2 loads into the actor's own sprite. Mode 1 uses sprites[22] and
                        // any other mode uses sprites[21], and in those modes the sprite is also
                        // stored in Actor.spriteTable.
                        if (mode == 2) {
                            sp = Actor.getSprite(animId);
                        } else {
                            if (mode == 1) {
                                sp = sprites[22];
                            }
                            int slot = Actor.findSlot(animId);
                            if (slot >= 0) {
                                Actor.spriteTable[slot] = sp;
                            }
                        }
                        if (sp != null) {
                            loadUsedFrames(mapData, platformList, sp, animId);
                            sp.refresh();
                        }
                        Sprite.scratch = null;
                        break;
                    }
                    case 18: {
                        switch (entry[1]) {
                            case 0: {
                                drawTitleBackground();
                                break;
                            }
                            case 1: {
                                refreshAll();
                                break;
                            }
                            case 2: {
                                startGame();
                                break;
                            }
                            case 3: {
                                loadSinTable();
                                openPackId = -1;
                                break;
                            }
                            case 4: {
                                queueLevelResources();
                                // Cancels the pageStep++ at the end of the loop, so this same step
                                // runs again on the next call.
                                pageStep--;
                                break;
                            }
                            case 5: {
                                int savedKeys = keyState;
                                // keyState is forced to 2080 while the flag searches run and is
                                // restored afterwards.
                                keyState = 2080;
                                Position.mode = 1;
                                // Each level owns 20 entries of menuFlags, so level 2 scans 40 to
                                // 59. The scan stops at the first negative entry.
                                int min = 20 * levelIndex;
                                int max = 20 * (levelIndex + 1);
                                for (int k = min; k < menuFlags.length && k < max && menuFlags[k] > -1; k++) {
                                    int idx = menuFlags[k];
                                    int animId = flagActionIds[idx];
                                    if (animId >= 0) {
                                        boolean done = runScriptEntry(animId);
                                        // continueScript is called repeatedly until it reports
                                        // completion, all within this one step.
                                        while (!done) {
                                            done = continueScript();
                                        }
                                    }
                                }
                                keyState = savedKeys;
                                if (frameRemaining > 0) {
                                    changeState(7, 1);
                                } else {
                                    changeState(7, 0);
                                    // A pending pendingStartScript is run once and then cleared to -1.
                                    if (pendingStartScript > -1) {
                                        runScriptEntry(pendingStartScript);
                                        pendingStartScript = -1;
                                    }
                                }
                                updateWorld(true);
                                needsRedraw = false;
                                drawScaledMap();
                                break;
                            }
                            case 6: {
                                if (reopenPromotion) {
                                    openPromotion();
                                } else {
                                    showMenu();
                                }
                                break;
                            }
                            case 9: {
                                remapAll();
                                break;
                            }
                            case 10: {
                                Actor.reset(platformList);
                                Actor.setFrames(platformList, 17, 18);
                                openPackId = -1;
                                break;
                            }
                            case 11: {
                                for (int ix = 0; ix < 3; ix++) {
                                    switch(ix) {
                                        case 0: {
                                            sprites[nextSpriteIndex] = ensureSprite(sprites[nextSpriteIndex], 5, 1, 0, 10, true);
                                            Sprite sprite = sprites[nextSpriteIndex];
                                            // nextSpriteIndex is recorded before the increment, and the
                                            // byte cast requires it to stay below 128.
                                            spriteSlots[31] = (byte) (nextSpriteIndex);
                                            effectSpriteIds[0] = (byte) (nextSpriteIndex);
                                            nextSpriteIndex++;
                                            sprite.refresh();
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 13: {
                                shareSpriteFrames();
                                byte spriteSlot = spriteSlots[60];
                                if (sprites[spriteSlot] != null) {
                                    sprites[spriteSlot].setLayer(0, 0, -1, -1, -1, 2);
                                    sprites[spriteSlot].refresh();
                                    // When sprites[v] exists, this assumes sprites[v + 1] exists
                                    // as well.
                                    sprites[spriteSlot + 1].refresh();
                                }
                                break;
                            }
                            case 14: {
                                if (levelHeader[14] >= 0) {
                                    musicTrack = levelHeader[14];
                                    // Levels 0 and 5 use sound 10, levels 1 and 3 use 8, levels 2
                                    // and 4 use 9, and levels 6 and 7 use 7. Any other level loads
                                    // nothing.
                                    if (levelIndex != 0 && levelIndex != 5) {
                                        if (levelIndex == 1 || levelIndex == 3) {
                                            loadSound(8);
                                        } else if (levelIndex == 2 || levelIndex == 4) {
                                            loadSound(9);
                                        } else if (levelIndex == 6 || levelIndex == 7) {
                                            loadSound(7);
                                        }
                                    } else {
                                        loadSound(10);
                                    }
                                }
                                // Setting lastEntryRead to 15 means the next read of an index of 15 or
                                // less reopens its file.
                                lastEntryRead = 15;
                                break;
                            }
                            case 16: {
                                // drawPending makes the progress screen draw only on the first
                                // call of a wait, not on every repeat.
                                if (drawPending) {
                                    needsRedraw = true;
                                    blinkPrompt = true;
                                    drawLoadProgress(backBuffer);
                                }
                                drawPending = false;
                                // Until one of the 2080 key bits is set, the step is repeated on
                                // every call. Bit 2 is returned on every call that reaches this
                                // step, whether it is waiting or not.
                                if ((keyState & 2080) == 0) {
                                    pageStep--;
                                } else {
                                    lockKeys(1);
                                    // Uses the same level-to-sound mapping that step 18/14 loaded.
                                    if (levelIndex != 0 && levelIndex != 5) {
                                        if (levelIndex == 1 || levelIndex == 3) {
                                            playSound(8);
                                        } else if (levelIndex == 2 || levelIndex == 4) {
                                            playSound(9);
                                        } else if (levelIndex == 6 || levelIndex == 7) {
                                            playSound(7);
                                        }
                                    } else {
                                        playSound(10);
                                    }
                                }
                                flags |= 2;
                                break;
                            }
                        }
                        break;
                    }
                }
                pageStep++;
            }
            if (savedScreen != screenId) {
                openPackId = -1;
                closeDataFile();
            }
            if (jumped) {
                pageStep = jumpStep + 1;
                currentPage = jumpPage;
            }
        } else {
            flags = 1;
            openPackId = -1;
            closeDataFile();
        }
        return flags;
    }

    private static void drawLoadProgress(Graphics g) {
        if (!isScriptDone) {
            drawProgressBar(g, 16777215, 16711680, progressTotal, progressOffset + pageStep, 0, 315, 640, 5, 0, 0, 0);
        }
        else {
            fontSprites[0].setPalette(0);
            paintLines(g, fontSprites, null, 1, 0, 0, 40, 0, 560, 360, 0, 3);
            drawProgressBar(g, 16777215, 16711680, 100, progressOffset + finishBarFill, 0, 315, 640, 5, 0, 0, 0);
            // Each call in the done state widens the second bar offset by 25, up to 100.
            finishBarFill += 25;
            if (finishBarFill > 100) {
                finishBarFill = 100;
            }
            g.setColor(16711680);
            g.fillRect(0, 315, 640, 5);
        }
    }

    /**
     * Walks a dialog page and undoes what its load opcodes created: 0 clears a flags entry, 2 and
     * 3 free the slot in entry[3] (3 with -1: the Actor.spriteTable slot), 4 frees the effect in
     * entry[1], and 5 closes the player.
     */
    private static void unloadSection(int i) {
        System.out.println(" Unloading ");
        int[][] combos = loadPages[i];
        int inc = combos.length;
        for(int pageIdx = 0; pageIdx < inc; pageIdx++) {
            switch (combos[pageIdx][0]) {
                case 0: {
                    clearTable(combos[pageIdx][1]);
                    break;
                }
                case 2: {
                    int slot = combos[pageIdx][3];
                    if (fontSprites[slot] != null) {
                        fontSprites[slot].release();
                        fontSprites[slot] = null;
                    }
                    break;
                }
                case 3: {
                    int slot = combos[pageIdx][3];
                    Sprite[] table = sprites;
                    // As in loading, a slot of -1 is the Actor.spriteTable slot of set entry[2] >> 1.
                    if (slot == -1) {
                        slot = Actor.findSlot(combos[pageIdx][2] >> 1);
                        table = Actor.spriteTable;
                    }
                    if (slot >= 0 && table[slot] != null) {
                        table[slot].release();
                        table[slot] = null;
                    }
                    break;
                }
                case 4: {
                    int slot = combos[pageIdx][1];
                    if (effects[slot] != null) {
                        effects[slot].sprite.release();
                        effects[slot].sprite = null;
                        effects[slot] = null;
                    }
                    break;
                }
                case 5:
                    closePlayer();
                    break;
            }
        }
    }

    private static boolean hasFrame(Sprite sprite, int index) {
        // return true if frame exists
        if (index >= sprite.layerCount) {
            return false;
        }
        // A frame counts as present only if its flag bit and its image row agree: bit 2 with
        // layerImages, or bit 4 with altImages.
        if ((sprite.frameFlags[index] & 2) != 0 && sprite.layerImages != null && sprite.layerImages[index] != null) {
            return true;
        }
        if ((sprite.frameFlags[index] & 4) != 0 && sprite.altImages != null && sprite.altImages[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the sprite if needed and loads its data only once. With pace set, the method opens
     * and closes the file itself. With pace unset, the caller must already have the file open at
     * the right entry.
     */
    private static Sprite ensureSprite(Sprite sprite, int pageId, int animId, int frame, int layer, boolean pace) {
        if (sprite == null) {
            sprite = new Sprite();
        }
        if (sprite.loaded == null) {
            if (pace) {
                openDataFile(new StringBuffer().append("/").append(packNames[pageId]).toString());
            }
            if (sprite.loaded == null) {
                sprite.load(decodeEntry(animId), 0);
            }
            if (pace) {
                closeDataFile();
            }
        }
        // A frame of -1 applies the layer to every frame that is not yet present, and present
        // frames are left alone.
        if (frame == -1) {
            for (int i = 0; i < sprite.layerCount; i++) {
                if (!(hasFrame(sprite, i))) {
                    sprite.setLayer(i, 0, -1, -1, -1, layer);
                }
            }
        } else if (!(hasFrame(sprite, frame))) {
            sprite.setLayer(frame, 0, -1, -1, -1, layer);
        }
        // Layer values with bit 8 set skip the refresh, so the caller must refresh once its edits
        // are done. Both layer 9 in opcode 15 and layer 10 in step 18/11 rely on this.
        if((layer & 8) == 0) {
            sprite.refresh();
        }
        return sprite;
    }

    private static void loadSpriteSlot(int pageId, int slot, int animId, int frame, int layer, Sprite[] sprites) {
        // The file is reopened only while the slot still has nothing loaded and the file is either
        // another one or the wanted index is not past the last one read. A slot that is already
        // loaded skips the read.
        if ((openPackId != pageId || animId <= lastEntryRead) && (sprites[slot] == null || sprites[slot].loaded == null)) {
            openDataFile(new StringBuffer().append("/").append(packNames[pageId]).toString());
            openPackId = pageId;
        }
        // Passes pace as false because this method has already opened the file, so ensureSprite
        // must neither reopen nor close it.
        sprites[slot] = ensureSprite(sprites[slot], pageId, animId, frame, layer, false);
        // lastEntryRead is set even when the sprite was already loaded and nothing was read.
        lastEntryRead = animId;
    }

    private static void drawTipScreen(Graphics g) {
        // pick a random tip, skipping the excluded ones
        int variant = 0 + nextRandom() % 14;
        while (variant == 5 || variant == 7 || variant == 8 || variant == 9 || variant == 10 || variant == 13 || variant == 14 || variant == 15 || variant == 16 || variant == 17 || variant == 18) {
            // Each reroll adds to the current value rather than replacing it, so the result can
            // exceed 13. The loop ends on any value outside the listed set, such as 10 + 12 = 22.
            variant += nextRandom() % 14;
        }
        g.setColor(1059100);
        g.fillRect(0, 70, 640, 210);
        sprites[0].draw(g, 0, 320, 70, 0);
        sprites[0].draw(g, 2, 320, 280, 0);
        fontSprites[0].setPalette(0);
        paintLines(g, fontSprites, null, 0, 29 + levelIndex, 0, 22, 0, 618, 50, 0, 3);
        fontSprites[0].setPalette(0);
        paintLines(g, fontSprites, null, 3, variant, 0, 20, 0, 600, 340, 0, 3);
        // Clearing barsDone and setting needsRedraw makes the next paint draw the bars again over
        // this screen.
        barsDone = false;
        needsRedraw = true;
    }

    private static void drawIntro(Graphics g, int tip) {
        int roll = tip + 22;
        g.setColor(1059100);
        g.fillRect(0, 70, 640, 210);
        sprites[0].draw(g, 0, 320, 70, 0);
        sprites[0].draw(g, 2, 320, 280, 0);
        System.out.println(" LOAD_HINTS_DrawLvlIntro ::");
        fontSprites[0].setPalette(0);
        paintLines(g, fontSprites, null, 0, 29 + levelIndex, 0, 18, 0, 622, 50, 0, 3);
        // Tips 0 to 7 show fixed line 22 + tip, so tip 3 shows line 25. Any other value falls back
        // to a random tip.
        if(tip >= 0 && tip <= 7) {
            fontSprites[0].setPalette(0);
            paintLines(g, fontSprites, null, 3, roll, 0, 21, 0, 600, 340, 0, 3);
            needsRedraw = true;
            barsDone = false;
        } else {
            drawTipScreen(g);
        }
    }








    private static Sprite[] hiSprites;




    private static int hiScoreState;

    private static int backgroundId;
    static int state_inited;













    private static int[][] introSeq;



    private static void openMenu( int newMenuId, boolean announce, int newCursor)
	{
		// a pending cursor position takes the place of the given one
		if (pendingCursor >= 0)
		{
			newCursor = pendingCursor;
			pendingCursor = -1;
		}

		// A negative newCursor means "no explicit position", so the current cursor is saved on the
		// ring before activeMenuId changes and setCursor overwrites it.
		if (newCursor < 0) {
			pushCursor();
		}

		activeMenuId = newMenuId;

		menuInputDelay = 0;
		fallSpeed = 0;

        switch (activeMenuId)
		{
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 14:
				setCursor(1);
				break;
			case 0:
			{
				redraw = true;
				if(hasSavedGame())
				{
					menuItemLists[0][4] = 9;
					setCursor(1);
				}
				else{
					// -2 marks an entry as absent, so the navigation loops and the drawing code
					// skip it.
					menuItemLists[0][4] =-2;
					setCursor(0);
				}	
				if(configBytes[0] == 2)menuItemLists[0][6] =28;
				else menuItemLists[0][6] =-2;
				int lang = Dialog.getSelection();
				if(lang == 2){
					menuItemLists[0][5] =96;
				}
				else if(lang == 0){
					menuItemLists[0][5] =97;							
				}
				else if(lang == 1){
					menuItemLists[0][5] =98;						
				}	
				else{				
					menuItemLists[0][5] =-2;
				}
				cheatCodeProgress = 0;				
				if( Dialog.getSelection() != -1){	
					if(configBytes[0] == 2){
						if(hasSavedGame()){
							currentMenu = menuICS;
							currentCursors = menuICSCursors;
							System.out.println("menuICS menuICS");							
						}
						else{
							currentMenu = menuINCS;
							currentCursors = menuINCSCursors;	
							System.out.println("menuINCS menuINCS");							
						}		
					}
					else{
						if(hasSavedGame()){
							currentMenu = menuICNS;
							currentCursors = menuICNSCursors;	
							System.out.println("menuICNS menuICNS");							
						}
						else{
							currentMenu = menuINCNS;
							currentCursors = menuINCNSCursors;	
							System.out.println("menuINCNS menuINCNS");							
						}			
					}
					// entries 96..98 show the current selection
					for (int page = 0; page < currentMenu.length; page++) {
						for (int entry = 0; entry < currentMenu[page].length; entry++) {
							if(currentMenu[page][entry] >= 96 && currentMenu[page][entry] <= 98){
								if(lang == 2){
									currentMenu[page][entry] =96;
								}
								else if(lang == 0){
									currentMenu[page][entry] =97;
								}
								else if(lang == 1){
									currentMenu[page][entry] =98;						
								}	
							}
						}
					}
				}
				else{
					if(configBytes[0] == 2){
						if(hasSavedGame()){
							currentMenu = menuNICS;
							currentCursors = menuNICSCursors;	
							System.out.println(" menuNICS menuNICS");							
						}
						else{
							currentMenu = menuNINCS;
							currentCursors = menuNINCSCursors;	
							System.out.println("menuNINCS menuNINCS");							
						}		
					}
					else{
						if(hasSavedGame()){
							currentMenu = menuNICNS;
							currentCursors = menuNICNSCursors;	
							System.out.println("menuNICNS menuNICNS");							
						}
						else{
							currentMenu = menuNINCNS;
							currentCursors = menuNINCNSCursors;	
							System.out.println("menuNINCNS menuNINCNS");							
						}			
					}			
				}
				// Keeps menuPage valid when the newly chosen menu has fewer pages than the
				// previous one.
				if (menuPage  >= currentMenu.length  )menuPage = currentMenu.length - 1;	
				System.out.println("MAIN MENU INIT");				
				isScriptDone = false;				
			}	
			break;					
			case 7:
			{
				redraw = true;
				setCursor(0);
				menuItemLists[7][3] = 75 + (soundMuted?1:0);
			}	
			break;					
			case 13:
			{
				redraw = true;
				setCursor(0);
				// Each label pair is adjacent: a flag value of 2 picks the first id and any other
				// value picks the next one.
				menuItemLists[13][3] = 64 + (configBytes[2] == 2?0:1);
				menuItemLists[13][4] = 66 + (configBytes[3] == 2?0:1);
				menuItemLists[13][5] = 71 + (configBytes[0] == 2?0:1);
			}	
			break;
			case 1:
			{
				stopSound(currentSound);
				setCursor(0);
				menuItemLists[1][4] = 75 + (soundMuted?1:0);
			}	
			break;
			case 15:
			{
				setCursor(0);
				menuItemLists[7][3] = 75 + (soundMuted?1:0);
			}
			break;
			default:
				setCursor(0);
        }
		boolean aux = false;
        // Only maps listed in backdropMenuIds get their background redrawn on entry.
        for (int i = 0; i < backdropMenuIds.length; i++) {
            if (activeMenuId == backdropMenuIds[i]) {
                aux = true;
                break;
            }
        }
        if (aux) {
            drawBackground();
        }
        if (announce)
		{
			inputMode = 0;
			needsRedraw = true;
			changeState( 4, newMenuId);
		}
		else{
			inputMode = 0;			
		}

        // Applied last so an explicit position overrides the per-map default chosen in the switch.
        if (newCursor >= 0)
		{			
			setCursor(newCursor);
        }
    }

    static void openMenuScreen(int stateId, boolean bSlide) {
        openMenu( stateId, true, -1);
    }

    private static void setCursor( int entry) {
        // Selectable entries are indices 3 to length-3, since the last two hold the soft-key
        // actions; an out-of-range request falls back to 3. For example, with length 8,
        // setCursor(3) gives 6, which is not below 6, so the cursor becomes 3.
        if ((cursor = entry + 3) >= menuItemLists[activeMenuId].length - 2) {
            cursor = 3;
        }
    }

    // ring buffer of 10 cursor positions
    private static void pushCursor() {
        // Increments before writing, so cursorStackTop always points at the newest entry. The 10th push
        // wraps to slot 0 and overwrites the oldest.
        if (cursorStackTop >= 9) {
            cursorStackTop = 0;
        } else {
            cursorStackTop++;
        }
        // Stored relative to the first selectable index 3, matching setCursor's argument.
        cursorStack[cursorStackTop] = (byte) (cursor - 3);
    }

    private static int popCursor() {
        // Reads before moving down, and wraps from 0 to 9, mirroring pushCursor.
        int value = cursorStack[cursorStackTop] & 0xff;
        if (cursorStackTop > 0) {
            cursorStackTop--;
        } else {
            cursorStackTop = 9;
        }
        return value;
    }

	private static void handleInput() {
        int[] items = null;

		if (activeMenuId  == 0)
		{
			try
			{
				// If the page is out of range, items stays null.
				items = currentMenu[menuPage];
			} catch (Exception e)
			{
				System.out.println(menuPage + "Array Index Out Of bounds ::" + e);
			}
		} else{
			items = menuItemLists[activeMenuId];
		}

		if ( activeMenuId  == 0 )
		{
            if ((keyState & 0x102) != 0) {
                // Columns run 0 to 3. Moving past either end changes page and keeps the column at
                // the edge, and the first and last pages clamp.
                if (--menuCol < 0) {
                    menuCol = 0;
                    if (--menuPage < 0) {
                        menuPage = 0;
                        menuCol = 0;
                    }
                }
                needsRedraw = true;
            } else if ((keyState & 0xe004) != 0) {
                if (++menuCol > 3) // menuCols is limit of cols per page (-1)
				{
                    menuCol = 3;
                    if (++menuPage > currentMenu.length - 1) {
                        menuCol = 3;
                        menuPage = currentMenu.length - 1;
                    }
                }
                needsRedraw = true;
            } else if ((keyState & 0x820) != 0) {
                inputMode = 2;
            }

        } 
		else  {
            if ((keyState & 0x102) != 0) 
			{
				// Map 7 without a valid save blocks cursor movement entirely.
				if(activeMenuId == 7 && !hasSavedGame())return;
				do {
					// entries 0-2 are the header, selectable items start at 3
					if (--cursor < 3) {
						cursor = items.length - 3;
					}
				} while (items[cursor] <= -1);
				needsRedraw = true;
            } 
			else if ((keyState & 0xe004) != 0) 
			{
				if(activeMenuId == 7 && !hasSavedGame())return;				
				do {
					// last 2 menu items are <left>,<right>
					if (++cursor > items.length - 3) {
						cursor = 3;
					}
				} while (items[cursor] <= -1 );
				needsRedraw = true;
            }			 
			else if ((keyState & 0x40000) != 0)
			{
				if(items[items.length-2] > -1)
				{
					handleMenuBack(items[items.length - 2]);
				}
            }
			else if ((keyState & 0x80000) != 0)
			{
				if(items[items.length-1] > -1)
				{
					handleMenuBack(items[items.length - 1]);
				}
			}
			else if ((keyState & 0x820) != 0)
			{
 				// Select is only treated as an action when toggleMute returns false.
 				if (!toggleMute()) 
				{
					inputMode = 2;
				}
			}
			else if ((keyState & 0x408) != 0) 
			{
				boolean auditFlag = toggleMute();
			}
			else if ((keyState & 0x1010) != 0) {
				toggleMute();
			}
        }
        
		// a full key sequence on the main menu opens menu 13
		if (activeMenuId  == 0 && keyState != 0 )
		{
			// Each non-zero key state must match the next mask in cheatCodes, and any other key
			// resets progress. Completing the sequence opens map 13 and returns before anything
			// else runs.
			if ((keyState & cheatCodes[cheatCodeProgress]) != 0)
			{
				if (++cheatCodeProgress >= cheatCodes.length) {
					int state = 13;
					openMenu( state, true, -1);
					autoHeal = true;
					return;
				}
			} else {
				cheatCodeProgress = 0;
			}
		}
    }

    private static void drawSelector(Graphics g, int x, int y, int preRows, int preH) {
        for (int i = 0; i < preRows; i++) {
			// On map 7 without a valid save, the second row uses frame 8 instead of 7.
			if( activeMenuId == 7 && i == 1 && !hasSavedGame())
			{
				sprites[ 0].draw( g, 8, x, y + i * preH, 0);
			}
			else{
				sprites[ 0].draw( g, 7, x, y + i * preH, 0);
			}
        }
        // End caps go over the first and last rows after the body is drawn.
        sprites[ 0].draw( g, 1, x, y, 0);
        sprites[ 0].draw( g, 3, x, y + preRows * preH - 6, 0);
    }

    private static void drawMenu(Graphics g) 
	{
		int[] items;
        if (activeMenuId  == 0) {
            items = currentMenu[menuPage];
        } else {
            items = menuItemLists[activeMenuId];
        }		

		if(activeMenuId !=1)
		{
			if(sprites[2] == null )
			{
				g.setColor(0x601b18);
				g.fillRect(0, 0, 640, 360);				
				loadSpriteSlot(26,2,2,0,9, sprites);
				sprites[ 2 ].draw( g, 1, 0, 0, 0);
			}
			else if(redraw){			
				sprites[ 2 ].draw( g, 1, 0, 0, 0);				
				if(activeMenuId == 0)
				{
					sprites[ 11 ].draw( g,  5, 320, 130, 0);
					sprites[ 11 ].draw( g,  4, 320, 315, 0);
				}

				if(activeMenuId == 0)sprites[ 2 ].draw( g, 2, 0,0, 0);			
				redraw = false;
			}else{
				if(activeMenuId == 0)sprites[ 2 ].draw( g, 0, 0,0, 0);						
			}				
		}		
		else{
            drawBuffer(g);		
		}

		// Counts absent entries among the first four so the column of rows can be centred on the
		// visible ones only.
		int hidden = 0 ;
		if( activeMenuId == 0){
			for(int slot=0;slot<4;slot++)
			{
				if(items[slot] < 0){
					hidden++;
				}	
			}	
		}
		
        int preRows = menuLayouts[activeMenuId][0];
        int[] sizeInfo = getFrameRect(sprites[ 0], 7);
        int y;
		if( activeMenuId == 1)
		{
			// Centres the visible rows in the 360-pixel screen height. For example, with 4 rows, 1
			// hidden and a row height of 40, the result is (360-120)/2 = 120, then 115 for map 1
			// and 165 for most other maps.
			y = ((360 - ((preRows - hidden) * (sizeInfo[3] - sizeInfo[1]))) >> 1) - 5;			
		}else if( activeMenuId == 9){
			y = (360 - ((preRows - hidden) * (sizeInfo[3] - sizeInfo[1]))) >> 1;	
		}
		else{
			y = ((360 - ((preRows - hidden) * (sizeInfo[3] - sizeInfo[1]))) >> 1) + 45;
		}
        int preH = sizeInfo[3] - sizeInfo[1];

		if(activeMenuId == 14 || activeMenuId == 2  || activeMenuId == 3  || activeMenuId == 4  || activeMenuId == 5  || activeMenuId == 6   || activeMenuId == 8)
		{
			drawSelector(g, 320, y + 43, (preRows - hidden), preH);
		}else{
			drawSelector(g, 320, y, (preRows - hidden), preH);
		}

        if (activeMenuId  == 0) {
            int textX = menuLayouts[activeMenuId][3];
            int shownCount = 0;
            int fx = 0;
            int textWidth = menuLayouts[activeMenuId][5];
            int rowHeight = menuLayouts[activeMenuId][6];
            int ff = 0;
            int fyy = 0;

            for (int i = 0; i < 4; i++) {
				// -3 entries take no row slot. Other negative entries still count for the
				// highlight but are not drawn.
				if ( items[i] == -3){
					continue;
				}
                // The highlight is matched by value, so two equal entries on a page would both be
                // highlighted.
                if (items[i] == currentMenu[menuPage][menuCol]) {
                    int fxx = 0;
                    sizeInfo = getFrameRect(sprites[ 3], 3);
                    int xy = y + (sizeInfo[3] - sizeInfo[1]) / 2 + i * preH;
					if(blinkEnabled && animTick % 4 >= 2)sprites[ 3].draw( g, 4, 320, xy, 0);	
					else sprites[ 3].draw( g, 3, 320, xy, 0);
                }
				if( items[i] > -1){
					// f counts only drawn entries, so text rows close up around hidden ones.
					shownCount++;
				 	if( items[i] >=96   && items[i] <=98){
						fontSprites[0].setPalette(3);
						paintLines(g, fontSprites, null, 0, items[i], 0, textX, 46 + (rowHeight * (shownCount + 1)), textWidth, rowHeight, 0, Graphics.VCENTER|Graphics.HCENTER);					
					}
					else{
						if( items[i] == currentMenu[menuPage][menuCol]){
							fontSprites[0].setPalette(3);
						}
						else{
							fontSprites[0].setPalette(0);
						}
						paintLines(g, fontSprites, null, 0, items[i], 0, textX, 46 + (rowHeight * (shownCount + 1)), textWidth, rowHeight, 0, Graphics.VCENTER|Graphics.HCENTER);	
						fontSprites[0].setPalette(0);
					}
					if(!hintsHidden &&  items[i] >=96   && items[i] <=98){
						if(animTick % 4 < 2) sprites[ 16].draw( g, 0, 460, 46 + (rowHeight * (shownCount + 1)) + (15), 0);
					}
				}
            }		
		}
		else{
            int textX = menuLayouts[activeMenuId][3];
            // With a text box the title sits one row above y, otherwise two rows above; both are
            // shifted up by a further 6 pixels.
            int top = y - (3 + (items[2] > -1 ? -2 : -1)) * preH + 1 - 7;
            int textWidth = menuLayouts[activeMenuId][5];
            int rowHeight = menuLayouts[activeMenuId][6];
            int title;
            // items[1] is the title, items[2] an optional text box
            if ((title = items[1]) > -1) {
				fontSprites[0].setPalette(0);
				if( activeMenuId != 9){
					if(activeMenuId == 14 || activeMenuId == 2  || activeMenuId == 3  || activeMenuId == 4  || activeMenuId == 5  || activeMenuId == 6   || activeMenuId == 8)
					{
						paintLines(g, fontSprites, null, items[0], title, 0, textX, 15, textWidth, rowHeight, 0, Graphics.VCENTER|Graphics.HCENTER);
					}else{
						paintLines(g, fontSprites, null, items[0], title, 0, (activeMenuId == 9?0:textX), 15 + (activeMenuId == 9?-2:(rowHeight / 2)), textWidth, rowHeight, 0, Graphics.VCENTER|Graphics.HCENTER);
					}
				}
            }
            if (items[2] > -1) {
				sizeInfo = getFrameRect(sprites[ 0], 2);
				int gap = (sizeInfo[3] - sizeInfo[1]) - 2;
                // The text box is three rows of rowHeight tall on map 14 and two rows elsewhere.
                int xy = (( y - (rowHeight*(activeMenuId == 14?3:2))) + ( gap << 1));
				sprites[ 0].draw( g, 0, 320, xy, 0);
				g.setColor( 0x10291c);
				g.fillRect( 0, xy, 640, rowHeight*(activeMenuId == 14?3:2));
				sprites[ 0].draw( g, 2, 320, xy + (rowHeight*(activeMenuId == 14?3:2)), 0);
				paintLines(g, fontSprites, null, items[0], items[2], 0, 2, xy, 0x280, rowHeight*(activeMenuId == 14?3:2), 0, Graphics.VCENTER|Graphics.HCENTER);
            }
			int shownCount = 0;
            for (int i = 3; i < items.length - 2; i++) {
				if ( items[i] == -3){
					continue;
				}
                if (i == cursor ) {
                    sizeInfo = getFrameRect(sprites[ 3], 3);
                    // When a text box is shown, the highlight moves down one row to stay on its
                    // item.
                    int xy = y + (sizeInfo[3] - sizeInfo[1]) / 2 + ( items[2] > -1 ? 1 : 0) * preH + shownCount * preH;
					if(blinkEnabled && animTick % 4 >= 2)sprites[ 3].draw( g, 4, 320, xy, 0);	
					else sprites[ 3].draw( g, 3, 320, xy, 0);
                }
				if( items[i] > -1){			
					shownCount++;
				 	if( items[i] >=96   && items[i] <=98){
						fontSprites[0].setPalette(1);
						paintLines(g, fontSprites, null, items[0], items[i], 0, textX, top + (rowHeight * (shownCount + 1)) - (shownCount), textWidth, rowHeight, 0, Graphics.VCENTER|Graphics.HCENTER);
					}
					else{
						if( i == cursor ){
							fontSprites[0].setPalette(3);
						}
						else{
							fontSprites[0].setPalette(0);
						}
						paintLines(g, fontSprites, null, items[0], items[i], 0, textX, top + (rowHeight * (shownCount + 1)) - (shownCount), textWidth, rowHeight, 0, Graphics.VCENTER|Graphics.HCENTER);	
						fontSprites[0].setPalette(0);						
					}
					if(!hintsHidden &&  items[i] >=96   && items[i] <=98){
						if(animTick % 4 < 2) sprites[ 16].draw( g, 0, 600, top + (rowHeight * (shownCount + 1)) + (5), 0);
					}
				}		
            }			
		}	
        if (activeMenuId  != 0 ) {
            if (items[items.length - 1] > -1) {
                drawSoftKeyLabel(g, items[items.length - 1], Graphics.RIGHT);
            }
            if (items[items.length - 2] > -1) {
                drawSoftKeyLabel(g, items[items.length - 2], Graphics.LEFT);
            }
        }		
	}

	private static void drawSoftKeyLabel(Graphics g, int frame, int hv )
	{
		// LEFT-aligned labels return without drawing. TOP draws at the origin, and otherwise the
		// label is anchored at the bottom-right corner.
		if(( hv &  Graphics.LEFT) != 0)return;	
		else if(( hv &  Graphics.TOP) != 0){	
			sprites[20].draw( g, frame, 0,0, 0);	
			return;
		}
		// While rightSoftTouched is set, frame 4 replaces the requested frame.
		if( rightSoftTouched){
			sprites[20].draw( g, 4, 640,360, 0);		
		}
		else {
			sprites[20].draw( g, frame, 640,360, 0);		
		}
    }

    private static int[] intValues;







    private static boolean leftHeld;

    private static boolean rightHeld;

    private static boolean upHeld;

    private static boolean downHeld;

    private static boolean fireHeld;

    private static boolean softKeyHeld;


    static int previousScreen;

    static int progress;

    private static boolean menuChanged;


    private static int[] offsets;

    private static int savedValue;

    private static int pendingValue;

    private static int limitValue;


    static boolean forceRefresh;

    private static int frameNumber;

    static int currentIndex;




    private static int[][] layout;


    private static int returnMenuId;

    static byte[] settings;

    private static byte[] progressFlags;


    private static Player voice;

    private static byte[] cachedMap;

    private static byte[] cachedTiles;

    private static byte[] cachedEvents;

    private static byte[] cachedScript;


    private static boolean levelStarted;


    private static boolean returnToMainMenu;

    private static int subLevel;

    private static int[][] menuItems;

    private static int menuId;


    private static int menuStatus;


    private static int chosenOption;







    private static RecordStore rs;


    private static boolean soundMuted;

    private static int[] soundOffsets;

    private static InputStream soundStream;

    private static byte[][] soundData;

    private static boolean soundWasPlaying;

    static int currentSound;

    private static String[] soundTypes;

    private static boolean promptActive;

    private static int volume;

    private static byte[] compressedInput;







    private static final int mapFlag = 2;

    private static final int fileFlag = 1;

    /**
     * Handles a command chosen in the menu that is currently shown.
     *
     * @param command the command of the selected menu item
     */
    private static void handleMenuCommand(int command) {
        switch (activeMenuId) {
            case 0:
            case 1:
            case 7:
                switch (command) {
                    case 1:
                        redraw = true;
                        needsRedraw = true;
                        break;
                    case 2:
                        redraw = true;
                        // Starting a new game over an existing save first asks for confirmation in
                        // menu 14. Its command 10 runs the same reset as the branch below.
                        if (hasSavedGame()) {
                            openMenu(14, true, -1);
                        } else {
                            resetProgress();
                            stopSound(0);
                            levelIndex = 0;
                            subLevel = 0;
                            setPlayMode(0);
                        }
                        needsRedraw = true;
                        break;
                    case 3:
                        redraw = true;
                        stopSound(0);
                        if (activeMenuId == 1) {
                            openMenu(15, true, -1);
                        } else {
                            openMenu(7, true, -1);
                        }
                        break;
                    case 4:
                        redraw = true;
                        stopSound(0);
                        enterState(0);
                        break;
                    case 5:
                        redraw = true;
                        stopSound(0);
                        enterState(1);
                        break;
                    case 6:
                        redraw = true;
                        stopSound(0);
                        switch (activeMenuId) {
                            case 0:
                                openMenu(2, true, -1);
                                break;
                            case 1:
                                openMenu(3, true, -1);
                                break;
                            default:
                                break;
                        }
                        needsRedraw = true;
                        break;
                    case 7:
                        promptActive = false;
                        if (activeMenuId == 1) {
                            drawScaledMap();
                        }
                        popState();
                        // On screen 12, the screen is updated and drawn into the back buffer
                        // before layer 1 is shown again.
                        if (screenId == 12) {
                            player.params[11] = 1;
                            forceRefresh = true;
                            drawBackground();
                            Actor.render(backBuffer);
                        }
                        showLayer(1);
                        break;
                    case 8:
                        redraw = true;
                        if (activeMenuId == 1) {
                            openMenu(4, true, -1);
                        }
                        needsRedraw = true;
                        break;
                    case 9:
                        redraw = true;
                        setPlayMode(1);
                        break;
                    case 16:
                        openMenu(6, true, -1);
                        redraw = true;
                        break;
                    case 28:
                        redraw = true;
                        openMenu(9, true, -1);
                        break;
                    case 79:
                        enterState(2);
                        break;
                    case 96:
                    case 97:
                    case 98:
                        // Options 96 to 98 sit at cursor positions 3 to 5, giving option 0 to 2.
                        // Moving these items changes the option chosen.
                        chosenOption = cursor - 3;
                        stopSound(currentSound);
                        openPromotion();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                switch (command) {
                    case 10:
                        changeState(99, 0);
                        break;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (command) {
                    case 10:
                        System.out.println("returning to main menu");
                        returnToMainMenu = true;
                        clearLevel(true);
                        break;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (command) {
                    case 10:
                        soundMuted = false;
                        break;
                    case 11:
                        soundMuted = true;
                        break;
                    default:
                        break;
                }
                saveSettings(false);
                changeState(3, 1);
                break;
            case 6: {
                switch (command) {
                    case 10:
                        configBytes[0] = 0;
                        resetProgress();
                        break;
                    default:
                        break;
                }
                popState();
                showLayer(0);
                int cursorPos = popCursor();
                // After the saved data is cleared, the cursor returns to the first item instead of
                // its saved position.
                if (command == 10) {
                    cursorPos = 0;
                }
                openMenu(gameState, false, cursorPos);
                needsRedraw = true;
                break;
            }
            case 8:
                switch (command) {
                    case 26:
                        popState();
                        Actor.triggerEvent(6, player);
                        setSubState(0);
                        break;
                    case 27:
                        System.out.println("returning to main menu");
                        returnToMainMenu = true;
                        popState();
                        Actor.triggerEvent(7, player);
                        setSubState(0);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                redraw = true;
                stopSound(0);
                // Level commands start at 29, so command 31 selects level 2.
                levelIndex = command - 29;
                subLevel = 0;
                loadSettings();
                levelStarted = false;
                invalidateMapView();
                Actor.resetShared(true);
                setPlayMode(2);
                break;
            case 11:
                switch (command) {
                    case 10:
                        openMenu(13, true, -1);
                        break;
                    case 11:
                        openMenu(returnMenuId, true, -1);
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (command) {
                    case 10:
                        Actor.restartLevel();
                        openMenu(returnMenuId, true, -1);
                        break;
                    case 11:
                        drawScaledMap();
                        popState();
                        showLayer(1);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                redraw = true;
                inputMode = 1;
                switch (command) {
                    case 64:
                    case 65:
                        if (configBytes[2] == 2) {
                            configBytes[2] = 0;
                        } else {
                            configBytes[2] = 2;
                        }
                        // Each toggle has a pair of item ids. The first means the setting is 2
                        // (on), the second means anything else. Any value other than 2 is switched
                        // to 2.
                        menuItemLists[activeMenuId][cursor] = 64 + (configBytes[2] == 2 ? 0 : 1);
                        needsRedraw = true;
                        break;
                    case 66:
                    case 67:
                        if (configBytes[3] == 2) {
                            configBytes[3] = 0;
                        } else {
                            configBytes[3] = 2;
                        }
                        menuItemLists[activeMenuId][cursor] = 66 + (configBytes[3] == 2 ? 0 : 1);
                        needsRedraw = true;
                        break;
                    case 68:
                        configBytes[5] = 2;
                        break;
                    case 69:
                        configBytes[4] = 2;
                        Actor.applySettings();
                        break;
                    case 71:
                    case 72:
                        if (configBytes[0] == 2) {
                            configBytes[0] = 0;
                        } else {
                            configBytes[0] = 2;
                        }
                        menuItemLists[activeMenuId][cursor] = 71 + (configBytes[0] == 2 ? 0 : 1);
                        needsRedraw = true;
                        break;
                    case 73:
                    case 74:
                        if (configBytes[1] == 2) {
                            configBytes[1] = 0;
                        } else {
                            configBytes[1] = 2;
                        }
                        menuItemLists[activeMenuId][cursor] = 73 + (configBytes[1] == 2 ? 0 : 1);
                        needsRedraw = true;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (command) {
                    case 10:
                        resetProgress();
                        stopSound(0);
                        levelIndex = 0;
                        subLevel = 0;
                        setPlayMode(0);
                        break;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch (command) {
                    case 10:
                        resetProgress();
                        levelIndex = 0;
                        subLevel = 0;
                        setPlayMode(0);
                        return;
                    case 11:
                        handleMenuBack(0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the current menu (0) or toggles the sound option (1).
     */
    private static void handleMenuBack(int action) {
        switch (action) {
            case 0: {
                popState();
                showLayer(0);
                int cursorPos = popCursor();
                switch (screenId) {
                    case 4:
                        // popState restored the parent menu's id into gameState. Returning to
                        // menu 0 passes true where other menus pass false.
                        if (gameState == 0) {
                            openMenu(0, true, cursorPos);
                        } else {
                            openMenu(gameState, false, cursorPos);
                        }
                        needsRedraw = true;
                        return;
                    case 7:
                        redraw = true;
                        drawScaledMap();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 1:
                // inputMode 2 marks a selection that wasn't the sound item.
                if (!toggleMute()) {
                    inputMode = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the progress of the current game.
     */
    private static void resetProgress() {
        redraw = true;
        // Only the first eight progress flags are cleared, so bestScores must hold at least
        // eight entries.
        for (int i = 0; i < 8; i++) {
            bestScores[i] = 0;
        }
        progress = 0;
        // No saved game is left, so Continue is hidden (setPlayMode(2) keeps savedGameFlag across
        // this call).
        savedGameFlag = 0;
        // The cached level data is dropped, so the next load reads it from the resources again.
        cachedTiles = null;
        cachedMap = null;
        clearCollected();
        Actor.resetShared(true);
        selectBlinkFrames = 0;
        cachedEvents = null;
        clearMenuFlags();
        cachedScript = null;
        invalidateMapView();
        // Records 1 and 4 are rewritten, so the cleared progress is also gone after a restart;
        // both write only while savingEnabled (not for a Level Select game).
        saveProgress();
        saveMenuFlags();
    }

    /**
     * Toggles the sound when the sound item of a menu is selected.
     *
     * @return true if the selected item was the sound item
     */
    private static boolean toggleMute() {
        // The sound item is at cursor 3 in menu 7 and at cursor 4 in menu 1.
        if (activeMenuId == 7 && cursor == 3 || activeMenuId == 1 && cursor == 4) {
            soundMuted = !soundMuted;
            // Item 75 shows sound on and 76 shows muted. Unmuting plays sound 1 at once.
            menuItemLists[activeMenuId][cursor] = 75 + (soundMuted ? 1 : 0);
            if (menuItemLists[activeMenuId][cursor] == 76) {
                stopSound(currentSound);
            } else {
                playSound(1);
            }
            needsRedraw = true;
            return true;
        }
        return false;
    }

    /**
     * Opens a packed resource file and reads its table of entry offsets.
     *
     * @param name path of the resource
     */
    static void openDataFile(String name) {
        closeDataFile();
        try {
            // The name is resolved through the String class, so a relative name resolves inside
            // the java.lang package. Paths need a leading "/".
            resourceStream = name.getClass().getResourceAsStream(name);
            // The first byte flags whether the entries are LZMA-compressed. The next byte holds
            // the number of offsets, at most 255.
            isCompressed = resourceStream.read() == 1;

            packOffsetCount = resourceStream.read();
            packOffsets = new int[packOffsetCount];
            for (int j = 0; j < packOffsetCount; ++j) {
                // Each offset is four bytes, little-endian. For example, 10 00 00 00 is 16.
                packOffsets[j] = resourceStream.read() & 0xff;
                packOffsets[j] |= (resourceStream.read() & 0xff) << 8;
                packOffsets[j] |= (resourceStream.read() & 0xff) << 16;
                packOffsets[j] |= (resourceStream.read() & 0xff) << 24;
            }

            // If the resource is missing, the exception is swallowed and packOffsetCount stays 0 from
            // closeDataFile, so decodeEntry returns null for every page.
            packNextEntry = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Reads one entry of the open resource file. Entries can only be read
     * in ascending order; compressed entries are LZMA-decoded.
     *
     * @param page index of the entry
     * @return the entry's data, or null
     */
    static byte[] decodeEntry(int page) {
        byte[] entryData = null;

        // packOffsetCount offsets bound packOffsetCount - 1 entries. Each entry's size is the next offset minus its own.
        if (page >= 0 && page < packOffsetCount - 1) {
            int size = packOffsets[page + 1] - packOffsets[page];
            if (size == 0) {
                return null;
            }
            try {
                // The stream only moves forward, so an entry before the next unread one returns
                // null. Reopen the file to go back.
                if (page < packNextEntry)
                    return null;

                // Offsets are used only as differences, so entry 0 starts right after the table.
                // Skipping from the next unread entry positions the stream at the requested page.
                int toSkip = packOffsets[page] - packOffsets[packNextEntry];
                // skip and read may take fewer bytes than asked, so both go on until done.
                for (; toSkip > 0; toSkip = (int) (toSkip - resourceStream.skip(toSkip))) {}
                entryData = new byte[size];
                new DataInputStream(resourceStream).readFully(entryData);
                // The next call may read this entry's successor without skipping.
                packNextEntry = page + 1;

                if (isCompressed) {
                    // 13 byte header: properties byte, dictionary size, unpacked size
                    byte[] packed = entryData;
                    byte[] header = new byte[13];
                    // An entry shorter than the 13-byte header makes this size negative and
                    // throws, which the catch turns into a null result.
                    byte[] body = new byte[packed.length - 13];
                    System.arraycopy(packed, 0, header, 0, 13);
                    System.arraycopy(packed, 13, body, 0, body.length);
                    int[] props = new int[5];
                    for (int k = 0; k < 5; k++) {
                        props[k] = header[k] & 0xff;
                    }
                    // Only the low four bytes of the eight-byte unpacked size are read, so entries
                    // must unpack to less than 2^31 bytes.
                    int outSize = 0;
                    for (int k = 0; k < 4; k++) {
                        outSize += (header[k + 5] & 0xff) << (k << 3);
                    }
                    // The property byte packs three values as (posBits * 5 + litPosBits) * 9 +
                    // litContextBits. For example, 93 gives posBits 2, litPosBits 0 and
                    // litContextBits 3.
                    int propByte = props[0];
                    int posBits = propByte / 45;
                    int remainder = propByte % 45;
                    int litPosBits = remainder / 9;
                    int litContextBits = remainder % 9;
                    // The probability table has 1846 fixed slots plus 768 literal slots per
                    // literal context. With litContextBits 3 and litPosBits 0 that is 1846 + 768 *
                    // 8 = 7990 entries.
                    int probCount = 1846 + (768 << litContextBits + litPosBits);
                    decodedOutput = new byte[outSize];
                    probabilities = new short[probCount];
                    int probBytes = probCount << 1;
                    int inputSize = body.length;
                    int probTotal = 1846 + (768 << litContextBits + litPosBits);
                    short[] probs = probabilities;
                    int state = 0;
                    int afterMatch = 0;
                    int prevByte = 0;
                    int rep0 = 1;
                    int rep1 = 1;
                    int rep2 = 1;
                    int rep3 = 1;
                    int outPos = 0;
                    int posMask = (1 << posBits) - 1;
                    int litPosMask = (1 << litPosBits) - 1;
                    if (probBytes >= probTotal << 1) {
                        // Every probability starts at 1024, half of the 11-bit scale, so 0 and 1
                        // are equally likely before any bit is decoded.
                        for (int k = 0; k < probTotal; k++) {
                            probs[k] = 1024;
                        }
                        compressedInput = body;
                        inputLength = inputSize;
                        inputPos = 0;
                        rangeCode = 0L;
                        // The range is an unsigned 32-bit value kept in a long, so the comparisons
                        // and shifts below never see a sign bit.
                        rangeRange = 4294967295L;
                        // The range decoder is primed with the first five body bytes, so the body
                        // must hold at least five bytes.
                        for (int k = 0; k < 5; k++) {
                            rangeCode = rangeCode << 8 | readInputByte();
                        }
                        // Decoding stops only at the unpacked size from the header. No end marker
                        // is looked for, so the size must be exact.
                        while (outPos < outSize) {
                            int posState = outPos & posMask;
                            // Table layout: 0 is-match by state and posState, 192 is-rep,
                            // 204/216/228 rep choice, 240 rep0-long, 432 distance slots, 688
                            // special distance bits, 802 align bits, 818 match lengths, 1332 rep
                            // lengths, 1846 literals.
                            if (readBitRange(0 + (state << 4) + posState) == 0) {
                                // literal
                                int litBase = 1846 + 768 * (((outPos & litPosMask) << litContextBits)
                                        + ((prevByte & 0xff) >> 8 - litContextBits));
                                // Literal state update. For example, state 7 (just after a match)
                                // becomes 4, and any state below 4 becomes 0.
                                if (state < 4) {
                                    state = 0;
                                } else if (state < 10) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                // A literal right after a match uses the byte at distance rep0 as
                                // extra context. Its bits select probabilities 256 to 767 above
                                // litBase until the first decoded bit differs from it.
                                if (afterMatch != 0) {
                                    byte matchByte = decodedOutput[outPos - rep0];
                                    int symbol = 1;
                                    do {
                                        int matchBit = matchByte >> 7 & 1;
                                        matchByte <<= 1;
                                        int bit = readBitRange(litBase + (matchBit + 1 << 8) + symbol);
                                        symbol = symbol << 1 | bit;
                                        if (matchBit != bit) {
                                            // Once a bit differs from the match byte, the rest of
                                            // the byte is decoded as a plain literal.
                                            for (; symbol < 256; symbol = symbol << 1 | readBitRange(litBase + symbol)) {}
                                            break;
                                        }
                                    } while (symbol < 256);
                                    prevByte = symbol & 0xff;
                                    afterMatch = 0;
                                } else {
                                    int symbol = 1;
                                    while ((symbol = symbol << 1 | readBitRange(litBase + symbol)) < 256) {}
                                    prevByte = symbol & 0xff;
                                }
                                decodedOutput[outPos++] = (byte) prevByte;
                                continue;
                            }
                            afterMatch = 1;
                            int length;
                            if (readBitRange(state + 192) == 1) {
                                // repeated match
                                if (readBitRange(state + 204) == 0) {
                                    // Short rep: a single byte is copied from distance rep0 and no
                                    // length is decoded.
                                    if (readBitRange(240 + (state << 4) + posState) == 0) {
                                        state = state < 7 ? 9 : 11;
                                        prevByte = decodedOutput[outPos - rep0] & 0xff;
                                        decodedOutput[outPos++] = (byte) prevByte;
                                        continue;
                                    }
                                } else {
                                    int distance;
                                    // Distances rep0 to rep3 form a most-recent-first list. The
                                    // chosen one moves to rep0 and the ones above it shift down
                                    // one place.
                                    if (readBitRange(state + 216) == 0) {
                                        distance = rep1;
                                    } else {
                                        if (readBitRange(state + 228) == 0) {
                                            distance = rep2;
                                        } else {
                                            distance = rep3;
                                            rep3 = rep2;
                                        }
                                        rep2 = rep1;
                                    }
                                    rep1 = rep0;
                                    rep0 = distance;
                                }
                                length = readLength(1332, posState);
                                state = state < 7 ? 8 : 11;
                            } else {
                                // new match
                                rep3 = rep2;
                                rep2 = rep1;
                                rep1 = rep0;
                                // States below 7 mean the previous packet was a literal. New-match
                                // states are 7 and 10, rep states are 8 and 11, short-rep states
                                // are 9 and 11.
                                state = state < 7 ? 7 : 10;
                                length = readLength(818, posState);
                                // The distance slot is chosen by length, capped at 3, with 64
                                // slots per length.
                                int posSlot = readBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
                                if (posSlot >= 4) {
                                    // Slots 0 to 3 are the distance itself. From slot 4 on, the
                                    // top two bits come from the slot and the rest are extra bits.
                                    // Slot 6 gives base 8 with 2 extra bits (8 to 11), slot 7
                                    // gives base 12.
                                    int directBits = (posSlot >> 1) - 1;
                                    int base = (2 | posSlot & 1) << directBits;
                                    if (posSlot < 14) {
                                        rep0 = base + readReverseBitTree(base + 688 - posSlot - 1, directBits);
                                    } else {
                                        // From slot 14 on, all but the low four extra bits are
                                        // read without probabilities, then the low four come from
                                        // the align tree. Slot 14 has 6 extra bits, split 2 + 4.
                                        int count = directBits - 4;
                                        long range = rangeRange;
                                        long code = rangeCode;
                                        int direct = 0;
                                        for (int k = count; k > 0; k--) {
                                            range >>= 1;
                                            direct <<= 1;
                                            if (code >= range) {
                                                code -= range;
                                                direct |= 1;
                                            }
                                            // The range is renormalised whenever it falls below
                                            // 2^24, shifting in one more input byte.
                                            if (range < 16777216L) {
                                                range <<= 8;
                                                code = code << 8 | readInputByte();
                                            }
                                        }
                                        rangeRange = range;
                                        rangeCode = code;
                                        rep0 = base + (direct << 4) + readReverseBitTree(802, 4);
                                    }
                                } else {
                                    rep0 = posSlot;
                                }
                                // Distances are stored zero-based, so 1 is added before copying.
                                rep0++;
                            }
                            // Decoded lengths start at 0 for a two-byte match.
                            length += 2;
                            // The copy may overlap the bytes it writes, which repeats short runs.
                            // It is cut off at the unpacked size.
                            do {
                                prevByte = decodedOutput[outPos - rep0] & 0xff;
                                decodedOutput[outPos++] = (byte) prevByte;
                            } while (--length > 0 && outPos < outSize);
                        }
                    }
                    // The tables are dropped before the output is returned, so they can be
                    // collected while the caller holds the decoded data.
                    probabilities = null;
                    compressedInput = null;
                    System.gc();
                    entryData = decodedOutput;
                    decodedOutput = null;
                }
            } catch (Exception e) {
                entryData = null;
            }
            return entryData;
        }
        return null;
    }

    /**
     * Closes the open resource file.
     */
    static void closeDataFile() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        // With packOffsetCount at 0, every later decodeEntry call returns null until a file is opened again.
        packOffsets = null;
        packOffsetCount = 0;
    }

    /**
     * Reads a record from the record store.
     *
     * @param recordId index of the record
     * @return the content of the record, or null if it can't be read
     */
    private static byte[] readRecord(int recordId) {
        RecordStore store = null;
        byte data[] = null;
        try {
            // The store is created on first use. A record id that doesn't exist throws, and null
            // is returned.
            store = RecordStore.openRecordStore("a", true);
            data = store.getRecord(recordId);
        } catch (Exception readError) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
        return data;
    }

    /**
     * Writes data into a record of the record store.
     *
     * @param recordId index of the record
     * @param data     data to be stored
     */
    private static void writeRecord(int recordId, byte data[]) {
        try {
            // Bit 1 of storeAccessBits opens the store before writing. Without it, the store left open
            // in rs by an earlier call is reused.
            if ((storeAccessBits & fileFlag) != 0) {
                rs = RecordStore.openRecordStore("a", true);
            }
            rs.setRecord(recordId, data, 0, data.length);
        } catch (Exception writeError) {
            return;
        } finally {
            // Bit 2 closes the store after writing. The finally block also runs when a failed
            // write returns early.
            if ((storeAccessBits & mapFlag) != 0 && rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception closeError) {
                }
                rs = null;
            }
        }
    }

    /**
     * Loads one sound from the sound pack and detects its content type.
     */
    private static void loadSound(int id) {
        try {
            String path = "/sou";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The pack starts with a count, then count end offsets. Offset 0 is implied, so sound
            // k spans offsets k to k+1.
            short count = stream.readShort();
            // The arrays are sized only once, by the count read on the first load.
            if (soundData == null) {
                soundData = new byte[count][];
            }
            if (soundTypes == null) {
                soundTypes = new String[count];
            }
            if (soundOffsets == null) {
                soundOffsets = new int[count + 1];
            }
            soundOffsets[0] = 0;
            for (int k = 1; k < count + 1; k++) {
                soundOffsets[k] = stream.readInt();
            }
            int toSkip = soundOffsets[id];
            int size = soundOffsets[id + 1] - soundOffsets[id];
            soundData[id] = new byte[size];
            // skip may skip fewer bytes than asked, so it is repeated until the whole distance is
            // covered.
            for (; toSkip > 0; toSkip = (int) (toSkip - stream.skip(toSkip))) {}
            stream.readFully(soundData[id]);
            // "RIFF" header: wave, "#!AMR" header: amr, else midi
            if (soundData[id][0] == 82 && soundData[id][1] == 73 && soundData[id][2] == 70 && soundData[id][3] == 70) {
                try {
                    soundTypes[id] = "audio/x-wav";
                } catch (Exception e) {}
            } else if (soundData[id][0] == 35 && soundData[id][1] == 33 && soundData[id][2] == 65 && soundData[id][3] == 77
                    && soundData[id][4] == 82) {
                try {
                    soundTypes[id] = "audio/amr";
                } catch (Exception e) {}
            } else {
                try {
                    soundTypes[id] = "audio/midi";
                } catch (Exception e) {}
            }
            stream.close();
            // Setting currentSound to -1 makes playSound build a new player for the loaded sound
            // instead of restarting the old one.
            currentSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Plays a sound unless the sound is muted or a sound is still playing.
     */
    static void playSound(int id) {
        if (soundMuted) {
            return;
        }
        if (id < 0) {
            return;
        }
        // A sound never interrupts one that is still playing. The request is dropped.
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return;
        }
        if (soundData[id] == null) {
            loadSound(id);
        }
        try {
            if (soundData[id].length > 0) {
                soundStream = new ByteArrayInputStream(soundData[id]);
            }
        } catch (Exception e) {
            closePlayer();
            e.printStackTrace();
        }
        // Replaying the same sound restarts the existing player. Any other sound closes it and
        // creates a new one.
        if (currentSound == id) {
            stopSound(currentSound);
        } else {
            closePlayer();
        }
        try {
            if (currentSound != id) {
                musicPlayer = Manager.createPlayer(soundStream, soundTypes[id]);
            }
            if (musicPlayer != null) {
                musicPlayer.realize();
                // A player may have no VolumeControl (MicroEmulator's WAV player returns null); it
                // must still be started.
                if (musicPlayer.getControl("VolumeControl") != null) ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
            }
            musicPlayer.start();
            currentSound = id;
            soundStream.close();
            soundStream = null;
            // The short pause after starting gives the player time before further sound calls.
            Thread.sleep(30L);
        } catch (Exception e) {
            System.out.println("Exception in Playing " + e);
            e.printStackTrace();
        }
    }

    /**
     * Stops the sound being played.
     */
    static void stopSound(int id) {
        try {
            if (id < 0 || musicPlayer == null) {
                return;
            }
            if (musicPlayer.getState() == Player.STARTED) {
                // soundWasPlaying records that a running sound was stopped. The player is stopped,
                // not closed, so it can be started again.
                soundWasPlaying = true;
            }
            musicPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player. A new one has to be created for the next sound.
     */
    private static void closePlayer() {
        if (musicPlayer == null) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the menu background (0) or the game view (1) again when a menu is left. The game view
     * is already back in the back buffer (drawScaledMap), so only the menu background is flagged
     * for drawMenu.
     */
    private static void showLayer(int layer) {
        if (layer == 0) {
            redraw = true;
        }
        needsRedraw = true;
    }
   private static int state;
   static Actor[] actorPool;


   static short[][][] frameTables;
   static String[] texts;

   /**
    * Per-line buffers indexed by layoutLine: break offset, width and tallest font of each line.
    */
   private static byte[] lineFonts;
   /**
    * Per-page buffers indexed by page: end offset, first line, height, widest line, and starting
    * argument, font and style. Entry page + 1 marks where page ends.
    */

   // Reads a string table: an entry count, the end offset of each entry, then the packed text.
   private static void loadTable(int table, byte[] data) {
      int offset = 0;
      int count = readInt(data, offset);
      offset += 4;
      textTableEnds[table] = new short[count];

      for(int i = 0; i < count; ++i) {
         textTableEnds[table][i] = (short)readInt(data, offset);
         offset += 4;
      }

      // The block size is the last end offset, so count must be at least 1. Offsets are stored as
      // shorts and read back unsigned, allowing up to 65535 bytes.
      textTableBytes[table] = new byte[textTableEnds[table][count - 1] & '\uffff'];

      for(int i = 0; i < textTableBytes[table].length; ++i) {
         textTableBytes[table][i] = data[offset++];
      }

   }

   private static void clearTable(int table) {
      textTableEnds[table] = null;
      textTableBytes[table] = null;
   }

   // Start offset of an entry, or -1 if the table or entry is missing.
   private static int getCharOffset(int table, int index) {
      // Entry 0 starts at 0; any other entry starts where the previous one ends. Only tables 0 to
      // 29 are accepted.
      return table >= 0 && table < 30 && textTableBytes[table] != null && textTableEnds[table] != null && index >= 0 && index < textTableEnds[table].length ? (index == 0 ? 0 : textTableEnds[table][index - 1] & '\uffff') : -1;
   }

   // Bytes from the given offset to the end of the entry, or -1.
   private static int getRemainder(int table, int index, int offset) {
      return table >= 0 && table < 30 && textTableBytes[table] != null && textTableEnds[table] != null && index >= 0 && index < textTableEnds[table].length && offset >= 0 ? (textTableEnds[table][index] & '\uffff') - offset : -1;
   }

   private static void setArg(int slot, int value) {
      // Only slots 0 to 9 are stored; other slots are ignored.
      if(slot < 10) {
         argValues[slot] = value;
      }

   }

   // Draws one page of a text entry; returns true when that page is the last one.
   private static boolean paintLines(Graphics graphics, Sprite[] fonts, Sprite icons, int table, int index, int font, int x, int y, int width, int height, int page, int flags) {
      // The layout is cached per table and entry. A different entry resets the line and page
      // counters, which discards the old layout.
      if(table != layoutTable || index != layoutEntry) {
         layoutPage = 0;
         layoutLine = 0;
         layoutTable = table;
         layoutEntry = index;
         curFont = (byte)font;
         lineSpacing = fonts[font].getLineHeight();
         curStyle = 0;
         curArg = 0;
      }

      int start = getCharOffset(table, index);
      int length = getRemainder(table, index, start);
      byte[] text = textTableBytes[table];
      int left = x;
      Sprite.setGraphics(graphics);
      // Pages below layoutPage are already laid out. Only a later page triggers layout, which resumes
      // just after the last line laid out, using the font and argument state left by the previous
      // run.
      if(page >= layoutPage) {
         int from;
         if(layoutPage == 0) {
            from = start;
         } else {
            from = breakPos[pageFirstLine[layoutPage]] + 1;
         }

         layoutText(fonts, icons, text, from, layoutPage == 0 ? length : start + length - from, width, height, page);
      }

      if((flags & 16) == 0) {
         if((flags & 32) != 0) {
            // Bit 16 keeps the text at the top, and bit 32 aligns the page to the bottom;
            // otherwise it is centered. A 100-pixel box with a 40-pixel page moves y down by 30.
            y += height - pageHeight[page];
         } else {
            y += height - pageHeight[page] >> 1;
         }
      }

      // The page's own starting argument index and font are used for drawing and then restored,
      // because a later layout run continues from the values layoutText left.
      byte savedArg = curArg;
      curArg = pageStartArg[page];
      byte savedLayout = curFont;
      curFont = pageStartFont[page];
      int lastLine = pageFirstLine[page + 1];
      activeSlot = 0;

      for(int line = pageFirstLine[page]; line < lastLine; ++line) {
         ++activeSlot;
         // Bit 8 right-aligns each line and bit 1 centers it.
         if((flags & 8) != 0) {
            x = left + width - lineWidth[line];
         } else if((flags & 1) != 0) {
            x = left + (width - lineWidth[line] >> 1);
         }

         int lineStart = line == 0 ? start : breakPos[line - 1] + 1;
         int lineHeight = getFontHeight(fonts[lineFonts[line]]);
         // Smaller fonts are pushed down so every glyph on the line shares the bottom of its
         // tallest font.
         drawTextLine(fonts, icons, text, lineStart, breakPos[line] - lineStart, x, y + (lineHeight - getFontHeight(fonts[curFont])));
         if(line < lastLine - 1) {
            y += lineSpacing + lineHeight;
         }
      }

      curArg = savedArg;
      curFont = savedLayout;
      // True only when this page ends exactly at the end of the entry.
      if(pageEnd[page + 1] == start + length) {
         return true;
      } else {
         return false;
      }
   }

   // Splits text into lines and pages. Markup: %n number argument, %i image, %f font,
   // %p style, %j page break, %% percent sign; a written \n also ends a line.
   // Stops once the requested page is complete and returns the offset reached.
   private static int layoutText(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int maxWidth, int maxHeight, int page) {
      int end = start + length;
      int lastSpace = 0;
      int widthAtSpace = 0;
      byte fontAtSpace = 0;
      byte argAtSpace = 0;
      byte lineLayout = curFont;
      byte lineStyle = curStyle;
      byte lineArg = curArg;
      boolean lineDone = false;
      boolean firstLine = false;
      int advance = getFontHeight(fonts[curFont]);
      if(layoutLine == 0) {
         lineWidth[0] = 0;
         pageEnd[0] = 0;
         pageFirstLine[0] = 0;
         pageStartFont[0] = lineLayout;
         pageStartArg[0] = 0;
         lineFonts[0] = lineLayout;
         pageStartStyle[0] = lineStyle;
         firstLine = true;
      }

      int pos = start;

      while(pos < end) {
         int ch = readChar(text, pos);
         if(ch > 32) {
            if(ch == 37) {
               ++pos;
               ch = text[pos] & 255;

               int count = -1;
               while(ch >= 48 && ch <= 57) {
                  if(count < 0) {
                     count = 0;
                  }

                  count = 10 * count + (ch - 48);
                  ++pos;
                  ch = text[pos] & 255;
               }

               // padded numbers reserve the width of a '0' per digit
               for(int i = 0; i < count; ++i) {
                  int glyph = Sprite.charMap[48] & 255;
                  int frame = fonts[curFont].glyphIndex[glyph] & 255;
                  lineWidth[layoutLine] += getCharWidth(fonts[curFont], frame) - fonts[curFont].offsets[glyph] + fonts[curFont].offsets[0];
               }

               // An unpadded number is measured from the current argument's digits. A padded one
               // was already counted above. Both consume one argument.
               if(ch == 110) {
                  if(count == -1) {
                     int digitCount = formatNumber(argValues[curArg], 10, -1);

                     for(int i = 0; i < digitCount; ++i) {
                        int glyph = Sprite.charMap[digits[i]] & 255;
                        int frame = fonts[curFont].glyphIndex[glyph] & 255;
                        lineWidth[layoutLine] += getCharWidth(fonts[curFont], frame) - fonts[curFont].offsets[glyph] + fonts[curFont].offsets[0];
                     }
                  }

                  ++curArg;
               } else if(ch == 105) {
                  int image;
                  // Digits right after %i pick the image. Without them the next argument supplies
                  // it and is consumed.
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     ++pos;

                     for(image = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; image = 10 * image + (text[pos] - 48)) {
                        ++pos;
                     }
                  } else {
                     image = argValues[curArg];
                     ++curArg;
                  }

                  if(icons != null && image < icons.layerImages.length) {
                     int[] rect = getFrameRect(icons, image);
                     lineWidth[layoutLine] += rect[2] - rect[0] + fonts[curFont].offsets[0];
                  }
               } else if(ch == 102) {
                  ++pos;

                  int newFont;
                  for(newFont = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; newFont = 10 * newFont + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(newFont < fonts.length) {
                     advance = getFontHeight(fonts[newFont]);
                     // The line's recorded font is the tallest one used on it, which sets its
                     // height.
                     if(advance > getFontHeight(fonts[lineFonts[layoutLine]])) {
                        lineFonts[layoutLine] = (byte)newFont;
                     }

                     curFont = (byte)newFont;
                     curStyle = 0;
                  }
               } else if(ch == 112) {
                  ++pos;

                  int style;
                  for(style = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; style = 10 * style + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(style < fonts[curFont].layerCount) {
                     curStyle = (byte)style;
                  }
               } else if(ch == 106) {
                  // %j closes both the line and the page. The next page records the font, style
                  // and argument index in effect here.
                  ++pos;
                  breakPos[layoutLine] = pos;
                  lineWidth[layoutLine] = widthAtSpace;
                  lineFonts[layoutLine] = fontAtSpace;
                  curArg = argAtSpace;
                  lineWidth[layoutLine] -= fonts[curFont].offsets[0];
                  if(firstLine) {
                     pageHeight[layoutPage] = fonts[lineFonts[layoutLine]].widths[0] & 255;
                  } else {
                     pageHeight[layoutPage] += lineSpacing + (fonts[lineFonts[layoutLine]].widths[0] & 255);
                  }

                  growPageBuffer();
                  pageEnd[layoutPage] = breakPos[layoutLine] + 1;
                  pageFirstLine[layoutPage] = layoutLine + 1;
                  pageStartArg[layoutPage] = curArg;
                  pageStartFont[layoutPage] = curFont;
                  pageStartStyle[layoutPage] = curStyle;
                  firstLine = true;
                  if(pos < end - 1) {
                     growLineBuffer();
                     lineWidth[layoutLine] = 0;
                     lineFonts[layoutLine] = curFont;
                     lastSpace = 0;
                  }

                  if(page < layoutPage) {
                     return pos;
                  }

                  lineLayout = curFont;
                  lineStyle = curStyle;
                  lineArg = curArg;
               } else if(ch == 37) {
                  int glyph = Sprite.charMap[ch] & 255;
                  int frame = fonts[curFont].glyphIndex[glyph] & 255;
                  lineWidth[layoutLine] += getCharWidth(fonts[curFont], frame) - fonts[curFont].offsets[glyph] + fonts[curFont].offsets[0];
               }
            } else if(ch == 92 && (text[pos + 1] & 255) == 110) {
               ++pos;
               breakPos[layoutLine] = pos;
               lineDone = true;
            } else {
               int glyph = Sprite.charMap[ch] & 255;
               int frame = fonts[curFont].glyphIndex[glyph] & 255;
               lineWidth[layoutLine] += getCharWidth(fonts[curFont], frame) - fonts[curFont].offsets[glyph] + fonts[curFont].offsets[0];
            }

            // too wide: wrap back at the last space
            if(lineWidth[layoutLine] > maxWidth && lastSpace > 0) {
               breakPos[layoutLine] = lastSpace;
               lineWidth[layoutLine] = widthAtSpace;
               lineFonts[layoutLine] = fontAtSpace;
               curArg = argAtSpace;
               pos = lastSpace;
               lineDone = true;
            }
         } else if(ch == 32) {
            // The width, font and argument index are saved here for the roll-back if the line
            // overflows.
            lastSpace = pos;
            widthAtSpace = lineWidth[layoutLine];
            fontAtSpace = lineFonts[layoutLine];
            argAtSpace = curArg;
            lineWidth[layoutLine] += getCharWidth(fonts[curFont], 0) + fonts[curFont].offsets[0];
         } else if(ch == 10) {
            breakPos[layoutLine] = pos;
            lineDone = true;
         }

         // The line closes when the next character would be the entry's final byte, so the last
         // line ends at end even without a newline.
         if(pos + charLength(text, pos) == end - 1) {
            breakPos[layoutLine] = end;
            lineDone = true;
         }

         if(lineDone) {
            // Every glyph added the spacing offsets[0]. The trailing one is removed so the width
            // ends at the last glyph.
            lineWidth[layoutLine] -= fonts[curFont].offsets[0];
            if(firstLine) {
               pageHeight[layoutPage] = advance;
               pageWidth[layoutPage] = lineWidth[layoutLine];
               firstLine = false;
            } else {
               int step = lineSpacing + advance;
               pageHeight[layoutPage] += step;
               // A line that does not fit starts a new page. Its height is taken back, and the new
               // page begins at this line. It records the font, style and argument index captured
               // when the line began, so drawing can start there.
               if(pageHeight[layoutPage] > maxHeight) {
                  pageHeight[layoutPage] -= step;
                  growPageBuffer();
                  pageEnd[layoutPage] = breakPos[layoutLine - 1] + 1;
                  pageFirstLine[layoutPage] = layoutLine;
                  pageHeight[layoutPage] = advance;
                  pageWidth[layoutPage] = lineWidth[layoutLine];
                  pageStartArg[layoutPage] = lineArg;
                  pageStartFont[layoutPage] = lineLayout;
                  pageStartStyle[layoutPage] = lineStyle;
               } else if(lineWidth[layoutLine] > pageWidth[layoutPage]) {
                  pageWidth[layoutPage] = lineWidth[layoutLine];
               }
            }

            if(pos + charLength(text, pos) < end - 1) {
               growLineBuffer();
               lineWidth[layoutLine] = 0;
               lineFonts[layoutLine] = curFont;
               lastSpace = 0;
            }

            // Layout stops once the requested page is complete. paintLines resumes from the saved
            // state when a later page is asked for.
            if(page < layoutPage) {
               return pos;
            }

            lineLayout = curFont;
            lineStyle = curStyle;
            lineArg = curArg;
            lineDone = false;
         }

         pos = pos + charLength(text, pos);
         ++pos;
      }

      growPageBuffer();
      pageEnd[layoutPage] = end;
      pageFirstLine[layoutPage] = layoutLine + 1;
      return start + length;
   }

   // Draws one line of text and stores its bounds.
   private static void drawTextLine(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int x, int y) {
      int penX = x;
      int penY = y - fonts[curFont].origins[0];
      int advance = getFontHeight(fonts[curFont]);
      int end = start + length;

      for(int pos = start; pos < end; pos = pos + charLength(text, pos), ++pos) {
         int ch = readChar(text, pos);
         if(ch > 32) {
            if(ch == 37) {
               ++pos;
               ch = text[pos] & 255;
               int count = -1;

               while(ch >= 48 && ch <= 57) {
                  if(count < 0) {
                     count = 0;
                  }

                  count = 10 * count + (ch - 48);
                  ++pos;
                  ch = text[pos] & 255;
               }

               if(ch == 110) {
                  int digitCount = formatNumber(argValues[curArg], 10, count);

                  // leading zeros of a padded number keep their space but are not drawn
                  for(int i = 0; i < digitCount; ++i) {
                     if(digits[i] != 48) {
                        count = 0;
                     }

                     int glyph = Sprite.charMap[digits[i]] & 255;
                     int frame = fonts[curFont].glyphIndex[glyph] & 255;
                     // With value 42 and count 4 the digits are 0042. Both zeros are skipped, then
                     // the 4 resets count to 0 so the rest are drawn. A zero value still draws its
                     // last digit, because count reaches 1.
                     if(count <= 1) {
                        fonts[curFont].drawChar(0, glyph, penX, penY, 0);
                     }

                     penX += getCharWidth(fonts[curFont], frame) - fonts[curFont].offsets[glyph] + fonts[curFont].offsets[0];
                     --count;
                  }

                  ++curArg;
               } else if(ch == 105) {
                  int image;
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     ++pos;

                     for(image = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; image = 10 * image + (text[pos] - 48)) {
                        ++pos;
                     }
                  } else {
                     image = argValues[curArg];
                     ++curArg;
                  }

                  if(icons != null && image < icons.layerImages.length) {
                     icons.drawImage(image, penX, penY, 0);
                     int[] rect = getFrameRect(icons, image);
                     penX += rect[2] - rect[0] + fonts[curFont].offsets[0];
                  }
               } else if(ch == 102) {
                  ++pos;

                  int newFont;
                  for(newFont = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; newFont = 10 * newFont + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(newFont < fonts.length) {
                     // The pen moves by the difference in height, so a smaller font sits on the
                     // same bottom line as the previous one.
                     penY += advance - getFontHeight(fonts[newFont]);
                     curFont = (byte)newFont;
                     fonts[newFont].setPalette(0);
                  }

                  advance = getFontHeight(fonts[curFont]);
               } else if(ch == 112) {
                  ++pos;

                  int style;
                  for(style = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; style = 10 * style + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(style < fonts[curFont].layerCount) {
                     fonts[curFont].setPalette(style);
                  }
               } else if(ch == 106) {
                  ++pos;
               } else if(ch == 37) {
                  int glyph = Sprite.charMap[ch] & 255;
                  int frame = fonts[curFont].glyphIndex[glyph] & 255;
                  fonts[curFont].drawChar(0, glyph, penX, penY, 0);
                  penX += getCharWidth(fonts[curFont], frame) - fonts[curFont].offsets[glyph] + fonts[curFont].offsets[0];
               }
            } else if(ch == 92 && (text[pos + 1] & 255) == 110) {
               penX = x;
               ++pos;
            } else {
               int glyph = Sprite.charMap[ch] & 255;
               int frame = fonts[curFont].glyphIndex[glyph] & 255;
               fonts[curFont].drawChar(0, glyph, penX, penY, 0);
               penX += getCharWidth(fonts[curFont], frame) - fonts[curFont].offsets[glyph] + fonts[curFont].offsets[0];
            }
         } else if(ch == 32 || ch == 10) {
            penX += getCharWidth(fonts[curFont], 0) + fonts[curFont].offsets[0];
         }
      }

      // bounds holds the left, top, right and bottom of the line just drawn.
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = penX;
      bounds[3] = y + getFontHeight(fonts[lineFonts[layoutLine]]);
   }

   private static void drawText(Graphics graphics, Sprite[] fonts, Sprite icons, int table, int index, int font, int x, int y, int flags) {
      int start = getCharOffset(table, index);
      int length = getRemainder(table, index, start);
      layoutLine = 0;
      curArg = 0;
      curFont = (byte)font;
      layoutPage = 0;
      layoutTable = table;
      layoutEntry = index;
      lineSpacing = fonts[font].getLineHeight();
      curStyle = 0;
      // forces the next paged call to lay its text out again
      layoutTable = -1;
      byte[] text = textTableBytes[table];
      Sprite.setGraphics(graphics);
      // Mask 43 covers bits 1, 2, 8 and 32, the only flags that need the text size.
      if((flags & 43) != 0) {
         // lay the text out once to learn its size for alignment
         layoutText(fonts, icons, text, start, length, 640, 360, 0);
         curArg = 0;
         if((flags & 8) != 0) {
            // Alignment uses the width of the last line laid out.
            x -= lineWidth[layoutLine];
         } else if((flags & 1) != 0) {
            x -= lineWidth[layoutLine] >> 1;
         }

         if((flags & 32) != 0) {
            y -= getFontHeight(fonts[curFont]);
         } else if((flags & 2) != 0) {
            y -= getFontHeight(fonts[curFont]) >> 1;
         }
      }

      drawTextLine(fonts, icons, text, start, length, x, y);
   }

   private static void growLineBuffer() {
      // The three per-line arrays grow together by 100 entries and must keep the same length.
      ++layoutLine;
      int length = breakPos.length;
      if(layoutLine >= length) {
         (new StringBuffer()).append("STR TOOLS WARNING: carry buffer is too small, change to ").append(length + 100).toString();
         int[][] grown = new int[2][length + 100];
         byte[] grownFonts = new byte[length + 100];

         for(int i = 0; i < length; ++i) {
            grown[0][i] = breakPos[i];
            grown[1][i] = lineWidth[i];
            grownFonts[i] = lineFonts[i];
         }

         breakPos = null;
         lineWidth = null;
         lineFonts = null;
         breakPos = grown[0];
         lineWidth = grown[1];
         lineFonts = grownFonts;
      }

   }

   private static void growPageBuffer() {
      // layoutPage is a byte, so more than 127 pages would wrap it negative. All seven per-page arrays
      // grow together by 10 and must keep the same length.
      ++layoutPage;
      int length = pageEnd.length;
      if(layoutPage >= length) {
         (new StringBuffer()).append("STR TOOLS WARNING: page buffer is too small, change to: ").append(length + 10).toString();
         int[][] grown = new int[4][length + 10];
         byte[][] grownBytes = new byte[3][length + 10];

         for(int i = 0; i < length; ++i) {
            grown[0][i] = pageEnd[i];
            grown[1][i] = pageFirstLine[i];
            grown[2][i] = pageHeight[i];
            grown[3][i] = pageWidth[i];
            grownBytes[0][i] = pageStartArg[i];
            grownBytes[1][i] = pageStartFont[i];
            grownBytes[2][i] = pageStartStyle[i];
         }

         pageEnd = null;
         pageFirstLine = null;
         pageHeight = null;
         pageWidth = null;
         pageStartArg = null;
         pageStartFont = null;
         pageStartStyle = null;
         pageEnd = grown[0];
         pageFirstLine = grown[1];
         pageHeight = grown[2];
         pageWidth = grown[3];
         pageStartArg = grownBytes[0];
         pageStartFont = grownBytes[1];
         pageStartStyle = grownBytes[2];
      }

   }

   private static int getCharWidth(Sprite font, int frame) {
      // Unsigned byte, 0 to 255.
      return font.advances[frame] & 255;
   }

   private static int getFontHeight(Sprite font) {
      // widths[0] serves as the font's line height, 0 to 255.
      return font.widths[0] & 255;
   }

   // Writes the decimal digits of value into digits; a negative count means as many as needed.
   private static int formatNumber(int value, int radix, int count) {
      // Digit count: 305 gives 3, and 0 is forced to 1. A negative value gives 0, so nothing is
      // written.
      if(count < 0) {
         int rest = value;
         count = 0;
         while(rest >= 1) {
            rest /= 10;
            ++count;
         }

         if(value == 0) {
            count = 1;
         }
      }

      // Digits are written from the right. A fixed count keeps only the low digits, so 12345 with
      // count 3 yields the codes for 345, and 7 with count 3 yields those for 007.
      for(int i = count; i != 0; value /= 10) {
         digits[i - 1] = digitChars[value % 10];
         --i;
      }

      return count;
   }

   // Decodes a one- or two-byte character.
   private static int readChar(byte[] text, int pos) {
      // A lead byte of the form 110xxxxx contributes its low five bits and the next byte its low
      // six: 0xC3 0xA9 gives 3 * 64 + 41 = 233. Any other byte is read as its unsigned value.
      return (text[pos] & 224) == 192?(text[pos] & 31) << 6 | text[pos + 1] & '\u003f':text[pos] & 255;
   }

   // Extra bytes taken by the character at pos.
   private static int charLength(byte[] text, int pos) {
      return (text[pos] & 224) == 192?1:0;
   }

   static int toCellX(int value) {
      int origin = 0;
      if(activeActor != null) {
         // The active actor's position is fixed point with 14 fraction bits. Without an active
         // actor the origin is 0.
         origin = activeActor.position.x >> FP_SHIFT;
      }

      if(value >= origin) {
         return (value - origin) / 16;
      } else {
         value -= origin;
         // Java division truncates toward zero, so a negative offset is scaled up by 2^14,
         // divided, then shifted back, which rounds down instead. An offset of -1 gives cell -1
         // and -17 gives -2, where -1 / 16 would give 0. Offsets below -131072 overflow the shift.
         int scaled = (value << FP_SHIFT) / 16;
         return scaled >> FP_SHIFT;
      }
   }

   static int toCellY(int value) {
      int origin = 0;
      if(activeActor != null) {
         origin = activeActor.position.y >> FP_SHIFT;
      }

      if(value >= origin) {
         return (value - origin) / 16;
      } else {
         value -= origin;
         // Same rounding toward minus infinity as toCellX.
         int scaled = (value << FP_SHIFT) / 16;
         return scaled >> FP_SHIFT;
      }
   }

   static int toPixelX(int cell) {
      int origin = 0;
      if(activeActor != null) {
         origin = activeActor.position.x >> FP_SHIFT;
      }

      // Inverse of toCellX for the cell's left edge: cell 3 with origin 100 gives 148.
      return origin + (cell << 4);
   }
/**
 * All shared state is static, and several methods return the same static arrays (clipRect,
 * frameRect). A caller must copy the result before making the next call that fills the same
 * array.
 */

	private static Actor[] weapons;
	private static int gainTimer;
	private static int maxGainTimer;
	private static int gainTimerInterval;
	private static int bufferTimer;
	/**  渲染变量 */

	/**  声明资源变量  */


	static int toPixelY(int offset) {
		int base = 0;
		if (activeActor != null) {
			Position p = activeActor.position;
			base = p.y >> FP_SHIFT;
		}
		// The y position is shifted from 14-bit fixed point to pixels. Offset is in 16-pixel
		// tiles.
		return base + (offset << 4);
	}

	// 读取地图数据
	static short[][][] loadMapLayers(byte[] data, byte[] dim) {
		int w = dim[0] & 255;// 宽
		int h = dim[1] & 255;// 高
		short[][][] layers = new short[1][w][h];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Cells are stored row by row, two bytes each. With w = 10, cell (3,2) starts at
				// byte (2*10+3)*2 = 46. The array is indexed [x][y].
				layers[0][x][y] = readShort(data, (y * w + x) << 1);// 按行存放,每格一个short
			}
		}
		return layers;
	}
	/** 绘制核心  */

	static void drawTileLayer(Graphics g, short[][] data, Sprite sprite, int offsetX, int offsetY, int originX, int originY, int viewportW, int viewportH) {
		int startCol = offsetX / 16;
		int startRow = offsetY / 16;
		int rightX = offsetX + viewportW;
		int bottomY = offsetY + viewportH;
		int endCol = rightX / 16;
		int endRow = bottomY / 16;
		// Only the end indices are clamped, so offsetX and pushSpeed must not be negative.
		if (endCol >= data.length) {
			endCol = data.length - 1;
		}
		if (endRow >= data[0].length) {
			endRow = data[0].length - 1;
		}
		for (int x = startCol; x <= endCol; x++) {
			for (int y = startRow; y <= endRow; y++) {
				// Negative cells are empty.
				if (data[x][y] >= 0) {
					int frameIdx = data[x][y] & 0xFFFF;
					int drawX = (-offsetX + originX) + (x << 4);
					int drawY = (-offsetY + originY) + (y << 4);
					sprite.draw(g, frameIdx, drawX, drawY, 0);
				}
			}
		}
	}

		private static void loadUsedFrames (short[][][]layers, Actor[] actors, Sprite sprite, int kind){
			byte[] marks = new byte[sprite.frameCount];
			int slot = -1;
			boolean hasGroups = sprite.groupStart != null;
			// levelHeader bytes 0/2 hold the kind and slot for layer 0, and bytes 8/10 hold them for
			// layer 1.
			int firstKind = levelHeader[0] & 255;
			byte altKind = levelHeader[8];
			if (firstKind == kind || altKind == kind) {
				int layer = 0;
				int selectedKind = firstKind;
				if (firstKind == kind) {
					slot = levelHeader[2] & 0xFF;
				} else {
					slot = levelHeader[10] & 0xFF;
					layer = 1;
					selectedKind = altKind;
				}
				markLayerFrames(layers[layer], sprite, hasGroups, marks);
				Actor.markActors(actors, selectedKind, slot, sprite, marks);
				// Frames that are no longer needed are released before the marked ones are loaded.
				releaseUnmarked(sprite, slot, marks);
				loadImages(sprite, slot, 2, marks);
			}

			for (int i = 0; i < actors.length; ) {
				i = Actor.findActor(slot, actors, i, kind);
				if (i < actors.length) {
					for (int k = 0; k < marks.length; k++) {
						marks[k] = 0;
					}
					int actorSlot = actors[i].params[2];
					Actor.markActors(actors, kind, actorSlot, sprite, marks);
					releaseUnmarked(sprite, actorSlot, marks);
					loadImages(sprite, actorSlot, 2, marks);
					i++;
				}
			}
		}

		static void markLayerFrames (short[][]cells, Sprite sprite,boolean hasGroups, byte[]marks){
			// For each frame, the scan stops at the first cell that uses it.
			for (int frame = 0; frame < sprite.frameCount; frame++) {
				int found = 0;
				for (int col = 0; col < cells.length; col++) {
					for (int row = 0; row < cells[0].length; row++) {
						if (cells[col][row] >= 0) {
							int cell = cells[col][row] & 0xFFFF;
							int count = hasGroups ? sprite.groupSize[cell] & 255 : 1;
							for (int sub = 0; sub < count; sub++) {
								int idx;
								if (hasGroups) {
									int gi = (sprite.groupStart[cell] & 0xFFFF) + sub;
									// The top two flag bits become bits 8-9 of the frame number.
									// For example, index 5 with flags 0x40 gives 5 | 0x100 = 261.
									idx = (sprite.groupFrames[gi] & 255) | ((sprite.groupFlags[gi] & 0xC0) << 2);
								} else {
									idx = cell;
								}
								for (int k = sprite.cellStart[idx] & 0xFFFF; k < (sprite.cellStart[idx] & 0xFFFF) + (sprite.cellCount[idx] & 255); k++) {
									int bit;
									if ((bit = ((sprite.cellIndex[k] & 255) | ((sprite.cellFlags[k] & 255 & 0xC0) << 2))) == frame) {
										marks[bit] = 1;
										found = 1;
										break;
									}
								}
							}
						}
						if (found != 0) {
							break;
						}
					}
					if (found != 0) {
						break;
					}
				}
			}
		}

		private static void releaseUnmarked (Sprite sprite,int kind, byte[]marks){
			for (int frame = 0; frame < sprite.frameCount; frame++) {
				// Flag 2 means the frames are in layerImages, and flag 4 means they are in altImages.
				if (((sprite.frameFlags[kind] & 2) != 0 && sprite.layerImages[kind][frame] != null)
						|| ((sprite.frameFlags[kind] & 4) != 0 && sprite.altImages[kind][frame] != null)) {
					if (marks[frame] == 0) {
						if ((sprite.frameFlags[kind] & 2) != 0) {
							sprite.layerImages[kind][frame] = null;
						} else {
							sprite.altImages[kind][frame] = null;
						}
					}
				}
			}
		}

		private static void loadImages (Sprite sprite,int kind, int mode, byte[]marks){
			if (sprite.layerImages == null) {
				sprite.layerImages = new Image[sprite.layerCount][];
			}
			if (sprite.layerImages[kind] == null) {
				sprite.layerImages[kind] = new Image[sprite.frameCount];
			}
			// From here on this kind is served from layerImages.
			sprite.frameFlags[kind] = 2;
			for (int frame = 0; frame < sprite.frameCount; frame++) {
				if (marks[frame] != 0 && sprite.layerImages[kind][frame] == null) {
					sprite.setCell(frame, kind, 2);
				}
			}
		}

	private static void invalidateMapView()
	{
		// -1 marks that no viewport has been drawn yet, so the next drawMapView redraws the whole
		// screen.
		drawnViewX = -1;
		drawnViewY = -1;
	}

	/**
	 * When the new view overlaps the last one, only the two uncovered strips are drawn: one beside
	 * the old view and one above or below it. A jump of a full screen or more redraws everything.
	 */
	private static void drawMapView(short[][][] layers, Sprite[] sprites, int newX, int newY) {
		sprites[layerSpriteIds[0] & 0xFF].setPalette(levelHeader[2] & 0xff);
		if (tileLayerCount > 1)
			sprites[layerSpriteIds[1] & 0xFF].setPalette(levelHeader[10] & 0xff);
		if (drawnViewX >= 0 && abs(newX - drawnViewX) < screenWidth && abs(newY - drawnViewY) < screenHeight) {
			int left = newX > drawnViewX ? drawnViewX : newX;
			int top = newY > drawnViewY ? drawnViewY : newY;
			int right = newX + drawnViewX - left;
			int bottom = newY + drawnViewY - top;
			int x0 = newX > drawnViewX ? left + screenWidth : left;
			int y0 = newY > drawnViewY ? bottom : top;
			int x1 = x0 + (right - left);
			drawTiles(layers, sprites, x0, y0, x1, y0 + screenHeight);
			int x2 = right;
			int y2 = newY > drawnViewY ? top + screenHeight : top;
			int x3 = left + screenWidth;
			int y3 = newY > drawnViewY ? bottom + screenHeight : bottom;
			drawTiles(layers, sprites, x2, y2,x3 , y3);
		}
		else {
			drawTiles(layers, sprites, newX, newY, newX + screenWidth, newY + screenHeight);
		}
		// This must run after drawTiles, because drawTiles reads the previous viewport to skip
		// tiles the back buffer already holds.
		drawnViewX = newX;
		drawnViewY = newY;
	}

	// 只重绘上次视口之外的格子
	private static void drawTiles(short[][][] layers, Sprite[] sprites, int x1, int y1, int x2, int y2) {
		if (x1==x2 || y1==y2) {
			return;
		}
		backBuffer.setColor(0);
		int col0 = x1 / 16;
		int row0 = y1 / 16;
		// x2 and y2 are exclusive. For example, x2 = 32 ends at column 1, but x2 = 33 reaches
		// column 2.
		int col1 = x2 % 16 == 0 ? x2 / 16 - 1 : x2 / 16;
		int row1 = y2 % 16 == 0 ? y2 / 16 - 1 : y2 / 16;
		int width = backBufferImage.getWidth();
		int height = backBufferImage.getHeight();
		if (col1 >= layers[0].length) {
			col1 = layers[0].length - 1;
		}
		if (row1 >= layers[0][0].length) {
			row1 = layers[0][0].length - 1;
		}
		Sprite sprite = sprites[layerSpriteIds[0] & 255];
		for (int y = row0; y <= row1; y++) {
			for (int x = col0; x <= col1; x++) {
				int py = y << 4;
				int px = x << 4;
				int dx = px > drawnViewX ? px - drawnViewX : drawnViewX + screenWidth - px - 16;
				int dy = py > drawnViewY ? py - drawnViewY : drawnViewY + screenHeight - py - 16;
				// Tiles inside the previous viewport are already in the back buffer. Negative
				// coordinates and negative cell values are never drawn.
				if ((drawnViewX >= 0 && dy < screenHeight && dx < screenWidth) ||
						x < 0 || y < 0 || layers[0][x][y] < 0)
					continue;
				// The back buffer wraps modulo the tile image size, so each map pixel always lands
				// at the same buffer position. The cell is cleared first (colour 0, set above): a
				// tile with transparent pixels would otherwise show what the wrap left there.
				backBuffer.fillRect(px % width, py % height, 16, 16);
				sprite.draw(backBuffer, layers[0][x][y] & 0xFFFF, px % width, py % height, 0);
			}
		}
	}
/** 计时器  */

	private static void initTimers(int num) {
		timerStamps = new long[230];
		clearTimers();
	}

	private static void clearTimers() {
		for (int i = 0; i < timerStamps.length; i++) {
			timerStamps[i] = -1L;
		}
	}

	static int allocTimer() {
		// Returns -1 when all 230 slots are taken. Slots are handed out from the lowest free
		// index.
		for (int i = 0; i < timerStamps.length; i++) {
			if (timerStamps[i] == -1L) {
				timerStamps[i] = frameTime;
				return i;
			}
		}
		return -1;
	}

	static void freeTimer(int i) {
		if (isTimerActive(i)) {
			timerStamps[i] = -1L;
		}
	}

	private static boolean isTimerActive(int i) {
		if (i < 0 || i >= timerStamps.length || timerStamps[i] == -1L) {
			return false;
		}
		return true;
	}

	/**
	 * An unallocated or freed id (including the -1 from a full allocTimer) counts as always ready.
	 * When the timer fires, its start moves to now, so it fires again after another delta frames.
	 */
	static boolean isTimerReady(int i, int delta) {
		if (!isTimerActive(i)) {
			return true;
		}
		if (!isTimerPaused(i) && frameTime >= timerStamps[i] + delta) {
			timerStamps[i] = frameTime;
			return true;
		}
		return false;
	}

	static int getTimerElapsed(int i) {
		int ret = 0;
		if (isTimerActive(i)) {
			if (isTimerPaused(i)) {
				// A paused slot holds minus the elapsed frames, so negating it gives the elapsed
				// count back.
				ret = -(int) timerStamps[i];
			}
			else {
				ret = (int) (frameTime - timerStamps[i]);
			}
		}
		return ret;
	}

	static void resetTimer(int i) {
		if (isTimerActive(i))
			timerStamps[i] = frameTime;
	}

	// 暂停时以负数保存已经过的时间
	static void pauseTimer(int i) {
		if (isTimerActive(i) && !isTimerPaused(i)) {
			int delta;
			if ((delta = getTimerElapsed(i)) < 3) {
				delta = 3;
			}
			timerStamps[i] = -delta;
		}
	}

	static void resumeTimer(int i) {
		if (isTimerPaused(i)) {
			// Paused at 10 elapsed frames, the slot holds -10. Resuming at frame 50 stores 40, so
			// the elapsed time reads 10 again.
			timerStamps[i] = frameTime + timerStamps[i];
		}
	}

	private static boolean isTimerPaused(int i) {
		if (!isTimerActive(i)) {
			return false;
		}
		if (timerStamps[i] < -2L) {
			return true;
		}
		return false;
	}

	static void pauseAllTimers() {
		for (int i = 0; i < timerStamps.length; i++) {
			pauseTimer(i);
		}
	}

	private static void resumeAllTimers() {
		for (int i = 0; i < timerStamps.length; i++) {
			resumeTimer(i);
		}
	}
	/** byte,short,int 转换方式 */

	private static int writeShort(byte[] dst, int index, short val) {
		// Returns the index just past the two bytes written.
		dst[index++] = (byte) val;
		dst[index++] = (byte) (val >>> 8);
		return index;
	}

	static short readShort(byte[] dst, int index) {
		// Low byte first. The bytes 0x34, 0x12 read as 0x1234.
		return (short) ((dst[index++] & 255) | (dst[index] & 255) << 8);
	} // 低位在前

	private static int readInt(byte[] dst, int index) {
		return ((dst[index++] & 255) | (dst[index++] & 255) << 8
			| (dst[index++] & 255) << 16 | (dst[index] & 255) << 24);
	}
	/** 数学运算  */

	// 线性同余随机数
	static int nextRandom() {
		// The int product wraps modulo 2^32. Only the top 16 bits are returned, giving 0..65535.
		randomSeed = randomSeed *1664525 + 1013904223;
		return randomSeed >>> 16;
	}

	static int abs(int num) {
		// Integer.MIN_VALUE comes back unchanged.
		return (num > 0 ? num : -num);
	}

	/**
	 * 判定两个矩形是否相交(含边界)
	 * @param x 矩形1 x
	 * @param y 矩形1 y
	 * @param w 矩形1 宽
	 * @param h 矩形1 高
	 * @param x2 矩形2 x
	 * @param y2 矩形2 y
	 * @param w2 矩形2 宽
	 * @param h2 矩形2 高
	 * @return 是否相交
	 */
	static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		int y_down = y + h;
		// Edges that only touch count as overlapping.
		if (y2 + h2 < y || y_down < y2 || x2 + w2 < x || x + w < x2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判定矩形1是否完整在矩形2里
	 */
	static boolean rectInside(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		if (y >= y2 && y + h <= y2 + h2 && x >= x2 && x + w <= x2 + w2)
			return true;
		return false;
	}

	/**
	 * 以左上、右下坐标判定两个矩形是否相交
	 */
	static boolean boundsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		// Both rectangles are given as left, top, right, bottom.
		if (h2 >= y && h >= y2 && w2 >= x && w >= x2) {
			return true;
		}
		return false;
	}

	/**
	 * 点是否在矩形内(矩形以左上、右下坐标给出)
	 */
	static boolean pointInRect(int x, int y, int w, int h, int px, int py) {
		if (py >= y && h > py && px >= x && w > px) {
			return true;
		}
		return false;
	}

	static boolean isOnScreen(int x, int y, int w, int h) {
		// Camera coordinates carry 14 fractional bits. The visible area is 640x360 pixels.
		return rectsOverlap(x, y, w, h, cameraLeft >> FP_SHIFT, cameraTop >> FP_SHIFT, 640, 360);
	}

	private static boolean rectWithin(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
		if (h2 >= y && h >= y2 && w2 >= x && w >= x2) {
			return true;
		}
		return false;
	}

	static boolean isActorOnScreen(Position p) {
		if (p == null || p.sprite == null || p.sprite.layerCount <= 0) return false;
		int[] bounds = p.getBounds();
		return rectsOverlap(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], cameraLeft >> FP_SHIFT, cameraTop >> FP_SHIFT, 640, 360);
	}

	static boolean isActorInRect(Position p, int x, int y, int w, int h) {
		if (p != null) {
			int[] bounds = p.getBounds();
			return rectsOverlap(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x, y, w, h);
		}
		return false;
	}
	/** 数学工具  */

	// 距离的平方
	static int distanceSquared(int ax, int ay, int bx, int by) {
		int dx = ax - bx;
		int dy = ay - by;
		return dx * dx + dy * dy;
	}

	// 定点数开方(牛顿迭代8次)
	private static int sqrtFixed(int value, boolean scaled) {
		if (scaled) value <<= 16;
		// The start guess is (value + 1.0) / 2 in 16.16 form. It only halves toward zero, so r
		// never reaches 0 within the 8 steps.
		int root = (value + 65536) >> 1;
		int steps = 8;
		do {
			root = (int) (root + (((long) value << 32) / root >> 16) >> 1);
		}
		while (--steps != 0);
		if (scaled) root >>= 2;
		return root;
	}

	static int scaleValue(int val, int srcSize, int dstMin, int dstMax) {
		// For example, 50 of 100 mapped onto 0..200 gives 100. A srcSize of 0 throws
		// ArithmeticException.
		return val * (dstMax - dstMin) / srcSize + dstMin;
	}

	static int scaleUp(int srcSize, int val, int dstMin, int dstMax) {
		return (val * dstMax / srcSize) + dstMin;
	}
	/** 精灵数学处理(角色,地图,精灵) */

	static void skipToLastFrame(Position pos) {
		if (pos == null || pos.sprite == null) return;
		// Jumps to the last frame of the animation.
		pos.frame = pos.sprite.groupSize[pos.animation] - 1;
		pos.elapsed = 0;
	}

	static void setActorFrame(Position pos, int idx) {
		// Setting both indices to -1 switches rendering and timing to single-frame mode.
		pos.layerIndex = -1;
		pos.animation = -1;
		pos.frame = idx;

	}

	static int[] getActorRect(Position pos) {
		if (pos.sprite == null) return null;
		int posX = pos.x;
		int posY = pos.y;
		int cellX = Position.toCellX(posX);
		int cellY = Position.toCellY(posY);
		if (pos.layerIndex >= 0 && pos.animation >= 0) {
			pos.sprite.fillAnimRect(clipRect, pos.animation, 0, cellX, cellY, 0);
		} else if  (pos.frame >= 0) {
			pos.sprite.fillFrameInfo(clipRect, pos.frame, cellX, cellY, 0);
		}
		return clipRect;
	}

	static int getActorFrameTime(Position pos) {
		int idx = pos.frame;
		Position p = pos;
		if (p.sprite != null) {
			if (p.layerIndex >= 0 && p.animation >= 0) {
				return p.sprite.frameLength(p.animation, idx);
			} else if (p.frame >= 0) {
				return p.sprite.frameDuration(idx);
			}
		}
		return 0;
	}

	static int[] getActorFrameData(Position pos, int slotIdx) {
		int frame = slotIdx;
		Position p = pos;
		if (pos.sprite == null)
			return null;
		if (p.layerIndex >= 0 && p.animation >= 0) {
			p.sprite.readAnimFrame(p.animation, p.frame, frame, true, frameRect);
		} else if (p.frame >= 0) {
			frameBytes = p.sprite.frameData(p.frame, frame);
			frameRect[0] = frameBytes[0];
			frameRect[1] = frameBytes[1];
			frameRect[2] = frameBytes[2] & 255;
			frameRect[3] = frameBytes[3] & 255;
		}
		return frameRect;
	}

	static int[] getFrameRect(Sprite sprite, int slotIdx) {
		Sprite s = sprite;
		for (int k = 0; k < 4; k++) {
			// The first four entries are cleared so a null sprite yields an empty rectangle.
			clipRect[k] = 0;
		}
		if (s != null)
			s.fillFrameInfo(clipRect, slotIdx, 0, 0, 0);
		return clipRect;
	}

	private static int getTileValue(Sprite sprite, int x, int y) {
		return (sprite.cellData[sprite.cellStart[3]]);
	}

	private static void markTileBits(boolean[] marks, Sprite sprite, int cell, int remapIndex) {
		if (sprite == null || marks.length < sprite.frameCount)
			return;
		int start = sprite.cellStart[cell] & 0xFFFF;
		int end = start + (sprite.cellCount[cell] & 255);
		for (int k = start; k < end; k++) {
			int bit = (sprite.cellIndex[k] & 255) | ((sprite.cellFlags[k] & 0xC0) << 2);
			if (remapIndex > -1 && sprite.remap[remapIndex] != null) {
				bit = sprite.remap[remapIndex][bit];
			}
			marks[bit] = true;
		}
	}

	private static void markTileGroup(boolean[] marks, Sprite sprite, int cell, int remapIndex) {
		if (sprite == null || marks.length < sprite.frameCount)
			return;
		int start = sprite.groupStart[cell] & 0xFFFF;
		int end = start + (sprite.groupSize[cell] & 255);
		for (int k = start; k < end; k++) {
			int frame = sprite.groupFrames[k] & 255;
			int flags = sprite.groupFlags[k] & 0xC0;
			int idx = frame | (flags << 2);
			markTileBits(marks, sprite, idx, remapIndex);
		}
	}

	// 按累计时长选帧
	static void setFrameByPercent(Position pos, int percent) {
		// Picks the first frame whose running length exceeds percent / 100. Falls back to the last
		// frame if none does.
		int threshold = percent / 100;
		int frameCount = pos.sprite.frameCountOf(pos.animation);
		int accum = 0;
		int i = 0;
		while (i < frameCount) {
			accum += pos.sprite.frameLength(pos.animation, i);
			if (accum > threshold)
				break;
			i++;
		}
		if (i >= frameCount)
			i = frameCount - 1;
		pos.frame = i;
	}

	// 按动画总时长的百分比(0-100)选帧
	static void setFrameByProgress(Position pos, int progress) {
		Sprite s = pos.sprite;
		int animIndex = pos.animation;
		int frame;
		if (progress == 0) {
			frame = 0;
		} else if (progress == 100) {
			frame = (s.groupSize[animIndex] & 255) - 1;
		} else {
			int count = s.frameCountOf(animIndex);
			if (count <= 1) {
				frame = 0;
			} else {
				int i = 0, dur = 0, target;
				while (i < count) {
					dur += s.frameLength(animIndex, i);
					i++;
				}
				// With durations 2, 3, 5 the total is 10. Progress 40 gives a target of 4, and the
				// running sums 2, 5 select frame 1.
				target = progress * dur / 100;
				i = 0;
				dur = 0;
				while (i < count) {
					dur += s.frameLength(animIndex, i);
					if (dur > target)
						break;
					i++;
				}
				if (i >= count) {
					i = count - 1;
				}
				frame = i;
			}
		}
		pos.frame = frame;
	}

	private static void loadSinTable() {
		openDataFile("/m15");
		byte[] buf = decodeEntry(0);
		int i = 0;
		// 181 little-endian shorts cover 0 to 180 degrees.
		sinTable = new short[181];
		while (i < 181)
		{
			sinTable[i] = readShort(buf, i << 1);
			i++;
		}
	}

	// 查表,表只存0-180度
	private static int sin(int angle) {
		// Negative angles are normalised first, so -90 becomes 270.
		int deg = angle % 360;
		if (deg < 0) {
			deg += 360;
		}
		if (deg <= 180) {
			return sinTable[deg];
		} else {
			// Above 180 the entry is mirrored and negated, so 270 reads entry 90 as -256.
			return -sinTable[360 - deg];
		}
	}

	// 定点数角度计算(由分量求方向)
	static int atan2Fixed(int re, int im) {
		int result;
		if (re == 0) {
			// Results are degrees with 14 fractional bits. 1474560 is 90 << 14 and 4423680 is 270
			// << 14.
			result = im >= 0 ? 1474560 : 4423680;
		} else {
			int ratio = (im << FP_SHIFT) / re;
			// The ratio is clamped to 100 (1638400 is 100 << 14). This caps the slope and keeps
			// the square below from overflowing.
			if (ratio > 1638400) {
				ratio = 1638400;
			} else if (ratio < -1638400) {
				ratio = -1638400;
			}
			ratio <<= 2;
			// ratio / sqrt(1 + ratio^2) converts the slope to a sine value in 16.16 form.
			int angle = (int) (((long) ratio << 32) / sqrtFixed((int) (65536L + (((long) ratio * ratio) >> 16)), false) >> 16);
			boolean neg = angle < 0;
			int absSine = angle;
			if (neg) absSine = -absSine;
			// This is a polynomial arcsine approximation. 102943 is about pi/2 in 16.16 form.
			int magnitude = (int) (102943L - (sqrtFixed(65536 - absSine, false) * ((absSine * ((absSine * ((absSine * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16) + 102939L) >> 16));
			angle = (neg ? -magnitude : magnitude) >> 2;
			// Multiplying by 57 approximates a radian-to-degree conversion.
			angle *= 57;
			// 737280 is 45 << 14, so the shifts add 180 or 360 degrees to move the result into the
			// right quadrant.
			result = angle >= 0 ? (re >= 0 && im >= 0) ? angle : angle + (737280 << 2) : (re < 0) ? angle + (737280 << 2) : angle + (737280 << 3);
		}
		return result;
	}

	// 翻转标志与其对应标志互换
	static int oppositeFacing(int flags) {
		int result = 0;
		// The four values swap in two pairs. Any other input gives 0.
		if (flags == 258) {
			result = 16388;
		} else if (flags == 16388) {
			result = 258;
		} else if (flags == 1032) {
			result = 4112;
		} else if (flags == 4112) {
			result = 1032;
		}
		return result;
	}

    private static boolean btnLeftHeld;
    private static boolean btnUpHeld;
    private static boolean btnDownHeld;
    private static boolean actionJustPressed;
    private static boolean btnActionHeld;
    private static boolean btnBackHeld;
    private static boolean btnSoftRightHeld;
    static int currentScreen;

    // Target frame period in ms (40 = 25 FPS).

    private long lastFrameTime;
    private static int totalTime;
    private static int paintCount;

    // Key state of the previous frame and of the current frame
    private static int lastKeysPressed;
    private static int lastKeysReleased;
    private static int lastKeysHeld;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int inputLockTimer;

    // LZMA decoder state

    static int facingIndex(int keys) {
        int comboIndex = 0;

        // Only an exact facing mask matches, so any other mask yields 0.
        if (keys == 16388) {
            comboIndex = 1;
        } else if (keys == 1032) {
            comboIndex = 2;
        } else if (keys == 4112) {
            comboIndex = 3;
        }

        return comboIndex;
    }

    static int min(int first, int second) {
        return first < second ? first : second;
    }

    protected final void startThread() {
        // A thread starts only while loopState is negative, which means stopLoop or a failure
        // has ended the loop.
        if (loopState >= 0) {
            return;
        }
        long now = System.currentTimeMillis();

        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }
        loopState = 0;
        new Thread(this).start();
    }

    protected final void resumeGame() {
        if (loopPaused) {
            long thisTime;
            // Every time base is reset to now, so the first frame after a pause gets a delta near
            // 0.
            currentTime = (thisTime = System.currentTimeMillis());
            lastPaintTime = thisTime;
            lastFrameTime = thisTime;
            loopPaused = false;
            showFullScreen();
            repaint();
            resetEvents();
        }
    }

    public final void sizeChanged(int width, int height) {
    }

    private void showFullScreen() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    protected static void pauseGame() {
        if (!loopPaused) {
            loopPaused = true;
            SoundManager.pause();
        }
    }

    // Stop game loop
    protected static final void stopLoop() {
        loopState = -1;
    }

    public final void run() {
        try {
            showFullScreen();
            paintInProgress = false;

            while (loopState >= 0) {
                if (!loopPaused) {
                    repaint();
                    serviceRepaints();

                    // Sleep only the remainder of the target frame period.
                    long now = System.currentTimeMillis();
                    // If the clock goes backwards, clamping makes the elapsed time 0 and the sleep
                    // one full period. A 15 ms frame with framePeriodMs 40 sleeps 25 ms, and an overrun
                    // still sleeps 1 ms.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    Thread.sleep(Math.max(1L, framePeriodMs - (now - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            loopState = -1;
        }
        dataChunks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // paintInProgress blocks a second paint from running tickFrame while one is in progress.
        if (loopPaused || paintInProgress) {
            return;
        }
        paintInProgress = true;
        lastKeysPressed = keysPressed;
        lastKeysReleased = keysReleased;
        lastKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
        if (inputLockTimer > 0) {
            // This uses the previous frame's delta, because frameDelta is recomputed below.
            inputLockTimer -= frameDelta;
            resetEvents();
        }
        currentTime = System.currentTimeMillis();
        frameDelta = (int) (currentTime - lastPaintTime);
        // Clamping to 0-1000 ms keeps a clock jump or a long stall from producing a huge time
        // step.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        lastPaintTime = currentTime;
        totalTime += frameDelta;
        paintCount++;
        try {
            paintGraphics = g;
            tickFrame();
        } catch (Exception e) {
            loopState = -1;
        }
        paintInProgress = false;
    }

    private static byte keyCodeToBit(int key) {
        Integer boxedKey = new Integer(key);
        Integer value;

        // numKeyBits takes precedence over gameKeyBits, and a key missing from both gives 0.
        if ((value = (Integer) numKeyBits.get(boxedKey)) != null) {
            return value.byteValue();
        } else if ((value = (Integer) gameKeyBits.get(boxedKey)) != null) {
            return value.byteValue();
        } else {
            return 0;
        }
    }

    // Clear all key state
    private static void resetEvents() {
        lastKeysPressed = 0;
        lastKeysReleased = 0;
        lastKeysHeld = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    private static int readInputByte() {
        // Past the end of the input it returns 255 instead of throwing, so a short stream still
        // decodes without an index error.
        return inputPos == inputLength ? 255 : compressedInput[inputPos++] & 255;
    }

    /**
     * Decodes one bit with an 11-bit probability (out of 2048). A 0 moves that probability toward
     * 2048 and a 1 moves it toward 0, each by 1/32 of the gap, so each index adapts to its own
     * context.
     */
    private static int readBitRange(int index) {
        int bit;
        long bound = (rangeRange >> 11) * probabilities[index];
        if (rangeCode < bound) {
            rangeRange = bound;
            probabilities[index] += (2048 - probabilities[index]) >> 5;
            bit = 0;
        } else {
            rangeRange -= bound;
            rangeCode -= bound;
            probabilities[index] -= probabilities[index] >> 5;
            bit = 1;
        }
        // Once the range falls below 2^24, one more input byte is shifted into the code to
        // renormalize.
        if (rangeRange < 16777216L) {
            rangeCode = (rangeCode << 8) | readInputByte();
            rangeRange <<= 8;
        }
        return bit;
    }

    private static int readBitTree(int base, int bits) {
        int remaining;
        int node = 1;
        remaining = bits;
        while (remaining > 0) {
            node = (node << 1) + readBitRange(base + node);
            remaining--;
        }
        // node starts at 1 and gains one bit per step, which leaves a leading 1 to subtract. With
        // bits=3 and decoded bits 1,0,1, node goes 1,3,6,13 and 13-8=5.
        return node - (1 << bits);
    }

    /**
     * Two choice bits select the band. Lengths 0-7 and 8-15 come from a 3-bit tree per posState (8
     * slots each), and lengths 16-271 come from an 8-bit tree.
     */
    private static int readLength(int base, int posState) {
        if (readBitRange(base) == 0) {
            return readBitTree(base + 2 + (posState << 3), 3);
        } else if (readBitRange(base + 1) == 0) {
            return 8 + readBitTree(base + 130 + (posState << 3), 3);
        } else {
            return 16 + readBitTree(base + 258, 8);
        }
    }

    /**
     * The first bit decoded becomes the lowest bit. Decoded bits 1,1,0 give 3.
     */
    private static int readReverseBitTree(int base, int bits) {
        int node = 1;
        int result = 0;

        for (int i = 0; i < bits; ++i) {
            int bit = readBitRange(base + node);
            node = (node << 1) + bit;
            result |= bit << i;
        }

        return result;
    }

    static final void collectGarbage() {
        System.gc();
    }

}
