/*
 * Starts a new game in the emulator and reads the live objects by reflection: the player built
 * from level 0's record, the sprite slots it claims, and the loaded map with its collision flags.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New Game through the running program: the level from /m12, its map and the player it describes. */
public class NewGameTest {
    @Test
    public void newGameLoadsLevelZeroAndStartsPlayWithThePlayerOfItsRecord() throws Exception {
        GameRun game = GameRun.startPlay();

        Object player = game.get("player");
        assertEquals("the player record's type", 0, ActorProbe.field(player, "kind"));
        // Positions are fixed point with 14 fraction bits; shifting right by 14 gives the pixel x,
        // 120.
        assertEquals(120, ((Integer) ActorProbe.field(ActorProbe.field(player, "position"), "x")) >> 14);
        int[] params = (int[]) ActorProbe.field(player, "params");
        assertEquals("11 record params + 1 + 12", 24, params.length);
        assertEquals("sprite category m5_0", 6, params[0]);
        // 100 << 14 is 1638400, that is 100.0 in the same fixed point.
        assertEquals("max HP = ref 3 of stat group 0, fixed point", 100 << 14, params[17]);
        assertEquals("max energy = ref 5", 100 << 14, params[18]);
        // params[0] = 6 with kind 0 claims slots 60 and 61; the player draws with slot 60's sprite.
        byte[] slots = (byte[]) game.get("spriteSlots");
        Object[] sprites = (Object[]) game.get("sprites");
        // Both player slots hold a sprite index of at least 39.
        assertTrue(slots[60] >= 39 && slots[61] >= 39);
        assertSame(sprites[slots[60]], ActorProbe.field(ActorProbe.field(player, "position"), "sprite"));
        // Entry 21 is filled while a level is loaded; the pause menu test uses it to tell a loaded
        // level from a left one.
        assertNotNull(sprites[21]);
        short[][] map = ((short[][][]) game.get("mapData"))[0];
        // The map is [x][y]: 60 columns, each 34 cells high.
        assertEquals(60, map.length);
        assertEquals(34, map[0].length);
        short[][] flags = (short[][]) game.get("tileMap");
        assertEquals("wall", 2, flags[0][0]);
        assertEquals("floor", 1, flags[1][1]);
    }
}
