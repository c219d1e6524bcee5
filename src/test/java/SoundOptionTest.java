import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundOptionTest {
    @Test
    public void theSoundItemSwitchesBetweenItsTwoLabelsWithFireSideKeysAndATap() throws Exception {
        GameRun game = GameRun.toMainMenu();
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(7);
        assertEquals("the sound item has the cursor", 3, game.getInt("cursor"));
        assertEquals("sound on", 75, game.menuRow(7)[3]);
        int[] toggles = {GameRun.FIRE, GameRun.RIGHT, GameRun.LEFT};
        for (int i = 0; i < toggles.length; i++) {
            game.key(toggles[i]);
            assertEquals(i % 2 == 0 ? 1 : 0, game.getInt("soundMuted"));
            assertEquals(i % 2 == 0 ? 76 : 75, game.menuRow(7)[3]);
        }
        game.tap(320, 200);
        assertEquals("a tap on the row toggles too", 0, game.getInt("soundMuted"));
        assertEquals(75, game.menuRow(7)[3]);
        game.key(GameRun.RIGHT_SOFT);
        game.waitMenu(0);
    }
}
