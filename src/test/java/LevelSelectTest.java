/*
 * Uses a file record store named for this test, plays into level 0 and quits so a save exists, and
 * copies its five records. It then turns on all levels, starts the third level from Level Select,
 * and checks that play is unsaved and each record is unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level Select (cheat "all levels"): the chosen level is played and the save is left as it was. */
public class LevelSelectTest {
    @Test
    public void levelThreeIsPlayedWithoutWritingTheSave() throws Exception {
        GameRun.useFileStore("levelselect");
        GameRun game = GameRun.startPlay();
        SaveFlow.untilPlay(game);
        SaveFlow.quitToMainMenu(game);
        byte[][] saved = SaveFlow.records(game);
        SaveFlow.allLevelsOn(game);
        SaveFlow.choose(game, 28);
        game.waitMenu(9);
        // In Level Select (menu 9), two DOWN and FIRE pick the third row, which starts levelIndex
        // 2.
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        SaveFlow.untilPlay(game);
        assertEquals("item 31 = the third level", 2, game.getInt("levelIndex"));
        assertEquals(0, game.getInt("gameMode"));
        assertEquals("not the saved game", 0, game.getInt("savingEnabled"));
        byte[][] after = SaveFlow.records(game);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals("record " + (i + 1) + " untouched", saved[i], after[i]);
        }
        SaveFlow.quitToMainMenu(game);
        // Continue (item 9) is still listed, since the save was never overwritten.
        assertTrue("the saved game can still be continued", game.hasItem(9));
    }
}
