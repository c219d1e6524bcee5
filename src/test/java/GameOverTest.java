import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** HP 0 opens the game-over menu (8) over the dead player: Retry plays the level again, Main Menu (Quit) returns to
 *  the menus. */
public class GameOverTest {
    @Test
    public void deathOpensGameOverRetryRestartsTheLevelAndQuitGoesToTheMainMenu() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        ActorProbe a = new ActorProbe(game);
        Object player = a.player();
        // Towards the enemy (it wakes), then one strike (10 HP) left: the enemy gives it.
        game.key(GameRun.DOWN, 1400);
        game.key(GameRun.RIGHT, 2400);
        // 10 << 14 = 163840 stands for 10 HP in 14-bit fixed point; one enemy strike brings it to
        // 0.
        ActorProbe.params(player)[13] = 10 << 14;
        assertTrue("the menu screen", ActorProbe.waitUntil(15000, () -> game.getInt("screenId") == 4));
        game.waitMenu(8);
        // HP stops at 0, never below.
        assertEquals(0, ActorProbe.params(player)[13]);
        assertEquals("dead", 6, a.stat("playerState"));
        assertEquals("Retry is the first item", 26, game.menuRow(8)[3]);
        // The menu's scene (drawScene on screen 4) is the player, drawn where he died: painted once
        // with the loop paused into a white picture, his box is not white.
        game.set("loopPaused", Boolean.TRUE);
        Thread.sleep(200);
        // 640 x 360 matches the device size GameRun.start passes to MicroEmulator.
        Image img = Image.createImage(640, 360);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 640, 360);
        game.invoke("drawScene", new Class<?>[] {Graphics.class}, g);
        game.set("loopPaused", Boolean.FALSE);
        // The camera is in 14-bit fixed point: >> 14 gives pixels, and screen x is world x minus
        // that.
        int sx = ActorProbe.x(player) - (game.getInt("cameraLeft") >> 14);
        int sy = ActorProbe.y(player) - (game.getInt("cameraTop") >> 14);
        int[] px = new int[16 * 32];
        // A 16 x 32 box centred on the player's x and standing on his y, starting at (sx - 8, sy -
        // 32).
        img.getRGB(px, 0, 16, sx - 8, sy - 32, 16, 32);
        int drawn = 0;
        for (int p : px) {
            // Any pixel that is not white counts as drawn.
            drawn += (p & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        assertTrue("the player is drawn on the game-over menu", drawn > 0);
        game.key(GameRun.FIRE);
        // The level is loaded again; its prompt screen (2) waits for a key.
        assertTrue(ActorProbe.waitUntil(20000, () -> {
            if (game.getInt("screenId") == 2) {
                game.key(GameRun.FIRE);
            }
            return game.getInt("screenId") == 7;
        }));
        // A level-start dialog, if any, is skipped with the right soft key, as GameRun.startPlay does.
        for (int i = 0; i < 3 && !game.waitFor("gameState", 0, 1500); i++) {
            game.key(GameRun.RIGHT_SOFT);
        }
        Object again = a.player();
        assertNotSame("a new player", player, again);
        // 100 << 14 is full health.
        assertEquals("full HP", 100 << 14, ActorProbe.params(again)[13]);
        // x 120 is the player's start on this level.
        assertEquals("at the start", 120, ActorProbe.x(again));
        assertEquals(0, a.stat("playerState"));
        assertEquals("the enemy waits again", 4, ActorProbe.state(a.list("groupedEnemies", 0)));
        // Dying again and choosing the second item quits to the main menu.
        ActorProbe.params(again)[13] = 0;
        game.waitMenu(8);
        game.key(GameRun.DOWN);
        game.key(GameRun.FIRE);
        game.waitMenu(0);
        // Quitting to the main menu clears the player.
        assertEquals(null, game.get("player"));
    }
}
