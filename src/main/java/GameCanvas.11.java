import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static long lastTime;
    private static boolean stateFlag;
    private static Image bufferImage;
    static int sortMode;
    static Region[] regions;
    static Position[] positions;
    private static short[] shortTable;
    static Actor[] actors;
    private static short[][][] tileMap;
    static byte[] regionIndex;
    private static int drawCount;
    private static Actor[] drawList;
    static int movingCount;
    private static int specialCount;
    static Actor[] movingList;
    static int kindZeroCount;
    static Actor[] kindZeroList;
    static int kind50Count;
    static Actor[] kind50List;
    private static int highlightCount;
    private static Actor[] highlightList;
    private static int extraCount;
    private static Actor[] extraList;
    private static short[] auxShorts;
    static Actor focusActor;

    private static void markRegionTiles(boolean[][] marks, Actor[] list, int layer) {
        for (int i = 0; i < list.length; i++) {
            Actor actor = list[i];
            int index = layerIndex(actor);
            if (actor.kind != 10 && actor.kind != 11 && actor.kind != 12 && actor.kind != 13 && actor.kind != 15
                    && actor.kind != 20 && actor.kind != 17) {
                if (actor.kind == 30) {
                    int target = actor.params[4];
                    // Layers are numbered 30 + params[1]. Kinds 30 and 21 take that number from
                    // the target actor they point to, not from their own params.
                    if (layer == 30 + actors[target].params[1]) {
                        Region region = regions[regionIndex[layer]];
                        markTilesByLink(marks[index], region, actor.params[6], -1);
                        markTilesByLink(marks[index], region, actor.params[7], -1);
                    }
                } else if (actor.kind == 34) {
                    if (layer == 30 + actor.params[1]) {
                        Region region = regions[regionIndex[layer]];
                        markTilesByLink(marks[index], region, actor.params[2], -1);
                    }
                } else if (actor.kind == 21) {
                    int target = actor.params[0];
                    if (layer == 30 + actors[target].params[1]) {
                        Region region = regions[regionIndex[layer]];
                        markTilesByLink(marks[index], region, actor.params[10], -1);
                    }
                } else if (actor.kind == 61) {
                    if (layer == 30 + actor.params[1]) {
                        Region region = regions[regionIndex[layer]];
                        // Only this link passes the actor's own layer index instead of -1.
                        markTilesByLink(marks[index], region, actor.params[5], index);
                        markTilesByLink(marks[index], region, actor.params[10], -1);
                        markTilesByLink(marks[index], region, actor.params[11], -1);
                    }
                } else if (actor.kind == 62) {
                    if (layer == 30 + actor.params[1]) {
                        Region region = regions[regionIndex[layer]];
                        markTilesByLink(marks[index], region, actor.params[9], -1);
                        markTilesByLink(marks[index], region, actor.params[10], -1);
                        markTilesByLink(marks[index], region, actor.params[11], -1);
                        markTilesByLink(marks[index], region, actor.params[12], -1);
                    }
                } else if (actor.kind == 63 && layer == 30 + actor.params[1]) {
                    Region region = regions[regionIndex[layer]];
                    markTilesByLink(marks[index], region, actor.params[8], -1);
                    markTilesByLink(marks[index], region, actor.params[9], -1);
                    markTilesByLink(marks[index], region, actor.params[10], -1);
                    markTilesByLink(marks[index], region, actor.params[11], -1);
                }
            } else {
                int actorLayer = 30 + actor.params[1];
                // Kind 26 in params[0] is skipped. The marks.length check keeps marks[index] from
                // being read on an empty array.
                if (actor.params[0] != 26 && layer == actorLayer && marks.length > 0) {
                    Region region = regions[regionIndex[layer]];
                    // A non-negative params[4] marks tiles by index; otherwise params[5] is used
                    // as a link.
                    if (actor.params[4] >= 0) {
                        markTilesByIndex(marks[index], region, actor.params[4], -1);
                    } else {
                        markTilesByLink(marks[index], region, actor.params[5], -1);
                    }
                }
            }
        }
    }

    private static int getMapRows() {
        if (tileMap != null && tileMap[0] != null) {
            return convertRows(tileMap[0].length);
        }
        return 0;
    }

    private static int getMapColumns() {
        if (tileMap != null && tileMap[0] != null) {
            // This assumes tileMap[0][0] exists once tileMap[0] does.
            return convertColumns(tileMap[0][0].length);
        }
        return 0;
    }

    private static void resetDrawLists(boolean clear) {
        drawCount = 0;
        movingCount = 0;
        specialCount = 0;
        kindZeroCount = 0;
        kind50Count = 0;
        extraCount = 0;
        highlightCount = 0;
        // Counts are always reset. Clearing the slots also drops the references the lists held.
        if (clear) {
            for (int i = 0; i < drawList.length; i++) {
                drawList[i] = null;
            }
            for (int i = 0; i < movingList.length; i++) {
                movingList[i] = null;
            }
            for (int i = 0; i < kindZeroList.length; i++) {
                kindZeroList[i] = null;
            }
            for (int i = 0; i < kind50List.length; i++) {
                kind50List[i] = null;
            }
            for (int i = 0; i < highlightList.length; i++) {
                highlightList[i] = null;
            }
            for (int i = 0; i < extraList.length; i++) {
                extraList[i] = null;
            }
        }
    }

    static void addToDrawList(Actor actor) {
        // Once 110 actors are listed, later calls change nothing, not even the actor's sortKey.
        if (drawCount < 110) {
            if (actor.kind == 5) {
                actor.sortKey = computeSortKey(actor, actor.params[40]);
            } else {
                actor.sortKey = computeSortKey(actor, sortMode);
            }
            // Kind 21 still gets a sort key but never enters drawList. It may still be added to
            // movingList.
            if (actor.kind != 21) {
                drawList[drawCount++] = actor;
            }
            // Kinds 5, 62, 87 and linked kind 21 go to movingList; all other kinds are checked for
            // the smaller lists.
            if (actor.kind != 5 && (actor.kind != 21 || !Actor.isLinked(actor)) && actor.kind != 62 && actor.kind != 87) {
                if (actor.kind == 0) {
                    if (kindZeroCount < 15) {
                        kindZeroList[kindZeroCount++] = actor;
                        return;
                    }
                    return;
                }
                if (actor.kind == 50) {
                    if (kind50Count < 20) {
                        if (actor.params[21] != 0) {
                            kind50List[kind50Count++] = actor;
                            return;
                        }
                        // The actor was already stored at drawCount - 1. This decrement takes it
                        // back out of the counted range, so a kind 50 actor with params[21] == 0
                        // is not drawn.
                        drawList[drawCount--] = null;
                        return;
                    }
                    return;
                }
                // Highlighted means: kind 15 or 1 with params[8] == 1, kind 61 with params[13] ==
                // 1, or kind 13 when Actor.isFlagged holds.
                boolean highlighted = !((actor.kind != 15 && actor.kind != 1 || actor.params[8] != 1)
                        && (actor.kind != 61 || actor.params[13] != 1)
                        && (actor.kind != 13 || !Actor.isFlagged(actor)));
                if (highlighted && highlightCount < 20) {
                    highlightList[highlightCount++] = actor;
                }
            } else {
                // Each side list has its own cap (15, 20, 20, 40). Past it the actor is left out
                // of that list, but it stays in drawList.
                if (movingCount < 40) {
                    movingList[movingCount++] = actor;
                }
                if (actor.kind == 5) {
                    // specialCount counts kind 5 actors even after movingList is full.
                    specialCount++;
                    return;
                }
            }
        }
    }

    // Mode 0 orders by row then column; other modes order by layer then column.
    private static int computeSortKey(Actor actor, int mode) {
        int key;
        if (mode == 0) {
            if ((actor.kind != 10 && actor.kind != 11 && actor.kind != 13 && actor.kind != 17 || actor.params[7] != 1)
                    && (actor.kind != 15 || actor.params[15] != 1)) {
                if (actor.kind == 16 && actor.params[3] >= 0) {
                    Actor owner = actors[actor.params[3]];
                    // Positions carry 14 fraction bits, so >> 14 gives the whole cell. The key is
                    // row * 64 + column; y = 10 and x = 3 give 643. Row order holds only while
                    // columns stay below 64. The + 1 puts the child just after its owner.
                    key = (owner.position.y >> 14 << 6) + (owner.position.x >> 14) + 1;
                } else if (actor.kind == 302 && actor.params[3] == 1 || actor.kind == 63) {
                    // Here the row counts only twice, and params[9] is added as an offset.
                    key = (actor.position.y >> 14 << 1) + (actor.position.x >> 14) + actor.params[9];
                } else if (actor.kind == 0) {
                    key = Actor.baseSortKey(actor);
                } else if (actor.kind == 21 && actor.params[9] <= 0 && actor.params[19] == 1) {
                    Actor owner = actors[actor.params[0]];
                    // This also overwrites the owner's sortKey, as a side effect on another actor.
                    owner.sortKey = owner.position.x >> 14;
                    key = owner.position.x >> 14;
                } else if (actor.kind == 69) {
                    key = Actor.customSortKey(actor);
                } else {
                    key = (actor.position.y >> 14 << 6) + (actor.position.x >> 14);
                }
            } else {
                // Adding 360 rows and 640 columns pushes these actors past the ordinary keys of
                // normal rows, so they sort last.
                key = ((actor.position.y >> 14) + 360 << 6) + (actor.position.x >> 14) + 640;
            }
        } else {
            int drawLayer;
            if (actor.kind != 10 && actor.kind != 11 && actor.kind != 12 && actor.kind != 13 && actor.kind != 17) {
                if (actor.kind == 15) {
                    if (actor.params[15] == 1) {
                        drawLayer = 11;
                    } else {
                        drawLayer = actor.params[12];
                    }
                } else if (actor.kind == 50) {
                    drawLayer = actor.params[10];
                } else if (actor.kind != 62 && actor.kind != 63) {
                    if (actor.kind == 16 && actor.params[3] >= 0) {
                        Actor owner = actors[actor.params[3]];
                        if (owner.params[7] == 1) {
                            drawLayer = 11;
                        } else {
                            drawLayer = owner.params[8];
                        }
                    } else if (actor.kind == 0) {
                        drawLayer = 5;
                    } else if (actor.kind == 301) {
                        drawLayer = 6;
                    } else if (actor.kind == 303) {
                        drawLayer = 8;
                    } else if (actor.kind == 5) {
                        drawLayer = actor.params[9];
                    } else if (actor.kind != 1 && actor.kind != 3) {
                        if (actor.kind == 69) {
                            drawLayer = actor.params[1];
                        } else if (actor.kind == 302) {
                            drawLayer = actor.params[9];
                        } else {
                            drawLayer = 1;
                        }
                    } else {
                        drawLayer = actor.params[15];
                    }
                } else {
                    drawLayer = actor.params[4];
                }
            } else if (actor.params[7] == 1) {
                drawLayer = 11;
            } else {
                drawLayer = actor.params[8];
            }
            // The layer weighs 1024 per step; layer 5 at column 100 gives 5220. Columns of 1024 or
            // more would run into the next layer.
            key = (drawLayer << 10) + (actor.position.x >> 14);
        }
        return key;
    }

    // Quicksort of the draw list by sort key.
    private static void sortDrawList(int low, int high) {
        int left = low;
        int right = high;
        // The parse is (left + right) >> 1, so the pivot is the middle slot. The range must hold
        // at least one entry (low <= high) and every slot in it must be non-null.
        int pivot = drawList[left + right >> 1].sortKey;
        while (true) {
            if (left < high && drawList[left].sortKey < pivot) {
                left++;
                continue;
            }
            for (; right > low && drawList[right].sortKey > pivot; right--) {}
            if (left <= right) {
                Actor swap = drawList[left];
                drawList[left] = drawList[right];
                drawList[right] = swap;
                left++;
                right--;
            }
            if (left >= right) {
                if (low < right) {
                    sortDrawList(low, right);
                }
                if (high > left) {
                    sortDrawList(left, high);
                }
                return;
            }
        }
    }

    private static void addVisible(Actor[] list, int count) {
        if (list != null) {
            for (int i = 0; i < count; i++) {
                int y = list[i].position.y >> 14;
                int size;
                if (list[i].kind != 10 && list[i].kind != 15) {
                    size = 50;
                } else {
                    // Kinds 10 and 15 use a larger box. When params[4] == 14 the test point moves
                    // 60 up.
                    size = 80;
                    if (list[i].params[4] == 14) {
                        y -= 60;
                    }
                }
                // An always-visible kind 5 skips the screen test. Kind 16 passes only with
                // params[4] == 1.
                if (list[i].kind == 5 && Actor.isAlwaysVisible(list[i])
                        || (list[i].kind != 16 || list[i].params[4] == 1) && isVisible(list[i].position.x >> 14, y, size, size)) {
                    addToDrawList(list[i]);
                }
            }
        }
    }
}
