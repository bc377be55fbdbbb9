/*
 * Drives the course reel in the race menu through the Game helpers. It slides up through every
 * course and back down, checking the selected course and the lock colour at the reel centre, then
 * checks which courses SELECT can open.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReelTest {
    static final int LOCK = 0x808080;

    @Test
    public void theReelSlidesThroughTheSevenCoursesAndLockedOnesCannotBeRaced() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        game.choose(0);
        assertEquals(11, game.screen());
        assertEquals(0, game.i("RaceMenu", "selectedCourse"));
        // Seven slides wrap from course 6 back to 0, so the reel cycles; only course 0 should lack
        // the lock colour at 120, 150.
        int[] order = {1, 2, 3, 4, 5, 6, 0};
        for (int course : order) {
            game.slide("UP");
            assertEquals(course, game.i("RaceMenu", "selectedCourse"));
            int centre = game.pixel(120, 150);
            assertEquals("course " + course, course >= 1, centre == LOCK);
        }
        // Sliding down from course 0 wraps to 6.
        game.slide("DOWN");
        assertEquals("down slides back", 6, game.i("RaceMenu", "selectedCourse"));

        game.press("SELECT");
        assertEquals("a locked course stays on the reel", 11, game.screen());
        game.slide("UP");
        game.press("SELECT");
        assertEquals("course 1 leads to its race card", 17, game.screen());
        game.press("SOFT2");
        assertEquals(11, game.screen());
        game.stop();
    }
}
