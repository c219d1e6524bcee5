import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's timed switch (kind 15) and the door of its link value: the attack presses it, the door opens for 3 s. */
public class SwitchTest {
    @Test
    public void theAttackPressesTheSwitchWhichOpensTheDoorForItsDelay() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        ActorProbe a = new ActorProbe(game);
        final Object sw = a.list("switchList", 0);
        final Object door = a.list("switchList", 1);
        final short[][] map = (short[][]) game.get("tileMap");
        // The test reads params[9] as the switch phase: 1 is ready, 2 or more is pressed.
        assertEquals("ready", 1, ActorProbe.params(sw)[9]);
        // The door's tiles block while flag 128 is set.
        assertEquals("the door's cells (2, 16), (3, 16) block (flag 128)", 128, map[2][16] & 128);
        // The switch is at tile (4, 12): stand right of it, facing it; it becomes the marked target.
        game.key(GameRun.DOWN, 800);
        game.key(GameRun.LEFT, 150);
        assertTrue("marked", ActorProbe.waitUntil(1000, () -> game.get("markedTarget") == sw));
        assertSame(sw, game.get("markedTarget"));
        // Key code 53 is Canvas.KEY_NUM5, held 20 ms, and here it attacks.
        game.key(53, 20);
        assertTrue("pressed", ActorProbe.params(sw)[9] >= 2);
        // Opening clears flag 128 on both door cells.
        assertTrue("the door opens", ActorProbe.waitUntil(500, () -> ActorProbe.state(door) == 1));
        assertEquals(0, map[2][16] & 128);
        assertEquals(0, map[3][16] & 128);
        // updateTimedSwitch counts its 3 s, then the switch is ready and the door shut again.
        assertTrue("ready again", ActorProbe.waitUntil(6000, () -> ActorProbe.params(sw)[9] == 1));
        // The 6 s wait above leaves margin over the 3 s delay.
        assertTrue(ActorProbe.waitUntil(500, () -> ActorProbe.state(door) == 0));
        assertEquals(128, map[2][16] & 128);
    }
}
