import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Fixed-point scale: 1.0 is 16384 (1 << 14), so 640 pixels is 640 << 14.
 */
public final class GameCanvas extends Canvas implements Runnable {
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

    static int screenId;

    static int cameraMode2;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int attackCooldown;
    private static int cameraMaxY;
    private static int cameraMaxX;
    private static int cameraMargin;
    static boolean hideHud;
    static Actor[] enemies2;
    static Actor[] objects;
    private static Actor cameraTarget;
    private static Actor mainActor;
    private static int cursorX2;
    private static int cursorY;
    private static long frameStartTime;
    private static int camTimer;
    private static int camTarget;
    private static int bonusCount;
    private static int camFromY;
    private static int lives;
    private static int comboCount;
    private static int[] dragVector;
    static long frameDelta;
    private static short[] spawnTable;
    private static short[] colorData;
    private static short[] activeTrigger;
    private static boolean autoStart;
    private static byte[][] actorIndex;
    private static byte[] actorCounts;
    private static int maxGroup;
    private static short[][] actionTable2;
    static short[][] levelRects;

    private static byte[] flagValues;
    private static short[] flagIds;

    private static Image bufferImage;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static boolean suspended;
    private static boolean repaintPending;
    private static Sprite[] sprites;

    static int checkpointX;
    private static int elapsed;
    static int cameraX4;
    static int cameraY2;
    static int shotsFired;
    static int shotsHit;
    private static int dragX;
    private static int dragY;
    private static int hits;
    static int oldAimPad;
    private static int momentumX;
    private static int momentumY;
    private static int oldHits;

    private static byte[] script;
    private static int[] actionOffsets;
    private static byte[] actionCounts;
    private static long[] timestamps;
    private static int stackTop;
    private static int frameBase;
    private static int currentAction;
    private static int frameRemaining;
    private static int lastFlagIndex;
    private static boolean isLoading;
    private static int afterAction;
    private static RecordStore recordStore;

