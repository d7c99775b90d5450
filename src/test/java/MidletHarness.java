import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless phone (one per test JVM, see the pom) and
 * reaches the game's classes through the class loader the phone loaded them with.
 */
public abstract class MidletHarness {
    /** Raw key codes, as the phone sends them. */
    static final int FIRE = '5', UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', BACK = -7;

    static ClassLoader game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes",
                "--propertiesjad", "target/game.jad", "Application"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Application"), "the MIDlet to start");
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String cls, String name) {
        try {
            Field f = game.loadClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return getInt("GameResources", "currentState");
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + (game == null ? "-" : state()) + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitState(int s) {
        waitFor(() -> state() == s && getInt("GameResources", "nextState") < 0, "state " + s);
    }

    /** Presses and releases a key once the game takes keys, holding it for one game tick. */
    static void press(int keyCode) {
        waitFor(() -> getInt("GameResources", "nextState") < 0, "the game to take keys");
        Object canvas = get("Application", "gameCanvas");
        try {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
            waitFor(() -> getInt("GameResources", "pendingKey") == 0, "the key to be read");
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The label of the left (0) or right (1) soft key. */
    static String label(int side) {
        Object command = ((Object[]) get("GameResources", "iCommands"))[side];
        return command == null ? null : ((javax.microedition.lcdui.Command) command).getLabel();
    }

    static String string(int id) {
        return ((String[]) get("GameResources", "strings"))[id];
    }

    static void assertEnded() {
        waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Application"), "the MIDlet to end");
        assertTrue((Boolean) get("Application", "destroyed"));
    }
}
