/*
 * Plays one paid game in each mode through the sweep helpers of GamePlay and checks how shots are
 * scored and how rounds are counted. In mode 0 the shot stops at the cells farthest from the
 * centre, and the rounds left after it are all missed before the game goes back to the menu. In
 * mode 1 a centre hit scores 100 and keeps the round, and a one-cell miss adds 50 and costs a
 * round. After that game the outro leads to the result text, then to the name box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Paid, both modes: sweeps stopped by FIRE, scores by distance, rounds kept or lost, and the end of the game. */
public class FullGameTest extends GamePlay {
    @Test
    public void cannonModeThenThrowModeScoreAndEnd() {
        markPaid();
        toStartMenu();
        play(0);
        assertFalse((Boolean) get("GameScreen", "isDemo"));
        assertEquals(15, screen("roundsLeft"));
        int x = farthest(screen("centerX"), getInt("GameResources", "screenWidth"));
        int y = farthest(screen("centerY"), getInt("GameResources", "hudY"));
        // The score halves once for each whole cell of X plus Y distance from the centre: 3 cells
        // away gives 100 >> 3 = 12.
        int expected = 100 >> (Math.abs(x - screen("centerX")) + Math.abs(y - screen("centerY"))) / screen("cellSize");
        shoot(x, y);
        assertEquals(expected, screen("score"));
        assertEquals(14, screen("roundsLeft"));
        missRemainingRounds();
        assertEquals(expected, screen("score"));
        waitState(5); // a score of 0 is no top-8 score

        play(1);
        shoot(screen("centerX"), screen("centerY"));
        assertEquals("100", get("GameScreen", "message"));
        assertEquals(100, screen("score"));
        assertEquals(15, screen("roundsLeft")); // a hit keeps the round
        int cell = screen("cellSize");
        // The shot is one cell below the centre when that row is still above the HUD, otherwise
        // one cell above.
        int offY = screen("centerY") + cell < getInt("GameResources", "hudY") ? screen("centerY") + cell : screen("centerY") - cell;
        shoot(screen("centerX"), offY);
        assertEquals(150, screen("score"));
        assertEquals(14, screen("roundsLeft"));
        missRemainingRounds();
        waitFor(() -> screen("stage") >= 0, "the outro");
        waitState(27);
        assertTrue(shownText().contains("150"));
        press(FIRE);
        waitFor(() -> state() == 14 && get("MenuCanvas", "inputBox") != null, "the name box");
    }
}
