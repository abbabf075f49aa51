/*
 * Runs a racing game's career screen as a state machine over static fields. gameState decides what
 * tickGame advances and what paint draws. setState and enterState load sprites and set soft keys,
 * titles, speech bubbles and moods for the new state, then pick music. Race states 0, 14 and 18
 * hand off to RaceGame, state 8 hands off to the mini game chosen by miniGame, and the other
 * states are menus and standings boards. Per-player totals in totalScores are written to storage
 * slot 0 after races and mini games and read back by loadSavedGame. Numeric input codes and the
 * pause menu are handled at the top of tickGame, before any state logic.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The single instance lives in MathUtil.currentScreen, which enterScene creates on first use.
 * Nearly all state is static, so it outlives any one scene.
 */
public final class GameScreen2 extends MathUtil {
  /**
   * highScoreMode gates drawHighScores, and enteringName, set by checkHighScore when a score
   * places, gates drawNameEntry.
   */
  public static boolean highScoreMode = false;
  public static boolean enteringName = false;
  /**
   * Each of the four entries indexes alphabet and gives one letter of the entered name. nameCursor
   * picks which letter drawNameEntry boxes, at x = nameCursor*10+50.
   */
  public static int[] nameIndices = new int[4];
  public static int nameCursor = 0;
  public static String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
  static final int[] difficultyNames = {61, 62, 63};
  /**
   * Six ints per character, read by getCost(player, stat) at index player*6+stat, so the 30
   * entries cover characters 0 to 4. Stat 1 is used as the text id of the character's name, and
   * stats 2 to 5 as the character's rating in mini games 0 to 3. For example, getCost(2, 3) reads
   * index 15, which is 0.
   */
  private static final int[] costTable = {5, 78, 2, 0, 0, 2, 6, 79, 0, 2, 2, 0, 7, 80, 1, 0, 2, 1, 8, 81, 0, 1, 1, 2, 9, 82, 2, 2, 0, 0};
  static final int[] minigameIds = {99, 100, 101, 102};
  /**
   * Values 0 to 3 select a mini game. In the selection state 6, value 4 is an extra entry that
   * leads back to opponent selection.
   */
  static int miniGame = -1;
  /**
   * Index 0 is the player's character (0 to 4) and index 1 is the opponent, where -1 means none.
   * Mini-game-only mode sets both to -1.
   */
  static int selectedChoice[] = {1, 4};
  static int difficulty;
  /**
   * Holds a code entered in text input while it waits for a second numeric entry that acts as its
   * argument; 0 means none is pending.
   */
  private static int cheatPending = 0;
  /**
   * Starts at 17. The first state tick moves 17 to 1, the character selection.
   */
  private static int gameState = 17;
  private static int currentScene;
  /**
   * -1 before the first race. enterState increments it for each state-0 race and sets -2 for state
   * 14 and -3 for state 18. Level 7 counts as the final level in isFinalLevel.
   */
  private static int level = -1;
  /**
   * Percent chance, by the player's rank index, that entering state 11 produces a challenge. The
   * leader gets 65 and fifth place gets 10.
   */
  private static int[] chanceTable = {65, 45, 30, 20, 10};
  /**
   * Both are kept out of the random opponent draw in state 11, so the computer does not pick the
   * last opponent or the one the player just faced by choice.
   */
  private static int previousOpponent = -1, avoidedOpponent = -1;
  /**
   * 5 matches none of mini games 0 to 3, so at the start nothing counts as a rematch and no mini
   * game is kept out of the random draw.
   */
  private static int previousMiniGame = 5, lastSelection = 5;
  /**
   * True when the mini game was set up by the computer (states 11 and 15) and false when the
   * player picked it in state 6. It decides where state 10 goes next and which state saveGame
   * stores.
   */
  private static boolean isReplay;
  /**
   * Set only by enterScene(57). While it is set, chooseOption leaves the totals alone and does not
   * save, and state 9 returns to the menu.
   */
  private static boolean miniGameMode = false;
  private static SpriteSheet[] faceSprites, characterSprites, miniGameIcons, arrowSprites, hotelSprites;
  private static SpriteSheet[] speechSprites = new SpriteSheet[1];
  private static FrameAnimator faceAnimator;
  /**
   * Moods are fixed point with the value shifted left by 10, so 512000 is the midpoint 500 of the
   * 0..1000 scale.
   */
  private static int[] moods = {512000, 512000};
  static int faceWidth;
  private static int faceHeight;
  /**
   * Set once in loadHotel: the hotel sprite's height, its horizontal centering offset, and that
   * offset clamped to 0..20. hotelFrame is the frame to draw, or -1 to draw none.
   */
  private static int hotelHeight, hotelOffset, hotelFrame, hotelLeft;
  private static int bottomBarY;
  private static int panelWidth;
  private static int bubbleWidth, bubbleTextWidth;
  private static int bubbleY, bubbleTop, bubbleTextHeight, speakerX, speakerY, speakerAlign;
  /**
   * Race times of the last race, indexed by character, as copied from RaceGame.
   */
  private static int[] roundScores = new int[5];
  /**
   * Career totals indexed by character. A lower total ranks higher, and chooseOption adjusts them
   * after mini games.
   */
  private static int[] totalScores = new int[5];
  /**
   * Character ids ordered by roundScores, best first. sortRanks also sorts roundScores itself into
   * the same order.
   */
  private static int[] rankOrder = new int[5];
  /**
   * Character ids ordered by career total, best first. displayScores holds the matching sorted
   * totals, so totalScores itself keeps character order.
   */
  private static int[] currentRankOrder = new int[5];
  private static int[] displayScores = new int[5];
  private static TextRenderer speechBubble;
  private static TextRenderer rankLabel, timeLabel, timeDisplay;
  private static MainMenu characterMenu, menuScreen;
  private static UiNode[] menuItems = new UiNode[6];
  private static UiNode[] menuItemsSingle = new UiNode[1];
  /**
   * hintScrolls is true when the hint is too wide to sit centered and must scroll across the
   * bottom bar.
   */
  private static boolean showFaces, hintScrolls;
  private static boolean minigameHelpShown = false;
  /**
   * System time in milliseconds after which the hint may be cleared, or -1 for no time limit.
   */
  private static long hintDeadline;
  /**
   * enterState resets it to 0. It counts ticks in the current state and drives the slide on the
   * state-4 board.
   */
  private static int animTicks = 0;
  /**
   * Set from isFinalLevel() after each race and cleared by loadSavedGame. While true, the state-4
   * board plays its slide animation.
   */
  private static boolean isFirstGame = true;
  /**
   * Side of one background checker square in pixels; paint recomputes it from the screen width if
   * it is 0.
   */
  private static int tileSize = 32;
  /**
   * Background scroll offset and velocity, both in fixed point with 12 fractional bits, so 4096 is
   * one pixel per tick.
   */
  private static int scrollX = 0, scrollY = 0;
  private static int velX = 4096, velY = 4096;
  /**
   * Acceleration added to the velocity each tick; tickGame picks a new one at random now and then.
   */
  private static int targetVelX = 180, targetVelY = 180;
  /**
   * Text id drawn centered in the top bar; a negative value draws no title.
   */
  private static int titleIndex = -1;
  /**
   * Track currently selected for play, or -1 before any. Track 0 comes from the /menu package and
   * is never unloaded by loadMusicForState.
   */
  private static int currentMusic = -1;
  /**
   * Which of tracks 0 to 5 the /game_music package contains. It is built on the first track
   * change, and entry 0 is forced true so the fallback search always ends on a track.
   */
  private static boolean[] musicLoaded;
  /**
   * Widest character-name text width over the five characters, measured on entering scene 37.
   */
  private static int maxRoundScore;
  /**
   * Widest of the mini game name texts 99 to 102. layoutMenu uses it to size the name column of
   * the rating rows.
   */
  private static int maxGameNameWidth;
  /**
   * Horizontal middle of the play area between leftX and rightX.
   */
  static int centerX;
  /**
   * Play area between the top and bottom menu bars, set by computeLayout.
   */
  static int topY, leftX, areaHeight, areaWidth;
  private static int rightX, bottomY;
  private static int panelGap;
  /**
   * Layout of the panel used during mini games, computed when state 8 is entered.
   */
  static int panelHeight, panelY;
  static int panelInnerX, panelInnerY, panelInnerWidth, panelInnerHeight;
  static int panelMargin = 5;
  private static int panelX;
  /**
   * Character that lost the last mini game. It picks the state-10 bubble and gets the red
   * underline on the board.
   */
  private static int lastLoser;
  /**
   * Phase for the bobbing selection arrows. It advances by 32 per state tick.
   */
  private static int animAngle = 0;
  /**
   * Last command set on each soft key. refreshCommands puts them back once the overlay menu
   * closes.
   */
  private static int[] softKeyCommands = {-1, -1};
  /**
   * Text id of the hint shown in the bottom bar, or -1 for none.
   */
  private static int pendingHint = -1;
  /**
   * Hint x position, fixed point with 12 fractional bits.
   */
  private static int hintPos;
  /**
   * Item ids for the pause menu. tickGame handles 15 as resume, 14 as quit after a yes/no notice,
   * 22 as help, and 3 as a dialog that needs music loaded; any other id opens the screen of that
   * id.
   */
  private static final int menuKeys[] = {15, 22, 3, 14};

  /**
   * Default names for high score entries that have no stored data, one per rank.
   */
  private static String[] playerNames = {
	"ACE",
	"BLAZE",
	"COMET",
	"DASH",
	"EMBER",
	"FLASH",
	"GALE",
	"HAWK",
	"IVY",
	"JET"};
  /**
   * Default scores paired with playerNames by rank.
   */
  private static int[] startingScores = {1020000, 1040000, 1060000, 1080000, 1100000, 1120000, 1140000, 1160000, 1180000, 1200000};
  /**
   * Three tables of ten entries each, filled by loadScores.
   */
  private static int[][] scoreTable = new int[3][playerNames.length];
  private static TextRenderer[][] scoreNames = new TextRenderer[3][playerNames.length];

  static {
    new TextRenderer();
  }

  /**
   * Step counter for the state-13 sequence. Each step shows a bubble, and the next step runs only
   * after that bubble is dismissed.
   */
  private static int tutorialStep = 0;

