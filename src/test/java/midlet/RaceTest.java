// A race of the career, driven as a player does from the countdown to the finish and the results.
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
  private final MidletRunner game = new MidletRunner();
  private final Race race = new Race(game);

  @After
  public void stopGame() {
    game.stop();
  }

  @Test
  public void raceIsDrivenFromTheCountdownToTheFinishAndTheResults() {
    race.toRace();
    // The first race of a career is level 0, world 0 (London); it opens with the camera zooming
    // in and "get ready".
    assertEquals(0, race.i("RaceGame", "levelId"));
    assertNotNull(game.get("RaceGame", "titleText"));
    race.until("get ready during the countdown", () -> race.state() == 1 && race.messageText() == 65748);
    race.until("the start", () -> race.state() == 2);
    assertEquals(3072, race.i("RaceGame", "cameraDistance"));

    // Throttle is automatic; the car steers right and left and brakes.
    race.until("some speed", () -> race.i(race.player(), "forwardSpeed") > 20000);
    int x = race.i(race.player(), "startX");
    game.hold(MidletRunner.RIGHT, 8);
    int right = race.i(race.player(), "startX");
    assertTrue("steered right from " + x + " to " + right, right > x + 10000);
    game.hold(MidletRunner.LEFT, 8);
    int left = race.i(race.player(), "startX");
    assertTrue("steered left from " + right + " to " + left, left < right - 10000);
    int speed = race.i(race.player(), "forwardSpeed");
    game.hold(MidletRunner.DOWN, 8);
    int braked = race.i(race.player(), "forwardSpeed");
    assertTrue("braked from " + speed + " to " + braked, braked < speed - 5000);

    // Near the finish line (the rivals are far behind), the player crosses it first.
    race.freeze();
    game.set(race.player(), "trackPos", race.i("RaceGame", "finishZ") - 150000);
    race.thaw();
    race.until("the finish", () -> race.state() == 4);
    assertEquals(65757, race.messageText());
    int self = race.self();
    assertEquals(0, Array.getInt(game.get("RaceGame", "opponentPlace"), self));

    // The race ends and the career goes on to the race results with the race times.
    final int[] times = (int[]) game.get("GameScreen2", "totalScores");
    race.until("the race results with the race times", () -> race.gameState() == 3 && times[self] > 0);
    assertEquals(0, times[self] % 70);
    assertEquals(self, Array.getInt(game.get("GameScreen2", "rankOrder"), 0));
    for (int driver = 0; driver < 5; driver++) {
      assertTrue("driver " + driver + " behind the player", driver == self || times[driver] > times[self]);
    }
  }

  /**
   * Drives a race through the running MIDlet: reaches it through the career, reads the race
   * state, stops and restarts the race's ticks (the game's own step mode, flag 2048 of the game
   * screen) around changes made by reflection, and dismisses the race's help pop-ups (flag
   * 4194304), keeping their text ids.
   */
  static final class Race {
    private final MidletRunner game;
    /** Text ids of the pop-ups dismissed by until, in order. */
    final List<Integer> cues = new ArrayList<Integer>();

    Race(MidletRunner game) {
      this.game = game;
    }

    int i(String className, String field) {
      return ((Integer) game.get(className, field)).intValue();
    }

    int i(Object target, String field) {
      return ((Integer) game.get(target, field)).intValue();
    }

    Object player() {
      return game.get("RaceGame", "player");
    }

    int state() {
      return i("RaceGame", "state");
    }

    int gameState() {
      return i("GameScreen2", "gameState");
    }

    /** The player's character (driver 0..4). */
    int self() {
      return Array.getInt(game.get("GameScreen2", "selectedChoice"), 0);
    }

    private Object screen() {
      return game.get("MathUtil", "currentScreen");
    }

    private int flags() {
      Object screen = screen();
      return screen == null ? 0 : i(screen, "flags");
    }

    boolean cueShown() {
      return (flags() & 4194304) != 0;
    }

    /** Text id of the pop-up shown now. */
    int cueText() {
      return i(Array.get(game.get("GameScreen2", "menuItemsSingle"), 0), "arg");
    }

    /** Text id of the race message shown now, -1 for none. */
    int messageText() {
      int message = i("RaceGame", "currentMessage");
      if (message < 0) {
        return -1;
      }
      int[] messages = (int[]) game.get("RaceGame", "MESSAGES");
      int text = messages[message * 4 + 1];
      return (messages[message * 4 + 3] & 8) != 0 ? text + i("RaceGame", "leader") : text;
    }

    /** Starts the MIDlet and takes the career to its first race, up to the countdown. */
    void toRace() {
      game.start();
      game.waitFor("the first race", 60000, new BooleanSupplier() {
        public boolean getAsBoolean() {
          if (gameState() == 0 && game.get("RaceGame", "player") != null) {
            return true;
          }
          if (game.get("GameScreen", "currentScreen") != null) {
            game.press(MidletRunner.FIRE);
          }
          return false;
        }
      });
    }

    /** Starts the MIDlet and takes the career to its first race, up to the start. */
    void toStart() {
      toRace();
      until("the start", () -> state() == 2);
    }

    /** Waits for the condition while the race runs, dismissing (and keeping) the pop-ups. */
    void until(String what, final BooleanSupplier condition) {
      try {
        game.waitFor(what, 30000, new BooleanSupplier() {
          public boolean getAsBoolean() {
            if (condition.getAsBoolean()) {
              return true;
            }
            closeCue();
            return false;
          }
        });
      } catch (AssertionError e) {
        throw new AssertionError(e.getMessage() + " (pop-ups closed: " + cues + ")", e);
      }
    }

    /** Dismisses the pop-up shown now, if any, keeping its text id. */
    void closeCue() {
      if (cueShown()) {
        int text = cueText();
        game.press(MidletRunner.FIRE);
        game.waitFor("the pop-up " + text + " to close", 5000, () -> !cueShown());
        cues.add(Integer.valueOf(text));
      }
    }

    /** Stops the race's ticks (step mode); the game still paints. */
    void freeze() {
      closeCue();
      game.set(screen(), "flags", Integer.valueOf(flags() | 2048));
      final int frame = i("GameScreen", "frameCount");
      game.waitFor("a frame in step mode", 5000, () -> i("GameScreen", "frameCount") > frame + 1);
    }

    /** Stops the race's ticks at a moment when no race message is shown. */
    void freezeQuiet() {
      while (true) {
        until("no race message", () -> i("RaceGame", "currentMessage") == -1);
        freeze();
        if (i("RaceGame", "currentMessage") == -1) {
          return;
        }
        thaw();
      }
    }

    /** Lets the race's ticks run again. */
    void thaw() {
      game.set(screen(), "flags", Integer.valueOf(flags() & ~2048));
    }
  }
}
