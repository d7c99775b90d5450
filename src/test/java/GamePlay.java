import static org.junit.Assert.assertEquals;

/** Plays rounds of a full game through the keys, tick by tick, as a player watching the sweep would. */
abstract class GamePlay extends MidletHarness {
    static int screen(String name) {
        return getInt("GameScreen", name);
    }

    /** Marks the game paid, as only test code may, before the menus are built. */
    static void markPaid() {
        waitState(1);
        saveData()[14] = 'J';
    }

    /** Starts a full game from the main menu: mode row 0 is state 4, row 1 state 3. */
    static void play(int modeRow) {
        choose(0);
        choose(modeRow);
        waitState(modeRow == 0 ? 4 : 3);
    }

    /** Stops the X sweep at x and the Y sweep at y, then waits for the shot to be scored. */
    static void shoot(int x, int y) {
        waitFor(() -> screen("phase") == 0 && screen("menuPage") < 0, "the X sweep");
        stopAt(0, "cellX", x);
        stopAt(1, "cellY", y);
        waitFor(() -> get("GameScreen", "message") != null, "the shot's score");
    }

    private static void stopAt(int phase, String cell, int target) {
        while (true) {
            awaitTick();
            assertEquals("the sweep went past " + target, phase, screen("phase"));
            if (screen(cell) == target) {
                pressNow(FIRE);
                return;
            }
        }
    }

    /** The cell of the sweep (start at size % step) farthest from target, inside size. */
    static int farthest(int target, int size) {
        int step = screen("cellSize"), first = target % step;
        return target > size / 2 ? first : first + (size - 1 - first) / step * step;
    }

    /** A paid game from the splash: one hit, then every sweep runs off; it ends with a score of 100 on 27. */
    static void playHundredPointGame() {
        markPaid();
        toStartMenu();
        play(0);
        shoot(screen("centerX"), screen("centerY"));
        missRemainingRounds();
        waitState(27);
    }

    /** Lets each sweep run off the area until the rounds are used up. */
    static void missRemainingRounds() {
        for (int left = screen("roundsLeft") - 1; left >= 0; left--) {
            int expected = left;
            waitFor(() -> screen("roundsLeft") == expected, expected + " rounds left");
            assertEquals(2, screen("phase"));
        }
    }
}
