/*
 * Runs a full-screen game canvas. runScreen loops frame by frame: it steps the current screen
 * object, advances the bottom-bar and corner-tile slide animations, then asks for a repaint and
 * blocks until paint has finished. Key and pointer callbacks on the event thread OR bits into
 * pending masks under the canvas lock, and updateKeys turns these into per-frame held and pressed
 * sets for heldKeys and pressedKeys. paint draws either a loading bar or the screen, the bar, the
 * tiles, the debug overlay and the high-score layers, nesting clip rectangles on an int stack.
 * start must run first, because it creates the single instance that the loop, repaintAndWait and
 * setScreenMode use.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Only start calls the private constructor, and nearly all state is static, so the class acts as
 * one shared canvas.
 */
final class GameScreen extends GameCanvas implements CommandListener {
  /**
   * Commands are ignored; all input arrives through the key and pointer callbacks below.
   */
  public final void commandAction(Command c, Displayable d) {}

  static Main midlet;
  static int centerX, centerY;

  /**
   * Three rows of ten descending scores. tableIndex picks the row, and highNames holds the
   * matching names in the same positions.
   */
  public static int[][] scoreTable = {
    { 20000, 19000, 18000, 17000, 16000, 15000, 14000, 13000, 12000, 11000 },
    { 25000, 24000, 23000, 22000, 21000, 20000, 19000, 18000, 17000, 16000 },
    { 30000, 29000, 28000, 27000, 26000, 25000, 24000, 23000, 22000, 21000 }
  };
  public static String[][] highNames = {
    { "", "", "", "", "", "", "", "", "", "" },
    { "", "", "", "", "", "", "", "", "", "" },
    { "", "", "", "", "", "", "", "", "", "" }
  };
  /**
   * The rank at which the soft-left branch of name entry inserts a new name.
   */
  public static int selectedSlot = 0;
  public static int tableIndex = 1;

  static final short[] boundsRect = new short[4];

  // Bits of the key masks
  private static final int KEY_CLEAR = 524288;
  private static final int KEY_STAR = 131072;
  private static final int KEY_POUND = 65536;
  /**
   * Digits take bits 20 to 29 in order, so KEY_0 << n is the flag of digit n; for example KEY_5 is
   * KEY_0 << 5.
   */
  private static final int KEY_0 = 1048576;
  private static final int KEY_1 = 2097152;
  private static final int KEY_2 = 4194304;
  private static final int KEY_3 = 8388608;
  private static final int KEY_4 = 16777216;
  private static final int KEY_5 = 33554432;
  private static final int KEY_6 = 67108864;
  private static final int KEY_7 = 134217728;
  private static final int KEY_8 = 268435456;
  private static final int KEY_9 = 536870912;
  private static final int KEY_RSK = 262144;
  /**
   * These values equal the GameCanvas *_PRESSED bits. Every constant here is a distinct single
   * bit, so flags can be ORed together and tested one at a time.
   */
  private static final int FIRE = 256;
  private static final int UP = 2;
  private static final int DOWN = 64;
  private static final int LEFT = 4;
  private static final int RIGHT = 32;
  static final int GAME_A = 512;
  static final int GAME_B = 1024;
  private static GameScreen instance = null;
  static int width, height;

  /**
   * The canvas size read once in start, used by pointerPressed to find the soft-key corners.
   */
  public static int canvasWidth, canvasHeight;
  /**
   * The play area in pixels. setScreenMode makes width equal screenWidth, so the area starts at
   * 0,0 and covers the whole screen.
   */
  static int areaX, areaY, areaRight, areaBottom;

  /**
   * Counts ints, not entries, and moves in steps of four (x, y, width, height).
   */
  private static int clipStackTop;
  static int clipX, clipY, clipRight, clipBottom, clipWidth, clipHeight;

  private static int[] clipStack;
  private static int screenWidth, screenHeight, rawWidth, rawHeight;
  /**
   * The viewport in the units returned by MathUtil.toFixed. The *Map* fields are the same edges
   * converted back with MathUtil.toPixel.
   */
  private static int focusX, focusY, focusW, focusH, focusRight, focusBottom, focusCenterX, focusCenterY;
  private static int focusMapX, focusMapY, focusRightMapped, focusBottomMapped;
  /**
   * Holds the paint start timestamp first, then is replaced by the milliseconds spent up to the
   * clear.
   */
  private long paintStartTime = 0;
  static MathUtil pendingScreen;
  private static boolean initialized;
  /**
   * The bounds of the last widget passed to attachToWidget, or all zero.
   */
  private static int cursorFrame, targetX, targetY, targetRight, targetBottom, targetW, targetH;
  /**
   * A progress value of -1 means no loading bar. A popupY of -1 draws the plain bar at the centre;
   * otherwise popupY is half the height of the popup band.
   */
  private static int progress, progressMax, pendingIndex, popupY, popupHeight;
  private static boolean popupShown;
  private static boolean progressCancelable;
  static MathUtil currentScreen;
  /**
   * keysHeld, keysReleasedMask and keysPressedMask are written by the callbacks. keysHeldPrev and
   * keysPressed are the per-frame snapshot that updateKeys takes.
   */
  private static int keysHeld, keysReleasedMask, keysPressedMask, keysHeldPrev, keysPressed;
  /**
   * keyRepeatDeadline is a frame count, not milliseconds; lastKeyTime is the frameTime of the
   * previous updateKeys call.
   */
  private static long lastKeyTime, keyRepeatDeadline;
  /**
   * Set to 1 by awaitKey; the next key code is then stored in lastKeyCode and consumed.
   */
  private static int pendingKeyFlag;
  /**
   * Non-null while text input is active; it holds at most 12 characters.
   */
  private static char[] inputBuffer;
  private static int inputLength;
  static String inputText;