  /**
   * Picks a track for the current state, loads it if needed, and starts it. menuMusic picks track
   * 0. Race states use the level's track from RaceGame, the selection and board states use 1, and
   * every other state uses 5. operation is the progress budget, and -1 makes this method open and
   * close its own progress bar.
   */
  static void loadMusicForState(boolean menuMusic, int operation) {
    int started = 0;
    int selectedTrack;
    if(menuMusic) {
      selectedTrack = 0;
    } else {
      if(gameState == 0 || gameState == 14 || gameState == 18){
        selectedTrack = RaceGame.getLevelData(level, 7);
      }
      else if(gameState == 1 || gameState == 17 || gameState == 2 || gameState == 3 || gameState == 4 || gameState == 13 || gameState == 16) {
        selectedTrack = 1;
      } else {
        selectedTrack = 5;
      }
    }
    if(selectedTrack != currentMusic) {
      if(musicLoaded == null) {

        // started records that this call opened the progress bar, so the bar is closed at the end
        // only in that case.
        if(operation == -1) {
          operation = GameScreen.beginProgress(false);
          started = 1;
        }
        musicLoaded = new boolean[6];
        musicLoaded[0] = true;
        try {
          if (false) {
            throw (IOException) null;
          }
          // The package load gets half the budget, and the rest is kept for the track load below.
          Storage pak = Storage.loadPackage("/game_music", null, false, operation / 2);
          operation -= operation / 2;
          for(int i = 1; i < 6; i++) {
            // Track i is stored as item i+50 in the package, which is how missing tracks are
            // found.
            musicLoaded[i] = (pak.getItem(i + 50) != null);
          }
          SoundPlayer.loadTrack(selectedTrack, pak, 50);
        } catch(IOException e) {
          throw new RuntimeException("Pak IOException. " + e.toString());
        }
      }
      // Falls back to the next lower track that exists. For example, if track 5 is missing, 4 is
      // tried, and so on down to 0, which is marked present.
      while( selectedTrack > 0 && !musicLoaded[selectedTrack] ) {
        selectedTrack--;
      }
      if(!SoundPlayer.isLoaded(selectedTrack)) {
        try {
          if (false) {
            throw (IOException) null;
          }
          Storage pak;
          // Track 0 lives in the /menu package and every other track in /game_music.
          if(selectedTrack == 0)
          {
            pak= Storage.loadPackage("/menu", null, false, operation /3);

          }
          else{
            pak = Storage.loadPackage("/game_music", null, false, operation / 3);
          }
          SoundPlayer.loadTrack(selectedTrack, pak, 50);
        } catch(IOException e) {
          throw new RuntimeException("Pak IOException. " + e.toString());
        }
      }
      // The old track is unloaded only if it is a real track other than 0, so the menu track stays
      // resident.
      if(currentMusic != -1 && selectedTrack != currentMusic && currentMusic != 0)
      SoundPlayer.unloadTrack(currentMusic);
      currentMusic = selectedTrack;
    } else {
      while( selectedTrack > 0 && !SoundPlayer.isLoaded(selectedTrack) )  selectedTrack--;
    }
    SoundPlayer.playTrack(selectedTrack, 6);

    if(started != 0)
                  GameScreen.endProgress(true, false);
  }


  /**
   * Derives the play area from the screen area minus the heights of the top and bottom bar
   * sprites, with one pixel of gap each. Both sprites must be loaded before this is called.
   */
  static void computeLayout() {
    // play area lies between the top and the bottom menu bars
    short spriteHeight = MainMenu.menuSprites[0].frameRect[3];
    short spriteHeight2 = MainMenu.menuSprites[1].frameRect[3];
    topY    = GameScreen.areaY + spriteHeight + 1;
    bottomY = GameScreen.areaBottom - spriteHeight2 - 1;
    leftX   = GameScreen.areaX;
    rightX  = GameScreen.areaRight;
    areaWidth  = rightX - leftX;
    areaHeight = bottomY - topY;

    centerX = leftX + (rightX - leftX) / 2;
  }

