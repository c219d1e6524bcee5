import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static long lastUpdateTime;
    private static int[] tempValues;
    static int sceneIndex;
    private static int[] tempBuffer;
    private static boolean paused;
    public static int frameCounter;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean needsRepaint;
    private static boolean inputLocked;
    private static boolean menuOpen;
    private static boolean levelLoaded;
    private static int shakeTimer;
    static int gameState;
    static int levelLayout;
    static TextBlock[] textBlocks;
    private static TextBlock[] dialogTexts;
    static AnimObject[] hudSprites;
    private static int dialogScroll;
    private static int dialogTextId;
    private static int dialogParam;
    private static TextBlock[] shownTexts;
    private static int dialogLine;
    private static TextBlock dialogCurrentText;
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
    static Actor[] allActors;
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
    static Actor player;
    static short[][] levelData;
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
    private static boolean dialogOpen;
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
    private static InputStream resourceStream;
    private static RecordStore recordStore;
    private static Hashtable resourceCache;

    // Runs script actions until one of them waits or ends the step; opcodes of 170 and above end the step.
    private static boolean runScript() {
        // Arguments begin two bytes after the opcode; the byte in between holds the argument
        // count.
        int opcode = scriptData[scriptPos] & 0xff;
        int argPos = scriptPos + 2;
        boolean finished = false;
        boolean waiting = false;
        // Game state 2 counts as skipping. Completion is then not recorded, and dialog, meters,
        // sound, transition playback and walked moves are left out or replaced by instant
        // placement.
        boolean skipping = scriptSkipping || gameState == 2;
        while (scriptRemaining > 0 && opcode < 170) {
            switch (opcode) {
                case 110:
                    scrollCamera(readShort(scriptData, argPos), readShort(scriptData, argPos + 2),
                            readShort(scriptData, argPos + 4), readShort(scriptData, argPos + 6));
                    break;
                case 111:
                    {
                        short side = readShort(scriptData, argPos);
                        short offset = readShort(scriptData, argPos + 2);
                        if (scriptActor != null) {
                            // Positions are fixed point with 14 fraction bits. >> 14 gives whole
                            // units, and + 8 adds half of a 16-unit tile. Side 0 puts the player
                            // 16 units up and side 2 puts it 16 units left. Side 1 adds params[3]
                            // tiles to y and side 3 adds params[2] tiles to x, both only for type
                            // 15. The offset moves along the chosen edge in tiles.
                            int x = (scriptActor.body.x >> 14) + 8;
                            int y = (scriptActor.body.y >> 14) + 8;
                            if (side == 0) {
                                x += offset << 4;
                                y -= 16;
                            } else if (side == 1) {
                                x += offset << 4;
                                if (scriptActor.type == 15) {
                                    y += scriptActor.params[3] << 4;
                                }
                            } else if (side == 2) {
                                x -= 16;
                                y += offset << 4;
                            } else if (side == 3) {
                                if (scriptActor.type == 15) {
                                    x += scriptActor.params[2] << 4;
                                }
                                y += offset << 4;
                            }
                            player.body.setPosition(x, y);
                        }
                        break;
                    }
                case 112:
                    {
                        short group = readShort(scriptData, argPos);
                        short id = readShort(scriptData, argPos + 2);
                        short value = readShort(scriptData, argPos + 4);
                        Actor actor;
                        if ((actor = findActor(group, id)) != null) {
                            actor.params[6] = value;
                            actor.params[8] = 1;
                        }
                        break;
                    }
                case 113:
                    {
                        short index = readShort(scriptData, argPos);
                        short value = readShort(scriptData, argPos + 2);
                        // The target param depends on object type: 22 uses params[5], 23 uses
                        // params[3], 26 uses params[1]. Other types ignore the value.
                        switch (levelObjects[index].type) {
                            case 22:
                                levelObjects[index].params[5] = value;
                                break;
                            case 23:
                                levelObjects[index].params[3] = value;
                                break;
                            case 26:
                                levelObjects[index].params[1] = value;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 114:
                    {
                        short index = readShort(scriptData, argPos);
                        short value = readShort(scriptData, argPos + 2);
                        int paramIndex;
                        // Type 34 stores the value in params[3] and all other types in params[0].
                        // Type 23 then recalculates its params.
                        switch (levelObjects[index].type) {
                            case 34:
                                paramIndex = 3;
                                break;
                            default:
                                paramIndex = 0;
                                break;
                        }
                        levelObjects[index].params[paramIndex] = value;
                        switch (levelObjects[index].type) {
                            case 23:
                                Actor.updateParams(levelObjects[index].params);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 115:
                    {
                        short index = readShort(scriptData, argPos);
                        short param = readShort(scriptData, argPos + 2);
                        short value = readShort(scriptData, argPos + 4);
                        Actor actor;
                        if ((actor = characters[index]) != null) {
                            actor.params[param] = value;
                            // Setting param 8 on an actor whose params[11] is nonzero also manages
                            // its sound channel in params[18], where -1 means none. Value 1
                            // acquires a channel if it has none; any other value releases it. In
                            // both cases params[11] becomes 1.
                            if (param == 8 && actor.params[11] != 0) {
                                if (value == 1) {
                                    actor.params[11] = 1;
                                    if (actor.params[18] < 0) {
                                        actor.params[18] = acquireChannel();
                                    }
                                    break;
                                }
                                actor.params[11] = 1;
                                if (actor.params[18] >= 0) {
                                    releaseChannel(actor.params[18]);
                                    actor.params[18] = -1;
                                }
                            }
                        }
                        break;
                    }
                case 116:
                    {
                        short index = readShort(scriptData, argPos);
                        short param = readShort(scriptData, argPos + 2);
                        short amount = readShort(scriptData, argPos + 4);
                        characters[index].params[param] += amount;
                        break;
                    }
                case 118:
                    {
                        short group = readShort(scriptData, argPos);
                        short id = readShort(scriptData, argPos + 2);
                        short x = readShort(scriptData, argPos + 4);
                        short y = readShort(scriptData, argPos + 6);
                        short targetGroup = readShort(scriptData, argPos + 8);
                        short targetId = readShort(scriptData, argPos + 10);
                        short side = readShort(scriptData, argPos + 12);
                        boolean linked = readShort(scriptData, argPos + 16) == 1;
                        Actor actor = findActor(group, id);
                        if (actor != null) {
                            // these types have to leave the active list while they are moved
                            boolean reactivate = actor.type == 15 || actor.type == 10 || actor.type == 11
                                    || actor.type == 12 || actor.type == 13 || actor.type == 17 || actor.type == 5;
                            if (reactivate) {
                                if (actor.type == 5) {
                                    setActorFrozen(actor, 1);
                                } else {
                                    deactivateActor(actor);
                                }
                            }
                            if (actor.type == 0) {
                                Actor.setFollowTarget(null);
                            }
                            if (targetGroup == 4) {
                                short pointX = waypoints[targetId][0];
                                short pointY = waypoints[targetId][1];
                                actor.body.setPosition(pointX, pointY);
                            } else if (targetGroup >= 0 && targetId >= 0) {
                                Actor target;
                                if ((target = findActor(targetGroup, targetId)) != null) {
                                    actor.body.x = target.body.x;
                                    actor.body.y = target.body.y;
                                    if (side == 1) {
                                        // 16384 is 1 << 14, one whole unit in fixed point. The
                                        // actor lands one unit right of the target for side 1 and
                                        // one unit left for any other side.
                                        actor.body.x += 16384;
                                    } else {
                                        actor.body.x -= 16384;
                                    }
                                    if (linked && actor.type == 15) {
                                        actor.params[22] = targetId;
                                        actor.params[23] = targetGroup;
                                    }
                                }
                            } else {
                                // Converts tile coordinates to the tile centre: tile 3 gives (3 <<
                                // 4) + 8 = 56.
                                actor.body.setPosition((x << 4) + 8, (y << 4) + 8);
                            }
                            // An unlinked type 15 has params 22 and 23 cleared to -1, so it keeps
                            // no link from an earlier move.
                            if (!linked && actor.type == 15) {
                                actor.params[22] = -1;
                                actor.params[23] = -1;
                            }
                            // Actors taken out above are put back after the move. Type 5 is
                            // unfrozen instead and leaves the case there.
                            if (reactivate) {
                                if (actor.type == 5) {
                                    setActorFrozen(actor, 0);
                                    break;
                                }
                                activateActor(actor, true);
                                Actor.addToList(activeActors, actor);
                            }
                        }
                        break;
                    }
                case 119:
                    playEffect(readShort(scriptData, argPos), readShort(scriptData, argPos + 2),
                            readShort(scriptData, argPos + 4));
                    break;
                case 121:
                    waiting = runWaitAction(1, readShort(scriptData, argPos + 12), readShort(scriptData, argPos),
                            readShort(scriptData, argPos + 2), readShort(scriptData, argPos + 4),
                            readShort(scriptData, argPos + 6), readShort(scriptData, argPos + 8));
                    break;
                case 122:
                    waiting = runWaitAction(0, 0, readShort(scriptData, argPos), readShort(scriptData, argPos + 2),
                            readShort(scriptData, argPos + 4), readShort(scriptData, argPos + 6),
                            readShort(scriptData, argPos + 8));
                    break;
                case 123:
                    {
                        short param = readShort(scriptData, argPos);
                        short value = readShort(scriptData, argPos + 2);
                        player.params[param] = value;
                        if (param == 1) {
                            applyPlayerStats(player);
                        }
                        break;
                    }
                case 124:
                    {
                        short index = readShort(scriptData, argPos);
                        short first = readShort(scriptData, argPos + 2);
                        short second = readShort(scriptData, argPos + 4);
                        if (index >= 0) {
                            Actor.setDestination(movers[index], first, second);
                        }
                        break;
                    }
                case 125:
                    {
                        short id = readShort(scriptData, argPos);
                        short param = readShort(scriptData, argPos + 2);
                        short value = readShort(scriptData, argPos + 4);
                        Actor actor;
                        if ((actor = findActor(2, id)) != null) {
                            actor.params[param] = value;
                            // Same channel handling as for characters, limited to type 15, with
                            // params[9] set to 1 instead.
                            if (actor.type == 15 && param == 8 && actor.params[11] != 0) {
                                if (value == 1) {
                                    actor.params[9] = 1;
                                    if (actor.params[18] < 0) {
                                        actor.params[18] = acquireChannel();
                                    }
                                    break;
                                }
                                actor.params[9] = 1;
                                if (actor.params[18] >= 0) {
                                    releaseChannel(actor.params[18]);
                                    actor.params[18] = -1;
                                }
                            }
                        }
                        break;
                    }
                case 126:
                    if (scriptActor != null) {
                        scriptActor.params[8] = 0;
                    }
                    break;
                case 129:
                    {
                        short param = readShort(scriptData, argPos);
                        short amount = readShort(scriptData, argPos + 2);
                        player.params[param] += amount;
                        break;
                    }
                case 135:
                    {
                        short count = readShort(scriptData, argPos);
                        // A wave holds at most ten slots.
                        if (count > 10) {
                            count = 10;
                        }
                        waveCounts[0] = (byte) count;
                        break;
                    }
                case 136:
                    {
                        short slot = readShort(scriptData, argPos);
                        short type = readShort(scriptData, argPos + 2);
                        short delay = readShort(scriptData, argPos + 4);
                        short size = readShort(scriptData, argPos + 6);
                        short option = readShort(scriptData, argPos + 8);
                        waveTypes[0][slot] = (byte) type;
                        waveProgress[0][slot] = 0;
                        waveDelays[0][slot] = (short) delay;
                        waveSizes[0][slot] = (byte) size;
                        waveOptions[0][slot] = (byte) option;
                        break;
                    }
                case 137:
                    {
                        int total = 0;
                        int count = waveCounts[0] & 0xff;
                        for (int i = 0; i < count; i++) {
                            total += waveSizes[0][i] & 0xff;
                        }
                        // Stores the square of the summed slot sizes and the sum itself; sizes 2,
                        // 3 and 4 give 81 and 9. The slot table, its count and each active actor's
                        // params[21] are then reset for the new wave.
                        waveTotals[0][1] = total * total;
                        waveTotals[0][2] = total;
                        for (int i = 0; i < waveSlots.length; i++) {
                            waveSlots[i] = -1;
                        }
                        waveSlotCount = 0;
                        for (int i = 0; i < activeActors.length; i++) {
                            activeActors[i].params[21] = -1;
                        }
                        break;
                    }
                case 138:
                    {
                        short item;
                        Actor.unlockItem(item = readShort(scriptData, argPos));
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
                    Actor.lockItem(readShort(scriptData, argPos));
                    break;
                case 140:
                    {
                        Actor.addStat(player, readShort(scriptData, argPos), readShort(scriptData, argPos + 2) << 14);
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
                    levelFlags[0] = 1;
                    break;
                case 145:
                    {
                        short index = readShort(scriptData, argPos);
                        short mode = readShort(scriptData, argPos + 2);
                        if (index >= 0) {
                            Actor actor = switchables[index];
                            switch (mode) {
                                case 0:
                                    deactivateActor(actor);
                                    break;
                                case 1:
                                    activateActor(actor, false);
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
                        if ((group = readShort(scriptData, argPos + 4)) < 0) {
                            short id = readShort(scriptData, argPos);
                            short behavior = readShort(scriptData, argPos + 2);
                            Actor actor;
                            if ((actor = findActor(3, id)) != null) {
                                Actor.setBehavior(actor, behavior);
                            }
                            break;
                        }
                        short behavior = readShort(scriptData, argPos + 2);
                        // index++ starts the next search after the last match; nextInGroup returns
                        // -1 when none is left.
                        for (int index = nextInGroup(group, 0); index > -1; index++, index = nextInGroup(group, index)) {
                            Actor.setObjectState(levelObjects[index], behavior);
                        }
                        for (int i = 0; i < groupSizes[group]; i++) {
                            // groupMembers holds indexes into activeActors, and groupSizes[group]
                            // of them are used.
                            Actor.setBehavior(activeActors[groupMembers[group][i]], behavior);
                        }
                        break;
                    }
                case 149:
                    Actor.setAction(0, player);
                    if (readShort(scriptData, argPos + 2) == 0) {
                        nextLevelId = readShort(scriptData, argPos);
                        setGameState(15, 0);
                        setTransition(5);
                    } else {
                        switchScreen(12, true, -1);
                    }
                    // Returns at once without counting the action down, so neither the stack
                    // handling nor the completion branch at the end runs.
                    return true;
                case 151:
                    {
                        short index = readShort(scriptData, argPos);
                        short variant = readShort(scriptData, argPos + 2);
                        if (index >= 0) {
                            Actor.setVariant(toggleables[index], variant);
                        }
                        break;
                    }
                case 152:
                    Actor.setAction(19, player);
                    break;
                case 153:
                    Actor.setAction(readShort(scriptData, argPos), player);
                    break;
                case 156:
                    {
                        short layer = readShort(scriptData, argPos);
                        short value = readShort(scriptData, argPos + 2);
                        // Each layer has six shorts, and this sets the fifth; layer 2 writes index
                        // 16. The layer is rebuilt so the change takes effect.
                        tileLayerParams[layer * 6 + 4] = (short) value;
                        rebuildLayer(tileLayerActor);
                        break;
                    }
                case 157:
                    // Skipping drops only the playback. Completing a transition (158) is not
                    // gated, so a skipped script still leaves the object in its end state.
                    if (!skipping) {
                        Actor.playTransition(levelObjects[readShort(scriptData, argPos)]);
                    }
                    break;
                case 158:
                    Actor.completeTransition(levelObjects[readShort(scriptData, argPos)]);
                    break;
                case 159:
                    {
                        short index = readShort(scriptData, argPos);
                        short param = readShort(scriptData, argPos + 2);
                        short value = readShort(scriptData, argPos + 4);
                        // The index is checked against the array length, and negative params are
                        // ignored.
                        if (index < carriables.length && param >= 0) {
                            carriables[index].params[param] = value;
                            // Clearing param 11 on the carried actor lets it go. During action 21
                            // with sub-action 4 to 7 only the grab state is reset; otherwise the
                            // player drops it.
                            if (param == 11 && value == 0 && Actor.heldActor == carriables[index]) {
                                if (Actor.currentAction == 21 && (Actor.currentSubAction == 5 || Actor.currentSubAction == 7
                                        || Actor.currentSubAction == 4 || Actor.currentSubAction == 6)) {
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
                        short index = readShort(scriptData, argPos);
                        short mode = readShort(scriptData, argPos + 2);
                        if (index >= 0) {
                            Actor actor = toggleables[index];
                            switch (mode) {
                                case 0:
                                    deactivateActor(actor);
                                    break;
                                case 1:
                                    activateActor(actor, false);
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
            // A waiting action leaves scriptPos and scriptRemaining unchanged, so the same action
            // is dispatched again.
            if (!waiting) {
                scriptRemaining--;
                boolean isCall = opcode == 120;
                // Opcode 120 has no case in the switch; it is the call handled here. When the last
                // action of a called script finishes, the stack entry is popped to resume the
                // caller. With an empty stack scriptRemaining stays at 0, the loop ends and the
                // completion branch below runs.
                if (scriptRemaining <= 0 && !isCall) {
                    if (actionStackTop >= 0) {
                        if (!skipping) {
                            markScriptDone(scriptId);
                        }
                        popAction();
                    }
                } else {
                    if (scriptRemaining > 0) {
                        // Each action is a 2-byte header (opcode, then argument count) followed by
                        // that many 16-bit arguments, so an action with 3 arguments advances
                        // scriptPos by 8.
                        scriptPos += 2 + (scriptData[scriptPos + 1] << 1);
                    }
                    if (isCall) {
                        // remember where to continue after the called script
                        if (actionStackTop < 9) {
                            actionStackTop++;
                            // Packs the return point into one long: scriptPos in the high 32 bits,
                            // the remaining action count in bits 16 to 31 and the script id in the
                            // low 16. For scriptPos 300, 5 actions left and id 7 this is 300L <<
                            // 32 | 5 << 16 | 7.
                            actionStack[actionStackTop] = (long) scriptPos << 32 | (scriptRemaining & 0xffff) << 16 | scriptId & 0xffff;
                        } else {
                            System.out.println("WARNING: Action stack size GameObjInteractionsDefs.k_ACTIONSSTACK_LEN is too small");
                        }
                        short calledId;
                        // argPos still points at the call's own arguments because it is only
                        // refreshed further down. scriptPos has already moved past the call, so
                        // the pushed entry resumes at the following action.
                        scriptId = calledId = readShort(scriptData, argPos);
                        scriptPos = scriptOffsets[calledId];
                        scriptRemaining = scriptLengths[calledId];
                    }
                }
            }
            waiting = false;
            if (scriptRemaining > 0) {
                opcode = scriptData[scriptPos] & 0xff;
                argPos = scriptPos + 2;
            }
        }
        // Opcodes from 170 up run once here and are not counted down, so runScript does not
        // advance past them. The step ends with sub-state 1 and false is returned.
        if (scriptRemaining > 0) {
            switch (opcode) {
                case 170:
                    {
                        // A fourth argument of 1 becomes mode 0, and any other value becomes -1.
                        int mode = readShort(scriptData, argPos + 6) == 1 ? 0 : -1;
                        scrollCamera(readShort(scriptData, argPos), readShort(scriptData, argPos + 2),
                                readShort(scriptData, argPos + 4), mode);
                        break;
                    }
                case 171:
                    if (!skipping) {
                        short show = readShort(scriptData, argPos + 18);
                        // Cleared first so the dialog stays closed when the tenth argument is not
                        // 1.
                        dialogOpen = false;
                        if (show == 1) {
                            short textId = readShort(scriptData, argPos);
                            int param;
                            // A negative value falls back to scriptActor.params[3], so scriptActor
                            // must be set in that case.
                            if ((param = readShort(scriptData, argPos + 2)) < 0) {
                                param = scriptActor.params[3];
                            }
                            int portrait = readShort(scriptData, argPos + 4);
                            short speakerIndex = readShort(scriptData, argPos + 12);
                            int speakerId = portrait;
                            dialogSpeaker = null;
                            // Speaker order: -1 means the script's actor, then an explicit
                            // character index, then the player if the id equals its params[6],
                            // then the first character whose params[4] matches. No match leaves no
                            // speaker.
                            if (speakerId == -1) {
                                dialogSpeaker = scriptActor;
                            } else if (speakerIndex > -1) {
                                dialogSpeaker = characters[speakerIndex];
                            } else if (player.params[6] != speakerId) {
                                for (int i = 0; i < characters.length; i++) {
                                    if (characters[i].params[4] == speakerId) {
                                        dialogSpeaker = characters[i];
                                        break;
                                    }
                                }
                            } else {
                                dialogSpeaker = player;
                            }
                            if (dialogSpeaker != null) {
                                hudSprites[6].setAnimation(3);
                            }
                            if (portrait < 0) {
                                portrait = scriptActor.params[4];
                            }
                            dialogAutoClose = readShort(scriptData, argPos + 10) == 1;
                            TextBlock[] texts = dialogTexts;
                            shownTexts = texts;
                            dialogLine = 0;
                            dialogTextId = textId;
                            dialogParam = param;
                            dialogCurrentText = null;
                            dialogCharPos = 0;
                            dialogPortrait = portrait;
                            dialogSpeed = 2;
                            dialogDone = false;
                            dialogTyping = true;
                            dialogTimer = 0;
                            dialogScroll = 0;
                            dialogFlags = 0;
                            // The base speed of 2 is halved to 1 or doubled to 4 by the portrait's
                            // third entry. A value of 3 instead sets flag 0x10 and holds a voice
                            // channel.
                            switch (portraitInfo[dialogPortrait][2]) {
                                case 1:
                                    dialogSpeed >>= 1;
                                    break;
                                case 2:
                                    dialogSpeed <<= 1;
                                    break;
                                case 3:
                                    dialogFlags |= 0x10;
                                    if (dialogVoiceChannel == -1) {
                                        dialogVoiceChannel = acquireChannel();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            int lineHeight = 1 + scaleValue(textMetric(textBlocks[20], 3, 0));
                            hudSprites[2].setAnimation(1);
                            layoutText(textBlocks[0], 2);
                            dialogBoxHeight = 48;
                            int[] bounds = getBounds(hudSprites[2]);
                            // The box is right-aligned on a 640-wide area and raised above the
                            // bottom edge at 360 by 48 + 20 + 18 plus one text line. A line height
                            // of 13 puts it at y 261.
                            hudSprites[2].setPosition(640 - (bounds[2] - bounds[0]), 360 - dialogBoxHeight - 20 - 18 - lineHeight);
                            texts[0].setStyle(4);
                            dialogVisible = true;
                            dialogOpen = true;
                        }
                    }
                    break;
                case 173:
                    playEffect(readShort(scriptData, argPos), readShort(scriptData, argPos + 2),
                            readShort(scriptData, argPos + 4));
                    break;
                case 174:
                    if (!skipping) {
                        short index = readShort(scriptData, argPos);
                        short amount = readShort(scriptData, argPos + 2);
                        // Values and steps are in 14-bit fixed point. The step spreads the raw
                        // amount over 500 parts, so an amount of 10 gives (10 << 14) / 500 = 327.
                        meterValues[index] += scaleValue(amount) << 14;
                        meterSteps[index] = (amount << 14) / 500;
                    }
                    break;
                case 176:
                    {
                        short large = readShort(scriptData, argPos);
                        short setTarget = readShort(scriptData, argPos + 2);
                        short opening = readShort(scriptData, argPos + 4);
                        letterboxLarge = large == 1;
                        letterboxActive = true;
                        if (opening == 0) {
                            letterboxOpening = false;
                        } else {
                            letterboxOpening = true;
                        }
                        if (setTarget == 1) {
                            // The target is reset only when the second argument is 1: 180 for the
                            // large bar, 42 otherwise.
                            letterboxTarget = letterboxLarge ? 180 : 42;
                        }
                        break;
                    }
                case 180:
                    if (!skipping) {
                        // Without a channel this action only acquires one and plays nothing;
                        // playback happens only when a channel is already held.
                        if (scriptChannel < 0) {
                            scriptChannel = acquireChannel();
                            break;
                        }
                        playChannel(scriptChannel);
                    }
                    break;
                case 184:
                    {
                        Actor actor = player;
                        short point = readShort(scriptData, argPos);
                        short targetX = waypoints[point][0];
                        // Layout 2 moves only along x. Waypoints are in whole units, compared with
                        // body.x >> 14 and shifted back to fixed point for the walk.
                        if (levelLayout == 2) {
                            if (skipping) {
                                actor.body.setX(targetX);
                                break;
                            }
                            actor.params[21] = targetX;
                            Actor.setAction(1, actor);
                            int facing = Actor.facing;
                            // Facing becomes 1032 when the target is to the left and 4112 when it
                            // is to the right; an equal x keeps the current facing.
                            if (targetX < actor.body.x >> 14) {
                                facing = 1032;
                            } else if (targetX > actor.body.x >> 14) {
                                facing = 4112;
                            }
                            if (facing != Actor.facing) {
                                Actor.setFacing(facing);
                                Actor.applyFacing(actor.body);
                            }
                            walkActorTo(actor, targetX << 14, 22, 23, 0);
                            break;
                        }
                        short targetY = waypoints[point][1];
                        if (skipping) {
                            actor.body.setPosition(targetX, targetY);
                            break;
                        }
                        // Channels in params[48] of active actors are stopped only while pathState
                        // is 0.
                        for (int i = 0; pathState == 0 && i < activeActors.length; i++) {
                            if (activeActors[i].params[48] >= 0) {
                                stopChannel(activeActors[i].params[48]);
                                activeActors[i].params[48] = -1;
                            }
                        }
                        actor.params[21] = findPath(actor.body.x >> 14, actor.body.y >> 14, Actor.facing, targetX, targetY);
                        // A negative result means no path was found, and the player is placed on
                        // the waypoint directly.
                        if (actor.params[21] < 0) {
                            actor.body.setPosition(targetX, targetY);
                            break;
                        }
                        Actor.setAction(1, actor);
                        break;
                    }
                default:
                    break;
            }
            setGameState(gameState, 1);
        } else {
            if (!skipping) {
                markScriptDone(scriptId);
            }
            setGameState(gameState, 0);
            finished = true;
            scriptRunning = false;
            if (scriptEndMode == 1) {
                returnToMap();
            } else if (scriptEndMode == 2) {
                reloadLevel();
            }
        }
        return finished;
    }
}
