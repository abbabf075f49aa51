// Plays the career (GameScreen2's states) through the running MIDlet as a player does: new game,
// continue, character choice, race results and standings, the evening, the season's end, high score.
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class CareerTest {
  static final int[] MAIN_MENU = {37, 64, 22, 3, 34, -1, -1, 2};
  static final int[] CONTINUE_OR_NEW = {59, 58};
  static final int[] DIFFICULTY = {61, 62, 63};
  static final int[] PAUSE_MENU = {15, 22, 3, 14};
  static final int[] NO_YES = {21, 20};
  /** GameScreen2's screen flags: a speech bubble, a one-item overlay (startMenuAnimation). */
  static final int BUBBLE = 2097152, OVERLAY = 4194304;

  private final MidletRunner game = new MidletRunner();
  private final Career career = new Career(game);

  @After
  public void stopGame() {
    game.stop();
  }

  /** Steps of the career as a player takes them, and what the game shows, read by reflection. */
  static final class Career {
    final MidletRunner game;

    Career(MidletRunner game) {
      this.game = game;
    }

    int intOf(Object target, String field) {
      return ((Number) game.get(target, field)).intValue();
    }

    int gs(String field) {
      return ((Number) game.get("GameScreen2", field)).intValue();
    }

    int[] ints(String className, String field) {
      return ((int[]) game.get(className, field)).clone();
    }

    int state() {
      return gs("gameState");
    }

    int level() {
      return gs("level");
    }

    int player() {
      return ints("GameScreen2", "selectedChoice")[0];
    }

    int opponent() {
      return ints("GameScreen2", "selectedChoice")[1];
    }

    int[] totals() {
      return ints("GameScreen2", "totalScores");
    }

    Object screen() {
      return game.get("GameScreen", "currentScreen");
    }

    int flags() {
      return intOf(game.get("MathUtil", "currentScreen"), "flags");
    }

    boolean bubble() {
      return (flags() & BUBBLE) != 0;
    }

    boolean overlay() {
      return (flags() & OVERLAY) != 0;
    }

    /** The text of the one-item overlay that startMenuAnimation opened last. */
    int overlayText() {
      return intOf(((Object[]) game.get("GameScreen2", "menuItemsSingle"))[0], "arg");
    }

    /** True when the speech bubble shows the given text id. */
    boolean bubbleSays(int text) {
      Object bubble = game.get("GameScreen2", "speechBubble");
      short[] offsets = (short[]) game.get("TextRenderer", "textOffsets");
      int slot = text & 0xffff;
      return bubble != null && intOf(bubble, "start") == offsets[slot] && intOf(bubble, "end") == offsets[slot + 1];
    }

    /** The career screen runs its own ticks (no menu, no loading bar). */
    boolean onCareer() {
      Object s = screen();
      return s != null && s.getClass().getName().equals("GameScreen2")
          && ((Number) game.get("GameScreen", "progress")).intValue() == -1;
    }

    /** Waits until the career shows the state and, when asked, a bubble or an overlay. */
    void waitState(final int state, final int flag) {
      game.waitFor("career state " + state + (flag != 0 ? " with flag " + flag : ""), 20000,
          () -> onCareer() && state() == state && (flag == 0 || (flags() & flag) != 0));
    }

    /** Presses a key and waits for the career state (with the flag, if not 0) that follows. */
    void step(int key, int state, int flag) {
      game.press(key);
      waitState(state, flag);
    }

    int selectedItem() {
      return intOf(screen(), "selectedItem");
    }

    void waitMenu(final int[] ids) {
      game.waitFor("the menu " + Arrays.toString(ids), 20000, () -> Arrays.equals(game.menuItems("itemId"), ids));
    }

    /** A yes/no notice asking the given question, such as 65596 or 65553. */
    void waitNotice(final int question) {
      game.waitFor("the notice " + question, 20000, () -> {
        int[] ids = game.menuItems("itemId");
        if (ids == null || ids.length != 3 || ids[1] != 21 || ids[2] != 20) {
          return false;
        }
        Object first = ((Object[]) game.get(screen(), "items"))[0];
        return intOf(first, "arg") == question;
      });
    }

    /** Moves the menu's selection to the item with that id and chooses it. */
    void choose(int id) {
      int[] ids = game.menuItems("itemId");
      int index = -1;
      for (int i = 0; i < ids.length; i++) {
        if (ids[i] == id) {
          index = i;
        }
      }
      assertTrue("menu item " + id + " in " + Arrays.toString(ids), index >= 0);
      while (selectedItem() != index) {
        game.press(selectedItem() < index ? MidletRunner.DOWN : MidletRunner.UP);
      }
      game.press(MidletRunner.FIRE);
    }

    void toMainMenu() {
      game.start();
      game.waitFor("the title", 30000, () -> screen() != null && screen().getClass().getName().equals("TitleScreen"));
      game.press(MidletRunner.FIRE);
      waitMenu(MAIN_MENU);
    }

    /** Main menu, no saved career: Start, the difficulty, then the welcome (state 17). */
    void newCareer(int difficulty) {
      game.press(MidletRunner.FIRE);
      waitMenu(DIFFICULTY);
      choose(DIFFICULTY[difficulty]);
      waitState(17, OVERLAY);
    }

    /** From the welcome: the character choice (OK), the start bubble, then the first race. */
    void toFirstRace() {
      step(MidletRunner.FIRE, 1, 0);
      step(MidletRunner.FIRE, 2, BUBBLE);
      step(MidletRunner.FIRE, 0, 0);
    }

    /** Types a debug code while the game is paused: #, the digits, #. */
    void typeCode(int code) {
      game.press('#');
      for (char c : Integer.toString(code).toCharArray()) {
        game.press(c);
      }
      game.press('#');
    }

    /** Pauses the game (right soft key) and waits for the pause menu. */
    void pause() {
      game.press(MidletRunner.SOFT_RIGHT);
      waitMenu(PAUSE_MENU);
    }

    /** Ends the running race with the game's debug code 3464 and waits for its results (state 3). */
    void finishRace() {
      game.waitFor("the race to run", 20000, () -> onCareer() && state() == 0
          && ((Number) game.get("RaceGame", "state")).intValue() >= 1);
      pause();
      typeCode(3464);
      game.press(MidletRunner.SOFT_RIGHT);
      waitState(3, 0);
    }

    /** Quits the career from the pause menu (Main menu, Yes) and waits for the main menu. */
    void quitToMenu() {
      pause();
      while (selectedItem() != 3) {
        game.press(MidletRunner.RIGHT);
      }
      game.press(MidletRunner.FIRE);
      waitNotice(65553);
      choose(20);
      waitMenu(MAIN_MENU);
    }

    /** Switches the Mini games option (Storage option 4) on or off, as the Options menu does. */
    void miniGames(boolean on) {
      ((int[]) game.get("Storage", "options"))[4] = on ? 0 : 1;
    }

    /** Sets the chance (percent) that someone challenges the player in state 11, for every rank. */
    void challengeChance(int percent) {
      Arrays.fill((int[]) game.get("GameScreen2", "chanceTable"), percent);
    }

    /** The career save (record store "d", slot 0) as the game holds it; null when none. */
    byte[] save() {
      return ((byte[][]) game.get("Storage", "dataSlots"))[0];
    }
  }

  private static int readInt(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
        | (data[offset + 3] & 0xff);
  }

  private static int[] savedTotals(byte[] save) {
    int[] totals = new int[5];
    for (int i = 0; i < 5; i++) {
      totals[i] = readInt(save, 8 + 4 * i);
    }
    return totals;
  }

  /** New game with and without a saved career: the reset question 65596 and the difficulty. */
  @Test
  public void newGameAsksBeforeReplacingASavedCareerAndTakesTheDifficulty() {
    career.toMainMenu();
    // No save: Start goes straight to the difficulty; Hard starts the welcome.
    career.newCareer(2);
    assertEquals(2, career.gs("difficulty"));
    assertEquals(65666, career.overlayText());
    career.toFirstRace();
    career.finishRace();
    assertNotNull("the results save the career", career.save());
    career.quitToMenu();

    // With a save: Continue or New game; New game asks 65596, No asks again, Yes goes on.
    game.press(MidletRunner.FIRE);
    career.waitMenu(CONTINUE_OR_NEW);
    career.choose(58);
    career.waitNotice(65596);
    career.choose(21);
    career.waitMenu(CONTINUE_OR_NEW);
    assertNotNull("No keeps the saved career", career.save());
    career.choose(58);
    career.waitNotice(65596);
    career.choose(20);
    career.waitMenu(DIFFICULTY);
    career.choose(61);
    career.waitState(17, OVERLAY);
    assertEquals("Easy", 0, career.gs("difficulty"));
    assertEquals(-1, career.level());
    assertArrayEquals(new int[5], career.totals());
    assertNull("the new career replaced the save", career.save());
  }

  /** Continue resumes the saved level, state and totals: after a quit and after a restart. */
  @Test
  public void continueResumesTheSavedCareerAfterAQuitAndAfterARestart() {
    career.toMainMenu();
    career.newCareer(2);
    career.step(MidletRunner.FIRE, 1, 0);
    game.press(MidletRunner.RIGHT);
    game.waitFor("Jack", 5000, () -> career.player() == 1);
    career.step(MidletRunner.FIRE, 2, BUBBLE);
    career.step(MidletRunner.FIRE, 0, 0);
    career.finishRace();
    int[] totals = career.totals();
    // Without mini games the results lead straight to the next race (level 1), quit there.
    career.miniGames(false);
    career.step(MidletRunner.FIRE, 16, BUBBLE);
    career.step(MidletRunner.FIRE, 0, 0);
    game.waitFor("the next race", 20000, () -> career.onCareer() && career.level() == 1);
    career.quitToMenu();

    game.press(MidletRunner.FIRE);
    career.waitMenu(CONTINUE_OR_NEW);
    career.choose(59);
    // The save holds the standings after race 0, not the race that was quit.
    career.waitState(4, 0);
    assertEquals(0, career.level());
    assertArrayEquals(totals, career.totals());

    game.stop();
    game.start();
    game.waitFor("the title", 30000, () -> career.screen() != null);
    game.press(MidletRunner.FIRE);
    career.waitMenu(MAIN_MENU);
    game.press(MidletRunner.FIRE);
    career.waitMenu(CONTINUE_OR_NEW);
    career.choose(59);
    career.waitState(4, 0);
    assertEquals(0, career.level());
    assertEquals(1, career.player());
    assertEquals(2, career.gs("difficulty"));
    assertArrayEquals(totals, career.totals());
  }

  /** Welcome, the character choice with left/right (name, four rating bars, bio), the start bubble. */
  @Test
  public void welcomeThenChooseACharacterAndStart() {
    career.toMainMenu();
    career.newCareer(1);
    assertEquals(65666, career.overlayText());
    career.step(MidletRunner.FIRE, 1, 0);
    int[][] expected = {{0, 78, 65620}, {1, 79, 65621}, {0, 78, 65620}, {4, 82, 65624}};
    int[] keys = {0, MidletRunner.RIGHT, MidletRunner.LEFT, MidletRunner.LEFT};
    for (int i = 0; i < keys.length; i++) {
      final int want = expected[i][0];
      final int bio = expected[i][2];
      if (keys[i] != 0) {
        game.press(keys[i]);
      }
      // The panel is built anew for each character, its bio row last.
      game.waitFor("character " + want, 5000, () -> career.player() == want
          && career.intOf(((Object[]) game.get("GameScreen2", "menuItems"))[5], "arg") == bio);
      Object[] rows = (Object[]) game.get("GameScreen2", "menuItems");
      assertEquals("name", expected[i][1], career.intOf(rows[0], "arg"));
      for (int g = 0; g < 4; g++) {
        Object bar = ((Object[]) game.get(rows[1 + g], "content"))[1];
        int rating = career.ints("GameScreen2", "costTable")[expected[i][0] * 6 + 2 + g];
        assertEquals("rating bar " + g, rating + 1, career.intOf(bar, "extraWidth"));
      }
      assertEquals("bio", expected[i][2], career.intOf(rows[5], "arg"));
    }
    career.step(MidletRunner.FIRE, 2, BUBBLE);
    assertTrue("the start line of Kim", career.bubbleSays(65734));
    career.step(MidletRunner.FIRE, 0, 0);
    assertEquals(0, career.level());
    assertEquals(4, career.player());
  }

  /** A race's results add the round's times and save; the taunt bubble; the standings sort the totals. */
  @Test
  public void raceResultsAreAddedAndSavedThenTheStandings() throws Exception {
    career.toMainMenu();
    career.newCareer(1);
    career.toFirstRace();
    career.miniGames(false);
    int[] before = career.totals();
    career.finishRace();
    int[] times = career.ints("RaceGame", "opponentElapsed");
    int[] after = career.totals();
    for (int i = 0; i < 5; i++) {
      assertEquals("total of driver " + i, before[i] + times[i], after[i]);
    }
    byte[] save = career.save();
    assertNotNull(save);
    assertEquals("level", 0, save[6]);
    assertEquals("resumes at the standings", 4, save[7]);
    assertArrayEquals(after, savedTotals(save));

    // The taunt: the leader taunts the player, or the runner-up the leading player.
    game.press(MidletRunner.FIRE);
    career.waitState(16, BUBBLE);
    // By now (the next loading bar) the save is in the record store "d": slot 0 first.
    RecordStore store = RecordStore.openRecordStore("d", false);
    try {
      byte[] record = store.enumerateRecords(null, null, false).nextRecord();
      assertEquals("slot 0 length", 28, readInt(record, 0));
      assertArrayEquals(save, Arrays.copyOfRange(record, 4, 32));
    } finally {
      store.closeRecordStore();
    }
    int[] ranks = career.ints("GameScreen2", "rankOrder");
    if (ranks[0] == career.player()) {
      assertTrue(career.bubbleSays(65725 + ranks[1]));
    } else {
      assertTrue(career.bubbleSays(65720 + ranks[0]));
    }
    // After the first race the standings equal the results and are skipped: the next race.
    career.step(MidletRunner.FIRE, 0, 0);
    game.waitFor("race 1", 20000, () -> career.onCareer() && career.level() == 1);
    career.finishRace();
    career.step(MidletRunner.FIRE, 16, BUBBLE);
    career.step(MidletRunner.FIRE, 4, 0);
    int[] totals = career.totals();
    int[] order = career.ints("GameScreen2", "currentRankOrder");
    int[] shown = career.ints("GameScreen2", "displayScores");
    for (int rank = 0; rank < 5; rank++) {
      assertEquals("standing " + rank, totals[order[rank]], shown[rank]);
      if (rank > 0) {
        assertTrue("sorted", shown[rank - 1] <= shown[rank]);
      }
    }
    career.step(MidletRunner.FIRE, 0, 0);
    game.waitFor("race 2", 20000, () -> career.onCareer() && career.level() == 2);
  }

  /**
   * The evening: choose an opponent (never oneself), a mini game, win it; the winner's total drops
   * by 5 s and the loser's rises by 15 s; good night and the next race, whose evening refuses the
   * game played last.
   */
  @Test
  public void eveningChooseAnOpponentAndAGameThenGoodNight() {
    career.toMainMenu();
    career.newCareer(1);
    career.toFirstRace();
    career.finishRace();
    career.challengeChance(0);
    career.step(MidletRunner.FIRE, 16, BUBBLE);
    career.step(MidletRunner.FIRE, 5, OVERLAY);
    assertEquals(65668, career.overlayText());
    game.press(MidletRunner.FIRE);
    game.waitFor("the overlay closed", 5000, () -> !career.overlay());
    assertEquals("the next player by default", 1, career.opponent());
    // Left skips the player (0) and comes to no opponent (-1), then wraps to 4.
    game.press(MidletRunner.LEFT);
    game.waitFor("no opponent", 5000, () -> career.opponent() == -1);
    assertEquals(65735, career.gs("pendingHint"));
    game.press(MidletRunner.LEFT);
    game.waitFor("opponent 4", 5000, () -> career.opponent() == 4);
    game.press(MidletRunner.RIGHT);
    game.press(MidletRunner.RIGHT);
    game.waitFor("opponent 1", 5000, () -> career.opponent() == 1);
    career.step(MidletRunner.FIRE, 6, BUBBLE);
    game.press(MidletRunner.FIRE);
    game.waitFor("the game choice", 5000, () -> !career.bubble() && career.overlay());
    assertEquals(65669, career.overlayText());
    game.press(MidletRunner.FIRE);
    game.waitFor("the overlay closed", 5000, () -> !career.overlay());
    game.press(MidletRunner.RIGHT);
    game.waitFor("the navigation game", 5000, () -> career.gs("miniGame") == 1);
    career.step(MidletRunner.FIRE, 7, BUBBLE);
    career.step(MidletRunner.FIRE, 8, OVERLAY);
    assertEquals(65640, career.overlayText());

    int[] before = career.totals();
    career.pause();
    career.typeCode(3464);
    game.press(MidletRunner.SOFT_RIGHT);
    career.waitState(9, OVERLAY);
    assertEquals("you won", 65659, career.overlayText());
    int[] after = career.totals();
    assertEquals("the winner's total drops by 5 s", Math.max(0, before[0] - 5000), after[0]);
    assertEquals("the loser's total rises by 15 s", before[1] + 15000, after[1]);
    assertEquals(11, career.save()[7]);

    career.step(MidletRunner.FIRE, 10, BUBBLE);
    assertTrue("the loser speaks", career.bubbleSays(65700 + 1));
    game.press(MidletRunner.FIRE);
    game.waitFor("the standings", 5000, () -> !career.bubble());
    // Nobody challenges (chance 0): good night, then the next race.
    career.step(MidletRunner.FIRE, 12, OVERLAY);
    assertEquals(65674, career.overlayText());
    game.press(MidletRunner.FIRE);
    game.waitFor("the overlay closed", 5000, () -> !career.overlay());
    career.step(MidletRunner.FIRE, 0, 0);
    game.waitFor("race 1", 20000, () -> career.onCareer() && career.level() == 1);

    career.finishRace();
    career.step(MidletRunner.FIRE, 16, BUBBLE);
    career.step(MidletRunner.FIRE, 4, 0);
    career.step(MidletRunner.FIRE, 5, 0);
    career.step(MidletRunner.FIRE, 6, BUBBLE);
    game.press(MidletRunner.FIRE);
    game.waitFor("the bubble closed", 5000, () -> !career.bubble());
    game.press(MidletRunner.RIGHT);
    game.waitFor("the navigation game", 5000, () -> career.gs("miniGame") == 1);
    assertEquals("played last time", 65665, career.gs("pendingHint"));
    game.press(MidletRunner.FIRE);
    game.press(MidletRunner.FIRE);
    assertEquals("refused", 6, career.state());
    game.press(MidletRunner.RIGHT);
    game.waitFor("the endurance game", 5000, () -> career.gs("miniGame") == 2);
    career.step(MidletRunner.FIRE, 7, BUBBLE);
  }

  /** No opponent chosen: someone else challenges the player to a game other than the last one. */
  @Test
  public void withoutAnOpponentTheEveningBringsAChallenge() {
    career.toMainMenu();
    career.newCareer(1);
    career.toFirstRace();
    career.finishRace();
    career.challengeChance(100);
    career.step(MidletRunner.FIRE, 16, BUBBLE);
    career.step(MidletRunner.FIRE, 5, OVERLAY);
    game.press(MidletRunner.FIRE);
    game.waitFor("the overlay closed", 5000, () -> !career.overlay());
    game.press(MidletRunner.LEFT);
    game.waitFor("no opponent", 5000, () -> career.opponent() == -1);
    career.step(MidletRunner.FIRE, 11, OVERLAY);
    int challenger = career.opponent();
    int miniGame = career.gs("miniGame");
    assertTrue("a challenger", challenger >= 0 && challenger < 5);
    assertNotEquals("not the player", career.player(), challenger);
    assertTrue(miniGame >= 0 && miniGame < 4);
    assertEquals(65670 + miniGame, career.overlayText());
    career.step(MidletRunner.FIRE, 8, OVERLAY);
    assertEquals(65639 + miniGame, career.overlayText());

    int[] before = career.totals();
    career.pause();
    career.typeCode(3464);
    game.press(MidletRunner.SOFT_RIGHT);
    career.waitState(9, OVERLAY);
    assertEquals(before[challenger] + 15000, career.totals()[challenger]);
    assertEquals("after a challenge the save resumes at the next race", 0, career.save()[7]);
    career.step(MidletRunner.FIRE, 10, BUBBLE);
    game.press(MidletRunner.FIRE);
    game.waitFor("the standings", 5000, () -> !career.bubble());
    // One game a night: after a challenge comes good night.
    career.step(MidletRunner.FIRE, 12, OVERLAY);
  }

  /**
   * After the last race: the standings, the season's end bubbles (state 13), the credits race
   * (state 18, OK held speeds it up) and back to the main menu; the save is gone.
   */
  @Test
  public void seasonEndsWithBubblesAndCreditsThenTheMenu() {
    career.toMainMenu();
    career.newCareer(1);
    career.miniGames(false);
    career.step(MidletRunner.FIRE, 1, 0);
    career.step(MidletRunner.FIRE, 2, BUBBLE);
    // Skip to the season's last race (level 7).
    game.set("GameScreen2", "level", 6);
    career.step(MidletRunner.FIRE, 0, 0);
    assertEquals(7, career.level());
    career.finishRace();
    career.step(MidletRunner.FIRE, 4, 0);
    career.step(MidletRunner.FIRE, 13, BUBBLE);
    assertNull("the save slot is cleared", career.save());
    int leader = career.ints("GameScreen2", "currentRankOrder")[0];
    int second = career.ints("GameScreen2", "currentRankOrder")[1];
    int runnerUp = leader == career.player() ? second : career.player();
    int champion = leader == career.player() ? career.player() : leader;
    assertTrue("the runner-up speaks", career.bubbleSays(65710 + runnerUp));
    game.press(MidletRunner.FIRE);
    game.waitFor("the champion's retort", 5000, () -> career.bubble() && career.bubbleSays(65715 + champion));
    career.step(MidletRunner.FIRE, 18, 0);
    assertEquals(-3, career.level());
    long deadline = System.currentTimeMillis() + 60000;
    while (career.state() == 18 && career.game.menuItems("itemId") == null) {
      assertTrue("the credits end", System.currentTimeMillis() < deadline);
      game.hold(MidletRunner.FIRE, 20);
    }
    career.waitMenu(MAIN_MENU);
    assertEquals("no career to continue", -1, career.level());
  }

  /**
   * A score that places asks for a name (four letters; down/up change the letter, right moves),
   * the left soft key stores it, the table shows and RecordSaver writes "cannonball", which the
   * next start reads back.
   */
  @Test
  public void aPlacingScoreAsksForANameAndStoresTheTableForTheNextStart() throws Exception {
    career.toMainMenu();
    career.newCareer(1);
    career.step(MidletRunner.FIRE, 1, 0);
    // Points are the total / 100; 2 600 000 ms gives 26 000, first in the Normal table.
    ((int[]) game.get("GameScreen2", "totalScores"))[0] = 2600000;
    career.quitToMenu();
    game.waitFor("the name entry", 5000, () -> (Boolean) game.get("GameScreen2", "enteringName"));
    assertEquals(0, ((Number) game.get("GameScreen", "selectedSlot")).intValue());
    game.press(MidletRunner.DOWN);
    game.press(MidletRunner.RIGHT);
    game.press(MidletRunner.UP);
    game.press(MidletRunner.SOFT_LEFT);
    game.waitFor("the table", 5000, () -> (Boolean) game.get("GameScreen2", "highScoreMode"));
    assertFalse((Boolean) game.get("GameScreen2", "enteringName"));
    String[][] names = (String[][]) game.get("GameScreen", "highNames");
    int[][] scores = (int[][]) game.get("GameScreen", "scoreTable");
    assertEquals("BZAA", names[1][0]);
    assertEquals(26000, scores[1][0]);
    assertEquals("the old first is second", 25000, scores[1][1]);

    RecordStore store = RecordStore.openRecordStore("cannonball", false);
    try {
      assertEquals(1, store.getNumRecords());
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
      int[] row1 = new int[10];
      for (int table = 0; table < 3; table++) {
        for (int i = 0; i < 10; i++) {
          int value = in.readInt();
          if (table == 1) {
            row1[i] = value;
          }
        }
      }
      assertArrayEquals(scores[1], row1);
      for (int i = 0; i < 10; i++) {
        in.readUTF();
      }
      assertEquals("BZAA", in.readUTF());
    } finally {
      store.closeRecordStore();
    }
    game.press(MidletRunner.SOFT_RIGHT);
    game.waitFor("the table closed", 5000, () -> !(Boolean) game.get("GameScreen2", "highScoreMode"));

    int[] saved = scores[1].clone();
    game.stop();
    career.toMainMenu();
    assertArrayEquals(saved, ((int[][]) game.get("GameScreen", "scoreTable"))[1]);
    assertEquals("BZAA", ((String[][]) game.get("GameScreen", "highNames"))[1][0]);
  }
}
