import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The gallery from the server, a picture downloaded into the view setup, saved and
 * then shot at, also after a restart; find by name with its errors; and no server at all.
 */
public class GalleryTest extends MidletHarness {
    static GameServer server;

    @BeforeClass
    public static void startFirst() throws Exception {
        server = startServer();
        server.pictures.put("Broken", "not a picture".getBytes(StandardCharsets.US_ASCII));
        useFileRecordStore();
        startMidlet();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Image background() {
        return (Image) get("GameResources", "background");
    }

    static int pixel(String image, int x, int y) {
        int[] rgb = new int[1];
        ((Image) get("GameResources", image)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The backBuffer's row y, as the view setup shows it. */
    static int[] row(int y) {
        int[] rgb = new int[getInt("GameResources", "screenWidth")];
        ((Image) get("GameResources", "backBuffer")).getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
        return rgb;
    }

    /** A PNG whose every column has its own red. */
    static byte[] ramp(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, x << 16);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** From the main menu or its Picture page: Gallery, and the list from the server. */
    static void openGallery() {
        if (getInt("MenuCanvas", "menuPage") == 0) {
            choose(1);
        }
        choose(0);
        waitState(12);
    }

    static void findByName(String name) {
        openGallery();
        press(FIRE);
        waitState(13);
        assertTrue(shownText().contains("127.0.0.1:8765"));
        press(FIRE);
        enterName(name);
    }

    @Test
    public void downloadSetUpViewShootAtItAndFindByName() throws Exception {
        toStartMenu();
        choose(0);
        openGallery();
        assertArrayEquals(new String[] {string(46), "Blue sky", "Green field", "Broken"}, (String[]) get("MenuCanvas", "galleryItems"));
        press(DOWN);
        press(FIRE);
        waitState(2);
        assertEquals(160, background().getWidth());
        int fitted = getInt("GameResources", "scale");
        press('3'); // zoom out by 10
        assertEquals((fitted + 5) / 10 * 10 - 10, getInt("GameResources", "scale"));
        press(FIRE);
        waitState(35);
        press(FIRE); // Yes: save the view
        waitState(5);
        RecordStore pictures = MIDletBridge.getRecordStoreManager().openRecordStore("kbImage", false);
        assertArrayEquals(server.pictures.get("Blue sky"), pictures.getRecord(pictures.getNextRecordID() - 1));
        press(BACK);
        choose(0); // Play
        waitState(4);
        int centre = getInt("GameResources", "screenWidth") / 2;
        assertEquals(0x5a96e6, pixel("barBuffer", centre, getInt("GameResources", "hudY") / 2));

        press(BACK);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE); // leave the game
        waitState(5);
        press(BACK);
        choose(2);
        choose(0);
        assertEnded();
        startMidlet();
        toStartMenu();
        assertEquals(160, background().getWidth()); // the saved picture and view are back
        assertEquals((fitted + 5) / 10 * 10 - 10, getInt("GameResources", "scale"));

        choose(0);
        findByName("bad name!");
        waitState(18);
        assertEquals(string(29), shownText());
        press(FIRE);
        enterName("Lost picture");
        waitState(22);
        assertTrue(shownText().contains("Lost picture"));
        press(FIRE);
        waitState(5);

        openGallery();
        press(UP); // Broken, the last row
        press(FIRE);
        waitState(23);
        press(FIRE);
        waitState(5);

        // a zoomed view pans as a whole: the same as when it is drawn anew
        server.pictures.put("Ramp", ramp(255, 40));
        findByName("Ramp");
        waitState(2);
        press('1');
        press('1'); // zoom in by 20: wider than the screen
        int left = getInt("GameResources", "cursorX");
        press(RIGHT);
        assertEquals(left - 1, getInt("GameResources", "cursorX"));
        int[] panned = row(0);
        press('7');
        press('9'); // the same view, drawn whole
        assertArrayEquals(row(0), panned);
        press(FIRE);
        waitState(35);
        press(FIRE);
        waitState(5);

        server.stop();
        choose(0);
        waitState(21); // no server
        assertEquals(string(31), shownText());
        press(FIRE);
        waitState(5);
    }
}
