/*
 * Drives one headless MicroEmulator that all tests share. emulator() builds it once, and start()
 * launches a MIDlet in it and keeps that MIDlet's class loader. Each Phone reads and writes the
 * game's statics and calls its static methods by reflection through that loader. Keys, frame waits
 * and screen reads all go through the shared display, where a repaint counter serves as the frame
 * clock. emulator() or start() must run before any other static call here, because common and
 * context stay null until then.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the packaged MIDlet (the .jad) in MicroEmulator without a display, as the emulator starts
// it: its MIDlet class loader, the phone's device descriptor and an in-memory record store that
// lasts across restarts. Keys go in as the phone's key codes; the game's classes are read by name.
public class Phone {

    /**
     * Key codes as the emulated device reports them; they are passed unchanged to keyPressed and
     * keyReleased.
     */
    public static final int SOFT_LEFT = -1;

    public static final int SOFT_RIGHT = -4;

    public static final int UP = -59;

    public static final int DOWN = -60;

    public static final int LEFT = -61;

    public static final int RIGHT = -62;

    public static final int FIRE = -26;

    private static Common common;

    private static EmulatorContext context;

    /**
     * The repaint listener bumps this on the emulator's side while tests read it, hence volatile.
     * Only differences are used, so its starting value doesn't matter.
     */
    private static volatile int paints;

    /**
     * Set by start from the running MIDlet's class, so that class names in field and call resolve
     * through the MIDlet's loader.
     */
    public ClassLoader loader;

    // The emulator with the phone's device, ready to start MIDlets
    public static synchronized void emulator() throws Exception {
        // Runs once per JVM; synchronized so that two callers cannot both build an emulator.
        // Headless keeps its emulator and context in private fields, which are read by reflection.
        if (common == null) {
            Headless headless = new Headless();
            common = (Common) read(headless, "emulator");
            context = (EmulatorContext) read(headless, "context");
            // Options for an in-memory record store and the device descriptor, followed by the jad
            // path taken from the "jad" system property.
            List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--device", "phone/device.xml", System.getProperty("jad")));
            common.initParams(args, new DeviceEntry("Phone", null, "phone/device.xml", true, false), J2SEDevice.class);
            context.getDisplayComponent().addDisplayRepaintListener(image -> paints++);
        }
    }

    public static Phone start() throws Exception {
        emulator();
        // Starts the MIDlet first, since the loader is taken from the MIDlet that is current
        // afterwards.
        common.initMIDlet(true);
        Phone phone = new Phone();
        phone.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return phone;
    }

    private static Object read(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Field field(String className, String name) throws Exception {
        Field f = Class.forName(className, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // A static of the game's class GameCanvasApp, or of another ("GameObject.unlockFlags")
    public Object get(String name) {
        try {
            int dot = name.indexOf('.');
            // "GameObject.unlockFlags" splits at the first dot into class GameObject and field
            // unlockFlags, while a plain "gameState" reads GameCanvasApp. The null owner works
            // only for static fields.
            return dot < 0 ? field("GameCanvasApp", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public int i(String name) {
        Object value = get(name);
        // Booleans become 1 or 0; any other non-Integer value throws ClassCastException.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
    }

    public void set(String name, Object value) {
        try {
            int dot = name.indexOf('.');
            Field f = dot < 0 ? field("GameCanvasApp", name) : field(name.substring(0, dot), name.substring(dot + 1));
            // The value must suit the field's type; an Integer given for an int field is unboxed
            // by Field.set.
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    // A field of an object of the game
    public static Object of(Object owner, String name) {
        try {
            // Finds only fields declared by the object's runtime class, not inherited ones.
            return read(owner, name);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public static int intOf(Object owner, String name) {
        return (Integer) of(owner, name);
    }

    // A static method of GameCanvasApp by name
    public Object call(String name, Object... args) {
        try {
            for (Method m : Class.forName("GameCanvasApp", true, loader).getDeclaredMethods()) {
                // Takes the first method matching the name and argument count, so overloads of the
                // same arity are not told apart. If nothing matches, the loop falls through to
                // IllegalArgumentException.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
        throw new IllegalArgumentException(name);
    }

    public String text(int page, int id) {
        return (String) call("getText", page, id);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // The condition is tested before the deadline on each pass, so a condition that already
        // holds never times out. Polling is every 10 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // Waits for the game to draw that many more frames
    public static void frames(int count) {
        // With paints at 100 and count 2, this returns once paints reaches 102, or fails after 20
        // seconds.
        int target = paints + count;
        waitFor(count + " frames", 20, () -> paints >= target);
    }

    public void waitState(int state) {
        waitFor("state " + state + " (at " + i("gameState") + ")", 60, () -> i("gameState") == state);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    public void down(int key) {
        // Holds the press until the game's inputLock reads 0, so keys sent while the game ignores
        // input are not lost.
        waitFor("input", 20, () -> i("inputLock") == 0);
        display().keyPressed(key);
    }

    public void up(int key) {
        display().keyReleased(key);
    }

    // A key pressed and held for some frames, then released
    public void hold(int key, int count) {
        down(key);
        frames(count);
        up(key);
        // Two more frames let the game see the release before the next key arrives.
        frames(2);
    }

    public void press(int key) {
        hold(key, 2);
    }

    public void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    public static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage();
        // Copies into a fixed 132 x 176 RGB image, so later repaints leave the result unchanged
        // and alpha is dropped.
        BufferedImage copy = new BufferedImage(132, 176, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        return copy;
    }

    // Pixels of a colour (-1: any but black) in a part of the screen
    public static int count(int x, int y, int width, int height, int rgb) {
        BufferedImage screen = screen();
        int n = 0;
        for (int py = y; py < y + height; py++) {
            for (int px = x; px < x + width; px++) {
                // Alpha is masked off. Since && binds before ||, rgb -1 counts every non-black
                // pixel, while 0xff0000 counts only pure red.
                int pixel = screen.getRGB(px, py) & 0xffffff;
                n += pixel == rgb || rgb < 0 && pixel != 0 ? 1 : 0;
            }
        }
        return n;
    }

    // Ends the game as its Exit does, and waits for the MIDlet to be destroyed
    public void stop() {
        set("gameState", 0);
        // Setting gameState to 0 is the game's own exit path. The wait passes once no MIDlet is
        // current, or once the current MIDlet comes from another loader, as after a restart.
        waitFor("the MIDlet to end", 20, () -> MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() != loader);
    }
}
