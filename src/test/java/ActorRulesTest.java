import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the actors rest on, in the running game (level 0, player standing at 120, 120), on
 * actors made here and kept out of the game's lists: damage and death, pickup counting, the route
 * finder on the map around a wall block, and the chase AI's choice of move (GameCanvas.moveActor).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorRulesTest {
    /**
     * Shared by every test: the one game started in play(), and the probe bound to it.
     */
    private static GameRun game;
    private static ActorProbe a;

    @BeforeClass
    public static void play() throws Exception {
        game = GameRun.startPlay();
        // Waits up to 5 s for gameState to reach 0 before any actor is probed.
        assertTrue(game.waitFor("gameState", 0, 5000));
        // Built only once the game is running, since the probe loads Actor through the midlet's
        // class loader.
        a = new ActorProbe(game);
    }

    /** A grouped enemy (template 1: 3 HP) made as the loader and startGame make them. */
    private static Object enemy(int x, int y) throws Exception {
        // A 31-slot record goes through makeData, as the loader does. record[16] shows up
        // unchanged as params[16] in d_.
        int[] record = new int[31];
        record[0] = 7;
        record[3] = 1;
        record[13] = 1;
        record[16] = 1032;
        record[30] = 60;
        int[] p = (int[]) a.call("makeData", new Class<?>[] {int[].class, boolean.class}, record, true);
        Object e = a.make(5, x, y, p);
        a.call("register", new Class<?>[] {a.actor}, e);
        return e;
    }

    @Test
    public void a_enemyHitsTakeHpOnlyOncePer300MsAndTheThirdDefeatsIt() throws Exception {
        // Placed at (600, 500), far from the player at (120, 120).
        Object e = enemy(600, 500);
        assertEquals("waiting", 4, ActorProbe.state(e));
        assertEquals("template HP", 3, ActorProbe.params(e)[28]);
        Class<?>[] t = {a.actor, int.class};
        // Counting the calls below: 3 HP goes to 2 here, the next call is ignored, and the calls
        // after each 350 ms sleep take it to 1 and then 0.
        a.call("hurtEnemy", t, e, 1);
        assertEquals(2, ActorProbe.params(e)[28]);
        assertEquals("a hit wakes it", 5, ActorProbe.state(e));
        a.call("hurtEnemy", t, e, 1);
        assertEquals("no second hit within 300 ms (the dash hits every frame)", 2, ActorProbe.params(e)[28]);
        // 350 ms is just past the 300 ms window, so the next hit counts.
        Thread.sleep(350);
        a.call("hurtEnemy", t, e, 1);
        Thread.sleep(350);
        assertFalse((Boolean) a.call("isFinished", new Class<?>[] {a.actor}, e));
        a.call("hurtEnemy", t, e, 1);
        assertEquals("defeated", 0, ActorProbe.state(e));
        assertTrue("saved as defeated", (Boolean) a.call("isFinished", new Class<?>[] {a.actor}, e));
    }

    @Test
    public void b_pickupsCountOnceInTheirCounterAndGiveBackHpUpToTheMax() throws Exception {
        Object player = a.player();
        int[] hp = ActorProbe.params(player);
        // HP is fixed point with 14 fraction bits, as in ActorProbe.x. 90 + 25 = 115 is capped at
        // 100.
        hp[13] = 90 << 14;
        // [3] 4 counts in result counter 1 (0-2 count in 0, 3-5 in 1); [5] 25 HP.
        int[] p = new int[13];
        p[3] = 4;
        p[5] = 25;
        // A clone, so the two pickups do not share one params array.
        Object far = a.make(63, 600, 500, p.clone());
        // Placed 8 px above the player so that it touches.
        Object near = a.make(63, ActorProbe.x(player), ActorProbe.y(player) - 8, p);
        byte[] counts = (byte[]) game.get("pickupCounts");
        int before = counts[1];
        ActorProbe.run(far, "update", new Class<?>[0]);
        assertEquals("not touched, not taken", 0, ActorProbe.state(far));
        ActorProbe.run(near, "update", new Class<?>[0]);
        assertEquals("taken", 9, ActorProbe.state(near));
        assertEquals(before + 1, counts[1]);
        assertEquals("capped at max HP (100)", 100 << 14, hp[13]);
        // A second update of the taken pickup must not count again.
        ActorProbe.run(near, "update", new Class<?>[0]);
        assertEquals("once", before + 1, counts[1]);
    }

    @Test
    public void c_theRouteFinderGoesAroundTheWallBlock() throws Exception {
        // Wall block of tiles x 12-15, y 8-10; from tile (8, 9) to (17, 9) the straight line is blocked.
        game.set("routeSearchCount", 0);
        // The points are tile centres: 8 * 16 + 8 = 136 and 9 * 16 + 8 = 152.
        int route = (Integer) game.invoke("findRoute", new Class<?>[] {int.class, int.class, int.class, int.class, int.class},
            8 * 16 + 8, 9 * 16 + 8, 4112, 17 * 16 + 8, 9 * 16 + 8);
        assertTrue("a route slot", route >= 0);
        byte[] xs = (byte[]) game.get("pathXs");
        byte[] ys = (byte[]) game.get("pathYs");
        // Each slot holds at most 8 steps, so only 8 of the 13 steps round the block are stored.
        int n = ((byte[]) game.get("routeLength"))[route];
        assertEquals("13 steps round the block, the first 8 kept", 8, n);
        short[][] map = (short[][]) game.get("tileMap");
        int px = 8;
        int py = 9;
        boolean leftRow = false;
        for (int i = 0; i < n; i++) {
            // Slot entries start at route << 3, so slot 2 uses pathXs[16..23].
            int x = xs[(route << 3) + i];
            int y = ys[(route << 3) + i];
            assertEquals("one 4-neighbour step", 1, Math.abs(x - px) + Math.abs(y - py));
            // Bit 2 of a tileMap cell marks a wall tile.
            assertEquals("never into a wall", 0, map[x][y] & 2);
            leftRow |= y != 9;
            px = x;
            py = y;
        }
        assertTrue("it leaves row 9 to pass the block", leftRow);
        // Frees the slot so later route searches can use it.
        game.invoke("freeRoute", new Class<?>[] {int.class}, route);
    }

    @Test
    public void d_theChaseAiRoutesFromAfarApproachesInRangeAndCirclesInTheRing() throws Exception {
        Object player = a.player();
        int px = ActorProbe.x(player);
        int py = ActorProbe.y(player);
        Class<?>[] t = {int.class, a.actor};
        // Far (150 px; detection is 16 + 40 px): no ring slot, a route to beside the player.
        Object e = enemy(px + 150, py);
        ActorProbe.params(e)[30] = 0;
        ActorProbe.run(e, "setState", new Class<?>[] {int.class}, 5);
        game.set("routeSearchCount", 0);
        // At 150 px the enemy is outside the detection range, so it gets a route (params[48]) and
        // no ring slot (params[21] stays -1).
        assertTrue((Boolean) game.invoke("moveActor", t, 0, e));
        assertEquals(-1, ActorProbe.params(e)[21]);
        int route = ActorProbe.params(e)[48];
        assertTrue("a route", route >= 0);
        for (int i = 0; i < 5; i++) {
            // A fixed 100 ms frame delta keeps each step the same size, whatever the real timing.
            game.set("frameDelta", 100L);
            game.invoke("moveActor", t, 0, e);
        }
        assertTrue("it comes nearer along the route", ActorProbe.x(e) < px + 150);
        // Frees the route, and params[48] is set to -1 below, so the in-range part starts without
        // one.
        game.invoke("freeRoute", new Class<?>[] {int.class}, ActorProbe.params(e)[48]);
        // In range (44 px), outside the 24 px ring: takes ring slot 0, then approaches (low flags 1).
        ActorProbe.moveTo(e, px + 44, py);
        ActorProbe.params(e)[48] = -1;
        // This first call only claims the ring slot, which is why x is still px + 44 afterwards.
        game.invoke("moveActor", t, 0, e);
        assertEquals("first it takes ring slot 0", 0, ActorProbe.params(e)[21]);
        assertEquals(px + 44, ActorProbe.x(e));
        game.set("frameDelta", 100L);
        game.invoke("moveActor", t, 0, e);
        // Only the low 16 bits of params[18] hold the move choice: 1 means approach and 2 means
        // circle.
        assertEquals("then approaches", 1, ActorProbe.params(e)[18] & 0xffff);
        assertTrue("nearer", ActorProbe.x(e) < px + 44);
        assertEquals("facing the player (left)", 1032, ActorProbe.params(e)[16]);
        // Inside the ring (20 px): it circles (low flags 2).
        ActorProbe.moveTo(e, px + 20, py);
        game.invoke("moveActor", t, 0, e);
        assertEquals("circle", 2, ActorProbe.params(e)[18] & 0xffff);
        // Returns ring slot 0 so that it is free again.
        game.invoke("releaseAttackSlot", new Class<?>[] {int.class, int.class, a.actor}, 0, 0, e);
    }

    @Test
    public void e_hpAtZeroKillsThePlayer() throws Exception {
        Object player = a.player();
        Class<?>[] t = {a.actor, int.class};
        // 100 - 30 = 70. The second hit of 100 would go below 0, so HP stops at 0 and playerState
        // becomes 6.
        ActorProbe.params(player)[13] = 100 << 14;
        a.call("hurtPlayer", t, player, 30);
        assertEquals(70 << 14, ActorProbe.params(player)[13]);
        assertEquals(0, a.stat("playerState"));
        a.call("hurtPlayer", t, player, 100);
        assertEquals("not below 0", 0, ActorProbe.params(player)[13]);
        assertEquals("dead", 6, a.stat("playerState"));
        // Waits for menu 8, which the death brings up, before the next test runs.
        game.waitMenu(8);
    }
    @Test
    public void f_otherEnemiesFallToTwoHitsOnlyOncePer300MsAndDefeatedOnesStay() throws Exception {
        // Kind 10 is made with all-zero params and is never registered.
        Object e = a.make(10, 600, 500, new int[13]);
        Class<?>[] t = {a.actor, int.class};
        a.call("hurtEnemy", t, e, 1);
        a.call("hurtEnemy", t, e, 1);
        // The second call falls inside the 300 ms window, so only one hit counts.
        assertEquals("one hit within 300 ms", 0, ActorProbe.state(e));
        Thread.sleep(350);
        a.call("hurtEnemy", t, e, 1);
        assertEquals("defeated: not drawn, not updated", 9, ActorProbe.state(e));
    }

    @Test
    public void g_onlyAKind13WithParams11IsACarriableAndNotWhileCarried() throws Exception {
        int[] p = new int[13];
        p[11] = 1;
        Class<?>[] t = {a.actor};
        Object crate = a.make(13, 600, 500, p);
        assertTrue((Boolean) a.call("isFlagged", t, crate));
        // Kind 15 with the same params[11] must not count as carriable.
        assertFalse("a timed switch (kind 15) has a params[11] too", (Boolean) a.call("isFlagged", t, a.make(15, 600, 500, p)));
        assertFalse("without params[11]", (Boolean) a.call("isFlagged", t, a.make(13, 600, 500, new int[13])));
        java.lang.reflect.Field held = a.actor.getDeclaredField("heldActor");
        held.setAccessible(true);
        // While the static heldActor is the crate, it is not flagged. The field is cleared
        // afterwards so later tests see no carried actor.
        held.set(null, crate);
        assertFalse("carried", (Boolean) a.call("isFlagged", t, crate));
        held.set(null, null);
    }
    @Test
    public void h_aBulletFliesAtItsSpeedAndStopsAtTheWall() throws Exception {
        int[] p = new int[9];
        // params[4] = 600 is the bullet's speed. It starts at x 900, and the east wall is at 944.
        p[4] = 600;
        Object b = a.make(69, 900, 100, p);
        // At most 40 updates, stopping early once state 9 shows the bullet has stopped.
        for (int i = 0; i < 40 && ActorProbe.state(b) != 9; i++) {
            ActorProbe.run(b, "update", new Class<?>[0]);
        }
        assertEquals("stopped by the east wall (x 944)", 9, ActorProbe.state(b));
        // It must have moved past 900 and stopped short of 941, 3 px before the wall.
        assertTrue(ActorProbe.x(b) > 900 && ActorProbe.x(b) < 944 - 3);
    }
}
