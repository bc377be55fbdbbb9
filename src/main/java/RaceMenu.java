/*
 * Runs the game's menu screens from a binary description in /menu.bin. It lays out and draws each
 * screen's text areas and selectable items, turns key bits into moves and option changes, and
 * stores progress in a record store. Screens, texts, option lists and area styles are all reached
 * through offsets into the shared menuData array, via findSection and getTableEntry. The
 * constructor copies race texts and messages out and then drops menuData, so loadAssets must
 * reload it before enterScreen or paintFrame run. Each paintFrame draws while redrawFrames is
 * positive and then handles that frame's keys; item actions reach handleEvent, which may set
 * nextScreen for runItemAction to enter.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class RaceMenu {
  /**
   * Set by the constructor only; the static methods reach the canvas through RaceCanvas statics
   * instead.
   */
  private static RaceCanvas raceCanvas;
  /**
   * Copy of byte 4 of the current screen record, which enterScreen overwrites with the previous
   * screen id except on the first screen after loadAssets.
   */
  private static int screenState;
  /**
   * Whole menu description. Byte 0 starts a little-endian section count, followed by one (id,
   * offset) pair of ints per section; section 0 holds texts, 1 option lists, 2 screens and 4 area
   * sets, each as a count followed by offsets.
   */
  private static byte[] menuData;
  /**
   * Index of the first item drawn in the highlighted area; handleKey moves it so that the selected
   * item's row fits the area height.
   */
  private static int firstRow;
  private static int screenId;
  private static int entryCount;
  private static int itemCount;
  private static int selectedIndex;
  /**
   * Index of the first wrapped text line shown, moved a page at a time by up and down on screens
   * without items.
   */
  private static int listOffset;
  /**
   * Non-zero when text or items are taller than their area; renderScreen then draws the scroll
   * indicator.
   */
  private static int needsScroll;
  private static int scrollX;
  private static int scrollMax;
  private static int cursorColumn;
  /**
   * Cleared by bit 0 of the area-set flags; when false, up and down stop at the first and last
   * item instead of wrapping round.
   */
  private static boolean wrapForward;
  private static boolean cursorWraps;
  /**
   * True only between loadAssets and its enterScreen call, so the first screen keeps the back-link
   * already stored in its record.
   */
  private static boolean freshScreen;
  /**
   * Offset of the current screen's entry table, which starts 18 bytes into the screen record and
   * holds 4 bytes per entry: text id, kind, an unused byte here, and paint type.
   */
  private static int entryTableOffset;
  private static int itemTableOffset;
  private static byte[] scratchBytes;
  private static byte[] smallBuffer;
  /**
   * Shared scratch for every text draw, measure and wrap, so a text can be at most 128 characters
   * long.
   */
  public static char[] charBuffer;
  private static int lineCount;
  private static Image arrowsImage;
  private static Image pointerImage;
  private static Image hsArrowsImage;
  private static Image[] numbers;
  private static Image headers;
  private static Image backgrounds;
  private static byte[] colours;
  private static Image[][] sleeves;
  private static boolean pendingRedraw;
  public static int redrawFrames;
  private static int nextScreen;
  private static int defaultScreen;
  private static int highlightRow;
  private static int headerOffset;
  private static int maxItemWidth;
  /**
   * Per-item option values for the current screen, indexed by item number. wrapText also writes
   * line lengths from index 4 up, and the constructor uses the array as scratch for text sizes, so
   * all three uses share these 64 slots.
   */
  private static int slotValues[];
  public static Font fonts[];
  public static int fontHeights[];
  /**
   * Top y of each item relative to the first item, plus the total height at index itemCount, so a
   * screen holds at most 63 items.
   */
  private static short itemOffsets[];

  /**
   * Loads every image and data table the menus need, rebuilds the per-colour sprites, allocates
   * the scratch buffers, resets the animation state and enters startScreen. It needs the
   * constructor to have run, because enterScreen uses slotValues and fonts. Any load failure is
   * printed and skipped, and the variables after the try block are still set.
   */
  public static void loadAssets(int startScreen) {
    try {
      System.gc();
      int i = 0;
      // read menu data into memory
      menuData = RaceCanvas.loadBytes("/menu.bin", 7624);
      // load our various images
      winnerImage = Image.createImage("/gnwinenc.png");
      // Index i holds the image for course i; the load order does not matter.
      numbers = new Image[7];
      numbers[6] = Image.createImage("/t7.png");
      numbers[0] = Image.createImage("/t1.png");
      numbers[1] = Image.createImage("/t2.png");
      numbers[2] = Image.createImage("/t3.png");
      numbers[3] = Image.createImage("/t4.png");
      numbers[5] = Image.createImage("/t6.png");
      numbers[4] = Image.createImage("/t5.png");
      headers = Image.createImage("/heading.png");
      backgrounds = Image.createImage("/bg.png");
      // create colour look-up data
      colours = RaceCanvas.loadBytes("/colours.bin", 148);
      // now build one image per colour from each sprite
      sleeves = new Image[3][5];
      // Each source image is dropped after its five coloured copies are made, so only one raw
      // image is held at a time.
      rawImage = RaceCanvas.loadBytes("/sleeves.png", 600);
      for (i = 0; i < 5; i++) {
        sleeves[2][i] = RaceCanvas.loadSprite(rawImage, colours, 600, i);
      }
      rawImage = null;
      arrowsImage = Image.createImage("/arrows.png");
      rawImage = RaceCanvas.loadBytes("/body.png", 442);
      for (i = 0; i < 5; i++) {
        sleeves[1][i] = RaceCanvas.loadSprite(rawImage, colours, 442, i);
      }
      rawImage = null;
      hsArrowsImage = Image.createImage("/hsArrows.png");
      rawImage = RaceCanvas.loadBytes("/cap.png", 283);
      for (i = 0; i < 5; i++) {
        sleeves[0][i] = RaceCanvas.loadSprite(rawImage, colours, 283, i);
      }
      rawImage = null;
      System.gc();
      lockImage = Image.createImage("/lock.png");
      strengthArrows = Image.createImage("/lr_arrows.png");
      pointerImage = Image.createImage("/hTri.png");
      headImage = Image.createImage("/head.png");
      scrollIndicator = Image.createImage("/mys.png");
      charsImage = Image.createImage("/chars.png");
      // and finally we need a lots of small pieces of data
      charsData = RaceCanvas.loadBytes("/chars.bin", 18);
      hsArrowsData = RaceCanvas.loadBytes("/hsArrows.bin", 8);
      arrowsData = RaceCanvas.loadBytes("/arrows.bin", 8);
      // and allocate our array of buffers etc
      selectionIndexes = new int[10];
      itemOffsets = new short[64];
      charBuffer = new char[128];
      scratchBytes = new byte[32];
      smallBuffer = new byte[16];
      pickedIndexes = new int[8];
      // pick distinct random entries, retrying a slot when a duplicate comes up
      for (i = 0; i < pickedIndexes.length; i++) {
        // j is randomRange's result minus one, used as a zero-based index into option list 2 of
        // rival names.
        int j = RaceCanvas.randomRange(1, getEntryCount(2), getEntryCount(2) + 1) - 1;
        boolean duplicate = false;
        for (int k = 0; k < i && !duplicate; k++)
          if (j == pickedIndexes[k]) {
            // On a repeat the slot index is stepped back, so the loop's i++ retries the same slot;
            // this can only finish if randomRange can yield at least eight different values.
            i--;
            duplicate = true;
          }

        if (!duplicate)
          pickedIndexes[i] = j;
      }

      statUpgrades = new int[3];
      RaceCanvas.messageProgress = 0;
    } catch (Exception exception) {
      System.out.println("ex = " + exception);
    }
    // setup some option-selector variables
    listTop = 120;
    listMid = listTop + 20;
    listBottom = listMid + 50;
    listHeight = 100;
    // cursor position on the name-entry grid
    charIndex = 10;
    RaceCanvas.messageShown = false;
    ready = false;
    phase = 0;
    animCounter = 0;
    // setup some colour-changing variables
    colourIndex = 0;
    statIndex = 0;
    // and switch to the requested screen
    freshScreen = true;
    enterScreen(startScreen, 0);
    System.gc();
    RaceCanvas.playSound(2, true);
  }

  /**
   * Builds the three fonts, copies every text of option lists 12 and 10 into RaceCanvas.raceTexts
   * and RaceCanvas.messageTable, then resets progress and loads any saved game over it. menuData
   * is read twice: once to learn each text's length, and again after the exact-size arrays exist,
   * so that menuData is released while they are allocated.
   */
  public RaceMenu(RaceCanvas canvas) {
    raceCanvas = canvas;
    fonts = new Font[3];
    fontHeights = new int[3];
    // get our fonts
    fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    for (int i = 0; i < 3; i++)
      fontHeights[i] = fonts[i].getHeight();

    // initialise a few options
    slotValues = new int[64];
    int textCount = 0;
    int msgCount = 0;
    try {
      statsData = RaceCanvas.loadBytes("/stats.bin", 44);
      choices = new int[8];
      menuData = RaceCanvas.loadBytes("/menu.bin", 7624);
      // textCount plus msgCount must stay within the 64 slots of slotValues, which holds both sets
      // of lengths for now.
      textCount = getEntryCount(12);
      msgCount = getEntryCount(10);
      for (int i = 0; i < textCount; i++)
        slotValues[i] = readEntrySize(12, i);

      for (int i = 0; i < msgCount; i++)
        slotValues[i + textCount] = readEntrySize(10, i);

      // The lengths are kept in slotValues, so the menu data can go before allocating.
      menuData = null;
      System.gc();
      RaceCanvas.raceTexts = new byte[textCount][];
      for (int i = 0; i < textCount; i++) {
        RaceCanvas.raceTexts[i] = new byte[slotValues[i]];
      }

      RaceCanvas.messageTable = new byte[msgCount][];
      for (int i = 0; i < msgCount; i++) {
        RaceCanvas.messageTable[i] = new byte[slotValues[i + textCount]];
      }

      // Second read; copyEntryBytes needs the same offsets as before to fill the arrays sized from
      // them.
      menuData = RaceCanvas.loadBytes("/menu.bin", 7624);
      for (int i = 0; i < textCount; i++) {
        copyEntryBytes(12, i, RaceCanvas.raceTexts[i]);
      }

      for (int i = 0; i < msgCount; i++) {
        copyEntryBytes(10, i, RaceCanvas.messageTable[i]);
      }

      menuData = null;
      System.gc();
    } catch (Exception exception) {
      System.out.println("ex = " + exception);
    }
    System.gc();
    // ensure we can play sounds
    soundFlag = 1;
    // reset our screen variables
    resetState();
    // and load our save data
    loadSave();
  }

  /**
   * Resets progress to a new game: fresh stat offsets, colour choices and upgrades, an empty name
   * of ten '*' marks, one training session, one unlocked course, no credits and every best place
   * at 50.
   */
  public static void resetState() {
    RaceCanvas.spriteIndices = null;
    RaceCanvas.horseOffsets = null;
    playerName = null;
    statUpgrades = null;
    System.gc();
    RaceCanvas.spriteIndices = new int[3];
    RaceCanvas.horseOffsets = new int[3];
    statUpgrades = new int[3];
    playerName = new char[10];
    for (int i = 0; i < 10; i++)
      playerName[i] = '*';

    trainingSessions = 1;
    ready = true;
    // 50 appears to be used as 'no placing yet'; saveGame and loadSave carry these seven values.
    for (int i = 0; i < bestPlaces.length; i++)
      bestPlaces[i] = 50;

    coursesUnlocked = 1;
    nameEntered = false;
    credits = 0;
    RaceCanvas.messageShown = false;
  }

  /**
   * Drops every menu image and buffer so that the race can use the memory; loadAssets must run
   * again before the menus are drawn. The texts copied in the constructor, fonts, slotValues and
   * save state are kept.
   */
  public static void releaseAssets() {
    menuData = null;
    // release our various images
    winnerImage = null;
    for (int n = 0; n < 7; n++)
      numbers[n] = null;
    numbers = null;
    headers = null;
    backgrounds = null;
    colours = null;
    for (int n = 0; n < 3; n++)
      for (int n2 = 0; n2 < 5; n2++)
        sleeves[n][n2] = null;
    sleeves = null;
    arrowsImage = null;
    hsArrowsImage = null;
    lockImage = null;
    strengthArrows = null;
    pointerImage = null;
    headImage = null;
    scrollIndicator = null;
    spareImage = null;
    charsImage = null;
    // release data sets
    charsData = null;
    hsArrowsData = null;
    arrowsData = null;
    selectionIndexes = null;
    itemOffsets = null;
    charBuffer = null;
    scratchBytes = null;
    smallBuffer = null;
    pickedIndexes = null;
    statUpgrades = null;
    System.gc();
  }

  private static byte[] copyEntryBytes(int list, int index,
      byte[] destination) {
    int offset = getEntryValue(list, index);
    // The text is the index-th one of option list `list`, as for getEntryCount(list). Each
    // text entry is a 2-byte little-endian length followed by that many bytes; the destination
    // must hold at least that length.
    int length = ((menuData[offset + 0] & 0xFF) | ((menuData[offset + 1] & 0xFF) <<
        8));
    System.arraycopy(menuData, offset + 2, destination, 0, length);
    return destination;
  }

  /**
   * Returns the 2-byte little-endian length that starts the index-th text of the list, without its
   * bytes.
   */
  private static int readEntrySize(int list, int index) {
    int offset = getEntryValue(list, index);
    return ((menuData[offset + 0] & 0xFF) | ((menuData[offset + 1] & 0xFF) <<
        8));
  }

  /**
   * Reads a little-endian int; every offset in menu.bin is stored this way, unlike the big-endian
   * save record.
   */
  private static int readInt(int offset) {
    return (menuData[offset] & 0xFF) | ((menuData[offset + 1] & 0xFF) << 8) |
        ((menuData[offset + 2] & 0xFF) << 16) | ((menuData[offset + 3] & 0xFF) <<
        24);
  }

  /**
   * Walks the section directory of 8-byte (id, offset) pairs after the count and returns the
   * matching offset, or -1 when no section has that id.
   */
  private static int findSection(int section) {
    int sectionCount = readInt(0);
    int offset = 4;
    for (int i = 0; i < sectionCount; i++) {
      int id = readInt(offset);
      if (id == section)
        return readInt(offset + 4);

      offset += 8;
    }

    return (-1);
  }

  /**
   * Returns the entry-th int after the section's count, or -1 past its end. Section 0 yields text
   * offsets, 1 option lists, 2 screen records and 4 area sets.
   */
  private static int getTableEntry(int entry, int section) {
    int offset = findSection(section);
    if (entry < readInt(offset + 0))
      return readInt(offset + (entry << 2) + 4);

    return -1;
  }

  public static int getEntryValue(int list, int index) {
    // Looks up entry "list" of section 1, which is itself a list of offsets, and returns the
    // index-th of them, or -1 past its end.
    int offset = getTableEntry(list, 1);
    if (index < readInt(offset + 0))
      return readInt(offset + (index << 2) + 4);

    return -1;
  }

  /**
   * Number of texts in an option list; lists 4, 5, 6, 7, 8, 9, 10, 11 and 12 feed the screens and
   * texts drawn below.
   */
  private static int getEntryCount(int list) {
    int offset = getTableEntry(list, 1);
    return readInt(offset + 0);
  }

  // returns the text area of the entry of kind 1 (area offset in the low
  // 16 bits, entry number in the high bits), or -1 when there is none
  private static int findActiveItem(int screenOffset) {
    int key = -1;
    int entryIndex = 0;
    // Entries are numbered across all four area slots in the same order as the entry table, so
    // entryIndex lines up with entryTableOffset.
    for (int i = 0; i < 4; i++) {
      int count = menuData[screenOffset + 6 + i] & 0xFF;
      for (int j = 0; j < count; j++) {
        // Kind 1 is a wrapped, pageable text; the scan does not stop, so the last such entry is
        // the one returned.
        if ((menuData[entryTableOffset + (entryIndex << 2) + 1] & 0xFF) == 1) {
          int areaSetId = menuData[screenOffset + 2] & 0xFF;
          int areaSet = getTableEntry(areaSetId, 4);
          // An area record is 18 bytes after an 8-byte area-set header; packing needs that offset
          // to fit in the low 16 bits.
          key = (entryIndex << 16) | (areaSet + 8 + (i * 18));
        }

        entryIndex++;
      }

    }

    return key;
  }

  /**
   * Switches to screen: it stores the old selection, links back to previousScreen, clears cursor,
   * scroll and option state, loads the new screen's table offsets and style flags, lets
   * syncOptions seed option values, and lays out items. Every caller that changes screen goes
   * through here.
   */
  public static void enterScreen(int screen, int previousScreen) {
    int oldScreenIndex = getTableEntry(previousScreen, 2);
    // Byte 5 of the screen record keeps the item that was selected when the screen was left.
    menuData[oldScreenIndex + 5] = (byte) selectedIndex;
    int newScreenIndex = getTableEntry(screen, 2);
    // Byte 4 becomes the screen that led here, unless this is the first screen after loadAssets.
    if (!freshScreen)
      menuData[newScreenIndex + 4] = (byte) previousScreen;

    screenState = menuData[newScreenIndex + 4];
    screenId = screen;
    selectedIndex = 0;
    listOffset = 0;
    firstRow = 0;
    cursorColumn = 0;
    scrollX = 0;
    scrollMax = 0;
    int index = getTableEntry(screen, 2);
    // Screen record: byte 0 entries, 1 items, 2 area set id, 3 highlighted area, 4 back-link, 5
    // saved selection, 6..9 entries per area, 10..13 and 14..17 the left and right soft-key
    // actions.
    entryCount = menuData[index + 0] & 0xFF;
    entryTableOffset = index + 18;
    itemCount = menuData[index + 1] & 0xFF;
    // Item records follow the entries, 4 bytes each: label text id, kind, option list or target
    // screen, and event or paint type.
    itemTableOffset = (index + 18) + (entryCount * 4);
    highlightRow = menuData[index + 3] & 0xFF;
    // The area set's first int is its area count, the next 4 bytes are flags, and the area records
    // start 8 bytes in.
    int entryIndex = getTableEntry(menuData[index + 2] & 0xFF, 4);
    entryIndex += 8;
    wrapForward = true;
    cursorWraps = true;
    // Flag bit 0 turns off item wrap-round and bit 1 turns off the 14-pixel shift of the item
    // column.
    if ((menuData[entryIndex - 4] & 0x01) != 0)
      wrapForward = false;

    if ((menuData[entryIndex - 4] & 0x02) != 0)
      cursorWraps = false;

    // Area record of the highlighted area, whose font and height layoutItems and the scrolling in
    // handleKey use.
    headerOffset = entryIndex + (highlightRow * 18);
    redrawFrames = 1;
    // Options start at 0 on every entry; syncOptions runs after this so that its seeded value
    // survives.
    for (int i = 0; i < 64; i++)
      slotValues[i] = 0;

    syncOptions(screen, 2);
    layoutItems();
    freshScreen = false;
  }

  /**
   * Wraps the screen's kind 1 text to its area width, filling lineCount and the line lengths in
   * slotValues, and flags scrolling when there are more lines than fit. With an area 60 pixels
   * high and a 14-pixel font, 60 / 15 gives 4 lines per page, so a 5-line text scrolls.
   */
  private static void checkOverflow() {
    needsScroll = 0;
    lineCount = 0;
    int screenOffset = getTableEntry(screenId, 2);
    int active = findActiveItem(screenOffset);
    if (active >= 0) {
      int index = active >> 16;
      int areaOffset = active & 0xffff;
      wrapText(
          fonts[menuData[areaOffset + 13]], menuData, getTableEntry(
                                                   menuData[entryTableOffset +
                                                   (index << 2) + 0] & 0xff, 0),
          menuData[areaOffset + 16] & 0xff);
      int linesPerPage = (menuData[areaOffset + 17] & 0xff) /
          (fontHeights[menuData[areaOffset + 13]] + 1);
      if (lineCount > linesPerPage)
        needsScroll = 1;

    }
  }

  /**
   * Measures every item label for maxItemWidth and stacks the rows. With a 12-pixel font and three
   * items, the second of kind 4, the offsets are 0, 16 and 44, and the total is 60. checkOverflow
   * runs first, because it resets needsScroll.
   */
  private static void layoutItems() {
    checkOverflow();
    int top = 0;
    int widest = 0;
    int font = menuData[headerOffset + 13];
    for (int item = 0; item < itemCount; item++) {
      int width = getTableEntry(menuData[itemTableOffset + (item << 2) + 0] & 0xff, 0);
      width = measureEntry(fonts[font], width);
      if (width > widest)
        widest = width;

      itemOffsets[item] = (short) top;
      // A kind 4 item holds its value on a second line, so its row is one font height taller.
      if ((menuData[itemTableOffset + (item << 2) + 1] & 0xff) == 4)
        top += fontHeights[font];

      top += fontHeights[font] + 4;
    }

    // The highlighted area's height plus one is the room for items; 60 in the example above needs
    // more than 59.
    if (top > (menuData[headerOffset + 17] & 0xff) + 1)
      needsScroll = 1;

    maxItemWidth = widest;
    // The total height sits after the last row so that handleKey can find where the selected item
    // ends.
    itemOffsets[itemCount] = (short) top;
  }

  /**
   * Draws at most len bytes as chars from 0 to 255, stopping early at a zero byte; nothing is
   * drawn when no characters remain.
   */
  private static void drawText(Graphics g, byte[] data, int offset, int len,
      int x, int y, int anchor) {
    for (int i = 0; i < len; i++) {
      if (data[offset] == 0x00) {
        len = i;
        break;
      }
      charBuffer[i] = (char) (data[offset] & 0xff);
      offset++;
    }

    if (len > 0)
      g.drawChars(charBuffer, 0, len, x, y, anchor);
  }

  private static void drawEntryText(Graphics g, int entryId, int x, int y, int anchor) {
    drawEntry(g, getTableEntry(entryId, 0), x, y, anchor);
  }

  /**
   * offset points at a text's 2-byte length, which is followed by its bytes.
   */
  private static void drawEntry(Graphics g, int offset, int x, int y, int anchor) {
    int len = ((menuData[offset + 0] & 0xff) | ((menuData[offset + 1] & 0xff) <<
        8));
    drawText(g, menuData, offset + 2, len, x, y, anchor);
  }

  /**
   * Same byte-to-char copy and zero stop as drawText, so a measured width matches the drawn text.
   */
  private static int measureText(Font font, byte[] data, int offset, int len) {
    for (int i = 0; i < len; i++) {
      if (data[offset] == 0x00) {
        len = i;
        break;
      }
      charBuffer[i] = (char) (data[offset] & 0xff);
      offset++;
    }

    return font.charsWidth(charBuffer, 0, len);
  }

  private static int measureEntry(Font font, int offset) {
    int len = ((menuData[offset + 0] & 0xff) | ((menuData[offset + 1] & 0xff) <<
        8));
    return measureText(font, menuData, offset + 2, len);
  }

  /**
   * Draws a small wedge: columns of height length, length-2 and so on, each one pixel lower and
   * shifted by xo. Length 7 gives heights 7, 5, 3 and 1 over four steps; xo -1 points it left and
   * 1 points it right.
   */
  private static void drawStripes(Graphics g, int x, int y, int length, int xo) {

    for (int i = 0; length > 0; i++) {
      g.drawRect(x, y + i, 1, length);
      x += xo;
      length -= 2;
    }

  }

  /**
   * Clip is reset to the full 240x300 screen first, so the pointer can fall outside the current
   * area.
   */
  private static void drawPointer(Graphics g, int x, int y) {
    g.setClip(0, 0, 240, 300);
    g.drawImage(pointerImage, x - 5, y + 8, Graphics.TOP | Graphics.LEFT);
  }

  // splits a text entry into lines; line lengths go to slotValues[4..],
  // with bit 16 set on lines that end in a newline
  private static void wrapText(Font font, byte[] data, int offset,
      int maxWidth) {
    // Two pixels are kept as margin, and every fit test below uses a strict less-than against the
    // reduced width.
    maxWidth -= 2;
    int length = (data[offset + 0] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    offset += 2;
    int lineStart = 0;
    int lastSpace = -1;
    int lines = 0;
    boolean breakLine = false;
    for (int pos = 0; pos < length; pos++) {
      char ch = (char) (data[offset + pos] & 0xff);
      // Widths are tested only at spaces, newlines and the last character, which limits the number
      // of charsWidth calls.
      if ((pos == length - 1) || (ch == ' ') || (ch == '\n')) {
        // This measures the characters of the line before pos, so a space is checked without
        // itself.
        int width = font.charsWidth(charBuffer, 0, pos - lineStart);
        if (pos == length - 1) {
          if (width >= maxWidth)
            breakLine = true;
        } else if (width < maxWidth)
          lastSpace = pos;
        else
          breakLine = true;
      }
      // A newline always ends a line, even a short one.
      if (ch == '\n')
        breakLine = true;

      charBuffer[pos - lineStart] = ch;
      if (breakLine) {
        // No fitting break point: the end is walked back from pos until the characters up to it
        // fit, which splits a long word.
        if (lastSpace == -1) {
          int end;
          for (end = pos; true; ) {
            int width = font.charsWidth(charBuffer, 0, end - lineStart + 1);
            if (width < maxWidth)
              break;
            end--;
          }

          lastSpace = end;
        }
        // The stored length includes the break character, so that adding lengths moves the text
        // offset to the next line's first byte.
        slotValues[lines + 4] = (lastSpace - lineStart + 1);
        if (ch == '\n')
          slotValues[lines + 4] |= (1 << 16);

        lineStart = lastSpace + 1;
        // The loop's pos++ resumes just after the break, refilling charBuffer from the line's new
        // start.
        pos = lastSpace;
        lines++;
        lastSpace = -1;
        breakLine = false;
      }
    }

    // The remaining characters become the last line, without the newline bit.
    if (length - lineStart > 0) {
      slotValues[lines + 4] = (length - lineStart);
      lines++;
    }
    lineCount = lines;
  }

  /**
   * Paints the whole screen when redrawFrames allows. It clears to white, draws the header,
   * background and soft-key bar, then for each area draws its entries, the highlighted area's
   * items and option values, and finally the scroll indicator and soft-key labels. paintScreen may
   * replace any entry's or item's drawing.
   */
  private static void renderScreen(Graphics g) {
    // One frame of drawing is used up here; paintScreen or an area set with its redraw byte set
    // puts it back to 1 to keep animating.
    if (redrawFrames > 0) {
      redrawFrames--;
      int screenOffset = getTableEntry(screenId, 2);
      g.setClip(0, 0, 240, 300);
      g.setGrayScale(255);
      g.fillRect(0, 0, 240, 300);
      g.drawImage(headers, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Screens 18, 11, 5, 6 and 7 draw no background picture.
      if (18 != screenId && 11 != screenId && 5 != screenId && 6 != screenId &&
          7 != screenId)
        g.drawImage(
            backgrounds, 240, 300 - (fonts[0].getHeight()) - 1,
            Graphics.BOTTOM | Graphics.RIGHT);
      g.setColor(0x0, 0xaa, 0xdd);
      // Bar across the bottom of the screen, one small-font line tall, where the soft-key labels
      // go.
      g.fillRect(0, 300 - (fontHeights[0]) - 1, 240, fontHeights[0] + 1);
      int areaOffset = getTableEntry(menuData[screenOffset + 2] & 0xFF, 4);
      int areaCount = readInt(areaOffset);
      areaOffset += 8;
      // Area-set header byte 6 names the area whose leading entries cursorColumn hides, and a
      // non-zero byte 7 keeps the screen redrawing every frame.
      int cursorArea = menuData[areaOffset - 2];
      if (menuData[areaOffset - 1] != 0)
        redrawFrames = 1;

      int entryOffset = entryTableOffset;
      // Entries are read in table order across areas, so entryOffset moves on by 4 for each entry,
      // drawn or not.
      for (int area = 0; area < areaCount; area++) {
        int anchor = menuData[areaOffset + 12] & 0xFF;
        int font = menuData[areaOffset + 13] & 0xFF;
        int clipX = menuData[areaOffset + 14] & 0xFF;
        int clipY = menuData[areaOffset + 15] & 0xFF;
        int clipW = menuData[areaOffset + 16] & 0xFF;
        int clipH = menuData[areaOffset + 17] & 0xFF;
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(readInt(areaOffset + 4));
        g.setFont(fonts[font]);
        int textX = clipX;
        // Anchor 17 is TOP|HCENTER and 24 is TOP|RIGHT; any other value draws one pixel in from
        // the left edge.
        if (anchor == 17)
          textX += clipW >> 1;
        else if (anchor == 24)
          textX += clipW;
        else
          textX++;
        int textY = clipY + 1;
        int entries = menuData[screenOffset + 6 + area] & 0xFF;
        textX -= scrollX;
        for (int entry = 0; entry < entries; entry++) {
          if (textY > clipH)
            needsScroll = 1;

          // In the cursor area, entries before cursorColumn are skipped but still use their table
          // slot.
          if ((area != cursorArea) || (entry >= cursorColumn)) {
            int kind = menuData[entryOffset + 1] & 0xFF;
            int text = getTableEntry(menuData[entryOffset + 0] & 0xFF, 0);
            int painted = paintScreen(
                g, screenId, menuData[entryOffset + 3] & 0xFF, text, textX, textY, false);
            if (kind == 1) {
              if (painted == 0) {
                // Moves the text offset past the listOffset lines already paged off, using the
                // lengths from wrapText.
                for (int line = 0; line < listOffset; line++)
                  text += slotValues[line + 4] & 0xFFFF;

                int linesLeft = clipH / (fontHeights[font] + 1);
                for (int line = listOffset; (line < lineCount) && (linesLeft != 0);
                    line++, linesLeft--) {
                  int lineLength = slotValues[line + 4];
                  // The newline counted in the stored length is not drawn.
                  if ((lineLength & (1 << 16)) != 0)
                    lineLength = (lineLength & 0xffff) - 1;

                  drawText(g, menuData, text + 2, lineLength, textX, textY, anchor);
                  text += slotValues[line + 4] & 0xffff;
                  textY += fontHeights[font] + 1;
                }

              }
            } else {
              if (painted == 0) {
                g.setColor(readInt(areaOffset + 4));
                drawEntry(g, text, textX, textY, anchor);
              }
              // On screen 18 entry lines are spaced by the small font whatever the area's font.
              if (18 == screenId)
                textY += fontHeights[0] + 2;
              else
                textY += fontHeights[font] + 1;
            }
          }
          entryOffset += 4;
        }

        // Only the highlighted area lists the screen's items, starting at firstRow.
        if (area == highlightRow) {
          if (cursorWraps)
            textX += 14;

          int itemOffset = itemTableOffset + (firstRow << 2);
          for (int item = firstRow; item < itemCount; item++) {
            int kind = menuData[itemOffset + 1] & 0xff;
            int colourOffset;
            int label = menuData[itemOffset + 0] & 0xff;
            int optionSet = menuData[itemOffset + 2] & 0xff;
            // The selected item uses the area's second colour (bytes 8..11) and, except on screens
            // 12 and 14, gets the pointer to its left.
            if (item == selectedIndex) {
              g.setColor(0xdd, 0x00, 0x00);
              colourOffset = 8;
              if ((12 != screenId) && (14 != screenId))
                drawPointer(
                    g, textX - (pointerImage.getWidth()),
                    textY + pointerImage.getHeight());

            } else
              colourOffset = 4;

            int rowHeight;
            if (kind == 4)
              rowHeight = fontHeights[font] * 2;
            else
              rowHeight = fontHeights[font];

            int painted = paintScreen(
                g, screenId, menuData[itemOffset + 3] & 0xFF, label, textX, textY,
                item == selectedIndex);
            // Kinds 9 and 10 draw no label; kind 9 shows only its value.
            if ((painted == 0) && (kind != 9) && (kind != 10)) {
              g.setColor(readInt(areaOffset + colourOffset));
              drawEntryText(g, label, textX + 1, textY + 1, anchor);
            }
            if ((kind == 4) || (kind == 9)) {
              if (kind == 4)
                textY += fontHeights[font] + 5;

              g.setColor(readInt(areaOffset + colourOffset));
              // The value text is item number slotValues[item] of the option list named by byte 2
              // of the item.
              int value = getEntryValue(optionSet, slotValues[item]);
              int valueWidth = measureEntry(fonts[font], value);
              valueWidth += 8;
              drawEntry(g, value, 120, textY + 1, Graphics.TOP | Graphics.HCENTER);
              // Wedges on both sides of the value; screen 3 draws them in blue around the centre
              // at 120, while screens 12 and 14 have none.
              if ((12 != screenId) && (14 != screenId) && (3 != screenId)) {
                g.setGrayScale(255);
                drawStripes(g, textX + 4, textY + ((fontHeights[font] - 7) / 2), 7, -1);
                drawStripes(g, textX + 4 + valueWidth, textY + ((fontHeights[font] - 7) / 2), 7, 1);
              }
              else
                if (screenId == 3) {
                g.setColor(50, 50, 255);
                drawStripes(
                    g, 120 - 4 - valueWidth, textY + ((fontHeights[font] - 7) / 2), 7, -1);
                drawStripes(
                    g, 120 + 4 + valueWidth, textY + ((fontHeights[font] - 7) / 2), 7, 1);
              }

            }
            g.setClip(clipX, clipY, clipW, clipH);
            textY += fontHeights[font] + 8;
            // Items that would start below the area are not drawn.
            if (textY > clipY + clipH)
              break;

            itemOffset += 4;
          }

        }
        areaOffset += 18;
      }

      g.setClip(0, 0, 240, 300);
      // With no horizontal scrolling the clip keeps only a 9-pixel column at the centre of the
      // indicator image.
      if (needsScroll != 0) {
        if (scrollMax == 0)
          g.setClip(120 - 5, 0, 9, 300);
        if (screenId != 18)
          g.drawImage(
              scrollIndicator, 120 - 10, 300, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(0, 0, 240, 300);
      }
      g.setColor(255, 255, 255);
      g.setFont(fonts[0]);
      // soft key labels
      for (int side = 0; side < 2; side++) {
        // Soft-key byte 0 is its label text id; a negative id leaves that side blank.
        byte label = menuData[screenOffset + 10 + (side << 2)];
        if (label >= 0)
          if (side == 0)
            drawEntryText(g, label, 1, 299, Graphics.BOTTOM | Graphics.LEFT);
          else
            drawEntryText(g, label, 240 - 1, 299, Graphics.BOTTOM | Graphics.RIGHT);

      }

    }
  }

  /**
   * Runs the action record at offset (a soft key or an item). A negative type does nothing, type 8
   * runs the selected item instead, and type 3 moves to the screen in byte 2. handleEvent runs
   * first, so an event can replace nextScreen, and syncOptions commits the old screen's options
   * before enterScreen clears them.
   */
  private static void runItemAction(int screen, int offset) {
    byte type = menuData[offset + 1];
    if (type < 0)
      return;
    if ((type == 8) && (itemCount > 0)) {
      offset = itemTableOffset + (selectedIndex << 2);
      type = menuData[offset + 1];
    }
    int event = menuData[offset + 3] & 0xFF;
    if (type == 3) {
      nextScreen = menuData[offset + 2];
      handleEvent(screen, event, 0, 0);
      syncOptions(screen, 3);
      enterScreen(nextScreen, screen);
    } else {
      handleEvent(screen, event, 0, 0);
      redrawFrames = 1;
    }
  }

  // key bits: 1 left, 2 right, 4 up, 8 down, 0x30 left soft key, 0x40 right soft key
  private static void handleKey(int action) {
    // Soft keys are handled first; the screen is looked up again afterwards, because their action
    // may have entered another screen.
    int screenOffset = getTableEntry(screenId, 2);
    if ((action & 0x30) != 0)
      runItemAction(screenId, screenOffset + 10);

    if ((action & 0x40) != 0)
      runItemAction(screenId, screenOffset + 14);

    screenOffset = getTableEntry(screenId, 2);
    // Left and right step scrollX by 120 pixels, kept within 0..scrollMax.
    if (scrollMax > 0) {
      if ((action & 1) != 0) {
        scrollX -= 120;
        if (scrollX < 0)
          scrollX = 0;

        redrawFrames = 1;
      }
      if ((action & 2) != 0) {
        scrollX += 120;
        if (scrollX > scrollMax)
          scrollX = scrollMax;

        redrawFrames = 1;
      }
    }
    // Without items, up and down page the wrapped text, or act on the special screens 11, 10 and
    // 19.
    if (itemCount == 0) {
      int active = findActiveItem(screenOffset);
      if (active >= 0) {
        int areaOffset = active & 0xffff;
        int linesPerPage = (menuData[areaOffset + 17] & 0xff) /
            (fontHeights[menuData[areaOffset + 13]] + 1);
        if ((action & 4) != 0)
          if (listOffset > 0) {
            listOffset -= linesPerPage;
            redrawFrames = 1;
          }
        if ((action & 8) != 0) {
          // With 12 lines and 5 per page, listOffset goes 0, 5, 10 and then stops, because 10 is
          // not below 12 - 5.
          if (listOffset < lineCount - linesPerPage) {
            listOffset += linesPerPage;
            redrawFrames = 1;
          }
        }
      } else {
        // maxColumn is the cursor area's entry count less the lines that fit, never below 0, and
        // bounds cursorColumn.
        int maxColumn = 0;
        int areaOffset = getTableEntry(menuData[screenOffset + 2] & 0xff, 4);
        int areaCount = readInt(areaOffset);
        areaOffset += 8;
        int cursorArea = menuData[areaOffset - 2];
        for (int area = 0; area < areaCount; area++) {
          int font = menuData[areaOffset + 13] & 0xff;
          int areaHeight = menuData[areaOffset + 17] & 0xff;
          int entries = menuData[screenOffset + 6 + area] & 0xff;
          if (area == cursorArea) {
            maxColumn = entries;
            maxColumn = maxColumn - (areaHeight / (fontHeights[font] + 1));
            if (maxColumn < 0)
              maxColumn = 0;

          }
          areaOffset += 18;
        }

        // On screen 11 up starts the reel moving one way (direction 2) and down the other
        // (direction 1); paintScreen animates it.
        if ((action & 4) != 0 && 11 == screenId) {
          slideDirection = 2;
          redrawFrames = 1;
        }
        if ((action & 8) != 0 && 11 == screenId) {
          slideDirection = 1;
          redrawFrames = 1;
        }
        if (cursorColumn < 0)
          cursorColumn = 0;

        if (cursorColumn > maxColumn)
          cursorColumn = maxColumn;

        // Name grid cells run 10..39 in three rows of ten. Left from column 0 goes to column 9 of
        // the same row and right from column 9 back to 0; up from row 1 goes to row 3 and down
        // from row 3 to row 1. Each branch clears action so that no later key test acts on it.
        if (10 == screenId) {
          if ((action & 1) != 0) {
            action = 0;
            if ((charIndex % 10) == 0)
              charIndex += 9;
            else
              charIndex--;
            redrawFrames = 1;
          }
          else
          if ((action & 2) != 0) {
            action = 0;
            if (((charIndex - 9) % 10) == 0)
              charIndex -= 9;
            else
              charIndex++;
            redrawFrames = 1;
          }
          else
          if ((action & 4) != 0) {
            action = 0;
            if (charIndex <= 19)
              charIndex += 20;
            else
              charIndex -= 10;
            redrawFrames = 1;
          }
          else
          if ((action & 8) != 0) {
            action = 0;
            if (charIndex >= 30)
              charIndex -= 20;
            else
              charIndex += 10;
            redrawFrames = 1;
          }
        }
        // Upgrade screen: up and down cycle the stat 0..2, left refunds one upgrade and right buys
        // one.
        if (19 == screenId) {
          if ((action & 4) != 0) {
            statIndex--;
            if (statIndex < 0)
              statIndex = 2;
            redrawFrames = 1;
          }
          else
          if ((action & 8) != 0) {
            statIndex++;
            if (statIndex > 2)
              statIndex = 0;
            redrawFrames = 1;
          }
          else
          if ((action & 1) != 0) {
            if (statUpgrades[statIndex] > 0) {
              statUpgrades[statIndex]--;
              credits += 10;
              redrawFrames = 1;
            }
          }
          else
          if ((action & 2) != 0) {
            // Each point costs 10 credits and the total may not pass 10. With base 6, offset 1 and
            // 2 upgrades the sum is 9, so 30 credits become 20 and the upgrades become 3.
            if (credits >= 10) {
              byte baseStat = statsData[28 + 4 * horseIndex + statIndex];
              if ((baseStat + RaceCanvas.horseOffsets[statIndex] + statUpgrades[statIndex]) < 10) {
                statUpgrades[statIndex]++;
                credits -= 10;
                redrawFrames = 1;
              }
            }
          }
        }
      }
    } else {
      // Left and right cycle the selected kind 4 or 9 item's value through its option list, then
      // tell handleEvent the new value with kind 1 (left) or 4 (right).
      int itemOffset = itemTableOffset + (selectedIndex << 2);
      if (((menuData[itemOffset + 1] & 0xFF) == 4) || ((menuData[itemOffset + 1] & 0xFF) == 9)) {
        int optionCount = getEntryCount(menuData[itemOffset + 2] & 0xFF);
        int event = menuData[itemOffset + 3] & 0xFF;
        // With 3 options, 0 goes left to 2 and 2 goes right to 0.
        if ((action & 1) != 0) {
          slotValues[selectedIndex]--;
          if (slotValues[selectedIndex] < 0)
            slotValues[selectedIndex] = optionCount - 1;

          handleEvent(screenId, event, 1, slotValues[selectedIndex]);
          redrawFrames = 1;
        }
        if ((action & 2) != 0) {
          slotValues[selectedIndex]++;
          if (slotValues[selectedIndex] >= optionCount)
            slotValues[selectedIndex] = 0;

          handleEvent(screenId, event, 4, slotValues[selectedIndex]);
          redrawFrames = 1;
        }
      }
      int wrapUp;
      int wrapDown;
      // With flag bit 0 clear, moving past either end wraps to the other; with it set the
      // selection stops at the ends.
      if (!wrapForward) {
        wrapUp = 0;
        wrapDown = itemCount - 1;
      } else {
        wrapUp = itemCount - 1;
        wrapDown = 0;
      }
      if ((action & (4 | 8)) != 0) {
        if ((action & 4) != 0) {
          selectedIndex--;
          if (selectedIndex < 0)
            selectedIndex = wrapUp;
        } else {
          selectedIndex++;
          if (selectedIndex > itemCount - 1)
            selectedIndex = wrapDown;
        }
        // firstRow moves forward until the selected row's bottom is within the area height plus
        // one. With offsets 0, 16, 44, total 60 and an area 40 high, selecting item 2 moves
        // firstRow from 0 to 2 (60 - 44 = 16).
        if (selectedIndex < firstRow)
          firstRow = selectedIndex;
        while ((itemOffsets[selectedIndex + 1] - itemOffsets[firstRow]) > (menuData[headerOffset + 17] & 0xff) + 1)
          firstRow++;

        redrawFrames = 1;
      }
      // Colour screen: up and down cycle colourIndex 0..4. This runs after the option change
      // above, so left or right loads the stored colour of the part just chosen in slot 0.
      if (14 == screenId) {
        if ((action & 4) != 0) {
          colourIndex--;
          if (colourIndex < 0)
            colourIndex = 4;
          redrawFrames = 1;
        }
        else
        if ((action & 8) != 0) {
          colourIndex++;
          if (colourIndex > 4)
            colourIndex = 0;
          redrawFrames = 1;
        }
        else
        if ((action & 1) != 0
            || (action & 2) != 0) {
          colourIndex = (RaceCanvas.spriteIndices[slotValues[0]]);
        }
      }
    }
  }

  /**
   * Draws first and then reads keys, so a key's effect appears on the next frame through
   * redrawFrames.
   */
  public static void paintFrame(Graphics g, int action) {
    RaceCanvas.runGc();

    renderScreen(g);
    handleKey(action);
    if (pendingRedraw) {
      clearRedraw(true);
    }
  }

  /**
   * Only clears pendingRedraw; the argument is ignored.
   */
  private static void clearRedraw(boolean doIt) {

    pendingRedraw = false;

  }

  /**
   * index 2 is called on entering a screen and 3 on leaving it. Screen 3 holds the sound flag in
   * slot 0 and saves it on leave; leaving screen 12 stores slot 0 as horseIndex.
   */
  private static void syncOptions(int id, int index) {
    if ((index == 2) && (id == 3))
      slotValues[0] = soundFlag & 0x1;

    if (index == 3)
      if (id == 3) {
        soundFlag = (soundFlag & ~0x1) | slotValues[0];
        saveGame();
      } else if (id == 12) {
        horseIndex = slotValues[0];
      }

  }

  /**
   * Carries out event index from screen. kind 0 comes from an action and 1 or 4 from a left or
   * right option change carrying value. Events change game state and may set nextScreen, which
   * runItemAction enters afterwards for navigating actions.
   */
  private static void handleEvent(int screen, int index, int kind, int value) {
    // Code words padded with '*' to the ten slots of playerName, so only an exact whole-name match
    // counts.
    final char[] allText = {
        'A', 'L', 'L', 'T', 'R', 'A', 'X', '*', '*', '*'
    };
    final char[] upgradeText = {
        'U', 'P', 'G', 'R', 'A', 'D', 'E', '*', '*', '*'
    };
    final char[] mjrText = {
        'M', 'J', 'R', 'U', 'L', 'E', 'Z', '*', '*', '*'
    };
    final char[] sixText = {
        'S', 'I', 'X', 'T', 'R', 'A', 'X', '*', '*', '*'
    };
    // Event 21 starts a race on a training session, or falls back to screen 2 when none is left.
    if (kind == 0 && 21 == index) {
      RaceCanvas.menuChoice = 0;
      // With no training session left the start event falls back to screen 2.
      if (trainingSessions > 0) {
        menuMode = 2;
        rivalCount = 0;
        defaultScreen = 2;
        selectedCourse = 0;
        RaceCanvas.raceDivisor = 12;
        RaceCanvas.stopSound();
        RaceCanvas.nextState = 5;
        RaceCanvas.setScreen(4);
      } else {
        nextScreen = 2;
        enterScreen(2, 0);
      }
    }
    // Back: screen 11 returns to screen 2 and others to defaultScreen.
    if (16 == index) {
      if (11 == screenId)
        nextScreen = 2;
      else
        nextScreen = defaultScreen;

    }
    else if (1 == index) {
      // Without a saved name this clears progress; with one it goes to screen 20.
      if (!nameEntered)
        resetState();
      else
        nextScreen = 20;

    }
    else if (35 == index) {
      // Clears the name and then all other progress.
      playerName = null;
      playerName = new char[10];
      for (int i = 0; i < 10; i++)
        playerName[i] = '*';

      resetState();
    }
    else if (2 == index)
      ;
    else if (14 == index) {
      // name entry: 0-9 digits, 10-35 letters, 36 '.', 37 space, 38 delete, 39 done
      int i = charIndex;
      int l = 0;
      // l is the first empty slot, which is where the next character goes.
      for (l = 0; l < playerName.length; l++)
        if (playerName[l] == '*')
          break;

      // Characters are added only while a slot is free; cell 38 deletes the last one and 39 ends
      // entry.
      if ((l < playerName.length) && (i < 38)) {
        if (i < 10)
          playerName[l] = (char) (48 + i);
        else if (i < 36)
          playerName[l] = (char) (65 + i - 10);
        else if (i == 36)
          playerName[l] = '.';
        else if (i == 37)
          playerName[l] = ' ';
      }
      if (i == 38) {
        if (l > 0)
          playerName[l - 1] = '*';
      }
      else if (i == 39)
        nextScreen = 1;
    }
    else if (3 == index) {
      // Loads the cap part's stored colour as the colour screen's start.
      colourIndex = RaceCanvas.spriteIndices[0];
    }
    else if (4 == index) {
      // Confirms the name. It checks it against the four code words, applies their unlocks, and
      // saves when at least one character was entered.
      int named = 0;
      boolean allMatch = true;
      boolean upgradeMatch = true;
      boolean mjrMatch = true;
      boolean sixMatch = true;
      for (int i = 0; i < playerName.length; i++) {
        // named becomes 1 when any char is entered; an empty name goes to screen 13 instead of
        // saving.
        if (playerName[i] != '*')
          named = 1;
        if (playerName[i] != allText[i])
          allMatch = false;
        if (playerName[i] != upgradeText[i])
          upgradeMatch = false;
        if (playerName[i] != mjrText[i])
          mjrMatch = false;
        if (playerName[i] != sixText[i])
          sixMatch = false;
      }

      // coursesUnlocked 7 opens every reel entry, since courses are 0..6.
      if (allMatch || mjrMatch)
        coursesUnlocked = 7;
      // Each offset is 10 minus the horse's base stat, so every stat total reaches the bar maximum
      // of 10.
      if (upgradeMatch || mjrMatch) {
        RaceCanvas.horseOffsets[0] = (10 - statsData[28 + (4 * horseIndex)]);
        RaceCanvas.horseOffsets[1] = (10 - statsData[28 + (4 * horseIndex + 1)]);
        RaceCanvas.horseOffsets[2] = (10 - statsData[28 + (4 * horseIndex + 2)]);
      }
      if (sixMatch) {
        coursesUnlocked = 6;
        RaceCanvas.horseOffsets[0] = (10 - statsData[28 + (4 * horseIndex)]);
        RaceCanvas.horseOffsets[1] = (10 - statsData[28 + (4 * horseIndex + 1)]);
        RaceCanvas.horseOffsets[2] = (10 - statsData[28 + (4 * horseIndex + 2)]);
      }
      if (named != 0) {
        nameEntered = true;
        saveGame();
      }
      else
        nextScreen = 13;
    }
    else if (5 == index) {
      // Mode 0 reel setup; modes 0 and 1 differ only in menuMode and in how event 32 continues.
      menuMode = 0;
      // Starts the reel half a reel span (image height plus 40) below the top of the list area,
      // the same rest position case 15 snaps to.
      slidePosition = headers.getHeight() + 1 * 2 + fontHeights[0] + 4 * 2 +
          fontHeights[0] + 2 * 2 + (numbers[0].getHeight() + 40 >> 1);
      slideDirection = 0;
      reelIndex = 0;
      defaultScreen = 2;
      selectedCourse = 0;
    }
    else if (6 == index) {
      menuMode = 1;
      slidePosition = headers.getHeight() + 1 * 2 + fonts[0].getHeight() + 4 * 2 +
          fonts[0].getHeight() + 2 * 2 + (numbers[0].getHeight() + 40 >> 1);
      slideDirection = 0;
      reelIndex = 0;
      defaultScreen = 2;
      selectedCourse = 0;
    }
    else if (7 == index) {
      menuMode = 2;
      // Yields a course in 0..5 when randomRange gives 1..6.
      selectedCourse = RaceCanvas.randomRange(1, 6, 7) - 1;
      rivalCount = 0;
    }
    else if (15 == index) {
      // Only courses below coursesUnlocked can start a race; locked courses restart the screen and
      // record the time.
      if (selectedCourse < coursesUnlocked) {
        // defaultScreen 11 makes event 16 come back to the reel after the race.
        defaultScreen = 11;
        if (selectedCourse == 6) {
          RaceCanvas.raceDivisor = 12;
          rivalCount = 7;
        } else {
          RaceCanvas.raceDivisor = 10;
          rivalCount = 7;
        }
        // In mode 1 with a saved name the stats screen 17 comes next.
        if ((1 == menuMode) && nameEntered) {
          nextScreen = 17;
        }
      } else {
        // A locked course keeps the reel screen, redraws it and records the time once the reel is
        // still.
        nextScreen = 11;
        if ((selectedCourse >= coursesUnlocked) && (0 == slideDirection)) {
          redrawFrames = 1;
          startTime = (int) System.currentTimeMillis();
        }
      }
    } else if (22 == index) {
      // Starts the race; racePlaced is cleared so that the result is set by the race.
      RaceCanvas.stopSound();
      racePlaced = false;
      RaceCanvas.nextState = 5;
      RaceCanvas.setScreen(4);
    } else if (32 == index) {
      // After a result, mode 0 returns to screen 2. In other modes the first call moves phase to 1
      // and shows screen 18, and a second call reaches phase 2 only after course 6 was placed.
      if (0 == menuMode) {
        nextScreen = 2;
      } else if (0 == phase) {
        phase = 1;
        nextScreen = 18;
      } else if ((phase == 1) && (selectedCourse == 6) &&
          racePlaced) {
        phase = 2;
        animCounter = 0;
        nextScreen = 18;
      }
    } else if (33 == index) {
      // With 10 or more credits the upgrade screen comes first; otherwise the bought upgrades are
      // added to the stat offsets and saved.
      if (credits >= 10) {
        nextScreen = 19;
      } else {
        for (int i = 0; i < 3; i++) {
          RaceCanvas.horseOffsets[i] += statUpgrades[i];
        }
        saveGame();
      }
    } else if (34 == index) {

    } else if (37 == index) {
      resetState();
    }
    else if (13 == index) {
      // Leaves the menus for canvas screen 6 with sound stopped.
      RaceCanvas.stopSound();
      RaceCanvas.setScreen(6);
    }
    // handle the sound option
    if ((kind == 1) || (kind == 4)) {
      // On screen 3 the new slot 0 value switches sound off (0) or back on.
      if (screen == 3) {
        if (slotValues[0] == 0) {
          soundFlag = 0;
          RaceCanvas.stopSound();
        } else {
          soundFlag = 1;
          RaceCanvas.playSound(2, true);
        }
      }
    }
  }

  // draws the custom parts of a screen; returns 1 when the caller should
  // not draw the entry text itself
  private static int paintScreen(Graphics g, int screen, int type,
      int entry, int x, int y, boolean selected) {
    // This local array hides the colour-table field, so the swatches drawn below are the five
    // fixed RGB triples.
    final int[] colours = {
        255, 255, 255, 255, 0, 0, 255, 238, 0, 85, 187, 0, 0, 153, 255
    };
    final int[] styleOrder = {
        0, 1, 2, 1
    };
    // 1 tells renderScreen to skip its own text for this entry or item; cases 14 and 18 and
    // unknown types leave it 0.
    int handled = 0;
    g.setClip(0, 0, 240, 300);
    switch (type) {
      // Name-entry grid: rows 1..3 of ten cells, letters in cells 10..35, '.' in 36 and three
      // glyph images in 37..39, then the name so far, an underline and a box round charIndex.
      case 14: {
        int cellWidth = fonts[2].charWidth('0') + 4;
        int cellHeight = 26;
        int left = cellWidth >> 1;
        int top = cellHeight;
        g.setFont(fonts[2]);
        g.setColor(0x0, 0x88, 0xbb);
        for (int row = 1; row < 4; row++) {
          for (int column = 0; column < 10; column++) {
            int cell = row * 10 + column;
            if ((cell > 9) && (cell < 36))
              g.drawChar(
                  (char) (65 + cell - 10), left + (column * cellWidth) + cellWidth / 2 + 21,
                  top + (row * cellHeight), Graphics.TOP | Graphics.HCENTER);
            else if (cell == 36)
              g.drawChar(
                  '.', left + (column * cellWidth) + cellWidth / 2 + 21, top + (row * cellHeight),
                  Graphics.TOP | Graphics.HCENTER);
            else if (cell > 36) {
              // Six bytes per glyph in charsData: width and height of the clip, a source x and y
              // subtracted from the image position, and an x and y offset for the cell.
              int glyph = 6 * (cell - 37);
              g.setClip(
                  left + (column * cellWidth) + (charsData[glyph + 4] & 0xff) + 21 + 3,
                  top + (row * cellHeight) - 4 + (charsData[glyph + 5] & 0xff) + 10,
                  charsData[glyph + 0] & 0xff,
                  charsData[glyph + 1] & 0xff);
              g.drawImage(
                  charsImage, left + (column * cellWidth) -
                  (charsData[glyph + 2] & 0xff) +
                  (charsData[glyph + 4] & 0xff) + 21 + 3,
                  top + (row * cellHeight) - 4 -
                  (charsData[glyph + 3] & 0xff) +
                  (charsData[glyph + 5] & 0xff) + 10,
                  Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        int nameLength;
        // The name ends at its first '*' slot.
        for (nameLength = 0; nameLength < playerName.length; nameLength++)
          if (playerName[nameLength] == '*')
            break;

        g.setClip(0, 0, 240, 300);
        for (int i = 0; i < nameLength; i++)
          g.drawChar(
              playerName[i], 8 + (i * cellWidth) + 21, (6 * cellHeight) + 42,
              Graphics.BOTTOM | Graphics.LEFT);

        g.drawLine(
            29, (6 * cellHeight) + 42, 8 + playerName.length * cellWidth + 21, (6 * cellHeight) + 42);
        // Box column is charIndex % 10 and row charIndex / 10, matching the cells drawn above.
        int cursorRow = charIndex / 10;
        g.drawRect(
            left + ((charIndex % 10) * cellWidth) - (cellWidth / 8) + 22, top +
            (cursorRow * cellHeight) + 5, cellWidth + (cellWidth / 4) - 3, cellHeight - 1);
        break;
      }
      // Course reel: moves slidePosition by 7 pixels a frame in slideDirection, wraps to the next
      // course when a full span has passed, and snaps to rest at listStart plus half a span. When
      // still, it shows the course number, name and two info lines; the arrows are always drawn.
      case 15: {
        g.setFont(fonts[0]);
        int listStart = headers.getHeight() + 1 * 2 +
            fontHeights[0] + 4 * 2 +
            fontHeights[0] + 2 * 2;
        // span is the course image height plus 40 pixels of gap.
        int span = numbers[reelIndex].getHeight() + 40;
        // With listStart 100 and span 80 the rest point is 140. Going down from 140, 140 - 7 * 12
        // = 56 is at or under 60, so the position wraps to 180 and the previous course is shown.
        // 180 - 7 * 5 = 145 lies in 140..146, so it snaps to 140 and stops.
        if (1 == slideDirection) {
          slidePosition -= 7;
          redrawFrames = 1;
          if (slidePosition + (span >> 1) <= listStart) {
            slidePosition = listStart + span;
            reelIndex--;
            if (reelIndex < 0)
              reelIndex = numbers.length - 1;

            selectedCourse = reelIndex;
          } else if ((slidePosition >= listStart + (span >> 1)) &&
              (slidePosition < listStart + (span >> 1) + 7)) {
            slidePosition = listStart + (span >> 1);
            redrawFrames = 0;
            slideDirection = 0;
          }

        } else if (2 == slideDirection) {
          slidePosition += 7;
          redrawFrames = 1;
          // Mirror of the case above: past listStart + 1.5 spans it wraps back to listStart and
          // shows the next course.
          if (slidePosition - (span >> 1) >= listStart + span) {
            slidePosition = listStart;
            reelIndex++;
            if (reelIndex > numbers.length - 1)
              reelIndex = 0;

            selectedCourse = reelIndex;
          } else if ((slidePosition <= listStart + (span >> 1)) &&
              (slidePosition > listStart + (span >> 1) - 7)) {
            slidePosition = listStart + (span >> 1);
            redrawFrames = 0;
            slideDirection = 0;
          }

        }
        g.setClip(0, 0, 240, 300);
        int height = headers.getHeight() + 1 * 2;
        g.setColor(0xbd, 0xce, 0xdf);
        g.fillRect(0, height, 240, fontHeights[0] + 3 * 2);
        height += fontHeights[0] + 4 * 2;
        g.fillRect(0, height, 240, fontHeights[0] + 1 * 2);
        // Clips the course picture to the band below the two header strips.
        g.setClip(
            0, height + (fontHeights[0] + 2 * 2), 240, span - 2 + 42);
        // Courses at or beyond coursesUnlocked show the lock image.
        if (reelIndex < coursesUnlocked)
          g.drawImage(
              numbers[reelIndex], 26,
              slidePosition - (span >> 1) + 25, Graphics.TOP | Graphics.LEFT);
        else
          g.drawImage(
              lockImage, 120, slidePosition - (span >> 1) + 35,
              Graphics.TOP | Graphics.HCENTER);

        g.setClip(0, 0, 240, 300);
        g.setColor(0x0, 0x88, 0xbb);
        // The number and name are shown only when the reel is still.
        if (0 == slideDirection) {
          int label = getEntryValue(5, 0);
          int labelY = headers.getHeight() + 3 * 2;
          drawEntry(g, label, 239 - (fonts[0].stringWidth(" 0")), labelY, Graphics.TOP | Graphics.RIGHT);
          g.drawString(
              "" + (reelIndex + 1), 239, labelY, Graphics.TOP | Graphics.RIGHT);
          drawEntry(g, getEntryValue(4, reelIndex), 2, labelY + (fontHeights[0] + 3 * 2), Graphics.TOP | Graphics.LEFT);
        }
        // Rounded info box two small-font lines tall, above the soft-key bar.
        int boxY = 300 - fontHeights[0] - 1 - fonts[0].getHeight() * 2 - 4;
        g.fillRoundRect(2, boxY - 2, 236, fontHeights[0] * 2 + 5, 7 * 1, 7 * 1);
        g.setColor(0xbd, 0xce, 0xdf);
        g.fillRoundRect(4, boxY, 232, fontHeights[0] * 2 + 1, 5 * 1, 5 * 1);
        if (0 == slideDirection) {
          g.setColor(0x0, 0x88, 0xbb);
          boxY++;
          int line = 0;
          for (int i = 0; i < 2; i++) {
            // Line i is text 2 + reelIndex for i = 0 and 9 + reelIndex for i = 1 of list 5, so
            // each course has its own pair.
            line = getEntryValue(5, 2 + i + (6 * i + reelIndex));
            drawEntry(g, line, 8, boxY + fontHeights[0] * i, Graphics.TOP | Graphics.LEFT);
          }

          // List 5 text 1 follows the second info line, after one space.
          int indent = measureEntry(fonts[0], line) + fonts[0].charWidth(' ');
          drawEntry(
              g, getEntryValue(5, 1), 8 + indent,
              boxY + fontHeights[0], Graphics.TOP | Graphics.LEFT);
        }
        // Two arrows at the reel's rest height, each cut from arrowsImage by a clip of the size in
        // arrowsData.
        int arrowY = headers.getHeight() + 1 * 2 + fontHeights[0] + 4 * 2 +
            fontHeights[0] + 2 * 2 + (span >> 1);
        g.setClip(
            235 - arrowsData[0], arrowY - arrowsData[1],
            arrowsData[0], arrowsData[1]);
        g.drawImage(
            arrowsImage, 235 - arrowsData[0], arrowY - arrowsData[1],
            Graphics.TOP | Graphics.LEFT);
        g.setClip(
            235 - arrowsData[4], arrowY, arrowsData[4],
            arrowsData[5]);
        g.drawImage(
            arrowsImage, 235 - arrowsData[6] - arrowsData[4],
            arrowY - arrowsData[7], Graphics.TOP | Graphics.LEFT);
        handled = 1;
        break;
      }
      // Stat bars for three stats. 33 shows the chosen horse with the credits and upgrade pointer;
      // 17 shows the horse in slot 0 between side arrows, plus the running style text.
      case 17:
      case 33: {
        Font font0 = g.getFont();
        g.setFont(fonts[2]);
        g.setColor(0xbd, 0xce, 0xdf);
        g.fillRect(0, y, 240, 26);
        int barWidth;
        if (33 == type) {
          g.setColor(0x0, 0x88, 0xbb);
          drawEntry(g, getEntryValue(1, horseIndex), 120, y + (3 * 2) - 10, Graphics.TOP | Graphics.HCENTER);
          g.drawString("" + credits, 10, 280, Graphics.BOTTOM | Graphics.LEFT);
          barWidth = 14;
          g.drawImage(
              strengthArrows, 220,
              y + 10 + (20 * (statIndex + 1)) - (2 * statIndex) + 18,
              Graphics.TOP | Graphics.LEFT);
        } else {
          g.setClip(
              5 - hsArrowsData[2], y + 1 - hsArrowsData[3] + 5,
              hsArrowsData[0], hsArrowsData[1]);
          g.drawImage(hsArrowsImage, 5, y + 1 - hsArrowsData[3] + 5, Graphics.TOP | Graphics.LEFT);
          g.setClip(
              235 - hsArrowsData[6], y + 1 - hsArrowsData[7] + 5,
              hsArrowsData[4], hsArrowsData[5]);
          g.drawImage(
              hsArrowsImage, 235 - hsArrowsData[6] - hsArrowsData[4],
              y + 1 - hsArrowsData[7] + 5, Graphics.TOP | Graphics.LEFT);
          g.setClip(0, 0, 240, 300);
          barWidth = 14;
        }
        // y moves down 10 to the rows of stat names and bars.
        y += 10;
        g.setColor(0x0, 0x88, 0xbb);
        for (int i = 0; i < 3; i++)
          drawEntry(
              g, getEntryValue(6, i), 1 * 3, y + 24 * (i + 1) -
              i * 2 * 2, Graphics.TOP | Graphics.LEFT);

        // Each bar has 10 cells: blue for base plus offset, green for bought upgrades, and grey
        // for the rest. With base 6, offset 1 and 2 upgrades that is 7 blue, 2 green and 1 grey.
        for (int stat = 0; stat < 3; stat++) {
          int filled;
          if (33 == type) {
            byte baseStat = statsData[28 + 4 * horseIndex + stat];
            filled = baseStat + RaceCanvas.horseOffsets[stat];
          } else {
            byte baseStat = statsData[28 + 4 * slotValues[0] + stat];
            filled = baseStat + RaceCanvas.horseOffsets[stat];
          }
          // Bar rows start 24 pixels apart and move up 4 per row, matching the stat-name rows.
          int barY = y + 24 * (stat + 1) - (stat * 3) + 9 - stat;
          g.setColor(0x0, 0x88, 0xbb);
          int bar;
          for (bar = 0; bar < filled; bar++)
            g.fillRect(x + (bar * (barWidth + 1)) + 40, barY, barWidth, 15);

          g.setColor(0x0, 0xc8, 0x0);
          for (bar = filled; bar < filled + statUpgrades[stat]; bar++)
            g.fillRect(x + (bar * (barWidth + 1)) + 40, barY, barWidth, 15);

          g.setColor(0xbd, 0xce, 0xdf);
          for (bar = filled + statUpgrades[stat]; bar < 10; bar++)
            g.fillRect(x + (bar * (barWidth + 1)) + 40, barY, barWidth, 15);

        }

        if (17 == type) {
          g.setColor(0x0, 0x88, 0xbb);
          // styleOrder maps slot 0's index 0..3 to 0,1,2,1; a larger index would overrun it.
          RaceCanvas.runningStyle = styleOrder[slotValues[0]];
          drawEntry(
              g, getEntryValue(6, 3), 1 * 3, y + 96 - 9 * 2 + 40,
              Graphics.TOP | Graphics.LEFT);
          drawEntry(
              g, getEntryValue(6, 4 + RaceCanvas.runningStyle), 1 * 3,
              y + 120 - 12 * 2 + 50, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font0);
        handled = 1;
        break;
      }
      // Draws every text of list 7 centred, 22 pixels apart, and still lets renderScreen draw the
      // entry.
      case 18:
        g.setFont(fonts[0]);
        g.setColor(0x0, 0x88, 0xbb);
        y += 20;
        for (int i = 0; i < getEntryCount(7); i++) {
          drawEntry(
              g, getEntryValue(7, i), 120, y + (22 * i), Graphics.TOP | Graphics.HCENTER);
        }
        break;
      // Colour picker: five swatches around colourIndex with bars marking the middle one, and the
      // rider figure from head, cap, body and sleeve images in their chosen colours.
      case 19: {
        Font font0 = g.getFont();
        g.setFont(fonts[0]);
        g.setColor(0xbd, 0xce, 0xdf);
        g.fillRect(0, y, 240, 26);
        g.setClip(
            5 - hsArrowsData[2], y + 1 - hsArrowsData[3] + 5,
            hsArrowsData[0], hsArrowsData[1]);
        g.drawImage(hsArrowsImage, 5, y + 1 - hsArrowsData[3] + 5, Graphics.TOP | Graphics.LEFT);
        g.setClip(
            235 - hsArrowsData[6], y + 1 - hsArrowsData[7] + 5,
            hsArrowsData[4], hsArrowsData[5]);
        g.drawImage(
            hsArrowsImage, 235 - hsArrowsData[6] - hsArrowsData[4],
            y + 1 - hsArrowsData[7] + 5, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 300);
        y += 20;
        g.setGrayScale(0x0);
        g.fillRect(174, y + 56 + 30 - 12 - 5, 40, 4);
        g.fillRect(174, y + 56 + 30 + 8 - 5, 40, 4);
        g.fillRect(180, y + 30 - 5, 28, 112);
        // five colour swatches centred on the current colour, wrapping round
        for (int k = -2; k <= 2; k++) {
          int swatch;
          // Indexes wrap by 5; with colourIndex 0 the swatches are 3, 4, 0, 1 and 2.
          if ((colourIndex + k) < 0)
            swatch = colourIndex + k + 5;
          else if ((colourIndex + k) > 4)
            swatch = colourIndex + k - 5;
          else
            swatch = colourIndex + k;

          g.setColor(
              colours[3 * swatch], colours[3 * swatch + 1], colours[3 * swatch + 2]);
          g.fillRect(184, y + 2 + 30 + (k + 2) * 22 - 5, 20, 20);
        }
        // Every redraw stores the current colour for the part in slot 0, so the figure shows it at
        // once.
        RaceCanvas.spriteIndices[slotValues[0]] = colourIndex;
        int figureX = 30 * 1 + 15;
        int figureY = 110;
        g.drawImage(
            headImage, (figureX - 10) * 1 + 8 + 4 - 3, (figureY - 55) * 2 + 4,
            Graphics.TOP | Graphics.LEFT);
        g.drawImage(
            sleeves[0][RaceCanvas.spriteIndices[0]], (figureX - 13) * 1 + 6 + 4 - 3,
            (figureY - 61) * 2 + 3, Graphics.TOP | Graphics.LEFT);
        g.drawImage(
            sleeves[1][RaceCanvas.spriteIndices[1]], (figureX - 16) * 1,
            (figureY - 47) * 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(
            sleeves[2][RaceCanvas.spriteIndices[2]], (figureX - 23) * 1 - 2,
            (figureY - 39) * 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(font0);
        handled = 1;
        break;
      }
      // RaceCanvas message 0 when a training session is left, otherwise 10.
      case 20:
        if (trainingSessions > 0)
          RaceCanvas.drawMessage(g, 0, 0);
        else
          RaceCanvas.drawMessage(g, 0, 10);

        handled = 1;
        break;
      // Three lines of list 8 starting at 0 (mode 1) or 6 for courses 0..5, or at 3 in the large
      // font for course 6.
      case 22: {
        int rowY = y + 48 + 8 * 2;
        int line;
        if (selectedCourse < 6) {
          g.setFont(fonts[0]);
          if (1 == menuMode)
            line = 0;
          else
            line = 6;

        } else {
          g.setFont(fonts[2]);
          line = 3;
        }
        for (int i = 0; i < 3; i++) {
          int text = getEntryValue(8, line);
          g.setColor(0x0, 0x88, 0xbb);
          drawEntry(
              g, text, 121, rowY + (28 * i), Graphics.TOP | Graphics.HCENTER);
          line++;
        }

        handled = 1;
        break;
      }
      case 23: {
        g.setColor(0x0, 0x88, 0xbb);
        y -= 21;
        String name = "";
        for (int i = 0; i < playerName.length; i++)
          if (playerName[i] != '*')
            name += playerName[i];
        g.setClip(0, 0, 240, 300);

        if ((1 == menuMode) && (phase > 0)) {
          int line = 0;
          int lineTotal = 0;
          if (racePlaced) {
            if ((selectedCourse < 5) ||
                ((selectedCourse == 5) && (!RaceCanvas.newCourseOpened))) {
              line = 2;
              if (RaceCanvas.newCourseOpened)
                lineTotal = 5;
              else
                lineTotal = 1;
              g.drawString(
                  name, 120, y + 20 + 105, Graphics.TOP | Graphics.HCENTER);
            } else if (selectedCourse == 5) {
              y -= 20;
              g.drawString(
                  name, 120, y + 20 + 100, Graphics.TOP | Graphics.HCENTER);
              line = 7;
              lineTotal = 7;
            } else if (selectedCourse == 6) {
              // In phase 1 of course 6 the text moves up one pixel each time it is drawn, under
              // the winner image and clipped below it.
              if (1 == phase) {
                line = 14;
                lineTotal = 18;
                animCounter--;
                y += 150 + animCounter;
                g.drawImage(
                    winnerImage, 0, headers.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
                g.setClip(
                    0, headers.getHeight() + winnerImage.getHeight() + 1,
                    240, 300 - (winnerImage.getHeight()) - 60);
                g.drawString(
                    name, 120, y + 20 + 100, Graphics.TOP | Graphics.HCENTER);
              } else if (2 == phase) {
                y = -20;
                line = 32;
                lineTotal = 8;
              }
            }
          } else {
            if (selectedCourse < 6) {
              if (coursesUnlocked > selectedCourse + 1) {
                y += 10;
                line = 40;
                lineTotal = 2;
              } else {
                y += 10;
                line = 42;
                lineTotal = 2;
                g.drawString(
                    name, 120, y + 20 + 20, Graphics.TOP | Graphics.HCENTER);
              }
            } else if (selectedCourse == 6) {
              y += 10;
              line = 44;
              lineTotal = 6;
              g.drawString(
                  name, 120, y + 20 + 20, Graphics.TOP | Graphics.HCENTER);
            }
          }
          // A case that sets no lines draws none.
          for (int i = 0; i < lineTotal; i++) {
            drawEntry(
                g, getEntryValue(11, line), 120, y + (24 * (4 + i)), Graphics.TOP | Graphics.HCENTER);
            line++;
          }

        }
        handled = 1;
        break;
      }
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31: {
        // slot is 0..7 for types 24..31. The player's place shows the horse name in red, and other
        // places show rival names picked in loadAssets.
        int slot = type - 24;
        // Slots above 7 minus fallerCount are left blank.
        if ((0 == phase) && (slot <= 7 - RaceCanvas.fallerCount)) {
          g.setClip(0, 0, 240, 300);
          y -= 10;
          int label;
          if (slot + 1 == finishPlace) {
            label = getEntryValue(1, horseIndex);
            g.setColor(0xff, 0x0, 0x0);
          } else {
            label = getEntryValue(2, pickedIndexes[slot]);
            g.setColor(0x0, 0x88, 0xbb);
          }
          g.setFont(fonts[0]);
          g.drawString(
              "" + (slot + 1), x - 10, y, Graphics.TOP | Graphics.LEFT);
          drawEntry(
              g, label, 14 * 1 + 20, y, Graphics.TOP | Graphics.LEFT);
        }
        handled = 1;
        break;
      }
      // Draws every text of list 9 centred, 24 pixels apart.
      case 36:
        g.setColor(0x0, 0x88, 0xbb);
        for (int i = 0; i < getEntryCount(9); i++)
          drawEntry(
              g, getEntryValue(9, i), 120, y + 24 * i, Graphics.TOP | Graphics.HCENTER);
        handled = 1;
        break;
      default:
        break;
    }
    return handled;
  }

  /**
   * Save values are big-endian, unlike the little-endian menu data.
   */
  private static int readBigEndianInt(byte[] src, int offset) {
    return ((src[offset + 0] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16) |
        ((src[offset + 2] & 0xFF) << 8) | ((src[offset + 3] << 0) & 0xFF);
  }

  /**
   * Returns the offset just past the four bytes written, so calls can be chained.
   */
  private static int writeBigEndianInt(byte[] dst, int offset, int value) {
    dst[offset + 0] = (byte) ((value >> 24) & 0xFF);
    dst[offset + 1] = (byte) ((value >> 16) & 0xFF);
    dst[offset + 2] = (byte) ((value >> 8) & 0xFF);
    dst[offset + 3] = (byte) ((value >> 0) & 0xFF);
    return offset + 4;
  }

  /**
   * Always reads exactly ten bytes, matching writeChars and playerName.
   */
  private static char[] readChars(byte[] src, int offset) {
    char[] result = new char[10];
    for (int i = 0; i < 10; i++) {
      result[i] = (char) (src[offset] & 0xFF);
      offset++;
    }

    return result;
  }

  /**
   * source must hold at least ten chars; the result is the offset after them.
   */
  private static int writeChars(byte[] dst, int offset, char[] source) {
    for (int i = 0; i < 10; i++) {
      dst[offset] = (byte) (source[i] & 0xFF);
      offset++;
    }

    return offset;
  }

  /**
   * Fields must follow saveGame's order: horseIndex, name flag, best places, coursesUnlocked, 3
   * offsets, trainingSessions, 10 name chars, 3 sprite indices, soundFlag; offsets and name are only
   * read back when the flag is set.
   */
  private static int loadSave() {
    RecordStore rs = null;
    int offset = 0;
    try {
      // With create false a missing store throws, and the catch leaves the reset values in place.
      rs = RecordStore.openRecordStore("grandNational", false);
      byte[] data = new byte[1024];
      // saveGame keeps a single record, so the first enumerated one is the save.
      int recordId = rs.enumerateRecords(null, null, false).nextRecordId();
      rs.getRecord(recordId, data, 0);
      horseIndex = readBigEndianInt(data, offset);
      offset += 4;
      // The name flag byte decides whether the offsets and name that follow are used or skipped.
      if ((data[offset] & 0xFF) == 0)
        nameEntered = false;
      else
        nameEntered = true;

      offset += 1;
      for (int i = 0; i < bestPlaces.length; i++) {
        bestPlaces[i] = readBigEndianInt(data, offset);
        offset += 4;
      }

      coursesUnlocked = readBigEndianInt(data, offset);
      offset += 4;
      // Offsets start at zero and stay that way when no name was saved.
      RaceCanvas.horseOffsets = new int[3];
      if (nameEntered) {
        for (int i = 0; i < RaceCanvas.horseOffsets.length; i++) {
          RaceCanvas.horseOffsets[i] = readBigEndianInt(data, offset);
          offset += 4;
        }

      } else {
        offset += 3 * 4;
      }
      trainingSessions = readBigEndianInt(data, offset);
      offset += 4;
      playerName = new char[10];
      if (nameEntered) {
        playerName = readChars(data, offset);
        offset += 10;
      } else
        offset += 10;

      // Colours are read into the existing array; with none allocated their 12 bytes are skipped.
      if (RaceCanvas.spriteIndices != null) {
        for (int i = 0; i < RaceCanvas.spriteIndices.length; i++) {
          RaceCanvas.spriteIndices[i] = readBigEndianInt(data, offset);
          offset += 4;
        }

      } else {
        offset += 3 * 4;
      }
      soundFlag = readBigEndianInt(data, offset);
      offset += 4;
    } catch (Exception e) {
    }
    // 1 when the store opened, even if reading failed part way; 0 when there was no store.
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
      return 1;
    } else
      return 0;
  }

  /**
   * Writes the save as one 1024-byte record with big-endian ints: horseIndex at 0, name flag at 4,
   * seven best places from 5, coursesUnlocked at 33, offsets from 37, trainingSessions at 49, name
   * at 53, colours from 63, soundFlag at 75, so 79 bytes are used.
   */
  public static void saveGame() {
    RecordStore rs = null;
    int offset = 0;
    System.gc();
    byte[] data = new byte[1024];
    offset = writeBigEndianInt(data, offset, horseIndex);
    if (nameEntered)
      data[offset] = 1;
    else
      data[offset] = 0;

    offset += 1;
    for (int i = 0; i < bestPlaces.length; i++)
      offset = writeBigEndianInt(data, offset, bestPlaces[i]);

    offset = writeBigEndianInt(data, offset, coursesUnlocked);
    if (nameEntered) {
      for (int i = 0; i < RaceCanvas.horseOffsets.length; i++) {
        offset = writeBigEndianInt(data, offset, RaceCanvas.horseOffsets[i]);
      }
    } else {
      // Without a name the offsets' 12 bytes stay zero, keeping later fields where loadSave reads
      // them.
      offset += 3 * 4;
    }

    offset = writeBigEndianInt(data, offset, trainingSessions);
    if (playerName != null)
      offset = writeChars(data, offset, playerName);

    if (RaceCanvas.spriteIndices != null) {
      for (int i = 0; i < RaceCanvas.spriteIndices.length; i++) {
        offset = writeBigEndianInt(data, offset, RaceCanvas.spriteIndices[i]);
      }

    } else {
      offset += 3 * 4;
    }
    offset = writeBigEndianInt(data, offset, soundFlag);
    try {
      // The old store is deleted first so that the new one holds only this record; a missing store
      // is ignored.
      RecordStore.deleteRecordStore("grandNational");
    } catch (Exception e) {
    }
    try {
      rs = RecordStore.openRecordStore("grandNational", true);
      rs.addRecord(data, 0, 1024);
    } catch (Exception e) {
    }
    if (rs != null)
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      }
  }

  private static Image scrollIndicator;

  private static Image strengthArrows;

  private static Image headImage;

  private static Image lockImage;

  private static Image winnerImage;

  private static Image charsImage;

  private static Image spareImage;

  private static byte[] hsArrowsData;

  private static byte rawImage[];

  private static byte charsData[];

  private static byte arrowsData[];

  public static byte[] statsData;

  public static int[] choices;

  /**
   * 0 still, 1 and 2 the two reel directions set by handleKey on screen 11.
   */
  private static int slideDirection;

  /**
   * Reel position in screen pixels, moved and snapped by paintScreen case 15.
   */
  private static int slidePosition;

  /**
   * Course shown on the reel, 0..6, wrapping at both ends.
   */
  private static int reelIndex;

  private static boolean ready;

  private static int colourIndex;

  /**
   * Result stage: 0 before the result text, then 1, and 2 only after course 6 was placed.
   */
  private static int phase;

  /**
   * Name-grid cell under the cursor, kept within 10..39 by handleKey.
   */
  private static int charIndex;

  private static int[] selectionIndexes;

  /**
   * Eight distinct indexes into list 2, one rival name per finishing place.
   */
  private static int[] pickedIndexes;

  private static int startTime;

  private static int listTop;

  private static int listMid;

  private static int listBottom;

  private static int listHeight;

  public static int menuMode;

  public static int rivalCount;

  public static int selectedCourse;

  private static int statIndex;

  /**
   * Stat points bought on the upgrade screen, 10 credits each, not yet added to horseOffsets.
   */
  private static int statUpgrades[];

  public static int horseIndex;

  /**
   * Seven saved values, one per course, all starting at 50.
   */
  public static int[] bestPlaces = {50, 50, 50, 50, 50, 50, 50};

  public static boolean racePlaced;

  /**
   * 1-based place of the player's horse, compared with slot + 1 when drawing results.
   */
  public static int finishPlace;

  public static int credits;

  public static boolean nameEntered;

  public static int coursesUnlocked;

  public static int trainingSessions;

  /**
   * Ten slots with '*' marking an empty one; the name ends at the first '*'.
   */
  private static char playerName[];

  /**
   * Bit 0 is the sound on/off option of screen 3.
   */
  public static int soundFlag;

  /**
   * Decremented each time the course 6 result text is drawn, which moves it up.
   */
  private static int animCounter;

}
