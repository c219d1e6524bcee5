import java.lang.reflect.Field;

/** Steps shared by the save, continue, level-select, pause and sound tests. */
final class SaveFlow {
    /**
     * These are the character codes of '*', '1', '3', '7' and '9'.
     */
    static final int STAR = 42, ONE = 49, THREE = 51, SEVEN = 55, NINE = 57;

    private SaveFlow() {
    }

    /** Highlights main-menu item id with the down key and selects it. */
    static void choose(GameRun game, int id) throws Exception {
        // At most 8 presses, so a missing item ends in the error below rather than an endless
        // loop.
        for (int i = 0; i < 8 && game.mainMenuItem() != id; i++) {
            game.key(GameRun.DOWN);
        }
        if (game.mainMenuItem() != id) {
            throw new AssertionError("main menu item " + id + " not found");
        }
        game.key(GameRun.FIRE);
    }

    /** Answers the loading screen's key prompt until play runs (screen 7). */
    static void untilPlay(GameRun game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 s, pressing FIRE whenever the loading prompt (screen 2)
        // is up.
        while (game.getInt("screenId") != 7 && System.currentTimeMillis() < end) {
            if (game.getInt("screenId") == 2) {
                game.key(GameRun.FIRE);
            }
            Thread.sleep(100);
        }
        // Covers the loop ending on its deadline before screen 7 was seen.
        if (!game.waitFor("screenId", 7, 1000)) {
            throw new AssertionError("play did not start");
        }
        // A level may open with a script (sub-state 1, e.g. level 0's dialog): '5' advances it.
        for (int i = 0; i < 20 && !game.waitFor("gameState", 0, 500); i++) {
            game.key(53);
        }
        if (game.getInt("gameState") != 0) {
            throw new AssertionError("the opening script did not end");
        }
        Thread.sleep(300);
    }

    /** Pause menu (left soft key), Main Menu, then Yes in the confirm menu 4. */
    static void quitToMainMenu(GameRun game) throws Exception {
        game.key(GameRun.LEFT_SOFT);
        game.waitMenu(1);
        // Main Menu is the fourth item of the pause menu 1.
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        game.waitMenu(4);
        // UP moves the highlight onto Yes before FIRE.
        game.keys(GameRun.UP, GameRun.FIRE);
        game.waitMenu(0);
    }

    /** Opens the cheats (* 1 3 7 9), switches "all levels" on and returns to the main menu. */
    static void allLevelsOn(GameRun game) throws Exception {
        game.keys(STAR, ONE, THREE, SEVEN, NINE);
        game.waitMenu(13);
        game.keys(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        game.waitFor("inputMode", 1, 2000);
        game.key(GameRun.RIGHT_SOFT);
        game.waitMenu(0);
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The player's position in whole pixels. */
    static int[] position(GameRun game) throws Exception {
        Object p = field(game.get("player"), "position");
        // Position fields are 14-bit fixed point.
        return new int[] {((Integer) field(p, "x")) >> 14, ((Integer) field(p, "y")) >> 14};
    }

    static int[] params(GameRun game) throws Exception {
        return (int[]) field(game.get("player"), "params");
    }

    /** A static field of the game's Actor class. */
    static Field actor(GameRun game, String name) throws Exception {
        // The class is loaded through the midlet's own loader. A class of the same name from
        // another loader would have separate static fields.
        Field f = game.midlet.getClass().getClassLoader().loadClass("Actor").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Records 1 to 5 of store "a". */
    static byte[][] records(GameRun game) throws Exception {
        byte[][] r = new byte[5][];
        for (int i = 0; i < 5; i++) {
            // Record ids start at 1, so r[0] is record 1.
            r[i] = game.record(i + 1);
        }
        return r;
    }

    static int u16(byte[] b, int at) {
        // Unsigned 16-bit little-endian: bytes 0x78, 0x00 give 120.
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }
}
