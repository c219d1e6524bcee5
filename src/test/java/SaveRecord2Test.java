/*
 * Starts level 0 on a file store named record2 and reads the record 2 written while loading. It
 * then changes hp, the next level and the pickup counts, calls saveState(false, false) itself and
 * reads the record again. x, y and hp are little-endian 16-bit pixel values at bytes 6, 8 and 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Record 2 of store "a": the player state saved at a level start and during play. */
public class SaveRecord2Test {
    @Test
    public void record2HoldsThePlayerStateWithHealthKeptAtHalfOrMore() throws Exception {
        GameRun.useFileStore("record2");
        GameRun game = GameRun.startPlay();
        SaveFlow.untilPlay(game);
        byte[] start = game.record(2);
        assertEquals("54 bytes", 54, start.length);
        assertEquals("level", 0, start[0]);
        assertEquals("saved while loading (screen 5)", 5, start[4]);
        assertEquals("x px", 120, SaveFlow.u16(start, 6));
        assertEquals("y px", 120, SaveFlow.u16(start, 8));
        assertEquals("hp px", 100, SaveFlow.u16(start, 10));
        assertEquals("the save exists: Continue will show", 1, game.getInt("savedGameFlag"));
        assertEquals(1, game.record(1)[0]);

        int[] params = SaveFlow.params(game);
        // params[13] holds hp in 14-bit fixed point, so 10 << 14 is 10 px, less than half of the
        // 100 px saved at the start.
        params[13] = 10 << 14;
        game.set("nextLevelIndex", Integer.valueOf(3));
        byte[] extra = (byte[]) game.get("pickupCounts");
        extra[0] = 7;
        extra[1] = 9;
        game.invoke("saveState", new Class<?>[] {boolean.class, boolean.class}, Boolean.FALSE, Boolean.FALSE);
        byte[] two = game.record(2);
        assertEquals("next level", 3, two[3]);
        assertEquals("saved in play (screen 7)", 7, two[4]);
        assertEquals("hp below half of the maximum is saved as half", 50, SaveFlow.u16(two, 10));
        // 6 bytes, 3 shorts, defeatedEnemyBits[5], spawnerStates[20], then pickupCounts[2]: 39 of 54 used.
        assertEquals(5, ((byte[]) game.get("defeatedEnemyBits")).length);
        assertEquals(20, ((byte[]) game.get("spawnerStates")).length);
        // Offsets traced: 6 + 3 × 2 + 5 + 20 = 37, so pickupCounts fill bytes 37 and 38.
        assertEquals(7, two[37]);
        assertEquals(9, two[38]);
        assertEquals(0, two[39]);
    }
}
