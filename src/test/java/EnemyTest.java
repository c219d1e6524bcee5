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
        // The first grouped enemy. Before it wakes, its state is 4.
        final Object enemy = a.list("groupedEnemies", 0);
        assertEquals("it waits at its place", 4, ActorProbe.state(enemy));
        // Full health in 14-bit fixed point, read before any hit.
        final int full = ActorProbe.params(player)[13];
        // From (120, 120) down, then right (below the exit at y 64..176) towards the enemy at (440, 300):
        // within its 160 px wake radius it starts.
        game.key(GameRun.DOWN, 1400);
        game.key(GameRun.RIGHT, 2400);
        // State 5 is awake.
        assertTrue("it wakes", ActorProbe.waitUntil(3000, () -> ActorProbe.state(enemy) == 5));
        // Left behind out of the 960 x 540 update window (moved to x 860, past its right edge at about 830) it is
        // suspended: it gives back its route, as at its death.
        assertTrue("it follows a route", ActorProbe.waitUntil(3000, () -> ActorProbe.params(enemy)[48] >= 0));
        // Suspension must free exactly one route slot.
        assertEquals("one more free route", 1, suspendOnce(game, enemy, 48, false, "its route given back"));
        assertTrue("it strikes: the HP in the HUD falls",
            ActorProbe.waitUntil(15000, () -> ActorProbe.params(player)[13] < full));
        assertTrue("it is beside him", Math.abs(ActorProbe.x(enemy) - ActorProbe.x(player)) < 48
            && Math.abs(ActorProbe.y(enemy) - ActorProbe.y(player)) < 48);
        // ... and its attack-ring slot, when it leaves the window at once (as when a script moves the player away):
        // no update of its own in between gives the slot back.
        assertTrue("it holds a ring slot", ActorProbe.waitUntil(3000, () -> ActorProbe.params(enemy)[21] >= 0));
        suspendOnce(game, enemy, 21, true, "its ring slot given back");
        // Face it and attack (5) until it falls; it has 3 HP and each attack takes 1.
        int attacks = 0;
        // Allow at most 40 rounds; state 0 means defeated.
        for (int i = 0; i < 40 && ActorProbe.state(enemy) != 0; i++) {
            int dx = ActorProbe.x(enemy) - ActorProbe.x(player);
            // Aim at the player's y - 8: a player at y 300 is compared at 292.
            int dy = ActorProbe.y(enemy) - (ActorProbe.y(player) - 8);
            // Face along the larger difference; a tie picks the vertical key.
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
        // 1.5 s with unchanged HP shows the dead enemy no longer hurts.
        Thread.sleep(1500);
        assertEquals("a defeated enemy strikes no more", left, ActorProbe.params(player)[13]);
    }

    /** Moves the enemy to x 860 for a few frames (at once: out of this frame's draw list), where params[slot] must
     *  be -1; then back where it was. Returns how many more route slots are free out there. */
    private static int suspendOnce(GameRun game, Object enemy, int slot, boolean atOnce, String what) throws Exception {
        // Pause, and let the running frame finish, before the enemy is moved.
        game.set("loopPaused", Boolean.TRUE);
        Thread.sleep(200);
        int x = ActorProbe.x(enemy);
        int y = ActorProbe.y(enemy);
        int routes = game.getInt("freeRouteSlots");
        ActorProbe.moveTo(enemy, 860, y);
        if (atOnce) {
            // Emptying this frame's draw list keeps the enemy from running its own update before
            // it is suspended.
            game.set("drawCount", 0);
        }
        game.set("loopPaused", Boolean.FALSE);
        // 300 ms of frames with the enemy at x 860 let the suspension happen.
        Thread.sleep(300);
        game.set("loopPaused", Boolean.TRUE);
        Thread.sleep(200);
        assertEquals(what, -1, ActorProbe.params(enemy)[slot]);
        // Slots freed during the suspension: the free count after minus the count before.
        routes = game.getInt("freeRouteSlots") - routes;
        // Put back before the loop resumes, so the fight goes on where it was.
        ActorProbe.moveTo(enemy, x, y);
        game.set("loopPaused", Boolean.FALSE);
        return routes;
    }
}
