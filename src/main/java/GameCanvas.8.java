import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. This part holds the level loader.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] scratchValues;
    private static boolean autoStart;
    private static int entityCount;
    private static boolean paused;
    private static boolean paused2;
    private static boolean btnPauseHeld;
    private static boolean dragActive;
    private static boolean btnExtraHeld;
    private static boolean isLowHp;
    private static int stageId;
    static int levelStartIndex;
    static Position[] effects;
    private static int hudPosX;
    private static int hudPosY;
    private static int hudWidth;
    private static int buttonPosY;
    private static int buttonWidth;
    private static int buttonPosX;
    private static int[] actionResults;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTimer;
    private static int goalCount;
    static Actor[] actors;
    static Actor[] enemies;
    private static Actor[] bullets2;
    private static Actor[] enemies3;
    private static Actor[] spareActors;
    private static Actor[] actors4;
    static Actor[] enemies2;
    static Actor[] objects;
    static Actor[] actors2;
    private static Actor[] reserveActors;
    private static Actor[] decals;
    static Actor[] bullets;
    static int[][] actorPaths;
    private static Actor[] coins2;
    static Actor player;
    private static Actor[] particles;
    private static Actor[] blockObjects;
    static short[][] mapLayers;
    private static byte[] saveData;
    static byte[] actionTable;
    private static int[][] frameTable;
    static int gameMode;
    private static int[][][] triggerLists;
    static byte[] configBytes;
    private static int cameraX;
    private static int cameraY;
    private static short[] spawnTable;
    private static short[] colorData;
    private static short[] regionData;
    private static boolean regionActive;
    private static byte[][] actorIndex;
    private static byte[] actorCounts;
    private static int maxGroup;
    private static short[][] actionTable2;
    private static DataBlock dataBlock;
    private static int channelCount;
    private static byte[] flagBytes;
    private static int baseLayer;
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
    private static short[][] triggerData;
    private static Graphics backBuffer;
    private static int[][][] pageParams;
    private static RecordStore saveStore;
    private static Display display;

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
                frameTable[row][col] = readShort2(frameData, pos);
                pos += 2;
            }
            row++;
        }

        // animations: first pass counts, second pass reads
        byte[] animData = decodeEntry(3);
        pos = 0;
        int setLength = 0;
        int layerCount = 0;
        int setCount = 0;
        while (pos < animData.length) {
            // The counting pass must skip exactly the bytes the reading pass consumes, or the
            // later positions drift. A set (42) is 2 shorts, a count byte and that many shorts; 43
            // and 44 are 2 shorts each; any other byte is skipped on its own.
            switch (animData[pos++] & 0xff) {
                case 42: // animation set
                    setCount++;
                    pos += 4;
                    setLength = animData[pos++] & 0xff;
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
        while (pos < animData.length) {
            switch (animData[pos++] & 0xff) {
                case 42: // animation set
                    {
                        // A set is stored under the most recent layer, so a 44 record must come
                        // before any 42 or 43 record.
                        animations[layer - 1][setCount][0] = readShort2(animData, pos);
                        pos += 2;
                        animations[layer - 1][setCount][1] = readShort2(animData, pos);
                        pos += 2;
                        int length = animData[pos++] & 0xff;
                        for (int k = 2; k < length + 2; k++) {
                            animations[layer - 1][setCount][k] = readShort2(animData, pos);
                            pos += 2;
                        }
                        setCount++;
                        continue;
                    }
                case 43: // animation properties
                    frameOffsets[layer - 1][0] = readShort2(animData, pos);
                    pos += 2;
                    frameOffsets[layer - 1][1] = readShort2(animData, pos);
                    pos += 2;
                    continue;
                case 44: // animation layer
                    layer++;
                    setCount = 0;
                    spawnPoints[layer - 1][0] = readShort2(animData, pos);
                    pos += 2;
                    spawnPoints[layer - 1][1] = readShort2(animData, pos);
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
                        int n = tileData[pos++] & 0xff;
                        pos += n << 1;
                        groupCount++;
                        frameCount = 0;
                        // refCount sums the reference shorts of all groups, so dialogHeights holds
                        // every group's references back to back.
                        refCount += n;
                        continue;
                    }
                case 41:
                    {
                        pos += 4;
                        int n = tileData[pos++] & 0xff;
                        pos += n << 1;
                        frameCount++;
                        frameLength = n + 2;
                        continue;
                    }
                case 42:
                    {
                        pos += 4;
                        int n = (tileData[pos++] & 0xff) << 1;
                        pos += n;
                        continue;
                    }
                case 45:
                    {
                        pos += 4;
                        int n = tileData[pos++] & 0xff;
                        pos += n << 1;
                        paramLength = n + 2;
                        continue;
                    }
                default:
                    continue;
            }
        }
        dialogHeights = new short[refCount];
        fontWidths = new short[groupCount];
        // All groups are sized by the last group's frame count and the last frame's length, which
        // binds the data the same way as the animation sets.
        animFrames2 = new short[groupCount][frameCount][frameLength];
        layerB = new short[groupCount][][];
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
                        int n = (tileData[pos++] & 0xff) << 1;
                        pos += n;
                        // A group's layer table can only be sized once the next group starts,
                        // because only then is its layer count known. The last group's table is
                        // built after the loop.
                        if (++group > 0) {
                            layerB[group - 1] = new short[layerIndex][layerLength];
                        }
                        frame = 0;
                        layerIndex = 0;
                        continue;
                    }
                case 41:
                    {
                        pos += 4;
                        int n = (tileData[pos++] & 0xff) << 1;
                        pos += n;
                        frame++;
                        continue;
                    }
                case 42:
                    {
                        pos += 4;
                        int n = tileData[pos++] & 0xff;
                        pos += n << 1;
                        layerIndex++;
                        layerLength = n + 2;
                        continue;
                    }
                case 45:
                    {
                        pos += 4;
                        int n = (tileData[pos++] & 0xff) << 1;
                        pos += n;
                        continue;
                    }
                default:
                    continue;
            }
        }
        if (group > 0) {
            layerB[group] = new short[layerIndex][layerLength];
        }
        pos = 0;
        group = -1;
        int refPos = 0;
        while (pos < tileData.length) {
            int tag;
            if ((tag = tileData[pos++] & 0xff) == 43) {
                overlayTiles[group][0] = readShort2(tileData, pos);
                pos += 2;
                overlayTiles[group][1] = readShort2(tileData, pos);
                pos += 2;
                continue;
            }
            switch (tag) {
                case 37:
                case 38:
                case 39:
                    {
                        int n = tileData[pos++] & 0xff;
                        group++;
                        frame = 0;
                        layerIndex = 0;
                        // fontWidths[group] is the start offset of this group's references in
                        // dialogHeights. For example, groups with 3 and 2 references give
                        // fontWidths {0, 3} and 5 entries in dialogHeights.
                        fontWidths[group] = (short) refPos;
                        for (int k = 0; k < n; k++) {
                            dialogHeights[refPos++] = readShort2(tileData, pos);
                            pos += 2;
                        }
                        continue;
                    }
                case 41:
                    {
                        animFrames2[group][frame][0] = readShort2(tileData, pos);
                        pos += 2;
                        animFrames2[group][frame][1] = readShort2(tileData, pos);
                        pos += 2;
                        int n = tileData[pos++] & 0xff;
                        for (int k = 2; k < n + 2; k++) {
                            animFrames2[group][frame][k] = readShort2(tileData, pos);
                            pos += 2;
                        }
                        frame++;
                        continue;
                    }
                case 42:
                    {
                        layerB[group][layerIndex][0] = readShort2(tileData, pos);
                        pos += 2;
                        layerB[group][layerIndex][1] = readShort2(tileData, pos);
                        pos += 2;
                        int n = tileData[pos++] & 0xff;
                        for (int k = 2; k < n + 2; k++) {
                            layerB[group][layerIndex][k] = readShort2(tileData, pos);
                            pos += 2;
                        }
                        layerIndex++;
                        continue;
                    }
                case 45:
                    {
                        backTiles[group][0] = readShort2(tileData, pos);
                        pos += 2;
                        backTiles[group][1] = readShort2(tileData, pos);
                        pos += 2;
                        int n = tileData[pos++] & 0xff;
                        for (int k = 0; k < n; k++) {
                            tileParams[group][k] = readShort2(tileData, pos);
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
                        int n = (attrData[pos++] & 0xff) << 1;
                        pos += n;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // Every attribute is sized by the last 46 record's length.
        tileAttrs = new short[attrCount][attrLength];
        animFrames3 = new int[attrCount][][];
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
                            animFrames3[attr - 1] = new int[entryCount][];
                        }
                        attr++;
                        int n = (attrData[pos++] & 0xff) << 1;
                        pos += n;
                        entryCount = 0;
                        continue;
                    }
                case 47:
                    {
                        entryCount++;
                        int n = (attrData[pos++] & 0xff) << 1;
                        pos += n;
                        continue;
                    }
                default:
                    continue;
            }
        }
        animFrames3[attr - 1] = new int[entryCount][];
        pos = 0;
        attr = 0;
        while (pos < attrData.length) {
            switch (attrData[pos++] & 0xff) {
                case 46:
                    {
                        attr++;
                        entryCount = 0;
                        int n = attrData[pos++] & 0xff;
                        for (int k = 0; k < n; k++) {
                            tileAttrs[attr - 1][k] = readShort2(attrData, pos);
                            pos += 2;
                        }
                        continue;
                    }
                case 47:
                    {
                        entryCount++;
                        int n = attrData[pos++] & 0xff;
                        // Each entry gets an int array of exactly its own length, so entries may
                        // differ in size.
                        animFrames3[attr - 1][entryCount - 1] = new int[n];
                        for (int k = 0; k < n; k++) {
                            animFrames3[attr - 1][entryCount - 1][k] = readShort2(attrData, pos);
                            pos += 2;
                        }
                        // map the stored mode to its flag value
                        switch (animFrames3[attr - 1][entryCount - 1][2]) {
                            case 0:
                                animFrames3[attr - 1][entryCount - 1][2] = 258;
                                continue;
                            case 1:
                                animFrames3[attr - 1][entryCount - 1][2] = 258;
                                continue;
                            case 2:
                                animFrames3[attr - 1][entryCount - 1][2] = 57348;
                                continue;
                            case 3:
                                animFrames3[attr - 1][entryCount - 1][2] = 1032;
                                continue;
                            case 4:
                                animFrames3[attr - 1][entryCount - 1][2] = 4112;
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
        int coinCount = 0;
        int bulletCount = 0;
        int pathCount = 0;
        int[] flagCounts = new int[6];
        int maxId = 0;
        int goals = 0;
        // Flag records in the shared flag entry are counted before the level's own.
        if (flagData != null) {
            scanFlagBytes(flagData, 0, flagCounts, false);
        }
        while (pos < levelData.length) {
            int type;
            // Bytes are signed in Java, so the & 0xff mask is what lets tags above 127, such as
            // 200 and 201, match. A 200 record is a count byte and that many raw bytes.
            if ((type = levelData[pos++] & 0xff) == 200) {
                int n = levelData[pos++] & 0xff;
                pos += n;
                continue;
            }
            if (type == 201) {
                // A 201 record is a count byte and that many shorts. In game mode 0 the counting
                // pass resets the modes here, so the options applied in the second pass override
                // these defaults.
                int n = (levelData[pos++] & 0xff) << 1;
                pos += n;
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
            short id = readShort2(levelData, pos);
            // Skips id, x and y (3 shorts).
            pos += 6;
            if (id > maxId) {
                maxId = id;
            }
            int paramCount;
            // The player record (type 0) has a 2-byte parameter count; every other type uses one
            // byte.
            if (type == 0) {
                paramCount = readShort2(levelData, pos);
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
                        if ((groupId = readShort2(levelData, pos - (paramCount << 1) + 8)) >= 0) {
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
                            int n = (levelData[pos++] & 0xff) << 1;
                            pos += n;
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
                    coinCount++;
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
                    // This rewinds to the record's type byte so scanFlagBytes parses the whole
                    // record. For example, with 3 parameters, pos sits at start + 1 + 6 + 1 + 6 =
                    // start + 14, and 14 - 6 - 8 gives start.
                    pos = scanFlagBytes(levelData, pos - (paramCount << 1) - 8, flagCounts, true);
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
            if (type == 29 && (groupId = readShort2(levelData, pos - (paramCount << 1) + 18)) >= 0) {
                if (groupId < 20 && groupId > maxGroup) {
                    maxGroup = groupId;
                }
            }
            objectCount++;
        }
        closeDataFile();
        // saveData is rebuilt on every load, so a 200 record may carry at most 15 bytes.
        saveData = new byte[15];
        reserveActors = new Actor[0];
        enemies = new Actor[enemyCount];
        bullets2 = new Actor[slotCount];
        enemies3 = new Actor[switchCount];
        spareActors = new Actor[0];
        actors4 = new Actor[staticCount];
        enemies2 = new Actor[groupedCount];
        // Taken before spawnGroup grows enemies2, so it counts only grouped actors listed in the
        // level.
        channelCount = groupedCount;
        objects = new Actor[objectCount];
        actors2 = new Actor[scriptedCount];
        decals = new Actor[decalCount];
        coins2 = new Actor[coinCount];
        particles = new Actor[particleCount];
        blockObjects = new Actor[blockCount];
        bullets = new Actor[bulletCount];
        actorPaths = new int[pathCount][];
        allocateBuffers();
        if (targetCount > 0) {
            // Each target takes 6 shorts and each collectable 4. colorData is only allocated when
            // the level also has targets.
            spawnTable = new short[targetCount * 6];
            if (collectableCount > 0) {
                colorData = new short[collectableCount << 2];
            }
        }
        regionData = new short[6];
        regionActive = false;
        actionTable2 = new short[blockCount][4];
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
        triggerData = new short[triggerCount][7];
        int triggerIndex = 0;
        initFlagArrays(flagCounts);
        // In game mode 4 the existing action table is kept; otherwise all 120 entries start at -1.
        if (gameMode != 4) {
            actionTable = new byte[120];
            for (int k = 0; k < 120; k++) {
                actionTable[k] = -1;
            }
        }
        initTimers(0);
        pos = 0;
        readFlagBytes(flagData, 0, flagCounts, false, triggers);
        Actor.resetAll();
        cameraX = 0;
        cameraY = 0;
        while (pos < levelData.length) {
            int type;
            if ((type = levelData[pos++] & 0xff) == 200) {
                int n = levelData[pos++] & 0xff;
                for (int k = 0; k < n; k++) {
                    saveData[k] = levelData[pos++];
                }
                // A non-negative byte 12 or 13 overrides bytes 0 or 2, respectively.
                if (saveData[12] >= 0) {
                    saveData[0] = saveData[12];
                }
                if (saveData[13] >= 0) {
                    saveData[2] = saveData[13];
                }
                continue;
            }
            if (type == 201) {
                int n = levelData[pos++] & 0xff;
                int[] options = new int[n];
                for (int k = 0; k < n; k++) {
                    options[k] = readShort2(levelData, pos);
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
                // Every tag from 101 up is handed to readFlagBytes, starting from the type byte;
                // it returns the position after the record.
                pos = readFlagBytes(levelData, pos - 1, flagCounts, true, triggers);
                continue;
            }
            short id = readShort2(levelData, pos);
            pos += 2;
            short x = readShort2(levelData, pos);
            pos += 2;
            short y = readShort2(levelData, pos);
            pos += 2;
            int paramCount;
            if (type == 0) {
                paramCount = readShort2(levelData, pos);
                pos += 2;
            } else {
                paramCount = levelData[pos++] & 0xff;
            }
            int[] params = new int[paramCount];
            for (int k = 0; k < params.length; k++) {
                params[k] = readShort2(levelData, pos);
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
                        playerParams[13] = getUnsignedShort(kind, 3) << 14;
                        playerParams[17] = playerParams[13];
                        playerParams[19] = getUnsignedShort(kind, 4) << 14;
                        playerParams[18] = getUnsignedShort(kind, 5) << 14;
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
                    actors4[staticIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 5:
                    {
                        int[] groupParams = Actor.makeData(params, true);
                        enemies2[groupedIndex++] = new Actor(id, type, x, y, groupParams);
                        // The goal total counts grouped actors whose params[12] is 1 and params[3]
                        // is not 9, plus params[4] of every type 29 object.
                        if (enemies2[groupedIndex - 1].params[12] == 1 && enemies2[groupedIndex - 1].params[3] != 9) {
                            goals++;
                        }
                        if (groupParams[4] >= 0) {
                            int groupId = groupParams[4];
                            byte member = (byte) (groupedIndex - 1);
                            // Adds this grouped actor's index to its group's member list.
                            actorIndex[groupId][actorCounts[groupId]++] = member;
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
                        enemies3[switchIndex++] = new Actor(id, type, x, y, extended);
                        continue;
                    }
                case 21:
                    // createSlot receives params before slots 0 and 1 are overwritten. Afterwards
                    // params[0] holds the enemies index of the paired slot.
                    enemies[enemyIndex] = Actor.createSlot(x, y, params);
                    enemies[enemyIndex].params[9] = params[17];
                    params[0] = enemyIndex++;
                    params[1] = 0;
                    bullets2[slotIndex++] = new Actor(id, type, x, y, params);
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
                        int oldLength = enemies2.length;
                        // spawnGroup may return a larger array. maxId advances by the number of
                        // entries it added, so the next call sees the raised value.
                        enemies2 = Actor.spawnGroup(objectIndex - 1, enemies2, x, y, groupParams, maxId);
                        maxId += enemies2.length - oldLength;
                        goals += objects[objectIndex - 1].params[4];
                        continue;
                    }
                case 30:
                    // The paired slot is stored in enemies and its index goes into params[4]. The
                    // record then still becomes a generic object below.
                    enemies[enemyIndex] = Actor.createLinkedSlot(x, y, params);
                    params[4] = enemyIndex++;
                    params[5] = 0;
                    break;
                case 50:
                    {
                        actors2[scriptIndex] = new Actor(id, type, x, y, params);
                        Actor scripted = actors2[scriptIndex];
                        // A non-negative params[13] or params[14] overrides params[0] or
                        // params[2], respectively, like bytes 12 and 13 of saveData.
                        if (scripted.params[13] >= 0) {
                            scripted.params[0] = scripted.params[13];
                        }
                        if (scripted.params[14] >= 0) {
                            scripted.params[2] = scripted.params[14];
                        }
                        // readScript consumes the optional 51 or 52 record that the counting pass
                        // skipped and returns the position after it.
                        pos = Actor.readScript(actors2[scriptIndex], scriptIndex, levelData, pos);
                        scriptIndex++;
                        continue;
                    }
                case 60:
                    triggers[2][triggerIndex][0] = id;
                    triggers[2][triggerIndex][1] = triggerIndex;
                    cachePalette(triggerIndex++, x, y, params);
                    continue;
                case 61:
                    decals[decalIndex] = new Actor(id, type, x, y, params);
                    decals[decalIndex].setState(3);
                    decalIndex++;
                    continue;
                case 62:
                case 63:
                    coins2[coinIndex] = Actor.create(id, type, x, y, params);
                    coinIndex++;
                    continue;
                case 64:
                    buildTarget(targetIndex, x, y, params, id);
                    targetIndex++;
                    continue;
                case 65:
                    collectable(collectableIndex, x, y, params);
                    collectableIndex++;
                    continue;
                case 66:
                    particles[particleIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 67:
                    // block bounds snapped to 16-pixel cells
                    actionTable2[blockIndex][0] = (short) (x / 16 << 4);
                    actionTable2[blockIndex][1] = (short) (y / 16 << 4);
                    actionTable2[blockIndex][2] = (short) ((params[0] / 16 << 4) + 16 - 1);
                    actionTable2[blockIndex][3] = (short) ((params[1] / 16 << 4) + 16 - 1);
                    blockObjects[blockIndex++] = new Actor(id, type, x, y, params);
                    continue;
                case 68:
                    cameraX = params[0];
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
        for (int k = 0; k < actors4.length; k++) {
            if (actors4[k].kind == 3) {
                int source = actors4[k].params[4];
                actors4[k].params = actors4[source].params;
                actors4[k].kind = 1;
            }
        }
        triggerLists = triggers;
        resetLevel();
        if (gameMode != 0) {
            readSave();
            loadSettings2();
        }
        if (gameMode == 1 || gameMode == 4) {
            loadPlayerState(true);
            if (stageId == 15 && gameMode != 4) {
                levelStartIndex = saveData[3];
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
            levelStartIndex = saveData[3];
            fillBackground(0);
            drawIntro(backBuffer, level);
            resetScores();
            clearCollected();
            saveState(false, false);
        }
        if (gameMode != 4) {
            int[][] page = pageParams[6];
            page[1][1] = saveData[1] & 0xff;
            page[1][2] = saveData[9];
            page[2][1] = saveData[0] & 0xff;
            page[2][2] = saveData[8];
            page[3][2] = level;
            showPageFixed(6, true, 0, 50);
        } else {
            int[][] page = pageParams[8];
            page[0][2] = level;
            showPageFixed(8, true, 0, 50);
        }
        effects[1].reset(0);
        actionResults[0] = 0;
        actionResults[3] = -1;
        // flagBytes is allocated once and kept across level loads.
        if (flagBytes == null) {
            flagBytes = new byte[3];
        }
        baseLayer = 34;
        effects[25] = new Position();
        effects[25] = new Position();
        effects[26] = new Position();
        resetFlags();
        clearSlots();
        goalCount = goals;
        Actor.setDefaultMode(-1);
        Actor.finish();
    }
}
