/*
 * Runs a horse-racing game on a fixed 240 by 300 canvas as a static state machine in which
 * screenState decides what paint does: splash images, two loading screens, the menus drawn by
 * RaceMenu.paintFrame, and the race. A single background thread repaints in a loop. In the race
 * state each paint first advances the simulation with updateRace and then renders it with
 * drawRace, so one frame is one tick. Race state lives in static fields and in per-horse int
 * arrays addressed by slot number, shared by the tick, the AI helpers and the renderer. loadRace
 * builds the race images and tables, and releaseImages drops them on the way back to the menus.
 * Key presses arrive through keyPressed as one bit mask in keyState, which most handlers clear
 * once they have acted on it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Game canvas: splash screens, loading screens and the race itself.
class RaceCanvas extends Canvas implements Runnable {

    // ---- MIDlet reference ----
    private static GrandNational game;

    // ---- state machine ----
    public static int freeMemory;
    /**
     * Set by hideNotify, by showNotify, by run when the canvas is hidden during a race, and by
     * updateRace when stamina runs out; the next race tick turns it into paused and clears it.
     */
    public static boolean pauseRequested;
    /**
     * While true the race tick skips all movement and drawRace shows the pause menu. It is cleared
     * by the menu's resume and restart rows and by setScreen for states 1, 4 and 5.
     */
    private static boolean paused;
    /**
     * Highlighted row of the pause menu, reset to 0 each time the race pauses.
     */
    private static int menuIndex;

    // ---- background thread ----
    private static volatile Thread thread;

    // ---- splash images: [0=p1, 1=ddl, 2=title] ----
    private static Image[] splashImages;
    private static Image backdrop;

    // ---- text drawing buffers ----
    private static char[] charBuffer;
    /**
     * drawMessage copies each wrapped line and its length into these three buffers, but the text
     * it draws comes from charBuffer.
     */
    private static char[][] textLines;
    private static int[] lineLengths;

    /**
     * Keeps the clap from restarting on every tick after a top-three finish; it is cleared on any
     * tick where the player is still short of the line, for example after a restart.
     */
    private static boolean finishSoundPlayed;
    /**
     * Counts player stride cycles between gallop sounds; because it is reset to 0 after each play
     * and in resetRace, every full stride requests the sound.
     */
    private static int gallopCounter;
    /**
     * 0 until run has freed the splash images and loaded the menu assets; a thread restarted by
     * showNotify sees 1 and skips that step.
     */
    private static int loadStep;

    // ---- screen state machine ----
    public static int screenState;
    /**
     * State the loading screens switch to once their transition frames run out.
     */
    public static int nextState;
    /**
     * Read by drawRaceLoading: 3 enters the race state without calling loadRace, any other value
     * loads a fresh race first.
     */
    public static int menuChoice;
    /**
     * Passed to RaceMenu.loadAssets on the way back to the menus: 2 after quitting from the pause
     * menu, 18 after a finished race, 19 after a finished race in mode 2; resetRace sets it to 0.
     */
    private static int returnScreen;

    /**
     * Rows of single-byte characters; drawMessage word-wraps row eventType into the message box.
     */
    public static byte[][] messageTable;
    /**
     * Rows used here: 0 pause title, 1 to 3 pause menu rows, 4 loading text, 5 to 7 the going
     * shown at the start (5 + trackVariant), 8 the title of the stamina-out pause menu.
     */
    public static byte[][] raceTexts;

    // ---- splash ----
    private static int splashPhase;
    /**
     * Time the current splash image appeared; drawSplash moves to the next one after 2000 ms.
     */
    private static int splashStartMillis;

    /**
     * Frames left on a loading screen. setScreen sets 20, and the load happens when the count
     * drops below 0, on the 21st frame.
     */
    private static int transitionFrames;

    // ---- input ----
    private static byte[] keyMap;
    /**
     * Scratch space for loadInts, which builds each little-endian int from the first four bytes.
     */
    public static byte[] readBuffer;
    /**
     * Bit mask from keyMap for the last key pressed, cleared on release. 1 and 2 lower and raise
     * speed, 4 and 8 move up and down (lane or menu row), 16 and 32 jump, 64 pauses and 0x80
     * whips; 0x20 also skips a message, and any of 0x70 confirms in the pause menu.
     */
    public static int keyState;

    // ---- random numbers ----
    private static Random random;
    /**
     * State of the generator in nextRandom; the constructor advances it 0 to 255 times, the count
     * taken from the low byte of the clock.
     */
    private static long seed = -739132197L;

    // ---- sprites ----
    private static Image horseImage;
    /**
     * Six bytes per horse frame: width, height, source x and y inside horseImage, and the x and y
     * anchor offsets subtracted from the horse's screen point. 126 bytes give 21 frames; frame 20,
     * at byte 120, is drawn beneath a jumping horse.
     */
    private static byte[] spriteBounds;
    /**
     * Jockey sheet decoded with the player's colours. rivalJockeyImage holds a single random set,
     * differing in every part, that all rivals share.
     */
    private static Image jockeyImage;
    private static Image rivalJockeyImage;
    /**
     * Same six-byte layout as spriteBounds for 24 jockey frames (144 bytes); here the anchor bytes
     * are read as signed values.
     */
    private static byte[] jockeyFrames;
    private static int animationCounter;
    /**
     * Raw PNG bytes of the jockey sheet. They are patched in place for each colour set and dropped
     * once both jockey images exist.
     */
    private static byte[] spriteSheet;

    // ---- race timing ----
    private static int screenOffset;
    /**
     * Start of the race, pushed forward by each pause, so that now - raceStartMillis -
     * (lastTickMillis - pauseStartMillis) gives running time only.
     */
    private static int raceStartMillis;
    /**
     * When the current pause or message began.
     */
    private static int pauseStartMillis;
    /**
     * Stamped on every tick while the race is paused or showing a message, so lastTickMillis -
     * pauseStartMillis is the length of the latest stop.
     */
    private static int lastTickMillis;
    /**
     * Start meter level 0 to 9, its direction of travel, and the offset that folds the rising
     * count into a triangle wave.
     */
    private static int pulseLevel;
    private static int pulseDirection;
    private static int pulseSteps;
    /**
     * Set once a key has fixed the start speed, which freezes the pulse meter.
     */
    private static boolean startingRace;
    /**
     * Ticks before the player's horse may move or take input, counted down once the 3-second start
     * is over. A start key sets it to 9 - pulseLevel, so a higher level gets away sooner;
     * resetRace sets 7 for a start without a key.
     */
    private static int countdown;

    /**
     * Time of the last pause-menu move, limiting moves to one per 500 ms.
     */
    private static int menuKeyMillis;
    private static int messageIndex;
    /**
     * True while a message is on screen; the race does not move until updateRace has dealt with
     * it.
     */
    private static boolean eventPending;
    /**
     * Time the message finished appearing; updateRace acts on it 300 ms later.
     */
    private static int eventStartMillis;
    /**
     * Set by drawMessage once the whole message is shown.
     */
    private static boolean eventDone;
    /**
     * Characters revealed so far; only its reaching the row length matters.
     */
    public static int messageProgress;
    /**
     * Message row: 1 to 3, 11 to 14 and 26 to 28 open a race and are simply dismissed; 4 to 9, 15
     * to 25 and 29 to 35 close it and return to the menus.
     */
    private static int eventType;
    /**
     * False until the message image has been rendered; while true the cached image is drawn
     * instead.
     */
    public static boolean messageShown;

    /**
     * Mutable 240 by 71 box that a message is drawn into once and then copied to the screen each
     * frame.
     */
    private static Image messageImage;
    private static Graphics messageGraphics;
    private static Image divotImage;

    /**
     * PNG bytes and patchable colour slots for the grass strip: slot 0 in mode 2, otherwise
     * trackVariant + 1.
     */
    private static byte[] grassBounds;
    private static byte[] grassSheet;

    // ---- track images ----
    private static Image grassImage;
    private static Image trackImage;
    private static Image fenceImage;
    private static Image waterImage;
    private static Image ditchImage;
    private static Image markerImage;

    // width, height, x offset, y offset for each of the 3 markers
    private static byte[] markerBounds;

    private static int skyColor;
    // two copies of the background scrolled side by side
    private static int[] trackOffsets = {0, 0};

    // ---- obstacle positions ----
    private static int[] trackPositions;
    /**
     * Each entry is copied from one of the course's fence positions, so every ditch and every
     * stretch of water sits at a fence.
     */
    private static int[] ditchPositions;
    private static int[] puddlePositions;

    // ---- divots ----
    private static int[] divotPositions;
    /**
     * Lane of each of the ten divots, from 0 to 16 units.
     */
    private static int[] divotLanes;
    private static int progress;

    /**
     * Per horse, with index 0 the player, 22 slots as the race uses them: 0 x along the course
     * (32768 per unit), 1 lane, 2 speed, 3 body frame, 4 jump height, 5 upward speed, 6
     * obstacle-hit flag, 7 jockey frame, 8 place, 9 draw-list link, 10 running (1) or dropped out
     * (0), 11 visibility, 12 to 15 stats (14 already a jump speed for rivals), 16 stats row, 17
     * reserve, 18 move mode (1 higher lane, 2 lower, 3 sprint), 19 saved mode, 20 followed horse,
     * 21 whip timer.
     */
    private static int[][] horses;
    /**
     * x the player must reach, in the same fixed point as slot 0; for example 19775488 on course 0
     * is 603.5 units of 32768.
     */
    public static int finishLine;

    /**
     * Rivals enter sprint mode at finishLine / raceDivisor * (raceDivisor - 4); with raceDivisor
     * 10 that is six tenths of the course.
     */
    public static int raceDivisor;
    private static int frameCount;
    /**
     * Set when a finish unlocks the next course.
     */
    public static boolean newCourseOpened;

    /**
     * Course 6 only: 32 background runners with the same first twelve slots as horses, addressed
     * as horse indices 8 to 39 through (index - 7) - 1.
     */
    private static int[][] extraHorses;
    /**
     * Head of each screen row's draw list, holding a horse index + 1 (0 for an empty row), one
     * byte for each y from 0 to 299.
     */
    private static byte[] rowOccupied;
    /**
     * For each background runner, the fence where it drops out; values past trackPositions.length
     * - 1 count from the start of the second pass.
     */
    private static int[] extraIndices;
    /**
     * Fence numbers, counted over both passes, at which rivals 1 to fallerCount drop out on course
     * 6.
     */
    private static int[] fallerFences;

    public static int fallerCount;

    /**
     * Field size shown next to the player's place; a horse that has dropped out counts only while
     * it is still ahead of the player.
     */
    private static int activeHorseCount;

    private static int cameraTicks;
    /**
     * Course 6 only: false until the player crosses x 32768; until then the player is held behind
     * the runner placed just ahead.
     */
    private static boolean raceStarted;
    /**
     * Rival AI and rival obstacle checks run only while this is true.
     */
    private static boolean courseReady;

    /**
     * Player speed level, 109226 per level, turned into horse speed (slot 2) through strideFactor.
     */
    private static int speed;
    /**
     * Step applied each tick (plus or minus 5376) once speedTimer has run out; about 20 steps
     * cross one level.
     */
    private static int speedDelta;
    private static int speedTimer;

    private static boolean whipBoost;
    /**
     * Obstacles hit by the player, counted only in mode 2, where it picks the closing message and
     * sets the credits.
     */
    private static int fencesHit;
    /**
     * Starts at 4145664 times the player's stamina stat, which the gauge treats as 100 percent.
     */
    private static int stamina;

    public static int runningStyle;

    /**
     * Going of the course, 0 to 2: it picks the divot image, the grass colour slot and the start
     * text row 5 + trackVariant. Mode 2 always uses 1.
     */
    private static int trackVariant;

    /**
     * Stage reached in loadSounds: 4 after the first two players, 5 after the music.
     */
    private static int loadProgress;

    /**
     * The player's three colour choices, each 0 to 4, which loadRace combines into a frame slot.
     */
    public static int[] spriteIndices;
    /**
     * Added to the player's first three stats in resetRace and to the stamina stat in drawRace's
     * gauge.
     */
    public static int[] horseOffsets;

    // ---- sound ----
    private static Player[] players;
    /**
     * Index of the last player asked to play, or -1 for none.
     */
    private static int currentPlayer;
    private static int loadStartMillis;

    // ---- fonts ----
    private static Font baseFont;
    private static int baseFontHeight;
    private static Font labelFont;
    private static Font menuFont;

    public static RaceMenu menu;

    // -----------------------------------------------------------------------
    // Sets up fonts, buffers, the key map, sounds and splash images, seeds
    // the random generators and shows the first splash screen.
    // -----------------------------------------------------------------------
    public RaceCanvas(GrandNational midletRef) {
        game = midletRef;
        setFullScreenMode(true);

        baseFont = Font.getFont(
                Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        baseFontHeight = baseFont.getHeight();

        readBuffer = new byte[30];

        charBuffer = new char[128];
        textLines = new char[3][50];
        lineLengths = new int[3];

        // Drawing into a mutable image lets drawMessage wrap a message once and then copy it to
        // the screen every frame.
        messageImage = Image.createImage(240, 71);
        messageGraphics = messageImage.getGraphics();

        keyMap = new byte[256];
        for (int i = 0; i < 256; i++) keyMap[i] = 0;

        menu = new RaceMenu(this);
        labelFont = Font.getFont(
                Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        menuFont = Font.getFont(
                Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

        // ---- load sounds and splash images ----
        try {
            // Any failure here is swallowed: loadSounds catches its own errors and leaves missing
            // players null, which playSound checks, and splash images not yet loaded stay null.
            loadSounds();

            splashImages = new Image[3];
            splashImages[2] = Image.createImage("/title.png");
            splashImages[1] = Image.createImage("/ddl.png");
            splashImages[0] = Image.createImage("/p1.png");
        } catch (Exception e) {}
        System.gc();

        // ---- key map ----
        keyMap['1'] = 5;
        // The diagonal digits carry two bits: '1' is 4|1, '3' is 4|2, '7' is 8|1 and '9' is 8|2.
        // They match the bit tests in updateSpeed but none of the exact values in the race's key
        // switch.
        keyMap['3'] = 6;
        keyMap['7'] = 9;
        keyMap['9'] = 10;
        keyMap['2'] = 4;
        keyMap['8'] = 8;
        // The digit keys and the small codes 1, 2, 5 and 6 share bits: 4 and 8 move up and down, 1
        // and 2 slow down and speed up. Small codes reach the table as negative key codes, which
        // keyPressed makes positive.
        keyMap['4'] = 1;
        keyMap['6'] = 2;
        keyMap['5'] = 16;
        keyMap['#'] = 16;
        keyMap['*'] = (byte) 0x80;
        keyMap[2]   = 1;
        keyMap[5]   = 2;
        keyMap[1]   = 4;
        keyMap[6]   = 8;
        // Codes 20 and 21 give bit 32 (jump and message skip), and 22 gives bit 64 (pause).
        keyMap[20]  = 32;
        keyMap[21]  = 32;
        keyMap[22]  = 64;

        System.gc();
        // ---- seed the random generators ----
        for (int i = (int) System.currentTimeMillis() & 0xFF; i > 0; i--) {
            nextRandom();
        }
        // The generator in nextRandom and this java.util.Random are seeded separately; randomRange
        // draws only from this one.
        random = new Random();
        random.setSeed(System.currentTimeMillis() + 1534740781L);

        // Splash phase 0 starts here; run keeps repainting until drawSplash moves on to state 2.
        setScreen(0);
    }

    /**
     * A thread is created only when none is registered, so repeated showNotify calls never start a
     * second loop.
     */
    public synchronized void startThread() {
        if (thread == null) { thread = new Thread(this); thread.start(); }
    }

    /**
     * Clearing the field is the stop signal: run compares it with its own thread on every pass and
     * ends when they differ.
     */
    public synchronized void stopThread() { thread = null; }

    // -----------------------------------------------------------------------
    // LCG step: seed = 0x41C64E6D * seed + 0x3039; returns (int)(seed >> 16)
    // -----------------------------------------------------------------------
    public static int nextRandom() {
        // The multiply is done in 64-bit long arithmetic, so the seed wraps modulo 2^64, and the
        // cast keeps bits 16 to 47 of it.
        seed = 0x41C64E6DL * seed + 0x3039L;
        return (int) (seed >> 16);
    }

    // -----------------------------------------------------------------------
    // Returns a random int in [lo, hi]; the third argument is unused.
    // -----------------------------------------------------------------------
    public static int randomRange(int lo, int hi, int mod) {
        // Example: randomRange(1, 10, 11) - 1 gives 0 to 9. Masking the sign bit keeps the
        // remainder non-negative, and hi < lo returns lo.
        int range = hi - lo + 1;
        int result;
        if (range > 0) {
            result = (random.nextInt() & 0x7FFFFFFF) % range + lo;
        } else {
            result = lo;
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Null every race-screen image and buffer and allow GC.
    // -----------------------------------------------------------------------
    public static void releaseImages() {
        horseImage = null;
        trackImage = null;
        spriteSheet = null;
        spriteBounds = null;
        jockeyImage = null;
        rivalJockeyImage = null;
        ditchImage = null;
        fenceImage = null;
        waterImage = null;
        grassImage = null;
        markerImage = null;
        grassSheet = null;
        grassBounds = null;
        grassImage = null;
        jockeyFrames = null;
        markerBounds = null;
        ditchPositions = null;
        puddlePositions = null;
        backdrop = null;
        horses = null;
        // extraIndices, fallerFences and extraHorses are built only by a course-6 reset, so they
        // are dropped only when that course is selected.
        if (6 == RaceMenu.selectedCourse) {
            extraIndices = null;
            fallerFences = null;
        }
        divotImage = null;
        if (6 == RaceMenu.selectedCourse) {
            extraHorses = null;
        }
        trackPositions = null;
        divotPositions = null;
        divotLanes = null;
        System.gc();
    }

    public static void runGc() {
        System.gc();
    }

    public static void runGcSafely() {
        try {
            System.gc();
        } catch (Exception e) {}
    }

    // -----------------------------------------------------------------------
    // Creates and prefetches the sound players; called once from the constructor.
    // -----------------------------------------------------------------------
    private static void loadSounds() {
        // Resources come from getResourceAsStream on the MIDlet's class. Each player is prefetched
        // here and again before every start in playSound.
        loadProgress = 0;
        try {
            loadStartMillis = (int) System.currentTimeMillis();
            players = new Player[4];
            players[0] = Manager.createPlayer(
                    game.getClass().getResourceAsStream("/clap.wav"), "audio/x-wav");
            players[1] = Manager.createPlayer(
                    game.getClass().getResourceAsStream("/gallop.wav"), "audio/x-wav");
            currentPlayer = -1;
            players[0].prefetch();
            players[1].prefetch();
            loadProgress = 4;
            players[2] = Manager.createPlayer(
                    game.getClass().getResourceAsStream("/music.mid"), "audio/midi");
            players[2].prefetch();
            loadProgress = 5;
        } catch (Exception e) {
            System.out.println("Exception: " + e);
        }
    }

    // -----------------------------------------------------------------------
    // Loads the images and track data for the selected race, then resets it.
    // -----------------------------------------------------------------------
    public static void loadRace() {
        try {
            System.gc();
            // All loading sits in one try block, so a failure leaves the remaining images and
            // tables null; resetRace still runs afterwards.
            horseImage = Image.createImage("/gHorse.png");

            if (2 == RaceMenu.menuMode) {
                trackVariant = 1;
                trackImage = Image.createImage("/mist.png");
                skyColor = 0xF8DCC0;
            } else {
                // Gives 0, 1 or 2 for the going; mode 2 fixes it at 1 and uses its own background
                // and fence.
                trackVariant = randomRange(1, 3, 4) - 1;
                trackImage = Image.createImage("/bgGood.png");
                skyColor = 0xB8B4B0;
            }

            // The jockey PNG is read as raw bytes so its colour data can be overwritten before
            // each decode.
            spriteSheet = loadBytes("/jockey.png", 1657);
            byte[] crc = loadBytes("/crc.bin", 602);
            int i1, i2, i3;
            i1 = spriteIndices[2];
            i2 = spriteIndices[0];
            i3 = spriteIndices[1];
            // Player silks: parts spriteIndices[2], [0] and [1] go to the three patch regions, and
            // the frame slot is i3 * 25 + i2 * 5 + i1, one of 125. For example parts (2, 0, 1)
            // give slot 1 * 25 + 0 * 5 + 2 = 27.
            copyLaneSprites(spriteSheet, crc, i1, i2, i3);
            jockeyImage = loadFrame(spriteSheet, crc, 1657, i3 * 25 + i2 * 5 + i1);

            // the rivals' colours must differ from the player's in every part
            boolean again = true;
            // Each part is drawn from 0 to 4 and must avoid one value, so a try succeeds with
            // chance (4/5)^3, about one half.
            while (again) {
                i1 = randomRange(1, 5, 6) - 1;
                i2 = randomRange(1, 5, 6) - 1;
                i3 = randomRange(1, 5, 6) - 1;
                if ((i1 != spriteIndices[2]) && (i2 != spriteIndices[0]) && (i3 != spriteIndices[1])) {
                    again = false;
                }
            }
            copyLaneSprites(spriteSheet, crc, i1, i2, i3);
            rivalJockeyImage = loadFrame(spriteSheet, crc, 1657, i3 * 25 + i2 * 5 + i1);

            // Both jockey images have been decoded, so the patched byte copy is no longer needed.
            spriteSheet = null;

            System.gc();

            ditchImage = Image.createImage("/ditch.png");
            if (2 == RaceMenu.menuMode) {
                fenceImage = Image.createImage("/tFence.png");
            } else {
                fenceImage = Image.createImage("/fence.png");
            }
            waterImage = Image.createImage("/water.png");
            // The grass PNG is kept as bytes so loadSprite can patch one colour slot into it
            // before decoding.
            grassSheet = RaceCanvas.loadBytes("/grass.png", 442);
            grassBounds = RaceCanvas.loadBytes("/grass.bin", 216);

            if (2 == RaceMenu.menuMode) {
                grassImage = RaceCanvas.loadSprite(grassSheet, grassBounds, 442, 0);
            } else {
                grassImage = RaceCanvas.loadSprite(grassSheet, grassBounds, 442, trackVariant + 1);
            }

            markerImage = Image.createImage("/marker.png");
            spriteBounds = RaceCanvas.loadBytes("/gHorse.bin", 126);
            jockeyFrames = RaceCanvas.loadBytes("/jockey.bin", 144);

            if (2 == RaceMenu.menuMode) {
                divotImage = Image.createImage("/divot_dirt.png");
            } else if (0 == trackVariant) {
                divotImage = Image.createImage("/divot_firm.png");
            } else if (1 == trackVariant) {
                divotImage = Image.createImage("/divot_good.png");
            } else {
                divotImage = Image.createImage("/divot_soft.png");
            }

            markerBounds = loadBytes("/marker.bin", 12);

            // Each course file holds little-endian fence positions in whole units, later shifted
            // left by 15; 32 bytes, for example, give 8 fences.
            switch (RaceMenu.selectedCourse) {
                case 0x00:
                {
                    trackPositions = loadInts("t1.bin", 32);
                    finishLine = 19775488;
                    ditchPositions = new int[2];
                    ditchPositions[0] = trackPositions[1];
                    ditchPositions[1] = trackPositions[6];
                    puddlePositions = new int[1];
                    puddlePositions[0] = trackPositions[3];
                }
                break;

                case 0x01:
                {
                    trackPositions = loadInts("t2.bin", 28);
                    finishLine = 18128896;
                    ditchPositions = new int[1];
                    ditchPositions[0] = trackPositions[6];
                    puddlePositions = new int[2];
                    puddlePositions[0] = trackPositions[2];
                    puddlePositions[1] = trackPositions[5];
                }
                break;

                case 0x02:
                {
                    trackPositions = loadInts("t3.bin", 24);
                    finishLine = 16478208;
                    ditchPositions = new int[1];
                    ditchPositions[0] = trackPositions[2];
                    puddlePositions = new int[0];
                }
                break;

                case 0x03:
                {
                    trackPositions = loadInts("t4.bin", 32);
                    finishLine = 19783680;
                    ditchPositions = new int[0];
                    puddlePositions = new int[2];
                    puddlePositions[0] = trackPositions[2];
                    puddlePositions[1] = trackPositions[5];
                }
                break;

                case 0x04:
                {
                    trackPositions = loadInts("t5.bin", 32);
                    finishLine = 17305600;
                    ditchPositions = new int[1];
                    ditchPositions[0] = trackPositions[4];
                    puddlePositions = new int[1];
                    puddlePositions[0] = trackPositions[2];
                }
                break;

                case 0x05:
                {
                    trackPositions = loadInts("t6.bin", 24);
                    finishLine = 18128896;
                    ditchPositions = new int[1];
                    ditchPositions[0] = trackPositions[1];
                    puddlePositions = new int[1];
                    puddlePositions[0] = trackPositions[4];
                }
                break;

                case 0x06:
                {
                    // The long course has 16 fences run twice. The second pass adds 43941888 to
                    // every position, and finishLine 84901888 is 43941888 + 40960000.
                    trackPositions = loadInts("t7.bin", 64);
                    finishLine = 84901888;
                    ditchPositions = new int[3];
                    ditchPositions[0] = trackPositions[2];
                    ditchPositions[1] = trackPositions[10];
                    ditchPositions[2] = trackPositions[13];
                    puddlePositions = new int[3];
                    puddlePositions[0] = trackPositions[5];
                    puddlePositions[1] = trackPositions[8];
                    puddlePositions[2] = trackPositions[15];
                }
                break;

                default:
                    break;
            }

        } catch (Exception e) {}
        // resetRace runs even when loading stopped part way.
        resetRace();
        freeMemory = (int) (Runtime.getRuntime().freeMemory());
    }

    // -----------------------------------------------------------------------
    // Places the player and the rivals at the start and resets race state.
    // -----------------------------------------------------------------------
    private static void resetRace() {
        // These turn fixed-point values into pixels: x / 2520 >> 1 across the screen, lane / 7561
        // (0x1D89) for height.
        int scale = 2520;
        int unitSize = 0x1D89;
        int[] usedHorses = new int[RaceMenu.rivalCount + 1];

        fallerCount = 0;
        if (6 == RaceMenu.selectedCourse) {
            // Each background runner gets a drop-out fence from 0 to (length - 2) * 2 - 1; with 16
            // fences that is 0 to 27, where 16 and up fall on the second pass.
            extraIndices = new int[32];
            for (int i4 = 0; i4 < 32; i4++) {
                extraIndices[i4] = randomRange(1, (trackPositions.length - 2) * 2, (trackPositions.length - 2) * 2 + 1) - 1;
            }
            // 0 to 5 rivals drop out, at fences counted back from the last one of the second pass.
            fallerCount = randomRange(1, 6, 7) - 1;
            fallerFences = new int[fallerCount];
            for (int i4 = 0; i4 < fallerCount; i4++) {
                fallerFences[i4] = trackPositions.length * 2 - 1 - i4;
            }
        }
        horses = new int[RaceMenu.rivalCount + 1][22];
        if (6 == RaceMenu.selectedCourse) {
            courseReady = false;
            raceStarted = false;
            extraHorses = new int[32][12];
            int i4 = 557056 / unitSize;
            for (int i5 = 0; i5 < 32; i5++) {
                // Runner i5 starts (31 - i5) * 5 units back with up to 4 units of jitter either
                // way, in a lane from 1 to 73 times unitSize, at speed 6 to 8 << 12, with place 39
                // - i5, so places 8 to 39 go to the background field.
                extraHorses[i5][0] = 0 - ((31 - i5) * 5 << 15) + (randomRange(1, 1024, 1025) - 512 << 8);
                extraHorses[i5][1] = randomRange(1, i4, i4 + 1) * unitSize;
                extraHorses[i5][2] = randomRange(6, 8, 10) << 12;
                extraHorses[i5][3] = randomRange(1, 10, 11) - 1;
                extraHorses[i5][4] = 0;
                extraHorses[i5][5] = 0;
                extraHorses[i5][6] = 0;
                extraHorses[i5][7] = extraHorses[i5][3];
                extraHorses[i5][8] = 38 - i5 + 1;
                extraHorses[i5][10] = 1;
                extraHorses[i5][11] = 1;
            }
            courseReady = true;
            // 32 background runners plus 8 horses make 40 in the field.
            activeHorseCount = 40;
        } else {
            courseReady = true;
            raceStarted = true;
            activeHorseCount = 8;
        }
        returnScreen = 0;
        for (int i4 = 0; i4 < RaceMenu.rivalCount + 1; i4++) {
            usedHorses[i4] = -1;
        }
        int playerIndex = RaceMenu.horseIndex;
        int usedCount = 0;
        int[] playerHorse = horses[0];
        // statsData holds four stats per horse (used as speed, stamina, jump and style); the
        // player's row starts at 28 + 4 * horseIndex, a rival's at 4 * pick.
        playerHorse[12] = RaceMenu.statsData[28 + 4 * playerIndex] + horseOffsets[0];
        playerHorse[13] = RaceMenu.statsData[28 + 4 * playerIndex + 1] + horseOffsets[1];
        playerHorse[14] = RaceMenu.statsData[28 + 4 * playerIndex + 2] + horseOffsets[2];
        playerHorse[15] = RaceMenu.statsData[28 + 4 * playerIndex + 3];
        playerHorse[16] = playerIndex;
        if (6 == RaceMenu.selectedCourse) {
            // On course 6 the player starts 260 units back at -8519680, placed 40th; elsewhere at
            // x 32768 in first place.
            playerHorse[0] = -8519680;
        } else {
            playerHorse[0] = 32768;
        }
        playerHorse[1] = 0;
        playerHorse[2] = 32768;
        if (6 == RaceMenu.selectedCourse) {
            playerHorse[8] = 40;
        } else {
            playerHorse[8] = 1;
        }
        // Reserve of 800 times the stamina stat << 12; rivals lose speed once it is not positive,
        // and their sprint target scales with it.
        playerHorse[17] = 800 * playerHorse[13] << 12;
        playerHorse[18] = 0;
        playerHorse[19] = 0;
        playerHorse[3] = randomRange(1, 10, 11) - 1;
        playerHorse[21] = 0;
        playerHorse[7] = playerHorse[3];
        playerHorse[4] = 0;
        playerHorse[5] = 0;
        playerHorse[6] = 0;
        playerHorse[10] = 1;
        playerHorse[11] = 1;
        // The same product drawRace divides by 100 for the gauge, so the bar starts full.
        stamina = 4145664 * (RaceMenu.statsData[28 + 4 * playerIndex + 1] + horseOffsets[1]);
        if (6 == RaceMenu.selectedCourse) {
            // Course 6 begins at 491520, half way between levels 4 and 5; other courses start at 0
            // and take their speed from the start pulse.
            speed = 491520;
        } else {
            speed = 0;
        }
        cameraTicks = 0;
        for (int i6 = 1; i6 < RaceMenu.rivalCount + 1; i6++) {
            // pick a rival not used yet
            int pick = randomRange(1, RaceMenu.rivalCount, RaceMenu.rivalCount + 1) - 1;
            int i8 = 0;
            // The scan restarts from 0 after each redraw, so the pick differs from every row used
            // so far; rivalCount picks from rivalCount rows give a permutation of them.
            while (i8 < usedCount) {
                if (pick == usedHorses[i8]) {
                    pick = randomRange(1, RaceMenu.rivalCount, RaceMenu.rivalCount + 1) - 1;
                    i8 = 0;
                    continue;
                }
                i8++;
            }
            if (0 == RaceMenu.selectedCourse) {
                // On the first course the rivals' speed stat is the player's ±1; elsewhere it
                // comes from their row plus coursesUnlocked. The result is capped at 9.
                horses[i6][12] = horses[0][12] + randomRange(1, 3, 4) - 2;
            } else {
                horses[i6][12] = RaceMenu.statsData[4 * pick] + RaceMenu.coursesUnlocked;
            }
            if (horses[i6][12] > 9) horses[i6][12] = 9;
            horses[i6][13] = RaceMenu.statsData[4 * pick + 1];
            // The rival jump speed is (stat + coursesUnlocked / 2) << 10, plus 10240, matching the
            // player's take-off formula.
            horses[i6][14] = (RaceMenu.statsData[4 * pick + 2] + (RaceMenu.coursesUnlocked >> 1) << 10) + 10240;
            horses[i6][15] = RaceMenu.statsData[4 * pick + 3];
            horses[i6][16] = pick;
            if (6 == RaceMenu.selectedCourse) {
                // On course 6 rivals start 4 to 10 units ahead of the player, behind every
                // background runner, with places 1 to 7 until the overtaking swaps sort them.
                horses[i6][0] = horses[0][0] + (randomRange(4, 10, 11) << 15);
            } else {
                horses[i6][0] = 32768;
            }
            // Rivals are spread across lanes at 65535 per index, from 65535 for rival 1 to 458745
            // for rival 7.
            horses[i6][1] = 21845 * i6 * 3;
            // A rival's starting speed is its speed stat << 12.
            horses[i6][2] = horses[i6][12] << 12;
            if (6 == RaceMenu.selectedCourse) {
                horses[i6][8] = i6;
            } else {
                horses[i6][8] = i6 + 1;
            }
            horses[i6][17] = 800 * horses[i6][13] << 12;
            horses[i6][18] = 0;
            horses[i6][19] = 0;
            horses[i6][3] = randomRange(1, 10, 11) - 1;
            horses[i6][21] = 0;
            horses[i6][7] = horses[i6][3];
            horses[i6][4] = 0;
            horses[i6][5] = 0;
            horses[i6][6] = 0;
            horses[i6][10] = 1;
            horses[i6][11] = 1;
            usedHorses[usedCount++] = pick;
        }
        raceStartMillis = (int) System.currentTimeMillis();
        pauseStartMillis = 0;
        lastTickMillis = 0;
        pulseLevel = 0;
        pulseDirection = 1;
        pulseSteps = 0;
        startingRace = false;
        countdown = 7;
        frameCount = 0;
        messageProgress = 0;
        eventPending = false;
        newCourseOpened = false;
        speedDelta = -1;
        progress = 0;
        trackOffsets[0] = 0;
        // The second background copy starts one image width further along, measured in 2520 * 40
        // per pixel.
        trackOffsets[1] = trackImage.getWidth() * (scale * 40);
        whipBoost = false;
        RaceMenu.finishPlace = -1;
        // The opening message depends on the mode and course; its range marks it as one that is
        // only dismissed.
        if (2 == RaceMenu.menuMode) {
            eventType = randomRange(1, 3, 4);
        } else if (RaceMenu.selectedCourse < 6) {
            eventType = randomRange(11, 14, 15);
        } else {
            eventType = randomRange(26, 28, 29);
        }
        eventPending = true;
        eventStartMillis = (int) System.currentTimeMillis();
        eventDone = false;
        // Stamping the stop here, with the opening message keeping lastTickMillis current, makes
        // the 3-second start window begin only when the message is gone.
        pauseStartMillis = (int) System.currentTimeMillis();
        fencesHit = 0;
        messageShown = false;
        gallopCounter = 0;
        screenOffset = 40;
        divotPositions = new int[10];
        divotLanes = new int[10];
        // Ten divots at random screen x 0 to 240, stored as 2 * x * 2520, in lanes 0 to 16 units.
        for (int i7 = 0; i7 < 10; i7++) {
            divotPositions[i7] = randomRange(1, 241, 242) - 1;
            divotPositions[i7] = (divotPositions[i7] << 1) * scale;
            divotLanes[i7] = randomRange(1, 17, 18) - 1 << 15;
        }
        // One byte per screen row for drawRace's draw lists.
        rowOccupied = new byte[300];
    }

    /**
     * Reads up to size bytes, stopping early at end of stream; a short resource leaves the tail of
     * the buffer zero, and any exception returns null.
     */
    public static byte[] loadBytes(String res, int size) {
        byte[] buf;
        try {
            InputStream in = game.getResource(res);
            buf = new byte[size];
            int n, off = 0, remaining = size;
            while (remaining > 0 && (n = in.read(buf, off, remaining)) >= 0) {
                off += n;
                remaining -= n;
            }
            in.close();
        } catch (Exception e) {
            buf = null;
        }
        return buf;
    }

    // Reads size / 4 little-endian ints from a resource.
    public static int[] loadInts(String res, int size) {
        int[] arr;
        try {
            // Names without a leading slash are resolved by Class.getResourceAsStream relative to
            // the package of the MIDlet's class.
            InputStream in = game.getClass().getResourceAsStream(res);
            arr = new int[size >> 2];
            for (int i = 0; i < size >> 2; i++) {
                int off = 0;
                int remaining = 4;
                // read may deliver fewer than four bytes, so it loops; at end of stream it stops,
                // and the int is built from whatever readBuffer then holds.
                while (true) {
                    int n = in.read(readBuffer, off, remaining);
                    if (n > 0) {
                        remaining -= n;
                        off += n;
                    }
                    if (remaining <= 0 || n == -1) {
                        break;
                    }
                }
                arr[i] = (readBuffer[0] & 0xFF) | ((readBuffer[1] & 0xFF) << 8) | ((readBuffer[2] & 0xFF) << 16) | ((readBuffer[3] & 0xFF) << 24);
            }
            in.close();
        } catch (Exception e) {
            arr = null;
        }
        return arr;
    }

    // Patches one slot of the palette data into the image bytes and decodes it.
    public static Image loadSprite(byte[] raw, byte[] idx, int rawSize, int slot) {
        // idx starts with the byte offset in raw to overwrite and the slot length, both
        // little-endian 32-bit; slot n starts at 8 + size * n. Example: slot 2 with size 48 copies
        // idx[104..151] over raw starting at type.
        int type = (idx[0] & 0xFF) | ((idx[1] & 0xFF) << 8) | ((idx[2] & 0xFF) << 16) | ((idx[3] & 0xFF) << 24);
        int size = (idx[4] & 0xFF) | ((idx[5] & 0xFF) << 8) | ((idx[6] & 0xFF) << 16) | ((idx[7] & 0xFF) << 24);
        System.arraycopy(idx, 8 + size * slot, raw, type, size);
        return Image.createImage(raw, 0, rawSize);
    }

    /**
     * Overwrites three regions of the jockey PNG with options i1, i2 and i3 from one shared table
     * of five. index starts with three 16-bit destination offsets; bytes 6 and 7 give where the
     * table ends, so each option is (end - 8) / 5 bytes long and option n starts at 8 + n * size.
     */
    public static void copyLaneSprites(byte[] sprite, byte[] index, int i1, int i2, int i3) {
        int lane1 = (index[0] & 0xFF) | ((index[1] & 0xFF) << 8);
        int lane2 = (index[2] & 0xFF) | ((index[3] & 0xFF) << 8);
        int lane3 = (index[4] & 0xFF) | ((index[5] & 0xFF) << 8);
        int bounds = ((index[6] & 0xFF) | ((index[7] & 0xFF) << 8)) - 8;
        int size = bounds / 5;
        System.arraycopy(index, 8 + i1 * size, sprite, lane1, size);
        System.arraycopy(index, 8 + i2 * size, sprite, lane2, size);
        System.arraycopy(index, 8 + i3 * size, sprite, lane3, size);
    }

    /**
     * Patches one chunk, chosen by the colour combination, and decodes the image. At offset base,
     * read from bytes 6 and 7, index stores the destination offset and chunk size, followed by the
     * chunks, so slot n starts at base + 4 + n * size. The decode sees the lane patches
     * copyLaneSprites made just before.
     */
    public static Image loadFrame(byte[] sprite, byte[] index, int rawSize, int slot) {
        int base = (index[6] & 0xFF) | ((index[7] & 0xFF) << 8);
        int ptr = (index[base + 0] & 0xFF) | ((index[base + 1] & 0xFF) << 8);
        int size = (index[base + 2] & 0xFF) | ((index[base + 3] & 0xFF) << 8);
        System.arraycopy(index, base + 4 + slot * size, sprite, ptr, size);
        return Image.createImage(sprite, 0, rawSize);
    }

    // -----------------------------------------------------------------------
    // Switches the screen state and initialises the new state.
    // -----------------------------------------------------------------------
    public static void setScreen(int screen) {
        // Clearing keyState keeps a key pressed on the previous screen from acting on the new one.
        keyState = 0;
        screenState = screen;
        switch (screen) {
            case 0:
                splashStartMillis = (int) System.currentTimeMillis();
                splashPhase = 0;
                break;
            case 1:
            case 4:
                // Loading screens count 20 frames before doing their work; clearing both pause
                // flags means the race entered next starts running.
                transitionFrames = 20;
                paused = false;
                pauseRequested = false;
                break;
            case 5:
                paused = false;
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Players: 0 = clap, 1 = gallop, 2 = music.
    // -----------------------------------------------------------------------
    public static void playSound(int index, boolean loop) {
        // With sound off this does nothing, not even record the index.
        if (RaceMenu.soundFlag == 0) return;
        if (players[index] != null) {
            try {
                // Only one player sounds at a time: a new sound starts only when none is playing,
                // after the previous player is freed; while another is still started the request
                // is dropped.
                if (currentPlayer < 0 || players[currentPlayer].getState() != Player.STARTED) {
                    if (currentPlayer >= 0) players[currentPlayer].deallocate();
                    players[index].prefetch();
                    // A loop count of -1 repeats forever; 1 plays once.
                    if (loop) players[index].setLoopCount(-1);
                    else      players[index].setLoopCount(1);
                    players[index].start();
                }
            } catch (Exception ex) { }
            // currentPlayer becomes index whether or not that player was started.
            currentPlayer = index;
        }
    }

    /**
     * Stops and frees the current player, then marks none current; errors are ignored.
     */
    public static void stopSound() {
        try {
            if (currentPlayer >= 0) {
                players[currentPlayer].stop();
                players[currentPlayer].deallocate();
            }
            currentPlayer = -1;
        } catch (Exception e) {
        }
    }

    // -----------------------------------------------------------------------
    // Converts a byte[] row to chars and draws it with the current font and colour.
    // -----------------------------------------------------------------------
    private static void drawText(Graphics g, byte[][] src, int index,
            int x, int y, int anchor) {
        int count = 0;
        // Each byte is taken as a character 0 to 255; rows must fit the 128-character buffer, and
        // an empty row draws nothing.
        for (int k = 0; k < src[index].length; k++) {
            charBuffer[k] = (char) (src[index][k] & 0xFF);
            count++;
        }
        if (count > 0) {
            g.drawChars(charBuffer, 0, count, x, y, anchor);
        }
    }

    // -----------------------------------------------------------------------
    // Shows p1, ddl and title for two seconds each, then the main menu.
    // -----------------------------------------------------------------------
    private static void drawSplash(Graphics g) {
        // Phases 0, 1 and 2 index splashImages; every 2000 ms the phase advances, and the third
        // advance switches to state 2.
        g.setGrayScale(255);
        g.fillRect(0, 0, 240, 300);
        int y = 150;
        if (splashPhase == 2) {
            g.setGrayScale(64);
            g.setFont(baseFont);
        }
        g.drawImage(splashImages[splashPhase], 120, y, Graphics.HCENTER | Graphics.VCENTER);
        if ((int) System.currentTimeMillis() - splashStartMillis > 2000) {
            splashPhase++;
            if (splashPhase == 3) {
                setScreen(2);
            }
            splashStartMillis = (int) System.currentTimeMillis();
        }
    }

    // -----------------------------------------------------------------------
    // Pause menu. When the player ran out of stamina only restart and quit are offered.
    // -----------------------------------------------------------------------
    private static void drawPauseMenu(Graphics g) {
        int titleRow;
        int rows;
        int firstRow;
        // The short layout applies only while the player is more than 100 units (3276800) short of
        // the line; past that the full menu is offered again.
        if (stamina <= 0 && horses[0][0] < finishLine - 3276800) {
            titleRow = 8;
            rows = 2;
            firstRow = 2;
        } else {
            titleRow = 0;
            rows = 3;
            firstRow = 1;
        }
        g.setClip(0, 0, 240, 300);
        g.setFont(menuFont);
        int height = menuFont.getHeight();
        // The box is centred as if for six rows: with a 20-pixel font, top is (300 - 120 >> 1) + 8
        // = 98.
        int top = (300 - height * 6 >> 1) + 8;
        g.setColor(35003);
        g.fillRoundRect(6, top - 2, 228, height * 3 + 26, 6, 6);
        g.setGrayScale(255);
        g.fillRoundRect(8, top, 224, height * 3 + 22, 6, 6);
        g.setColor(35003);
        drawText(g, raceTexts, titleRow, 120, top, Graphics.TOP | Graphics.HCENTER);
        int lineY = top + (height + 2);
        g.setFont(labelFont);
        int rowHeight = labelFont.getHeight();
        for (int row = 0; row < rows; row++) {
            if (menuIndex == row) {
                g.setColor(189, 206, 223);
            } else {
                g.setColor(35003);
            }
            drawText(g, raceTexts, firstRow + row, 120, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += rowHeight + 1;
        }
        // keyState keeps its bit until release, so holding up or down moves the highlight once
        // every 500 ms.
        if ((int) System.currentTimeMillis() - menuKeyMillis > 500) {
            if ((keyState & 4) != 0 && menuIndex > 0) {
                menuIndex--;
                menuKeyMillis = (int) System.currentTimeMillis();
            }
            if ((keyState & 8) != 0 && menuIndex < rows - 1) {
                menuIndex++;
                menuKeyMillis = (int) System.currentTimeMillis();
            }
        }
        // Any of bits 16, 32 or 64 confirms. The rows are resume, restart and quit in the full
        // menu, and restart and quit in the stamina-out one.
        if ((keyState & 0x70) != 0) {
            keyState = 0;
            if (0 == titleRow && menuIndex == 0) {
                paused = false;
            } else if (0 == titleRow && menuIndex == 1 || 8 == titleRow && menuIndex == 0) {
                // Restart rebuilds the whole field with resetRace; stamina is refilled, so the
                // stamina-out layout no longer applies.
                resetRace();
                paused = false;
                pauseRequested = false;
            } else if (0 == titleRow && menuIndex == 2 || 8 == titleRow && menuIndex == 1) {
                // Quit goes back through the menu loading screen with returnScreen 2.
                returnScreen = 2;
                nextState = 2;
                setScreen(1);
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Player speed: steps the speed level and handles the accelerate /
    // decelerate keys.
    // -----------------------------------------------------------------------
    private static void updateSpeed() {
        speedTimer--;
        if (speedTimer <= 0) {
            int oldSpeed = speed;
            // Speed does not change until the player has passed x 32768.
            if (horses[0][0] > 32768) {
                speed += speedDelta;
            }
            // Speed is kept between one level (109226) and five levels (546134), or six (655360)
            // while the whip's mode 3 or whipBoost lasts. Each level is one sixth of 655360.
            if (speed < 109226) {
                speed = 109226;
            }
            if ((3 == horses[0][18] || whipBoost) && speed > 655360) {
                speed = 655360;
            } else if (3 != horses[0][18] && !whipBoost && speed > 546134) {
                speed = 546134;
            }
            // When the timer has run out and the speed crosses a whole level, it snaps to that
            // level. Decelerating snaps to the level it came from, which also ends the whipBoost
            // state. At the top level the next step comes after 5 ticks, otherwise after 40.
            int newStep = speed / 109226;
            int oldStep = oldSpeed / 109226;
            // On the tick where speedTimer is exactly 0 the step is applied without snapping,
            // which is what lets speed leave a level. Example: at 327678 (level 3) a decelerate
            // press sets the timer to 2; at 0 speed drops to 322302 (level 2) unsnapped, falls for
            // about 20 ticks, and on crossing into level 1 snaps to 218452, one level lower.
            if (speedTimer < 0 && newStep != oldStep) {
                if (speedDelta < 0) {
                    speed = oldStep * 109226;
                    if (whipBoost) {
                        whipBoost = false;
                    }
                } else {
                    speed = newStep * 109226;
                }
                speedDelta = -5376;
                if (speed >= 655260) {
                    speedTimer = 5;
                } else {
                    speedTimer = 40;
                }
            }
        }
        // Accelerate (bit 2, or the whip bit) needs stamina and a speed 100 below the current cap.
        // It lets the timer run out at once with a positive step, so speed climbs for about 20
        // ticks and snaps to the next level.
        if (((keyState & 2) != 0 || (keyState & 0x80) != 0) && stamina > 0
                && (3 == horses[0][18] && speed < 655260 || 3 != horses[0][18] && speed < 546034)) {
            keyState = 0;
            if (speedTimer > 0) {
                speedTimer = 0;
                speedDelta = 5376;
            } else if (speedDelta < 0) {
                speedDelta = 5376;
            }
        } else if ((keyState & 1) != 0) {
            keyState = 0;
            speedTimer = 2;
            speedDelta = -5376;
        }
    }

    // -----------------------------------------------------------------------
    // Speed bar: one coloured segment per speed level plus white separators.
    // -----------------------------------------------------------------------
    private static void drawSpeedGauge(Graphics g) {
        int yScale = 2;
        int[] colours = { 0xFF, 0xEE, 0x00, 0xEE, 0xCC, 0x00, 0xEE, 0xAA, 0x00, 0xDD, 0x88, 0x00, 0xCC, 0x66, 0x00, 0xCC, 0x00, 0x00 };
        int gaugeY = 48;
        int gaugeX = 70;
        int gaugeUnit = 6553;

        g.setColor(0x800000);
        g.fillRect(gaugeX, 101 * yScale + gaugeY, 100, 10);
        for (int k = 0; k < 7; k++) {
            if (k < 6) {
                g.setColor(colours[k * 3], colours[k * 3 + 1], colours[k * 3 + 2]);
            }
            // Pass k fills from the level-k boundary, 109226 * k / 6553 pixels in (0, 16, 33, 50,
            // 66, 83, 100), to the current speed; MIDP draws nothing for a negative width, so at
            // 327678 (x 50) only bands 0 to 2 show. The last pass keeps white and draws only the
            // closing separator.
            g.fillRect(gaugeX + 109226 * k / gaugeUnit, 101 * yScale + gaugeY, speed / gaugeUnit - 109226 * k / gaugeUnit, 10);
            g.setColor(0xFFFFFF);
            g.fillRect(gaugeX + 109226 * k / gaugeUnit, 101 * yScale + gaugeY, 1, 10);
        }
    }

    // Returns the index of the horse at the given place.
    private static int findHorseAtPlace(int place) {
        boolean found = false;
        int i = 0;
        // On the long course the field (indices 8 to 39) holds places too. The result is
        // rivalCount + 1 if no horse holds place - 1. Callers check against rivalCount before
        // using it as a horse.
        int last = 6 == RaceMenu.selectedCourse ? 39 : RaceMenu.rivalCount;
        // Example: place 3 returns the horse whose slot 8 is 2, the one just ahead. Place 1 finds
        // nobody, since places start at 1.
        while (!found && i <= last) {
            int[] h = 6 == RaceMenu.selectedCourse && i > 7 ? extraHorses[(i - 7) - 1] : horses[i];
            if (h[8] == place - 1) {
                found = true;
            } else {
                i++;
            }
        }
        return found ? i : RaceMenu.rivalCount + 1;
    }

    // Returns the nearest horse just ahead in roughly the same lane, or -1.
    private static int findHorseAhead(int index, int reach) {
        // nearest starts at 300 units, far beyond the match window, so the first match always
        // replaces it.
        int nearest = 9830400;
        int result = -1;
        int last;
        // On course 6 the player scans all 40 runners, rivals scan indices 0 to 32, and background
        // runners check only the player.
        if (6 == RaceMenu.selectedCourse) {
            if (0 == index) {
                last = 39;
            } else if (index <= 7) {
                last = 32;
            } else {
                last = 0;
            }
        } else {
            last = RaceMenu.rivalCount;
        }
        int[] self;
        if (6 == RaceMenu.selectedCourse && index > 7) {
            self = extraHorses[(index - 7) - 1];
        } else {
            self = horses[index];
        }
        for (int k = 0; k <= last; k++) {
            int[] other;
            if (6 == RaceMenu.selectedCourse && k > 7) {
                other = extraHorses[(k - 7) - 1];
            } else {
                other = horses[k];
            }
            // A match is a running horse level with or ahead of self by less than 3 units plus
            // reach (4.5 units for reach 49152) and within 27306 either side in lane.
            if (index != k && 1 == other[10] && other[0] >= self[0] && other[0] - self[0] < 98304 + reach
                    && (self[1] >= other[1] && self[1] - other[1] <= 27306 || other[1] >= self[1] && other[1] - self[1] <= 27306)
                    && index != k && other[0] - self[0] < nearest) {
                nearest = other[0] - self[0];
                result = k;
            }
        }
        return result;
    }

    // True if a horse is alongside on the lower-lane side.
    private static boolean isHorseBehind(int index, int reach, int laneReach) {
        boolean found = false;
        int closest = 109225;
        int last;
        if (6 == RaceMenu.selectedCourse) {
            last = 39;
        } else {
            last = RaceMenu.rivalCount;
        }
        for (int k = 0; k <= last; k++) {
            int[] other;
            if (6 == RaceMenu.selectedCourse && k > 7) {
                other = extraHorses[(k - 7) - 1];
            } else {
                other = horses[k];
            }
            // Counts horses at or below this lane within 21845 + laneReach and within 3 units plus
            // reach ahead or behind; runners that dropped out still count. index must be 0 to 7,
            // since horses[index] is read directly.
            if (index != k && horses[index][1] >= other[1] && horses[index][1] - other[1] <= 21845 + laneReach
                    && (horses[index][0] >= other[0] && horses[index][0] - other[0] < 98304 + reach
                    || other[0] >= horses[index][0] && other[0] - horses[index][0] < 98304 + reach)) {
                if (index != k && horses[index][1] - other[1] < closest) {
                    closest = horses[index][1] - other[1];
                }
                found = true;
            }
        }
        return found;
    }

    // True if a horse is alongside on the higher-lane side.
    private static boolean isHorseAhead(int index, int reach, int laneReach) {
        boolean found = false;
        int closest = 109225;
        int last;
        if (6 == RaceMenu.selectedCourse) {
            last = 39;
        } else {
            last = RaceMenu.rivalCount;
        }
        for (int k = 0; k <= last; k++) {
            int[] other;
            if (6 == RaceMenu.selectedCourse && k > 7) {
                other = extraHorses[(k - 7) - 1];
            } else {
                other = horses[k];
            }
            // Mirror of isHorseBehind for horses at or above this lane.
            if (index != k && other[1] >= horses[index][1] && other[1] - horses[index][1] <= 21845 + laneReach
                    && (horses[index][0] >= other[0] && horses[index][0] - other[0] < 98304 + reach
                    || other[0] >= horses[index][0] && other[0] - horses[index][0] < 98304 + reach)) {
                if (index != k && other[1] - horses[index][1] < closest) {
                    closest = other[1] - horses[index][1];
                }
                found = true;
            }
        }
        return found;
    }

    /**
     * Moves a rival toward the horse it follows. At or above its cruising cap of (3 + speed stat)
     * << 12 it is clamped and only reacts to a horse blocking it within 4.5 units; below the cap a
     * blocker triggers the same lane or pace choice, and with a clear path it gains 0x70 per tick
     * up to the cap while its reserve in slot 17 is positive.
     */
    private static void updateHorseAi(int index, int rival) {
        int ahead = findHorseAhead(index, 49152);
        int[] rivalRef;
        if (6 == RaceMenu.selectedCourse && rival > 7) {
            rivalRef = extraHorses[(rival - 7) - 1];
        } else {
            rivalRef = horses[rival];
        }

        if ((horses[index][2] >> 12) >= 3 + horses[index][12]) {
            horses[index][2] = (3 + horses[index][12]) << 12;

            if (ahead != -1) {
                if (ahead <= RaceMenu.rivalCount) {
                    horses[index][20] = ahead;
                }
                if (chooseRacePace(index) == 1) {
                    horses[index][2] -= 0x150;
                    if ((horses[index][2] >> 12) < 3) {
                        horses[index][2] = 0x3000;
                    }
                } else if (chooseRacePace(index) == 2) {
                    // The current mode is saved in slot 19 so the lane-change handling in
                    // updateRace can restore it when the move ends.
                    horses[index][19] = horses[index][18];
                    horses[index][18] = 2;
                } else {
                    horses[index][19] = horses[index][18];
                    horses[index][18] = 1;
                }
            }
        } else if (ahead != -1) {
            if (ahead <= RaceMenu.rivalCount) {
                horses[index][20] = ahead;
            }
            if (chooseRacePace(index) == 1) {
                horses[index][2] -= 0x150;
                if ((horses[index][2] >> 12) < 3) {
                    horses[index][2] = 0x3000;
                }
            } else if (chooseRacePace(index) == 2) {
                horses[index][19] = horses[index][18];
                horses[index][18] = 2;
            } else {
                horses[index][19] = horses[index][18];
                horses[index][18] = 1;
            }
        } else if (canSpurt(index, rival)) {
            if (horses[index][17] > 0) {
                horses[index][2] += 0x70;
                if ((horses[index][2] >> 12) > 3 + horses[index][12]) {
                    horses[index][2] = (3 + horses[index][12]) << 12;
                }
            }
        } else if ((rivalRef[0] - horses[index][0]) >= 0xA0000 && horses[index][17] > 0) {
            horses[index][2] += 0x70;
            if ((horses[index][2] >> 12) > 3 + horses[index][12]) {
                horses[index][2] = (3 + horses[index][12]) << 12;
            }
        }
    }

    // Always true.
    private static boolean canSpurt(int index, int rival) {
        if (0 == 1) {
            return false;
        }
        return true;
    }

    // Reacts to a horse ahead, or otherwise slows down by amount << 4
    // (never below 3 << 12).
    private static void slowHorse(int index, int amount) {
        int ahead = findHorseAhead(index, 49152);
        if (ahead != -1) {
            if (ahead <= RaceMenu.rivalCount) {
                horses[index][20] = ahead;
            }
            if (chooseRacePace(index) == 1) {
                horses[index][2] -= 0x150;
                if ((horses[index][2] >> 12) < 3) {
                    horses[index][2] = 0x3000;
                }
            } else if (chooseRacePace(index) == 2) {
                horses[index][19] = horses[index][18];
                horses[index][18] = 2;
            } else {
                horses[index][19] = horses[index][18];
                horses[index][18] = 1;
            }
        } else {
            // Example: amount 7 takes 112 per tick; amount 0 leaves the speed as it is when the
            // path is clear.
            horses[index][2] -= amount << 4;
            if ((horses[index][2] >> 12) < 3) {
                horses[index][2] = 0x3000;
            }
        }
    }

    // Returns 1 = slow down, 2 = move to the lower lane, 3 = move to the higher lane.
    private static int chooseRacePace(int index) {
        // The higher lane is tried first; only when that side is blocked within 24576 along and
        // 10922 + 21845 across, or the horse is above lane 557056, does chooseGait try the lower
        // side.
        if (isHorseAhead(index, 24576, 10922)) {
            return chooseGait(index);
        }
        if (horses[index][1] > 557056) {
            return chooseGait(index);
        }
        return 3;
    }

    // Returns 1 = slow down (lower lane blocked), 2 = move to the lower lane.
    private static int chooseGait(int index) {
        if (isHorseBehind(index, 24576, 10922)) {
            return 1;
        }
        // 10922 is the lowest lane the lane moves allow, so below it the horse slows instead.
        if (horses[index][1] < 10922) {
            return 1;
        }
        return 2;
    }

    // Starts a jump when a fence is within reach; returns true if one is.
    private static boolean checkFence(int index) {
        int offset = 0;
        int[] h;
        if (6 == RaceMenu.selectedCourse && index > 7) {
            h = extraHorses[(index - 7) - 1];
        } else {
            h = horses[index];
        }

        boolean hit = false;
        // the long course runs the fences twice
        if (6 == RaceMenu.selectedCourse && h[0] >= 43941888) {
            offset = 43941888;
        }
        int maxLane = 720896;
        int minLane = -163840;
        int reachFactor = 4;
        for (int k = 0; k < trackPositions.length; k++) {
            // reach is four ticks' worth of slot 2. A fence counts while it lies 0 < gap <= reach
            // ahead and the lane is between -5 and 22 units (-163840 and 720896).
            int reach = h[2] * reachFactor;
            int gap = (trackPositions[k] << 15) + offset - h[0];
            if (!(gap > reach || gap <= 0 || h[1] <= minLane || h[1] >= maxLane)) {
                // A jump starts only from the ground with none in progress: upward speed is slot
                // 14, or 18432 for background runners, and frame 9 makes the next animation step
                // the first jump frame.
                if (h[4] == 0 && h[5] == 0) {
                    if (6 == RaceMenu.selectedCourse && index > 7) {
                        h[5] = 18432;
                    } else {
                        h[5] = h[14];
                    }
                    h[4] += h[5];
                    h[3] = 9;
                }
                // True for the whole approach and the jump, so the caller's pace logic is skipped
                // until the fence is behind the horse.
                hit = true;
                break;
            }
        }
        return hit;
    }

    // Collision with one kind of obstacle: on a hit the player loses speed
    // and stamina, other horses lose speed; the flag clears once past it.
    private static void checkObstacles(int[] positions, int index, int offset, int span, int limit) {
        int[] h = horses[index];
        // The horse covers one unit either side of x. It hits when that span covers the obstacle's
        // near or far edge, it is no higher than limit (24576 for fences, 0 for ditches and
        // water), and slot 6 is clear.
        int x1 = h[0] + 32768;
        int x2 = h[0] - 32768;
        int extra;
        if (6 == RaceMenu.selectedCourse && h[0] >= 43941888) {
            extra = 43941888;
        } else {
            extra = 0;
        }

        int maxLane = 720896;
        int minLane = -163840;

        for (int k = 0; k < positions.length; k++) {
            // offset and span place the obstacle around its fence position: fences 0 to 0.5 units,
            // ditches -1.8 to 0 units, water 0.5 to 2.3 units.
            int startX = (positions[k] << 15) + extra + offset;
            int endX = (positions[k] << 15) + extra + offset + span;
            if ((x2 <= startX && x1 >= startX || x2 <= endX && x1 >= endX) && h[4] <= limit && h[1] > minLane
                    && h[1] < maxLane && 0 == h[6]) {
                horses[index][6] = 1;
                if (0 == index) {
                    // Example: at 436904 (level 4) a hit drops the player to 327678; speed never
                    // goes below one level.
                    speed -= 109226;
                    if (speed < 109226) {
                        speed = 109226;
                    }
                    if (2 == RaceMenu.menuMode) {
                        fencesHit++;
                    }
                    stamina -= 614400;
                } else {
                    horses[index][2] -= 12288;
                }
            }
            // Slot 6 clears once x is 12 to 15 units past the fence position (9 units plus 3 to
            // 6). All three obstacle kinds share that flag, so a hit also blocks the others at the
            // same fence until it clears.
            if ((positions[k] << 15) + extra + 294912 - (h[0] - 98304) <= 0
                    && (positions[k] << 15) + extra + 294912 - (h[0] - 196608) >= 0 && 1 == h[6]) {
                horses[index][6] = 0;
            }
        }
    }

    // -----------------------------------------------------------------------
    // One race tick: start pulse, player input, movement, collisions,
    // rival AI, placings, finish and the race messages.
    // -----------------------------------------------------------------------
    private static void updateRace() {
        int scaleDiv = 2520;
        int scaleMul = 1;
        // strideFactor is ((3 + speed stat) << 12 << 12) / 655360; for stat 5 that is 134217728 /
        // 655360 = 204, so speed 546134 gives slot 2 = 27199.
        int strideFactor = (12288 + (horses[0][12] << 12) << 12) / 655360;
        // 60681 * 9 = 546129, so the top pulse level starts the player at about five levels.
        int startSpeed = 60681;

        int lastIndex;
        if (6 == RaceMenu.selectedCourse) {
            lastIndex = 38 + 1;
        } else {
            lastIndex = RaceMenu.rivalCount;
        }

        // out of stamina short of the finish: open the pause menu
        if (stamina <= 0 && horses[0][0] < finishLine - 3276800) {
            pauseRequested = true;
        }
        if (!paused && !eventPending) {
            // The first 3000 ms of running time is the start, except on course 6, which has no
            // pulse start.
            if ((int) System.currentTimeMillis() - raceStartMillis - (lastTickMillis - pauseStartMillis) < 3000
                    && 6 != RaceMenu.selectedCourse) {
                // start pulse: a key press fixes the starting speed
                if ((keyState & 0x20) != 0 || (keyState & 0x10) != 0 || (keyState & 0x80) != 0) {
                    keyState = 0;
                    startingRace = true;
                    speed = startSpeed * pulseLevel;
                    speedDelta = -5376;
                    countdown = 9 - pulseLevel;
                }
                if (!startingRace) {
                    int elapsed = (int) System.currentTimeMillis() - raceStartMillis - (lastTickMillis - pauseStartMillis);
                    // elapsed * 9 / 730 gives a count e; the meter shows e - pulseSteps going up
                    // and pulseSteps - e going down, and pulseSteps grows by 19 at each top.
                    // Example: at e = 10 (about 811 ms) the level passes 9 and turns, 19 - e
                    // reaches 0 at e = 19, and at e = 20 it turns up again as e - 19.
                    if (1 == pulseDirection) {
                        pulseLevel = elapsed * 9 / 730 - pulseSteps;
                    } else {
                        pulseLevel = pulseSteps - elapsed * 9 / 730;
                    }
                    if (pulseLevel > 9) {
                        pulseDirection = -1;
                        pulseSteps += 19;
                        pulseLevel = 9;
                    } else if (pulseLevel < 0) {
                        pulseLevel = 0;
                        pulseDirection = 1;
                    }
                }
            } else {
                // Finishing is judged half a unit (49152) early. The closing message is chosen
                // from the mode, the player's place and racePlaced; its range lets the event
                // handler below end the race.
                if (horses[0][0] + 49152 > finishLine) {
                    if (2 == RaceMenu.menuMode) {
                        if (fencesHit == trackPositions.length) {
                            eventType = randomRange(4, 6, 7);
                        } else {
                            eventType = randomRange(7, 9, 10);
                        }
                    } else if (RaceMenu.selectedCourse < 6) {
                        if (1 == horses[0][8]) {
                            eventType = randomRange(15, 18, 19);
                        } else if (RaceMenu.racePlaced) {
                            eventType = randomRange(19, 22, 23);
                        } else if (!RaceMenu.racePlaced) {
                            eventType = randomRange(23, 25, 26);
                        }
                    } else if (1 == horses[0][8]) {
                        eventType = randomRange(29, 32, 33);
                    } else {
                        eventType = randomRange(33, 35, 36);
                    }
                    // The clock is frozen as for a pause, so the closing message does not count as
                    // running time.
                    raceStartMillis += lastTickMillis - pauseStartMillis;
                    pauseStartMillis = (int) System.currentTimeMillis();
                    eventPending = true;
                }
                // Both drop on every running tick; slot 21 is the player's whip cooldown.
                countdown--;
                horses[0][21]--;

                // Input needs the countdown to have run out and the player to be past x 32768 and
                // short of the line. The switch compares the whole mask, so the combined bits of
                // the diagonal keys match no case.
                if (countdown < 0 && horses[0][0] < finishLine && horses[0][0] >= 32768) {
                    switch (keyState) {
                        case 2: {
                            // Bit 2 records the horse ahead in slot 20; the speed change itself
                            // happens in updateSpeed.
                            int aheadIndex = findHorseAhead(0, 49152);
                            if (aheadIndex <= RaceMenu.rivalCount && aheadIndex != -1) {
                                horses[0][20] = aheadIndex;
                            }
                        }
                        break;
                        case 4: {
                            // The lane moves 0x1000 per tick only when nothing is alongside on
                            // that side, and stays between 10922 and 557056.
                            if (!isHorseAhead(0, 0, 10922)) {
                                horses[0][1] += 0x1000;
                            }
                            if (horses[0][1] > 557056) {
                                horses[0][1] = 557056;
                            }
                        }
                        break;
                        case 8: {
                            if (!isHorseBehind(0, 0, 10922)) {
                                horses[0][1] -= 0x1000;
                            }
                            if (horses[0][1] < 10922) {
                                horses[0][1] = 10922;
                            }
                        }
                        break;
                        case 16:
                        case 32: {
                            if (horses[0][4] == 0 && horses[0][5] == 0) {
                                // Jump speed is (jump stat << 10) + 10240; with stat 4 that is
                                // 14336, and gravity of 2560 per tick keeps the horse up for about
                                // 11 ticks.
                                horses[0][5] = (horses[0][14] << 10) + 10240;
                                horses[0][3] = 9;
                                keyState = 0;
                            }
                        }
                        break;
                        case 128: {
                            // The whip works only after its cooldown in slot 21 runs out. It costs
                            // 614400 stamina and sets whipBoost, which allows the higher top
                            // speed until speed drops a level.
                            if (horses[0][21] < 0) {
                                horses[0][18] = 3;
                                horses[0][7] = 19;
                                horses[0][21] = 5;
                                stamina -= 614400;
                                whipBoost = true;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }

                updateSpeed();
                // Horse speed follows the speed level, for example 327678 * 204 >> 12 = 16319.
                horses[0][2] = speed * strideFactor >> 12;
                if (horses[0][0] > 32768) {
                    if (6 == RaceMenu.selectedCourse) {
                        // On course 6 the drain is (1.25 * slot 2 >> 12) squared, divided by 3, <<
                        // 9.
                        stamina -= (horses[0][2] + (horses[0][2] >> 2) >> 12) * (horses[0][2] + (horses[0][2] >> 2) >> 12) / 3 << 9;
                    } else {
                        // Drain grows with the square of speed. Example with slot 2 = 27199:
                        // (40798 >> 12) * (27199 >> 12) / 3 = 9 * 6 / 3 = 18, << 11 = 36864 per
                        // tick, so 20728320 from stamina stat 5 lasts about 562 ticks at that
                        // pace.
                        stamina -= (horses[0][2] + (horses[0][2] >> 1) >> 12) * (horses[0][2] >> 12) / 3 << 9 << 2;
                    }
                }

                if (6 == RaceMenu.selectedCourse) {
                    // background horses drop out at their fence
                    for (int i8 = 0; i8 < 32; i8++) {
                        int node;
                        // Indices past the last fence count from the start of the second pass,
                        // 43941888 further on.
                        if (extraIndices[i8] > trackPositions.length - 1) {
                            node = (trackPositions[extraIndices[i8] - trackPositions.length] << 15) + 43941888;
                        } else {
                            node = trackPositions[extraIndices[i8]] << 15;
                        }
                        // A runner drops out once past its fence and then loses 0x1000 speed per
                        // tick down to 0. Slot 11 becomes 2 only after the runner has gone off
                        // screen (0), so it stays drawn until then.
                        if (1 == extraHorses[i8][10] && extraHorses[i8][0] > node) {
                            extraHorses[i8][10] = 0;
                        }
                        if (0 == extraHorses[i8][10]) {
                            extraHorses[i8][2] -= 0x1000;
                            if (extraHorses[i8][2] < 0) {
                                extraHorses[i8][2] = 0;
                            }
                            if (extraHorses[i8][11] == 0) {
                                extraHorses[i8][11] = 2;
                            }
                        }
                    }
                    for (int i8 = 0; i8 < fallerFences.length; i8++) {
                        // Fallers are assigned fences counted from the end of the second pass,
                        // so they drop out near the finish.
                        int node = (trackPositions[fallerFences[i8] - trackPositions.length] << 15) + 43941888;
                        if (1 == horses[i8 + 1][10] && horses[i8 + 1][0] > node) {
                            horses[i8 + 1][10] = 0;
                        }
                        if (0 == horses[i8 + 1][10]) {
                            horses[i8 + 1][2] -= 0x1000;
                            if (horses[i8 + 1][2] < 0) {
                                horses[i8 + 1][2] = 0;
                            }
                            if (horses[i8 + 1][11] == 0) {
                                horses[i8 + 1][11] = 2;
                            }
                        }
                    }
                    // before the start the player stays behind the horse one place ahead
                    if (!raceStarted) {
                        int i8 = 0;
                        int i9 = 0;
                        int[] current = horses[1];
                        while (i8 == 0 && i9 <= 38 + 1) {
                            if (i9 > 7) {
                                current = extraHorses[(i9 - 7) - 1];
                                if (current[8] == horses[0][8] - 1) {
                                    i8 = 1;
                                } else {
                                    i9++;
                                }
                            } else {
                                i9++;
                            }
                        }
                        // The held distance is 22 units (720896).
                        if (current[0] - horses[0][0] < 720896) {
                            horses[0][0] = current[0] - 720896;
                        }
                    }
                    if (!raceStarted && horses[0][0] >= 32768) {
                        raceStarted = true;
                        speedDelta = -5376;
                        for (int i8 = 0; i8 < 32; i8++) {
                            // At the start the background field is spread out: runner i8 moves to
                            // (i8 + 1) / 39 of twice the second-to-last fence position, plus 1 to
                            // 6 units, less 3 units, and its speed drops by 0x2000.
                            extraHorses[i8][0] = (i8 + 1) * ((trackPositions[trackPositions.length - 2] * 2 << 15) / 39) + (randomRange(1, 6, 7) << 15) - 98304;
                            extraHorses[i8][2] -= 0x2000;
                        }
                    }
                }

                for (int i8 = 0; i8 <= lastIndex; i8++) {
                    int[] current;
                    if (6 == RaceMenu.selectedCourse && i8 > 7) {
                        current = extraHorses[(i8 - 7) - 1];
                    } else {
                        current = horses[i8];
                    }

                    // The player's horse waits for the countdown; every other horse moves from the
                    // first tick.
                    if (i8 != 0 || countdown <= 0) {
                        // i9 is this horse's screen x: 60 plus half its distance from the player
                        // in steps of 2520. On course 6, once started, background runners beyond
                        // the right edge stay put until the view reaches them.
                        int i9 = 60 + ((current[0] - horses[0][0] - 49152) / scaleDiv >> 1) * scaleMul;
                        int i10 = current[3] * 6;
                        if (!raceStarted || i8 <= 7 || i9 - (spriteBounds[i10 + 4] & 0xFF) < 240) {
                            // Each tick moves the horse 1.5 times slot 2.
                            current[0] += current[2] + (current[2] >> 1);
                            // jump arc
                            if ((i8 <= 7 || current[0] - horses[0][0] < 655360 && current[0] - horses[0][0] > -196608)
                                    && (current[4] != 0 || current[5] != 0)) {
                                // Upward speed falls 2560 per tick; on landing, height and upward
                                // speed reset and a jump frame above 9 returns to 0. Background
                                // runners follow the arc only between 6 units behind and 20 units
                                // ahead of the player.
                                current[5] -= 2560;
                                current[4] += current[5];
                                if (current[4] <= 0 && current[5] < 0) {
                                    current[4] = 0;
                                    current[5] = 0;
                                    if (current[3] > 9) {
                                        current[3] = 0;
                                    }
                                }
                            }
                        }
                        // Rivals in sprint mode replay the whip frames every 11 ticks.
                        if (i8 != 0 && i8 <= 7 && 3 == horses[i8][18]) {
                            horses[i8][21]--;
                            if (horses[i8][21] < 0) {
                                horses[i8][21] = 10;
                                horses[i8][7] = 19;
                            }
                        }
                        // Blocking and collisions are checked only for horses on screen.
                        if (i9 - (spriteBounds[i10 + 4] & 0xFF) < 240 && i9 - (spriteBounds[i10 + 4] & 0xFF) + (spriteBounds[i10 + 0] & 0xFF) > 0) {
                            int aheadIndex = findHorseAhead(i8, 49152);
                            if (aheadIndex != -1) {
                                int[] aheadTarget;
                                if (6 == RaceMenu.selectedCourse && aheadIndex > 7) {
                                    aheadTarget = extraHorses[(aheadIndex - 7) - 1];
                                } else {
                                    aheadTarget = horses[aheadIndex];
                                }
                                // A faster horse cannot pass through the one ahead: a rival takes
                                // its speed, and for the player the speed level is set back so
                                // that slot 2 matches.
                                if (current[2] > aheadTarget[2]) {
                                    if (0 == i8) {
                                        speed = (aheadTarget[2] << 12) / strideFactor;
                                    } else {
                                        current[2] = aheadTarget[2];
                                    }
                                }
                            }
                            if (6 == RaceMenu.selectedCourse && i8 > 7) {
                                checkFence(i8);
                            }
                            // Rivals face obstacles only while courseReady; background runners
                            // only jump.
                            if (0 == i8 || i8 >= 1 && i8 <= 7 && courseReady) {
                                checkObstacles(trackPositions, i8, 0, 16384, 24576);
                                checkObstacles(ditchPositions, i8, -58982, 58982, 0);
                                checkObstacles(puddlePositions, i8, 16384, 58982, 0);
                            }
                        }
                    }
                    // swap placings with anyone overtaken
                    for (int i9 = 0; i9 <= lastIndex; i9++) {
                        int[] other;
                        if (6 == RaceMenu.selectedCourse && i9 > 7) {
                            other = extraHorses[(i9 - 7) - 1];
                        } else {
                            other = horses[i9];
                        }
                        // Every pair is compared each tick, so a horse that passes several others
                        // at once can take several places in one tick.
                        if (i8 != i9 && current[0] > other[0] && current[8] > other[8]) {
                            int i10 = current[8];
                            current[8] = other[8];
                            other[8] = i10;
                        }
                    }
                }
                // With no stamina left the speed only decays.
                if (stamina <= 0) {
                    speedDelta = -5376;
                }
                // rival AI
                if (RaceMenu.menuMode != 2 && courseReady && horses[0][0] > 32768) {
                    for (int i8 = 1; i8 <= 7; i8++) {
                        int[] target = horses[i8];
                        if (horses[i8][0] < finishLine && 1 == horses[i8][10]) {
                            // Rivals enter sprint mode (slot 18 = 3) with 4 / raceDivisor of the
                            // course left, except on course 0.
                            if (0 == horses[i8][18] && horses[i8][0] >= finishLine / raceDivisor * (raceDivisor - 4)) {
                                if (RaceMenu.selectedCourse > 0) {
                                    horses[i8][18] = 3;
                                }
                            }
                            // Slot 15 sets how a rival follows the horse placed just ahead of it.
                            // Style 0 chases from third place down, holds the leader at its speed
                            // stat, and lets second place close only a gap of 20 units (655360).
                            // Styles 1 to 3 look past the player to the horse ahead of it, and
                            // otherwise ease off with slowHorse(i8, 7).
                            switch (horses[i8][15]) {
                                case 0x00: {
                                    if (!checkFence(i8)) {
                                        if (horses[i8][8] > 2) {
                                            int place = findHorseAtPlace(horses[i8][8]);
                                            if (6 == RaceMenu.selectedCourse && place > 7) {
                                                target = extraHorses[(place - 7) - 1];
                                            } else if (RaceMenu.selectedCourse >= 6 || place <= 7) {
                                                target = horses[place];
                                            }
                                            if (target[2] >= horses[i8][2]) {
                                                updateHorseAi(i8, place);
                                            } else {
                                                slowHorse(i8, 0);
                                            }
                                        } else if (1 == horses[i8][8]) {
                                            // The leader settles toward its speed stat, slot 12 <<
                                            // 12, from either side.
                                            if (horses[i8][2] >> 12 > 3 + horses[i8][12] - 3) {
                                                horses[i8][2] -= 0x150;
                                            } else if (horses[i8][2] >> 12 < 3 + horses[i8][12] - 3) {
                                                horses[i8][2] += 0x70;
                                            }
                                        } else {
                                            int place = findHorseAtPlace(horses[i8][8]);
                                            if (6 == RaceMenu.selectedCourse && place > 7) {
                                                target = extraHorses[(place - 7) - 1];
                                            } else if (RaceMenu.selectedCourse >= 6 || place <= 7) {
                                                target = horses[place];
                                            }
                                            if (target[0] - horses[i8][0] >= 655360) {
                                                if (target[2] >= horses[i8][2]) {
                                                    updateHorseAi(i8, place);
                                                } else {
                                                    slowHorse(i8, 0);
                                                }
                                            } else {
                                                slowHorse(i8, 0);
                                            }
                                        }
                                    }
                                }
                                break;
                                case 0x01: {
                                    if (!checkFence(i8)) {
                                        int pace = findHorseAtPlace(horses[i8][8]);
                                        // When the horse ahead is the player, the target becomes
                                        // the horse ahead of the player.
                                        if (0 == pace) {
                                            pace = findHorseAtPlace(horses[0][8]);
                                        }
                                        if (6 == RaceMenu.selectedCourse && pace > 7) {
                                            target = extraHorses[(pace - 7) - 1];
                                        } else if (RaceMenu.selectedCourse >= 6 || pace <= 7) {
                                            target = horses[pace];
                                        }
                                        if (pace <= RaceMenu.rivalCount && (horses[i8][8] >= 3 || target[0] - horses[i8][0] >= 655360)) {
                                            // Places 3 and 4 chase only from 20 units back; other
                                            // places chase whenever the target is at least as
                                            // fast.
                                            if (3 != horses[i8][8] && 4 != horses[i8][8]) {
                                                if (target[2] < horses[i8][2]) {
                                                    slowHorse(i8, 0);
                                                } else {
                                                    updateHorseAi(i8, pace);
                                                }
                                            } else if (target[0] - horses[i8][0] >= 655360) {
                                                if (target[2] < horses[i8][2]) {
                                                    slowHorse(i8, 0);
                                                } else {
                                                    updateHorseAi(i8, pace);
                                                }
                                            } else {
                                                slowHorse(i8, 0);
                                            }
                                        } else {
                                            slowHorse(i8, 7);
                                        }
                                    }
                                }
                                break;
                                case 0x02: {
                                    if (!checkFence(i8)) {
                                        int i9 = findHorseAtPlace(horses[i8][8]);
                                        if (0 == i9) {
                                            i9 = findHorseAtPlace(horses[0][8]);
                                        }
                                        if (6 == RaceMenu.selectedCourse && i9 > 7) {
                                            target = extraHorses[(i9 - 7) - 1];
                                        } else if (RaceMenu.selectedCourse >= 6 || i9 <= 7) {
                                            target = horses[i9];
                                        }
                                        if (i9 <= RaceMenu.rivalCount && (horses[i8][8] >= 3 || target[0] - horses[i8][0] >= 655360)) {
                                            // Places 3 to 6 wait for a 20-unit gap; other places
                                            // chase directly.
                                            if (horses[i8][8] >= 3 && horses[i8][8] <= 6) {
                                                if (target[0] - horses[i8][0] >= 655360) {
                                                    if (target[2] < horses[i8][2]) {
                                                        slowHorse(i8, 0);
                                                    } else {
                                                        updateHorseAi(i8, i9);
                                                    }
                                                } else {
                                                    slowHorse(i8, 0);
                                                }
                                            } else if (target[2] < horses[i8][2]) {
                                                slowHorse(i8, 0);
                                            } else {
                                                updateHorseAi(i8, i9);
                                            }
                                        } else {
                                            slowHorse(i8, 7);
                                        }
                                    }
                                }
                                break;
                                case 0x03: {
                                    if (!checkFence(i8)) {
                                        int pace = findHorseAtPlace(horses[i8][8]);
                                        if (0 == pace) {
                                            pace = findHorseAtPlace(horses[0][8]);
                                        }
                                        if (6 == RaceMenu.selectedCourse && pace > 7) {
                                            target = extraHorses[(pace - 7) - 1];
                                        } else if (RaceMenu.selectedCourse >= 6 || pace <= 7) {
                                            target = horses[pace];
                                        }
                                        // Style 3 chases only from 20 units back.
                                        if (pace <= RaceMenu.rivalCount && (horses[i8][8] >= 7 || target[0] - horses[i8][0] >= 655360)) {
                                            if (target[0] - horses[i8][0] >= 655360) {
                                                if (target[2] < horses[i8][2]) {
                                                    slowHorse(i8, 0);
                                                } else {
                                                    updateHorseAi(i8, pace);
                                                }
                                            } else {
                                                slowHorse(i8, 0);
                                            }
                                        } else {
                                            slowHorse(i8, 7);
                                        }
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                            // moving to the higher lane
                            if (1 == horses[i8][18]) {
                                int i9 = horses[i8][20];
                                if (6 == RaceMenu.selectedCourse && i9 > 7) {
                                    target = extraHorses[(i9 - 7) - 1];
                                } else if (RaceMenu.selectedCourse >= 6 || i9 <= 7) {
                                    target = horses[i9];
                                }
                                // The move ends, restoring the saved mode, once the horse is 27306
                                // beyond the target's lane, when it is blocked alongside, at lane
                                // 557056, or when the target is more than 4.5 units (147456) ahead
                                // and no slower. While passing a slower target it steps 0x1000
                                // across and brakes 0x150.
                                if (horses[i8][1] - target[1] > 27306) {
                                    horses[i8][18] = horses[i8][19];
                                } else if (isHorseAhead(i8, 0, 10922)) {
                                    horses[i8][18] = horses[i8][19];
                                } else if (horses[i8][1] > 557056) {
                                    horses[i8][18] = horses[i8][19];
                                } else if (target[2] < horses[i8][2]) {
                                    horses[i8][1] += 0x1000;
                                    horses[i8][2] -= 0x150;
                                    if ((horses[i8][2] >> 12) < 3) {
                                        horses[i8][2] = 0x3000;
                                    }
                                } else if (target[0] - horses[i8][0] < 147456) {
                                    horses[i8][1] += 0x1000;
                                } else {
                                    horses[i8][18] = horses[i8][19];
                                }
                            }
                            // moving to the lower lane
                            if (2 == horses[i8][18]) {
                                int i9 = horses[i8][20];
                                if (6 == RaceMenu.selectedCourse && i9 > 7) {
                                    target = extraHorses[(i9 - 7) - 1];
                                } else if (RaceMenu.selectedCourse >= 6 || i9 <= 7) {
                                    target = horses[i9];
                                }
                                // Mirror of the higher-lane move, ending at lane 10922.
                                if (target[1] - horses[i8][1] > 27306) {
                                    horses[i8][18] = horses[i8][19];
                                } else if (isHorseBehind(i8, 0, 10922)) {
                                    horses[i8][18] = horses[i8][19];
                                } else if (horses[i8][1] < 10922) {
                                    horses[i8][18] = horses[i8][19];
                                } else if (target[2] < horses[i8][2]) {
                                    horses[i8][1] -= 0x1000;
                                    horses[i8][2] -= 0x150;
                                    if ((horses[i8][2] >> 12) < 3) {
                                        horses[i8][2] = 0x3000;
                                    }
                                } else if (target[0] - horses[i8][0] < 147456) {
                                    horses[i8][1] -= 0x1000;
                                } else {
                                    horses[i8][18] = horses[i8][19];
                                }
                            }
                            // final sprint
                            if (3 == horses[i8][18]) {
                                // Target speed is 3 * slot 17 divided by the whole units left, so
                                // it rises as the line nears; with no whole unit left the division
                                // is skipped. Example: stamina stat 5 gives slot 17 = 16384000, so
                                // 1000 units out the target is 49152, twelve << 12.
                                int i9 = 3 * horses[i8][17];
                                if ((finishLine - horses[i8][0] >> 15) != 0) {
                                    i9 = 3 * horses[i8][17] / (finishLine - horses[i8][0] >> 15);
                                }
                                int aheadIndex = findHorseAhead(i8, 49152);
                                if (horses[i8][2] < i9) {
                                    // With a clear path a rival gains 0x150 only on ticks where
                                    // slot 21 is 0, one in every 11, up to (6 + speed stat) << 12.
                                    if (0 == horses[i8][21]) {
                                        if (aheadIndex != -1) {
                                            if (aheadIndex <= RaceMenu.rivalCount) {
                                                horses[i8][20] = aheadIndex;
                                            }
                                            if (chooseRacePace(i8) == 1) {
                                                horses[i8][2] -= 0x150;
                                                if ((horses[i8][2] >> 12) < 3) {
                                                    horses[i8][2] = 0x3000;
                                                }
                                            } else if (chooseRacePace(i8) == 2) {
                                                horses[i8][19] = horses[i8][18];
                                                horses[i8][18] = 2;
                                            } else {
                                                horses[i8][19] = horses[i8][18];
                                                horses[i8][18] = 1;
                                            }
                                        } else {
                                            horses[i8][2] += 0x150;
                                            if (horses[i8][2] > (3 + horses[i8][12] + 3) << 12) {
                                                horses[i8][2] = (3 + horses[i8][12] + 3) << 12;
                                            }
                                        }
                                    } else if (aheadIndex != -1) {
                                        if (aheadIndex <= RaceMenu.rivalCount) {
                                            horses[i8][20] = aheadIndex;
                                        }
                                        if (chooseRacePace(i8) == 1) {
                                            horses[i8][2] -= 0x150;
                                            if ((horses[i8][2] >> 12) < 3) {
                                                horses[i8][2] = 0x3000;
                                            }
                                        } else if (chooseRacePace(i8) == 2) {
                                            horses[i8][19] = horses[i8][18];
                                            horses[i8][18] = 2;
                                        } else {
                                            horses[i8][19] = horses[i8][18];
                                            horses[i8][18] = 1;
                                        }
                                    }
                                } else if (aheadIndex != -1) {
                                    if (aheadIndex <= RaceMenu.rivalCount) {
                                        horses[i8][20] = aheadIndex;
                                    }
                                    if (chooseRacePace(i8) == 1) {
                                        horses[i8][2] -= 0x150;
                                        if ((horses[i8][2] >> 12) < 3) {
                                            horses[i8][2] = 0x3000;
                                        }
                                    } else if (chooseRacePace(i8) == 2) {
                                        horses[i8][19] = horses[i8][18];
                                        horses[i8][18] = 2;
                                    } else {
                                        horses[i8][19] = horses[i8][18];
                                        horses[i8][18] = 1;
                                    }
                                } else if (horses[i8][2] > i9) {
                                    // Above the target speed it eases toward 8 << 12 rather than
                                    // toward the target.
                                    if (horses[i8][2] >> 12 > 8) {
                                        horses[i8][2] -= 0x150;
                                        if (horses[i8][2] >> 12 < 8) {
                                            horses[i8][2] = 0x8000;
                                        }
                                    } else if (horses[i8][2] >> 12 < 8) {
                                        horses[i8][2] += 0x70;
                                    }
                                } else if (horses[i8][2] >> 12 < 8) {
                                    horses[i8][2] += 0x70;
                                }
                            }
                            // An exhausted reserve costs 0x150 per tick.
                            if (horses[i8][17] <= 0) {
                                horses[i8][2] -= 0x150;
                            }
                            // Floors: 8 << 12 in sprint mode, 3 << 12 otherwise until the line.
                            if (3 == horses[i8][18]) {
                                if (horses[i8][2] >> 12 < 8) {
                                    horses[i8][2] = 0x8000;
                                }
                            } else if (horses[i8][2] >> 12 < 3 && horses[i8][0] < finishLine) {
                                horses[i8][2] = 0x3000;
                            }
                        }
                        // On course 6 rivals more than 50 units (1638400) ahead of the player are
                        // slowed, and running rivals never drop below 7 << 12.
                        if (6 == RaceMenu.selectedCourse && horses[i8][0] > horses[0][0] + 1638400 && 1 == horses[i8][10]) {
                            horses[i8][2] -= 0x150;
                        }
                        if (6 == RaceMenu.selectedCourse && horses[i8][2] < 0x7000 && 1 == horses[i8][10]) {
                            horses[i8][2] = 0x7000;
                        }
                    }
                }
                // finishPlace is the place held when the line is crossed; it stays -1 before that,
                // which drawRace uses to hide the obstacles.
                if (horses[0][0] + 49152 > finishLine) {
                    RaceMenu.finishPlace = horses[0][8];
                    if (RaceMenu.finishPlace <= 3 && !finishSoundPlayed) {
                        stopSound();
                        playSound(0, false);
                        finishSoundPlayed = true;
                    }
                } else {
                    finishSoundPlayed = false;
                }
                if (horses[0][0] + 49152 > finishLine) {
                    // bestPlaces keeps the best place reached on each course; it is only lowered
                    // in mode 1.
                    if (RaceMenu.finishPlace < RaceMenu.bestPlaces[RaceMenu.selectedCourse]) {
                        if (1 == RaceMenu.menuMode) {
                            RaceMenu.bestPlaces[RaceMenu.selectedCourse] = RaceMenu.finishPlace;
                        }
                    }
                    if (1 == RaceMenu.menuMode) {
                        // progress needs a top-3 finish, or a win on the last course
                        if ((RaceMenu.finishPlace > 3 || RaceMenu.selectedCourse >= 6)
                                && (RaceMenu.finishPlace != 1 || RaceMenu.selectedCourse != 6)) {
                            return;
                        }
                        // coursesUnlocked advances only when the course just finished is the newest one
                        // unlocked.
                        if (RaceMenu.coursesUnlocked == RaceMenu.selectedCourse + 1) {
                            RaceMenu.coursesUnlocked++;
                            newCourseOpened = true;
                            RaceMenu.trainingSessions++;
                        }
                        // A win on the long course grants one more training session on top of any
                        // from unlocking.
                        if (6 == RaceMenu.selectedCourse) {
                            RaceMenu.trainingSessions++;
                        }
                        RaceMenu.racePlaced = true;
                    }
                    // Returning skips frameCount and the pause check for this tick.
                    return;
                }
            }
            frameCount++;
        } else {
            // A message is acted on 300 ms after it has fully appeared. Opening messages just
            // clear eventPending so the race runs; closing ones save and go to the menus, in mode
            // 2 adding credits 20 * ((n - hits << 4) / n) >> 4, for example 8 fences with 2 hits
            // give 96 / 8 = 12, then 240 >> 4 = 15.
            if (eventPending && (int) System.currentTimeMillis() - eventStartMillis > 300 && eventDone && !paused) {
                switch (eventType) {
                    case 1:
                    case 2:
                    case 3:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 26:
                    case 27:
                    case 28:
                        eventPending = false;
                        keyState = 0;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35: {
                        if (2 == RaceMenu.menuMode) {
                            RaceMenu.credits += 20 * ((trackPositions.length - fencesHit << 4) / trackPositions.length) >> 4;
                            returnScreen = 19;
                            RaceMenu.trainingSessions--;
                        } else {
                            returnScreen = 18;
                        }
                        RaceMenu.saveGame();
                        nextState = 2;
                        setScreen(1);
                        return;
                    }
                    default:
                        break;
                }
                // After an opening message the message state is cleared so the next message starts
                // from nothing.
                messageProgress = 0;
                eventDone = false;
                messageShown = false;
            }
            // Stamped every tick while the race is stopped, so lastTickMillis - pauseStartMillis
            // measures the stop.
            lastTickMillis = (int) System.currentTimeMillis();
        }
        // A requested pause or key 64 pauses once: the clock moves forward by the previous stop
        // and a new stop begins.
        if ((pauseRequested || (keyState & 0x40) != 0) && !paused) {
            pauseRequested = false;
            paused = true;
            menuIndex = 0;
            keyState = 0;
            raceStartMillis += lastTickMillis - pauseStartMillis;
            pauseStartMillis = (int) System.currentTimeMillis();
            menuKeyMillis = (int) System.currentTimeMillis();
        }
    }

    // -----------------------------------------------------------------------
    // Race renderer: sky, scrolling background, grass, divots, distance ticks,
    // finish post, obstacles, horses sorted by lane, gauges, start countdown,
    // placing and messages.
    // -----------------------------------------------------------------------
    public static void drawRace(Graphics g) {
        int xScale = 1;
        int yScale = 2;

        // gaugeDiv is 1 percent of the starting stamina, so stamina / gaugeDiv is the bar width, 0
        // to 100 pixels.
        int gaugeDiv = 4145664 * (RaceMenu.statsData[28 + 4 * RaceMenu.horseIndex + 1] + horseOffsets[1]) / (100 * xScale);
        int elapsedMs = (int) System.currentTimeMillis() - raceStartMillis - (lastTickMillis - pauseStartMillis);
        int shadowFrame = 120;
        int raceOriginX = 60;
        int scaleDiv = 2520;
        int unitSize = 0x1D89;
        int minX = 0;

        // On the second pass of course 6 every fence, ditch and water is drawn shifted by
        // 43941888.
        if (6 == RaceMenu.selectedCourse && horses[0][0] >= 43941888) {
            minX = 43941888;
        }
        int lastRow;
        if (6 == RaceMenu.selectedCourse) {
            lastRow = 38 + 1;
        } else {
            lastRow = RaceMenu.rivalCount;
        }

        g.setFont(labelFont);
        g.setClip(0, 0, 240, 300);

        if (horses[0][0] >= 32768) {
            // Each background copy drifts left by slot 2 >> 13 per frame and is drawn at (offset -
            // x) / 100800, far slower than the track's x / 5040; a copy that has left the screen
            // jumps two widths ahead.
            for (int k = 0; k < 2; k++) {
                trackOffsets[k] -= horses[0][2] >> 1 >> 12;
                if ((trackOffsets[k] - horses[0][0]) / (scaleDiv * 40) < -trackImage.getWidth()) {
                    trackOffsets[k] += 2 * trackImage.getWidth() * (scaleDiv * 40);
                }
            }
        }

        g.setColor(skyColor);
        g.fillRect(0, 0, 240, 50);
        // Before the player crosses x 32768 nothing scrolls, and horses are placed from absolute
        // x.
        if (horses[0][0] < 32768) {
            g.drawImage(trackImage, 0, 50, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(trackImage, (trackOffsets[0] - horses[0][0]) / (scaleDiv * 40), 50, Graphics.TOP | Graphics.LEFT);
            g.drawImage(trackImage, (trackOffsets[1] - horses[0][0]) / (scaleDiv * 40), 50, Graphics.TOP | Graphics.LEFT);
        }
        // A lane turns into screen y as (90 - lane / 7561 >> 1) * 2 + screenOffset + 84; with
        // screenOffset 40 the grass strip at lane 622592 sits at y 132.
        g.drawImage(grassImage, 0, (90 - 622592 / unitSize >> 1) * yScale + screenOffset + 84, Graphics.TOP | Graphics.LEFT);
        for (int k = 0; k < 10; k++) {
            int divotX;
            if (horses[0][0] < 32768) {
                divotX = (divotPositions[k] / scaleDiv >> 1) * xScale;
            } else {
                divotX = ((divotPositions[k] - horses[0][0]) / scaleDiv >> 1) * xScale;
            }
            // A divot that has scrolled off the left moves 480 * 2520 ahead of the player, which
            // is x 240, the right edge, in a new lane.
            if (divotX + divotImage.getWidth() <= 0) {
                divotPositions[k] = horses[0][0] + 480 * scaleDiv;
                divotLanes[k] = randomRange(1, 17, 18) - 1 << 15;
            }
            g.drawImage(divotImage, divotX, (90 - divotLanes[k] / unitSize >> 1) * yScale + screenOffset + 84, Graphics.TOP | Graphics.LEFT);
        }

        g.setGrayScale(0xFF);
        g.fillRect(0, (90 - 573440 / unitSize - 18 >> 1) * yScale + screenOffset + 84, 240, 1 * yScale);
        int tickPos;
        if (horses[0][0] < 32768) {
            tickPos = 32768;
        } else {
            tickPos = horses[0][0];
        }
        // Distance ticks come every 4 units (131072): 131072 / 2520 >> 1 = 26 pixels apart, 240 /
        // 26 + 1 = 10 of them, shifted by the player's position within the current 4 units so they
        // slide left.
        int tickInterval = (131072 / scaleDiv >> 1) * xScale;
        int tickOffset = ((tickPos - tickPos / 131072 * 131072) / scaleDiv >> 1) * xScale;
        int tickCount = 240 / tickInterval + 1;
        int tickX = tickOffset - (tickCount / 2 * tickInterval - (tickCount / 2 - 1) * tickInterval);
        for (; tickCount > 0; tickCount--) {
            tickX += tickInterval;
            g.fillRect(240 - tickX, (90 - 573440 / unitSize - 16 >> 1) * yScale + screenOffset + 84, 1 * xScale, 8 * yScale);
        }
        int finishBase;
        // On course 6 the post stands at 40960000 + minX: 1250 units on the first pass, and
        // 84901888, the finish line, on the second.
        if (6 == RaceMenu.selectedCourse) {
            finishBase = 40960000 + minX;
        } else {
            finishBase = finishLine;
        }
        // finish post
        if (raceOriginX + ((finishBase - horses[0][0]) / scaleDiv - 16 >> 1) * xScale < 240
                && raceOriginX + ((finishBase - horses[0][0]) / scaleDiv + 16 >> 1) * xScale >= 0) {
            g.setGrayScale(0x00);
            g.fillRect(raceOriginX + ((finishBase - horses[0][0]) / scaleDiv - 1 >> 1) * xScale,
                    90 - 557056 / unitSize - 65536 / scaleDiv + screenOffset + 84, 1 * xScale, 18 * yScale);
            g.fillArc(raceOriginX + ((finishBase - horses[0][0]) / scaleDiv - 16 >> 1) * xScale,
                    90 - 557056 / unitSize - 65536 / scaleDiv - 7 * yScale + screenOffset + 84, 16, 8 * yScale, 0, 360);
            g.setColor(0xFF, 0x00, 0x00);
            g.fillArc(raceOriginX + ((finishBase - horses[0][0]) / scaleDiv - 12 >> 1) * xScale,
                    90 - 557056 / unitSize - 65536 / scaleDiv - 6 * yScale + screenOffset + 84, 12, 6 * yScale, 0, 360);
            g.setGrayScale(0xFF);
            g.fillArc(raceOriginX + ((finishBase - horses[0][0]) / scaleDiv - 6 >> 1) * xScale,
                    90 - 557056 / unitSize - 65536 / scaleDiv - 5 * yScale + screenOffset + 84, 8, 4 * yScale, 0, 360);
        }

        // Obstacles are drawn only until the player finishes.
        if (RaceMenu.finishPlace == -1) {
            // obstacles
            int topY = 95 - 557056 / unitSize;
            g.setColor(130, 0, 0);
            for (int k = 0; k < ditchPositions.length; k++) {
                // A ditch is drawn one fence width to the left of its fence.
                if (raceOriginX + (((ditchPositions[k] << 15) + minX - horses[0][0] - 58982) / scaleDiv >> 1) * xScale < 240
                        && raceOriginX + (((ditchPositions[k] << 15) + minX - horses[0][0]) / scaleDiv >> 1) * xScale >= 0) {
                    g.drawImage(ditchImage, raceOriginX + (((ditchPositions[k] << 15) + minX - horses[0][0]) / scaleDiv >> 1) * xScale - fenceImage.getWidth(),
                            (topY >> 1) * yScale + screenOffset + 84, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int k = 0; k < trackPositions.length; k++) {
                // Three markers stand 10, 20 and 30 units before each fence, each clipped out of
                // markerImage using the width, height, source x and source y in markerBounds.
                for (int j = 0; j < 3; j++) {
                    int spriteX = raceOriginX + (((trackPositions[k] << 15) + minX - horses[0][0] - (10 * (j + 1) << 15)) / scaleDiv >> 1) * xScale;
                    int spriteY = (90 - 573440 / unitSize - 18 >> 1) * yScale - markerBounds[1 + 4 * j] + screenOffset;
                    if (spriteX < 240 && spriteX + (markerBounds[0 + 4 * j] & 0xFF) > 0) {
                        g.setClip(spriteX, spriteY + 84, markerBounds[0 + 4 * j] & 0xFF, markerBounds[1 + 4 * j] & 0xFF);
                        g.drawImage(markerImage, spriteX - (markerBounds[2 + 4 * j] & 0xFF), spriteY - (markerBounds[3 + 4 * j] & 0xFF) + 84,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (raceOriginX + (((trackPositions[k] << 15) + minX - horses[0][0]) / scaleDiv >> 1) * xScale < 240
                        && raceOriginX + (((trackPositions[k] << 15) + minX - horses[0][0]) / scaleDiv >> 1) * xScale + fenceImage.getWidth() > 0) {
                    g.setClip(0, 0, 240, 300);
                    g.drawImage(fenceImage, raceOriginX + (((trackPositions[k] << 15) + minX - horses[0][0]) / scaleDiv >> 1) * xScale,
                            (topY - 49152 / scaleDiv >> 1) * yScale + screenOffset + 84, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, 240, 300);
            g.setColor(3, 205, 254);
            // Water is drawn one fence width to the right of its fence.
            for (int k = 0; k < puddlePositions.length; k++) {
                if (raceOriginX + (((puddlePositions[k] << 15) + minX - horses[0][0] + 16384) / scaleDiv >> 1) * xScale < 240
                        && raceOriginX + (((puddlePositions[k] << 15) + minX - horses[0][0] + 58982 + 16384) / scaleDiv >> 1) * xScale >= -20) {
                    g.drawImage(waterImage, raceOriginX + (((puddlePositions[k] << 15) + minX - horses[0][0]) / scaleDiv >> 1) * xScale + fenceImage.getWidth(),
                            (topY >> 1) * yScale + screenOffset + 84, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // link visible horses into per-row lists so they are drawn back to front
        for (int k = 0; k < 300; k++) {
            rowOccupied[k] = 0;
        }
        // Slot 9 links to the next horse in the same row, and clearing it ends each list.
        for (int k = 0; k < RaceMenu.rivalCount + 1; k++) {
            horses[k][9] = 0;
        }
        if (6 == RaceMenu.selectedCourse) {
            for (int k = 0; k < 32; k++) {
                extraHorses[k][9] = 0;
            }
        }
        // Walking indices downward and pushing each horse at the head of its row leaves every list
        // in ascending order, so within a row higher indices draw over lower ones; rows are drawn
        // top to bottom, so horses lower on the screen cover those above.
        for (int k = lastRow; k >= 0; k--) {
            int[] h;
            int linkSlot;
            if (6 == RaceMenu.selectedCourse && k > 7) {
                h = extraHorses[(k - 7) - 1];
                linkSlot = 9;
            } else {
                h = horses[k];
                linkSlot = 9;
            }
            int screenX;
            if (horses[0][0] < 32768) {
                screenX = raceOriginX + (h[0] / scaleDiv >> 1) * xScale;
            } else {
                screenX = raceOriginX + ((h[0] - horses[0][0]) / scaleDiv >> 1) * xScale;
            }
            int frame = h[3] * 6;
            if (screenX - (spriteBounds[frame + 4] & 0xFF) < 240
                    && screenX - (spriteBounds[frame + 4] & 0xFF) + (spriteBounds[frame + 0] & 0xFF) > 0 && h[11] < 2) {
                // The row is the horse's y less 69: 71 for the top lane, 145 for lane 0. Slot 11
                // is 1 when queued this frame, 0 when off screen, and 2 once a dropped-out runner
                // has left the screen; 2 is never reset here, so that runner stays hidden.
                int row = (90 - h[1] / unitSize >> 1) * yScale + screenOffset + 15;
                byte previous = rowOccupied[row];
                if (previous != 0) {
                    h[linkSlot] = previous;
                }
                // Indices up to 40 fit in the byte and are read back with & 0xFF.
                rowOccupied[row] = (byte) (k + 1 & 0xFF);
                h[11] = 1;
            } else if (h[11] < 2) {
                h[11] = 0;
            }
        }
        for (int row = 0; row < 300; row++) {
            int entry = rowOccupied[row] & 0xFF;
            if (entry != 0) {
                int[] h;
                int linkSlot;
                for (; entry != 0; entry = h[linkSlot]) {
                    int k2 = entry - 1;
                    int jockeyFrame;
                    if (6 == RaceMenu.selectedCourse && k2 > 7) {
                        h = extraHorses[(k2 - 7) - 1];
                        jockeyFrame = h[3] * 6;
                        linkSlot = 9;
                    } else {
                        h = horses[k2];
                        // Jockey frames above 19 are whip frames, shown only while the horse is on
                        // the ground (body frame below 10).
                        if (h[7] > 19 && h[3] < 10) {
                            jockeyFrame = h[7] * 6;
                        } else {
                            jockeyFrame = h[3] * 6;
                        }
                        linkSlot = 9;
                    }
                    Image rider;
                    if (k2 == 0) {
                        rider = jockeyImage;
                    } else {
                        rider = rivalJockeyImage;
                    }
                    int x;
                    if (horses[0][0] < 32768) {
                        x = raceOriginX + (h[0] / scaleDiv >> 1) * xScale;
                    } else {
                        x = raceOriginX + ((h[0] - horses[0][0]) / scaleDiv >> 1) * xScale;
                    }
                    int y = (90 - h[1] / unitSize >> 1) * yScale + screenOffset + 84;
                    int frame = h[3] * 6;
                    // While jumping (frame above 9), frame 20 of the horse sheet is drawn first,
                    // beneath the horse.
                    if (h[3] > 9) {
                        g.setClip(x - (spriteBounds[shadowFrame + 4] & 0xFF), y - (spriteBounds[shadowFrame + 5] & 0xFF),
                                spriteBounds[shadowFrame] & 0xFF, spriteBounds[shadowFrame + 1] & 0xFF);
                        g.drawImage(horseImage, x - (spriteBounds[shadowFrame + 4] & 0xFF) - (spriteBounds[shadowFrame + 2] & 0xFF),
                                y - (spriteBounds[shadowFrame + 5] & 0xFF) - (spriteBounds[shadowFrame + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(x - (spriteBounds[frame + 4] & 0xFF), y - (spriteBounds[frame + 5] & 0xFF),
                            spriteBounds[frame] & 0xFF, spriteBounds[frame + 1] & 0xFF);
                    g.drawImage(horseImage, x - (spriteBounds[frame + 4] & 0xFF) - (spriteBounds[frame + 2] & 0xFF),
                            y - (spriteBounds[frame + 5] & 0xFF) - (spriteBounds[frame + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
                    g.setClip(x - jockeyFrames[jockeyFrame + 4], y - jockeyFrames[jockeyFrame + 5],
                            jockeyFrames[jockeyFrame] & 0xFF, jockeyFrames[jockeyFrame + 1] & 0xFF);
                    g.drawImage(rider, x - jockeyFrames[jockeyFrame + 4] - (jockeyFrames[jockeyFrame + 2] & 0xFF),
                            y - jockeyFrames[jockeyFrame + 5] - (jockeyFrames[jockeyFrame + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(0, 0, 240, 300);
        // The panel shows until the player finishes, and again while a message is up.
        if (RaceMenu.finishPlace == -1 || eventPending) {
            g.setColor(53, 147, 211);
            g.fillRect(0, 243, 240, 57);
            g.setGrayScale(0x00);
            g.fillRect(0, 242, 240, 1);
            // stamina bar
            int barX = 120 - 50 * xScale;
            g.fillRect(barX - 1, 279, 102 * xScale, 5 * yScale);
            g.setColor(255, 0, 0);
            g.fillRect(barX * xScale, 281, 100 * xScale, 3 * yScale);
            g.setGrayScale(255);
            g.fillRect(240 - barX - stamina / gaugeDiv * xScale, 281, stamina / gaugeDiv * xScale, 3 * yScale);
            // distance bar
            g.setGrayScale(0);
            g.fillRect(barX - 1, 265, 102 * xScale, 5 * yScale);
            g.setColor(255, 255, 255);
            g.fillRect(barX, 267, 100 * xScale, 3 * yScale);
            g.setClip(barX, 267, 100 * xScale, 3 * yScale + 1);
            g.setGrayScale(0);
            // x and finishLine are shifted down 8 bits first so x * 100 stays inside int; on
            // course 6, 84901888 * 100 would not fit.
            g.fillRect(barX + (horses[0][0] >> 8) * 100 * xScale / (finishLine >> 8), 267, 2 * xScale, 3 * yScale);
            g.setClip(0, 0, 240, 300);
            drawSpeedGauge(g);
        }

        // The pulse meter shows during the start window, and during opening messages 1 and 2.
        if (eventPending && eventType <= 2 || elapsedMs < 3000 && 6 != RaceMenu.selectedCourse) {
            // start countdown with the pulse meter
            int[] colours = { 0x78, 0x00, 0x00, 0x78, 0x22, 0x02, 0x78, 0x33, 0x02, 0x78, 0x45, 0x02, 0x80, 0x67, 0x02, 0x56, 0x67, 0x01, 0x33, 0x78, 0x01, 0x00, 0x78, 0x02, 0x00, 0x78, 0x02, 0x00, 0x78, 0x02 };
            int gaugeX = 95;
            for (int k = 0; k <= 9; k++) {
                g.setGrayScale(0);
                // Ten bars step up and to the right, bar k 5 pixels along and k pixels taller; the
                // current level is then redrawn with 100 added to each colour part.
                g.fillRect(gaugeX - 1 + 5 * k, 31 - 1 * k + 80, 6, 1 * k + 4);
                g.setColor(colours[3 * k], colours[3 * k + 1], colours[3 * k + 2]);
                g.fillRect(gaugeX + 5 * k, 32 - 1 * k + 80, 4, 1 * k + 2);
            }

            int level = pulseLevel;
            if (level > 9) {
                level = 9;
            }
            if (level < 0) {
                level = 0;
            }
            g.setColor(colours[3 * level] + 100, colours[3 * level + 1] + 100, colours[3 * level + 2] + 100);
            if (pulseLevel >= 0 && pulseLevel <= 9) {
                g.fillRect(gaugeX + 5 * pulseLevel, 32 - 1 * pulseLevel + 80, 4, 1 * pulseLevel + 2);
            }
            g.setGrayScale(0xFF);
            // Countdown digit 3 - elapsed seconds: 3 from 0 to 999 ms, 1 from 2000 to 2999 ms.
            g.drawString(String.valueOf(3 - elapsedMs / 1000), gaugeX + 54 + 10, 113, Graphics.BOTTOM | Graphics.HCENTER);
            if (2 != RaceMenu.menuMode) {
                g.setGrayScale(0);
                drawText(g, raceTexts, 5 + trackVariant, 121, 36, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(255, 255, 0);
                drawText(g, raceTexts, 5 + trackVariant, 120, 35, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (!eventPending && !paused) {
            // animation frames
            animationCounter++;
            // animationCounter is forced back to 0 every call, so the animation advances on every
            // frame.
            if (animationCounter > 0) {
                animationCounter = 0;
            }
            if (0 == animationCounter) {
                for (int k = 0; k <= lastRow; k++) {
                    int[] h;
                    if (6 == RaceMenu.selectedCourse && k > 7) {
                        h = extraHorses[(k - 7) - 1];
                    } else {
                        h = horses[k];
                    }
                    // On the ground the gallop frames 0 to 9 advance one per draw up to slot 2 = 3
                    // << 12 and two above; a stopped horse shows frame 5. In the air the jump
                    // frames 10 to 19 advance one per draw, and passing 19 lands the horse,
                    // clearing its height and upward speed.
                    if (h[4] <= 0) {
                        if (0 == h[2]) {
                            h[3] = 5;
                        } else {
                            if (h[2] >> 12 <= 3) {
                                h[3]++;
                            } else {
                                h[3] += 2;
                            }
                            if (h[3] > 9) {
                                h[3] -= 10;
                                // Each full player stride asks for the gallop sound; playSound
                                // drops it while another sound is still playing.
                                if (k == 0) {
                                    gallopCounter--;
                                    if (gallopCounter <= 0) {
                                        playSound(1, false);
                                        gallopCounter = 0;
                                    }
                                }
                            }
                            // In sprint mode the jockey runs frames 19 to 23 and then rejoins the
                            // gallop frame; at that point the player's whip-set sprint mode ends.
                            if ((6 == RaceMenu.selectedCourse && k <= 7 && 3 == horses[k][18]) || (RaceMenu.selectedCourse < 6 && 3 == horses[k][18])) {
                                h[7]++;
                                if (h[7] > 23) {
                                    h[7] = h[3];
                                    if (0 == k) {
                                        h[18] = 0;
                                    }
                                }
                            } else {
                                h[7] = h[3];
                            }
                        }
                    } else {
                        h[3]++;
                        if (h[3] > 19) {
                            h[4] = 0;
                            h[5] = 0;
                            h[3] = 5;
                        }
                    }
                }
            }
        }

        activeHorseCount = 0;
        for (int k = 0; k <= lastRow; k++) {
            int[] h;
            if (6 == RaceMenu.selectedCourse && k > 7) {
                h = extraHorses[(k - 7) - 1];
            } else {
                h = horses[k];
            }
            // Dropped-out horses count only while they are still ahead of the player.
            if (1 == h[10] || 0 == h[10] && horses[0][0] <= h[0]) {
                activeHorseCount++;
            }
        }

        g.setGrayScale(0x00);
        // Drawn twice, one pixel apart, for a shadowed yellow place label such as 3/8.
        g.drawString(new StringBuffer().append(horses[0][8]).append("/").append(activeHorseCount).toString(), 4, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 0);
        g.drawString(new StringBuffer().append(horses[0][8]).append("/").append(activeHorseCount).toString(), 3, 3, Graphics.TOP | Graphics.LEFT);
        if (eventPending) {
            drawMessage(g, 0, eventType);
        }
        if (paused) {
            drawPauseMenu(g);
        }
    }

    // -----------------------------------------------------------------------
    // Word-wraps a message into the message image on first call, then draws
    // the cached image.
    // -----------------------------------------------------------------------
    public static void drawMessage(Graphics scrGfx, int activeValue, int textIndex) {
        int factor = 2;
        int clipX = scrGfx.getClipX();
        int clipY = scrGfx.getClipY();
        int clipWidth = scrGfx.getClipWidth();
        int clipHeight = scrGfx.getClipHeight();
        // For activeValue 0 key is 10, so the row drawn is textIndex.
        int key = 10;
        int messageCount = 1;
        switch (activeValue) {
            case 0:
                key = 10;
                messageCount = 1;
                break;
            default:
                break;
        }
        int index;
        if (10 == key) {
            index = textIndex;
        } else if (messageIndex == -1) {
            index = randomRange(1, messageCount, messageCount + 1) - 1;
            messageIndex = index;
        } else {
            index = messageIndex;
        }
        scrGfx.setClip(0, 0, 240, 300);
        int yOffset;
        // Message rows other than 0 and 10 sit 60 pixels above y 172, the rest 30.
        if (0 != textIndex && 10 != textIndex) {
            yOffset = 30 * factor;
        } else {
            yOffset = 15 * factor;
        }
        if (!messageShown) {
            messageGraphics.setColor(0);
            messageGraphics.setFont(RaceMenu.fonts[0]);
            messageGraphics.fillRect(0, 0, 240, 71);
            messageGraphics.setColor(0xFFFFFF);
            messageGraphics.fillRect(1, 1, 238, 69);
            messageGraphics.setColor(0);
        }
        // One character per frame; reaching the row length marks the message done and stamps
        // eventStartMillis once.
        messageProgress++;
        if (messageProgress >= messageTable[index].length) {
            messageProgress = messageTable[index].length;
            if (!eventDone) {
                eventStartMillis = (int) System.currentTimeMillis();
                eventDone = true;
            }
        }
        // Skip (bit 32) jumps straight to the end, which is noticed on the next call.
        if ((keyState & 0x20) != 0) {
            messageProgress = messageTable[index].length;
        }
        if (!messageShown) {
            messageGraphics.setColor(0);
            messageGraphics.setFont(RaceMenu.fonts[0]);
            messageGraphics.fillRect(0, 0, 240, 71);
            messageGraphics.setColor(0xFFFFFF);
            messageGraphics.fillRect(1, 1, 238, 69);
            messageGraphics.setColor(0);
            int len = messageTable[index].length;
            int row = 0;
            boolean more = true;
            int idx = 0;
            int lineCount = 0;
            // Characters are added while the width of those before them is at most 236 pixels; on
            // overflow the line ends after the last space seen, and the next line starts just past
            // it.
            while (more) {
                more = false;
                int last = 0;
                int lastIdx = 0;
                int i = 0;
                while (i < len) {
                    charBuffer[i] = (char) (messageTable[index][idx] & 0xFF);
                    if (RaceMenu.fonts[0].charsWidth(charBuffer, 0, i) <= 236) {
                        if (messageTable[index][idx] == 32) {
                            last = i;
                            lastIdx = idx;
                        }
                        i++;
                        idx++;
                        continue;
                    }
                    // too wide: break the line at the last space
                    for (int c = 0; c < last; c++) {
                        textLines[lineCount][c] = charBuffer[c];
                    }
                    lineLengths[lineCount] = last;
                    lineCount++;
                    i = last + 1;
                    idx = lastIdx + 1;
                    more = true;
                    break;
                }
                if (i > 0) {
                    // Each line is drawn from charBuffer, including the space it broke at, at row
                    // * font height + 2.
                    messageGraphics.drawChars(charBuffer, 0, i, 2, row * RaceMenu.fontHeights[0] + 2, Graphics.TOP | Graphics.LEFT);
                }
                len -= i;
                row++;
            }
        } else {
            // The first call only renders the box; it reaches the screen from the second call on.
            scrGfx.drawImage(messageImage, 0, 172 - yOffset, Graphics.TOP | Graphics.LEFT);
        }
        if (!messageShown) {
            messageShown = true;
        }
        // The caller's clip is restored, since the box was drawn with a full-screen clip.
        scrGfx.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void run() {
        Thread current = Thread.currentThread();
        // The splash loop spins until setScreen moves past state 0. Menu assets are then loaded
        // once, guarded by loadStep. Each loop ends once stopThread or a newer startThread replaces
        // this thread.
        while (screenState == 0 && thread == current) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
            repaint();
            serviceRepaints();
        }
        if (thread == current && loadStep == 0) {
            for (int i = 0; i < 3; i++) {
                splashImages[i] = null;
            }
            splashImages = null;
            System.gc();
            RaceMenu.loadAssets(0);
            loadStep = 1;
        }
        while (thread == current) {
            try {
                // In the race each pass sleeps 40 ms, which paces the simulation because each
                // paint is one tick; the menus only yield.
                if (screenState == 5) {
                    Thread.sleep(40L);
                }
                Thread.yield();
            } catch (Exception e) {
            }
            // Hidden during a race, the game pauses; hidden in the menus, it asks RaceMenu for a
            // redraw.
            if (!isShown()) {
                if (screenState == 5) {
                    pauseRequested = true;
                } else {
                    RaceMenu.redrawFrames = 1;
                }
            }
            repaint();
            serviceRepaints();
            // State 6 ends the loop and then the MIDlet.
            if (screenState == 6) {
                stopThread();
                game.notifyDestroyed();
            }
        }
    }

    /**
     * Losing the screen requests a pause and stops the loop; showNotify starts a new one.
     */
    public void hideNotify() {
        pauseRequested = true;
        stopThread();
    }

    /**
     * A race always comes back into the pause menu, and the menus get ten forced redraws.
     */
    public void showNotify() {
        startThread();
        keyState = 0;
        pauseRequested = true;
        if (menu != null) {
            RaceMenu.redrawFrames = 10;
        }
    }

    /**
     * Repaints come from run. Each branch both draws and advances its screen, so the splash timer,
     * the loading countdowns and the race all move one step per paint; menu states hand the key
     * mask to RaceMenu.paintFrame and then clear it.
     */
    public void paint(Graphics g) {
        switch (screenState) {
            case 0:
                drawSplash(g);
                break;
            case 1:
                drawMenuLoading(g);
                break;
            case 2:
            case 3:
                RaceMenu.paintFrame(g, keyState);
                keyState = 0;
                break;
            case 4:
                drawRaceLoading(g);
                break;
            case 5:
                updateRace();
                drawRace(g);
                break;
            default:
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Loading screen from the menus into a race.
    // -----------------------------------------------------------------------
    public static void drawRaceLoading(Graphics g) {
        g.setGrayScale(0xFF);
        g.setClip(0, 0, 240, 300);
        g.fillRect(0, 0, 240, 300);
        g.setColor(35003);
        drawText(g, raceTexts, 4, 120, 150, Graphics.BOTTOM | Graphics.HCENTER);
        // The work happens on the 21st frame: menu assets are freed, then either the race state is
        // entered after only a collection (menuChoice 3) or loadRace builds a new race and
        // nextState is entered.
        --transitionFrames;
        if (transitionFrames < 0) {
            RaceMenu.releaseAssets();
            if (menuChoice == 3) {
                runGcSafely();
                nextState = 5;
            } else {
                loadRace();
            }
            setScreen(nextState);
        }
    }

    // -----------------------------------------------------------------------
    // Loading screen back to the menus.
    // -----------------------------------------------------------------------
    public static void drawMenuLoading(Graphics g) {
        g.setGrayScale(0xFF);
        g.setClip(0, 0, 240, 300);
        g.fillRect(0, 0, 240, 300);
        g.setColor(35003);
        drawText(g, raceTexts, 4, 120, 150, Graphics.BOTTOM | Graphics.HCENTER);
        --transitionFrames;
        if (transitionFrames < 0) {
            // Going to state 3 keeps the race images, and any other target releases them;
            // RaceMenu.loadAssets then loads the screen named by returnScreen.
            if (nextState == 3) {
                runGc();
            } else {
                releaseImages();
            }
            RaceMenu.loadAssets(returnScreen);
            System.gc();
            setScreen(nextState);
        }
    }

    /**
     * Any release clears the whole mask, so only one key is tracked at a time.
     */
    public void keyReleased(int keyCode) {
        keyState = 0;
    }

    // -----------------------------------------------------------------------
    // Keys 1, 3, 7, 9, # and 128 only count during the race.
    // Negative key codes are negated; keyState = keyMap[abs(keyCode) & 0xFF].
    // -----------------------------------------------------------------------
    public void keyPressed(int keyCode) {
        // Outside the race the diagonal digits, '#' and code 128 are ignored, so '#' (bit 16)
        // confirms only during a race.
        if (keyCode != '1' && keyCode != '3' && keyCode != '7' && keyCode != '9' && keyCode != '#' && keyCode != 128
                || screenState == 5) {
            // & 0xFF folds key codes above 255 onto the 256-entry table.
            if (keyCode < 0) keyCode = -keyCode;
            keyState = keyMap[keyCode & 0xFF] & 0xFF;
        }
    }
}
