/*
 * Installs a headless MicroEmulator device once per JVM so that Image and Font work in plain
 * tests; set and call reach GameCanvas's private static fields and methods by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * Installs a headless MicroEmulator device so that Image and Font work in a plain JVM, and reaches
 * GameCanvas's private statics there.
 */
class EmuDevice implements EmulatorContext {
    /**
     * A J2SE display and font manager, handed back by the context getters below.
     */
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    /**
     * Synchronized together with the null check, so only the first call creates the device; the
     * headless property is set before the device is built.
     */
    static synchronized void init() throws Exception {
        if (DeviceFactory.getDevice() == null) {
            System.setProperty("java.awt.headless", "true");
            DeviceFactory.setDevice(DeviceImpl.create(new EmuDevice(), EmuDevice.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        }
    }

    /**
     * Passes null as the receiver, so this works only for static fields.
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Looks up the method by its exact parameter types and invokes it with a null receiver, so it
     * works only for static methods.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * There is no display component; the device needs none to draw into images.
     */
    public DisplayComponent getDisplayComponent() { return null; }
    // No input method: J2SEInputMethod starts a non-daemon timer thread that keeps the JVM alive.
    public InputMethod getDeviceInputMethod() { return null; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    /**
     * Resources come from the test classpath through this class's loader.
     */
    public java.io.InputStream getResourceAsStream(String name) { return EmuDevice.class.getResourceAsStream(name); }
    /**
     * Refuses every platform request, so no URL is opened.
     */
    public boolean platformRequest(String url) { return false; }
}
