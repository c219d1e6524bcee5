/*
 * Starts the MIDlet and waits up to 20 s, polling every 20 ms, for the loop to move screenId off
 * 0.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsTheGameLoop() throws Exception {
        GameRun game = GameRun.start();
        long end = System.currentTimeMillis() + 20000;
        while (game.getInt("screenId") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("the loop left screen 0", game.getInt("screenId") != 0);
    }
}
