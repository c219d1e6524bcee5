/*
 * Runs every pause menu entry in one session: Resume with timers and position restored, Sound
 * toggled twice, Help and back, Main menu through its confirm (No, then Yes), then Continue into
 * play and Exit through its confirm, which ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu (1): Resume, Sound, Help, Main menu and Exit, opened by the left soft key or a tap. */
public class PauseMenuTest {
    @Test
    public void pauseResumeSoundHelpMainMenuAndExit() throws Exception {
        GameRun game = GameRun.startPlay();
        SaveFlow.untilPlay(game);
        // A timer taken only to watch its stamp: below -2 while paused, positive while running.
        int timer = (Integer) game.call("allocTimer");
        long[] timers = (long[]) game.get("timerStamps");
        int[] at = SaveFlow.position(game);
        game.key(GameRun.LEFT_SOFT);
        game.waitMenu(1);
        assertTrue("the level's timers are paused", timers[timer] < -2L);
        game.key(GameRun.FIRE);
        assertTrue("Resume returns to play", game.waitFor("screenId", 7, 2000));
        assertEquals(0, game.getInt("gameState"));
        assertTrue("and the timers run again", timers[timer] > 0L);
        assertArrayEquals("where it stopped", at, SaveFlow.position(game));

        // A tap at the top left opens the pause menu like the left soft key.
        game.tap(30, 30);
        game.waitMenu(1);
        game.keys(GameRun.DOWN, GameRun.FIRE);
        // inputMode returning to 1 marks the menu ready again after the toggle.
        game.waitFor("inputMode", 1, 2000);
        assertEquals("Sound switches off", 1, game.getInt("soundMuted"));
        assertEquals(76, game.menuRow(1)[4]);
        game.key(GameRun.FIRE);
        game.waitFor("inputMode", 1, 2000);
        assertEquals(0, game.getInt("soundMuted"));
        game.keys(GameRun.DOWN, GameRun.FIRE);
        assertTrue("Help", game.waitFor("screenId", 10, 2000));
        game.key(GameRun.RIGHT_SOFT);
        game.waitMenu(1);

        // The third row, Main menu, opens confirm menu 4, whose first row is No.
        game.keys(GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(4);
        game.key(GameRun.FIRE);
        game.waitMenu(1);
        assertNotNull("No keeps the level", ((Object[]) game.get("sprites"))[21]);
        game.keys(GameRun.FIRE);
        game.waitMenu(4);
        // UP then FIRE picks Yes, which unloads the level and returns to the main menu.
        game.keys(GameRun.UP, GameRun.FIRE);
        game.waitMenu(0);
        assertNull("Yes leaves the level", ((Object[]) game.get("sprites"))[21]);

        // Continue is offered because leaving through Main menu kept a save.
        SaveFlow.choose(game, 9);
        SaveFlow.untilPlay(game);
        game.key(GameRun.LEFT_SOFT);
        game.waitMenu(1);
        // Four DOWN reach Exit, the fifth row; its confirm menu 3 has the same No, Yes order.
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(3);
        game.key(GameRun.FIRE);
        game.waitMenu(1);
        game.keys(GameRun.FIRE);
        game.waitMenu(3);
        game.keys(GameRun.UP, GameRun.FIRE);
        // waitGone is true once the emulator has ended the MIDlet.
        assertTrue("Exit, Yes: MicroEmulator ends the MIDlet", game.waitGone(5000));
    }
}