  private static int lastKey = 0;
  static int lastKeyCode = 0;
  static boolean keyRepeatEnabled;
  private static Exception lastException = null;
  private static boolean painting;
  /**
   * -1 means idle. Otherwise it counts down once per frame and also sets the shake amplitude in
   * paint.
   */
  private static int vibrateTicks;
  private static boolean debugAllowedFlag;
  private static boolean paused;
  /**
   * While fullPaintFlag is true, every paint does a full paint again (see paint).
   */
  private static boolean needsFullPaint;
  private static boolean fullPaintFlag;
  /**
   * -1 means no clear is pending; layoutScreen sets a colour that the next paint fills once.
   */
  private static int clearColor;
  private static byte screenMode;
  static long frameTime;
  static int frameCount, resizeCount;
  static SpriteSheet sheetA = null, sheetB = null;
  /**
   * textScrollClock drops by 2 on each paint and is reset to 0 by forwardEvent.
   */
  static int textScrollClock, arrowBob, paintCount;
  private static boolean debugOverlay;
  static boolean debugAllowed;
  private static long paintDuration = 0;
  /**
   * Per-slot tile state; slot 0 sits at the bottom-left and slot 1 at the bottom-right. An id of
   * -1 means no tile.
   */
  private static int[] oldTileIds = { -1, -1 }, tileFade = new int[2], tileFromY = new int[2];

  private static int[] tileHiddenY = new int[2], tileShownY = new int[2], tileY = new int[2];

  private static int[] tileX = new int[2], oldTileX = new int[2];

  private static boolean bottomBarShown;
  /**
   * barFade falls from 256 to 0 in steps of 32, so a slide lasts eight frames. barY is the top
   * edge of the bar.
   */
  private static int barFade, barFrom, barY, barTarget;
  /**
   * Outputs of layoutTile, read straight away by setTile.
   */
  private static int layoutX, layoutShownY, layoutHiddenY;
  static int spriteHeight;
  private static int[] tileIds = { -1, -1 };

  /**
   * Keeps the soft-key code of the last corner touch, so pointerReleased releases the same key.
   */
  private static int pendingPointerKey = 0;

  private GameScreen() {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
  }

  /**
   * The first call builds and shows the canvas and resets all state. Later calls, such as resuming
   * from pause, only clear the keys, force a full repaint and make the canvas current again.
   */
  static void start(Main m) {
    if(instance == null) {
      midlet = m;
      width = 0;
      height = 0;
      instance = new GameScreen();
      instance.setFullScreenMode(true);
      canvasWidth = instance.getWidth();
      canvasHeight = instance.getHeight();
      debugOverlay = false;
      debugAllowed = false;
      sheetA = null;
      frameTime = System.currentTimeMillis();
      pendingScreen = null;
      initialized = true;
      cursorFrame = 42;
      progress = -1;
      progressMax = 0;
      pendingIndex = -1;
      popupY = -1;
      popupHeight = -1;
      popupShown = false;
      currentScreen = null;
      inputBuffer = null;
      inputLength = 0;
      inputText = null;
      lastKey = 0;
      pendingKeyFlag = 0;
      lastKeyCode = 0;
      keyRepeatEnabled = false;
      painting = false;
      vibrateTicks = -1;
      debugAllowedFlag = false;
      paused = false;
      needsFullPaint = true;
      fullPaintFlag = true;
      clearColor = 15262410;
      textScrollClock = 0;
      arrowBob = 0;
      paintCount = 0;
      screenMode = -1;
      resizeCount = 0;
      clipStackTop = 0;
      clipStack = new int[20];
      Display disp = Display.getDisplay(midlet);
      instance.setFullScreenMode(true);
      disp.setCurrent(instance);
      // Spins with yields until the display reports the canvas as current; setScreenMode then
      // reads the canvas size.
      while(disp.getCurrent() != instance) {
        Thread.yield();
      }

      Storage.optionFlags[7] = 0;
      setScreenMode(0);

      Storage.optionFlags[1] = 0;
      Storage.optionFlags[2] = 0;

      // Display.vibrate returns false when the device cannot vibrate, and option 3 is then
      // cleared.
      if(!disp.vibrate(0)) {
        Storage.optionFlags[3] = 0;
      }

      layoutScreen();
      // A null widget places the viewport at the origin.
      attachToWidget(null, 17);
    } else {
      resetKeys();
      needsFullPaint = true;
      Display disp;
      if((disp = Display.getDisplay(midlet)).getCurrent() != instance) {
        disp.setCurrent(instance);
      }
    }
  }

  /**
   * Loads the "/all" package and takes its first two objects as sheets. Clearing fullPaintFlag
   * ends the run of full repaints.
   */
  static void loadSharedSprites(int progress) {
    Storage predefArchive = Storage.loadPackage("/all", null, false, progress);
    sheetA = predefArchive.getObject(0);
    sheetB = predefArchive.getObject(1);
    fullPaintFlag = false;
  }

  static void setScreenMode(int newMode) {
    new StringBuffer("setScreenMode(")
      .append(0)
      .append(")")
      .toString();
    screenMode = 0;
    rawWidth = screenWidth = instance.getWidth();
    rawHeight = screenHeight = instance.getHeight();
    if(screenMode == 1 || screenMode == 3) {
      int tmp;
      tmp = screenWidth;
      screenWidth = screenHeight;
      screenHeight = tmp;
    }
    width = screenWidth;
    height = screenHeight;
    // width equals screenWidth, so both offsets are 0. For example, a 240x320 screen gives an area
    // of 0..240 by 0..320 and a centre of 120,160.
    areaX = (screenWidth - width) >> 1;
    areaY = (screenHeight - height) >> 1;
    areaRight = areaX + width;
    areaBottom = areaY + height;
    centerX = (areaX + areaRight) >> 1;
    centerY = (areaY + areaBottom) >> 1;
    layoutScreen();
    resizeCount++;
  }

