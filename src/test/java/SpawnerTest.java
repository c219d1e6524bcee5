/*
 * Drives level 0 until the kind-29 spawner releases its two grouped enemies, then kills them.
 * Enemies 1 and 2 move from state 0 to state 5 one after the other once the player stands at (880,
 * 420). The spawner reports done, and its group key 1 reads clear, only after both are
 * deactivated, not merely released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's spawner (kind 29, group key 1): it holds two grouped enemies back until the player comes near. */
public class SpawnerTest {
    @Test
    public void theSpawnerSendsOutItsEnemiesWhenThePlayerComesNearAndIsDoneWhenTheyFall() throws Exception {
        final GameRun game = GameRun.startPlay();
        assertTrue(game.waitFor("gameState", 0, 5000));
        final ActorProbe a = new ActorProbe(game);
        Object spawner = null;
        for (Object o : (Object[]) game.get("objects")) {
            // Keeps the last object of kind 29; the level is expected to hold one.
            spawner = ((Integer) ActorProbe.field(o, "kind")) == 29 ? o : spawner;
        }
        final Object[] grouped = (Object[]) game.get("groupedEnemies");
        // Entry 0 is the level's own enemy; entries 1 and 2 belong to the spawner.
        assertEquals("the level's enemy and the spawner's two", 3, grouped.length);
        assertEquals("held back", 0, ActorProbe.state(grouped[1]));
        Class<?>[] t = {a.actor};
        Class<?>[] clear = {int.class, int.class};
        assertFalse((Boolean) a.call("isDone", t, spawner));
        // Placing the player near the spawner is what triggers the release.
        ActorProbe.moveTo(a.player(), 880, 420);
        assertTrue("the first comes out", ActorProbe.waitUntil(3000, () -> ActorProbe.state(grouped[1]) == 5));
        assertEquals("one every 1.5 s", 0, ActorProbe.state(grouped[2]));
        // Slot 19 of the spawner's parameters counts how many it has released, so it reads 1 after
        // the first.
        assertEquals("the count saveState keeps", 1, ActorProbe.params(spawner)[19]);
        assertTrue("the second", ActorProbe.waitUntil(3000, () -> ActorProbe.state(grouped[2]) == 5));
        assertFalse("both out but alive: not done", (Boolean) a.call("isDone", t, spawner));
        // Released but still alive enemies keep group key 1 from being clear.
        assertFalse((Boolean) game.invoke("isGroupClear", clear, 1, 0));
        a.call("deactivate", t, grouped[1]);
        a.call("deactivate", t, grouped[2]);
        // Deactivating both is enough for isDone, with no further tick needed.
        assertTrue((Boolean) a.call("isDone", t, spawner));
        assertTrue("its group key is clear", (Boolean) game.invoke("isGroupClear", clear, 1, 0));
    }
}
