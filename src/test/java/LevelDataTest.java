/*
 * Checks level-loading rules without running the game: the device is set up once, then each test
 * seeds the static state it needs through EmuDevice.set and calls the code directly or by
 * reflection through EmuDevice.call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the level data and its loading rest on: packs (decodeEntry), map and collision
 * (loadMapLayers, buildCollisionFlags), sprite slots and their unloading, the draw list, the
 * trigger camera and the script's flag check.
 */
public class LevelDataTest {
    @BeforeClass
    public static void device() throws Exception {
        // Runs once for the class; every test after it relies on this shared device.
        EmuDevice.init();
    }

    @Test
    public void anEntryIsReadWholeFromAStreamThatSkipsAndReadsOneByteAtATime() throws Exception {
        // A jar's stream may skip and read less than asked: here one byte a call.
        EmuDevice.set("resourceStream", new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7}) {
            // Returning at most one byte per call means decodeEntry has to loop until the whole
            // entry is in.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            // Skipping one byte at a time likewise forces a loop to reach the entry's start.
            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        });
        // Uncompressed, so the entry comes back exactly as stored.
        EmuDevice.set("isCompressed", Boolean.FALSE);
        EmuDevice.set("packOffsetCount", 3);
        // Offsets 0, 3, 7 bound two entries: entry 1 runs from byte 3 to byte 7, so three bytes
        // are skipped and four, {4, 5, 6, 7}, are read.
        EmuDevice.set("packOffsets", new int[] {0, 3, 7});
        EmuDevice.set("packNextEntry", 0);
        assertArrayEquals(new byte[] {4, 5, 6, 7}, GameCanvas.decodeEntry(1));
    }

    @Test
    public void theSwitchesSpriteSlotsAreMarkedToLoadWhole() throws Exception {
        // Sixty empty sprite entries for the slots to point at.
        EmuDevice.set("sprites", new Sprite[60]);
        byte[] slots = new byte[120];
        byte[] states = new byte[120];
        // Slots start unassigned (-1) and every state starts at 2, so only the switch's slot
        // changes.
        java.util.Arrays.fill(slots, (byte) -1);
        java.util.Arrays.fill(states, (byte) 2);
        int[] params = new int[24];
        params[0] = 5;
        params[1] = 3;
        // A kind 15 actor carrying category 5 and entry 3 in its first two params.
        Actor[] switches = {new Actor((short) 1, 15, (short) 0, (short) 0, params)};
        EmuDevice.call("assignSlotsWithStates", new Class<?>[] {byte[].class, byte[].class, int.class, byte[][][].class, Actor[].class},
                slots, states, 39, null, switches);
        // The switch's slot is 33, and it receives 39, the int passed to the call.
        assertEquals("category 5, entry 3", 39, slots[33]);
        assertEquals("state 4: queued as a whole sprite", 4, states[33]);
    }

    @Test
    public void unloadingATableSpriteFreesItsActorSpriteTableSlot() throws Exception {
        EmuDevice.set("sprites", new Sprite[60]);
        // One load page row; with memberIds {2, 3}, set 3 sits at index 1 of spriteTable, so only
        // that entry is cleared.
        EmuDevice.set("loadPages", new int[][][] {{{3, 18, 6, -1, 0, 9}}});
        Actor.memberIds = new byte[] {2, 3};
        Actor.spriteTable = new Sprite[] {new Sprite(), new Sprite()};
        EmuDevice.call("unloadSection", new Class<?>[] {int.class}, 0);
        assertNull("set 3's sprite", Actor.spriteTable[1]);
        assertTrue("set 2's sprite stays", Actor.spriteTable[0] != null);
    }

    @Test
    public void aPlatformWithoutRouteIsTakenBackOutOfAFullDrawList() throws Exception {
        Actor[] all = new Actor[110];
        EmuDevice.set("allActors", all);
        // 109 of 110 entries used; a kind 50 actor whose params are all zero has no route, so it
        // is added and taken out again, leaving the count at 109 and the last entry null.
        GameCanvas.allActorCount = 109;
        GameCanvas.addToDrawList(new Actor((short) 1, 50, (short) 0, (short) 0, new int[41]));
        assertEquals(109, GameCanvas.allActorCount);
        assertNull(all[109]);
    }

    @Test
    public void aTriggerAreaLowerThanTheViewCentresItAndATallerOneClampsIt() throws Exception {
        EmuDevice.set("triggerActive", Boolean.TRUE);
        EmuDevice.set("viewInsets", new int[4]);
        // With the labels' reading of the values as top 100 and height 200 and zero insets,
        // centring that area on a view 360 high gives 200 − 180 = 20 pixels; cameraTop is fixed
        // point with 14 fraction bits.
        EmuDevice.set("activeTrigger", new short[] {0, 100, 2000, 200, 0, 0});
        GameCanvas.cameraTop = 0;
        EmuDevice.call("clampCameraToTrigger", new Class<?>[0]);
        assertEquals("centred on 100..300", 20, GameCanvas.cameraTop >> 14);
        // An area 1000 high is taller than the view, so the camera is clamped to the area's top,
        // 100.
        EmuDevice.set("activeTrigger", new short[] {0, 100, 2000, 1000, 0, 0});
        GameCanvas.cameraTop = 0;
        EmuDevice.call("clampCameraToTrigger", new Class<?>[0]);
        assertEquals("kept inside from the top", 100, GameCanvas.cameraTop >> 14);
    }

    @Test
    public void anEntryWithoutActionsAtTheScriptsEndPassesTheFlagCheck() throws Exception {
        // Entry 0: one op 5 with no payload; entry 1: no actions, at the end of the script.
        EmuDevice.set("script", new byte[] {5, 0});
        // Entry 1 starts at offset 2, the script's length, and has a count of 0.
        EmuDevice.set("actionOffsets", new int[] {0, 2});
        EmuDevice.set("actionCounts", new byte[] {1, 0});
        assertTrue(GameCanvas.isInstantEntry(1));
    }

    @Test
    public void mapCellsAreStoredRowByRowAsLittleEndianShortsAndReadAsXY() {
        // 3 x 2 cells: row 0 = 0, 1, 2; row 1 = 3, -1, 258
        byte[] cells = {0, 0, 1, 0, 2, 0, 3, 0, -1, -1, 2, 1};
        // The second array gives width 3 and height 2; cells are read in pairs low byte first, so
        // {2, 1} is 2 + 256 = 258 and {-1, -1} is -1, and the result is indexed [x][y].
        short[][] map = GameCanvas.loadMapLayers(cells, new byte[] {3, 2})[0];
        assertEquals(3, map.length);
        assertEquals(2, map[0].length);
        assertEquals(2, map[2][0]);
        assertEquals(3, map[0][1]);
        assertEquals(-1, map[1][1]);
        assertEquals(258, map[2][1]);
    }

    @Test
    public void collisionTypesBecomeFlagsAndEmptyCellsAndUnknownTypesAreFlagOne() {
        short[][] map = {{0, 1, 2}, {3, 4, -1}};
        // Cell values index this type table: value 3 finds type 99, an unknown type, so it gets
        // flag 1 like the empty cell.
        byte[] types = {0, 12, 6, 99, 14};
        short[][] flags = GameCanvas.buildCollisionFlags(map, types);
        assertEquals("type 0", 1, flags[0][0]);
        assertEquals("type 12 (wall in the packs)", 2, flags[0][1]);
        assertEquals("type 6", 32, flags[0][2]);
        assertEquals("unknown type", 1, flags[1][0]);
        assertEquals("type 14", 512, flags[1][1]);
        assertEquals("empty cell", 1, flags[1][2]);
    }
}
