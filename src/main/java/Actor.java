import javax.microedition.lcdui.Graphics;

/**
 * A game object built from a level record: the player (kind 0), NPCs and switches (1, 15), grouped
 * enemies (5), enemies (10-13, 17, 20), objects (22-36), platforms (50), decals and coins (61-63),
 * regions (66, 67) and bullets (69). params is the record's parameter array, kept as the same array
 * the loader passes in. Positions are 18.14 fixed point (position.x >> 14 gives pixels).
 * The statics hold the player's action state and the level-wide object state GameCanvas shares.
 *
 * The player (kind 0): playerState is the action: 0 free (stand or walk), 1 the scripted walk
 * (script op 184), 3 getting up after the power move, 4 attack (key 5 or the touch attack button),
 * 6 dead, 10 special move (right soft key), 11 charging the power move (key 0 held;
 * GameCanvas.startPowerCharge/updatePowerCharge), 18 the power-move dash (GameCanvas.tryStartPowerDash/
 * updatePowerDash). Its animation is ANIM_xxx + the facing index (up 0, down 1, left 2, right 3); the
 * anchor is the middle of the feet. The map stops the player's feet box (boxWidth x halfHeight
 * above the anchor) on the SOLID flags.
 */
public class Actor {
    int[] params;
    Position position;
    int kind;
    int state;
    short id;
    Position anchor;
    int sortKey;
    // Kind 50: its own cell grid (tile set frames, [column][row]) and the collision map made from
    // it, both made by setFrames.
    private short[][] cells;
    private short[][] trail;
    // Shorts of the 51/52 record that follows a kind 50 record (readScript), or null.
    private short[] script;
    // Kind 50: start of its run (pixels) and its direction on the run (1 out, -1 back).
    private int originX, originY, runDir = 1;
    // Kind 50: its move since updateGroup last moved its group (position units). Kind 15 on a
    // platform: the platform group (params[20]) setGroup put it in, else -1.
    private int shiftX, shiftY;
    private int group = -1;
    // Kinds 10-12: HP left and time of the last hit taken; kinds 10-12, 17 and 69: ms since the last
    // touch that hurt the player. A spawned grouped enemy: the spawner (kind 29) that holds it back.
    private int hp = FOE_HP, hurtAt = -1000, cool;
    private Actor spawner;

    // Player action, sub-action, equipped mode, facing (258 up, 16388 down, 1032 left, 4112 right)
    // and map layer (0 or 1).
    static int playerState;
    static int playerSubState;
    static int mode;
    static int facing = 16388;
    static int variant;
    // Queued move direction and the current move (direction keys, speed in fixed point px/s).
    static int comboKeys;
    static int moveTimer;
    private static int moveDir;
    private static int moveSpeed;
    private static boolean solid = true;
    // Level options and unlocked items: the level's 201 record sets them on a new game, the
    // settings record (record 5: bytes 8, 9 and the short at 10) keeps them for Continue.
    static int flagBits;
    static int modeA = 2;
    static int modeB = -1;
    static int itemCharge;
    static Actor heldActor;
    static Actor mount;
    static Actor lastHit;
    static boolean contactHit;
    // Target area of the special action, tested with inArea.
    static int areaX, areaY, areaWidth, areaHeight, areaFlag;
    // Player hit box in pixels: x offset from the position, width, and half the height.
    static int boxOffset;
    static int boxWidth;
    static int halfHeight;
    static int heightOffset;
    // Runtime actors, returned by buildList (GameCanvas.actors): the kind 34 objects (initSlots).
    static Actor[] registry = new Actor[32];
    private static int registryCount;
    static Object sharedBuffer;
    // Tile sets used by platforms besides the two map layers, and their sprites.
    static byte[] memberIds = new byte[0];
    static Sprite[] spriteTable = new Sprite[0];
    static int timerId = -1;
    static int trackTimer;
    static int trackX;
    static int trackY;
    private static int[] defaults;
    private static int nextId;
    private static long startTime;

    // Stat ids of getStat/addStat: 0 HP, 1 charge, 2 energy; max slots (-1 = no max).
    private static final int[] STAT_SLOTS = {13, 14, 15};
    private static final int[] STAT_MAX = {17, -1, 18};

    // Player animations, each followed by its other three facings.
    static final int ANIM_STAND = 20, ANIM_WALK = 24, ANIM_ATTACK = 28, ANIM_CHARGE = 32, ANIM_DASH = 36,
            ANIM_SPECIAL = 40, ANIM_GETUP = 48, ANIM_DEAD = 52;
    // Map flags that stop the player: walls (2, and outside the map), blocks (8, 128, 512), enemy
    // areas (16) and kind 13 objects (1024).
    static final int SOLID = 1690;
    // Walk and dash speeds in fixed point pixels per second; the dash is GameCanvas.startDashMotion's.
    static final int WALK_SPEED = 96 << 14;
    // Reach of the attack in front of the feet box and radius of the special move, in pixels.
    static final int ATTACK_REACH = 24;
    static final int SPECIAL_RADIUS = 80;
    // Enemy HP points the attack (and the dash) and the special move take.
    static final int ATTACK_DAMAGE = 1, SPECIAL_DAMAGE = 3;
    // Energy the special move needs and costs (the power move needs more than this too).
    static final int SPECIAL_COST = 10 << 14;
    // Whether the current move was stopped by the map.
    private static boolean moveBlocked;

    Actor(short id, int type, short x, short y, int[] params) {
        this.id = id;
        this.kind = type;
        this.params = params;
        position = new Position(null, x, y, null);
        if (type == 0 && params.length > 9) {
            // params[7] and params[9] are the player's width and height in tiles.
            boxWidth = params[7] << 4;
            boxOffset = boxWidth >> 1;
            halfHeight = params[9] << 3;
        }
    }

    // ---- A. creation, registry, level load and unload ----

    // Type 21 and 30 records: the paired kind 20 actor in enemies. params is copied because the
    // caller overwrites slots 0 and 1 (type 21) or 4 and 5 (type 30), and writes slot 9 of the copy.
    static Actor createSlot(int x, int y, int[] params) {
        return new Actor((short) -1, 20, (short) x, (short) y, copyOf(params, 10));
    }

    private static int[] copyOf(int[] src, int minLength) {
        // The copy is never shorter than src, and the added slots are 0. Example: 6 slots with a
        // minimum of 10 give slots 6-9 as 0.
        int[] copy = new int[Math.max(src.length, minLength)];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }

    // Type 5 record -> runtime params: the record slots plus the AI slots GameCanvas.moveActor uses.
    static int[] makeData(int[] recordParams, boolean grouped) {
        // The copy is padded to 49 slots so slot 48 exists. Slots 16 (down) and 44 are set only
        // when the record is too short to hold them. Slots 21-23 and 48 are always reset to -1.
        int[] p = copyOf(recordParams, 49);
        if (recordParams.length <= 16) {
            p[16] = 16388;
        }
        p[21] = -1;
        p[22] = -1;
        p[23] = -1;
        if (recordParams.length <= 44) {
            p[44] = -1;
        }
        p[48] = -1;
        return p;
    }

    // Type 29 spawner record -> runtime params (slots up to 19 are read).
    static int[] prepareParams(int[] recordParams) {
        return copyOf(recordParams, 20);
    }

    // Spawner (kind 29) params: [0]/[1] sprite of what it spawns, [3] their enemy template, [4] how
    // many of them count toward the level goal, [5] how many it spawns, [6] radius (px) within which
    // the player sets it off, [7] ms between spawns, [9] group key (GameCanvas.isGroupClear); [18]
    // spawned so far, [19] time of the last spawn. Its grouped enemies are made here, at its place,
    // and appended to the grouped list; they stay out (state 0) until it spawns them.
    static Actor[] spawnGroup(int spawnerIndex, Actor[] grouped, int x, int y, int[] sp, int maxId) {
        // The new enemies take ids after maxId. Example: 3 grouped, sp[5] 2, maxId 40 give ids 41
        // and 42. Each template record faces left (1032) with slot 13 set to 1.
        Actor[] list = new Actor[grouped.length + sp[5]];
        System.arraycopy(grouped, 0, list, 0, grouped.length);
        for (int i = grouped.length; i < list.length; i++) {
            int[] rec = {sp[0], sp[1], 0, sp[3], -1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1032};
            list[i] = new Actor((short) (maxId + 1 + i - grouped.length), 5, (short) x, (short) y, makeData(rec, true));
            // register reads spawner, and it keeps every enemy that has one at state 0.
            list[i].spawner = GameCanvas.objects[spawnerIndex];
        }
        return list;
    }

