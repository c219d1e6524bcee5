import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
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
    /**
     * Three slots shared by all callers. Reusing the array avoids allocating per frame, but two
     * users active at once would overwrite each other.
     */
    private static int[] scratchInts = new int[3];
    static int keyState;
    static int keyState2;
    static int pendingHits;
    static int doubleTapKeys;
    private static int tickCounter;
    private static long frameStartTime;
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
    private static boolean running;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean btnRightHeld;
    private static boolean inputLocked;
    private static boolean isGameOver;
    private static boolean paused2;
    private static boolean btnPauseHeld;
    private static boolean btnMenuHeld;
    private static boolean dragActive;
    private static boolean btnExtraHeld;
    private static boolean btnAltHeld;
    private static boolean active;
    private static boolean isHidden;
    private static int repeatDelay;
    /**
     * Unlike the surrounding state, this field and the three at the end of the list belong to each
     * instance, so they start fresh for every canvas object.
     */
    private boolean initialized;
    private static Graphics screenGraphics;
    static int screenId;
    private static int nextScreenId;
    static int gameState;
    static int cameraMode2;
    private static boolean needsRedraw;
    private static int redrawCount;
    private static boolean hidden;
    static b[] sprites;
    private static b[] hudSprites2;
    static d[] effects;
    private static short[] comboCounts;
    private static int comboCount;
    private static boolean isSlowMode;
    private static boolean backgroundDrawn;
    private static int[] cheatCodes;
    private static boolean autoHeal;
    private static int cheatProgress;
    private static int healTimer;
    private static int shakeTimer;
    private static int shakeOffset;
    private static b[] activeWidgets;
    private static int widgetCount;
    private static b activeSprite;
    private static int spriteTimer;
    private static boolean hasTarget;
    private static int targetX;
    private static int targetY;
    private static f currentActor;
    private static int selectedActor;
    private static boolean actorSelected;
    private static int chargeLevel;
    private static boolean isCharging;
    private static boolean enabledFlag;
    private static int introTimer;
    private static boolean introDone;
    private static int menuChoiceCount;
    private static int[] menuChoices;
    private static int[] offsetY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cameraFocus;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    private static int[] barRect;
    static boolean hideHud;
    private static boolean fadeOut;
    private static boolean autoRepeat;
    private static int actionResultCount;
    private static int[] actionResults;
    private static int levelIndex;
    private static int[] levelData;
    private static int barValue;
    private static int barTarget;
    private static boolean barsDone;
    private static int scrollX;
    private static int scrollY;
    private static boolean scrolling;
    private static int viewWidth;
    private static int viewHeight;
    private static int extraFlagCount;
    private static byte[] extraFlags;
    private static int levelCount;
    static int activeLevel;
    static short[][] animTable;
    private static f activeActor;
    private static int[] candidateRows;
    static f[] animFrames;
    static f[] configBytesActors;
    private static f[] bullets2;
    private static f[] enemies3;
    private static f[] bulletList;
    private static f[] actors4;
    static f[] enemies2;
    static f[] objects;
    static f[] actors2;
    private static f[] decals;
    private static f[] debris;
    static f[] bullets;
    static int[][] actorPaths;
    private static f[] coins2;
    static f player;
    private static f[] bullets3;
    private static f[] blockObjects;
    private static short[][][] mapData;
    static short[][] tileMap;
    private static byte[] saveData;
    static byte[] actionTable;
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
    private static int[] spawnQueue;
    private static int spawnHead;
    private static int spawnTail;
    private static f[] allActors;
    static int allActorCount;
    private static int updateIndex;
    static f[] enemyList;
    static int enemyCount;
    static f[] itemList;
    static int itemCount;
    static f[] shotList;
    private static int shotCount;
    private static f[] effectList;
    private static int effectCount;
    private static f[] drawList;
    private static int drawCount;
    private static int drawIndex;
    private static d[] hudSprites;
    private static int hudSpriteCount;
    static int score;
    private static int scoreShown;
    static int lives;
    static int energy;
    private static int maxEnergy;
    private static int energyShown;
    static int coinCount;
    static int gemCount;
    private static f cameraTarget;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int shakeX;
    private static int shakeY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragEndX;
    private static int dragEndY;
    private static int dragLength;
    private static int[] dragVector;
    private static int touchTimer;
    private static int touchX;
    private static int touchY;
    static int selectedItem;
    private static int spawnTimer;
    private static int spawnCount;
    private static int spawnIndex;
    private static short[] spawnTable;
    private static short[] colorData;
    private static short[] activeTrigger;
    private static boolean autoStart;
    private static byte[][] actorIndex;
    private static byte[] musicData;
    private static int musicLength;
    private static short[][] actionTable2;
    private static byte[] script;
    private static int[] actionOffsets;
    private static byte[] actionCounts;
    private static long[] timestamps;
    private static int actionIndex;
    private static int actionStep;
    private static int actionTimer;
    private static int actionTarget;
    static f bossActor;
    private static boolean finished;
    private static int finishTimer;
    private static boolean isLoading;
    private static int loadStep;
    private static int dialogId;
    private static int dialogLine;
    private static boolean dialogOpen;
    private static byte[] audioBuffer;
    private static byte[] pathXs;
    private static byte[] colBuf;
    private static byte[] channelVolume;
    private static byte[] channelPan;
    private static int channelIndex;
    private static int audioLength;
    private static e renderer;
    private static byte[] maxActors;
    private static byte[][] fontGlyphs;
    private static byte[][] animData;
    private static short[][] cellIds;
    private static byte[][] attackStats;
    private static byte[][] animData2;
    private static int[][] hitboxes;
    private static byte[] inventory;
    private static int inventorySize;
    private static byte[] saveData2;
    private static short[] dialogWidths;
    private static byte[] flagValues;
    private static byte[] menuFlags = new byte[160];
    private static byte[] bulletData;
    private static byte[] drumData;
    private static byte[] bassData;
    private static int resetTimer;
    private static boolean isInGame;
    private static byte[] collectedBits;
    private static byte[] channelState;
    private static int channelCount;
    private static byte[] flagBytes;
    private static int flagCount;
    static boolean actionPending;
    static boolean isPreloaded;
    private static int loadProgress;
    static int currentTrack;
    private static short[] dialogHeights;
    private static short[] fontWidths;
    static short[][][] animFrames2;
    static short[][][] layerB;
    static short[][] overlayTiles;
    static short[][] backTiles;
    static short[][][] animations;
    static short[][] frameOffsets;
    private static short[][] spawnPoints;
    private static short[][] tileAttrs;
    private static int[][][] animFrames3;
    private static int[] frameCounts;
    private static int cameraMode;
    private static short[][] tileAttrs2;
    private static Image backgroundTile;
    private static Graphics backBuffer;
    /**
     * final fixes only the array reference; elements can still be replaced. There are 27 entries,
     * indexed 0 to 26.
     */
    static final String[] labels = { "t0", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m6_0", "m7_0", "m8_0", "m8_1", "m8_2", "m8_3", "m8_4", "m8_5", "m8_6", "m9_0", "m10", "m11", "m12", "m13", "m14_0", "m14_1", "m15", "m16_1", "m16_2", "m17" };
    private static int[][][] dialogPages;
    private static int pageIndex;
    private static int pageCount;
    private static int pageLine;
    private static int drawOffsetY;
    private static int barWidth;
    private static boolean pageFinished;
    private static boolean drawPending;
    private static boolean blinkPrompt;
    private static int[][] currentPage;
    private static int gridCols;
    private static int gridRows;
    private static int[] gridSteps;
    private static int[][] levelTable;
    private static int mapId;
    private static int cursor;
    private static int inputMode;
    private static int jumpTicks;
    private static int fallSpeed;
    static boolean redraw;
    private static boolean hintsHidden;
    private static int stackTop2;
    private static byte[] cursorStack;
    private static int lastEvent;
    private static int eventCount;
    private static boolean blinkEnabled;
    private static int menuPage;
    private static int menuCol;
    private static int[][] buttonRects;
    private static int[][] tileRows;
    private static int[][] menuICNS;
    private static int[][] menuICS;
    private static int[][] menuINCS;
    private static int[][] deathSeq;
    private static int[][] menuNICNS;
    private static int[][] loseSeq;
    private static int[][] helpSeq;
    private static int[][] menuINCNSTiles;
    private static int[][] bossSeq;
    private static int[][] endingSeq;
    private static int[][] creditSeq;
    private static int[][] menuNINCNSTiles;
    private static int[][] cutsceneSeq;
    private static int[][] menuNINCSTiles;
    private static int[][] levelSeq;
    private static int[][] currentMenu;
    private static int[][] currentTiles;
    private static int hudOffset;
    private static int[] hudValues;
    private static int hudX;
    private static int hudY;
    private static InputStream resourceStream;
    private static boolean isCompressed;
    /**
     * Being final only fixes which array is referenced; its one byte can still be changed. It has
     * no initializer here, so the static block must assign it exactly once, or the class will not
     * compile.
     */
    private static final byte[] emptyRecord;
    private static int maxRetries;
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
    private static byte[][] compressedBlocks;
    private static short[][] rowData;
    private static int lastCols;
    private static int colCount;
    private static byte dirA;
    private static byte curStyle;
    private static byte curArg;
    private static int lineSpacing;
    private static int[] breakPos;
    private static int[] lineWidth;
    private static byte[] lineBuf;
    private static int carryIndex;
    private static int[] pageEnd;
    private static int[] pageCarry;
    private static int[] frameIndex;
    private static int[] pageWidth;
    private static byte[] argBytes;
    private static byte[] argTypes;
    private static byte[] argFlags;
    private static byte opcode;
    private static int[] argValues;
    private static int[] bounds;
    private static int activeSlot;
    private static byte[] digits;
    private static byte[] digitChars;
    private static int hexPos;
    private static int hexCount;
    private static int hexValue;
    private static byte[] byteBuf;
    private static int screenWidth;
    private static int screenHeight;
    private static int lastTouchX;
    private static int lastTouchY;
    private static long[] seedTable;
    private static int baseTime;
    private static int[] colorTable;
    private static byte[] intBuf;
    private static int[] clipRect;
    private static short[] glyphCache;
    private static Graphics backBuffer2 = null;
    static boolean isFirstFrame;
    private static int frameBudget;
    private static long currentTime;
    private static Display display;
    private static boolean isDisplayed;
    private static MIDlet midlet;
    private static int fpsLimit = 40;
    private long lastTickTime;
    private Image offscreenImage = null;
    private Graphics offscreenGfx = null;
    private static int bankIndex;
    private static long elapsedMs;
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
    private static int inputLength2;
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
        running = false;
        soundOn = false;
        musicOn = false;
        btnRightHeld = false;
        inputLocked = false;
        isGameOver = false;
        paused2 = false;
        btnPauseHeld = false;
        btnMenuHeld = false;
        dragActive = false;
        btnExtraHeld = false;
        btnAltHeld = false;
        active = false;
        isHidden = false;
        repeatDelay = 50;
        hidden = false;
        // comboCounts holds ten shorts. comboCount starts at 0 and must stay within 0..10.
        comboCounts = new short[10];
        comboCount = 0;
        isSlowMode = false;
        backgroundDrawn = false;
        cheatCodes = new int[]{65536, 128, 512, 8192, 32768};
        autoHeal = false;
        cheatProgress = 0;
        String[] deviceModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
        healTimer = 0;
        shakeTimer = 0;
        shakeOffset = 0;
        activeWidgets = null;
        widgetCount = 0;
        activeSprite = null;
        spriteTimer = 0;
        hasTarget = false;
        targetX = 0;
        currentActor = null;
        // -1 is not a valid array index. Code that indexes with selectedActor, cameraFocus,
        // pathIndex, selectedItem, dialogId, dialogLine, currentTrack or activeSlot must check for
        // it first.
        selectedActor = -1;
        actorSelected = false;
        chargeLevel = 2;
        isCharging = false;
        enabledFlag = false;
        introTimer = 0;
        introDone = false;
        // menuChoices and offsetY both hold three entries, so menuChoiceCount must not exceed 3
        // when they are used together.
        menuChoices = new int[3];
        offsetY = new int[3];
        cameraMinX = 0;
        cameraMaxX = 0;
        cameraMinY = 0;
        cameraMaxY = 0;
        cameraFocus = -1;
        cameraX = 0;
        cameraY = 0;
        cameraSpeed = 0;
        // Eight ints, enough for two x, y, width, height groups.
        barRect = new int[8];
        hideHud = false;
        fadeOut = false;
        autoRepeat = true;
        actionResultCount = 0;
        // Four slots; actionResultCount starts at 0 and must stay at or below 4.
        actionResults = new int[4];
        levelIndex = 0;
        // Five entries, all starting at zero.
        levelData = new int[]{0, 0, 0, 0, 0};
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
        // spawnHead has no initializer and so starts at the default 0, the same as spawnTail set
        // here.
        spawnQueue = new int[50];
        spawnTail = 0;
        // These capacities are fixed and are not grown in this block. Each count (allActorCount,
        // enemyCount, itemCount, shotCount, effectCount) must stay at or below its array's length:
        // 110, 40, 15, 20 and 20.
        allActors = new f[110];
        allActorCount = 0;
        updateIndex = 0;
        enemyList = new f[40];
        enemyCount = 0;
        itemList = new f[15];
        itemCount = 0;
        shotList = new f[20];
        shotCount = 0;
        effectList = new f[20];
        effectCount = 0;
        // The draw list holds 60 entries. drawCount has no initializer here and starts at its
        // default 0.
        drawList = new f[60];
        score = 0;
        scoreShown = 0;
        lives = 0;
        energy = 0;
        maxEnergy = 0;
        energyShown = 0;
        coinCount = 0;
        gemCount = 0;
        cameraTarget = null;
        cameraTargetX = 0;
        cameraTargetY = 0;
        shakeX = 0;
        shakeY = 0;
        dragLength = 0;
        dragVector = new int[4];
        touchTimer = 0;
        touchX = 0;
        touchY = 0;
        selectedItem = -1;
        isLoading = false;
        dialogId = -1;
        dialogLine = -1;
        dialogOpen = true;
        isInGame = true;
        // Five bytes give 5 × 8 = 40 individual bits.
        collectedBits = new byte[5];
        channelState = new byte[20];
        flagBytes = null;
        currentTrack = -1;
        // Rows here differ in length, from two to six values. Some pages are empty (new int[0][]),
        // so code walking a page must handle zero rows and read each row only up to its own
        // length.
        dialogPages = new int[][][]{{{3, 1, 0, 17, -1, 2}, {4, 0, 17, 320, 180, -1}, {6, 1, 3}},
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
        gridCols = 0;
        gridRows = 0;
        gridSteps = new int[]{1, 3, 4, 12, 15};
        // Every row starts with 0, and rows range from 6 to 13 entries. Readers must use each
        // row's own length rather than a fixed width. -1 occurs in several positions.
        levelTable = new int[][]{{0, -1, -1, 2, 9, 96, 28, 3, 4, 5, 6, 1, -1}, {0, -1, -1, 7, -1, 4, 8, 6, 1, 0},
                {0, 6, 12, 10, 11, 1, 0}, {0, 6, 12, 10, 11, 1, 0}, {0, 8, 12, 10, 11, 1, 0},
                {0, -1, 13, 10, 11, 1, -1}, {0, 16, 17, 10, 11, 1, 0}, {0, 3, -1, 75, 16, 1, 0},
                {0, -1, 25, 26, 27, 1, -1}, {0, 28, -1, 29, 30, 31, 32, 33, 34, 35, 36, 1, 0},
                {0, -1, -1, 48, 49, 50, 51, 52, 1, 0}, {0, 42, 44, 10, 11, 1, -1}, {0, 42, 45, 10, 11, 1, -1},
                {0, 63, -1, 64, 66, 71, 1, 0}, {0, 2, 86, 10, 11, 1, 0}, {0, 3, -1, 75, 1, 0}};
        int[][] layoutRows = {{0, 0, 0, 0, 180, 12}, {0, 0, 0, 0, 180, 8}};
        redraw = true;
        hintsHidden = false;
        stackTop2 = 0;
        // Holds at most ten entries starting at stackTop2 = 0. Each entry is a byte, so stored
        // values must lie in -128..127.
        cursorStack = new byte[10];
        lastEvent = -1;
        eventCount = 0;
        blinkEnabled = false;
        menuPage = 0;
        menuCol = 0;
        // Rows 0 to 9 and 13 to 15 hold seven values each, but rows 10, 11 and 12 are empty. Any
        // lookup must check a row's length before reading element 0.
        buttonRects = new int[][]{{4, -1, 101, 220, 51, 200, 44}, {5, -1, 119, 220, 70, 200, 44},
                {2, 230, 260, 220, 110, 200, 44}, {2, 230, 260, 220, 110, 200, 44}, {2, 110, 200, 220, 300, 200, 44},
                {2, 110, 200, 220, 300, 200, 44}, {2, 230, 260, 220, 110, 200, 44}, {2, -1, 149, 220, 100, 200, 44},
                {2, 110, 200, 220, 300, 200, 44}, {8, 30, 89, 220, 40, 200, 44}, new int[0], new int[0], new int[0],
                {3, -1, 109, 220, 59, 200, 44}, {2, 230, 260, 220, 110, 200, 44}, {1, -1, 101, 80, 51, 170, 44}};
        // Each row is the previous one shifted left by one with the next value appended, so the
        // rows are a four-wide window sliding over one list. Here the list is 2, 96, 3, 4, 5, 6,
        // which gives three rows. The tables below follow the same scheme, and every list ends at
        // 6 or 10.
        tileRows = new int[][]{{2, 96, 3, 4}, {96, 3, 4, 5}, {3, 4, 5, 6}};
        menuICNS = new int[][]{{2, 9, 96, 3}, {9, 96, 3, 4}, {96, 3, 4, 5, 6}, {3, 4, 5, 6}};
        menuICS = new int[][]{{2, 9, 96, 28}, {9, 96, 28, 3}, {96, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        menuINCS = new int[][]{{2, 96, 28, 3}, {96, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        deathSeq = new int[][]{{2, 3, 4, 5}, {3, 4, 5, 6}};
        menuNICNS = new int[][]{{2, 9, 3, 4}, {9, 3, 4, 5}, {3, 4, 5, 6}};
        loseSeq = new int[][]{{2, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        helpSeq = new int[][]{{2, 9, 28, 3}, {9, 28, 3, 4}, {28, 3, 4, 5}, {3, 4, 5, 6}};
        menuINCNSTiles = new int[][]{{3, 5, 7, 8}, {5, 7, 8, 9}, {7, 8, 9, 10}};
        bossSeq = new int[][]{{3, 4, 5, 7}, {4, 5, 7, 8}, {5, 7, 8, 9}, {7, 8, 9, 10}};
        endingSeq = new int[][]{{3, 4, 5, 6}, {4, 5, 6, 7}, {5, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        creditSeq = new int[][]{{3, 5, 6, 7}, {5, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        menuNINCNSTiles = new int[][]{{3, 7, 8, 9}, {7, 8, 9, 10}};
        cutsceneSeq = new int[][]{{3, 4, 7, 8}, {4, 7, 8, 9}, {7, 8, 9, 10}};
        menuNINCSTiles = new int[][]{{3, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        levelSeq = new int[][]{{3, 4, 6, 7}, {4, 6, 7, 8}, {6, 7, 8, 9}, {7, 8, 9, 10}};
        currentMenu = null;
        currentTiles = null;
        hudOffset = 0;
        // This is the only assignment of the final emptyRecord; a second assignment anywhere would
        // not compile.
        emptyRecord = new byte[1];
        maxRetries = 3;
        saveStore = null;
        maxTextLength = 100;
        // compressedBlocks and rowData both have 30 slots. Entries start as null and must be
        // filled before use.
        compressedBlocks = new byte[30][];
        rowData = new short[30][];
        // breakPos, lineWidth and lineBuf are each sized to match maxTextLength (100). Changing
        // that limit without resizing these arrays, or the reverse, lets an index run past the
        // end.
        breakPos = new int[100];
        lineWidth = new int[100];
        lineBuf = new byte[100];
        // pageEnd, pageCarry, frameIndex and pageWidth all have ten slots and are meant to be
        // indexed together. Keep their sizes equal.
        pageEnd = new int[10];
        pageCarry = new int[10];
        frameIndex = new int[10];
        pageWidth = new int[10];
        // These four arrays all have ten slots. An index valid for one is valid for all only while
        // their sizes match.
        argBytes = new byte[10];
        argTypes = new byte[10];
        argFlags = new byte[10];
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
        hexValue = 0;
        // A one-element array, so it can be passed where a byte array is required.
        byteBuf = new byte[1];
        // 230 entries of 64 bits each. They start at 0 until filled.
        seedTable = new long[230];
        // The cast keeps only the low 32 bits of the millisecond clock, so baseTime may be
        // negative. Differences taken from it wrap around rather than grow without bound.
        baseTime = (int) System.currentTimeMillis();
        colorTable = new int[4];
        // Four bytes are exactly the 32 bits of one int.
        intBuf = new byte[4];
        clipRect = new int[4];
        glyphCache = null;
    }
}
