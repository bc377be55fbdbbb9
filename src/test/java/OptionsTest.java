/*
 * Turns sound off on the options screen and restarts without wiping the record store. It checks
 * that the flag stayed off and shows in the option's first slot, then turns it back on with RIGHT.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundOffTakesEffectAtOnceAndIsKeptInTheSavedGame() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        game.choose(3);
        assertEquals(3, game.screen());
        assertEquals("sound starts on", 1, game.i("RaceMenu", "soundFlag"));
        game.press("LEFT");
        assertEquals("off at once", 0, game.i("RaceMenu", "soundFlag"));
        game.press("SOFT2");
        assertEquals(2, game.screen());
        game.stop();

        game = Game.toMenu(false);
        assertEquals("still off after a restart", 0, game.i("RaceMenu", "soundFlag"));
        game.press("SELECT");
        game.choose(3);
        assertEquals("the option shows it", 0, ((int[]) game.get("RaceMenu", "slotValues"))[0]);
        game.press("RIGHT");
        assertEquals(1, game.i("RaceMenu", "soundFlag"));
        game.stop();
    }
}