  /**
   * Forces a full repaint and a clear, fits the viewport to the play area in fixed units, and
   * drops any held keys.
   */
  private static void layoutScreen() {
    needsFullPaint = true;
    clearColor = 15262410;
    setViewport(
      MathUtil.toFixed(areaX),
      MathUtil.toFixed(areaY),
      MathUtil.toFixed(width),
      MathUtil.toFixed(height)
    );
    resetKeys();
  }

  /**
   * Derives the edges and centre from the rectangle. The pixel copies feed mapToScreenX/Y and the
   * clip size used in paint.
   */
  private static void setViewport(int px, int py, int pw, int ph) {
    focusX = px;
    focusY = py;
    focusW = pw;
    focusH = ph;
    focusRight = focusX + focusW;
    focusBottom = focusY + focusH;
    focusCenterX = focusX + focusW / 2;
    focusCenterY = focusY + focusH / 2;
    focusMapX = MathUtil.toPixel(focusX);
    focusMapY = MathUtil.toPixel(focusY);
    focusRightMapped = MathUtil.toPixel(focusRight);
    focusBottomMapped = MathUtil.toPixel(focusBottom);
  }

  /**
   * Stops all sounds and sets flag 512 on MathUtil's current screen, unless that screen has flag
   * 1024.
   */
  static void pause(boolean notifyCurrent) {
    SoundPlayer.stopAllSounds();
    if(
      MathUtil.currentScreen != null &&
      !MathUtil.currentScreen.hasFlag(1024)
    ) {
      MathUtil.currentScreen.setFlag(512, true);
    }
  }

  /**
   * Sets paused, so keyPressed waits for the left soft key and paint draws the pause screen.
   */
  protected final void hideNotify() {
    paused = true;
    pause(true);
  }

  protected final void showNotify() {}

  static void attachToWidget(MathUtil sw, int flags) {
    if(sw != null) {
      targetX = sw.getX();
      targetY = sw.getY();
      targetW = sw.getWidth();
      targetH = sw.getHeight();
      targetRight = targetX + targetW;
      targetBottom = targetY + targetH;
      // Alignment is always centred horizontally, anchored at the top
      int align = 17;
      int anchorX = targetX;
      int anchorY = targetY;
      if((align & 1) != 0) {
        // Bit 1 of align centres the widget in the viewport. For example, targetX 100, targetW 60
        // and focusW 40 give anchorX 100 + 30 - 20 = 110.
        anchorX = targetX + (targetW >> 1) - (focusW >> 1);
      } else if((align & 8) != 0) {
        anchorX = targetX + targetW - focusW;
      }
      if((align & 2) != 0) {
        anchorY = targetY + (targetH >> 1) - (focusH >> 1);
      } else if((align & 32) != 0) {
        anchorY = targetY + targetH - focusH;
      }
      setViewport(anchorX, anchorY, focusW, focusH);
    } else {
      // Clears the target and keeps the viewport size, with its corner at 0,0.
      targetX = targetY = targetW = targetH = targetRight = targetBottom = 0;
      setViewport(0, 0, focusW, focusH);
    }
  }

  /**
   * Blocks until the screen sets flag 1 or the timeout passes; a timeoutMs of zero or less means
   * no timeout. The previous current screen is restored at the end, so calls can nest.
   */
  static void runScreen(
    MathUtil screen,
    int frameBudget,
    int maxFrames,
    int timeoutMs
  ) {
    MathUtil prevScreen = currentScreen;
    long deadline = timeoutMs;
    if(deadline > 0) {
      deadline += System.currentTimeMillis();
    }
    currentScreen = screen;
    // Clears flag 3; paint skips drawing the screen while that flag is set.
    screen.setFlag(3, false);
    while(!screen.hasFlag(1)) {
      frameTime = System.currentTimeMillis();
      if(deadline > 0 && frameTime > deadline) {
        break;
      }
      // With subSteps fixed at 0, the body runs once per frame.
      for(int subSteps = 0, i = subSteps; i < subSteps + 1; i++) {
        // keyPressed and keyReleased hold the canvas's lock, so the masks are taken under it too.
        synchronized(instance) {
          updateKeys();
        }
        // While paused nothing updates, but the repaint below still runs, so the pause screen is
        // drawn.
        if(paused == false) {
          if(barFade > 0) {
            if((barFade -= 32) < 0) {
              barFade = 0;
            }
            int easedFade = (barFade == 256 ? 256 : MathUtil.ease(barFade));
            if(easedFade == 0) {
              barFade = 0;
            }
            int fromY = barFrom;
            int toY = barTarget;
            if(barY != toY) {
              // easedFade weights the start point, so the bar reaches toY as the fade drops to 0.
              // For example, with an eased value of 128, from 300 and to 280, barY is (38400 +
              // 35840) >> 8 = 290.
              barY = (fromY * easedFade + toY * (256 - easedFade)) >> 8;
            }
          }
          int tileSlot = 0;
          while(tileSlot < tileIds.length) {
            // A tileFade of 512 runs two phases of eight frames each. Above 256 the value moves
            // from tileFromY to tileHiddenY while paint draws the old tile. From 256 to 0 it
            // moves from tileHiddenY to tileShownY with the new tile.
            if(tileFade[tileSlot] > 0) {
              // 32 per frame, so a fade of 512 lasts 16 frames and a fade of 256 lasts eight.
              tileFade[tileSlot] -= 32;
              if(tileFade[tileSlot] < 0) {
                tileFade[tileSlot] = 0;
              }
              if(tileFade[tileSlot] > 256) {
                int easedOld = tileFade[tileSlot] - 256;
                // If the curve yields 0 before the first phase ends, the value snaps to
                // tileHiddenY and the second phase starts at 256.
                if((easedOld = (easedOld == 256 ? 256 : MathUtil.ease(easedOld))) == 0) {
                  tileY[tileSlot] = tileHiddenY[tileSlot];
                  tileFade[tileSlot] = 256;
                } else {
                  tileY[tileSlot] = (
                    (tileFromY[tileSlot] * easedOld) +
                    (tileHiddenY[tileSlot] * (256 - easedOld))
                  ) >> 8;
                }
              } else {
                int easedNew = tileFade[tileSlot];
                easedNew = (easedNew == 256 ? 256 : MathUtil.ease(easedNew));
                tileY[tileSlot] = (
                  (tileHiddenY[tileSlot] * easedNew) +
                  (tileShownY[tileSlot] * (256 - easedNew))
                ) >> 8;
              }
            }
            tileSlot++;
          }
          // frameCount is the clock for key repeat in updateKeys.
          frameCount++;
          SoundPlayer.tick();
          if(currentScreen != null) {
            currentScreen.update();
            if(currentScreen.checkState(16, 1)) {
              // Any of these keys sets state 1, which ends the loop below.
              if((keysPressed & (KEY_5 | GAME_A | FIRE)) != 0) {
                currentScreen.setFlag(1, true);
              }
            }
          }
          // Counts vibrateTicks down once per frame; when it drops below 0, vibrate(0) stops the
          // vibration.
          if(
            vibrateTicks >= 0 &&
            --vibrateTicks < 0
          ) {
            Display.getDisplay(midlet).vibrate(0);
          }
          // Star toggles the overlay only when debugAllowed is set; otherwise it forces the
          // overlay off.
          if(
            (
              currentScreen == null ||
              currentScreen != MathUtil.currentScreen ||
              debugOverlay
            ) &&
            (keysPressed & KEY_STAR) != 0
          ) {
            debugOverlay = debugAllowed && !debugOverlay;
          }
        }
      }
      // Waits out the rest of the frame budget. For example, a budget of 50 ms with 12 ms used
      // sleeps 38 ms (never less than 5) and then waits for paint.
      repaintAndWait(
        true,
        frameBudget - (System.currentTimeMillis() - frameTime)
      );
    }
    // Flag 2 marks the screen as finished for its caller.
    screen.setFlag(2, true);
    currentScreen = prevScreen;
  }

