import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * Runs GrandNational in MicroEmulator's Headless runner with the project's device and plays it
 * through the device's buttons. The game's classes live in the MIDlet class loader, so their state
 * is read by reflection. The record store is a file store under user.home (target/home); test
 * classes run one after another, each in its own JVM.
 */
class Game {
    /**
     * The game's MIDlet; its class loader holds the game's classes.
     */
    private final MIDlet midlet;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game; a fresh start first removes the saved game. */
    static Game start(boolean fresh) throws Exception {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // After a restart the previous MIDlet may still be current, so the wait is for a different
        // one, not just a non-null one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--device", "device/device.xml", "GrandNational"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and waits for the first menu screen after the splash screens. */
    static Game toMenu(boolean fresh) throws Exception {
        Game game = start(fresh);
        game.await("the first menu screen", () -> game.i("RaceCanvas", "screenState") == 2
                && game.i("RaceMenu", "redrawFrames") == 0);
        return game;
    }

    /** Ends the MIDlet as the emulator does when it is closed. */
    void stop() throws Exception {
        set("RaceCanvas", "thread", null);
        // The thread field was cleared first, the state ExitTest finds after the game's own exit.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.notifyDestroyed();
        Thread.sleep(200);
    }

    /**
     * Children go first because File.delete does not remove a non-empty directory; a missing file
     * lists null and is skipped.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private Field field(String cls, String name) throws Exception {
        // The class must come from the MIDlet's loader; the same name loaded by the test's loader
        // would be a separate class with its own static fields.
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of the game's classes. */
    Object get(String cls, String name) {
        // Any reflection failure becomes an AssertionError, failing the test at the read.
        try {
            return field(cls, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int i(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a button of the device (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 5, ...). */
    void press(String name) throws InterruptedException {
        down(name);
        // The hold and the gap keep consecutive presses apart as separate key events.
        Thread.sleep(80);
        up(name);
        Thread.sleep(120);
    }

    void down(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
    }

    void up(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
    }

    void keys(String... names) throws InterruptedException {
        for (String name : names) {
            press(name);
        }
    }

    private static J2SEButton button(String name) {
        // An unknown button name fails the test.
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** The menu screen on show (a screen record of menu.bin). */
    int screen() {
        return i("RaceMenu", "screenId");
    }

    /** Turns the course reel with UP or DOWN and waits for it to stop. */
    void slide(String key) throws InterruptedException {
        press(key);
        await("the reel to stop", () -> i("RaceMenu", "slideDirection") == 0);
    }

    /** Moves the cursor down n items and selects. */
    void choose(int n) throws InterruptedException {
        for (int k = 0; k < n; k++) {
            press("DOWN");
        }
        press("SELECT");
    }

    /** Types on the name grid (A-Z, '.', ' ', '<' delete, '>' done), moving its cursor as a player does. */
    void type(String text) throws InterruptedException {
        for (char c : text.toCharArray()) {
            // Cells 10 to 35 hold A to Z, then '.', ' ', '<' and '>' at 36 to 39; the row is cell
            // / 10, ten columns to a row.
            int cell = c == '.' ? 36 : c == ' ' ? 37 : c == '<' ? 38 : c == '>' ? 39 : 10 + c - 'A';
            // Rows 1 to 3 wrap, so two rows down is one step up. From A (10) to '>' (39), down is
            // (3 - 1 + 3) % 3 = 2, so one UP.
            int down = (cell / 10 - i("RaceMenu", "charIndex") / 10 + 3) % 3;
            while (i("RaceMenu", "charIndex") / 10 != cell / 10) {
                press(down == 2 ? "UP" : "DOWN");
            }
            // Columns wrap within a row, so more than 5 steps right are taken leftward. From 30 to
            // 39, right is 9, so one LEFT.
            int right = (cell - i("RaceMenu", "charIndex") + 10) % 10;
            while (i("RaceMenu", "charIndex") != cell) {
                press(right > 5 ? "LEFT" : "RIGHT");
            }
            press("SELECT");
        }
    }

    /** The name the player has entered, without its '*' padding. */
    String name() {
        return new String((char[]) get("RaceMenu", "playerName")).replace("*", "");
    }

    int[] horse(int n) {
        return ((int[][]) get("RaceCanvas", "horses"))[n];
    }

    /**
     * Rides the race on show as a player does until it ends or pauses: goes on a high start pulse
     * (the long course has none), jumps each fence in time, steers
     * round a horse in its way, and speeds up (whipping when the stamina is plentiful) while the
     * stamina left will carry the horse home, slowing down when it will not. It counts in game ticks
     * (frameCount), not milliseconds, so a busy machine neither drops its keys nor misjudges its pace.
     */
    void ride() throws InterruptedException {
        if (i("RaceMenu", "selectedCourse") != 6) {
            goOnAHighPulse();
        }
        // x, frame and stamina at the last sample; step and cost are measured between samples.
        int lastX = horse(0)[0];
        int lastFrame = i("RaceCanvas", "frameCount");
        int lastStamina = i("RaceCanvas", "stamina");
        int step = 0;
        int cost = 0;
        String held = null;
        int releaseFrame = 0;
        // -100 lets the first speed key go at once.
        int lastSpeedKey = -100;
        // Stops when the race screen (5) ends or the race pauses; a key still held is released
        // after the loop.
        while (i("RaceCanvas", "screenState") == 5 && !((Boolean) get("RaceCanvas", "paused"))) {
            int[][] horses = (int[][]) get("RaceCanvas", "horses");
            int[] fences = (int[]) get("RaceCanvas", "trackPositions");
            if (horses == null || fences == null) {
                break;
            }
            int frame = i("RaceCanvas", "frameCount");
            // Keys are held for a count of ticks, then released.
            if (held != null && frame >= releaseFrame) {
                up(held);
                held = null;
            }
            int[] me = horses[0];
            int x = me[0];
            int stamina = i("RaceCanvas", "stamina");
            // Measures only when the horse moved and ticks passed, so the division never meets
            // zero ticks.
            if (x != lastX && frame > lastFrame) {
                // step is distance a tick on x's scale, 32768 to a track unit.
                step = (x - lastX) / (frame - lastFrame);
                if (lastStamina - stamina < 300000) {    // running, not a whip or a hit
                    // cost follows the running drain a tick: a higher sample raises it at once, a
                    // lower one lets it fall by an eighth. Drops of 300000 or more are left out.
                    // cost 8000 with a sample of 6000 gives 7000.
                    cost = Math.max(cost * 7 / 8, (lastStamina - stamina) / (frame - lastFrame));
                }
                lastX = x;
                lastFrame = frame;
                lastStamina = stamina;
            }
            boolean running = step > 0 && !(Boolean) get("RaceCanvas", "eventPending");
            String key = null;
            // Jumps are only tried while me[4] and me[5] are both 0.
            if (running && me[4] == 0 && me[5] == 0) {
                // On the long course the second circuit repeats the fences 43941888 (1341 << 15)
                // further on, so past that point the gaps are to the second-circuit fences.
                int lap = i("RaceMenu", "selectedCourse") == 6 && x >= 43941888 ? 43941888 : 0;
                for (int fence : fences) {
                    // Fences are in track units; << 15 brings them to x's scale.
                    int gap = (fence << 15) + lap - x;
                    if (gap > 0 && takeOff(gap, step)) {
                        key = "SELECT";
                        break;
                    }
                }
            }
            // A jump takes precedence; steering only when no key is held.
            if (key == null && running && held == null) {
                for (int k = 1; k < horses.length; k++) {
                    // A rival within 4 units ahead and within 27306 of me[1] is in the way; the
                    // last such rival in the array decides the side.
                    if (horses[k][0] > x && horses[k][0] - x < 4 << 15 && Math.abs(horses[k][1] - me[1]) <= 27306) {
                        key = me[1] < 280000 ? "UP" : "DOWN";
                    }
                }
            }
            // Ticks to the finish at the current step; 1000 while the step is unknown.
            long ticksLeft = step > 0 ? (long) (i("RaceCanvas", "finishLine") - x) / step : 1000;
            // A speed key goes at most once every 8 ticks.
            if (key == null && running && held == null && frame - lastSpeedKey > 7) {
                // Whip above three times the projected need plus 4000000, only while me[21] is
                // negative; RIGHT above 1.5 times plus 2000000; LEFT below 1.1 times. cost 5000
                // over 400 ticks needs 2000000, so RIGHT above 5000000 and LEFT below 2200000.
                if (stamina > cost * ticksLeft * 3 + 4000000 && me[21] < 0) {
                    key = "ASTERISK";
                } else if (stamina > cost * ticksLeft * 3 / 2 + 2000000) {
                    key = "RIGHT";
                } else if (stamina < cost * ticksLeft * 11 / 10) {
                    key = "LEFT";
                }
                lastSpeedKey = key != null ? frame : lastSpeedKey;
            }
            // A held key is not pressed again; another key releases the held one first.
            if (key != null && !key.equals(held)) {
                if (held != null) {
                    up(held);
                }
                down(key);
                held = key;
                // Steering is held 5 ticks, other keys 2.
                releaseFrame = frame + (key.equals("UP") || key.equals("DOWN") ? 5 : 2);
            }
            Thread.sleep(5);
        }
        if (held != null) {
            up(held);
        }
    }

    /** Starts the race on show as a player does, on a high start pulse. */
    void goOnAHighPulse() throws InterruptedException {
        await("the start pulse", () -> i("RaceCanvas", "pulseLevel") >= 8);
        press("SELECT");
    }

    /** Whether to jump at a fence gap units ahead, at step units a tick: mid-air as it passes. */
    private static boolean takeOff(int gap, int step) {
        // Jumps within one track unit plus five ticks of travel. At step 100000 that is under
        // 532768 ahead, a little over 16 units.
        return gap < 32768 + 5 * step;
    }

    /** Waits for the moment to jump fence k (of the first circuit), then jumps. */
    void jumpFence(int k) throws InterruptedException {
        // Shifted from track units to x's scale.
        int fence = ((int[]) get("RaceCanvas", "trackPositions"))[k] << 15;
        // a horse advances 1.5 strides a tick
        await("fence " + k, () -> takeOff(fence - horse(0)[0], horse(0)[2] + (horse(0)[2] >> 1)), 30000);
        press("SELECT");
    }

    /** Starts the race on the race card on show and waits for it. */
    void race() throws InterruptedException {
        press("SOFT1");
        await("the race", () -> i("RaceCanvas", "screenState") == 5);
    }

    /** Waits for the menus after a race. */
    void backToMenus() throws InterruptedException {
        await("the menus", () -> i("RaceCanvas", "screenState") == 2, 30000);
        Thread.sleep(300);
    }

    /** The colour (0xRRGGBB) of a pixel on the emulated screen, -1 before the first frame. */
    int pixel(int x, int y) {
        MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        if (screen == null) {
            return -1;
        }
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the alpha byte is dropped to compare with 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, 15000);
    }

    void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms; fail throws, which ends the wait.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
