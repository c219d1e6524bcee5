/*
 * Plays animation 0 of the sample sprite on a Position tick by tick and checks when isFinished
 * turns true: after the third tick when started once, and never within 50 ticks when set to loop.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PositionTest {
    @BeforeClass
    public static void device() throws Exception {
        EmuDevice.init();
    }

    private static Position play(boolean once, int ticks) {
        Sprite s = new Sprite();
        s.load(SpriteTest.sampleData(), 0);
        Position p = new Position(s, 10, 10, null);
        if (once) {
            p.start(0);
        } else {
            p.setAnimation(0);
        }
        // Each tick first moves Position's clock on by TICK_MS through a static call, then lets
        // update read it.
        for (int i = 0; i < ticks; i++) {
            Position.advanceTime(Position.TICK_MS);
            p.update();
        }
        return p;
    }

    @Test
    public void animationStartedOnceFinishes() {
        assertFalse(play(true, 2).isFinished());
        assertTrue(play(true, 3).isFinished());
    }

    @Test
    public void loopingAnimationNeverFinishes() {
        assertFalse(play(false, 50).isFinished());
    }
}