  /**
   * A negative amount throws and zero does nothing. On the first non-zero step after
   * beginProgress, while progress is 0, it may play a track and, if the menu is loaded, set up and
   * draw the popup, clear the tiles and sync storage. It returns the amount as given, not as
   * clamped.
   */
  static int advanceProgress(int amount) {
    if(amount < 0) {
      throw new IllegalArgumentException("progress bogus");
    }
    if(amount != 0) {
      if(progress == 0) {
        if(progressCancelable) {
          SoundPlayer.playTrack(-1, 2);
        }
        if(MainMenu.isMenuLoaded()) {
          popupHeight = 14;
          if(popupShown = TextRenderer.isLocaleLoaded()) {
            // For example, a text height of 16 makes popupHeight 14 + (26 >> 1) = 27.
            popupHeight += ((TextRenderer.heightOf(1) +
            10) >> 1);
          }
          popupY = popupHeight;
          repaintAndWait(true, 40);
          clearTiles();
          Storage.synchronizeData();
        }
      }
      if((progress += amount) > progressMax) {
        progress = progressMax;
      }
      repaintAndWait(true, 0);
    }
    return amount;
  }

  /**
   * Sets the bar length to two thirds of the play width, for example 160 for a width of 240, and
   * returns it so callers can size their steps.
   */
  static int beginProgress(boolean cancelable) {
    progress = 0;
    progressMax = (width << 1) / 3;
    progressCancelable = cancelable;
    return progressMax;
  }

  /**
   * Fills any remaining progress so the bar shows full, pauses 30 ms, then hides the bar with -1.
   */
  static void endProgress(boolean cancelled, boolean forced) {
    if(progress > 0) {
      advanceProgress(progressMax - progress);
      try {
        Thread.sleep(30);
      } catch(InterruptedException ie) {}
    }
    progress = -1;
  }

  /**
   * Draws an 8-pixel frame progressMax + 2 wide, centred on centerX, with inside it fillW filled
   * pixels, a one-pixel gap and a black rest. For example, with max 160, centre 120 and fill 60,
   * the frame starts at 39, the fill covers 40..99 and the black runs from 101 to 200.
   */
  private static void drawProgressBar(Graphics g, int yPos, int fillW) {
    int totalW = progressMax + 2;
    int startX = centerX - (totalW >> 1);
    g.setColor(4144959);
    g.fillRect(startX, yPos, totalW, 8);
    startX++;
    yPos++;
    totalW -= 2;
    g.setColor(0x555555);
    g.fillRect(startX, yPos, fillW, 6);
    startX = startX + (fillW + 1);
    totalW -= fillW + 1;
    g.setColor(0);
    g.fillRect(startX, yPos, totalW, 6);
  }

  /**
   * Acts only on a change. With animate set, the bar slides from barY over eight frames; otherwise
   * it moves at once.
   */
  static void setBottomBar(boolean on, boolean animate) {
    if(bottomBarShown != on) {
      bottomBarShown = on;
      int newTarget = 0;
      if(on) {
        // Shown means the bar's height above the area bottom; hidden puts the bar at the bottom
        // edge, where paint skips it because barY is not above clipBottom.
        newTarget = areaBottom - MainMenu.getBottomBarHeight();
      } else {
        newTarget = areaBottom;
      }
      if(animate) {
        barFrom = barY;
        barTarget = newTarget;
        barFade = 256;
      } else {
        barY = newTarget;
        barFade = 0;
      }
    }
  }

