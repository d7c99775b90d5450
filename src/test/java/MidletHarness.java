import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless phone (one per test JVM, see the pom; a test
 * may start it again once it has ended) and reaches the game's classes through the class loader
 * the phone loaded them with. Keys go in through the canvas, between two game ticks.
 */
public abstract class MidletHarness {
    /** Raw key codes, as the phone sends them. */
    static final int FIRE = '5', UP = '2', DOWN = '8', RIGHT = '6', BACK = -7;

    static ClassLoader game;
    static String recordStore = "memory";

    @BeforeClass
    public static void startFirst() throws Exception {
        startMidlet();
    }

    static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", recordStore, "--appclasspath", "target/classes",
                "--propertiesjad", "target/game.jad", "Application"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Application"), "the MIDlet to start");
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Keeps the record stores in files of a new folder, so that they outlast a restart of the MIDlet; before the first start. */
    static void useFileRecordStore() {
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        recordStore = "file";
    }

    /** Starts the game-server stand-in at the port that the JAD's Server-URL names. */
    static GameServer startServer() throws IOException {
        Matcher port = Pattern.compile("Server-URL: 127\\.0\\.0\\.1:(\\d+)")
                .matcher(new String(Files.readAllBytes(Paths.get("target/game.jad")), StandardCharsets.UTF_8));
        assertTrue(port.find());
        return GameServer.start(Integer.parseInt(port.group(1)), Paths.get("stubs/server/gallery"));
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

    static int state() {
        return getInt("GameResources", "currentState");
    }

    static byte[] saveData() {
        return (byte[]) get("GameResources", "saveData");
    }

    static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 150000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + (game == null ? "-" : state()) + ")");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitState(int s) {
        // frameCount is reset before the state changes, and counts once the new screen is built
        waitFor(() -> state() == s && getInt("GameResources", "nextState") < 0
                && getInt("GameResources", "frameCount") > 0, "state " + s);
    }

    /** Waits for the next game tick to end, so that what the test reads stays until the one after. */
    static void awaitTick() {
        int frame = getInt("GameResources", "frameCount");
        waitFor(() -> getInt("GameResources", "frameCount") != frame, "a game tick");
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key once the game takes keys; the game reads it on its next tick. */
    static void press(int keyCode) {
        waitFor(() -> getInt("GameResources", "nextState") < 0, "the game to take keys");
        awaitTick();
        pressNow(keyCode);
    }

    static void pressNow(int keyCode) {
        Object canvas = get("Application", "gameCanvas");
        try {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
            waitFor(() -> getInt("GameResources", "pendingKey") == 0, "the key to be read");
            canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From the splash to the start menu. */
    static void toStartMenu() {
        waitState(1);
        press(FIRE);
        waitState(5);
    }

    /** Selects a row of the current menu page with DOWN, opens it with FIRE and waits for its blink to end. */
    static void choose(int row) {
        while (getInt("MenuCanvas", "selectedIndex") != row) {
            press(DOWN);
        }
        int s = state();
        press(FIRE);
        waitFor(() -> state() != s || getInt("GameResources", "nextState") >= 0 || getInt("MenuCanvas", "actionTimer") == 0, "the menu row to open");
    }

    /** Enters a name in the game's text box, as the user does with its OK command. */
    static void enterName(String name) {
        waitFor(() -> get("MenuCanvas", "inputBox") != null && !(Boolean) get("GameCanvas", "active"), "the name box");
        TextBox box = (TextBox) get("MenuCanvas", "inputBox");
        box.setString(name);
        Object screen = get("GameCanvas", "currentScreen");
        try {
            screen.getClass().getMethod("commandAction", Command.class, javax.microedition.lcdui.Displayable.class)
                    .invoke(screen, get("GameResources", "startCommand"), box);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The label of the left (0) or right (1) soft key. */
    static String label(int side) {
        Object command = ((Object[]) get("GameResources", "softKeys"))[side];
        return command == null ? null : ((Command) command).getLabel();
    }

    static String string(int id) {
        return ((String[]) get("GameResources", "strings"))[id];
    }

    static String shownText() {
        return String.join(" ", (String[]) get("MenuCanvas", "textLines"));
    }

    static void assertEnded() {
        waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Application"), "the MIDlet to end");
        assertTrue((Boolean) get("Application", "destroyed"));
    }
}
