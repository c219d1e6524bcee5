/*
 * Enters the cheat sequence on the main menu, checks that a wrong key resets it and the right one
 * opens menu 13 with autoHeal on, then toggles three items and checks their config bytes and item
 * ids before going back to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatMenuTest {
    /**
     * Character codes of the keys: '*' 42, '1' 49, '2' 50, '3' 51, '7' 55, '9' 57.
     */
    static final int STAR = 42, ONE = 49, TWO = 50, THREE = 51, SEVEN = 55, NINE = 57;

    @Test
    public void starOneThreeSevenNineOpensTheCheatsWhoseTogglesFlipTheirFlags() throws Exception {
        GameRun game = GameRun.toMainMenu();
        // TWO does not follow ONE in the sequence, so cheatCodeProgress drops back to 0.
        game.keys(STAR, ONE, TWO);
        assertEquals("a wrong key starts the sequence again", 0, game.getInt("cheatCodeProgress"));
        game.keys(STAR, ONE, THREE, SEVEN, NINE);
        game.waitMenu(13);
        assertEquals(1, game.getInt("autoHeal"));
        // The top row of the opened cheats, 280 px wide at (180, 150), is all 0x601B18; waitScreen
        // retries for 2 s because a read can fall between two draws.
        int[] background = new int[280];
        java.util.Arrays.fill(background, 0x601B18);
        assertTrue("the main menu's top row is painted over when the cheats open",
                game.waitScreen(background, 180, 150, 280, 1, 2000));
        byte[] flags = (byte[]) game.get("configBytes");
        // Each pair is {item id when on, index in configBytes}, for rows 3, 4 and 5 of menu 13.
        int[][] items = {{64, 2}, {66, 3}, {71, 0}};
        for (int i = 0; i < items.length; i++) {
            game.key(GameRun.FIRE);
            game.waitFor("inputMode", 1, 2000);
            assertEquals(2, flags[items[i][1]]);
            assertEquals(items[i][0], game.menuRow(13)[3 + i]);
            // Only the first item is toggled back: its byte returns to 0 and its id goes from 64
            // to 65.
            if (i == 0) {
                game.key(GameRun.FIRE);
                game.waitFor("inputMode", 1, 2000);
                assertEquals("a second press switches it off", 0, flags[2]);
                assertEquals(items[0][0] + 1, game.menuRow(13)[3]);
            }
            game.key(GameRun.DOWN);
        }
        game.key(GameRun.RIGHT_SOFT);
        game.waitMenu(0);
        assertTrue("all levels on shows Level Select", game.hasItem(28));
    }
}