  /**
   * Corner 0 is bottom-left and 1 is bottom-right; 2 becomes 3 (top-left) and any other value
   * becomes 2 (top-right). Hidden Y lies just past the area edge. For example, with a bottom of
   * 320 and a height of 20, shown is 300 and hidden is 320.
   */
  private static void layoutTile(
    int corner,
    int pixelW,
    int pixelH,
    int offsetX,
    int offsetY
  ) {
    boolean landscape = rawWidth > rawHeight;
    byte normCorner = -1;
    if(corner == 0) {
      normCorner = 0;
    } else if(corner == 1) {
      normCorner = 1;
    } else if(corner == 2) {
      normCorner = 3;
    } else {
      normCorner = 2;
    }
    if(normCorner < 2) {
      layoutX = normCorner == 1 ? areaRight - pixelW : areaX;
      layoutShownY = areaBottom - pixelH;
      layoutHiddenY = areaBottom;
    } else {
      layoutX = normCorner == 2 ? areaRight - pixelW : areaX;
      layoutShownY = areaY;
      layoutHiddenY = areaY - pixelH;
    }
  }

  /**
   * Reads the height entry of sheetA's frame rectangle, so loadSharedSprites must run first.
   */
  static void readSpriteHeight() {
    spriteHeight = sheetA.frameRect[3];
  }

  /**
   * Ids of 0 or more are text messages sized by TextRenderer. Negative ids are sized from sheetA's
   * frame, so the sheet must be loaded.
   */
  static void setTile(int slot, int id) {
    if(tileIds[slot] != id) {
      oldTileIds[slot] = tileIds[slot];
      // The previous x is copied out before tileX is overwritten below, so paint can keep
      // drawing the old tile at its old place.
      oldTileX[slot] = tileX[slot];
      tileIds[slot] = id;
      int corner = slot == 0 ? 0 : 1;
      if(tileIds[slot] >= 0) {
        layoutTile(
          corner,
          TextRenderer.widthOf(tileIds[slot]),
          TextRenderer.heightOf(tileIds[slot]),
          0,
          0
        );
      } else {
        layoutTile(corner, sheetA.frameRect[2], sheetA.frameRect[3], 0, 0);
      }
      tileX[slot] = layoutX;
      tileShownY[slot] = layoutShownY;
      tileHiddenY[slot] = layoutHiddenY;
      // With no previous tile, the new one starts hidden and slides in over eight frames.
      // Otherwise 512 first slides the old tile out from its current y, then brings the new one
      // in.
      if(oldTileIds[slot] == -1) {
        tileY[slot] = tileHiddenY[slot];
        tileFromY[slot] = tileHiddenY[slot];
        tileFade[slot] = 256;
      } else {
        tileFromY[slot] = tileY[slot];
        tileFade[slot] = 512;
      }
    }
  }

  /**
   * Tiles vanish at once; their positions and fades are left as they are.
   */
  private static void clearTiles() {
    for(int i = 0; i < tileIds.length; i++) {
      tileIds[i] = oldTileIds[i] = -1;
    }
  }

  /**
   * Shows an error alert and then blocks the calling thread.
   */
  static void showError(String msg) {
    Alert alert = new Alert(null, msg, null, AlertType.ERROR);
    // The caller is then blocked for 20 seconds.
    alert.setTimeout(Alert.FOREVER);
    Display d = Display.getDisplay(midlet);
    d.setCurrent(alert);
    try {
      Thread.sleep(20000);
    } catch(InterruptedException ie) {}
  }

  /**
   * Vibrates only when option 3 is selectable.
   */
  static void vibrate(int ms) {
    if(Storage.isSelectable(3)) {
      Display.getDisplay(midlet).vibrate(ms);
    }
  }

  /**
   * Passes the event to the running screen, if any, and restarts the text scroll clock.
   */
  static void forwardEvent(int type, int arg0, int arg1) {
    if(currentScreen != null) {
      currentScreen.handleCommand(type, arg0, arg1);
    }
    textScrollClock = 0;
  }

  // Touches in the bottom corners act as the soft keys
  protected final void pointerPressed(int x, int y) {
    // The corner squares are 40 pixels, and the comparisons are strict, so the edge rows and
    // columns do not count. The left corner sends -6 and the right corner -7; touches elsewhere
    // are ignored.
    int softkeyHeight = 40;
    if(
      x > 0 &&
      x < softkeyHeight &&
      y > canvasHeight - softkeyHeight &&
      y < canvasHeight
    ) {
      pendingPointerKey = -6;
      keyPressed(pendingPointerKey);
      return;
    }
    if(
      x > canvasWidth - softkeyHeight &&
      x < canvasWidth &&
      y > canvasHeight - softkeyHeight &&
      y < canvasHeight
    ) {
      pendingPointerKey = -7;
      keyPressed(pendingPointerKey);
    }
  }

  protected final void pointerReleased(int x, int y) {
    // If no corner touch has happened, keyToFlag(0) gives 0 and nothing changes.
    keyReleased(pendingPointerKey);
  }

  /**
   * Only records the release. updateKeys clears the held bit, so a press and release inside one
   * frame still counts as a press.
   */
  protected final synchronized void keyReleased(int k) {
    int flag = keyToFlag(k);
    keysReleasedMask |= flag;
  }