  final void update() {
    super.update();
  }
  /**
   * Selects the music for the current state before running the screen.
   */
  static void startGame() {
    loadMusicForState(false, -1);
    GameScreen.runScreen(MathUtil.currentScreen, 50, 1, 0);
  }
  /**
   * Sets flag 1 on the shared screen. Every path that ends a scene calls this: quitting, the end
   * of the single race (scene 39), the end of the state-18 race, and the end of a mini-game-only
   * match.
   */
  private static void returnToMenu() {
    MathUtil.currentScreen.setFlag(1, true);
  }
  private static void setPaused(boolean pause) {
    if (pause)
    MathUtil.currentScreen.setFlags(1024, 512);
    else
    MathUtil.currentScreen.setFlag(1024, false);
  }
  /**
   * Per-tick logic in three exclusive branches. With flag 1024 set, only text-input codes are
   * handled. Otherwise a pause request opens the modal pause menu. Otherwise the background
   * scrolls, an open overlay or bubble takes the tick, and if neither is open the current
   * gameState advances.
   */
  final void tickGame() {
    if (hasFlag(1024)) {
      // With no text pending, a key press with bit 65536 opens text input. A later tick finds the
      // entered text and parses it in the branch below.
      if ((GameScreen.inputText == null && MathUtil.currentScreen.hasFlag(1024))) {
        int keyPressed = GameScreen.pressedKeys();
        if( (keyPressed & 65536) != 0 ) {
          GameScreen.beginTextInput();
          return;
        }
      }
      else {
        // Input that is not a number leaves code at -1, and the whole block is skipped.
        int code = -1;
        try {
          code = Integer.parseInt(GameScreen.inputText);
        } catch (NumberFormatException e) {
        }
        GameScreen.inputText = null;
        if (code >= 0) {
          int cheatActivated = 1;
          // Two-step codes: the first entry is stored in cheatPending and input is reopened, then
          // the second entry is used as the argument. For example, 181 entered in state 0 followed
          // by 3 calls selectLevel(2).
          if (cheatPending != 0) {
            int cheat = cheatPending;
            cheatPending = 0;
            if (cheat != 72673) {
              if (cheat == 3831) {
                new StringBuffer("Game.cheatSetFuel() Setting to ").append(code).append("%").toString();
                // The argument is a percentage of 5000, so 40 gives 2000. The result is clamped to
                // 0..5000.
                Car.fuelLevel = MathUtil.clamp(code * 5000 / 100, 0, 5000);
              } else if (cheat == 181) {
                selectLevel(code - 1);
              }
              else
              cheatActivated = 0;
            }
          } else if (code == 72673 || ((gameState == 0 || gameState == 14) && code == 3831) || (gameState == 0 && code == 181)) {
            cheatPending = code;
            cheatActivated = 0;
          }
          else if (code == 7837)
                MathUtil.currentScreen.toggleFlag(2048);
          else if (code == 324)
            GameScreen.debugAllowed = !GameScreen.debugAllowed;
          else if ((gameState == 0 && code == 3464) || (gameState == 14 && code == 3464)) {
            RaceGame.finishRace();
          } else if (gameState == 8 && code == 3464) {
            chooseOption(0);
          } else if ((gameState == 0 && code == 662147) || (gameState == 14 && code == 662147)) {
            RaceGame.player.solid = !RaceGame.player.solid;
          } else
            cheatActivated = 0;

          // Reopens input right away so the argument can be typed.
          if (cheatPending != 0) GameScreen.beginTextInput();

          // Flag 4096 is set only when a code actually took effect.
          if (cheatActivated != 0) MathUtil.currentScreen.setFlag(4096, true);
        }
      }
      return;
    }
    // While flag 2048 is set (toggled by one of the codes), a tick does nothing unless a key is
    // pressed.
    if (hasFlag(2048) && GameScreen.pressedKeys() == 0) return;
    // Pause is forced by flag 512, or requested by the GAME_B key unless flag 1048576 blocks it.
    if(hasFlag(512) || !hasFlag(1048576) && (GameScreen.pressedKeys() & GameScreen.GAME_B) != 0) {
      // The pause menu loops as long as an item result (-24) keeps coming back. -23 resumes play,
      // and any other result, such as -1 after a confirmed quit, leaves the loop without resuming.
      GameScreen2 gameScreen = MathUtil.currentScreen;
      setPaused(true);
      SoundPlayer.playTrack(-1, 256);

      // In the race states the bottom bar and the menu close are animated, and the menu gets the
      // extra 0x60000 flag bits.
      boolean inRace = gameState == 0 || gameState == 14 || gameState == 18;
      new StringBuffer("\nPause gameState: ").append(gameState).append(" : animate=").append(inRace).append("\n").toString();
      GameScreen.setBottomBar(true, inRace);

      MainMenu pauseUI = new MainMenu();
      pauseUI.overlay = gameScreen;

      int currentOption = 0;
      boolean buildMenu = true;
      int flags = 539002112;
      if (inRace) flags |= 0x60000;
      int pendingDialog;
      do {
        // The items are built once, and again only after a dialog that set buildMenu.
        if (buildMenu) {
          pauseUI.setupItems(menuKeys, -1, -23, flags);
          buildMenu = false;
        }

        pauseUI.selectItem(currentOption, false);
        pendingDialog = pauseUI.waitForResult(40, true, 0);
        currentOption = pauseUI.getSelectedIndex();

        if (pendingDialog == -24) {
          int keyId = pauseUI.getSelectedItem().itemId;
          // Item 15 is treated exactly like the resume result.
          if (keyId == 15) {
            pendingDialog = -23;
          } else if (keyId == 14) {
            // A result of 20 from the yes/no notice confirms the quit. If the current screen is a
            // MainMenu, it is flagged and given result -1 before returnToMenu.
            if (MainMenu.showNotice(65553, MainMenu.yesNoIds, -1, pauseUI, 539377664) == 20) {
              pendingDialog = -1;

              if (GameScreen.currentScreen instanceof MainMenu) {
                MainMenu temp = (MainMenu) GameScreen.currentScreen;
                temp.setFlag(4194304, true);
                temp.setResult(null, -1);
              }
              returnToMenu();
            }

          } else if (keyId == 22) {
            // The help text depends on the state: 65563 in a race, or 65564 offset by miniGame
            // during a mini game. Any other state passes -1.
            int dialogId = -1;
            if (gameState == 0 || gameState == 14) dialogId = 65563;
            else if ( gameState == 8 ) dialogId = TextRenderer.offsetRef(65564, miniGame);

            MainMenu.showChoice(pauseUI, dialogId);
          } else if (keyId == 3) {
            // Makes sure music is loaded before the dialog opens, then marks the menu for
            // rebuilding.
            if(!SoundPlayer.isLoaded(655366)) {
              loadMusicForState(false, -1);
            }
            MainMenu.runDialog(null, 2097152);
            buildMenu = true;
          } else {
            MainMenu.showScreen(keyId, null, 2097152);
          }
        }
        // Resuming restores the state's music and the bottom bar, closes the menu and clears the
        // pause flags.
        if (pendingDialog == -23) {
          loadMusicForState(false, -1);
          GameScreen.setBottomBar(false, inRace);
          pauseUI.close(40, true, inRace);
          setPaused(false);
        }

        pauseUI.setFlag(131072, false);
      } while (pendingDialog == -24);
    } else {

      // Drifting checker background. The velocity gets the target added each tick and then loses
      // 1.5 percent, so it settles near a speed set by the target.
      refreshCommands();
      velX += targetVelX;
      velY += targetVelY;

      // Each tick has a 1 in 300 chance of picking a new direction. The target is sin*180/256, so
      // a sine of 256 gives 180.
      if (MathUtil.randomRange(1, 300) == 1) {
        int angle = MathUtil.randomRange(1, 360);
        targetVelX = MathUtil.sin(angle - 180) * 180 / 256;
        targetVelY = MathUtil.sin(angle) * 180 / 256;
      }

      scrollX += velX;
      scrollY += velY;
      // For example, velX 4096 becomes 4034 after one tick.
      velX = (velX * 985) / 1000;
      velY = (velY * 985) / 1000;

      // Wraps each offset into the range from minus two tiles to 0 (-64 to 0 pixels for 32-pixel
      // tiles). A shift of two tiles leaves the checker pattern looking the same, so the wrap is
      // invisible.
      if (scrollX > 0) scrollX -= (tileSize << 1) << 12;
      if (scrollX < -(tileSize << 1) << 12) scrollX += (tileSize << 1) << 12;
      if (scrollY > 0) scrollY -= (tileSize << 1) << 12;
      if (scrollY < -(tileSize << 1) << 12) scrollY += (tileSize << 1) << 12;


      // Flag 4194304 marks the message overlay opened by startMenuAnimation. It takes the tick and
      // closes on a confirm key (mask 0x2000300). When it has fully closed, the flag is cleared
      // and the saved soft keys are restored.
      if(hasFlag(4194304)) {
        menuScreen.tickGame();

        int keyPressed = GameScreen.pressedKeys();
        if((keyPressed & 0x2000300) != 0) {
          menuScreen.close(0, false, false);
        }
        if(!menuScreen.hasFlag(1073741824) && menuScreen.viewHeight == 0) {
          MathUtil.currentScreen.setFlag(4194304, false);
          refreshCommands();
        }
      }
      else
      if (hasFlag(2097152)) {
        int keyPressed = GameScreen.pressedKeys();
        if( keyPressed != 0 ) {

          MathUtil.currentScreen.setFlag(2097152, false);
        }
      }
      else {
        // A scrolling hint moves left 4 pixels per tick (1<<14 in fixed point). Once its right end
        // passes leftX, it restarts at the right edge and counts as one full pass. After the
        // deadline, a scrolling hint is cleared only at the end of a pass, and a centered one is
        // cleared right away.
        if (pendingHint >= 0) {
          int pos = hintPos >> 12;

          boolean hintShownForFullTime = false;
          if (hintScrolls && pos + TextRenderer.widthOf(pendingHint) < leftX) {
            hintPos = areaWidth << 12;
            hintShownForFullTime = true;
          }

          if (hintDeadline != -1 && System.currentTimeMillis() > hintDeadline) {
            if (hintShownForFullTime || !hintScrolls) {
              pendingHint = -1;
            }
          }
          if (hintScrolls) {
            hintPos -= 1 << 14;
          }
        }

        animTicks++;

        // When the race finishes, state 18 ends the scene and the other race states move to the
        // state-3 results board.
        if( gameState == 0 || gameState == 14 || gameState == 18 ) {
          RaceGame.update();

          if (RaceGame.isFinished()) {
            if (gameState == 18) returnToMenu();
            else setState(3);
          }
        } else {

          // State 17 was entered with an overlay open, so this first runs once the overlay has
          // closed.
          if(gameState == 17)  setState(1);

          // Character selection. The next and previous key masks cycle through characters 0 to 4
          // with wraparound and rebuild the stats panel, and confirm moves to state 2.
          if( gameState == 1 ) {
            int keyPressed = GameScreen.pressedKeys();
            if(keyPressed != 0) {
              if((keyPressed & 0x24800020) != 0) {
                selectedChoice[0]++;
                if(selectedChoice[0] >= 5) {
                  selectedChoice[0] = 0;
                }
                layoutMenu();
              }
              if((keyPressed & 0x9200004) != 0) {
                selectedChoice[0]--;
                if(selectedChoice[0] < 0) {
                  selectedChoice[0] = 4;
                }
                layoutMenu();
              }
              if((keyPressed & 0x2000300) != 0) {
                setState(2);
              }
            }
            characterMenu.tickGame();
          }
          else if (gameState == 3 || gameState == 4 || gameState == 10) {
            int keyPressed = GameScreen.pressedKeys();
            if(keyPressed != 0) {
              // After the results board: the single-race scene (39) ends there, and the career
              // goes on to state 16.
              if (gameState == 3) {
                if( currentScene == 39 ) {
                  returnToMenu();
                } else {
                  setState(16);
                }
              } else if (gameState == 4) {
                // After the totals board: level 7 leads to the state-13 sequence. Otherwise the
                // game goes to opponent selection (5) if storage slot 4 is selectable, or straight
                // to the next race.
                if (level == 7) {
                  setState(13);
                } else {
                  boolean loadExists = Storage.isSelectable(4);
                  if (loadExists)
                    setState(5);

                  else if (loadExists)
                    setState(15);

                  else
                    setState(0);
                }
              } else if (gameState == 10) {
                // A computer-set match leads to 12, then the next race. A match the player picked
                // leads to 11, where the computer may set up another.
                if (isReplay) setState(12);
                else setState(11);
              }
            }
          }
          else if (gameState == 16) {
            // State 16 does its work in enterState. After the first race (level 0) there is no
            // totals board, so the game moves straight on like state 4 does, with the help overlay
            // when selection follows.
            if( level > 0 ) {
              setState(4);

            } else {
              boolean loadExists = Storage.isSelectable(4);
              if (loadExists) {
                setState(5);
                startMenuAnimation(65668);

              } else if (loadExists) setState(15);

              else setState(0);
            }
          } else if( gameState == 5 ) {
            int keyPressed = GameScreen.pressedKeys();
            if(keyPressed != 0) {
              // Opponent selection cycles through -1 to 4 and skips the player's own character.
              // For example, with own 4 and cursor 0, pressing previous gives -1, then -2 wraps to
              // 4, which is own, so the cursor lands on 3. Going up past 4 gives -1, meaning no
              // opponent.
              if((keyPressed & 0x24800020) != 0 || (keyPressed & 0x9200004) != 0) {
                if((keyPressed & 0x24800020) != 0) {
                  selectedChoice[1]++;
                  if(selectedChoice[1] == selectedChoice[0]) {
                    selectedChoice[1]++;
                  }
                  if(selectedChoice[1] >= 5) {

                    selectedChoice[1] = -1;
                  }
                }
                if((keyPressed & 0x9200004) != 0) {
                  selectedChoice[1]--;
                  if(selectedChoice[1] == selectedChoice[0]) {
                    selectedChoice[1]--;
                  }
                  if(selectedChoice[1] < -1) {

                    selectedChoice[1] = 4;
                  }
                  if(selectedChoice[1] == selectedChoice[0]) {
                    selectedChoice[1]--;
                  }
                }
                showOpponentMessage();
              }
              if((keyPressed & 0x2000300) != 0) {
                // No opponent (-1) leaves the choice to the computer in state 11. A chosen
                // opponent leads to mini game selection.
                if(selectedChoice[1] == -1) {
                  setState(11);
                } else {
                  setState(6);
                }
              }
            }
          } else if( gameState == 6 ) {
            // The help overlay opens once, after the state's bubble is dismissed, while
            // minigameHelpShown is false.
            if (!MathUtil.currentScreen.hasFlag(2097152) && !minigameHelpShown) {
              startMenuAnimation(65669);
              minigameHelpShown = true;
            }
            int keyPressed = GameScreen.pressedKeys();

            if(keyPressed != 0) {
              if((keyPressed & 0x24800020) != 0 || (keyPressed & 0x9200004) != 0) {
                if((keyPressed & 0x24800020) != 0) {
                  // Cycles through 0 to 4, where 4 is the entry that leads back to opponent
                  // selection.
                  miniGame++;
                  if(miniGame > 4) {
                    miniGame = 0;
                  }
                }
                if((keyPressed & 0x9200004) != 0) {
                  miniGame--;
                  if(miniGame < 0) {
                    miniGame = 4;
                  }
                }
                showMiniGameMessage();
              }
              if((keyPressed & 0x2000300) != 0) {
                // Confirming a rematch of lastSelection does nothing. Otherwise the opponent is
                // remembered as avoided and the game is remembered for the rematch check before
                // the match starts.
                if( miniGame == 4 ) {
                  setState(5);
                } else if (!isRematch(miniGame)) {
                  avoidedOpponent = selectedChoice[1];
                  lastSelection = miniGame;
                  setState(7);
                }
              }
            }
          }
          else if (gameState == 7) {
            // Reached only after the state-7 bubble is dismissed.
            miniGameMode = false;
            setState(8);
          }
          else if (gameState == 8) {
            if (miniGame == 0) SabotageGame.update();
            else if (miniGame == 1) SecondMiniGame.play();
            else if (miniGame == 2) ThirdMiniGame.play();
            else if (miniGame == 3) PairGame.tick();

            // During play both moods drift back toward neutral each tick.
            decayMoods();
          }
          else if (gameState == 9) {
            // State 9 is set by chooseOption at the end of a match.
            if (miniGameMode) {
              returnToMenu();
            } else {
              setState(10);
            }
          }
          else if (gameState == 11 || gameState == 15) {
            miniGameMode = false;
            setState(8);
          }
          else if( gameState == 12 ) {
            setState(0);
          } else if (gameState == 2) {
            setState(0);
          }
          else if( gameState == 13 ) {
            // Shows the leader's view: if the player leads, the player speaks first and the
            // second-placed character answers; otherwise the leader speaks. After the last bubble
            // the state-18 race starts.
            if (tutorialStep == 0) {
              System.out.println("0000000000000000----");
              if (findRankIndex(selectedChoice[0]) == 0) {
                selectedChoice[1] = currentRankOrder[1];
                showBubble(TextRenderer.offsetRef(65705, selectedChoice[0]), 0);
                setMood(0, 1000);
                setMood(1, 0);
              } else {
                selectedChoice[1] = currentRankOrder[0];
                showBubble(TextRenderer.offsetRef(65705, selectedChoice[1]), 1);
                setMood(0, 0);
                setMood(1, 1000);
              }
            } else if (tutorialStep == 1) {
              System.out.println("1111111111111111111111----");
              if (findRankIndex(selectedChoice[0]) == 0) {
                selectedChoice[1] = currentRankOrder[1];
                showBubble(TextRenderer.offsetRef(65710, selectedChoice[1]), 1);
                setMood(0, 1000);
                setMood(1, 500);
              } else {
                selectedChoice[1] = currentRankOrder[0];
                showBubble(TextRenderer.offsetRef(65710, selectedChoice[0]), 0);
                setMood(0, 500);
                setMood(1, 1000);
              }
            } else if (tutorialStep == 2) {
              System.out.println("222222222222222222222-----");
              if (findRankIndex(selectedChoice[0]) == 0) {
                showBubble(TextRenderer.offsetRef(65715, selectedChoice[0]), 0);
                setMood(0, 1000);
                setMood(1, 0);
              } else {
                showBubble(TextRenderer.offsetRef(65715, selectedChoice[1]), 1);
                setMood(0, 0);
                setMood(1, 1000);
              }
            } else {
              setState(18);
            }
            tutorialStep++;
          }
        }
        // Drives the arrow bob in drawArrows.
        animAngle += 32;
      }
    }
  }

