/*
 * Fills a few menuFlags and calls saveMenuFlags for record 4, then sets three static Actor fields
 * and calls saveSettings(false) for record 5, and checks both byte layouts. It then starts the
 * game again on the same file store and checks the values are loaded by the time the menu screen
 * (3) shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Records 4 and 5 of store "a": the menu flags and the options, written and read back after a restart. */
public class SaveRecord45Test {
    @Test
    public void record4HoldsThe160MenuFlagsAndRecord5TheOptionsBothReadAtStart() throws Exception {
        GameRun.useFileStore("record45");
        GameRun game = GameRun.start();
        assertTrue(game.waitFor("screenId", 3, 20000));
        byte[] flags = (byte[]) game.get("menuFlags");
        flags[0] = 3;
        flags[1] = 4;
        flags[20] = 7;
        game.call("saveMenuFlags");
        // SaveFlow.actor loads Actor through the class loader of the game's midlet, so these
        // writes reach the running game's statics.
        SaveFlow.actor(game, "modeA").setInt(null, 2);
        SaveFlow.actor(game, "modeB").setInt(null, 3);
        SaveFlow.actor(game, "flagBits").setInt(null, 0x1234);
        game.invoke("saveSettings", new Class<?>[] {boolean.class}, Boolean.FALSE);
        byte[] four = game.record(4);
        assertEquals(160, four.length);
        assertEquals(3, four[0]);
        assertEquals(4, four[1]);
        // Untouched flags read -1, in the saved record and again after the restart (flags[21]).
        assertEquals(-1, four[2]);
        assertEquals("level 1's block starts at 20", 7, four[20]);
        assertArrayEquals("flags 0-6, [7] level, [8] [9] options, [10..11] value LE",
            new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 0x34, 0x12}, game.record(5));
        game.destroy();

        game = GameRun.start();
        assertTrue(game.waitFor("screenId", 3, 20000));
        flags = (byte[]) game.get("menuFlags");
        assertEquals(3, flags[0]);
        assertEquals(4, flags[1]);
        assertEquals(7, flags[20]);
        assertEquals(-1, flags[21]);
        assertEquals(2, SaveFlow.actor(game, "modeA").getInt(null));
        assertEquals(3, SaveFlow.actor(game, "modeB").getInt(null));
        assertEquals(0x1234, SaveFlow.actor(game, "flagBits").getInt(null));
    }
}
