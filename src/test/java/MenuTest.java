import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start menu and the main menu, moving, opening, going back, and Exit with its confirmation. */
public class MenuTest extends MidletHarness {
    static int page() {
        return getInt("MenuCanvas", "menuPage");
    }

    static int row() {
        return getInt("MenuCanvas", "selectedIndex");
    }

    @Test
    public void demoOpensMainMenuBackReturnsExitConfirmedEnds() {
        toStartMenu();
        assertEquals(8, page());
        choose(0);
        assertEquals(0, page());
        assertEquals("Назад", label(1));
        press(UP);
        assertEquals(5, row()); // wraps round the six rows
        press(DOWN);
        assertEquals(0, row());
        press(BACK);
        assertEquals(8, page());
        assertEquals(0, row());

        choose(2);
        assertEquals(5, page());
        choose(1); // Cancel
        assertEquals(8, page());
        assertEquals(2, row());
        press(BACK); // back on the start menu asks to exit
        assertEquals(5, page());
        choose(0);
        assertEnded();
    }
}
