/*
 * Moves the main menu down to the entry labelled 96 and selects it, checking that screen 19 opens
 * and hintsHidden becomes 1. It then checks that fire, and later two taps at (320, 200), open and
 * leave that screen again, back to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromotionTest {
    @Test
    public void thePromotionEntryOpensScreen19AndComesBackByKeyAndByTap() throws Exception {
        GameRun game = GameRun.toMainMenu();
        game.key(GameRun.DOWN);
        assertEquals("the stand-in's selection 2 shows label 96", 96, game.mainMenuItem());
        game.key(GameRun.FIRE);
        assertTrue(game.waitFor("screenId", 19, 5000));
        assertEquals("the marker is hidden once the entry was opened", 1, game.getInt("hintsHidden"));
        game.key(GameRun.FIRE);
        game.waitMenu(0);
        game.tap(320, 200);
        assertTrue(game.waitFor("screenId", 19, 5000));
        game.tap(320, 200);
        game.waitMenu(0);
    }
}
