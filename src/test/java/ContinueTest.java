/*
 * Saves a game in a file store, restarts the MIDlet in the same JVM and checks that Continue (item
 * 9) appears and restores continue mode, level 0, the position, the health value and power mode 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue after quitting and starting again: the saved level, player state and modes come back. */
public class ContinueTest {
    @Test
    public void continueAfterARestartLoadsTheSavedLevelPositionAndHealth() throws Exception {
        // This must run before the first start so that both starts use the same store directory.
        GameRun.useFileStore("continue");
        GameRun game = GameRun.toMainMenu();
        assertFalse("no save yet: no Continue", game.hasItem(9));
        game.key(GameRun.FIRE);
        SaveFlow.untilPlay(game);
        game.key(GameRun.RIGHT, 600);
        int[] at = SaveFlow.position(game);
        assertTrue("the player moved", at[0] > 120);
        // The health value is set to 80 << 14 (full is 100 << 14) so that restoring it proves it
        // was saved.
        SaveFlow.params(game)[13] = 80 << 14;
        // What a flagged event (registerEvent) or the level end does in play.
        game.invoke("saveState", new Class<?>[] {boolean.class, boolean.class}, Boolean.FALSE, Boolean.FALSE);
        SaveFlow.quitToMainMenu(game);
        assertTrue(game.hasItem(9));
        // destroy waits until the MIDlet is gone and then 1.5 s more, or the next start fails.
        game.destroy();

        game = GameRun.toMainMenu();
        assertTrue("the save is found after a restart", game.hasItem(9));
        SaveFlow.choose(game, 9);
        SaveFlow.untilPlay(game);
        assertEquals("continue mode", 1, game.getInt("gameMode"));
        assertEquals(0, game.getInt("levelIndex"));
        assertArrayEquals("the saved position", at, SaveFlow.position(game));
        assertEquals("the saved health", 80 << 14, SaveFlow.params(game)[13]);
        assertEquals("the level's power mode (record 5)", 0, SaveFlow.actor(game, "mode").getInt(null));
    }
}