    static int readScript(Actor a, int scriptIndex, byte[] levelData, int pos) {
        int next;
        // The byte at pos is only looked at here. It is consumed only for a 51/52 record: a tag
        // byte, a count byte, then that many big-endian shorts. Example: 51, 2, 0x01, 0x02, 0x00,
        // 0x05 gives {258, 5} and moves pos on by 6.
        if (pos < levelData.length && (next = levelData[pos] & 0xff) >= 51 && next <= 52) {
            pos++;
            int scriptLength = levelData[pos++] & 0xff;
            a.script = new short[scriptLength];
            for (int i = 0; i < scriptLength; i++, pos += 2) {
                a.script[i] = (short) ((levelData[pos] & 0xff) << 8 | levelData[pos + 1] & 0xff);
            }
        }
        return pos;
    }

    // Type 27: the counting pass skips no extra bytes after the params, so none are read here.
    static int readArgs(byte[] levelData, int pos, Actor obj) {
        return pos;
    }

    static void setDefaults(int[] params) {
        defaults = params;
    }

    static void initLinks(Actor obj) {
    }

    // A kind 34 object (the object kind with a sprite) is also a runtime actor: buildList puts it in
    // GameCanvas.actors, which are updated, drawn and have their frames marked (markRegionTiles).
    static void initSlots(Actor obj) {
        registry[registryCount++] = obj;
    }

    static int allocId() {
        return ++nextId;
    }

    static Actor[] buildList() {
        // The copy is a snapshot; registrations made later do not appear in it.
        Actor[] list = new Actor[registryCount];
        System.arraycopy(registry, 0, list, 0, registryCount);
        return list;
    }

