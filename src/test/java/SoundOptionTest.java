/*
 * Checks that the sound item of menu 7 flips between its two labels on fire, right, left and a
 * tap. Each flip sets soundMuted and changes entry 3 of the menu row. After the flips the rows
 * must redraw exactly as before, which stable() captures first. The right soft key then leads back
 * to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundOptionTest {
    @Test
    public void theSoundItemSwitchesBetweenItsTwoLabelsWithFireSideKeysAndATap() throws Exception {
        GameRun game = GameRun.toMainMenu();
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(7);
        assertEquals("the sound item has the cursor", 3, game.getInt("cursor"));
        // Entry 3 of menu 7's row holds 75 while sound is on and 76 while it is muted.
        assertEquals("sound on", 75, game.menuRow(7)[3]);
        // Captured before any toggle so the final screen check has a settled reference.
        int[] rows = stable(game);
        int[] toggles = {GameRun.FIRE, GameRun.RIGHT, GameRun.LEFT};
        for (int i = 0; i < toggles.length; i++) {
            game.key(toggles[i]);
            // Each key flips the state: i=0 FIRE gives muted 1 and label 76, i=1 RIGHT gives 0 and
            // 75, i=2 LEFT gives 1 and 76 again.
            assertEquals(i % 2 == 0 ? 1 : 0, game.getInt("soundMuted"));
            assertEquals(i % 2 == 0 ? 76 : 75, game.menuRow(7)[3]);
        }
        // Sound is muted after the three keys, so this tap must bring it back to 0.
        game.tap(320, 200);
        assertEquals("a tap on the row toggles too", 0, game.getInt("soundMuted"));
        assertEquals(75, game.menuRow(7)[3]);
        // The rows are repainted each frame: "Sound on" again shows as it first did, not over "Sound off".
        assertTrue("the rows look as before the toggles", game.waitScreen(rows, 180, 160, 280, 140, 2000));
        game.key(GameRun.RIGHT_SOFT);
        game.waitMenu(0);
    }

    /** The menu rows' area once two reads agree. */
    static int[] stable(GameRun game) throws Exception {
        int[] a = game.screen(180, 160, 280, 140);
        // Polls every 50 ms, up to 100 times, about 5 s in all, until two reads in a row match.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            int[] b = game.screen(180, 160, 280, 140);
            if (java.util.Arrays.equals(a, b)) {
                return a;
            }
            a = b;
        }
        throw new AssertionError("the menu rows keep changing: their labels are drawn over the old ones");
    }
}
