/*
 * Plays level 0 to check the kind-13 enemy: facing it marks it, the '5' key picks it up, it then
 * keeps its place above the player while he walks, and a second '5' puts it down 16 px in front of
 * him, where it stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's carriable (kind 13, params[11] 1): the attack picks it up, it rides along, the attack puts it down. */
public class CarryTest {
    /**
     * heldActor is a static field, so it is read with a null receiver; null means nothing is
     * carried.
     */
    private static Object held(ActorProbe a) throws Exception {
        java.lang.reflect.Field f = a.actor.getDeclaredField("heldActor");
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void theAttackPicksTheCarriableUpItMovesWithThePlayerAndTheAttackPutsItDown() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        final ActorProbe a = new ActorProbe(game);
        final Object player = a.player();
        Object found = null;
        // Keeps the last enemy of kind 13 in the list; crate stays null if there is none.
        for (Object o : (Object[]) game.get("enemies")) {
            found = ((Integer) ActorProbe.field(o, "kind")) == 13 ? o : found;
        }
        final Object crate = found;
        // Below the crate at (600, 120), facing up: it is marked.
        ActorProbe.moveTo(player, 608, 160);
        // A 20 ms press of UP only turns the player to face the crate.
        game.key(GameRun.UP, 20);
        assertTrue("marked", ActorProbe.waitUntil(2000, () -> game.get("markedTarget") == crate));
        // 53 is the code of the '5' key, the attack.
        game.key(53, 20);
        assertTrue("picked up", ActorProbe.waitUntil(1000, () -> held(a) == crate));
        game.key(GameRun.RIGHT, 600);
        // It rides 8 px left of the player's x and more than 32 px above his y.
        assertTrue("it rides above his head", ActorProbe.waitUntil(1000,
            () -> ActorProbe.x(crate) == ActorProbe.x(player) - 8 && ActorProbe.y(crate) < ActorProbe.y(player) - 32));
        assertTrue(ActorProbe.x(player) > 630);
        // The walk must have ended (playerState 0) before the second attack can put it down.
        assertTrue(ActorProbe.waitUntil(2000, () -> a.stat("playerState") == 0));
        game.key(53, 20);
        assertTrue("put down", ActorProbe.waitUntil(1000, () -> held(a) == null));
        assertEquals("in front of him (facing right)", ActorProbe.x(player) + 16, ActorProbe.x(crate));
        int x = ActorProbe.x(crate);
        // If the crate still rode along, walking left for 300 ms would change its x.
        game.key(GameRun.LEFT, 300);
        assertEquals("it stays", x, ActorProbe.x(crate));
    }
}