    static void addToList(Actor[] list, Actor a) {
        // A duplicate is never added. When the list has no free (null) slot, the actor is left
        // out.
        for (int i = 0; i < list.length; i++) {
            if (list[i] == a) {
                return;
            }
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] == null) {
                list[i] = a;
                return;
            }
        }
    }

    static void resetAll() {
        // This restarts the elapsedTime clock. The -1000 starting hit times then still pass the
        // 300 ms test at once.
        startTime = System.currentTimeMillis();
        nextId = 0;
        registryCount = 0;
        playerState = 0;
        playerSubState = 0;
        comboKeys = 0;
        moveDir = 0;
        moveSpeed = 0;
        solid = true;
        heldActor = null;
        mount = null;
        lastHit = null;
        contactHit = false;
    }

    static int elapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    static void finish() {
    }

    // -1 equips the level's default item (modeA, set by the level's 201 record).
    static void setDefaultMode(int m) {
        mode = m >= 0 ? m : modeA;
    }

    static void resolveObjects(Actor[] objects) {
    }

    static void resolveCoins(Actor[] coins) {
    }

    // startGame, once the waypoint table is final: a platform with a waypoint (params[6], an index
    // since remapAll) starts there, at the start of its path.
    static void prepareActors(Actor[] scripted) {
        for (int i = 0; i < scripted.length; i++) {
            int w = scripted[i].params[6];
            if (w >= 0) {
                scripted[i].position.setPosition(GameCanvas.getWaypointValue(w, 0), GameCanvas.getWaypointValue(w, 1));
            }
        }
    }

    static void prepareDebris(Actor[] debris) {
    }

    static void prepareCoins(Actor[] coins) {
    }

    static void resetEnemy(Actor enemy) {
        enemy.state = 0;
    }

    // Grouped enemy runtime slots: 28 HP left, 29 ms since its last strike, 31 time of the last
    // hit it took (elapsedTime). Template (stat group params[3]) columns: 3 HP, 6 damage (player
    // HP points), 7 wake radius (px), 8 ms between strikes, 9 strike reach (px), 20 speed (px/s),
    // 30-34 area (GameCanvas.markAreaBlocked).
    static final int E_HP = 28, E_COOL = 29, E_HURT = 31;
    // Ring table of the chase AI (GameCanvas.moveActor): one ring, its width (px), how many
    // weights it holds, the detection radius added to 16 px, and the ms a left ring stays taken.
    static final int RING_WIDTH = 24, RING_CAPACITY = 4, DETECT_RADIUS = 40, RING_RELEASE = 500;

    // A grouped enemy waits (state 4: spawned, not moving) until the player comes within its wake
    // radius, then chases (5); one saved as defeated stays out (0).
    static void register(Actor grouped) {
        int[] p = grouped.params;
        // A saved defeat, or a spawner holding the enemy back, keeps it out. Otherwise it waits.
        grouped.state = isFinished(grouped) || grouped.spawner != null ? 0 : 4;
        p[E_HP] = GameCanvas.getUnsignedShort(p[3], 3);
        p[E_COOL] = 0;
        p[E_HURT] = -1000;
        // Slot 13 at 0 or below becomes 1, and slot 30 at 0 becomes 60.
        if (p[13] <= 0) {
            p[13] = 1;
        }
        if (p[30] == 0) {
            p[30] = 60;
        }
    }

    // Fills the attack-ring tables startGame allocated (type 0 is the only ring group used).
    static void finishRegister() {
        GameCanvas.slotCounts[0] = 1;
        GameCanvas.slotWidth[0][0] = RING_WIDTH;
        GameCanvas.slotCapacity[0][0] = RING_CAPACITY;
        GameCanvas.slotOccupancy[0][0] = 0;
        GameCanvas.slotReleaseDelay[0][0] = RING_RELEASE;
        GameCanvas.ringRadius[0][2] = DETECT_RADIUS;
    }

    static void refreshShared() {
    }

    void dispose(boolean full) {
        // Kinds 1 and 15 keep a timer handle in params[18].
        if ((kind == 1 || kind == 15) && params != null && params[18] >= 0) {
            GameCanvas.freeTimer(params[18]);
            params[18] = -1;
        }
        anchor = null;
        trail = null;
    }

    static void disposeAll(Actor[] list, boolean full) {
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null) {
                    list[i].dispose(full);
                }
            }
        }
    }

    static void resetShared(boolean full) {
        heldActor = null;
        mount = null;
        lastHit = null;
        registryCount = 0;
        defaults = null;
        // A reload (not full) keeps the level's sprites, and the platforms' tile sets with them.
        for (int i = 0; full && i < spriteTable.length; i++) {
            spriteTable[i] = null;
        }
    }

    static void clearCache() {
        sharedBuffer = null;
    }

    static void stopTimers() {
        timerId = -1;
    }

    // Platform tile sets other than the two map layers; memberIds lists every platform tile set.
    static int countExtras(int layer0Kind, int layer1Kind) {
        // Each platform tile set is counted once. Example: platforms on sets 3, 3 and 7, with
        // layer 0 on set 3 and layer 1 on set 5, give memberIds {3, 7} and one extra.
        byte[] ids = new byte[GameCanvas.platformList == null ? 0 : GameCanvas.platformList.length];
        int idCount = 0;
        int extras = 0;
        for (int i = 0; i < ids.length; i++) {
            byte set = (byte) GameCanvas.platformList[i].params[0];
            int k = 0;
            while (k < idCount && ids[k] != set) {
                k++;
            }
            if (k == idCount) {
                ids[idCount++] = set;
                if ((set & 0xff) != layer0Kind && set != layer1Kind) {
                    extras++;
                }
            }
        }
        memberIds = new byte[idCount];
        System.arraycopy(ids, 0, memberIds, 0, idCount);
        // A fresh, empty sprite table is made, one slot per memberIds entry, in the same order
        // (findSlot).
        spriteTable = new Sprite[idCount];
        return extras;
    }

    static int findSlot(int setId) {
        for (int i = 0; i < memberIds.length; i++) {
            // The & 0xff lets set ids 128-255 match.
            if ((memberIds[i] & 0xff) == setId) {
                return i;
            }
        }
        return -1;
    }

    static Sprite getSprite(int setId) {
        int slot = findSlot(setId);
        return slot < 0 ? null : spriteTable[slot];
    }

    // Marks the frames used by the cells of the actors of the list with tile set setKind and
    // palette slot, as markLayerFrames does for the map layer.
    static void markActors(Actor[] list, int setKind, int slot, Sprite sprite, byte[] marks) {
        for (int i = 0; i < list.length; i++) {
            // An actor is marked only when both its tile set and its palette slot match.
            if (list[i].params[0] == setKind && list[i].params[2] == slot) {
                GameCanvas.markLayerFrames(list[i].cells, sprite, sprite.groupStart != null, marks);
            }
        }
    }

    /**
     * This is the index of the next actor from "from" on with this tile set and a different
     * palette slot. When there is none, the result is list.length.
     */
    static int findActor(int slot, Actor[] list, int from, int setKind) {
        for (int i = from; i < list.length; i++) {
            if (list[i].params[0] == setKind && list[i].params[2] != slot) {
                return i;
            }
        }
        return list.length;
    }

    static void reset(Actor[] scripted) {
    }

    // Page step {18,10}, after the level map and collision types: each platform's cell grid is map
    // params[1] of pack mapPack (entries 2n and 2n+1, read as loadMapLayers reads the level map), and its
    // collision map is built from the types of its tile set params[0] in pack tileSetPack (entry 2n+1), as
    // op 12 builds tileMap. The packs are opened here, so the step drops openPackId afterwards.
    static void setFrames(Actor[] list, int mapPack, int tileSetPack) {
        for (int i = 0; i < list.length; i++) {
            Actor p = list[i];
            // Each platform reads from both packs in turn, so each pack is reopened before its
            // read.
            GameCanvas.openDataFile(new StringBuffer().append("/").append(GameCanvas.packNames[mapPack]).toString());
            // Map n is pack entries 2n and 2n + 1. Example: params[1] 3 reads entries 6 and 7, and
            // tile set params[0] 2 reads the types in entry 5.
            p.cells = GameCanvas.loadMapLayers(GameCanvas.decodeEntry(p.params[1] << 1), GameCanvas.decodeEntry((p.params[1] << 1) + 1))[0];
            GameCanvas.openDataFile(new StringBuffer().append("/").append(GameCanvas.packNames[tileSetPack]).toString());
            p.trail = GameCanvas.buildCollisionFlags(p.cells, GameCanvas.decodeEntry((p.params[0] << 1) + 1));
        }
    }

    // ---- B. movement, collision, platforms ----

    // Pixel box l, t, r, b: a platform's is its cell grid from its position; others use their
    // current frame.
    private static int[] box(Actor a) {
        if (a.kind == 69) {
            // A bullet's box is 6 x 6 px around its position.
            int x = a.position.x >> 14;
            int y = a.position.y >> 14;
            return new int[] {x - 3, y - 3, x + 3, y + 3};
        }
        if (a.kind == 50) {
            int x = a.position.x >> 14;
            int y = a.position.y >> 14;
            // Example: a 4 x 2 cell platform at (100, 50) spans {100, 50, 164, 82}. The grid needs
            // at least one column.
            return new int[] {x, y, x + (a.cells.length << 4), y + (a.cells[0].length << 4)};
        }
        return a.position.getBounds();
    }

    // Map flags that stop an enemy: the route finder's blocking flags (0x26fa) except 16, the
    // flag enemies put on their own area.
    static final int ENEMY_WALLS = 0x26ea;

    static boolean hitsWall(Actor a) {
        int[] b = box(a);
        return GameCanvas.isRectBlocked(b[0], b[1], b[2] - b[0], b[3] - b[1], ENEMY_WALLS);
    }

    static boolean collides(Actor a, int mask) {
        int[] b = box(a);
        return GameCanvas.isRectBlocked(b[0], b[1], b[2] - b[0], b[3] - b[1], mask);
    }

    static boolean outOfBounds(Actor a) {
        int[] b = box(a);
        return !GameCanvas.isAreaInBounds(b[0], b[1], b[2] - b[0], b[3] - b[1]);
    }

    static boolean overlaps(Actor a, Actor b) {
        int[] p = box(a);
        int[] q = box(b);
        return GameCanvas.rectsOverlap(p[0], p[1], p[2] - p[0], p[3] - p[1], q[0], q[1], q[2] - q[0], q[3] - q[1]);
    }

    static boolean matchesCell(int px, int py, Actor platform) {
        int[] b = box(platform);
        // The right and bottom edges are outside the box.
        return px >= b[0] && px < b[2] && py >= b[1] && py < b[3];
    }

    // First on-screen platform (visiblePlatforms) whose area holds pixel (x, y).
    static Actor findAt(int x, int y, boolean flag) {
        return findAt(x, y, GameCanvas.visiblePlatforms, 0, GameCanvas.visiblePlatformCount, false, flag);
    }

    static Actor findAt(int x, int y, Actor[] list, int from, int to, boolean exact, boolean flag2) {
        // Only kind 50 entries count, from "from" up to but not including "to". A null list gives
        // null.
        for (int i = from; list != null && i < to; i++) {
            if (list[i] != null && list[i].kind == 50 && matchesCell(x, y, list[i])) {
                return list[i];
            }
        }
        return null;
    }

    // A platform's own collision map, [column][row] of tile flags (setFrames).
    static short[][] trailOf(Actor platform) {
        return platform.trail;
    }

    // The platforms whose cells are in view go to the draw list; addToDrawList keeps the shown ones
    // (params[21] != 0) and lists them in visiblePlatforms, the platforms on screen.
    static void collectAll(Actor[] scripted) {
        for (int i = 0; i < scripted.length; i++) {
            int[] b = box(scripted[i]);
            if (GameCanvas.isOnScreen(b[0], b[1], b[2] - b[0], b[3] - b[1])) {
                GameCanvas.addToDrawList(scripted[i]);
            }
        }
    }

    // Each frame on the ground layer, for the platforms on screen: the members of a platform's
    // group follow its moves since the last call, with their map flags (as snapToLinkedActor does).
    static void updateGroup(Actor[] platforms, int count) {
        for (int i = 0; i < count; i++) {
            Actor p = platforms[i];
            for (int k = 0; k < GameCanvas.switchList.length; k++) {
                Actor m = GameCanvas.switchList[k];
                // The group >= 0 test stops ungrouped switches (-1) from matching a platform whose
                // params[20] is -1.
                if (m.group >= 0 && m.group == p.params[20]) {
                    // The switch comes off the map before it moves and goes back after. This moves
                    // its map flags with it.
                    GameCanvas.removeActor(m);
                    m.position.x += p.shiftX;
                    m.position.y += p.shiftY;
                    GameCanvas.placeActor(m, false);
                }
            }
            // The shift is cleared only for platforms within count. Those past it keep adding up,
            // so their members catch up once the platform is on screen again.
            p.shiftX = 0;
            p.shiftY = 0;
        }
    }

    // The carried object (heldActor) rides above the player's head.
    static void updateCarried(Actor player) {
        if (heldActor != null) {
            // Example: with halfHeight 24 the object sits 66 px above the anchor and 8 px to the
            // left.
            heldActor.position.setPosition((player.position.x >> 14) - 8, (player.position.y >> 14) - (feetHeight() << 1) - 18);
        }
    }

    // startGame: a kind 15 with params[14] 1 standing on a platform joins the platform's group.
    static void setGroup(Actor a, int group) {
        a.group = group;
    }

    // After the frame's moves: the platform (kind 50) under the feet is the map updateWorld makes
    // active around this call.
    static void postUpdate(Actor player) {
        // This is the pixel just above the anchor. updatePlatform's rider test uses the same
        // point.
        lastHit = findAt(player.position.x >> 14, (player.position.y >> 14) - 1, false);
    }

    static void placeActor(Actor a, int x, int y) {
        a.position.setPosition(x, y);
        // The old platform is dropped; postUpdate finds the new one.
        lastHit = null;
    }

    static void placeAt(int spawn, Actor a) {
        // A spawn index past the table leaves the position as it is.
        if (GameCanvas.spawnPoints != null && spawn < GameCanvas.spawnPoints.length) {
            a.position.setPosition(GameCanvas.spawnPoints[spawn][0], GameCanvas.spawnPoints[spawn][1]);
        }
    }

    static void setLayer(Actor a, boolean upper) {
        variant = upper ? 1 : 0;
    }

    static void setSolid(Actor a, boolean on) {
        solid = on;
    }

    static void dismount(Actor a) {
        mount = null;
        solid = true;
    }

    static void setDestination(Actor a, int x, int y) {
        a.position.setPosition(x, y);
    }

    // Moves a by step (fixed point) on axis 0 (x) or 1 (y); true when blocked or nothing to move.
    static boolean pushAxis(Actor a, int axis, int step) {
        // Only axes 0 and 1 move; any other axis counts as blocked.
        if (axis > 1) {
            return true;
        }
        moveBlocked = false;
        moveBy(a, axis == 0 ? step : 0, axis == 1 ? step : 0);
        return moveBlocked;
    }

    static void setMoveDir(int keys) {
        moveDir = keys;
    }

    static void setSpeed(int speedFixed) {
        moveSpeed = speedFixed;
    }

    static void resetMotion() {
        moveDir = 0;
        moveSpeed = 0;
    }

    static void stopMotion(Position p) {
        moveDir = 0;
        moveSpeed = 0;
    }

    // The power-move dash goes on while it moves (it stops at a wall or when its charge is spent).
    static boolean canMoveFree(Actor a) {
        return moveSpeed != 0 && (dirX(moveDir) != 0 || dirY(moveDir) != 0);
    }

    static boolean canMoveFixed(Actor a) {
        return canMoveFree(a);
    }

    // One frame of the dash in direction keys (comboKeys, so the held direction steers it; 0 keeps
    // the current one). The dash spends the
    // charge (params[14]): a full bar (params[18]) carries it length pixels; enemies within
    // reach pixels of the feet are hit on the way.
    static void moveFree(Actor a, int keys, int length, int reach) {
        if (keys != 0) {
            moveDir = keys;
        }
        // Distance is taken from the change in x + y. A one-axis move gives its length: +3 px on x
        // gives 3. A diagonal adds both axes.
        int before = a.position.x + a.position.y;
        applyMotion(a);
        int moved = Math.abs(a.position.x + a.position.y - before) >> 14;
        if (a.params[18] > 0) {
            // The charge spent is moved * params[18] / length, computed in long so the product
            // cannot overflow. Example: a bar of 1000 over length 200, moved 4 px, spends 20. The
            // charge never goes below 0.
            a.params[14] -= (int) ((long) moved * a.params[18] / length);
            if (a.params[14] < 0) {
                a.params[14] = 0;
            }
        }
        hitEnemies(a, reach, true);
        if (moveBlocked) {
            stopMotion(a.position);
        }
    }

    static void moveFixed(Actor a, int length, int reach) {
        moveFree(a, facing, length, reach);
    }

    // contactHit: a stopped the dash at the map, or it touches an actor of list.
    static void checkContacts(Actor a, Actor[] list, int count, int how) {
        // A dash that has stopped (speed 0) or hit the map counts as contact at once. The loop
        // ends at the first actor touched.
        contactHit = moveSpeed == 0 || moveBlocked;
        for (int i = 0; list != null && i < count && !contactHit; i++) {
            contactHit = list[i] != null && list[i] != a && overlaps(a, list[i]);
        }
    }

    // One frame of the current move (moveDir, moveSpeed).
    private static void applyMotion(Actor a) {
        // This is fixed point px/s times ms, computed in long. Example: WALK_SPEED (96 << 14 =
        // 1572864) over 50 ms gives 78643, about 4.8 px.
        int step = (int) ((long) moveSpeed * GameCanvas.frameDelta / 1000);
        moveBlocked = false;
        moveBy(a, dirX(moveDir) * step, dirY(moveDir) * step);
    }

    // -1, 0 or 1 for the left/right bits of keys (arrows, 4/6, and the diagonals 1/3/7/9).
    static int dirX(int keys) {
        return ((keys & 0x9210) != 0 ? 1 : 0) - ((keys & 0x2488) != 0 ? 1 : 0);
    }

    static int dirY(int keys) {
        return ((keys & 0xe004) != 0 ? 1 : 0) - ((keys & 0x382) != 0 ? 1 : 0);
    }

    // Moves a by (dx, dy) fixed point, x first; moveBlocked tells whether the map stopped an axis.
    static void moveBy(Actor a, int dx, int dy) {
        if (dx != 0) {
            // x moves before y, each on its own. A wall on one axis still lets the other axis
            // slide.
            moveAxis(a, dx, 0, dx > 0 ? 4112 : 1032);
        }
        if (dy != 0) {
            moveAxis(a, 0, dy, dy > 0 ? 16388 : 258);
        }
    }

    // A move into the map is pushed back to the wall by GameCanvas.resolveMove; if that does not
    // leave the feet box clear between the old and the new place, the move is undone.
    private static void moveAxis(Actor a, int dx, int dy, int dir) {
        int oldX = a.position.x;
        int oldY = a.position.y;
        a.position.x += dx;
        a.position.y += dy;
        if (!solid || !isBlocked(a)) {
            return;
        }
        moveBlocked = true;
        GameCanvas.resolveMove(a, feetWidth() >> 1, feetHeight(), feetWidth(), feetHeight(), dir, SOLID, false);
        int done = dx != 0 ? a.position.x - oldX : a.position.y - oldY;
        int wanted = dx != 0 ? dx : dy;
        // The push-back is kept only if it leaves the feet box clear and lands between the old
        // place and the wanted one. Example: wanted +5 px, resolveMove leaves +2, kept; it leaves
        // -1 or +7, the move is undone.
        if (isBlocked(a) || (wanted > 0 ? done < 0 || done > wanted : done > 0 || done < wanted)) {
            a.position.x = oldX;
            a.position.y = oldY;
        }
    }

    private static int feetWidth() {
        return boxWidth > 0 ? boxWidth : 16;
    }

    private static int feetHeight() {
        return halfHeight > 0 ? halfHeight : 16;
    }

    // The feet box of a (boxWidth by halfHeight pixels above the anchor, 16 when unset) touches
    // SOLID map cells.
    static boolean isBlocked(Actor a) {
        int w = feetWidth();
        int h = feetHeight();
        // The rectangle starts half the width left of the anchor and h above it. Example: anchor
        // pixel (100, 200), w 32, h 24 gives the rect at (84, 176), 32 x 24.
        return GameCanvas.isRectBlocked((a.position.x >> 14) - (w >> 1), (a.position.y >> 14) - h, w, h, SOLID);
    }

    // ---- C. animation, drawing, sorting ----

    void setSprite(Sprite s) {
        position.setSprite(s);
    }

    // world: position is in world coordinates and the camera is subtracted while painting.
    void paint(Graphics g, boolean world) {
        // The camera is subtracted before the >> 14, so cameraLeft and cameraTop are in position
        // units.
        int dx = world ? GameCanvas.cameraLeft : 0;
        int dy = world ? GameCanvas.cameraTop : 0;
        // Collected pickups (state 9) and open doors (kind 15 in state 1) are not drawn.
        if ((kind == 62 || kind == 63 || kind >= 10 && kind <= 12 || kind == 69) && state == 9 || kind == 15 && state == 1) {
            return;
        }
        if (kind == 69) {
            // A bullet has no sprite: a small square.
            g.setColor(0xFFFF00);
            g.fillRect((position.x - dx >> 14) - 3, (position.y - dy >> 14) - 3, 6, 6);
            return;
        }
        if (kind == 50) {
            // Its cells in its tile set (params[0]) and palette (params[2]), as the map is drawn.
            Sprite s = getSprite(params[0]);
            // The palette is set on the shared tile set sprite each time, because platforms on one
            // set may use different palettes.
            s.setPalette(params[2]);
            GameCanvas.drawTileLayer(g, cells, s, 0, 0, position.x - dx >> 14, position.y - dy >> 14, cells.length << 4, cells[0].length << 4);
            return;
        }
        // The position is moved into screen space for the paint, then moved back so the world
        // position is unchanged.
        position.x -= dx;
        position.y -= dy;
        position.paint(g);
        position.x += dx;
        position.y += dy;
    }

    static void render(Graphics g) {
        if (GameCanvas.player != null) {
            GameCanvas.player.paint(g, true);
        }
    }

    // Over a still picture (the game-over menu, screen 12) the player, whose animation those
    // screens go on ticking.
    static void drawOverlay(Graphics g) {
        render(g);
    }

    static void drawShape(Graphics g, int[] params, int sx, int sy) {
    }

    static void drawSpecial(Graphics g, Actor obj) {
    }

    static void tick(Actor a) {
        a.position.update();
    }

    // loops -1 plays forever, 0 once.
    static void playAnimation(Actor a, int anim, int loops) {
        a.position.setAnimation(anim);
        a.position.loops = loops;
    }

    // The player's animation base + facing index; a sprite without it plays its base, then 0.
    private static void playFacing(Actor a, int base, int loops) {
        int anim = base + GameCanvas.facingIndex(facing);
        Sprite s = a.position.sprite;
        // This falls back when the sprite lacks the facing animation: first to the base, then to
        // 0.
        if (s != null && s.frameCountOf(anim) == 0) {
            anim = s.frameCountOf(base) > 0 ? base : 0;
        }
        // With loops 0, a one-shot action replays even when its animation is already set.
        if (a.position.animation != anim || loops == 0) {
            playAnimation(a, anim, loops);
        }
    }

    // Script ops 157/158: an object's change is its animation params[2] (the one markRegionTiles
    // loads for a kind 34), played once; 158 shows its end, the last frame.
    static void playTransition(Actor obj) {
        obj.position.start(obj.params[2]);
    }

    static void completeTransition(Actor obj) {
        playTransition(obj);
        obj.position.reset(obj.position.endFrame);
    }

    static void setVariant(Actor a, int v) {
        a.params[1] = v;
        GameCanvas.refreshSprite(a);
    }

    // Also the direction the power move charges and dashes in (GameCanvas.addFacingIndex).
    static void setFacing(int dir) {
        facing = dir;
        comboKeys = dir;
    }

    // Direction code (258 up, 16388 down, 1032 left, 4112 right) of held keys, 0 for none; a
    // sideways key wins over an upright one.
    static int codeOf(int keys) {
        int dx = dirX(keys);
        int dy = dirY(keys);
        return dx > 0 ? 4112 : dx < 0 ? 1032 : dy > 0 ? 16388 : dy < 0 ? 258 : 0;
    }

    static void setFacingFromKeys(int keys) {
        if (codeOf(keys) != 0) {
            setFacing(codeOf(keys));
        }
    }

    // Op 184 turned the walking player (p is his position): the animation of his action (its base
    // of four facings from ANIM_STAND on) starts again for the new facing, as playFacing picks it.
    static void applyFacing(Position p) {
        if (p.animation >= ANIM_STAND) {
            int loops = p.loops;
            // The animation drops its facing offset and adds the new one. Example: 30 (attack,
            // left) turned right becomes 30 - 2 + 3 = 31. The loop count the action had is put
            // back.
            p.setAnimation(p.animation - (p.animation - ANIM_STAND) % 4 + GameCanvas.facingIndex(facing));
            p.loops = loops;
        }
    }

    // Walk/idle animation of a grouped enemy: one per facing (up 0, down 1, left 2, right 3).
    static void updateAnimation(Actor a) {
        int anim = GameCanvas.facingIndex(a.params[16]);
        if (a.position.animation != anim) {
            a.position.setAnimation(anim);
        }
    }

    static int baseSortKey(Actor player) {
        // y weighs 64 times x, so rows sort first. Example: (5, 10) gives 645.
        return (player.position.y >> 14 << 6) + (player.position.x >> 14);
    }

    static int customSortKey(Actor a) {
        return (a.position.y >> 14 << 6) + (a.position.x >> 14);
    }

    static boolean isAlwaysVisible(Actor a) {
        return false;
    }

    // ---- D. actions and per-kind update ----

    void setState(int newState) {
        state = newState;
    }

    // For the player also starts the action's animation; leaving the dash (18) spends what is
    // left of its charge, so GameCanvas.tryStartPowerDash drops the pending power move next frame.
    static void setAction(int action, Actor a) {
        a.state = action;
        if (a.kind == 0) {
            // This test reads the old action, so it has to come before playerState changes.
            if (playerState == 18 && action != 18) {
                a.params[14] = 0;
                stopMotion(a.position);
            }
            playerState = action;
            playerSubState = 0;
            switch (action) {
                case 1:
                    playFacing(a, ANIM_WALK, -1);
                    break;
                case 4:
                    playFacing(a, ANIM_ATTACK, 0);
                    // The hit comes before the carry step, and the carry is either a drop or a
                    // pickup, never both in one attack.
                    hitEnemies(a, ATTACK_REACH, true);
                    // It also puts down what the player carries, or picks up the marked carriable.
                    if (heldActor != null) {
                        dropHeld(a);
                    } else if (GameCanvas.markedTarget != null && isFlagged(GameCanvas.markedTarget)) {
                        heldActor = GameCanvas.markedTarget;
                    }
                    // The attack also works the switch the player faces (the marked target).
                    if (GameCanvas.markedTarget != null && GameCanvas.markedTarget.kind == 15) {
                        press(GameCanvas.markedTarget);
                    }
                    break;
                case 3:
                    playFacing(a, ANIM_GETUP, 0);
                    break;
                case 6:
                    stopMotion(a.position);
                    playFacing(a, ANIM_DEAD, 0);
                    break;
                case 10:
                    playFacing(a, ANIM_SPECIAL, 0);
                    break;
                case 11:
                    playFacing(a, ANIM_CHARGE, 0);
                    break;
                case 18:
                    facing = comboKeys != 0 ? comboKeys : facing;
                    playFacing(a, ANIM_DASH, -1);
                    break;
            }
        }
    }

    static void startAction(int action, int sub, Actor a) {
        setAction(action, a);
        // The sub-state is set after setAction, which resets it to 0.
        playerSubState = sub;
    }

    // Sub-state 1 of the charge (11) holds it: its animation loops.
    static void setSubState(int sub, Actor a) {
        playerSubState = sub;
        if (playerState == 11 && sub == 1) {
            playFacing(a, ANIM_CHARGE, -1);
        }
    }

    static void finishAction(Actor a, int how) {
        setAction(how, a);
    }

    // Game-over menu (8): 6 is Retry (the level again, with the player as saved at its start),
    // 7 is Quit (the level is unloaded and the menus come back).
    static void triggerEvent(int event, Actor a) {
        if (event == 6) {
            GameCanvas.reloadLevel();
        } else if (event == 7) {
            GameCanvas.quitToMenu();
        } else {
            setAction(event, a);
        }
    }

    static void setBehavior(Actor a, int behavior) {
        a.state = behavior;
    }

    static void setObjectState(Actor obj, int newState) {
        obj.state = newState;
    }

    static boolean isActive(Actor a) {
        return a.state == 5;
    }

    static boolean isSpawned(Actor a) {
        return a.state != 0 && !isFinished(a);
    }

    // Defeated grouped enemy, saved as params[14] == 5 && params[15] == 2.
    static boolean isFinished(Actor grouped) {
        return grouped.params[14] == 5 && grouped.params[15] == 2;
    }

    static void deactivate(Actor grouped) {
        grouped.state = 0;
        grouped.params[14] = 5;
        grouped.params[15] = 2;
    }

    // A spawner is done when it has spawned all it holds and they are all defeated.
    static boolean isDone(Actor spawner) {
        Actor[] list = GameCanvas.groupedEnemies;
        for (int i = 0; i < list.length; i++) {
            if (list[i].spawner == spawner && !isFinished(list[i])) {
                return false;
            }
        }
        return spawner.params[18] >= spawner.params[5];
    }

    static boolean canUpdate(Actor a) {
        return false;
    }

    // Kind 34 objects update with the runtime actors (initSlots).
    static boolean needsUpdate(Actor obj) {
        return obj.kind != 34;
    }

    // Kind 61 decals are enabled in state 3 (set after loading).
    static boolean isEnabled(Actor decal) {
        return decal.state == 3;
    }

    // A kind 21 actor is drawn through its paired actor when it has one (params[0]).
    static boolean isLinked(Actor a) {
        return a.params[0] >= 0;
    }

    // A kind 13 object with params[11] == 1 is a carriable; it is marked (and can be picked up) while
    // nobody carries it. Script op 159 setting params[11] to 0 lets it go (dropHeld).
    static boolean isFlagged(Actor a) {
        return a.kind == 13 && a.params.length > 11 && a.params[11] == 1 && heldActor != a;
    }

    // Same facing box as the tile test in updateWorld: two tiles out on the facing side.
    static boolean canInteract(Actor target, Actor player, int dir) {
        // Positions are in tiles. The masks pick the facing: 0x102 up, 0x1010 right, 0x4004 down,
        // 0x408 left. Example, facing right: the target must reach columns px to px + 2 and rows
        // py - 1 to py + 1.
        int px = (player.position.x >> 14) / 16;
        int py = (player.position.y >> 14) / 16;
        int[] bounds = box(target);
        int left = bounds[0] / 16, top = bounds[1] / 16, right = bounds[2] / 16, bottom = bounds[3] / 16;
        if ((dir & 0x102) != 0) {
            return left <= px + 1 && right >= px - 1 && top <= py && bottom >= py - 2;
        } else if ((dir & 0x1010) != 0) {
            return left <= px + 2 && right >= px && top <= py + 1 && bottom >= py - 1;
        } else if ((dir & 0x4004) != 0) {
            return left <= px + 1 && right >= px - 1 && top <= py + 2 && bottom >= py;
        } else if ((dir & 0x408) != 0) {
            return left <= px && right >= px - 2 && top <= py + 1 && bottom >= py - 1;
        }
        return false;
    }

    static boolean canTarget(Actor enemy, Actor player) {
        return enemy.state == 5 && playerState != 6;
    }

    // A spawned grouped enemy out of the update window (every frame): it gives back what only its
    // own update or its death would, its area, ring slot and route, so the others can have them.
    static void suspend(Actor a) {
        // The area is released with 1, and the ring slot only when one is held. The route slot is
        // cleared so it is not freed twice.
        GameCanvas.markAreaBlocked(a, 1);
        if (a.params[21] != -1) {
            GameCanvas.releaseAttackSlot(0, a.params[21], a);
        }
        GameCanvas.freeRoute(a.params[48]);
        a.params[48] = -1;
    }

    static void pauseAll(Actor[] objects) {
        GameCanvas.pauseTimer(timerId);
    }

    static void resumeAll(Actor[] objects) {
        GameCanvas.resumeTimer(timerId);
    }

    static void restartLevel() {
    }

    void update() {
        // Enemies, switches and pickups show their first animation (an enemy's by its facing) from
        // the start; paint draws nothing without one.
        if (position.animation < 0 && position.sprite != null && (kind == 5 || kind >= 10 && kind <= 17 || kind >= 62)) {
            if (kind == 5) {
                updateAnimation(this);
            } else {
                position.setAnimation(0);
            }
        }
        switch (kind) {
            case 0:
                updatePlayer();
                break;
            case 1:
                GameCanvas.updateTimedSwitch(kind, params);
                break;
            case 15:
                GameCanvas.updateTimedSwitch(kind, params);
                GameCanvas.snapToLinkedActor(this);
                updateSwitch();
                break;
            case 5:
                updateEnemy();
                break;
            case 10:
            case 11:
            case 12:
            case 17:
            case 69:
                updateFoe();
                break;
            case 13:
                if (heldActor == this) {
                    updateCarried(GameCanvas.player);
                }
                break;
            case 29:
                updateSpawner();
                break;
            case 50:
                updatePlatform();
                break;
            case 62:
            case 63:
                updatePickup();
                break;
            case 26:
                // A level exit / trigger area: params[0] armed (1), [1] script action index, [3] next level
                // (99 = the ending), [4]/[5] width/height in pixels from the record's x, y (top-left).
                Actor p = GameCanvas.player;
                // The area is half-open from the record's top-left. It is disarmed before the
                // script runs, so it fires only once.
                if (params[0] != 0 && p != null && GameCanvas.screenId == 7 && GameCanvas.gameState == 0) {
                    int px = (p.position.x >> 14) - (position.x >> 14);
                    int py = (p.position.y >> 14) - (position.y >> 14);
                    if (px >= 0 && py >= 0 && px < params[4] && py < params[5]) {
                        params[0] = 0;
                        GameCanvas.setNextLevel(params[3]);
                        GameCanvas.runScriptEntry(params[1]);
                    }
                }
                break;
        }
        position.update();
    }

    // ---- grouped enemies (kind 5) ----

    private void updateEnemy() {
        Actor p = GameCanvas.player;
        int template = params[3];
        // Squared distance is compared with squared radii, so no root is needed. Example: a wake
        // radius of 50 px means dist <= 2500.
        int dist = GameCanvas.distanceSquared(p.position.x >> 14, p.position.y >> 14, position.x >> 14, position.y >> 14);
        if (state == 4) {
            int wake = GameCanvas.getUnsignedShort(template, 7);
            if (playerState != 6 && dist <= wake * wake) {
                state = 5;
            }
            return;
        }
        if (state != 5) {
            return;
        }
        if (!GameCanvas.moveActor(0, this) && playerState != 6) {
            // No route (the route finder looks 14 steps at most): head straight at the player.
            int x = position.x;
            int y = position.y;
            GameCanvas.aimAt(this, p.position.x, p.position.y, 0);
            GameCanvas.advance(this, GameCanvas.getUnsignedShort(template, 20));
            // The straight step is undone if it enters a wall or the player's box.
            if (hitsWall(this) || overlaps(this, p)) {
                position.x = x;
                position.y = y;
            }
        }
        // The strike timer runs every frame, even out of reach. A waiting strike lands the moment
        // the player is within reach.
        params[E_COOL] += (int) GameCanvas.frameDelta;
        int reach = GameCanvas.getUnsignedShort(template, 9);
        if (canTarget(this, p) && dist <= reach * reach && params[E_COOL] >= GameCanvas.getUnsignedShort(template, 8)) {
            params[E_COOL] = 0;
            hurtPlayer(p, GameCanvas.getUnsignedShort(template, 6));
        }
    }

    // Takes hp HP points from the player; at 0 he dies (action 6, then the game-over menu).
    static void hurtPlayer(Actor player, int hp) {
        // HP is fixed point, so damage is shifted by 14. Example: FOE_DAMAGE 10 takes 163840. HP
        // stops at 0, and the death action starts only once.
        player.params[13] -= hp << 14;
        if (player.params[13] <= 0) {
            player.params[13] = 0;
            if (playerState != 6) {
                setAction(6, player);
            }
        }
    }

    // A hit of damage HP points on a grouped enemy; none within 300 ms of the last (the dash hits
    // every frame). At 0 HP it is defeated: its area, ring slot and route are given back.
    static void hurtEnemy(Actor e, int damage) {
        int now = elapsedTime();
        if (e.kind != 5) {
            // Other kinds keep their hit time in hurtAt. It starts at -1000, so the first hit
            // always passes: at time 0, 0 - (-1000) = 1000 >= 300.
            if (now - e.hurtAt >= 300) {
                e.hurtAt = now;
                e.hp -= damage;
                e.state = e.hp <= 0 ? 9 : e.state;
            }
            return;
        }
        if (now - e.params[E_HURT] < 300) {
            return;
        }
        e.params[E_HURT] = now;
        e.params[E_HP] -= damage;
        // A hit wakes a waiting enemy (state 4), and it starts the chase.
        if (e.state == 4) {
            e.state = 5;
        }
        if (e.params[E_HP] <= 0) {
            // suspend runs before deactivate because it needs the enemy's area and its ring slot
            // (params[21]). It also frees the route (params[48]), and all of these are given back
            // before the enemy is marked done.
            suspend(e);
            deactivate(e);
        }
    }

    // ---- spawners (kind 29) ----

    // While the player is within params[6] px, one held-back enemy every params[7] ms comes out and
    // chases him (state 5), up to params[5]. params[18] counts them and params[19] keeps the count
    // for the save (GameCanvas.saveState); cool holds the time of the last one.
    private void updateSpawner() {
        Actor p = GameCanvas.player;
        int now = elapsedTime();
        // A spawner does nothing while it is full, cooling down, the player is dead, or the player
        // is beyond params[6] px. The last is a squared compare.
        if (params[18] >= params[5] || now - cool < params[7] || playerState == 6 || GameCanvas.distanceSquared(
                p.position.x >> 14, p.position.y >> 14, position.x >> 14, position.y >> 14) > params[6] * params[6]) {
            return;
        }
        Actor[] list = GameCanvas.groupedEnemies;
        for (int i = 0; i < list.length; i++) {
            // At most one enemy comes out per call: the first held-back one that is not yet
            // defeated.
            if (list[i].spawner == this && list[i].state == 0 && !isFinished(list[i])) {
                list[i].state = 5;
                // The count goes up first, and the save copy in params[19] takes the new value.
                params[19] = ++params[18];
                cool = now;
                return;
            }
        }
    }

    // ---- other enemies (10-12, 17) and bullets (69) ----

    // HP of kinds 10-12; damage (player HP points) of a touch and ms between two; kind 10's wake
    // radius (px) and speed of kinds 10 and 11 (fixed point px/s).
    static final int FOE_HP = 2, FOE_DAMAGE = 10, FOE_COOL = 800, FOE_RADIUS = 100, FOE_SPEED = 40 << 14;

    // 10 walks at the player within FOE_RADIUS px, 11 walks params[5] px right of its start and back,
    // 12 stands, 17 (a hazard: map flag 4096) stands and cannot be hurt, 69 (a bullet) flies
    // params[4] px/s along x and params[5] along y until a wall or the player stops it. A touch hurts
    // the player (a bullet once); kinds 10-12 fall (state 9: not drawn) to FOE_HP hits of his attacks.
    private void updateFoe() {
        Actor p = GameCanvas.player;
        if (state == 9) {
            return;
        }
        int x = position.x;
        int y = position.y;
        int step = (int) ((long) FOE_SPEED * GameCanvas.frameDelta / 1000);
        if (kind == 10 && playerState != 6 && GameCanvas.distanceSquared(p.position.x >> 14, p.position.y >> 14, x >> 14, y >> 14)
                <= FOE_RADIUS * FOE_RADIUS) {
            // The enemy moves only when the player is more than one step away on that axis. It
            // stops within a step of him instead of overshooting.
            position.x += p.position.x > x + step ? step : p.position.x < x - step ? -step : 0;
            position.y += p.position.y > y + step ? step : p.position.y < y - step ? -step : 0;
        } else if (kind == 11) {
            originX = originX == 0 ? x >> 14 : originX;
            position.x += runDir * step;
            // The walk turns round params[5] px right of its start, or when it falls left of the
            // start.
            if ((position.x >> 14) - originX > params[5] || position.x >> 14 < originX) {
                runDir = -runDir;
            }
        } else if (kind == 69) {
            // The bullet's speed in px/s becomes position units. Example: 60 px/s over 50 ms gives
            // 60 * 50 * 16384 / 1000 = 49152, which is 3 px.
            position.x += (int) ((long) params[4] * GameCanvas.frameDelta * 16384 / 1000);
            position.y += (int) ((long) params[5] * GameCanvas.frameDelta * 16384 / 1000);
        }
        // On a wall, the move is undone and the run direction flips. A bullet ends (state 9).
        if (hitsWall(this)) {
            position.x = x;
            position.y = y;
            runDir = -runDir;
            state = kind == 69 ? 9 : state;
        }
        // The cooldown keeps counting while the enemy is out of reach. Its first touch can land as
        // soon as it overlaps the player.
        cool += (int) GameCanvas.frameDelta;
        if (playerState != 6 && cool >= FOE_COOL && overlaps(this, p)) {
            cool = 0;
            hurtPlayer(p, FOE_DAMAGE);
            state = kind == 69 ? 9 : state;
        }
    }

    // ---- pickups (kinds 62, 63) ----

    // Params: [3] the result counter (0-2 count in the first, 3-5 in the second; countPickup),
    // [5] HP it gives back. Touching it collects it once (state 9).
    private void updatePickup() {
        Actor p = GameCanvas.player;
        if (state != 9 && playerState != 6 && overlaps(this, p)) {
            state = 9;
            GameCanvas.countPickup(this);
            if (params.length > 5) {
                // The HP given back is fixed point, capped at params[17] by addStat.
                addStat(p, 0, params[5] << 14);
            }
        }
    }

    // ---- switches and doors (kind 15) ----

    // An enabled switch (params[8] == 1) in state 1 (ready; params[9]) goes to 2 when pressed;
    // GameCanvas.updateTimedSwitch then counts params[10] seconds and sets it ready again.
    static void press(Actor sw) {
        if (sw.params[8] == 1 && sw.params[9] == 1) {
            sw.params[9] = 2;
        }
    }

    // A switch shows pressed (anim 1) while not ready. A door (not enabled, params[16] link value)
    // is open (state 1: off the map, not drawn) while an enabled switch of its link value is
    // pressed.
    private void updateSwitch() {
        if (params[8] == 1) {
            int anim = params[9] >= 2 ? 1 : 0;
            if (position.animation != anim && position.sprite != null && position.sprite.frameCountOf(anim) > 0) {
                position.setAnimation(anim);
            }
            return;
        }
        if (params[16] == 0) {
            return;
        }
        boolean open = false;
        Actor[] list = GameCanvas.switchList;
        for (int i = 0; list != null && i < list.length; i++) {
            Actor s = list[i];
            // A door opens when any other enabled switch with the same link value is pressed
            // (params[9] 2 or more).
            if (s != this && s.params[8] == 1 && s.params[16] == params[16] && s.params[9] >= 2) {
                open = true;
            }
        }
        // The map is changed only when the door changes between open and shut. Its flags are never
        // removed or placed twice.
        if (open && state != 1) {
            GameCanvas.removeActor(this);
            state = 1;
        } else if (!open && state == 1) {
            GameCanvas.placeActor(this, false);
            state = 0;
        }
    }

    // ---- platforms (kind 50) ----

    // Moves params[5] px along x and params[8] px along y from its start and back, at params[7]
    // px/s; a player whose feet are on it moves with it.
    private void updatePlatform() {
        if (GameCanvas.screenId != 7 || GameCanvas.gameState != 0 || params[7] <= 0) {
            return;
        }
        int x = position.x >> 14;
        int y = position.y >> 14;
        // The start is taken once, at the first update in play. A platform whose origin is still
        // 0,0 and runs outward takes its current place as the start.
        if (runDir == 1 && originX == 0 && originY == 0) {
            originX = x;
            originY = y;
        }
        // The longer axis sets the speed: it moves the full step, and the other axis moves in
        // proportion. Example: params[5] 64, params[8] 32, params[7] 40 px/s, frameDelta 50 gives
        // step (40 << 14) * 50 / 1000 = 32768 (2 px), dx 32768 and dy 16384.
        int len = Math.max(Math.abs(params[5]), Math.abs(params[8]));
        if (len == 0) {
            return;
        }
        int step = (int) ((long) (params[7] << 14) * GameCanvas.frameDelta / 1000);
        int dx = (int) ((long) step * params[5] / len);
        int dy = (int) ((long) step * params[8] / len);
        if (runDir < 0) {
            dx = -dx;
            dy = -dy;
        }
        // Measured in position units (1/16384 px): a rider moved by the same steps keeps the same
        // offset, so rounding never drops him off its edge.
        Actor p = GameCanvas.player;
        // The rider test runs before the platform moves and works in position units. cells.length
        // << 18 is the grid width in fixed point: 16 px per cell, times 16384. The -(1 << 14)
        // tests one pixel above the feet, the same point postUpdate looks at.
        int rx = p.position.x - position.x;
        int ry = p.position.y - (1 << 14) - position.y;
        boolean carried = playerState != 6 && rx >= 0 && rx < cells.length << 18 && ry >= 0 && ry < cells[0].length << 18;
        position.x += dx;
        position.y += dy;
        shiftX += dx;
        shiftY += dy;
        // The end of the run (measured on its longer axis) turns it round.
        int done = Math.abs(params[5]) >= Math.abs(params[8]) ? (position.x >> 14) - originX : (position.y >> 14) - originY;
        int end = Math.abs(params[5]) >= Math.abs(params[8]) ? params[5] : params[8];
        if (runDir > 0 && (end > 0 ? done >= end : done <= end)) {
            runDir = -1;
        } else if (runDir < 0 && (end > 0 ? done <= 0 : done >= 0)) {
            runDir = 1;
        }
        if (carried) {
            // The rider is moved after the platform, through moveBy, so walls still stop him on
            // the way.
            moveBy(p, dx, dy);
        }
    }

    // The player's frame. Keys count only in play (screen 7, state 0): 5 attacks, 0 charges the
    // power move (mode 0), a direction walks, or after a charge starts the dash (tryStartPowerDash).
    private void updatePlayer() {
        boolean play = GameCanvas.screenId == 7 && GameCanvas.gameState == 0;
        int held = play ? GameCanvas.heldKeys : 0;
        // Out of play held is 0, so the queued direction keeps its last value.
        if (codeOf(held) != 0) {
            comboKeys = codeOf(held);
        }
        // A player at 0 HP is put in the death action before any other action is handled.
        if (params[13] <= 0 && playerState != 6) {
            setAction(6, this);
        }
        switch (playerState) {
            case 0:
                if (play && (GameCanvas.keyState & 0x20) != 0) {
                    setAction(4, this);
                } else if (play && mode == 0 && (GameCanvas.keyState & 0x40) != 0) {
                    GameCanvas.startPowerCharge(this, mode);
                }
                // playerState is checked again: an attack started above means no dash or walk this
                // frame.
                if (play && playerState == 0) {
                    GameCanvas.tryStartPowerDash(this, mode, 0);
                }
                if (playerState == 0) {
                    walk(held);
                }
                break;
            case 1:
                // The scripted walk ends with op 184; a skipped one leaves it to play, which ends it.
                if (play) {
                    setAction(0, this);
                }
                break;
            case 3:
            case 4:
                if (position.isFinished()) {
                    setAction(0, this);
                }
                break;
            case 6:
                // Once the death animation has played, the game-over menu (8) opens over the scene.
                if (position.isFinished() && GameCanvas.screenId == 7 && GameCanvas.gameState == 0) {
                    GameCanvas.openMenuScreen(8, true);
                }
                break;
            case 10:
                // Sub-state 0 winds up; at its end the move strikes around the player (sub-state 3).
                if (position.isFinished()) {
                    // The strike happens once, when the wind-up animation ends. The player then
                    // goes back to free.
                    playerSubState = 3;
                    hitEnemies(this, SPECIAL_RADIUS, false);
                    setAction(0, this);
                }
                break;
            case 11:
                if (play) {
                    GameCanvas.updatePowerCharge(this, mode, playerSubState);
                }
                break;
            case 18:
                GameCanvas.updatePowerDash(this, mode, 0);
                break;
        }
    }

    private void walk(int held) {
        int dx = dirX(held);
        int dy = dirY(held);
        if (dx == 0 && dy == 0) {
            playFacing(this, ANIM_STAND, -1);
            return;
        }
        setFacing(codeOf(held));
        int step = (int) ((long) WALK_SPEED * GameCanvas.frameDelta / 1000);
        moveBlocked = false;
        moveBy(this, dx * step, dy * step);
        playFacing(this, ANIM_WALK, -1);
    }

    // Hits the spawned grouped enemies whose anchor lies within reach pixels of the player's feet
    // box (hurtEnemy); with front (attack, dash), only those on the facing side.
    static void hitEnemies(Actor a, int reach, boolean front) {
        hitEnemies(a, reach, front, GameCanvas.groupedEnemies);
        hitEnemies(a, reach, front, GameCanvas.enemies);
    }

    private static void hitEnemies(Actor a, int reach, boolean front, Actor[] list) {
        int px = a.position.x >> 14;
        // Distances are measured from the middle of the feet box.
        int py = (a.position.y >> 14) - (feetHeight() >> 1);
        for (int i = 0; list != null && i < list.length; i++) {
            Actor e = list[i];
            // Grouped enemies count while chasing or waiting. Others count only for kinds 10-12
            // that are not fallen (state 9).
            if (e == null || (e.kind == 5 ? !isActive(e) && e.state != 4 : e.kind < 10 || e.kind > 12 || e.state == 9)) {
                continue;
            }
            int dx = (e.position.x >> 14) - px;
            int dy = (e.position.y >> 14) - py;
            if (Math.abs(dx) > reach + (feetWidth() >> 1) || Math.abs(dy) > reach + (feetHeight() >> 1)
                    || front && dx * dirX(facing) + dy * dirY(facing) < 0) {
                continue;
            }
            hurtEnemy(e, front ? ATTACK_DAMAGE : SPECIAL_DAMAGE);
        }
    }

    // ---- E. stats ----

    static int getStat(Actor a, int stat) {
        return a.params[STAT_SLOTS[stat]];
    }

    static void addStat(Actor a, int stat, int delta) {
        int v = a.params[STAT_SLOTS[stat]] + delta;
        // Stats with a max slot are capped by that slot's value (HP by params[17], energy by
        // params[18]). Every stat stops at 0.
        if (STAT_MAX[stat] >= 0 && v > a.params[STAT_MAX[stat]]) {
            v = a.params[STAT_MAX[stat]];
        }
        a.params[STAT_SLOTS[stat]] = v < 0 ? 0 : v;
    }

    // The special move (right soft key): needs and costs SPECIAL_COST of energy (params[15]).
    static void useSpecial(Actor player) {
        if (player.params[15] >= SPECIAL_COST) {
            player.params[15] -= SPECIAL_COST;
            setAction(10, player);
        }
    }

    // ---- F. items and options ----

    static void unlockItem(int item) {
        // Item n is bit n of flagBits.
        flagBits |= 1 << item;
    }

    static void lockItem(int item) {
        flagBits &= ~(1 << item);
    }

    static void equipItem(Actor a, int item, int charge) {
        mode = item;
        itemCharge = charge;
    }

    // Puts the carried object down in front of the player's feet, or at them when a wall is there.
    static void dropHeld(Actor player) {
        Actor held = heldActor;
        heldActor = null;
        if (held != null) {
            int x = (player.position.x >> 14) - 8;
            int y = (player.position.y >> 14) - 16;
            // The object goes 24 px ahead in the facing direction. If that spot hits a wall, it
            // goes to the feet instead.
            held.position.setPosition(x + 24 * dirX(facing), y + 24 * dirY(facing));
            if (hitsWall(held)) {
                held.position.setPosition(x, y);
            }
        }
    }

    static void setGrabState(int subState) {
        playerSubState = subState;
    }

    // The loader's defaults for a new game while configBytes[4] is 2 (configBytes[6] is never 2).
    static void resetOptions() {
        modeA = 2;
        modeB = -1;
        // This clears bits 3-5, items 3 to 5.
        flagBits &= ~0x38;
    }

    static void applySettings() {
    }

    // ---- G. input ----

    static int filterKeys(int keys) {
        return keys & 0xf79e;
    }

    // A tap on the bottom-right soft key strip during play is the right soft key (updateWorld
    // starts the special move from it).
    static void handleSoftkey(Actor player) {
        GameCanvas.keyState |= 0x80000;
    }

    // ---- H. scripts ----

    static void updateParams(int[] params) {
    }

    // ---- I. camera ----

    // Look-ahead direction for aim pad 0..3 (up, down, left, right).
    static int getActionId(int aimPad) {
        switch (aimPad) {
            case 0:
                return 258;
            case 1:
                return 16388;
            case 2:
                return 1032;
            default:
                return 4112;
        }
    }

    static int getLimitX(int aimPad, int defaultBound) {
        return defaultBound;
    }

    static int getLimitY(int aimPad) {
        return 54 << 14;
    }

    // Player height in fixed point (params[9] is the height in tiles).
    static int baseHeight(int which) {
        // Example: params[9] 3 tiles gives 48 px, which is 786432 in fixed point.
        return GameCanvas.player == null ? 0 : GameCanvas.player.params[9] << 18;
    }

    static void refreshView() {
    }

    static void resetTracking() {
        trackTimer = 0;
        trackX = 0;
        trackY = 0;
    }

    // Camera target of the player, fixed point: its position plus the offset.
    static int toWorldX(int offset) {
        return GameCanvas.player.position.x + offset;
    }

    static int toWorldY(int offset) {
        return GameCanvas.player.position.y + offset;
    }
}
