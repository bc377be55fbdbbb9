/*
 * Checks how the name grid's cursor wraps and how the grid edits the name, and checks the cheat
 * names that fill a horse's stat bars or also open courses. Cells are numbered 10 to 39, ten to a
 * row, with A at 10. So LEFT from 10 wraps to 19, and UP from the top row wraps to 30.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameGridTest {

    @Test
    public void theGridWrapsItsRowsAndColumnsAndEditsTheName() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        CareerTest.horseAndSilks(game);
        assertEquals("the cursor starts on A", 10, game.i("RaceMenu", "charIndex"));
        game.press("LEFT");
        assertEquals("left from the first column wraps in its row", 19, game.i("RaceMenu", "charIndex"));
        game.press("RIGHT");
        assertEquals(10, game.i("RaceMenu", "charIndex"));
        game.press("UP");
        assertEquals("up from the top row wraps to the bottom", 30, game.i("RaceMenu", "charIndex"));
        game.press("DOWN");
        assertEquals(10, game.i("RaceMenu", "charIndex"));

        // X is typed and then deleted with '<', which leaves four characters.
        game.type("GO. X<");
        assertEquals("letters, '.', space and delete", "GO. ", game.name());
        game.type("ABCDEFGH");
        // With four characters already held, only A to F fit under the 10-character limit, and G
        // and H are dropped.
        assertEquals("a name holds 10 characters", "GO. ABCDEF", game.name());
        game.type("<");
        assertEquals("GO. ABCDE", game.name());
        assertEquals(10, game.screen());
        game.stop();
    }

    @Test
    public void theCheatNamesFillTheBarsOfTheChosenHorseOrAlsoOpenCourses() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        game.choose(1);
        game.press("RIGHT");                // horse 1: speed 4, stamina 6, jumping 4
        game.press("SOFT1");
        game.press("SOFT1");
        game.type("UPGRADE>");
        game.press("SOFT1");
        assertEquals("no course opened", 1, game.i("RaceMenu", "coursesUnlocked"));
        int[] offsets = (int[]) game.get("RaceCanvas", "horseOffsets");
        // Horse 1's stats 4, 6, 4 become offsets 6, 4, 6, so each pair adds to 10. Horse 0's stats
        // 5, 4, 5 and offsets 5, 6, 5 below do the same.
        assertEquals("every bar full", "6 4 6", offsets[0] + " " + offsets[1] + " " + offsets[2]);

        game.press("SOFT2");
        // This starts a new career from the continue-or-new screen, and with no RIGHT on the horse
        // choice this time, horse 0 is taken.
        game.choose(1);
        game.choose(1);
        game.press("SOFT1");
        game.press("SOFT1");
        game.type("SIXTRAX>");
        game.press("SOFT1");
        assertEquals("courses 1 to 6 open", 6, game.i("RaceMenu", "coursesUnlocked"));
        offsets = (int[]) game.get("RaceCanvas", "horseOffsets");
        assertEquals("horse 0: speed 5, stamina 4, jumping 5", "5 6 5", offsets[0] + " " + offsets[1] + " " + offsets[2]);
        game.stop();
    }
}
