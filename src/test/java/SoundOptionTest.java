import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Sound row toggles saveData[4] and its text, the choice is saved, and a muted game starts no sound. */
public class SoundOptionTest extends MidletHarness {
    static int playing() {
        return getInt("GameResources", "current_sound");
    }

    @Test
    public void soundRowMutesTheGameAndIsSaved() throws Exception {
        toStartMenu();
        choose(0);
        int[][][] menus = (int[][][]) get("MenuCanvas", "menuTree");
        assertEquals(20, menus[6][saveData()[4]][0]);
        choose(4);
        assertEquals(1, saveData()[4]);
        assertEquals(21, menus[6][saveData()[4]][0]);
        javax.microedition.rms.RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("Kill_Boss", false);
        assertEquals(1, store.getRecord(store.getNextRecordID() - 1)[4]);

        choose(0);
        waitState(4);
        press(BACK); // the in-game menu stops what plays
        press(FIRE);
        assertEquals(-1, playing());
        waitFor(() -> getInt("GameScreen", "roundsLeft") <= 8, "two demo shots");
        assertEquals(-1, playing());
        press(BACK);
        press(DOWN);
        press(FIRE); // Sound on again, from the in-game menu
        assertEquals(0, saveData()[4]);
        press(UP);
        press(FIRE);
        int rounds = getInt("GameScreen", "roundsLeft");
        waitFor(() -> getInt("GameScreen", "roundsLeft") < rounds - 1, "a whole demo shot");
        assertEquals(true, playing() >= 0);
    }
}
