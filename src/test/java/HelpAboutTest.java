/*
 * Opens Help from the main menu and checks that its text shows the server address in place of the
 * link tag and is longer than one screen. It then checks that scrolling stops at both ends, and
 * that About shows the version and the address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About, with the Leaderboard-URL and MIDlet-Version filled in; Help scrolls within its text. */
public class HelpAboutTest extends MidletHarness {
    static int scroll() {
        return getInt("MenuCanvas", "textScroll");
    }

    @Test
    public void textsFilledInAndHelpScrolls() {
        toStartMenu();
        choose(0);
        choose(3);
        waitState(6);
        String help = shownText();
        assertTrue(help.contains("127.0.0.1:8765"));
        assertFalse(help.contains("<link>"));
        int lines = ((String[]) get("MenuCanvas", "textLines")).length;
        // Lines on one screen are the play height over the line height plus one, e.g. 160 / (15 +
        // 1) = 10.
        int shown = getInt("GameResources", "playHeight") / (getInt("GameResources", "lineHeight") + 1);
        assertTrue("help fits one screen", lines > shown);
        // UP at the top leaves the scroll at 0.
        press(UP);
        assertEquals(0, scroll());
        for (int i = 0; i < lines; i++) {
            press(DOWN);
        }
        assertEquals(lines - shown, scroll()); // stops at the last line
        press(UP);
        assertEquals(lines - shown - 1, scroll());
        press(FIRE);
        waitState(5);

        choose(5);
        waitState(7);
        String about = shownText();
        assertTrue(about.contains("1.0.0"));
        assertTrue(about.contains("127.0.0.1:8765"));
        press(FIRE);
        waitState(5);
    }
}
