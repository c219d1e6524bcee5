import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Level 0's platform (kind 50): it starts at its waypoint, runs 160 px right and back, a player standing
 * on it rides along, and so does the kind 15 of its group; it is drawn from its own cells (map 1 of m10,
 * tile set 0 in palette 1) and they are its collision map.
 */
public class PlatformTest {
    private GameRun game;

    @After
    public void end() throws Exception {
        if (game != null) {
            game.destroy();
        }
    }

    /** The player's x relative to the platform. A read may fall between the platform's step and his (under 2 px). */
    private static int onPlatform(Object player, Object platform) throws Exception {
        return ActorProbe.x(player) - ActorProbe.x(platform);
    }

    /** Down to y 420, inside the platform's row (400..432); then, keys up, until it is under him. */
    private static void ontoThePlatform(Object player, Object platform) throws Exception {
        int y = ActorProbe.y(player);
        // Holding DOWN for 3100 ms before this call must already have brought him onto the row.
        // Only the x overlap is waited for.
        assertTrue("on the platform's row", y > 400 && y < 432);
        // The platform is three 16 px cells wide (0..47 from its x), so an anchor in [l, l + 48)
        // stands on it.
        assertTrue("it passes under him", ActorProbe.waitUntil(10000, () -> {
            int px = ActorProbe.x(player);
            int l = ActorProbe.x(platform);
            return px >= l && px < l + 48;
        }));
    }

    @Test
    public void thePlatformCarriesThePlayerAndTheMemberOfItsGroup() throws Exception {
        game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        ActorProbe a = new ActorProbe(game);
        final Object player = a.player();
        final Object platform = a.list("platformList", 0);
        final Object member = a.list("switchList", 2);
        assertEquals("it starts at its waypoint (its record says y 480)", 400, ActorProbe.y(platform));
        // Its right cell starts 32 px from the platform's x. The 3 px of slack covers a read taken
        // between the two actors' steps.
        assertTrue("the kind 15 on its right cell", Math.abs(ActorProbe.x(member) - ActorProbe.x(platform) - 32) <= 3);
        game.key(GameRun.DOWN, 3100);
        ontoThePlatform(player, platform);
        int offset = onPlatform(player, platform);
        final int from = ActorProbe.x(player);
        final int memberFrom = ActorProbe.x(member);
        // 30 px is well under the platform's 160 px run, so 6 s is enough in either direction.
        assertTrue("he moved with it", ActorProbe.waitUntil(6000, () -> Math.abs(ActorProbe.x(player) - from) > 30));
        assertTrue("keeping his place on it", Math.abs(onPlatform(player, platform) - offset) <= 3);
        int mx = ActorProbe.x(member);
        assertTrue("the member moved with it", Math.abs(mx - memberFrom) > 24);
        assertTrue("keeping its place on it", Math.abs(mx - ActorProbe.x(platform) - 32) <= 3);
        // tileMap is indexed [column][row]. Row 25 starts at y 400, the platform's row, and mx /
        // 16 is the member's column.
        assertEquals("its map flag (64) went with it", 64, ((short[][]) game.get("tileMap"))[mx / 16][25] & 64);
    }

    @Test
    public void afterRetryThePlatformIsDrawnFromItsCellsWhichAreItsMap() throws Exception {
        game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        ActorProbe a = new ActorProbe(game);
        // Game over, Retry: the level is loaded again keeping its sprites (play mode 4).
        ActorProbe.params(a.player())[13] = 0;
        // params[13] is health in 14-bit fixed point, and zero health brings the game-over screen
        // (4).
        assertTrue(ActorProbe.waitUntil(15000, () -> game.getInt("screenId") == 4));
        game.waitMenu(8);
        game.key(GameRun.FIRE);
        SaveFlow.untilPlay(game);
        final Object player = a.player();
        final Object platform = a.list("platformList", 0);
        game.key(GameRun.DOWN, 3100);
        ontoThePlatform(player, platform);
        // Stop the game loop (as hideNotify does) at a moment its cells are off the 16 px map grid.
        int l;
        // The platform keeps moving until the pause takes effect, so the x read after the 200 ms
        // settle may still land on the grid. In that case, unpause and try again.
        do {
            game.set("loopPaused", Boolean.FALSE);
            assertTrue(ActorProbe.waitUntil(2000, () -> ActorProbe.x(platform) % 16 != 0));
            game.invoke("pauseGame", new Class<?>[0]);
            Thread.sleep(200);
            l = ActorProbe.x(platform);
        } while (l % 16 == 0);
        int t = ActorProbe.y(platform);
        // Camera fields are 14-bit fixed point, so shifting by 14 turns the platform's world
        // pixels into screen pixels.
        int sx = l - (game.getInt("cameraLeft") >> 14);
        int sy = t - (game.getInt("cameraTop") >> 14);
        Image img = Image.createImage(640, 360);
        game.invoke("drawActorsAndHud", new Class<?>[] {Graphics.class}, img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, sx + 24, sy + 24, 1, 1);
        assertEquals("its middle cell, bottom row, in palette 1", 0x906030, px[0] & 0xFFFFFF);
        Class<?>[] xy = {int.class, int.class};
        assertEquals("its floor cell's flag", 1, game.invoke("getCellValue", xy, l + 24, t + 24));
        // From l + 20 (the middle cell), the edge is l + 16. Since l % 16 != 0, a snap to the
        // map's own grid would give a different multiple of 16.
        assertEquals("in view, a move snaps to its cells, not the map's", l + 16, game.invoke("findCellEdge",
            new Class<?>[] {int.class, int.class, boolean.class, boolean.class, boolean.class}, l + 20, t + 8, true, false, true));
    }
}
