/*
 * Drives quick races on course 1. The tests cover a full ridden race to the results, a missed
 * fence against a timed jump, the whip and running out of stamina, and the pause menu, including
 * the emulator pausing the MIDlet and hiding the canvas. Positions and fences carry 15 fraction
 * bits, so one track unit is 32768, and a restarted horse stands at 32768.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest {
    /**
     * This is the speed of one level, so speed / LEVEL gives the level and 5 * LEVEL is the top
     * one.
     */
    static final int LEVEL = 109226;

    /** From the main menu to a quick race on course 1. */
    static Game quickRace() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        game.choose(0);
        game.press("SELECT");
        assertEquals("race card", 17, game.screen());
        // This returns with the race on show but not yet started. Each test then goes on a start
        // pulse itself or through ride.
        game.race();
        return game;
    }

    @Test
    public void aQuickRaceRunsFromTheRaceCardToTheResultsWithThePlayersPlaceInRed() throws Exception {
        Game game = quickRace();
        assertEquals("the player and 7 rivals", 8, ((int[][]) game.get("RaceCanvas", "horses")).length);
        game.ride();
        game.backToMenus();
        assertEquals("results", 18, game.screen());
        int place = game.i("RaceMenu", "finishPlace");
        assertTrue("a place of 1 to 8: " + place, place >= 1 && place <= 8);
        // Result rows are 15 pixels apart from y 61, so place 3 is searched from y 91, 12 rows
        // deep.
        int y = 61 + 15 * (place - 1);
        boolean red = false;
        for (int x = 34; x < 120 && !red; x++) {
            for (int dy = 0; dy < 12 && !red; dy++) {
                red = game.pixel(x, y + dy) == 0xFF0000;
            }
        }
        assertTrue("the player's place is in red", red);
        game.press("SOFT1");
        assertEquals("a quick race returns to the main menu", 2, game.screen());
        game.stop();
    }

    /** Plays the pause menu, whose cursor moves at most every 500 ms. */
    static void menu(Game game, String... keys) throws InterruptedException {
        for (String key : keys) {
            // Together with press's 80 ms hold and 120 ms wait, this puts key downs 650 ms apart,
            // past the 500 ms the cursor needs.
            Thread.sleep(450);
            game.press(key);
        }
    }

    /** Waits until the player is the given distance (track units) short of fence k. */
    static void approach(Game game, int k, int units) throws InterruptedException {
        int fence = ((int[]) game.get("RaceCanvas", "trackPositions"))[k] << 15;
        game.await("fence " + k, () -> fence - game.horse(0)[0] < units << 15, 30000);
    }

    @Test
    public void aMissedFenceCostsASpeedLevelAndStaminaAndAJumpClearsIt() throws Exception {
        Game game = quickRace();
        game.goOnAHighPulse();
        // No SELECT follows, so the horse runs into fence 0 rather than jumping it.
        approach(game, 0, 6);
        int speed = game.i("RaceCanvas", "speed");
        int stamina = game.i("RaceCanvas", "stamina");
        game.await("the fence to pass", () -> game.horse(0)[0] > (((int[]) game.get("RaceCanvas", "trackPositions"))[0] + 4) << 15);
        assertTrue("a speed level lost", game.i("RaceCanvas", "speed") / LEVEL <= speed / LEVEL - 1);
        // A missed fence costs at least 614400 stamina, the same amount a whip costs below.
        assertTrue("stamina lost", stamina - game.i("RaceCanvas", "stamina") >= 614400);

        // back to speed, then a clean jump over fence 2 (a plain fence on course 1)
        for (int k = 0; k < 3; k++) {
            game.press("RIGHT");
            Thread.sleep(900);
        }
        assertTrue("speed regained", game.i("RaceCanvas", "speed") >= 3 * LEVEL);
        approach(game, 2, 10);
        stamina = game.i("RaceCanvas", "stamina");
        game.jumpFence(2);
        game.await("the fence to pass", () -> game.horse(0)[0] > (((int[]) game.get("RaceCanvas", "trackPositions"))[2] + 4) << 15);
        // 300000 is the threshold Game.ride uses to tell plain running from a whip or a hit.
        assertTrue("no stamina lost but the running", stamina - game.i("RaceCanvas", "stamina") < 300000);
        game.stop();
    }

    @Test
    public void theWhipLiftsTheTopSpeedAndRunningOutOfStaminaOffersRestartOrQuit() throws Exception {
        Game game = quickRace();
        int full = game.i("RaceCanvas", "stamina");
        game.goOnAHighPulse();
        // A negative countdown means the race is under way.
        game.await("the start", () -> game.i("RaceCanvas", "countdown") < 0);
        // well before the first fence, so that no hit costs stamina too
        assertTrue(game.horse(0)[0] < 30 << 15);
        int stamina = game.i("RaceCanvas", "stamina");
        game.press("ASTERISK");
        int cost = stamina - game.i("RaceCanvas", "stamina");
        // Running during the press adds a little cost, so up to 300000 more is allowed.
        assertTrue("a whip costs 614400 stamina: " + cost, cost >= 614400 && cost < 614400 + 300000);
        for (int k = 0; k < 10 && game.i("RaceCanvas", "speed") < 5 * LEVEL; k++) {
            game.press("RIGHT");
            Thread.sleep(400);
        }
        assertTrue("the top level", game.i("RaceCanvas", "speed") >= 5 * LEVEL);
        // The whip just before RIGHT lets the speed pass the fifth level.
        game.press("ASTERISK");
        game.press("RIGHT");
        game.await("a level above the top", () -> game.i("RaceCanvas", "speed") > 5 * LEVEL + 10);
        // The test keeps whipping until stamina runs out, which pauses the race with a two-item
        // menu.
        while (!(Boolean) game.get("RaceCanvas", "paused")) {
            game.press("ASTERISK");
        }
        assertTrue("out of stamina", game.i("RaceCanvas", "stamina") <= 0);
        menu(game, "DOWN", "DOWN");
        // Two DOWNs from item 0 stop on item 1, the last of the two items.
        assertEquals("two choices", 1, game.i("RaceCanvas", "menuIndex"));
        // UP returns to item 0, which restarts the race with full stamina at the line.
        menu(game, "UP", "SELECT");
        assertFalse("restarted", (Boolean) game.get("RaceCanvas", "paused"));
        assertEquals(full, game.i("RaceCanvas", "stamina"));
        assertEquals(32768, game.horse(0)[0]);
        game.stop();
    }

    @Test
    public void theRaceHaltsOnPauseAndResumesRestartsOrQuits() throws Exception {
        Game game = quickRace();
        game.goOnAHighPulse();
        game.await("the start", () -> game.horse(0)[0] > 3 << 15);
        game.press("SOFT2");
        assertTrue(((Boolean) game.get("RaceCanvas", "paused")));
        int x = game.horse(0)[0];
        Thread.sleep(500);
        assertEquals("halted", x, game.horse(0)[0]);
        // SELECT on the first pause item resumes the race.
        game.press("SELECT");
        game.await("the race to go on", () -> game.horse(0)[0] > x);

        // the emulator pausing the MIDlet, then hiding and showing the canvas
        MIDletBridge.getMIDletAccess().pauseApp();
        game.await("the pause", () -> (Boolean) game.get("RaceCanvas", "paused"));
        game.press("SELECT");
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing a Form in place of the canvas stops the game thread, and showing the canvas
        // again brings the race back paused.
        display.setCurrent(new Form("call"));
        game.await("the game thread to stop", () -> game.get("RaceCanvas", "thread") == null);
        display.setCurrent(canvas);
        game.await("the pause after showing", () -> (Boolean) game.get("RaceCanvas", "paused"));
        game.press("SELECT");
        int y = game.horse(0)[0];
        game.await("the race to go on", () -> game.horse(0)[0] > y);

        game.press("SOFT2");
        // Item 1 of the pause menu restarts at the line, and item 2 below quits.
        menu(game, "DOWN", "SELECT");
        assertEquals("restarted at the line", 32768, game.horse(0)[0]);
        game.press("SOFT2");
        menu(game, "DOWN", "DOWN", "SELECT");
        game.backToMenus();
        assertEquals("quit to the main menu", 2, game.screen());
        game.stop();
    }
}
