import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the player's moves rest on: his feet box against the collision map. */
public class PlayerMapTest {
    private Actor player;

    @BeforeClass
    public static void device() throws Exception {
        EmuDevice.init();
    }

    // A 20 x 20 cell map of floor (flag 1) with a wall (flag 2) in column 10, rows 0 to 9.
    @Before
    public void map() throws Exception {
        short[][] map = new short[20][20];
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                // Column-major like tileMap: map[x][y]. The wall covers pixels x 160..175 and y
                // 0..159.
                map[x][y] = (short) (x == 10 && y < 10 ? 2 : 1);
            }
        }
        GameCanvas.tileMap = map;
        GameCanvas.activeMap = map;
        GameCanvas.platformList = new Actor[0];
        EmuDevice.set("mapData", new short[][][] {map});
        EmuDevice.set("candidateRows", new int[10]);
        GameCanvas.frameDelta = 100;
        int[] params = new int[24];
        params[7] = 1;
        params[9] = 2;
        Actor.resetAll();
        // Anchor at (100, 80) in pixels. Actor positions are held in 14-bit fixed point.
        player = new Actor((short) 0, 0, (short) 100, (short) 80, params);
    }

    private int px() {
        return player.position.x >> 14;
    }

    @Test
    public void openFloorTakesTheWholeStep() {
        Actor.moveBy(player, 20 << 14, 10 << 14);
        assertEquals(120, px());
        assertEquals(90, player.position.y >> 14);
        assertFalse(Actor.isBlocked(player));
    }

    @Test
    public void aWallStopsTheFeetFlushAgainstIt() {
        for (int i = 0; i < 10; i++) {
            // Steps of 12 px from x 100 would reach 220. The feet box's right edge (anchor + 8)
            // meets the wall at 160, so the anchor stops at 152.
            Actor.moveBy(player, 12 << 14, 0);
        }
        // The wall starts at pixel 160 and the feet box is 16 wide around the anchor.
        assertEquals(152, px());
        assertFalse(Actor.isBlocked(player));
        // Reports the block and leaves x unchanged.
        assertTrue("the next step is blocked", Actor.pushAxis(player, 0, 4 << 14));
        assertEquals(152, px());
    }

    @Test
    public void belowTheWallThePathIsOpen() {
        // With the anchor at y 200, the feet box spans y 184..200, which is rows 11 and 12, clear
        // of the wall's rows 0 to 9. So all ten steps count: 100 + 120 = 220.
        player.position.setY(200);
        for (int i = 0; i < 10; i++) {
            Actor.moveBy(player, 12 << 14, 0);
        }
        assertEquals(220, px());
    }

    @Test
    public void theMapEdgeIsAWall() {
        for (int i = 0; i < 20; i++) {
            Actor.moveBy(player, 0, -12 << 14);
        }
        // The feet box is 16 high above the anchor, so the anchor stops 16 pixels below the top.
        assertEquals(16, player.position.y >> 14);
        for (int i = 0; i < 20; i++) {
            Actor.moveBy(player, -12 << 14, 0);
        }
        // Half the 16 px feet box left of the anchor: the box meets the map's left edge at x 0
        // when the anchor is at 8.
        assertEquals(8, px());
    }

    @Test
    public void keysGiveDirectionsAndTheSidewaysOneFacesWhenDiagonal() {
        // Right arrow (bit 4), key 4 (bit 3), key 9 (bit 15: down-right), key 1 (bit 7: up-left).
        assertEquals(4112, Actor.codeOf(1 << 4));
        assertEquals(1032, Actor.codeOf(1 << 3));
        assertEquals(1, Actor.dirX(1 << 15));
        assertEquals(1, Actor.dirY(1 << 15));
        assertEquals(-1, Actor.dirX(1 << 7));
        assertEquals(-1, Actor.dirY(1 << 7));
        // Up-left faces left (1032), the sideways part of the diagonal.
        assertEquals(1032, Actor.codeOf(1 << 7));
        // Bit 5 gives no direction, so code 0.
        assertEquals(0, Actor.codeOf(1 << 5));
    }
}
