/*
 * Starts level 0 of a new game through LevelEndTest.play and works the script interpreter by
 * reflection. install packs test entries into the script, actionOffsets and actionCounts tables,
 * and run calls runScriptEntry on one of them. The first two tests pause the game loop so that
 * only these calls move the script. The exit and walk tests let the loop run and watch gameState,
 * currentAction, stackTop, the player's stats and the gate's Position. end destroys each game, so
 * every test starts from a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The script interpreter rules the levels use, in the running game (level 0 of a New Game): waits, calls and
 *  jumps, flags, the exit's zone entry, and the walk (an object's change, ops 157/158, and the player's walk, 184). Entries written here have the parsed form runScript reads:
 *  {op, n, n x s16 LE}. */
public class ScriptRulesTest {
    private GameRun game;

    @After
    public void end() throws Exception {
        if (game != null) {
            game.destroy();
        }
    }

    /**
     * Encodes one op as its code, its argument count, then each argument low byte first. For
     * example, op(129, 10, 100) gives 129, 2, 10, 0, 100, 0. Only the low 16 bits of an argument
     * are kept, so -1 becomes 0xFF, 0xFF.
     */
    private static byte[] op(int code, int... args) {
        byte[] b = new byte[2 + 2 * args.length];
        b[0] = (byte) code;
        b[1] = (byte) args.length;
        for (int i = 0; i < args.length; i++) {
            b[2 + 2 * i] = (byte) args[i];
            b[3 + 2 * i] = (byte) (args[i] >> 8);
        }
        return b;
    }

    /** Installs entries (each a list of ops) as the script tables. */
    private void install(byte[][]... entries) throws Exception {
        // The first pass sums the op lengths so that script is sized exactly; the second copies
        // the ops of each entry back to back.
        int size = 0;
        for (byte[][] e : entries) {
            for (byte[] o : e) {
                size += o.length;
            }
        }
        byte[] script = new byte[size];
        int[] offsets = new int[entries.length];
        byte[] counts = new byte[entries.length];
        int pos = 0;
        for (int i = 0; i < entries.length; i++) {
            // An offset is the byte position of the entry's first op; a count is its number of
            // ops, not bytes.
            offsets[i] = pos;
            counts[i] = (byte) entries[i].length;
            for (byte[] o : entries[i]) {
                System.arraycopy(o, 0, script, pos, o.length);
                pos += o.length;
            }
        }
        // The three tables are replaced together, so an entry number given to run indexes these
        // arrays.
        game.set("script", script);
        game.set("actionOffsets", offsets);
        game.set("actionCounts", counts);
    }

    /**
     * The tests read runScriptEntry's result as true when the entry finished at once and false
     * when a waiting op holds it.
     */
    private boolean run(int entry) throws Exception {
        return ((Boolean) game.invoke("runScriptEntry", new Class<?>[] {int.class}, entry)).booleanValue();
    }

    private int param(int i) throws Exception {
        return playerParams()[i];
    }

    /**
     * Returns the array the player object holds, so writes into it, as to params[10] below, reach
     * the game.
     */
    private int[] playerParams() throws Exception {
        Object player = game.get("player");
        Field f = player.getClass().getDeclaredField("params");
        f.setAccessible(true);
        return (int[]) f.get(player);
    }

    /** Level 0 in free play with the game loop paused (as by hideNotify), so the test drives the interpreter. */
    private void pausedPlay() throws Exception {
        game = LevelEndTest.play();
        // loopPaused stops the game loop's work; the 200 ms sleep leaves time for that to take
        // effect before the test touches state.
        game.set("loopPaused", Boolean.TRUE);
        Thread.sleep(200);
    }

