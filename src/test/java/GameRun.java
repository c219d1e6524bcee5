import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs GloftSPAW in MicroEmulator without a display and reaches into the game it loaded. */
final class GameRun {
    private final Class<?> canvasClass;

    private GameRun(Class<?> canvasClass) {
        this.canvasClass = canvasClass;
    }

    /** Starts the MIDlet from target/classes with the JAD's properties and waits for its canvas. */
    static GameRun start() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "640", "360",
                "--propertiesjad", new File("target/game.jad").getAbsolutePath(),
                "--appclasspath", new File("target/classes").getAbsolutePath(), "GloftSPAW"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                GameRun run = new GameRun(midlet.getClass().getClassLoader().loadClass("GameCanvas"));
                if (run.get("instance") != null) {
                    return run;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Object get(String name) throws Exception {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** Waits until the static int field reaches the value; false on timeout. */
    boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Calls the static GameCanvas method with these parameter types. */
    Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvasClass.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Presses and releases a key as the device would, holding it for the given time. */
    void key(int keyCode, long holdMillis) throws Exception {
        Object canvas = get("instance");
        call(canvas, "keyPressed", keyCode);
        Thread.sleep(holdMillis);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(100);
    }

    private static void call(Object target, String name, int arg) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(target, arg);
    }
}