  /**
   * Draws two arrows level with the middle of the given box, 1.5 arrow widths outside its sides.
   * Each x is clamped to stay one arrow width inside the area, and both arrows bob inward together
   * by up to a fifth of the arrow width (with a sine of 256). The right arrow is drawn mirrored
   * with anchor 2.
   */
  private static void drawArrows(Graphics g, int x, int y, int width, int height) {
    short arrowWidth = arrowSprites[0].frameRect[2];
    int arrowY = y + height / 2;
    int bob = MathUtil.sin(animAngle) * arrowWidth / 256 / 5;
    int leftArrowX = MathUtil.clamp(x - arrowWidth * 150 / 100, arrowWidth, areaWidth - arrowWidth) + bob;
    arrowSprites[0].paintCentered(g, leftArrowX, arrowY, 1, (byte) 0);
    int rightArrowX = MathUtil.clamp(x + width + arrowWidth * 150 / 100, arrowWidth, areaWidth - arrowWidth) - bob;
    arrowSprites[0].paintCentered(g, rightArrowX, arrowY, 1, (byte) 2);
  }

  /**
   * Starts the hint at the screen center. delay in milliseconds sets the deadline, and 0 or less
   * means no limit. A hint wider than 80 percent of the area scrolls; with areaWidth 176 the
   * threshold is 140 pixels.
   */
  static void showHint(int message, int delay) {
    pendingHint = message;
    hintPos = GameScreen.centerX << 12;
    if (delay <= 0) hintDeadline = -1;
    else hintDeadline = System.currentTimeMillis() + delay;
    hintScrolls = (TextRenderer.widthOf(pendingHint) > (areaWidth * 80) / 100);
  }

  final void paint(Graphics g) {
    // Races draw themselves. Every other state draws the gradient, checker background, hotel,
    // state content, faces, bars and hint, in that order.
    if( gameState == 0 || gameState == 14 || gameState == 18) {
      RaceGame.paint(g);
    } else {
      MathUtil.fillGradient(g, 0, 0, GameScreen.width, GameScreen.height, 1, 0x404040, 0x090808);

      if(tileSize == 0) tileSize = GameScreen.width / 8;

      boolean shadeRow = true;
      // Fills every other square and flips the first square of each row, which makes a
      // checkerboard in whatever color the Graphics holds after the gradient. Starting from a
      // non-positive offset covers the top-left edge.
      for(int y = scrollY >> 12; y < GameScreen.height; y += tileSize) {
        boolean shade = shadeRow;
        for(int x = scrollX >> 12; x < GameScreen.width; x += tileSize) {
          if(shade)
                          g.fillRect(x, y, tileSize, tileSize);
          shade = !shade;
        }
        shadeRow = !shadeRow;
      }

      if( hotelFrame != -1 ) {
        // The hotel sits hotelLeft from the left edge, and its bottom sits hotelLeft above
        // bottomY.
        hotelSprites[hotelFrame].drawFrame(g, hotelLeft, bottomY - hotelLeft - hotelHeight, 1, (byte) 0);
      }

      if(!hasFlag(2097152)) {
        if( gameState == 1 ) {
          // The selected character's portrait is centered at the top of the area, with the stats
          // menu drawn over it.
          short spriteWidth = characterSprites[selectedChoice[0]].frameRect[2];
          short spriteHeight = characterSprites[selectedChoice[0]].frameRect[3];
          int spriteX = leftX + ((areaWidth - spriteWidth) / 2);
          int spriteY = topY;
          characterSprites[selectedChoice[0]].drawFrame(g, spriteX, spriteY, 1, (byte) 0);

          drawArrows(g, spriteX, spriteY, spriteWidth, spriteHeight);

          characterMenu.paintOverlay(g);
        } else if( gameState == 3 || gameState == 4 || gameState == 10 ) {

          int teamScoreOffset = 0;
          // State 3 shows the last race (rankOrder, roundScores). States 4 and 10 show career
          // totals (currentRankOrder, displayScores).
          boolean displayCurrentScores = gameState != 3;

          if (gameState == 4) {
            // For the first seven ticks the race results slide out by the growing offset. For the
            // next seven the totals slide in from 2*width minus the offset. From tick 14 the
            // totals sit still, because the offset stays 0.
            if (isFirstGame) {
              int offset = (MathUtil.wave(animTicks * 255 / 7 / 2) * GameScreen.width << 1) / 255;

              if (animTicks < 7) {
                displayCurrentScores = false;
                teamScoreOffset = -offset;
              } else if (animTicks < 14) {

                teamScoreOffset = (GameScreen.width << 1) - offset;
              }
            } else {
              displayCurrentScores = true;
              teamScoreOffset = 0;
            }
          }

          int playerLabelOffset = rankLabel.measure() + 3;
          int teamRankWidth = timeDisplay.measure();
          // On screens wider than 128 the columns are inset by a fifth of the area; otherwise they
          // start at 0.
          int playerLabelX = areaWidth > 128 ? leftX + (areaWidth / 5) : 0;

          int startX = playerLabelX + playerLabelOffset;
          int playerRankX = rightX - playerLabelX - teamRankWidth;
          int spacing = timeDisplay.lineHeight();
          int borderSpacing = (GameScreen.height > 128) ? (spacing / 2) : 0;

          int startY = topY + (areaHeight / 20);
          // Vertical nudge of the underline below each row: -2 on small screens without extra row
          // spacing, +1 otherwise.
          int mod = (borderSpacing == 0) ? -2 : 1;
          for(int player = 0; player < 5; player++) {
            rankLabel.appendNumber(1 + player, 1, 0, false);

            rankLabel.drawLine(g, playerLabelX + teamScoreOffset, startY, false, 0);

            int id = (displayCurrentScores ? currentRankOrder[player] : rankOrder[player]);
            int time = (displayCurrentScores ? displayScores[player] : roundScores[player]);
            TextRenderer.drawMessage(g, getCost(id, 1), startX + teamScoreOffset, startY, false);

            TextRenderer timing = timeDisplay;
            if(timing == null) {
              timing = new TextRenderer("00 : 00");
            }

            // Times are in milliseconds and shown as minutes and seconds. For example, 83500 gives
            // 1 minute and 23 seconds.
            int lapTimeS = time / 1000;
            int lapTimeM = lapTimeS / 60;
            lapTimeS %= 60;
            timing.appendNumber(lapTimeM, 2, 0, false);
            timing.appendNumber(lapTimeS, 2, 5, false);
            timeDisplay.drawLine(g, playerRankX + teamScoreOffset, startY, false, 0);

            // The player's row gets an orange underline. In state 10 the last loser's row also
            // gets a red one.
            if( id == selectedChoice[0] ) {
              MathUtil.fillGradient(g, playerLabelX + teamScoreOffset, startY + spacing + mod, (playerRankX - playerLabelX) + teamRankWidth, 2, 1, 16150048, 16759337);
            }

            if( displayCurrentScores && gameState == 10 && currentRankOrder[player] == lastLoser ) {
              MathUtil.fillGradient(g, playerLabelX + teamScoreOffset, startY + spacing + mod, (playerRankX - playerLabelX) + teamRankWidth, 2, 1, 11141120, 15597568);
            }

            startY += spacing + borderSpacing;
          }
        } else {

          if( gameState == 5 ) {
            int spriteY = topY;
            // Frame 5 stands in as the portrait for "no opponent" (-1).
            int portrait = (selectedChoice[1] == -1) ? 5 : selectedChoice[1];
            short spriteWidth = characterSprites[portrait].frameRect[2];
            short spriteHeight = characterSprites[portrait].frameRect[3];
            int spriteX = leftX + ((areaWidth - spriteWidth) / 2);

            if(selectedChoice[1] != -1) {
              characterSprites[selectedChoice[1]].drawFrame(g, spriteX, spriteY, 1, (byte) 0);
            } else {
              characterSprites[5].drawFrame(g, spriteX, spriteY, 1, (byte) 0);
            }

            drawArrows(g, spriteX, spriteY, spriteWidth, spriteHeight);
          }
          else if (gameState == 6) {

            drawMiniGameSelect(g, false);
          } else if (gameState == 7) {
          } else if (gameState == 8 || gameState == 9) {

            if (miniGame == 0) {
              SabotageGame.render(g);
            } else if (miniGame == 1) {
              SecondMiniGame.paint(g);
            } else if (miniGame == 2) {
              ThirdMiniGame.paint(g);
            } else if (miniGame == 3) {
              PairGame.paint(g);
            }
          }
          else if( gameState == 11 ) {
            drawMiniGameSelect(g, true);
          }
        }
      }

      if(showFaces) {
        // With the hotel shown, the faces move up above its base and inward by the hotel offset.
        // Otherwise they sit in the bottom corners.
        if( hotelFrame != -1 ) {
          drawFaces(g, 1);
        } else {
          drawFaces(g, 0);
        }
      }

      int topBarY = GameScreen.areaY;

      MainMenu.menuSprites[0].tileRegion(g, GameScreen.areaX, topBarY, 1, (byte) 0, 0, 1);

      if(titleIndex >= 0) {

        // Centers the title vertically in the top bar.
        int titleOffset = (MainMenu.menuSprites[0].frameRect[3] - TextRenderer.heightOf(titleIndex)) >> 1;
        TextRenderer.drawMessage(g, titleIndex, GameScreen.centerX, topBarY + titleOffset, true);
      }
      bottomBarY = GameScreen.areaBottom - MainMenu.menuSprites[1].frameRect[3];
      MainMenu.menuSprites[1].tileRegion(g, GameScreen.areaX, bottomBarY, 1, (byte) 0, 0, 1);

      if (!hasFlag(2097152) && !hasFlag(4194304)) {


        if( pendingHint >= 0 ) {
          int hintX = hintPos >> 12;
          int hintStartY = bottomBarY + ((MainMenu.menuSprites[1].frameRect[3] - TextRenderer.heightOf(pendingHint)) >> 1);

          // The hint is clipped to the area minus 8 percent of the screen width on each side, so a
          // scrolling hint enters and leaves within that window.
          int margin = (GameScreen.width << 3) / 100;
          GameScreen.pushClipAndSet(g, leftX + margin, 0, areaWidth - (margin << 1), GameScreen.height);
          TextRenderer.drawMessage(g, pendingHint, hintX, hintStartY, !hintScrolls);
          GameScreen.popClip(g, true);
        }
      }
    }

    if( hasFlag(4194304) ) {
      // The overlay backdrop is clipped to the play area everywhere except during races.
      boolean UI = gameState != 0 && gameState != 14 && gameState != 18;

      if(UI) {
        GameScreen.pushClipAndSet(g, leftX, topY, areaWidth, areaHeight);
      }
      MainMenu.drawFooter(g);
      if(UI) {
        GameScreen.popClip(g, true);
      }
      menuScreen.paintOverlay(g);
    }

    if( hasFlag(2097152) ) {
      // Bubble: a white box, the laid-out text, and the speaker tail sprite. The tail is mirrored
      // to the right side when speakerAlign is 1.
      MathUtil.fillGradient(g, leftX + ((areaWidth - bubbleWidth) / 2), bubbleTop, bubbleWidth, 20 + bubbleTextHeight, 2, 0xffffff, 0xffffff);
      speechBubble.drawLine(g, centerX, bubbleY, true, bubbleTextWidth);

      int flip = 0;
      int textX = speakerX;
      if(speakerAlign == 1) {
        flip = 2;
        textX = leftX + areaWidth - speakerX;
      }
      speechSprites[0].paintHCentered(g, textX, speakerY, 1, (byte)flip);
    }
  }

