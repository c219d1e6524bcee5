import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Level 0's intro through the running program: New Game opens the dialog; keys and taps advance it; the right
 *  soft key and the bottom-right skip strip skip it (script op 171 in screen 7 sub-state 1, continueScript). */
public class CutSceneTest {
    private GameRun game;

    /** Each test starts its own MIDlet (with its own store); it must be gone before the next one starts. */
    @After
    public void end() throws Exception {
        if (game != null) {
            game.destroy();
        }
    }

    /** New Game until the intro dialog takes input. */
    static GameRun toIntro() throws Exception {
        GameRun game = GameRun.toMainMenu();
        game.key(GameRun.FIRE);
        // Allow up to 20 s. Screen 2's key prompt is answered, and a new-game confirm left by an
        // earlier save in this JVM is accepted.
        long end = System.currentTimeMillis() + 20000;
        while (game.getInt("screenId") != 7 && System.currentTimeMillis() < end) {
            if (game.getInt("screenId") == 2) {
                game.key(GameRun.FIRE);
            } else if (game.getInt("screenId") == 4 && game.getInt("activeMenuId") != 0 && game.getInt("inputMode") == 1) {
                // A test before this one in the same JVM saved a game: confirm the new game (Yes is above No).
                game.keys(GameRun.UP, GameRun.FIRE);
            }
            Thread.sleep(100);
        }
        assertTrue("play starts", game.waitFor("screenId", 7, 1000));
        assertTrue("the dialog takes input", game.waitFor("dialogStage", 1, 3000));
        assertEquals("script sub-state", 1, game.getInt("gameState"));
        return game;
    }

    /** The op the script waits on. */
    static int op(GameRun game) throws Exception {
        // Script bytes are signed; & 255 gives the op number, so byte -85 reads as 171.
        return ((byte[]) game.get("script"))[game.getInt("commandPos")] & 255;
    }

    /** Presses (key or tap) until the dialog shows line, or the script ends (line -1); false if it does not. */
    private static boolean advanceTo(GameRun game, int line, boolean tap) throws Exception {
        // Allow at most 8 presses, 300 ms apart. The check comes before each press, so a line
        // already shown needs none.
        for (int i = 0; i < 8; i++) {
            // Line -1 waits for sub-state 0. A real line needs that text index and the script
            // waiting on op 171 again.
            if (line < 0 ? game.getInt("gameState") == 0 : game.getInt("dialogTextIndex") == line && op(game) == 171) {
                return true;
            }
            if (tap) {
                // This is the middle of the 640 x 360 screen, away from the bottom-right skip
                // strip.
                game.tap(320, 180);
            } else {
                game.key(GameRun.FIRE);
            }
            Thread.sleep(300);
        }
        // The script can end shortly after the last press, so the end gets 2 s more. A line not
        // reached is false.
        return line < 0 ? game.waitFor("gameState", 0, 2000) : false;
    }

    @Test
    public void newGameOpensWithTheTwoLineDialogOfTheGuideAndTheFireKeyAdvancesIt() throws Exception {
        game = toIntro();
        assertEquals(171, op(game));
        assertEquals("letterbox in", 42, game.getInt("letterboxHeight"));
        assertEquals("level 0's text table", 7, game.getInt("dialogTextTable"));
        assertEquals("first line", 0, game.getInt("dialogTextIndex"));
        assertSame("the speaker (portrait 0 = the player's params[6])", game.get("player"), game.get("speakerActor"));
        // 1.5 s without input must leave the first line showing.
        Thread.sleep(1500);
        assertEquals("the dialog waits for the player", 0, game.getInt("dialogTextIndex"));
        assertTrue("fire shows the second line", advanceTo(game, 1, false));
        assertTrue("fire closes it and play goes on", advanceTo(game, -1, false));
        assertEquals("letterbox out", 0, game.getInt("letterboxHeight"));
        assertEquals("HUD back", 0, game.getInt("hideHud"));
        // The player walks again.
        Field pos = game.get("player").getClass().getDeclaredField("position");
        pos.setAccessible(true);
        Object p = pos.get(game.get("player"));
        Field x = p.getClass().getDeclaredField("x");
        x.setAccessible(true);
        int before = x.getInt(p);
        // Holding LEFT must lower x below the value read before.
        game.key(GameRun.LEFT, 400);
        assertTrue("walks after the dialog", x.getInt(p) < before);
    }

    @Test
    public void tapsAdvanceTheDialog() throws Exception {
        game = toIntro();
        assertTrue("a tap shows the second line", advanceTo(game, 1, true));
        assertTrue("a tap closes it", advanceTo(game, -1, true));
    }

    @Test
    public void theRightSoftKeySkipsTheWholeCutScene() throws Exception {
        game = toIntro();
        game.key(GameRun.RIGHT_SOFT);
        assertTrue("skipped to play", game.waitFor("gameState", 0, 2000));
        assertEquals(0, game.getInt("letterboxHeight"));
        Field state = game.get("player").getClass().getDeclaredField("playerState");
        state.setAccessible(true);
        // State 10 would mean the skip key also triggered a player move.
        assertNotEquals("the key only skipped (no special move)", 10, state.getInt(null));
    }

    @Test
    public void theSkipStripAtTheBottomRightSkipsIt() throws Exception {
        game = toIntro();
        // This is the bottom-right corner of the 640 x 360 screen, where the skip strip lies.
        game.tap(600, 345);
        assertTrue("skipped to play", game.waitFor("gameState", 0, 2000));
    }
}