    @Test
    public void aCallRunsTheCalledEntryThenResumesTheCallerAndJumpsFollowTheirCondition() throws Exception {
        pausedPlay();
        // Entry 0 traced: p10 = 1, the call runs entry 1 (p10 = 6), then the caller resumes and
        // adds 100, giving 106 in all. The arguments of op 122 are param, comparison (0 equal, 2
        // less than), value, jump-when and target.
        install(new byte[][] {op(123, 10, 1), op(120, 1), op(129, 10, 100)},   // 0: p10 = 1, call 1, p10 += 100
                new byte[][] {op(129, 10, 5)},                                   // 1: p10 += 5
                new byte[][] {op(122, 10, 0, 106, 0, 3), op(123, 10, -1)},       // 2: p10 == 106 ? jump to 3
                new byte[][] {op(123, 10, 33)},                                  // 3: p10 = 33
                new byte[][] {op(122, 10, 0, 33, 1, 3), op(129, 10, 1)},         // 4: p10 != 33 ? jump to 3
                new byte[][] {op(122, 10, 2, 0, 0, -1), op(129, 10, 1)});        // 5: p10 < 0 ? never (target -1)
        assertTrue("an entry without waits finishes at once", run(0));
        assertEquals("caller, callee, then the rest of the caller", 106, param(10));
        assertEquals("the call stack is empty again", -1, game.getInt("stackTop"));
        assertEquals(0, game.getInt("frameRemaining"));
        // Entry 2 sees 106, matches and jumps to entry 3, so its own p10 = -1 never runs. Entry 4
        // then sees 33; with jump-when 1 only a mismatch would jump, so its add gives 34. Entry 5
        // adds 1 more.
        run(2);
        assertEquals("a match jumps (jump-when 0): the rest of entry 2 is left", 33, param(10));
        run(4);
        assertEquals("no mismatch, no jump (jump-when 1): entry 4 goes on", 34, param(10));
        run(5);
        assertEquals("a negative target never jumps", 35, param(10));
        assertEquals("back to play", 0, game.getInt("gameState"));
    }

    @Test
    public void waitingOpsHoldTheScriptAndFlaggedEntriesAreRecordedOnceDone() throws Exception {
        pausedPlay();
        // Both timers read -1 when none is held, and that value is expected again once the wait
        // below is over.
        assertEquals("no script timer is held at the start", -1, game.getInt("scriptWaitTimer"));
        assertEquals("nor a dialog voice timer", -1, game.getInt("dialogWaitTimer"));
        install(new byte[][] {op(180, 300), op(123, 10, 7)},                  // 0: wait 300 ms, then p10 = 7
                new byte[][] {op(117)},                                          // 1: flagged (value 1)
                new byte[][] {op(117)});                                         // 2: no waits
        assertFalse("isInstantEntry: an entry with a waiting op", (Boolean) game.invoke("isInstantEntry", new Class<?>[] {int.class}, 0));
        assertTrue("isInstantEntry: an entry without", (Boolean) game.invoke("isInstantEntry", new Class<?>[] {int.class}, 2));
        // p10 starts at 0 so that reading 7 later shows op 123 has run, which must happen only
        // after the wait.
        playerParams()[10] = 0;
        game.set("frameTime", Long.valueOf(System.currentTimeMillis()));    // the paused loop's clock
        assertFalse("op 180 waits", run(0));
        assertEquals("script sub-state", 1, game.getInt("gameState"));
        assertTrue("its timer", game.getInt("scriptWaitTimer") >= 0);
        long start = System.currentTimeMillis();
        game.set("loopPaused", Boolean.FALSE);                           // the loop goes on: continueScript
        // Polls every 10 ms for up to 2 s: until p10 reads 7 the game must stay in sub-state 1, so
        // leaving the script early fails here.
        while (System.currentTimeMillis() - start < 2000) {
            int state = game.getInt("gameState");
            if (param(10) == 7) {
                break;
            }
            assertEquals("held in the script sub-state", 1, state);
            Thread.sleep(10);
        }
        long waited = System.currentTimeMillis() - start;
        assertEquals("then the next op runs", 7, param(10));
        assertTrue("after about 300 ms: " + waited, waited >= 250 && waited < 1000);
        assertTrue(game.waitFor("gameState", 0, 500));
        game.set("loopPaused", Boolean.TRUE);
        Thread.sleep(200);
        assertEquals("the timer is given back", -1, game.getInt("scriptWaitTimer"));

        // Flags: entry 1 is flagged with value 1 (flag 0); once it is done, the flag is recorded in the level's
        // block of menuFlags (once) and value 1 saves and shows the stage banner.
        game.set("flagActionIds", new short[] {1});
        // Entry 1 is listed at index 0 with value 1. Level 0's block is menuFlags 0 to 19, cleared
        // to -1 first, so the record shows as slot 0 becoming 0 while slot 1 stays -1.
        game.set("flagValues", new byte[] {1});
        byte[] flags = (byte[]) game.get("menuFlags");
        for (int i = 0; i < 20; i++) {
            flags[i] = -1;
        }
        run(1);
        assertEquals(0, flags[0]);
        assertEquals(-1, flags[1]);
        assertEquals("banner", 1, ((int[]) game.get("bannerState"))[0]);
        // A second run of entry 1 must leave slot 1 at -1, and entry 2, absent from flagActionIds,
        // adds nothing.
        run(1);
        assertEquals("recorded once", -1, flags[1]);
        run(2);
        assertEquals("an entry that is not flagged is not recorded", -1, flags[1]);
    }

