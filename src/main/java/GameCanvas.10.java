import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean paused;

    private static boolean disableEffects;

    private static int y;

    private static int z;

    public static int lastKeyCode;

    private static boolean btnPauseHeld;

    private static boolean btnExtraHeld;

    static Sprite[] sprites;

    static Position[] effects;

    private static int flagBits;

    private static int lastMenu;

    private static int cameraX;

    static short[][] animTable;

    private static Actor activeActor;

    static Actor[] actors;

    static Actor[] enemies;

    private static Actor[] bullets2;

    private static Actor[] enemies3;

    private static Actor[] bulletList;

    private static Actor[] actors4;

    static Actor[] enemies2;

    static Actor[] objects;

    static Actor[] actors2;

    private static Actor[] decals;

    private static Actor[] debris;

    static Actor[] bullets;

    static int[][] actorPaths;

    private static Actor[] coins2;

    static Actor player;

    private static Actor[] bullets3;

    private static short[][][] mapData;

    static short[][] tileMap;

    private static byte[] saveData;

    static byte[] actionTable;

    private static byte[] slotStates;

    private static int[][] frameTable;

    private static int levelIndex;

    static int gameMode;

    private static Position[] hudSprites;

    private static int activeNotices;

    private static Actor cameraTarget;

    private static short[] spawnTable;

    private static short[] colorData;

    private static short[] activeTrigger;

    private static boolean autoStart;

    private static byte[][] actorIndex;

    private static byte[] actorCounts;

    private static short[][] actionTable2;

    private static byte[] flagBytes;

    private static int[] actionOffsets;

    private static byte[] actionCounts;

    private static long[] timestamps;

    private static int frameRemaining;

    static Actor bossActor;

    private static int eventId;

    private static byte[] audioBuffer;

    private static byte[] pathXs;

    private static byte[] channelVolume;

    private static byte[] channelPan;

    private static byte[] colBuf;

    private static Palette renderer;

    private static byte[] maxActors;

    private static byte[][] fontGlyphs;

    private static byte[][] animData;

    private static short[][] cellIds;

    private static byte[][] attackStats;

    private static byte[][] animData2;

    private static int[][] hitboxes;

    private static byte[] inventory;

    private static short[] dialogWidths;

    private static byte[] flagValues;

    private static byte[] menuFlags;

    private static boolean isInGame;

    private static byte[] mapBytes;

    private static int baseLayer;

    static int currentTrack;

    private static short[] dialogHeights;

    private static short[] fontWidths;

    static short[][][] animFrames2;

    static short[][][] layerB;

    static short[][] overlayTiles;

    static short[][] backTiles;

    static short[][][] mapLayers;

    static short[][] frameOffsets;

    private static short[][] spawnPoints;

    private static short[][] tileAttrs;

    private static int[][][] animFrames3;

    private static int[] cameraState;

    private static short[][] script;

    private static int[][][] dialogPages;

    static void clearLevel(boolean fullClear) {
        // Focus moves to the player before any actor list or the player is set to null.
        Actor.setFocus(0, player);
        boolean full = fullClear;
        if (full) {
            sprites[21].unload();
            sprites[21] = null;
            if (sprites[22] != null) {
                sprites[22].unload();
                sprites[22] = null;
            }
        }
        if (full) {
            for (int i = 0; i < actionTable.length; i++) {
                // Entries sharing the object held in sprites[12] or sprites[13] stay loaded. Those
                // two are dropped only through enemies2 actors of kind 6 below, without unloading.
                if (actionTable[i] >= 0 && sprites[actionTable[i]] != null && sprites[actionTable[i]] != sprites[12] && sprites[actionTable[i]] != sprites[13]) {
                    sprites[actionTable[i]].unload();
                    sprites[actionTable[i]] = null;
                    actionTable[i] = -1;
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
        mapLayers = null;
        frameOffsets = null;
        spawnPoints = null;
        dialogHeights = null;
        fontWidths = null;
        animFrames2 = null;
        layerB = null;
        overlayTiles = null;
        backTiles = null;
        tileAttrs = null;
        animFrames3 = null;
        effects[17] = null;
        maxActors = null;
        fontGlyphs = null;
        animData = null;
        cellIds = null;
        attackStats = null;
        animData2 = null;
        hitboxes = null;
        inventory = null;
        audioBuffer = null;
        channelPan = null;
        colBuf = null;
        pathXs = null;
        channelVolume = null;
        renderer.dispose(false);
        renderer = null;
        // hudSprites exist only when effects are enabled, so they are torn down only then.
        if (!disableEffects) {
            for (int i = 0; i < 2; i++) {
                hudSprites[i].owner = null;
                hudSprites[i] = null;
            }
            hudSprites = null;
            activeNotices = 0;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].dispose(full);
        }
        for (int i = 0; i < bullets2.length; i++) {
            bullets2[i].dispose(full);
        }
        for (int i = 0; i < enemies3.length; i++) {
            // Kind-26 actors have their anchor's owner link cut before dispose, so the anchor no
            // longer refers back to the actor.
            if (enemies3[i].params[0] == 26) {
                enemies3[i].anchor.owner = null;
            }
            enemies3[i].dispose(full);
        }
        for (int i = 0; i < bulletList.length; i++) {
            if (bulletList[i].anchor != null) {
                bulletList[i].anchor.owner = null;
                bulletList[i].anchor = null;
            }
            bulletList[i].params = null;
        }
        for (int i = 0; i < actors4.length; i++) {
            actors4[i].dispose(full);
        }
        for (int i = 0; i < enemies2.length; i++) {
            if (enemies2[i].params[0] == 6) {
                sprites[12] = null;
                sprites[13] = null;
            }
            enemies2[i].dispose(full);
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i].dispose(full);
        }
        for (int i = 0; i < actors2.length; i++) {
            actors2[i].dispose(full);
        }
        for (int i = 0; i < debris.length; i++) {
            debris[i].dispose(full);
        }
        Actor.disposeAll(coins2, full);
        // Bullets are always disposed with false, even on a full clear.
        for (int i = 0; i < bullets.length; i++) {
            bullets[i].dispose(false);
        }
        bullets = null;
        player.dispose(false);
        actorPaths = null;
        enemies = null;
        bullets2 = null;
        enemies3 = null;
        bulletList = null;
        actors4 = null;
        enemies2 = null;
        objects = null;
        actors2 = null;
        decals = null;
        debris = null;
        coins2 = null;
        bullets3 = null;
        player = null;
        saveData = null;
        if (full) {
            actionTable = null;
            mapData = null;
            tileMap = null;
        } else {
            // A partial clear keeps actionTable, mapData and tileMap for reuse and only clears
            // flag bits 1048 in tileMap.
            clearFlags(tileMap, 1048);
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].anchor = null;
        }
        actors = null;
        actorIndex = null;
        actorCounts = null;
        spawnTable = null;
        colorData = null;
        activeTrigger = null;
        autoStart = false;
        actionTable2 = null;
        animTable = null;
        activeActor = null;
        Actor.resetShared(full);
        script = null;
        flagBytes = null;
        actionOffsets = null;
        actionCounts = null;
        timestamps = null;
        bossActor = null;
        // Setting -1 after freeing keeps a later clear from freeing the same timer again.
        if (eventId >= 0) {
            freeTimer(eventId);
            eventId = -1;
        }
        cameraState = null;
        Actor.clearCache();
        if (full) {
            clearTable(7 + levelIndex);
        }
        clearLists(true);
        cameraTarget = null;
        dialogWidths = null;
        flagValues = null;
        Actor.sharedBuffer = null;
        if (full) {
            // Sprites from index 39 up belong to the level. Lower indices survive a full clear.
            for (int i = 39; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i] != sprites[12] && sprites[i] != sprites[13]) {
                    sprites[i].unload();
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
        baseLayer = 34;
        effects[25] = null;
        effects[25] = null;
        effects[26] = null;
        resetFlags();
        // Runs last, after every level table has been released.
        showPage(4, true);
    }

    private static void loadLevel2(int nextLevel) {
        pauseAllTimers();
        // Pausing and saving come before clearLevel, because clearLevel sets saveData and the
        // actor lists to null.
        writeSave(true);
        clearLevel(true);
        if (isInGame) {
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
            assignSlots(neededSlots, 39, null, enemies3);
            assignSlots(neededSlots, 39, null, actors4);
            assignSlots(neededSlots, 39, null, enemies2);
            assignSlots(neededSlots, 39, null, decals);
            assignSlots(neededSlots, 39, null, debris);
            assignSlots(neededSlots, 39, null, coins2);
            assignSlots(neededSlots, 39, null, bulletList);
            assignCarriedSlots(neededSlots, 39, null, objects);
            assignSlot(neededSlots, null, 39, player);
            // Unload sprites the new level no longer needs
            for (int i = 0; i < neededSlots.length; i++) {
                // A slot that is loaded but no longer needed is unloaded and marked -1 so it can
                // be reassigned below. Each still-needed slot counts one load entry.
                if (actionTable[i] >= 0 && neededSlots[i] < 0) {
                    sprites[actionTable[i]].unload();
                    sprites[actionTable[i]] = null;
                    actionTable[i] = -1;
                } else if (neededSlots[i] >= 0) {
                    usedCount++;
                }
            }
            int freeSlot;
            // First empty sprite index at or above 39. Indices below 39 are never handed out here.
            for (freeSlot = 39; freeSlot < sprites.length && sprites[freeSlot] != null; freeSlot++) {
            }
            // Every slot starts in state 2. The category-30-59 loop below picks between two entry
            // kinds by this state.
            slotStates = new byte[actionTable.length];
            for (int i = 0; i < slotStates.length; i++) {
                slotStates[i] = 2;
            }
            int next = assignSlots(actionTable, freeSlot, null, enemies);
            next = assignSlotsWithStates(actionTable, slotStates, next, null, enemies3);
            next = assignSlots(actionTable, next, null, actors4);
            next = assignSlots(actionTable, next, null, enemies2);
            next = assignSlots(actionTable, next, null, decals);
            next = assignSlots(actionTable, next, null, debris);
            next = assignSlots(actionTable, next, null, coins2);
            next = assignSlots(actionTable, next, null, bulletList);
            next = assignCarriedSlots(actionTable, next, null, objects);
            assignSlot(actionTable, null, next, player);
            // Counts the leader, then the extras reported for the leader and saveData[8], then one
            // more when saveData[8] is non-negative, since a negative value means no partner.
            memberCount = 1 + Actor.countExtras(saveData[0] & 0xff, saveData[8]);
            if (saveData[8] >= 0) {
                memberCount++;
            }
        }
        int extraEntries = 1;
        int[][] tail;
        if (rebuild) {
            extraEntries++;
            tail = dialogPages[7];
        } else {
            tail = dialogPages[9];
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
                if (actionTable[i] >= 0 && (sprites[actionTable[i]] == null || keptSlots[i] >= 0)) {
                    entries[pos] = new int[6];
                    entries[pos][0] = 3;
                    // Converts the slot back to category and index, the inverse of assignSlot. For
                    // example, slot 65 gives category 6 and index 5.
                    entries[pos][1] = 4 + i / 30;
                    entries[pos][2] = i % 30;
                    entries[pos][3] = actionTable[i];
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
                if (actionTable[i] >= 0 && (sprites[actionTable[i]] == null || keptSlots[i] >= 0)) {
                    entries[pos] = new int[6];
                    entries[pos][0] = 3;
                    entries[pos][1] = 4 + i / 30;
                    entries[pos][2] = i % 30;
                    entries[pos][3] = actionTable[i];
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
                if (actionTable[i] >= 0) {
                    if (slotStates[i] == 4) {
                        entries[pos] = new int[6];
                        entries[pos][0] = 3;
                        entries[pos][1] = 4 + i / 30;
                        entries[pos][2] = i % 30;
                        entries[pos][3] = actionTable[i];
                        entries[pos][4] = 0;
                        entries[pos][5] = 4;
                    } else {
                        entries[pos] = new int[6];
                        entries[pos][0] = 15;
                        entries[pos][1] = 4 + i / 30;
                        entries[pos][2] = i % 30;
                        entries[pos][3] = actionTable[i];
                        entries[pos][4] = 0;
                    }
                    pos++;
                }
            }
            for (int i = 90; i < 120; i++) {
                if (actionTable[i] >= 0 && (sprites[actionTable[i]] == null || keptSlots[i] >= 0)) {
                    entries[pos] = new int[6];
                    entries[pos][0] = 3;
                    entries[pos][1] = 4 + i / 30;
                    entries[pos][2] = i % 30;
                    entries[pos][3] = actionTable[i];
                    entries[pos][4] = -1;
                    entries[pos][5] = 2;
                    pos++;
                }
            }
            slotStates = null;
            int leader = saveData[0] & 0xff;
            entries[pos] = new int[6];
            entries[pos][0] = 3;
            entries[pos][1] = 18;
            // Party entries use member id times two, so leader 3 gives 6. saveData bytes are
            // masked with 0xff so ids 128-255 do not turn negative.
            entries[pos][2] = leader << 1;
            entries[pos][3] = 21;
            entries[pos][4] = saveData[2] & 0xff;
            entries[pos][5] = 9;
            pos++;
            entries[pos] = new int[3];
            entries[pos][0] = 16;
            entries[pos][1] = leader;
            entries[pos][2] = 0;
            pos++;
            byte partner;
            // A negative saveData[8] means no partner. The partner value is still compared against
            // party members below.
            if ((partner = saveData[8]) >= 0) {
                entries[pos] = new int[6];
                entries[pos][0] = 3;
                entries[pos][1] = 18;
                entries[pos][2] = partner << 1;
                entries[pos][3] = 22;
                entries[pos][4] = saveData[10];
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
            // clears on a full clear. The tail rows come from dialogPages, so this write changes
            // that stored row.
            entries[pos][1] = 7 + levelIndex;
            entries[pos][2] = 7 + levelIndex;
        }
        loadResources(entries, true, 50, 100);
    }

    private static void shareSpriteFrames() {
        byte sourceIndex = actionTable[60];
        if (sourceIndex >= 0) {
            Sprite source;
            // The frame cache arrays are created on the source before sharing. The linked sprite
            // then uses the same arrays, so frames filled for one are seen by the other.
            if ((source = sprites[sourceIndex]).frames == null) {
                source.frames = new Image[source.frameRows][];
            }
            for (int i = 0; i < source.frameRows; i++) {
                if (source.frames[i] == null) {
                    source.frames[i] = new Image[source.frameCols];
                }
            }
            byte copyIndex;
            if ((copyIndex = actionTable[61]) >= 0) {
                // The second sprite reuses the first one's frame data
                Sprite copy;
                (copy = sprites[copyIndex]).image = source.image;
                copy.frameWidths = source.frameWidths;
                copy.frames = source.frames;
                copy.frameHeights = source.frameHeights;
                copy.offsetX = source.offsetX;
                copy.offsetY = source.offsetY;
                copy.width = source.width;
                copy.frameCols = source.frameCols;
                copy.height = source.height;
                copy.modules = source.modules;
                copy.frameRows = source.frameRows;
                copy.moduleCount = source.moduleCount;
                copy.frameModules = source.frameModules;
                copy.sequences = source.sequences;
                copy.sequenceCount = source.sequenceCount;
                copy.palettes = source.palettes;
            }
        }
    }

    private static int assignSlots(byte[] slots, int next, byte[][][] extraData, Actor[] list) {
        return assignSlotsWithStates(slots, null, next, null, list);
    }

    private static int assignCarriedSlots(byte[] slots, int next, byte[][][] extraData, Actor[] list) {
        for (int i = 0; i < list.length; i++) {
            // Only type-34 objects with params[7] equal to 0 are given slots.
            if (list[i].type == 34 && list[i].params[7] == 0) {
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
        if (actor.params[0] == 6 && actor.type == 0) {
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
        return next;
    }

    static int getLinkValue(Actor actor) {
        int index = -1;
        switch (actor.type) {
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
}
