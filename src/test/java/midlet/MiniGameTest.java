// Starts each of the four mini games from the career's game choice, plays it with its keys and
// checks who wins: the winner's total drops by 5 s, the loser's rises by 15 s, once.
package midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class MiniGameTest {
  private static final int BUBBLE = CareerTest.BUBBLE, OVERLAY = CareerTest.OVERLAY;
  /** Key masks of the mini games, as keys: up, down, left, right. */
  private static final int[] KEYS = {MidletRunner.UP, MidletRunner.DOWN, MidletRunner.LEFT, MidletRunner.RIGHT};

  private final MidletRunner game = new MidletRunner();
  private final CareerTest.Career career = new CareerTest.Career(game);
  /** Totals of the player (0) and the opponent (1) when the mini game starts. */
  private int[] before;

  @After
  public void stopGame() {
    game.stop();
  }

  /**
   * A new career as Steve (0), the first race, then the evening: opponent Jack (1), the game
   * chosen with right presses; returns when the game's intro overlay shows (state 8).
   */
  private void startMiniGame(final int miniGame) {
    career.toMainMenu();
    career.newCareer(1);
    career.toFirstRace();
    career.finishRace();
    career.step(MidletRunner.FIRE, 16, BUBBLE);
    career.step(MidletRunner.FIRE, 5, OVERLAY);
    game.press(MidletRunner.FIRE);
    game.waitFor("the overlay closed", 5000, () -> !career.overlay());
    assertEquals(1, career.opponent());
    career.step(MidletRunner.FIRE, 6, BUBBLE);
    game.press(MidletRunner.FIRE);
    game.waitFor("the game choice", 5000, () -> !career.bubble() && career.overlay());
    game.press(MidletRunner.FIRE);
    game.waitFor("the overlay closed", 5000, () -> !career.overlay());
    for (int i = 0; i < miniGame; i++) {
      game.press(MidletRunner.RIGHT);
    }
    game.waitFor("mini game " + miniGame, 5000, () -> career.gs("miniGame") == miniGame);
    career.step(MidletRunner.FIRE, 7, BUBBLE);
    career.step(MidletRunner.FIRE, 8, OVERLAY);
    assertEquals("the game's instructions", 65639 + miniGame, career.overlayText());
    int[] totals = career.totals();
    before = new int[] {totals[0], totals[1]};
  }

  /** Closes the open overlay with OK (the game may open its next one at once). */
  private void closeOverlay() {
    final int text = career.overlayText();
    game.press(MidletRunner.FIRE);
    game.waitFor("the overlay " + text + " closed", 5000, () -> !career.overlay() || career.overlayText() != text);
  }

  private void waitForOverlay(final int text) {
    game.waitFor("the overlay " + text, 30000, () -> career.overlay() && career.overlayText() == text);
  }

  /** The result: state 9 with "you won" (65659) or "you lost" (65660), and the totals once changed. */
  private void assertWinner(int side) {
    career.waitState(9, OVERLAY);
    assertEquals(side == 0 ? 65659 : 65660, career.overlayText());
    int[] totals = career.totals();
    int winner = side, loser = 1 - side;
    assertEquals("the winner's total drops by 5 s", Math.max(0, before[winner] - 5000), totals[winner]);
    assertEquals("the loser's total rises by 15 s", before[loser] + 15000, totals[loser]);
    // The game goes on to the standings.
    career.step(MidletRunner.FIRE, 10, BUBBLE);
    assertArrayEquals("chosen once", totals, career.totals());
  }

  private Object field(String className, String field) {
    return game.get(className, field);
  }

  private int[] ints(String className, String field) {
    return (int[]) game.get(className, field);
  }

  private int intOf(String className, String field) {
    return ((Number) game.get(className, field)).intValue();
  }

  /**
   * Presses a key until the board's cells change (the game takes a move only at its pace) or the
   * sabotage game leaves the phase it is in.
   */
  private void pressUntilChanged(int key, final int[] watched) {
    final int[] old = watched.clone();
    int phase = intOf("SabotageGame", "state");
    for (int tries = 0; tries < 20 && intOf("SabotageGame", "state") == phase; tries++) {
      game.press(key);
      if (!Arrays.equals(Arrays.copyOf(watched, 9), Arrays.copyOf(old, 9))) {
        return;
      }
    }
    assertTrue("the key " + key + " changed nothing", intOf("SabotageGame", "state") != phase);
  }

  /** The keys that solve a 3x3 board (0 = empty, solved = 0..8), by breadth-first search. */
  private static int[] solve(int[] cells) {
    String start = "";
    for (int i = 0; i < 9; i++) {
      start += cells[i];
    }
    Map<String, String> path = new HashMap<String, String>();
    ArrayDeque<String> queue = new ArrayDeque<String>();
    path.put(start, "");
    queue.add(start);
    while (!queue.isEmpty()) {
      String board = queue.poll();
      if (board.equals("012345678")) {
        String keys = path.get(board);
        int[] result = new int[keys.length()];
        for (int i = 0; i < result.length; i++) {
          result[i] = keys.charAt(i) - '0';
        }
        return result;
      }
      int empty = board.indexOf('0');
      // Key k moves the empty cell: up key down, down key up, left key right, right key left.
      int[] dx = {0, 0, 1, -1};
      int[] dy = {1, -1, 0, 0};
      for (int k = 0; k < 4; k++) {
        int x = empty % 3 + dx[k];
        int y = empty / 3 + dy[k];
        if (x >= 0 && y >= 0 && x < 3 && y < 3) {
          char[] next = board.toCharArray();
          next[empty] = next[y * 3 + x];
          next[y * 3 + x] = '0';
          String n = new String(next);
          if (!path.containsKey(n)) {
            path.put(n, path.get(board) + k);
            queue.add(n);
          }
        }
      }
    }
    throw new AssertionError("unsolvable board " + start);
  }

  /**
   * Sabotage: the player scrambles the opponent's engine, the boards swap, and the player who
   * repairs their own first wins. Here the player scrambles far and repairs first.
   */
  @Test
  public void sabotageTheFirstToRepairTheirEngineWins() {
    startMiniGame(0);
    // The scramble phase lasts 7 to 10.5 s from the first move; 4 s is enough here.
    game.set("SabotageGame", "holdLimit", 4000);
    closeOverlay();
    waitForOverlay(65647);
    closeOverlay();
    int[][] boards = (int[][]) field("SabotageGame", "boards");
    // Empty cell around the board, never straight back: down, right, up, right, down, down, left...
    int[] scramble = {0, 2, 1, 2, 0, 0, 3, 3, 1, 2, 1, 3};
    for (int key : scramble) {
      if (intOf("SabotageGame", "state") != 0) {
        break;
      }
      pressUntilChanged(KEYS[key], boards[0]);
    }
    waitForOverlay(65648);
    closeOverlay();
    assertEquals(2, intOf("SabotageGame", "state"));
    for (int key : solve(boards[1])) {
      pressUntilChanged(KEYS[key], boards[1]);
    }
    assertWinner(0);
  }

  /**
   * Navigation: an arrow placed with the keys turns the player's car onto its second flag, which
   * wins. The car starts at the left of row 3 heading right, the flag is at the top of column 3.
   */
  @Test
  public void navigationTheFirstCarOnTwoFlagsWins() {
    startMiniGame(1);
    int[] car = ints("SecondMiniGame", "carCell");
    int[] prev = ints("SecondMiniGame", "carPrev");
    int[] dir = ints("SecondMiniGame", "carDir");
    int[] target = ints("SecondMiniGame", "target");
    car[0] = prev[0] = 21;
    dir[0] = 0;
    target[0] = 3;
    ints("SecondMiniGame", "reached")[0] = 1;
    // The opponent's car runs along the bottom row, away from its flag; it places no arrows.
    car[1] = prev[1] = 41;
    dir[1] = 2;
    target[1] = 0;
    game.set("SecondMiniGame", "cpuWait", -100000);
    closeOverlay();
    // The cursor starts at column 3, row 3; down then up leaves it there pointing up.
    game.press(MidletRunner.DOWN);
    game.press(MidletRunner.UP);
    game.press(MidletRunner.FIRE);
    game.waitFor("the arrow", 5000, () -> ints("SecondMiniGame", "arrows")[24] == 3);
    assertWinner(0);
    assertEquals(2, ints("SecondMiniGame", "reached")[0]);
  }

  /** Endurance: each OK drinks; when the time is up the one who drank more wins. */
  @Test
  public void enduranceMoreDrinksWinWhenTheTimeIsUp() {
    startMiniGame(2);
    game.set("ThirdMiniGame", "timeLeft", 30);
    int[] count = ints("ThirdMiniGame", "count");
    count[0] = 3;
    count[1] = 1;
    closeOverlay();
    game.press(MidletRunner.FIRE);
    game.waitFor("a drink below the mark, safe", 5000, () -> ints("ThirdMiniGame", "count")[0] == 4);
    waitForOverlay(65651);
    assertTrue(ints("ThirdMiniGame", "count")[1] < 4);
    closeOverlay();
    assertWinner(0);
  }

  /** Endurance: drinking with the gauge far above the mark overdoes it, and the opponent wins. */
  @Test
  public void enduranceOverdoingItLoses() {
    startMiniGame(2);
    ints("ThirdMiniGame", "gauge")[0] = 1000;
    // The opponent leads, so it drinks only below the mark and cannot overdo it.
    ints("ThirdMiniGame", "count")[1] = 10;
    closeOverlay();
    for (int i = 0; i < 30 && !career.overlay(); i++) {
      game.press(MidletRunner.FIRE);
    }
    waitForOverlay(65653);
    assertEquals(0, intOf("ThirdMiniGame", "overdone"));
    closeOverlay();
    assertWinner(1);
  }

  /** Waits for the card game's play phase and returns the cell of a card of the target value. */
  private int waitForPlay() {
    game.waitFor("the cards to be played", 30000, () -> intOf("PairGame", "state") == 3 && !career.overlay());
    int[] cards = ints("PairGame", "cards");
    int target = intOf("PairGame", "targetValue");
    for (int i = 0; i < 16; i++) {
      if (cards[i] == target) {
        return i;
      }
    }
    throw new AssertionError("no card of the target " + target);
  }

  /** Moves the player's cursor (column cursorCol[0], row cursorRow[0]) to a cell and takes it. */
  private void takeCard(int cell) {
    while (ints("PairGame", "cursorCol")[0] != cell % 4) {
      game.press(ints("PairGame", "cursorCol")[0] < cell % 4 ? MidletRunner.RIGHT : MidletRunner.LEFT);
    }
    while (ints("PairGame", "cursorRow")[0] != cell / 4) {
      game.press(ints("PairGame", "cursorRow")[0] < cell / 4 ? MidletRunner.DOWN : MidletRunner.UP);
    }
    game.press(MidletRunner.FIRE);
  }

  /** Grab: after the third round the one with more cards wins, even when the player took the last. */
  @Test
  public void grabMorePairsWinAfterTheThirdRound() {
    startMiniGame(3);
    game.set("PairGame", "round", 2);
    game.set("PairGame", "matchStreak", 2);
    int[] pairs = ints("PairGame", "pairsFound");
    pairs[0] = 3;
    pairs[1] = 5;
    closeOverlay();
    takeCard(waitForPlay());
    assertWinner(1);
    assertArrayEquals(new int[] {4, 5}, ints("PairGame", "pairsFound"));
  }

  /**
   * Grab: the player takes the first card of the last pair, which ends the game, in the same tick
   * as the opponent (locked by a miss until then) reaches the other one. The opponent takes no
   * card after the end and the game goes on.
   */
  @Test
  public void grabEndsOnceWhenBothReachTheLastPairTogether() {
    startMiniGame(3);
    closeOverlay();
    // The first round's play starts with "get the matching card first".
    waitForOverlay(65656);
    closeOverlay();
    int first = waitForPlay();
    career.pause();
    int[] cards = ints("PairGame", "cards");
    int target = intOf("PairGame", "targetValue");
    int second = -1;
    for (int i = 0; i < 16; i++) {
      if (cards[i] == target && i != first) {
        second = i;
      } else if (i != first) {
        cards[i] = -1;
      }
    }
    assertTrue(second >= 0);
    game.set("PairGame", "round", 2);
    game.set("PairGame", "matchStreak", 2);
    int[] pairs = ints("PairGame", "pairsFound");
    pairs[0] = 4;
    pairs[1] = 4;
    game.set("PairGame", "locked", 1);
    ints("PairGame", "cursorCol")[1] = second % 4;
    ints("PairGame", "cursorRow")[1] = second / 4;
    game.set("PairGame", "cpuCol", second % 4);
    game.set("PairGame", "cpuRow", second / 4);
    game.set("PairGame", "cpuFound", true);
    game.set("PairGame", "cpuWait", 1000);
    game.set("PairGame", "cpuInterval", 1);
    game.press(MidletRunner.SOFT_RIGHT);
    game.waitFor("the game again", 5000, () -> career.onCareer());
    takeCard(first);
    assertWinner(0);
    assertArrayEquals(new int[] {5, 4}, ints("PairGame", "pairsFound"));
  }
}
