import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player in the running game: New Game, then walk, a wall, and the attack key. */
public class PlayerTest {
    @Test
    public void aHeldDirectionWalksUntilAWallAndFiveAttacks() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue("play runs", game.waitFor("gameState", 0, 5000));
        ActorProbe a = new ActorProbe(game);
        Object player = a.player();
        int start = ActorProbe.x(player);
        // Key codes -4 and -3 are right and left, held for 500 ms and 6 s respectively.
        game.key(-4, 500);
        assertTrue("right walks right", ActorProbe.x(player) > start + 20);
        // The room's left wall ends at pixel 16; the feet box is 16 wide around the anchor.
        game.key(-3, 6000);
        // 24 = the wall's end at 16 + half of the 16 px feet box.
        assertEquals(24, ActorProbe.x(player));
        // key() blocks for the whole 50 ms press, and the attack state may be over by then. So the
        // press runs on its own thread while this one polls every 5 ms.
        new Thread() {
            public void run() {
                try {
                    game.key(53, 50);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        boolean attacked = false;
        for (long end = System.currentTimeMillis() + 2000; !attacked && System.currentTimeMillis() < end; Thread.sleep(5)) {
            attacked = a.stat("playerState") == 4;
        }
        assertTrue("5 starts the attack", attacked);
    }
}