    @Test
    public void theExitStartsItsScriptOnlyOnceThePlayerIsInsideThenPausesAndCallsTheLevelEnd() throws Exception {
        // Here the loop runs; the player is moved by calling setPosition on his Position through
        // reflection.
        game = LevelEndTest.play();
        Object player = game.get("player");
        Field pf = player.getClass().getDeclaredField("position");
        pf.setAccessible(true);
        Object pos = pf.get(player);
        Method place = pos.getClass().getDeclaredMethod("setPosition", int.class, int.class);
        place.setAccessible(true);
        place.invoke(pos, 287, 120);                                           // the exit starts at x 288
        // The pause gives the running loop time to test the zone with x at 287.
        Thread.sleep(400);
        assertEquals("outside: still free play", 0, game.getInt("gameState"));
        place.invoke(pos, 288, 120);
        // Time is taken on entering so that the exit's 300 ms wait can be checked when screen 13
        // appears.
        long inside = System.currentTimeMillis();
        assertTrue("inside: the exit's script runs", game.waitFor("gameState", 1, 1000));
        assertEquals("the exit's entry (the first of level 0, after m12 e0's two)", 2, game.getInt("currentAction"));
        assertTrue("the exit waits first (op 180)", game.getInt("scriptWaitTimer") >= 0);
        assertTrue(game.waitFor("screenId", 13, 2000));
        long waited = System.currentTimeMillis() - inside;
        assertTrue("300 ms at the exit: " + waited, waited >= 250);
        assertEquals("then the shared level end (m12 e0 entry 1), called", 1, game.getInt("currentAction"));
        assertEquals("the exit's frame is under it on the stack", 0, game.getInt("stackTop"));
        Object[] objects = (Object[]) game.get("objects");
        // The exit is expected to be the last element of objects.
        Object exit = objects[objects.length - 1];
        Field params = exit.getClass().getDeclaredField("params");
        params.setAccessible(true);
        assertEquals("the exit is spent (it runs once)", 0, ((int[]) params.get(exit))[0]);
    }