  final void paintOverlay(Graphics graphics) {
  }

  static boolean checkHighScore() {
    // The player's career total divided by 100 is the score, and difficulty picks the table. For
    // example, a total of 250000 gives 2500. The name entry opens only when insertScore finds a
    // place.
    int score = selectedChoice[0] < 0 ? 0 : totalScores[selectedChoice[0]];
    MainMenu.stopSounds();
    int points = score / 100;
    System.out.println(new StringBuffer("dif=").append(difficulty).toString());
    if (insertScore(points, difficulty) >= 0) {
      enteringName = true;
      return true;
    }
    return false;
  }
  private static void loadScores(boolean load) {
    // The tables that insertion and display use (GameScreen.scoreTable and highNames) are the ones
    // RecordSaver saves; they are read back from its record. Nothing writes slot 3.
    if (load) {
      RecordSaver.load();
    }
    byte scoreData[] = load ? Storage.loadSlot(3) : null;

    try {
      ByteArrayInputStream in = null;
      // With stored data, every entry is read (the count equals the row length). Without it, each
      // entry gets its default name and score.
      int numStoredScores = 0;
      if( scoreData != null ) {
        in = new ByteArrayInputStream(scoreData);
        numStoredScores = scoreNames[0].length;
      }

      for( int i = 0; i < scoreTable.length; i++ ) {
        for( int currentItem = 0; currentItem < scoreTable[i].length; currentItem++ ) {
          if( scoreNames[i][currentItem] == null ) scoreNames[i][currentItem] = new TextRenderer();
          if (currentItem < numStoredScores) {
            scoreTable[i][currentItem] = Storage.readInt(in);
            scoreNames[i][currentItem].readFrom(in);
          } else {
            scoreTable[i][currentItem] = startingScores[currentItem];
            scoreNames[i][currentItem].setText(playerNames[currentItem]);
          }
        }
      }
    } catch( IOException e ) {

      // Any read error fills all three tables with the defaults instead.
      loadScores(false);
    }
  }

  /**
   * Loads or resets the career first and then the score tables, each taking part of the remaining
   * progress.
   */
  static void loadGame(boolean load, int totalBytes) {

    int bytesLeft = 0 - GameScreen.advanceProgress(0);

    if( load ) {
      loadSavedGame();
    } else {
      resetGame();
    }
    bytesLeft -= GameScreen.advanceProgress(bytesLeft >> 1);

    loadScores(load);
    GameScreen.advanceProgress(bytesLeft);
  }
  /**
   * Slot 0 layout: bytes 0 to 7 are difficulty, character, previous opponent, previous mini game,
   * avoided opponent, last selection, level and state. Five 4-byte totals follow from byte 8.
   * Without a save, a fresh career starts.
   */
  static void loadSavedGame() {
    new StringBuffer("Game.loadSavedGame() gameState 1: ").append(gameState).toString();
    byte data[];
    if ((data = Storage.loadSlot(0)) != null) {

      // Values were stored as signed bytes, so -1 reads back as -1.
      difficulty = data[0];
      selectedChoice[0] = data[1];
      previousOpponent = data[2];
      previousMiniGame = data[3];
      avoidedOpponent = data[4];
      lastSelection = data[5];
      level = data[6];
      gameState = data[7];
      for( int i = 0; i < 5; i++ ) {
        totalScores[i] = Storage.readInt(data, 8 + (i << 2));
      }
      isFirstGame = false;
    } else {

      resetGame();
    }
    new StringBuffer("Game.loadSavedGame() gameState 2: ").append(gameState).toString();
  }
  /**
   * Writes the 28-byte record read by loadSavedGame. The stored state is where a resumed game
   * should start, not the current state.
   */
  private static void saveGame() {
    byte data[] = new byte[28];

    data[0] = (byte)difficulty;
    data[1] = (byte)selectedChoice[0];
    data[2] = (byte)previousOpponent;
    data[3] = (byte)previousMiniGame;
    data[4] = (byte)avoidedOpponent;
    data[5] = (byte)lastSelection;
    data[6] = (byte)level;
    int tempGameState;
    // After a race (state 3) the resume point is the totals board (4). After a computer-set match
    // it is the next race (0). Otherwise it is state 11, where the computer may set up a
    // challenge.
    if (gameState == 3) {
      tempGameState = 4;
    } else if (isReplay) {
      tempGameState = 0;
    } else {
      tempGameState = 11;
    }
    data[7] = (byte) tempGameState;
    for( int i = 0; i < 5; i++ ) {
      // Each total takes four bytes: byte 8 for character 0, byte 12 for character 1, and so on up
      // to byte 24.
      Storage.writeInt(totalScores[i], data, 8 + (i * 4));
    }

    Storage.saveSlot(0, data, 0, data.length);
  }

  /**
   * Sets a fresh career with character 0, difficulty 1, level -1, zero totals and start state 17.
   */
  static void resetGame() {
    difficulty = 1;

    selectedChoice[0] = 0;
    previousOpponent = -1;

    previousMiniGame = 5;
    avoidedOpponent = -1;
    lastSelection = 5;
    level = -1;
    for( int i = 0; i < 5; i++ ) totalScores[i] = 0;
    miniGame = 1;
    gameState = 17;
    selectedChoice[0] = 0;
    // A new career replaces the saved one (65596), also in the record store.
    Storage.clearFirstSlot(0);
  }
  static boolean hasLevel() { if( level > -1 ) {  return true; } return false; }

  /**
   * Loads level index 0 to 7 behind a progress bar and ignores any other value. A load error is
   * only printed, and the music is reselected either way.
   */
  private static void selectLevel( int level ) {
    if( level >= 0 && level < 8 ) {
      try {
        int totalBytes = GameScreen.beginProgress(false);
        GameScreen2.level = level;

        RaceGame.loadLevel(level, totalBytes);
        GameScreen.endProgress(true, false);
      } catch( IOException e ) {
        e.printStackTrace();
      }

      loadMusicForState(false, -1);
    }
  }

  static int getCost(int playerId, int statId) {
    // No range check is made; players 0 to 4 and stats 0 to 5 stay within the 30 entries.
    return costTable[(playerId * 6) + statId];
  }

  static void addMood(int playerId, int amount) {
    // A mood is kept shifted left by 10 and clamped to 0..1000 in caller units (0..1024000). Both
    // add and set share this scale.
    moods[playerId] = MathUtil.clamp(moods[playerId] + (amount << 10), 0, 1024000);
  }
  static void setMood(int playerId, int value) {
    // For example, setMood(p, 1000) stores 1024000 and setMood(p, 700) stores 716800.
    moods[playerId] = MathUtil.clamp(value << 10, 0, 1024000);
  }
  static void resetMoods() {
    moods[0] = 512000;
    moods[1] = 512000;
  }

  /**
   * Skips a side whose selection is -1. The player is drawn on the left with anchor 0 and the
   * opponent on the right, mirrored with anchor 2.
   */
  private static void drawFaces(Graphics g, int placement) {
    for( int i = 0; i < 2; ++i ) {
      if( selectedChoice[i] == -1 ) continue;

      int x, y;
      if( placement == 0 ) {
        x = (i == 0) ? leftX : (rightX - faceWidth);
        y = bottomY - faceHeight;
      } else {
        x = (i == 0) ? hotelOffset + 2 : rightX - faceWidth - hotelOffset - 2;
        y = bottomY - faceHeight - hotelLeft - 2;
      }
      drawFace(g, i, x, y, (i == 0) ? (byte) 0 : (byte) 2);
    }
  }

  static void drawFace(Graphics g, int playerId, int x, int y, byte anchor) {
    int spriteFrame = 2;
    // On the mood scale, 716800 is 700 and 307200 is 300. Above 700 shows frame 3, below 300 shows
    // frame 4, and anything in between keeps frame 2.
    if( moods[playerId] > 716800 ) spriteFrame = 3;
    else if( moods[playerId] < 307200 ) spriteFrame = 4;

    // Frame 1 is drawn first and the mood-dependent frame is drawn over it at the same anchor.
    faceSprites[selectedChoice[playerId]].drawFrame(g, x, y, 1, anchor);
    faceSprites[selectedChoice[playerId]].drawFrame(g, x, y, spriteFrame, anchor);

  }

  static void drawFaceAnimation(Graphics g, int x, int y) {
    faceAnimator.paintAt(g, x, y);
  }
  /**
   * Called each tick while a mini game runs.
   */
  static void decayMoods() {

    // Each call moves each mood 0.5% of the way back toward 512000, the reset value. For example,
    // 1024000 drops by 2560 to 1021440, and 0 rises by 2560.
    for(int i = 0; i < 2; ++i)
      moods[i] += ((512000 - moods[i]) * 50) / 10000;
  }
  static void updateFaceAnimator() {
    faceAnimator.tick();
  }

  /**
   * Draws the selected mini game icon at the top center. For a real game (0 to 3), bars on each
   * side show the player's and the opponent's rating plus 1, with a maximum of 3, and the arrow
   * box is widened by 12 pixels on each side to clear the bars. noScore (state 11) hides the
   * rematch mark and the arrows.
   */
  private static void drawMiniGameSelect(Graphics g, boolean noScore) {
    int spriteWidth = miniGameIcons[miniGame].frameRect[2];
    short spriteHeight = miniGameIcons[miniGame].frameRect[3];
    int spriteLeft = leftX + ((areaWidth - spriteWidth) / 2);

    int spriteTop = topY + 5;
    miniGameIcons[miniGame].drawFrame(g, spriteLeft, spriteTop, 1, (byte) 0);

    if(miniGame < 4) {
      if(!noScore && isRematch(miniGame)) {
        miniGameIcons[5].drawFrame(g, spriteLeft, spriteTop, 1, (byte) 0);
      }
      // Each bar is 80 percent of the icon height and centered beside it.
      int scoreTextHeight = spriteHeight * 80 / 100;
      int barHeight = (spriteHeight - scoreTextHeight) / 2;
      MathUtil.drawTextBar(g, spriteLeft - 3  - 9, spriteTop + barHeight, 9, scoreTextHeight, 1, 1, getCost(selectedChoice[0], 2 + miniGame) + 1, 3, 5592405, 723723, 16150048, false, true, 16759337, 1);
      MathUtil.drawTextBar(g, spriteLeft + spriteWidth + 3, spriteTop + barHeight, 9, scoreTextHeight, 1, 1, getCost(selectedChoice[1], 2 + miniGame) + 1, 3, 5592405, 723723, 16150048, false, true, 16759337, 1);
      spriteWidth += 24;
      spriteLeft -= 12;
    }
    if(!noScore) {
      drawArrows(g, spriteLeft, spriteTop, spriteWidth, spriteHeight);
    }
  }