    /**
     * Positions are fixed point; 320 and 180 are half the 640x360 view, so a target position minus
     * these puts the target at screen centre. The offsets shotsFired/shotsHit and cursorX2/cursorY
     * are subtracted from a base position at the end.
     */
    private static void updateCamera() {
        // Modes 4 and 99 leave the camera exactly where it is.
        if (checkpointX == 4) {
            return;
        }

        if (checkpointX == 99) {
            return;
        }

        checkTriggers(cameraTarget);
        if (checkpointX == 5 || cameraTarget != null) {
            int boundX = 96 << FP_SHIFT;
            int boundY = 54 << FP_SHIFT;
            int moveAmount = 0;
            int moveAmount2 = 0;
            // Rebuilds last frame's base position plus cursor offset from the final camera value,
            // which was base minus both offsets.
            int lastX = cameraX4 + (shotsFired + cursorX2);
            int lastY = cameraY2 + (shotsHit + cursorY);
            if (checkpointX == 1 && cameraTarget.kind == 0 && (Actor.state == 7 && Actor.mode != 8 || Actor.state == 10) || oldAimPad >= 0
                    || Actor.mount != null && Actor.mount.params[7] != -1) {
                setScreen2(2);
            }

            if (checkpointX == 5) {
                cameraX4 = (lives - 320) << FP_SHIFT;
                cameraY2 = (comboCount - 180) << FP_SHIFT;
            } else if (checkpointX == 1 && cameraTarget.kind == 0) {
                momentumX = 0;
                momentumY = 0;
                int dt = (int) frameDelta;
                if (cameraMode2 == 0) {
                    if ((hits & MAP_DIR_UP) != 0) {
                        // Scrolls at 200 pixels per second: dt = 50 ms gives (10000 << 14) / 1000
                        // = 163840, i.e. 10 pixels. The product fits in an int only while dt is at
                        // most 655 ms.
                        dragY -= ((dt * 200) << FP_SHIFT) / 1000;
                    } else if ((hits & MAP_DIR_DOWN) != 0) {
                        dragY += ((dt * 200) << FP_SHIFT) / 1000;
                    }
                }
                if ((hits & MAP_DIR_LEFT) != 0) {
                    dragX += ((dt * 200) << FP_SHIFT) / 1000;
                } else if ((hits & MAP_DIR_RIGHT) != 0) {
                    dragX -= ((dt * 200) << FP_SHIFT) / 1000;
                }
                int targetX3 = cameraTarget.pos.x - (320 << FP_SHIFT);
                int targetY3 = cameraTarget.pos.y - (180 << FP_SHIFT);
                int diffX = targetX3 - dragX;
                int diffY = targetY3 - dragY;
                int dragLimitX = 0;
                int dragLimitY = 0;
                // Dead zone of about 63.6 pixels in fixed point: the camera moves only by the
                // amount the target lies beyond it.
                int maxJump = 1042022;
                int maxJump2 = 1042022;
                hits = 0;
                if (diffX > maxJump) {
                    dragX += diffX - maxJump;
                    if ((hits & MAP_DIR_RIGHT) == 0) {
                        hits |= MAP_DIR_LEFT;
                    }
                } else if (diffX < (-maxJump)) {
                    dragX += diffX + maxJump;
                    if ((hits & MAP_DIR_LEFT) == 0) {
                        hits |= MAP_DIR_RIGHT;
                    }
                }
                if (cameraMode2 == 0 && (Actor.state != 9 || Actor.facing == MAP_DIR_UP || Actor.facing == MAP_DIR_DOWN)) {
                    if (diffY > maxJump2) {
                        dragY += diffY - maxJump2;
                        if ((hits & MAP_DIR_UP) == 0) {
                            hits |= MAP_DIR_DOWN;
                        }
                    } else if (diffY < (-maxJump2)) {
                        dragY += diffY + maxJump2;
                        if ((hits & MAP_DIR_DOWN) == 0) {
                            hits |= MAP_DIR_UP;
                        }
                    }
                }
                // A new direction sharing no bit with the latched one cancels the latch instead of
                // reversing it.
                if (oldHits != 0 && hits != 0 && (oldHits & hits) == 0 && Actor.state != 2) {
                    hits = 0;
                    oldHits = 0;
                    elapsed = 0;
                }
                if (hits != 0 && Actor.state != 2) {
                    oldHits = hits;
                    elapsed = 0;
                }
                // The latched direction survives into the next frame, where the checks at the top
                // keep scrolling that way at 200 pixels per second.
                hits = oldHits;
                if (cameraMode2 == 2) {
                    dragY = cameraTarget.pos.y - (180 << FP_SHIFT);
                }
                cameraX4 = dragX;
                cameraY2 = dragY;
            } else if ((checkpointX != 2 && checkpointX != 3) || cameraTarget.kind != 0) {
                cameraX4 = cameraTarget.pos.x - (320 << FP_SHIFT);
                cameraY2 = cameraTarget.pos.y - (180 << FP_SHIFT);
            } else {
                int dt2 = (int) frameDelta;
                int maxSpeedX;
                int maxSpeedY;
                if (oldAimPad >= 0 || (Actor.mount != null && Actor.mount.params[7] != -1) || Actor.state == 10 || checkpointX == 3 || (Actor.state == 7 && Actor.mode != 2)) {
                    maxSpeedX = ((dt2 * 200) << FP_SHIFT) / 1000;
                    maxSpeedY = maxSpeedX;
                } else {
                    // Otherwise the step is capped by momentum times dt. Momentum is cleared on
                    // any axis already within reach.
                    maxSpeedX = momentumX * dt2;
                    maxSpeedY = momentumY * dt2;
                }
                int targetX2 = cameraTarget.pos.x - (320 << FP_SHIFT);
                int targetY2 = cameraTarget.pos.y - (180 << FP_SHIFT);
                int stepX = targetX2 - dragX;
                int stepY = targetY2 - dragY;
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
                    dragX += stepX;
                }
                if (stepY > 0 || stepY < 0) {
                    dragY += stepY;
                }
                cameraX4 = dragX;
                cameraY2 = dragY;
                setScreen2(1);
            }
            // Keeps the drag position in step outside mode 1, so entering mode 1 starts from the
            // current camera position rather than a stale one.
            if (checkpointX != 1) {
                dragX = cameraX4;
                dragY = cameraY2;
            }

            // The trigger area clamps the base position only; the cursor offset is taken off first
            // and added back after.
            cameraX4 -= cursorX2;
            cameraY2 -= cursorY;
            clampCameraToTrigger();

            cameraX4 += cursorX2;
            cameraY2 += cursorY;
            int dt3 = (int) frameDelta;
            switch (checkpointX) {
                case 0:
                case 5:
                    // Adding the base movement to the offset cancels it, so the shown camera stays
                    // put this frame. The offset then decays, easing the view toward the new base.
                    shotsFired += cameraX4 - lastX;
                    shotsHit += cameraY2 - lastY;
                    if (camTimer >= 0 && camTimer < camTarget) {
                        // Keeps the divisor at 1 or above even if the two timers are equal.
                        int denominator = camTarget - camTimer > 0 ? camTarget - camTimer : 1;
                        // Step = remaining pixels * dt / remaining time, so the offset reaches
                        // zero by camTarget. Example: 100 px left, dt 20, 500 ms left gives (2000
                        // << 14) / 500 = 65536, i.e. 4 px.
                        int maxSpeed = (abs(bonusCount - cameraX4 + cursorX2) >> FP_SHIFT) * dt3;
                        // Above 131071 the shift by 14 would overflow an int, so the code divides
                        // first and loses the fractional part.
                        moveAmount = maxSpeed > 131071 ? (maxSpeed / denominator) << FP_SHIFT : (maxSpeed << FP_SHIFT) / denominator;
                        int maxSpeed2 = (abs(camFromY - cameraY2 + cursorY) >> FP_SHIFT) * dt3;
                        moveAmount2 = maxSpeed2 > 131071 ? (maxSpeed2 / denominator) << FP_SHIFT : (maxSpeed2 << FP_SHIFT) / denominator;
                    } else {
                        moveAmount = abs(shotsFired);
                        moveAmount2 = abs(shotsHit);
                    }
                    camTimer += dt3;
                    // The transition ends when both offsets are zero or time runs out. Mode 5 then
                    // moves to screen 4 instead of 1.
                    if ((shotsFired == 0 && shotsHit == 0) || camTimer >= camTarget) {
                        if (checkpointX == 5) {
                            setScreen2(4);
                            break;
                        }
                        setScreen2(1);
                    }
                    break;
                case 1: {
                    int aimPad = -1;
                    if (oldAimPad >= 0) {
                        aimPad = Actor.getActionId(oldAimPad);
                        boundX = Actor.getLimitX(oldAimPad, boundX);
                        boundY = Actor.getLimitY(oldAimPad);
                        oldAimPad = -1;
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
                            shotsHit += ((dt3 * 138) << FP_SHIFT) / 1000;
                            if (abs(shotsHit) > boundY) {
                                shotsHit = boundY;
                            }
                            moveAmount = ((dt3 * 245) << FP_SHIFT) / 1000;
                        } else if (aimPad == MAP_DIR_DOWN) {
                            shotsHit -= ((dt3 * 138) << FP_SHIFT) / 1000;
                            if (abs(shotsHit) > boundY) {
                                shotsHit = -boundY;
                            }
                            moveAmount = ((dt3 * 245) << FP_SHIFT) / 1000;
                        } else if (aimPad == MAP_DIR_LEFT) {
                            shotsFired -= ((dt3 * 245) << FP_SHIFT) / 1000;
                            if (abs(shotsFired) > boundX) {
                                shotsFired = -boundX;
                            }
                            moveAmount2 = ((dt3 * 138) << FP_SHIFT) / 1000;
                        } else if (aimPad == MAP_DIR_RIGHT) {
                            shotsFired += ((dt3 * 245) << FP_SHIFT) / 1000;
                            if (abs(shotsFired) > boundX) {
                                shotsFired = boundX;
                            }
                            moveAmount2 = ((dt3 * 138) << FP_SHIFT) / 1000;
                        }
                    } else {
                        moveAmount2 = ((dt3 * 138) << FP_SHIFT) / 1000;
                        moveAmount = ((dt3 * 245) << FP_SHIFT) / 1000;
                    }
                    break;
                }
                default:
                    break;
            }

