import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's platform (kind 50) runs 160 px right and back; a player standing on it rides along. */
public class PlatformTest {
    /** The player's x relative to the platform. A read may fall between the platform's step and his (under 2 px). */
    private static int onPlatform(Object player, Object platform) throws Exception {
        return ActorProbe.x(player) - ActorProbe.x(platform);
    }

    @Test
    public void thePlatformCarriesThePlayer() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        ActorProbe a = new ActorProbe(game);
        final Object player = a.player();
        final Object platform = a.list("actors2", 0);
        // Down to y 420, inside the platform's row (400..432); then wait, keys up, until it is under him.
        game.key(GameRun.DOWN, 3100);
        int y = ActorProbe.y(player);
        assertTrue("on the platform's row", y > 400 && y < 432);
        assertTrue("it passes under him", ActorProbe.waitUntil(10000, () -> {
            int px = ActorProbe.x(player);
            int l = ActorProbe.x(platform);
            return px >= l && px < l + 48;
        }));
        int offset = onPlatform(player, platform);
        final int from = ActorProbe.x(player);
        assertTrue("he moved with it", ActorProbe.waitUntil(6000, () -> Math.abs(ActorProbe.x(player) - from) > 30));
        assertTrue("keeping his place on it", Math.abs(onPlatform(player, platform) - offset) <= 3);
    }
}
