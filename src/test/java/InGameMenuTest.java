/*
 * Starts the demo and opens the in-game menu with the right soft key. Over fifteen ticks neither
 * the rounds nor the timer may move, until Continue closes the menu (page -1) and the rounds count
 * down again. Pausing the MIDlet through the emulator opens the same menu on page 0. After
 * resuming, the third row leads to page 1, where FIRE returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The in-game menu, opened by the right soft key or by the phone pausing the MIDlet. */
public class InGameMenuTest extends MidletHarness {
    static int menuPage() {
        return getInt("GameScreen", "menuPage");
    }

    @Test
    public void openContinuePauseAndExitToMenu() {
        toStartMenu();
        choose(0);
        choose(0);
        waitState(4);
        press(BACK);
        assertEquals(0, menuPage());
        assertEquals("OK", label(0));
        int rounds = getInt("GameScreen", "roundsLeft"), timer = getInt("GameScreen", "timer");
        for (int i = 0; i < 15; i++) {
            awaitTick();
        }
        assertEquals(rounds, getInt("GameScreen", "roundsLeft")); // the game stands while the menu is open
        assertEquals(timer, getInt("GameScreen", "timer"));
        press(FIRE); // Continue
        assertEquals(-1, menuPage());
        assertEquals("Меню", label(1));
        waitFor(() -> getInt("GameScreen", "roundsLeft") < rounds, "the game to go on");

        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue((Boolean) get("Application", "paused"));
        assertEquals(0, menuPage());
        // startApp declares a checked exception, so any exception it throws becomes a test
        // failure.
        try {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        press(DOWN);
        press(DOWN);
        press(FIRE); // Exit
        assertEquals(1, menuPage());
        press(FIRE); // Exit confirmed
        waitState(5);
    }
}
