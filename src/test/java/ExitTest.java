/*
 * Chooses the seventh main-menu item and waits for the emulator's current MIDlet to change. It
 * then checks that the canvas ended in state 6 and cleared its thread field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theExitItemEndsTheMidlet() throws Exception {
        Game game = Game.toMenu(true);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.press("SELECT");
        game.choose(6);
        game.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(6, game.i("RaceCanvas", "screenState"));
        assertNull("the game thread stopped", game.get("RaceCanvas", "thread"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
