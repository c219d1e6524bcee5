/*
 * Sets each field the header is built from, calls saveProgress and compares record 1 byte for
 * byte. It then starts a fresh game on the same file store named record1 and checks that every
 * field is loaded back and that the main menu lists items 9 and 28.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Record 1 of store "a": the progress header and the best scores, written and read back after a restart. */
public class SaveRecord1Test {
    @Test
    public void record1HoldsTheProgressHeaderAndEightBestScoresAndIsReadAtStart() throws Exception {
        GameRun.useFileStore("record1");
        GameRun game = GameRun.start();
        assertTrue(game.waitFor("screenId", 3, 20000));
        game.set("savedGameFlag", Integer.valueOf(1));
        game.set("levelIndex", Integer.valueOf(5));
        game.set("difficulty", Integer.valueOf(3));
        game.set("hintsHidden", Boolean.TRUE);
        ((byte[]) game.get("configBytes"))[0] = 2;
        byte[] best = (byte[]) game.get("bestScores");
        for (int i = 0; i < 8; i++) {
            best[i] = (byte) (10 + i);
        }
        game.call("saveProgress");
        // Bytes traced: savedGameFlag 1, levelIndex 5, difficulty 3, configBytes[0] 2, hintsHidden
        // as 1, then the eight scores 10 to 17, and four zero bytes.
        assertArrayEquals("17 bytes, 13 used",
            new byte[] {1, 5, 3, 2, 1, 10, 11, 12, 13, 14, 15, 16, 17, 0, 0, 0, 0}, game.record(1));
        game.destroy();

        game = GameRun.toMainMenu();
        assertEquals(1, game.getInt("savedGameFlag"));
        assertEquals(5, game.getInt("levelIndex"));
        assertEquals(3, game.getInt("difficulty"));
        assertEquals(1, game.getInt("hintsHidden"));
        assertEquals(2, ((byte[]) game.get("configBytes"))[0]);
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17}, (byte[]) game.get("bestScores"));
        assertTrue("a save: Continue", game.hasItem(9));
        assertTrue("game finished: Level Select", game.hasItem(28));
    }
}
