/*
 * Checks that Exit (main-menu item 6) opens confirm menu 2, that FIRE there returns to menu 0, and
 * that tapping Yes ends the MIDlet with screenId 99.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstNoReturnsAndYesEndsTheMidlet() throws Exception {
        GameRun game = GameRun.toMainMenu();
        for (int i = 0; i < 6; i++) {
            game.key(GameRun.DOWN);
        }
        assertEquals(6, game.mainMenuItem());
        game.key(GameRun.FIRE);
        game.waitMenu(2);
        game.key(GameRun.FIRE);
        game.waitMenu(0);
        // The tap at (320, 285) opens Exit again; the tap at (320, 240) confirms.
        game.tap(320, 285);
        game.waitMenu(2);
        game.tap(320, 240);
        assertTrue("MicroEmulator ends the MIDlet", game.waitGone(5000));
        assertEquals(99, game.getInt("screenId"));
    }
}
