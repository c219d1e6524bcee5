import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection helpers for the actor tests: fields of the game's Actor objects and Actor statics. */
final class ActorProbe {
    final GameRun game;
    final Class<?> actor;

    ActorProbe(GameRun game) throws Exception {
        this.game = game;
        // Loaded through the game's own class loader so the class matches the game's Actor
        // objects.
        actor = game.midlet.getClass().getClassLoader().loadClass("Actor");
    }

    static Object field(Object target, String name) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int[] params(Object a) throws Exception {
        return (int[]) field(a, "params");
    }

    static int state(Object a) throws Exception {
        return ((Integer) field(a, "state")).intValue();
    }

    /** Pixel x or y of an actor's position. */
    static int x(Object a) throws Exception {
        // Positions are fixed point with 14 fraction bits: 120 px is 120 << 14 = 1966080, and >>
        // 14 floors.
        return ((Integer) field(field(a, "position"), "x")) >> 14;
    }

    static int y(Object a) throws Exception {
        return ((Integer) field(field(a, "position"), "y")) >> 14;
    }

    static void moveTo(Object a, int px, int py) throws Exception {
        Object p = field(a, "position");
        Field fx = p.getClass().getDeclaredField("x");
        Field fy = p.getClass().getDeclaredField("y");
        fx.setAccessible(true);
        fy.setAccessible(true);
        fx.setInt(p, px << 14);
        fy.setInt(p, py << 14);
    }

    Object player() throws Exception {
        return game.get("player");
    }

    Object list(String name, int i) throws Exception {
        return ((Object[]) game.get(name))[i];
    }

    int stat(String name) throws Exception {
        Field f = actor.getDeclaredField(name);
        f.setAccessible(true);
        // A null target reads a static field.
        return f.getInt(null);
    }

    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = actor.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** Calls an instance method of an actor (update, setState ...). */
    static Object run(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** A new Actor (in no list of the game) of the given kind at pixel (x, y). */
    Object make(int kind, int x, int y, int[] params) throws Exception {
        Constructor<?> c = actor.getDeclaredConstructor(short.class, int.class, short.class, short.class, int[].class);
        c.setAccessible(true);
        // The constructor takes pixel coordinates as shorts, so they must fit -32768..32767.
        return c.newInstance((short) 99, kind, (short) x, (short) y, params);
    }

    /** Polls until the condition holds or the time is up. */
    interface Cond {
        boolean ok() throws Exception;
    }

    static boolean waitUntil(long millis, Cond c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check, so a condition that turns true at the deadline still counts.
        return c.ok();
    }
}
