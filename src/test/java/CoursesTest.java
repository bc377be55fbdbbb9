/*
 * Opens every course with the ALLTRAX career name, then visits all seven through the quick-race
 * reel. For each course it checks the fence count and that the fences rise strictly from above 0
 * and stay short of the end. Each course is left through the pause menu's third item, so every
 * pass of the loop starts again from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoursesTest {

    @Test
    public void everyCourseLoadsItsFencesInOrderBeforeItsFinish() throws Exception {
        Game game = ProgressTest.career("ALLTRAX");
        game.press("SOFT2");
        int[] fenceCounts = {8, 7, 6, 8, 8, 6, 16};
        for (int course = 0; course < 7; course++) {
            game.choose(0);
            for (int k = 0; k < course; k++) {
                game.slide("UP");
            }
            game.press("SELECT");
            assertEquals("course " + course + " is open", 17, game.screen());
            game.race();
            int[] fences = (int[]) game.get("RaceCanvas", "trackPositions");
            // the long course runs its fences twice, the second circuit 1341 units on
            int end = course == 6 ? 1250 : game.i("RaceCanvas", "finishLine") >> 15;
            assertEquals("course " + course, fenceCounts[course], fences.length);
            for (int k = 0; k < fences.length; k++) {
                assertTrue("course " + course + " fence " + k, fences[k] > (k == 0 ? 0 : fences[k - 1]) && fences[k] < end);
            }
            game.press("SOFT2");
            RaceTest.menu(game, "DOWN", "DOWN", "SELECT");
            game.backToMenus();
            assertEquals(2, game.screen());
        }
        game.stop();
    }
}