            // Each offset shrinks toward zero by its step and stops at zero rather than crossing
            // it.
            if (shotsHit > 0) {
                shotsHit = shotsHit - moveAmount2 > 0 ? shotsHit - moveAmount2 : 0;
            }
            if (shotsHit < 0) {
                shotsHit = shotsHit + moveAmount2 < 0 ? shotsHit + moveAmount2 : 0;
            }
            if (shotsFired > 0) {
                shotsFired = shotsFired - moveAmount > 0 ? shotsFired - moveAmount : 0;
            }
            if (shotsFired < 0) {
                shotsFired = shotsFired + moveAmount < 0 ? shotsFired + moveAmount : 0;
            }

            cameraX4 -= shotsFired + cursorX2;
            cameraY2 -= shotsHit + cursorY;
            if (checkpointX == 1) {
                clampCameraToTrigger();
            }
            clampCamera();
        }
    }

    private static void clampCamera() {
        if (cameraX4 < 0) {
            cameraX4 = 0;
        }
        // The upper bound is applied after the lower one. On a map narrower than 640 or shorter
        // than 360 pixels, the camera ends up negative.
        if (cameraX4 + (640 << FP_SHIFT) > getSizeX() << FP_SHIFT) {
            cameraX4 = (getSizeX() - 640) << FP_SHIFT;
        }
        if (cameraY2 < 0) {
            cameraY2 = 0;
        }
        if (cameraY2 + (360 << FP_SHIFT) > getSizeY() << FP_SHIFT) {
            cameraY2 = (getSizeY() - 360) << FP_SHIFT;
        }
    }

    /**
     * Exact inverse of advancePosition. The camera is truncated to whole pixels, so advance then
     * retreat restores pos exactly.
     */
    static void retreatPosition(Position pos, int id, boolean middleAction, int[] modAiParams) {
        if (id == 12) {
            int modK = modAiParams[11];
            int modX = modAiParams[9];
            // Id 12 scrolls x at modX percent of the camera, wrapped to the remainder modulo modK
            // (same fixed-point units) when positive. modK must be nonzero for a positive offset.
            // Example: camera 500 px, modX 50 gives 250 px; modK = 200 << 14 gives 50 px.
            int newCamY = ((cameraX4 >> FP_SHIFT) * modX / 100) << FP_SHIFT;
            int newCamY2 = 0;
            if (newCamY > 0) {
                newCamY2 = newCamY / modK;
            }
            pos.x -= newCamY - newCamY2 * modK;
            pos.y -= (cameraY2 >> FP_SHIFT) << FP_SHIFT;
            return;
        }
        pos.x -= (cameraX4 >> FP_SHIFT) << FP_SHIFT;
        pos.y -= (cameraY2 >> FP_SHIFT) << FP_SHIFT;
    }

    static void advancePosition(Position pos, int id, boolean middleAction, int[] modAiParams) {
        if (id == 12) {
            int modK = modAiParams[11];
            int modX = modAiParams[9];
            int newCamY = ((cameraX4 >> FP_SHIFT) * modX / 100) << FP_SHIFT;
            int newCamY2 = 0;
            if (newCamY > 0) {
                newCamY2 = newCamY / modK;
            }
            pos.x += newCamY - newCamY2 * modK;
            pos.y += (cameraY2 >> FP_SHIFT) << FP_SHIFT;
            return;
        }
        pos.x += (cameraX4 >> FP_SHIFT) << FP_SHIFT;
        pos.y += (cameraY2 >> FP_SHIFT) << FP_SHIFT;
    }

    /**
     * Entries are 6 shorts: x, y, width, height, size, index. data fills slots 2 onward and type
     * goes in slot 5.
     */
    private static void setTriggerEntry(int stateIndex, int minX, int minY, int[] data, int type) {
        int stateIndex2 = stateIndex * 6;
        spawnTable[stateIndex2] = (short) minX;
        spawnTable[stateIndex2 + 1] = (short) minY;
        spawnTable[stateIndex2 + 5] = (short) type;
        for (int i = 0; i < data.length; i++) {
            if (stateIndex2 + i < spawnTable.length) {
                spawnTable[stateIndex2 + 2 + i] = (short) data[i];
            }
        }
    }

    /**
     * Zones are 4 shorts: x, y, width, height.
     */
    private static void setZoneEntry(int type, int minX, int minY, int[] data) {
        int type2 = type << 2;
        colorData[type2] = (short) minX;
        colorData[type2 + 1] = (short) minY;
        for (int i = 0; i < data.length; i++) {
            if (type2 + i < colorData.length) {
                colorData[type2 + 2 + i] = (short) data[i];
            }
        }
    }

    private static void setActiveTrigger(int cx, int cy, int rewind, int pause, int size, int idx, boolean nextLevel) {
        // Only a trigger whose size slot is 0 becomes active; others are ignored here.
        if (size == 0) {
            autoStart = true;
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
        autoStart = false;
    }

    /**
     * Ordering: while a trigger is active, leave it if the actor enters a zone or its entry's size
     * slot becomes nonzero. Otherwise, outside any zone, the first trigger rectangle containing
     * the actor activates.
     */
    private static void checkTriggers(Actor actor) {
        if (actor != null) {
            int actorXpos = actor.pos.x >> FP_SHIFT;
            int actorYpos = actor.pos.y >> FP_SHIFT;
            if (autoStart) {
                if (isInsideZone(actorXpos, actorYpos)) {
                    clearActiveTrigger();
                }
                if (activeTrigger[5] >= 0) {
                    if (spawnTable[(activeTrigger[5] * 6) + 4] != 0) {
                        clearActiveTrigger();
                    }
                }
            } else {
                boolean inColor2 = isInsideZone(actorXpos, actorYpos);
                if (!inColor2) {
                    if (spawnTable != null) {
                        for (int i = 0; i < spawnTable.length; i += 6) {
                            short x1 = spawnTable[i];
                            short y1 = spawnTable[i + 1];
                            short x2 = spawnTable[i + 2];
                            short y2 = spawnTable[i + 3];
                            short size = spawnTable[i + 4];
                            short index = spawnTable[i + 5];
                            inColor2 = pointInRect(x1, y1, x1 + x2, y1 + y2, actorXpos, actorYpos);
                            if (inColor2) {
                                setActiveTrigger(x1, y1, x2, y2, size, index, true);
                                break;
                            }
                        }
                    }
                }
            }
            // Past the active trigger's bottom edge plus halfHeight, state 6 is applied. The state
            // check stops it being reapplied every frame.
            if (autoStart && actor.kind == 0 && actorYpos > activeTrigger[1] + activeTrigger[3] + Actor.halfHeight && Actor.state != 6) {
                Actor.applyState(6, actor);
            }
        }
    }

    private static boolean isInsideZone(int x, int y) {
        boolean inColor = false;
        if (colorData != null) {
            for (int i = 0; i < colorData.length; i += 4) {
                short x1 = colorData[i];
                short y1 = colorData[i + 1];
                inColor = pointInRect(x1, y1, x1 + colorData[i + 2], y1 + colorData[i + 3], x, y);
                if (inColor) {
                    break;
                }
            }
        }
        return inColor;
    }

    private static void clampCameraToTrigger() {
        if (autoStart) {
            int clipX = activeTrigger[0] << FP_SHIFT;
            int clipY = activeTrigger[1] << FP_SHIFT;
            int clipWidth = activeTrigger[2] << FP_SHIFT;
            int clipHeight = activeTrigger[3] << FP_SHIFT;
            // The usable view is the 640x360 screen minus the dragVector insets.
            int viewWidth = 640 - dragVector[2];
            int viewHeight = 360 - dragVector[3];
            int viewWidth2 = viewWidth << FP_SHIFT;
            int viewHeight2 = viewHeight << FP_SHIFT;
            // When the view is at least as tall as the area, it is centred. The bottom-edge clamp
            // runs last and wins over the top one.
            if (viewHeight2 >= clipHeight) {
                cameraY2 = clipY + ((clipHeight - viewHeight2) >> 1);
            }
            if (cameraY2 < clipY) {
                cameraY2 = clipY;
            }
            if (cameraY2 + viewHeight2 > clipY + clipHeight) {
                cameraY2 = (clipY + clipHeight) - viewHeight2;
            }
            // Horizontally, a wider area clamps the camera inside it; a narrower one is centred.
            if (viewWidth2 < clipWidth) {
                if (cameraX4 < clipX) {
                    cameraX4 = clipX;
                } else if (cameraX4 + viewWidth2 > clipX + clipWidth) {
                    cameraX4 = (clipX + clipWidth) - viewWidth2;
                }
            } else {
                cameraX4 = clipX + ((clipWidth - viewWidth2) >> 1);
            }
        }
    }

    /**
     * actorCounts must already hold each group's size. The counts are reset to 0 after sizing so
     * they can serve as fill cursors.
     */
    private static void allocateActorIndex() {
        actorIndex = new byte[maxGroup + 1][];
        for (int groupId = 0; groupId <= maxGroup; groupId++) {
            actorIndex[groupId] = new byte[actorCounts[groupId]];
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
                for (int i2 = 0; i2 < actorCounts[id]; i2++) {
                    if (!Actor.isFinished(enemies2[actorIndex[id][i2]])) {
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
        for (int i = 0; i < actionTable2.length; i++) {
            if (pointInRect(actionTable2[i][0], actionTable2[i][1], actionTable2[i][0] + actionTable2[i][2], actionTable2[i][1] + actionTable2[i][3], pos.x >> FP_SHIFT, pos.y >> FP_SHIFT)) {
                // A matching rectangle whose right edge is at or left of x = 16 yields -1 without
                // checking later rectangles.
                if (actionTable2[i][0] + actionTable2[i][2] <= 16) {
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
        actionOffsets = new int[counts[0]];
        actionCounts = new byte[counts[0]];
        timestamps = new long[10];
        stackTop = -1;
        int flagCount;
        flagIds = new short[flagCount = counts[5]];
        flagValues = new byte[flagCount];
        for (int i = 0; i < flagCount; i++) {
            flagIds[i] = -1;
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
                        entryId = readShort2(data, pos);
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
                                flagIds[counts[5]] = (short) counts[0];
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

    private static void pushFlag() {
        // Frames pack base in bits 32 and up, remaining count in bits 16-31 and action in bits
        // 0-15, so the last two must fit in 16 bits. Pops until a frame with actions left.
        while (stackTop >= 0 && frameRemaining == 0) {
            frameBase = (int) (timestamps[stackTop] >> 32);
            frameRemaining = (int) ((timestamps[stackTop] >> 16) & 65535);
            currentAction = (int) (timestamps[stackTop] & 65535);
            stackTop--;
        }
    }

    /**
     * Walks each action of the entry (op byte, length byte, length*2 payload bytes). Returns false
     * on any opcode of 170 or above; an entry with no actions returns true.
     */
    static boolean canApplyFlag(int flagIndex) {
        int script2 = actionOffsets[flagIndex];
        int byteCode = actionCounts[flagIndex];
        int i = script[script2] & 255;
        while (true) {
            int type = i;
            if (byteCode <= 0) {
                return true;
            }
            if (type >= 170) {
                return false;
            }
            byteCode--;
            if (byteCode > 0) {
                script2 += (script[script2 + 1] << 1) + 2;
                i = script[script2] & 255;
            }
        }
    }

    static boolean runFlagSearch(int flagId) {
        isLoading = false;
        afterAction = 0;
        return searchFlagsFrom(flagId);
    }

    static void runFlagSearchWith(int id, int firstAction) {
        afterAction = firstAction;
        isLoading = false;
        searchFlagsFrom(id);
    }

    /**
     * Replaces the current frame without pushing it; pushed frames stay on the stack.
     */
    private static boolean searchFlagsFrom(int id) {
        currentAction = id;
        frameBase = actionOffsets[id];
        frameRemaining = actionCounts[id];
        return runScript();
    }

}
