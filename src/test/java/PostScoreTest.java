import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The local best score posted to the server, from the offer after a game and from Scores, Post. */
public class PostScoreTest extends GamePlay {
    static GameServer server;

    @BeforeClass
    public static void startFirst() throws Exception {
        server = startServer();
        server.board.add(new String[] {"7", "250", "0041006e006e0061"}); // Anna, posted before
        startMidlet();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void bestScorePostedAndRankedOnline() {
        playHundredPointGame();
        press(FIRE);
        enterName("Tester");
        waitState(29);
        press(FIRE);
        waitState(33);
        assertEquals(string(43).replace("<#>", "100"), shownText());
        press(FIRE); // Yes
        waitState(28);
        assertArrayEquals(new String[] {"Anna", "Tester"}, (String[]) get("MenuCanvas", "rankNames"));
        assertArrayEquals(new String[] {"250", "100"}, (String[]) get("MenuCanvas", "rankScores"));
        assertEquals(1, getInt("MenuCanvas", "selectedRank"));
        assertArrayEquals(new String[] {"1", "100", "005400650073007400650072"}, server.board.get(1));
        assertEquals(1, getInt("MenuCanvas", "userId"));
        press(FIRE);
        waitState(5);

        choose(2); // Scores
        choose(1); // Post
        waitState(28);
        assertEquals(3, server.board.size());
        assertEquals("1", server.board.get(2)[0]); // posted under the user id the server gave
        assertEquals(2, getInt("MenuCanvas", "selectedRank"));
    }
}