    @Test
    public void theAreaAboveTheStartStartsTheObjectsChangeWalksThePlayerToTheWaypointAndEndsTheChange() throws Exception {
        game = LevelEndTest.play();
        ActorProbe a = new ActorProbe(game);
        Object player = a.player();
        // gate() finds the kind 34 object; its Position's animation field reads -1 until op 157
        // starts one.
        Object gate = gate();
        Object shown = ActorProbe.field(gate, "position");
        assertTrue("a kind 34 is drawn and updated with the runtime actors",
            Arrays.asList((Object[]) game.get("actors")).contains(gate));
        assertEquals("no change shown yet", -1, ActorProbe.field(shown, "animation"));
        // Up from the start into the area (x 96..143, y 32..71): its entry runs.
        game.key(GameRun.UP, 700);
        assertEquals("the walk's entry", 4, game.getInt("currentAction"));
        assertTrue("157 (after the letterbox): its change, anim params[2], plays",
            ActorProbe.waitUntil(1000, () -> ((Integer) ActorProbe.field(shown, "animation")) == 0));
        assertEquals("once", 0, ActorProbe.field(shown, "loops"));
        // 184: the player walks (action 1) along the route; each turn starts the walk anew for the new facing.
        Object body = ActorProbe.field(player, "position");
        // Every facing seen during the walk is collected; more than one means the route turned.
        Set<Integer> facings = new HashSet<Integer>();
        int arrived = -1;
        long end = System.currentTimeMillis() + 5000;
        // The loop lasts while the script sub-state does, for at most 5 s.
        while (game.getInt("gameState") == 1 && System.currentTimeMillis() < end) {
            int facing = a.stat("facing");
            int anim = (Integer) ActorProbe.field(body, "animation");
            // Actor.ANIM_WALK (24) + the facing's index: up 0, down 1, left 2, right 3.
            if (a.stat("playerState") == 1 && anim != 24 + Arrays.asList(258, 16388, 1032, 4112).indexOf(facing)) {
                Thread.sleep(40);
                assertTrue("the walk animation of facing " + facing + ", not " + anim, a.stat("playerState") != 1
                    || a.stat("facing") != facing || (Integer) ActorProbe.field(body, "animation") != anim);
            }
            facings.add(facing);
            // The gate's frame is taken the first time he stands after having turned, the moment
            // op 158 is expected to have set the change to its end. The arrived < 0 test keeps
            // only that first reading.
            if (arrived < 0 && facings.size() > 1 && a.stat("playerState") == 0) {
                arrived = (Integer) ActorProbe.field(shown, "frame");
            }
            Thread.sleep(5);
        }
        assertEquals("the walk and the letterbox are over", 0, game.getInt("gameState"));
        assertTrue("it turned on the way: " + facings, facings.size() > 1);
        assertEquals("he stands", 0, a.stat("playerState"));
        assertTrue("at the waypoint (200, 104): " + ActorProbe.x(player) + ", " + ActorProbe.y(player),
            Math.abs(ActorProbe.x(player) - 200) <= 8 && Math.abs(ActorProbe.y(player) - 104) <= 8);
        assertEquals("158 (on arrival): its change shown at its end, the last of its frames (4.8 s)", 2, arrived);
    }

    @Test
    public void aSkippedWalkEndsWhereThePlayerIsFreeAgainAndTheChangeIsAtItsEnd() throws Exception {
        game = LevelEndTest.play();
        final ActorProbe a = new ActorProbe(game);
        game.key(GameRun.UP, 700);
        assertTrue("the walk", ActorProbe.waitUntil(2000, () -> a.stat("playerState") == 1));
        game.key(GameRun.RIGHT_SOFT);
        assertTrue("skipped", game.waitFor("gameState", 0, 2000));
        assertEquals("158 is never skipped: the change is at its end", 2,
            ActorProbe.field(ActorProbe.field(gate(), "position"), "frame"));
        assertTrue("play ends the walk", ActorProbe.waitUntil(500, () -> a.stat("playerState") == 0));
        int x = ActorProbe.x(a.player());
        // Holding left for 300 ms must move him left, showing that control is his again after the
        // skip.
        game.key(GameRun.LEFT, 300);
        assertTrue("he walks again", ActorProbe.x(a.player()) < x);
    }

    /** Level 0's kind 34 object with a sprite (params[7] 0). */
    private Object gate() throws Exception {
        // Keeps the last match, so if several kind 34 objects have params[7] 0, the one latest in
        // objects is returned; the result is null when none does.
        Object gate = null;
        for (Object o : (Object[]) game.get("objects")) {
            gate = ((Integer) ActorProbe.field(o, "kind")) == 34 && ActorProbe.params(o)[7] == 0 ? o : gate;
        }
        return gate;
    }
}