  protected final synchronized void keyPressed(int k) {
    // While paused, only the left soft key works: it resumes through start and drops the keys.
    if(paused) {
      if(k == -6) {
        paused = false;
        start(midlet);
        resetKeys();
        debugAllowedFlag = false;
      }
      return;
    }
    // With the black screen up, left soft asks the platform to open a page and exits, right soft
    // exits, and other keys fall through.
    if(MainMenu.blackScreen) {
      if(k == -6) {
        try {
          midlet.platformRequest(
            "http://games.example/gamecms/go/jpgd"
          );
        } catch(Exception e) {
          e.toString();
        }
        midlet.destroyApp(true);
      } else if(k == -7) {
        midlet.destroyApp(true);
      }
    }

    // The high-score view swallows every key; either soft key closes it.
    if(GameScreen2.highScoreMode) {
      switch(k) {
        case -7:
        case -6:
          GameScreen2.highScoreMode = false;
          break;
      }
      return;
    }

    if(GameScreen2.enteringName) {
      switch(k) {
        // Up and down cycle the letter at the cursor through indices 0..25, wrapping at each end.
        // Left and right move the cursor over four positions, also wrapping.
        case -2: // KEY_DOWN
          if(
            (GameScreen2.nameIndices[GameScreen2.nameCursor] + 1) <
            26
          ) {
            GameScreen2.nameIndices[GameScreen2.nameCursor] += 1;
          } else {
            GameScreen2.nameIndices[GameScreen2.nameCursor] = 0;
          }
          break;
        case -1: // KEY_UP
          if(
            (GameScreen2.nameIndices[GameScreen2.nameCursor] - 1) >= 0
          ) {
            GameScreen2.nameIndices[GameScreen2.nameCursor] -= 1;
          } else {
            GameScreen2.nameIndices[GameScreen2.nameCursor] = 25;
          }
          break;
        case -3: // KEY_LEFT
          if(GameScreen2.nameCursor - 1 >= 0) {
            GameScreen2.nameCursor -= 1;
          } else {
            GameScreen2.nameCursor = 3;
          }
          break;
        case -4: // KEY_RIGHT
          if(
            GameScreen2.nameCursor + 1 <
            4
          ) {
            GameScreen2.nameCursor += 1;
          } else {
            GameScreen2.nameCursor = 0;
          }
          break;
        case -6: { // KEY_SOFT_LEFT
          // Moves the names below selectedSlot down one place and drops the last. For example,
          // with a slot of 2, entry 8 goes to 9 and so on through 2 to 3, then the new four-letter
          // name is written at 2.
          for(
            int i = highNames[tableIndex].length - 1;
            i > selectedSlot;
            i -= 1
          ) {
            highNames[tableIndex][i] = highNames[tableIndex][i - 1];
          }
          highNames[tableIndex][selectedSlot] =
            "" +
            GameScreen2.alphabet[GameScreen2.nameIndices[0]] +
            GameScreen2.alphabet[GameScreen2.nameIndices[1]] +
            GameScreen2.alphabet[GameScreen2.nameIndices[2]] +
            GameScreen2.alphabet[GameScreen2.nameIndices[3]];
          GameScreen2.enteringName = false;
          GameScreen2.highScoreMode = true;
          // Saves through RecordSaver after the table changes.
          RecordSaver.save();
          break;
        }
      }
      return;
    }

    lastKey = k;
    // A key captured for awaitKey is consumed and sets no flag.
    if(pendingKeyFlag == 1) {
      lastKeyCode = k;
      pendingKeyFlag = 0;
      return;
    }

    // Positive codes are characters. '#' (35) ends input and builds inputText; characters beyond
    // the buffer's 12 are dropped. The key still goes on to set its flag below.
    if(inputBuffer != null && k > 0) {
      if(k == 35) {
        debugOverlay = false;
        inputText = new String(inputBuffer, 0, inputLength);
        inputBuffer = null;
      } else if(inputLength < inputBuffer.length) {
        inputBuffer[inputLength++] = (char) k;
      }
    }

    int flag = keyToFlag(k);
    keysHeld |= flag;
    keysReleasedMask &= ~flag;
    keysPressedMask |= flag;
    // Repeat begins 10 frames after the press.
    keyRepeatDeadline = frameCount + 10;
  }

  // Maps a key code to its bit in the key masks
  static int keyToFlag(int key2) {
    // Unknown codes map to 0 and so set no bits. Digits, '*' and '#' are matched by their
    // character codes.
    int flag = 0;
    if(key2 == -3) {
      flag = LEFT;
    } else if(key2 == -4) {
      flag = RIGHT;
    } else if(key2 == -1) {
      flag = UP;
    } else if(key2 == -2) {
      flag = DOWN;
    } else if(key2 == -5) {
      flag = FIRE;
    } else if(key2 == -6) {
      flag = GAME_A;
    } else if(key2 == -7) {
      flag = GAME_B;
    } else if(key2 == 48) {
      flag = KEY_0;
    } else if(key2 == 49) {
      flag = KEY_1;
    } else if(key2 == 50) {
      flag = KEY_2;
    } else if(key2 == 51) {
      flag = KEY_3;
    } else if(key2 == 52) {
      flag = KEY_4;
    } else if(key2 == 53) {
      flag = KEY_5;
    } else if(key2 == 54) {
      flag = KEY_6;
    } else if(key2 == 55) {
      flag = KEY_7;
    } else if(key2 == 56) {
      flag = KEY_8;
    } else if(key2 == 57) {
      flag = KEY_9;
    } else if(key2 == 42) {
      flag = KEY_STAR;
    } else if(key2 == 35) {
      flag = KEY_POUND;
    } else if(key2 == -8) {
      flag = KEY_CLEAR;
    } else if(key2 == -11) {
      flag = KEY_RSK;
    }
    return flag;
  }

  /**
   * Does nothing if input is already active. When debugAllowed is set, the overlay is shown,
   * echoing the typed characters.
   */
  static void beginTextInput() {
    if(inputBuffer == null) {
      debugOverlay = debugAllowed;
      inputLength = 0;
      inputText = null;
      inputBuffer = new char[12];
    }
  }

  static void awaitKey() {
    lastKeyCode = 0;
    pendingKeyFlag = 1;
  }

  /**
   * Returns the held set from the start of the last update, so it still includes a key released
   * during that frame. Returns 0 while the overlay is shown.
   */
  static int heldKeys() {
    if(debugOverlay) {
      return 0;
    }
    return keysHeldPrev;
  }

  static int pressedKeys() {
    if(debugOverlay) {
      return 0;
    }
    return keysPressed;
  }

  private static void resetKeys() {
    keysHeld = keysReleasedMask = keysPressedMask = keysHeldPrev = keysPressed = 0;
    keyRepeatDeadline = 0;
  }

  /**
   * Drops pending presses and repeat but keeps keys that are still held.
   */
  static void clearKeyEvents() {
    keysPressedMask = 0;
    keysPressed = 0;
    keyRepeatDeadline = 0;
  }

