import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static long frameTime;
    static long frameDelta;
    private static int[] scratchInts;
    static int keyState;
    private static int[] flags;
    private static boolean paused;
    public static int lastKeyCode;
    private static boolean running;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean inputLocked;
    private static boolean isGameOver;
    private static boolean btnMenuHeld;
    private static int menuCursor;
    static int screenId;
    static int gameState;
    static int cameraMode2;
    static Position[] effects;
    private static int[] cheatCodes;
    private static int coinCount;
    private static Sprite activeSprite;
    private static int enemyCount;
    private static boolean hasTarget;
    private static int flagBits;
    private static Actor currentActor;
    private static int lastMenu;
    private static int cameraMinX;
    private static boolean isCharging;
    private static boolean enabledFlag;
    private static int cameraMinY;
    private static boolean introDone;
    private static int[] menuChoices;
    private static int[] offsetY;
    private static int cameraMaxY;
    private static int sceneId;
    static boolean hideHud;
    private static boolean fadeOut;
    private static int scrollY;
    static Actor[] actors;
    static Actor[] enemies;
    private static Actor[] bullets2;
    private static Actor[] enemies3;
    private static Actor[] actors4;
    static Actor[] enemies2;
    static Actor[] objects;
    static Actor[] actors2;
    static Actor[] bullets;
    static int[][] actorPaths;
    static Actor player;
    static short[][] tileMap;
    private static byte[] saveData;
    static byte[] actionTable;
    static int checkpointX;
    private static short[][] actionTable2;
    private static byte[] script;
    private static int[] actionOffsets;
    private static byte[] actionCounts;
    private static int stackTop;
    private static int frameBase;
    private static int currentAction;
    private static int frameRemaining;
    private static boolean finished;
    private static int eventId;
    private static boolean isLoading;
    private static int afterAction;
    private static byte[] audioBuffer;
    private static byte[] pathXs;
    private static byte[] colBuf;
    private static byte[] channelVolume;
    private static byte[] channelPan;
    private static int channels;
    private static int audioPos;
    private static Palette renderer;
    private static short[][] tileAttrs2;
    private static InputStream resourceStream;
    private static RecordStore saveStore;

    // Runs the current script command; returns true once the script step has finished.
    private static boolean runScript2() {
        boolean stepFinished = false;
        // While loading or on screen 2 the script is skipped: every waiting command reports done
        // at once and only the bookkeeping below runs.
        boolean skipping = isLoading || screenId == 2;
        // Each step is an unsigned opcode byte, then a byte giving the number of 16-bit arguments,
        // then the arguments themselves.
        int opcode = script[frameBase] & 0xff;
        int args = frameBase + 2;
        boolean done;
        switch (opcode) {
            case 170:
                {
                    // wait until the given actor has finished its animation
                    if (!skipping) {
                        short type = readShort(script, args);
                        short index = readShort(script, args + 2);
                        Actor actor = getActor(type, index);
                        done = actor == null || actor.position.isAnimationDone();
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
                        if (currentActor != null) {
                            // Effect 6 is switched to animation 3 once, then just advanced on
                            // later frames.
                            if (effects[6].state != 3) {
                                effects[6].setAnimation(3);
                            } else {
                                effects[6].animate();
                            }
                        }
                        // coinCount is the stage: 0 waits, 1 takes input, 2 closes.
                        switch (coinCount) {
                            case 0:
                                // With flag 0x10 set, stage 0 holds until the lastMenu timer
                                // reaches 300 and is then freed; otherwise it moves on at once.
                                if ((flagBits & 0x10) != 0) {
                                    if (isTimerReady(lastMenu, 300)) {
                                        freeTimer(lastMenu);
                                        lastMenu = -1;
                                        coinCount = 1;
                                    }
                                    break;
                                }
                                coinCount = 1;
                                break;
                            case 1:
                                // A key in mask 0x820 starts charging. After cameraMinY has
                                // counted five more frames, the next check either bumps enemyCount
                                // or, when hasTarget is set, moves to stage 2.
                                if ((keyState & 0x820) != 0) {
                                    if (!isCharging) {
                                        isCharging = true;
                                        resetTimer(lastMenu);
                                    } else if (cameraMinY >= 5) {
                                        cameraMinY = 0;
                                        if (!hasTarget) {
                                            enemyCount++;
                                            isCharging = false;
                                        } else {
                                            coinCount = 2;
                                            enemyCount = 0;
                                            isCharging = false;
                                            enabledFlag = true;
                                        }
                                    }
                                }
                                if (isCharging) {
                                    effects[2].animate();
                                    cameraMinY++;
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
                            currentActor = null;
                            introDone = false;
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
                    resolveScene();
                }
                // Finishes only while checkpointX is 1 or 4.
                done = checkpointX == 1 || checkpointX == 4;
                break;
            case 174:
                {
                    if (!skipping) {
                        boolean axisFinished = false;
                        for (int axis = 0; axis < 3; axis++) {
                            if (menuChoices[axis] > 0) {
                                int delta = (int) frameDelta;
                                // The step is the per-axis speed times the frame time. menuChoices
                                // holds the distance still to travel on that axis.
                                cameraMaxY = offsetY[axis] * delta;
                                if (Actor.pushAxis(player, axis, cameraMaxY)) {
                                    axisFinished = true;
                                    menuChoices[axis] = 0;
                                    offsetY[axis] = 0;
                                } else {
                                    // Remaining distance shrinks by the step's magnitude and is
                                    // clamped at zero, which ends that axis.
                                    menuChoices[axis] -= abs(cameraMaxY);
                                    if (menuChoices[axis] < 0) {
                                        menuChoices[axis] = 0;
                                        axisFinished = true;
                                        offsetY[axis] = 0;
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
                    if (fadeOut) {
                        limit = 180;
                    }
                    // Grows 5 per frame up to 42, or 180 when fadeOut is set. From 0 it reaches 42
                    // on the ninth frame (45 clamped).
                    if ((scrollY += 5) >= limit) {
                        scrollY = limit;
                        done = true;
                    } else {
                        done = false;
                    }
                    break;
                }
            case 177:
                {
                    // Shrinks 5 per frame. The HUD is shown again only once it reaches 0.
                    if ((scrollY -= 5) <= 0) {
                        scrollY = 0;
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
                        boolean elapsed = isTimerReady(eventId, delay);
                        if (elapsed) {
                            freeTimer(eventId);
                            eventId = -1;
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
                        if (cameraMode2 == 2) {
                            int route = walker.vars[21];
                            // Positions carry 14 fractional bits: >> 14 gives pixels and / 16
                            // gives the tile.
                            arrived = route / 16 == (walker.position.x >> 14) / 16;
                        } else {
                            int route = walker.vars[21];
                            // Otherwise vars[21] is a route slot, and -1 means no route, which
                            // counts as arrived.
                            if (route >= 0) {
                                int routeCol = currentRouteX(route) / 16;
                                int routeRow = currentRouteY(route) / 16;
                                int px = walker.position.x >> 14;
                                int py = walker.position.y >> 14;
                                // The route advances only once the walker stands in the tile of
                                // its current step.
                                if (routeCol == px / 16 && routeRow == py / 16) {
                                    if (arrived = advanceRoute(route)) {
                                        // On completion the slot is returned to the pool and the
                                        // actor's link cleared.
                                        freeRoute(route);
                                        walker.vars[21] = -1;
                                    } else {
                                        int lookAhead;
                                        // Steers toward the step four ahead, clamped to the last
                                        // step. At step 2 of 5 that gives 6, clamped to 4.
                                        if ((lookAhead = (channelVolume[route] & 0xff) + 4) >= (channelPan[route] & 0xff)) {
                                            lookAhead = (channelPan[route] & 0xff) - 1;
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
                                            Actor.updateFacing(walker.position);
                                        }
                                    }
                                }
                                if (!arrived) {
                                    aimActorAt(walker, currentRouteX(route) << 14, currentRouteY(route) << 14, 22, 23, 0);
                                }
                            } else {
                                arrived = true;
                            }
                        }
                        if (!arrived) {
                            int delta = (int) frameDelta;
                            // Speed vars scale as v * 100 * delta / 1000. With v = 5 and delta =
                            // 40 that gives 20 fixed-point units.
                            int stepX = walker.vars[22] * 100 * delta / 1000;
                            int stepY = 0;
                            // Vertical movement applies only in camera mode 0.
                            if (cameraMode2 == 0) {
                                stepY = walker.vars[23] * 100 * delta / 1000;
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
                    frameBase += 2 + (script[frameBase + 1] << 1);
                }
                stepFinished = beginStep();
            } else {
                // A skipped action is not marked complete.
                if (!skipping) {
                    completeAction(currentAction);
                }
                // At the end of an action, resume a caller script if one is stacked; otherwise the
                // script ends and the state resets.
                if (stackTop >= 0) {
                    popScript();
                    stepFinished = beginStep();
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
                afterScriptPrimary();
            } else if (afterAction == 2) {
                afterScriptSecondary();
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
                    actor = actors4[index];
                    break;
                case 2:
                    actor = enemies3[index];
                    break;
                case 3:
                    actor = enemies2[index];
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
        // For type 4 the index selects a tile whose column and row are stored in tileAttrs2.
        if (type == 4) {
            setTileState(tileAttrs2[index][0], tileAttrs2[index][1], state);
            return;
        }
        Actor actor;
        if ((actor = getActor(type, index)) != null) {
            setActorState(actor, state, 0, 0);
        }
    }

    // Compares an actor variable and jumps to the target action when the condition is met.
    static boolean jumpIfActorVar(int type, int index, int var, int compare, int value, int jumpWhen, int target) {
        boolean jumped = false;
        boolean matches = false;
        // Type and index must resolve to an actor.
        int current = getActor(type, index).vars[var];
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
            frameBase = actionOffsets[target];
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
        if (actor.vars[22] > -1 && actor.vars[23] > -1 && (target = getActor(actor.vars[23], actor.vars[22])) != null) {
            releaseActor(actor);
            actor.position.x = target.position.x;
            actor.position.y = target.position.y;
            refreshActor(actor, false);
        }
    }

    // Searches a path on a 20x11 tile window around the start; returns the route slot or -1.
    private static int findRoute(int fromX, int fromY, int dir, int toX, int toY) {
        int route = -1;
        // channels counts free route slots, and audioPos caps this at three searches.
        if (channels > 0 && audioPos < 3) {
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
                        audioBuffer[cell++] = 1;
                    } else {
                        audioBuffer[cell++] = 0;
                    }
                }
                for (int col = right; col < paddedRight; col++) {
                    audioBuffer[cell++] = 1;
                }
            }
            for (int row = bottom; row < paddedBottom; row++) {
                for (int col = left; col < paddedRight; col++) {
                    audioBuffer[cell++] = 1;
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
            if (audioBuffer[endX + (paddedRight - left) * endY] == 1) {
                audioBuffer[endX + (paddedRight - left) * endY] = 0;
            }
            renderer.findPath(startX, startY, dir, endX, endY);
            audioPos++;
            int length;
            if ((length = renderer.pathLength()) > 0) {
                // Takes the first slot of four whose step count is zero. With none free, the pool
                // is zeroed and -1 returned.
                for (route = 0; channelPan[route] > 0 && route < 4; route++) {}
                if (route < 4) {
                    channelVolume[route] = 0;
                    channels--;
                    int first = 0;
                    // A slot holds 8 steps. Longer paths keep indices length-1 down to length-8,
                    // e.g. length 11 keeps 10..3.
                    if (length > 8) {
                        first = length - 8;
                    }
                    channelPan[route] = (byte) (length - first);
                    int slot = route << 3;
                    for (int step = length - 1; step >= first; step--) {
                        pathXs[slot] = (byte) (left + renderer.stepX(step));
                        colBuf[slot] = (byte) (top + renderer.stepY(step));
                        slot++;
                    }
                } else {
                    channels = 0;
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
        return ((colBuf[(route << 3) + step] & 0xff) << 4) + 8;
    }

    private static int currentRouteX(int route) {
        int x = -1;
        int step;
        // channelVolume holds the slot's current step index.
        if ((step = channelVolume[route] & 0xff) >= 0) {
            x = routeX(route, step);
        }
        return x;
    }

    private static int currentRouteY(int route) {
        int y = -1;
        int step;
        if ((step = channelVolume[route] & 0xff) >= 0) {
            y = routeY(route, step);
        }
        return y;
    }

    // Moves to the next step of the route; returns true when the route is complete.
    private static boolean advanceRoute(int route) {
        // channelPan holds the step count. A finished route wraps back to step 0 but keeps its
        // slot until freeRoute.
        channelVolume[route]++;
        if ((channelVolume[route] & 0xff) >= (channelPan[route] & 0xff)) {
            channelVolume[route] = 0;
            return true;
        }
        return false;
    }

    static void freeRoute(int route) {
        if (route >= 0) {
            // A zero step count marks the slot free for findRoute; -1 is ignored.
            channelPan[route] = 0;
            channels++;
        }
    }

    private static void setLowFlags(Actor actor, int value) {
        // Replaces only the low 16 bits of vars[18]: 0x00030005 with 0x12 gives 0x00030012.
        actor.vars[18] = actor.vars[18] & ~0xffff | value & 0xffff;
    }

    private static int getLowFlags(Actor actor) {
        return actor.vars[18] & 0xffff;
    }

    static void addHighFlags(Actor actor, int value) {
        // Only bits above the low 16 are added; the low half of value is dropped.
        actor.vars[18] |= value & ~0xffff;
    }
}
