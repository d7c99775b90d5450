import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Unpaid, Play runs the demo: ten automatic rounds, then the main menu. */
public class DemoGameTest extends MidletHarness {
    @Test
    public void tenAutomaticRoundsThenTheMenu() {
        toStartMenu();
        choose(0);
        choose(0);
        waitState(4);
        assertTrue((Boolean) get("GameScreen", "isDemo"));
        assertNull(label(0)); // no shooting keys in the demo
        for (int round = 9; round >= 0; round--) {
            int left = round;
            waitFor(() -> getInt("GameScreen", "roundsLeft") == left, "round " + (10 - left));
        }
        assertEquals(0, getInt("GameScreen", "score"));
        waitState(5);
        assertEquals(0, getInt("MenuCanvas", "menuPage"));
    }
}
