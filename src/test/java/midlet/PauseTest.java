// Pausing a game as a player does (right soft key) and as a phone does (the canvas hidden, the
// MIDlet paused), driven through the running MIDlet.
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

public class PauseTest {
  private static final int[] MAIN_MENU = {37, 64, 22, 3, 34, -1, -1, 2};
  /** Back, Help, Options, Main menu (GameScreen2.menuKeys). */
  private static final int[] PAUSE_MENU = {15, 22, 3, 14};

  private final MidletRunner game = new MidletRunner();

  @After
  public void stopGame() {
    game.stop();
  }

  private Object screen() {
    return game.get("GameScreen", "currentScreen");
  }

  private int intOf(Object target, String field) {
    return ((Number) game.get(target, field)).intValue();
  }

  private int staticInt(String className, String field) {
    return ((Number) game.get(className, field)).intValue();
  }

  /** True when the running menu has that many items and its first shows the text. */
  private boolean shows(int count, int text) {
    int[] ids = game.menuItems("itemId");
    return ids != null && ids.length == count && firstText() == text;
  }

  private int firstText() {
    Object[] items = (Object[]) game.get(screen(), "items");
    return intOf(items[0], "arg");
  }

  /** The game's own pause flag (1024) on its root screen. */
  private boolean gamePaused() {
    return (intOf(game.get("MathUtil", "currentScreen"), "flags") & 1024) != 0;
  }

  private int raceTicks() {
    return staticInt("RaceGame", "stateTicks");
  }

  private boolean racing() {
    return staticInt("GameScreen2", "gameState") == 0 && staticInt("RaceGame", "state") == 2;
  }

  private void waitForRaceToGoOn(String what) {
    final int ticks = raceTicks();
    game.waitFor(what, 5000, () -> !gamePaused() && raceTicks() > ticks + 5);
  }

  private void waitForMenu(String what, int[] ids) {
    game.waitFor(what, 5000, () -> Arrays.equals(game.menuItems("itemId"), ids));
  }

  /** Starts a career from the main menu (continuing a saved one) and waits for its race to run. */
  private void startRace() {
    game.press(MidletRunner.FIRE);
    game.waitFor("the start choices", 5000, () -> {
      int[] ids = game.menuItems("itemId");
      return ids != null && (ids[0] == 59 || ids[0] == 61);
    });
    game.press(MidletRunner.FIRE);
    // Welcome, character choice and the start line each wait for OK.
    long deadline = System.currentTimeMillis() + 30000;
    while (!racing()) {
      assertTrue("the race starts", System.currentTimeMillis() < deadline);
      game.press(MidletRunner.FIRE);
      game.waitFor("the next scene", 5000, () -> true);
    }
    waitForRaceToGoOn("the race to run");
  }

  private void toRace() {
    game.start();
    game.waitFor("the title", 30000, () -> screen() != null && screen().getClass().getName().equals("TitleScreen"));
    game.press(MidletRunner.FIRE);
    waitForMenu("the main menu", MAIN_MENU);
    startRace();
  }

