import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts MyMIDlet in MicroEmulator's headless host inside the test JVM. The emulator loads the
 * game through its own MIDlet class loader (which also serves the game's resources), so the
 * tests reach the game's classes and fields by name.
 */
public class GameHarness {
    static MIDlet midlet;

    static void start() throws Exception {
        if (midlet != null)
            return;
        org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "MyMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || Display.getDisplay(midlet).getCurrent() == null) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("MyMIDlet did not start");
            Thread.sleep(50);
        }
    }

    static Class cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Object canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    /** A field of a game object. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method by name and argument count; target is an object or a class name for statics. */
    static Object call(Object target, String name, Object[] args) throws Exception {
        Class c = target instanceof String ? cls((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(Object target, String name) throws Exception {
        return call(target, name, new Object[0]);
    }

    /**
     * Presses a key for about three ticks of the game loop, then releases it. The game ignores
     * keys while a fade runs, so it first waits for the fade to end.
     */
    static void press(int keyCode) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while ((((Boolean) get("Camera", "fadeIn")).booleanValue() || ((Boolean) get("Camera", "fadeOut")).booleanValue())
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        Thread.sleep(200);
        Object canvas = canvas();
        call(canvas, "keyPressed", new Object[]{new Integer(keyCode)});
        Thread.sleep(300);
        call(canvas, "keyReleased", new Object[]{new Integer(keyCode)});
        Thread.sleep(100);
    }

    /** Waits until a static int field holds the value; returns whether it did in time. */
    static boolean waitFor(String cls, String name, int value, long ms) throws Exception {
        return waitFor(cls, name, value, value, ms);
    }

    /**
     * Waits until a static int field lies between low and high, then until the game thread has
     * ended the pass that set it, since a pass goes on setting up what the field announces.
     */
    static boolean waitFor(String cls, String name, int low, int high, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int v;
        while ((v = getInt(cls, name)) < low || v > high) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
        hold(true);
        hold(false);
        return true;
    }

    /**
     * Turns the game's single-step switch on or off. Turned on, it returns once the game thread
     * has ended the pass it was in: the loop clears pauseRequested after the one pass it lets
     * through, and updates and paints nothing more until the switch is off.
     */
    static void hold(boolean on) throws Exception {
        Object canvas = canvas();
        set(canvas, "pauseToggle", Boolean.valueOf(on));
        set(canvas, "pauseRequested", Boolean.valueOf(on));
        long end = System.currentTimeMillis() + 20000;
        while (((Boolean) get(canvas, "pauseRequested")).booleanValue()) {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("the game loop did not end its pass");
            Thread.sleep(10);
        }
    }

    /** The game's screen painted into an image by this thread, as pixels; hold the loop first. */
    static int[] screen() throws Exception {
        Image image = Image.createImage(240, 320);
        call(canvas(), "paint", new Object[]{image.getGraphics()});
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** From the start, through the title (with the given soft key) and the intro, to the main menu. */
    static void toMainMenu(int titleKey) throws Exception {
        start();
        waitFor("Camera", "screenId", 1, 8000);
        // The title loads its images after screenId changes, then drops any key pressed meanwhile.
        Thread.sleep(2000);
        press(titleKey);
        waitFor("Camera", "screenId", 2, 3000);
        press(SOFT_RIGHT);
        waitFor("Camera", "screenId", 3, 3000);
        waitFor("Camera", "floatVel", Integer.MIN_VALUE, 0, 5000);
        press(FIRE);
        waitFor("Camera", "screenId", 4, 3000);
        press(SOFT_RIGHT);
        if (!waitFor("Camera", "screenId", 5, 3000))
            throw new IllegalStateException("main menu not reached");
    }

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, JUMP = 48, GRENADE = 35;
}
