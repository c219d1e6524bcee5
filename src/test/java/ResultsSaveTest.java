/*
 * Runs two game sessions on one file-backed store named results. The first ends level 0 with the
 * next level set to 1 and reads records 1 and 2. The second starts anew, picks Continue (item 9)
 * and checks what is loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A save made on the results screen (record 2 byte 4 = 15) and what Continue does with it. */
public class ResultsSaveTest {
    @Test
    public void aSaveOnTheResultsScreenContinuesWithTheNextLevelFromItsStart() throws Exception {
        GameRun.useFileStore("results");
        GameRun game = GameRun.startPlay();
        SaveFlow.untilPlay(game);
        game.set("nextLevelIndex", Integer.valueOf(1));
        // endStage is called reflectively with (true, false) and must bring up screen 15 within 3
        // s.
        game.invoke("endStage", new Class<?>[] {boolean.class, boolean.class}, Boolean.TRUE, Boolean.FALSE);
        assertTrue(game.waitFor("screenId", 15, 3000));
        // The results screen is set just before saveState writes.
        Thread.sleep(500);
        byte[] two = game.record(2);
        assertEquals("levelIndex takes the next level", 1, two[0]);
        assertEquals("saved on the results screen", 15, two[4]);
        // Record 1 byte 1 is levelIndex, by the layout SaveRecord1Test checks.
        assertEquals(1, game.record(1)[1]);
        game.destroy();

        game = GameRun.toMainMenu();
        SaveFlow.choose(game, 9);
        SaveFlow.untilPlay(game);
        assertEquals("continue mode", 1, game.getInt("gameMode"));
        assertEquals(1, game.getInt("levelIndex"));
        assertEquals("read back from the save", 15, game.getInt("savedScreenId"));
        assertArrayEquals("the level's own start, not a saved position", new int[] {120, 120}, SaveFlow.position(game));
        // Starting the level writes record 2 afresh, so byte 4 now holds 5, as in any level-start
        // save.
        assertEquals("the new level is saved at its start", 5, game.record(2)[4]);
    }
}