  @Test
  public void pauseMenuStopsTheRaceOpensHelpAndOptionsAndBackResumes() {
    toRace();
    game.press(MidletRunner.SOFT_RIGHT);
    waitForMenu("the pause menu", PAUSE_MENU);
    assertTrue(gamePaused());
    int ticks = raceTicks();
    // The strip slides in from above; in place, its chosen item (Back) shows on a black field in
    // the bar, which the bar's tiles cover on both sides.
    game.waitFor("the strip in place", 5000,
        () -> intOf(screen(), "altScroll") == 0 && intOf(screen(), "fadeTimer") == 0);
    final int frame = staticInt("GameScreen", "frameCount");
    game.waitFor("two more frames", 5000, () -> staticInt("GameScreen", "frameCount") > frame + 2);
    int black = 0;
    for (int x = 0; x < 240; x++) {
      black += game.pixel(x, 11) == 0 ? 1 : 0;
    }
    assertTrue("the chosen item shows in the bar", black > 10 && black < 120);
    assertEquals("the race stands still", ticks, raceTicks());

    game.press(MidletRunner.RIGHT);
    game.press(MidletRunner.FIRE);
    waitForMenu("the help choice", new int[] {23, 24});
    game.press(MidletRunner.FIRE);
    game.waitFor("the race help page", 5000, () -> shows(1, 65563));
    game.press(MidletRunner.SOFT_RIGHT);
    waitForMenu("the help choice", new int[] {23, 24});
    game.press(MidletRunner.SOFT_RIGHT);
    waitForMenu("the pause menu", PAUSE_MENU);

    game.press(MidletRunner.RIGHT);
    game.press(MidletRunner.FIRE);
    waitForMenu("the options", new int[] {0, 4});
    game.press(MidletRunner.SOFT_RIGHT);
    waitForMenu("the pause menu", PAUSE_MENU);
    assertEquals("the race still stands still", ticks, raceTicks());

    game.press(MidletRunner.LEFT);
    game.press(MidletRunner.LEFT);
    assertEquals(0, intOf(screen(), "selectedItem"));
    game.press(MidletRunner.FIRE);
    waitForRaceToGoOn("the race to go on after Back");
  }

  @Test
  public void mainMenuFromPauseAsksEndsTheGameAndANextGameRuns() {
    toRace();
    game.press(MidletRunner.SOFT_RIGHT);
    waitForMenu("the pause menu", PAUSE_MENU);
    game.press(MidletRunner.LEFT);
    assertEquals("left of Back wraps to Main menu", 3, intOf(screen(), "selectedItem"));
    game.press(MidletRunner.FIRE);
    game.waitFor("the question", 5000, () -> shows(3, 65553));
    assertArrayEquals(new int[] {0, 21, 20}, game.menuItems("itemId"));
    game.press(MidletRunner.FIRE);
    waitForMenu("the pause menu after No", PAUSE_MENU);
    assertTrue(gamePaused());

    game.press(MidletRunner.FIRE);
    game.waitFor("the question", 5000, () -> shows(3, 65553));
    game.press(MidletRunner.DOWN);
    game.press(MidletRunner.FIRE);
    waitForMenu("the main menu after Yes", MAIN_MENU);

    startRace();
    game.press(MidletRunner.SOFT_RIGHT);
    waitForMenu("the pause menu of the next game", PAUSE_MENU);
    game.press(MidletRunner.FIRE);
    waitForRaceToGoOn("the next race to go on");
  }

  @Test
  public void interruptionPausesAndLeftSoftKeyResumes() throws Exception {
    toRace();
    // A call: the game's canvas is hidden (hideNotify) and shown again afterwards.
    Displayable canvas = game.cover();
    game.waitFor("the pause screen", 5000, () -> (Boolean) game.get("GameScreen", "paused"));
    game.show(canvas);
    int ticks = raceTicks();
    game.press(MidletRunner.SOFT_RIGHT);
    assertTrue("only the left soft key leaves the pause screen", (Boolean) game.get("GameScreen", "paused"));
    assertEquals("the race stands still", ticks, raceTicks());
    game.waitFor("the black pause screen", 5000, () -> game.pixel(5, 5) == 0 && game.pixel(230, 300) == 0);
    game.press(MidletRunner.SOFT_LEFT);
    assertFalse((Boolean) game.get("GameScreen", "paused"));
    waitForMenu("the pause menu", PAUSE_MENU);
    game.press(MidletRunner.SOFT_LEFT);
    waitForRaceToGoOn("the race to go on");

    // The emulator's own pause (window iconified, then restored): pauseApp, later startApp.
    game.pauseApp();
    waitForMenu("the pause menu", PAUSE_MENU);
    game.resumeApp();
    game.press(MidletRunner.SOFT_LEFT);
    waitForRaceToGoOn("the race to go on");
  }
}
