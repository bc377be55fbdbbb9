/*
 * Starts a fresh game and checks its opening. It checks the splash order and timing, how each
 * device button sets the game's key state, and that the race text tables read at start hold whole
 * texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest {

    /**
     * Samples a bundled image at x 110, y 60 and masks off the alpha byte, so the result compares
     * directly with game.pixel readings.
     */
    private static int centre(String png) throws Exception {
        return ImageIO.read(StartTest.class.getResource(png)).getRGB(120 - 10, 60) & 0xFFFFFF;
    }

    @Test
    public void showsTheThreeSplashScreensInTurnThenLeavesTheSplash() throws Exception {
        Game game = Game.start(true);
        List<Integer> shown = new ArrayList<>();
        long begin = System.currentTimeMillis();
        while (game.i("RaceCanvas", "screenState") == 0) {
            int colour = game.pixel(120, 150);
            // A colour is recorded only when it differs from the last one recorded, so each splash
            // counts once however many polls it stays up; readings of -1 and 0xFFFFFF are skipped.
            if (colour != -1 && colour != 0xFFFFFF && (shown.isEmpty() || shown.get(shown.size() - 1) != colour)) {
                shown.add(colour);
            }
            assertTrue("still on the splash after 10 s", System.currentTimeMillis() - begin < 10000);
            Thread.sleep(20);
        }
        long took = System.currentTimeMillis() - begin;
        List<Integer> expected = new ArrayList<>();
        expected.add(centre("/p1.png"));
        expected.add(centre("/ddl.png"));
        expected.add(centre("/title.png"));
        assertEquals(expected, shown);
        // The test only requires more than 5 s in total, not the full 6 s of three 2 s screens.
        assertTrue("three splash screens of 2 s each, took " + took, took > 5000);
        assertEquals(2, game.i("RaceCanvas", "screenState"));
        game.stop();
    }

    @Test
    public void theDevicesButtonsReachTheGameAsItsKeys() throws Exception {
        Game game = Game.start(true);
        String[] buttons = {"UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2", "5", "ASTERISK", "POUND"};
        // SELECT and SOFT1 both give 32, and POUND gives 0, the same value as no key held.
        int[] keys = {4, 8, 1, 2, 32, 32, 64, 16, 128, 0};
        for (int i = 0; i < buttons.length; i++) {
            game.down(buttons[i]);
            Thread.sleep(100);
            assertEquals(buttons[i], keys[i], game.i("RaceCanvas", "keyState"));
            game.up(buttons[i]);
            Thread.sleep(100);
        }
        // Ten presses leave screenState at 0, so no button moves the game off the splash.
        assertEquals("the splash takes no keys", 0, game.i("RaceCanvas", "screenState"));
        game.stop();
    }

    @Test
    public void theRaceTextsAreReadFromTheMenuData() throws Exception {
        Game game = Game.start(true);
        byte[][] rows = (byte[][]) game.get("RaceCanvas", "raceTexts");
        byte[][] messages = (byte[][]) game.get("RaceCanvas", "messageTable");
        assertEquals("the race-screen rows", 9, rows.length);
        assertEquals("the race messages", 36, messages.length);
        // Both tables get the same check: every entry must be non-empty and hold no zero byte.
        for (byte[][] texts : new byte[][][] {rows, messages}) {
            for (byte[] text : texts) {
                assertTrue(text.length > 0);
                for (byte b : text) {
                    // ISO-8859-1 maps each byte to one character, so a failure shows the text
                    // exactly as stored.
                    assertTrue("a whole text: " + new String(text, "ISO-8859-1"), b != 0);
                }
            }
        }
        game.stop();
    }
}
