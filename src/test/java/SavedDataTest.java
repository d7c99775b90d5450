import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** After a restart the game reads its record back: here the sound option and the saved view. */
public class SavedDataTest extends MidletHarness {
    @BeforeClass
    public static void startFirst() throws Exception {
        useFileRecordStore();
        startMidlet();
    }

    @Test
    public void optionAndViewOutlastARestart() throws Exception {
        toStartMenu();
        choose(0);
        choose(4); // Sound off
        choose(1); // Picture
        choose(1); // View
        waitState(2);
        int fitted = getInt("GameResources", "scale");
        press('1'); // zoom in by 10
        press(RIGHT);
        int scale = getInt("GameResources", "scale");
        assertEquals((fitted + 5) / 10 * 10 + 10, scale);
        int x = getInt("GameResources", "cursorX") + getInt("GameResources", "cursorOffsetX");
        int y = getInt("GameResources", "cursorY") + getInt("GameResources", "cursorOffsetY");
        press(FIRE);
        waitState(35);
        press(FIRE); // Yes
        waitState(5);
        press(BACK); // to the main menu
        press(BACK); // to the start menu
        choose(2);
        choose(0);
        assertEnded();

        startMidlet();
        toStartMenu();
        assertEquals(1, saveData()[4]);
        assertEquals(scale, getInt("GameResources", "scale"));
        assertEquals(x, getInt("GameResources", "cursorX") + getInt("GameResources", "cursorOffsetX"));
        assertEquals(y, getInt("GameResources", "cursorY") + getInt("GameResources", "cursorOffsetY"));
    }
}
