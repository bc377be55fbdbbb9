/*
 * Plays career races until a target place is reached and checks what a placing opens. A top-three
 * finish on the newest course opens the next course and adds a training session, both survive a
 * restart, and a repeat on an older course opens nothing. The second test rides the long course
 * after MJRULEZ opens all seven courses, and checks for 40 runners and field horses dropping out
 * before the second circuit. raceUntil retries because the rivals are random, and Riding lets a
 * test run its own checks around Game.ride.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

    /** A new career of the given name, on the course reel. */
    static Game career(String name) throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        CareerTest.horseAndSilks(game);
        game.type(name + ">");
        game.press("SOFT1");
        assertEquals(11, game.screen());
        return game;
    }

    /** How a race is ridden: Game.ride, with or without checks beside it. */
    interface Riding {
        void ride() throws Exception;
    }

    /**
     * Races the course chosen on the reel, as a player does, until a finish in place best or
     * better (the rivals are drawn at random), and returns the place. A worse finish opens nothing.
     */
    static int raceUntil(Game game, int best, Riding riding) throws Exception {
        // The count is kept so that each race falling short of the target can be checked to have
        // opened nothing.
        int opened = game.i("RaceMenu", "coursesUnlocked");
        for (int race = 1; ; race++) {
            game.press("SELECT");
            assertEquals("career race card", 17, game.screen());
            game.race();
            riding.ride();
            game.backToMenus();
            assertEquals(18, game.screen());
            int place = game.i("RaceMenu", "finishPlace");
            // There are at most five races. The fifth returns only through the assertion, which
            // fails if that race still misses best.
            if (place <= best || race == 5) {
                assertTrue("a finish in place " + best + " or better: " + place, place <= best);
                return place;
            }
            assertEquals("place " + place + " opens nothing", opened, game.i("RaceMenu", "coursesUnlocked"));
            // These pass the results and the career text and return to the course reel.
            game.keys("SOFT1", "SOFT1");
            assertEquals(11, game.screen());
        }
    }

    @Test
    public void aTopThreeFinishOnTheNewestCourseOpensTheNextAndAddsATrainingSession() throws Exception {
        Game game = career("A");
        int place = raceUntil(game, 3, game::ride);
        assertEquals("course 2 opened", 2, game.i("RaceMenu", "coursesUnlocked"));
        assertEquals("a training session added", 2, game.i("RaceMenu", "trainingSessions"));
        assertEquals("the best place kept", place, ((int[]) game.get("RaceMenu", "bestPlaces"))[0]);
        game.press("SOFT1");
        assertEquals("the career text follows the placings", 1, game.i("RaceMenu", "phase"));
        assertEquals(18, game.screen());
        game.press("SOFT1");
        assertEquals(11, game.screen());
        // UP turns the reel from course 1 to course 2, whose lock must no longer be drawn.
        game.slide("UP");
        assertNotEquals("course 2 shows no lock", ReelTest.LOCK, game.pixel(120, 150));

        // a top-3 finish again on course 1, no longer the newest, opens nothing
        game.slide("DOWN");
        raceUntil(game, 3, game::ride);
        assertEquals(2, game.i("RaceMenu", "coursesUnlocked"));
        assertEquals(2, game.i("RaceMenu", "trainingSessions"));
        game.stop();

        Game again = Game.toMenu(false);
        assertEquals("saved", 2, again.i("RaceMenu", "coursesUnlocked"));
        assertEquals(2, again.i("RaceMenu", "trainingSessions"));
        again.stop();
    }

    @Test
    public void theLongCourseRunsFortyRunnersOverTwoCircuitsAndItsWinEndsTheCareer() throws Exception {
        Game game = career("MJRULEZ");
        assertEquals("the cheat opens every course", 7, game.i("RaceMenu", "coursesUnlocked"));
        // DOWN from the first course wraps round to the last, index 6.
        game.slide("DOWN");
        assertEquals(6, game.i("RaceMenu", "selectedCourse"));
        int place = raceUntil(game, 1, () -> {
            assertEquals(40, game.i("RaceCanvas", "activeHorseCount"));
            assertEquals(32, ((int[][]) game.get("RaceCanvas", "extraHorses")).length);
            // This is a one-element holder, so the thread's lambda can write the count and the
            // test can read it after join.
            int[] dropped = {0};
            Thread field = new Thread(() -> {
                // 43941888 is 1341 << 15, where the second circuit starts. Each pass overwrites
                // the count with the number of extra horses whose field 10 is 0.
                while (game.i("RaceCanvas", "screenState") == 5 && game.horse(0)[0] < 43941888) {
                    int out = 0;
                    for (int[] h : (int[][]) game.get("RaceCanvas", "extraHorses")) {
                        out += h[10] == 0 ? 1 : 0;
                    }
                    dropped[0] = out;
                }
            });
            field.start();
            game.ride();
            // Joining first ensures the thread's last count is in place before the assertion reads
            // it.
            field.join();
            assertTrue("field horses dropped out in the first circuit: " + dropped[0], dropped[0] > 0);
        });
        assertEquals("a win", 1, place);
        game.press("SOFT1");
        assertEquals(1, game.i("RaceMenu", "phase"));
        // This pixel of the winner's picture is checked at phase 1, and phase 2 follows before the
        // reel.
        assertEquals("the winner's picture", 0xD4AF37, game.pixel(120, 60));
        game.press("SOFT1");
        assertEquals(2, game.i("RaceMenu", "phase"));
        game.press("SOFT1");
        assertEquals(11, game.screen());
        game.stop();
    }
}
