/*
 * Takes a career through one training session and checks the solo race, the 20 credits it earns,
 * and buying and refunding upgrades at 10 credits each. It also checks that the bought upgrades
 * land in horseOffsets and still load after the game starts again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrainingTest {
    static final int UPGRADE_BAR = 0x00C800;

    @Test
    public void trainingRacesAloneOverPracticeFencesForCreditsThatBuySavedUpgrades() throws Exception {
        Game game = ProgressTest.career("A");
        game.press("SOFT2");
        game.choose(2);
        assertEquals("the training offer", 7, game.screen());
        game.choose(0);
        game.await("the training race", () -> game.i("RaceCanvas", "screenState") == 5);
        // In training the horses table has a single row, so the player's horse races alone.
        assertEquals("no rivals", 1, ((int[][]) game.get("RaceCanvas", "horses")).length);
        game.await("the first frame", () -> game.pixel(200, 20) != -1);
        assertEquals("the practice sky", 0xF8DCC0, game.pixel(200, 20));
        game.ride();
        game.backToMenus();
        assertEquals("the upgrades", 19, game.screen());
        assertEquals("every fence cleared", 0, game.i("RaceCanvas", "fencesHit"));
        assertEquals(20, game.i("RaceMenu", "credits"));
        assertEquals("the session is used", 0, game.i("RaceMenu", "trainingSessions"));

        // A LEFT refunds the last purchase, and a further LEFT with nothing bought leaves credits
        // unchanged.
        game.press("RIGHT");
        assertEquals(10, game.i("RaceMenu", "credits"));
        game.press("LEFT");
        assertEquals("refunded", 20, game.i("RaceMenu", "credits"));
        game.press("LEFT");
        assertEquals(20, game.i("RaceMenu", "credits"));
        game.keys("RIGHT", "DOWN", "RIGHT");
        assertEquals(0, game.i("RaceMenu", "credits"));
        // horse 0: speed 5, stamina 4; the bought bars follow in green
        assertEquals(UPGRADE_BAR, game.pixel(67 + 5 * 15 + 5, 108));
        assertEquals(UPGRADE_BAR, game.pixel(67 + 4 * 15 + 5, 127));
        game.press("SOFT1");
        assertEquals(2, game.screen());
        assertArrayEquals(new int[] {1, 1, 0}, (int[]) game.get("RaceCanvas", "horseOffsets"));

        // With trainingSessions at 0, choosing training again leaves the screen at 2.
        game.choose(2);
        game.choose(0);
        assertEquals("no session left", 2, game.screen());
        game.stop();

        // A new game started with toMenu(false) still reports {1, 1, 0}, so the offsets are read
        // back from the saved career.
        Game again = Game.toMenu(false);
        assertArrayEquals("saved with the career", new int[] {1, 1, 0}, (int[]) again.get("RaceCanvas", "horseOffsets"));
        again.stop();
    }
}