  /**
   * Draws a dark panel with a white border at the mini game panel position and the two given texts
   * near its top. It relies on the panel fields set when state 8 is entered.
   */
  static void drawTimeBoard(Graphics g, int playerId, int player1Id)

  {
    System.out.println("小游戏时间");

    g.setColor(0x0B0B0B);
    g.fillRect(panelX, panelY, panelWidth, panelHeight);

    g.setColor(0xffffff);
    g.drawRect(panelX, panelY, panelWidth, panelHeight);

    int border = Math.max(5, panelWidth / 8);
    int y = panelHeight / 50;

    timeLabel = TextRenderer.create(playerId, 1);
    int leftTextX = panelX + border;
    timeLabel.drawLine(g, leftTextX - 70, panelY + y, true, 0);
    timeLabel = TextRenderer.create(player1Id, 1);
    int rightTextX = GameScreen.width - panelX - border;
    timeLabel.drawLine(g, rightTextX + 30, panelY + y, true, 0);
  }

  /**
   * -1 shows the "no opponent" hint. Otherwise text 201 is offset by the opponent's place in the
   * standings.
   */
  private static void showOpponentMessage() {
    if(selectedChoice[1] == -1) {
      showHint(65735, 0);
      return;
    }
    showHint(TextRenderer.offsetRef(201, findRankIndex(selectedChoice[1])), 0);
  }

  /**
   * Position of the character in the current standings, or -1 if absent, for example for -1.
   */
  private static int findRankIndex(int playerIndex) {
    for (int i = 0; i < 5; i++) {
      if (currentRankOrder[i] == playerIndex) return i;
    }
    return -1;
  }

  /**
   * A rematch shows its own hint and clears the confirm soft key (-1). Other entries get their
   * description and a confirm key.
   */
  private static void showMiniGameMessage() {
    setSoftKey(1, -21);
    if( miniGame < 4 ) {
      if( isRematch(miniGame) ) {
        showHint(65665, 0);
        setSoftKey(0, -1);
        return;
      }
      showHint(TextRenderer.offsetRef(65643, miniGame), 0);
      setSoftKey(0, -24);
      return;
    }
    showHint(200, 0);
    setSoftKey(0, -24);
  }
  private static boolean isRematch(int game) {
    // A repeat of the last chosen game counts as a rematch; entry 4 never does.
    if( game < 4 && game == lastSelection ) {
      return true;
    }
    return false;
  }
  static void setSoftKey(int key, int command) {
    softKeyCommands[key] = command;
    GameScreen.setTile(key, command);
  }

  /**
   * While the overlay is open, the soft keys show its fixed commands. Otherwise the per-state
   * commands come back.
   */
  private static void refreshCommands() {
    if( MathUtil.currentScreen.hasFlag(4194304) ) {
      GameScreen.setTile(0, -24);
      GameScreen.setTile(1, -21);
      return;
    }
    GameScreen.setTile(0, softKeyCommands[0]);
    GameScreen.setTile(1, softKeyCommands[1]);
  }

  /**
   * Wraps enterState in a progress bar.
   */
  private static void setState(int state) {
    enterState(state, GameScreen.beginProgress(false));
    GameScreen.endProgress(true, false);
  }
  /**
   * Switches to state, clears the tick count and hint, and does the state's setup. Loads take half
   * (progress) or a third (loadStep) of the budget, and what is left goes to loadMusicForState at
   * the end.
   */
  private static void enterState(int state, int totalBytes) {
    gameState = state;
    animTicks = 0;
    pendingHint = -1;

    int progress = totalBytes / 2;
    int loadStep = totalBytes / 3;

    try {
      if( gameState == 0 || gameState == 14 || gameState == 18 ) {
        // Each career race moves to the next level. States 14 and 18 use the fixed levels -2 and
        // -3.
        if (gameState == 14) level = -2;
        else if (gameState == 18) level = -3;
        else level++;

        // Menu and mini game sprites are dropped before a race loads.
        unloadSprites();

        RaceGame.loadLevel(level, loadStep);
        totalBytes -= loadStep;

        resetMoods();

        setSoftKey(0, -1);
        setSoftKey(1, -21);
      }
      else if (gameState == 17)
      {
        titleIndex = 89;
        hotelFrame = -1;
        showFaces = false;
        startMenuAnimation(65666);
      }
      else if (gameState == 1) {
        titleIndex = 90;
        loadHotel(loadStep);
        totalBytes -= loadStep;

        loadCharacterSprites(loadStep);
        totalBytes -= loadStep;

        hotelFrame = -1;
        showFaces = false;
        setSoftKey(0, -24);
        setSoftKey(1, -21);
        selectedChoice[0] = 0;

        maxGameNameWidth = 0;
        // Texts 99 to 102 are the mini game names, also used as titles 99+miniGame in state 8.
        for(int i = 0; i < 4; i++) {
          if( TextRenderer.widthOf(i + 99) > maxGameNameWidth ) maxGameNameWidth = TextRenderer.widthOf(i + 99);
        }

        layoutMenu();
        setMood(0, 1000);
      }
      else if (gameState == 2) {
        // Character portraits are not drawn in state 2, so they are released.
        characterSprites = null;
        titleIndex = 90;
        loadHotel(progress);
        totalBytes -= progress;

        hotelFrame = -1;
        showFaces = true;
        setSoftKey(0, -24);
        setSoftKey(1, -21);
        selectedChoice[1] = -1;

        showBubble(TextRenderer.offsetRef(65730, selectedChoice[0]), 0);
      }
      else if (gameState == 3 || gameState == 4 || gameState == 10) {
        if (gameState == 3) {
          titleIndex = 91;
        } else {
          titleIndex = 92;
        }

        loadHotel(progress);
        totalBytes -= progress;
        if (gameState == 3 || gameState == 4) {
          // Frame 0 of the hotel for the race boards, frame 1 for the mini game board.
          hotelFrame = 0;
        } else {
          hotelFrame = 1;
        }
        showFaces = gameState == 10;
        setSoftKey(0, -24);
        setSoftKey(1, -21);
        if (rankLabel == null) {
          rankLabel = new TextRenderer("1.");
          timeDisplay = new TextRenderer("00 : 00");
        }

        if (gameState == 3) {
          // The round is added to the totals before saving, so the save already includes this
          // race.
          RaceGame.copyRaceTimes(roundScores);
          for (int i = 0; i < 5; i++) totalScores[i] += roundScores[i];
          saveGame();
          // Sorts roundScores in place into rank order alongside rankOrder.
          sortRanks(roundScores, rankOrder);
          selectedChoice[1] = -1;

          // The mood follows race rank: 1000 minus 250 per place, so first gets 1000 and fifth gets 0.
          for (int i = 0; i < 5; i++) if (rankOrder[i] == selectedChoice[0]) setMood(0, 1000-(i*250));
          // isFirstGame becomes true only after the final race.
          isFirstGame = isFinalLevel();
        } else if (gameState != 10) {
          for (int i = 0; i < 5; i++) if (currentRankOrder[i] == selectedChoice[0]) setMood(0, 1000-(i*250));
        }

        // Sorts a copy so totalScores keeps character order for saving and adjusting.
        for( int i = 0; i < 5; i++ ) {
          displayScores[i] = totalScores[i];
        }
        sortRanks(displayScores, currentRankOrder);

        if (gameState == 10) {
          // The state-10 bubble uses a different text set depending on whether the opponent lost
          // the last match.
          if (lastLoser == selectedChoice[1]) {
            showBubble(TextRenderer.offsetRef(65700, selectedChoice[1]), 1);
          } else {
            showBubble(TextRenderer.offsetRef(65695, selectedChoice[1]), 1);
          }
        }
      }
      else if (gameState == 16) {
        // After the final race the standings go straight to state 4.
        if (!isFinalLevel()) {
          loadHotel(loadStep);
          totalBytes -= loadStep;

          loadCharacterSprites(loadStep);
          totalBytes -= loadStep;

          hotelFrame = 0;
          showFaces = true;
          setSoftKey(0, -24);
          setSoftKey(1, -21);

          int player = selectedChoice[0];
          int playerRank = -1;
          for (int i = 0; i < 5; i++) {
            if (rankOrder[i] == player) {
              playerRank = i;
              break;
            }
          }
          int opponent;

          // The leader meets second place in the best mood. Anyone else meets the leader, and the
          // opponent gets the best mood instead.
          if (playerRank == 0) {
            opponent = rankOrder[1];

            showBubble(TextRenderer.offsetRef(65725, opponent), 1);
            setMood(0, 1000);
            setMood(1, 0);
          } else {
            opponent = rankOrder[0];

            showBubble(TextRenderer.offsetRef(65720, opponent), 1);
            setMood(0, 0);
            setMood(1, 1000);
          }

          selectedChoice[1] = opponent;
        } else {
          setState(4);
        }
      }
      else if (gameState == 5) {
        titleIndex = 93;
        loadHotel(loadStep);
        totalBytes -= loadStep;

        loadCharacterSprites(loadStep);
        totalBytes -= loadStep;

        hotelFrame = 1;
        showFaces = true;
        setSoftKey(0, -24);
        setSoftKey(1, -21);
        // The default opponent is the next character, wrapping from 4 to 0.
        selectedChoice[1] = selectedChoice[0] + 1;
        if(selectedChoice[1] >= 5) {
          selectedChoice[1] = 0;
        }
        showOpponentMessage();
        resetMoods();
      }
      else if (gameState == 6) {
        titleIndex = 94;
        loadHotel(loadStep);
        totalBytes -= loadStep;

        loadMiniGameIcons(loadStep);
        totalBytes -= loadStep;

        hotelFrame = 1;
        showFaces = true;

        miniGame = 0;
        showMiniGameMessage();

        // The opponent speaks the challenge line addressed to the player. challengeIndex gives a
        // distinct id for each ordered pair.
        showBubble(challengeIndex(selectedChoice[1], selectedChoice[0]), 1);

        isReplay = false;
        resetMoods();
      }
      else if (gameState == 7) {
        titleIndex = 95;
        loadHotel(progress);
        totalBytes -= progress;
        hotelFrame = 1;
        showFaces = true;
        setSoftKey(0, -24);
        setSoftKey(1, -21);
        showBubble(challengeIndex(selectedChoice[0], selectedChoice[1]), 0);

      }
      else if (gameState == 8) {
        new StringBuffer("Game.setAndLoadState() miniGame: ").append(miniGame).toString();

        hotelSprites = null;
        miniGameIcons = null;
        arrowSprites = null;

        titleIndex = 99 + miniGame;

        hotelFrame = -1;
        showFaces = true;
        setSoftKey(0, -1);
        setSoftKey(1, -21);
        // Panel sizes scale with the screen height. For height 208: panelHeight 46 and panelWidth
        // 46. For height 128: margin 2, panelHeight 28, and width 28*13/10 = 36.
        panelMargin = GameScreen.height > 128 ? panelMargin : 2;
        panelHeight = (GameScreen.height * 9) / 40;
        panelWidth = (GameScreen.height < 150 ? ((panelHeight * 13) / 10) : panelHeight);
        panelX = (GameScreen.width - panelWidth) / 2;
        panelY = bottomY - panelHeight - panelMargin;
        panelGap = panelHeight / 20;
        panelInnerWidth = GameScreen.width / 12;
        panelInnerHeight = panelHeight - (panelGap << 1);
        panelInnerX = (GameScreen.width - panelInnerWidth) / 2;
        panelInnerY = panelY + panelGap;

        int myRating;
        int opponentRating;
        // Mini game only mode clears both selections, so no face is drawn, and it uses
        // neutral ratings of 1 for both sides.
        if (miniGameMode) {
          selectedChoice[0] = -1;
          selectedChoice[1] = -1;
          myRating = 1;
          opponentRating = 1;
        } else {
          myRating = getCost(selectedChoice[0], 2 + miniGame);
          opponentRating = getCost(selectedChoice[1], 2 + miniGame);
        }
        if (miniGame == 0) {
          SabotageGame.init(loadStep, myRating, opponentRating);
        } else if (miniGame == 1) {
          SecondMiniGame.start(loadStep, myRating, opponentRating);
        } else if (miniGame == 2) {
          ThirdMiniGame.start(loadStep, myRating, opponentRating);
        } else if (miniGame == 3) {
          PairGame.start(loadStep, myRating, opponentRating);
        }
        totalBytes -= loadStep;

        startMenuAnimation(TextRenderer.offsetRef(65639, miniGame));
        resetMoods();
      }
      else if (gameState == 11) {
        titleIndex = 96;
        loadHotel(loadStep);
        totalBytes -= loadStep;

        hotelFrame = 1;
        showFaces = true;
        setSoftKey(0, -24);
        setSoftKey(1, -21);

        // An unranked player is treated as the leader for the chance table.
        int playerRank = findRankIndex( selectedChoice[0] );
        if( playerRank == -1 ) playerRank = 0;

        // The chance that a challenge comes: for example, 30 percent when the player is in third
        // place.
        boolean challengeAccepted = MathUtil.randomRange(1, 100) <= chanceTable[playerRank];

        if (challengeAccepted) {
          do {
            // Redraws until the opponent is someone other than the player, the previous opponent
            // and the avoided one.
            selectedChoice[1] = MathUtil.randomRange(0, 4);
          } while(selectedChoice[0] == selectedChoice[1] || selectedChoice[1] == previousOpponent || selectedChoice[1] == avoidedOpponent);
          int bravery;
          // Redraws the game, accepting it with chance 1 in bravery. The odds depend on the
          // opponent's rating minus the player's: 1 or more is accepted at once, equal ratings 1
          // in 3, one lower 1 in 9, more than one lower 1 in 100. The previous mini game is never
          // accepted.
          do {
            miniGame = MathUtil.randomRange(0, 3);
            int difficulty = getCost(selectedChoice[1], 2 + miniGame) - getCost(selectedChoice[0], 2 + miniGame);
            if( difficulty >= 1 ) {
              bravery = 1;
            } else if( difficulty == 0 ) {
              bravery = 3;
            } else if( difficulty == -1 ) {
              bravery = 9;
            } else {
              bravery = 100;
            }
          } while( MathUtil.randomRange(1, bravery) != 1 || previousMiniGame == miniGame );
          previousOpponent = selectedChoice[1];
          previousMiniGame = miniGame;
          isReplay = true;
          startMenuAnimation(TextRenderer.offsetRef(65670, miniGame));
          loadMiniGameIcons(loadStep);
          totalBytes -= loadStep;
        } else {

          selectedChoice[1] = -1;
          // No challenge: state 12 is entered right away with this budget, so gameState ends as
          // 12.
          enterState(12, loadStep);
          totalBytes -= loadStep;
        }
        resetMoods();
      }
      else if(gameState == 15) {
        // The level picks the mini game; for example, level 6 gives game 2.
        miniGame = level % 4;
        isReplay = true;
        startMenuAnimation(TextRenderer.offsetRef(65670, miniGame));
      }
      else if (gameState == 12) {
        titleIndex = 97;

        loadHotel(progress);
        totalBytes -= progress;
        hotelFrame = 1;
        showFaces = true;
        setSoftKey(0, -24);
        setSoftKey(1, -21);
        selectedChoice[1] = -1;
        startMenuAnimation(65674);
      }
      else if (gameState == 13) {
        titleIndex = 98;

        hotelFrame = -1;
        showFaces = true;
        setSoftKey(0, -24);
        setSoftKey(1, -21);
        // The sequence starts at step 1, and the saved career is cleared.
        tutorialStep = 1;
        Storage.clearFirstSlot(0);
      }
    } catch(IOException e) {
      throw new RuntimeException("Game.setAndLoadState() Error loading step: " + e.toString());
    }
    // Music follows the final state, including a state switched to on the way.
    loadMusicForState(false, totalBytes);
  }

