/*
 * Plays a new career from a fresh start through horse choice, silks and name entry to the course
 * reel. It then restarts the emulator without wiping the record store and checks that the name,
 * horse and silks come back, and that the menu offers to continue or start over. A second test
 * checks that leaving the grid with no letters is refused. NameGridTest and ProgressTest also use
 * horseAndSilks to reach the name grid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    /**
     * This is the colour of a filled stat bar at the pixel of the fifth speed bar, and EMPTY_BAR
     * is the colour of the same spot when that bar is not filled.
     */
    static final int BAR = 0x0088BB;
    static final int EMPTY_BAR = 0xBDCEDF;

    /** From the main menu to the name grid: horse, silks, on. */
    static void horseAndSilks(Game game) throws Exception {
        // The main menu must be on show with no saved career. With a saved one, item 1 leads to
        // the continue-or-new screen 20 rather than the horse choice.
        game.choose(1);
        assertEquals("horse choice", 12, game.screen());
        game.press("SOFT1");
        assertEquals("silks", 14, game.screen());
        game.press("SOFT1");
        assertEquals("name grid", 10, game.screen());
    }

    @Test
    public void aNewCareerTakesHorseSilksAndNameAndIsStillThereAfterARestart() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        game.choose(1);
        assertEquals(12, game.screen());
        // the fifth speed bar: horse 0 has speed 5, horse 1 speed 4
        assertEquals(BAR, game.pixel(130, 101));
        // Horse 1 has speed 4, so its fifth bar shows empty.
        game.press("RIGHT");
        assertEquals(EMPTY_BAR, game.pixel(130, 101));
        game.press("SOFT1");
        assertEquals(14, game.screen());
        game.keys("DOWN", "DOWN");          // cap: yellow
        game.keys("RIGHT", "UP");           // body: blue
        game.keys("RIGHT", "DOWN");         // sleeves: red
        game.press("SOFT1");
        assertEquals(10, game.screen());
        game.type("AB.>");
        assertEquals("name check", 1, game.screen());
        game.press("SOFT1");
        assertEquals("on to the course reel", 11, game.screen());
        assertEquals("career mode", 1, game.i("RaceMenu", "menuMode"));
        game.stop();

        // Passing false keeps the record store, so everything checked below comes from the saved
        // game.
        game = Game.toMenu(false);
        assertTrue(game.get("RaceMenu", "nameEntered").equals(true));
        assertEquals("AB.", game.name());
        assertEquals(1, game.i("RaceMenu", "horseIndex"));
        assertArrayEquals(new int[] {2, 4, 1}, (int[]) game.get("RaceCanvas", "spriteIndices"));
        game.press("SELECT");
        game.choose(1);
        assertEquals("a saved career offers continue or new", 20, game.screen());
        game.choose(0);
        assertEquals(11, game.screen());
        assertEquals(1, game.i("RaceMenu", "menuMode"));
        // These go back to the main menu, then to career, then to item 1 of the continue-or-new
        // screen.
        game.press("SOFT2");
        game.choose(1);
        game.choose(1);
        assertEquals("a new career starts over", 12, game.screen());
        assertFalse(game.get("RaceMenu", "nameEntered").equals(true));
        assertEquals("", game.name());
        game.stop();
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        horseAndSilks(game);
        // On an empty name, '>' still leaves the grid for the name check screen 1, and the refusal
        // only comes on the next SOFT1.
        game.type(">");
        assertEquals(1, game.screen());
        game.press("SOFT1");
        assertEquals("a name is needed", 13, game.screen());
        assertFalse(game.get("RaceMenu", "nameEntered").equals(true));
        game.press("SOFT1");
        assertEquals("back to the grid", 10, game.screen());
        game.stop();
    }
}
