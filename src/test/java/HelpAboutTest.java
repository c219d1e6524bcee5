/*
 * Walks from the main menu into the help screen, turns its pages with keys and a tap, and backs
 * out with the right soft key. It then opens About from the next row and checks the version digits
 * it holds against MIDlet-Version in the built JAD.
 */
import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpPagesTurnAboutShowsTheVersionAndBackReturnsToTheMenu() throws Exception {
        GameRun game = GameRun.toMainMenu();
        // From the first row, three DOWN and FIRE open help; screen 10 serves both help and About,
        // and gameState tells them apart (0 help, 1 About).
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        assertEquals(true, game.waitFor("screenId", 10, 5000));
        assertEquals("help", 0, game.getInt("gameState"));
        game.key(GameRun.RIGHT);
        assertEquals(1, game.getInt("helpPage"));
        game.tap(320, 200);
        assertEquals("a tap turns the page", 2, game.getInt("helpPage"));
        game.key(GameRun.LEFT);
        assertEquals(1, game.getInt("helpPage"));
        game.key(GameRun.RIGHT_SOFT);
        game.waitMenu(0);

        game.keys(GameRun.DOWN, GameRun.FIRE);
        assertEquals(true, game.waitFor("screenId", 10, 5000));
        assertEquals("about", 1, game.getInt("gameState"));
        Properties jad = new Properties();
        jad.load(new FileInputStream("target/game.jad"));
        String version = jad.getProperty("MIDlet-Version").trim();
        int[] digits = (int[]) game.get("versionDigits");
        for (int i = 0; i < 3; i++) {
            // The version is read as single digits at even positions, so "1.2.3" gives characters
            // 0, 2 and 4, that is 1, 2 and 3.
            assertEquals(version.charAt(2 * i) - '0', digits[i]);
        }
        // A tap near the bottom right acts as back here, as the right soft key did for help.
        game.tap(620, 340);
        game.waitMenu(0);
    }
}
