import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Intro, logo, then the splash with the texts of ru.lng; the right soft key there quits, FIRE opens the start menu. */
public class StartTest extends MidletHarness {
    @Test
    public void introLogoSplashThenQuitOrStartMenu() throws Exception {
        waitState(0);
        waitState(42);
        waitState(1);
        press(BACK);
        assertEnded();

        startMidlet();
        waitState(1);
        for (int i = 0; i < 63; i++) {
            assertNotNull("string " + i, string(i));
        }
        assertEquals("Продолжить", label(0));
        assertEquals("Выход", label(1));
        press(FIRE);
        waitState(5);
        assertEquals(8, getInt("MenuCanvas", "menuPage"));
    }
}