  private static boolean isFinalLevel() {
    if(level == 7) {
      return true;
    }
    return false;
  }
  /**
   * Sorts the times ascending in place with a gnome sort and applies the same swaps to the id
   * list. Because the comparison is strict, equal times keep the lower id first. For example,
   * times {40,20,...} swap, so id 1 comes before id 0.
   */
  private static void sortRanks(final int[] seconds, final int[] rankOrder) {
    for(int i = 0; i < 5; i++) {
      rankOrder[i] = i;
    }
    int i = 4;
    while (i > 0) {
      if (seconds[i] < seconds[i - 1]) {
        int tempTime = seconds[i];
        seconds[i] = seconds[i - 1];
        seconds[i - 1] = tempTime;

        int tempPlayer = rankOrder[i];
        rankOrder[i] = rankOrder[i - 1];
        rankOrder[i - 1] = tempPlayer;

        // After a swap, the pair above is checked again, unless the top pair was just swapped.
        if(i < 4) i++;
        continue;
      }
      i--;
    }
  }

  /**
   * Enters a scene with a fifth of the budget per step. Scene 37 resumes the career at the stored
   * gameState, scene 39 is a single race with a random character, and scene 57 is a mini game with
   * no career. Any budget left over is advanced at the end.
   */
  static void enterScene(int scene, int operation) {
    if (MathUtil.currentScreen == null) {
      MathUtil.currentScreen = new GameScreen2();
    }

    MathUtil.currentScreen.clearSceneFlags();

    currentScene = scene;
    int bytesPerOperation = operation / 5;

    if (scene == 37) {
      loadFaces(bytesPerOperation);
      operation -= bytesPerOperation;
      try {
        if (false) {
          throw (IOException) null;
        }
        Storage pak = Storage.loadPackage("/speech", null, false, bytesPerOperation);
        operation -= bytesPerOperation;
        pak.copyInto(1, 0, speechSprites);
      } catch(IOException e) {
        throw new RuntimeException("Pak IOException. " + e.toString());
      }

      maxRoundScore = 0;
      for( int i = 0; i < 5; i++ )
      {
        // Widest character name, found by checking each character's name text.
        if (TextRenderer.widthOf(getCost(i, 1)) > maxRoundScore) maxRoundScore = TextRenderer.widthOf(getCost(i, 1));
      }

      enterState(gameState, bytesPerOperation);
      operation -= bytesPerOperation;
    } else if (scene == 39) {
      loadFaces(bytesPerOperation);
      operation -= bytesPerOperation;

      // random(5) picks the single-race character.
      selectedChoice[0] = MathUtil.random(5);
      enterState(14, bytesPerOperation);
      operation -= bytesPerOperation;
    } else if (scene == 57) {
      miniGameMode = true;
      enterState(8, bytesPerOperation);
      operation -= bytesPerOperation;
    }
    GameScreen.advanceProgress(operation);
  }

  /**
   * Each loader loads its sprites only while the field is null, so repeated calls reuse them. The
   * budget is split with the arrows.
   */
  private static void loadMiniGameIcons(int totalBytes) {
    if(miniGameIcons == null) {

      miniGameIcons = new SpriteSheet[6];

      try {
        if (false) {
          throw (IOException) null;
        }
        Storage pak = Storage.loadPackage("/select_minigame_icons", null, false, totalBytes / 2);
        pak.copyInto(1, 0, miniGameIcons);
      } catch(IOException e) {
        throw new RuntimeException("Pak IOException. " + e.toString());
      }
    }

    loadArrows(totalBytes / 2);
  }
  private static void loadArrows(int totalBytes) {
    if( arrowSprites == null ) {

      arrowSprites = new SpriteSheet[1];

      try {
        if (false) {
          throw (IOException) null;
        }
        Storage pak = Storage.loadPackage("/selection_arrow", null, false, totalBytes);
        pak.copyInto(1, 0, arrowSprites);
      } catch(IOException e) {
        throw new RuntimeException("Pak IOException. " + e.toString());
      }
    }
  }
  private static void loadFaces(int totalBytes) {
    if( faceSprites == null ) {

      faceSprites = new SpriteSheet[6];

      // Sheet 5 of the faces package drives faceAnimator, and faceWidth and faceHeight come from
      // sheet 0.
      Storage pak = Storage.loadPackage("/faces", null, false, totalBytes);
      pak.copyInto(1, 0, faceSprites);

      faceWidth = faceSprites[0].frameRect[2];
      faceHeight = faceSprites[0].frameRect[3];

      faceAnimator = new FrameAnimator(faceSprites[5]);
      faceAnimator.setAnimation(0, true, false);

    }

  }
  private static void loadCharacterSprites(int totalBytes) {
    if( characterSprites == null ) {

      characterSprites = new SpriteSheet[6];

      try {
        if (false) {
          throw (IOException) null;
        }
        Storage pak = Storage.loadPackage("/character_selection", null, false, totalBytes / 2);
        pak.copyInto(1, 0, characterSprites);
      } catch(IOException e) {
        throw new RuntimeException("Pak IOException. " + e.toString());
      }
    }

    loadArrows(totalBytes / 2);
  }

