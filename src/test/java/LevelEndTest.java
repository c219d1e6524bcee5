import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The level end through the running program: each level's exit (east of the start) runs its script, op 141
 *  ends the level (screens 13 and 15, the results), the next level starts; after the last level the ending
 *  (16, 17, 20, the promotion screen 19) leads to the main menu, which then offers Level Select. */
public class LevelEndTest {
    private GameRun game;

    @After
    public void end() throws Exception {
        // game stays null when play() throws, and then there is nothing to destroy.
        if (game != null) {
            game.destroy();
        }
    }

    /** New Game, the intro skipped: free play on level 0. */
    static GameRun play() throws Exception {
        GameRun game = CutSceneTest.toIntro();
        game.key(GameRun.RIGHT_SOFT);
        assertTrue(game.waitFor("gameState", 0, 2000));
        return game;
    }

    static int playerX(GameRun game) throws Exception {
        Object player = game.get("player");
        Field pos = player.getClass().getDeclaredField("position");
        pos.setAccessible(true);
        Object p = pos.get(player);
        Field x = p.getClass().getDeclaredField("x");
        x.setAccessible(true);
        // Positions are fixed point with 14 fraction bits, so 120 << 14 reads back as 120.
        return x.getInt(p) >> 14;
    }

    /** Walks east into the exit; true when the level ends (the screen leaves 7). */
    static boolean walkIntoTheExit(GameRun game) throws Exception {
        // RIGHT is held for 2.5 s. After that, the screen is polled for up to 3 s more.
        game.key(GameRun.RIGHT, 2500);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (game.getInt("screenId") != 7) {
                return true;
            }
        }
        return false;
    }

    /** From the loading screen of a level (or the results) to play: answers the key prompts. */
    static void toPlay(GameRun game) throws Exception {
        // Screens 2 and 15 wait for a key. FIRE answers them until play (7) starts or 20 s pass.
        for (long end = System.currentTimeMillis() + 20000; game.getInt("screenId") != 7 && System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (game.getInt("screenId") == 2 || game.getInt("screenId") == 15) {
                game.key(GameRun.FIRE);
            }
        }
        assertTrue("the level plays", game.waitFor("screenId", 7, 1000));
        assertTrue(game.waitFor("gameState", 0, 2000));
    }

    @Test
    public void walkingIntoTheExitShowsTheResultsAndThenTheNextLevelStarts() throws Exception {
        game = play();
        assertTrue("the exit ends the level", walkIntoTheExit(game));
        assertTrue("end-of-level pause", game.getInt("screenId") == 13 || game.getInt("screenId") == 15);
        assertTrue("results", game.waitFor("screenId", 15, 3000));
        assertEquals("the exit's next level", 1, game.getInt("nextLevelIndex"));
        assertEquals(1, game.getInt("levelIndex"));
        assertEquals("a level without goals", 0, game.getInt("levelGoals"));
        // The results draw without an error although the level has no goals (levelGoals 0): paint them once
        // with the loop paused.
        game.set("loopPaused", Boolean.TRUE);
        // This gives the loop time to see loopPaused, so drawResults does not run on both threads
        // at once.
        Thread.sleep(200);
        Graphics g = Image.createImage(640, 360).getGraphics();
        game.invoke("drawResults", new Class<?>[] {Graphics.class}, g);
        game.set("loopPaused", Boolean.FALSE);
        game.key(GameRun.FIRE);
        toPlay(game);
        assertEquals("level 1", 1, game.getInt("levelIndex"));
        assertEquals("at its start", 120, playerX(game));
        assertEquals("no intro on level 1", 0, game.getInt("gameState"));
    }

    @Test
    public void finishingTheLastLevelShowsTheEndingThenTheMainMenuOffersLevelSelect() throws Exception {
        game = play();
        // Levels 0 to 6 each end in the results and then the next level. Level 7 is the last and
        // leads to the ending instead.
        for (int level = 0; level < 7; level++) {
            assertEquals(level, game.getInt("levelIndex"));
            assertTrue("level " + level + " ends", walkIntoTheExit(game));
            assertTrue(game.waitFor("screenId", 15, 3000));
            toPlay(game);
        }
        assertEquals(7, game.getInt("levelIndex"));
        assertTrue("the last exit ends the game", walkIntoTheExit(game));
        assertEquals("the ending text", 16, game.getInt("screenId"));
        // 99 marks that no level follows.
        assertEquals(99, game.getInt("nextLevelIndex"));
        game.key(GameRun.FIRE);
        assertTrue("the end message", game.waitFor("screenId", 20, 3000));
        // Leaving the ending text sets configBytes[0] to 2, which the main menu then shows as
        // Level Select.
        assertEquals("Level Select unlocked", 2, ((byte[]) game.get("configBytes"))[0]);
        game.key(GameRun.FIRE);
        assertTrue("the promotion screen", game.waitFor("screenId", 19, 5000));
        game.key(GameRun.FIRE);
        game.waitMenu(0);
        assertTrue("the main menu offers Level Select", game.hasItem(28));
    }
}
