/*
 * Walks the main menu and the help screen, checking the menu state read by reflection and pixels
 * on the emulated display. It looks at the red pointer beside the selected item and at the
 * more-text indicator at (119, 295), which is white on help and the menu background colour on the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    static final int POINTER = 0xDD0000;

    @Test
    public void theFirstScreenLeadsToTheMainMenuWhoseItemsAndSoftKeysLeadToTheirScreens() throws Exception {
        Game game = Game.toMenu(true);
        assertEquals(0, game.screen());
        game.press("SELECT");
        assertEquals(2, game.screen());
        assertEquals(7, game.i("RaceMenu", "itemCount"));
        // the pointer stands beside the selected item and moves with it
        assertEquals(POINTER, game.pixel(54, 80));
        game.press("DOWN");
        assertEquals(1, game.i("RaceMenu", "selectedIndex"));
        // Items sit 23 pixels apart, so item 1's pointer is at y 103.
        assertEquals(POINTER, game.pixel(54, 80 + 23));
        game.press("UP");
        game.press("UP");
        assertEquals("the cursor wraps", 6, game.i("RaceMenu", "selectedIndex"));
        // This returns the cursor to item 0. choose counts DOWN presses from the cursor, so the
        // loop below needs the cursor on the first item after every return.
        game.press("DOWN");

        // quick race, career, training, options, help and about, each left by the right soft key
        int[] screens = {11, 12, 7, 3, 5, 6};
        for (int item = 0; item < screens.length; item++) {
            game.choose(item);
            assertEquals("item " + item, screens[item], game.screen());
            game.press("SOFT2");
            assertEquals("back from item " + item, 2, game.screen());
        }
        // help's left soft key shows the keys, whose back returns to help
        game.choose(4);
        game.press("SOFT1");
        assertEquals(4, game.screen());
        game.press("SOFT2");
        assertEquals(5, game.screen());
        game.stop();
    }

    @Test
    public void theHelpTextPagesWithUpAndDownAndShowsTheMoreTextIndicator() throws Exception {
        Game game = Game.toMenu(true);
        game.press("SELECT");
        assertEquals("no indicator on the main menu", 0x00AADD, game.pixel(119, 295));
        game.choose(4);
        assertEquals(5, game.screen());
        assertEquals(1, game.i("RaceMenu", "needsScroll"));
        assertEquals(0xFFFFFF, game.pixel(119, 295));
        int lines = game.i("RaceMenu", "lineCount");
        assertTrue("the help text is longer than a page: " + lines, lines > 8);
        game.press("DOWN");
        // A page holds 8 lines, so one DOWN moves the offset by 8. A second DOWN leaves it at 8,
        // the last page.
        assertEquals(8, game.i("RaceMenu", "listOffset"));
        game.press("DOWN");
        assertEquals("the last page stays", 8, game.i("RaceMenu", "listOffset"));
        game.press("UP");
        assertEquals(0, game.i("RaceMenu", "listOffset"));
        game.press("UP");
        assertEquals(0, game.i("RaceMenu", "listOffset"));
        game.stop();
    }
}