  private static void loadHotel(int totalBytes) {
    if(hotelSprites == null) {

      hotelSprites = new SpriteSheet[2];
      try {
        if (false) {
          throw (IOException) null;
        }
        Storage pak = Storage.loadPackage("/hotel", null, false, totalBytes);
        pak.copyInto(1, 0, hotelSprites);
      } catch(IOException e) {
        throw new RuntimeException("Pak IOException. " + e.toString());
      }

      short spriteWidth = hotelSprites[0].frameRect[2];
      hotelHeight = hotelSprites[0].frameRect[3];
      hotelOffset = (GameScreen.width - spriteWidth) / 2;
      hotelLeft = MathUtil.clamp(hotelOffset, 0, 20);
    }
    // The race level is released on every call, even when the hotel was already loaded.
    RaceGame.releaseLevel();
    System.out.println("释放车辆图片");

  }
  /**
   * Drops menu sprites and releases all four mini games. Face sprites are kept, since races also
   * use them.
   */
  private static void unloadSprites() {
    hotelSprites = null;
    characterSprites = null;
    miniGameIcons = null;
    arrowSprites = null;
    SabotageGame.release();
    SecondMiniGame.release();
    ThirdMiniGame.release();
    PairGame.release();

  }
  /**
   * Unloads every non-zero sound id plus track 5, then all sprites, the race level and both menus.
   */
  static void releaseResources() {

    for( int i = 0; i < SoundPlayer.soundIds.length; i++ ) {
      if( SoundPlayer.soundIds[i] != 0 )
      SoundPlayer.unloadTrack(SoundPlayer.soundIds[i]);
    }
    SoundPlayer.unloadTrack(5);
    faceSprites = null;
    unloadSprites();
    faceAnimator = null;
    RaceGame.unloadLevel();
    System.out.println("回收2");
    menuScreen = null;
    characterMenu = null;
    // Back at the menu, the career in memory is the saved one, so Continue resumes where the save
    // left it (not at the state a quit game was in) and is offered only when a save exists.
    loadSavedGame();
  }
  /**
   * Shows a single-message overlay. The flag it sets makes tickGame send ticks to the overlay and
   * hold the state machine until the overlay closes.
   */
  static void startMenuAnimation(int text) {
    if(menuItemsSingle[0] == null) {
      menuItemsSingle[0] = new UiNode();
    }
    menuItemsSingle[0].initMessage(0, text, 0);

    if(menuScreen == null) {
      menuScreen = new MainMenu();
    }
    menuScreen.setItems(menuItemsSingle, -1, -1, -1, 1458176, 0);
    menuScreen.waitForResult(0, false, 0);
    MathUtil.currentScreen.setFlag(4194304, true);

    GameScreen.setTile(0, -24);
    GameScreen.setTile(1, -21);
  }
  /**
   * Sizes the bubble from the area. With areaWidth 176, the bubble is 149 wide and its text 132
   * wide (10 percent less). The top is 10 percent of areaHeight below topY and the text 5 percent
   * lower. The speaker sprite sits 3 percent below the bubble but no lower than maxY. Any key
   * closes the bubble.
   */
  private static void showBubble(int text, int orient) {
    bubbleWidth = (areaWidth * 85) / 100;
    bubbleTextWidth = bubbleWidth - ( ((2 * (5 * areaWidth)) / 100) );
    speechBubble = new TextRenderer(text);

    speechBubble.layout(0, bubbleTextWidth, 0);

    int textSize = speechBubble.lineHeight();
    bubbleTop = topY + ((areaHeight * 10) / 100);
    bubbleY = bubbleTop + ((areaHeight * 5) / 100);
    bubbleTextHeight = textSize + ( ((2 * (5 * areaHeight)) / 100) );
    // The speaker's x is offset from leftX by 30 percent of areaHeight.
    speakerX = leftX + ((areaHeight * 30) / 100);
    int maxY = bottomY - speechSprites[0].frameRect[3] - ((areaHeight * 10) / 100);
    int newY = bubbleTop + bubbleTextHeight + ((areaHeight * 3) / 100);
    speakerY = Math.min(newY, maxY);

    speakerAlign = orient;
    MathUtil.currentScreen.setFlag(2097152, true);
  }
  /**
   * Gives each speaker a block of four ids, one per other character. For example: (0,1) gives
   * 65675, (1,0) gives 65679, (3,1) gives 65688, and (4,3) gives the last, 65694.
   */
  private static int challengeIndex(int a, int b) {
    int i = 65675 + (a << 2) + b;
    if(a < b) i--;
    return i;
  }
  /**
   * Rebuilds the stats menu for the selected character: a name row, four rows of mini game name
   * plus rating bar, and a description row. The menu is anchored above the bottom bar, using the
   * hotel height as its size.
   */
  private static void layoutMenu() {
    int halfFontHeight = TextRenderer.fontHeight(0) / 2;
    int costHeight = hotelHeight;
    int costBarCenter = (bottomY - 5) - (costHeight / 2);

    if(characterMenu == null) {
      characterMenu = new MainMenu();
    }
    characterMenu.setAnchors(costBarCenter, costHeight, costHeight);

    for(int i = 0; i < menuItems.length; i++) {
      menuItems[i] = new UiNode();
    }
    menuItems[0].initMessage(0, getCost(selectedChoice[0], 1), 0);
    menuItems[0].setMargins(0, halfFontHeight, 0, 0);

    for(int i = 0; i < 4; i++) {
      int scoreBarX = GameScreen.width - 10;

      UiNode[] barItems = new UiNode[2];
      barItems[0] = new UiNode();
      int barItemWidth = (maxGameNameWidth * 120) / 100;
      barItems[0].initMessage(0, i + 99, 0);
      barItems[0].minWidth = barItemWidth;

      int barMargin = TextRenderer.fontHeight(0) / 5;
      barItems[1] = new UiNode();
      // The bar takes 75 percent of what is left after the name column, measured from 10 pixels
      // inside the right edge.
      int barWidth = ((scoreBarX - barItemWidth) * 75) / 100;
      int barHeight = TextRenderer.fontHeight(0) - (barMargin << 1);
      int value = getCost(selectedChoice[0], i + 2) + 1;
      barItems[1].initBar(0, barWidth, barHeight, 1, 1, value, 3, 4144959, 723723, 16150048, true, true, 16759337, 1, barMargin, 0);

      menuItems[i + 1].initGroup(0, barItems, 1048576);
    }

    menuItems[5].initMessage(0, TextRenderer.offsetRef(65620, selectedChoice[0]), 0);
    menuItems[5].setMargins(halfFontHeight, 0, 0, 0);

    characterMenu.setItems(menuItems, -1, -1, -1, 1064960, 0);
    characterMenu.waitForResult(0, false, 0);
  }
  /**
   * winner is 0 for the player and 1 for the opponent. In mini-game-only mode only the result
   * message shows. Then state 9 ends the match, and a career game is saved.
   */
  static void chooseOption(int winner) {
    if(miniGameMode) {
      if(winner == 0) {
        startMenuAnimation(65663);
      } else if(winner == 1) {
        startMenuAnimation(65664);
      }
    } else {
      if(winner == 0) {
        startMenuAnimation(65659);
      } else if(winner == 1) {
        startMenuAnimation(65660);
      }

      // The winner's total drops by 5000, floored at 0; lower totals rank higher. Totals use the
      // millisecond scale the board formats, so 5000 shows as 5 s.
      if(selectedChoice[winner] != -1) {
        totalScores[selectedChoice[winner]] -= 5000;
        if(totalScores[selectedChoice[winner]] < 0) {
          totalScores[selectedChoice[winner]] = 0;
        }
      }
      // The loser's total grows by 15000, and the loser is recorded as lastLoser, which the standings
      // and the next bubble use.
      if(selectedChoice[1 - winner] != -1) {
        totalScores[selectedChoice[1 - winner]] += 15000;
        lastLoser = selectedChoice[1 - winner];
      }
      setMood(winner, 1000);
      setMood(1 - winner, 0);
    }
    setState(9);
    if(!miniGameMode) {
      saveGame();
    }
  }

  /**
   * Tables are kept in descending order. The score goes into the first slot whose entry it equals
   * or beats, and lower entries shift down as the last one drops out. For example, 700 in
   * {900,700,500,…} goes to slot 1. The slot, or -1, is also kept in GameScreen.selectedSlot.
   */
  private static int insertScore(int score, int table) {
    GameScreen.tableIndex = table;
    int insertAt = 0;
    boolean inserted = false;
    for (int i = 0; i < GameScreen.scoreTable[table].length; i++) {
      if (score >= GameScreen.scoreTable[table][i]) {
        insertAt = i;
        inserted = true;
        break;
      }
    }
    System.out.println(new StringBuffer(">>>>>>").append(insertAt).toString());
    if (inserted) {
      for (int i = GameScreen.scoreTable[table].length-1 ; i > insertAt; i--) {
        GameScreen.scoreTable[table][i] = GameScreen.scoreTable[table][i-1];
      }

      GameScreen.scoreTable[table][insertAt] = score;
      System.out.println(new StringBuffer(")))))))))))))))").append(score).toString());
    }
    if (inserted)
      GameScreen.selectedSlot = insertAt;
    else
    GameScreen.selectedSlot = -1;
    return GameScreen.selectedSlot;
  }
  //排行榜
  public static void drawHighScores(Graphics g, int table) {
    if (highScoreMode) {
      GameScreen.tableIndex = table;
      // Ten rows share the canvas height minus 80, starting at y 60.
      int itemHeight = (GameScreen.canvasHeight - 80) / 10;
      g.setColor(254,178,40);
      g.fillRect(0, 0, 500, 500);
      g.setColor(146,21,31);
      g.drawString("排行榜", (GameScreen.canvasWidth - 20) >> 1, 20, 0);
      g.drawString("名次", 30, 40, 0);
      g.drawString("分数", 80, 40, 0);
      g.drawString("姓名", 130, 40, 0);
      for (int i = 0; i < 10; i++) {
        g.drawString(String.valueOf(i+1), 30, i*itemHeight+60, 0);
        g.drawString(String.valueOf(GameScreen.scoreTable[table][i]), 80, i*itemHeight+60, 0);
        g.drawString(GameScreen.highNames[table][i], 130, i*itemHeight+60, 0);
      }

      g.drawString("确定", 0, GameScreen.canvasHeight-24, 0);
      g.drawString("返回", GameScreen.canvasWidth-36, GameScreen.canvasHeight-24, 0);
    }
  }

  public static void drawNameEntry(Graphics g) {
    // Draws the four chosen letters 10 pixels apart at mid-height and a red box around the letter
    // under nameCursor.
    if (enteringName) {
      g.setColor(254, 178, 40);
      g.fillRect(0, 0, 500, 500);
      g.setColor(146, 21, 31);
      g.drawString("恭喜你荣登排行榜！", (GameScreen.canvasWidth - 100) >> 1, 10, 0);
      g.drawString("请输入你的名字：", (GameScreen.canvasWidth - 100) >> 1, 30, 0);
      g.drawString(alphabet[nameIndices[0]], 50, GameScreen.canvasHeight >> 1, 0);
      g.drawString(alphabet[nameIndices[1]], 60, GameScreen.canvasHeight >> 1, 0);
      g.drawString(alphabet[nameIndices[2]], 70, GameScreen.canvasHeight >> 1, 0);
      g.drawString(alphabet[nameIndices[3]], 80, GameScreen.canvasHeight >> 1, 0);
      g.setColor(255, 0, 0);
      g.drawRect((nameCursor*10+50) - 1, GameScreen.canvasHeight >> 1, 11, 15);

      g.drawString("确定", 0, GameScreen.canvasHeight-16, 0);
    }
  }

  // Called at scene entry: the reused screen drops flags left from the last game (e.g. pause 1024).
  private void clearSceneFlags() {
    clearFlags();
  }
}
