// The frame around the game as a player uses it: start and title, main menu, help, options, about,
// more games and exit, each driven by key presses through the running MIDlet.
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Each test gets its own MenuTest instance and so a new MidletRunner, whose in-memory record store
 * starts empty; within one test, stop followed by toMainMenu keeps that store, which the options
 * test uses to check values after a restart.
 */
public class MenuTest {
  /** Start, More games, Help, Options, About, two gaps, Exit (MainMenu.mainUiNodeIds). */
  private static final int[] MAIN_MENU = {37, 64, 22, 3, 34, -1, -1, 2};
  /**
   * These are positions in the main menu's items, not item ids; positions 5 and 6 are the gaps,
   * which the tests expect the selection to pass over, so EXIT is 7.
   */
  private static final int START = 0, MORE_GAMES = 1, HELP = 2, OPTIONS = 3, ABOUT = 4, EXIT = 7;

  /** URL requests the emulator reports for platformRequest (it opens no browser, no connection). */
  private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

  private final MidletRunner game = new MidletRunner();

  /**
   * Runs once for the class, and the listener goes onto the emulator's shared message listeners;
   * because requests is static, each test clears it just before the key whose request it counts.
   */
  @BeforeClass
  public static void listenToRequests() {
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        // Only messages that name a URL are kept, so other emulator messages never reach the list.
        if (text != null && text.indexOf("following URL") >= 0) {
          requests.add(text);
        }
      }
    });
  }

  @After
  public void stopGame() {
    // Runs after every test, failed ones included, so no game threads carry over; stop also copes
    // with a game that already ended itself.
    game.stop();
  }

  /** The screen the game loop runs now (GameScreen.runScreen). */
  private Object screen() {
    return game.get("GameScreen", "currentScreen");
  }

  private boolean isMenu(Object screen) {
    return screen != null && screen.getClass().getName().equals("MainMenu");
  }

  /** True when the running menu's first item shows the text, as a question does. */
  private boolean asks(int text) {
    // menuItems gives null when no menu runs; a question keeps its text in the first item's arg.
    int[] texts = game.menuItems("arg");
    return texts != null && texts[0] == text;
  }

  private int intOf(Object target, String field) {
    return ((Number) game.get(target, field)).intValue();
  }

  private int selected() {
    return intOf(screen(), "selectedItem");
  }

  private boolean blackScreen() {
    return ((Boolean) game.get("MainMenu", "blackScreen")).booleanValue();
  }

  private int option(int index) {
    return ((int[]) game.get("Storage", "options"))[index];
  }

  /** State of the menu music's player (track 0), 0 when it has none. */
  private int menuMusic() {
    // players is keyed by track number, and a missing entry means no player was made for the menu
    // music.
    Player player = (Player) ((Hashtable<?, ?>) game.get("SoundPlayer", "players")).get(Integer.valueOf(0));
    return player == null ? 0 : player.getState();
  }

  /** Option index of the stored record "o" (8 big-endian ints). */
  private static int stored(int index) throws Exception {
    // Opens the store without creating it, so this throws if the game never stored its options.
    RecordStore store = RecordStore.openRecordStore("o", false);
    try {
      // getNextRecordID minus one is the id of the most recently added record.
      byte[] b = store.getRecord(store.getNextRecordID() - 1);
      // Each option takes four bytes, so option 4 starts at byte 16.
      int o = index << 2;
      // Only the top byte keeps its sign; the lower three are masked to 0..255, so the bytes 0, 0,
      // 0, 1 give 1.
      return (b[o] << 24) | ((b[o + 1] & 255) << 16) | ((b[o + 2] & 255) << 8) | (b[o + 3] & 255);
    } finally {
      store.closeRecordStore();
    }
  }

  /** Index of the TextRenderer pattern the shown value of an option matches (0 On, 1 Off). */
  private int shownPattern(int option) {
    // The shown value is the slice of data from start up to end.
    Object value = game.call("Storage", "getOptionObject", Integer.valueOf(option));
    byte[] data = (byte[]) game.get(value, "data");
    int from = intOf(value, "start");
    int to = intOf(value, "end");
    byte[] glyphs = new byte[to - from];
    int n = 0;
    for (int i = from; i < to; i++) {
      // Zero bytes are dropped before matching, so a slice {5, 0, 7} becomes {5, 7} with n = 2.
      if (data[i] != 0) {
        glyphs[n++] = data[i];
      }
    }
    // The cast to Object passes the array as one argument instead of spreading its bytes over the
    // varargs of call.
    return ((Integer) game.call("TextRenderer", "findPattern", (Object) Arrays.copyOf(glyphs, n))).intValue();
  }

  /** Starts the game, ends the title with OK and waits for the main menu. */
  private Object toMainMenu() {
    game.start();
    game.waitFor("the title", 30000, () -> {
      Object s = screen();
      return s != null && s.getClass().getName().equals("TitleScreen");
    });
    // The title is kept so the caller can check its flags and that the menu holds it as its
    // overlay.
    Object title = screen();
    game.press(MidletRunner.FIRE);
    game.waitFor("the main menu", 5000, () -> Arrays.equals(game.menuItems("itemId"), MAIN_MENU));
    return title;
  }

  /** Moves the strip of the main menu to the item and chooses it. */
  private void choose(int item) {
    // Moves only to the right; the count bounds the presses by the number of items, so an item
    // that is never reached fails the test instead of looping forever.
    for (int n = 0; selected() != item; n++) {
      assertTrue("right reaches item " + item, n < MAIN_MENU.length);
      game.press(MidletRunner.RIGHT);
    }
    game.press(MidletRunner.FIRE);
  }

  private void backToMainMenu() {
    game.press(MidletRunner.SOFT_RIGHT);
    game.waitFor("the main menu", 5000, () -> Arrays.equals(game.menuItems("itemId"), MAIN_MENU));
  }

  @Test
  public void startShowsTitleThenMenuStrip() {
    Object title = toMainMenu();
    // The title ran under the loop and was ended by OK (flag 1), not by its 2.5 s timeout.
    assertTrue("OK ends the title", (intOf(title, "flags") & 1) != 0);
    assertEquals("the title stays behind the menu", title, game.get(screen(), "overlay"));
    assertEquals(START, selected());
    // Polled for up to 2 s rather than asserted at once.
    game.waitFor("the soft-key icons OK and Exit", 2000,
        () -> Arrays.equals(new int[] {-24, -22}, (int[]) game.get("GameScreen", "tileIds")));
    game.press(MidletRunner.RIGHT);
    assertEquals(MORE_GAMES, selected());
    // From More games, one LEFT returns to Start and the second wraps round to Exit.
    game.press(MidletRunner.LEFT);
    game.press(MidletRunner.LEFT);
    assertEquals("left of Start wraps to Exit, over the gaps", EXIT, selected());
    game.press(MidletRunner.RIGHT);
    assertEquals(START, selected());
  }

  @Test
  public void helpShowsHowToPlayAndControlsPages() {
    toMainMenu();
    choose(HELP);
    // Help opens a two-item choice, and FIRE on its first item opens the how-to-play pages.
    game.waitFor("the help choice", 5000, () -> Arrays.equals(game.menuItems("itemId"), new int[] {23, 24}));
    game.press(MidletRunner.FIRE);
    game.waitFor("the how-to-play pages", 5000,
        () -> Arrays.equals(game.menuItems("arg"), new int[] {65561, 65562, 65563, 65564, 65565, 65566, 65567}));
    assertEquals(23, intOf(screen(), "iconIndex"));
    assertTrue("the pages scroll", intOf(screen(), "maxScroll") > 0);
    game.press(MidletRunner.DOWN);
    // scrollPos[0] goes below zero once the pages scroll down.
    assertTrue("down scrolls", ((int[]) game.get(screen(), "scrollPos"))[0] < 0);
    game.press(MidletRunner.SOFT_RIGHT);
    game.waitFor("the help choice again", 5000, () -> Arrays.equals(game.menuItems("itemId"), new int[] {23, 24}));
    game.press(MidletRunner.DOWN);
    game.press(MidletRunner.FIRE);
    game.waitFor("the controls pages", 5000, () -> Arrays.equals(game.menuItems("arg"), new int[] {65568, 65569}));
    assertEquals(24, intOf(screen(), "iconIndex"));
    game.press(MidletRunner.SOFT_RIGHT);
    game.waitFor("the help choice again", 5000, () -> Arrays.equals(game.menuItems("itemId"), new int[] {23, 24}));
    backToMainMenu();
  }

  @Test
  public void optionsSwitchAtOnceAreStoredAndSurviveRestart() throws Exception {
    toMainMenu();
    // The runner answers the sound question with No: sound and music are off (value 1 = Off).
    assertEquals(1, option(0));
    choose(OPTIONS);
    game.waitFor("the options", 5000, () -> Arrays.equals(game.menuItems("itemId"), new int[] {0, 4}));
    // Sound shows pattern 1 (Off) and mini games show pattern 0 (On).
    assertEquals(1, shownPattern(0));
    assertEquals(0, shownPattern(4));

    // Compared with STARTED because menuMusic gives 0 when there is no player.
    assertTrue("no menu music", menuMusic() != Player.STARTED);
    // RIGHT on the sound row takes effect at once with no confirming key, so the option, the
    // music, the record and the shown text are all read straight after the press.
    game.press(MidletRunner.RIGHT);
    assertEquals("sound on", 0, option(0));
    assertEquals("music follows sound", 0, option(1));
    assertEquals("the menu music starts at once", Player.STARTED, menuMusic());
    assertEquals("stored at once", 0, stored(0));
    assertEquals("shown as On", 0, shownPattern(0));
    game.press(MidletRunner.LEFT);
    assertEquals("sound off", 1, option(0));
    assertTrue("the menu music stops at once", menuMusic() != Player.STARTED);
    assertEquals(1, stored(0));
    // Sound is switched on again, so the check after the restart shows that the start answer, not
    // the stored value, decides sound.
    game.press(MidletRunner.RIGHT);

    // DOWN moves to the mini-games row (item id 4), and RIGHT turns it from On to Off.
    game.press(MidletRunner.DOWN);
    game.press(MidletRunner.RIGHT);
    assertEquals("mini games off", 1, option(4));
    assertFalse((Boolean) game.call("Storage", "isSelectable", Integer.valueOf(4)));
    assertEquals(1, stored(4));
    assertEquals("shown as Off", 1, shownPattern(4));
    backToMainMenu();

    // Stopping and starting in the same runner reloads the classes with fresh static state while
    // the in-memory store stays.
    game.stop();
    toMainMenu();
    assertEquals("mini games still off after a restart", 1, option(4));
    assertEquals("the sound answer at start decides sound", 1, option(0));
    choose(OPTIONS);
    game.waitFor("the options", 5000, () -> Arrays.equals(game.menuItems("itemId"), new int[] {0, 4}));
    Object[] rows = (Object[]) game.get(screen(), "items");
    // The second row's selected value reads back the stored Off.
    assertEquals(1, intOf(rows[1], "selected"));
    assertEquals(1, shownPattern(4));
  }

  @Test
  public void aboutShowsHeaderAndText() {
    toMainMenu();
    choose(ABOUT);
    // The About screen is a menu whose iconIndex is 34, the About item's id in MAIN_MENU.
    game.waitFor("the about screen", 5000, () -> isMenu(screen()) && intOf(screen(), "iconIndex") == 34);
    int[] texts = game.menuItems("arg");
    assertEquals(65571, texts[2]);
    backToMainMenu();
  }

  @Test
  public void moreGamesShowsLogoAndItsSoftKeysEndTheGame() throws InterruptedException {
    toMainMenu();
    choose(MORE_GAMES);
    game.waitFor("the logo screen", 5000, this::blackScreen);
    assertNotNull(game.get("MainMenu", "logo"));
    // Cleared just before the key, so only that key's request is counted.
    requests.clear();
    game.press(MidletRunner.SOFT_LEFT);
    game.waitForEnd("the game to end after the left soft key", 5000);
    // The request message can arrive after the MIDlet has ended, so it is polled for up to 5 s.
    for (long end = System.currentTimeMillis() + 5000; requests.isEmpty() && System.currentTimeMillis() < end;) {
      Thread.sleep(20);
    }
    assertEquals("one URL request", 1, requests.size());
    assertTrue(requests.get(0), requests.get(0).endsWith("http://games.example/gamecms/go/jpgd"));
    // stop still has to run after the game ended itself, to end the game's remaining threads
    // before the next start.
    game.stop();

    toMainMenu();
    // A fresh start has reloaded MainMenu, so blackScreen is false again.
    assertFalse(blackScreen());
    choose(MORE_GAMES);
    game.waitFor("the logo screen", 5000, this::blackScreen);
    requests.clear();
    game.press(MidletRunner.SOFT_RIGHT);
    game.waitForEnd("the game to end after the right soft key", 5000);
    assertTrue("no URL request", requests.isEmpty());
  }

  @Test
  public void exitAsksNoReturnsYesEnds() {
    toMainMenu();
    // LEFT from Start wraps to Exit.
    game.press(MidletRunner.LEFT);
    game.press(MidletRunner.FIRE);
    game.waitFor("the exit question", 5000, () -> asks(18));
    // Item 0 carries the question's text, item 1 is No and item 2 ends the game; DOWN moves from
    // No to item 2.
    assertArrayEquals(new int[] {0, 21, 20}, game.menuItems("itemId"));
    assertEquals("No is chosen first", 1, selected());
    game.press(MidletRunner.FIRE);
    game.waitFor("the main menu", 5000, () -> Arrays.equals(game.menuItems("itemId"), MAIN_MENU));
    assertFalse(blackScreen());

    // The selection is still on Exit after No, so FIRE asks again.
    game.press(MidletRunner.FIRE);
    game.waitFor("the exit question", 5000, () -> asks(18));
    game.press(MidletRunner.DOWN);
    game.press(MidletRunner.FIRE);
    // Choosing to end first shows the logo screen and then the question again over it; FIRE there
    // ends the game.
    game.waitFor("the logo screen", 5000, this::blackScreen);
    game.waitFor("the question over it", 5000, () -> asks(18));
    game.press(MidletRunner.FIRE);
    game.waitForEnd("the game to end", 10000);
  }
}
