import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{




    private static boolean paused;

    private static boolean disableEffects;

    private static int tickCounter;

    public static int lastKeyCode;

    private static Image backImage;
    private static boolean running;

    private static boolean soundOn;
    private static boolean musicOn;

    private static boolean btnExtraHeld;
    private static boolean btnAltHeld;

    static int screenId;

    private static boolean needsRedraw;

    static Sprite[] sprites;



    private static int historyIndex;

    private static int cursorSlot;



    private static int enemyCount;

    private static int deathCount;

    private static int frameCount;





    static short[][] animTable;




    private static Actor activeActor;

    static Actor[] enemies;

    private static Actor[] enemies3;

    private static Actor[] bulletList;

    private static Actor[] actors4;




    static Actor[] enemies2;

    static Actor[] objects;




    static Actor[] actors2;

    private static Actor[] debris;

    static Actor[] bullets;

    private static Actor[] coins2;

    static Actor player;

    private static short[][][] mapData;

    private static byte[] saveData;

    static byte[] actionTable;




    private static int[][][] animFrames;








    private static int cameraX2;

    private static Position[] hudSprites;

    private static int activeNotices;







    static int checkpointX;

    private static int aux;


    static int cameraX4;

    static int cameraY2;

    static int shotsFired;

    static int shotsHit;





    private static int auxTimer;

    private static int auxCounter;

    private static Actor cameraTarget;

    private static int cursorX2;

    private static int cursorY;
    private static int camTimer;

    private static int camTarget;

    private static int bonusCount;

    private static int camFromY;

    private static int lives;

    private static int comboCount;

    private static int coinCount2;

    private static int dragX;

    private static int dragY;

    private static int hits;

    private static int momentumX;

    private static int deathTimer;

    static int lastIndex;

    private static short[] spawnTable;
    private static short[] colorData;
    private static byte[] script;

    private static boolean finished;

    private static byte[] audioBuffer;

    private static byte[] pathXs;

    private static byte[] colBuf;

    private static byte[] channelVolume;

    private static byte[] channelPan;

    private static int channels;

    private static int audioPos;
    private static Palette renderer;

    private static byte[] maxActors;

    private static byte[][] fontGlyphs;

    private static byte[][] animData;

    private static short[][] cellIds;

    private static byte[][] attackStats;

    private static byte[][] animData2;

    private static int[][] hitboxes;

    private static byte[] inventory;

    private static int[] cameraState;

    private static short[][] tileAttrs2;


    static final String[] labels;




    private static RecordStore saveStore;

    // Replaces stored ids in actor params and script operands by runtime indices, then drops the id tables.
    private static void remapAll ()
    {
        // These read the same slot table, animFrames[1], as the script pass. They must run before
        // the table is nulled at the end.
        remapSprites (enemies3, animFrames [1]);
        remapSprites (actors4, animFrames [1]);
        remapSprites (objects, animFrames [1]);
        remapSprites (bullets, animFrames [1]);
        Actor.resolveObjects (objects);
        int[][] remapSlots = animFrames [1];
        int[][] remapOps = animFrames [2];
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
                    if ( (value = readShort2 (data, pos + 4)) < 0)
                    {
                        writeShort (data, pos + 4, (short) lookupRemap (remapVals, readShort2 (data, pos + 6) ));
                    }

                    break;
                }

                case 113:
                {
                    short value;
                    if ( (value = readShort2 (data, pos + 2)) < 0)
                    {
                        writeShort (data, pos + 2, (short) lookupRemap (remapVals, readShort2 (data, pos + 4) ));
                    }

                    break;
                }

                case 120:
                {
                    short value;
                    if ( (value = readShort2 (data, pos)) < 0)
                    {
                        writeShort (data, pos, (short) lookupRemap (remapVals, readShort2 (data, pos + 2) ));
                    }

                    break;
                }

                case 121:
                case 122:
                {
                    short value;
                    if ( (value = readShort2 (data, pos + 8)) < 0)
                    {
                        writeShort (data, pos + 8, (short) lookupRemap (remapVals, readShort2 (data, pos + 10) ));
                    }

                    break;
                }

                // Here each pair is rewritten only when its key operand is non-negative, unlike
                // the single-pair ops above.
                case 178:
                {
                    short value;
                    short value2;
                    if ( (value = readShort2 (data, pos + 10)) < 0)
                    {
                        if ( (value2 = readShort2 (data, pos + 12)) >= 0)
                        {
                            writeShort (data, pos + 10, (short) lookupRemap (remapVals, value2));
                        }

                    }

                    short value3;
                    short value4;
                    if ( (value3 = readShort2 (data, pos + 14)) < 0)
                    {
                        if ( (value4 = readShort2 (data, pos + 16)) >= 0)
                        {
                            writeShort (data, pos + 14, (short) lookupRemap (remapVals, value4));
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
                    arg = getDuration (value = readShort2 (data, pos) );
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
                    arg = getDuration (3);
                    break;
                }

                // When the operand at pos + 2 is 4 this falls through to case 184 and gets kind 0,
                // mode 60. Otherwise kind stays -1 and nothing is rewritten.
                case 148:
                {
                    short value;
                    if ( (value = readShort2 (data, pos + 2)) != 4)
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
                    arg = getDuration (readShort2 (data, pos + 8) );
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
        remapTargets = animFrames [2];
        for (int i = 0; i < tileAttrs2.length; ++i)
        {
            tileAttrs2 [i] [2] = (short) lookupRemap (remapTargets, tileAttrs2 [i] [2]);
        }

        for (int i = 0; i < actors2.length; ++i)
        {
            int param = actors2 [i].params [6];
            actors2 [i].params [6] = lookupRemap (remapTargets, param);
        }

        // Only kinds 25 and 36 hold a reference in params[4]; other objects are left alone.
        for (int i = 0; i < objects.length; ++i)
        {
            int param;
            if (objects [i].kind == 25)
            {
                param = objects [i].params [4];
                objects [i].params [4] = lookupRemap (remapTargets, param);
            }

            else if (objects [i].kind == 36)
            {
                param = objects [i].params [4];
                objects [i].params [4] = lookupRemap (remapTargets, param);
            }

        }

        Actor.resolveCoins (coins2);
        if (spawnTable != null)
        {
            // This must run after the script pass, because mode 64 in remapOperand matches script
            // operands against the stored ids in slot 5. From here on slot 5 holds the record's
            // own index, so i = 12 gives 2.
            for (int i = 0; i < spawnTable.length; i += 6)
            {
                spawnTable [i + 5] = (short) (i / 6);
            }

        }

        // The id tables are dropped here, so remapAll works only once per load. A second call
        // fails on animFrames[1], and the script already holds indices rather than ids.
        for (int i = 0; i < animFrames.length; ++i)
        {
            animFrames [i] = null;
        }

        animFrames = null;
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
                list = actors4;
                break;
            case 5:
                list = enemies2;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
                list = enemies;
                break;
            case 15:
                list = enemies3;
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
                list = actors2;
                break;
            case 62:
            case 63:
                list = coins2;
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
        maxActors = new byte[2];
        fontGlyphs = new byte[2][10];
        animData = new byte[2][10];
        cellIds = new short[2][10];
        attackStats = new byte[2][10];
        animData2 = new byte[2][10];
        hitboxes = new int[2][3];
        inventory = new byte[120];
        // A negative value in saveData[11] skips the flag search.
        if (saveData [11] >= 0)
        {
            if (canApplyFlag (saveData [11]))
            {
                runFlagSearch (saveData [11]);
                needsRedraw = false;
            }

        }

        popState();
        // Read after popState. finished is reset at the end unless this screen is 6.
        savedScreen = screenId;
        fillBackground (0);
        drawScaledMap();
        setCurrentHit ( (Actor) null);
        releaseObjects (enemies);
        releaseObjects (debris);
        releaseObjects (coins2);
        releaseObjects (bulletList);
        for (int i = 0; i < enemies.length; ++i)
        {
            if (enemies [i].kind == 12)
            {
                Actor.resetEnemy (enemies [i]);
            }

        }

        checkpointX = 0;
        aux = 0;
        cameraX4 = 0;
        cameraY2 = 0;
        shotsFired = 0;
        shotsHit = 0;
        auxTimer = 0;
        auxCounter = 0;
        cameraTarget = null;
        cursorX2 = 0;
        cursorY = 0;
        camTimer = 0;
        camTarget = 0;
        bonusCount = 0;
        camFromY = 0;
        lives = 0;
        comboCount = 0;
        coinCount2 = 0;
        dragX = 0;
        dragY = 0;
        hits = 0;
        momentumX = 0;
        deathTimer = 0;
        lastIndex = -1;
        focusAt (player, 0, 0, 0);
        checkTriggers (player);
        resetLevel();
        // A negative link in slot 2 makes a tile point to itself. Slot 6 of the linked tile
        // records the lowest index linking to it, and is set only while still -1. Slots 0 and 1
        // are snapped onto the cell grid in screen units.
        for (int i = 0; i < tileAttrs2.length; ++i)
        {
            if (tileAttrs2 [i] [2] < 0)
            {
                tileAttrs2 [i] [2] = (short) i;
            }

            short s1 = tileAttrs2 [i] [2];
            if (tileAttrs2 [s1] [6] == -1)
            {
                tileAttrs2 [s1] [6] = (short) i;
            }

            tileAttrs2 [i] [0] = (short) toScreenX (toCellX (tileAttrs2 [i] [0]));
            tileAttrs2 [i] [1] = (short) toScreenX (toCellX (tileAttrs2 [i] [1]));
        }

        Actor.prepareActors (actors2);
        Actor.prepareDebris (debris);
        Actor.prepareCoins (coins2);
        Actor[] enemyList = null;
        enemyList = enemies3;
        Actor target = null;
        // Snap linked enemies onto the actor found under them
        for (int i = 0; i < enemyList.length; ++i)
        {
            if (enemyList [i].kind == 15)
            {
                if (enemyList [i].params [14] == 1)
                {
                    // Positions are fixed point with 14 fraction bits, so >> 14 gives whole units.
                    target = Actor.findAt (enemyList [i].pos.x >> 14, enemyList [i].pos.y >> 14, actors2, 0, actors2.length, false, true);
                    if (target != null)
                    {
                        Actor.setGroup (enemyList [i], target.params [20]);
                        // getPlayerOffset is evaluated with the found actor as current hit. The
                        // previous one is restored before the enemy is moved.
                        Actor savedActor = activeActor;
                        setCurrentHit (target);
                        int cellX = toScreenX (toCellX (enemyList [i].pos.x >> 14));
                        int playerOffset = getPlayerOffset (toCellY (enemyList [i].pos.y >> 14));
                        setCurrentHit (savedActor);
                        enemyList [i].pos.moveTo (cellX, playerOffset);
                    }

                }

            }

        }

        // Released only after the snap loop, which still reads enemies3.
        releaseObjects (enemies3);
        Actor.resetTracking();
        Actor.setFocus (player);
        Actor.trackTimer = 0;
        Actor.trackX = player.pos.x;
        Actor.trackY = player.pos.y;
        // Allocated once and kept across restarts; only slots 10 and 8 are reset below.
        if (cameraState == null)
        {
            cameraState = new int[17];
        }

        shiftTimers();
        cameraState [10] = 0;
        cameraState [8] = -1;
        Sprite.resetAll();
        for (int i = 0; i < enemies2.length; ++i)
        {
            Actor.register (enemies2 [i]);
        }

        Actor.finishRegister();
        audioBuffer = new byte[220];
        channelVolume = new byte[4];
        channelPan = new byte[4];
        pathXs = new byte[32];
        colBuf = new byte[32];
        channels = 4;
        for (int i = 0; i < 4; ++i)
        {
            channelPan [i] = 0;
        }

        audioPos = 0;
        (renderer = new Palette()).init (20, 11, audioBuffer, 0, 14, 0, 4);
        sprites [21].setVariant (saveData [2]);
        // hudSprites is not allocated here when effects are disabled, so code using it must check
        // disableEffects.
        if (! disableEffects)
        {
            hudSprites = new Position[2];
            for (int i = 0; i < 2; ++i)
            {
                hudSprites [i] = new Position (sprites [27], 0, 0, null);
                hudSprites [i].frame = -1;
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
    private static void remapSprites (Actor[] list, int[][] map)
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
     * into the script. Mode 60 uses the remap table, mode 64 the spawnTable record whose slot 5
     * equals the operand, and any other mode is a kind for indexOf.
     */
    private static void remapOperand (int[][] map, int kind, byte[] data, int pos, int mode)
    {
        short value;
        if (kind >= 0)
        {
            if ( (value = readShort2 (data, pos + (kind << 1) )) > 0)
            {
                int base = 0;
                int result;
                if (mode == 60)
                {
                    result = lookupRemap (map, value);
                }

                else if (mode == 64)
                {
                    short s1 = value;
                    int index = -1;
                    for (int i = 0; i < spawnTable.length; i += 6)
                    {
                        if (spawnTable [i + 5] == s1)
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

        for (int i = 0; i < enemies3.length; ++i)
        {
            refreshSprite (enemies3 [i]);
        }

        for (int i = 0; i < actors4.length; ++i)
        {
            refreshSprite (actors4 [i]);
        }

        for (int i = 0; i < enemies2.length; ++i)
        {
            refreshSprite (enemies2 [i]);
        }

        for (int i = 0; i < debris.length; ++i)
        {
            refreshSprite (debris [i]);
        }

        for (int i = 0; i < coins2.length; ++i)
        {
            refreshSprite (coins2 [i]);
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
     * Looks up actionTable at (type - 4) * 30 + variant, so type 5 variant 3 gives 33. Type 8 uses
     * variant + 27 instead, and type 26 indexes sprites directly by variant. A negative
     * actionTable entry leaves the sprite as is.
     */
    private static void refreshSprite (Actor actor)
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

        if (actionTable [index] >= 0)
        {
            actor.setSprite (sprites [actionTable [index] ]);
        }

    }


}