  /**
   * The repeat check, the snapshot, then the release order all matter. For example, a press at
   * frame 100 sets the deadline to 110; if the key is still held alone at frame 111, it is pressed
   * again and the deadline moves to 121.
   */
  private static synchronized void updateKeys() {
    if(keyRepeatEnabled && keysHeld != 0) {
      if(
        keysHeld == keysHeldPrev &&
        keyRepeatDeadline != 0 &&
        frameCount > keyRepeatDeadline
      ) {
        keysPressedMask = keysHeld;
        keyRepeatDeadline = frameCount + 10;
      }
    }
    keysHeldPrev = keysHeld;
    keysPressed = keysPressedMask;
    keysHeld &= ~keysReleasedMask;
    keysReleasedMask = keysPressedMask = 0;
    // Clears all keys when keys are held and more than a second has passed since the last update.
    if(keysHeld != 0 && frameTime - lastKeyTime > 1000) {
      resetKeys();
    }
    lastKeyTime = frameTime;
  }

  /**
   * Drops the low 8 bits to get pixels, then shifts by the viewport and area origin. For example,
   * 25600 with focusMapX 40 and areaX 0 gives 60.
   */
  static int mapToScreenX(int x) {
    return (x >> 8) - focusMapX + areaX;
  }

  static int mapToScreenY(int y) {
    return (y >> 8) - focusMapY + areaY;
  }

  /**
   * r holds x and y offsets from the point, then width and height. The result is whether the moved
   * box meets the current clip, as judged by MathUtil.rectsIntersect.
   */
  static boolean hitTest(int x, int y, short[] r) {
    x += r[0];
    y += r[1];
    return MathUtil.rectsIntersect(
      x,
      y,
      x + r[2],
      y + r[3],
      clipX,
      clipY,
      clipRight,
      clipBottom
    );
  }

  /**
   * Sleeps at least 5 ms, then polls every 40 ms until paint clears painting. Paint clears it on
   * every path, including errors and a zero size.
   */
  private static void repaintAndWait(
    boolean allowSkip,
    long minWaitMs
  ) {
    painting = true;
    instance.repaint();
    try {
      Thread.sleep(5L > minWaitMs ? 5L : minWaitMs);
    } catch(InterruptedException ie) {}
    while(painting) {
      if(painting) {
        try {
          Thread.sleep(40);
        } catch(Exception e) {}
      }
    }
  }

