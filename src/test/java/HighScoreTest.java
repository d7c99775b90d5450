import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A top-8 full game asks for a name, ranks it in the local table and keeps it over a restart. */
public class HighScoreTest extends GamePlay {
    @BeforeClass
    public static void startFirst() throws Exception {
        useFileRecordStore();
        startMidlet();
    }

    @Test
    public void nameEnteredRankedAndKeptAfterRestart() throws Exception {
        playHundredPointGame();
        assertTrue(shownText().contains("100"));
        press(FIRE);
        enterName("  ");
        assertEquals(14, state()); // an empty name is not taken
        assertFalse((Boolean) get("GameCanvas", "active"));
        enterName("Tester");
        waitState(29);
        assertArrayEquals(new String[] {"Tester"}, (String[]) get("MenuCanvas", "rankNames"));
        assertArrayEquals(new String[] {"100"}, (String[]) get("MenuCanvas", "rankScores"));
        assertEquals(0, getInt("MenuCanvas", "selectedRank"));
        press(FIRE);
        waitState(33); // the best score: offered for posting
        press(BACK);
        waitState(5);
        choose(6); // Exit
        choose(0);
        assertEnded();

        startMidlet();
        toStartMenu();
        choose(2); // Scores
        choose(0); // My scores
        waitState(29);
        assertArrayEquals(new String[] {"Tester"}, (String[]) get("MenuCanvas", "rankNames"));
        assertArrayEquals(new String[] {"100"}, (String[]) get("MenuCanvas", "rankScores"));
    }
}
