import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map and collision rules the level data rests on (loadMapLayers, buildCollisionFlags). */
public class LevelDataTest {
    @BeforeClass
    public static void device() throws Exception {
        EmuDevice.init();
    }

    @Test
    public void mapCellsAreStoredRowByRowAsLittleEndianShortsAndReadAsXY() {
        // 3 x 2 cells: row 0 = 0, 1, 2; row 1 = 3, -1, 258
        byte[] cells = {0, 0, 1, 0, 2, 0, 3, 0, -1, -1, 2, 1};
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
