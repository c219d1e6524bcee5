/*
 * Starts the game headless and checks that startup reaches the title screen (screen 3, state 1),
 * and that one key press then opens screen 4 with menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void theSplashLoadingAndTitleLeadToTheMainMenuOnAKey() throws Exception {
        GameRun game = GameRun.start();
        assertTrue("the title screen waits for a key", game.waitFor("screenId", 3, 20000));
        assertTrue(game.waitFor("gameState", 1, 5000));
        // -5 is GameRun.FIRE, held for 100 ms.
        game.key(-5, 100);
        assertTrue("the main menu opens", game.waitFor("screenId", 4, 5000));
        assertEquals("menu 0 is the main menu", 0, game.getInt("activeMenuId"));
    }
}
