/*
 * Checks main menu behaviour on a fresh store: Continue and Level Select are hidden, DOWN and UP
 * stop at the list's ends, a tap opens a row's submenu, and back returns to the same row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void keysMoveTheHighlightWithinTheListTapsSelectARowAndHiddenItemsStayHidden() throws Exception {
        GameRun game = GameRun.toMainMenu();
        assertFalse("no saved game: Continue (9) is hidden", game.hasItem(9));
        assertFalse("game not finished: Level Select (28) is hidden", game.hasItem(28));
        // Item ids seen after each DOWN; the repeated 6 shows the highlight stopping at the last
        // item.
        int[] down = {96, 3, 4, 5, 6, 6};
        assertEquals(2, game.mainMenuItem());
        for (int expected : down) {
            game.key(GameRun.DOWN);
            assertEquals("down stops at the last item", expected, game.mainMenuItem());
        }
        for (int i = 0; i < 6; i++) {
            game.key(GameRun.UP);
        }
        assertEquals("up stops at the first item", 2, game.mainMenuItem());
        // A tap at y 240 selects the row holding item 3, whose submenu is menu 7.
        game.tap(320, 240);
        game.waitMenu(7);
        game.tap(620, 340);
        game.waitMenu(0);
        assertEquals("back keeps the row", 3, game.mainMenuItem());
    }
}
