import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static long tickTime;
    private static int[] tempInts;
    static int keyState;
    static int scratchIndex;
    private static int timer;
    private static int delay;
    private static int offsetX;
    private static int[] rowBuffer;
    private static boolean running;
    private static int offsetY;
    private static int stepCount;
    private static Image backImage;
    private static boolean paused;
    private static boolean musicEnabled;
    static int screenId;
    private static boolean needsRedraw;
    static Sprite[] sprites;
    private static Sprite[] hudSprites2;
    static Position[] effects;
    private static boolean isSlowMode;
    private static int[] columnBuffer;
    private static int frameTotal;
    private static int frameIndex;
    private static int tickCount;
    private static int selection;
    private static int menuIndex;
    private static int scrollPos;
    private static int cursorPos;
    private static int[] xPositions;
    private static int[] yPositions;
    static boolean gameActive;
    private static int[] lineOffsets;
    private static boolean barsDone;
    static Actor[] actors;
    private static Actor[] actors8;
    private static Actor[] actors3;
    private static Actor[] actors7;
    static Actor[] actors4;
    static Actor[] actors2;
    private static Actor[] actors5;
    private static Actor[] actors6;

    // Map data
    private static short[][][] mapData;
    static short[][] tileMap;

    private static byte[] saveData;
    static byte[] actionTable;
    private static int levelIndex;
    private static int pageCount;
    private static int carryCount;
    private static int tableIndex;
    private static Actor cameraTarget;
    private static short[] lookupTable;
    private static int frameRemaining;
    private static Palette renderer;
    private static short[] dialogWidths;
    private static byte[] menuFlags;
    private static byte[] flagBytes;
    private static int baseLayer;
    private static Graphics backBuffer;
    static final String[] labels;
    private static int[][][] dialogPages;
    private static int pageIndex;
    private static int lastPage;
    private static int pageStep;
    private static int drawOffsetY;
    private static int barWidth;
    private static boolean isScriptDone;
    private static boolean drawPending;
    private static boolean blinkPrompt;
    private static int[][] currentPage;
    private static int gridCols;
    private static int musicTrack;
    private static int hexValue;
    private static byte[] byteBuf;

    // Runs the current script page; returns 1 when the page is finished,
    // bit 2 after an input wait and bit 4 at the page's midpoint or before a wait.
    private static int runScript3() {
        int flags = 0;
        int steps = (currentPage != null ? currentPage.length : 0);
        // If any opcode changes screenId, the open data file is closed and pageIndex is reset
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
                currentPage = dialogPages[seg];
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
                        String name = labels[0];
                        // Entries are read forward only. The file is reopened when another file is
                        // current or when the wanted index is not past the last one read, which
                        // restarts reading from the top.
                        if (pageIndex != 0 || index <= lastPage) {
                            openDataFile(new StringBuffer().append("/").append(name).toString());
                            pageIndex = 0;
                        }
                        loadTable(value, decodeEntry(index));
                        lastPage = index;
                        break;
                    }
                    case 1: {
                        int value = entry[1];
                        int index = entry[2];
                        if (pageIndex != value || index <= lastPage) {
                            openDataFile(new StringBuffer().append("/").append(labels[value]).toString());
                            pageIndex = value;
                        }
                        Sprite.data = decodeEntry(index);
                        lastPage = index;
                        break;
                    }
                    case 2: {
                        int value = entry[1];
                        int index = entry[3];
                        loadSpriteSlot(value, index, entry[2], entry[4], entry[5], hudSprites2);
                        hudSprites2[index].setMode(4);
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
                        pageIndex = -1;
                        // With no page left, the next call takes the else branch and returns 1.
                        currentPage = null;
                        closeDataFile();
                        break;
                    }
                    case 7: {
                        int index = (entry[1]);
                        enterState(index, true, -1);
                        pageIndex = -1;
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
                        openDataFile(new StringBuffer().append("/").append(labels[17]).toString());
                        pageIndex = 17;
                        hexValue = 1;
                        byteBuf[0] = 21;
                        // Two consecutive entries belong to each map: offs 3 reads entries 6 and
                        // 7. pageIndex is set to 17 by hand to match the file just opened.
                        mapData = loadMapLayers(decodeEntry(offs << 1), decodeEntry((offs << 1) + 1));
                        break;
                    }
                    case 12: {
                        int offs = entry[1];
                        // Unlike the other loaders, this one reopens only when another file is
                        // current, not when the index goes backwards.
                        if (pageIndex != 18) {
                            openDataFile(new StringBuffer().append("/").append(labels[18]).toString());
                            pageIndex = 18;
                        }
                        byte[] buf = decodeEntry((offs << 1) + 1);
                        // The collision grid is built from the first map layer loaded by opcode
                        // 11, so that opcode must run first. The marking calls after it run on the
                        // new tileMap.
                        tileMap = buildCollisionFlags(mapData[0], buf);
                        setCurrentHit(null);
                        markSolidRegions();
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
                        Sprite lb = sprites[idx];
                        // This grid has one row per frame and one column per cell. A cell is
                        // marked when any actor group other than actors2 can reach it at x + 30.
                        boolean[][] visible = new boolean[sprites[idx].frameCount][sprites[idx].colCount];
                        int ty = x + 30;
                        markReachable(visible, actors, ty);
                        markReachable(visible, actors3, ty);
                        markReachable(visible, actors4, ty);
                        markReachable(visible, actors5, ty);
                        markReachable(visible, actors6, ty);
                        markReachable(visible, actors7, ty);
                        markReachable(visible, actors8, ty);
                        for (int dx = 0; dx < visible.length; dx++) {
                            lb.selectRow(dx);
                            for (int dy = 0; dy < visible[dx].length; dy++) {
                                if (visible[dx][dy]) {
                                    if (lb.layerImages == null || lb.layerImages[dx] == null ||
                                            lb.layerImages[dx][dy] == null) {
                                        if (lb.loaded == null) {
                                            // Note that the row index dx is passed here as the
                                            // frame.
                                            loadSpriteSlot(value, idx, x, dx, 9, sprites);
                                        }
                                        if (lb.layerImages == null) {
                                            // When the image table is created, every frame gets
                                            // flag 2 so that hasFrame treats the rows filled in
                                            // below as present.
                                            lb.layerImages = new Image[lb.frameCount][];
                                            for (int dz = 0; dz < lb.frameCount; dz++) {
                                                lb.frameFlags[dz] = 2;
                                            }
                                        }
                                        if (lb.layerImages[dx] == null) {
                                            lb.layerImages[dx] = new Image[lb.colCount];
                                        }
                                        lb.setCell(dy, dx, 2);
                                    }
                                } else if (!visible[dx][dy] && lb.layerImages != null &&
                                        lb.layerImages[dx] != null && lb.layerImages[dx][dy] != null) {
                                    lb.layerImages[dx][dy] = null;
                                }
                            }
                        }
                        lb.refresh();
                        break;
                    }
                    case 16: {
                        Sprite.scratch = null;
                        // This 1024-int buffer exists only for drawSprites and is dropped again
                        // once the opcode ends.
                        Sprite.scratch = new int[1024];
                        int animId = entry[1];
                        int mode = entry[2];
                        Sprite sp = sprites[21];
                        // Mode 2 draws into the actor's own sprite. Mode 1 uses sprites[22] and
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
                            drawSprites(mapData, actors2, sp, animId);
                            sp.refresh();
                        }
                        Sprite.scratch = null;
                        break;
                    }
                    case 18: {
                        switch (entry[1]) {
                            case 0: {
                                drawBackground2();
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
                                pageIndex = -1;
                                break;
                            }
                            case 4: {
                                buildLayout();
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
                                    int animId = dialogWidths[idx];
                                    if (animId >= 0) {
                                        boolean done = runFlagSearch(animId);
                                        // runScript2 is called repeatedly until it reports
                                        // completion, all within this one step.
                                        while (!done) {
                                            done = runScript2();
                                        }
                                    }
                                }
                                keyState = savedKeys;
                                if (frameRemaining > 0) {
                                    changeState(7, 1);
                                } else {
                                    changeState(7, 0);
                                    // A pending carryCount is run once and then cleared to -1.
                                    if (carryCount > -1) {
                                        runFlagSearch(carryCount);
                                        carryCount = -1;
                                    }
                                }
                                updateWorld(true);
                                needsRedraw = false;
                                drawScaledMap();
                                break;
                            }
                            case 6: {
                                if (isSlowMode) {
                                    startTitle();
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
                                Actor.reset(actors2);
                                Actor.setFrames(actors2, 17, 18);
                                pageIndex = -1;
                                break;
                            }
                            case 11: {
                                for (int ix = 0; ix < 3; ix++) {
                                    switch(ix) {
                                        case 0: {
                                            sprites[baseLayer] = ensureSprite(sprites[baseLayer], 5, 1, 0, 10, true);
                                            Sprite lb = sprites[baseLayer];
                                            // baseLayer is recorded before the increment, and the
                                            // byte cast requires it to stay below 128.
                                            actionTable[31] = (byte) (baseLayer);
                                            flagBytes[0] = (byte) (baseLayer);
                                            baseLayer++;
                                            lb.refresh();
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 13: {
                                copyAnimFrames();
                                byte v = actionTable[60];
                                if (sprites[v] != null) {
                                    sprites[v].setLayer(0, 0, -1, -1, -1, 2);
                                    sprites[v].refresh();
                                    // When sprites[v] exists, this assumes sprites[v + 1] exists
                                    // as well.
                                    sprites[v + 1].refresh();
                                }
                                break;
                            }
                            case 14: {
                                if (saveData[14] >= 0) {
                                    musicTrack = saveData[14];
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
                                // Setting lastPage to 15 means the next read of an index of 15 or
                                // less reopens its file.
                                lastPage = 15;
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
                pageIndex = -1;
                closeDataFile();
            }
            if (jumped) {
                pageStep = jumpStep + 1;
                currentPage = jumpPage;
            }
        } else {
            flags = 1;
            pageIndex = -1;
            closeDataFile();
        }
        return flags;
    }

    private static void drawLoadProgress(Graphics g) {
        if (!isScriptDone) {
            drawBar(g, 16777215, 16711680, barWidth, drawOffsetY + pageStep, 0, 315, 640, 5, 0, 0, 0);
        }
        else {
            hudSprites2[0].selectRow(0);
            paintLines(g, hudSprites2, null, 1, 0, 0, 40, 0, 560, 360, 0, 3);
            drawBar(g, 16777215, 16711680, 100, drawOffsetY + gridCols, 0, 315, 640, 5, 0, 0, 0);
            // Each call in the done state widens the second bar offset by 25.
            gridCols += 25;
            if (gridCols == 100) {
                gridCols = 100;
            }
            g.setColor(16711680);
            g.fillRect(0, 315, 640, 5);
        }
    }

    /**
     * Walks a dialog page and undoes what its load opcodes created: 0 clears a flags entry, 2 and
     * 3 free the slot in entry[3], 4 frees the effect in entry[1], and 5 closes the player.
     */
    private static void unloadSection(int i) {
        System.out.println(" Unloading ");
        int[][] combos = dialogPages[i];
        int inc = combos.length;
        for(int pageIdx = 0; pageIdx < inc; pageIdx++) {
            switch (combos[pageIdx][0]) {
                case 0: {
                    clearFlagsEntry(combos[pageIdx][1]);
                    break;
                }
                case 2: {
                    int slot = combos[pageIdx][3];
                    if (hudSprites2[slot] != null) {
                        hudSprites2[slot].release();
                        hudSprites2[slot] = null;
                    }
                    break;
                }
                case 3: {
                    int slot = combos[pageIdx][3];
                    if (sprites[slot] != null) {
                        sprites[slot].release();
                        sprites[slot] = null;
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

    private static boolean hasFrame(Sprite lb, int index) {
        // return true if frame exists
        if (index >= lb.frameCount) {
            return false;
        }
        // A frame counts as present only if its flag bit and its image row agree: bit 2 with
        // layerImages, or bit 4 with altImages.
        if ((lb.frameFlags[index] & 2) != 0 && lb.layerImages != null && lb.layerImages[index] != null) {
            return true;
        }
        if ((lb.frameFlags[index] & 4) != 0 && lb.altImages != null && lb.altImages[index] != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the sprite if needed and loads its data only once. With pace set, the method opens
     * and closes the file itself. With pace unset, the caller must already have the file open at
     * the right entry.
     */
    private static Sprite ensureSprite(Sprite lb, int pageId, int animId, int frame, int layer, boolean pace) {
        if (lb == null) {
            lb = new Sprite();
        }
        if (lb.loaded == null) {
            if (pace) {
                openDataFile(new StringBuffer().append("/").append(labels[pageId]).toString());
            }
            if (lb.loaded == null) {
                lb.load(decodeEntry(animId), 0);
            }
            if (pace) {
                closeDataFile();
            }
        }
        // A frame of -1 applies the layer to every frame that is not yet present, and present
        // frames are left alone.
        if (frame == -1) {
            for (int i = 0; i < lb.frameCount; i++) {
                if (!(hasFrame(lb, i))) {
                    lb.setLayer(i, 0, -1, -1, -1, layer);
                }
            }
        } else if (!(hasFrame(lb, frame))) {
            lb.setLayer(frame, 0, -1, -1, -1, layer);
        }
        // Layer values with bit 8 set skip the refresh, so the caller must refresh once its edits
        // are done. Both layer 9 in opcode 15 and layer 10 in step 18/11 rely on this.
        if((layer & 8) == 0) {
            lb.refresh();
        }
        return lb;
    }

    private static void loadSpriteSlot(int pageId, int slot, int animId, int frame, int layer, Sprite[] sprites) {
        // The file is reopened only while the slot still has nothing loaded and the file is either
        // another one or the wanted index is not past the last one read. A slot that is already
        // loaded skips the read.
        if ((pageIndex != pageId || animId <= lastPage) && (sprites[slot] == null || sprites[slot].loaded == null)) {
            openDataFile(new StringBuffer().append("/").append(labels[pageId]).toString());
            pageIndex = pageId;
        }
        // Passes pace as false because this method has already opened the file, so ensureSprite
        // must neither reopen nor close it.
        sprites[slot] = ensureSprite(sprites[slot], pageId, animId, frame, layer, false);
        // lastPage is set even when the sprite was already loaded and nothing was read.
        lastPage = animId;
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
        hudSprites2[0].selectRow(0);
        paintLines(g, hudSprites2, null, 0, 29 + levelIndex, 0, 22, 0, 618, 50, 0, 3);
        hudSprites2[0].selectRow(0);
        paintLines(g, hudSprites2, null, 3, variant, 0, 20, 0, 600, 340, 0, 3);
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
        hudSprites2[0].selectRow(0);
        paintLines(g, hudSprites2, null, 0, 29 + levelIndex, 0, 18, 0, 622, 50, 0, 3);
        // Tips 0 to 7 show fixed line 22 + tip, so tip 3 shows line 25. Any other value falls back
        // to a random tip.
        if(tip >= 0 && tip <= 7) {
            hudSprites2[0].selectRow(0);
            paintLines(g, hudSprites2, null, 3, roll, 0, 21, 0, 600, 340, 0, 3);
            needsRedraw = true;
            barsDone = false;
        } else {
            drawTipScreen(g);
        }
    }

}
