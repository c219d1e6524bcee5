import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that runs the game's per-frame update and screen painting.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable {
    static long frameDelta;

    private static int[] scratchInts;
    static int keyState;
    static int screenId;
    static int gameState;
    static int checkpointX;
    static int cameraMode2;
    private static int cameraMode;
    private static boolean started;
    private static boolean disableEffects;
    private static Image bufferImage;
    private static boolean repaintPending;
    private static boolean soundOn;
    private static int tickCount;
    private static int nextScreen;
    static Sprite[] sprites;
    private static Sprite[] hudSprites2;
    static Position[] effects;
    private static boolean autoHeal;
    private static int sceneIndex;
    private static int sceneTotal;
    private static int[] timerStart;
    private static int[] timerLength;
    static boolean redrawAll;
    private static boolean autoRepeat;
    private static int scriptSkipLevel;
    private static int[] actionResults;
    private static int energyMode;
    private static int stateTimer;
    static Actor[] actors;
    static Actor[] enemies;
    private static Actor[] bullets2;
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
    static byte[] configBytes;
    private static int layerCount;
    private static int renderCount;
    static int buttonCount;
    static Actor[] labels2;
    private static int labelCount;
    private static Actor[] icons;
    private static int frameCounter;
    private static Actor[] npcs;
    private static Position[] hudSprites;
    private static int activeNotices;
    static int cameraX4;
    static int cameraY2;
    private static boolean autoStart;
    private static short[][] tileTable;
    private static byte[] script;
    private static int frameBase;
    static Actor bossActor;
    private static boolean isLoading;
    private static int nextScene;
    private static int pendingSlot;
    private static int audioPos;
    private static byte[][] animData;
    private static short[][] cellIds;
    private static byte[] inventory;
    private static int attackCooldown;
    private static int[] cameraState;
    private static Graphics backBuffer;
    private static InputStream musicStream;
    private static Player musicPlayer;
    private static byte musicState;
    private static int hexValue;
    private static Hashtable resourceCache;

    /**
     * Advances one frame of the world. Which actor groups update, and how, depends on gameState
     * and the camera modes. Positions are 14-bit fixed point, and elapsed time comes from
     * frameDelta divided by 1000. When skipScripts is true, the pause and special-action keys are
     * ignored.
     */
    private static void updateWorld(boolean skipScripts) {
        audioPos = 0;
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
            for (int i = 0; i < enemies3.length; i++) {
                enemies3[i].update();
            }
            for (int i = 0; i < bulletList.length; i++) {
                bulletList[i].update();
            }
            for (int i = 0; i < actors4.length; i++) {
                actors4[i].update();
            }
            for (int i = 0; i < bullets.length; i++) {
                bullets[i].update();
            }
            if (cameraMode2 == 0) {
                Actor.updateGroup(labels2, buttonCount);
            } else if (cameraMode2 == 2) {
                Actor.updateCarried(player);
            }
            for (int i = 0; i < actors2.length; i++) {
                actors2[i].update();
            }
        }
        switch (gameState) {
            case 0:
                for (int i = 0; i < frameCounter; i++) {
                    npcs[i].update();
                }
                for (int i = 0; i < coins2.length; i++) {
                    coins2[i].update();
                }
                // The current hit is set only around postUpdate and cleared right after it.
                setCurrentHit(Actor.lastHit);
                Actor.postUpdate(player);
                setCurrentHit((Actor) null);
                break;
            case 1:
                if (!runScript()) {
                    boolean skipExecution = false;
                    if ((scriptSkipLevel > 0) &&
                            ((keyState & 0x80000) != 0) &&
                            (autoRepeat)) {
                        isLoading = true;
                        int opcode;
                        // 连续执行脚本，直到遇到 177 或 183 指令或脚本结束
                        do {
                            // The opcode is read before runScript executes it, so the loop stops
                            // right after running a 177 or 183. It also stops as soon as runScript
                            // returns true.
                            opcode = script[frameBase] & 0xFF;
                            skipExecution = runScript();
                        } while ((opcode != 177) &&
                                (opcode != 183) &&
                                (!skipExecution));
                        isLoading = false;
                    }
                    // If runScript gave false and skipping did not make it true, the animation
                    // swap below is left for a later frame.
                    if (!skipExecution) break;
                }
                if ((bossActor != null) &&
                        (bossActor.type == 1 || bossActor.type == 3) &&
                        (nextScene > -1) &&
                        (bossActor.position.animation == pendingSlot)) {
                    bossActor.position.setAnimation(nextScene);
                }
                // nextScene and pendingSlot are reset whenever this point is reached, so a
                // requested swap applies at most once. If the boss is not on pendingSlot by then,
                // the swap is dropped.
                nextScene = -1;
                pendingSlot = -1;
                break;
            case 2:
                player.update();
                for (int i = 0; i < bullets.length; i++) {
                    bullets[i].update();
                }
                for (int i = 0; i < bullets.length; i++) {
                    bullets[i].update();
                }

                Actor.postUpdate(player);
                break;
            case 4:
                for (int i = 0; i < frameCounter; i++) {
                    if (npcs[i].type == 5) {
                        npcs[i].update();
                    }
                }
                switch (cameraMode) {
                    case 0:
                        if (cameraState[11] == 0) {
                            boolean fadeIn = cameraMode2 == 1;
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
                            int scale = cameraState[3] >> 14;
                            int offset = cameraState[2] * scale / 100;
                            int limitY = cameraState[1] + offset;
                            setCameraLimits(0, 0, mapData[0].length << 4, limitY, 0, -1, false);
                            if (fadeIn) {
                                if (zoomDone) {
                                    cameraState[6] = cameraState[5];
                                } else {
                                    // Maps the zoom onto 0..100: at 100 << 14 the percent is 0 and
                                    // at 50 << 14 it is 100. Example: zoom 75 << 14 gives 100 - 25
                                    // * 100 / 50 = 50, so cameraState[6] sits halfway between
                                    // 1638400 and cameraState[5].
                                    int percent = 100 - (cameraState[3] - 819200 >> 14) * 100 / 50;
                                    cameraState[6] = 1638400 + percent * (cameraState[5] - 1638400) / 100;
                                }
                            } else if (zoomDone) {
                                cameraState[6] = 1638400;
                            } else {
                                int percent = 100 - (cameraState[3] - 819200 >> 14) * 100 / 50;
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
                                cameraMode2 = (fadeIn ? 2 : 0);
                                if (fadeIn) {
                                    Actor.setFacing(4112);
                                    // 262144 is 16 << 14, which moves the player down one 16-pixel
                                    // tile.
                                    player.position.y += 262144;
                                    Actor.setSolid(player, false);
                                } else {
                                    shiftTimers();
                                    clearActiveTrigger();
                                    clearFocus(player);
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
                        boolean fadeIn = cameraMode2 == 3;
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
                                        anim.endFrame = anim.sheet.frameCount(anim.animation) - 1;
                                    } else {
                                        anim.endFrame = 0;
                                        anim.frame = anim.sheet.frameCount(anim.animation) - 1;
                                    }
                                    player.position.frame--;
                                } else if ((player.position.animation == 47) && (player.position.isFinished())) {
                                    until = true;
                                    Actor.setFacing(4112);
                                    Actor.setSolid(player, false);
                                    player.position.y = cameraState[0];
                                    Actor.playAnimation(player, 45, -1);
                                    setScreen2(4);
                                }
                            }
                        }
                        if ((until) && (zoomDone)) {
                            if (fadeIn) {
                                shiftTimers();
                                cameraMode2 = 0;
                                changeState(screenId, 0);
                                Actor.setFacing(16388);
                                Actor.placeAt(0, player);
                                Actor.setLayer(player, !fadeIn);
                                player.position.y -= (Actor.heightOffset << 14);
                            } else {
                                cameraMode2 = 2;
                                cameraMode = 1;
                                Actor.setLayer(player, !fadeIn);

                                setScreen2(4);
                            }
                            clearButtonFlags();
                        }
                        break;
                    case 1:
                        if ((keyState & 0x102) != 0) {
                            if (cameraMode2 == 2) {
                                cameraMode2 = 3;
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
                        int dt2 = (int) frameDelta;
                        boolean arrived = false;
                        player.position.y -= dt2 * 2785280 / 1000;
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
                            setScreen2(4);
                        }
                        break;
                    }
                    case 3:
                        if (checkpointX == 4) {
                            Actor.playAnimation(player, 13, -1);
                            cameraMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (cameraMode2 == 0) {
                    Actor.updateGroup(labels2, buttonCount);
                } else if (cameraMode2 == 2) {
                    Actor.updateCarried(player);
                }
                player.update();
                for (int i = 0; i < frameCounter; i++) {
                    if ((npcs[i].type == 5) &&
                            (Actor.canUpdate(npcs[i]))) {
                        npcs[i].update();
                    }
                }
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].type == 302) {
                        actors[i].position.advance();
                    }
                }
                setCurrentHit(Actor.lastHit);
                Actor.postUpdate(player);
                setCurrentHit((Actor) null);
                // State 5 goes back to state 0 after a single update.
                changeState(screenId, 0);
                break;
            default:
                break;
        }
        if (screenId == 7) {
            int remaining = attackCooldown;
            // Each inventory entry is 4 bytes: row, col, amount and timer index. A first byte of
            // -1 marks a free entry. remaining starts at attackCooldown and drops once per live
            // entry, so the scan stops after that many live entries. attackCooldown must therefore
            // equal the number of live entries, or later ones are never checked.
            for (int i = 0; (i < inventory.length) && (remaining > 0); i += 4) {
                if (inventory[i] != -1) {
                    int timer = inventory[(i + 3)] & 0xFF;
                    int row = inventory[i] & 0xFF;
                    int col = inventory[(i + 1)] & 0xFF;

                    // Once the entry's timer has run for the cell's cellIds value, the timer is
                    // freed, amount is taken off the animData cell, and the entry is marked free.
                    // The cell byte wraps if amount exceeds it.
                    if (isTimerReady(timer, cellIds[row][col] & 0xFFFF)) {
                        freeTimer(timer);
                        int amount = inventory[(i + 2)] & 0xFF;
                        animData[row][col] = ((byte) ((animData[row][col] & 0xFF) - amount));
                        inventory[i] = -1;
                        attackCooldown -= 1;
                    }
                    remaining--;
                }
            }
        }
        updateCamera();
        if (screenId == 7) {
            clearLists(false);
            Actor[] list = enemies2;
            int length = enemies2.length;
            if (list != null) {
                for (int i = 0; i < length; i++) {
                    boolean spawned = Actor.isSpawned(list[i]);
                    boolean visible = false;
                    if (spawned) {
                        int x = list[i].position.x >> 14;
                        int y = list[i].position.y >> 14;
                        // The visibility window starts 160 pixels left of and 90 above the camera
                        // origin and is 960 by 540. Each actor is tested as a 50 by 50 box at its
                        // position.
                        visible = rectsOverlap(x, y, 50, 50, (cameraX4 >> 14) - 160, (cameraY2 >> 14) - 90, 960, 540);
                    }
                    if (visible) {
                        // At most 60 visible entries fit in npcs. Visible ones beyond that are
                        // left out of npcs for this frame but are not suspended.
                        if (frameCounter < 60) {
                            npcs[frameCounter++] = list[i];
                        }
                    } else if (spawned) {
                        Actor.suspend(list[i]);
                    }
                }
            }
            collectVisible(enemies,         enemies.length);
            collectVisible(enemies3,        enemies3.length);
            collectVisible(actors4,         actors4.length);
            collectVisible(debris,          debris.length);
            collectVisible(bullets,         bullets.length);
            collectVisible(coins2,          coins2.length);
            collectVisible(bullets2,        bullets2.length);
            collectVisible(npcs,            frameCounter);
            collectVisible(bulletList,      bulletList.length);
            Actor.collectAll(actors2);
            if (isActorOnScreen(player.position)) {
                addEntity(player);
            }
            collectVisible(actors,          actors.length);
            // quickSort takes inclusive bounds, so it is skipped when there is nothing to sort.
            if (renderCount > 0) {
                quickSort(0, renderCount - 1);
            }
            if (gameState == 0) {
                bossActor = null;
                Actor[] targets = icons;
                int playerTileX = (player.position.x >> 14) / 16;
                int playerTileY = (player.position.y >> 14) / 16;
                int nearest = -1;
                // Only targets whose depth differs from the player's by less than 23680 can be
                // chosen. Among those, the smallest difference wins.
                int bestDistance = 23680;
                // 在玩家朝向一侧寻找距离最近的可交互对象
                for (int i = 0; i < labelCount; i++) {
                    boolean reachable = false;
                    if (targets[i].type == 13) {
                        reachable = Actor.canInteract(targets[i], player, Actor.direction);
                    } else if (targets[i].type != 61 || Actor.isEnabled(targets[i])) {
                        int left = (targets[i].position.x >> 14) / 16;
                        int top = (targets[i].position.y >> 14) / 16;
                        int right;
                        int bottom;
                        // For types below 10 that are taller than wide, only the tile at the
                        // target's position counts. Otherwise the pixel bounds, read as left, top,
                        // right, bottom, are turned into a tile box.
                        if (targets[i].type < 10) {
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
                            right = left + targets[i].props[2] - 1;
                            bottom = top + targets[i].props[3] - 1;
                            if (targets[i].props[2] == 0) {
                                right++;
                            }
                            if (targets[i].props[3] == 0) {
                                bottom++;
                            }
                        }
                        // Each direction checks a box reaching two tiles out on the facing side.
                        // The extra compare skips targets lying wholly behind the player on that
                        // axis.
                        if ((Actor.direction & 0x102) != 0 && top <= playerTileY) {
                            reachable = boxesIntersect(playerTileX - 1, playerTileY - 2, playerTileX + 1, playerTileY, left, top, right, bottom);
                        } else if ((Actor.direction & 0x1010) != 0 && right >= playerTileX) {
                            reachable = boxesIntersect(playerTileX, playerTileY - 1, playerTileX + 2, playerTileY + 1, left, top, right, bottom);
                        } else if ((Actor.direction & 0x4004) != 0 && bottom >= playerTileY) {
                            reachable = boxesIntersect(playerTileX - 1, playerTileY, playerTileX + 1, playerTileY + 2, left, top, right, bottom);
                        } else if ((Actor.direction & 0x408) != 0 && left <= playerTileX) {
                            reachable = boxesIntersect(playerTileX - 2, playerTileY - 1, playerTileX, playerTileY + 1, left, top, right, bottom);
                        }
                    }
                    if (reachable) {
                        int targetDepth = targets[i].depth;
                        int distance = abs(player.depth - targetDepth);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            nearest = i;
                        }
                    }
                }
                if (nearest >= 0) {
                    bossActor = targets[nearest];
                    int[] bounds = renderActor(bossActor.position);
                    // The marker goes at the horizontal middle of the bounds and at their top
                    // edge, converted to screen space by subtracting the camera.
                    int centerX = bounds[0] + bounds[2] >> 1;
                    int topY = bounds[1];
                    effects[1].setPosition(centerX - (cameraX4 >> 14), topY - (cameraY2 >> 14));
                    // Setting the animation only when it changes keeps it running from frame to
                    // frame while the same target stays selected.
                    if (effects[1].animation != 15) {
                        effects[1].setAnimation(15);
                    } else {
                        effects[1].advance();
                    }
                }
            }
        }
        if (screenId == 7 && gameState != 1) {
            int dt = (int) frameDelta;
            switch (energyMode) {
                case 0:
                    if (player.props[14] > 0) {
                        // Drains 12 percent of props[18] per second from both props[15] and
                        // props[14]. Integer division means small products give 0 for that frame.
                        // Example: props[18] = 500 and dt = 50 drain 3.
                        int drain = player.props[18] * 12 / 100;
                        int amount = drain * dt / 1000;
                        player.props[15] -= amount;
                        player.props[14] -= amount;

                        if (player.props[15] < 0) {
                            player.props[15] = 0;
                        }
                        if (player.props[14] < 0) {
                            player.props[14] = 0;
                        }
                        break;
                    }
                    // Regenerates 5 percent of props[18] per second, or 1000 percent when
                    // configBytes[3] is 2. The result is capped at props[18].
                    int rate = 5;
                    if (configBytes[3] == 2) {
                        rate = 1000;
                    }
                    int regen = player.props[18] * rate / 100;
                    player.props[15] += regen * dt / 1000;
                    if (player.props[15] > player.props[18]) {
                        player.props[15] = player.props[18];
                    }
                    break;
                case 1:
                    // Refills props[14] by props[18] per second, but never past props[15].
                    int refill = player.props[18] * 100 / 100;
                    player.props[14] += refill * dt / 1000;
                    if (player.props[14] > player.props[15]) {
                        player.props[14] = player.props[15];
                    }
                    break;
                default:
                    break;
            }
        }
        if (actionResults[0] != 0) {
            int dt = (int) frameDelta;
            switch (actionResults[0]) {
                case 1:
                    // actionResults works as a state machine. State 1 raises offset [2] toward 0
                    // at 150 pixels per second (2457600 is 150 << 14). State 2 holds for 1000
                    // through a timer. State 3 lowers the offset to -[1] pixels, and then state 0
                    // is idle.
                    actionResults[2] += (dt * 2457600 / 1000);
                    if (actionResults[2] >= 0) {
                        actionResults[2] = 0;
                        actionResults[0] = 2;
                        // Any timer still held is freed before a new one is allocated, so slot 3
                        // never leaks a timer.
                        if (actionResults[3] >= 0) {
                            freeTimer(actionResults[3]);
                        }
                        actionResults[3] = allocTimer();
                    }
                    break;
                case 2:
                    if (isTimerReady(actionResults[3], 1000)) {
                        if (actionResults[3] >= 0) {
                            freeTimer(actionResults[3]);
                            actionResults[3] = -1;
                        }
                        actionResults[0] = 3;
                    }
                    break;
                case 3:
                    actionResults[2] -= (dt * 2457600 / 1000);
                    // Subtraction binds before the shift, so this is (-actionResults[1]) << 14.
                    // Example: [1] = 40 gives -655360, or -40 pixels.
                    int hiddenOffset = 0 - actionResults[1] << 14;
                    if (actionResults[2] <= hiddenOffset) {
                        actionResults[2] = hiddenOffset;
                        actionResults[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        if (!disableEffects && activeNotices > 0) {
            // hudSprites holds two notice slots, and animation -1 marks a free slot. activeNotices
            // counts the occupied ones and drops when a notice finishes.
            for (int i = 0; i < 2; i++) {
                if (hudSprites[i].animation >= 0) {
                    if (hudSprites[i].isFinished()) {
                        hudSprites[i].animation = -1;
                        activeNotices -= 1;
                    } else {
                        hudSprites[i].advance();
                    }
                }
            }
        }
        if (screenId == 7) {
            shiftTimers();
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
            if ((cameraMode2 == 2) && (cameraState != null) && (cameraState[10] == 1) && (cameraState[9] == 0) && (autoStart)) {
                clearActiveTrigger();
            }
        }
        if ((autoHeal) &&
                ((keyState & 0x2000) != 0)) {
            player.props[13] = player.props[17];
        }
        if (screenId == 7 && !skipScripts) {
            if ((keyState & 0x40000) != 0) {
                pauseAllTimers();
                enterTransition(1, true, -1);
            }
            if (((keyState & 0x80000) != 0) && (gameState == 0) &&
                    ((Actor.actionState == 0) || (Actor.actionState == 3)) && (effects[11].isFinished())) {
                Actor.useSpecial(player);
            }
        }
        if (screenId == 7) {
            byte parallaxX = saveData[6];
            byte parallaxY = saveData[7];
            int scrollX = (cameraX4 >> 14) * parallaxX / 100;
            int scrollY = (cameraY2 >> 14) * parallaxY / 100;
            int savedHexValue = hexValue;
            // parallaxX and parallaxY are percentages of the camera position. Example: camera at
            // 400 pixels with parallax 50 scrolls the layer 200. hexValue is forced to 1 only for
            // this call whenever either axis is not 100, and restored after it.
            if ((hexValue > 1) && (
                    (parallaxX != 100) || (parallaxY != 100))) {
                hexValue = 1;
            }
            prepareLayers(mapData, sprites, scrollX, scrollY);
            hexValue = savedHexValue;
        }
    }

    private static void drawScene(Graphics g) {
        // Screen 4 skips the buffered scene, but the overlay is always drawn.
        if (screenId != 4) {
            drawBuffer(g);
        }
        Actor.drawOverlay(g);
    }

    private static void startLevel() {
        drawBackground();
        Actor.resetAll();
        changeState(13, 0);
    }

    static void showTextScreen() {
        changeState(16, 1);
        fillBackground(0);
        paintLines(backBuffer, hudSprites2, null, 3, 21, 0, 40, 0, 560, 330, 0, 3);
    }

    private static void showTitleScreen() {
        fillBackground(0);
        // A selection of -1 means nothing is chosen, which clears the level instead of moving to
        // state 20.
        if (Dialog.getSelection() != -1) {
            paintLines(backBuffer, hudSprites2, null, 0, 99, 0, 40, 0, 560, 330, 0, 3);
            changeState(20, 0);
        } else {
            clearLevel(true);
        }
    }
}
