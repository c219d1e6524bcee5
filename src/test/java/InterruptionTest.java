/*
 * Calls the emulator's pauseApp and startApp directly. Pausing must hide the game, hold the loop
 * and mark timers paused; resuming must show the pause menu with timers still held until play
 * resumes from it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The host pauses and resumes the MIDlet (a call, a hidden window): play comes back in the pause menu. */
public class InterruptionTest {
    @Test
    public void pauseAppStopsTheLoopAndTimersAndStartAppOpensThePauseMenu() throws Exception {
        GameRun game = GameRun.startPlay();
        SaveFlow.untilPlay(game);
        int timer = (Integer) game.call("allocTimer");
        long[] timers = (long[]) game.get("timerStamps");
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertEquals("hidden", 1, game.getInt("hidden"));
        assertEquals("the loop waits", 1, game.getInt("loopPaused"));
        // A held timer's stamp is below -2; a running one is positive, as checked after resuming.
        assertTrue("timers paused", timers[timer] < -2L);
        long frame = (Long) game.get("frameTime");
        // Half a second with frameTime unchanged shows that no frame ran while hidden.
        Thread.sleep(500);
        assertEquals("no frame runs while paused", frame, ((Long) game.get("frameTime")).longValue());
        assertEquals(7, game.getInt("screenId"));

        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        game.waitMenu(1);
        assertTrue("still paused in the menu", timers[timer] < -2L);
        // The right soft key leaves the pause menu back to play on screen 7, which restarts the
        // timers.
        game.key(GameRun.RIGHT_SOFT);
        assertTrue(game.waitFor("screenId", 7, 2000));
        assertTrue("timers run again", timers[timer] > 0L);
    }
}
