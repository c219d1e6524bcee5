import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's pickup (kind 63): walking onto it gives back 25 HP (the HUD bar) and counts it once. */
public class PickupTest {
    @Test
    public void walkingOntoThePickupRaisesHpAndCountsItOnce() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        ActorProbe a = new ActorProbe(game);
        final Object player = a.player();
        final Object pickup = a.list("pickupList", 0);
        // HP is kept in params[13]. Starting at 50, below the 100 maximum, leaves room for the
        // whole 25.
        ActorProbe.params(player)[13] = 50 << 14;
        assertEquals(0, ((byte[]) game.get("pickupCounts"))[0]);
        // The pickup lies at (192, 240), left of x 200 and below y 250: down, then right across it.
        game.key(GameRun.DOWN, 1400);
        game.key(GameRun.RIGHT, 1200);
        assertTrue("collected", ActorProbe.waitUntil(2000, () -> ActorProbe.state(pickup) == 9));
        assertEquals("50 + 25 HP", 75 << 14, ActorProbe.params(player)[13]);
        assertEquals("counted in result counter 0", 1, ((byte[]) game.get("pickupCounts"))[0]);
        // Walking back over the spot must not count the pickup again.
        game.key(GameRun.LEFT, 1000);
        assertEquals("once", 1, ((byte[]) game.get("pickupCounts"))[0]);
        assertEquals(75 << 14, ActorProbe.params(player)[13]);
    }
}
