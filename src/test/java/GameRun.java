import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GloftSPAW headless for the tests: keys and taps go in through MicroEmulator's display,
 * as from the device. With a file record store the game can be started again in the same JVM and
 * finds what it saved (the store lives under a private user.home).
 */
final class GameRun {
    /**
     * Device key codes as the display receives them: -1..-4 are the directions, -5 is fire, -6 and
     * -7 are the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final MIDlet midlet;
    private final Class<?> canvas;

    private GameRun(MIDlet midlet, Class<?> canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Puts the file record store of every later start into a fresh directory; call first. */
    static void useFileStore(String name) throws Exception {
        // The store is deleted and recreated, so no save from an earlier run is found.
        File home = new File("target/rms-" + name);
        if (home.exists()) {
            delete(home);
        }
        home.mkdirs();
        // user.home is JVM-wide: every later start uses this store until it is set again.
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /**
     * Children are deleted first, because File.delete removes only empty directories.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet (file store if useFileStore ran) and waits for its canvas. */
    static GameRun start() throws Exception {
        // 640 x 360 is the screen size every tap coordinate in the tests assumes.
        String[] args = {"--resizableDevice", "640", "360",
            "--propertiesjad", new File("target/game.jad").getAbsolutePath(),
            "--appclasspath", new File("target/classes").getAbsolutePath(), "GloftSPAW"};
        // A home set by useFileStore contains "rms-" and selects the file record store; otherwise
        // no --rms option is passed.
        if (System.getProperty("user.home").contains("rms-")) {
            String[] file = new String[args.length + 2];
            file[0] = "--rms";
            file[1] = "file";
            // "--rms file" goes in front, leaving the MIDlet class name last.
            System.arraycopy(args, 0, file, 2, args.length);
            args = file;
        }
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // A MIDlet from an earlier start can still be current; only GloftSPAW with its canvas
            // instance set counts.
            if (m != null && m.getClass().getName().equals("GloftSPAW")) {
                // Loaded through the MIDlet's class loader, so the statics read here belong to the
                // running game.
                GameRun run = new GameRun(m, m.getClass().getClassLoader().loadClass("GameCanvas"));
                if (run.get("instance") != null) {
                    return run;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the game and opens the main menu from the title with a key. */
    static GameRun toMainMenu() throws Exception {
        GameRun game = start();
        // Screen 3 is the title; gameState 1 means it takes a key.
        if (!game.waitFor("screenId", 3, 20000) || !game.waitFor("gameState", 1, 5000)) {
            throw new AssertionError("the title screen was not reached");
        }
        game.key(FIRE);
        game.waitMenu(0);
        return game;
    }

    /** Starts the game, chooses New Game and answers the loading screen's key prompt until play runs. */
    static GameRun startPlay() throws Exception {
        GameRun game = toMainMenu();
        game.key(FIRE);
        long end = System.currentTimeMillis() + 20000;
        // Screen 7 is play. Screen 2's key prompt gets fire on every pass.
        while (game.getInt("screenId") != 7 && System.currentTimeMillis() < end) {
            if (game.getInt("screenId") == 2) {
                game.key(FIRE);
            }
            Thread.sleep(100);
        }
        if (!game.waitFor("screenId", 7, 1000)) {
            throw new AssertionError("play did not start");
        }
        // Level 0 opens with its intro dialog (sub-state 1): the right soft key skips it to free play.
        game.waitFor("gameState", 1, 1000);
        // At most three skips. A dialog still open after a skip gets another key.
        for (int i = 0; i < 3 && game.getInt("gameState") == 1; i++) {
            game.key(RIGHT_SOFT);
            game.waitFor("gameState", 0, 3000);
        }
        return game;
    }

    /** Ends this MIDlet as the host does and waits until it is gone. */
    void destroy() throws Exception {
        // Ends the MIDlet through MicroEmulator's MIDlet access, so its destroyApp runs as under
        // the host.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        waitGone(5000);
        // The host tears the MIDlet's context down after it left; a start before that fails.
        Thread.sleep(1500);
    }

    /** True once MicroEmulator no longer runs this MIDlet. */
    boolean waitGone(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Gone once another MIDlet, or none, is current.
            if (MIDletBridge.getCurrentMIDlet() != midlet) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    Object get(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        // All fields are statics of GameCanvas, read with no instance.
        return f.get(null);
    }

    int getInt(String name) throws Exception {
        Object v = get(name);
        // Booleans read as 1 or 0, so waitFor compares them like ints.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static no-argument GameCanvas method (only a few times per run: see key()). */
    Object call(String name) throws Exception {
        Method m = canvas.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Reads record n of store "a" the way the game does. */
    byte[] record(int n) throws Exception {
        Method m = canvas.getDeclaredMethod("readRecord", int.class);
        m.setAccessible(true);
        return (byte[]) m.invoke(null, n);
    }

    boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Polls every 10 ms. A value that comes and goes within one poll is missed.
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits until menu id is shown on screen 4 and takes input. */
    void waitMenu(int id) throws Exception {
        // Checked in order: screen 4, then the menu id, then inputMode 1. Each gets up to 5 s.
        if (!waitFor("screenId", 4, 5000) || !waitFor("activeMenuId", id, 5000) || !waitFor("inputMode", 1, 5000)) {
            throw new AssertionError("menu " + id + " did not open (screen " + getInt("screenId")
                + ", menu " + getInt("activeMenuId") + ")");
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Calls the static GameCanvas method with these parameter types. */
    Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Presses a key through the display, holds it for the given time and releases it. */
    void key(int code, long holdMillis) throws Exception {
        display().keyPressed(code);
        Thread.sleep(holdMillis);
        display().keyReleased(code);
        // The pause after release lets the game see it before the next key.
        Thread.sleep(100);
    }

    /** Presses and releases a key through the display (no reflection, so any number of keys). */
    void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(100);
        display().keyReleased(code);
        Thread.sleep(150);
    }

    void keys(int... codes) throws Exception {
        for (int c : codes) {
            key(c);
        }
    }

    /** A tap at screen coordinates. */
    void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** The item id of the main-menu row that is highlighted. */
    int mainMenuItem() throws Exception {
        // currentMenu is indexed by page, then column.
        int[][] menu = (int[][]) get("currentMenu");
        return menu[getInt("menuPage")][getInt("menuCol")];
    }

    /** True if the main menu can scroll to this item id. */
    boolean hasItem(int id) throws Exception {
        // Every page and column is searched, not only the rows on screen.
        int[][] menu = (int[][]) get("currentMenu");
        for (int[] row : menu) {
            for (int item : row) {
                if (item == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The RGB pixels of a screen area as the display keeps them between frames (row by row). */
    int[] screen(int x, int y, int w, int h) throws Exception {
        // The display image comes from the running emulator's private emulatorContext in Common.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        int[] px = new int[w * h];
        context.getDisplayComponent().getDisplayImage().getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off, so results compare with plain 0xRRGGBB values.
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    /** Waits until the area shows these pixels (a read can fall between two draws of a frame). */
    boolean waitScreen(int[] expected, int x, int y, int w, int h, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // do-while: at least one read happens, even for 0 ms.
        do {
            if (java.util.Arrays.equals(expected, screen(x, y, w, h))) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    int[] menuRow(int id) throws Exception {
        // The tests read this menu's item ids from index 3 on.
        return ((int[][]) get("menuItemLists"))[id];
    }
}