  public final void paint(Graphics g) {
    paintStartTime = System.currentTimeMillis();
    try {
      Graphics s = g;
      // Before setScreenMode has set a size, nothing is drawn, but the waiting loop is released.
      if(width == 0 || height == 0 || s == null) {
        painting = false;
        return;
      }
      TextRenderer.setLimit(-1);
      textScrollClock -= 2;
      // arrowBob alternates between 0 and -1 every four paints.
      arrowBob = -(paintCount++ >> 2 & 1);
      // Both offsets are 0 while width equals screenWidth, so the border fill is skipped.
      int offY = (screenHeight - height) / 2;
      int offX = (screenWidth - width) / 2;

      if(needsFullPaint) {
        if(offY > 0 || offX > 0) {
          s.setColor(currentScreen != null ? MathUtil.backColor() : 0);
          setClip(s, 0, 0, screenWidth, screenHeight);
          s.fillRect(0, 0, screenWidth, screenHeight);
        }
        setClip(s, areaX, areaY, width, height);
        MainMenu.drawHeader(s, areaY, height);
        // A full paint repeats on every frame until loadSharedSprites clears fullPaintFlag.
        needsFullPaint = fullPaintFlag;
      } else {
        setClip(s, areaX, areaY, width, height);
      }

      // A one-time clear requested by layoutScreen.
      if(clearColor != -1) {
        s.setColor(clearColor);
        s.fillRect(areaX, areaY, width, height);
        clearColor = -1;
      }

      paintStartTime = System.currentTimeMillis() - paintStartTime;

      // While a progress bar is active, it replaces the whole screen drawing.
      if(pendingIndex >= 0 || progress >= 0) {
        if(popupY >= 0) {
          // The band spans 2 * popupY around the menu centre; the message and the bar are stacked
          // inside it.
          int py = MainMenu.getCenterY(false);
          pushClip();
          MainMenu.drawBar(s, py - popupY, popupY << 1, true);
          int ey = py - (popupHeight - 10);
          if(popupShown) {
            TextRenderer.drawMessage(
              s,
              1,
              centerX,
              ey,
              true
            );
            ey += 10 + TextRenderer.heightOf(1);
          }
          drawProgressBar(s, ey, progress);
          popClip(s, true);
        } else {
          drawProgressBar(s, centerY - 4, progress);
        }
      } else {
        // The screen is drawn only during a frame started by repaintAndWait, and only while flag 3
        // is clear.
        if(painting && currentScreen != null && !currentScreen.hasFlag(3)) {
          if(currentScreen.hasFlag(32)) {
            MainMenu.drawHeader(s, areaY, height);
          }

          int vpX = areaX;
          int vpY = areaY;
          Graphics g2 = s;
          paintDuration = System.currentTimeMillis();

          if(currentScreen != null && painting) {
            // The clip is the viewport's size in pixels, placed at the area origin.
            pushClipAndSet(
              g2,
              vpX,
              vpY,
              focusRightMapped - focusMapX,
              focusBottomMapped - focusMapY
            );

            // Shake the view while vibrating
            if(vibrateTicks > 0) {
              // Moves the area origin by up to vibrateTicks pixels in each direction for this one
              // paint, then restores it.
              int ox = areaX;
              int oy = areaY;
              int vx = MathUtil.randomRange(-vibrateTicks, vibrateTicks);
              int vy = MathUtil.randomRange(-vibrateTicks, vibrateTicks);
              areaX += vx;
              areaY += vy;
              currentScreen.paint(g2);
              areaX = ox;
              areaY = oy;
            } else {
              currentScreen.paint(g2);
            }
            popClip(g2, true);
          }
          paintDuration = System.currentTimeMillis() - paintDuration;
          currentScreen.paintOverlay(s);

          Graphics g3 = s;
          if(barY < clipBottom && !MainMenu.blackScreen) {
            MainMenu.drawBottomBar(g3, barY);
          }

          for(int t = 0; t < tileIds.length; t++) {
            int ti = 0;
            int tx = 0;
            // Above 256 the first phase runs, so the old id is drawn at its old x.
            if(tileFade[t] > 256) {
              ti = oldTileIds[t];
              tx = oldTileX[t];
            } else {
              ti = tileIds[t];
              tx = tileX[t];
            }
            if(ti >= 0) {
              TextRenderer.drawMessage(g3, ti, tx, tileY[t], false);
            } else {
              // Negative ids pick sprite frames. For example, -24 gives index 0, drawn as frame 1;
              // ids whose index is negative or not below frameCount are skipped.
              int fi = ti + 24;
              if(fi >= 0 && fi < sheetA.frameCount) {
                if(!MainMenu.blackScreen) {
                  sheetA.drawFrame(g3, tx, tileY[t], fi + 1, (byte) 0);
                }
              }
            }
          }
        }
      }
      // A black band six text lines tall, centred, showing the last key, memory use and typed
      // characters.
      if(debugOverlay) {
        Graphics lg = s;
        int th = lg.getFont().getHeight();
        int dh = th * 6;
        int dy = centerY - (dh >> 1);
        lg.setColor(0);
        lg.fillRect(areaX, dy, width, dh);
        lg.setColor(16777215);
        lg.drawString("se_K810_en_fr_de_es_it", 0, dy, 20);
        dy += th;
        lg.drawString("Rev: 5204", 0, dy, 20);
        dy += th;
        String ks = new StringBuffer("Key: ").append(lastKey).toString();
        // getKeyName may throw for a code it does not know; the plain number is then kept.
        try {
          ks = new StringBuffer(String.valueOf(ks))
            .append(" \"")
            .append(getKeyName(lastKey))
            .append("\"")
            .toString();
        } catch(Exception e) {}
        lg.drawString(ks, 0, dy, 20);
        dy += th;
        long free = Runtime.getRuntime().freeMemory();
        long used = Runtime.getRuntime().totalMemory() - free;
        lg.drawString("Used: " + used, 0, dy, 20);
        dy += th;
        lg.drawString("Free: " + free, 0, dy, 20);
        if(inputBuffer != null && inputLength > 0) {
          dy += th;
          lg.drawChars(inputBuffer, 0, inputLength, 0, dy, 20);
        }
      }
      // The high-score and name-entry layers are drawn last, over everything else on each paint.
      GameScreen2.drawHighScores(s, tableIndex);
      GameScreen2.drawNameEntry(s);
    } catch(Exception e) {
      e.printStackTrace();
      showError(e.toString());
    }
    // Cleared outside the try block so the loop in repaintAndWait always resumes.
    painting = false;
    // Paused: black screen asking to press the left soft key
    if(paused == true) {
      g.setColor(0x000000);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0xFFFFFF);
      g.drawString("按左软键继续", 120, 150, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * Keeps the clip in fields that hitTest and clipTo read, since Graphics is not queried.
   */
  static void setClip(Graphics g, int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    clipWidth = w;
    clipHeight = h;
    clipRight = clipX + clipWidth;
    clipBottom = clipY + clipHeight;
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // The play-area clip, set without touching the clip stack; the flag is unused.
  static void resetClip(Graphics g, boolean unused) {
    setClip(g, areaX, areaY, width, height);
  }

  /**
   * Saves the clip, then narrows it. Each call must be matched by popClip.
   */
  static void pushClipAndSet(
    Graphics g,
    int x,
    int y,
    int w,
    int h
  ) {
    pushClip();
    clipTo(g, x, y, w, h);
  }

  private static void pushClip() {
    // Grows by four ints, one entry, when full; the first 20 ints hold five nested clips.
    if(clipStackTop == clipStack.length) {
      int[] tmp = new int[clipStack.length + 4];
      System.arraycopy(clipStack, 0, tmp, 0, clipStack.length);
      clipStack = tmp;
      new StringBuffer("pushClip() stack reallocated, new size: ")
        .append(clipStack.length)
        .toString();
    }
    clipStack[clipStackTop++] = clipX;
    clipStack[clipStackTop++] = clipY;
    clipStack[clipStackTop++] = clipWidth;
    clipStack[clipStackTop++] = clipHeight;
  }

  /**
   * With a null Graphics, this only drops the top entry without restoring the clip.
   */
  static void popClip(Graphics g, boolean inclusive) {
    if(g != null) {
      int prevH = clipStack[clipStackTop - 1];
      int prevW = clipStack[clipStackTop - 2];
      int prevY = clipStack[clipStackTop - 3];
      int prevX = clipStack[clipStackTop - 4];
      setClip(g, prevX, prevY, prevW, prevH);
    }
    clipStackTop -= 4;
  }

  /**
   * Intersects with the current clip; an empty result collapses to a zero rectangle at 0,0. For
   * example, a clip of 0,0,240,320 and a request of 200,300,100,50 give 200,300 with size 40x20.
   */
  static void clipTo(Graphics g, int x, int y, int w, int h) {
    int r = x + w;
    int b = y + h;
    if(x > clipX) {
      clipX = x;
    }
    if(r < clipRight) {
      clipRight = r;
    }
    clipWidth = clipRight - clipX;
    if(y > clipY) {
      clipY = y;
    }
    if(b < clipBottom) {
      clipBottom = b;
    }
    clipHeight = clipBottom - clipY;
    if(clipWidth <= 0 || clipHeight <= 0) {
      clipX = clipY = clipRight = clipBottom = clipWidth = clipHeight = 0;
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
