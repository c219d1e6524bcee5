import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's grouped enemy in the running game: it wakes, comes at the player, hurts him and dies of his attacks. */
public class EnemyTest {
    @Test
    public void theEnemyComesAtThePlayerHurtsHimAndDiesOfThreeAttacks() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        final ActorProbe a = new ActorProbe(game);
        final Object player = a.player();
        final Object enemy = a.list("enemies2", 0);
        assertEquals("it waits at its place", 4, ActorProbe.state(enemy));
        final int full = ActorProbe.params(player)[13];
        // From (120, 120) down, then right (below the exit at y 64..176) towards the enemy at (440, 300):
        // within its 160 px wake radius it starts.
        game.key(GameRun.DOWN, 1400);
        game.key(GameRun.RIGHT, 2400);
        assertTrue("it wakes", ActorProbe.waitUntil(3000, () -> ActorProbe.state(enemy) == 5));
        assertTrue("it strikes: the HP in the HUD falls",
            ActorProbe.waitUntil(15000, () -> ActorProbe.params(player)[13] < full));
        assertTrue("it is beside him", Math.abs(ActorProbe.x(enemy) - ActorProbe.x(player)) < 48
            && Math.abs(ActorProbe.y(enemy) - ActorProbe.y(player)) < 48);
        // Face it and attack (5) until it falls; it has 3 HP and each attack takes 1.
        int attacks = 0;
        for (int i = 0; i < 40 && ActorProbe.state(enemy) != 0; i++) {
            int dx = ActorProbe.x(enemy) - ActorProbe.x(player);
            int dy = ActorProbe.y(enemy) - (ActorProbe.y(player) - 8);
            game.key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? GameRun.RIGHT : GameRun.LEFT)
                : (dy > 0 ? GameRun.DOWN : GameRun.UP), 20);
            game.key(53, 20);
            attacks++;
        }
        assertEquals("defeated", 0, ActorProbe.state(enemy));
        assertEquals(5, ActorProbe.params(enemy)[14]);
        assertEquals(2, ActorProbe.params(enemy)[15]);
        assertTrue("at least three attacks", attacks >= 3);
        final int left = ActorProbe.params(player)[13];
        Thread.sleep(1500);
        assertEquals("a defeated enemy strikes no more", left, ActorProbe.params(player)[13]);
    }
}
