// The rules a race rests on: collisions, fuel, police offences and arrests, rivals and places, the credits race.
package midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RaceRulesTest {
  private static final int[] MAIN_MENU = {37, 64, 22, 3, 34, -1, -1, 2};

  private final MidletRunner game = new MidletRunner();
  private final RaceTest.Race race = new RaceTest.Race(game);

  @After
  public void stopGame() {
    game.stop();
  }

  private Object player() {
    return race.player();
  }

  private int playerInt(String field) {
    return race.i(player(), field);
  }

  private void setPlayer(String field, int value) {
    game.set(player(), field, Integer.valueOf(value));
  }

  private int alert() {
    return race.i("RaceGame", "policeAlert");
  }

  private int fuel() {
    return race.i("Car", "fuelLevel");
  }

  /** A solid traffic car driving the player's way ahead of the player, or null. */
  private Object trafficAhead() {
    Object[] cars = (Object[]) game.get("RaceGame", "carPool");
    Object ghost = game.get("RaceGame", "ghost");
    for (Object car : cars) {
      if (car != player() && car != ghost && Boolean.TRUE.equals(game.get(car, "ready"))
          && Boolean.TRUE.equals(game.get(car, "solid")) && !Boolean.TRUE.equals(game.get(car, "facingLeft"))
          && race.i(car, "trackPos") > playerInt("trackPos") + 100000) {
        return car;
      }
    }
    return null;
  }

  /** Puts the player, at 30000, just behind the car in its lane; the race is frozen. */
  private void runInto(Object car) {
    setPlayer("startX", race.i(car, "startX"));
    setPlayer("trackPos", race.i(car, "trackPos") - 20000);
    setPlayer("forwardSpeed", 30000);
  }

  /**
   * Takes the player past 4096 units, where the progress bar's help shows the first time, so that
   * it cannot come in the same tick as (and in place of) another help later.
   */
  private void pastProgressHelp() {
    race.freeze();
    setPlayer("trackPos", Math.max(playerInt("trackPos"), 4300000));
    race.thaw();
    race.until("the progress bar help", () -> race.cues.contains(Integer.valueOf(65762)));
  }

  private boolean cracksShown() {
    for (short ticks : (short[]) game.get("RaceGame", "crackTicks")) {
      if (ticks > 0) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void hittingTrafficRaisesThePoliceMeterAndHittingABarrierSlowsTheCar() {
    race.toStart();
    pastProgressHelp();
    final Object[] car = new Object[1];
    race.until("traffic ahead", () -> (car[0] = trafficAhead()) != null);
    race.freeze();
    runInto(car[0]);
    race.thaw();
    // The player's hit is an offence of 2500 (its first shows the police meter help); the player
    // gives speed to the car hit and the windscreen cracks. The cooldown is set before the speeds
    // are traded, so the speed is read at a tick's end.
    race.until("the hit", () -> race.i("Car", "hitCooldown") != 0);
    race.freeze();
    final int atHit = playerInt("forwardSpeed");
    race.thaw();
    assertTrue("alert " + alert(), alert() >= 2500);
    assertTrue("player " + atHit, atHit < 30000 - 5000);
    assertTrue(cracksShown());
    race.until("the police meter help", () -> race.cues.contains(Integer.valueOf(65760)));

    // A barrier on the median (spawn type 8) breaks and takes some of the car's speed.
    int[] types = (int[]) game.get("RaceGame", "objectTypes");
    int[] xs = (int[]) game.get("RaceGame", "objectX");
    int[] zs = (int[]) game.get("RaceGame", "objectDistances");
    int entry = 0;
    while (types[entry] != 8 || zs[entry] < playerInt("trackPos") + 1500000) {
      entry++;
    }
    final int barrierX = xs[entry];
    final int barrierZ = zs[entry];
    race.freeze();
    setPlayer("trackPos", barrierZ - 600000);
    race.thaw();
    final Object[] barrier = new Object[1];
    race.until("the barrier", () -> {
      for (Object marker : (Object[]) game.get("RaceGame", "markerPool")) {
        if (Boolean.TRUE.equals(game.get(marker, "ready")) && race.i(marker, "type") == 8 && race.i(marker, "trackPos") == barrierZ) {
          barrier[0] = marker;
          return true;
        }
      }
      return false;
    });
    assertTrue(Boolean.TRUE.equals(game.get(barrier[0], "solid")));
    race.freeze();
    setPlayer("startX", barrierX);
    setPlayer("trackPos", barrierZ - 16000);
    setPlayer("forwardSpeed", 30000);
    race.thaw();
    race.until("the barrier to break", () -> !Boolean.TRUE.equals(game.get(barrier[0], "ready")));
    race.freeze();
    assertTrue("player " + playerInt("forwardSpeed"), playerInt("forwardSpeed") < 28000);
  }

  @Test
  public void fuelDrainsWarnsWhenLowAndRefillsInAFuelArea() {
    race.toStart();
    // Each tick at the throttle burns 5 (normal difficulty).
    race.freeze();
    game.set("Car", "fuelLevel", Integer.valueOf(3000));
    int tick = race.i("RaceGame", "stateTicks");
    race.thaw();
    game.waitFor("some ticks", 5000, () -> race.i("RaceGame", "stateTicks") > tick + 10);
    race.freeze();
    assertEquals(3000 - 5 * (race.i("RaceGame", "stateTicks") - tick), fuel());
    // Going below 1250 brings the low fuel help the first time, the "low fuel" message later.
    game.set("Car", "fuelLevel", Integer.valueOf(1262));
    race.thaw();
    race.until("the low fuel help", () -> race.cues.contains(Integer.valueOf(65759)));
    assertTrue(fuel() < 1250);
    // (Back at the start line no lead changes, whose messages come first, can happen.)
    race.freezeQuiet();
    setPlayer("trackPos", race.i("RaceGame", "startZ"));
    game.set("Car", "fuelLevel", Integer.valueOf(1250));
    race.thaw();
    race.until("low fuel", () -> race.messageText() == 65758);

    // An empty tank holds the car at about half its top speed (33792).
    race.freeze();
    game.set("Car", "fuelLevel", Integer.valueOf(0));
    setPlayer("forwardSpeed", 33792);
    int empty = race.i("RaceGame", "stateTicks");
    race.thaw();
    race.until("60 ticks on an empty tank", () -> race.i("RaceGame", "stateTicks") > empty + 60);
    assertTrue("speed " + playerInt("forwardSpeed"), playerInt("forwardSpeed") < 19000);

    // The fuel lane of a fuel area (strip type 9, rightmost column) refills 65 a tick at a low
    // speed.
    byte[] strips = (byte[]) game.get("RaceGame", "stripMap");
    int strip = 0;
    while (strips[strip] != 9) {
      strip++;
    }
    race.freeze();
    setPlayer("trackPos", (strip + 1) * 131072);
    setPlayer("startX", 98304);
    race.thaw();
    for (int hold = 0; hold < 30 && fuel() < 1000; hold++) {
      race.closeCue();
      game.hold(MidletRunner.RIGHT, 5);
    }
    assertTrue("fuel " + fuel(), fuel() >= 1000);
    assertTrue(Boolean.TRUE.equals(game.get("Car", "nitroActive")));
    assertTrue("speed " + playerInt("forwardSpeed"), playerInt("forwardSpeed") < 16000);
  }

  @Test
  public void offencesRaiseThePoliceMeterAndAChaseCanBeEscaped() {
    race.toRace();
    // No traffic for now, so nothing but the offences below moves the meter.
    race.freeze();
    game.set("RaceGame", "trafficTarget", Integer.valueOf(0));
    race.thaw();
    race.until("the start", () -> race.state() == 2);

    // Driving on the wrong side is an offence of 50 a tick (the first shows the police meter
    // help); on its own it takes the meter to 3000 and no further.
    race.freeze();
    setPlayer("startX", -65536);
    race.thaw();
    race.until("the meter at 3000", () -> alert() == 3000);
    assertTrue(race.cues.contains(Integer.valueOf(65760)));
    int tick = race.i("RaceGame", "stateTicks");
    game.waitFor("ten ticks more", 5000, () -> race.i("RaceGame", "stateTicks") > tick + 10);
    assertEquals(3000, alert());
    assertEquals(-1, race.i("RaceGame", "chaseTicks"));

    // Back on the right side the meter calms down, once the police have seen no offence for 25
    // ticks (normal difficulty).
    race.freeze();
    setPlayer("startX", 24576);
    final int calm = race.i("RaceGame", "stateTicks");
    race.thaw();
    race.until("a calmer meter", () -> alert() < 3000);
    assertTrue(race.i("RaceGame", "stateTicks") - calm >= 25);

    // A hit at a meter of 3000 starts a chase, with the meter capped at 5400, a higher police
    // level and the police face shown.
    pastProgressHelp();
    game.set("RaceGame", "trafficTarget", Integer.valueOf(2));
    final Object[] car = new Object[1];
    race.until("traffic ahead", () -> (car[0] = trafficAhead()) != null);
    race.freeze();
    game.set("RaceGame", "trafficTarget", Integer.valueOf(0));
    int level = race.i("RaceGame", "policeLevel");
    game.set("RaceGame", "policeAlert", Integer.valueOf(3000));
    runInto(car[0]);
    race.thaw();
    race.until("the chase", () -> race.i("RaceGame", "chaseTicks") >= 0);
    assertEquals(5400, alert());
    assertEquals(level + 1, race.i("RaceGame", "policeLevel"));
    race.until("the chase help", () -> race.cues.contains(Integer.valueOf(65761)));
    race.until("the police face", () -> race.i("RaceGame", "shownOpponent") == 5);

    // Fast enough for the police (above 30412 at this level), the player gets away: the meter
    // falls by 40 a tick down to 0. (Far ahead of the rivals, no lead change comes first.)
    race.freeze();
    int[] distance = (int[]) game.get("RaceGame", "opponentDistance");
    int furthest = 0;
    for (int d : distance) {
      furthest = Math.max(furthest, d);
    }
    setPlayer("trackPos", furthest + 2000000);
    setPlayer("forwardSpeed", 34000);
    game.set("RaceGame", "policeAlert", Integer.valueOf(2000));
    race.thaw();
    race.until("the escape", () -> race.messageText() == 65752);
    assertEquals(-1, race.i("RaceGame", "chaseTicks"));
    assertEquals(0, alert());
  }

  @Test
  public void threeArrestsImpoundTheCarAndEndTheRace() {
    race.toStart();
    int self = race.self();
    for (int count = 1; count <= 3; count++) {
      final int arrest = count;
      // A chase the player is too slow for fills the police meter: an arrest.
      race.freeze();
      game.set("RaceGame", "chaseTicks", Integer.valueOf(30));
      game.set("RaceGame", "policeAlert", Integer.valueOf(9900));
      setPlayer("forwardSpeed", 0);
      race.thaw();
      race.until("arrest " + arrest, () -> race.state() == 3);
      assertEquals(arrest, race.i("RaceGame", "arrestCount"));
      // The police car drives up behind the player, and the arrest's message follows.
      race.until("the police message of arrest " + arrest, () -> race.messageText() == 65752 + arrest);
      Object ghost = game.get("RaceGame", "ghost");
      int behind = playerInt("trackPos") - race.i(ghost, "trackPos");
      assertTrue("police car " + behind + " behind", behind > 30000 && behind < 45000);
      if (arrest < 3) {
        race.until("the race to go on", () -> race.state() == 2);
        assertEquals(0, alert());
        assertTrue(Boolean.TRUE.equals(game.get(player(), "solid")));
      }
    }
    // The third arrest impounds the car; the race ends with the player 10 s behind the slowest.
    race.until("the car impounded", () -> race.cues.contains(Integer.valueOf(65756)));
    final int[] times = (int[]) game.get("GameScreen2", "totalScores");
    race.until("the race results", () -> race.gameState() == 3 && times[self] > 0);
    int slowest = 0;
    for (int driver = 0; driver < 5; driver++) {
      if (driver != self) {
        slowest = Math.max(slowest, times[driver]);
      }
    }
    assertEquals(slowest + 10000, times[self]);
  }

  /**
   * A tunnel (spawn type 2) takes an entrance and an exit: with room for only one more object on
   * the track it spawns neither, and is retried later.
   */
  @Test
  public void aTunnelSpawnsWholeOrNotAtAll() {
    race.toStart();
    race.freeze();
    int z = playerInt("trackPos") + 600000;
    // Particles, cars and markers fill the track's list up to its last place.
    int length = ((Object[]) game.get("RaceGame", "actors")).length;
    int[] fill = {9, 0, 3};
    for (int type = 0; race.i("RaceGame", "actorCount") < length - 1; ) {
      if (((Integer) game.call("RaceGame", "spawn", fill[type], 0, 0, z, 0)).intValue() < 0) {
        type++;
      }
    }
    int skidsActive = race.i("RaceGame", "activeSkids");
    assertEquals(-1, ((Integer) game.call("RaceGame", "spawn", 2, 0, 0, z, 200000)).intValue());
    assertEquals(length - 1, race.i("RaceGame", "actorCount"));
    assertEquals(skidsActive, race.i("RaceGame", "activeSkids"));
  }

  @Test
  public void rivalsTakeTheLeadAndThePlacesAheadOfThePlayer() {
    race.toStart();
    final int self = race.self();
    final int start = race.i("RaceGame", "startZ");
    final int[] distance = (int[]) game.get("RaceGame", "opponentDistance");
    // The rivals drive off at their own paces; the one furthest along leads.
    race.until("the rivals under way", () -> {
      for (int driver = 0; driver < 5; driver++) {
        if (driver != self && distance[driver] < start + 400000) {
          return false;
        }
      }
      return true;
    });
    race.freeze();
    int leader = race.i("RaceGame", "leader");
    for (int driver = 0; driver < 5; driver++) {
      assertTrue(driver == self || distance[driver] <= distance[leader]);
    }

    // Past them all, the player leads ("you lead") and is first.
    setPlayer("trackPos", distance[leader] + 200000);
    race.thaw();
    race.until("you lead", () -> race.messageText() == 65742);
    assertEquals(0, ((Integer) game.call("RaceGame", "placeOf", Integer.valueOf(self))).intValue());

    // Behind them all again, the leading rival's message names that rival, and the player is
    // last.
    race.freeze();
    int last = Integer.MAX_VALUE;
    for (int driver = 0; driver < 5; driver++) {
      last = driver == self ? last : Math.min(last, distance[driver]);
    }
    setPlayer("trackPos", last - 60000);
    setPlayer("forwardSpeed", 0);
    race.thaw();
    race.until("a rival leads", () -> race.messageText() == 65743 + race.i("RaceGame", "leader"));
    assertEquals(4, ((Integer) game.call("RaceGame", "placeOf", Integer.valueOf(self))).intValue());

    // The rivals reach the line first, in driver order; the first is the winner and shows on the
    // right, and the player, crossing later, is fifth with the slowest time.
    race.freeze();
    int finish = race.i("RaceGame", "finishZ");
    for (int driver = 0; driver < 5; driver++) {
      distance[driver] = driver == self ? distance[driver] : finish - 1;
    }
    setPlayer("trackPos", finish - 400000);
    setPlayer("forwardSpeed", 33792);
    race.thaw();
    final int winner = self == 0 ? 1 : 0;
    race.until("the winner shown", () -> race.i("RaceGame", "winner") == winner && race.i("RaceGame", "shownOpponent") == winner);
    race.until("the finish", () -> race.state() == 4);
    int[] places = (int[]) game.get("RaceGame", "opponentPlace");
    int[] expected = new int[5];
    for (int driver = 0, place = 0; driver < 5; driver++) {
      expected[driver] = driver == self ? 4 : place++;
    }
    assertEquals(Arrays.toString(expected), Arrays.toString(places));
    final int[] times = (int[]) game.get("GameScreen2", "totalScores");
    race.until("the race results", () -> race.gameState() == 3 && times[self] > 0);
    for (int driver = 0; driver < 5; driver++) {
      assertTrue(Arrays.toString(times), driver == self || times[driver] < times[self]);
    }
  }

  @Test
  public void creditsRaceRunsAfterTheLastRaceAndReturnsToTheMenu() {
    race.toStart();
    final int self = race.self();
    race.freeze();
    setPlayer("trackPos", race.i("RaceGame", "finishZ") - 100000);
    race.thaw();
    final int[] times = (int[]) game.get("GameScreen2", "totalScores");
    race.until("the race results", () -> race.gameState() == 3 && times[self] > 0);
    // Taken as the career's last race, the season ends after the standings with the credits.
    game.set("GameScreen2", "level", Integer.valueOf(7));
    game.waitFor("the credits race", 30000, () -> {
      if (race.gameState() == 18) {
        return true;
      }
      game.press(MidletRunner.FIRE);
      return false;
    });
    race.until("the credits", () -> race.i("RaceGame", "levelId") == -3 && race.state() == 6);
    // The credits scroll up over a race without rivals; holding the key speeds them up.
    int y = race.i("RaceGame", "creditsY");
    int frame = race.i("GameScreen", "frameCount");
    game.hold(MidletRunner.FIRE, 12);
    int scrolled = y - race.i("RaceGame", "creditsY");
    int frames = race.i("GameScreen", "frameCount") - frame;
    assertTrue(scrolled + " px in " + frames + " frames", scrolled > frames + 10);
    game.waitFor("the end of the credits", 30000, () -> {
      if (race.gameState() != 18 || race.i("RaceGame", "state") == 7) {
        return true;
      }
      game.hold(MidletRunner.FIRE, 10);
      return false;
    });
    game.waitFor("the main menu", 30000, () -> Arrays.equals(game.menuItems("itemId"), MAIN_MENU));
  }

}
