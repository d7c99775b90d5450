import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Buy shows the price from pay.dat and sends the SMS, which the phone here does not send: the game stays unpaid. */
public class BuySmsTest extends MidletHarness {
    @Test
    public void smsNotSentLeavesTheGameUnpaid() {
        toStartMenu();
        assertEquals("30 руб.", ((String[]) get("GameResources", "smsInfo"))[0]);
        choose(1);
        waitState(38);
        assertTrue(shownText().contains("30 руб."));
        assertEquals("Отмена", label(1));
        press(FIRE);
        waitState(41);
        assertEquals(string(60), shownText());
        assertNotEquals('J', saveData()[14]);
        press(FIRE);
        waitState(5);
        assertEquals(8, getInt("MenuCanvas", "menuPage"));
    }
}
