import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] scratchInts;
    static int keyState2;
    private static boolean paused;
    public static int lastKeyCode;
    private static Image attackImage;
    private static Image backImage;
    private static boolean musicOn;
    private static boolean btnRightHeld;
    private static boolean inputLocked;
    private static boolean isGameOver;
    private static boolean dragActive;
    private static boolean btnExtraHeld;
    static int screenId;
    private static int level;
    static int gameState;
    static int cameraMode2;
    static Sprite[] sprites;
    static Position[] effects;
    private static Sprite activeSprite;
    private static int hudWidth;
    private static int dirtyFlags;
    static boolean hideHud;
    private static int energyMode;
    private static int[] levelData;
    private static int barFill;
    private static int barIndex;
    private static int animTimer;
    private static int cameraX;
    private static int frameCount;
    private static int animPhase;
    private static byte[] extraFlags;
    private static int[] candidateRows;
    static Actor[] enemies2;
    static Actor[] objects;
    static Actor player;
    private static short[][][] mapData;
    private static byte[] mapBytes;
    private static int[][] frameTable;
    private static int levelIndex;
    private static int coins;
    private static int[][][] animFrames;
    private static byte[] bestScores;
    static int effectCount;
    static Actor[] actors3;
    private static Position[] hudSprites;
    static int cameraX4;
    static int cameraY2;
    private static byte[][] actorIndex;
    private static long[] timestamps;
    private static byte[] menuFlags;
    private static byte[] bulletData;
    private static byte[] drumData;
    private static byte[] bassData;
    private static int resetTimer;
    private static boolean isInGame;
    private static byte[] collectedBits;
    private static byte[] channelState;
    private static int channelCount;
    private static byte[] flagBytes;
    static boolean actionPending;
    static boolean isPreloaded;
    private static int loadProgress;
    private static short[] glyphData;
    private static short[] fontWidths;
    static short[][] frameOffsets;
    private static int[] cameraState;
    private static int cameraMode;
    private static short[][] tileAttrs2;
    private static Image backgroundTile;
    private static Graphics backBuffer;
    static final String[] labels;
    private static int[][][] dialogPages;
    private static int pageIndex;
    private static int lastPage;
    private static int pageStep;
    private static int drawOffsetY;
    private static int barWidth;
    private static boolean drawPending;
    private static boolean blinkPrompt;
    private static int[][] currentPage;
    private static int gridRows;
    private static int maxRetries;
    private static RecordStore saveStore;

    /**
     * Does nothing until bulletData exists. Bytes 5 to 12 take bestScores[0..7], so bulletData
     * needs at least 13 bytes.
     */
    private static void writeSaveHeader() {
        if (bulletData == null) return;
        // 前 5 个字节保持不变
        int n = 5;
        for (int i = 0; i < 8; i++)
            bulletData[n++] = bestScores[i];
        writeRecord(1, bulletData);
    }

    /** 读取记录 4 的数据 */
    private static void loadSettings2() {
        // Outside the game, the bassData already in memory is used, so it must be non-null and at
        // least menuFlags.length long.
        if (isInGame) bassData = readRecord(4);
        int n = 0;
        for (int i = 0; i < menuFlags.length; i++)
            menuFlags[i] = bassData[n++];
    }

    /** 保存记录 4 的数据 */
    private static void saveSettings2() {
        // A fresh buffer holds 160 bytes, so menuFlags must not be longer.
        if (bassData == null) { bassData = new byte[160]; clearSlots2(); }
        int n = 0;
        for (int i = 0; i < menuFlags.length; i++)
            bassData[n++] = menuFlags[i];
        if (isInGame) writeRecord(4, bassData);
    }

    /**
     * Reads the same layout saveState writes, in the same order. When keepPet is true, only the 6
     * leading bytes are applied.
     */
    private static void loadPlayerState(boolean keepPet) {
        if (isInGame) drumData = readRecord(2);
        int n = 0;
        levelIndex = drumData[n++] & 0xFF;
        gridRows = drumData[n++] & 0xFF;
        cameraMode2 = drumData[n++] & 0xFF;
        coins = drumData[n++] & 0xFF;
        // saveState fills this byte from screenId.
        level = drumData[n++] & 0xFF;
        Actor.variant = (byte)drumData[n++];
        if (!keepPet) {
            player.position.setPixelX(readShort2(drumData, n)); n += 2;
            player.position.setPixelY(readShort2(drumData, n)); n += 2;
            // Stored values are whole pixels; shifting by 14 restores fixed point, so a stored 100
            // becomes 1638400.
            int pixHp = readShort2(drumData, n) << 14; n += 2;
            // Health is raised to at least half of stats[19], matching the clamp applied when
            // saving.
            if (pixHp < player.stats[19] >> 1) pixHp = player.stats[19] >> 1;
            player.stats[13] = pixHp;
            for (int i = 0; i < collectedBits.length; i++) {
                collectedBits[i] = (byte)drumData[n++];
                // Bit k of byte i stands for enemies2[i*8+k]. The channelCount bound leaves the
                // last byte partial: with channelCount 10, byte 1 uses only bits 0 and 1.
                for (int k = 0; k < 8 && (i << 3) + k < channelCount; k++)
                    if ((1 << k & collectedBits[i]) != 0) {
                        enemies2[(i << 3) + k].stats[14] = 5;
                        enemies2[(i << 3) + k].stats[15] = 2;
                        Actor.deactivate(enemies2[(i << 3) + k]);
                    }
            }
            for (int i = 0; i < channelState.length; i++)
                channelState[i] = (byte)drumData[n++];
            int j = 0;
            for (int count = 0; count < objects.length; count++)
                if (objects[count].type == 29) {
                    objects[count].stats[18] = channelState[j++];
                    objects[count].stats[19] = objects[count].stats[18];
                }
            for (int count = 0; count < 2; count++)
                extraFlags[count] = (byte)drumData[n++];
        }
    }

    static void saveState(boolean clearAll, boolean reloading) {
        if (clearAll || drumData == null) {
            // The record is 54 bytes: 6 single bytes, 3 shorts, then collectedBits, channelState
            // and the 2 extraFlags, so collectedBits and channelState together must fit in 40
            // bytes.
            drumData = new byte[54];
            player.stats[16] = 0;
            clearCollected();
        }
        int n = 0;
        drumData[n++] = (byte)levelIndex;
        drumData[n++] = (byte)gridRows;
        drumData[n++] = (byte)cameraMode2;
        drumData[n++] = (byte)coins;
        drumData[n++] = (byte)screenId;
        drumData[n++] = (byte)Actor.variant;
        // The shift drops the 14 fraction bits and the cast keeps 16 bits, so sub-pixel position
        // is lost on reload.
        n = writeShort(drumData, n, (short)(player.position.x >> 14));
        n = writeShort(drumData, n, (short)(player.position.y >> 14));
        int hp = player.stats[13];
        if (hp < player.stats[19] >> 1) hp = player.stats[19] >> 1;
        n = writeShort(drumData, n, (short)(hp >> 14));
        for (int q = 0; q < collectedBits.length; q++) {
            for (int k = 0; k < 8 && (q << 3) + k < channelCount; k++)
                if (enemies2[(q << 3) + k].stats[14] == 5 && enemies2[(q << 3) + k].stats[15] == 2)
                    collectedBits[q] |= 1 << k;
            drumData[n++] = collectedBits[q];
        }
        int j = 0;
        for (int j2 = 0; j2 < objects.length; j2++)
            if (objects[j2].type == 29)
                channelState[j++] = (byte)objects[j2].stats[19];
        for (int m = 0; m < channelState.length; m++)
            drumData[n++] = channelState[m];
        for (int s = 0; s < 2; s++)
            drumData[n++] = extraFlags[s];
        // 记录 2 仅在游戏中写入
        if (isInGame) { maxRetries = 1; writeRecord(2, drumData); maxRetries = 0; resetTimer = 1; }
        if (!isInGame) maxRetries = 1;
        saveSettings();
        maxRetries = 0;
        // 记录 4
        saveSettings2();
        maxRetries = 2;
        writeSave(clearAll);
        maxRetries = 3;
    }

    private static void clearCollected() {
        for (int n = 0; n < collectedBits.length; n++)
            collectedBits[n] = 0;
        for (int n = 0; n < channelState.length; n++)
            channelState[n] = 0;
    }

    static boolean isAlive() {
        return player.stats[14] > 0;
    }

    private static void resetFlags() {
        actionPending = false;
        isPreloaded = false;
    }

    private static int adjustHeight(int dir) {
        // Only these three combos shift the value; any other combo returns it unchanged.
        switch (Actor.comboKeys) {
            case 1032:  dir += 2; break;
            case 4112:  dir += 3; break;
            case 16388: dir += 1; break;
        }
        return dir;
    }

    static void checkTriggers(Actor who, int trigger) {
        // Mask 3 lets only triggers 0 and 1 through, and stats[15] must exceed 163840, which is 10
        // in 14-bit fixed point.
        if ((3 & 1 << trigger) != 0 && !actionPending && !isPreloaded && who.stats[15] > 163840) {
            energyMode = 1;
            switch (trigger) {
                case 0: {
                    Actor.startAction(11, 0, who);
                    Position effect = effects[25];
                    byte spriteIndex = flagBytes[0];
                    int attackAnim = adjustHeight(4);
                    effect.setSprite(sprites[spriteIndex]);
                    effect.x = who.position.x;
                    // 589824 is 36 << 14, placing the effect 36 pixels above the actor.
                    effect.y = who.position.y - 589824;
                    effect.setAnim(attackAnim);
                    updateEffect(effect, 0, true, null);
                    break;
                }
            }
            // Remembers stats[14] so that restoreSpeed and resetMovement can put it back.
            loadProgress = who.stats[14];
        }
    }

    static int offsetByDir(int n, int d, int k) {
        switch (d) {
            case 0:
                switch (k) {
                    case 0: n += 90; break;
                    case 1: n += 94; break;
                }
                break;
        }
        return n;
    }

    static void restoreSpeed(Actor who) {
        energyMode = 0;
        who.stats[14] = loadProgress;
    }

    static void handleAction(Actor who, int d, int x) {
        switch (d) {
            case 0:
                effects[25].reset();
                effects[25].x = player.position.x;
                effects[25].y = player.position.y - 589824;
                updateEffect(effects[25], 0, true, null);
                switch (x) {
                    case 0:
                        if (effects[25].isAnimDone()) { int df = adjustHeight(8); effects[25].setAnim(df); }
                        break;
                }
                break;
        }
        switch (x) {
            case 0:
                if (who.position.isAnimDone()) Actor.setSubState(1, who);
                break;
        }
        // The action ends once neither key bit 0x20 nor 0x40 is held, or once stats[14] equals
        // stats[15].
        if ((keyState2 & 0x60) == 0 || player.stats[14] == player.stats[15]) {
            actionPending = true;
            energyMode = 0;
            Actor.setState(0, who);
        }
        if (cameraMode2 == 2) {
            boolean inside = inArea(who, Actor.areaX, Actor.areaY, Actor.areaWidth, Actor.areaHeight, Actor.areaFlag);
            if (inside) { restoreSpeed(who); Actor.finishAction(who, 0); }
        }
    }

    static void handleCommand(Actor who, int d, int x) {
        // A dead player clears both flags and stops moving before any key is handled.
        if (!actionPending) return; if (!isAlive()) { resetFlags(); Actor.stopMotion(who.position); return; }
        energyMode = 0;
        // Mask 0xf79e clears key bits 0, 5, 6 and 11 and everything above bit 15.
        int keys = Actor.filterKeys(keyState2 & 0xf79e);
        switch (d) {
            case 0:
                if (x == 0 && (isPreloaded || keys != 0)) {
                    // A pending preload wins over live keys and replays Actor.comboKeys.
                    int m2 = isPreloaded ? Actor.comboKeys : keys;
                    useItem(m2);
                    isPreloaded = false;
                    Actor.setState(18, who);
                }
                break;
        }
        if (cameraMode2 == 2) {
            boolean inside = inArea(who, Actor.areaX, Actor.areaY, Actor.areaWidth, Actor.areaHeight, Actor.areaFlag);
            if (inside) { resetFlags(); Actor.stopMotion(who.position); }
        }
    }

    static int adjustPositionY(int n, int mode) {
        switch (mode) {
            case 0: n += 82; break;
        }
        return n;
    }

    static void handleTouch(Actor who, int param, int direction) {
        switch (param) {
            case 0:
                boolean toggled = false;
                if (!isAlive()) { resetFlags(); Actor.setState(3, who); break; }
                if (cameraMode2 == 0) {
                    if (Actor.canMoveFree(who)) { Actor.moveFree(who, Actor.comboKeys, 96, 64); toggled = true; isPreloaded = true; }
                } else if (Actor.canMoveFixed(who)) {
                    Actor.moveFixed(who, 96, 64);
                    toggled = true;
                    isPreloaded = true;
                }
                if (!toggled) {
                    Actor.checkContacts(who, actors3, effectCount, 6);
                    if (Actor.contactHit && direction == 0)
                        Actor.setState(0, who);
                    else if (direction != 0) {
                        useItem(direction);
                        Actor.stopMotion(who.position);
                    }
                }
                break;
        }
        if (cameraMode2 == 2 && !isPreloaded && inArea(who, Actor.areaX, Actor.areaY, Actor.areaWidth, Actor.areaHeight, Actor.areaFlag)) {
            resetMovement(who);
            Actor.finishAction(who, 0);
        }
    }

    static int offsetByMode(int param, int mode, int dir, int val) {
        switch (val) {
            case 0:
                switch (dir) {
                    case 0: param = mode + 86; break;
                    case 2: param = mode + 82; break;
                }
                break;
        }
        return param;
    }

    private static void useItem(int item) {
        Actor.resetMotion();
        Actor.setMoveDir(item);
        // 2621440 is 160 << 14.
        Actor.setSpeed(2621440);
    }

    static void resetMovement(Actor who) {
        resetFlags();
        energyMode = 0;
        // stats[15] is reduced by the current stats[14] before stats[14] is restored; swapping the
        // two lines would subtract the restored value instead.
        who.stats[15] -= who.stats[14];
        who.stats[14] = loadProgress;
    }

    static int getUnsignedShort(int index, int offset) {
        // Offsets are read as unsigned 16 bits so they can reach 65535; getSignedShort uses the
        // same base but sign-extends the value.
        int base = (int)fontWidths[index] & 0xFFFF;
        return glyphData[base + offset] & 0xFFFF;
    }

    static int getSignedShort(int index, int offset) {
        int base = (int)fontWidths[index] & 0xFFFF;
        return glyphData[base + offset];
    }

    /**
     * Moves this frame's move flag into the previous-frame slot. startCameraMove only sets things
     * up when that slot is 0, so repeated calls set up a move once.
     */
    private static void shiftTimers() {
        cameraState[10] = cameraState[9];
        cameraState[9] = 0;
    }

    static void startCameraMove(int mode, int dir, int param1, int a, int param2, int val) {
        cameraState[9] = 1;
        if (cameraState[10] == 0) {
            cameraState[11] = mode;
            if (mode == 0) {
                cameraState[1] = a;
                cameraState[2] = val;
                if (dir == 0) {
                    setCameraTarget(mode, 3, a, val, false);
                    int n = frameOffsets[Actor.variant][1];
                    // Example: cameraState[0] >> 14 = 200 and n = 20 give n2 = 40; with a = 100,
                    // cameraState[2] becomes 360 - 60 = 300.
                    int n2 = (cameraState[0] >> 14) + n - 180;
                    cameraState[2] = 360 - (a - n2);
                }
                // 3768320 * 217 is 817725440, still inside int range. The sum is 2456125, about
                // 149 pixels.
                cameraState[5] = 1638400 + 3768320 * 217 / 1000;
                cameraState[3] = 819200;
                cameraState[6] = cameraState[5];
            } else if (mode == 1) {
                cameraState[1] = a;
                cameraState[2] = val;
                cameraState[3] = 1638400;
                setScrollRange(param1, a, param2, val);
            }
        }
    }

    static void applyCamera(int index, int b, int[] data) {
        setCameraTarget(data[4], index, data[12], data[14], true);
        cameraState[11] = data[4];
        if (data[4] == 0) {
            cameraState[8] = cameraX4;
            cameraState[1] = data[12];
            if (cameraMode2 == 0) {
                cameraState[2] = data[14];
                if (data[5] == 0)
                    cameraState[2] = 360 - (data[12] - (cameraY2 >> 14));
            }
            cameraState[5] = 1638400 + 3768320 * 217 / 1000;
            if (index == 1) {
                cameraState[3] = 1638400;
                cameraState[6] = 1638400;
            } else {
                cameraState[3] = 819200;
                cameraState[6] = cameraState[5];
            }
            int n = cameraState[5] >> 14;
            // Minus binds tighter than shift. With n = 149 this gives (49 << 14) / 434 = 1849.
            cameraState[7] = (n - 100 << 14) / 434;
            cameraMode = 0;
            cameraState[4] = data[5];
        } else if (index == 3) {
            setScreen2(4);
            cameraMode = 2;
        } else {
            setScrollRange(data[11], data[12], data[13], data[14]);
            int n2 = getPlayerOffset(toCellY(b + data[3]) + 1);
            int n3 = Actor.baseHeight(0) >> 14;
            focusCamera(((player).position.x >> 14) + 1, n2 - n3, 300);
            cameraMode = 3;
            cameraState[1] = data[12];
            cameraState[3] = 0;
            cameraState[2] = data[14];
        }
        Actor.refreshView();
        cameraMode2 = index;
        changeState(screenId, 4);
    }

    private static void setCameraTarget(int n, int n2, int n3, int n4, boolean b) {
        if (n == 0) {
            if (n2 == 1) {
                int cx = toCellX((player).position.x >> 14);
                int cy = toCellY((player).position.y >> 14);
                while (cy >= 0 && !testFlags(cx, cy, 1690)) cy--;
                // The whole sum is shifted, so the offset and the height of stats[9] * 16 are both
                // in pixels before conversion.
                cameraState[0] = (getPlayerOffset(cy) + (player.stats[9] << 4) << 14);
                if (b) Actor.setPose(player, 0, -1);
            } else {
                int w = player.stats[7] << 4;
                cameraState[0] = n3 + (w >> 1) + 1 << 14;
                if (b) Actor.setPose(player, 13, -1);
            }
        } else if (n2 == 1) {
            cameraState[0] = n3 + n4 << 14;
        } else {
            int h = player.stats[9] << 4;
            cameraState[0] = n3 + n4 + h << 14;
            if (b) Actor.setPose(player, 0, -1);
        }
    }

    static void enterPlayScene() {
        cameraMode2 = 2;
        Actor.moveTimer = 0;
        setScreen2(4);
        changeState(screenId, 0);
    }

    private static void setScrollRange(int a, int min1, int min2, int max) {
        cameraState[8] = cameraX4;
        // The limit is capped at 180 and the width at 1280. cameraState[12] centres the range:
        // width 800 gives 240, and a width above 1280 gives a negative value.
        int n = max > 180 ? 180 : max;
        cameraState[12] = (1280 - min2) >> 1;
        cameraState[13] = min2 > 1280 ? 1280 : min2;
        cameraState[14] = n;
        cameraState[15] = a;
        cameraState[16] = min2;
    }

    static void updateProgress(Actor who) {
        int val;
        if (screenId == 7 && gameState == 4 && cameraMode == 0) {
            int n = cameraState[3] >> 14;
            if (cameraState[11] == 0)
                n = (100 - n) * 100 / 50;
            val = n;
        } else {
            val = cameraMode2 == 0 || cameraMode2 == 1 ? 0 : 100;
        }
        setFrameByProgress(who.position, val);
    }

    private static void setTileAttrs(int index, int n, int n2, int[] array) {
        if (index < tileAttrs2.length) {
            tileAttrs2[index][0] = (short)n;
            tileAttrs2[index][1] = (short)n2;
            // Columns 2 to 5 take up to 4 values, and column 6 is then forced to -1. Rows at or
            // beyond tileAttrs2.length are silently ignored.
            for (int i = 2, n3 = 0; i < 2 + array.length; i++, n3++)
                tileAttrs2[index][i] = (short)array[n3];
            tileAttrs2[index][6] = -1;
        }
    }

    static int getTileAttr(int index, int col) {
        return (int)tileAttrs2[index][col];
    }

    private static void fillBackground(int color) {
        backBuffer.setColor(color);
        backBuffer.fillRect(0, 0, backgroundTile.getWidth(), backgroundTile.getHeight());
    }

    private static void drawBuffer(Graphics g) {
        g.drawImage(backgroundTile, 0, 0, 0);
    }

    private static void resetClip() {
        backBuffer.setClip(0, 0, backgroundTile.getWidth(), backgroundTile.getHeight());
    }

    private static void showPage(int pageId, boolean b) {
        startPages(dialogPages[pageId], b, 0, 100);
    }

    private static void showPageFixed(int pageId, boolean b, int n, int n2) {
        startPages(dialogPages[pageId], true, 0, 50);
    }

    private static void startPages(int[][] pages, boolean b1, int n1, int n2) {
        drawPending = true;
        blinkPrompt = false;
        currentPage = pages;
        pageStep = 0;
        pageIndex = -1;
        lastPage = -1;
        int total = 1;
        if (currentPage.length > 1) {
            // Counts entries up to the first [18, 16] marker and drops one. A marker at index 5
            // gives 4, no marker gives length - 1, and a single page gives 1.
            for (total = 0; total < currentPage.length && (currentPage[total][0] != 18 || currentPage[total][1] != 16); total++) {}
            total--;
        }
        // A range under 100 stretches the bar. showPage passes 0..100, so barWidth equals total,
        // while showPageFixed passes 0..50, so barWidth is twice total. The else branch avoids
        // dividing by zero at exactly 100.
        if (n2 - n1 < 100) {
            barWidth = total * 100 / (100 - (n2 - n1));
            drawOffsetY = n1 * barWidth / 100;
        } else {
            barWidth = total;
            drawOffsetY = 0;
        }
        if (b1) changeState(2, 0);
    }
}
