/*
 * Fakes a save on the first start, restarts, and checks that No on the erase confirm keeps it
 * while Yes clears savedGameFlag, and that the erase holds after another restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EraseDataTest {
    @Test
    public void erasingAfterConfirmClearsTheSaveAlsoAfterARestartAndNoKeepsIt() throws Exception {
        // A fresh store, so the first start finds no records and writes records 1, 4 and 5.
        GameRun.useFileStore("erase");
        GameRun game = GameRun.start();
        assertTrue(game.waitFor("screenId", 3, 20000));
        assertEquals("first start: record 1 is written", 17, game.record(1).length);
        assertEquals("first start: record 4 is written before it is read", 160, game.record(4).length);
        assertEquals("first start: record 5 is written", 12, game.record(5).length);
        // Sets the flag and calls saveProgress so a save exists without playing.
        game.set("savedGameFlag", Integer.valueOf(1));
        game.call("saveProgress");
        game.destroy();

        game = GameRun.toMainMenu();
        assertTrue("the save is read back: Continue shows", game.hasItem(9));
        // From the main menu, three DOWNs and FIRE open menu 7; then DOWN and FIRE open the
        // confirm, menu 6.
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(7);
        game.keys(GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(6);
        // Cursor 4 is No, so a stray FIRE does not erase.
        assertEquals("the confirm starts on No", 4, game.getInt("cursor"));
        game.key(GameRun.FIRE);
        game.waitMenu(7);
        assertEquals("No keeps the save", 1, game.getInt("savedGameFlag"));
        // A tap at (320, 245) reopens the confirm; the tap at (320, 240) then chooses Yes.
        game.tap(320, 245);
        game.waitMenu(6);
        game.tap(320, 240);
        game.waitMenu(7);
        assertEquals("Yes erases", 0, game.getInt("savedGameFlag"));
        // With no save, DOWN leaves the cursor on 3.
        game.key(GameRun.DOWN);
        assertEquals("without a save the erase item cannot be reached", 3, game.getInt("cursor"));
        game.key(GameRun.RIGHT_SOFT);
        game.waitMenu(0);
        assertFalse(game.hasItem(9));
        game.destroy();

        game = GameRun.toMainMenu();
        assertEquals("still erased after a restart", 0, game.getInt("savedGameFlag"));
        // After the restart, the first byte of record 1 read back is 0.
        assertEquals(0, game.record(1)[0]);
        assertFalse(game.hasItem(9));
    }
}
